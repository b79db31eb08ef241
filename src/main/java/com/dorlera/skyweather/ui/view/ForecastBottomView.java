/*
 * Draws the five-day/ten-day switch bar: the two labels separated by a short vertical line, with a
 * logo bitmap aligned to the right edge. bForecastGrayFlag chooses which label is grey. Forecast
 * sets the flag through invalidateGray and invalidateNoGray and handles clicks on this view. All
 * sizes, colours, strings and the bitmap are loaded once in init.
 */
package com.dorlera.skyweather.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dorlera.skyweather.R;
import com.dorlera.skyweather.util.UIUtil;

public class ForecastBottomView extends View {

	private String mFiveDay;
	private String mTenDay;
	private Paint mPaint;
	private int mTextmd;
	private int mDaySpacing;

	private int mForecastGray;

	private int mMarginxs;

	private int mFooterImage;

	private int mForecastFooter;
	private Resources mResource;
	private boolean bForecastGrayFlag = false;
	private Bitmap mWundergroundLogo;

	public ForecastBottomView(Context context) {
		super(context);
		init();
	}

	public ForecastBottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mResource = getContext().getResources();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTypeface(UIUtil.getTypeface(getContext(), "fonts/Roboto-Light.ttf"));
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setARGB(255, 255, 255, 255);
		mPaint.setPathEffect(null);
		mTextmd = mResource.getDimensionPixelSize(R.dimen.text_md);
		mPaint.setTextSize(mTextmd);
		mDaySpacing = mResource.getDimensionPixelSize(R.dimen.day_spacing);
		mForecastGray = mResource.getColor(R.color.forecast_gray);
		mMarginxs = mResource.getDimensionPixelSize(R.dimen.margin_xs);
		mFooterImage = mResource.getDimensionPixelSize(R.dimen.padding_footer_weather_underground_image);
		mForecastFooter = mResource.getDimensionPixelSize(R.dimen.padding_daily_forecast_footer);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPurgeable = true;
		mWundergroundLogo = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.wunderground_logo, opt);
		mFiveDay = mResource.getString(R.string.five_day);
		mTenDay = mResource.getString(R.string.ten_day);
	}

	public void invalidateNoGray() {
		bForecastGrayFlag = false;
		invalidate();
	}

	public void invalidateGray() {
		bForecastGrayFlag = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int viewWidth = getWidth();
		int viewHeight = getHeight();

		int paddingStartX = 0;
		// Text baseline: height 80, text size 20, margin 4 and footer padding 6 give (80 - 20) / 2
		// + 4 = 34 after the cast, then 34 + 6 = 40.
		int startY = (int) ((float) (viewHeight - mTextmd)
				/ 2.0f + mMarginxs)
				+ mForecastFooter;

		if (bForecastGrayFlag)
			mPaint.setColor(mForecastGray);
		else
			mPaint.setARGB(255, 255, 255, 255);

		canvas.drawText(mFiveDay, paddingStartX, startY, mPaint);
		// Label width is estimated as half the text size per character. A 5-character label at
		// size 20 with spacing 10 puts the separator at x = 60, spanning y = 19 to 41 for baseline
		// 40.
		paddingStartX += (int) (mFiveDay.length() * (float) mTextmd / 2.0f)
				+ mDaySpacing;
		mPaint.setColor(mForecastGray);
		mPaint.setStrokeWidth(2.0f);
		canvas.drawLine(paddingStartX, (startY - mTextmd - 1), paddingStartX,
				(startY + 1), mPaint);
		// The compound assignment casts the float sum back to int; 60 + 2 + 10 gives the ten-day
		// label an x of 72.
		paddingStartX += 2.0f + mDaySpacing;
		if (bForecastGrayFlag)
			mPaint.setARGB(255, 255, 255, 255);
		else
			mPaint.setColor(mForecastGray);
		canvas.drawText(mTenDay, paddingStartX, startY, mPaint);

		// Resets the paint to opaque white before drawing the bitmap, because bitmap drawing uses
		// the paint's alpha.
		mPaint.setARGB(255, 255, 255, 255);

		paddingStartX = viewWidth - mWundergroundLogo.getWidth();
		// Places the logo half a text size plus mFooterImage above the baseline, right-aligned to
		// the view's width.
		startY = startY - mTextmd / 2 - mFooterImage;

		canvas.drawBitmap(mWundergroundLogo, paddingStartX, startY, mPaint);
	}

}
