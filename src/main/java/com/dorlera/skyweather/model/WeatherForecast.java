/*
 * Serializable snapshot of current conditions for one location, together with lists of daily and
 * hourly forecasts. The static checks isRight and isWithin3Hours decide whether a stored snapshot
 * can be reused. A snapshot qualifies only with a non-negative id, a non-empty key and name, a
 * createtime less than three hours old, and isFresh set. getWeatherDescription turns
 * conditionIndex into text from the app's resources.
 */
package com.dorlera.skyweather.model;

import android.content.Context;

import com.dorlera.skyweather.R;
import com.dorlera.skyweather.share.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WeatherForecast implements Serializable {

    public int main_icon;

    public int details_icon;

    public int ic_moonphase;

    public String weather_setting_unit_speed_mph;

    public String weather_setting_unit_pressure_in = "hr";

    public String weather_distance_unit_mile = "mi";

    public String sunrise = "";

    public String strSunSetTime = "";

    public String setting_unit_fahrenheit;

    public String feelsLike;

    public String temperature;

    public String weather;

    public String icon;

    public String humidity;

    public String hygrometer;

    public String mph;

    public String windUnit;

    public String pressure;

    public float distance;

    public String winddirection;

    public String visibility;

    public String visibilityUnit;

    public float windspeed;

    public String uv;

    public String uv_desc;

    public String moonstate;

    public float fBarometer;

    public BarometricTrend barometric;

    public boolean isDay;

    public String temp_f;

    public String temp_c;

    public String feelslike_c;

    public String feelslike_f;

    public Double map1;

    public Double map2;

    public String local_tz_offset;

    public String local_tz_short;

    public String local_tz_long;

    public long local_epoch;

    /**
     * Milliseconds compared against System.currentTimeMillis() in isWithin3Hours.
     */
    public long createtime;

    public boolean isFresh;

    public int conditionIndex;

    public List<WeatherForecastDay> forecastday;

    public List<WeatherForecastHourly> forecasthourly;

    public DayNight daynight;

    /**
     * id, key and name are the fields isRight requires: a negative id or an empty key or name
     * makes the forecast invalid.
     */
    public int id;

    public String key;
    
    public String name;

    public String strStartTime;

    public String strEndTime;

    public static boolean isRight(WeatherForecast forecast) {

        if (forecast == null) {
            return false;
        }
        if (forecast.id < 0) {
            return false;
        }

        if (Util.isEmptyString(forecast.key)) {
            return false;
        }

        if (Util.isEmptyString(forecast.name)) {
            return false;
        }
        return true;

    }

    /**
     * For example, a valid, fresh forecast created 2 hours ago gives a difference of 7,200,000 ms,
     * which is under the limit, so the method returns true. At 3 hours or more, or with isFresh
     * false, it returns false.
     */
    public static boolean isWithin3Hours(WeatherForecast forecast) {
        
        if (forecast == null) {
            return false;
        }

        // three hours in milliseconds
        boolean isWithin3Hours = System.currentTimeMillis() - forecast.createtime < 10800000L;
        
        if (isRight(forecast) && isWithin3Hours && forecast.isFresh) {
            return true;
        }

        return false;
    }

	/**
	 * Both forecast lists start empty rather than null, so callers can add to them or iterate them
	 * without a null check.
	 */
	public WeatherForecast() {
        forecastday = new ArrayList<WeatherForecastDay>();
        forecasthourly = new ArrayList<WeatherForecastHourly>();
    }
	
    /**
     * conditionIndex 3200 returns the not-available string. Any other value indexes
     * R.array.weather_condition directly, so it must lie within that array's bounds or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public String getWeatherDescription(Context context) {
        if (this.conditionIndex == 3200) {
            return context.getResources().getString(R.string.weather_not_available);
        } else {
            return context.getResources().getStringArray(R.array.weather_condition)[conditionIndex];
        }
    }

    /**
     * Barometric pressure tendency; each constant carries its own description string.
     */
    public static enum BarometricTrend {

        FALLING("BarometricTrendFalling"), STEADY("BarometricTrendSteady"), RISING("BarometricTrendRising"), UNKNOWN(
                "BarometricTrendUnknown");

        private String description;

        private BarometricTrend(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }
}
