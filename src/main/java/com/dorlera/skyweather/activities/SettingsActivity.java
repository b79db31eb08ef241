/*
 * A settings screen that lets the user pick a scene, a weather update interval and a stop-video
 * time, set a location, refresh cached weather and save the choices to preferences. InitView loads
 * the saved choice indexes and labels; if no location name is saved yet, onCreate geocodes the MY_
 * latitude/longitude preferences and then chains a weather fetch. A location comes from
 * SearchLocationTask, which writes the LATITUDE, LONGITUDE and LOCATION_NAME preferences that
 * doRefresh and GetWeatherInfoTask later read. Choice dialogs only change fields, and saveSettings
 * alone persists them. Both background tasks share one progress dialog field.
 */
package com.dorlera.skyweather.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlera.skyweather.R;
import com.dorlera.skyweather.communicators.MyAPICommunicator;
import com.dorlera.skyweather.global.Global;
import com.dorlera.skyweather.global.Str;
import com.dorlera.skyweather.util.Utils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Handles clicks for all its own buttons and choice labels, dispatched by view id in onClick.
 */
public class SettingsActivity extends Activity implements View.OnClickListener {

	/**
	 * Application context, set in InitView and used for every preference and network read and
	 * write; dialogs use the activity itself because they need its window.
	 */
	private Context mContext = null;
	/**
	 * Shared by both tasks: each onPreExecute replaces any dialog still showing, and each
	 * onPostExecute dismisses it and sets it back to null.
	 */
	private ProgressDialog mProgressDlg = null;

	private TextView mTxtSelectScene = null;
	private TextView mTxtUpdateInterval = null;
	private TextView mTxtStopVideoTime = null;
	private EditText mEditLocation = null;

	/**
	 * Localized label arrays picked by Global.LANG; the saved preference values are indexes into
	 * these arrays.
	 */
	private String[] mSceneArray = null;
	private String[] mIntervalArray = null;
	private String[] mStopVideoTimeArray = null;

	/**
	 * Filled only by saveSettings, from the chosen scene index.
	 */
	private String m_strCurSceneName = "";
	/**
	 * Working selections: the dialogs change these live, and they reach preferences only when
	 * saveSettings runs.
	 */
	private int m_nSceneIdx = 0;
	private int m_nIntervalIdx = 0;
	private int m_nStopVideoTimeIdx = 0;

	/**
	 * Read from the launching intent; decides whether activityFinish plays the exit animation.
	 */
	private boolean bFromMainActivity = false;

	/**
	 * Set only on the first-run path in onCreate; a successful SearchLocationTask clears it and
	 * starts one GetWeatherInfoTask. A failed search leaves it set, so the next successful search
	 * fetches weather.
	 */
	private boolean bNeedGetWeatherInfo = false;

	@Override
	protected void onDestroy() {
		// Clear the displayed image once the activity was destroyed
		AnimateFirstDisplayListener.displayedImages.clear();
		// A task's progress dialog still showing would leak its window.
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
		}
		
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Goes through activityFinish so Back gets the same exit animation as the Save path.
		activityFinish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_view);
		
		// Must run first: it sets mContext, which the preference read just below needs.
		InitView();
		refreshLanguage();
		
		// An empty saved location name means no location was ever set, so one is looked up from
		// the stored MY_ coordinates instead of showing cached weather.
		if( Utils.getStringSetting(mContext, Global.PREF_FLAG_LOCATION_NAME).equals("") )
		{
			// The check shows its own alert; returning here skips refreshPage, so the weather
			// fields keep their layout text.
			if( checkInternetAndGPS(true) == false )
				return;
			
			bNeedGetWeatherInfo = true;
			// An empty keyword makes SearchLocationTask reverse-geocode the stored MY_
			// coordinates.
			new SearchLocationTask().execute("");
		}
		else
		{
			refreshPage();
		}
	}
	
	private void InitView()
	{
		// Assigned before the getIntSetting calls below, which depend on it.
		mContext = getApplicationContext();

		bFromMainActivity = getIntent().getBooleanExtra(Global.EXTRA_FROM_MAIN_ACTIVITY, false);
		
		findViewById(R.id.txtSelectScene).setOnClickListener(this);
		findViewById(R.id.txtUpdateInterval).setOnClickListener(this);
		findViewById(R.id.txtStopVideoTime).setOnClickListener(this);
		findViewById(R.id.btnRefresh).setOnClickListener(this);
		findViewById(R.id.btnSave).setOnClickListener(this);
		findViewById(R.id.btnSearch).setOnClickListener(this);
		findViewById(R.id.btnClear).setOnClickListener(this);
		findViewById(R.id.btnHear).setOnClickListener(this);

		mTxtSelectScene = (TextView) findViewById(R.id.txtSelectScene);
		mTxtUpdateInterval = (TextView) findViewById(R.id.txtUpdateInterval);
		mTxtStopVideoTime = (TextView) findViewById(R.id.txtStopVideoTime);
		mEditLocation = (EditText) findViewById(R.id.editLocation);
		
		mSceneArray = Str.SceneArray[ Global.LANG ];
		mIntervalArray = Str.IntervalArray[ Global.LANG ];
		mStopVideoTimeArray = Str.StopVideoTimeArray[ Global.LANG ];
		
		// The saved values are used directly as array indexes, so each must lie within its array's
		// bounds or the setText calls below throw.
		m_nSceneIdx = Utils.getIntSetting(mContext, Global.PREF_FLAG_CUR_SCENE_IDX);
		m_nIntervalIdx = Utils.getIntSetting(mContext, Global.PREF_FLAG_INTERVAL_IDX);
		m_nStopVideoTimeIdx = Utils.getIntSetting(mContext, Global.PREF_FLAG_STOP_VIDEO_TIME_IDX);
		
		mTxtSelectScene.setText( mSceneArray[m_nSceneIdx] );
		mTxtUpdateInterval.setText( mIntervalArray[m_nIntervalIdx] );
		mTxtStopVideoTime.setText( mStopVideoTimeArray[m_nStopVideoTimeIdx] );
	}

	/**
	 * Replaces every fixed label and button caption with the Str entry for the current
	 * Global.LANG.
	 */
	private void refreshLanguage() {
		((TextView) findViewById(R.id.lblLocation)).setText(Str.Location[Global.LANG]);
		((TextView) findViewById(R.id.lblWeatherInfo)).setText(Str.WeatherInfo[Global.LANG]);
		((TextView) findViewById(R.id.lblLastUpdated)).setText(Str.LastUpdated[Global.LANG]);
		((TextView) findViewById(R.id.lblCurTemp)).setText(Str.CurrentTemp[Global.LANG]);
		((TextView) findViewById(R.id.lblMaxTemp)).setText(Str.MaxTemp[Global.LANG]);
		((TextView) findViewById(R.id.lblMinTemp)).setText(Str.MinTemp[Global.LANG]);
		((TextView) findViewById(R.id.lblWindSpeed)).setText(Str.WindSpeed[Global.LANG]);

		((TextView) findViewById(R.id.lblSelectScene)).setText(Str.SelectScene[Global.LANG]);
		((TextView) findViewById(R.id.lblUpdateInterval)).setText(Str.WeatherUpdateInterval[Global.LANG]);
		((TextView) findViewById(R.id.lblStopVideoTime)).setText(Str.BatterySaver[Global.LANG]);
		((TextView) findViewById(R.id.btnRefresh)).setText(Str.Refresh[Global.LANG]);
		((TextView) findViewById(R.id.btnSave)).setText(Str.Save[Global.LANG]);
		((TextView) findViewById(R.id.btnClear)).setText(Str.Clear[Global.LANG]);
		((TextView) findViewById(R.id.btnHear)).setText(Str.Here[Global.LANG]);
	}

	/**
	 * Shows only the weather values cached in preferences; it makes no network request.
	 */
	private void refreshPage() {
		((TextView) findViewById(R.id.editLocation)).setText(Utils.getStringSetting(mContext, Global.PREF_FLAG_LOCATION_NAME));

		((TextView) findViewById(R.id.txtLastUpdated)).setText(Utils.getStringSetting(mContext, Global.PREF_FLAG_LAST_UPDATED));
		((TextView) findViewById(R.id.txtWeatherDesc)).setText(Utils.getStringSetting(mContext, Global.PREF_FLAG_WEATHER_DESC));
		((TextView) findViewById(R.id.txtCurTemp)).setText(Utils.getStringSetting(mContext, Global.PREF_FLAG_CUR_TEMP));
		((TextView) findViewById(R.id.txtMinTemp)).setText(Utils.getStringSetting(mContext, Global.PREF_FLAG_MIN_TEMP));
		((TextView) findViewById(R.id.txtMaxTemp)).setText(Utils.getStringSetting(mContext, Global.PREF_FLAG_MAX_TEMP));
		((TextView) findViewById(R.id.txtWindSpeed)).setText(Utils.getStringSetting(mContext, Global.PREF_FLAG_WIND_SPEED));
		
		// Display the weather icon in imgWeatherIcon
		String strWeatherIconURL = Utils.getStringSetting(mContext, Global.PREF_FLAG_WEATHER_ICON_URL);
		// With an empty URL the image view keeps whatever the layout gives it.
		if (!strWeatherIconURL.equals("")) {
			ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
			// Memory cache of 2 * 1024 * 1024 = 2,097,152 bytes, disc files named by MD5, and LIFO
			// order so the newest request is served first.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
					.threadPriority(Thread.NORM_PRIORITY - 2).memoryCacheSize(2 * 1024 * 1024)
					.denyCacheImageMultipleSizesInMemory().discCacheFileNameGenerator(new Md5FileNameGenerator())
					.tasksProcessingOrder(QueueProcessingType.LIFO).build();
			// The sunny drawable stands in for an empty URI or a failed load; a loaded image is
			// cached in memory and on disc and drawn with corner radius 20.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.sunny)
					.showImageOnFail(R.drawable.sunny).cacheInMemory(true).cacheOnDisc(true)
					.displayer(new RoundedBitmapDisplayer(20)).build();
			ImageLoader.getInstance().init(config);
			ImageLoader imageLoader = ImageLoader.getInstance();
			// The listener fades the image in only the first time each URI is shown.
			imageLoader.displayImage(strWeatherIconURL, (ImageView) findViewById(R.id.imgWeatherIcon), options, animateFirstListener);
		}

		// A weather-driven scene needs a saved location; without one the working choice falls back
		// to the clear scene. Preferences stay unchanged until Save.
		if( m_nSceneIdx == Global.SCENE_BY_WEATHER_INFO )
		{
			String strLocationName = Utils.getStringSetting(mContext, Global.PREF_FLAG_LOCATION_NAME);
			if( strLocationName.equals("") )
			{
				m_nSceneIdx = Global.SCENE_CLEAR;
				mTxtSelectScene.setText(mSceneArray[m_nSceneIdx]);
				
				String strAlert = Str.NoSettingPlace[Global.LANG];
				showAlert(strAlert, false);
			}
		}

	}

	/**
	 * The transition override follows finish() and applies only when the screen was opened from
	 * the main activity.
	 */
	private void activityFinish()
	{
		finish();
		if( bFromMainActivity )
			overridePendingTransition(R.anim.finish1, R.anim.finish2);
	}
	
	/**
	 * needExit closes the activity when OK is pressed; the dialog itself is always just dismissed.
	 */
	private void showAlert(String strMsg, final boolean needExit) {
		// Built on the activity rather than mContext, since a dialog needs an activity window.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(R.string.app_name);
		alertDialog.setMessage(strMsg);
		alertDialog.setButton(Str.Ok[Global.LANG], new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (needExit) {
					activityFinish();
				}
			}
		});
		alertDialog.setIcon(android.R.drawable.ic_dialog_info);
		alertDialog.show();
	}

	/**
	 * Each tap applies the choice to the field and label at once; OK then checks it, and Cancel
	 * restores the values captured when the dialog opened.
	 */
	private void showSceneChoice() {
		// The checked row comes from matching the label text, not from m_nSceneIdx; if no entry
		// matches, row 0 is checked.
		int nChecked = 0;
		// Captured before the dialog opens so Cancel or a rejected OK can roll back.
		final int origIdx = m_nSceneIdx;
		final String origText = mTxtSelectScene.getText().toString();
		for (int i = 0; i < mSceneArray.length; i++) {
			if (mTxtSelectScene.getText().equals(mSceneArray[i])) {
				nChecked = i;
				break;
			}
		}
		new AlertDialog.Builder(this).setTitle(Str.PleaseSelect[Global.LANG])
				.setSingleChoiceItems(mSceneArray, nChecked, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int nSelected) {
						m_nSceneIdx = nSelected;
						mTxtSelectScene.setText( mSceneArray[nSelected] );
					}
				}).setPositiveButton(Str.Ok[Global.LANG], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int nSelected) {
						if( "FullVersion".equals("FreeVersion") )
						{
							if( m_nSceneIdx != 0 && m_nSceneIdx != 6 )
							{
								m_nSceneIdx = origIdx;
								mTxtSelectScene.setText( origText );
								
								String strAlert = Str.BuyFullVersion[Global.LANG];
								showAlert(strAlert, false);
							}
						}
						else
						{
							// Rejects the weather-driven scene when no location name is saved,
							// rolling back to the values from when the dialog opened.
							if( m_nSceneIdx == Global.SCENE_BY_WEATHER_INFO )
							{
								String strLocationName = Utils.getStringSetting(mContext, Global.PREF_FLAG_LOCATION_NAME);
								if( strLocationName.equals("") )
								{
									m_nSceneIdx = origIdx;
									mTxtSelectScene.setText( origText );
									
									String strAlert = Str.NoSettingPlace[Global.LANG];
									showAlert(strAlert, false);
								}
							}
						}
					}
				}).setNegativeButton(Str.Cancel[Global.LANG], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int nSelected) {
						m_nSceneIdx = origIdx;
						mTxtSelectScene.setText( origText );
					}
				}).create().show();
	}

	/**
	 * Same live-selection pattern as showSceneChoice, with no check on OK.
	 */
	private void showIntervalChoice() {
		int nChecked = 0;
		final int origIdx = m_nIntervalIdx;
		final String origText = mTxtUpdateInterval.getText().toString();
		for (int i = 0; i < mIntervalArray.length; i++) {
			if (mTxtUpdateInterval.getText().equals(mIntervalArray[i])) {
				nChecked = i;
				break;
			}
		}
		new AlertDialog.Builder(this).setTitle(Str.PleaseSelect[Global.LANG])
				.setSingleChoiceItems(mIntervalArray, nChecked, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int nSelected) {
						m_nIntervalIdx = nSelected;
						mTxtUpdateInterval.setText( mIntervalArray[nSelected] );
					}
				}).setPositiveButton(Str.Ok[Global.LANG], new DialogInterface.OnClickListener() {
					// Nothing to do: the tap handler has already applied the selection.
					public void onClick(DialogInterface dialog, int nSelected) {
					}
				}).setNegativeButton(Str.Cancel[Global.LANG], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int nSelected) {
						m_nIntervalIdx = origIdx;
						mTxtUpdateInterval.setText( origText );
					}
				}).create().show();
	}

	/**
	 * Same live-selection pattern as showIntervalChoice.
	 */
	private void showStopVideoTimeChoice() {
		int nChecked = 0;
		final int origIdx = m_nStopVideoTimeIdx;
		final String origText = mTxtStopVideoTime.getText().toString();
		for (int i = 0; i < mStopVideoTimeArray.length; i++) {
			if (mTxtStopVideoTime.getText().equals(mStopVideoTimeArray[i])) {
				nChecked = i;
				break;
			}
		}
		new AlertDialog.Builder(this).setTitle(Str.PleaseSelect[Global.LANG])
				.setSingleChoiceItems(mStopVideoTimeArray, nChecked, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int nSelected) {
						m_nStopVideoTimeIdx = nSelected;
						mTxtStopVideoTime.setText( mStopVideoTimeArray[nSelected] );
					}
				}).setPositiveButton(Str.Ok[Global.LANG], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int nSelected) {
					}
				}).setNegativeButton(Str.Cancel[Global.LANG], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int nSelected) {
						m_nStopVideoTimeIdx = origIdx;
						mTxtStopVideoTime.setText( origText );
					}
				}).create().show();
	}

	/**
	 * Writes nothing when the weather-driven scene is chosen without a saved location; the user
	 * gets an alert and the screen stays open.
	 */
	private void saveSettings() {
		if( m_nSceneIdx == Global.SCENE_BY_WEATHER_INFO )
		{
			String strLocationName = Utils.getStringSetting(mContext, Global.PREF_FLAG_LOCATION_NAME);
			if( strLocationName.equals("") )
			{
				String strAlert = Str.NoSettingPlace[Global.LANG];
				showAlert(strAlert, false);
				return;
			}
		}
		
		// The scene name comes from Utils for the index and is stored next to the index.
		m_strCurSceneName = Utils.getCurSceneName(mContext, m_nSceneIdx);
		
		Utils.setStringSetting(mContext, Global.PREF_FLAG_CUR_SCENE_NAME, m_strCurSceneName);
		
		Utils.setIntSetting(mContext, Global.PREF_FLAG_CUR_SCENE_IDX, m_nSceneIdx);
		Utils.setIntSetting(mContext, Global.PREF_FLAG_INTERVAL_IDX, m_nIntervalIdx);
		Utils.setIntSetting(mContext, Global.PREF_FLAG_STOP_VIDEO_TIME_IDX, m_nStopVideoTimeIdx);
		Utils.printDebug(null, "m_nStopVideoTimeIdx = " + m_nStopVideoTimeIdx);

		String strAlert = Str.SavedSuccessfully[Global.LANG];
		// needExit is true, so pressing OK on the success alert closes the screen.
		showAlert(strAlert, true);
	}

	/**
	 * Returns false after showing an alert when there is no network. With bNeedGPSCheck it also
	 * returns false if either MY_ coordinate still equals Global.DEFAULT_FLOAT. Search passes
	 * false because typed text needs no stored position; Here and first run pass true.
	 */
	private boolean checkInternetAndGPS(boolean bNeedGPSCheck) {
		boolean bRet = false;

		if (Utils.getNetworkState(mContext) == false) {
			String strAlert = Str.ConnectToInternet[Global.LANG];
			showAlert(strAlert, false);
		} else {
			if (bNeedGPSCheck) {
				// These MY_ preferences are separate from the LATITUDE/LONGITUDE preferences that
				// SearchLocationTask writes.
				double myLat = Utils.getFloatSetting(mContext, Global.PREF_FLAG_MY_LATITUDE);
				double myLng = Utils.getFloatSetting(mContext, Global.PREF_FLAG_MY_LONGITUDE);
				if (myLat == Global.DEFAULT_FLOAT || myLng == Global.DEFAULT_FLOAT) {
					String strAlert = Str.CantGetLocation[Global.LANG];
					showAlert(strAlert, false);
					return bRet;
				}
			}

			bRet = true;
		}

		return bRet;
	}

	/**
	 * Only network is checked, because the weather request uses the geocoded location coordinates,
	 * not the MY_ ones.
	 */
	private void doRefresh() {
		if( checkInternetAndGPS(false) == false )
			return;

		if (Utils.getStringSetting(mContext, Global.PREF_FLAG_LOCATION_NAME).equals("")) {
			String strAlert = Str.NoSettingPlace[Global.LANG];
			showAlert(strAlert, false);
		} else {
			new GetWeatherInfoTask().execute();
		}
	}


	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btnHear:
			if( checkInternetAndGPS(true) == false )
				return;
			// The empty keyword makes the task reverse-geocode the stored MY_ coordinates.
			new SearchLocationTask().execute("");
			break;

		case R.id.btnClear:
			// Empties only the text field; the saved location preferences stay as they were.
			mEditLocation.setText("");
			break;

		case R.id.btnSearch:
			if( checkInternetAndGPS(false) == false )
				return;
			// The typed text is forward-geocoded, and the first match replaces the saved location.
			new SearchLocationTask().execute( mEditLocation.getText().toString() );
			break;
			
		case R.id.btnRefresh:
			doRefresh();
			break;

		case R.id.txtSelectScene:
			showSceneChoice();
			break;

		case R.id.txtUpdateInterval:

			if( "FullVersion".equals("FreeVersion") ) {
				String strAlert = Str.BuyFullVersion[Global.LANG];
				showAlert(strAlert, false);
			}
			else {
				showIntervalChoice();
			}
			break;

		case R.id.txtStopVideoTime:
			showStopVideoTimeChoice();
			break;

		case R.id.btnSave:
			saveSettings();
			break;

		default:
			break;
		}
	}

	/**
	 * Shows a progress dialog, asks MyAPICommunicator for weather at the saved location
	 * coordinates in the background, then redraws the page from preferences if that succeeded.
	 */
	private class GetWeatherInfoTask extends AsyncTask<Void, Boolean, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Closes any dialog an earlier task left showing so its reference is not overwritten
			// while it is still on screen.
			if (mProgressDlg != null) {
				try {
					mProgressDlg.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			mProgressDlg = ProgressDialog.show(SettingsActivity.this, getResources().getString(R.string.app_name), Str.LoadingWeatherInfo[Global.LANG]);
			// Cancelling only closes the dialog; the task itself keeps running, and onPostExecute
			// still runs.
			mProgressDlg.setCancelable(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				// Checked again in the background, since the location name may have changed after
				// the task was started.
				if (Utils.getStringSetting(mContext, Global.PREF_FLAG_LOCATION_NAME).equals(""))
					return false;

				double lat = Utils.getFloatSetting(mContext, Global.PREF_FLAG_LATITUDE);
				double lng = Utils.getFloatSetting(mContext, Global.PREF_FLAG_LONGITUDE);
				// A coordinate equal to Global.DEFAULT_FLOAT counts as no saved location.
				if (lat == Global.DEFAULT_FLOAT || lng == Global.DEFAULT_FLOAT) {
					Utils.printDebug(mContext, Str.CantGetLocation[Global.LANG]);
					return false;
				}

				// The call's return value is not read, so true means only that nothing threw.
				MyAPICommunicator.getInstance(mContext).GetWeatherInfo_Free(lat, lng);
				return true;

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (mProgressDlg != null) {
				try {
					mProgressDlg.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			mProgressDlg = null;

			// On failure the dialog closes and no alert is shown.
			if (result) {
				refreshPage();
			}
		}
	}


	/**
	 * Turns an empty keyword into a reverse-geocode of the MY_ coordinates and any other keyword
	 * into a forward-geocode. It returns the first match, or null when there is no match or an
	 * exception occurs.
	 */
	private class SearchLocationTask extends AsyncTask<String, Void, Address> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (mProgressDlg != null) {
				try {
					mProgressDlg.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			mProgressDlg = ProgressDialog.show(SettingsActivity.this, getResources().getString(R.string.app_name), Str.FindingLocation[Global.LANG]);
			mProgressDlg.setCancelable(true);
		}

		@Override
		protected Address doInBackground(String... toSearch) {

			try {
				// Locale.ENGLISH makes the address lines come back in English whatever Global.LANG
				// is.
				Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.ENGLISH);
				List<Address> list = null;

				String keyword = toSearch[0];
				Utils.printDebug(null, String.format("keyword = [%s]", keyword));
				if (keyword.equals("")) {
					double myLat = Utils.getFloatSetting(mContext, Global.PREF_FLAG_MY_LATITUDE);
					double myLng = Utils.getFloatSetting(mContext, Global.PREF_FLAG_MY_LONGITUDE);
					if (myLat == Global.DEFAULT_FLOAT || myLng == Global.DEFAULT_FLOAT) {
						Utils.printDebug(mContext, Str.CantGetLocation[Global.LANG]);
						return null;
					}

					// Asks for at most one result; so does the name search below.
					list = geocoder.getFromLocation(myLat, myLng, 1);
				} else {
					list = geocoder.getFromLocationName(keyword, 1);
				}

				// A null list and an empty one are both treated as no match.
				if (list == null || list.size() == 0)
					return null;

				Address address = list.get(0);
				return address;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Address address) {
			super.onPostExecute(address);

			if (mProgressDlg != null) {
				try {
					mProgressDlg.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			mProgressDlg = null;

			if (address != null) {
				String strFullAddress = "";
				// This is the highest line index, so the loop is inclusive. For lines "1 Main St"
				// and "Springfield" the index is 1, giving "1 Main St, Springfield". With no lines
				// it is -1, and the saved name stays "".
				int nCnt = address.getMaxAddressLineIndex();
				for (int i = 0; i <= nCnt; i++) {
					strFullAddress += address.getAddressLine(i);
					if (i == nCnt)
						continue;
					strFullAddress += ", ";
				}

				mEditLocation.setText(strFullAddress);

				Utils.printDebug(null,
						String.format("Location : [%s][%f, %f]", strFullAddress, address.getLatitude(), address.getLongitude()));
				// The doubles are narrowed to float for storage.
				Utils.setFloatSetting(mContext, Global.PREF_FLAG_LATITUDE, (float) address.getLatitude());
				Utils.setFloatSetting(mContext, Global.PREF_FLAG_LONGITUDE, (float) address.getLongitude());
				Utils.setStringSetting(mContext, Global.PREF_FLAG_LOCATION_NAME, strFullAddress);

				// The flag is cleared before the fetch starts, so only the first-run lookup chains
				// a weather fetch.
				if (bNeedGetWeatherInfo) {
					bNeedGetWeatherInfo = false;
					new GetWeatherInfoTask().execute();
				}
			} else {
				String strAlert = Str.CantFindMatchedAddress[Global.LANG];
				showAlert(strAlert, false);
			}
		}
	}

	/**
	 * Fades an image in the first time its URI finishes loading; later loads of the same URI show
	 * without the animation.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized, shared by all listener instances and emptied in onDestroy, so
		 * fades play again after the screen is recreated.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// The fade lasts 500 ms; the URI is recorded afterwards so it does not animate
					// again.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
