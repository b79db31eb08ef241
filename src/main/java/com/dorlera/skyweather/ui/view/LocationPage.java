/*
 * Shows the weather for one location as a fragment page. It inflates the weather layout and starts
 * a WeatherThread that polls for weather. When the location has id 1 and the CurrentLocation
 * preference is on, it also starts a LocationThread that feeds in new coordinates. Results come
 * back on handlers, are converted into the page's IYLocation, saved through YLocationManager, and
 * then redrawn by initViewData. In portrait, a drag-sortable list drives a parallax offset on the
 * background surface. A static CurrentWeatherViewManager copies each page's list scroll position
 * to the other live pages. The location must be set, normally through getLocationPage, before
 * onCreateView; onDestroy stops both threads and unregisters the page.
 */
package com.dorlera.skyweather.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.enrique.stackblur.StackBlurManager;
import com.dorlera.skyweather.R;
import com.dorlera.skyweather.model.IYLocation;
import com.dorlera.skyweather.model.WeatherForecast;
import com.dorlera.skyweather.service.YLocationManager;
import com.dorlera.skyweather.share.sidebar.SidebarDrawerLayout;
import com.dorlera.skyweather.share.util.Util;
import com.dorlera.skyweather.ui.ILocationPageListener;
import com.dorlera.skyweather.ui.LocationAddActivity;
import com.dorlera.skyweather.ui.adapters.DragListViewAdapter;
import com.dorlera.skyweather.ui.preferences.WeatherAppPreferences;
import com.dorlera.skyweather.util.LocationThread;
import com.dorlera.skyweather.util.UIUtil;
import com.dorlera.skyweather.util.Utils;
import com.dorlera.skyweather.util.WeatherThread;
import com.dorlera.skyweather.utils.DeviceDetect;
import com.handmark.pulltorefresh.library.weather.PullToRefreshBase;
import com.handmark.pulltorefresh.library.weather.PullToRefreshScrollView;
import com.mobeta.android.dslv.DragSortItemView;
import com.mobeta.android.dslv.DragSortListView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;

import org.metawatch.manager.Preferences;
import org.metawatch.manager.weather.WeatherData;

public class LocationPage extends Page
	 implements AbsListView.OnScrollListener, PullToRefreshBase.OnPullEventListener, 
     PullToRefreshBase.OnRefreshListener, IWeatherViewContainer {

	
	private TouchDispatchView mTouchInterceptLayout;

	/**
	 * Display-derived padding set in onCreateView; it is static, so the value from the most
	 * recently created page is shared by all pages.
	 */
	private static int mExtraPadding;

	/**
	 * Screen height in pixels from the display metrics in onCreateView. It is used as the centre
	 * test in isLocationOnScreen, as the initial alert scroll, and to size the peek scroll.
	 */
	private float mBackgroundHeight;

	private float mBackgroundWidth;

	/**
	 * Guards freeDragSortListView so its teardown runs once per view; onCreate and onCreateView
	 * reset it to false.
	 */
	private boolean bDataSet;

	private LinearLayout mAlertDetailsLayout;

	private boolean mSunAnimated;
	private boolean mBarometerAnimated;

	private ImageView mFlickrIcon;

	private View mFooterView;

	private DragSortListView mDragSortListView;

	private RelativeLayout mAlertTypeLayout1;
	private RelativeLayout mAlertTypeLayout2;
	private RelativeLayout mAlertTypeLayout3;
	private RelativeLayout mAlertTypeLayout4;

	private WeatherTypefacedTextView mAlertTypeText1;
	private WeatherTypefacedTextView mAlertTypeText2;
	private WeatherTypefacedTextView mAlertTypeText3;
	private WeatherTypefacedTextView mAlertTypeText4;

	private WeatherTypefacedTextView mCopyRightTextView;
	private ImageView mCopyRightIcon;

	private WeatherTypefacedTextView mAlertUpdate1;
	private WeatherTypefacedTextView mAlertUpdate2;
	private WeatherTypefacedTextView mAlertUpdate3;

	private ImageView mTitleAlertImageButton;

	private View mLocationWrapper;

	private WeatherTypefacedTextView mLocationTextView;

	private ViewStub mViewStub;


	/**
	 * True when assertions are disabled for this class. onCreateView throws AssertionError for a
	 * null location only when assertions are enabled.
	 */
	static boolean assertionsDisabled;

	static {
		if (!LocationPage.class.desiredAssertionStatus()) {
			assertionsDisabled = true;
		} else {
			assertionsDisabled = false;
		}
	}

	/**
	 * mVerticalScrollPercent is the percentage of list scroll applied to the background.
	 * mVerticalExtra is the list scroll distance at which the background reaches its largest
	 * offset.
	 */
	private int mVerticalScrollPercent;
	private int mVerticalScrollDivider;
	private int mVerticalExtra;
	private int mTopMargin;

	/**
	 * The background surface is cast to VideoPlayView in setBackgroundData, and onScroll scrolls
	 * it for the parallax effect. A null tag on it means the video must be loaded again.
	 */
	private SurfaceView mWeatherBackground;
	private SurfaceHolder mWeatherBackgroundHolder;

	private Context mContext;

	private IYLocation mIYLocation;

	/**
	 * True once setLocationDataLoadFlag has run with a location; onLoadFinished clears it, and
	 * onStart and onResume set it again only while it is false.
	 */
	private boolean bLoaderLocationPage;

	/**
	 * Created in onCreate, so setLocationPageShownListener must not be called before then.
	 */
	private ArrayList mLocationPageShownListenerList;

	private ILocationPageListener mLocationPageListener;

	private int mLocationID;

	private ExecutorService mExecutorService;

	private View.OnClickListener mOnClickListener;
	
	/**
	 * Receives the bitmaps that LoadBackgroundImage posts. A Handler built with no arguments binds
	 * to the looper of the thread that constructs the page.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
	
		}
	};

	public void setIYLocation(IYLocation location) {
		this.mIYLocation = location;
	}

	public IYLocation getLocation() {
		return mIYLocation;
	}

	/**
	 * Weather sub-views keyed by IWeatherView.getType(); type 1 is read back as CurrentConditions
	 * and type 2 as Forecast.
	 */
	private SparseArray<IWeatherView> mWeatherViews;

	private boolean bCurShowFlag;

	private PullToRefreshScrollView mPullToRefreshScrollView;
	private WeatherForecast mWeatherForecast = null;

	private boolean isInTopMargin = false;

	/**
	 * Starts true, so the first consumer treats the data as new; onWeatherUpdate and
	 * onLoadFinished set it true again.
	 */
	private boolean mDataChanged = true;

	/**
	 * While false, initViewData always rebuilds the list or the conditions view; once true, it
	 * does so only when the forecast passes isWithin3Hours.
	 */
	private boolean mInitFlag = false;

	/**
	 * Last position and pixel offset passed to scrollDragSortList, kept so scrollDragSortListView
	 * can replay them even if the list was not ready at the time.
	 */
	private int mDragSortListPos = 0;
	private int mDragSortListOffset = 0;

	/**
	 * Within this class only onPeekNextStarting is invoked, 3 seconds into scrollDragSortListView.
	 */
	public interface PeekCallback {
		public void onPeekNextCompleted();

		public void onPeekNextInit();

		public void onPeekNextStarting();

	}

	private PeekCallback mPeekCallback;

	/**
	 * Created once, on the first portrait initViewData with a fresh forecast; later calls only
	 * hand it the new forecast.
	 */
	private DragListViewAdapter mDragListViewAdapter;

	/**
	 * timeFormat is reused by initViewData, which sets its time zone before each format.
	 * refreshAnimation spins the refresh button until weatherHandler clears it.
	 */
	private SimpleDateFormat timeFormat;
	private RotateAnimation refreshAnimation;

	public LocationPage() {
		// One manager is shared by the live pages, so a new page keeps those already registered;
		// once none is left the next page starts a fresh one.
		if (mCurrentWeatherViewManager == null || mCurrentWeatherViewManager.mLocationPageList.isEmpty())
			mCurrentWeatherViewManager = new CurrentWeatherViewManager();
		// 24-hour hours and minutes; the zone is not fixed here because each location brings its
		// own offset.
		timeFormat = new SimpleDateFormat("HH:mm");
		// Rotates around the view's centre from 0 to 350 degrees in 500 ms and repeats without
		// end, giving a continuous spinner.
		refreshAnimation = new RotateAnimation(0, 350, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		refreshAnimation.setInterpolator(new LinearInterpolator());
		refreshAnimation.setRepeatCount(Animation.INFINITE);
		refreshAnimation.setDuration(500);
	}

	/**
	 * Clears FLAG_FULLSCREEN on the host window except on devices DeviceDetect flags;
	 * setNormalDeviceAttribute is the counterpart that sets it.
	 */
	private void setWindowAttribute() {
		if (!DeviceDetect.isSpeciallyDevice()) {
			Window window = getActivity().getWindow();
			WindowManager.LayoutParams attrs = window.getAttributes();
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			window.setAttributes(attrs);
		}
	}
	
	/**
	 * Factory that stores the location id in the arguments under "location" and registers the page
	 * with the shared manager. The constructor has just run, so mCurrentWeatherViewManager is
	 * non-null here.
	 */
	public static LocationPage getLocationPage(IYLocation location,
			ILocationPageListener listener) {
		Log.e("LocationPage", "getLocationPage=" + location.getId());
		LocationPage locationPage = new LocationPage();
		Bundle args = new Bundle();
		int id = location.getId();
		args.putInt("location", id);
		locationPage.setArguments(args);
		locationPage.setLocationPageListener(listener);
		locationPage.setIYLocation(location);

		mCurrentWeatherViewManager.addLocationPage(locationPage);
		return locationPage;
	}

	/**
	 * Attaches a location and listener to an existing instance. The manager's list does not check
	 * for duplicates, so registering a page twice makes the manager scroll it twice.
	 */
	public void setLocationPage(IYLocation location, ILocationPageListener listener) {
		setLocationPageListener(listener);
		setIYLocation(location);	
		mCurrentWeatherViewManager.addLocationPage(this);
	}

	/**
	 * Builds a 12-hour clock string from a fixed "UTC+8" zone and the "EDT" label; an empty
	 * stFormat returns "". The offset is the text after the first four characters, so "UTC+8"
	 * gives 8 hours, or 28,800,000 ms added to now. toGMTString puts hh:mm:ss in its fourth
	 * space-separated field. Hour 14 becomes "2:mm PM", hour 0 becomes 12 AM and hour 12 becomes
	 * 12 PM, so the result is for example "2:07 PM EDT".
	 */
	private String getTimeString(String stFormat, String key) {
		String stTmp = "";
		if (Util.isEmptyString(stFormat)) {
			stTmp = "";
		} else {
			String stTimeZone = "UTC+8";
			String chName = "EDT";
			int flag = 1;
			if (stTimeZone != null && stTimeZone.contains("-")) {
				flag = -1;
			}
			long currentTime = System.currentTimeMillis();
			String str = "";
			if (stTimeZone.contains("+") || stTimeZone.contains("-")) {
				// substring(4) relies on a three-letter prefix and one sign character before the
				// number.
				str = stTimeZone.substring(4, stTimeZone.length());
			}
			// Hours are converted to milliseconds as 1000 × 3600 × hours × sign, with the sign set
			// to -1 when the zone contains '-'.
			currentTime = (long) (1000.0 * (3600.0F * (Float.parseFloat(str) * flag))) + currentTime;

			Date date = new Date(currentTime);

			String s = date.toGMTString();
			String s2 = s.split(" ")[3];
			String[] timeParts = s2.split(":");
			String hour = timeParts[0];
			String minute = timeParts[1];
			int hours = Integer.parseInt(hour);
			String amPm = "";
			// hours %= 12 maps 12 to 0, which the check below turns back into 12.
			if (hours >= 12) {
				hours %= 12;
				amPm = "PM";
			} else {
				amPm = "AM";
			}
			if (hours == 0) {
				hours = 12;
			}
			String stHour = String.valueOf(hours);
			String time = stHour + ":" + minute + " " + amPm;
			stTmp = time + " " + chName;
		}
		return stTmp;
	}

	/**
	 * Message codes posted to mHandler, the first for the plain background bitmap and the second
	 * for its blurred copy.
	 */
	private static final int DRAWBACKGROUNDIMAGE = 1;
	private static final int DRAWBLURBACKGROUNDIMAGE = 2;

	@SuppressLint("NewApi")
	private class LoadBackgroundImage extends AsyncTask<Void, Void, Void> {

		@Override
		@SuppressLint("NewApi")
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Picks a power-of-two sample size by reading only the image bounds. Each step doubles the
		 * sample size and quadruples the pixel budget, until the image area no longer exceeds that
		 * budget. For a 4000×3000 image on a 1080×1920 screen: 12,000,000 > 2,073,600 gives 2,
		 * 12,000,000 > 8,294,400 gives 4, and the loop stops, so the image decodes at 1000×750.
		 */
		private int calcSampleSize(int resId) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory
					.decodeResource(getResources(), resId, options);

			final DisplayMetrics metrics = getResources()
					.getDisplayMetrics();
			int sampleSize = 1;
			int size = 2;

			int nWidth = metrics.widthPixels;
			int nHeight = metrics.heightPixels;
			while ((options.outWidth * options.outHeight) > (nWidth * nHeight)) {
				sampleSize *= size;
				nWidth *= size;
				nHeight *= size;
			}
			return sampleSize;
		}

		@Override
		protected Void doInBackground(Void... params) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = calcSampleSize(R.drawable.default_location_background);
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.default_location_background, options);
			Message msg = new Message();
			msg.what = DRAWBACKGROUNDIMAGE;
			msg.obj = bitmap;
			mHandler.sendMessage(msg);

			Bitmap blurred = new StackBlurManager(bitmap).process(4);
			Message blurMsg = new Message();
			blurMsg.what = DRAWBLURBACKGROUNDIMAGE;
			blurMsg.obj = blurred;
			mHandler.sendMessage(blurMsg);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

	}

	/**
	 * Binds the views of the freshly inflated layout, registers the current-conditions view, and
	 * derives the parallax limits. It then restarts the polling threads for this page;
	 * onCreateView must set mView before calling it.
	 */
	private void initViewByInflater(LayoutInflater inflater) {

		mViewStub = (ViewStub) mView.findViewById(R.id.weather_error_stub);
		mDragSortListView = (DragSortListView) mView.findViewById(R.id.drag_list);

		// Inflated against the list so its layout params fit a list row, but not attached;
		// initViewData adds it as a footer before the adapter is set.
		mFooterView = inflater.inflate(R.layout.location_page_list_footer, mDragSortListView,false);
		mAlertTypeLayout1 = (RelativeLayout) mView.findViewById(R.id.alert_type_layout1);
		mAlertTypeText1 = (WeatherTypefacedTextView) mView.findViewById(R.id.alert_type_text1);

		mAlertUpdate1 = (WeatherTypefacedTextView) mView.findViewById(R.id.alert_update1);

		mAlertTypeLayout2 = (RelativeLayout) mView.findViewById(R.id.alert_type_layout2);
		mAlertTypeText2 = (WeatherTypefacedTextView) mView.findViewById(R.id.alert_type_text2);

		mAlertUpdate2 = (WeatherTypefacedTextView) mView.findViewById(R.id.alert_update2);

		mAlertTypeLayout3 = (RelativeLayout) mView.findViewById(R.id.alert_type_layout3);
		mAlertTypeText3 = (WeatherTypefacedTextView) mView.findViewById(R.id.alert_type_text3);

		mAlertUpdate3 = (WeatherTypefacedTextView) mView.findViewById(R.id.alert_update3);

		mAlertTypeLayout4 = (RelativeLayout) mView.findViewById(R.id.alert_type_layout4);
		mAlertTypeText4 = (WeatherTypefacedTextView) mView.findViewById(R.id.alert_type_text4);

		mTitleAlertImageButton = (ImageView) mView.findViewById(R.id.title_alert_image_button);

		mLocationWrapper = mView.findViewById(R.id.location_wrapper);
		mLocationTextView = (WeatherTypefacedTextView) mView.findViewById(R.id.location) ;

		mAlertDetailsLayout = (LinearLayout) mView.findViewById(R.id.alert_details_layout);

		boolean isPortrait = false;
		if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			isPortrait = true;
		else
			isPortrait = false;

		// Pull-to-refresh exists only in the portrait layout; in landscape this field is not
		// assigned here.
		if (isPortrait) {
			mPullToRefreshScrollView = (PullToRefreshScrollView) mView.findViewById(R.id.pull_refresh_scrollview);
		}

		mWeatherBackground = (SurfaceView) mView.findViewById(R.id.weather_background);

		// Registers the CurrentConditions view in mWeatherViews under its own type, which the rest
		// of the class reads back as index 1.
		setWeatherView((CurrentConditions) mView.findViewById(R.id.current_condition));

		mVerticalScrollPercent = getResources().getInteger(R.integer.weather_vertical_scroll_percent);
		mVerticalScrollDivider = getResources().getInteger(R.integer.weather_vertical_scroll_divider);

		int bgExtra = getActivity().getResources().getDimensionPixelSize(R.dimen.background_image_vertical_extra);
		// For example, bgExtra 200 px with divider 100 and percent 50 gives mVerticalExtra 400.
		// onScroll then caps the background offset at 50 × 400 / 100 = 200 px, exactly bgExtra.
		mVerticalExtra = bgExtra * mVerticalScrollDivider / mVerticalScrollPercent;


		mFlickrIcon = (ImageView) mView.findViewById(R.id.flickr_icon);
		mCopyRightTextView = (WeatherTypefacedTextView) mView
				.findViewById(R.id.copyright);
		mCopyRightIcon = (ImageView) mView.findViewById(R.id.copyright_icon);

		// MSG_UPDATE is a finished weather update and MSG_FAIL an error. Any other value returns
		// before the refresh state is touched.
		weatherHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case WeatherThread.MSG_UPDATE:
					// A null weatherThread means onDestroy has already run, so a late update is
					// dropped.
					if (weatherThread == null)
						return;
					onWeatherUpdate((WeatherData) msg.obj);
					break;

				case WeatherThread.MSG_FAIL:
					break;

				default:
					return;
				}

				// Both a finished update and an error stop the refresh spinner
				if (weatherThread != null) {
					if (isRefreshing) {
						ImageView refreshButton = (ImageView) mView.findViewById(R.id.refreshButton);
						refreshButton.setAnimation(null);
					}
					isRefreshing = false;
				}
			}
		};

		SharedPreferences prefs = Utils.prefs();
		Context ctx = inflater.getContext();

		// A view created again stops the previous view's threads before new ones replace them.
		ylocMan = YLocationManager.getYLocationManager(ctx);
		// A view created again stops the threads that the previous view started.
		if (weatherThread != null) {
			weatherThread.mRun = false;
			weatherThread.interrupt();
		}
		if (locationThread != null) {
			locationThread.mRun = false;
			locationThread.interrupt();
			locationThread = null;
		}
		weatherThread = new WeatherThread(ctx, weatherHandler, mIYLocation);

		// The preference value is in minutes, so 30 becomes 30 × 60 × 1000 = 1,800,000 ms between
		// polls.
		int interval = Preferences.updateWeatherMinutes[0] * 60 * 1000;
		weatherThread.setInterval(interval);
		weatherThread.mUpdate = true;
		weatherThread.start();

		// Device tracking runs only for the location with id 1, and only when the CurrentLocation
		// preference is on.
		if (mIYLocation != null && mIYLocation.getId() == 1
				&& prefs.getBoolean("CurrentLocation", false)) {
			locationHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case LocationThread.MSG_UPDATE:
						if (weatherThread == null)
							return;

						// Latitude goes into PosX and longitude into PosY. The fix is stored under
						// id -1, and forceUpdate fetches weather for it at once instead of waiting
						// for the next interval.
						Location loc = (Location) msg.obj;
						mIYLocation.setPosX(loc.getLatitude());
						mIYLocation.setPosY(loc.getLongitude());

						weatherThread
								.setLocation(mIYLocation);
						ylocMan.saveLocation(-1,
								loc.getLatitude() + "", loc.getLongitude() + "");
						weatherThread.forceUpdate();
						break;
					}

				}
			};
			locationThread = new LocationThread(ctx, locationHandler);
			int locationInterval = Preferences.updateLocationMinutes[0] * 60 * 1000;
			locationThread.setInterval(locationInterval);
			locationThread.mUpdate = true;
			locationThread.start();
		}

	}

	/**
	 * Binds the alert views again from the given view and adds the touch layer and the top-margin
	 * dimension. onActivityCreated calls it after initViewData.
	 */
	private void initViews(View view) {
		mAlertTypeLayout1 = (RelativeLayout) view
				.findViewById(R.id.alert_type_layout1);
		mAlertTypeText1 = (WeatherTypefacedTextView) view
				.findViewById(R.id.alert_type_text1);

		mAlertUpdate1 = (WeatherTypefacedTextView) view
				.findViewById(R.id.alert_update1);

		mAlertTypeLayout2 = (RelativeLayout) view
				.findViewById(R.id.alert_type_layout2);
		mAlertTypeText2 = (WeatherTypefacedTextView) view
				.findViewById(R.id.alert_type_text2);

		mAlertUpdate2 = (WeatherTypefacedTextView) view
				.findViewById(R.id.alert_update2);

		mAlertTypeLayout3 = (RelativeLayout) view
				.findViewById(R.id.alert_type_layout3);
		mAlertTypeText3 = (WeatherTypefacedTextView) view
				.findViewById(R.id.alert_type_text3);

		mAlertUpdate3 = (WeatherTypefacedTextView) view
				.findViewById(R.id.alert_update3);

		mAlertTypeLayout4 = (RelativeLayout) view
				.findViewById(R.id.alert_type_layout4);
		mAlertTypeText4 = (WeatherTypefacedTextView) view
				.findViewById(R.id.alert_type_text4);

		mTouchInterceptLayout = (TouchDispatchView) view
				.findViewById(R.id.touch_intercept_layer);
		
		mTitleAlertImageButton = (ImageView) view.findViewById(R.id.title_alert_image_button);
		mLocationWrapper = view.findViewById(R.id.location_wrapper) ;
		mLocationTextView = (WeatherTypefacedTextView) view.findViewById(R.id.location) ;
		
		
		mAlertDetailsLayout = (LinearLayout) view.findViewById(R.id.alert_details_layout);
		if (mAlertDetailsLayout != null) {
			// Scrolling by a full screen height moves the alert details out of view;
			// alertLayoutScroll brings them back as the list is pulled down.
			mAlertDetailsLayout.scrollTo(0, (int) mBackgroundHeight);
		}
		
		mTopMargin = getActivity().getResources().getDimensionPixelSize(
				R.dimen.weather_alert_portrait_top_margin);

	}

	/**
	 * Turns off the list's overscroll glow. From Honeycomb on, the platform setting does this.
	 */
	@SuppressLint("NewApi")
	private void initDragListView(ListView listview) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mDragSortListView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		} else {
			// Older platforms: hide the edge glow by replacing its drawables via reflection
			try {
				ColorDrawable transparent = new ColorDrawable(Color.argb(0, 0, 0, 0));
				// Going up two superclasses assumes the DragSortListView → ListView → AbsListView
				// chain, where the private edge-glow fields live. Any failure is swallowed and
				// leaves the default glow.
				Class<?> absListViewClass = listview.getClass().getSuperclass()
						.getSuperclass();
				Field edgeGlowTopField = absListViewClass
						.getDeclaredField("mEdgeGlowTop");
				edgeGlowTopField.setAccessible(true);
				Object edgeGlowTop = edgeGlowTopField.get(listview);
				Class edgeGlowTopClass = edgeGlowTop.getClass();

				Field edgeField = edgeGlowTopClass.getDeclaredField("mEdge");
				edgeField.setAccessible(true);
				edgeField.set(edgeGlowTop, transparent);
				Field glowField = edgeGlowTopClass.getDeclaredField("mGlow");
				glowField.setAccessible(true);
				glowField.set(edgeGlowTop, transparent);
				edgeGlowTopField.set(listview, edgeGlowTop);

				Field edgeGlowBottomField = absListViewClass
						.getDeclaredField("mEdgeGlowBottom");
				edgeGlowBottomField.setAccessible(true);
				Object edgeGlowBottom = edgeGlowBottomField.get(listview);
				Class edgeGlowBottomClass = edgeGlowBottom.getClass();

				Field edgeBottomField = edgeGlowBottomClass
						.getDeclaredField("mEdge");
				edgeBottomField.setAccessible(true);
				edgeBottomField.set(edgeGlowBottom, transparent);

				Field glowBottomField = edgeGlowBottomClass
						.getDeclaredField("mGlow");
				glowBottomField.setAccessible(true);
				glowBottomField.set(edgeGlowBottom, transparent);

				edgeGlowBottomField.set(listview, edgeGlowBottom);

			} catch (Exception e) {
			}
		}
	}

	private void setBackgroundData(IYLocation loc) {
		// Whether the page is currently shown comes from isCurShowFlag, inherited from Page.
		setBackgroundData(loc, isCurShowFlag());
	}
	
	/**
	 * Points the background video player at the clip for the forecast's icon and day or night
	 * state. It logs and returns when the surface or the location is missing.
	 */
	private void setBackgroundData(IYLocation loc, boolean bShow) {
		if (mWeatherBackground == null || loc == null) {
			Log.d("LocationPage", "Location Player No background Surface :"
					+ (mWeatherBackground != null)
					+ " Loc : "
					+ (loc != null));
			Utils.log("Location Player No background Surface :" + (mWeatherBackground != null)
					+ " Loc : "
					+ (loc != null));
			return;
		}
		bCurShowFlag = bShow;

		String dir = Util.getThemeDir(mContext);
		String videoName = "";
		try {
			boolean isExternal = false;
			WeatherForecast forecast = loc.getForecast();
			// A missing icon is written back into the forecast as "clear", so later readers of
			// this forecast see it too.
			if (forecast.icon == null)
				forecast.icon = "clear";
			
			// The "theme1" theme uses a path relative to the bundled assets; every other theme
			// plays from the copied asset folder, which is marked as external.
			if (dir.equals("theme1")) {
				videoName = dir + "/" + UIUtil.getCurrentVideoName(forecast.icon, forecast.isDay);
			} else {
				String copyPath = Util.getCopyAssetPath(mContext, dir);
				videoName = copyPath + "/" + UIUtil.getCurrentVideoName(forecast.icon, forecast.isDay);
				isExternal = true;
			}

			((VideoPlayView)mWeatherBackground).setVideoPath(videoName, isExternal);
			currentVideo = videoName;			
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("Weather",
					"Location Player Prepare Failed : "
							+ ((mIYLocation == null) ? "Current"
									: mIYLocation.getCity()) + " Error : "
							+ e.toString());
			Utils.log("Location Player Prepare Failed : "
					+ ((mIYLocation == null) ? "Current"
							: (Object) Integer.valueOf(mIYLocation.getNumber())) + " Error : "
							+ e.toString());
		}
	}

	static void setBackgroundData(LocationPage locationPage, IYLocation loc) {
		locationPage.setBackgroundData(loc);
	}

	static void setNormalDeviceAttribute(LocationPage locationPage) {
		locationPage.setNormalDeviceAttribute();
	}

	/**
	 * True when the view's vertical span, in screen coordinates, contains the screen's vertical
	 * centre or the point one divider height above it. With a 1920 px screen and a 20 px divider,
	 * the test points are 960 and 940. A view from 100 to 900 fails, while a view from 100 to 950
	 * passes because it covers 940.
	 */
	private boolean isLocationOnScreen(View v) {
		if (v == null) {
			return false;
		}
		int[] location = new int[2];

		v.getLocationOnScreen(location);

		final int top = location[1];
		final int bottom = location[1] + v.getHeight();

		float fHalf = mBackgroundHeight / 2;
		int itemHeight = getResources().getDimensionPixelSize(R.dimen.drag_list_divider_height);

		if ((fHalf > bottom || fHalf < top)
				&& (fHalf - itemHeight > bottom || fHalf - itemHeight < top)) {
			return false;
		}

		return true;
	}

	static void setWindowAttribute(LocationPage locationPage) {
		locationPage.setWindowAttribute();
	}

	/**
	 * Runs only while at least one alert row is visible. scrollY is the top of the first list
	 * child, which is negative once the list is pulled up, so -scrollY moves the details the same
	 * distance. After the page has gone past mTopMargin and come back, the title alert button
	 * loses its listener and fades out over 200 ms.
	 */
	private void alertLayoutScroll(int scrollY) {
		if ((mAlertTypeLayout1 != null && mAlertTypeLayout1.getVisibility() == View.VISIBLE) 
		|| (mAlertTypeLayout2 != null && mAlertTypeLayout2.getVisibility() == View.VISIBLE) 
		|| (mAlertTypeLayout3 != null && mAlertTypeLayout3.getVisibility() == View.VISIBLE) 
		|| (mAlertTypeLayout4 != null && mAlertTypeLayout4.getVisibility() == View.VISIBLE)) {
			
			alertDetailsLayoutScroll(-scrollY);
			if (-scrollY > mTopMargin) {
				isInTopMargin = true;
			} else {
				if ((mTitleAlertImageButton != null) && (mTitleAlertImageButton.getVisibility() == View.VISIBLE) 
						&& isInTopMargin) {
					mTitleAlertImageButton.setOnClickListener(null);
					viewAnimation(mTitleAlertImageButton, 1.0f, 0.0f, 200);
					isInTopMargin = false;
				}
			}
		}
	}

	/**
	 * Static accessors such as this one let the inner listener and runnable classes reach private
	 * state through an explicit page reference.
	 */
	static DragSortListView getDragSortListView(LocationPage locationPage) {
		return locationPage.mDragSortListView;
	}

	static PeekCallback getPeekCallback(LocationPage locationPage) {
		return locationPage.mPeekCallback;
	}

	static DragListViewAdapter getDragListViewAdapter(LocationPage locationPage) {
		return locationPage.mDragListViewAdapter;
	}

	static IYLocation getIYLocation(LocationPage locationPage) {
		return locationPage.mIYLocation;
	}

	static Context getContext(LocationPage locationPage) {
		return locationPage.mContext;
	}

	static boolean isDataset(LocationPage locationPage) {
		return locationPage.bDataSet;
	}

	static SurfaceView getWeatherBackgroundView(LocationPage locationPage) {
		return locationPage.mWeatherBackground;
	}

	static ExecutorService getExecutorService(LocationPage locationPage) {
		return locationPage.mExecutorService;
	}

	static CurrentWeatherViewManager getCurrentWeatherViewManager() {
		return mCurrentWeatherViewManager;
	}

	/**
	 * Sets FLAG_FULLSCREEN except on devices DeviceDetect flags; it checks for a null activity and
	 * window, so a detached page is left alone.
	 */
	private void setNormalDeviceAttribute() {
		if (!DeviceDetect.isSpeciallyDevice()) {
			if (getActivity() != null) {
				Window window = getActivity().getWindow();
				if (window != null) {
					WindowManager.LayoutParams attrs = window.getAttributes();
					attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
					window.setAttributes(attrs);
				}
			}
		}
	}

	protected void alertDetailsLayoutScroll(int scrollY) {
		if (mAlertDetailsLayout != null) {
			mAlertDetailsLayout.scrollTo(0, scrollY);
		}
		
	}

	/**
	 * A fade that ends at or below 0.01 alpha also sets the view to GONE when it finishes, so it
	 * stops taking touches. setFillAfter keeps the final alpha after the animation.
	 */
	protected void viewAnimation(View view, float startAlpha, float endAlpha, int duration) {
		if (view != null) {
			AlphaAnimation alphaAnimation = new AlphaAnimation(startAlpha, endAlpha);
			if (endAlpha <= 0.01f) {
				alphaAnimation.setAnimationListener(new LocationPageAnimationListener(view));
			}
			alphaAnimation.setDuration(duration);
			alphaAnimation.setFillAfter(true);
			view.startAnimation(alphaAnimation);
		}
		
	}

	private boolean isRefreshing;
	private WeatherThread weatherThread;
	private LocationThread locationThread;
	private Handler weatherHandler;
	private Handler locationHandler;

	private YLocationManager ylocMan;


	public static CurrentWeatherViewManager
			mCurrentWeatherViewManager;

	private boolean bPrepared;
	private boolean bPlaying;
	
	
	private class LocationPageAnimationListener implements
			Animation.AnimationListener {
		
		final LocationPage mLocationPage;
		
		final View mView;
		
		
		LocationPageAnimationListener(View view) {
			super();
			mLocationPage = LocationPage.this;
		
			mView = view;
		}
		
		
		@Override
		public void onAnimationEnd(Animation animation) {
			mView.setVisibility(View.GONE);
		}
		
		
		@Override
		public void onAnimationRepeat(Animation animation) {
		
		}
		
		@Override
		public void onAnimationStart(Animation animation) {
		
		}
	}
	
	/**
	 * Keeps every live page and the last shared list position so that all pages show the same
	 * scroll. It is an inner class, so each manager also holds the page whose constructor created
	 * it.
	 */
	public
		class CurrentWeatherViewManager
	{
		private ArrayList<LocationPage> mLocationPageList;

		private int mPos;

		private int mOffset;
	
		
		public CurrentWeatherViewManager() {  
			super();
		
			mLocationPageList = new ArrayList<LocationPage>();
		}
		
		
		public void addLocationPage(LocationPage locationPage) {
			mLocationPageList.add(locationPage);
		}
		
		/**
		 * Applies the stored position to one page, as onStart and the data-set observer do; before
		 * any scroll it holds 0, 0.
		 */
		public void scrollPage(LocationPage page) {
			page.scrollDragSortList(mPos, mOffset);
		}
		
		/**
		 * Stores the new position and pushes it to every other registered page; the source page is
		 * skipped because it is already there.
		 */
		public void scrollPage(LocationPage page, int pos, int offset) {
			mPos = pos;
			mOffset = offset;
			Iterator<LocationPage> iterator = mLocationPageList.iterator();
			while (iterator.hasNext()) {
				LocationPage locationPage = iterator.next();
				if (locationPage != page) {
					locationPage.scrollDragSortList(mPos, mOffset);
				}
			}
		}
		
		/**
		 * Rebuilds every page's adapter, so a reorder on one page shows on all of them.
		 */
		public void setInitFlag(boolean bEnableInitData) {
			Iterator<LocationPage> iterator = mLocationPageList.iterator();
			while (iterator.hasNext()) {
				LocationPage locationPage = iterator.next();
				locationPage.initDragListViewAdapter(bEnableInitData);
			}
		}
		
		public int getPos() {
			return mPos;
		}
		
		public int getOffset()
		{
			return mOffset;
		}
		
		public void removeLocationPage(LocationPage locationPage) {
			mLocationPageList.remove(locationPage);
		}
	}
	
	/**
	 * Marks the page as loading only when it has a location; a missing location is logged and
	 * leaves the flag as it was.
	 */
	private void setLocationDataLoadFlag() {
		if (mIYLocation == null) {
			Log.e("LocationPage", "startLoaders no location");
			return;
		}
		
		bLoaderLocationPage = true;
	}

	private String currentVideo;

	public void setLocationPageListener(ILocationPageListener listener) {
		mLocationPageListener = listener;
	}

	@Override
	public void setLocationPageShownListener(ILocationPageShownListener listener) {
		mLocationPageShownListenerList.add(listener);
	}

	@Override
	public void setWeatherView(IWeatherView weatherView) {
		if (Util.isEmptySparseArray(mWeatherViews)) {
			mWeatherViews = new SparseArray<IWeatherView>();
		}
		
		if (weatherView != null) {
			mWeatherViews.put(weatherView.getType(), weatherView);
		}
	}

	private ArrayList mStateChangeListenerList = new ArrayList();
	
	@Override
	public void setStateChangeListener(IWeatherViewContainer.IStateChangeListener stateChangeListener) {
		mStateChangeListenerList.add(stateChangeListener);
	}
	
	public void setPeekCallback(PeekCallback peekCallback) {
		this.mPeekCallback = peekCallback;
	}

	private DragSortListView.StartDragListener mStartDragListener = new LocationPageStartDragListener();

	private class LocationPageStartDragListener implements DragSortListView.StartDragListener {
	
		final LocationPage mLocationPage;

		LocationPageStartDragListener() {
			super();
			mLocationPage = LocationPage.this;
		}

		/**
		 * Called by DragSortListView when a row drag begins; the matching unlock is in
		 * LocationPageDropListener.drop.
		 */
		@Override
		public void drag() {

			// Orientation is locked while a row is being dragged. A rotation would rebuild the
			// views in the middle of the drag. The list is shown in portrait only, and a screen
			// turned by 180 degrees is in reverse portrait.
			int oldOrientation = mLocationPage.getActivity().getWindowManager().getDefaultDisplay().getRotation();
			if (oldOrientation == Surface.ROTATION_180) {
				mLocationPage.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			} else {
				mLocationPage.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

		}
	}

	private DragSortListView.DropListener mDropListener = new LocationPageDropListener();

	private class LocationPageDropListener implements DragSortListView.DropListener {
	
		final LocationPage mLocationPage;

		LocationPageDropListener() {
			super();
			mLocationPage = LocationPage.this;

		}

		@Override
		public void drop(int from, int to) {
			int startPosition = LocationPage.getDragListViewAdapter(mLocationPage).getIndex(from);

			LocationPage.getDragListViewAdapter(mLocationPage).removeAtIndex(startPosition);
			LocationPage.getDragListViewAdapter(mLocationPage).addAtIndex(startPosition, to);
			LocationPage.getCurrentWeatherViewManager().setInitFlag(true);
			mLocationPage.onScrollStateChanged(LocationPage.getDragSortListView(mLocationPage), SCROLL_STATE_IDLE);
			// The drag is over, so the orientation locked in drag() is released.
			mLocationPage.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		}
	}

	private DragSortListView.RemoveListener mRemoveListener = new LocationPageRemoveListener();
	private class LocationPageRemoveListener implements DragSortListView.RemoveListener {
	
		final LocationPage mLocationPage;


		LocationPageRemoveListener() {
			super();
			mLocationPage = LocationPage.this;

		}


		@Override
		public void remove(int which) {
			if (which < LocationPage.getDragListViewAdapter(mLocationPage).getCount()) {
				LocationPage.getDragListViewAdapter(mLocationPage)
						.getIndex(LocationPage.getDragListViewAdapter(mLocationPage).getIndex(which));
			}
		}
	}
	
	/**
	 * Listeners hear about the page only while isCurShowFlag reports it as shown; each one
	 * receives this page.
	 */
	public void onLocationPageShown() {
		if (isCurShowFlag()) {
			Iterator<ILocationPageShownListener> iterator = mLocationPageShownListenerList.iterator();
			while (iterator.hasNext()) {
				ILocationPageShownListener listener = iterator.next();
				listener.onLocationPageShown(LocationPage.this);
			}
		}
	}
	
	
	/**
	 * Saves the position even when the list is missing or too short, so scrollDragSortListView can
	 * replay it later. Only a position below the list count is applied. While the page is shown,
	 * onScroll is run again with the list's current values, so the background offset and
	 * pull-to-refresh state follow the jump.
	 */
	public void scrollDragSortList(int pos, int offset) {

		mDragSortListPos = pos;
		mDragSortListOffset = offset;
		if ((mDragSortListView != null) && (mDragSortListView.getCount() > pos)) {
			mDragSortListView.setSelectionFromTop(mDragSortListPos, mDragSortListOffset);

			if (isShowFlag()) {
				onScroll(mDragSortListView, mDragSortListView.getFirstVisiblePosition(), 
						mDragSortListView.getChildCount(),
						mDragSortListView.getAdapter().getCount());
			}
		}

	}

	/**
	 * Returns the top of the type-1 CurrentConditions view, or -1 when that view is not
	 * registered.
	 */
	public int getCurrentConditionTopNumber() {
		IWeatherView weatherView = mWeatherViews.get(1);
		if ((weatherView != null) && (weatherView instanceof CurrentConditions)) {
			return  ((CurrentConditions) weatherView).getTop();
		}
		return -1;
	}

	public SurfaceView getVideoView() {
		return mWeatherBackground;
	}

	public SurfaceView getWeatherBackground() {
		return mWeatherBackground;
	}

		/**
		 * One-shot teardown: clearing the background tag forces the video to load again next time.
		 * Then the registered views and each row's ViewHolder weather view get onFreeView, and the
		 * container loses all its children.
		 */
		public void freeDragSortListView(Context context, View container) {
			
			if (!bDataSet) {
				bDataSet = true;
				setBackgroundDrawable() ;
				freeSparseData() ;
				if (mDragSortListView != null) {
					final int count = mDragSortListView.getChildCount();
					for (int i = 0; i < count; i++) {
						View view = mDragSortListView.getChildAt(i);
						if ( view != null &&  view instanceof DragSortItemView ){
							DragSortItemView itemView = (DragSortItemView) view;
							
							int childCount = itemView.getChildCount() ;
							for ( int j = 0; j < childCount; j ++) {
								View childView = itemView.getChildAt(j) ;
								if (childView != null) {
									Object obj = childView.getTag() ;
									if (obj instanceof DragListViewAdapter.ViewHolder
											&& ((DragListViewAdapter.ViewHolder) obj).weatherView != null)  {
										((DragListViewAdapter.ViewHolder) obj).weatherView.onFreeView();
									}
								}
									
							}
						}
		            }
				}
				UIUtil.removeAllViews(container);

			}
		}

		/**
		 * Calls onFreeView on each registered view and then empties the map; setWeatherView starts
		 * a new map once it sees the map empty.
		 */
		public void freeSparseData() {
			if (!Util.isEmptySparseArray(mWeatherViews)) {
				final int size = mWeatherViews.size();
				for (int i = 0; i < size; i++) {
					IWeatherView weatherView = mWeatherViews.valueAt(i);
					if (weatherView != null) {
						weatherView.onFreeView();
					}
				}
				mWeatherViews.clear();
			}
		}

		public void hideStubView() {
			if (mViewStub != null) {
				mViewStub.setVisibility(View.GONE);
			}
		}

	/**
	 * Fills the page from the location. It returns early for a null location or an activity that
	 * is gone or finishing. showForecast is true only when WeatherForecast.isWithin3Hours accepts
	 * the forecast. In portrait the drag list and its adapter show the forecast; in landscape the
	 * CurrentConditions view gets the data directly.
	 */
	public void initViewData(View view, IYLocation location) {
		boolean showForecast;
		if (location != null) {
			mWeatherForecast = location.getForecast();
			showForecast = WeatherForecast.isWithin3Hours(mWeatherForecast);
		} else {
			showForecast = false;
		}
		if (location == null) {
			return;
		}
		hideStubView();
		FragmentActivity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// Falls back to the activity only when no context is set yet; onActivityCreated later
		// replaces it with the application context.
		if (mContext == null) {
			mContext = activity;
		}
		onComplete();
		WeatherTypefacedTextView locationView = (WeatherTypefacedTextView) view.findViewById(R.id.location);
		if (locationView != null) {
			String city;
			if (Util.isEmptyString(location.getCity())) {
				city = getString(R.string.weather_empty_field);
			} else {
				city = location.getCity();
			}
			locationView.setText(city);
		}
		boolean isPortrait;
		if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			isPortrait = true;
		} else {
			isPortrait = false;
		}
		if (mWeatherBackground != null) {
			// A null tag is the signal to load the video again, and setBackgroundDrawable clears
			// it for that purpose.
			if (mWeatherBackground.getTag() == null) {
				setBackgroundData(location);
			}
			if (isPortrait) {
				onComplete();
			}
		}
		if (location != null && location.getFlag()) {
			View currentLocationIcon = view.findViewById(R.id.curr_loc_icon);
			if (currentLocationIcon != null) {
				currentLocationIcon.setVisibility(View.VISIBLE);
			}
		}
		WeatherTypefacedTextView localTime = (WeatherTypefacedTextView) view.findViewById(R.id.local_time);
		String timeText = "";
		// local_epoch is in seconds, hence the × 1000. The zone ID is "GMT" plus the forecast's
		// offset, and TimeZone falls back to GMT for an offset it cannot parse. An epoch of 0 or
		// less leaves the text empty.
		if (location.getForecast().local_epoch > 0L) {
			TimeZone tz = TimeZone.getTimeZone("GMT" + location.getForecast().local_tz_offset);
			timeFormat.setTimeZone(tz);
			timeText = timeFormat.format(new Date(location.getForecast().local_epoch * 1000L));
			timeText = timeText + " " + location.getForecast().local_tz_short;
		}
		localTime.setText(timeText);
		if (!mInitFlag || showForecast) {
			hideStubView();
			if (isPortrait) {
				if (mDragSortListView == null) {
					mDragSortListView = (DragSortListView) view.findViewById(R.id.drag_list);
					freeSparseData();
					mDragSortListView.setOnScrollListener(this);
				}
				if (showForecast) {
					if (mDragSortListView != null) {
						mDragSortListView.setDropListener(mDropListener);
						mDragSortListView.setStartDragListener(mStartDragListener);
						mDragSortListView.setRemoveListener(mRemoveListener);
						initDragListView(mDragSortListView);
						// The footer is added before setAdapter because ListView wraps the adapter
						// for header and footer rows at that point. The observer then restores the
						// shared scroll whenever the data changes.
						if (mDragListViewAdapter == null) {
							mDragListViewAdapter = new DragListViewAdapter(getActivity(), mWeatherForecast,
									this, LayoutInflater.from(getActivity()));
							if (mFooterView != null) {
								mDragSortListView.addFooterView(mFooterView);
							}
							mDragSortListView.setAdapter(mDragListViewAdapter);
							mDragListViewAdapter.registerDataSetObserver(new LocationPageDragDataSetObserver());
						} else {
							mDragListViewAdapter.setWeather(mWeatherForecast);
						}
						mDragSortListView.setVisibility(View.VISIBLE);
					}
				} else {
					mDragSortListView.setVisibility(View.GONE);
				}
			} else if (!Util.isEmptySparseArray(mWeatherViews)) {
				IWeatherView weatherView = mWeatherViews.get(1);
				if (weatherView != null && weatherView instanceof CurrentConditions) {
					CurrentConditions currentConditions = (CurrentConditions) weatherView;
					if (showForecast) {
						if (currentConditions != null) {
							currentConditions.setData(mWeatherForecast);
							currentConditions.setVisibility(View.VISIBLE);
						}
					} else if (currentConditions != null) {
						currentConditions.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Stores the flag first so the initViewData call that follows sees it.
	 */
	public void initViewData(boolean initFlag) {
		mInitFlag = initFlag;
		initViewData(mView, mIYLocation);
	}

	@Override
	public View.OnClickListener getOnClickListener() {
		return mOnClickListener;
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		weatherThread.forceUpdate();
		onComplete();
	}

	public void onComplete() {
		if (mPullToRefreshScrollView != null && mPullToRefreshScrollView.isRefreshing()) {
			mPullToRefreshScrollView.onRefreshComplete();
		}
	}

	/**
	 * Only a pull from the top in the pull-to-refresh state updates the label.
	 */
	@Override
	public void onPullEvent(PullToRefreshBase refreshView, PullToRefreshBase.State state,
			PullToRefreshBase.Mode direction) {
		if (state.equals(PullToRefreshBase.State.PULL_TO_REFRESH)
				&& direction == PullToRefreshBase.Mode.PULL_FROM_START) {
			mPullToRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel("Updated less than 1m ago");
		}
	}

	/**
	 * Util.convertWeather returns a new location, so the old key is copied onto it. Without a key,
	 * data is saved by coordinates and weather under id -1; otherwise it goes to the key's cache
	 * and timestamp. The page then redraws and broadcasts "ToService" with update=true.
	 */
	private void onWeatherUpdate(WeatherData data) {

		String key = mIYLocation.getKey();
		mIYLocation = Util.convertWeather(data);
		mIYLocation.setKey(key);
		
		if (data != null) {
			if (key == null) {
				ylocMan.saveLocation(-1, data.latitude, data.longtitude);
				ylocMan.saveWeather(-1, data);
			}else {
				ylocMan.writeWeatherCache(key, data.data);
				ylocMan.writeWeatherTimestamp(key, data.timeStamp);
			}
			
		}


		setBackgroundAndData(false);
		setDataChanged(true);
		initViewData(mView, mIYLocation);
		
		Intent i = new Intent();
		i.setAction("ToService");
		i.putExtra("update", true);
		getActivity().sendBroadcast(i);
	}


	/**
	 * Clearing the tag makes the next initViewData load the background video again.
	 */
	public void setBackgroundDrawable() {
		if (mWeatherBackground != null) {
			mWeatherBackground.setTag(null) ;
		}
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The application context outlives this page's activity; initViewData and onScroll use it
		// for resources.
		mContext = getActivity().getApplicationContext();
		if (mPullToRefreshScrollView != null) {
			mPullToRefreshScrollView.setOnRefreshListener(this);
			mPullToRefreshScrollView.setOnPullEventListener(this);
		}
		
		initViewData(mView, mIYLocation);
		
		int surfaceScrollX = mWeatherBackground.getScrollX();
		View selectedView = mDragSortListView.getChildAt(0);

		int surfaceScrollY = mWeatherBackground.getBottom();
		int forecastScrollY = 0;
		if (selectedView != null){
			forecastScrollY = selectedView.getTop();
		}

		final SidebarDrawerLayout sidebarDrawer = (SidebarDrawerLayout)getActivity().findViewById(R.id.sidebar_layout);

		ImageView sidebarButton = (ImageView) mView.findViewById(R.id.sidebarButton);
		if (sidebarButton != null) {
			sidebarButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					// Closes any open pull-to-refresh before sliding the sidebar in from the left.
					if (sidebarDrawer != null) {
						LocationPage.this.onComplete();
						sidebarDrawer.openDrawer(Gravity.LEFT);
					}
				}
			});
			
			UIUtil.applyExtraPadding(sidebarButton, mExtraPadding);
		}
		
		ImageView addButton = (ImageView) mView.findViewById(R.id.addLocationButton);
		if (addButton != null) {
			addButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (sidebarDrawer != null) {
						Intent intent = new Intent(LocationPage.this.mContext, LocationAddActivity.class);
						// The sidebar menu starts the activity with request code 1003, so the
						// result returns to that menu and not to this page.
						sidebarDrawer.getSidebarMenu().startActivityForResult(intent, 1003);
					}
				}
			});
			UIUtil.applyExtraPadding(addButton, mExtraPadding);
		}
		
		ImageView refreshButton = (ImageView) mView.findViewById(R.id.refreshButton);
		if (refreshButton != null) {
			refreshButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The spin starts only when no refresh is running, so repeated taps do not
					// restart it. weatherHandler stops it after an update or an error.
					weatherThread.forceUpdate();
					if (!isRefreshing) {
						v.startAnimation(refreshAnimation);
					}
					isRefreshing = true;
				}
			});
			UIUtil.applyExtraPadding(refreshButton,mExtraPadding);
		}

		initViews(mView);

		IWeatherView weatherView = getViewByIndex(1);
		CurrentConditions currentConditions = null;
		if ( (weatherView != null) &&  (weatherView instanceof CurrentConditions)) {
			currentConditions = (CurrentConditions) weatherView;
		}
		if (currentConditions != null) {
			if (mOnClickListener != null) {
				currentConditions.setOnClickListener(mOnClickListener);
			}
		}

		mDragSortListView.setOnScrollListener(this);

		setLocationDataLoadFlag();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Frees the registered views and strips the root before the superclass handles the new
		// configuration.
		freeSparseData() ;
		UIUtil.removeAllViews(mView);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener list and refresh state start fresh each time the fragment is created.
		mLocationPageShownListenerList = new ArrayList();
		bDataSet = false;
		isRefreshing = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// With assertions enabled, a page created without a location fails here.
		if (!(assertionsDisabled) && mIYLocation == null) {
			throw new AssertionError();
		} else {
			mView = inflater.inflate(R.layout.weather, container, false);
			DisplayMetrics metric = new DisplayMetrics();  
			WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metric);
			mBackgroundWidth = metric.widthPixels;
			mBackgroundHeight = metric.heightPixels;
			// Written to the static field, so every page uses the last value read.
			mExtraPadding = getResources().getDimensionPixelSize(R.dimen.weather_vertical_extra_padding);
			
			bDataSet = false;
			initViewByInflater(inflater);

		}
		return mView;
	}
	
	@Override
	public void onDestroy() {
		// Nulling the threads makes the handlers drop any message still queued; the page then
		// leaves the shared manager so it no longer receives scrolls.
		if (weatherThread != null) {
			weatherThread.mRun = false;
			weatherThread.interrupt();
			weatherThread = null;
		}
		
		if (locationThread != null) {
			locationThread.mRun = false;
			locationThread.interrupt();
			locationThread = null;
		}
		mCurrentWeatherViewManager.removeLocationPage(this);
		super.onDestroy();
	}
	
	/**
	 * The load is over, so onStart and onResume may start the next one, and consumers see the data
	 * as changed.
	 */
	public void onLoadFinished(Loader<Object> loader, Object data) {
		bLoaderLocationPage = false;
		mDataChanged = true;
	}

	public void onLoaderReset(Loader<Object> loader) {
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!bLoaderLocationPage)
			setLocationDataLoadFlag();
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		Log.d("OnScroll",String.valueOf(firstVisibleItem) + ":" + String.valueOf(visibleItemCount) + ":" + String.valueOf(totalItemCount));
		boolean isPortrait;

		if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			isPortrait = true;
		}else {
			isPortrait = false;
		}
		
		if (isPortrait) {
			
			if (mLocationPageListener != null) {
				mLocationPageListener.onLocationPage();
			}
			
			setNormalDeviceAttribute();
			
			// Counts as at the top only when item 0 is first and it is the only visible item.
			if ((firstVisibleItem == 0) && (visibleItemCount == 1)) {
				mPullToRefreshScrollView.setAtTop(true);
			} else {
				mPullToRefreshScrollView.setAtTop(false);
			}
			
			if ( mWeatherBackground != null) {
					mWeatherBackground.setVisibility(View.VISIBLE);
					if ( (mDragSortListView != null) 
						&&(mDragSortListView.getChildCount() > 0) 
						&&(totalItemCount > 0)&&(firstVisibleItem == 0) ){ 
						int scrollY = mDragSortListView.getChildAt(0).getTop();
						int surfaceScrollX = mWeatherBackground.getScrollX();
						alertLayoutScroll(scrollY);
						// Inside the parallax range the background moves by a percentage of the
						// list's travel. With percent 50 and a child top of -120, it scrolls to
						// -50 × -120 / 100 = 60 px.
						if (scrollY < 0 && scrollY > -mVerticalExtra) {
							int surfaceScrollY = -mVerticalScrollPercent * scrollY / 100;
							mWeatherBackground.scrollTo(surfaceScrollX, surfaceScrollY);
							mWeatherBackground.setVisibility(View.VISIBLE) ;
						} else if (scrollY < -mVerticalExtra) {
							// Past mVerticalExtra the background stays at its maximum offset.
							int surfaceScrollY = mVerticalScrollPercent * mVerticalExtra / 100;
							mWeatherBackground.scrollTo(surfaceScrollX, surfaceScrollY);
							onComplete();
						} else if (scrollY >= 0) {
							mWeatherBackground.scrollTo(surfaceScrollX, 0);
							mWeatherBackground.setVisibility(View.VISIBLE);
						}
					
				} else {
					int surfaceScrollY = mVerticalScrollPercent * mVerticalExtra / 100;
					int surfaceScrollX = mWeatherBackground.getScrollX();
					mWeatherBackground.scrollTo(surfaceScrollX, surfaceScrollY);
					mPullToRefreshScrollView.setAtTop(false);
					onComplete();
				}
			} 
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		Log.e("LocationPage","onScrollStateChanged");
		// Syncing happens only once a fling or drag has settled.
		if (scrollState != SCROLL_STATE_IDLE)
			return;
		int position = view.getFirstVisiblePosition();

		int childCount = view.getChildCount();

		// Only the first child is checked; if it is off the screen centre the next position is used
		if (childCount > 0) {
			View v = mDragSortListView.getChildAt(0);
			if (isLocationOnScreen(v) == false ) {
				position++;
			}
			// The synced position goes to the other pages with the first child's top as the
			// offset.
			mCurrentWeatherViewManager.scrollPage(this, position, v.getTop());
		}

	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		if (!bLoaderLocationPage)
			setLocationDataLoadFlag();

		mCurrentWeatherViewManager.scrollPage(this);
	}


	@Override
	public void onStop() {
		// Destroys the loaders under mLocationID and id 1 as the page stops.
		super.onStop();
		getLoaderManager().destroyLoader(this.mLocationID);
		getLoaderManager().destroyLoader(1);
	}


	@Override
	public IWeatherView getViewByIndex(int index) {
		if (Util.isEmptySparseArray(mWeatherViews)) {
			return null;
		} else {
			return mWeatherViews.get(index);
		}
	}

	/**
	 * With initData set, the adapter's list is rebuilt first. The type-2 Forecast view switches
	 * between ten-day and five-day according to the preference, and notifyDataSetChanged then
	 * fires the observer that restores the shared scroll.
	 */
	public void initDragListViewAdapter(boolean initData) {
		if (mDragListViewAdapter != null) {
			if (initData){
				mDragListViewAdapter.initDataList();
			}

			Forecast forecast = null;
			if (!Util.isEmptySparseArray(mWeatherViews)) {
				IWeatherView weatherView = getViewByIndex(2);
				if ( (weatherView != null) &&  (weatherView instanceof Forecast)) {
					forecast = (Forecast) weatherView;
				}
			}
			if (forecast != null) {
				if (WeatherAppPreferences.getTenDayForecast(getActivity()) == true) {
					forecast.showTenDayForecast();
				} else {
					forecast.showFiveDayForecast();
				}
			}

			mDragListViewAdapter.notifyDataSetChanged();
		}
	}

	public void pageInit() {
		setBackgroundAndData(false);
	}

	/**
	 * Does nothing until the background surface is bound; otherwise it reloads the video for the
	 * current location.
	 */
	public void setBackgroundAndData(boolean bShow) {
		if (mWeatherBackground != null) {
			setBackgroundData(mIYLocation, bShow);	
		}
	}
	

	@Override
	public void setSunAnimated(boolean animated) {
		mSunAnimated = animated;
	}
	
	@Override
	public boolean isSunAnimated() {
		return mSunAnimated;
	}
	
	@Override
	public void removeStateChangeListener(IWeatherViewContainer.IStateChangeListener stateChangeListener) {
		mStateChangeListenerList.remove(stateChangeListener) ;
	}
	
	@Override
	public void setBarometerAnimated(boolean animated) {
		mBarometerAnimated = animated;
	}

	@Override
	public boolean isBarometerAnimated() {
		return mBarometerAnimated;
	}

	@Override
	public void setDataChanged(boolean changed) {
		mDataChanged = changed;
	}

	@Override
	public boolean isDataChanged() {
		return mDataChanged;
	}

	@Override
	public float getBackgroundHeight() {
		return mBackgroundHeight;
	}

	public IYLocation getIYLocation() {
		return mIYLocation;
	}

	/**
	 * Plays a hint animation only when the stored position is 0. The list jumps to the offset
	 * minus a quarter of mExtraPadding, eases up by 30 % of the screen at 1 s, and returns to the
	 * top at 1.5 s. The peek callback fires at 3 s. With offset 0, mExtraPadding 40 and height
	 * 1920, the offsets are -10, then -576, then 0.
	 */
	public void scrollDragSortListView() {
		int position = mDragSortListPos;
		if ((mDragSortListView != null) && (mDragSortListView.getCount() > position)) {
			if (position == 0) {
				scrollDragSortList(mDragSortListPos, mDragSortListOffset - mExtraPadding / 4);
				final int pos = position;

				final int offset = (int) (mDragSortListOffset - 0.3 * mBackgroundHeight);

				Runnable smoothFromToScrollRunnable = new LocationPageSmoothScrollFromToRunnable(pos, offset);

				// Each new Handler binds to the calling thread's looper, so this method must run
				// on a thread that has one, such as the UI thread.
				new Handler().postDelayed(smoothFromToScrollRunnable, 1000);

				Runnable smoothScrollRunnable = new LocationPageSmoothScrollRunnable(pos);

				new Handler().postDelayed(smoothScrollRunnable, 1500);

				Runnable startPeekRunnable = new LocationPagePeekNextStartRunnable();

				new Handler().postDelayed(startPeekRunnable, 3000);
				
			}

		}
	}

	/**
	 * Eases the list to the given position and offset over 500 ms; before Honeycomb the nearest
	 * fallback scrolls one position past it.
	 */
	private class LocationPageSmoothScrollFromToRunnable implements Runnable {
	
		final LocationPage mLocationPage;
	
		final int mPos;
	
		final int mOffset;
	
		LocationPageSmoothScrollFromToRunnable(int pos, int offset) {
			super();
			mLocationPage = LocationPage.this;
	
			mPos = pos;
			mOffset = offset;
		}
	
		@Override
		@SuppressLint("NewApi")
		public void run() {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	            LocationPage.getDragSortListView(mLocationPage).smoothScrollToPositionFromTop(mPos, mOffset, 500);
		    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
		        LocationPage.getDragSortListView(mLocationPage).smoothScrollToPosition(mPos + 1);
		    }
		}
	}

	/**
	 * Returns the list to the given position flush with the top, completing the peek hint.
	 */
	private class LocationPageSmoothScrollRunnable implements Runnable {
	
		final LocationPage mLocationPage;

		final int mPos;


		LocationPageSmoothScrollRunnable(int pos) {
			super();
			mLocationPage = LocationPage.this;
			mPos = pos;
		}


		@Override
		@SuppressLint("NewApi")
		public void run() {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	            LocationPage.getDragSortListView(mLocationPage).smoothScrollToPositionFromTop(mPos, 0, 500);
		    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
		        LocationPage.getDragSortListView(mLocationPage).smoothScrollToPosition(mPos);
		    }
		}
	}
	
	
	
	private class LocationPagePeekNextStartRunnable implements Runnable {
	
		final LocationPage mLocationPage;


		@Override
		public void run() {

			if (LocationPage.getPeekCallback(mLocationPage) != null) {
				LocationPage.getPeekCallback(mLocationPage).onPeekNextStarting();
			}

		}


		LocationPagePeekNextStartRunnable() {
			super();
			mLocationPage = LocationPage.this;
		}
	}
	
	/**
	 * Observes the drag adapter. Posting to the list defers the restore until after the list has
	 * laid out the changed data, so the saved position applies to the new rows.
	 */
	private
		class LocationPageDragDataSetObserver extends DataSetObserver
	{
		final LocationPage mLocationPage;
		
		LocationPageDragDataSetObserver() {
			super();
			mLocationPage = LocationPage.this;
		}
		
		
		@Override
		public void onChanged() {
			LocationPage.getDragSortListView(mLocationPage).post(new Runnable() {
			
				@Override
				public void run() {

					LocationPage.getCurrentWeatherViewManager().scrollPage(mLocationPage);
				}
			});

		}
	}

}
