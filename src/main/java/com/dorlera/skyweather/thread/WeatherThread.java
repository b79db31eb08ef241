package com.dorlera.skyweather.thread;

import static com.dorlera.skyweather.global.Global.PREF_FLAG_INTERVAL_IDX;
import static com.dorlera.skyweather.global.Global.PREF_FLAG_LATITUDE;
import static com.dorlera.skyweather.global.Global.PREF_FLAG_LONGITUDE;
import static com.dorlera.skyweather.global.Global.PREF_FLAG_WEATHER_ICON_URL;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

import com.dorlera.skyweather.communicators.MyAPICommunicator;
import com.dorlera.skyweather.global.Global;
import com.dorlera.skyweather.util.Utils;

/**
 * Polls once a minute and fetches weather once the chosen interval has passed, or at once while
 * isFetchPending is set.
 */
public class WeatherThread extends Thread implements Runnable, OnSharedPreferenceChangeListener {
	
	private Context mContext = null;
	private long m_nElapsedTime = 0;
	private int m_nPrevIntervalIdx = 0;
	private volatile int m_nCurIntervalIdx = 0;
	
	/**
	 * Starts true so the first pass fetches at once, without waiting a full interval.
	 */
	private volatile boolean isFetchPending = true;
	
	private volatile boolean isQuit = false;
	
	public WeatherThread(Context context)
	{
		this.mContext = context;
		
		// Register preference
		SharedPreferences prefs = this.mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
		// The preference callback runs on the main thread, so the fields it sets are volatile.
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		// set interval time.
		m_nCurIntervalIdx = Utils.getIntSetting(context, PREF_FLAG_INTERVAL_IDX);
		m_nPrevIntervalIdx = m_nCurIntervalIdx;
		
		Utils.printDebug(null, "WeatherThread is created");
	}
	
	@Override
	public void run() 
	{
		while(true)
		{
			try
			{
				// An interrupt is caught and logged, and the loop goes on unless quit was called.
				Thread.sleep(Global.THREAD_SLEEP_TIME);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			if(isQuit == true)
				break;
			
			// Ticks count time in sleep steps. With the one hour interval, the fetch fires on tick
			// 61, at 61 minutes, because the test is strict.
			m_nElapsedTime += Global.THREAD_SLEEP_TIME;
			
			int nIntervalTime = Global.INTERVAL_ARRAY[m_nCurIntervalIdx];
			
			Utils.printDebug(null, "nIntervalTime = " + nIntervalTime + ", m_nElapsedTime = " + m_nElapsedTime);
			
			
			if(		(isFetchPending == true) || 
					((isFetchPending == false) && (m_nElapsedTime > nIntervalTime)))
			{
				Utils.printDebug(null, "Run thread...");
				
				// The icon URL is cleared first so an empty value afterwards means the request
				// stored nothing. The thread then stays in retry mode and tries again next minute.
				Utils.setStringSetting(mContext, PREF_FLAG_WEATHER_ICON_URL, "");
				
				// Check latitude and longitude round
				double lat = Utils.getFloatSetting(mContext, PREF_FLAG_LATITUDE);
				double lng = Utils.getFloatSetting(mContext, PREF_FLAG_LONGITUDE);
				
				if(	(Utils.getNetworkState(mContext) == true) &&
					(lat != Global.DEFAULT_FLOAT) &&
					(lng != Global.DEFAULT_FLOAT))
				{
					MyAPICommunicator.getInstance(mContext).GetWeatherInfo_Free(lat, lng);
					
					String strIconURL = Utils.getStringSetting(mContext, 
								Global.PREF_FLAG_WEATHER_ICON_URL);
					Utils.printDebug(null, String.format("Icon URL = [%s]", strIconURL));
					
					if(strIconURL.equals("") == false)
					{
						isFetchPending = false;
						m_nElapsedTime = 0;
					}
				}
				else
				{
					Utils.printDebug(null, "The location is not set yet, so can't get weather info...");
					// With no coordinates or network, the thread waits a full interval instead of
					// retrying every minute.
					isFetchPending = false;
					m_nElapsedTime = 0;
				}
			}
		}
	}
	
	/**
	 * Ends the loop at its next wake and stops listening to preferences.
	 */
	public void quit()
	{
		isQuit = true;
		mContext.getSharedPreferences("config", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		interrupt();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if(key.equals(PREF_FLAG_INTERVAL_IDX) == true)
		{
			m_nCurIntervalIdx = Utils.getIntSetting(mContext, PREF_FLAG_INTERVAL_IDX);
			if(m_nPrevIntervalIdx != m_nCurIntervalIdx)
			{
				m_nPrevIntervalIdx = m_nCurIntervalIdx;
				Utils.printDebug(null, "Update interval is changed");
				// Forces a fetch on the next minute tick, after which the new interval takes
				// effect.
				isFetchPending = true;
			}
		}
	}
}
