/*
 * Fetches the current weather for a latitude and longitude from one of two web APIs and saves the
 * parsed values into app settings for other code to read. Both public methods build a GET-style
 * query URL, send it as an HTTP POST through the shared post helper, parse the JSON reply and
 * write the same set of setting keys. The class is a process-wide singleton that keeps the Context
 * it was first created with. Nothing is returned to callers, so results are seen only through the
 * stored settings and debug output.
 */
package com.dorlera.skyweather.communicators;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dorlera.skyweather.global.Global;
import com.dorlera.skyweather.util.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * The lint suppression covers the SimpleDateFormat built without an explicit Locale in
 * GetWeatherInfo_Free.
 */
@SuppressLint("SimpleDateFormat")
public class MyAPICommunicator {
	/**
	 * Created lazily by getInstance and kept for the life of the process, so every caller shares
	 * the one instance.
	 */
	private static MyAPICommunicator _instance = null;
	/**
	 * Used only for the settings reads and writes. It is the Context from the first getInstance
	 * call.
	 */
	private Context mContext = null;
	
	private MyAPICommunicator(Context context){
		mContext = context;
	}//MyAPICommunicator

	/**
	 * The first call's context is stored and the arguments of later calls are ignored. The null
	 * check is not synchronized.
	 */
	public static MyAPICommunicator getInstance(Context context){
		if (_instance == null){
			_instance = new MyAPICommunicator(context);
		}//if
	
		return _instance;
	}//getInstance
	
	/**
	 * Sends a POST with no body to the full URL and returns the whole reply decoded as text.
	 * Connection or read errors are logged and yield an empty string rather than an exception.
	 */
	private String post(String url){
		String result = "";

		InputStream isr = null;
		// A fresh client is made per call and its connection manager is shut down in the finally
		// block, so no connection outlives the call.
		HttpClient httpclient = new DefaultHttpClient();
		//http post
		try {
			HttpPost httppost = new HttpPost(url);
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			// If execute throws, isr stays null; the reading block below then fails at once, its
			// error is logged, and result remains "".
			isr = entity.getContent();
		} catch (Exception e) {
			Utils.printDebug(null, "Error in http connection "+e.toString());
		}//catch
		//convert response to string
		try {
			// ISO-8859-1 maps each byte to exactly one char, so decoding never fails, though
			// multi-byte UTF-8 text comes out as several chars. The 8 is the reader's buffer size
			// in chars.
			BufferedReader reader = new BufferedReader(new InputStreamReader(isr,"iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				// readLine strips line ends, so a newline is put back. The JSON parser treats the
				// trailing newline as whitespace.
				sb.append(line + "\n");
			}//while
			result = sb.toString();
		} catch (Exception e) {
			Utils.printDebug(null, "Error converting result "+e.toString());
		} finally {
			// the stream and the client's connections are released on every path
			try {
				isr.close();
			} catch (Exception e) {
			}//catch
			httpclient.getConnectionManager().shutdown();
		}//finally
		return result;
	}//post
	
	/**
	 * Queries the premium endpoint, which adds tp=24 and showlocaltime=yes so the reply carries a
	 * time zone block with the location's local time and astronomy data.
	 */
	public void GetWeatherInfo_Premium(double lat, double lng){
		// URLEncoder turns the coordinate pair into one query value, e.g. 40.5 and -3.2 give
		// "40.5, -3.2" and then "40.5%2C+-3.2". The key is appended last, so it can be cut off for
		// logging.
		String strUrl = Global.WEATHER_PREMIUM_API_URL+"?format=json&num_of_days=1&tp=24&showlocaltime=yes&q="+
						URLEncoder.encode(lat+", "+lng)+
						"&key="+Global.WEATHER_PREMIUM_API_KEY;
		// the API key is kept out of the log
		Utils.printDebug(null, "url = ["+strUrl.substring(0, strUrl.indexOf("&key="))+"]");
		
		String strRepJson = "";
		try{
			// post blocks until the whole reply is read. An empty reply makes the JSONObject
			// constructor throw, which the catch at the end absorbs.
			strRepJson = post(strUrl);
			if(strRepJson!=null){
				JSONObject repJson = new JSONObject(strRepJson);
				// Every array read below takes only element 0, and any missing key or empty array
				// throws a JSONException before a single setting is written.
				JSONObject dataObj = repJson.getJSONObject(Global.KEY_DATA);

					// current condition
					JSONObject conditionObj = dataObj.getJSONArray(Global.KEY_CURRENT_CONDITION).getJSONObject(0);

					int nCurTemp_C = conditionObj.getInt(Global.KEY_TEMP_C);
					int nCurTemp_F = conditionObj.getInt(Global.KEY_TEMP_F);

					int nWeatherCode = conditionObj.getInt(Global.KEY_WEATHER_CODE);

					int nWindSpeed_KPH = conditionObj.getInt(Global.KEY_WIND_SPEED_KMPH);
					int nWindSpeed_MPH = conditionObj.getInt(Global.KEY_WIND_SPEED_MILES);

					JSONObject weatherDescObj = conditionObj.getJSONArray(Global.KEY_WEATHER_DESC).getJSONObject(0);
					String strWeatherDesc = weatherDescObj.getString(Global.KEY_VALUE);

					JSONObject weatherIconObj = conditionObj.getJSONArray(Global.KEY_WEATHER_ICON_URL).getJSONObject(0);
					String strWeatherIconURL = weatherIconObj.getString(Global.KEY_VALUE);

					// Local time comes from the server's time zone data, not from the device
					// clock.
					JSONObject timeObj = dataObj.getJSONArray(Global.KEY_TIME_ZONE).getJSONObject(0);
					String strLocalTime = timeObj.getString(Global.KEY_LOCAL_TIME);

					// weather
					JSONObject weatherObj = dataObj.getJSONArray(Global.KEY_WEATHER).getJSONObject(0);

					// astronomy
					JSONObject astronomyObj = weatherObj.getJSONArray(Global.KEY_ASTRONOMY).getJSONObject(0);

					int nMaxTemp_C = weatherObj.getInt(Global.KEY_MAX_TEMP_C);
					int nMaxTemp_F = weatherObj.getInt(Global.KEY_MAX_TEMP_F);

					int nMinTemp_C = weatherObj.getInt(Global.KEY_MIN_TEMP_C);
					int nMinTemp_F = weatherObj.getInt(Global.KEY_MIN_TEMP_F);

					String strSunRiseTime = astronomyObj.getString(Global.KEY_SUNRISE);
					String strSunSetTime = astronomyObj.getString(Global.KEY_SUNSET);

					Utils.printDebug(null, "nCurTemp_C = "+nCurTemp_C);
					Utils.printDebug(null, "nCurTemp_F = "+nCurTemp_F);

					Utils.printDebug(null, "nWeatherCode = "+nWeatherCode);
					Utils.printDebug(null, "strWeatherDesc = "+strWeatherDesc);
					Utils.printDebug(null, "strWeatherIconURL = "+strWeatherIconURL);

					Utils.printDebug(null, "nWindSpeed_KPH = " + nWindSpeed_KPH);
					Utils.printDebug(null, "nWindSpeed_MPH = " + nWindSpeed_MPH);

					Utils.printDebug(null, "strLocalTime = " + strLocalTime);

					Utils.printDebug(null, "nMaxTemp_C = " + nMaxTemp_C);
					Utils.printDebug(null, "nMaxTemp_F = " + nMaxTemp_F);

					Utils.printDebug(null, "nMinTemp_C = " + nMinTemp_C);
					Utils.printDebug(null, "nMinTemp_F = " + nMinTemp_F);

					Utils.printDebug(null, "strSunRiseTime = "+strSunRiseTime);
					Utils.printDebug(null, "strSunSetTime = "+strSunSetTime);

				// Every value was parsed before this point, so a bad reply leaves all earlier
				// settings unchanged instead of half-updated.
				Utils.setStringSetting(mContext, Global.PREF_FLAG_LAST_UPDATED, strLocalTime);

				Utils.setIntSetting(mContext, Global.PREF_FLAG_WEATHER_CODE, nWeatherCode);
				Utils.setStringSetting(mContext, Global.PREF_FLAG_WEATHER_DESC, strWeatherDesc);

				// Both units are joined into one display string with a ring-above sign, e.g. 21
				// and 70 give "21˚C / 70˚F".
				Utils.setStringSetting(mContext, Global.PREF_FLAG_CUR_TEMP, nCurTemp_C+"\u02DAC / "+nCurTemp_F+"\u02DAF");
				Utils.setStringSetting(mContext, Global.PREF_FLAG_MIN_TEMP, nMinTemp_C+"\u02DAC / "+nMinTemp_F+"\u02DAF");
				Utils.setStringSetting(mContext, Global.PREF_FLAG_MAX_TEMP, nMaxTemp_C+"\u02DAC / "+nMaxTemp_F+"\u02DAF");
				Utils.setStringSetting(mContext, Global.PREF_FLAG_WIND_SPEED, nWindSpeed_KPH+"KPH / "+nWindSpeed_MPH+"MPH");

				Utils.setStringSetting(mContext, Global.PREF_FLAG_WEATHER_ICON_URL, strWeatherIconURL);

				Utils.setStringSetting(mContext, Global.PREF_FLAG_SUNRISE_TIME, strSunRiseTime);
				Utils.setStringSetting(mContext, Global.PREF_FLAG_SUNSET_TIME, strSunSetTime);
			}
		}catch(Exception e){
			// Network, parse and settings errors all end here with only a stack trace, and the
			// method returns normally.
			e.printStackTrace();
		}
	}//GetWeatherInfo_Premium
	
	/**
	 * Queries the free endpoint, which sends no time zone or astronomy data, so those values are
	 * made on the device. Unlike the premium path, this method also refreshes the stored scene
	 * name.
	 */
	public void GetWeatherInfo_Free(double lat, double lng){
		String strUrl = Global.WEATHER_FREE_API_URL+"?format=json&num_of_days=1&q="+
						URLEncoder.encode(lat+", "+lng)+
						"&key="+Global.WEATHER_FREE_API_KEY;
		// the API key is kept out of the log
		Utils.printDebug(null, "url = ["+strUrl.substring(0, strUrl.indexOf("&key="))+"]");
		
		String strRepJson = "";
		try{
			strRepJson = post(strUrl);
			if(strRepJson!=null){
				JSONObject repJson = new JSONObject(strRepJson);
				JSONObject dataObj = repJson.getJSONObject(Global.KEY_DATA);

					// current condition
					JSONObject conditionObj = dataObj.getJSONArray(Global.KEY_CURRENT_CONDITION).getJSONObject(0);

					int nCurTemp_C = conditionObj.getInt(Global.KEY_TEMP_C);
					int nCurTemp_F = conditionObj.getInt(Global.KEY_TEMP_F);

					int nWeatherCode = conditionObj.getInt(Global.KEY_WEATHER_CODE);

					int nWindSpeed_KPH = conditionObj.getInt(Global.KEY_WIND_SPEED_KMPH);
					int nWindSpeed_MPH = conditionObj.getInt(Global.KEY_WIND_SPEED_MILES);

					JSONObject weatherDescObj = conditionObj.getJSONArray(Global.KEY_WEATHER_DESC).getJSONObject(0);
					String strWeatherDesc = weatherDescObj.getString(Global.KEY_VALUE);

					JSONObject weatherIconObj = conditionObj.getJSONArray(Global.KEY_WEATHER_ICON_URL).getJSONObject(0);
					String strWeatherIconURL = weatherIconObj.getString(Global.KEY_VALUE);

					// weather
					JSONObject weatherObj = dataObj.getJSONArray(Global.KEY_WEATHER).getJSONObject(0);

					// The free reply names its daily extremes with different keys from the premium
					// one, hence the separate KEY_TEMP_MAX and KEY_TEMP_MIN constants.
					int nMaxTemp_C = weatherObj.getInt(Global.KEY_TEMP_MAX_C);
					int nMaxTemp_F = weatherObj.getInt(Global.KEY_TEMP_MAX_F);

					int nMinTemp_C = weatherObj.getInt(Global.KEY_TEMP_MIN_C);
					int nMinTemp_F = weatherObj.getInt(Global.KEY_TEMP_MIN_F);

					// The update time is the device clock in its default time zone, formatted as
					// year-month-day and 24-hour hour:minute.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					String strLocalTime = sdf.format(new Date());

					// These constant strings are stored as sunrise and sunset, so they read the
					// same for every location.
					String strSunRiseTime = "07:30 AM";
					String strSunSetTime = "06:30 PM";

					Utils.printDebug(null, "nCurTemp_C = "+nCurTemp_C);
					Utils.printDebug(null, "nCurTemp_F = "+nCurTemp_F);

					Utils.printDebug(null, "nWeatherCode = "+nWeatherCode);
					Utils.printDebug(null, "strWeatherDesc = "+strWeatherDesc);
					Utils.printDebug(null, "strWeatherIconURL = "+strWeatherIconURL);

					Utils.printDebug(null, "nWindSpeed_KPH = " + nWindSpeed_KPH);
					Utils.printDebug(null, "nWindSpeed_MPH = " + nWindSpeed_MPH);

					Utils.printDebug(null, "strLocalTime = " + strLocalTime);

					Utils.printDebug(null, "nMaxTemp_C = " + nMaxTemp_C);
					Utils.printDebug(null, "nMaxTemp_F = " + nMaxTemp_F);

					Utils.printDebug(null, "nMinTemp_C = " + nMinTemp_C);
					Utils.printDebug(null, "nMinTemp_F = " + nMinTemp_F);

					Utils.printDebug(null, "strSunRiseTime = "+strSunRiseTime);
					Utils.printDebug(null, "strSunSetTime = "+strSunSetTime);

				Utils.setStringSetting(mContext, Global.PREF_FLAG_LAST_UPDATED, strLocalTime);

				Utils.setIntSetting(mContext, Global.PREF_FLAG_WEATHER_CODE, nWeatherCode);
				Utils.setStringSetting(mContext, Global.PREF_FLAG_WEATHER_DESC, strWeatherDesc);

				Utils.setStringSetting(mContext, Global.PREF_FLAG_CUR_TEMP, nCurTemp_C+"\u02DAC / "+nCurTemp_F+"\u02DAF");
				Utils.setStringSetting(mContext, Global.PREF_FLAG_MIN_TEMP, nMinTemp_C+"\u02DAC / "+nMinTemp_F+"\u02DAF");
				Utils.setStringSetting(mContext, Global.PREF_FLAG_MAX_TEMP, nMaxTemp_C+"\u02DAC / "+nMaxTemp_F+"\u02DAF");
				Utils.setStringSetting(mContext, Global.PREF_FLAG_WIND_SPEED, nWindSpeed_KPH+"KPH / "+nWindSpeed_MPH+"MPH");

				Utils.setStringSetting(mContext, Global.PREF_FLAG_WEATHER_ICON_URL, strWeatherIconURL);

				Utils.setStringSetting(mContext,Global.PREF_FLAG_SUNRISE_TIME, strSunRiseTime);
				Utils.setStringSetting(mContext, Global.PREF_FLAG_SUNSET_TIME, strSunSetTime);

				// Only when the chosen scene index is the weather-driven one is the scene name
				// recomputed. This runs after the weather settings above are written.
				if(Utils.getIntSetting(mContext, Global.PREF_FLAG_CUR_SCENE_IDX)==Global.SCENE_BY_WEATHER_INFO)
					Utils.setStringSetting(mContext, Global.PREF_FLAG_CUR_SCENE_NAME, Utils.getCurSceneName(mContext, Global.SCENE_BY_WEATHER_INFO));
			}
		}catch(Exception e){
			// As in the premium method, every failure is only printed. A failure before the writes
			// leaves the old weather and scene settings in place.
			e.printStackTrace();
		}
	}//GetWeatherInfo_Free
}//MyAPICommunicator
