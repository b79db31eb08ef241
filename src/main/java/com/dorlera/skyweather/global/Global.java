/*
 * Holds the app's shared constants: the preference keys that the location listener, the weather
 * thread and the wallpaper service read and write through Utils, the weather endpoints, the scene
 * ids with their video names, and the update intervals. The endpoint host is read from a system
 * property once, when the class is first loaded, and LANG is the one non-final field. Scene ids 0
 * to 9 line up with the positions in VIDEO_NAMES.
 */
package com.dorlera.skyweather.global;

public class Global {	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// This value is used to check the version
	public static final String FREE_VERSION = "FreeVersion";
	public static final String FULL_VERSION = "FullVersion";
	
	
	/**
	 * PREF_NAME and TAG_NAME compare this to FULL_VERSION with ==, which works because both are
	 * the same interned compile-time constant; as set, both names come out as SkyWeather_Full.
	 */
	public static final String VERSION = FULL_VERSION;
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// PREFERENCE NAME
	public static final String PREF_NAME = "SkyWeather_" + ((VERSION == FULL_VERSION) ? "Full" : "Free");
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Log tag name
	/////////////////////////////////////////////////////////////////////////////////////////////
	public static final String TAG_NAME = "SkyWeather_" + ((VERSION == FULL_VERSION) ? "Full" : "Free");
	public static final String ADMOB_PUBLISH_ID = "YOUR_ADMOB_PUBLISH_ID";
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// The weather host; the system property skyweather.weather.url points it elsewhere (e.g. a local server).
	public static final String WEATHER_API_HOST = System.getProperty("skyweather.weather.url", "http://api.worldweatheronline.com");
	/**
	 * Both URLs are built when Global is first loaded, so the skyweather.weather.url property has
	 * to be set before any code touches Global; setting it later changes nothing.
	 */
	public static final String WEATHER_PREMIUM_API_URL = WEATHER_API_HOST + "/premium/v1/weather.ashx";
	public static final String WEATHER_PREMIUM_API_KEY = "YOUR_PREMIUM_API_KEY";
	
	public static final String WEATHER_FREE_API_URL = WEATHER_API_HOST + "/free/v1/weather.ashx";
	public static final String WEATHER_FREE_API_KEY = "YOUR_FREE_API_KEY";
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// The following constants are used to check current language setting of the front device.
	/////////////////////////////////////////////////////////////////////////////////////////////
	public static final int LANG_ENGLISH = 0;
	/**
	 * Any code can reassign this at run time; it starts as LANG_ENGLISH (0).
	 */
	public static int LANG = LANG_ENGLISH;
	// END
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	public static final boolean _DEBUG_ = false;
	/////////////////////////////////////////////////////////////////////////////////////////////
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// PREFERENCE ITEM FLAGS
	public static final String PREF_FLAG_SERVICE_IS_RUNNING = "ServiceIsRunning";
	/**
	 * WeatherThread uses this as an index into INTERVAL_ARRAY and forces a fetch when it changes;
	 * index 3 is 600,000 ms, and with one-minute ticks the elapsed time first exceeds that at
	 * 660,000 ms, the 11th tick.
	 */
	public static final String PREF_FLAG_INTERVAL_IDX = "IntervalIdx";
	public static final String PREF_FLAG_CUR_SCENE_IDX = "CurSceneIdx";
	public static final String PREF_FLAG_CUR_SCENE_NAME = "CurSceneName";
	public static final String PREF_FLAG_RESOLUTION = "Resolution";
	public static final String PREF_FLAG_STOP_VIDEO_TIME_IDX = "StopVideoTimeIdx";
	
	public static final String PREF_FLAG_LONGITUDE = "Longitude";
	public static final String PREF_FLAG_LATITUDE = "Latitude";
	public static final String PREF_FLAG_LOCATION_NAME = "LocationName";
	
	/**
	 * GPSLocationListener writes the device's own position here on each fix; WeatherThread fetches
	 * with Latitude and Longitude, not these.
	 */
	public static final String PREF_FLAG_MY_LONGITUDE = "MyLongitude";
	public static final String PREF_FLAG_MY_LATITUDE = "MyLatitude";
	
	public static final String PREF_FLAG_LOCATION_PROVIDER = "LocationProvider";
	
	// Weather info 
	public static final String PREF_FLAG_CUR_TEMP = "CurTemp";
	public static final String PREF_FLAG_MAX_TEMP = "MaxTemp";
	public static final String PREF_FLAG_MIN_TEMP = "MinTemp";
	public static final String PREF_FLAG_WEATHER_CODE = "WeatherCode";
	public static final String PREF_FLAG_WIND_SPEED = "WindSpeed";
	public static final String PREF_FLAG_WEATHER_DESC = "WeatherDesc";
	public static final String PREF_FLAG_LAST_UPDATED = "LastUpdated";
	public static final String PREF_FLAG_SUNRISE_TIME = "SunriseTime";
	public static final String PREF_FLAG_SUNSET_TIME = "SunsetTime";
	/**
	 * WeatherThread clears this before each fetch and counts the fetch done only if it is
	 * non-empty afterwards; while it stays empty the thread retries on every one-minute wake.
	 */
	public static final String PREF_FLAG_WEATHER_ICON_URL = "WeatherIconURL";
	// END
	
	public static final String ASSET_HIGH_RESOLUTION = "high/";
	public static final String ASSET_LOW_RESOLUTION = "low/";
	/**
	 * WeatherThread treats a stored latitude or longitude equal to this as unset: it skips the
	 * fetch and waits a full interval before trying again.
	 */
	public static final float DEFAULT_FLOAT = -10000.0f;
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Sleep time of the weather thread, one minute
	public static final long THREAD_SLEEP_TIME = 60000; 
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Weather Scene ID Constants
	public static final int SCENE_CLEAR = 0;
	public static final int SCENE_CLOUDY = 1;
	public static final int SCENE_PARTLY_CLOUD = 2;
	public static final int SCENE_FOG = 3;
	public static final int SCENE_RAIN = 4;
	public static final int SCENE_SNOW = 5;
	public static final int SCENE_THUNDERSTORM = 6;
	public static final int SCENE_HOT = 7;
	public static final int SCENE_PARTLY_SUNNY = 8;
	public static final int SCENE_WINDY = 9;
	/**
	 * This id has no entry in VIDEO_NAMES, so indexing that array with it would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int SCENE_BY_WEATHER_INFO = 10;
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Video name constants
	public static final String[] VIDEO_NAMES = new String[]{
		"clear", "cloudy", "partly_cloud", "fog", "rain",
		"snow", "thunderstorm", "hot", "partly_sunny", "windy"
	};
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// time interval constant
	public static final int[] INTERVAL_ARRAY = new int[]{
		60 * 60 * 1000,
		3 * 60 * 60 * 1000,
		6 * 60 * 60 * 1000,
		10 * 60 * 1000,
		30 * 60 * 1000
	};
	
	/**
	 * WeatherWallpaperService appends this to the stored scene name to get the video it plays; a
	 * stored name of clear gives clear.mp4.
	 */
	public static final String SUFFIX_MP4 = ".mp4";
	public static final String SUFFIX_DAY = "_day";
	public static final String SUFFIX_NIGHT = "_night";
	
	public static final String EXTRA_FROM_MAIN_ACTIVITY = "fromMainActivity";
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Weather Info 
	public static final String KEY_DATA 				= "data";
	public static final String KEY_CURRENT_CONDITION	= "current_condition";
	public static final String KEY_TIME_ZONE 			= "time_zone";
	public static final String KEY_LOCAL_TIME			= "localtime";
	public static final String KEY_TEMP_C 				= "temp_C";
	public static final String KEY_TEMP_F 				= "temp_F";
	public static final String KEY_WEATHER_CODE 		= "weatherCode";
	public static final String KEY_WEATHER_DESC 		= "weatherDesc";
	public static final String KEY_VALUE 				= "value";
	public static final String KEY_WIND_SPEED_MILES 	= "windspeedMiles";
	public static final String KEY_WIND_SPEED_KMPH 		= "windspeedKmph";
	
	public static final String KEY_WEATHER 				= "weather";
	public static final String KEY_TEMP_MAX_C 			= "tempMaxC";
	public static final String KEY_TEMP_MIN_C 			= "tempMinC";
	public static final String KEY_TEMP_MAX_F 			= "tempMaxF";
	public static final String KEY_TEMP_MIN_F 			= "tempMinF";
	public static final String KEY_WEATHER_ICON_URL 	= "weatherIconUrl";
	public static final String KEY_ASTRONOMY 			= "astronomy";
	public static final String KEY_SUNRISE 				= "sunrise";
	public static final String KEY_SUNSET 				= "sunset";
	
	/**
	 * KEY VALUE FOR PREMIUM WORLD_WEATHER_ONLINE
	 */
	public static final String KEY_MAX_TEMP_C 			= "maxtempC";
	/**
	 * These differ from tempMaxC and its siblings above only in word order and case, so a parser
	 * must use the set that matches the endpoint it called.
	 */
	public static final String KEY_MIN_TEMP_C 			= "mintempC";
	public static final String KEY_MAX_TEMP_F 			= "maxtempF";
	public static final String KEY_MIN_TEMP_F 			= "mintempF";
	// end
	
	/**
	 * SERVICE CONSTANTS
	 */
	public static final String SERVICE_CLASS_NAME = "com.dorlera.skyweather.services.WeatherService";
	
}
