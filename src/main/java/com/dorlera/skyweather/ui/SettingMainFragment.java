/*
 * Shows the settings screen, which holds the temperature-unit pair, the animation and notification
 * checkboxes, the stop-animation interval slider and a list of themes that can be selected or
 * bought. onCreateView inflates the layout, fills the theme list and binds each control, starting
 * it from Utils.prefs(). Every toggle, checkbox, radio or slider change is written back to those
 * preferences with commit. A download click asks the purchaser supplied by SettingActivity to buy
 * a theme, and its results come back as messages on handler. A successful purchase starts a
 * ThemeManager download, whose percentage updates on downloadHandler drive a progress dialog until
 * they reach 100.
 */
package com.dorlera.skyweather.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorlera.skyweather.R;
import com.dorlera.skyweather.billing.ThemePurchaser;
import com.dorlera.skyweather.model.Theme;
import com.dorlera.skyweather.ui.adapters.ThemeAnimAdapter;
import com.dorlera.skyweather.util.ThemeManager;
import com.dorlera.skyweather.util.Utils;

public class SettingMainFragment extends Fragment
{
    /**
     * Root of the inflated layout; it is assigned in onCreateView before initThemeList and
     * initItems, which both look up their views through it.
     */
    private View view;
    /**
     * Fetched from SettingActivity at the end of onCreateView; the download click listener uses it
     * to check initialisation and start a purchase.
     */
    private ThemePurchaser purchaser;

    private ThemeAnimAdapter themeAdapter;
    private ListView themeList;

    private ToggleButton toggleFahrenheit;
    private ToggleButton toggleCelsius;
    private CheckBox chkAnimWeather;
    private CheckBox chkStopAnim;
    private CheckBox chkNotify;

    private TextView animInterval;
    private SeekBar seekAnimInterval;

    private View animWeatherWrapper;
    private View customSceneWrapper;
    private View stopAnimWrapper;
    private View notifyWrapper;

    /**
     * Spinner shown while a purchase is pending; setWait creates it and clears it to null.
     */
    private ProgressDialog waitDlg;
    /**
     * Horizontal 0 to 100 bar for a theme download; onDownloadFinish dismisses it and resets it to
     * null.
     */
    private ProgressDialog progressDlg;

    /**
     * The two toggle buttons act as one radio pair. "Fahrenheit" is stored as true only when the
     * Fahrenheit button was the one clicked. Both buttons are then set explicitly, so clicking the
     * already-checked button, which a ToggleButton would uncheck by itself, leaves it checked.
     * initItems also calls this listener directly to apply the stored unit at startup.
     */
    private View.OnClickListener onToggleClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            SharedPreferences config = Utils.prefs();
            SharedPreferences.Editor editor = config.edit();
            editor.putBoolean("Fahrenheit", v.getId() == toggleFahrenheit.getId());
            editor.commit();

            if (v.getId() == toggleFahrenheit.getId())
            {
                toggleFahrenheit.setChecked(true);
                toggleCelsius.setChecked(false);
            }
            else
            {
                toggleCelsius.setChecked(true);
                toggleFahrenheit.setChecked(false);
            }
        }
    };

    /**
     * Each theme row's radio carries its theme index as an Integer tag. That index is saved as
     * "theme", which initThemeList reads back as the adapter's current selection.
     */
    private View.OnClickListener onRadioClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int themeId = (Integer) v.getTag();
            SharedPreferences config = Utils.prefs();
            SharedPreferences.Editor editor = config.edit();
            editor.putInt("theme", themeId);
            editor.commit();
        }
    };

    /**
     * The download button's tag is the theme index. The spinner goes up before buyTheme. If
     * buyTheme returns false it comes down at once; otherwise it stays until a purchaser message
     * reaches onReceiveMessage and calls setWait(false).
     */
    public View.OnClickListener onDownloadClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View button)
        {
            if (!purchaser.isInitSuccessful())
            {
                showAlert("Purchase initialization failed.");
                return;
            }

            int index = (Integer) button.getTag();
            setWait(true);
            boolean bRet = purchaser.buyTheme(index, handler);
            if (!bRet)
                setWait(false);
        }
    };

    /**
     * Passed to the purchaser so that purchase results are routed to onReceiveMessage on the
     * Looper of the thread that created this fragment.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            onReceiveMessage(msg);
        }
    };

    /**
     * Download progress arrives as MSG_DOWNLOAD_UPDATE with a percentage in arg1; any other what is
     * ignored.
     */
    private Handler downloadHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case ThemeManager.MSG_DOWNLOAD_UPDATE:
                if (progressDlg != null)
                    progressDlg.setProgress(msg.arg1);
                // A value of 100 or more ends the download. For example, arg1 = 100 first fills
                // the bar and then lets onDownloadFinish dismiss it.
                if (msg.arg1 >= 100)
                    onDownloadFinish();
                break;
            }
        }

    };

    /**
     * One listener serves all three checkboxes, chosen by view id; each box writes its own
     * preference key. Turning on weather-driven animation disables the custom-scene row, and
     * turning on stop-animation enables the interval text and slider. commit runs even if the id
     * matches none of them.
     */
    private CompoundButton.OnCheckedChangeListener onCheckListener = new CompoundButton.OnCheckedChangeListener()
    {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked)
        {
            int id = buttonView.getId();

            SharedPreferences config = Utils.prefs();
            SharedPreferences.Editor editor = config.edit();
            if (id == chkAnimWeather.getId())
            {
                editor.putBoolean("AnimationWeather", isChecked);
                // The wrapper and its text are disabled separately, because View.setEnabled on a
                // parent does not change its children.
                customSceneWrapper.setEnabled(!isChecked);
                customSceneWrapper.findViewById(R.id.customscene_text)
                        .setEnabled(!isChecked);
            }
            if (id == chkStopAnim.getId())
            {
                editor.putBoolean("StopAnimation", isChecked);
                animInterval.setEnabled(isChecked);
                seekAnimInterval.setEnabled(isChecked);
            }
            if (id == chkNotify.getId())
            {
                editor.putBoolean("Notification", isChecked);
            }
            editor.commit();
        }

    };

    /**
     * Makes each whole row clickable. toggle() on a checkbox fires onCheckListener, so the
     * preference is saved there rather than here. The custom-scene row instead asks
     * SettingActivity to show the scene picker.
     */
    private View.OnClickListener onWrapperClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            int id = v.getId();
            if (id == animWeatherWrapper.getId())
                chkAnimWeather.toggle();
            if (id == stopAnimWrapper.getId())
                chkStopAnim.toggle();
            if (id == customSceneWrapper.getId())
            {
                ((SettingActivity) getActivity()).showCustomScene(true);
            }
            if (id == notifyWrapper.getId())
                chkNotify.toggle();
        }

    };

    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
    {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser)
        {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        // The interval is saved only when the user releases the slider, not on each progress step.
        // For example, a release at 5 stores 5 and shows "Stop At: 5 sec". initItems also calls
        // this method to fill in the label at startup.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            SharedPreferences config = Utils.prefs();
            SharedPreferences.Editor editor = config.edit();
            editor.putInt("StopAnimationInterval", seekBar.getProgress());
            editor.commit();
            animInterval.setText("Stop At: " + seekBar.getProgress() + " sec");
        }

    };

    /**
     * The order matters: the view must be inflated before initThemeList and initItems use it. The
     * host activity is cast to SettingActivity to get the purchaser.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.settings_main, container, false);
        Log.d("Weather", "Setting Fragment Create!");
        Utils.log("\nSetting Fragment Create!\n");
        initThemeList();
        initItems();

        purchaser = ((SettingActivity) getActivity()).getPurchaser();
        return view;
    }

    /**
     * Binds ThemeManager.themes to the list with the saved "theme" index (default 0) as the
     * selection. It then fixes the list height to the sum of all row heights plus dividers, so
     * every row is laid out at full height instead of the list scrolling.
     */
    private void initThemeList()
    {
        Theme[] themes = ThemeManager.themes;
        int currentTheme = Utils.prefs().getInt("theme", 0);

        themeAdapter = new ThemeAnimAdapter(getActivity(), themes);
        themeAdapter.setCurrentSel(currentTheme);

        themeList = (ListView) view.findViewById(R.id.theme_list);
        themeList.setAdapter(themeAdapter);
        themeAdapter.setOnRadioClickListener(onRadioClickListener);
        themeAdapter.setOnDownloadClick(onDownloadClickListener);

        int totalHeight = 0;
        int n = themeAdapter.getCount();
        // Rows are built here with no convertView, and the adapter is told it is measuring until
        // the loop ends. measure(0,0) passes UNSPECIFIED specs, so each row reports its natural
        // height.
        themeAdapter.setIsMeasuring(true);
        for (int i = 0; i < n; i++) {
            View v = themeAdapter.getView(i, null, themeList);
            v.measure(0,0);
            totalHeight += v.getMeasuredHeight();
        }
        themeAdapter.setIsMeasuring(false);

        ViewGroup.LayoutParams params = themeList.getLayoutParams();

        // numDividers will be always getCount() -1 , but anyway calculate it
        int numDividers = themeList.getCount() - 1;
        // For example, 4 rows of 120 px with a 2 px divider give 480 + 2 * 3 = 486 px.
        params.height = totalHeight + (themeList.getDividerHeight() * numDividers);

        themeList.setLayoutParams(params);

        themeList.requestLayout();
    }

    /**
     * Decodes purchaser messages. what 0 is a purchase result, with arg1 the theme index, arg2 0
     * for success or 1 for already purchased, and obj a String. what 1 is a failure, and 2 and 3
     * show or hide the spinner. Any other what is ignored.
     */
    private void onReceiveMessage(Message msg)
    {
        switch (msg.what)
        {
        // Purchase Result
        case 0:
            setWait(false);
            // Any arg2 other than 0 or 1 is only logged; the spinner has already been dismissed.
            if (msg.arg2 == 0)
                onPurchaseSuccess(msg.arg1, (String) msg.obj);
            else if (msg.arg2 == 1)
                onAlreadyPurchased(msg.arg1);
            else
            {
                Log.d("Weather", "Unrecognized Purchase Result Code: "
                        + msg.arg2);
                Utils.log("Unrecognized Purchase Result Code: " + msg.arg2);
            }
            break;
        // Fail
        case 1:
            setWait(false);
            onPurchaseFailure(msg.arg1, (String) msg.obj);
            break;
        // Show PBar
        case 2:
            setWait(true);
            break;
        // Dismiss PBar
        case 3:
            setWait(false);
            break;
        }
    }

    /**
     * Each true call builds and shows a new non-cancelable spinner and keeps it in waitDlg. A
     * false call dismisses the dialog currently held and clears the field.
     */
    private void setWait(boolean set)
    {
        if (set)
        {
            waitDlg = new ProgressDialog(getActivity());
            waitDlg.setTitle("Skyweather");
            waitDlg.setMessage("Loading... Plese wait.");
            waitDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            waitDlg.setProgress(0);
            waitDlg.setMax(100);
            waitDlg.setCancelable(false);
            waitDlg.show();
        }
        else
        {
            if (waitDlg != null)
                waitDlg.dismiss();
            waitDlg = null;
        }
    }

    /**
     * Marks the theme purchased and starts its download with downloadHandler as the progress sink,
     * then shows a horizontal bar from 0 to 100. The title counts from 1, so index 0 shows
     * "Downloading Theme1". The msg argument is not used.
     */
    private void onPurchaseSuccess(int index, String msg)
    {
        Log.d("Weather", "Purchase Success Index: " + index);
        Utils.log("Purchase Success Index: " + index);
        ThemeManager themeMan = ThemeManager.instance();
        themeMan.setThemePurchased(index);
        themeMan.downloadTheme(getActivity(), index, downloadHandler);

        progressDlg = new ProgressDialog(getActivity());
        progressDlg.setTitle("Downloading Theme" + (index + 1));
        progressDlg.setMessage("Downloading in progress...");
        progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDlg.setProgress(0);
        progressDlg.setMax(100);
        progressDlg.setCancelable(false);
        progressDlg.show();
    }

    /**
     * Only the OK button starts the download, through onPurchaseSuccess. Cancelling the alert
     * leaves the theme undownloaded.
     */
    private void onAlreadyPurchased(final int index)
    {
        showAlert("Already Purchased.", new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                onPurchaseSuccess(index,
                        "Already Purchased. So the theme is being downloaded now.");
            }
        });
    }

    /**
     * Refreshes the theme rows so they redraw after the download, then closes the progress bar if
     * one is open.
     */
    private void onDownloadFinish()
    {
        Log.d("Weather", "Download Finished!");
        Utils.log("Download Finished!");
        themeAdapter.notifyDataSetChanged();
        if (progressDlg != null)
        {
            progressDlg.dismiss();
            progressDlg = null;
        }
    }

    private void showAlert(String msg)
    {
        showAlert(msg, null);
    }

    /**
     * A null listener makes OK simply close the dialog. The dialog can also be cancelled with
     * Back.
     */
    private void showAlert(String msg,
            DialogInterface.OnClickListener onOKClickListener)
    {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
        dlgAlert.setMessage(msg);
        dlgAlert.setTitle("SkyWeather");
        dlgAlert.setPositiveButton("OK", onOKClickListener);
        dlgAlert.setCancelable(true);
        dlgAlert.create().show();
    }

    /**
     * The purchaser's message text is appended to the alert.
     */
    private void onPurchaseFailure(int index, String msg)
    {
        Log.d("Weather", "Purchase Failure : " + index);
        Utils.log("Purchase Failure : " + index);
        showAlert("Theme purchase failed. " + msg);
    }

    /**
     * Listeners are attached before the stored values are applied. As a result, a setChecked that
     * changes a box also runs onCheckListener and commits the value again.
     */
    private void initItems()
    {
        SharedPreferences config = Utils.prefs();
        this.toggleFahrenheit = (ToggleButton) view.findViewById(R.id.settings_f_toggle);
        this.toggleCelsius = (ToggleButton) view.findViewById(R.id.settings_c_toggle);
        this.chkAnimWeather = (CheckBox) view
                .findViewById(R.id.chk_animbyweather);
        this.chkStopAnim = (CheckBox) view.findViewById(R.id.chk_stopanim);
        this.chkNotify = (CheckBox) view
                .findViewById(R.id.chk_ongoing_notify);

        this.animWeatherWrapper = view
                .findViewById(R.id.settings_animweather_wrapper);
        this.customSceneWrapper = view
                .findViewById(R.id.settings_customscene_wrapper);
        this.stopAnimWrapper = view
                .findViewById(R.id.settings_stopanim_wrapper);
        this.notifyWrapper = view
                .findViewById(R.id.settings_ongoing_wrapper);

        this.animInterval = (TextView) view.findViewById(R.id.anim_interval_text);
        this.seekAnimInterval = (SeekBar) view
                .findViewById(R.id.seek_anim_interval);

        toggleFahrenheit.setOnClickListener(onToggleClickListener);
        toggleCelsius.setOnClickListener(onToggleClickListener);
        this.chkAnimWeather.setOnCheckedChangeListener(onCheckListener);
        this.chkStopAnim.setOnCheckedChangeListener(onCheckListener);
        this.chkNotify.setOnCheckedChangeListener(onCheckListener);

        this.animWeatherWrapper.setOnClickListener(onWrapperClickListener);
        this.customSceneWrapper.setOnClickListener(onWrapperClickListener);
        this.stopAnimWrapper.setOnClickListener(onWrapperClickListener);
        this.notifyWrapper.setOnClickListener(onWrapperClickListener);
        
        this.seekAnimInterval.setOnSeekBarChangeListener(onSeekBarChangeListener);

        // Initiate the state of each view
        this.chkAnimWeather.setChecked(config.getBoolean("AnimationWeather", true));
        this.chkStopAnim.setChecked(config.getBoolean("StopAnimation", false));
        this.chkNotify.setChecked(config.getBoolean("Notification", false));
        // The slider covers 0 to 20 seconds; a missing "StopAnimationInterval" key starts it at 1.
        this.seekAnimInterval.setMax(20);
        this.seekAnimInterval.setProgress(config.getInt("StopAnimationInterval", 1));
        // Running the toggle listener on the stored button checks the right one, unchecks the
        // other and writes the same unit back.
        onToggleClickListener.onClick(config.getBoolean("Fahrenheit", false) ? toggleFahrenheit
                : toggleCelsius);
        onSeekBarChangeListener.onStopTrackingTouch(seekAnimInterval);
        
        // A CheckBox starts unchecked, so when the stored value is false setChecked fires no
        // listener. These direct calls make sure the dependent enabled states are applied either
        // way.
        onCheckListener.onCheckedChanged(chkAnimWeather, chkAnimWeather.isChecked());
        onCheckListener.onCheckedChanged(chkStopAnim, chkStopAnim.isChecked());
    }

}
