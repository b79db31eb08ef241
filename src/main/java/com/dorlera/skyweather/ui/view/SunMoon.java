/*
 * Shows sunrise and sunset through a SunView, plus the moon phase text and icon. It places the sun
 * along its arc by how far the current local time lies between the forecast's start and end times.
 * setContainer must come before setData: it registers a listener that moves the sun whenever the
 * page is shown, and setData reads the container to place the sun at once when the page is already
 * current. The container's sun-animated mark decides whether the sun glides from the start or
 * jumps to its place.
 */
package com.dorlera.skyweather.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorlera.skyweather.R;
import com.dorlera.skyweather.model.WeatherForecast;
import com.dorlera.skyweather.share.util.Util;
import com.dorlera.skyweather.util.UIUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SunMoon extends RelativeLayout implements IWeatherView {

  SunView mSunView;
  private ImageView imgMoonPhase;
  private WeatherTypefacedTextView txtMoonPhaseLabel;
  private WeatherForecast mWeatherForecast;
  private IWeatherViewContainer mWeatherContainer;
  public SunMoon(Context context) {
    this(context, null);
  }

  public SunMoon(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SunMoon(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  protected void onFinishInflate(){
    super.onFinishInflate();
    mSunView = (SunView) findViewById(R.id.sunView);
    txtMoonPhaseLabel = (WeatherTypefacedTextView) findViewById(R.id.moonphase_label);
    imgMoonPhase = (ImageView) findViewById(R.id.moonphase);
  }

  @Override
  public void onFreeView(){
    if (mSunView != null)
      mSunView.freeBmp();
    UIUtil.removeAllViews(this);
  }

  public void onRedrawAnimation(){
    mSunView.invalidateAnimate();
  }

  public void onRedrawNoAnimation(){
    mSunView.invalidateNoAnimate();
  }

  public void setContainer(IWeatherViewContainer container){
    container.setLocationPageShownListener(new SunMoonLocationPageShownListener());
    mWeatherContainer = container;
  }

  public void setData(WeatherForecast weatherForecast){
    mWeatherForecast = weatherForecast;
    // The forecast must be non-null, because its fields are read directly.
    mSunView.strSunRise = mWeatherForecast.sunrise;
    mSunView.strSunSet = mWeatherForecast.strSunSetTime;
    txtMoonPhaseLabel.setText(mWeatherForecast.moonstate);
    imgMoonPhase.setImageResource(mWeatherForecast.ic_moonphase);
    // Pages that are off screen wait for the shown listener instead.
    if (mWeatherContainer.isCurShowFlag())
      setSunPosition(mWeatherContainer);
  }

  public int getType(){
    return 7;
  }

  /**
   * Returns the elapsed fraction between the start and end times, all parsed as HH:mm; start
   * 06:00, end 18:00 and now 09:00 give 3/12 = 0.25. A time before the start gives 0.01, a missing
   * string or a parse failure gives 0, and a time after the end stays above 1.
   */
  private float getCurrentTime(WeatherForecast forecast){
    float f = 0.0f;
    String strStartTime = forecast.strStartTime;
    String strEndTime = forecast.strEndTime;
    String strCurTime = getCurrentStringTime(forecast);
    if (!Util.isEmptyString(strCurTime) && !Util.isEmptyString(strStartTime) && !Util.isEmptyString(strEndTime)){
      SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
      try {
            Date dateStartTime = timeFormat.parse(strStartTime);
            Date dateEndTime = timeFormat.parse(strEndTime);
            Date dateCurTime = timeFormat.parse(strCurTime);
            float sumTime = dateEndTime.getTime() - dateStartTime.getTime();
            f = (dateCurTime.getTime() - dateStartTime.getTime()) / sumTime;
            if (f < 0.0f)
              f = 0.01F;
      }catch (ParseException e){
            e.printStackTrace();
            f = 0.0f;
          }
    }else{
        f = 0.0F;
        }
    return f;
  }

  private void setSunPosition(IWeatherViewContainer container){
    float sunPosition = getCurrentTime(mWeatherForecast);
    // The first showing animates from 0; the sun-animated mark makes later showings jump straight
    // to the position.
    if (getResources().getBoolean(R.bool.animate_controls) && container != null && !container.isSunAnimated()){
        container.setSunAnimated(true);
        mSunView.invalidateSunPos(0.0F, sunPosition);
    }else{
        mSunView.invalidateSunPos(sunPosition, sunPosition);
    }
  }

  private String getCurrentStringTime(WeatherForecast forecast){
    String strDf = getContext().getString(R.string.emty_time);
    String strCurTime = "";
    try {
        if (forecast.visibilityUnit == null){
            strCurTime = strDf;
        }else{
            // A minus sign anywhere makes the offset negative; the number read from index 4 onward
            // is taken as hours.
            int sign = forecast.visibilityUnit.contains("-") ? -1: 1;
            String strOffset;
            // With neither sign the offset string is empty, Float.valueOf throws
            // NumberFormatException and the catch returns the default time.
            if (!forecast.visibilityUnit.contains("+") && !forecast.visibilityUnit.contains("-")){
                strOffset = "";
            }else{
                strOffset = forecast.visibilityUnit.substring(4, forecast.visibilityUnit.length());
            }
            Float fVlOffset = Float.valueOf(strOffset);
            long lCurrentTime = System.currentTimeMillis();
            // Hours to milliseconds: an offset of -3 gives 1000 * 3600 * -3 = -10,800,000 ms.
            long lOffsetTime = (long)(1000D * (3600F * (sign * fVlOffset.floatValue())));
            long lCurTime = lCurrentTime + lOffsetTime;
            // toGMTString gives day, month, year, time and GMT separated by spaces, so token 3 is
            // the HH:mm:ss of the shifted instant.
            String times = (new Date(lCurTime)).toGMTString();
            String strTime = times.split(" ")[3];
            String strHour = strTime.split(":")[0];
            String strMinute = strTime.split(":")[1];
            strCurTime = UIUtil.stringToNumberFormat(getContext(), strHour) + ":" + UIUtil.stringToNumberFormat(getContext(), strMinute);
            return strCurTime;
        }
    }catch (NumberFormatException e){
          strCurTime = strDf;
          }

    return strCurTime;
  }

  /**
   * Registered by setContainer; each showing of the page recomputes the sun position through the
   * same container.
   */
  private class SunMoonLocationPageShownListener implements ILocationPageShownListener {

    public void onLocationPageShown(IWeatherViewContainer container){
      SunMoon.this.setSunPosition(container);
    }
  }
}
