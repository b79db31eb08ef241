/*
 * Shows a two-button home screen that either opens the system live wallpaper chooser or moves to
 * SettingsActivity. onCreate inflates the layout, routes both buttons to this activity's onClick,
 * labels them in the current language, then starts location listeners with the application context
 * captured in InitView. Back press simply finishes the activity.
 */
package com.dorlera.skyweather.activities;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.dorlera.skyweather.R;
import com.dorlera.skyweather.global.Global;
import com.dorlera.skyweather.global.Str;
import com.dorlera.skyweather.util.Utils;

public class MainActivity extends Activity implements View.OnClickListener {

	/**
	 * Application context, set in InitView; it stays null until then, so onCreate must call
	 * InitView before Utils.startLocationListeners.
	 */
	private Context mContext = null;

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void onBackPressed() {
		this.activityFinish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main_view);
		
		// Ads are only shown in the free build
		if ("FullVersion".equals("FreeVersion")) addAdMob();

		// Must come before the location listener call, which reads mContext.
		InitView();

		// Labels are taken from per-language arrays indexed by Global.LANG, so that index must be
		// within each array's bounds.
		refreshLanguage();

		Utils.startLocationListeners(mContext);
	}

	private void addAdMob() {
		LinearLayout mainLayout = (LinearLayout)findViewById(R.id.layoutMain);	
		
		// Create the adView
		AdView adView = new AdView(this);
		adView.setAdUnitId("YOUR_AD_UNIT_ID");
		adView.setAdSize(AdSize.SMART_BANNER);
		// Index 0 puts the banner above the other children of layoutMain.
		mainLayout.addView(adView, 0);
		
		// Initiate a generic request to load it with an ad
		AdRequest adRequest = new AdRequest.Builder()
		    .build();
		
		adView.loadAd(adRequest);
	}
	
	private void InitView() {

		mContext = this.getApplicationContext();

		// Set click listeners
		findViewById(R.id.btnSetWallpaper).setOnClickListener(this);
		findViewById(R.id.btnSettings).setOnClickListener(this);
	}

	private void refreshLanguage() {
		((TextView) findViewById(R.id.btnSetWallpaper))
				.setText(Str.SetWallpaper[Global.LANG]);
		((TextView) findViewById(R.id.btnSettings))
				.setText(Str.Settings[Global.LANG]);
	}

	private void activityFinish() {
		finish();
	}

	private void gotoSettingsActivity() {
		// Switch to Settings
		Intent intent = new Intent(this, SettingsActivity.class);
		// Tells SettingsActivity that it was opened from this screen.
		intent.putExtra(Global.EXTRA_FROM_MAIN_ACTIVITY, true);

		startActivity(intent);

		// Sets the enter and exit animations for this switch, so it has to follow startActivity.
		overridePendingTransition(R.anim.start1, R.anim.start2);
	}

	private void openSelectLiveWallpapers() {
		// Open the live wallpaper chooser
		Intent intent = new Intent();
		intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
		// Finishing first drops this screen from the back stack, so leaving the chooser does not
		// return here.
		finish();
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Clicks from any other view id are ignored.
		switch (v.getId()) {
		case R.id.btnSetWallpaper:
			openSelectLiveWallpapers();
			break;
		case R.id.btnSettings:
			gotoSettingsActivity();
			break;
		}
	}
}
