/*
 * Plays a video file through native decoding methods, drawing each decoded frame into a Bitmap and
 * then onto a SurfaceHolder. The constructor opens the file and the video stream and, when the
 * total time is nonzero, starts a background thread that decodes frames while mPlay is true. The
 * thread paces frames from the frame rate and mSpeed, advances mCurTime, and reports time,
 * progress and play state to the parent handler. It hands each frame to mHandler for drawing.
 * mSurfaceHolder is the lock shared by the decode pass, finish and setSurfaceSize, so native
 * close, reopen and decode never overlap. Callers start playback with setPlayPause(true) and end
 * it with finish.
 */
package com.evnelia.FFMpegJNI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

public class FFMpegAV
{
	/**
	 * Message codes sent to the parent handler; UPDATEPLAYSTATE carries the play state in arg1, 0
	 * meaning stopped.
	 */
	public static final int   UPDATECURRENTTIME       = 1;
	public static final int   UPDATETOTALTIME         = 2;
	public static final int   UPDATECURRENTPROGRESS   = 3;
	public static final int   UPDATEPLAYSTATE         = 4;
	/**
	 * Step used by setForward and setBackward, in the same units as mCurTime.
	 */
	private static final int   FORWARDBACKWARDTIME     = 2 * 1000;    //2s
	private static final String TAG      ="FFMpeg::AVThread";
	private static final int AUDIO_DATA_ID = 1;
	/**
	 * Also the value nativeDecodeVideoFrameFromFile returns for a decoded video frame, compared in
	 * the decode loop.
	 */
	private static final int VIDEO_DATA_ID = 2;  
	private static final int AVCODEC_MAX_AUDIO_FRAME_SIZE   = 200000;
	
    private SurfaceHolder   mSurfaceHolder;
    private Bitmap          mBackground;
    private boolean         mVideoOpened;
    private boolean         mRunThread;
    private boolean         mPlay;
    private long            mTotalTime;
    private long            mCurTime;
    private int             mFramesbySec;
    private int             mSpeed;
    private boolean         mFinish;
    private Handler         mParentHandler;
    private boolean         stopAnim;
    

	public boolean isStopAnim() {
		return stopAnim;
	}

	public void setStopAnim(boolean stopAnim) {
		this.stopAnim = stopAnim;
	}
	
 // Draws the decoded video frame onto the surface
  	private Handler mHandler = new Handler() {
  		// The no-argument Handler binds to the looper of the thread constructing this object, so
  		// drawing runs on that thread, not on the decode thread.
  		@Override
  		public void handleMessage(Message msg) {
  			
  			Canvas canvas = null;
  			switch (msg.what) {
  			case VIDEO_DATA_ID:
  				try {
  					// After finish or setRunThread(false), frames still queued are dropped.
  					if (mRunThread == false) {
  						break;
  					}
  					canvas = mSurfaceHolder.lockCanvas(null);
          			// Copies the current decoded frame into mBackground before it is drawn at the
          			// top-left corner; any exception is dropped, and finally still posts the
          			// canvas if it was locked.
          			nativeUpdateBitmap();
  					canvas.drawBitmap(mBackground, 0, 0, null);
  					
  				} catch (Exception e) {
  				} finally {
  					if (canvas != null) {
  						mSurfaceHolder.unlockCanvasAndPost(canvas);
  					}
  				}
  				break;
  			case AUDIO_DATA_ID:
  				break;
  			default:
  				break;
  			}
  		}
  	};
 
    public FFMpegAV(SurfaceHolder aSurfaceHolder, Context aContext, Handler aHandler, String strVideoFile)
    {
        mSurfaceHolder      = aSurfaceHolder;
        mParentHandler      = aHandler;
        
        // Starts at 640x480 RGB_565; setSurfaceSize later replaces it with a scaled copy.
        mBackground         = Bitmap.createBitmap(640, 480, Bitmap.Config.RGB_565);
		// A nonzero result means the open failed, so native state is closed before the exception
		// is thrown.
		if(0!=nativeOpenFromFile(strVideoFile))
   	    {
    		nativeClose();
            Log.i(TAG, "nativeOpen() failed, throwing RuntimeException" );
            throw new RuntimeException();
   	    }
		// Opened only when nativeOpenVideo returns 0; on failure the video side is closed and the
		// constructor throws.
		mVideoOpened            = !(0!=nativeOpenVideo(mBackground));
        if(!mVideoOpened)
        {
        	nativeCloseVideo();
        }
        
        if(!mVideoOpened)
        {
            Log.i(TAG, "unable to open a stream, throwing RuntimeException" );
            throw new RuntimeException();
        }
            
        mRunThread              = true;
        mPlay                   = false;
                
        mTotalTime              = nativeTotalTime();
        mCurTime                = 0;
        mFramesbySec            = nativeGetFramesBySec();
        mSpeed                 = 1;
       
        // With a total time of 0 neither the total-time message nor the decode thread is produced,
        // so playback never advances.
        if(mTotalTime != 0)
        {
        	mParentHandler.sendEmptyMessage(UPDATETOTALTIME);
        
        Thread videoThread= new Thread()                       
        {
            public void run()
            {
            	int decodeResult;
            	boolean isFirstFrame = true;
                long frameStart,sleepTime;                    
                // Per-frame step: at 25 frames per second it is 1000000/25 = 40000, added to
                // mCurTime per frame and used as the pacing budget; a frame rate of 0 makes this
                // division throw inside the thread.
                long nDefaultSleepTime  = 1000000/mFramesbySec;
                mFinish                 = false;
                
                while(mRunThread)
                {
                	while(mPlay)
                	{
                        // Held for the whole pass, including the 30 sleep, so finish and
                        // setSurfaceSize wait for the current pass to end.
                        synchronized(mSurfaceHolder)
                        {
                            frameStart   = System.currentTimeMillis();
                            //decode Video
                            
                            if(isFirstFrame || !isStopAnim())
                            {
                            // Reached on the first pass or while stopAnim is false; with stopAnim
                            // set after the first frame, a pass decodes nothing, leaves mCurTime
                            // unchanged and only sleeps.
                            decodeResult   = nativeDecodeVideoFrameFromFile();
                          
                            if(decodeResult == VIDEO_DATA_ID)
                            {	
                            	isFirstFrame = false;
                            	mHandler.sendEmptyMessage(VIDEO_DATA_ID);                            	
	                            	
                            	mCurTime  += nDefaultSleepTime;
                                
                                // Past the end: rewind to 0, seek the native side to 0, stop
                                // playback and report play state 0; clearing mPlay ends the inner
                                // loop after this pass.
                                if(mCurTime > mTotalTime)
                                {
                                	mCurTime = 0;                                
                                	nativeSeek(mCurTime/1000.0);
                					mPlay = false;
                					 /* 
              					      * Report the stopped play state to the parent handler
              					  	  */
                      				Message updateUIMsg = new Message();
                      				updateUIMsg.what = UPDATEPLAYSTATE;
                      				updateUIMsg.arg1 = 0;                      				
                      				mParentHandler.sendMessage(updateUIMsg);
                                }
                            	mParentHandler.sendEmptyMessage(UPDATECURRENTTIME);
                            	mParentHandler.sendEmptyMessage(UPDATECURRENTPROGRESS);
                            	
                            	sleepTime = (System.currentTimeMillis() - frameStart);
                                // Budget minus decode time; with step 40000, speed 1 and a 15 ms
                                // decode the thread sleeps 39985, and speed 2 doubles the budget,
                                // so a larger mSpeed slows the pacing.
                                sleepTime = mSpeed*nDefaultSleepTime - sleepTime;
                                
                                // Only a positive value, after the cast to int, leads to a sleep.
                                if((int)sleepTime > 0)
                                {
                                	try
                                    {
                                        Thread.sleep(sleepTime);
                                    } catch (InterruptedException e1)
                                    {
                                       e1.printStackTrace();
                                    }
                                }                            
	                         }
                            else
                            {
                            	// Any other decode result still advances the clock one step and
                            	// applies the same end-of-stream rewind, without drawing.
                            	mCurTime  += nDefaultSleepTime;
	                            
	                            if(mCurTime > mTotalTime)
	                            {
	                            	mCurTime = 0;
	                            	
	                            	nativeSeek(mCurTime/1000.0);
	            					mPlay = false;
	            					 /* 
	          					      * Report the stopped play state to the parent handler
	          					  	  */
	                  				Message updateUIMsg = new Message();
	                  				updateUIMsg.what = UPDATEPLAYSTATE;
	                  				updateUIMsg.arg1 = 0;                      				
	                  				mParentHandler.sendMessage(updateUIMsg);
	            				}
                            }
                            }
                            try
                            {
                                Thread.sleep(30);
                            } catch (Exception e1)
                            {
                            }
                        }// end synchronized
                    }// end while(mPlay)
                }// end while(mRunThread)
                // Set once the outer loop ends after mRunThread is cleared.
                mFinish = true;
            }
        };//end Thread(){}
        videoThread.start();
        }
    }
    
    // Stops playback and the decode thread, then closes the native context
    public void finish()
    	{
    		// Clearing both flags ends the decode thread after its current pass.
    		mPlay     = false;
    		mRunThread  = false;
    		while(mFinish)
    		{
    			try
    			{
    				Thread.sleep(1);
    			}
    			catch(Exception e)
    			{
    				e.printStackTrace();
    			}
    		}    	
        
            synchronized(mSurfaceHolder)
    		{//enter ffmpeg native.... 
    			// Closed under the same lock as a decode pass, so it cannot run during one.
    			nativeClose();
    		}
    	}
    
    // Rescales the frame bitmap and reopens the video for it
    public void setSurfaceSize(int aWidth, int aHeight)
    	{
    		synchronized(mSurfaceHolder)
    		{
    			// The old bitmap is scaled to the new size, and an open video is closed and
    			// reopened against it; if the reopen fails, playback is finished.
    			mBackground      = Bitmap.createScaledBitmap(mBackground, aWidth, aHeight, true);
    			if(mVideoOpened)
    			{
    			  nativeCloseVideo();
    			  mVideoOpened = !(0!=nativeOpenVideo(mBackground));
    		      if(!mVideoOpened)
    		         {
                   	nativeCloseVideo();
                   	Log.i(TAG, "unable to reopen video" );
                   	finish();
    		        }
    			}
                
    		}
    	}
    
    public void setForward()
    	{
    		// Clamped to the total: 9000 plus 2000 gives 11000, which becomes 10000 when the total
    		// is 10000.
    		mCurTime += FORWARDBACKWARDTIME;
    		if(mCurTime > mTotalTime)
    		{
    			mCurTime = mTotalTime;
    		}
    		nativeSeek(mCurTime/1000.0);
    		mParentHandler.sendEmptyMessage(UPDATECURRENTTIME);	
    		mParentHandler.sendEmptyMessage(UPDATECURRENTPROGRESS);
    	}
    
    public void setBackward()
	{
    	// Clamped at 0: 1500 minus 2000 gives -500, which becomes 0.
    	mCurTime -= FORWARDBACKWARDTIME;
    	if(mCurTime < 0)
		{
    		mCurTime = 0;
		}
		nativeSeek(mCurTime/1000.0);
		mParentHandler.sendEmptyMessage(UPDATECURRENTTIME);	
		mParentHandler.sendEmptyMessage(UPDATECURRENTPROGRESS);
	}
    
    public void seek(long nSeekTime)
    	{
    		// Stored as given, without the clamping that setForward and setBackward apply, and
    		// only the current-time message is sent.
    		mCurTime = nSeekTime;
    		nativeSeek(mCurTime/1000.0);
    		mParentHandler.sendEmptyMessage(UPDATECURRENTTIME);
    	}
 
    public long getCurrentTime()
    	{
        	return mCurTime;
    	}
    
    public long getTotalTime()
    	{
        	return mTotalTime;
    	}
    
    public void setSpeed(int nSpeed)
    	{
    		// Multiplies the per-frame pacing budget in the decode thread.
    		mSpeed = nSpeed;
    	}

    public int getSpeed()
    	{
    		return mSpeed;
    	}
    
    public void setRunThread(boolean bRun)
    	{
    	    mRunThread = bRun;
    	}
    
    public boolean getRunThread()
    	{
    	    return mRunThread;
    	}
    
    public void setPlayPause(boolean bPlay)
    	{
    		// True lets the decode thread run its inner loop; false makes it leave that loop after
    		// the current pass.
    		mPlay = bPlay;
    	}

    public boolean getPlayPause()
    	{
    		return mPlay;
    	}
    
    //ffmpeg native api	
    public native int       nativeOpenFromFile(String fileName);
    public native int       nativeOpenVideo(Bitmap bitmap);
    public native int       nativeOpenAudio(byte[] m, int[] p);
    public native void      nativeCloseVideo();
    public native void      nativeCloseAudio();
    public native void      nativeClose();
    public native int       nativeGetWidth();
    public native int       nativeGetHeight();
    public native int       nativeGetBitRate();
    public native int       nativeGetFramesBySec();
    public native int       nativeGetChannels();
    public native int       nativeDecodeVideoFrameFromFile();
    public native int       nativeDecodeAudioFrameFromFile();
    public native long      nativeTotalTime();
    public native int       nativeUpdateBitmap();
    /**
     * Each caller here passes mCurTime divided by 1000.0, so 4000 becomes 4.0; the result is never
     * checked.
     */
    public native int       nativeSeek(double timebase);

    
    static
    {    	
    	// Both libraries load when the class is first initialized, before any native method can
    	// run; a missing library throws UnsatisfiedLinkError.
    	System.loadLibrary("ffmpeg");
    	System.loadLibrary("evnelia");
    }
}
