/*
 * Serializable record of one forecast day. It holds high and low temperatures as generic and
 * per-unit strings, forecast texts, a weekday and a drawable resource id. Several fields start
 * with placeholder text and icon values until they are filled in.
 */
package com.dorlera.skyweather.model;

import com.dorlera.skyweather.R;

import java.io.Serializable;

public class WeatherForecastDay implements Serializable {

    public String icon;

    public String precipitation;

    public String temphigh;

    public String templow;

    public String temphigh_f;

    public String templow_f;

    public String temphigh_c;

    public String templow_c;

    public int count = 24;

    public String fctext_c;

    public String fctext_f;

    public String today_forecast = "Mostly sunny";

    public String tonight_forecast = "Clear to partly cloudy";

    public String weekday = "Sunday";

    public int forecasticon = R.drawable.ds_partly_cloudy_day;
}
