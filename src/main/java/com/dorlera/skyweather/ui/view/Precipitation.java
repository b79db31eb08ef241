/*
 * Shows the chance of precipitation for the next twelve hours as four items, each covering three
 * consecutive hourly entries of a forecast. setData takes the highest count in each group of
 * three, prints it as a percentage, picks one of eleven icons by its tens digit and sets a fixed
 * label for each item. onFinishInflate must have found the four items before setData runs. An item
 * whose hours are missing from the list is hidden.
 */
package com.dorlera.skyweather.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.dorlera.skyweather.R;
import com.dorlera.skyweather.model.WeatherForecast;
import com.dorlera.skyweather.model.WeatherForecastHourly;
import com.dorlera.skyweather.share.util.Util;
import com.dorlera.skyweather.util.UIUtil;

import java.util.List;

public class Precipitation extends RelativeLayout implements IWeatherView {

	/**
	 * Icons in steps of ten percent; a value v uses entry v / 10, so 0 to 9 use the first icon and
	 * 100 the last.
	 */
	private static int[] mRainIconIds = new int[] { 
		R.drawable.rain_ico_0,
		R.drawable.rain_ico_10, 
		R.drawable.rain_ico_20, 
		R.drawable.rain_ico_30, 
		R.drawable.rain_ico_40,
		R.drawable.rain_ico_50, 
		R.drawable.rain_ico_60, 
		R.drawable.rain_ico_70, 
		R.drawable.rain_ico_80, 
		R.drawable.rain_ico_90, 
		R.drawable.rain_ico_100

	};
	/**
	 * setData picks labels by a fixed index for each item: 4, 5, 0 and 1 for items one to four.
	 */
	private static int[] mRainChanceLabelIds = new int[] {
			R.string.rain_chance_label_0, R.string.rain_chance_label_1,
			R.string.rain_chance_label_2, R.string.rain_chance_label_3,
			R.string.rain_chance_label_4, R.string.rain_chance_label_5

	};
	private PrecipitationItem mPrecipitationItem1;
	private PrecipitationItem mPrecipitationItem2;
	private PrecipitationItem mPrecipitationItem3;
	private PrecipitationItem mPrecipitationItem4;

	public Precipitation(Context context) {
		super(context);
	}

	public Precipitation(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Precipitation(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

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

	/**
	 * Takes no action, so this view does not react to its page being shown.
	 */
	public void setContainer(IWeatherViewContainer container) {
	}

	@Override
	public int getType() {
		return 6;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The casts require precp1 to precp4 in the layout to be PrecipitationItem views; setData
		// uses these fields without a null check.
		mPrecipitationItem1 = (PrecipitationItem) findViewById(R.id.precp1);
		mPrecipitationItem2 = (PrecipitationItem) findViewById(R.id.precp2);
		mPrecipitationItem3 = (PrecipitationItem) findViewById(R.id.precp3);
		mPrecipitationItem4 = (PrecipitationItem) findViewById(R.id.precp4);
	}

	public void setData(WeatherForecast forecast) {
		int count;
		int splitNum = 12;
		if (forecast != null) {
			List<WeatherForecastHourly> hourlyList = forecast.forecasthourly;
			if (!Util.isEmptyList(hourlyList)) {
				// the four items together cover twelve hours, so this runs once
				for (count = 0; count < splitNum; count += 12) {
					// The item is shown only if all three of its hours are present; otherwise it
					// is hidden until a later list has them.
					if (count+2 < hourlyList.size()) {
						// Largest of hours 0, 1 and 2; counts 20, 45 and 30 give 45, shown as 45
						// percent with icon index 4.
						int dataMax1 = Math.max(hourlyList.get(count).count,
								hourlyList.get(count + 1).count);
						int dataMax2 = Math
								.max(hourlyList.get(count + 2).count, dataMax1);
						mPrecipitationItem1
								.setPrecipitationData(
										UIUtil.floatToString(getContext(),
												dataMax2),
										mRainIconIds[dataMax2 / 10],
										getResources().getString(
												mRainChanceLabelIds[4]));
					} else {
						// A hidden item is made visible again when a later call gives it data
						// through setPrecipitationData.
						mPrecipitationItem1.setVisibility(View.GONE);
					}

					// Needs entries 3 to 5, so the list must hold at least six.
					if ((count + 3) + 2 < hourlyList.size()) {
						int dataMax1 = Math.max(hourlyList.get(count + 3).count,
								hourlyList.get(count + 4).count);
						int dataMax2 = Math
								.max(hourlyList.get(count + 5).count, dataMax1);
						mPrecipitationItem2
								.setPrecipitationData(
										UIUtil.floatToString(getContext(),
												dataMax2),
										mRainIconIds[dataMax2 / 10],
										getResources().getString(
												mRainChanceLabelIds[5]));
					} else {
						mPrecipitationItem2.setVisibility(View.GONE);
					}
					// Needs entries 6 to 8, so the list must hold at least nine.
					if ((count + 6) + 2 < hourlyList.size()) {
						int dataMax1 = Math.max(hourlyList.get(count + 6).count,
								hourlyList.get(count + 7).count);
						int dataMax2 = Math
								.max(hourlyList.get(count + 8).count, dataMax1);
						mPrecipitationItem3
								.setPrecipitationData(
										UIUtil.floatToString(getContext(),
												dataMax2),
										mRainIconIds[dataMax2 / 10],
										getResources().getString(
												mRainChanceLabelIds[0]));
					} else {
						mPrecipitationItem3.setVisibility(View.GONE);
					}
					// The last item accepts a partial group: with eleven or more entries it uses
					// the max of entries 9 and 10, plus 11 when present; with exactly ten it uses
					// only entry 9; with fewer than ten it is hidden.
					if ((count + 9 + 1) < hourlyList.size()) {
						int dataMax1 = Math.max(hourlyList.get(count + 9).count,
								hourlyList.get(count + 10).count);
						int dataMax2;
						if ((count + 9 + 2) < hourlyList.size())
							dataMax2 = Math.max(
									hourlyList.get(count + 11).count, dataMax1);
						else
							dataMax2 = dataMax1;
						mPrecipitationItem4
								.setPrecipitationData(
										UIUtil.floatToString(getContext(),
												dataMax2),
										mRainIconIds[dataMax2 / 10],
										getResources().getString(
												mRainChanceLabelIds[1]));
					} else if (count + 9 < hourlyList.size()) {
						int countValue = hourlyList.get(count + 9).count;
						mPrecipitationItem4
								.setPrecipitationData(
										UIUtil.floatToString(getContext(),
												countValue),
										mRainIconIds[countValue / 10],
										getResources().getString(
												mRainChanceLabelIds[1]));
					} else {
						mPrecipitationItem4.setVisibility(View.GONE);
					}
				}
			}
		}

	}
}
