// Stand-in for MetaWatch Manager's LocationFinder: the newest last-known fix among the enabled providers.
package org.metawatch.manager;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationFinder {
	private final LocationManager locationManager;

	public LocationFinder(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public Location getLastBestKnownLocation() {
		Location best = null;
		for (String provider : locationManager.getProviders(true)) {
			Location loc = locationManager.getLastKnownLocation(provider);
			if (loc != null && (best == null || loc.getTime() > best.getTime()))
				best = loc;
		}
		return best;
	}
}
