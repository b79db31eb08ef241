/*
 * Plays named weather videos through a WeatherVideoPlayer, passing lifecycle calls straight
 * through and prefixing each name with an asset folder stored under the "high/" setting, which
 * defaults to the high-resolution folder. On a permanent player error, a high-resolution folder is
 * switched to low resolution and the same video replayed; a low-resolution failure is only logged.
 */
package com.dorlera.skyweather.videoplayers;

import android.content.Context;
import android.view.SurfaceHolder;

import com.dorlera.skyweather.global.Global;
import com.dorlera.skyweather.util.Utils;

public class LiveWallpaperManager {

	interface PermanentErrorListener {
		void onPermanentErrorDetected();
	}

	private	Context				mContext					= null;
	private WeatherVideoPlayer	mWeatherVideoPlayer			= null;

	private String				mAssetDirName = "";
	private String				mVideoName = "";
	
	public LiveWallpaperManager(Context context, SurfaceHolder surfaceHolder) {

		mContext = context;

		mWeatherVideoPlayer = new WeatherVideoPlayer(context, surfaceHolder);

		mWeatherVideoPlayer.setPermanentErrorListener(new PermanentErrorListener() {

			@Override
			public void onPermanentErrorDetected() {

				Utils.printDebug(null, "Error occurs.");

				// fall back from the high quality folder to the low quality one
				if( mAssetDirName.equals(Global.ASSET_HIGH_RESOLUTION) )
				{
					mAssetDirName = Global.ASSET_LOW_RESOLUTION;
					// Must be saved before playVideo, which re-reads this setting; otherwise the
					// retry reloads the high-resolution path.
					Utils.setStringSetting(mContext, "high/", mAssetDirName);
					
					playVideo(mVideoName);
				}
				else
					Utils.printDebug(mContext, "Can't load the video file!!");
			}
		});
	}

	public void resume() {

		mWeatherVideoPlayer.resume();
	}

	public void playVideo(String videoName) {

		mAssetDirName = Utils.getStringSetting(mContext, "high/");
		if( mAssetDirName.equals("") )
		{
			mAssetDirName = Global.ASSET_HIGH_RESOLUTION;
			Utils.setStringSetting(mContext, "high/", mAssetDirName);
		}

		// Kept so the error fallback can replay this video.
		mVideoName = videoName;
		// false makes the player open the path as an APK asset.
		mWeatherVideoPlayer.playVideo(mAssetDirName+videoName, false);
	}

	public void pause() {

		mWeatherVideoPlayer.pause();
	}

	public void setVisible(boolean visible) {

		mWeatherVideoPlayer.setVisible(visible);
	}

	public void destroy() {

		mWeatherVideoPlayer.destroy();
	}
}
