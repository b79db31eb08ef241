/*
 * Runs a live wallpaper that plays a weather-driven or user-chosen scene video and keeps it
 * current. The service tracks connectivity and listens for "ToService" broadcasts, recording both
 * as entries in the "config" preferences; each engine reacts to that store rather than to the
 * broadcasts themselves. Each engine starts a weather thread and a location thread whose results
 * come back through handlers. A new position fix moves the weather thread and forces a fetch,
 * fresh weather picks a video name, and when that name changes while the wallpaper is visible the
 * engine rebuilds its video player.
 */
package com.dorlera.skyweather.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import com.evnelia.FFMpegJNI.FFMpegAV;
import com.dorlera.skyweather.model.YLocation;
import com.dorlera.skyweather.share.util.Util;
import com.dorlera.skyweather.util.LocationThread;
import com.dorlera.skyweather.util.ThemeManager;
import com.dorlera.skyweather.util.UIUtil;
import com.dorlera.skyweather.util.Utils;
import com.dorlera.skyweather.util.WeatherThread;

import org.metawatch.manager.Preferences;
import org.metawatch.manager.weather.WeatherData;

public class LiveWallpaperService extends WallpaperService {

	public final static String ACTION_STRING_SERVICE    = "ToService";
	
	private static final String TAG = "Weather-Wallpaper";
	
	private static int count = 0;
	private boolean network_state;
	
	private Context mContext;   
	@Override
    public void onCreate() {
       super.onCreate();
       locManager = YLocationManager.getYLocationManager(this);
       mContext = getApplicationContext();
       // Default video before an engine computes one; each engine starts with prev equal to it,
       // so it reports no change for this name.
       m_strCurVideoName = "theme1/clear_day.mp4";
       m_strPrevVideoName = m_strCurVideoName;
       // Called directly with a null intent so connectivity is stored before any engine reads it;
       // the receiver ignores its intent argument.
       networkStateReceiver.onReceive(this, null);
       if(serviceReceiver != null) {  
    	    IntentFilter intentFilter = new  IntentFilter(ACTION_STRING_SERVICE);
    	    registerReceiver(serviceReceiver, intentFilter);  
       }
       if(networkStateReceiver != null) {  
 	      IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
 	      registerReceiver(networkStateReceiver, filter);
        }
     }
	
    @Override
    public void onDestroy() {
       unregisterReceiver(serviceReceiver);
       unregisterReceiver(networkStateReceiver);
       super.onDestroy();
    }	
    
    @Override
    public Engine onCreateEngine() {
        // count rises with each engine created and falls in each engine's onDestroy, so the log
        // shows how many engines exist.
        Log.d(TAG, "Create Engine : " + ++count);
        return new MyWallpaperEngine();
    }
    
    /**
     * A broadcast whose "update" extra is true stamps "wallpaper", and any other stamps
     * "lastupdate". A fresh timestamp always changes the stored value, so each broadcast reaches
     * every engine's preference listener.
     */
    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {  
        	SharedPreferences prefs = getSharedPreferences("config", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = prefs.edit();
            if (intent.getBooleanExtra("update", false)) {
            	 e.putLong("wallpaper", System.currentTimeMillis());
            } else {
            	 e.putLong("lastupdate", System.currentTimeMillis());
            }
           
            e.commit();
    	}
    };
    
    /**
     * Keeps network_state in step with connectivity and mirrors it under "network". Engines read
     * the shared field when that key changes, and a commit that leaves the boolean unchanged
     * notifies no listener.
     */
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
    		network_state = Utils.getNetworkState(context);
            SharedPreferences prefs = getSharedPreferences("config", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean("network", network_state);
            e.commit();
        }
        
    };
    
    
    /**
     * Each engine owns its worker threads, handlers, player manager and video names. Its threads,
     * player manager and preference listener are released in its onDestroy.
     */
    class MyWallpaperEngine extends Engine {
    	private boolean visible = true;
        private double lon;
        private double lat;
        private SurfaceHolder surfaceHolder;
        private LiveWallpaperManager mWallpaperManager;
        
        private LocationThread locationThread;
        private WeatherThread weatherThread;
        private Handler weatherHandler;
        private Handler locationHandler;
        private boolean update_location;
        private boolean update_weather;
        private int update_location_interval;
        private int update_weather_interval;
        private boolean current_location;
        private String location;
        private boolean anim_weather;
        private String videoPath;
        private int custom_anim;
        private boolean stop_anim;
        private int anim_interval;
        private YLocation yloc;
        // Each engine keeps its own video names, so one engine's change is not lost to another.
        private String m_strCurVideoName = LiveWallpaperService.this.m_strCurVideoName;
        private String m_strPrevVideoName = m_strCurVideoName;
        private boolean m_bChanged;
        
        private SharedPreferences prefs;
        
        /**
         * The order matters: loadConf sets the interval indexes createThread needs, createHandler
         * builds the handlers the threads post to, and getWeather calls setPosition on the weather
         * thread, so it must follow createThread. yloc must be set before updateVideoFile, which
         * may read its forecast.
         */
        public MyWallpaperEngine() {
            super();   
            loadConf();
            createHandler();
            createThread();
            yloc = getWeather();
            updateVideoFile();
            prefs = getSharedPreferences("config", Context.MODE_PRIVATE);
            prefs.registerOnSharedPreferenceChangeListener(listener);
        }
        
        private void updateVideoFile(){
        	
        	m_strCurVideoName=Util.getThemeDir(LiveWallpaperService.this)+"/"+getCurrentVideoFileName();
        	Utils.log("LiveWallpaperService_updateVideoFile:" + m_strCurVideoName);
        	if (!m_strCurVideoName.equals(m_strPrevVideoName)) {
        		m_strPrevVideoName=m_strCurVideoName;
        		m_bChanged=true;
        	} else
        		m_bChanged=false;
        	Log.d(TAG, "Wallpaper update: "+ m_strCurVideoName + " Changed : "+ m_bChanged);
        }
        
        SharedPreferences.OnSharedPreferenceChangeListener listener=
    			new SharedPreferences.OnSharedPreferenceChangeListener() {
    	      public void onSharedPreferenceChanged(SharedPreferences prefs,
    	          String key) {
    	    	
    	        // A "lastupdate" write rereads the settings and hands both threads new flags and
    	        // intervals. Weather updates run only while the network is up, and location
    	        // updates only when both current location and auto-update are on.
    	        if (key.equals("lastupdate")) {
    	        	if (locationThread == null || weatherThread == null)
    	        		return;
    	        	Log.d(TAG, "Received in Engine");
    	        	loadConf();
    	        	locationThread.mUpdate = update_location && current_location ;
    	        	// Each table entry is in minutes, so an entry of 30 becomes 30*60*1000 =
    	        	// 1,800,000 ms.
    	        	locationThread.setInterval(Preferences.updateLocationMinutes[update_location_interval]*60*1000);
    	            
    	        	weatherThread.mUpdate = (update_weather && network_state) ? true : false;
    	        	weatherThread.setInterval(Preferences.updateWeatherMinutes[update_weather_interval]*60*1000);

    	        } else if (key.equals("wallpaper")){
    	        	Log.d(TAG, "Received Wallpaper Update in Engine");
    	        } else if (key.equals("network")) {
    	        	Log.d(TAG, "Received Network Update in Engine");
    	        	Log.d(TAG, "Network : " + network_state);
    	        	if (weatherThread != null)
    	        		weatherThread.mUpdate = (update_weather && network_state) ? true : false;
    	        	return;
    	        }
    	        
    	        yloc = getWeather();
    	        updateVideoFile();
    	        // Calling onVisibilityChanged(true) restarts playback with the new name; a hidden
    	        // engine just keeps the name for the next time it is shown.
    	        if(visible && m_bChanged) {
    	        	onVisibilityChanged(visible);
    	        }
    	        
    	      }
    	    };
        
    	    /**
    	     * The two interval values are indexes into the Preferences minute tables, not minutes,
    	     * and both default to index 0.
    	     */
    	    protected void loadConf() {
    	    	SharedPreferences pref =  Utils.prefs();
                update_location = pref.getBoolean("AutoUpdateLocation", false);
                update_weather = pref.getBoolean("AutoUpdateWeather", false);
                update_location_interval = pref.getInt("AutoUpdateLocationInterval", 0);
                update_weather_interval = pref.getInt("AutoUpdateWeatherInterval", 0);
                current_location = pref.getBoolean("CurrentLocation", false);
                location = pref.getString("Location", "");
                anim_weather = pref.getBoolean("AnimationWeather", false);
                custom_anim = pref.getInt("CustomScene", 0);
                stop_anim = pref.getBoolean("StopAnimation",false);
                anim_interval = pref.getInt("StopAnimationInterval",1);
    	    }
    	    
    	    private void createHandler() {
    	    	// A Handler made without a Looper binds to the thread building the engine, so
    	    	// results posted by the worker threads are handled there.
    	    	locationHandler = new Handler(){
    	    		@Override
    	    		public void handleMessage(Message msg) {
    	    			switch(msg.what) {
    	    				case LocationThread.MSG_UPDATE:
    	    					onLocationUpdate((Location)msg.obj);
    	    					break;
    	    			}
    	    		}
    	    	};
    	    	
    	    	weatherHandler = new Handler(){
    	    		@Override
    	    		public void handleMessage(Message msg) {
    	    			switch(msg.what) {
    	    				case WeatherThread.MSG_UPDATE:
    	    					Utils.log("LiveWallpaperService_data_update_sendmessage");
    	    					onWeatherUpdate((WeatherData) msg.obj);
    	    					break;
    	    			}
    	    		}
    	    	};
    	    }
    	    
    	    /**
    	     * At start the weather thread takes only the auto-update flag; the network state is
    	     * applied on later preference changes.
    	     */
    	    private void createThread() {
    	    	weatherThread = new WeatherThread(mContext, weatherHandler, null);
	            weatherThread.setInterval(Preferences.updateWeatherMinutes[update_weather_interval]*60*1000);
	            weatherThread.mUpdate = update_weather;
	            weatherThread.start();
	            
	            locationThread = new LocationThread(mContext, locationHandler);
	            locationThread.setInterval(Preferences.updateLocationMinutes[update_location_interval]*60*1000);
	            locationThread.mUpdate = current_location && update_location;
	            locationThread.start();
    	    }
    	    
    	    /**
    	     * Clearing mRun and interrupting lets each thread leave a wait. Nulling the fields
    	     * makes the preference listener and onLocationUpdate return early afterwards.
    	     */
    	    private void destroyThread() {
    	    	if(locationThread!=null){
    	    		locationThread.mRun=false;
    	    		locationThread.interrupt();
    	    		locationThread=null;
    	    	}
    	    	
    	    	if(weatherThread!=null) {
    	    		weatherThread.mRun=false;
    	    		weatherThread.interrupt();
    	    		weatherThread=null;
    	    	}
    	    }
            
            @Override
            public void onCreate (SurfaceHolder surfaceHolder) {
                super.onCreate(surfaceHolder);
                this.surfaceHolder = surfaceHolder;
            }
            
            /**
             * Releases the player, detaches the preference listener so later writes stop reaching
             * this engine, and stops both threads.
             */
            @Override
            public void onDestroy() {
            	super.onDestroy();
            	
            	if (mWallpaperManager != null)
            		mWallpaperManager.destroy();
            	
            	if (prefs != null && listener != null) {
            	    prefs.unregisterOnSharedPreferenceChangeListener(listener);
            	}
            	
            	destroyThread();
            	
            	// Logs count and then lowers it.
            	Log.d(TAG, "Destroy Engine: " + count--);
            }
            
            /**
             * Weather mode maps the forecast icon and day flag to a file name. Custom mode reads
             * "CustomScene" fresh from preferences and indexes ThemeManager.files, so 0 selects
             * its first entry.
             */
            private String getCurrentVideoFileName(){
        		SharedPreferences config = Utils.prefs();
        		if(anim_weather)
        		{
        			//weather
        			return UIUtil.getCurrentVideoName(yloc.getForecast().icon, yloc.getForecast().isDay);
        		}
        		else
        		{
        			//custom
        			int index = config.getInt("CustomScene", 0);
        			return ThemeManager.files[index];
        		}
        	}

			@Override
            public void onVisibilityChanged(boolean visible) {
            	this.visible = visible;
            	Log.d(TAG, "Visible Change");
            	Utils.log("LiveWallpaperService_onVisibilityChanged:" + m_strCurVideoName);
            	
            	// Each show builds a fresh manager and player, destroying any earlier one first.
            	if(visible) {
              	  	if(null != mWallpaperManager) 
              			mWallpaperManager.destroy();
              	    mWallpaperManager = new LiveWallpaperManager(mContext, surfaceHolder);
              	    mWallpaperManager.setVisible(true);
              	    // With stop_anim off, 0 is passed as the interval. Names outside "theme1/" are
              	    // flagged as external, so "theme1/clear_day.mp4" plays as internal and a file
              	    // from any other theme directory plays as external.
              	    mWallpaperManager.playVideo(m_strCurVideoName, 
              	    		stop_anim ? anim_interval : 0, 
            	    		(!m_strCurVideoName.startsWith("theme1/") ? true : false));
                } else {
                	 // Hiding destroys the player entirely, and the next show creates a new one.
                	 if(null != mWallpaperManager) {
                		 mWallpaperManager.setVisible(false);
                		 mWallpaperManager.destroy();
                	 }
                	 mWallpaperManager = null;
                }
            }
            
        	@Override
        	public void onSurfaceDestroyed(SurfaceHolder holder) {
        		Log.d(TAG, "onSurfaceDestroyed");
       		 	if (player != null) {
       			 	player.finish();
       		 	}
       		 	super.onSurfaceDestroyed(holder);
        	}

        	@Override
        	public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
        			int height) {
        		Log.d(TAG, "onSurfaceChanged");
        		super.onSurfaceChanged(holder, format, width, height);
        	}

			@Override
			public void onOffsetsChanged(float xOffset, float yOffset,
					float xOffsetStep, float yOffsetStep, int xPixelOffset,
					int yPixelOffset) {
				// Offsets are only logged, so the video does not scroll with the home screen.
				Log.d(TAG, "onOffsetsChanged");
			}

            public void onWeatherUpdate(WeatherData data) {
            	// Null results are ignored. Otherwise the data is converted for choosing the video
            	// and saved under this engine's location id before the name is recomputed.
            	if (data != null) {
	            	yloc = Util.convertWeather(data);
	            	YLocationManager.getYLocationManager(null).saveWeather(getLocationId(), data);
	            	updateVideoFile();
	            	Log.d(TAG, "Weather Updated! Change: " + m_bChanged + " Visible: " + visible);
	            	Utils.log("LiveWallpaperService_onWeatherUpdate Change: " + m_bChanged + " Visible: " + visible);
	            	if(visible && m_bChanged){
	            		onVisibilityChanged(visible);
	            	}
            	}
            }
            
            public void onLocationUpdate(Location location) {
            	// A repeated identical fix does nothing, so the weather fetch is not forced again; nor
            	// does a fix queued before destroyThread removed the threads.
            	if (weatherThread == null || (lat == location.getLatitude() && lon == location.getLongitude()))
            		return;
            	Log.d(TAG, "Location Updated!");
            	lat = location.getLatitude();
            	lon = location.getLongitude();
            	
            	// Coordinates are passed as decimal strings. forceUpdate then starts a fetch, and
            	// its result returns through weatherHandler to onWeatherUpdate.
            	weatherThread.setPosition(lat+"", lon+"");
            	YLocationManager.getYLocationManager(null).saveLocation(getLocationId(), lat+"", lon+"");	
            	weatherThread.forceUpdate();
            }
            
            // -1 selects the current location, 0 the configured one
            private int getLocationId(){
                int loc_id = 0;
            	if (current_location) {
            		loc_id = -1;
            	}
                return loc_id;
            }
            
            /**
             * On an error result the empty YLocation is returned, but the weather thread still
             * takes the stored coordinates, so later fetches target that location.
             */
            private YLocation getWeather() {
            	YLocation loc = new YLocation();
            	
            	YLocationManager locationManager = YLocationManager.getYLocationManager(null);
            	WeatherData data = locationManager.getLocationWeather(getLocationId());
            	
            	if (data.error) {
            		Log.d(TAG, "Weather Thread : Current Location");
            	} else {
            		loc = Util.convertWeather(data);
            		Log.d(TAG, "Weather Thread : " + loc.getCity());
            	}
            	
            	weatherThread.setPosition(data.latitude, data.longtitude);
            	return loc; 
            }
    }

    private YLocationManager locManager;
    /**
     * Only seeds each engine's starting names; each engine then changes its own copies.
     */
    private String m_strCurVideoName;
    private String m_strPrevVideoName;
    private boolean m_bChanged;
 	private FFMpegAV player;
    
}
