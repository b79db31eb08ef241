package com.dorlera.skyweather.videoplayers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.dorlera.skyweather.global.Global;
import com.dorlera.skyweather.global.Str;
import com.dorlera.skyweather.util.Utils;

import java.io.File;

/**
 * Plays one looping video on a wallpaper surface, retrying failed loads up to three times and
 * stopping the loop after a configured time.
 */
public class WeatherVideoPlayer implements MediaPlayer.OnCompletionListener, SharedPreferences.OnSharedPreferenceChangeListener{

	private Context mContext = null;				// current application context.

	private AssetFileDescriptor	mAssetFileDescriptor = null;
	private MediaPlayer			mMediaPlayer = null;			// video player
	private MySurfaceHolder		mMySurfaceHolder = null;
	
	private LiveWallpaperManager.PermanentErrorListener		mPermanentErrorListener = null;

	private int			mReloadCount = 0;					// This param limit the reload count.
	private boolean		mIsExternalResource = true;
	
	// indicate whether the current screen is visible (foreground) or not
    private boolean mVisible = false;

    private String	mVideoPath = "";
    private String	mNewVideoPath = "";
    
    private long		mStartVideoTime = 0;			// start video time
    private long		mStopVideoTime = 0;				// video will stop playing after that time (unit: ms)
    
	public WeatherVideoPlayer(Context context, SurfaceHolder surfaceHolder) {

		mContext = context;
		
		SharedPreferences settingPref = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
		settingPref.registerOnSharedPreferenceChangeListener( this );
	    
		// Must run before any completion callback, since onCompletion reads mStopVideoTime.
		getStopVideoTime();
		
		mMySurfaceHolder = new MySurfaceHolder(surfaceHolder);
		mMySurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		initMediaPlayer();
	}

	private void getStopVideoTime()
	{
		int nStopVideoTimeIdx = Utils.getIntSetting(mContext, Global.PREF_FLAG_STOP_VIDEO_TIME_IDX);
	    // The last index of the option list means "never stop" (0); index n otherwise gives (n+1)
	    // minutes, e.g. index 2 gives 180000 ms.
	    if( nStopVideoTimeIdx == Str.StopVideoTimeArray[Global.LANG].length-1 )
	    	mStopVideoTime = 0;
	    else
	    	mStopVideoTime = (nStopVideoTimeIdx+1)*60*1000;
	}
	
	/**
	 * Init the MediaPlayer object and set the player option.
	 */
	private void initMediaPlayer() {

		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setDisplay(mMySurfaceHolder);

			initOnPreparedListener();
			initOnErrorListener();

		} catch (IllegalArgumentException e) {
			Utils.printDebug(null, "Android Version is upper than GingerBread.");
			e.printStackTrace();
		}
	}

	/**
	 * This callback will be called when video data preparation is done.
	 * 
	 */
	private void initOnPreparedListener() {

		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			public void onPrepared(MediaPlayer mp) {

				// A prepared video counts as bad when its duration is 0 or over 15 s, and is
				// reloaded rather than played.
				if (!isLoadSuccess()) {

					reload();
				} else {

					// The asset descriptor is closed after a successful prepare; on reload it is
					// closed when the next one is opened.
					closeFileDescriptorIfExist();
					play();
				}
			}
		});
	}

	private boolean isLoadSuccess() {

		int duration = 0;

		try {
			duration = mMediaPlayer.getDuration();
			Utils.printDebug(null, "Prepared Video Duration = "+duration);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Videos longer than 15000 ms are treated as broken loads, so scene clips must stay under
		// 15 s.
		return (duration == 0 || duration > 15000) ? false : true;
	}
	
	private void closeFileDescriptorIfExist() {

		if (mAssetFileDescriptor != null) {
			try {
				mAssetFileDescriptor.close();
				mAssetFileDescriptor = null;
			} catch (Exception e) {
				Utils.printDebug(null, "AssetFileDescriptor IOExcpetion");				
				e.printStackTrace();
			}
		}
	}

	/**
	 * Initialize the callback that is called whenever an error is
	 * thrown during the video data replay.
	 */
	private void initOnErrorListener() {

		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			public boolean onError(MediaPlayer mp, int nWhat, int extra) {

				Utils.printDebug(null, "MediaPlayer error what = "+nWhat+"/extra = "+extra);				

				// After the media server dies the old player is unusable, so a fresh one is built
				// with the same listeners and surface, and the video is loaded into it again.
				if (nWhat == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
					mMediaPlayer.release();
					initMediaPlayer();
					
					if (!isSourceFileExist()) {
						mMediaPlayer.reset();
					}
					reload();
				}

				if (nWhat == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
					reload();
				}

				// Returning true keeps MediaPlayer from also calling onCompletion, whose start
				// would hit a player that is reloading or idle.
				return true;
			}
		});
	}

	private boolean isSourceFileExist() {

		boolean result = false;

		if (mVideoPath != null && mVideoPath.length() != 0) {
			File sourceFile = new File(mVideoPath);
			result = sourceFile.exists();
		}

		return result;
	}

	/**
	 * Called when an UNKNOWN error occurs, the media server dies or the prepared video is invalid.
	 */
	private void reload() {

		mReloadCount++;

		// Counts the first load too; the fourth failed attempt since the last playVideo reports a
		// permanent error.
		if (mReloadCount > 3) {

			closeFileDescriptorIfExist();
			callPermanentErrorCallback();
		} else {
			// Reuses the source type chosen by the last playVideo call.
			if (mIsExternalResource) {
				loadWeatherWithExternalSource();
			} else {
				loadWeatherWithAssetSource();
			}
		}
	}

	/**
	 * Notify the listener that the video can't be played.
	 */
	private void callPermanentErrorCallback() {

		if (mPermanentErrorListener != null) {
			mPermanentErrorListener.onPermanentErrorDetected();
		}
	}

	/**
	 * Load the video data from remote device or somewhere outside of apk.
	 */
	private void loadWeatherWithExternalSource() {

		Utils.printDebug(null, "mVideoPath="+mVideoPath);
		try {
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(mVideoPath);
			mMediaPlayer.prepareAsync();

		} catch (Exception e) {

			Utils.printDebug(null, "Data Load Error");			
			e.printStackTrace();
		}
	}

	/**
	 * Load the video data from the apk assets.
	 */
	private void loadWeatherWithAssetSource() {

		Utils.printDebug(null, "loadWeatherWithAssetSource() - mVideoPath="+mVideoPath);
		
		try {

			// mVideoPath is an asset path relative to the apk assets folder, such as
			// "high/name.mp4".
			closeFileDescriptorIfExist();
			mAssetFileDescriptor = mContext.getAssets().openFd(mVideoPath);
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(mAssetFileDescriptor.getFileDescriptor(), mAssetFileDescriptor.getStartOffset(), mAssetFileDescriptor.getLength());
			mMediaPlayer.prepareAsync();

		} catch (Exception e) {

			Utils.printDebug(null, "Data Load Error");			
			e.printStackTrace();
		}
	}

	/**
	 * Indicates whether the movie is loaded or not.
	 * 
	 * @return
	 */
	private boolean isMovieLoaded() {

		int nWidth = 0;

		try {

			nWidth = mMediaPlayer.getVideoWidth();

		} catch (Exception e) {

			e.printStackTrace();
		}

		return nWidth == 0 ? false : true;
	}

	/**
	 * Indicate that the video data should be reloaded.
	 * 
	 * @return
	 */
	private boolean isReloadNecessary() {

		int nCurPosition=0;
		int nDuration=0;
		if (isMovieLoaded() ) {

			try {
				nCurPosition = mMediaPlayer.getCurrentPosition();
				nDuration = mMediaPlayer.getDuration();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Utils.printDebug(null, "isReloadNecessary : " + nCurPosition + "/" + nDuration);
		} 
			
		// Reloads when nothing is loaded or fewer than 300 ms remain, e.g. position 9800 of 10000
		// triggers a reload.
		return (!isMovieLoaded() || (nCurPosition + 300) > nDuration ) ? true : false;
	}

	/**
	 * Start replaying the loaded weather video.
	 */
	private void play() {

		// While hidden the prepared video is kept but not started.
		if( mVisible )
		{
			if (setHolderAsDisplay()) {
	
				try {
					mMediaPlayer.start();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Set the Surface Holder as the current display.
	 * 
	 * @return
	 */
	private boolean setHolderAsDisplay() {

		boolean result = true;

		try {
			// Re-attaching the display fails if the wallpaper surface was destroyed; that is
			// reported as a permanent error.
			mMediaPlayer.setDisplay(mMySurfaceHolder);

		} catch (IllegalArgumentException e) {
			Utils.printDebug(null, "Surface has released");
			e.printStackTrace();
			callPermanentErrorCallback();

			result = false;
		}

		return result;
	}

	public void pause() {

		Utils.printDebug(null, "pause()");
		try {

			if (mMediaPlayer.isPlaying()) {

				mMediaPlayer.pause();
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public void playVideo(String videoPath, boolean isExternalResource) {
				
		mStartVideoTime = System.currentTimeMillis();
		Utils.printDebug(null, String.format("playVideo - startTime = [%d]", mStartVideoTime));
		
		// A new path or an unusable current load restarts the retry count and loads from scratch;
		// otherwise playback just continues.
		if( !mVideoPath.equals(videoPath) || isReloadNecessary() )
		{
			mReloadCount = 0;
	
			mIsExternalResource = isExternalResource;
	
			mVideoPath = videoPath;
	
			if (isExternalResource) {
				loadWeatherWithExternalSource();
			} else {
				loadWeatherWithAssetSource();
			}
		}
		else
			play();
	}

	public void resume() {

		// Starts without checking visibility or prepare state; any error from start goes unhandled
		// here.
		if (mMediaPlayer != null && !mMediaPlayer.isPlaying())
			mMediaPlayer.start();
	}

	/**
	 * Provide the Callback instance of interface
	 * 
	 * @param permanentErrorListener
	 */
	public void setPermanentErrorListener(LiveWallpaperManager.PermanentErrorListener permanentErrorListener) {
		mPermanentErrorListener = permanentErrorListener;
	}

	/**
	 * Set visible status.
	 * 
	 * @param isVisible
	 */
	public void setVisible(boolean isVisible) {

		mVisible = isVisible;		
	 }

	
	/**
	 * Forwards everything to the given holder except setKeepScreenOn, which is ignored.
	 */
	private class MySurfaceHolder implements SurfaceHolder {

			private SurfaceHolder	mSurfaceHolder = null;
	
			public MySurfaceHolder( SurfaceHolder surfaceHolder )
			{
				mSurfaceHolder = surfaceHolder;
			}
			
			@Override
			public void addCallback(Callback callback) {
				
				mSurfaceHolder.addCallback(callback);
			}
			
			@Override
			public Surface getSurface() {

				return mSurfaceHolder.getSurface();
			}
			
			@Override
			public Rect getSurfaceFrame() {

				return mSurfaceHolder.getSurfaceFrame();
			}
			
			@Override
			public boolean isCreating() {
			
				return mSurfaceHolder.isCreating();
			}
			
			@Override
			public Canvas lockCanvas() {
			
				return mSurfaceHolder.lockCanvas();
			}
			
			@Override
			public Canvas lockCanvas(Rect dirty) {
			
				return mSurfaceHolder.lockCanvas(dirty);
			}
			
			@Override
			public void removeCallback(Callback callback) {
			
				mSurfaceHolder.removeCallback(callback);
			}
			
			@Override
			public void setFixedSize(int width, int height) {
			
				mSurfaceHolder.setFixedSize(width, height);
			}
			
			@Override
			public void setFormat(int format) {
			
				mSurfaceHolder.setFormat(format);
			}
			
			@Override
			public void setKeepScreenOn(boolean keepScreenOn) {
			}
			
			@Override
			public void setSizeFromLayout() {
			
				mSurfaceHolder.setSizeFromLayout();
			}
			
			@Override
			public void setType(int type) {
			
				mSurfaceHolder.setType(type);
			}
			
			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
			
				mSurfaceHolder.unlockCanvasAndPost(canvas);
			}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if( key.equals(Global.PREF_FLAG_CUR_SCENE_NAME) )
		{
			String strPrefValue = Utils.getStringSetting(mContext, Global.PREF_FLAG_CUR_SCENE_NAME);
			
			String videoName = strPrefValue + Global.SUFFIX_MP4;
			// Builds the path from the stored folder setting, so it follows a saved "low/"
			// fallback.
			mNewVideoPath = Utils.getStringSetting(mContext, "high/") + videoName;
			
			Utils.printDebug(null, "Complete - New VideoPath = "+mNewVideoPath);
			
			// A changed scene needs a new player because the old data source cannot be replaced
			// while prepared.
			if( !mNewVideoPath.equals(mVideoPath) )
			{		
				if( mMediaPlayer != null )
				{
					mMediaPlayer.release();
					initMediaPlayer();

					mVideoPath = mNewVideoPath;
	
					// Scene changes always load from assets and keep the current retry count.
					loadWeatherWithAssetSource();
				}
				else
					Utils.printDebug(null, "Media Player is NULL");
			}
			else
				mMediaPlayer.start();
		}
		else if( key.equals(Global.PREF_FLAG_STOP_VIDEO_TIME_IDX) )
			getStopVideoTime();
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Utils.printDebug(null, "Complete - VideoPath = "+mVideoPath);
		
		Utils.printDebug(null, String.format("playing = [%d],  end = [%d]", (System.currentTimeMillis()-mStartVideoTime), mStopVideoTime));
		
		// Loops forever when the stop time is 0; otherwise restarts only until the stop time has
		// passed since playVideo.
		if( mStopVideoTime == 0 || (System.currentTimeMillis()-mStartVideoTime) < mStopVideoTime )
			mMediaPlayer.start();
	}

	public void destroy() {

		Utils.printDebug(null, "destroy()");
		mContext.getSharedPreferences("config", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		
		try {

			// stop is only valid while playing; reset and release then free the player, which must
			// not be used afterwards.
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
			mMediaPlayer.release();
			
			mPermanentErrorListener = null;

		} catch (Exception e) {

			e.printStackTrace();
		}
	}
}
