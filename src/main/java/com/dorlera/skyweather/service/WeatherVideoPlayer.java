/*
 * Plays a short muted scene video on a wallpaper surface with MediaPlayer, loading it either as an
 * asset through a file descriptor or as a file under a prefix path. Every load goes reset,
 * setDataSource, prepareAsync. onPrepared then checks the duration and either plays or reloads,
 * and gives up through the permanent-error listener after three retries. play() turns on native
 * looping above API 14, and onCompletion otherwise restarts or reloads the video. A one-second
 * monitor Runnable on mHandler pauses playback when the screen goes off or the stop time passes,
 * and restarts it when the screen comes back on; destroy releases the player.
 */
package com.dorlera.skyweather.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.dorlera.skyweather.share.util.Util;
import com.dorlera.skyweather.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

@SuppressWarnings("deprecation")
public class WeatherVideoPlayer implements MediaPlayer.OnCompletionListener {

    private Context mContext = null;
    /**
     * Created without a Looper argument, so it is bound to the constructing thread's looper and
     * monitorThread runs there.
     */
    private Handler mHandler = new Handler();
    /**
     * Open descriptor from the latest asset load; null when none is open.
     */
    private AssetFileDescriptor mAssetFileDescriptor = null;
    private MediaPlayer mMediaPlayer = null;
    private MySurfaceHolder mMySurfaceHolder = null;
    /**
     * Told when playback cannot be recovered: after too many reloads, or when the surface is gone.
     */
    private LiveWallpaperManager.PermanentErrorListener mPermanentErrorListener = null;
    /**
     * Reload attempts since playVideo last started a fresh load; more than 3 triggers the
     * permanent-error listener.
     */
    private int mReloadCount = 0;
    /**
     * Chooses between an external file path and an asset name for every load and reload.
     */
    private boolean mIsExternalResource = true;
    /**
     * play() starts nothing while this is false, though loading still goes ahead.
     */
    private boolean mVisible = false;

    private String mVideoPath = ""; // 백그라운드 폴더에 저장된 파일 이름.
    /**
     * Path built from settings in onSharedPreferenceChanged and compared with mVideoPath.
     */
    private String mNewVideoPath = "";
    /**
     * Wall-clock ms at the last playVideo call; the stop time is measured from here.
     */
    private long mStartVideoTime = 0;
    /**
     * Playback budget in ms after mStartVideoTime; 0 means no limit.
     */
    private long mStopVideoTime = 0;
    /**
     * Screen state seen by the previous monitor tick, used to detect an off-to-on change.
     */
    private boolean mPrevIsScreenOn = true;

    /**
     * The real holder is wrapped before the player sees it, and the player is built last because
     * initMediaPlayer binds it to that wrapper.
     */
    public WeatherVideoPlayer(Context context, SurfaceHolder surfaceholder)
    {
        mContext = context;
        resetStopVideoTime();

        mMySurfaceHolder = new MySurfaceHolder(surfaceholder);
        mMySurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        initMediaPlayer();
    }

    private void callPermanentErrorCallback() {
        if (mPermanentErrorListener != null)
            mPermanentErrorListener.onPermanentErrorDetected();
    }

    /**
     * Closes and clears the descriptor, logging any IOException; on return the field is null in
     * every case.
     */
    private void closeFileDescriptorIfExist() {
        if (mAssetFileDescriptor == null) {
            Utils.printDebug(null, "AssetFileDescriptor IOExcpetion");
        } else {
            try {
                mAssetFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mAssetFileDescriptor = null;
        }
    }

    private void resetStopVideoTime() {
        mStopVideoTime = 0;
    }

    /**
     * Builds a new player bound to the wrapped holder and attaches the completion, prepared and
     * error listeners; callers release the old player first.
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

    private void initOnErrorListener() {
        mMediaPlayer
                .setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Utils.printDebug(null, "MediaPlayer error what = " + what + "/" + "extra = " + extra);

                        // Only a dead media server is handled: the player is replaced, then reset
                        // when the video file is missing. Returning false marks the error as
                        // unhandled.
                        switch (what) {
                            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                                mMediaPlayer.release();
                                initMediaPlayer();
                                if (!isSourceFileExist())
                                    mMediaPlayer.reset();
                                break;
                        }
                        return false;
                    }
                });
    }

    private void initOnPreparedListener() {
        // Fires when prepareAsync finishes. A valid duration closes the asset descriptor and
        // plays; otherwise the same source is loaded again.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (isLoadSuccess() == false) {
                    reload();
                } else {
                    closeFileDescriptorIfExist();
                    play();
                }
            }
        });
    }

    // return true : 정상로드, false : 새로로드
    private boolean isLoadSuccess() {
        // Durations are in ms. A duration of 0 (unknown, or getDuration threw) or anything over
        // 15000 counts as a failed load; for example, 8000 passes while 20000 triggers a reload.
        int duration = 0;
        try {
            duration = mMediaPlayer.getDuration();
            Utils.printDebug(null, "Prepared Video Duration = " + duration);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (duration == 0 || duration > 15000) ? false : true;
    }

    private boolean isMovieLoaded() {
        // A width of 0 means no video size is known yet, which is taken as nothing loaded.
        int width = mMediaPlayer.getVideoWidth();
        return width != 0;
    }

    private boolean isReloadNecessary() {
        // Returns true when nothing is loaded or playback is within 300 ms of the end. Example:
        // position 9800 of 10000 gives 9800 + 300 = 10100 > 10000, so the video is loaded again
        // instead of resumed.
        int currentDuration = 0;
        int totalDuration = 0;
        if (isMovieLoaded()) {
            currentDuration = mMediaPlayer.getCurrentPosition();
            totalDuration = mMediaPlayer.getDuration();
            Utils.printDebug(null, "isReloadNecessary : " + currentDuration
                    + "/" + totalDuration);
        }
        return ((isMovieLoaded() == false)
                || (currentDuration + 300) > totalDuration) ? true : false;
    }

    private boolean isSourceFileExist() {
        // Tests mVideoPath as a file path exactly as stored; null or empty means no file.
        if (mVideoPath == null || mVideoPath.length() == 0) {
            return false;
        } else {
            File f = new File(mVideoPath);
            return f.exists();
        }
    }

    private void loadWeatherWithAssetSource() {
        Utils.printDebug(null, "loadWeatherWithAssetSource() - mVideoPath="
                + mVideoPath);

        try {
            // Loads the path as an asset name, not as a file path; the descriptor stays open until
            // onPrepared, the next load or destroy closes it.
            closeFileDescriptorIfExist();
            mAssetFileDescriptor = mContext.getAssets().openFd(mVideoPath);
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(
                    mAssetFileDescriptor.getFileDescriptor(),
                    mAssetFileDescriptor.getStartOffset(),
                    mAssetFileDescriptor.getLength());
            // Volume 0 on both channels keeps the video silent.
            mMediaPlayer.setVolume(0, 0);

            // Returns at once, and onPrepared or onError carries on. Load exceptions are only
            // logged and start no retry.
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            Utils.printDebug(null, "Data Load Error");
            e.printStackTrace();
        }
    }

    private void loadWeatherWithExternalSource() {
        Utils.printDebug(null, "mVideoPath=" + mVideoPath);

        try {
            mMediaPlayer.reset();
            // The string returned for an empty name is used as the directory prefix for the stored
            // name.
            mMediaPlayer.setDataSource(Util.getCopyAssetPath(mContext, "") + mVideoPath);
            mMediaPlayer.setVolume(0, 0);

            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            Utils.printDebug(null, "Data Load Error");
            e.printStackTrace();
        }
    }

    private void play() {
        // Starts only when visible and when the wrapper can still be set as the display.
        if (mVisible == true) {
            if (setHolderAsDisplay() == true) {
                mMediaPlayer.start();

                // Native looping above API 14; on older versions onCompletion restarts the video.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    mMediaPlayer.setLooping(true);
            }
        }
    }

    private void reload() {
        // The count rises before the check, so failures 1 to 3 reload and the fourth calls the
        // error listener. It is reset only in playVideo's load branch.
        mReloadCount++;
        if (mReloadCount > 3) {
            callPermanentErrorCallback();
        } else {
            if (mIsExternalResource == true) {
                loadWeatherWithExternalSource();
            } else {
                loadWeatherWithAssetSource();
            }
        }
    }

    /**
     * An IllegalArgumentException from setDisplay is taken to mean the surface is gone, which is
     * reported as permanent.
     */
    private boolean setHolderAsDisplay() {
        boolean result = false;
        try {
            mMediaPlayer.setDisplay(mMySurfaceHolder);

            result = true;
        } catch (IllegalArgumentException e) {
            Utils.printDebug(null, "Surface has released");
            e.printStackTrace();

            callPermanentErrorCallback();

            result = false;
        }

        return result;
    }

    //
    // public method
    //
    public void destroy() {
        // Stops, resets and releases the player, closes the descriptor, drops the error listener
        // and cancels the monitor. One try covers every step, so an exception skips the steps
        // after it.
        Utils.printDebug(null, "destroy()");

        try {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
            mMediaPlayer.release();
            closeFileDescriptorIfExist();

            mPermanentErrorListener = null;
            mHandler.removeCallbacks(monitorThread);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When a stop time is set and the ms since playVideo have reached it, the video stays stopped;
     * for example, a 60000 limit with a start 70000 ms ago leaves it stopped. Otherwise, above API
     * 14 the player is rebuilt and the same source reloaded, and below it the finished player is
     * started again.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Utils.printDebug(null, "Complete - VideoPath = " + mVideoPath);
        Utils.printDebug(null,
                String.format("playing = [%d],  end = [%d]",
                        System.currentTimeMillis() - mStartVideoTime, mStopVideoTime));

        if (mStopVideoTime != 0 &&
                (System.currentTimeMillis() - mStartVideoTime) >= mStopVideoTime) {
            Utils.printDebug(null, "Batter saver - Video is paused.");
        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Utils.printDebug(null, "above ICE_CREAM_SANDWICH");
                mMediaPlayer.release();
                initMediaPlayer();

                if (mIsExternalResource) {
                    loadWeatherWithExternalSource();
                } else {
                    loadWeatherWithAssetSource();
                }
            } else {
                Utils.printDebug(null, "below ICE_CREAM_SANDWICH");
                mMediaPlayer.start();
            }
        }
    }

    /**
     * Builds the wanted path from the stored scene name plus .mp4, prefixed by the string stored
     * under "high/". If it matches the current path the player is just started; otherwise the
     * player is rebuilt and the new path loaded as the current source kind. The arguments are not
     * read.
     */
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        String curScene = Utils.getStringSetting(mContext, "CurSceneName");
        String curVideo = curScene + ".mp4";
        mNewVideoPath = Utils.getStringSetting(mContext, "high/") + curVideo;

        Utils.printDebug(null, "Complete - New VideoPath = " + mNewVideoPath);
        if (mNewVideoPath.equals(mVideoPath)) {
            mMediaPlayer.start();    
        } else {
            if(mMediaPlayer == null) {
                Utils.printDebug(null, "Media Player is NULL");
                return;
            }
            mMediaPlayer.release();
            initMediaPlayer();

            mVideoPath = mNewVideoPath;
            if (mIsExternalResource) {
                loadWeatherWithExternalSource();
            } else {
                loadWeatherWithAssetSource();
            }
        }
    }

    /**
     * Ms of playback allowed after playVideo; 0 turns the limit off.
     */
    public void setStopVideoTime(int time) {
        mStopVideoTime = time;
    }

    /**
     * Pauses only a playing player; exceptions, such as from a released player, are logged.
     */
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

    /**
     * Every call restarts the stop-time clock. The same path is only resumed while it is loaded
     * and more than 300 ms from its end; otherwise the reload counter is reset and the source is
     * loaded fresh.
     */
    public void playVideo(String videoPath, boolean isExternalResource) {
        mStartVideoTime = System.currentTimeMillis();

        String timeMillis = String.valueOf(Calendar.getInstance().getTimeInMillis());
        Utils.log("mNewVideoPath" + timeMillis + ":" + videoPath);
        if (mVideoPath.equals(videoPath) && isReloadNecessary() == false) {
            play();
        } else {
            mReloadCount = 0;
            mIsExternalResource = isExternalResource;
            mVideoPath = videoPath;
            if (mIsExternalResource) {
                loadWeatherWithExternalSource();
            } else {
                loadWeatherWithAssetSource();
            }
        }
        
        // The monitor runs only above API 14. Removing pending posts first leaves a single loop,
        // and setting mPrevIsScreenOn to true keeps the first tick from treating the screen as
        // just turned on.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mPrevIsScreenOn = true;
            mHandler.removeCallbacks(monitorThread);
            mHandler.postDelayed(monitorThread, 1000);
        }
    }

    /**
     * Starts a stopped player without checking visibility or the stop time.
     */
    public void resume() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying() == false) {
                mMediaPlayer.start();    
            }
        }
    }

    public void setPermanentErrorListener(LiveWallpaperManager.PermanentErrorListener listener) {
        mPermanentErrorListener = listener;
    }

    /**
     * Read by play(), so it must be true by the time a load finishes for playback to start.
     */
    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    //
    //private class
    //
    private class MySurfaceHolder implements SurfaceHolder {

        /**
         * Every SurfaceHolder call is forwarded to this holder except setKeepScreenOn, which is
         * dropped; the player is only ever given the wrapper.
         */
        private SurfaceHolder mSurfaceHolder = null;

        public MySurfaceHolder(SurfaceHolder surfaceholder) {
            mSurfaceHolder = surfaceholder;
        }

        @Override
        public void addCallback(SurfaceHolder.Callback callback) {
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
        public Canvas lockCanvas(Rect rect) {
            return mSurfaceHolder.lockCanvas(rect);
        }

        @Override
        public void removeCallback(SurfaceHolder.Callback callback) {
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
        public void setKeepScreenOn(boolean screenOn) {
            // not forwarded to the wrapped holder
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

    // Pauses playback while the screen is off or after the stop time,
    // and restarts the video when the screen turns back on.
    private Runnable monitorThread = new Runnable() {

        @Override
        public void run() {
            // Samples the screen state once a second on mHandler's thread.
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE); 
            boolean isScreenOn = pm.isScreenOn();
            Utils.printDebug(null, "Screen status = " + isScreenOn); 
            Utils.printDebug(null,
                    String.format("Monitor - playing = [%d],  end = [%d]",
                            System.currentTimeMillis() - mStartVideoTime, mStopVideoTime));
            // On a screen-off to screen-on transition with a stopped player, restarts through
            // playVideo, which posts a new monitor; this run does not re-post itself, so only one
            // loop remains. The restart uses the video's own source, asset or external.
            if (mPrevIsScreenOn == false && isScreenOn && !mMediaPlayer.isPlaying()
                    && !mVideoPath.equals("")) {
                playVideo(mVideoPath, mIsExternalResource);
            } else {
                // Saved before the checks so the next tick can see an off-to-on change.
                mPrevIsScreenOn = isScreenOn;

                if (isScreenOn == false) {
                    pause();
                }

                // Uses a strict > where onCompletion stops at >=; for example, a 60000 limit
                // pauses on the first tick more than 60 s after playVideo.
                if(mStopVideoTime != 0) {
                    if ((System.currentTimeMillis() - mStartVideoTime) > mStopVideoTime) {
                        Utils.printDebug(null, "Batter saver - Video is paused.");
                        pause();
                    }
                }

                // Only this branch re-posts, which keeps the loop running every 1000 ms.
                mHandler.postDelayed(this, 1000);
            }
        }

    };
}
