/*
 * Runs the live wallpaper: on create it makes sure a scene name is stored, starts the weather
 * service and the location listeners, and listens to the config preferences. When the stored scene
 * name changes, the new video name is recorded and picked up the next time an engine becomes
 * visible. Each engine owns a LiveWallpaperManager on its surface, plays the current video when
 * shown, pauses when hidden, and destroys the manager along with itself.
 */
package com.dorlera.skyweather.services;

import static com.dorlera.skyweather.global.Global.PREF_FLAG_CUR_SCENE_NAME;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.dorlera.skyweather.global.Global;
import com.dorlera.skyweather.util.Utils;
import com.dorlera.skyweather.videoplayers.LiveWallpaperManager;

public class WeatherWallpaperService extends WallpaperService
									 implements OnSharedPreferenceChangeListener {
	
	public interface PermanentErrorListener {
		public void onPermanentErrorDetected();
	}
	
	private Context mContext = null;
	private String m_strCurVideoName = "";
	private String m_strPrevVideoName = "";
	private boolean m_bChanged = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// init has to run first because it sets mContext, which the two start calls below need.
		init();
		
		// Start weather service.
		Utils.startWeatherService(mContext);
		Utils.startLocationListeners(mContext);
	}

	@Override
	public void onDestroy() {
		getSharedPreferences("config", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	private void init()
	{
		mContext = getApplicationContext();
		// Register preference
		SharedPreferences prefs = getSharedPreferences("config", Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		String strCurSceneName = Utils.getStringSetting(mContext, PREF_FLAG_CUR_SCENE_NAME);
		// An empty stored name is replaced by the clear scene's name and saved, so later reads
		// find a value.
		if(strCurSceneName.equals("") == true)
		{
			strCurSceneName = Utils.getCurSceneName(mContext, 
					             Global.SCENE_CLEAR);
			Utils.setStringSetting(mContext, PREF_FLAG_CUR_SCENE_NAME, strCurSceneName);
		}
		
		m_strCurVideoName = strCurSceneName + Global.SUFFIX_MP4;
		m_strPrevVideoName = m_strCurVideoName;
	}

	@Override
	public WallpaperService.Engine onCreateEngine() {
		return new MyWallpaperEngine();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if(key.equals(PREF_FLAG_CUR_SCENE_NAME) == true)
		{
			// The new name only takes effect when an engine next becomes visible; a wallpaper that
			// is already showing keeps playing its current video.
			m_strCurVideoName = Utils.getStringSetting(mContext, PREF_FLAG_CUR_SCENE_NAME)
					            + Global.SUFFIX_MP4;
			
			if(!m_strCurVideoName.equals(m_strPrevVideoName))
			{
				m_strPrevVideoName = m_strCurVideoName;
				m_bChanged = true;
			}
		}
	}
	
	class MyWallpaperEngine extends WallpaperService.Engine
	{
		private LiveWallpaperManager mWallpaperManager = null;
		
		MyWallpaperEngine()
		{
			super();
		}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) 
		{
			super.onCreate(surfaceHolder);
			
			// Each engine gets its own manager bound to its own surface; onDestroy below releases
			// it.
			mWallpaperManager = new LiveWallpaperManager(mContext, surfaceHolder);
			Utils.printDebug(null, "onCreate() " + this.hashCode());
		}
		
		@Override
		public void onDestroy() 
		{
			super.onDestroy();
			
			mWallpaperManager.destroy();
			
			Utils.printDebug(null, "onDestroy() " + this.hashCode());
		}
		
		@Override
		public void onVisibilityChanged(boolean bVisible) {
			
			super.onVisibilityChanged(bVisible);
			Utils.printDebug(null, "onVisibilityChanged( " + bVisible + " ) ");
			Utils.printDebug(null, "m_bChanged = " + m_bChanged);
			
			
			mWallpaperManager.setVisible(bVisible);
			
			if(bVisible)
			{
				// Play video
				mWallpaperManager.playVideo(m_strCurVideoName);
			}
			else
			{
				// Pause video
				mWallpaperManager.pause();
			}
		}
	}
}
