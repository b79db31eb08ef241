/*
 * Custom View that paints one forecast-day row directly on a Canvas. The weekday is drawn at the
 * left, the icon in the centre with optional precipitation text beside it, the high and low
 * temperatures near the right edge, and a tiled dotted line along the bottom. Layout offsets come
 * from styled attributes with dimension fallbacks. setWeatherForecastDay fills the strings and
 * icon bitmap that onDraw reads, while the plain setters only store values and do not invalidate.
 * freeView recycles both bitmaps and clears their fields.
 */
package com.dorlera.skyweather.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dorlera.skyweather.R;
import com.dorlera.skyweather.model.WeatherForecastDay;
import com.dorlera.skyweather.share.util.Util;
import com.dorlera.skyweather.util.UIUtil;

/**
 * 显示每日天气预报的自定义组件
 */
public class DailyForecastView extends View {

	private Paint mPaint;
	private Bitmap bmpDailyIcon = null;
	private Bitmap bmpDottedLine = null;
	private int dailyFontSize;
	private int dailyIconSize;
	private int hightempX;
	private int lowtempX;
	private int lowtempY;
	private int popX;
	private int popY;
	private int popTextSize;
	
	private int dayX;
	private int dayY;

	private String strWeekday = null;
	private String strTempHigh = null;
	private String strTempLow = null;
	private String strPrecipitation = null;

	private int dayTextY;
	private int iconX;
	private int iconY;
	private int popTextX;
	private int popTextY;
	private int highTempTextX;
	Resources mResource;

	public DailyForecastView(Context context) {
		super(context);
		mResource = getContext().getResources();
		init();
	}

	/**
	 * Reads positions and sizes from the DailyForecastView styleable and recycles the array before
	 * init. Only this constructor reads attributes, so the one-argument constructor leaves every
	 * offset and size at zero.
	 */
	public DailyForecastView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.DailyForecastView);
		mResource = getContext().getResources();
		dayX = ta.getDimensionPixelSize(
				R.styleable.DailyForecastView_dayX, 0);
		dayY = ta.getDimensionPixelSize(
				R.styleable.DailyForecastView_dayY, mResource.getDimensionPixelSize(R.dimen.padding_sm_daily_forecast_view));
		dailyFontSize = ta.getDimensionPixelSize(
				R.styleable.DailyForecastView_daily_font_size,
				mResource.getDimensionPixelSize(R.dimen.text_lg));
		dailyIconSize = ta.getDimensionPixelSize(
				R.styleable.DailyForecastView_daily_icon_size,
				mResource.getDimensionPixelSize(R.dimen.daily_icon_size));
		lowtempX = ta.getDimensionPixelSize(
				R.styleable.DailyForecastView_lowtempX, 0);
		lowtempY = ta.getDimensionPixelSize(
				R.styleable.DailyForecastView_lowtempY, mResource.getDimensionPixelSize(R.dimen.padding_xs));
		hightempX = ta.getDimensionPixelSize(
				R.styleable.DailyForecastView_hightempX, 0);
		popX = ta.getDimensionPixelSize(R.styleable.DailyForecastView_popX,
				0);
		popY = ta.getDimensionPixelSize(R.styleable.DailyForecastView_popY,
				0);
		popTextSize = ta.getDimensionPixelSize(
				R.styleable.DailyForecastView_popTextSize, 0);
		ta.recycle();
		init();

	}

	/**
	 * 进行相关初始化
	 */
	private void init() {
		mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTypeface(UIUtil.getTypeface(getContext(), "fonts/Roboto-Light.ttf"));
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setARGB(255, 255, 255, 255);
        mPaint.setPathEffect(null);

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPurgeable = true;
        // The dotted-line bitmap is decoded once and reused by every onDraw; inPurgeable marks its
        // pixels as purgeable on platforms that honour the flag.
        bmpDottedLine = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.dotted_line_624, opt);
        // Starts empty so onDraw skips the precipitation text until a value is set.
        strPrecipitation = "";
    }

    public void freeView() {
        if (bmpDailyIcon != null) {
            bmpDailyIcon.recycle();
            bmpDailyIcon = null;
        }
        if (bmpDottedLine != null) {
            bmpDottedLine.recycle();
            bmpDottedLine = null;
        }

        UIUtil.removeAllViews(this);
    }

    /**
     * 根据每日天气预报或者解析的xml对象数据绑定UI
     */
    public void setWeatherForecastDay(WeatherForecastDay weatherForecastDaily) {
        setWeekday(weatherForecastDaily.weekday);
        setIconResource(UIUtil.getHourlyIconRes(weatherForecastDaily.icon, true));
        // Precipitation text is shown only when count exceeds 20; otherwise the empty string makes
        // onDraw skip it.
        if (weatherForecastDaily.count > 20)
            setPrecipitation(weatherForecastDaily.precipitation);
        else
            setPrecipitation("");

        // Reads the unit from the "config" preferences file, defaulting to Fahrenheit. Both
        // temperatures get a degree sign appended, so "58" becomes "58°".
        boolean isFahrenheit = getContext().getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("Fahrenheit", true);
        String temp = null;
        if (isFahrenheit) {
            temp = weatherForecastDaily.templow_f;
        } else {
            temp = weatherForecastDaily.templow_c;
        }
        setTempLow(temp+"°");

        if (isFahrenheit) {
            temp = weatherForecastDaily.temphigh_f;
        } else {
            temp = weatherForecastDaily.temphigh_c;
        }
        setTempHigh(temp+"°");
    }

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();

		// Shared baseline for the weekday and both temperatures. With height 100, font 30 and dayY
		// 10 it is (100 - 30) / 2 + 10 = 45.
		dayTextY = (h - dailyFontSize) / 2 + dayY;
		mPaint.setTextSize(dailyFontSize);

		if (!Util.isEmptyString(strWeekday))
			canvas.drawText(strWeekday, dayX, dayTextY, mPaint);

		// Centres the icon on both axes; width 600 and icon size 60 give iconX 270.
		iconX = (int) (((float) w - dailyIconSize) / 2.0f);
		iconY = (int) ((float) (h - dailyIconSize) / 2.0f);

		if (bmpDailyIcon != null) {
			canvas.drawBitmap(bmpDailyIcon, iconX, iconY, mPaint);
		}

		if (!Util.isEmptyString(strPrecipitation)) {
			mPaint.setTextSize(popTextSize);
			popTextY = iconY + popY;
			// The precipitation text starts popX pixels right of the icon's right edge and popY
			// below its top.
			popTextX = popX + iconX + dailyIconSize;

			canvas.drawText(strPrecipitation, popTextX, popTextY, mPaint);
		}

		mPaint.setTextSize(dailyFontSize);

		if (!Util.isEmptyString(strTempLow)) {
			mPaint.setColor(mResource.getColor(R.color.label_txt_blue));

			// Text width is estimated as half the font size per character, so "72°" at font 30 on
			// a 600-wide view starts at 600 - 45 = 555. This replaces any lowtempX read from
			// attributes.
			lowtempX = (int) (w - strTempLow.length() * dailyFontSize / 2.0);

			canvas.drawText(strTempLow, lowtempX, dayTextY, mPaint);
		}
		if (!Util.isEmptyString(strTempHigh)) {
			// Restores opaque white after the blue low temperature. The high sits two font sizes
			// plus hightempX further left, so "85°" at font 30 with hightempX 0 starts at 600 - 60
			// - 45 = 495.
			mPaint.setARGB(255, 255, 255, 255);
			highTempTextX = (int) (w - dailyFontSize * 2 - hightempX
					- strTempHigh.length() * dailyFontSize / 2.0);
			canvas.drawText(strTempHigh, highTempTextX, dayTextY, mPaint);
		}

		int lineWidth = bmpDottedLine.getWidth();

		// Tiles right to left from the right edge; the loop stops one tile past zero so the left
		// edge is covered even when width isn't a multiple of lineWidth.
		int lineX = getWidth() - lineWidth;
		// With width 600 and a 250-wide tile, tiles are drawn at x = 350, 100 and -150; the next
		// value, -400, ends the loop.
		int lineY = h - bmpDottedLine.getHeight();
		// 在宽度范围内，绘画点线图像。每次减去图片的宽度，绘画下一个位置
		while (lineX >= -lineWidth) {
			canvas.drawBitmap(bmpDottedLine, lineX, lineY, mPaint);
			lineX -= lineWidth;
		}

	}

	public void setIconResource(int icon) {
		// Non-positive resource ids fall back to R.drawable.na. The decoded bitmap is then scaled
		// to a dailyIconSize square so that onDraw can centre it by that size.
		if (icon <= 0)
			icon = R.drawable.na;

		BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPurgeable = true;
        bmpDailyIcon = BitmapFactory.decodeResource(getContext().getResources(),
                icon, opt);
        bmpDailyIcon = Bitmap.createScaledBitmap(bmpDailyIcon, dailyIconSize,
                dailyIconSize, true);
    }

    public void setPrecipitation(String strPrecipitation) {
        this.strPrecipitation = strPrecipitation;
    }

    public void setTempHigh(String strTempHigh) {
        this.strTempHigh = strTempHigh;
    }

    public void setTempLow(String strTempLow) {
        this.strTempLow = strTempLow;
    }

    public void setWeekday(String strWeekday) {
        this.strWeekday = strWeekday;
    }

}
