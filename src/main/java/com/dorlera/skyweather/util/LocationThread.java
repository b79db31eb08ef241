/*
 * Polls a LocationFinder on its own thread: while mUpdate is set and a last best known Location
 * exists, it sends that Location to the handler as MSG_UPDATE and then waits the interval;
 * otherwise it rechecks every 10 seconds. Clearing mRun ends the loop after the current sleep, and
 * mFinished then turns true.
 */
package com.dorlera.skyweather.util;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.metawatch.manager.LocationFinder;

public class LocationThread extends Thread{

	public static final int MSG_UPDATE=1;
	
	/**
	 * Milliseconds between delivered updates; the default is ten minutes.
	 */
	private int interval = 10*60*1000;
	private LocationFinder finder;
	private Handler handler;
	private Context context;
	
	public volatile boolean mRun;
	public volatile boolean mFinished;
	public volatile boolean mUpdate;

	public LocationThread(Context context, Handler handler){
		this.context = context;
		this.handler = handler;
		this.mRun = true;
		this.mFinished = false;
		this.finder = new LocationFinder(context);
		this.mUpdate = false;
	}	
	
	public void setInterval(int interval) {
		this.interval = interval;
	}
	
	public void run(){
		this.mFinished = false;
		
		Looper.prepare();
		while(mRun){
			if(mUpdate){
				Location loc = this.finder.getLastBestKnownLocation();
				if(loc != null){
					Message msg = this.handler.obtainMessage(MSG_UPDATE);
					msg.obj = loc;
					
					this.handler.sendMessage(msg);
					
					try{
						sleep(interval);
					} catch(Exception e){						
					}
					continue;
				}
			}
			try{
				sleep(10000);
			} catch(Exception e){				
			}
		}
		this.mFinished = true;
	}
	
}
