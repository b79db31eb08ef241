/*
 * Robolectric tests that drive the notification service, its handler and threads, the location
 * manager's weather cache and the live wallpaper engine through the host's shadows. setUp resets
 * the YLocationManager singleton and turns off location and weather auto-updates. It also installs
 * media player hooks: each created player shadow is recorded, and each descriptor data source is
 * named after the theme1 asset whose bytes it holds. Tests then save weather, send messages or
 * broadcasts, and poll the main looper with until() until the notification or the newest player
 * reaches the expected state. Tour tests start the local weather server and feed GPS fixes from
 * TOUR.
 */
package com.dorlera.skyweather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteCallbackList;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceView;

import com.dorlera.skyweather.model.WeatherForecast;
import com.dorlera.skyweather.model.WeatherForecastHourly;
import com.dorlera.skyweather.model.YLocation;
import com.dorlera.skyweather.service.LiveWallpaperService;
import com.dorlera.skyweather.service.NotifyHandler;
import com.dorlera.skyweather.service.NotifyService;
import com.dorlera.skyweather.service.YLocationManager;
import com.dorlera.skyweather.share.util.Util;
import com.dorlera.skyweather.ui.WeatherMainActivity;
import com.dorlera.skyweather.util.LocationThread;
import com.dorlera.skyweather.util.ThemeManager;
import com.dorlera.skyweather.util.UIUtil;
import com.dorlera.skyweather.util.Utils;
import com.dorlera.skyweather.util.WeatherThread;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.metawatch.manager.weather.WeatherData;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import weatherserver.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	Application app;
	YLocationManager locs;
	/**
	 * Every player shadow the create listener reports, in creation order; player() reads the last
	 * one, so assertions always follow the most recently built player.
	 */
	List<ShadowMediaPlayer> players = new ArrayList<>();

	/**
	 * Runs the tasks already due on the main looper without advancing its clock, so delayed posts
	 * stay queued.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 400 times, draining the looper before each check and sleeping 50 ms between,
	 * which gives background threads about 20 seconds of wall time; it returns false instead of
	 * throwing so the caller's assertTrue reports the failure.
	 */
	static boolean until(Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 400; i++) {
			idle();
			if (c.call()) return true;
			Thread.sleep(50);
		}
		return false;
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Clearing the static instance makes getYLocationManager build a new manager against this
		// test's application and preferences instead of returning one cached by a previous test.
		ReflectionHelpers.setStaticField(YLocationManager.class, "ylocationManager", null);
		locs = YLocationManager.getYLocationManager(app);
		set("CurrentLocation", false);
		set("AutoUpdateLocation", false);
		set("AutoUpdateWeather", false);
		// a device's decoder: every theme video opens as a 5 s clip; the fd is named by the asset it holds
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(5000, 0));
		// Recording the shadow at creation is the only way player() can reach players the code
		// under test builds internally.
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
		// For each theme file the asset's bytes are compared with as many bytes read from the
		// descriptor at its offset; the first exact match yields its theme1 path, which
		// DataSource.toDataSource in assertPlays reproduces, and no match or any exception yields
		// fd.
		DataSource.setFileDescriptorTransform((fd, off) -> {
			try {
				FileChannel ch = new FileInputStream(fd).getChannel();
				for (String f : ThemeManager.files) {
					byte[] a = app.getAssets().open("theme1/" + f).readAllBytes();
					// The buffer is sized to the asset, so Arrays.equals compares length and
					// content together and a descriptor holding a different clip never matches.
					ByteBuffer b = ByteBuffer.allocate(a.length);
					ch.read(b, off);
					if (Arrays.equals(a, b.array())) return "theme1/" + f;
				}
			} catch (Exception e) {
			}
			return "fd";
		});
	}

	/**
	 * commit writes synchronously, so the code under test sees the value at once; only Boolean and
	 * Integer are handled, and any other type fails the Integer cast.
	 */
	void set(String k, Object v) {
		SharedPreferences.Editor e = Utils.prefs().edit();
		if (v instanceof Boolean) e.putBoolean(k, (Boolean) v);
		else e.putInt(k, (Integer) v);
		e.commit();
	}

	/**
	 * timeStamp 1000 ms places the fetch in 1970, so isWithin3Hours rejects it; the hour argument
	 * is compared against a 6:00 sunrise and 18:00 sunset, so job3's hour 23 plays rain_night and
	 * hour 12 plays clear_day.
	 */
	static WeatherData weather(String cond, String icon, double f, double c, int hour) throws Exception {
		WeatherData d = new WeatherData();
		d.timeStamp = 1000;
		d.data = new JSONObject("{current_observation:{display_location:{city:Testville,state_name:S,country:US,latitude:1,longitude:2},"
				+ "local_epoch:1,local_tz_short:UTC,local_tz_long:UTC,local_tz_offset:'+0000',weather:'" + cond + "',icon:" + icon
				+ ",temp_f:" + f + ",temp_c:" + c + ",feelslike_f:1,feelslike_c:1,relative_humidity:'1%',visibility_mi:1,UV:1},sun_phase:{},"
				+ "moon_phase:{sunrise:{hour:6,minute:0},sunset:{hour:18,minute:0},percentIlluminated:1,ageOfMoon:1,current_time:{hour:" + hour + ",minute:0}}}");
		return d;
	}

	/**
	 * Looks up the notification posted with id 1234; null means none is active, which tests use to
	 * check that the notification is off.
	 */
	Notification shown() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1234);
	}

	String text() {
		Notification n = shown();
		// Yields the body line, such as "Rain 72°"; null when nothing is shown.
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	String title() {
		Notification n = shown();
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	/**
	 * Throws IndexOutOfBoundsException if no player was created yet.
	 */
	ShadowMediaPlayer player() {
		return players.get(players.size() - 1);
	}

	/**
	 * The application's startup already started and bound the service; the test plays the
	 * platform's part, then checks that a preference change alone, with no message, makes the
	 * service show the notification.
	 */
	@Test
	public void job1_appStartsAndBindsServiceAndSendsChangedSetting() throws Exception {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotifyService.class.getName(), started.getComponent().getClassName());
		// the platform's part: the started service is created and its binder handed to the app's connection
		NotifyService svc = Robolectric.buildService(NotifyService.class, started).create().get();
		shadowOf(app).getBoundServiceConnections().get(0).onServiceConnected(started.getComponent(), svc.onBind(started));
		// Weather saved while the Notification preference is off must not produce a notification.
		locs.saveWeather(0, weather("Rain", "rain", 71.6, 22.2, 12));
		assertNull(shown());
		set("Notification", true);
		idle();
		// 71.6 °F rounds to 72; no preference chose Celsius here.
		assertEquals("Rain 72\u00b0", text());
	}

	@Test
	public void job2_notificationShowsWeatherInUnitAndOpensApp() throws Exception {
		set("Notification", true);
		set("Fahrenheit", false);
		// create() without bind: with no weather saved for the first location, nothing may be
		// shown yet.
		ServiceController<NotifyService> c = Robolectric.buildService(NotifyService.class).create();
		NotifyService svc = c.get();
		assertNull(shown()); // first location has no weather yet
		locs.saveWeather(0, weather("Rain", "rain", 71.6, 22.2, 12));
		Messenger m = new Messenger(svc.onBind(null));
		// A message with what 1 makes the service redraw from the saved weather and current
		// preferences; 22.2 °C rounds to 22.
		m.send(Message.obtain(null, 1));
		idle();
		assertEquals("Rain 22\u00b0", text());
		assertTrue((shown().flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The content intent must open the main activity, and FLAG_ONGOING_EVENT keeps the
		// notification from being swiped away.
		assertEquals(WeatherMainActivity.class.getName(), shadowOf(shown().contentIntent).getSavedIntent().getComponent().getClassName());
		set("Fahrenheit", true);
		m.send(Message.obtain(null, 1));
		idle();
		assertEquals("Rain 72\u00b0", text());
		set("Notification", false);
		m.send(Message.obtain(null, 1));
		idle();
		assertNull(shown());
		// The handler's two threads are read by reflection so that destroy can be checked to end
		// both within 5 seconds each.
		Object h = ReflectionHelpers.getField(svc, "handler");
		Thread l = ReflectionHelpers.getField(h, "locationThread"), w = ReflectionHelpers.getField(h, "weatherThread");
		c.destroy();
		l.join(5000);
		w.join(5000);
		assertFalse(l.isAlive() || w.isAlive());
	}

	@Test
	public void locationThreadHandsEachFixToItsHandlersLooper() throws Exception {
		// The fix exists before the thread starts, so its first poll already finds a position.
		move(52.52, 13.405, 1);
		List<Thread> ran = new ArrayList<>();
		LocationThread t = new LocationThread(app, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				ran.add(Thread.currentThread());
			}
		});
		t.mUpdate = true;
		t.start();
		assertTrue(until(() -> !ran.isEmpty()));
		// The message must run on the main thread, the looper the handler is bound to, and not on
		// the location thread itself.
		assertSame(Thread.currentThread(), ran.get(0));
		// Clearing mRun and interrupting ends the loop, so the thread does not outlive the test.
		t.mRun = false;
		t.interrupt();
	}

	@Test
	public void notifyHandlerRunOnItsOwnThreadShowsWeatherFetchedForDevicePosition() throws Exception {
		startWithKnownPosition();
		set("Notification", true);
		// NotifyHandler runs here as a plain Runnable on its own thread; the service is built but
		// not created, and the title must still become the city fetched for the Berlin fix.
		Thread t = new Thread(new NotifyHandler(Robolectric.buildService(NotifyService.class).get(), new RemoteCallbackList<>()));
		t.start();
		assertTrue(until(() -> "Berlin".equals(title())));
		t.interrupt();
	}

	@Test
	public void forecastFreshnessLocationOrderSavingAndFailedForcedLoad() throws Exception {
		WeatherData d = weather("Rain", "rain", 50, 10, 12);
		// Fetched at 1000 ms after the epoch, this forecast is far older than three hours.
		assertFalse(WeatherForecast.isWithin3Hours(Util.convertWeather(d).getForecast())); // fetched in 1970
		d.timeStamp = System.currentTimeMillis();
		YLocation now = Util.convertWeather(d);
		assertTrue(WeatherForecast.isWithin3Hours(now.getForecast()));
		// A converted location compares equal to an empty YLocation.
		assertEquals(0, now.compareTo(new YLocation()));
		now.getForecast().forecasthourly.add(new WeatherForecastHourly());
		// writeObject throws NotSerializableException if anything reachable is not serializable,
		// so this proves the location with an hourly entry can be written.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(now);
		String url = System.getProperty("skyweather.weather.url");
		// Nothing listens on port 1 of the loopback address, so the forced load of Paris fails and
		// must leave posX at 0; finally restores the property so later tests reach the weather
		// server again.
		System.setProperty("skyweather.weather.url", "http://127.0.0.1:1");
		try {
			assertEquals(0.0, locs.getYLocation("Paris", true).getPosX(), 0);
		} finally {
			if (url == null) System.clearProperty("skyweather.weather.url");
			else System.setProperty("skyweather.weather.url", url);
		}
	}

	void move(double lat, double lon, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// Each fix carries its own time, and tour() gives later places times 2 to 5, newer than
		// the start fix at 1.
		l.setTime(time);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/**
	 * Each row holds the city the fetched weather must name and the coordinates the GPS cache
	 * entry must then hold.
	 */
	static final Object[][] TOUR = { { "Berlin", 52.52, 13.405 }, { "Sydney", -33.8688, 151.2093 },
			{ "Tokyo", 35.6762, 139.6503 }, { "London", 51.5074, -0.1278 }, { "Cairo", 30.0444, 31.2357 } };

	/** The device knows its first position before the app's threads start. */
	void startWithKnownPosition() {
		// The weather server must answer before any app thread fetches.
		WeatherServer.ensureStarted();
		set("CurrentLocation", true);
		set("AutoUpdateLocation", true);
		set("AutoUpdateWeather", true);
		// The Berlin fix is simulated before the threads start, so the first poll finds it.
		move((Double) TOUR[0][1], (Double) TOUR[0][2], 1);
	}

	/**
	 * The device moves through TOUR, the location interval passing at each place (the sleeping location
	 * thread polls again); the weather of each place must be fetched and shown.
	 */
	void tour(Object owner, Callable<String> shownCity, Callable<?> showsFetched) throws Exception {
		// Interrupting the owner's location thread wakes it from its interval sleep to poll the
		// new fix at once; then the test waits for the city, checks that the GPS cache holds
		// exactly this place, and runs the caller's check.
		for (int i = 0; i < TOUR.length; i++) {
			if (i > 0) {
				move((Double) TOUR[i][1], (Double) TOUR[i][2], i + 1);
				((Thread) ReflectionHelpers.getField(owner, "locationThread")).interrupt();
			}
			String city = (String) TOUR[i][0];
			assertTrue(city, until(() -> city.equals(shownCity.call())));
			JSONObject at = locs.readWeatherCache("GPS").getJSONObject("current_observation").getJSONObject("display_location");
			// Joining both coordinates, for example "-33.8688,151.2093", checks latitude and
			// longitude in one assertion and shows both on failure.
			assertEquals(TOUR[i][1] + "," + TOUR[i][2], at.getDouble("latitude") + "," + at.getDouble("longitude"));
			showsFetched.call();
		}
	}

	@Test
	public void notificationFollowsWeatherFetchedForEachDevicePosition() throws Exception {
		startWithKnownPosition();
		set("Notification", true);
		Object handler = ReflectionHelpers.getField(Robolectric.buildService(NotifyService.class).create().get(), "handler");
		tour(handler, this::title, () -> {
			JSONObject o = locs.readWeatherCache("GPS").getJSONObject("current_observation");
			// The body line must be the cached condition plus the rounded Fahrenheit temperature,
			// such as "Rain 72°".
			assertEquals(o.getString("weather") + " " + Math.round(o.getDouble("temp_f")) + "\u00b0", text());
			return null;
		});
	}

	WallpaperService.Engine engine() {
		// Creating the engine with a surface holder starts its own location and weather threads,
		// which job3 counts as two.
		WallpaperService.Engine e = Robolectric.buildService(LiveWallpaperService.class).create().get().onCreateEngine();
		e.onCreate(new SurfaceView(app).getHolder());
		return e;
	}

	void assertPlays(String video) {
		idle();
		// The expected source is the key the descriptor transform gives that asset, or a plain
		// path for files outside the assets.
		assertEquals(DataSource.toDataSource(video), player().getDataSource());
		assertEquals(State.STARTED, player().getState());
	}

	static long threads() {
		// Counts these thread types across the whole JVM, so callers compare against a baseline
		// taken first, as other tests' threads may still be running.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof LocationThread || t instanceof WeatherThread).count();
	}

	@Test
	public void job3_wallpaperPlaysWeatherVideoAndSwitches() throws Exception {
		locs.saveWeather(0, weather("Rain", "rain", 50, 10, 23));
		long n = threads();
		WallpaperService.Engine e = engine();
		assertEquals(n + 2, threads());
		e.onVisibilityChanged(true);
		// Rain at hour 23 selects the night clip.
		assertPlays("theme1/rain_night.mp4");
		locs.saveWeather(0, weather("Clear", "clear", 80, 27, 12));
		// The broadcast makes the engine reread the saved weather; clear at noon selects
		// clear_day.
		app.sendBroadcast(new Intent(LiveWallpaperService.ACTION_STRING_SERVICE));
		assertPlays("theme1/clear_day.mp4");
		set("AnimationWeather", false);
		set("CustomScene", 4);
		app.sendBroadcast(new Intent(LiveWallpaperService.ACTION_STRING_SERVICE));
		assertPlays("theme1/fog_day.mp4");
		set("theme", 1);
		// Changing the theme preference alone, with no broadcast, switches playback to the copy of
		// the clip under the files directory.
		assertPlays(app.getFilesDir() + "/theme2/fog_day.mp4");
		e.onDestroy();
		// Destroying the engine must end the two threads it started, bringing the count back to
		// the baseline.
		assertTrue(until(() -> threads() == n));
	}

	@Test
	public void wallpaperPlaysWeatherOfEachDevicePosition() throws Exception {
		startWithKnownPosition();
		WallpaperService.Engine e = engine();
		e.onVisibilityChanged(true);
		// The city and forecast come from the engine's yloc field, and the expected clip is
		// derived from that forecast's icon and day flag through UIUtil.
		tour(e, () -> ((YLocation) ReflectionHelpers.getField(e, "yloc")).getCity(), () -> {
			WeatherForecast now = ((YLocation) ReflectionHelpers.getField(e, "yloc")).getForecast();
			assertPlays("theme1/" + UIUtil.getCurrentVideoName(now.icon, now.isDay));
			return null;
		});
		e.onDestroy();
	}

	@Test
	public void wallpaperStopsVideoAfterStopInterval() throws Exception {
		set("StopAnimation", true);
		set("StopAnimationInterval", 1);
		engine().onVisibilityChanged(true);
		assertPlays("theme1/clear_day.mp4");
		// Both wall time and the looper clock pass one second before the player must be paused.
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(State.PAUSED, player().getState());
	}

	@Test
	public void weatherIntervalAndNetworkLossReachWeatherThreads() throws Exception {
		set("AutoUpdateWeather", true);
		set("AutoUpdateWeatherInterval", 2);
		Object handler = ReflectionHelpers.getField(Robolectric.buildService(NotifyService.class).create().get(), "handler");
		WallpaperService.Engine e = engine();
		WeatherThread w = ReflectionHelpers.getField(e, "weatherThread");
		// The stored value 2 becomes 2 × 60 × 60 × 1000 = 7,200,000 ms, two hours.
		assertEquals(120 * 60 * 1000, (int) ReflectionHelpers.getField(w, "interval"));
		// With no active network, the connectivity broadcast must clear mUpdate on both the
		// wallpaper's weather thread and the notification handler's.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertFalse(w.mUpdate);
		assertFalse(((WeatherThread) ReflectionHelpers.getField(handler, "weatherThread")).mUpdate);
	}
}
