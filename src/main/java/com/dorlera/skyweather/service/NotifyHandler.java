/*
 * Keeps an ongoing status-bar notification showing the weather for either the current location or
 * a saved one, and refreshes it from two worker threads. loadConf reads the auto-update and unit
 * settings and pushes update flags and intervals into a LocationThread and a WeatherThread. Both
 * threads report back through Handlers bound to the main looper. A changed location is saved,
 * handed to the weather thread and forces a fetch; a fetched WeatherData is saved, converted into
 * yloc and shown by setNotify. Setup must run loadConf, createHandler, createThread and only then
 * getWeather, because getWeather writes to the weather thread. init does this on the caller's
 * thread and also watches connectivity, while run does it on its own thread and then polls
 * bUpdated once a second until interrupted.
 */
package com.dorlera.skyweather.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.util.Log;

import com.dorlera.skyweather.R;
import com.dorlera.skyweather.model.WeatherForecast;
import com.dorlera.skyweather.model.YLocation;
import com.dorlera.skyweather.share.util.Util;
import com.dorlera.skyweather.ui.WeatherMainActivity;
import com.dorlera.skyweather.util.LocationThread;
import com.dorlera.skyweather.util.Utils;
import com.dorlera.skyweather.util.WeatherThread;

import org.metawatch.manager.Preferences;
import org.metawatch.manager.weather.WeatherData;

public class NotifyHandler implements Runnable {

    private final static String TAG = "NotifyHandler";
    
    /**
     * Service used as the Context for the network check, the receiver, the location store and the
     * notification.
     */
    private Service svc;
    private RemoteCallbackList<IRemoteServiceCallback> callbacks;
    private SharedPreferences pref;
        
    private Handler locationHandler;
    private LocationThread locationThread;
    private Handler weatherHandler;
    private WeatherThread weatherThread;
    
    /**
     * Last coordinates reported by the location thread. Java starts both at 0.0, so a first fix at
     * exactly 0,0 is not treated as a change.
     */
    private double lat;
    private double lon;
    
    /**
     * Asks run's loop to reload settings and weather on its next tick; the loop clears it once
     * handled.
     */
    private boolean bUpdated;
    
    private boolean current_location;
    private boolean update_location;
    private boolean update_weather;
    /**
     * Indices into the Preferences minute arrays, not minutes; the default 0 selects each array's
     * first entry.
     */
    private int update_location_interval;
    private int update_weather_interval;
    /**
     * Last known connectivity; weather auto-update is switched on only while this is true.
     */
    private boolean network_state;
    
    private boolean notify;
    private boolean isFahrenheit;
        
    /**
     * Weather shown in the notification; replaced by getWeather and by each weather update.
     */
    private YLocation yloc;
    
    public NotifyHandler (Service svc, RemoteCallbackList<IRemoteServiceCallback> callback) {
        this.svc = svc;
        this.callbacks = callback;
    }
    
    /**
     * Runs setup on the calling thread. The receiver is registered before the threads exist, so
     * updateNetwork guards each thread against null.
     */
    public void init () {
        network_state = Utils.getNetworkState(svc);
        svc.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        loadConf();
        createHandler();
        createThread();
        yloc = getWeather();
        setNotify(notify);
    }
    
    public void run() {
        network_state = Utils.getNetworkState(svc);
        loadConf();
        // The handlers created next post to the main looper, which dispatches their messages; this
        // thread's own looper is never looped.
        Looper.prepare();
        createHandler();
        createThread();
        // Forces the first loop pass to load the stored weather and post the notification.
        bUpdated = true;
        Log.d("Weather", "NotifyHandler Started!");
        while(true) {
            try {
                if(bUpdated) {
                    loadConf();
                    yloc = getWeather();
                    setNotify(notify);
                    bUpdated = false;
                }
                // An interrupt during this sleep is the only way out of the loop, and it stops
                // both workers first.
                Thread.sleep(1000);                
            } catch (InterruptedException e) {
                e.printStackTrace();
                destroyThread();
                return;
            }
         }
    }
    
    /**
     * Each interval is converted from minutes to milliseconds; for example, an entry of 30 gives
     * 30*60*1000 = 1,800,000 ms. The threads are updated only if they already exist, so a call
     * before createThread just fills the fields.
     */
    protected void loadConf () {
        pref = Utils.prefs();
        
        update_location = pref.getBoolean("AutoUpdateLocation", false);
        update_weather =  pref.getBoolean("AutoUpdateWeather", false);
        update_location_interval =  pref.getInt("AutoUpdateLocationInterval", 0);
        update_weather_interval =  pref.getInt("AutoUpdateWeatherInterval", 0);
        current_location  = pref.getBoolean("CurrentLocation", false);
        notify = pref.getBoolean("Notification", false);
        Log.d("Weather", "Notification : " + notify);
        isFahrenheit = pref.getBoolean("Fahrenheit", true);

        if (weatherThread != null) {
            weatherThread.mUpdate = update_weather && network_state;
            weatherThread.setInterval(Preferences.updateWeatherMinutes[update_weather_interval]*60*1000);
        }
        if (locationThread != null) {
            // Location polling runs only when auto-update and current-location mode are both on.
            locationThread.mUpdate = update_location && current_location;
            locationThread.setInterval(Preferences.updateLocationMinutes[update_location_interval]*60*1000);
        }
    }
    
    /**
     * Reloads settings, reapplies them to both threads, rereads the stored weather and refreshes
     * the notification. It returns early until both threads exist. Its pref parameter shadows the
     * field and is never read. Setting bUpdated also makes run's loop repeat the reload within a
     * second.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
            Log.d(TAG, "Pref changed on notify handler! Key: " + key);
            if(locationThread == null || weatherThread == null) return;
            loadConf();
            
            locationThread.mUpdate = update_location && current_location;
            locationThread.setInterval(Preferences.updateLocationMinutes[update_location_interval]*60*1000);
            
            weatherThread.mUpdate = update_weather && network_state;
            weatherThread.setInterval(Preferences.updateWeatherMinutes[update_weather_interval]*60*1000);
            
            yloc = getWeather();
            bUpdated = true;
            setNotify(notify);
        }
    };
    
    /**
     * Calls the listener by hand with a null preferences object and an empty key, both ignored.
     * bUpdated is set first so run's loop still reloads if the listener returns early for missing
     * threads.
     */
    public void updateConf () {
        bUpdated = true;
        listener.onSharedPreferenceChanged(null, "");
    }
    
    /**
     * Only the weather flag depends on connectivity; the location flag and interval are recomputed
     * from the cached settings.
     */
    public void updateNetwork (boolean status) {
        network_state = status;        

        if (weatherThread != null) {
            weatherThread.mUpdate = update_weather && network_state;
        }
        if (locationThread != null) {
            locationThread.mUpdate = update_location && current_location;
            locationThread.setInterval(Preferences.updateLocationMinutes[update_location_interval]*60*1000);
        }        
    }
    
    /**
     * Both handlers are bound to the main looper, so worker results are handled on the main thread
     * whichever thread created the handlers; messages with any other what value are ignored.
     */
    private void createHandler () {
        locationHandler = new Handler (Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.d(TAG, "Location Updated!");
                switch(msg.what) {
                    case LocationThread.MSG_UPDATE:
                        onLocationUpdate((Location) msg.obj);
                        break;
                    default:
                        break; 
                }
            }
        };
        
        weatherHandler = new Handler (Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.d(TAG, "Weather Updated! Data : " + (msg != null));
                switch(msg.what) {
                    case WeatherThread.MSG_UPDATE:
                        onWeatherUpdate ((WeatherData) msg.obj);
                        break;
                    default:
                        break; 
                }
            }            
        };
    }
    
    private void createThread () {
        // Each thread gets the application Context and the handler it reports to, with its
        // interval and flag set before start.
        locationThread = new LocationThread(svc.getApplicationContext(), locationHandler);
        locationThread.setInterval(Preferences.updateLocationMinutes[update_location_interval]*60*1000);
        locationThread.mUpdate = current_location && update_location;
        locationThread.start();
        
        weatherThread = new WeatherThread(svc.getApplicationContext(), weatherHandler, null);
        weatherThread.setInterval(Preferences.updateWeatherMinutes[update_weather_interval]*60*1000);
        weatherThread.mUpdate = update_weather && network_state;
        weatherThread.start();
    }
    
    /**
     * Clears each thread's run flag and interrupts it to wake any sleep, then drops the reference
     * so later config and network updates skip it.
     */
    void destroyThread () {
        if (locationThread != null) {
            locationThread.mRun = false;
            locationThread.interrupt();
            locationThread = null;
        }        
        if (weatherThread != null) {
            weatherThread.mRun = false;
            weatherThread.interrupt();
            weatherThread = null;
        }
    }
    
    /**
     * Null results are ignored and the previous weather is kept. The data is stored under the
     * current location id before the notification is redrawn.
     */
    public void onWeatherUpdate(WeatherData data) {
        if(data != null) {
            yloc = Util.convertWeather (data);                            
            YLocationManager.getYLocationManager(svc).saveWeather(getLocationId(), data);
            setNotify (notify);
        }
    }
    
    /**
     * Acts only when a coordinate changed. The new position is stored as strings and handed to the
     * weather thread, and a fetch is forced; its result returns through weatherHandler to
     * onWeatherUpdate.
     */
    public void onLocationUpdate(Location location) {
        if (lat != location.getLatitude() || lon != location.getLongitude()) {
            lat = location.getLatitude();
            lon = location.getLongitude();   
            YLocationManager.getYLocationManager(svc).saveLocation(getLocationId(), String.valueOf(lat), String.valueOf(lon));
            if (weatherThread != null) {
                weatherThread.setPosition(String.valueOf(lat), String.valueOf(lon));
                weatherThread.forceUpdate();
            }
        }
    }
    
    // -1 selects the current-location entry
    private int getLocationId () {
        // Otherwise the entry with id 0 is used.
        return current_location ? -1 : 0;
    }

    /**
     * Reads the stored weather for the active location id. When the error flag is set the result
     * is an empty YLocation, but the stored latitude and longitude are still passed to the weather
     * thread, which must already exist.
     */
    private YLocation getWeather () {
        YLocation loc = new YLocation();
        WeatherData data = YLocationManager.getYLocationManager(svc).getLocationWeather(getLocationId());
        if(data.error){
            Log.d(TAG, "Weather Thread Get Weather Failure! Loc: " + getLocationId());
        }
        else {
            loc = Util.convertWeather(data);
            Log.d(TAG, "Weather Thread Get Weather Success! Loc: " + getLocationId());
        }
        weatherThread.setPosition (data.latitude, data.longtitude);
        return loc;
    }
    
    /**
     * With show false, every notification this app posted is cancelled. Otherwise nothing is
     * posted unless the forecast has both a condition and a Fahrenheit temperature, and any
     * existing notification stays as it was.
     */
    public void setNotify (boolean show) {
        Log.d("Weather", "Called Notify : " + show);
        NotificationManager notificationManager = (NotificationManager) svc.getSystemService (Service.NOTIFICATION_SERVICE);
        if (!show)
            notificationManager.cancelAll();
        else {
            WeatherForecast forecast = yloc.getForecast();
            if(forecast.weather == null || forecast.temp_f == null)
                return;
            Intent intentNotify = new Intent(svc, WeatherMainActivity.class);
            intentNotify.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Tapping opens the main activity, bringing an existing instance to the top rather
            // than stacking a new one.
            PendingIntent contentIntent = PendingIntent.getActivity (svc, 0, intentNotify, 0);

            CharSequence from = "Weather";
            CharSequence title = yloc.getCity ();
            // Example: condition Sunny with Fahrenheit on and temp_f 72 gives "Sunny 72°".
            CharSequence message = forecast.weather + " " + (isFahrenheit ? forecast.temp_f : forecast.temp_c) + "\u00b0";
            Notification notif = new Notification(R.drawable.ic_launcher, from, System.currentTimeMillis());
            notif.flags |= Notification.FLAG_AUTO_CANCEL;
            notif.flags |= Notification.FLAG_ONGOING_EVENT;
            notif.setLatestEventInfo(svc, title, message, contentIntent);
            // A fixed id makes each post replace the previous notification rather than add
            // another.
            notificationManager.notify(1234, notif);
        }
    }    
    
    /**
     * Registered in init for connectivity changes; it rereads the state instead of reading the
     * intent's extras.
     */
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            updateNetwork (Utils.getNetworkState(context));
        }
    };
}
