package com.dorlera.skyweather.ui.view;

import android.view.View;

/**
 * Holds the weather views and their show-state flags. The state listeners are notified with the
 * shown state through onStateChange.
 */
public interface IWeatherViewContainer {

    void setWeatherView(IWeatherView view);

    IWeatherView getViewByIndex(int index);

    void setStateChangeListener(
            IStateChangeListener stateChangeListener);

    void setStateChangeListenerOther(
            IStateChangeListener stateChangeListener);

    public interface IStateChangeListener {
        public void onStateChange(boolean show);
    }

    boolean isShowFlag();

    void setFlag3(boolean flag3);

    void setFlag2(boolean flag3);

    void setFlag1(boolean flag3);

    boolean isCurShowFlag();

    boolean getFlag3();

    boolean getFlag2();

    boolean getFlag1();

    void setLocationPageShownListener(
            ILocationPageShownListener mLocationPageShownListener);

    /**
     * getFloat's meaning is defined by implementations.
     */
    float getFloat();

    View.OnClickListener getOnClickListener();
}
