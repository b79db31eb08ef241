/*
 * Mirrors location events into preferences: each fix stores the device's longitude and latitude
 * under the MyLongitude and MyLatitude keys, and provider on/off events record which provider to
 * use.
 */
package com.dorlera.skyweather.listeners;

import static com.dorlera.skyweather.global.Global.PREF_FLAG_LOCATION_PROVIDER;
import static com.dorlera.skyweather.global.Global.PREF_FLAG_MY_LATITUDE;
import static com.dorlera.skyweather.global.Global.PREF_FLAG_MY_LONGITUDE;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.dorlera.skyweather.util.Utils;

public class GPSLocationListener implements LocationListener{
	private Context m_context = null;
	
	public GPSLocationListener(Context context)
	{
		m_context = context;
	}
	
	/**
	 * The double coordinates are narrowed to float for storage, which keeps about seven
	 * significant digits.
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Set longitude and latitude value to preference.
		Utils.setFloatSetting(m_context, PREF_FLAG_MY_LONGITUDE, (float)location.getLongitude());
		Utils.setFloatSetting(m_context, PREF_FLAG_MY_LATITUDE, (float)location.getLatitude());
	}

	/**
	 * The provider argument is ignored: any provider turning off stores the network provider, and
	 * any turning on stores GPS.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		// Set location provider.
		Utils.setStringSetting(m_context, PREF_FLAG_LOCATION_PROVIDER, LocationManager.NETWORK_PROVIDER);
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Set location provider.
		Utils.setStringSetting(m_context, PREF_FLAG_LOCATION_PROVIDER, LocationManager.GPS_PROVIDER);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
