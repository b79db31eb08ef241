/*
 * Hosts the settings screens as fragments in the content view and owns a ThemePurchaser, started
 * in onCreate and released in onDestroy; fragments reach it through getPurchaser. Back on the
 * scene picker saves the picked scene and returns to the main settings instead of leaving.
 */
package com.dorlera.skyweather.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.dorlera.skyweather.billing.ThemePurchaser;
import com.dorlera.skyweather.util.Utils;

public class SettingActivity extends FragmentActivity
{
    private ThemePurchaser purchaser;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        purchaser = new ThemePurchaser(this);
        purchaser.init();
        // Only on first creation; after recreation the fragment manager restores the shown
        // fragment itself.
        if (savedInstanceState == null)
            showCustomScene(false);
    }

    public ThemePurchaser getPurchaser()
    {
        return purchaser;
    }

    /**
     * Shows the scene picker in place of the main settings, or the main settings again.
     */
    public void showCustomScene(boolean show)
    {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, show ? new SettingSceneFragment() : new SettingMainFragment())
                .commit();
    }

    @Override
    public void onBackPressed()
    {
        Fragment f = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (!(f instanceof SettingSceneFragment))
        {
            super.onBackPressed();
            return;
        }
        // Stored as "CustomScene" before the picker is replaced, so the choice is saved although
        // the activity stays open.
        SharedPreferences.Editor editor = Utils.prefs().edit();
        editor.putInt("CustomScene", ((SettingSceneFragment) f).getCurrentSel());
        editor.commit();
        showCustomScene(false);
    }

    @Override
    protected void onDestroy()
    {
        purchaser.uninit();
        super.onDestroy();
    }
}
