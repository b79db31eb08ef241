package com.dorlera.skyweather.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dorlera.skyweather.thread.WeatherThread;

/**
 * Each create starts a new WeatherThread; destroying the service ends that thread.
 */
public class WeatherService extends Service {
	WeatherThread thread = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The service is passed as the context, so the thread's preference listener keeps it
		// reachable.
		thread = new WeatherThread(this);
		thread.start();
	}

	@Override
	public void onDestroy() {
		thread.quit();
		super.onDestroy();
	}
}
