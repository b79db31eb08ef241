/*
 * LinearLayout that binds a WeatherForecast to an hourly horizontal list and up to ten
 * DailyForecastView rows, and switches between a five-day and a ten-day display. onFinishInflate
 * collects the day rows in R.id.day1 to day10 order and registers this view as the bottom bar's
 * click listener. setData then fills the rows, restores the saved ten-day flag and applies it.
 * Each switch, whether from setData or a click, updates the bar's highlight, shows or hides rows
 * from index 5 upward, and saves the flag through WeatherAppPreferences.
 */
package com.dorlera.skyweather.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.dorlera.skyweather.R;
import com.dorlera.skyweather.model.WeatherForecast;
import com.dorlera.skyweather.model.WeatherForecastHourly;
import com.dorlera.skyweather.share.util.Util;
import com.dorlera.skyweather.ui.preferences.WeatherAppPreferences;
import com.dorlera.skyweather.util.UIUtil;

import java.util.ArrayList;
import java.util.List;

public class Forecast extends LinearLayout implements
		View.OnClickListener, IWeatherView {

	private HorizontalListView mHorizontalListView;
	private HourlyListAdapter mHourlyListAdapter;
	private boolean bTenDayForecast = false;// 是否为10天天气预报
	/**
	 * Number of rows bound by the last setData. It stays 0 until daily data arrives, so the show
	 * methods then change no rows.
	 */
	private int mForecastDaySize = 0;
	private ForecastBottomView mForecastBottomView;
	private List<DailyForecastView> mListDailyForecastView = new ArrayList<>(10);

	private WeatherForecast mWeatherForecast;
	private static final int[] mDayIds = new int[] { R.id.day1, R.id.day2,
			R.id.day3, R.id.day4, R.id.day5, R.id.day6, R.id.day7, R.id.day8,
			R.id.day9, R.id.day10 };

	public Forecast(Context context) {
		super(context);
	}

	public Forecast(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public Forecast(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void showTenDayForecast() {
		// Gray mode in the bottom bar dims the five-day label and leaves the ten-day label white,
		// marking ten-day as the current choice.
		mForecastBottomView.invalidateGray();
		bTenDayForecast = true;
		// Rows 0 to 4 are not touched. Only rows 5 up to the bound count are shown, so with 7 days
		// rows 5 and 6 appear while rows 7 to 9 stay hidden by setData.
		for (int i = 5; i < mForecastDaySize; i++) {
			DailyForecastView dayView = mListDailyForecastView
					.get(i);
			if (dayView != null)
				dayView.setVisibility(View.VISIBLE);
		}

		WeatherAppPreferences.putTenDayForecast(getContext(),
				bTenDayForecast);

	}

	@Override
	public void onFreeView() {
		UIUtil.removeAllViews(mHorizontalListView);
		for (DailyForecastView dayView : mListDailyForecastView) {
			dayView.freeView();
		}

		UIUtil.removeAllViews(mForecastBottomView);
	}

	@Override
	public void onRedrawAnimation() {
	}

	@Override
	public void onRedrawNoAnimation() {
	}

	public void showFiveDayForecast() {
		mForecastBottomView.invalidateNoGray();
		bTenDayForecast = false;
		for (int i = 5; i < mForecastDaySize; i++) {
			DailyForecastView dayView = mListDailyForecastView
					.get(i);
			if (dayView != null)
				dayView.setVisibility(View.GONE);
		}

		WeatherAppPreferences.putTenDayForecast(getContext(),
				bTenDayForecast);
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public void onClick(View v) {
		if (v == mForecastBottomView) {
			if (!bTenDayForecast)
				showTenDayForecast();
			else
				showFiveDayForecast();
		}

	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		System.currentTimeMillis();
		mHorizontalListView = (HorizontalListView) findViewById(R.id.hourlyforecast);
		
		if (mListDailyForecastView == null)
			mListDailyForecastView = new ArrayList<DailyForecastView>(10);

		// Appends the rows in mDayIds order, so list index i is the row with the i-th id; the show
		// methods rely on this order.
		for (int i = 0; i < 10; i++) {
			final DailyForecastView v = (DailyForecastView) findViewById(mDayIds[i]);
			mListDailyForecastView.add(v);
		}

		mForecastBottomView = (ForecastBottomView) findViewById(R.id.five_ten);
		if (mForecastBottomView != null)
			mForecastBottomView.setOnClickListener(this);

	}

	/**
	 * 根据天气预报或者解析的xml对象数据绑定UI
	 */
	@Override
	public void setData(WeatherForecast forecast) {
		System.currentTimeMillis();

		if (!WeatherForecast.isRight(forecast))
			return;

		mWeatherForecast = forecast;
		// A new adapter is built on every call and wraps the hourly list.
		mHourlyListAdapter = new HourlyListAdapter(
				getContext()
						.getApplicationContext(),
				mWeatherForecast.forecasthourly);
		if (mHorizontalListView != null) {
			mHorizontalListView.setAdapter(mHourlyListAdapter);
		}
		bTenDayForecast = WeatherAppPreferences.getTenDayForecast(getContext());

		if (!Util.isEmptyList(mWeatherForecast.forecastday)) {
			// Capped at the ten row views: 14 daily entries bind rows 0 to 9, while 3 entries bind
			// rows 0 to 2 and hide rows 3 to 9.
			mForecastDaySize = Math.min(mWeatherForecast.forecastday.size(),
					mListDailyForecastView.size());

			int i = 0;
			for (DailyForecastView dayView : mListDailyForecastView) {
				if (i < mForecastDaySize) {
					dayView.setWeatherForecastDay(mWeatherForecast.forecastday
							.get(i++));
				} else {
					dayView.setVisibility(View.GONE);
				}
			}
		}

		// Applying the saved mode also writes the same value back to preferences.
		if (bTenDayForecast)
			showTenDayForecast();
		else
			showFiveDayForecast();

	}

	/**
	 * Passes resource id 0 to ArrayAdapter because getView inflates each row itself; the root of
	 * hourly_forecast_item must be a HourlyForecastView for the cast in getView.
	 */
	private class HourlyListAdapter extends ArrayAdapter {

		private LayoutInflater mInflater;

		public HourlyListAdapter(Context context, List list) {
			super(context, 0, list);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View layout = convertView;
			// Recycled rows are reused and rebound, so new rows are inflated only when no
			// convertView is supplied.
			if (layout == null) {
				layout = mInflater.inflate(R.layout.hourly_forecast_item, parent, false);
			}

			WeatherForecastHourly forecasthourly = (WeatherForecastHourly) getItem(position);
			HourlyForecastView item = (HourlyForecastView) layout;
			item.setWeatherForecastHourly(forecasthourly);
			return layout;
		}

	}

}
