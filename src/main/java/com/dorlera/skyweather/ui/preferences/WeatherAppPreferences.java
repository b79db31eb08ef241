/*
 * Stores app and widget settings in the app's private SharedPreferences file, named by
 * Util.getPackageNameAppID(). Per-widget settings are not read or written here; getPreferName only
 * builds their key by putting the widget id in front of a suffix picked by a numeric property
 * code. The ten-day flag and the section order are global keys that are read and written directly
 * in the shared file. commit() makes writes synchronous. All members are static, and the private
 * constructor prevents instances.
 */
package com.dorlera.skyweather.ui.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseIntArray;

import com.dorlera.skyweather.share.util.Util;

/**
 *
 * 保存应用程序相关配置信息
 */
public class WeatherAppPreferences {
	/**
	 * The suffixes below are appended to a widget id by getPreferName; changing a suffix means
	 * values saved under the old key are no longer found.
	 */
	private static final String ARGBPROPERTY = "_color";
	private static final String TEXTCOLORPROPERTY = "_text_color";
	private static final String CITYNAMEPROPERTY = "_cityname";
	private static final String AUTOROTATEPROPERTY = "_auto_rotate";
	private static final String DEFAULTLOCATION = "_default_location_key";
	private static final String CURRENTUVPROPERTY = "_cuh";
	private static final String CURRENTUMPROPERTY = "_cum";
	private static final String CURRENTTHPROPERTY = "_cth";
	private static final String CURRENTTMPROPERTY = "_ctm";
	private static final String DEVTPROPERTY = "_devt";
	private static final String ICONPROPERTY = "_icn";
	private static final String KEY = "key";
	private static final String ANIMPROPERTY = "_anim";
	private static final String ZEROPROPERTY = "_zero";
	private static final String MINMAXPROPERTY = "_minmax";
	private static final String BACKGROUNDPHOTO = "_bg_photo";
	private static final String BORDERPROPERTY = "_brder";
	public static final String WIDGETSETTINGS = "WIDGET_SETTINGS";
	private static final String TEN_DAY = "ten_day_forecast";
	private static final String WEATHER_DETAILS_POSITION = "weather_details_position";
	private static final String WIND_PRESSURE_POSITION = "wind_pressure_position";
	private static final String PRECIPITATION_POSITION = "precipitation_position";
	private static final String SUN_MOON_POSITION = "sun_moon_position";

	public static String getWidgetSetting() {
		return WIDGETSETTINGS;
	}

	// 根据给定参数返回指定的属性字符串用以存取偏好信息
	public static String getPreferName(int propertyCode, int appWidgetId) {
		String preferName = null;
		switch (propertyCode) {
			case 0:
				preferName = appWidgetId + KEY;
				break;
			case 1:
				preferName = appWidgetId + ANIMPROPERTY;
				break;
			case 2:
				preferName = appWidgetId + BACKGROUNDPHOTO;
				break;
			case 3:
				preferName = appWidgetId + MINMAXPROPERTY;
				break;
			case 4:
				preferName = appWidgetId + ZEROPROPERTY;
				break;
			case 5:
				preferName = appWidgetId + DEVTPROPERTY;
				break;
			case 6:
				preferName = appWidgetId + CURRENTTHPROPERTY;
				break;
			case 7:
				preferName = appWidgetId + CURRENTUVPROPERTY;
				break;
			case 8:
				preferName = appWidgetId + CURRENTTMPROPERTY;
				break;
			case 9:
				preferName = appWidgetId + CURRENTUMPROPERTY;
				break;
			case 10:
				preferName = appWidgetId + ICONPROPERTY;
				break;
			case 11:
				preferName = appWidgetId + AUTOROTATEPROPERTY;
				break;
			case 12:
				preferName = appWidgetId + DEFAULTLOCATION;
				break;
			case 13:
				preferName = appWidgetId + BORDERPROPERTY;
				break;
			case 14:
				preferName = appWidgetId + CITYNAMEPROPERTY;
				break;
			case 15:
				preferName = appWidgetId + TEXTCOLORPROPERTY;
				break;
			case 16:
				preferName = appWidgetId + ARGBPROPERTY;
				break;
		}
		return preferName;
	}

	public static void putTenDayForecast(Context context, boolean bTenDayflag) {
		SharedPreferences prefs = context
				.getApplicationContext()
				.getSharedPreferences(
						Util.getPackageNameAppID(),
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(TEN_DAY, bTenDayflag);
		// commit() writes synchronously and returns whether it succeeded; the result is ignored
		// here.
		editor.commit();
	}

	public static boolean getTenDayForecast(Context context) {
		SharedPreferences prefs = context
				.getApplicationContext()
				.getSharedPreferences(
						Util.getPackageNameAppID(),
						Context.MODE_PRIVATE);
		// Defaults to false, so the five-day display is used until a ten-day choice has been
		// stored.
		return prefs.getBoolean(TEN_DAY, false);
	}

	private WeatherAppPreferences() {
		super();
	}

	/**
	 * Builds a map from saved section position to section number, with defaults 2→3, 4→5, 5→6,
	 * 6→7.
	 */
	public static SparseIntArray getSectionOrder(Context context) {
		SparseIntArray order = new SparseIntArray();
		SharedPreferences prefs = context
				.getApplicationContext()
				.getSharedPreferences(
						Util.getPackageNameAppID(),
						Context.MODE_PRIVATE);
		// Each saved position becomes the key and the section number the value. If two saved
		// positions are equal, SparseIntArray.put replaces the earlier entry and that section
		// drops out of the map. With nothing saved the keys are 2, 4, 5 and 6, leaving positions
		// 0, 1 and 3 unmapped.
		int position = prefs.getInt(WEATHER_DETAILS_POSITION, 2);
		order.put(position, 3);
		position = prefs.getInt(WIND_PRESSURE_POSITION, 4);
		order.put(position, 5);
		position = prefs.getInt(PRECIPITATION_POSITION, 5);
		order.put(position, 6);
		position = prefs.getInt(SUN_MOON_POSITION, 6);
		order.put(position, 7);
		return order;
	}

}
