/*
 * Contract for a container that hosts weather views and reports them by index. It holds flags for
 * visibility, data changes and the barometer and sun animations, and forwards show and hide
 * changes to registered listeners and page-shown events to one listener.
 */
package com.dorlera.skyweather.ui.view;

import android.view.View;

public interface IWeatherViewContainer {

    void setWeatherView(IWeatherView view);

    IWeatherView getViewByIndex(int index);

    void setStateChangeListener(
            IStateChangeListener stateChangeListener);

    void removeStateChangeListener(
            IStateChangeListener stateChangeListener);

    /**
     * Notified with true or false when the container's shown state changes.
     */
    public interface IStateChangeListener {
        public void onStateChange(boolean show);
    }

    boolean isShowFlag();

    void setDataChanged(boolean changed);

    void setBarometerAnimated(boolean animated);

    void setSunAnimated(boolean animated);

    boolean isCurShowFlag();

    boolean isDataChanged();

    boolean isBarometerAnimated();

    boolean isSunAnimated();

    void setLocationPageShownListener(
            ILocationPageShownListener mLocationPageShownListener);

    /**
     * getBackgroundHeight's meaning is defined by implementations.
     */
    float getBackgroundHeight();

    View.OnClickListener getOnClickListener();
}
