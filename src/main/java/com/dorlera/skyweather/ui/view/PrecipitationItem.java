/*
 * One block of the precipitation row: a percentage text, an icon and a time-frame label, found in
 * the inflated layout and filled by setPrecipitationData.
 */
package com.dorlera.skyweather.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorlera.skyweather.R;

public class PrecipitationItem extends LinearLayout {

  /**
   * Package-private, and set only in onFinishInflate.
   */
  WeatherTypefacedTextView txtPrecipitation;
  ImageView imgPrecIcon;
  WeatherTypefacedTextView txtTimeFrame;
  
	public PrecipitationItem(Context context) {
		super(context);
	}

	public PrecipitationItem(Context context, AttributeSet attrs) {
	  super(context, attrs);
  }

	@SuppressLint("NewApi")
  public PrecipitationItem(Context context, AttributeSet attrs,
	    int defStyle) {
	  super(context, attrs, defStyle);
	}

	/**
	 * The percent sign is added here, so callers pass a bare number. An item hidden for lack of
	 * data is shown again.
	 */
	public void setPrecipitationData(String precipitation, int iconResId, String timeFrame){
	  setVisibility(VISIBLE);
	  if(txtPrecipitation != null)
	    txtPrecipitation.setText(precipitation + "%");
	  if(imgPrecIcon != null)
      imgPrecIcon.setImageResource(iconResId);
	  if(txtTimeFrame != null)
	    txtTimeFrame.setText(timeFrame);
	}
	
	protected void onFinishInflate(){
	  super.onFinishInflate();
	  // Any of these stays null if the layout lacks the id, and setPrecipitationData then skips
	  // that part.
	  txtPrecipitation = (WeatherTypefacedTextView) findViewById(R.id.precipitation);
	  imgPrecIcon = (ImageView) findViewById(R.id.prec_icon);
	  txtTimeFrame = (WeatherTypefacedTextView) findViewById(R.id.time_frame);
	}
}
