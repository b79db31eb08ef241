/*
 * Returns the view for a weather page type, reusing one the container already holds or inflating
 * and filling a new one. Types 1 to 4 map to the current conditions, forecast, details and map
 * layouts, and any other type yields an empty View. New views are registered with the container
 * only on Honeycomb or later, and a null forecast returns null before any lookup.
 */
package com.dorlera.skyweather.ui.view;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlera.skyweather.R;
import com.dorlera.skyweather.model.WeatherForecast;

public final class WeatherViewFactory {
    public static View createView(int type, LayoutInflater inflater, ViewGroup container,
                                  WeatherForecast forecast, IWeatherViewContainer viewContainer) {
        if (forecast == null) {
            return null;
        }
        // A held view is returned as is, without setData being called with the new forecast.
        IWeatherView view = viewContainer.getViewByIndex(type);
        if (view != null && view instanceof View) {
            return (View) view;
        }
        View v = null;
        switch (type) {
            case 1:
                v = (CurrentConditions) inflater.inflate(R.layout.current_condition, container, false);
                if (v != null) {
                    ((CurrentConditions) v).setData(forecast);
                }
                break;

            case 3:
                v = (WeatherDetails) inflater.inflate(R.layout.weather_details, container, false);
                if (v != null) {
                    ((WeatherDetails) v).setData(forecast);
                }
                break;

            case 2:
                v = (Forecast) inflater.inflate(R.layout.forecast, container, false);
                if (v != null) {
                    ((Forecast) v).setData(forecast);
                }
                break;

            case 4:
                v = (MapView) inflater.inflate(R.layout.view_map, container, false);
                if (v != null) {
                    ((MapView) v).setContainer(viewContainer);
                    ((MapView) v).setData(forecast);
                }
                break;

            default:
                break;
        }

        // Below Honeycomb the new view is returned unregistered, so the next call for that type
        // inflates again.
        if (v != null && v instanceof View && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            viewContainer.setWeatherView((IWeatherView) v);
            return v;
        } else if (v == null) {
            v = new View(inflater.getContext());
        }

        return v;
    }
}
