/*
 * Plays a muted, looping video from an app asset or a file path on a SurfaceView, building a fresh
 * MediaPlayer whenever the surface is created, or the path changes while the surface exists, and a
 * path is set. setVideoPath, surfaceCreated and surfaceDestroyed synchronize on the view, and
 * surfaceDestroyed releases the player.
 */
package com.dorlera.skyweather.ui.view;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class VideoPlayView extends SurfaceView implements SurfaceHolder.Callback {

    private MediaPlayer player;
    private String videoPath;
    private boolean isExternal;

    private boolean bCreated;
    private boolean bPrepared;
    private boolean bPlaying;

    /**
     * Counts media-server restarts over the view's lifetime; it is never reset, so at most ten
     * recoveries happen.
     */
    private int retry = 0;

    public VideoPlayView(Context context) {
        super(context);

        getHolder().addCallback(this);
    }

    public VideoPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        getHolder().addCallback(this);
    }

    public VideoPlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        getHolder().addCallback(this);
    }

    private void init() {
        player = new MediaPlayer();
        if (player != null) {
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {

                    // media server died: reopen the video
                    if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED && bCreated && retry < 10) {
                        // Rebuilds the player just as a new surface would, only while the surface
                        // still exists; returning true marks the error handled.
                        surfaceCreated(getHolder());
                        retry++;
                    }
                    return true;
                }
            });
            bPlaying = false;
            bPrepared = false;
        }
    }

    private void uninit() {
        if (player != null) {
            if (bPlaying) {
                player.stop();
            }
            player.release();

            bPlaying = false;
            bPrepared = false;

            player = null;
        }
    }

    /**
     * Assets are opened through a descriptor with offset and length, while external paths go to
     * setDataSource directly; prepare blocks until the player is ready, and bPrepared is set only
     * if every step succeeds.
     */
    private void openVideo() throws Exception {
        if (!isExternal) {
            AssetFileDescriptor afd = getContext().getAssets().openFd(videoPath);
            // The player keeps its own copy of the descriptor, so this one is closed at once.
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
        } else {
            player.setDataSource(videoPath);
        }

        player.prepare();
        player.setVolume(0, 0);
        player.setLooping(true);
        bPrepared = true;
    }

    public void setVideoPath(String newVideoPath, boolean isExternal) {
        synchronized (this) {
            // A null path is ignored, as is the same path while it is already playing; anything
            // else restarts playback at once if a surface exists, or waits for surfaceCreated.
            if (newVideoPath != null && (!newVideoPath.equals(videoPath) || !bPlaying)) {
                this.videoPath = newVideoPath;
                this.isExternal = isExternal;

                if (bCreated) {
                    surfaceCreated(getHolder());
                }
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (this) {
            bCreated = true;
            if (videoPath == null || videoPath.length() == 0) {
                return;
            }

            try {
                // The old player is stopped and released before the new one is built, so at most
                // one player is held; on any failure the new player is released too.
                uninit();

                init();

                openVideo();

                player.setDisplay(holder);

                if (bPrepared) {
                    player.start();
                    bPlaying = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (player != null) {
                    uninit();
                }
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (this) {
            bCreated = false;
            uninit();
        }
    }

    public void release() {
        uninit();
    }
}
