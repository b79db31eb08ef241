/*
 * Static helpers shared across the app. They cover dp-to-pixel conversion with a cached density,
 * null-or-empty checks for common Android and collection types, and a check that the current
 * process is the app's own. They also copy bundled assets or a downloaded file into the app's
 * files directory, convert a weather JSON response into a YLocation with its forecast, and resolve
 * the theme directory from preferences. The only static field is the cached density. The copy
 * methods signal failure by returning an empty string rather than throwing.
 */
package com.dorlera.skyweather.share.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.dorlera.skyweather.model.WeatherForecast;
import com.dorlera.skyweather.model.WeatherForecastDay;
import com.dorlera.skyweather.model.WeatherForecastHourly;
import com.dorlera.skyweather.model.YLocation;
import com.dorlera.skyweather.share.apps.ApplicationBase;
import com.dorlera.skyweather.share.sidebar.SidebarMenuSection;
import com.dorlera.skyweather.util.ThemeManager;
import com.dorlera.skyweather.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.metawatch.manager.weather.WeatherData;

public final class Util {
	/**
	 * Screen density cache. The value -1 marks it as not yet read, since any real density is
	 * positive.
	 */
	private static double density = -1;

	/**
	 * Multiplies dp by the display density, which is read once from the application resources. For
	 * example, 16 dp at density 2.0 gives 32.0 pixels. The result is not rounded.
	 */
	public static double getRealValue(double dp) {
		if (density < 0) {
			density = ApplicationBase.getApplication()
					.getResources().getDisplayMetrics().density;
		}
		return density * dp;
	}
	
	public static String getPackageNameAppID() {
		return "PACKAGE_NAME_BASE";
	}
	
	/**
	 * Returns true only if some running process has this process's pid and a process name equal to
	 * the package name. A null or empty process list gives false.
	 */
	public static boolean isRunningApp(Context context) {
		Context appContext = context.getApplicationContext();
		long pid = android.os.Process.myPid();
		ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcs = activityManager.getRunningAppProcesses();
		if (!isEmptyList(appProcs)) {
			for (ActivityManager.RunningAppProcessInfo procInfo : appProcs) {
				if (procInfo.pid == pid && appContext.getPackageName().equals(procInfo.processName)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isEmptyCursor(Cursor cursor) {

		// Returns true for a non-null cursor that is still open, and false for a null or closed
		// one.
		return (cursor != null) && (!cursor.isClosed());
	}

	public static boolean isEmptyUri(Uri uri) {
		return (uri == null) || (uri.equals(Uri.EMPTY));
	}

	public static boolean isEmptyBundle(Bundle bundle) {
		return (bundle == null) || (bundle.size() == 0);
	}

	public static boolean isEmptySparseArray(SparseArray<?> array) {
		return (array == null) || (array.size() == 0);
	}

	public static boolean isEmptyList(List<?> list) {
		return (list == null) || (list.size() == 0);
	}

	public static boolean isEmptyMap(Map<?, ?> map) {
		return (map == null) || (map.size() == 0);
	}

	public static boolean isEmptyString(String string) {
		// Also treats the literal text null as empty, ignoring case and surrounding whitespace.
		// For example, "  NULL " trims to "NULL" and gives true, as do "" and "   ".
		return (string == null)
				|| (string.trim().length() == 0)
				|| (string.trim().equalsIgnoreCase("null"));
	}

	public static boolean hasSubsections(List<SidebarMenuSection> sections) {
		return false;
	}

	public static boolean isValidData(Object data) {
		return false;
	}

	/**
	 * Build the path in the app's files directory that the given asset
	 * directory is copied to.
	 * 
	 * @param srcPath
	 *            Asset directory, relative to the assets root
	 */
	public static String getCopyAssetPath(Context context, String srcPath) {
		// The source path is appended after a slash, so srcPath "themes" gives <filesDir>/themes.
		// An empty srcPath gives the files directory with a trailing slash, which copyGithub
		// builds on.
		String newPath = context.getFilesDir().getAbsolutePath() + "/"
				+ srcPath;
		return newPath;
	}

	/**
	 * Copies each file directly under the asset directory srcPath into the matching directory
	 * under the files dir, overwriting existing files, and returns that directory. Once any file
	 * fails to copy, the returned path is the empty string.
	 */
	public static String copyAssets(Context context, String srcPath) {
		AssetManager assetManager = context.getAssets();
		String[] files = null;
		String newPath = getCopyAssetPath(context, srcPath);

		try {
			files = assetManager.list(srcPath);
		} catch (IOException e) {
			Log.e("tag", "Failed to get asset file list.", e);
		}
		for (String filename : files) {
			try (InputStream in = assetManager.open(srcPath + "/" + filename)) {

				File outPathDir = new File(newPath);
				// mkdirs creates the target directory and its parents for the first file and has
				// no effect afterwards.
				outPathDir.mkdirs();
				File outFile = new File(newPath + "/" + filename);
				// Both streams are closed, also when the copy fails.
				try (OutputStream out = new FileOutputStream(outFile)) {
					copyFile(in, out);
					out.flush();
				}

			} catch (IOException e) {
				Log.e("tag", "Failed to copy asset file: " + filename, e);
				newPath = "";
			}
		}
		return newPath;
	}

	/**
	 * Download the file at the given url into the app's files directory,
	 * unless it was already downloaded.
	 * 
	 * @param filepath
	 *            Path of the file, relative to the app's files directory
	 */
	public static String copyGithub(String downloadurl, Context context,
			String filepath) {
		// Returns the files directory path with a trailing slash, not the file path, or the empty
		// string when the download fails. The download is skipped when the "themes" preferences
		// hold true under filepath. That flag is written only after the copy succeeds, so a failed
		// download is retried on the next call. Because the flag is keyed by filepath alone, a new
		// downloadurl for the same filepath is not fetched.
		String newPath;
		InputStream in = null;
		OutputStream out = null;
		SharedPreferences themes = context.getSharedPreferences("themes",
				Context.MODE_PRIVATE);
		newPath = getCopyAssetPath(context, "");

		// filepath is appended directly to the path that ends in a slash, so "skins/a.png" gives
		// <filesDir>/skins/a.png.
		File outFile = new File(newPath + filepath);

		if (!themes.getBoolean(filepath, false)) {
			try {
				URL url = new URL(downloadurl);
				in = url.openStream();
				Log.d("Weather", "Opened : " + downloadurl);
				// Creates any missing parent directories of the target, so nested filepaths can be
				// written.
				outFile.getParentFile().mkdirs();
				if (!outFile.exists()) {
					outFile.createNewFile();
				}
				out = new FileOutputStream(outFile);
				copyFile(in, out);
				SharedPreferences.Editor themesSettings = themes.edit();
				themesSettings.putBoolean(filepath, true);
				themesSettings.commit();
				Log.d("Weather", "Copied : " + outFile.getAbsolutePath());
			} catch (IOException e) {
				Log.e("Weather", "Failed : " + outFile.getAbsolutePath(), e);
				newPath = "";
			}
			// The streams are closed here on both success and failure. out is flushed before it is
			// closed, and errors while closing are ignored.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.flush();
					out.close();
				}
			} catch (Exception e) {
			}
		} else {
			Log.d("Weather", "Exists : " + outFile.getAbsolutePath());
		}
		return newPath;
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1 for end of stream, writing only the bytes
	 * actually read. Neither stream is closed, so the caller owns both.
	 */
	public static void copyFile(InputStream in, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[1024]; // Adjust if you want
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Builds a YLocation from the JSON held in data. It reads location fields from
	 * current_observation.display_location, then current conditions, optional sun and moon times,
	 * and up to 10 hourly and 10 daily entries. Any missing key or type error is caught and
	 * logged, and the partly filled YLocation is returned. In that case setForecast is not
	 * reached, so no forecast is attached.
	 */
	public static YLocation convertWeather(WeatherData data) {
		YLocation yLocation = new YLocation();
		try {
			JSONObject obj = data.data.getJSONObject("current_observation");
			JSONObject disploc = obj.getJSONObject("display_location");

			yLocation.setCity(disploc.getString("city"));
			yLocation.setState(disploc.getString("state_name"));
			yLocation.setCountry(disploc.getString("country"));

			// Latitude is stored in posX and longitude in posY.
			yLocation.setPosX(disploc.getDouble("latitude"));
			yLocation.setPosY(disploc.getDouble("longitude"));

			WeatherForecast forecast = new WeatherForecast();
			forecast.name = "b";
			forecast.key = "b";
			forecast.createtime = data.timeStamp;
			// The forecast is marked fresh when the fetch reported no error.
			forecast.isFresh = !data.error;
			forecast.local_epoch = obj.getLong("local_epoch");
			forecast.local_tz_short = obj.getString("local_tz_short");
			forecast.local_tz_long = obj.getString("local_tz_long");
			forecast.local_tz_offset = obj.getString("local_tz_offset");
			forecast.weather = obj.getString("weather");
			forecast.icon = obj.getString("icon");
			
			// Temperatures are rounded to whole degrees before being turned into strings, so 21.5
			// becomes "22" and -0.4 becomes "0".
			forecast.temp_f = Math.round(obj.getDouble("temp_f")) + "";
			forecast.temp_c = Math.round(obj.getDouble("temp_c")) + "";
			forecast.feelslike_f = obj.getString("feelslike_f");
			forecast.feelslike_c = obj.getString("feelslike_c");
			forecast.humidity = obj.getString("relative_humidity");
			forecast.visibility = obj.getString("visibility_mi");
			forecast.uv = obj.getString("UV");
			
			// Starts as day. It is cleared only when sun and moon data are both present and the
			// current time lies outside sunrise to sunset.
			forecast.isDay = true;
			// Both keys must be present. Sunrise, sunset, illumination, moon age and current time
			// are then all read from moon_phase and stored back into data, so the caller's
			// WeatherData is updated.
			if (data.data.has("moon_phase") && data.data.has("sun_phase")){
				obj = data.data.getJSONObject("moon_phase");
				
				obj = obj.getJSONObject("sunrise");
				data.sunriseH = obj.getInt("hour");
				data.sunriseM = obj.getInt("minute");
				
				obj = data.data.getJSONObject("moon_phase");
				obj = obj.getJSONObject("sunset");
				data.sunsetH = obj.getInt("hour");
				data.sunsetM = obj.getInt("minute");

				obj = data.data.getJSONObject("moon_phase");
				data.moonPercentIlluminated = obj.getInt("percentIlluminated");

				obj = data.data.getJSONObject("moon_phase");
				data.ageOfMoon = obj.getInt("ageOfMoon");

				obj = data.data.getJSONObject("moon_phase");
				obj = obj.getJSONObject("current_time");
				int currentH = obj.getInt("hour");
				int currentM = obj.getInt("minute");
				
				// The time is night when it falls before sunrise or after sunset, comparing hour
				// and then minute. With sunrise 6:30 and sunset 19:45, 6:15 and 19:50 are night,
				// while 6:30 and 19:45 count as day.
				if(	currentH < data.sunriseH ||
						(currentH == data.sunriseH && currentM < data.sunriseM) ||
						currentH > data.sunsetH || 
						(currentH == data.sunsetH && currentM > data.sunsetM)){
					forecast.isDay = false;
				}
				
			}
			
			if (data.data.has("hourly_forecast")){
				JSONArray array = data.data.getJSONArray("hourly_forecast");
				// Takes at most the first 10 entries. Each time label joins the hour and AM/PM
				// strings with a space, so "3" and "PM" give "3 PM".
				for(int i =0; i< array.length() && i < 10; i++){
					
					JSONObject entry = array.getJSONObject(i);
					
					JSONObject time = entry.getJSONObject("FCTTIME");
					
					WeatherForecastHourly wfh = new WeatherForecastHourly();
					wfh.time = time.getString("hour") + " " + time.getString("ampm");
					wfh.iconName = entry.getString("icon");
					wfh.temp_f = entry.getJSONObject("temp").getString("english");
					wfh.temp_c = entry.getJSONObject("temp").getString("metric");
					
					forecast.forecasthourly.add(wfh);
				}
			}
			
			if (data.data.has("forecast")){
				JSONArray array = data.data.getJSONObject("forecast").getJSONObject("simpleforecast").getJSONArray("forecastday");
				// Takes at most the first 10 days of simpleforecast.forecastday, with high and low
				// temperatures kept as the strings given.
				for(int i =0; i< array.length() && i < 10; i++){
					JSONObject entry = array.getJSONObject(i);
					WeatherForecastDay wfd = new WeatherForecastDay();
					wfd.weekday = entry.getJSONObject("date").getString("weekday");
					wfd.icon = entry.getString("icon");
					wfd.temphigh_f = entry.getJSONObject("high").getString("fahrenheit");
					wfd.temphigh_c = entry.getJSONObject("high").getString("celsius");
					wfd.templow_f = entry.getJSONObject("low").getString("fahrenheit");
					wfd.templow_c = entry.getJSONObject("low").getString("celsius");
					

					// The text for day i is read from txt_forecast.forecastday at the same index
					// i. If that array has no entry i, the exception ends the conversion at this
					// point.
					entry = data.data.getJSONObject("forecast").getJSONObject("txt_forecast").getJSONArray("forecastday").getJSONObject(i);
					wfd.fctext_f = entry.getString("fcttext");
					wfd.fctext_c = entry.getString("fcttext_metric");
					
					forecast.forecastday.add(wfd);
				}
			}
			
			
			yLocation.setForecast(forecast);

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Weather", "Convert Weather Failed : " + e.toString());
		}

		return yLocation;
	}
	
	public static String getThemeDir(Context context){
		// Reads the theme index stored under "theme" in the app preferences, using 0 when it is
		// unset, and maps it to a directory.
		int thememode = Utils.prefs().getInt("theme",0);
		return getThemeDir(thememode);
	}

	public static String getThemeDir(int thememode){
		// thememode indexes ThemeManager.dirs directly, so it must lie within that array's bounds
		// or an ArrayIndexOutOfBoundsException is thrown.
		return ThemeManager.dirs[thememode];
	}

}
