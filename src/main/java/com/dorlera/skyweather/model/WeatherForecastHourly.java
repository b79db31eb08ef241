/*
 * Serializable record of one forecast hour, with temperatures, time and precipitation held as
 * strings and an icon drawable resource id. curtime and icon start with placeholder values.
 */
package com.dorlera.skyweather.model;

import com.dorlera.skyweather.R;

import java.io.Serializable;

public class WeatherForecastHourly implements Serializable {

    public String temperature;

    public String time;

    public String temp_f;

    public String temp_c;

    public int count = 3;

    public String precipitation;

    public String curtime = "12:12";
    
    public String iconName;
    
    public int icon = R.drawable.ds_scatttered_thundershowers_day;
    
    
}
