/*
 * Main weather screen: it hosts a location paging fragment and a sidebar menu in a drawer, and
 * chooses which location page to show from the launching intent. onCreate stops early unless
 * Util.isRunningApp is true. Otherwise it sets a full-screen window, shows the splash, deletes
 * log.txt from external storage, clones themes on a background thread, wires the sidebar and
 * drawer listener, and finally calls setPageIndex. mCurrentIndex holds a pending page set through
 * setCurrentIndex; onDrawerClosed moves the pager there and resets it to -1. onNewIntent repeats
 * the page choice for a reused activity, and onResume calls settingChanged on the pager.
 */
package com.dorlera.skyweather.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;

import com.dorlera.skyweather.R;
import com.dorlera.skyweather.service.YLocationManager;
import com.dorlera.skyweather.share.logging.Log;
import com.dorlera.skyweather.share.sidebar.SidebarDrawerLayout;
import com.dorlera.skyweather.share.sidebar.SidebarMenuFragment;
import com.dorlera.skyweather.share.util.Util;
import com.dorlera.skyweather.util.ThemeManager;
import com.dorlera.skyweather.util.Utils;

import java.io.File;

public class WeatherMainActivity extends ActionBarActivity
{
    private static boolean created = false;
    private LocationPagingFragment pagingFragment;
    private SidebarMenuFragment fragSidebar;
    private SidebarDrawerLayout sidebarDrawerLayout;

    private int mCurrentIndex = -1;
    private int widgetId = -1;
    private static final String TAG = "WeatherMainActivity";
    private Context mContext = null;

    /**
     * Calls setLockMode with true while the drawer is open and false once it closes. On close it
     * also applies any pending page and sends a "ToService" broadcast.
     */
    private class SidebarDrawerListener implements DrawerLayout.DrawerListener
    {
        final WeatherMainActivity mainActivity = WeatherMainActivity.this;
        final SidebarDrawerLayout sidebarDrawer;
        final LocationPagingFragment pagingFragment;

        @Override
        public void onDrawerClosed(View view)
        {
            sidebarDrawer.setLockMode(Gravity.LEFT, false);
            // -1 means no page is pending, so the pager is left where it is.
            if (getCurrentIndex(mainActivity) != -1)
            {
                pagingFragment.setCurrentItem(getCurrentIndex(mainActivity));
                setCurrentIndex(mainActivity, -1);
            }
			Intent intent = new Intent();
			intent.setAction("ToService");
			WeatherMainActivity.this.sendBroadcast(intent);
        }

        @Override
        public void onDrawerOpened(View view)
        {
            sidebarDrawer.setLockMode(Gravity.LEFT, true);
        }

        @Override
        public void onDrawerSlide(View view, float slideOffset)
        {
        }

        @Override
        public void onDrawerStateChanged(int newState)
        {
        }

        SidebarDrawerListener(SidebarDrawerLayout drawerLayout,
                LocationPagingFragment pagingFragment)
        {
            sidebarDrawer = drawerLayout;
            this.pagingFragment = pagingFragment;
        }
    }

    /**
     * Static accessor that writes the activity's pending page; it returns the index it was given.
     */
    public static int setCurrentIndex(WeatherMainActivity activity,
            int index)
    {
        activity.mCurrentIndex = index;
        return index;
    }

    // read the related item key from intent
    private int getKey(Intent intent)
    {
        int key = -1;
        Bundle bundle;
        if ((bundle = intent.getExtras()) != null
                && bundle.containsKey("key"))
        {
            key = bundle.getInt("key");
        }
        return key;
    }

    // read the related item key from intent when launch_from matches
    private int getIndex(Intent intent)
    {
        int key = -1;
        Bundle bundle;

        if ((bundle = intent.getExtras()) != null
                && bundle.containsKey("launch_from")
                && bundle.getInt("launch_from") == 872
                && bundle.containsKey("key"))
        {
            key = bundle.getInt("key");
        }
        return key;
    }

    // get the location data's index from intent
    private int getPageIndex(Intent intent)
    {
        int indexOfPaging = -1;

        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            Uri uri = intent.getData();
            if (!Util.isEmptyUri(uri) && !Util.isEmptyString(uri.getSchemeSpecificPart()))
            {
                indexOfPaging = Integer.MIN_VALUE;
            }
        }

        return indexOfPaging;
    }

	// set current page index
    private void setPageIndex(int index)
    {
        LocationPagingFragment fragment = (LocationPagingFragment) getSupportFragmentManager()
                .findFragmentById(R.id.location_paging_fragment);

        // default behavior
        if (index == -1)
        {
            // update widget invoke open activity
            if (widgetId != -1)
            {
                mCurrentIndex = getKey(getIntent());
                fragment.setCurrentIndex(mCurrentIndex);
                mCurrentIndex = -1;
            }
            else
            {
                mCurrentIndex = getIndex(getIntent());
                if (mCurrentIndex != -1)
                {
                    fragment.setCurrentIndex(mCurrentIndex);
                }
                mCurrentIndex = -1;
            }
        }
        else
        {
            fragment.setCurrentItem(index);
            mCurrentIndex = -1;
        }
    }

    static int getCurrentIndex(WeatherMainActivity activity)
    {
        return activity.mCurrentIndex;
    }

    protected void showSplashScreen()
    {
        View view = this.findViewById(R.id.splashscreen);
        if (view != null)
        {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fades the splash out over 600 ms, and only when it is currently shown. The view is set to
     * GONE right after the animation starts.
     */
    public void hideSplashScreen()
    {
        View view = this.findViewById(R.id.splashscreen);
        if (view != null && view.isShown())
        {
            AnimationSet animationSet = new AnimationSet(true);
            AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
            fadeOut.setDuration(600);
            animationSet.addAnimation(fadeOut);
            view.startAnimation(animationSet);
            view.setVisibility(View.GONE);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
    	super.onCreate(bundle);
		Log.e(TAG, "onCreate");
		// When this check fails, onCreate returns before setContentView, so none of the fields
		// below are set.
		if (!Util.isRunningApp(this))
		{
			if(Log.minLevel<=android.util.Log.VERBOSE){
	    		Log.verbose(TAG, "no need init here, app already running on main process");
			}
			return;
		}

		Log.e(TAG, "onCreate_isRunningApp");
		mContext = this.getApplicationContext();
		
		// The no-title feature and the full-screen flag hide the title bar and make the window full
		// screen; both must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
	    window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		setContentView(R.layout.main_activity);
		getWindow().setBackgroundDrawable(null);
		showSplashScreen();

		// Any error while deleting the log file is swallowed, and startup continues.
		try{
			// remove log file on startup
			String filepath = Environment.getExternalStorageDirectory().toString() + File.separator + "log.txt";
			File file = new File(filepath);
			if (file.exists())
			{
				file.delete();
			}
		}catch(Exception e){}
		
		// The theme clone runs off the UI thread with the application context; mContext must be
		// assigned above before this thread starts.
		new Thread()
		{
			@Override
		    public void run()
			{
				Log.d("Weather", "Clone Theme Run!");
				Utils.log("Clone Theme Run!");
				ThemeManager.instance().cloneTheme(mContext);
			}
		}.start();
		YLocationManager.getYLocationManager(this);
        // Read before setPageIndex, which branches on whether the launch came from a widget.
        widgetId = getWidgetId(getIntent());
        sidebarDrawerLayout = (SidebarDrawerLayout) findViewById(
                R.id.sidebar_layout);
        pagingFragment = (LocationPagingFragment) getSupportFragmentManager().findFragmentById(
                R.id.location_paging_fragment);
        fragSidebar = (SidebarMenuFragment) getSupportFragmentManager()
                .findFragmentById(R.id.sidebar_menu);
		// When the layout holds no sidebar fragment, one is created from "basic_menu.xml" and
		// committed. The new instance is used directly in the lines below.
		if (fragSidebar == null)
		{
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			fragSidebar = SidebarMenuFragment.newInstance(1, "basic_menu.xml");
			transaction.replace(R.id.sidebar_menu, fragSidebar);
			transaction.commit();
		}
        fragSidebar.setMainActivity(this);
        fragSidebar.setSideBarDrawer(sidebarDrawerLayout);
        sidebarDrawerLayout.setSidebarMenu(fragSidebar);

        if (sidebarDrawerLayout != null)
        {
            sidebarDrawerLayout.setLockMode(Gravity.LEFT, false);
            sidebarDrawerLayout.setDrawerListener(new SidebarDrawerListener(sidebarDrawerLayout,
                    pagingFragment));
    	}
        setPageIndex(getPageIndex(getIntent()));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent and the widget id come first, so the default path inside setPageIndex reads
        // the new intent's extras.
        setIntent(intent);
        widgetId = getWidgetId(intent);
        setPageIndex(getPageIndex(intent));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        // Runs each time the activity resumes, once the pager fragment has been found in onCreate.
        super.onResume();
        if(pagingFragment != null)
        {
            pagingFragment.settingChanged();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Returns -1 when the intent has no "app_widget_id" extra.
     */
    private int getWidgetId(Intent intent)
    {
        int id = -1;
        Bundle bundle;
        if ((bundle = intent.getExtras()) != null
                && bundle.containsKey("app_widget_id"))
        {
            id = bundle.getInt("app_widget_id");
        }
        return id;
    }

    public LocationPagingFragment getPagingFragment()
    {
        return pagingFragment;
    }
}
