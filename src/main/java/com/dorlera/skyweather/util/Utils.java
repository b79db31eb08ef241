/*
 * Static helpers shared across the app: typed getters and setters over the "config"
 * SharedPreferences file, network checks, service and location-listener startup, and the choice of
 * a background scene or clip name from weather and sun times saved in that same file. Every setter
 * writes with commit, so the value is stored when it returns, and every getter supplies a fixed
 * default when the key is absent. getCurSceneName ties the pieces together: it may map the saved
 * WeatherCode to a scene index, then appends _day or _night from the saved sunrise, sunset and
 * last-update times.
 */
package com.dorlera.skyweather.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.dorlera.skyweather.WeatherApplication;
import com.dorlera.skyweather.global.Global;
import com.dorlera.skyweather.listeners.GPSLocationListener;

public class Utils {

	public static void setBooleanSetting (Context context, String key, boolean value) { 
		SharedPreferences settings = context.getSharedPreferences ("config", Context.MODE_PRIVATE); 
		
		SharedPreferences.Editor editor = settings.edit (); 
		editor.putBoolean (key, value); 
		editor.commit (); 
	}
	
	public static boolean getBooleanSetting (Context context, String key) { 
		SharedPreferences settings = context.getSharedPreferences ("config", Context.MODE_PRIVATE); 
		
		return settings.getBoolean (key, false); 
	}
	
	public static void setStringSetting (Context context, String key, String value) { 
		SharedPreferences settings = context.getSharedPreferences ("config", Context.MODE_PRIVATE); 
		
		SharedPreferences.Editor editor = settings.edit (); 
		editor.putString (key, value); 
		editor.commit (); 
	}
	
	public static String getStringSetting (Context context, String key) { 
		SharedPreferences settings = context.getSharedPreferences ("config", Context.MODE_PRIVATE); 
		
		// Absent keys read as the empty string rather than null, which getMinutesFromStringTime
		// relies on when it calls equals.
		return settings.getString (key, ""); 
	}
	
	public static void setFloatSetting (Context context, String key, Float value) { 
		SharedPreferences settings = context.getSharedPreferences ("config", Context.MODE_PRIVATE); 
		
		SharedPreferences.Editor editor = settings.edit (); 
		editor.putFloat (key, value); 
		editor.commit (); 
	}
	
	public static Float getFloatSetting (Context context, String key) { 
		SharedPreferences settings = context.getSharedPreferences ("config", Context.MODE_PRIVATE); 		
		
		// Absent keys read as -10000.0f rather than 0.
		return settings.getFloat (key, -10000.0f); 
	}
	
	public static void setIntSetting (Context context, String key, int value) { 
		SharedPreferences settings = context.getSharedPreferences ("config", Context.MODE_PRIVATE); 
		
		SharedPreferences.Editor editor = settings.edit (); 
		editor.putInt (key, value); 
		editor.commit (); 
	}
	
	public static int getIntSetting (Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences ("config", Context.MODE_PRIVATE); 		
		
		// Absent keys read as 0, which getSceneIdxFromWeatherInfo maps to scene 0.
		return settings.getInt (key, 0); 
	}

	/**
	 * True when an active network exists and is connected or still connecting; no active network
	 * gives false.
	 */
	public static boolean getNetworkState (Context context) {
		boolean state = false;
		
		ConnectivityManager conn = 
				(ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);		
		
		NetworkInfo ni = conn .getActiveNetworkInfo ();
		if (ni!= null) {
			if (ni.isConnectedOrConnecting()) {
				state = true;
			}
		}
		return state;
	}

	public static void log (String strLog) {
	}	
	
	/**
	 * Opens the same "config" file through the application object, so no Context argument is
	 * needed; MODE_MULTI_PROCESS asks the platform to reload the file when another process may
	 * have changed it.
	 */
	public static SharedPreferences prefs(){
		return WeatherApplication.getApplication ().getSharedPreferences ("config", Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
	}
    
    public static void startWeatherService(Context context){
        // The class name comes from Global.SERVICE_CLASS_NAME and is resolved within this app's
        // package.
        context.startService(new Intent().setClassName(context, Global.SERVICE_CLASS_NAME));
    }
    
    /**
     * Registers a new GPSLocationListener for the saved provider, or GPS when none is saved, with
     * Global.THREAD_SLEEP_TIME as the minimum time between updates and no minimum distance; each
     * call adds another listener, and the calling thread needs a Looper for the callbacks.
     */
    public static void startLocationListeners(Context context){
        String provider = getStringSetting(context, Global.PREF_FLAG_LOCATION_PROVIDER);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        lm.requestLocationUpdates(provider.equals("") ? LocationManager.GPS_PROVIDER : provider, Global.THREAD_SLEEP_TIME, 0, new GPSLocationListener(context));
    }
    
    public static void stopLocationListeners(Context context){
    }
    
    /**
     * Turns the integer saved under WeatherCode into a scene index for Global.VIDEO_NAMES: each
     * listed code maps to a value from 1 to 6, and any other value, including the 0 read when
     * nothing is saved, stays at scene 0.
     */
    public static int getSceneIdxFromWeatherInfo(Context context) {
        int index = 0;
        
        final int weatherCode = Utils.getIntSetting(context, "WeatherCode");
        switch(weatherCode){
            case 119:
                index = 1; 
                break;
            case 122:
                index = 1; 
                break;
            case 116:
                index = 2; 
                break;
            case 143:
                index = 3; 
                break;
            case 248:
                index = 3; 
                break;
            case 260:
                index = 3; 
                break;
            case 200:
                index = 6; 
                break;
            case 176:
                index = 4; 
                break;
            case 182:
                index = 4; 
                break;
            case 185:
                index = 4; 
                break;
            case 281:
                index = 4; 
                break;
            case 266:
                index = 4; 
                break;
            case 293:
                index = 4; 
                break;
            case 296:
                index = 4; 
                break;
            case 299:
                index = 4; 
                break;
            case 302:
                index = 4; 
                break;
            case 305:
                index = 4; 
                break;
            case 308:
                index = 4; 
                break;
            case 311:
                index = 4; 
                break;
            case 314:
                index = 4; 
                break;
            case 284:
                index = 4; 
                break;
            case 263:
                index = 4; 
                break;
            case 317:
                index = 4; 
                break;
            case 350:
                index = 4; 
                break;
            case 353:
                index = 4; 
                break;
            case 356:
                index = 4; 
                break;
            case 359:
                index = 4; 
                break;
            case 377:
                index = 4; 
                break;
            case 179:
                index = 5; 
                break;
            case 227:
                index = 5; 
                break;
            case 230:
                index = 5; 
                break;
            case 320:
                index = 5; 
                break;
            case 323:
                index = 5; 
                break;
            case 326:
                index = 5; 
                break;
            case 329:
                index = 5; 
                break;
            case 332:
                index = 5; 
                break;
            case 338:
                index = 5; 
                break;
            case 335:
                index = 5; 
                break;
            case 362:
                index = 5; 
                break;
            case 365:
                index = 5; 
                break;
            case 368:
                index = 5; 
                break;
            case 371:
                index = 5; 
                break;
            case 374:
                index = 5; 
                break;
            case 395:
                index = 5; 
                break;
            case 386:
                index = 6; 
                break;
            case 389:
                index = 6; 
                break;
            case 392:
                index = 6; 
                break;
        }

        return index;        
    }

    public static String getCurSceneName(Context context, int idx) {
        // SCENE_BY_WEATHER_INFO is swapped for the scene derived from the saved WeatherCode before
        // VIDEO_NAMES is indexed.
        if (idx == Global.SCENE_BY_WEATHER_INFO) idx = getSceneIdxFromWeatherInfo(context);
        // These two scenes have a single clip with no day or night variant, so no suffix is added.
        if (idx == Global.SCENE_HOT || idx == Global.SCENE_PARTLY_SUNNY) return Global.VIDEO_NAMES[idx];
        return Global.VIDEO_NAMES[idx] + getSuffixDayNight(context);
    }

    /**
     * Returns _night when the last update time falls before sunrise or after sunset, else _day;
     * for example sunrise "6:45 AM" gives 405, sunset "7:30 PM" gives 450 + 720 = 1170, and a
     * LastUpdated whose second token is "21:10" gives 1270, past sunset, so _night.
     */
    public static String getSuffixDayNight(Context ctx) {
        String suffix = "_day";
       
        int sunrise = getMinutesFromStringTime(Utils.getStringSetting(ctx, "SunriseTime"), 0);
        // sunset is read as an afternoon time
        int sunset = getMinutesFromStringTime(Utils.getStringSetting(ctx, "SunsetTime"), 0) + 720;
        // LastUpdated keeps its time in the second space-separated token, so index 1 is read.
        int last_update = getMinutesFromStringTime(Utils.getStringSetting(ctx, "LastUpdated"), 1);
        if (last_update < sunrise || last_update > sunset) {
            suffix = "_night";
        }
        return suffix;
    }

    /**
     * Returns hours * 60 + minutes from the H:MM token at position index of a space-separated
     * string, so ("6:45 AM", 0) gives 405; the text after the colon must be digits only or
     * parseInt throws. An empty string gives 0, so a missing sunrise or update time counts as
     * midnight and a missing sunset becomes 720 after the offset.
     */
    public static int getMinutesFromStringTime(String str, int index) {
         if (str.equals ("")) {
             return 0;
         }
         String time_str = str.split (" ")[index];
         return Integer.parseInt(time_str.split(":")[0]) * 60 + Integer.parseInt(time_str.split(":")[1]);
    }
    
    /**
     * Writes str to the debug log under the tag "config" and also shows it as a long Toast when a
     * context is given.
     */
    public static void printDebug(Context context, String str){
        Log.d("config", str);
        if(context != null){
            Toast.makeText(context, str, Toast.LENGTH_LONG).show();
        }
    }
    
}
