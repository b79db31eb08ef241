/*
 * Builds and drives a navigation-drawer menu: a FrameLayout holding a list of SidebarMenuItem rows
 * rebuilt from shared preferences, with one row per stored location. setFragment must be called
 * first; setSidebarMenu then creates the adapter, fills it and attaches the click handler, and
 * reloadItems later refills the same list. buildItem binds one row view to its item, putting the
 * item in the tag of any checkbox or seek bar so the shared listeners can write the matching
 * preference and refresh the list. Clicks start activities through the fragment, switch the shown
 * location, or post a message that opens the wallpaper picker.
 */
package com.dorlera.skyweather.share.sidebar.gui;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorlera.skyweather.R;
import com.dorlera.skyweather.service.LiveWallpaperService;
import com.dorlera.skyweather.share.sidebar.SidebarMenuFragment;
import com.dorlera.skyweather.share.sidebar.SidebarMenuID;
import com.dorlera.skyweather.share.sidebar.SidebarMenuItem;
import com.dorlera.skyweather.ui.AppRater;
import com.dorlera.skyweather.ui.LocationEditActivity;
import com.dorlera.skyweather.ui.SendFeedbackActivity;
import com.dorlera.skyweather.ui.SettingActivity;
import com.dorlera.skyweather.ui.WeatherMainActivity;
import com.dorlera.skyweather.ui.adapters.SidebarMenuAdapter;
import com.dorlera.skyweather.util.Utils;

import java.util.ArrayList;

import org.metawatch.manager.Preferences;

public class SidebarMenuView extends FrameLayout {
	
	/**
	 * The only message code the handler acts on; posting it opens the wallpaper picker on a later
	 * pass of the handler's loop rather than inside the click callback.
	 */
	private static final int HANDLE_SET_WALLPAPER = 1;
	
	/**
	 * Needed by addLocations and by every click that starts an activity, so it must be set before
	 * setSidebarMenu or reloadItems run.
	 */
	private SidebarMenuFragment fragment;
	
	
	public SidebarMenuFragment getFragment() {
		return fragment;
	}


	public void setFragment(SidebarMenuFragment fragment) {
		this.fragment = fragment;
	}


	/**
	 * Used when the view is built in code: it inflates its own contents and then runs the
	 * finish-inflate hook by hand, because this view was not itself inflated from XML.
	 */
	public SidebarMenuView(Context context) {
		super(context);
		
		getLayoutInflater().inflate(R.layout.sidebar_menu_include, this, true);
        this.onFinishInflate();
	}
	
	/**
	 * The attribute constructors inflate nothing, so setSidebarMenu finds R.id.main_menu only if
	 * the list is already among this view's children.
	 */
	public SidebarMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SidebarMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private LayoutInflater getLayoutInflater() {
		return LayoutInflater.from(getContext());
	}
	
	/**
	 * Appends one ID_LOCATION row per name in the "order" entry of the "locations" preference
	 * file; an empty entry adds no rows. It reaches the preferences through the fragment's
	 * activity, so it fails if setFragment was never called.
	 */
	private void addLocations(ArrayList<SidebarMenuItem> items) {
		SharedPreferences prefs = fragment.getActivity().getSharedPreferences("locations", Context.MODE_PRIVATE);
		String order = prefs.getString("order", "");
		if (order.length() == 0) {
			return;
		}
		// For example "Paris;Oslo" gives two rows, Paris with row 0 and Oslo with row 1; a
		// trailing ";" adds no row because split drops trailing empty strings.
		String [] orderList = order.split(";");
		int row = 0;
		for (String item : orderList) {
			SidebarMenuItem itemLoc = new SidebarMenuItem(SidebarMenuID.ID_LOCATION, 1,
					item, true);
			// row is the position among the stored locations only, not the list position; the
			// click handler turns it into a page index.
			itemLoc.row = row++;
			items.add(itemLoc);
		}
	}
	
	// SIDEBAR MENU
	private SidebarMenuAdapter adapter;
	
	/**
	 * Depends on setSidebarMenu having created the adapter first.
	 */
	public void reloadItems() {
		loadMenuItems();
		adapter.notifyDataSetChanged();
	}
	
	private void loadMenuItems() {
		if (adapter == null) 
			return;
		
		SharedPreferences preferences = Utils.prefs();
		
		// The adapter's own list is cleared and refilled in place, so the adapter keeps the same
		// list object and only needs a change notification.
		ArrayList<SidebarMenuItem> items = adapter.getItems();
		items.clear();
		// The stored interval is an index into the update-minutes arrays used in buildItem, not a
		// number of minutes; it defaults to index 1.
		items.add(new SidebarMenuItem(SidebarMenuID.ID_AUTOUPDATE_LOCATION, 1, "AutoUpdate Location", false,
				preferences.getBoolean("AutoUpdateLocation", false),
				preferences.getInt("AutoUpdateLocationInterval", 1))
		);
		items.add(new SidebarMenuItem(SidebarMenuID.ID_AUTOUPDATE_WEATHER, 1, "AutoUpdate Weather", false,
				preferences.getBoolean("AutoUpdateWeather", false),
				preferences.getInt("AutoUpdateWeatherInterval", 1))
		);
		items.add(new SidebarMenuItem(SidebarMenuID.ID_EDIT_LOCATION, 1, "Edit Location", true));
		items.add(new SidebarMenuItem(SidebarMenuID.ID_CURRENT_LOCATION, 1, "Current Location", false, 
				preferences.getBoolean("CurrentLocation", false))
		);
		// Location rows go between Current Location and Set Wallpaper, in stored order.
		addLocations(items);
		items.add(new SidebarMenuItem(SidebarMenuID.ID_SET_WALLPAPER, 1, "Set Wallpaper", true));
		
		// Type 0 marks a section header, type 1 a clickable entry; buildItem styles rows by this
		// value.
		items.add(new SidebarMenuItem(SidebarMenuID.ID_SECTION, 0, "Apps", false));
		items.add(new SidebarMenuItem(SidebarMenuID.ID_APP_ITEM, 1, "WeatherHD", true, 
				"https://play.google.com/store/apps/details?id=com.BloomStudios.WeatherHD", R.drawable.weather_hd)
		);
		items.add(new SidebarMenuItem(SidebarMenuID.ID_APP_ITEM, 1, "Ocean Weather HD", true, 
				"https://play.google.com/store/apps/details?id=com.GunnerGames.OceanWeather", R.drawable.ocean_weather_hd)
		);
		items.add(new SidebarMenuItem(SidebarMenuID.ID_APP_ITEM, 1, "Day Scene HD", true, 
				"https://play.google.com/store/apps/details?id=com.dorlera.livewallpaper.mytree", R.drawable.day_scene_hd)
		);
		items.add(new SidebarMenuItem(SidebarMenuID.ID_SECTION, 0, "Tools", false));
		items.add(new SidebarMenuItem(SidebarMenuID.ID_SETTINGS, 1, "Settings", true));
		items.add(new SidebarMenuItem(SidebarMenuID.ID_SEND_FEEDBACK, 1, "Send Feedback", true));
		items.add(new SidebarMenuItem(SidebarMenuID.ID_RATE_THIS_APP, 1, "Rate This App", true));
		items.add(new SidebarMenuItem(SidebarMenuID.ID_SHARE_THIS_APP, 1, "Share this app", true));
	}
	
	/**
	 * Row views can be reused for different items, so the seek bar, checkbox, checkbox listener
	 * and subtitle are hidden or cleared first; each case then shows only what its item needs.
	 */
	public void buildItem(View itemView, SidebarMenuItem item) {
		TextView txtTitle = (TextView) itemView.findViewById(R.id.menu_title);
		TextView txtSub = (TextView) itemView.findViewById(R.id.menu_subtitle);
		ImageView icon = (ImageView) itemView.findViewById(R.id.menu_icon);
		CheckBox chk_item = (CheckBox) itemView.findViewById(R.id.chk_item);
		SeekBar seek_interval = (SeekBar) itemView.findViewById(R.id.seek_interval);
		txtTitle.setText(item.title);
		seek_interval.setVisibility(View.GONE);
		chk_item.setVisibility(View.GONE);
		chk_item.setOnCheckedChangeListener(null);
		txtSub.setVisibility(View.GONE);
		
		if (item.type == 0) {
			// section
			icon.setVisibility(View.GONE);
		} else if (item.type == 1) {
			// item
			itemView.setBackgroundColor(getResources().getColor(R.color.gray_background));
			icon.setVisibility(View.VISIBLE);
			switch (item.id) {
			case ID_SET_WALLPAPER:
				icon.setImageDrawable(getResources().getDrawable(
						R.drawable.sidebar_icon_placeholder));
				break;
			case ID_EDIT_LOCATION:
				icon.setImageDrawable(getResources().getDrawable(
						R.drawable.editloc));
				break;
			case ID_AUTOUPDATE_LOCATION:
				icon.setVisibility(View.GONE);
				chk_item.setVisibility(View.VISIBLE);
				// The checkbox is set before the listener is attached, and a recycled row's old
				// listener was removed above, so setting it writes no preference.
				chk_item.setChecked(item.checked);
				chk_item.setTag(item);
				chk_item.setOnCheckedChangeListener(checkChangeListener);
				txtSub.setVisibility(View.VISIBLE);
				// item.interval indexes the text array directly, so it must lie between 0 and the
				// array length minus one.
				txtSub.setText("Interval: " + Preferences.updateLocationMinutesText[item.interval]);
				txtSub.setEnabled(item.checked);
				
				seek_interval.setVisibility(View.VISIBLE);
				// The maximum is the last array index, so any progress the user picks stays a
				// valid interval index.
				seek_interval.setMax(Preferences.updateLocationMinutes.length - 1);
				seek_interval.setProgress(item.interval);
				seek_interval.setTag(item);
				seek_interval.setOnSeekBarChangeListener(seekBarChangeListener);
				seek_interval.setEnabled(item.checked);
				// Keeps the parent from taking over the drag while the seek bar is being moved.
				seek_interval.setOnTouchListener(onTouchListener);
				break;
			case ID_AUTOUPDATE_WEATHER:
				icon.setVisibility(View.GONE);
				chk_item.setVisibility(View.VISIBLE);
				chk_item.setChecked(item.checked);
				chk_item.setTag(item);
				chk_item.setOnCheckedChangeListener(checkChangeListener);
				txtSub.setVisibility(View.VISIBLE);
				txtSub.setText("Interval: " + Preferences.updateWeatherMinutesText[item.interval]);
				txtSub.setEnabled(item.checked);
				
				seek_interval.setVisibility(View.VISIBLE);
				seek_interval.setMax(Preferences.updateWeatherMinutes.length - 1);
				seek_interval.setProgress(item.interval);
				seek_interval.setTag(item);
				seek_interval.setOnSeekBarChangeListener(seekBarChangeListener);
				seek_interval.setEnabled(item.checked);
				seek_interval.setOnTouchListener(onTouchListener);
				break;
			case ID_CURRENT_LOCATION:
				icon.setVisibility(View.GONE);
				
				chk_item.setVisibility(View.VISIBLE);
				chk_item.setChecked(item.checked);
				chk_item.setTag(item);
				chk_item.setOnCheckedChangeListener(checkChangeListener);
				break;
			case ID_LOCATION:
				icon.setImageDrawable(getResources().getDrawable(
						R.drawable.loc));
				break;
			case ID_APP_ITEM:
				// For app rows item.icon holds the drawable resource id passed in loadMenuItems.
				icon.setImageDrawable(getResources().getDrawable(item.icon));
				break;
			case ID_SETTINGS:
				icon.setImageDrawable(getResources().getDrawable(
						R.drawable.sidebar_icon_settings_light));
				break;
			case ID_SHARE_THIS_APP:
				icon.setImageDrawable(getResources().getDrawable(
						R.drawable.sidebar_icon_share_light));
				break;
			case ID_SEND_FEEDBACK:
				icon.setImageDrawable(getResources().getDrawable(
						R.drawable.sidebar_icon_send_feedback_light));
				break;
			case ID_RATE_THIS_APP:
				icon.setImageDrawable(getResources().getDrawable(
						R.drawable.sidebar_icon_rate_light));
				break;
			}
		}
	}
	
	/**
	 * Creates a fresh adapter, fills it before attaching it to the list, and then wires the click
	 * listener; the argument is not read.
	 */
	public void setSidebarMenu(Object sidebarmenu) {
		SidebarMenuListView listView = (SidebarMenuListView) findViewById(R.id.main_menu);
		adapter = new SidebarMenuAdapter(this);
		loadMenuItems();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
	}
	
	/**
	 * Each action is chosen by the clicked item's id; section rows and the checkbox rows fall
	 * through to default and do nothing on a row click.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			SidebarMenuItem item = (SidebarMenuItem) adapter.getItem(position);
			switch (item.id) {
			case ID_SET_WALLPAPER:
				handler.sendMessage(handler.obtainMessage(HANDLE_SET_WALLPAPER));
				break;
			case ID_EDIT_LOCATION:
				Intent intent = new Intent(getContext(),
						LocationEditActivity.class);
				// Launching through the fragment sends any result back to the fragment's
				// onActivityResult, matched by the request code.
				getFragment().startActivityForResult(intent,
						1004);
				break;
			case ID_LOCATION:
				SharedPreferences my_prefs = Utils.prefs();
				SharedPreferences.Editor my_ed = my_prefs.edit();
				// The chosen name is committed as the current location before the page is
				// switched.
				my_ed.putString("Location", item.title);
				my_ed.commit();
				boolean useCurLocation = my_prefs.getBoolean("CurrentLocation", false);
				WeatherMainActivity mainActivity = getFragment().getMainActivity();
				
				// When Current Location is on, the pages start with it, so stored rows shift by
				// one: row 1 with the option on gives index 2, and with it off gives index 1.
				WeatherMainActivity.setCurrentIndex(mainActivity, item.row + (useCurLocation ? 1 : 0));
				
				getFragment().getSideBarDrawer().closeDrawer(Gravity.LEFT);
				break;
			case ID_APP_ITEM:
				String appUrl = item.URL;
				Intent myIntent = new Intent(Intent.ACTION_VIEW);
				myIntent.setData(Uri.parse(appUrl));
				// The item's URL is opened with ACTION_VIEW, so whichever app handles that link
				// receives it.
				getFragment().startActivityForResult(myIntent,
						1008);
				break;
			case ID_SETTINGS:
				final Intent settingsIntent = new Intent(getFragment().getActivity(),
						SettingActivity.class);
				getFragment().startActivityForResult(settingsIntent,
						1005);
				break;
			case ID_SHARE_THIS_APP:
				{
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
					shareIntent.putExtra(Intent.EXTRA_TEXT, "Share this app. " + "https://play.google.com/store/apps/details?id=com.dorlera.skyweather");
					// The chooser lets the user pick the sharing app each time.
					getFragment().startActivityForResult(Intent.createChooser(shareIntent, "Share via"), 1010);
				}
				break;
			case ID_SEND_FEEDBACK:
				Intent feedbackIntent = new Intent(getFragment().getActivity(),
						SendFeedbackActivity.class);
				getFragment().startActivityForResult(feedbackIntent,
						1009);
				break;
			case ID_RATE_THIS_APP:
				AppRater.app_launched(getFragment().getActivity());
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * The interval is saved only when the drag ends, so intermediate positions write nothing and
	 * do not rebuild the list.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			SidebarMenuItem item = (SidebarMenuItem) seekBar.getTag();
			// The row's item is updated along with the preference, so rebinding shows the new
			// value without reloading from preferences.
			item.interval = seekBar.getProgress();
			SharedPreferences my_prefs = Utils.prefs();
			SharedPreferences.Editor my_ed = my_prefs.edit();
			switch(item.id) {
			case ID_AUTOUPDATE_LOCATION:
			// The separate interval ids write the same keys as their parent rows.
			case ID_AUTOUPDATE_LOCATION_INTERVAL:
				my_ed.putInt("AutoUpdateLocationInterval", item.interval);
				break;
			case ID_AUTOUPDATE_WEATHER:
			case ID_AUTOUPDATE_WEATHER_INTERVAL:
				my_ed.putInt("AutoUpdateWeatherInterval", item.interval);
				break;
			}
			my_ed.commit();
			// Rebinding refreshes the "Interval:" subtitle from the new item.interval.
			adapter.notifyDataSetChanged();
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}
	};
	
	/**
	 * The tag holds the item, so one listener serves all three checkbox rows; any other id commits
	 * an empty edit.
	 */
	private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			SidebarMenuItem item = (SidebarMenuItem) buttonView.getTag();
			Log.d("Weather", item.title);
			item.checked = isChecked;
			SharedPreferences my_prefs = Utils.prefs();
			SharedPreferences.Editor my_ed = my_prefs.edit();
			switch(item.id) {
			case ID_AUTOUPDATE_LOCATION:
				my_ed.putBoolean("AutoUpdateLocation", isChecked);
				break;
			case ID_AUTOUPDATE_WEATHER:
				my_ed.putBoolean("AutoUpdateWeather", isChecked);
				break;
			case ID_CURRENT_LOCATION:
				my_ed.putBoolean("CurrentLocation", isChecked);
				break;
			}
			my_ed.commit();
			// Toggling Current Location changes the pages, so the paging fragment handles it; the
			// other rows only need rebinding so the subtitle and seek bar enabled state follow the
			// checkbox.
			if (item.id == SidebarMenuID.ID_CURRENT_LOCATION) {
				WeatherMainActivity mainActivity = getFragment().getMainActivity();
				mainActivity.getPagingFragment().toggleCurrentLocation(isChecked);
			}
			else {
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Built with no looper argument, so it runs on the looper of the thread that creates the view.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_SET_WALLPAPER:
				setWallpaper();
				break;
			}
		}
	};
	
	/**
	 * From API 16 on, the system wallpaper screen opens with this app's live wallpaper service
	 * preselected; older versions only open the general live wallpaper chooser.
	 */
	private void setWallpaper() {
		Intent intent = new Intent(
				WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
			intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
					new ComponentName(getContext(),
							LiveWallpaperService.class));
		} else {
			intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
		}
		getFragment().startActivityForResult(intent,
				1007);
	}
	
	/**
	 * Asks the parent not to intercept the following touch events while the seek bar is held, and
	 * returns false so the seek bar still handles the touch itself.
	 */
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			v.getParent().requestDisallowInterceptTouchEvent(true);
			return false;
		}
	};
}
