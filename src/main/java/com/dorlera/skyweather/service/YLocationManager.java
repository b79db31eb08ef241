/*
 * Keeps a list of saved places and their cached weather in a private preferences file, and fetches
 * new weather through a WeatherEngine. The "order" entry holds place keys joined by ";", each key
 * maps to a "lat,lon" string, and each key also has a "-cache" entry with JSON text and a
 * "-timestamp" entry with a long; a negative index or a null key selects the "GPS" entry instead.
 * Callers get the shared instance from getYLocationManager, which seeds defaults through initData
 * the first time. Weather readers check the timestamp first, where zero means nothing is cached,
 * and refreshes write the cache and then the timestamp. A separate "LocationCache" file holds the
 * last device position.
 */
package com.dorlera.skyweather.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.dorlera.skyweather.model.YLocation;
import com.dorlera.skyweather.share.logging.Log;
import com.dorlera.skyweather.share.util.Util;
import com.dorlera.skyweather.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.metawatch.manager.LocationFinder;
import org.metawatch.manager.Preferences;
import org.metawatch.manager.weather.WeatherData;
import org.metawatch.manager.weather.WeatherEngine;
import org.metawatch.manager.weather.WeatherEngineFactory;

public class YLocationManager {

	/**
	 * The one shared instance, created lazily by getYLocationManager and kept in this static field
	 * for the rest of the process.
	 */
	private static YLocationManager ylocationManager = null;
	private Context mContext = null;
	private LocationFinder finder;
	private WeatherEngine engine;
	private LocationManager locationManager = null;
	private static final String LOCATION_PREF = "locations";

	/**
	 * Initial capacity for getCountryList, which adds exactly two entries in every branch.
	 */
	private static final int COUNTED_WOEIDS = 2;

	/**
	 * Keeps the application context rather than the caller's, because the singleton outlives any
	 * single screen or component.
	 */
	private YLocationManager(Context context) {
		if (context == null)
			throw new IllegalArgumentException("The context can not be null.");
		mContext = context.getApplicationContext();
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		engine = WeatherEngineFactory.getEngine();
		finder = new LocationFinder(context);
	}

	/**
	 * Only the context passed on the first call is used; later calls return the existing instance
	 * whatever they pass. The field is assigned before initData runs, which matters because
	 * initData reads ylocationManager directly. Defaults are seeded only when "order" is absent,
	 * so a list the user has edited is not overwritten.
	 */
	public static YLocationManager getYLocationManager(Context context) {
		if (ylocationManager == null) {
			ylocationManager = new YLocationManager(context);
			if (!ylocationManager.getLocationPref().contains("order"))
				ylocationManager.initData();
		}

		return ylocationManager;
	}

	public SharedPreferences getLocationPref() {
		return mContext.getSharedPreferences(LOCATION_PREF, Context.MODE_PRIVATE);
	}

	/**
	 * Picks two default YLocations from the default locale's country code, compared
	 * case-insensitively; any country not matched falls through to the final branch.
	 */
	private static List getCountryList(Context context) {
		List countryWoeidList = null;
		String countryCode = Locale.getDefault().getCountry()
				.toUpperCase(Locale.getDefault());

		countryWoeidList = new ArrayList(COUNTED_WOEIDS);

		// Two default WOEIDs per country
		if (countryCode.equalsIgnoreCase(Locale.US.getCountry())) {
			countryWoeidList.add(new YLocation(2459115));
			countryWoeidList.add(new YLocation(2487956));
		} else if (countryCode.equalsIgnoreCase(Locale.UK.getCountry())) {
			countryWoeidList.add(new YLocation(44418));
			countryWoeidList.add(new YLocation(21125));
		} else if (countryCode.equalsIgnoreCase("BR")) {
			countryWoeidList.add(new YLocation(455827));
			countryWoeidList.add(new YLocation(455825));
		} else if (countryCode.equalsIgnoreCase(Locale.FRANCE.getCountry())) {
			countryWoeidList.add(new YLocation(615702));
			countryWoeidList.add(new YLocation(610264));
		} else if (countryCode.equalsIgnoreCase("ES")) {
			countryWoeidList.add(new YLocation(766273));
			countryWoeidList.add(new YLocation(753692));
		} else if (countryCode.equalsIgnoreCase("DE")) {
			countryWoeidList.add(new YLocation(638242));
			countryWoeidList.add(new YLocation(656958));
		} else if (countryCode.equalsIgnoreCase("MX")) {
			countryWoeidList.add(new YLocation(116545));
			countryWoeidList.add(new YLocation(124162));
		} else if (countryCode.equalsIgnoreCase("AR")) {
			countryWoeidList.add(new YLocation(468739));
			countryWoeidList.add(new YLocation(466861));
		} else if (countryCode.equalsIgnoreCase("AU")) {
			countryWoeidList.add(new YLocation(1105779));
			countryWoeidList.add(new YLocation(1103816));
		} else if (countryCode.equalsIgnoreCase(Locale.CANADA.getCountry())) {
			countryWoeidList.add(new YLocation(4118));
			countryWoeidList.add(new YLocation(9807));
		} else if (countryCode.equalsIgnoreCase("TR")) {
			countryWoeidList.add(new YLocation(2344116));
			countryWoeidList.add(new YLocation(2343732));
		} else {
			countryWoeidList.add(new YLocation(2459115));
			countryWoeidList.add(new YLocation(615702));
		}

		return countryWoeidList;
	}

	/**
	 * Returns two placeholder entries with ids 1 and 2 and numbers 0 and 1, the same whatever init
	 * is.
	 */
	public List getSampleList(boolean init) {
		List dataList = null;
		dataList = new ArrayList(5);
		YLocation ylocation = new YLocation();
		ylocation.setId(0x1);
		ylocation.setCity("city");
		ylocation.setState("state");
		ylocation.setCountry("country");
		ylocation.setFlag(false);
		ylocation.setNumber(0);
		dataList.add(ylocation);

		ylocation = new YLocation();
		ylocation.setId(0x2);
		ylocation.setCity("city");
		ylocation.setState("state");
		ylocation.setCountry("country");
		ylocation.setFlag(false);
		ylocation.setNumber(1);
		dataList.add(ylocation);

		return dataList;
	}

	/**
	 * "" + double stores the value in Double.toString form, which getLocation reads back with
	 * Double.parseDouble. The log line is written only when the commit succeeded.
	 */
	public void writeLocationCache(Location location) {

		SharedPreferences.Editor ed;

		ed = mContext.getSharedPreferences("LocationCache", Context.MODE_PRIVATE).edit();
		ed.putString("Latitude", "" + location.getLatitude());
		ed.putString("Longitude", "" + location.getLongitude());
		boolean result = ed.commit();
		if (Log.minLevel <= 2 && result)
			Log.verbose("YLocationManager", "Wrote location to cache - "
					+ "Latitude: " + location.getLatitude() + "  " + "Longitude: "
					+ location.getLongitude());

	}

	/**
	 * Asks for enabled providers that meet coarse accuracy without altitude, and returns true when
	 * at least one matches.
	 */
	public boolean hasProvider() {
		Criteria crit = new Criteria();
		crit.setAccuracy(Criteria.ACCURACY_COARSE);
		crit.setAltitudeRequired(false);
		List<String> names = locationManager.getProviders(crit, true);
		if (Log.minLevel <= 2)
			Log.verbose("YLocationManager", "NumProviders: " + names.size()
					+ " " + "Names: " + names.toString());

		return !names.isEmpty() ? true : false;
	}

	public boolean isGps() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public boolean isNetwork() {
		return locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public boolean isPassive() {
		return locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
	}

	/**
	 * A missing key reads as the sentinel default, and the location is built only when neither
	 * value equals it. For example, if only "Latitude" was stored, the longitude parses to the
	 * sentinel and null is returned.
	 */
	public Location getLocation() {
		double cachedLatitude, cachedLongitude;
		SharedPreferences settings = mContext.getSharedPreferences(
				"LocationCache", Context.MODE_PRIVATE);
		cachedLatitude = Double.parseDouble(settings.getString("Latitude",
				"-2147483648"));
		cachedLongitude = Double.parseDouble(settings.getString("Longitude",
				"-2147483648"));

		if (Log.minLevel <= 2)
			Log.verbose("YLocationManager", "Reading cached location: "
					+ "Latitude: " + cachedLatitude + "  " + "Longitude: "
					+ cachedLongitude);

		Location loc = null;
		if (cachedLatitude != -2147483648.0 && cachedLongitude != -2147483648.0) {
			loc = new Location("a");
			loc.setLatitude(cachedLatitude);
			loc.setLongitude(cachedLongitude);
		}
		return loc;
	}

	/**
	 * The engine fills a fresh WeatherData; callers check both the result and its data for null
	 * before caching.
	 */
	public WeatherData loadWeather(String lat, String lon) {
		return engine.update(mContext, new WeatherData(), lat, lon);
	}

	/**
	 * commit writes synchronously, so a following readWeatherCache sees the new text.
	 */
	public void writeWeatherCache(String woeid, JSONObject obj) {
		SharedPreferences prefs = getLocationPref();
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(woeid + "-cache", obj.toString());
		ed.commit();
	}

	public void writeWeatherTimestamp(String woeid, long updated) {
		SharedPreferences prefs = getLocationPref();
		SharedPreferences.Editor ed = prefs.edit();
		ed.putLong(woeid + "-timestamp", updated);
		ed.commit();
	}

	/**
	 * Returns null when no text is stored or when the text does not parse as JSON; a parse failure
	 * is logged, not thrown.
	 */
	public JSONObject readWeatherCache(String woeid) {
		JSONObject obj = null;
		SharedPreferences prefs = getLocationPref();
		String cached = prefs.getString(woeid + "-cache", null);

		if (cached != null) {
			try {
				obj = new JSONObject(cached);
			} catch (Exception e) {
				e.printStackTrace();
				android.util.Log.e("Weather", "Weather Cache Read Failed: " + e.toString());
			}
		}

		return obj;
	}

	/**
	 * A result of 0 means no timestamp was ever written, and every reader in this class treats
	 * only a value above 0 as a cached result.
	 */
	public long readWeatherTimestamp(String woeid) {
		SharedPreferences prefs = getLocationPref();
		return prefs.getLong(woeid + "-timestamp", 0L);
	}

	/**
	 * Writes app-wide defaults to Utils.prefs() first, then seeds two places in the location file.
	 * The order string ends with ";", and split drops the trailing empty element, so "New York
	 * City, New York;Paris, France;" yields exactly two keys.
	 */
	public void initData() {
		SharedPreferences prefs = Utils.prefs();
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("AutoUpdateLocation", true);
		ed.putBoolean("AutoUpdateWeather", true);
		ed.putBoolean("CurrentLocation", true);
		ed.putInt("AutoUpdateLocationInterval", 0);
		ed.putInt("AutoUpdateWeatherInterval", 0);
		ed.putBoolean("Fahrenheit", true);
		ed.putInt("theme", 0);
		ed.putBoolean("AnimationWeather", true);
		ed.putInt("CustomScene", 0);
		ed.putBoolean("StopAnimation", false);
		ed.putInt("StopAnimationInterval", 1);
		ed.putBoolean("Notification", false);
		ed.commit();

		SharedPreferences location = ylocationManager.getLocationPref();
		ed = location.edit();

		String[] keys = new String[2];

		keys[0] = "New York City, New York";
		String position0 = "40.750134,-73.997009";

		keys[1] = "Paris, France";
		String position1 = "48.866665,2.333333";
		String order = keys[0] + ";" + keys[1] + ";";
		ed.putString("order", order);

		ed.putString(keys[0], position0);
		ed.putString(keys[1], position1);

		ed.putString(keys[0] + "-cache", "");
		ed.putString(keys[1] + "-cache", "");
		ed.commit();
	}

	/**
	 * Reads the cache only and never fetches. An index past the end of the order list throws
	 * ArrayIndexOutOfBoundsException, and a key with no stored position falls back to "0,0".
	 */
	public WeatherData getLocationWeather(int location) {
		SharedPreferences pref = getLocationPref();
		String[] woeid = pref.getString("order", "").split(";");
		String city;
		if (location >= 0) {
			city = woeid[location];
		} else {
			city = "GPS";
		}
		String[] positions = pref.getString(city, "0,0").split(",");
		WeatherData data = new WeatherData();

		long updated = readWeatherTimestamp(city);

		if (updated > 0) {
			JSONObject obj = readWeatherCache(city);
			data.error = false;
			data.timeStamp = updated;
			data.data = obj;
		} else {
			data.error = true;
		}
		data.latitude = positions[0];
		data.longtitude = positions[1];
		return data;
	}

	/**
	 * Has three paths: forceupdate always fetches; otherwise a cache younger than the configured
	 * interval is returned; otherwise the method fetches only when autoupdate is set. A successful
	 * fetch is written back under the same key, and a failed or skipped fetch returns data marked
	 * as an error.
	 */
	public WeatherData getLocationWeather(String woeid, boolean autoupdate,
			boolean forceupdate) {
		SharedPreferences pref = getLocationPref();
		if (woeid == null) {
			woeid = "GPS";
		}
		String[] positions = pref.getString(woeid, "0,0").split(",");
		WeatherData data = new WeatherData();
		long updated = readWeatherTimestamp(woeid == null ? "GPS" : woeid);

		if (forceupdate) {
			data = loadWeather(positions[0], positions[1]);
			if (data != null && data.data != null) {
				writeWeatherCache(woeid, data.data);
				writeWeatherTimestamp(woeid, data.timeStamp);
			} else {
				if (data == null) data = new WeatherData();
				data.error = true;
			}
		} else if ((System.currentTimeMillis() - updated) < 60000 * Preferences.updateWeatherMinutes[0]) {
			JSONObject obj = readWeatherCache(woeid);
			data.error = false;
			data.timeStamp = updated;
			data.data = obj;
		} else {
			if (autoupdate) {
				data = loadWeather(positions[0], positions[1]);
			}
			// Without autoupdate, data is still the blank object from above, so it ends up marked
			// as an error.
			if (data != null && data.data != null && autoupdate) {
				writeWeatherCache(woeid, data.data);
				writeWeatherTimestamp(woeid, data.timeStamp);
			} else {
				if (data == null) data = new WeatherData();
				data.error = true;
			}
		}
		data.latitude = positions[0];
		data.longtitude = positions[1];
		return data;
	}

	/**
	 * Picks the key the same way as getLocationWeather(int) and replaces only the coordinates. The
	 * cached weather and timestamp for that key stay as they were.
	 */
	public void saveLocation(int item, String latitude, String longtitude) {

		SharedPreferences prefs = getLocationPref();
		String[] woeid = prefs.getString("order", "").split(";");
		String key;
		if (item >= 0) {
			key = woeid[item];
		} else {
			key = "GPS";
		}

		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(key, latitude + "," + longtitude); 
		ed.commit();

	}

	/**
	 * Writes the timestamp before the cache, and each write is a separate commit.
	 */
	public void saveWeather(int location, WeatherData data) {
		SharedPreferences pref = this.getLocationPref();
		String[] woeid = pref.getString("order", "").split(";");

		String city;
		if (location >= 0) {
			city = woeid[location];
		} else {
			city = "GPS";
		}

		writeWeatherTimestamp(city, data.timeStamp);
		writeWeatherCache(city, data.data);
	}

	public YLocation getYLocation(String key) {
		return getYLocation(key, false);
	}

	/**
	 * A cached result is used whenever a timestamp exists, even if forceToLoad is set; forceToLoad
	 * only matters when the key has never been cached. The key is stamped on the result in every
	 * path.
	 */
	public YLocation getYLocation(String key, boolean forceToLoad) {
		WeatherData data = null;
		SharedPreferences pref = getLocationPref();
		long updated = readWeatherTimestamp(key);
		YLocation ylocation;
		if (updated > 0) {
			JSONObject obj = readWeatherCache(key);
			data = new WeatherData();
			data.error = false;
			data.timeStamp = updated;
			data.data = obj;
			ylocation = Util.convertWeather(data);
		} else {
			String[] positions = pref.getString(key, "0,0").split(",");
			if (forceToLoad) {
				data = loadWeather(positions[0], positions[1]);
			}
			// Only a forced load that brings weather is used here; otherwise the stored
			// coordinates are parsed directly, which throws if they are not numeric.
			if (data != null && data.data != null) {
				writeWeatherCache(key, data.data);
				writeWeatherTimestamp(key, data.timeStamp);
				ylocation = Util.convertWeather(data);
			} else {
				ylocation = new YLocation();
				ylocation.setPosX(Double.parseDouble(positions[0]));
				ylocation.setPosY(Double.parseDouble(positions[1]));
			}

		}
		ylocation.setKey(key);
		return ylocation;
	}

	/**
	 * The GPS entry, if enabled, gets id 1 and number 0. count is incremented whether or not that
	 * entry is added, so saved places always start at number 1 and id 2; for example, an order
	 * list with two keys gives ids 2 and 3 and numbers 1 and 2.
	 */
	public List getDataListFromPref() {
		int count = 0;
		SharedPreferences prefs = Utils.prefs();
		SharedPreferences pref = this.getLocationPref();
		List dataList = new ArrayList();

		if (prefs.getBoolean("CurrentLocation", false)) {
			YLocation ylocation = Util
					.convertWeather(getLocationWeather(-1));
			ylocation.setId(0x1);
			ylocation.setFlag(false);
			ylocation.setNumber(count);
			dataList.add(ylocation);
		}

		count++;

		String order = pref.getString("order", "");
		// The length check matters because "".split(";") returns one empty string, which would be
		// looked up as a place key.
		if (order.length() > 0) {
			String[] woeids = order.split(";");

			for (String woeid : woeids) {
				YLocation ylocation = getYLocation(woeid);
				ylocation.setId(count + 1);
				ylocation.setFlag(false);
				ylocation.setNumber(count);
				count++;
				dataList.add(ylocation);
			}
		} else {
			return dataList;
		}

		return dataList;
	}
		
	/**
	 * Returns the list rebuilt from preferences on every call; nothing is kept between calls.
	 */
	public List getDataList() {
		return getDataListFromPref();
	}
}
