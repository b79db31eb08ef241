/*
 * Keeps one shared catalogue of three video themes and fetches their clips by joining a base URL
 * with a theme directory and a clip file name. themes and dirs are parallel by index, as are files
 * and animations, and theme 0 is treated as always owned. Purchase flags live in the shared config
 * preferences under "theme-purchase-" plus the index; cloneTheme reads them and setThemePurchased
 * writes them, both updating the static Theme objects that every caller sees. downloadTheme
 * fetches one theme on a new thread and reports percent progress to a Handler.
 */
package com.dorlera.skyweather.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.dorlera.skyweather.model.Theme;
import com.dorlera.skyweather.share.util.Util;

public class ThemeManager{

    public static final int MSG_DOWNLOAD_UPDATE = 0;

    private static ThemeManager manager = new ThemeManager ();
	public static final String files[] = {
		"clear_day.mp4", "clear_night.mp4",
		"cloudy_day.mp4", "cloudy_night.mp4",
		"fog_day.mp4", "fog_night.mp4",
		"hot.mp4",
		"partly_cloud_day.mp4", "partly_cloud_night.mp4",
		"partly_sunny.mp4", 
		"rain_day.mp4", "rain_night.mp4",
		"snow_day.mp4", "snow_night.mp4",
		"thunderstorm_day.mp4", "thunderstorm_night.mp4",
		"windy_day.mp4", "windy_night.mp4",
	};

	public static final String animations[] = {
		"Clear Day", "Clear Night",
		"Cloudy Day", "Cloudy Night",
		"Fog Day", "Fog Night",
		"Hot",
		"Partly Cloudy Day", "Partly Cloudy Night",
		"Partly Sunny", 
		"Rain Day", "Rain Night",
		"Snow Day", "Snow Night",
		"Thunderstorm Day", "Thunderstorm Night",
		"Windy Day", "Windy Night",
	};
	
	public static final Theme themes[] = {
		new Theme("Default Theme", 0.0f),
		new Theme("Theme2", 0.99f),
		new Theme("Theme3", 0.99f),
	};

	public static final String dirs[] = {
		"theme1","theme2", "theme3"
	};
	
	private String gitURL = "https://raw.githubusercontent.com/sample-dev/weathem/master/";

	private ThemeManager(){

	}
	
	public static ThemeManager instance(){
		return manager;
	}
	
	/**
	 * Runs on the calling thread; for each theme index from 1 it reloads the purchase flag and
	 * fetches every clip of owned themes, while index 0 is marked owned but nothing is fetched for
	 * it.
	 */
	public void cloneTheme(Context context){

		SharedPreferences pref = Utils.prefs();
		
		themes[0].setPurchased(true);
		for(int i=1; i< dirs.length; i++){
			boolean purchased = pref.getBoolean( "theme-purchase-"+i,  false);
			themes[i].setPurchased(purchased);
			
			if(themes[i].isPurchased()){
				for(String file : files){
					String filepath = dirs[i]+"/"+file;
					Util.copyGithub(gitURL+filepath, context, filepath);
				}
			}
		}
	}
	
	public void setThemePurchased(int index){
		SharedPreferences prefs = Utils.prefs();
		SharedPreferences.Editor editor=prefs.edit();
		editor.putBoolean("theme-purchase-"+index,true);
		editor.commit();
		themes[index].setPurchased(true);
	}

	/**
	 * Posts a Runnable so the progress message is obtained and sent on the handler's thread rather
	 * than on the download thread.
	 */
	private void sendUpdateMessage(final Handler handler, final int progress){
		handler.post(new Runnable(){
			public void run(){
				Message msg = handler.obtainMessage(MSG_DOWNLOAD_UPDATE);
				msg.arg1 = progress;
				handler.sendMessage(msg);
			}
		});
	}
	
	public void downloadTheme(final Context context, final int index, final Handler handler){
		
		Thread thread = new Thread(){
			public void run(){
				int finished = 0;
				
				sendUpdateMessage(handler, 0);
				for(String file : files){
					String filepath = dirs[index]+"/"+file;
					Util.copyGithub(gitURL+filepath, context, filepath);
					finished++;
					// Integer percent after each clip: with 18 files, 1 done gives 5, 9 give 50
					// and all 18 give 100; 0 is sent before the first clip.
					sendUpdateMessage(handler, 100*finished/files.length);
				}
			}
		};
		thread.start();
	}	
	
}
