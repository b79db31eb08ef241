/*
 * Drives the settings theme list, where each row shows a name, a radio button, and, for rows after
 * the first, a price, a preview video area and a download icon. currentSel holds the selected
 * position. The internal click listener reads it from the radio button's tag, redraws all rows and
 * then forwards the click to onRadioClickListener. Video and icon sizes are derived from the
 * screen width, and the preview video is loaded unless isMeasuring is set.
 */
package com.dorlera.skyweather.ui.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlera.skyweather.R;
import com.dorlera.skyweather.model.Theme;
import com.dorlera.skyweather.ui.view.VideoPlayView;

import java.util.ArrayList;

/**
 * Custom Adapter 
 * for the theme list on the settings page.
 * 
 * @property items			theme list
 * @property currentSel		index of the selected theme
 */
public class ThemeAnimAdapter extends BaseAdapter 
{
	private boolean isMeasuring;
	private ArrayList<Theme> items;
	private int currentSel = 0;
	private View.OnClickListener onDownloadClick;
	private View.OnClickListener onRadioClickListener;
	
	private View.OnClickListener onClickListener = new View.OnClickListener()
    {
      public void onClick(View v)
      {
    	// v is the radio button itself, and findViewById returns the view itself when its id
    	// matches.
    	RadioButton btn = (RadioButton)v.findViewById(R.id.theme_radio);
    	// The tag is the row position set in getView, so the new selection is a position.
    	currentSel = ((Integer)btn.getTag()).intValue();
    	notifyDataSetChanged();
    	if (onRadioClickListener != null) 
    	{
    		onRadioClickListener.onClick(v);
    	}		
      }
    };
	
	private View.OnClickListener onPlayClick = new View.OnClickListener()
	{
		public void onClick(View v)
	    {
			VideoPlayView viewer = (VideoPlayView)v.getParent();
			// Logs only whether the play icon has a parent; no playback is started here.
			Log.d("Weather", (viewer != null) + "");
	    }
	};
	
	private LayoutInflater inflater;
	private Context context;
	
	public ThemeAnimAdapter(Context ctx, Theme[] themes)
	{
		this.context = ctx;
		this.inflater = LayoutInflater.from(ctx);
		this.items = new ArrayList<Theme>();
		for (Theme item : themes)
			this.items.add(item);
	}

	public int getCount()
	{
		return items.size();
	}

	public Object getItem(int position)
	{
		return items.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public ArrayList<Theme> getItems()
	{
		// Returns the adapter's own list, so changes made to it show up on the next redraw.
		return this.items;
	}

	public int getCurrentSel()
	{
		return this.currentSel;
	}

	public void setCurrentSel(int currentSel)
	{
		// Does not notify observers; the radio buttons change only when the rows are next redrawn.
		this.currentSel = currentSel;
	}

	public void setOnRadioClickListener(View.OnClickListener onRadioClickListener)
	{
		this.onRadioClickListener = onRadioClickListener;
	}

	public void setIsMeasuring (boolean isMeasuring)
	{
		// While set, getView sizes the rows but skips loading preview videos.
		this.isMeasuring = isMeasuring;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		Theme item = (Theme)getItem(position);
		if (convertView == null) 
		{
			convertView = inflater.inflate(R.layout.settings_theme_item, parent, false);
		}
		TextView titleView = (TextView)convertView.findViewById(R.id.theme_name_text);
		titleView.setText(item.getName());
				
		RadioButton radioBtn = (RadioButton)convertView.findViewById(R.id.theme_radio);
		// Only the row at currentSel is checked, so the radio buttons in separate rows behave as
		// one group.
		radioBtn.setChecked(position == this.currentSel);
		radioBtn.setTag(Integer.valueOf(position));
		// Themes that are not purchased cannot be selected.
		radioBtn.setEnabled(item.isPurchased());
		radioBtn.setOnClickListener(onClickListener);
		
		TextView priceText = (TextView) convertView.findViewById(R.id.theme_price_text);
		LinearLayout checkLay = (LinearLayout)convertView.findViewById(R.id.theme_check_wrapper);
		View videoWrapper = convertView.findViewById(R.id.theme_video_wrapper);
		VideoPlayView videoView = (VideoPlayView)convertView.findViewById(R.id.surfaceView1);
		View playImage = convertView.findViewById(R.id.play_img);
		View downloadImage = convertView.findViewById(R.id.download_img);
		// Row 0 has no price or video; every other row gets both.
		if (position > 0) 
		{
			priceText.setVisibility(View.VISIBLE);
			
			// Formats the price with two decimals in the default locale; for example, 1.5 shows as
			// "$1.50".
			priceText.setText(String.format("$%.2f", item.getPrice()));  
			if (videoWrapper.getVisibility() != View.VISIBLE)
			{
				videoWrapper.setVisibility(View.VISIBLE);
			}
			playImage.setVisibility(View.GONE);
			// The download icon appears only for themes that are not purchased.
			downloadImage.setVisibility((item.isPurchased()) ? View.GONE : View.VISIBLE);
			
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE); 
			DisplayMetrics metrics = new DisplayMetrics(); 
			wm.getDefaultDisplay().getMetrics(metrics);
			
			RelativeLayout.LayoutParams downloadParams = 
					(RelativeLayout.LayoutParams)downloadImage.getLayoutParams();
			// The icon is a square one-ninth of the screen width; for example, a 1080 px screen
			// gives 120 px.
			downloadParams.width = metrics.widthPixels / 9;
			downloadParams.height = metrics.widthPixels / 9;
			downloadImage.requestLayout();
			
			LinearLayout.LayoutParams videoParams = 
					(LinearLayout.LayoutParams)videoWrapper.getLayoutParams();
			// Multiplying before dividing keeps integer precision; for example, 1080 × 5 / 12
			// gives 450 px.
			videoParams.height = metrics.widthPixels * 5 / 12;
			videoWrapper.requestLayout();
			
			if (!isMeasuring)
			{
				// Preview files are numbered from 1 while positions start at 0, so row 1 loads
				// "preview/2.mp4".
				String path = "preview/" + (position+1) + ".mp4";
				videoView.setVideoPath(path, false);
			}
		}
		else
		{
			priceText.setVisibility(View.GONE);
			videoWrapper.setVisibility(View.GONE);
		}
		
		if (onPlayClick != null) 
		{
			playImage.setOnClickListener(onPlayClick);
		}	
		if (onDownloadClick != null) 
		{
			downloadImage.setOnClickListener(onDownloadClick);
		}
		// The position tag lets the download listener tell which theme was tapped.
		downloadImage.setTag(Integer.valueOf(position));
		return convertView;
	}

	public void setOnDownloadClick(View.OnClickListener onDownloadClick) 
	{
		this.onDownloadClick = onDownloadClick;
	}
}
