/*
 * A wind and pressure panel that fills its inflated WindView from a WeatherForecast and forwards
 * redraw and free requests to it. setContainer must run before setData, which reads the
 * container's shown and barometer-animated flags. The listener that setContainer registers lets a
 * later page-shown event start the one-time barometer animation.
 */
package com.dorlera.skyweather.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.dorlera.skyweather.R;
import com.dorlera.skyweather.model.WeatherForecast;
import com.dorlera.skyweather.util.UIUtil;

public class WindPressure extends RelativeLayout implements IWeatherView {
    /**
     * Found in onFinishInflate; every method except onFreeView uses it without a null check.
     */
    private WindView mWindView;
    private IWeatherViewContainer mWeatherViewContainer;

    public WindPressure(Context context) {
        super(context);
    }

    public WindPressure(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    static void setWeatherViewContainer(WindPressure windPressure, IWeatherViewContainer container) {
        windPressure.setWeatherViewContainer(container);
    }

    /**
     * The container's barometer-animated mark makes the wind view's one-time invalidation happen
     * once per container and only when control animation is enabled.
     */
    private void setWeatherViewContainer(IWeatherViewContainer container) {
        if (getResources().getBoolean(R.bool.animate_controls) && container != null) {
            if (!container.isBarometerAnimated()) {
                container.setBarometerAnimated(true);
                this.mWindView.invalidateFlag();
            }
        }
    }

    /**
     * The null check covers a panel freed before inflation finished.
     */
    public void onFreeView() {
        if (this.mWindView != null) {
            this.mWindView.freeBmp();
        }
        UIUtil.removeAllViews(this);
    }

    public void onRedrawAnimation() {
        this.mWindView.invalidateAnimate();
    }

    public void onRedrawNoAnimation() {
        this.mWindView.invalidateNoAnimate();
    }

    public int getType() {
        return 5;
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        this.mWindView = ((WindView) findViewById(R.id.windView));
    }

    public void setContainer(IWeatherViewContainer container) {
        // The listener calls setWeatherViewContainer each time the location page is shown.
        container.setLocationPageShownListener(new WindLocationPageShownListener());

        this.mWeatherViewContainer = container;
    }

    public void setData(WeatherForecast data) {

        if (data == null) {
            return;
        }

        this.mWindView.setWindDirection(data.winddirection);
        // If setWindSpeed throws NumberFormatException, speed falls back to 0 and the direction
        // already set is cleared.
        try {
            this.mWindView.setWindSpeed(data.windspeed);
        } catch (NumberFormatException e) {
            this.mWindView.setWindSpeed(0.0f);
            this.mWindView.setWindDirection("");
        }

        this.mWindView.setWindSpeedUnit(data.weather_setting_unit_speed_mph);

        try {
            this.mWindView.setPressure(data.fBarometer);
        } catch (NumberFormatException e) {
            // A pressure that fails to parse is passed on as -1.
            this.mWindView.setPressure(-1.0f);
        }

        this.mWindView.setPressureUnit(data.weather_setting_unit_pressure_in);

        // Passes false while the page is shown and the flag is clear, then tries to set the flag;
        // with animate_controls off the flag is never set here, so every such call passes false.
        if ((this.mWeatherViewContainer.isCurShowFlag()) && (!this.mWeatherViewContainer.isBarometerAnimated())) {
            this.mWindView.setupBarometric(data.barometric, false);
            setWeatherViewContainer(this.mWeatherViewContainer);
        } else {
            this.mWindView.setupBarometric(data.barometric, true);
        }

    }

    private class WindLocationPageShownListener implements ILocationPageShownListener {
        public void onLocationPageShown(IWeatherViewContainer container) {
            WindPressure.setWeatherViewContainer(WindPressure.this, container);
        }
    }
}
