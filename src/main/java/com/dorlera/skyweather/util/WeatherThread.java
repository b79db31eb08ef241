/*
 * Runs a loop on its own thread that fetches weather for one location through YLocationManager and
 * posts the result to a Handler: MSG_UPDATE carrying the WeatherData, or MSG_FAIL when its error
 * flag is set. Nothing is fetched while the coordinates are unusable or mUpdate is false; the loop
 * rechecks every 10 seconds, and after each fetch it sleeps the configured interval. forceUpdate
 * cuts a sleep short and makes the next fetch a forced one, and clearing mRun stops the loop after
 * its current sleep, which sets mFinished.
 */
package com.dorlera.skyweather.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dorlera.skyweather.model.IYLocation;
import com.dorlera.skyweather.model.YLocation;
import com.dorlera.skyweather.service.YLocationManager;

import java.util.Calendar;

import org.metawatch.manager.weather.WeatherData;
import org.metawatch.manager.weather.WeatherEngine;
import org.metawatch.manager.weather.WeatherEngineFactory;

public class WeatherThread extends Thread{

	private int interval = 10*60*1000;
	private Context context;
	private Handler handler;
	private String latitude, longtitude;

	public static final int MSG_UPDATE = 1;
	public static final int MSG_FAIL = 2;

	private IYLocation location;
	
	public volatile boolean mRun;
	public volatile boolean mFinished;
	public volatile boolean mUpdate;
	/**
	 * Passed as the third argument of getLocationWeather; true for the first fetch after run
	 * starts and after forceUpdate, and reset to false after each fetch.
	 */
	private volatile boolean mForce;
	
	private WeatherEngine engine;
		
	public WeatherThread(Context context, Handler handler, IYLocation loc){
		if(loc == null){
			this.location = new YLocation();
		} else{
			this.location = loc;
		}
		this.handler = handler;
		this.context = context;
		// Coordinates are kept as strings, so a null location leaves them empty and run waits
		// until setLocation or setPosition supplies values.
		this.latitude = (loc == null)?"":loc.getPosX() + "";
		this.longtitude = (loc == null)?"":loc.getPosY() + "";
		
		engine = WeatherEngineFactory.getEngine();
		this.mRun = true;
		// Starts true and is cleared only when run begins.
		this.mFinished = true;
		this.mUpdate = false;
		this.mForce = false;
	}
	
	public WeatherThread(Context context, Handler handler, String latitude, String longtitude){
		
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}
	
	public void setLocation(IYLocation location){
		this.location = location;
		this.latitude = location.getPosX()+"";
		this.longtitude = location.getPosY()+"";
	}

	public void setPosition(String latitude, String longtitude){
		this.latitude = latitude;
		this.longtitude = longtitude;
	}

	public void run(){
		String loc = "";

		YLocationManager ylocMan = YLocationManager.getYLocationManager(context);
		WeatherData weatherData = new WeatherData();
		
		this.mFinished = false;
        this.mForce = true;
        
        loc = this.location.getKey();
        loc = (loc==null)?"Current":loc;
        Log.d("Weather","Weather Thread Start : "+loc+" Interval : "+this.interval+" ms");
		while(this.mRun){
			// Coordinates are unusable when either is "NaN" or empty, or both are exactly "0"; the
			// thread then waits 10 seconds and checks again.
			if(latitude.equals("NaN") || longtitude.equals("NaN") || (latitude.equals("0") && longtitude.equals("0"))|| latitude.length() <= 0 || longtitude.length() <= 0){					
				try{
					sleep(10000);
				} catch(Exception e){				
				}	
				continue;
			}

			if(this.mUpdate){
			    Utils.log("WeatherThread"+String.valueOf(Calendar.getInstance ().getTimeInMillis ()));
                
                String key = this.location.getKey();
                loc = (key==null)?"Current":key;
                Log.d("Weather","Weather Updating... : "+loc);

                // The raw key, possibly null, is passed here; "Current" is only the label used in
                // the log.
                weatherData = ylocMan.getLocationWeather(key, true, mForce);
                Log.d("Weather","Weather Updated : "+loc+" Error : "+weatherData.error);
                
                if(!weatherData.error){
                    Utils.log("WeatherThread_data_success");
                    
                    Log.d("Weather","Weather Update Message : "+loc);
                    
                    final Message msg = this.handler.obtainMessage(MSG_UPDATE);
                    msg.obj = weatherData;
                    // The message is obtained here but sent from a Runnable on the handler's
                    // thread, so delivery follows anything already queued there.
                    this.handler.post(new Runnable(){
                        public void run(){
                            Utils.log ("WeatherThread_data_success_sendmessage");
                            handler.sendMessage(msg);
                        }
                    });
                }else{
                    Utils.log("WeatherThread_data_error");
                    
                    final Message msg = this.handler.obtainMessage(MSG_FAIL);
                    this.handler.post(new Runnable(){
                        public void run(){
                            Utils.log ("WeatherThread_data_error_sendmessage");
                            handler.sendMessage(msg);
                        }
                    });
                }
                mForce = false;
                try{
                    sleep(this.interval);
                } catch(Exception e){               
                }
                continue;
			}
			try{
				sleep(10000);
			} catch(Exception e){				
			}
		}
		this.mFinished = true;
	}	
	
	/**
	 * Does nothing while a forced fetch is already pending; otherwise marks one and interrupts the
	 * thread only if it is in a timed sleep, so the loop checks again at once instead of waiting
	 * out the interval. The flag stays set until the next actual fetch.
	 */
	public void forceUpdate(){
		if(!this.mForce){
			this.mForce = true;
			
			if(getState() == State.TIMED_WAITING){
				interrupt();
			}
		}
	}
}
