// Stand-in for the appcompat-v7 library's ActionBarActivity: a support-v4 FragmentActivity.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * Adds no action bar, unlike appcompat's class, which provides getSupportActionBar.
 */
public class ActionBarActivity extends FragmentActivity {
}
