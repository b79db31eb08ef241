/*
 * Robolectric tests that drive the main screen, the settings screen, the weather service thread,
 * the live wallpaper and position tracking, plus the scene and day/night helpers. The class config
 * swaps in the Geo shadow for Geocoder; setUp connects the app's NotifyService binding, starts the
 * WeatherServer, runs AsyncTasks inline, drops the cached MyAPICommunicator and seeds two places.
 * The main looper only runs when a test calls idle, so each test idles after actions whose effects
 * are posted. Wallpaper tests feed MediaPlayer shadows durations read from the asset videos.
 */
package com.dorlera.skyweather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlera.skyweather.activities.MainActivity;
import com.dorlera.skyweather.activities.SettingsActivity;
import com.dorlera.skyweather.communicators.MyAPICommunicator;
import com.dorlera.skyweather.global.Global;
import com.dorlera.skyweather.global.Str;
import com.dorlera.skyweather.service.NotifyService;
import com.dorlera.skyweather.services.WeatherService;
import com.dorlera.skyweather.services.WeatherWallpaperService;
import com.dorlera.skyweather.util.Utils;

import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import weatherserver.WeatherServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = EarlierAppTest.Geo.class)
public class EarlierAppTest {
	/** Geocoder answers from a small list of places (Robolectric's own shadow lacks the name lookup). */
	@Implements(Geocoder.class)
	public static class Geo {
		/**
		 * Shared by every Geo instance; setUp clears and refills it so each test starts from the
		 * same two places.
		 */
		static final List<Address> places = new ArrayList<>();

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			List<Address> r = new ArrayList<>();
			// Matches the whole locality ignoring case, so "paris" finds Paris and "Atlantis"
			// finds nothing.
			for (Address a : places) if (a.getLocality().equalsIgnoreCase(name)) r.add(a);
			return r;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			List<Address> r = new ArrayList<>();
			// Near means the summed absolute differences in degrees stay under 0.5: job2's
			// position 51.5, -0.1 is 0.02 + 0.058 = 0.078 from London, so it matches.
			for (Address a : places) if (Math.abs(a.getLatitude() - lat) + Math.abs(a.getLongitude() - lng) < 0.5) r.add(a);
			return r;
		}
	}

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Runs queued main-thread work so the first bound-service connection is recorded, then
		// completes it with the binder of a newly created NotifyService.
		idle();
		Intent n = new Intent(app, NotifyService.class);
		shadowOf(app).getBoundServiceConnections().get(0).onServiceConnected(n.getComponent(),
				Robolectric.buildService(NotifyService.class, n).create().get().onBind(n));
		WeatherServer.ensureStarted();
		// AsyncTasks run synchronously on the calling thread, so their results are in place when a
		// click returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Clears the singleton so each test builds a communicator with its own application.
		ReflectionHelpers.setStaticField(MyAPICommunicator.class, "_instance", null);
		Geo.places.clear();
		Geo.places.add(place("London", "221B Baker St", 51.52, -0.158));
		Geo.places.add(place("Paris", "5 Rue de Rivoli", 48.856, 2.352));
	}

	static Address place(String city, String street, double lat, double lng) {
		Address a = new Address(Locale.ENGLISH);
		a.setAddressLine(0, street);
		a.setAddressLine(1, city);
		a.setLocality(city);
		a.setLatitude(lat);
		a.setLongitude(lng);
		return a;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String alert() {
		// Message of the most recently shown AlertDialog only.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	String pref(String key) {
		return Utils.getStringSetting(app, key);
	}

	void storePlace(String name, float lat, float lng) {
		Utils.setStringSetting(app, "LocationName", name);
		Utils.setFloatSetting(app, "Latitude", lat);
		Utils.setFloatSetting(app, "Longitude", lng);
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void job1_mainScreenOpensChooserAndSettingsAndListensForPosition() {
		// setup runs create, start and resume; exactly one GPS update listener must then be
		// registered.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		a.findViewById(R.id.btnSettings).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), i.getComponent().getClassName());
		// The settings button must also set the start1 enter animation; the wallpaper button opens
		// the live wallpaper chooser and finishes the main screen.
		assertEquals(R.anim.start1, shadowOf(a).getPendingTransitionEnterAnimationResourceId());
		a.findViewById(R.id.btnSetWallpaper).performClick();
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
		assertTrue(a.isFinishing());
	}

	@Test
	public void job2_settingsFindsAndStoresPlaces() {
		Robolectric.buildActivity(SettingsActivity.class).setup();
		// No saved position yet, so opening settings reports that the location can't be found.
		assertEquals(Str.CantGetLocation[0], alert());
		// With a position near London, the next settings screen resolves it through
		// Geo.getFromLocation and stores the London entry and its weather.
		Utils.setFloatSetting(app, "MyLatitude", 51.5f);
		Utils.setFloatSetting(app, "MyLongitude", -0.1f);
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		idle();
		assertEquals("221B Baker St, London", pref("LocationName"));
		assertEquals(51.52f, Utils.getFloatSetting(app, "Latitude"), 1e-4);
		// The current temperature text ends with its Fahrenheit part.
		assertTrue(pref("CurTemp").endsWith("\u02DAF"));
		assertEquals(pref("CurTemp"), text(a, R.id.txtCurTemp));
		((TextView) a.findViewById(R.id.editLocation)).setText("Paris");
		// A search replaces the stored place and coordinates with the match and writes its name
		// into the field.
		a.findViewById(R.id.btnSearch).performClick();
		idle();
		assertEquals("5 Rue de Rivoli, Paris", text(a, R.id.editLocation));
		assertEquals("5 Rue de Rivoli, Paris", pref("LocationName"));
		assertEquals(2.352f, Utils.getFloatSetting(app, "Longitude"), 1e-4);
		// The here button returns to the saved position's place.
		a.findViewById(R.id.btnHear).performClick();
		idle();
		assertEquals("221B Baker St, London", pref("LocationName"));
		a.findViewById(R.id.btnClear).performClick();
		assertEquals("", text(a, R.id.editLocation));
		((TextView) a.findViewById(R.id.editLocation)).setText("Atlantis");
		// An unknown name alerts and leaves the stored place untouched.
		a.findViewById(R.id.btnSearch).performClick();
		idle();
		assertEquals(Str.CantFindMatchedAddress[0], alert());
		assertEquals("221B Baker St, London", pref("LocationName"));
	}

	@Test
	public void job3_refreshShowsStandInWeatherOfStoredPlace() throws Exception {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		a.findViewById(R.id.btnRefresh).performClick();
		// Refresh without a stored place only alerts.
		assertEquals(Str.NoSettingPlace[0], alert());
		storePlace("Paris", 48.856f, 2.352f);
		Utils.setIntSetting(app, "CurSceneIdx", Global.SCENE_BY_WEATHER_INFO);
		a.findViewById(R.id.btnRefresh).performClick();
		idle();
		// Reads the same weather URL the app queries, with the stored coordinates, and takes the
		// first day to build the expected max and min texts: C value and unit, " / ", F value and
		// unit.
		JSONObject day = new JSONObject(new Scanner(new URL(Global.WEATHER_FREE_API_URL + "?format=json&key=k&q="
				+ 48.856f + "," + 2.352f).openStream()).useDelimiter("\\A").next()).getJSONObject("data")
				.getJSONArray("weather").getJSONObject(0);
		assertEquals(day.getInt("tempMaxC") + "\u02DAC / " + day.getInt("tempMaxF") + "\u02DAF", text(a, R.id.txtMaxTemp));
		assertEquals(day.getInt("tempMinC") + "\u02DAC / " + day.getInt("tempMinF") + "\u02DAF", text(a, R.id.txtMinTemp));
		// Values that change per fetch are checked by shape only: temperatures may be negative,
		// wind is whole KPH and MPH, time is yyyy-MM-dd HH:mm.
		assertTrue(text(a, R.id.txtCurTemp).matches("-?\\d+\u02DAC / -?\\d+\u02DAF"));
		assertTrue(text(a, R.id.txtWindSpeed).matches("\\d+KPH / \\d+MPH"));
		assertTrue(text(a, R.id.txtLastUpdated).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertFalse(text(a, R.id.txtWeatherDesc).isEmpty());
		assertTrue(pref("WeatherIconURL").startsWith(Global.WEATHER_API_HOST + "/images/"));
		ImageView icon = a.findViewById(R.id.imgWeatherIcon);
		// The icon loads off the main thread; waits up to 250 rounds of 20 ms, about 5 s, idling
		// each round.
		for (int i = 0; i < 250 && icon.getDrawable() == null; i++) {
			Thread.sleep(20);
			idle();
		}
		// The shown drawable must not be the default sunny resource.
		assertNotEquals(R.drawable.sunny, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// With the scene chosen by weather info, the stored scene name is that scene plus a "_"
		// suffix.
		String scene = Global.VIDEO_NAMES[Utils.getSceneIdxFromWeatherInfo(app)];
		assertTrue(pref("CurSceneName").startsWith(scene + "_"));
		// Without an active network a refresh alerts instead of fetching.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		a.findViewById(R.id.btnRefresh).performClick();
		assertEquals(Str.ConnectToInternet[0], alert());
	}

	@Test
	public void job4_sceneIntervalAndBatteryChoicesAreSaved() {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		TextView scene = a.findViewById(R.id.txtSelectScene);
		// Item 10 is By Weather Info; with no stored place it is refused with an alert and the
		// field shows Clear.
		choose(scene, 10, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Clear", scene.getText().toString());
		assertEquals(Str.NoSettingPlace[0], alert());
		// Cancel leaves the field unchanged although item 4 was tapped.
		choose(scene, 4, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Clear", scene.getText().toString());
		// Hot, interval "10 minutes", stop time "Never stop"; nothing is stored before Save.
		choose(scene, 7, AlertDialog.BUTTON_POSITIVE);
		choose(a.findViewById(R.id.txtUpdateInterval), 3, AlertDialog.BUTTON_POSITIVE);
		choose(a.findViewById(R.id.txtStopVideoTime), 5, AlertDialog.BUTTON_POSITIVE);
		assertEquals("10 minutes", text(a, R.id.txtUpdateInterval));
		a.findViewById(R.id.btnSave).performClick();
		// Save stores the three indexes and the scene name "hot", then shows a dialog whose OK
		// button finishes the screen.
		assertEquals(Str.SavedSuccessfully[0], alert());
		assertEquals(7, Utils.getIntSetting(app, "CurSceneIdx"));
		assertEquals(3, Utils.getIntSetting(app, "IntervalIdx"));
		assertEquals(5, Utils.getIntSetting(app, "StopVideoTimeIdx"));
		assertEquals("hot", pref("CurSceneName"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(a.isFinishing());
	}

	static void choose(TextView field, int item, int button) {
		// Opens the field's dialog by tapping it, taps a list item, presses the given button and
		// runs the posted work.
		field.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(item);
		d.getButton(button).performClick();
		idle();
	}

	@Test
	public void job5_weatherServiceFetchesAtFirstTickAfterIntervalAndOnIntervalChange() throws Exception {
		storePlace("London", 51.52f, -0.158f);
		Utils.setIntSetting(app, "IntervalIdx", 3);
		// Creating the wallpaper service starts other services; started intents are skipped until
		// the one naming the weather service class, which is then created with that intent.
		Robolectric.buildService(WeatherWallpaperService.class).create();
		Intent started = shadowOf(app).getNextStartedService();
		while (!started.getComponent().getClassName().equals(Global.SERVICE_CLASS_NAME))
			started = shadowOf(app).getNextStartedService();
		WeatherService s = Robolectric.buildService(WeatherService.class, started).create().get();
		Thread t = ReflectionHelpers.getField(s, "thread");
		// First tick fetches; after that ten ticks bring no fetch and the eleventh does; changing
		// IntervalIdx makes the very next tick fetch.
		assertTrue(ticksUntilFetch(t, 1));
		assertFalse(ticksUntilFetch(t, 10));
		assertTrue(ticksUntilFetch(t, 1));
		Utils.setIntSetting(app, "IntervalIdx", 0);
		assertTrue(ticksUntilFetch(t, 1));
	}

	@Test
	public void job5_weatherServiceEndsItsThreadOnDestroy() throws Exception {
		ServiceController<WeatherService> c = Robolectric.buildService(WeatherService.class).create();
		Thread t = ReflectionHelpers.getField(c.get(), "thread");
		c.destroy();
		// The thread must end within 5 s of destroy.
		t.join(5000);
		assertFalse(t.isAlive());
	}

	/** Wakes the weather thread n times (one tick each) and tells whether the weather was fetched. */
	boolean ticksUntilFetch(Thread t, int n) throws InterruptedException {
		// Cleared so any non-empty value afterwards proves a fetch ran during these ticks.
		Utils.setStringSetting(app, "CurTemp", "");
		for (int i = 0; i < n; i++) {
			t.interrupt();
			// Waits until the thread has taken the interrupt and is back in its timed wait, so
			// each interrupt counts as exactly one tick and none is lost.
			do Thread.sleep(10); while (t.isInterrupted() || t.getState() != Thread.State.TIMED_WAITING);
		}
		return !pref("CurTemp").isEmpty();
	}

	/** Media info for each asset video from its mp4 header, as the device's decoder reads it. */
	void decoder(boolean highBroken) throws Exception {
		// Maps each asset's start offset to its path so a file descriptor handed to a MediaPlayer
		// can be traced to its asset.
		final Map<Long, String> at = new HashMap<>();
		for (String dir : new String[] { "high", "low" })
			for (String f : app.getAssets().list(dir)) {
				String p = dir + "/" + f;
				at.put(app.getAssets().openFd(p).getStartOffset(), p);
				InputStream in = app.getAssets().open(p);
				byte[] b = new byte[in.available()];
				in.read(b);
				// In a version-0 mvhd box the timescale sits 12 bytes and the duration 16 bytes
				// after the type name, past version/flags and two time stamps. Example: duration
				// 6000 at timescale 600 gives 10000 ms.
				int i = new String(b, "ISO-8859-1").indexOf("mvhd") + 4;
				ByteBuffer bb = ByteBuffer.wrap(b);
				int ms = (int) (1000L * bb.getInt(i + 16) / bb.getInt(i + 12));
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p),
						new ShadowMediaPlayer.MediaInfo(highBroken && dir.equals("high") ? 0 : ms, 0));
			}
		// Turns a descriptor's offset back into the asset path so the player's data source matches
		// a registered one.
		DataSource.setFileDescriptorTransform((fd, offset) -> at.get(offset));
	}

	static <T> T field(Object o, String... path) {
		// Follows a chain of private field names, one reflection step per name.
		for (String f : path) o = ReflectionHelpers.getField(o, f);
		@SuppressWarnings("unchecked") T t = (T) o;
		return t;
	}

	/** The earlier wallpaper, showing the scene. */
	WallpaperService.Engine visibleWallpaper(String scene) {
		// Stored before the engine exists so it starts on that scene; the engine then gets a
		// surface and becomes visible.
		Utils.setStringSetting(app, "CurSceneName", scene);
		WallpaperService.Engine e = Robolectric.buildService(WeatherWallpaperService.class).create().get().onCreateEngine();
		e.onCreate(new SurfaceView(app).getHolder());
		e.onVisibilityChanged(true);
		idle();
		return e;
	}

	@Test
	@Config(instrumentedPackages = "com.dorlera.skyweather.videoplayers") // its clock follows the looper's
	public void job6_liveWallpaperPlaysPausesSwitchesAndStopsLooping() throws Exception {
		decoder(false);
		WallpaperService.Engine e = visibleWallpaper("rain_day");
		MediaPlayer mp = field(e, "mWallpaperManager", "mWeatherVideoPlayer", "mMediaPlayer");
		// rain_day plays from the high folder.
		assertEquals(DataSource.toDataSource("high/rain_day.mp4"), shadowOf(mp).getDataSource());
		assertTrue(mp.isPlaying());
		// Hiding the wallpaper pauses playback.
		e.onVisibilityChanged(false);
		assertFalse(mp.isPlaying());
		e.onVisibilityChanged(true);
		idle();
		// Changing the stored scene while visible switches video; the player is read again because
		// it may be a new object.
		Utils.setStringSetting(app, "CurSceneName", "snow_night");
		idle();
		mp = field(e, "mWallpaperManager", "mWeatherVideoPlayer", "mMediaPlayer");
		assertEquals(DataSource.toDataSource("high/snow_night.mp4"), shadowOf(mp).getDataSource());
		// Hiding and showing again keeps the same video and resumes it.
		e.onVisibilityChanged(false);
		e.onVisibilityChanged(true);
		idle();
		assertEquals(DataSource.toDataSource("high/snow_night.mp4"), shadowOf(mp).getDataSource());
		assertTrue(mp.isPlaying());
		// Still playing 50 s in and stopped after 65 s, so looping ends in between.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(50));
		assertTrue(mp.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(15));
		assertFalse(mp.isPlaying());
	}

	@Test
	public void job6_wallpaperFallsBackToLowWhenHighFails() throws Exception {
		decoder(true);
		WallpaperService.Engine e = visibleWallpaper("fog_night");
		MediaPlayer mp = field(e, "mWallpaperManager", "mWeatherVideoPlayer", "mMediaPlayer");
		assertEquals(DataSource.toDataSource("low/fog_night.mp4"), shadowOf(mp).getDataSource());
		assertTrue(mp.isPlaying());
		// The fallback is stored under the key "high/" with the value "low/".
		assertEquals("low/", pref("high/"));
	}

	@Test
	public void job6_wallpaperPlaysOnAfterMediaServerDies() throws Exception {
		decoder(false);
		WallpaperService.Engine e = visibleWallpaper("rain_day");
		// the new player refuses any call its state does not allow
		ShadowMediaPlayer.setCreateListener((p, s) -> s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		MediaPlayer mp = field(e, "mWallpaperManager", "mWeatherVideoPlayer", "mMediaPlayer");
		// A server-died error must make the wallpaper replace its player and keep the same video
		// playing; the replacement, created under ASSERT, fails the test on any call its state
		// forbids.
		shadowOf(mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		idle();
		mp = field(e, "mWallpaperManager", "mWeatherVideoPlayer", "mMediaPlayer");
		assertEquals(DataSource.toDataSource("high/rain_day.mp4"), shadowOf(mp).getDataSource());
		assertTrue(mp.isPlaying());
	}

	@Test
	public void job7_positionFixesAndProviderSwitchesAreStored() {
		Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(48.85);
		l.setLongitude(2.35);
		// A GPS fix is stored as the MyLatitude and MyLongitude floats.
		lm.simulateLocation(l);
		idle();
		assertEquals(48.85f, Utils.getFloatSetting(app, "MyLatitude"), 1e-4);
		assertEquals(2.35f, Utils.getFloatSetting(app, "MyLongitude"), 1e-4);
		// Turning GPS off switches the stored provider to network; turning it back on restores
		// GPS.
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle();
		assertEquals(LocationManager.NETWORK_PROVIDER, pref("LocationProvider"));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		idle();
		assertEquals(LocationManager.GPS_PROVIDER, pref("LocationProvider"));
	}

	@Test
	public void sceneFromWeatherCodeAndDayNightSuffix() {
		// Code to scene index, as ordered in Str.SceneArray: 113 Clear, 116 Partly Cloudy, 122
		// Cloudy, 248 Fog, 302 Rain, 326 Snow, 389 and 200 Thunderstorm.
		int[][] codeScene = { { 113, 0 }, { 116, 2 }, { 122, 1 }, { 248, 3 }, { 302, 4 }, { 326, 5 }, { 389, 6 }, { 200, 6 } };
		for (int[] cs : codeScene) {
			Utils.setIntSetting(app, "WeatherCode", cs[0]);
			assertEquals(cs[1], Utils.getSceneIdxFromWeatherInfo(app));
		}
		Utils.setStringSetting(app, "SunriseTime", "07:30 AM");
		Utils.setStringSetting(app, "SunsetTime", "06:30 PM");
		// Sunrise 07:30 AM and sunset 06:30 PM: 07:29 is night, 12:00 and the sunset minute 18:30
		// are day, 18:31 is night; only the time after the date decides.
		String[][] timeSuffix = { { "07:29", "_night" }, { "12:00", "_day" }, { "18:30", "_day" }, { "18:31", "_night" } };
		for (String[] ts : timeSuffix) {
			Utils.setStringSetting(app, "LastUpdated", "2014-06-01 " + ts[0]);
			assertEquals(ts[0], ts[1], Utils.getSuffixDayNight(app));
		}
	}

	@Test
	public void badWeatherReplyLeavesStoredWeatherAlone() {
		Utils.setStringSetting(app, "CurTemp", "old");
		// Latitude 95 is out of range and must leave CurTemp as it was; a valid pair replaces it.
		MyAPICommunicator.getInstance(app).GetWeatherInfo_Free(95, 0);
		assertEquals("old", pref("CurTemp"));
		MyAPICommunicator.getInstance(app).GetWeatherInfo_Free(10, 20);
		assertNotEquals("old", pref("CurTemp"));
	}
}
