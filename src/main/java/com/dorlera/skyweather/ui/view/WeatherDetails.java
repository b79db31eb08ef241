/*
 * Fills a details panel from a WeatherForecast: onFinishInflate looks up the child views once, and
 * setData, which needs those lookups, writes the icon, feels-like temperature, humidity,
 * visibility, UV and today/tonight rows. Which rows show depends on whether UV data exists and
 * whether the default locale, captured when the view is built, is US English. Its type code 3
 * matches the case WeatherViewFactory inflates it for.
 */
package com.dorlera.skyweather.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorlera.skyweather.R;
import com.dorlera.skyweather.model.WeatherForecast;
import com.dorlera.skyweather.model.WeatherForecastDay;
import com.dorlera.skyweather.share.util.Util;
import com.dorlera.skyweather.util.UIUtil;
import com.dorlera.skyweather.util.Utils;

import java.util.Locale;

public class WeatherDetails extends RelativeLayout implements IWeatherView {

    /**
     * Captured once at construction, so a later change of default locale is not seen by isUSAndEn.
     */
    private Locale mLocale = Locale.getDefault();

    private ImageView imgDetailIcon;

    WeatherTypefacedTextView txtFeelsLike;

    WeatherTypefacedTextView txtHumidity;

    WeatherTypefacedTextView txtVisibility;

    WeatherTypefacedTextView txtUVLabel;

    WeatherTypefacedTextView txtUV;

    WeatherTypefacedTextView txtUVDesc;

    WeatherTypefacedTextView txtTodayNight;

    private ImageView imgDotLine3;

    private ImageView imgDotLine4;

    public WeatherDetails(Context context) {
        super(context);
    }

    public WeatherDetails(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeatherDetails(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private boolean isUSAndEn() {
        return "us".equalsIgnoreCase(mLocale.getCountry()) && "en".equalsIgnoreCase(mLocale.getLanguage());
    }

    /**
     * Clearing goes through UIUtil.removeAllViews; the two redraw callbacks do nothing for this
     * view.
     */
    @Override
    public void onFreeView() {
        UIUtil.removeAllViews(this);
    }

    @Override
    public void onRedrawAnimation() {

    }

    @Override
    public void onRedrawNoAnimation() {

    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        imgDetailIcon = (ImageView) findViewById(R.id.details_icon);
        txtFeelsLike = (WeatherTypefacedTextView) findViewById(R.id.feelslike);
        txtHumidity = (WeatherTypefacedTextView) findViewById(R.id.humidity);

        txtVisibility = (WeatherTypefacedTextView) findViewById(R.id.visibility);
        imgDotLine3 = (ImageView) findViewById(R.id.dotline3);

        txtUVLabel = (WeatherTypefacedTextView) findViewById(R.id.uv_label);
        txtUV = (WeatherTypefacedTextView) findViewById(R.id.uv);
        txtUVDesc = (WeatherTypefacedTextView) findViewById(R.id.uv_desc);
        imgDotLine4 = (ImageView) findViewById(R.id.dotline4);

        txtTodayNight = (WeatherTypefacedTextView) findViewById(R.id.today_night);
    }

    /**
     * Accepts a container but stores nothing.
     */
    public void setContainer(IWeatherViewContainer container) {
    }

    @Override
    public void setData(WeatherForecast forecast) {
        // Null forecasts and forecasts that WeatherForecast.isRight rejects leave every field as
        // it was.
        if (forecast == null || !WeatherForecast.isRight(forecast)) {
            return;
        }

        imgDetailIcon.setImageResource(UIUtil.getCurrentIconRes(forecast.icon, forecast.isDay));

        // The Fahrenheit preference defaults to true, so feels-like is in Fahrenheit unless set to
        // false; only a degree sign follows, with no unit letter.
        boolean isFahrenheit = Utils.prefs().getBoolean("Fahrenheit", true);
        txtFeelsLike.setText(new StringBuilder(String.valueOf(isFahrenheit ? forecast.feelslike_f : forecast.feelslike_c))
                .append("\u00B0").toString());

        // humidity
        txtHumidity.setText(forecast.humidity);

        // visibility
        StringBuilder sb = new StringBuilder();
        sb.append(forecast.visibility);
        // When distance is -1000 only the raw visibility value is shown; otherwise the mile unit
        // text follows after a space.
        if (forecast.distance != -1000.0F) {
            sb.append(" ").append(forecast.weather_distance_unit_mile);
        }
        txtVisibility.setText(sb.toString());

        // UV
        if (!Util.isEmptyString(forecast.uv)) {
            txtUV.setText(forecast.uv);
            txtUVDesc.setText(forecast.uv_desc);
            // The row may have been hidden by an earlier forecast without UV.
            imgDotLine3.setVisibility(View.VISIBLE);
            txtUVLabel.setVisibility(View.VISIBLE);
            txtUV.setVisibility(View.VISIBLE);
            txtUVDesc.setVisibility(View.VISIBLE);
            imgDotLine4.setVisibility(View.VISIBLE);

        } else {
            // In US English a missing UV value shows a placeholder; in other locales the whole UV
            // row and its separator lines are hidden until a forecast with UV shows them again.
            if (isUSAndEn()) {
                txtUV.setText(R.string.weather_empty_field);
                txtUVDesc.setText("");
            } else {
                imgDotLine3.setVisibility(View.GONE);
                txtUVLabel.setVisibility(View.GONE);
                txtUV.setVisibility(View.GONE);
                txtUVDesc.setVisibility(View.GONE);
                imgDotLine4.setVisibility(View.GONE);
            }
        }

        // This block runs after the UV block, so its else branch hides imgDotLine4 even when UV
        // was just shown; outside US English, or with no forecast days, that line and the
        // today/tonight text always end hidden.
        if (isUSAndEn() && forecast.forecastday.size() > 0) {
            WeatherForecastDay forecastDay = forecast.forecastday.get(0);
            // The today/tonight text is built here but not used; the view shows
            // forecastDay.fctext_f instead.
            StringBuilder s = new StringBuilder();
            // Each of today and tonight is trimmed and formatted through a string resource only
            // when present.
            if (forecastDay.today_forecast != null) {
                Resources resources = getContext().getResources();
                s.append(resources.getString(R.string.today_forecast, forecastDay.today_forecast.trim())).append("\n\n");
            }
            if (forecastDay.tonight_forecast != null) {
                Resources resources = getContext().getResources();
                s.append(resources.getString(R.string.tonight_forecast,
                        forecastDay.tonight_forecast.trim()));
            }
            // The fctext_f field is shown whatever the Fahrenheit preference read above says.
            txtTodayNight.setText(forecastDay.fctext_f);
            txtTodayNight.setVisibility(View.VISIBLE);
        } else {
            imgDotLine4.setVisibility(View.GONE);
            txtTodayNight.setVisibility(View.GONE);
        }
    }
}
