/*
 * Draws one hourly forecast cell: the time centred at the top, a weather icon below it, an
 * optional precipitation text to the right of the icon, and the temperature centred below.
 * Positions and text sizes come from the styleable attributes, with pixel defaults.
 * setWeatherForecastHourly fills the strings and the icon. mTempBaseline is set only in
 * setIconResource, so until an icon is set both the measured height and the temperature position
 * are based on 0.
 */
package com.dorlera.skyweather.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dorlera.skyweather.R;
import com.dorlera.skyweather.model.WeatherForecastHourly;
import com.dorlera.skyweather.share.util.Util;
import com.dorlera.skyweather.util.UIUtil;
import com.dorlera.skyweather.util.Utils;

public class HourlyForecastView extends View {
    private String strTime;

    private String strTemperature;

    private String strPrecipitation;

    private Bitmap mBmpIcon;

    private Paint mPaint;

    private int mTimeX;

    private int mIconX;

    private int mTempX;

    private int mPcpX;

    private int mTimeY;

    private int mTempY;

    private int mPcpY;

    private int mTimeBottom;

    private int mTempBaseline;

    private int mPcpStartY;

    private int mIconSize;

    private int mTimeFontSize;

    private int mTempTextSize;

    private int mPcpTextSize;

    private int mPcpTextX;

    public HourlyForecastView(Context context) {
        // Without attributes the sizes take the same defaults as from a layout.
        this(context, null);
    }

    public HourlyForecastView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read by index 0 to 7, in the order of the HourlyForecastView styleable.
        // Every default except the icon size is a raw pixel value.
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.HourlyForecastView);
        //时间
        mTimeY = ta.getDimensionPixelSize(0, 24);
        mTimeFontSize = ta.getDimensionPixelSize(1, 26);

        //小图标
        mIconSize = ta.getDimensionPixelSize(2, UIUtil.getRealValueByDensity(context, 29));

        //气温
        mTempY = ta.getDimensionPixelSize(3, 10);
        mTempTextSize = ta.getDimensionPixelSize(4, 26);

        //降雨量
        mPcpX = ta.getDimensionPixelSize(5, -12);
        mPcpY = ta.getDimensionPixelSize(6, 0);
        mPcpTextSize = ta.getDimensionPixelSize(7, 0x10);

        ta.recycle();
        init();
    }

    private void init(){
         mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTypeface(UIUtil.getTypeface(getContext(), "fonts/Roboto-Light.ttf"));
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setPathEffect(null);

         // The bottom of the time row is half a font size below its baseline plus 1dp. With the
         // defaults and density 3 this is 24 + 13 + 3 = 40, and the precipitation row starts mPcpY
         // below it.
         mTimeBottom = mTimeY + mTimeFontSize / 2 + UIUtil.getRealValueByDensity(getContext(), 1);
         mPcpStartY = mTimeBottom + mPcpY;
        strPrecipitation = "";
    }

    public void setWeatherForecastHourly(final WeatherForecastHourly hourly) {
        setTime(hourly.time);
        setIconResource(UIUtil.getHourlyIconRes(hourly.iconName, true));

        // Precipitation text is shown only when hourly.count is above 20; otherwise an empty
        // string hides it in onDraw.
        if (hourly.count > 20) {
            setPrecipitation(UIUtil.stringToNumberFormat(getContext(),
                    hourly.precipitation));
        } else {
            setPrecipitation("");
        }
        // The "Fahrenheit" preference picks between the two temperatures and defaults to
        // Fahrenheit when it is unset.
        boolean isFahrenheit = Utils.prefs().getBoolean("Fahrenheit", true);
        setTemperature((isFahrenheit? hourly.temp_f : hourly.temp_c) + "°");

        // The size depends on the texts and the icon, so the view is measured again.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int offSetY = UIUtil.getRealValueByDensity(getContext(), 2);

        // Items are centred within the width minus 2dp, and every element is drawn 2dp lower than
        // its computed y.
        final int width = getWidth() - UIUtil.getRealValueByDensity(getContext(), 2);

        mPaint.setARGB(255, 255, 255, 255);

        mPaint.setTextSize(mTimeFontSize);

        // The horizontal centring subtracts the measured text width, and drawText treats the y
        // value as the text baseline.
        mTimeX = (int) ((width - mPaint.measureText(Util.isEmptyString(strTime) ? "" : strTime)) / 2.0F);
        canvas.drawText(strTime, mTimeX, mTimeY + offSetY, mPaint);

        mIconX = (int) ((width - mIconSize) / 2.0F);
        // The decoded bitmap is scaled into an mIconSize square below the time row.
        canvas.drawBitmap(mBmpIcon, null, new Rect(mIconX, mTimeBottom + offSetY,
                mIconX + mIconSize, mTimeBottom + offSetY + mIconSize), mPaint);

        if (!Util.isEmptyString(strPrecipitation)) {
            mPaint.setTextSize(mPcpTextSize);
            // Starts at the icon's right edge plus mPcpX. The default of -12 starts the text 12px
            // inside the icon.
            mPcpTextX = mPcpX + mIconX + mIconSize;
            canvas.drawText(strPrecipitation, mPcpTextX, mPcpStartY + offSetY, mPaint);
        }

        mPaint.setTextSize(mTempTextSize);
        mTempX = (int) ((width - mPaint.measureText(Util
                .isEmptyString(strTemperature) ? "" : strTemperature)) / 2.0F);
        canvas.drawText(strTemperature, mTempX, mTempBaseline + offSetY,
                mPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int height = getContext().getResources().getDimensionPixelSize(R.dimen.hourly_forecast_item_height);
        int width = getContext().getResources().getDimensionPixelSize(R.dimen.hourly_forecast_item_width);

        // Only when both the time and the temperature are set does the width grow to the widest of
        // the temperature, the icon plus precipitation text, and the time.
        if (!Util.isEmptyString(strTemperature) && !Util.isEmptyString(strTime)) {
            mPaint.setTextSize(mTempTextSize);
            width = (int) Math.max(width,
                    mPaint.measureText(Util.isEmptyString(strTemperature) ? ""
                            : strTemperature));

            mPaint.setTextSize(mPcpTextSize);
            width = (int) Math.max(width * 1.f, mIconSize
                    + mPaint.measureText(Util.isEmptyString(strPrecipitation) ? ""
                            : strPrecipitation));

            mPaint.setTextSize(mTimeFontSize);
            width = (int) Math.max(width * 1.f,
                    mPaint.measureText(Util.isEmptyString(strTime) ? "" : strTime));
        }

        // The height is the temperature baseline plus half its text size, capped at the
        // item-height dimension. With the defaults at density 3 this gives 147 + 13 = 160.
        setMeasuredDimension(width, (int) Math.min(height, mTempBaseline
                + mTempTextSize / 2.0));
    }

    public void setTime(String time) {
        this.strTime = time;
    }

    public void setIconResource(int resId) {
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.outWidth = mIconSize;
        op.outHeight = mIconSize;

        this.mBmpIcon = BitmapFactory.decodeResource(getResources(), resId, op);

        // Two gaps of mTempY, plus the icon, plus the time row bottom. With the defaults at
        // density 3 this gives 20 + 87 + 40 = 147.
        mTempBaseline = mTempY * 2 + mIconSize + mTimeBottom;
    }

    public void setPrecipitation(String str) {
        this.strPrecipitation = str;
    }

    public void setTemperature(String str) {
        this.strTemperature = str;
    }
}
