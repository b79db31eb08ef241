/*
 * Contract for one weather panel: it receives forecast data, reports a type code, and handles
 * redraw and release calls.
 */
package com.dorlera.skyweather.ui.view;

import com.dorlera.skyweather.model.WeatherForecast;

public interface IWeatherView {
    public void setData(WeatherForecast weatherForecast);

    public int getType();

    public void onRedrawAnimation();

    public void onRedrawNoAnimation();

    public void onFreeView();
}
