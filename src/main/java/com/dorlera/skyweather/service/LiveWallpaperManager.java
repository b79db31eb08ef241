/*
 * Wraps one WeatherVideoPlayer drawing on a wallpaper surface and passes the lifecycle calls
 * straight to it. It keeps the last video name, stop interval and external flag so that when the
 * player reports a permanent error, the same video is replayed with the same arguments.
 */
package com.dorlera.skyweather.service;

import android.content.Context;
import android.view.SurfaceHolder;

import com.dorlera.skyweather.util.Utils;

public class LiveWallpaperManager {

	private WeatherVideoPlayer mWeatherVideoPlayer = null;
	private Context mContext;
	private String mAssetDirName = "";
	private String mVideoName = "";
	
	private boolean isExternal;
	private int anim_interval;
     
    public LiveWallpaperManager(Context context, SurfaceHolder surfaceHolder) {
    	mContext = null;
    	mContext = context;
    	mWeatherVideoPlayer = new WeatherVideoPlayer(mContext, surfaceHolder);
    	mWeatherVideoPlayer.setPermanentErrorListener(new PermanentErrorListener(){  
			@Override
			public void onPermanentErrorDetected() {
				// Until a video has been played the name is still empty, so there is nothing to
				// retry and only a debug message is shown.
				if(null!=mVideoName && mVideoName.length() > 0)
					playVideo(mVideoName, anim_interval, isExternal);
				else {
					Utils.printDebug(mContext, "Can't load the video file!!");
				}
			}
		});
    }
    
    public void destroy() {
    	mWeatherVideoPlayer.destroy();
    }
    
    public void pause() {
    	mWeatherVideoPlayer.pause();
    }
    
    public void playVideo(String videoName, int anim_interval, boolean isExternal){
    	// The arguments are stored before playback starts, so a permanent error during this
    	// playback replays exactly this call.
    	mVideoName = videoName;
    	this.isExternal = isExternal;
    	this.anim_interval = anim_interval;
    	// The interval arrives in seconds and is scaled to milliseconds, so 5 becomes 5000.
    	mWeatherVideoPlayer.setStopVideoTime(anim_interval*1000);
    	mWeatherVideoPlayer.playVideo(videoName, isExternal);
    }
    
    public void resume() {
    	mWeatherVideoPlayer.resume();
    }
    
    public void setVisible(boolean visible) {
    	mWeatherVideoPlayer.setVisible(visible);
    }
    
    interface PermanentErrorListener {
    	void onPermanentErrorDetected();
    }
}
