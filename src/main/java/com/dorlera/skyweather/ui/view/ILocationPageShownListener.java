/*
 * Callback that receives the container whose location page has been shown.
 */
package com.dorlera.skyweather.ui.view;

public interface ILocationPageShownListener {

    void onLocationPageShown(IWeatherViewContainer view);
}
