/*
 * Application subclass that keeps two separate links to NotifyService. At startup it starts the
 * service and binds to it through mConnection, keeping a Messenger, and every preference change is
 * forwarded to the service as message code 1. A second link, made on demand by startWeatherService
 * or newServiceConnection, stores an IPlaybackService proxy that the synchronized wrapper methods
 * call. Those wrappers return 0 or false, or do nothing, when the proxy is not bound or a
 * RemoteException occurs, so callers cannot tell a failure from a real zero.
 */
package com.dorlera.skyweather;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.dorlera.skyweather.service.IPlaybackService;
import com.dorlera.skyweather.service.NotifyService;
import com.dorlera.skyweather.share.apps.ApplicationBase;
import com.dorlera.skyweather.util.Utils;

import java.util.List;

public class WeatherApplication extends ApplicationBase {
	/**
	 * Set by the constructor, so instance() returns null until the platform has created the
	 * Application object.
	 */
	private static WeatherApplication app;
	private SharedPreferences pref;
	/**
	 * Messenger from the startup binding; null before connection and after disconnect, and the
	 * preference listener sends nothing while it is null.
	 */
	private Messenger mService;
	private Intent serviceIntent = null;
	private ServiceConnection serviceConnection = null;
	private boolean mBound;
	/**
	 * Proxy from the second binding; every wrapper method checks it for null before calling it.
	 */
	private IPlaybackService myPlaybackService = null;
	/**
	 * Set only by newServiceConnection and cleared by disConnection, so unbindService runs at most
	 * once for each such connection.
	 */
	private boolean serviceRunning = false;

	public WeatherApplication() {
		app = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// startService keeps the service running on its own; binding with flags 0 then only
		// attaches mConnection and does not create the service itself.
		Intent intent = new Intent(this, NotifyService.class);
		startService(intent);
		bindService(intent, mConnection, 0);
		pref = Utils.prefs();
		// The listener is held in a field because SharedPreferences keeps only weak references to
		// registered listeners.
		pref.registerOnSharedPreferenceChangeListener(listener);
	}

	private OnSharedPreferenceChangeListener listener = new OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// The key is ignored: any change, including the null key from notifyUpdate, sends a
			// bare message with what = 1, and a failed send is only logged.
			if (mService != null) {
				Message msg = new Message();
				msg.what = 1;
				try {
					mService.send(msg);
					Log.d("Weather", "Updated Pref Message Sent.");
				} catch (RemoteException e) {
					Log.d("Weather", "Updated Pref Message Sending Failed.");
				}
			}
		}
	};

	public void notifyUpdate() {
		// Passing a null key reuses the listener to push the same what = 1 message without any
		// real preference change.
		listener.onSharedPreferenceChanged(pref, null);
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mService = null;
			mBound = false;
		}
	};

	public static WeatherApplication instance() {
		return app;
	}

	public void startWeatherService() {
		// A null result means no running service has this class name, so it is started and bound
		// fresh.
		if (WeatherApplication.isServiceExisted(this,
				"com.dorlera.skyweather.service.NotifyService") == null) {
			Log.e("Weather", "service real create...");
			newServiceConnection();
		} else {
			Log.e("Weather", "service exist...");
			// The service is running but no proxy is held, so bind with BIND_AUTO_CREATE; the
			// proxy arrives later in onServiceConnected, not before bindService returns.
			if (myPlaybackService == null) {
				Log.e("Weather", "service create...");
				serviceIntent = new Intent(this, NotifyService.class);
				serviceConnection = new ServiceConnection() {
					@Override
					public void onServiceConnected(ComponentName name,
							IBinder service) {
						myPlaybackService = IPlaybackService.Stub
								.asInterface(service);
					}

					@Override
					public void onServiceDisconnected(ComponentName name) {
						myPlaybackService = null;
					}

				};
				bindService(serviceIntent, serviceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				// With a proxy held, the handler is recreated only if the service reports it is
				// not alive; a failed remote check also returns false, so createHandler is tried.
				if (!isHandlerLive()) {
					createHandler();
				}
				Log.e("Weather", "service real exist...");
			}
		}
	}

	public synchronized void newServiceConnection() {
		Log.e("Weather", "new service ...");
		serviceIntent = new Intent(this, NotifyService.class);
		// Starting before binding keeps the service alive after disConnection drops the binding.
		startService(serviceIntent);
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.e("Weather", "service connected");
				myPlaybackService = IPlaybackService.Stub.asInterface(service);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.e("Weather", "service disconnected");
				myPlaybackService = null;
			}
		};
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		// Set right away, before onServiceConnected has delivered the proxy.
		serviceRunning = true;
	}

	public synchronized void disConnection() {
		if (serviceRunning == true) {
			serviceRunning = false;
			unbindService(serviceConnection);
		}
	}

	public static ComponentName isServiceExisted(Context context,
			String className) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		// Integer.MAX_VALUE asks for every running service; an empty list returns null at once.
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(Integer.MAX_VALUE);

		if (!(serviceList.size() > 0))
			return null;

		for (int i = 0; i < serviceList.size(); i++) {
			ActivityManager.RunningServiceInfo serviceInfo = serviceList.get(i);
			ComponentName serviceName = serviceInfo.service;
			// Only the class name is compared, so the first entry whose getClassName equals
			// className exactly is returned.
			if (serviceName.getClassName().equals(className)) {
				return serviceName;
			}
		}
		return null;
	}

	public synchronized int sendMsgData(String msgData) {
		// Returns the service's result, or 0 when no proxy is bound or the remote call fails.
		int ret = 0;
		try {
			if (myPlaybackService != null)
				ret = myPlaybackService.sendMsgData(msgData);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public synchronized int getState() {
		int ret = 0;
		try {
			if (myPlaybackService != null)
				ret = myPlaybackService.getState();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public synchronized boolean isHandlerLive() {
		boolean ret = false;
		try {
			// The service reports liveness as an int, and only 1 counts as alive.
			if (myPlaybackService != null)
				ret = (myPlaybackService.isHandlerLive() == 1);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public synchronized void createHandler() {
		try {
			if (myPlaybackService != null)
				myPlaybackService.createHandler();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public synchronized void formatData() {
		// Does nothing when no proxy is bound; a remote failure is only printed.
		try {
			if (myPlaybackService != null)
				myPlaybackService.formatData();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
