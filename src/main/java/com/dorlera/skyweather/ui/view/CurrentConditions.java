/*
 * Custom RelativeLayout that shows the current weather: temperature, condition text and icon, plus
 * the first forecast day's high and low. Child views are looked up once in onFinishInflate, so
 * setData and setOwnerText only work after inflation from a layout containing those ids. The high
 * and low marker icons start hidden, and setData shows each one only when its temperature text is
 * non-empty. The unit comes from the boolean "Fahrenheit" preference, which defaults to
 * Fahrenheit.
 */
package com.dorlera.skyweather.ui.view;

import android.content.Context;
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

public class CurrentConditions extends RelativeLayout implements IWeatherView {

	WeatherTypefacedTextView txtTemperature;
	ImageView imgDegreeIcon;
	WeatherTypefacedTextView txtTempHigh;
	WeatherTypefacedTextView txtTempLow;
	WeatherTypefacedTextView txtWeatherDesc;
	ImageView imgMainIcon;
	ImageView imgFlickrIcon;
	WeatherTypefacedTextView txtCopyRight;
	ImageView imgCopyRightIcon;
	Context mContext;

	public CurrentConditions(Context context) {
		super(context);
		mContext = context;

	}

	public CurrentConditions(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public CurrentConditions(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;

	}

	@Override
	public void onRedrawAnimation() {
	}

	@Override
	public void onFreeView() {
		UIUtil.removeAllViews(this);
	}

	@Override
	public void onRedrawNoAnimation() {
	}

	@Override
	public int getType() {
		// Type code reported through IWeatherView; Forecast returns 2 for its own view.
		return 1;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		txtTemperature = (WeatherTypefacedTextView) findViewById(R.id.temperature);
		imgDegreeIcon = (ImageView) findViewById(R.id.degree_icon);
		txtTempHigh = (WeatherTypefacedTextView) findViewById(R.id.temp_high);
		txtTempLow = (WeatherTypefacedTextView) findViewById(R.id.temp_low);
		txtWeatherDesc = (WeatherTypefacedTextView) findViewById(R.id.weather_description);
		imgMainIcon = (ImageView) findViewById(R.id.main_icon);
		imgFlickrIcon = (ImageView) findViewById(R.id.flickr_icon);
		txtCopyRight = (WeatherTypefacedTextView) findViewById(R.id.copyright);
		imgCopyRightIcon = (ImageView) findViewById(R.id.copyright_icon);
		View tempHighIcon = findViewById(R.id.temp_high_icon);
		// Kept hidden until setData has a non-empty high or low, so no marker appears beside an
		// empty label.
		tempHighIcon.setVisibility(View.GONE);
		View tempLowIcon = findViewById(R.id.temp_low_icon);
		tempLowIcon.setVisibility(View.GONE);
	}

	/**
	 * 根据天气预报或者解析的xml对象数据绑定UI
	 */
	@Override
	public void setData(WeatherForecast forecast) {
		// An invalid forecast leaves whatever the view showed before untouched.
		if (!WeatherForecast.isRight(forecast))
			return;

		boolean isFahrenheit = Utils.prefs().getBoolean("Fahrenheit", true);
		imgMainIcon.setImageResource(UIUtil.getCurrentIconRes(forecast.icon,
				forecast.isDay));
		txtWeatherDesc.setText(forecast.weather);
		txtTemperature.setText(isFahrenheit ? forecast.temp_f : forecast.temp_c);
		// The degree icon follows the Fahrenheit string even in Celsius mode. An empty temp_f
		// hides it with INVISIBLE, which still keeps its layout space.
		if (Util.isEmptyString(forecast.temp_f)) {
			imgDegreeIcon.setVisibility(View.INVISIBLE);
		} else {
			imgDegreeIcon.setVisibility(View.VISIBLE);
		}

		if (!Util.isEmptyList(forecast.forecastday)) {
			// Only the first daily entry supplies the high and low; for example, a Celsius high of
			// "21" is shown as "21°".
			WeatherForecastDay forecastDaily = forecast.forecastday.get(0);

			String temphigh = null;
			if (isFahrenheit) {
				temphigh = forecastDaily.temphigh_f;
			} else {
				temphigh = forecastDaily.temphigh_c;
			}

			if (txtTempHigh != null && temphigh != null
					&& temphigh.length() > 0) {
				View tempHighIcon = findViewById(R.id.temp_high_icon);
				tempHighIcon.setVisibility(View.VISIBLE);
				txtTempHigh.setText(temphigh + "°");
			}

			String templow = null;
			if (isFahrenheit) {
				templow = forecastDaily.templow_f;
			} else {
				templow = forecastDaily.templow_c;
			}

			if (txtTempLow != null && templow != null && templow.length() > 0) {
				View tempLowIcon = findViewById(R.id.temp_low_icon);
				tempLowIcon.setVisibility(View.VISIBLE);
				txtTempLow.setText(templow + "°");
			}
		}
	}

	public void setOwnerText(String name) {
		txtCopyRight.setText(name);
	}
}
