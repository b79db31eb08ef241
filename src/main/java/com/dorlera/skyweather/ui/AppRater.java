/*
 * Shows the rating dialog every time app_launched is called, with no launch counting and no stored
 * answer. The positive button starts a view intent for the store page built from the running
 * package name; the negative button only closes the dialog.
 */
package com.dorlera.skyweather.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.dorlera.skyweather.R;

public class AppRater
{
    /**
     * Asks the user to rate the app; on yes opens its store page.
     */
    public static void app_launched(final Activity activity)
    {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                    }
                })
                .setNegativeButton(R.string.rate_no, null)
                .show();
    }
}
