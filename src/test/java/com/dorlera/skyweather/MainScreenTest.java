/*
 * Robolectric tests that drive the weather main screen and its views. The launching tests share
 * the fields set by launch: ctl, main and pager. tearDown walks that activity down afterwards, and
 * setUp clears static state an earlier test may have left. Work that ends on background threads is
 * waited for with until, which keeps stepping the main looper until a condition holds. runStarted
 * plays out the add and edit screens that the main screen starts and feeds their results back to
 * it. Later tests build single views by hand and check how they measure, draw, scroll and release
 * files.
 */
package com.dorlera.skyweather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorlera.skyweather.model.WeatherForecast;
import com.dorlera.skyweather.model.WeatherForecastHourly;
import com.dorlera.skyweather.service.YLocationManager;
import com.dorlera.skyweather.share.sidebar.SidebarMenu;
import com.dorlera.skyweather.share.sidebar.SidebarMenuItem;
import com.dorlera.skyweather.ui.LocationAddActivity;
import com.dorlera.skyweather.ui.LocationEditActivity;
import com.dorlera.skyweather.ui.WeatherMainActivity;
import com.dorlera.skyweather.ui.preferences.WeatherAppPreferences;
import com.dorlera.skyweather.ui.view.HorizontalListView;
import com.dorlera.skyweather.ui.view.HourlyForecastView;
import com.dorlera.skyweather.ui.view.LocationPage;
import com.dorlera.skyweather.ui.view.NewLocationPageAdapter;
import com.dorlera.skyweather.ui.view.Precipitation;
import com.dorlera.skyweather.ui.view.PrecipitationItem;
import com.dorlera.skyweather.ui.view.SunView;
import com.dorlera.skyweather.ui.view.VideoPlayView;
import com.dorlera.skyweather.ui.view.WeatherDetails;
import com.dorlera.skyweather.ui.view.WindView;
import com.dorlera.skyweather.util.Utils;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import weatherserver.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * NY is the stored key of the New York location in the location preferences. URL names the
	 * system property that job2 points at a dead address and then restores.
	 */
	static final String NY = "New York City, New York", URL = "skyweather.weather.url";
	/**
	 * Set only by launch; it stays null in tests that build no main activity, and tearDown relies
	 * on that.
	 */
	ActivityController<WeatherMainActivity> ctl;
	WeatherMainActivity main;
	ViewPager pager;

	@Before
	public void setUp() {
		// The pages fetch their weather from this local server, so it must be up before any
		// activity starts.
		WeatherServer.ensureStarted();
		// Drains main-looper tasks still queued before this test begins.
		shadowOf(Looper.getMainLooper()).idle();
		// Nulls the static YLocationManager instance so location state from an earlier test is not
		// reused.
		ReflectionHelpers.setStaticField(YLocationManager.class, "ylocationManager", null);
		// pages of another test's activity left alive would keep their scroll for the next pages
		ReflectionHelpers.setStaticField(LocationPage.class, "mCurrentWeatherViewManager", null);
	}

	@After
	public void tearDown() {
		// JUnit makes a new instance for each test, so ctl is non-null only when this test called
		// launch; the lifecycle is then walked down in order.
		if (ctl != null)
			ctl.pause().stop().destroy();
	}

	/**
	 * Polls up to 400 times. Each round advances the main looper clock by 50 ms, then sleeps 50 ms
	 * of real time so fetch threads can progress. The worst case is about 20 s. Returns false on
	 * timeout, so callers wrap it in assertTrue. An exception thrown by c propagates and fails the
	 * test.
	 */
	static boolean until(Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 400; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			if (c.call())
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	void launch(int pages) throws Exception {
		// setup() runs create, start and resume, so the activity's views exist when the pager is
		// looked up.
		ctl = Robolectric.buildActivity(WeatherMainActivity.class).setup();
		main = ctl.get();
		pager = (ViewPager) main.findViewById(R.id.location_pager);
		// The count includes the current-location page while that option is on. For example, 3 is
		// the current location, New York and Paris, as job1 shows.
		assertTrue(until(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == pages));
	}

	View page(int i) {
		// The fragment's view, so ids inside one page can be found without hitting other pages.
		return ((NewLocationPageAdapter) pager.getAdapter()).getPageByIndex(i).getView();
	}

	String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	SharedPreferences locs() {
		return YLocationManager.getYLocationManager(main).getLocationPref();
	}

	JSONObject current(String key) throws Exception {
		// The cached server reply is stored under the key plus "-cache", for example "New York
		// City, New York-cache". With no entry, the empty string fails to parse and the test
		// errors.
		return new JSONObject(locs().getString(key + "-cache", "")).getJSONObject("current_observation");
	}

	/**
	 * DOWN at the start, five MOVEs spaced 20 ms apart at even fractions of the path, then UP at
	 * 120 ms. For swipe(pager, 300, 200, 20, 200) the moves land at x = 244, 188, 132, 76 and 20.
	 */
	void swipe(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	// Robolectric draws no frames, so the drawer's slide is stepped here.
	static void frames(DrawerLayout d) {
		// 60 steps of 16 ms move the clock about 960 ms. Each computeScroll advances the drawer's
		// settling by one step, so the open or close finishes within the loop.
		for (int i = 0; i < 60; i++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			d.computeScroll();
		}
	}

	ListView sidebar() {
		return (ListView) main.findViewById(R.id.main_menu);
	}

	// The sidebar row with this title, scrolled into view.
	View row(String title) {
		// Returns null when no row has the title; job4 relies on this to show a deleted location
		// is gone.
		ListView l = sidebar();
		for (int i = 0; i < l.getCount(); i++)
			if (((SidebarMenuItem) l.getItemAtPosition(i)).title.equals(title)) {
				// setSelection scrolls position i to the top, or as near as the list allows. The
				// short idle lets the list lay out its children before one is read.
				l.setSelection(i);
				ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
				// Child indexes count from the first visible row, so for position 7 with first
				// visible 5 the view is getChildAt(2).
				return l.getChildAt(i - l.getFirstVisiblePosition());
			}
		return null;
	}

	// Runs the activity the sidebar fragment started and hands its result back to the main screen.
	<T extends Activity> void runStarted(Class<T> cls, java.util.function.Consumer<T> user) {
		// Takes the newest start-for-result intent from main, then checks it targets the expected
		// activity.
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), started.getComponent().getClassName());
		// Built from the same intent, so its extras reach the started activity.
		T a = Robolectric.buildActivity(cls, started).setup().get();
		user.accept(a);
		// Runs work the user's actions posted, such as a finish.
		shadowOf(Looper.getMainLooper()).idle();
		// The result is handed back only once the activity has finished, so the code and data are
		// final.
		assertTrue(a.isFinishing());
		// receiveResult matches the request code of the started intent and delivers the result to
		// main's onActivityResult.
		shadowOf(main).receiveResult(started, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}

	// the device is in Tokyo
	static void inTokyo() {
		String gps = LocationManager.GPS_PROVIDER;
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(gps);
		// The coordinates are given to the shadow LocationManager as the last known GPS fix. job1
		// and pageListDragSyncAndViewRebuild expect the current-location page to read "Tokyo" from
		// them.
		here.setLatitude(35.68);
		here.setLongitude(139.69);
		shadowOf(lm).setProviderEnabled(gps, true);
		shadowOf(lm).setLastKnownLocation(gps, here);
	}

	@Test
	public void job1_launchShowsPagesAndSwipes() throws Exception {
		// the device is in Tokyo: the current-location page shows it
		inTokyo();
		launch(3);
		// Once launch returns, the splash screen is gone and the drawer starts closed.
		assertEquals(View.GONE, main.findViewById(R.id.splashscreen).getVisibility());
		assertFalse(((DrawerLayout) main.findViewById(R.id.sidebar_layout)).isDrawerOpen(main.findViewById(R.id.sidebar_menu)));
		// Names arrive from async fetches, so Paris and Tokyo are polled; New York is then read
		// directly.
		assertTrue(until(() -> text(page(2), R.id.location).equals("Paris")));
		assertEquals("New York City", text(page(1), R.id.location));
		assertTrue(until(() -> text(page(0), R.id.location).equals("Tokyo")));
		assertEquals(0, pager.getCurrentItem());
		// A 280 px right-to-left swipe from page 0 must land on page 1.
		swipe(pager, 300, 200, 20, 200);
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void job2_pageShowsWeatherRefreshesAndKeepsItOnFailure() throws Exception {
		launch(3);
		// Moves to New York, which is page 1 behind the current-location page.
		pager.setCurrentItem(1);
		assertTrue(until(() -> text(page(1), R.id.location).equals("New York City")));
		View p = page(1);
		// settings changed elsewhere show when the screen comes back
		Utils.prefs().edit().putBoolean("Fahrenheit", false).commit();
		// The ten-day option is checked below through the day10 view.
		WeatherAppPreferences.putTenDayForecast(main, true);
		// pause then resume makes the screen pick up settings written while it was running.
		ctl.pause().resume();
		JSONObject now = current(NY);
		assertTrue(until(() -> text(p, R.id.temperature).equals(Math.round(now.getDouble("temp_c")) + "")));
		assertEquals(now.getString("weather"), text(p, R.id.weather_description));
		// The local time ends with the zone abbreviation found in the cached observation.
		assertTrue(text(p, R.id.local_time).endsWith(now.getString("local_tz_short")));
		ListView list = (ListView) p.findViewById(R.id.drag_list);
		// Scrolling the page's list down one row brings the hourly forecast into the layout.
		list.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(p.findViewById(R.id.hourlyforecast));
		// getAdapter is called by reflection on the hourly view. Ten cells are expected from the
		// served forecast.
		assertEquals(10, ((android.widget.Adapter) ReflectionHelpers.callInstanceMethod(p.findViewById(R.id.hourlyforecast), "getAdapter")).getCount());
		assertEquals(View.VISIBLE, p.findViewById(R.id.day10).getVisibility());
		// refresh button fetches again
		long t0 = locs().getLong(NY + "-timestamp", 0);
		p.findViewById(R.id.refreshButton).performClick();
		assertTrue(until(() -> locs().getLong(NY + "-timestamp", 0) > t0));
		// pulling down fetches again
		long t1 = locs().getLong(NY + "-timestamp", 0);
		// The pull is made only after the previous refresh's animation has been cleared.
		assertTrue(until(() -> p.findViewById(R.id.refreshButton).getAnimation() == null));
		// Drags 280 px downward from near the top of the pull-to-refresh scroll view.
		swipe(p.findViewById(R.id.pull_refresh_scrollview), 100, 20, 100, 300);
		assertTrue(until(() -> locs().getLong(NY + "-timestamp", 0) > t1));
		// server unreachable: the page keeps what it had
		String url = System.getProperty(URL), temp = text(p, R.id.temperature);
		// A loopback port with nothing expected to listen, so the fetch fails.
		System.setProperty(URL, "http://127.0.0.1:9");
		try {
			long t2 = locs().getLong(NY + "-timestamp", 0);
			View refresh = p.findViewById(R.id.refreshButton);
			refresh.performClick();
			// The animation is set at the click and is cleared once the attempt ends, which marks
			// when to check.
			assertNotNull(refresh.getAnimation());
			assertTrue(until(() -> refresh.getAnimation() == null));
			// An unchanged timestamp and unchanged text show the failed fetch stored nothing and
			// wiped nothing.
			assertEquals(t2, locs().getLong(NY + "-timestamp", 0));
			assertEquals(temp, text(p, R.id.temperature));
			assertEquals("New York City", text(p, R.id.location));
		} finally {
			// Restored in finally, so later tests still reach the server even if an assertion
			// above fails.
			System.setProperty(URL, url);
		}
	}

	Address place(String city, String country, String code, double lat, double lon) {
		// Builds an Address carrying only the fields the search list uses; the city and country
		// form the saved key, such as "Tokyo, Japan".
		Address a = new Address(Locale.US);
		a.setLocality(city);
		a.setCountryName(country);
		a.setCountryCode(code);
		a.setLatitude(lat);
		a.setLongitude(lon);
		return a;
	}

	void search(LocationAddActivity a, String what, Address... found) {
		// The activity's private geocoder is read by reflection, and its shadow is given the
		// addresses to answer with. Passing none gives an empty result.
		shadowOf((Geocoder) ReflectionHelpers.getField(a, "geocoder")).setFromLocation(Arrays.asList(found));
		((EditText) a.findViewById(R.id.location_search_text)).setText(what);
		a.findViewById(R.id.location_search_button).performClick();
		// Lets the search result post back to the main thread before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void job3_addLocation() throws Exception {
		launch(3);
		// The add button is on every page; page 0 is used here.
		page(0).findViewById(R.id.addLocationButton).performClick();
		runStarted(LocationAddActivity.class, a -> {
			search(a, "Tokyo", place("Tokyo", "Japan", "JP", 35.68, 139.69));
			// Picks the first result, which saves the location and finishes the screen.
			shadowOf((ListView) a.findViewById(R.id.location_search_list)).performItemClick(0);
		});
		// Keys are joined with ';', including a trailing one. The new location is appended after
		// the existing ones, and the current location is not part of the order.
		assertEquals(NY + ";Paris, France;Tokyo, Japan;", locs().getString("order", ""));
		// Four pages are now the current location plus three places, and the pager moves to the
		// new last page.
		assertTrue(until(() -> pager.getAdapter().getCount() == 4 && pager.getCurrentItem() == 3));
		assertTrue(until(() -> text(page(3), R.id.location).equals("Tokyo")));
		assertNotNull(row("Tokyo, Japan"));
		// a search with no match adds nothing
		page(3).findViewById(R.id.addLocationButton).performClick();
		runStarted(LocationAddActivity.class, a -> {
			search(a, "Nowhere");
			assertEquals(0, ((ListView) a.findViewById(R.id.location_search_list)).getCount());
			// Backing out ends the screen with nothing chosen, so neither the order nor the page
			// count changes.
			a.onBackPressed();
		});
		assertEquals(NY + ";Paris, France;Tokyo, Japan;", locs().getString("order", ""));
		assertEquals(4, pager.getAdapter().getCount());
	}

	@Test
	public void job4_editLocations() throws Exception {
		// Seeds three places before launch. Tokyo's coordinates are stored under its key as
		// "lat,lon".
		YLocationManager.getYLocationManager(RuntimeEnvironment.getApplication()).getLocationPref().edit()
				.putString("order", NY + ";Paris, France;Tokyo, Japan;").putString("Tokyo, Japan", "35.68,139.69").commit();
		launch(4);
		View edit = row("Edit Location");
		// Taps the Edit Location row as the list would, with its view and position.
		sidebar().performItemClick(edit, sidebar().getPositionForView(edit), 0);
		runStarted(LocationEditActivity.class, a -> {
			ListView l = (ListView) a.findViewById(R.id.location_edit_list);
			// After deleting New York and idling 100 ms, the list redraws with Paris as child 0
			// and Tokyo as child 1.
			l.getChildAt(0).findViewById(R.id.editloc_delete_toggle).performClick(); // New York
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			// drag Tokyo above Paris
			View tokyo = l.getChildAt(1), paris = l.getChildAt(0);
			long t = SystemClock.uptimeMillis();
			// Grabs the middle of Tokyo's row and drops 2 px below Paris's top. The 800 ms hold
			// before the 1 px move begins the drag.
			float y0 = tokyo.getTop() + tokyo.getHeight() / 2f, y1 = paris.getTop() + 2;
			l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y0, 0));
			l.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_MOVE, 10, y0 - 1, 0));
			l.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 10, y1, 0));
			// Done returns the new order to the main screen through runStarted.
			a.findViewById(R.id.location_edit_done).performClick();
		});
		// New York is gone and Tokyo is first. The pager holds the current-location page plus
		// these two.
		assertEquals("Tokyo, Japan;Paris, France;", locs().getString("order", ""));
		assertEquals(3, pager.getAdapter().getCount());
		assertTrue(until(() -> text(page(1), R.id.location).equals("Tokyo") && text(page(2), R.id.location).equals("Paris")));
		assertNull(row(NY));
		// The sidebar lists places in the new order, too.
		assertTrue(sidebar().getPositionForView(row("Tokyo, Japan")) < sidebar().getPositionForView(row("Paris, France")));
	}

	@Test
	public void job5_sidebarRows() throws Exception {
		launch(3);
		SharedPreferences cfg = Utils.prefs();
		View loc = row("AutoUpdate Location");
		((CheckBox) loc.findViewById(R.id.chk_item)).performClick();
		assertFalse(cfg.getBoolean("AutoUpdateLocation", true));
		View weather = row("AutoUpdate Weather");
		SeekBar seek = (SeekBar) weather.findViewById(R.id.seek_interval);
		// A touch with no movement at the right edge puts the bar at its maximum, and that value
		// is saved.
		swipe(seek, seek.getWidth() - 1, seek.getHeight() / 2f, seek.getWidth() - 1, seek.getHeight() / 2f);
		assertEquals(seek.getMax(), cfg.getInt("AutoUpdateWeatherInterval", 0));
		shadowOf(Looper.getMainLooper()).idle();
		// The subtitle is read after the looper runs, from a freshly found row.
		assertEquals("Interval: 12 hours", text(row("AutoUpdate Weather"), R.id.menu_subtitle));
		// current location off and on
		((CheckBox) row("Current Location").findViewById(R.id.chk_item)).performClick();
		assertFalse(cfg.getBoolean("CurrentLocation", true));
		assertTrue(until(() -> pager.getAdapter().getCount() == 2));
		assertTrue(until(() -> text(page(0), R.id.location).equals("New York City")));
		((CheckBox) row("Current Location").findViewById(R.id.chk_item)).performClick();
		assertTrue(until(() -> pager.getAdapter().getCount() == 3));
		// open the drawer from a page, tap Paris: the drawer closes on Paris's page
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.sidebar_layout);
		View menu = main.findViewById(R.id.sidebar_menu);
		// The drawer is opened from the page's own button; frames lets the slide finish before it
		// is checked.
		page(0).findViewById(R.id.sidebarButton).performClick();
		frames(drawer);
		assertTrue(drawer.isDrawerOpen(menu));
		View paris = row("Paris, France");
		// Tapping a place row closes the drawer and shows that place. Paris is page 2 behind the
		// current location and New York.
		sidebar().performItemClick(paris, sidebar().getPositionForView(paris), 0);
		frames(drawer);
		assertFalse(drawer.isDrawerOpen(menu));
		assertEquals(2, pager.getCurrentItem());
		// Current Location's row recycled for the unchecked AutoUpdate Location changes no setting
		int at = sidebar().getPositionForView(row("AutoUpdate Location"));
		// Binds the unchecked AutoUpdate Location item into the recycled Current Location row. If
		// rebinding fired the checkbox listener, CurrentLocation would be written false. Asserting
		// true against a default of false shows it still holds true.
		sidebar().getAdapter().getView(at, row("Current Location"), sidebar());
		assertTrue(cfg.getBoolean("CurrentLocation", false));
	}

	@Test
	public void sidebarMenuBuildsToolsSectionAndSavesState() throws Exception {
		SidebarMenu m = new SidebarMenu();
		// Builds the tools section from five false flags.
		assertNotNull(m.getOrCreateToolsSection(RuntimeEnvironment.getApplication(), new boolean[5]));
		// saveState is called by reflection on its own daemon thread. A hang then fails the 5 s
		// join check instead of stalling the suite, and the daemon flag keeps a stuck thread from
		// holding the JVM open.
		Thread t = new Thread(() -> ReflectionHelpers.callInstanceMethod(m, "saveState", ClassParameter.from(Bundle.class, new Bundle())));
		t.setDaemon(true);
		t.start();
		t.join(5000);
		assertFalse(t.isAlive());
	}

	@Test
	public void newIntentOpensThePageItNames() throws Exception {
		launch(3);
		// The "key" extra chooses the page index. The first intent also carries launch_from, and
		// the second only a widget id.
		ctl.newIntent(new Intent(main, WeatherMainActivity.class).putExtra("launch_from", 872).putExtra("key", 2));
		assertEquals(2, pager.getCurrentItem());
		// a widget names its page by key alone
		ctl.newIntent(new Intent(main, WeatherMainActivity.class).putExtra("app_widget_id", 7).putExtra("key", 1));
		assertEquals(1, pager.getCurrentItem());
	}

	int first(int page) {
		// The first visible row of a page's list, compared across pages in
		// pageListDragSyncAndViewRebuild.
		return ((ListView) page(page).findViewById(R.id.drag_list)).getFirstVisiblePosition();
	}

	@Test
	public void pageListDragSyncAndViewRebuild() throws Exception {
		inTokyo();
		launch(3);
		assertTrue(until(() -> text(page(1), R.id.location).equals("New York City") && text(page(0), R.id.location).equals("Tokyo")));
		ListView list = (ListView) page(1).findViewById(R.id.drag_list);
		// Scrolls page 1's list one row down before the drag.
		list.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// the device held upside down: a row dragged keeps that, and the drop frees the orientation
		shadowOf(main.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
		View row = list.getChildAt(0);
		long t = SystemClock.uptimeMillis();
		float y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		// Holding 800 ms before a 1 px move starts a row drag. During it, the requested
		// orientation is locked to reverse portrait to match the 180° rotation, and the drop sets
		// it back to unspecified.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_MOVE, 10, y - 1, 0));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, main.getRequestedOrientation());
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 10, y, 0));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
		// every other page's list follows this one
		assertTrue(until(() -> first(0) > 0 && first(0) == first(2)));
		// the page's view built again stops the weather thread of the old view
		Fragment f = ((NewLocationPageAdapter) pager.getAdapter()).getPageByIndex(1);
		// The page's weather thread is read by reflection before the view is rebuilt.
		Thread old = ReflectionHelpers.getField(f, "weatherThread");
		f.getFragmentManager().beginTransaction().detach(f).commit();
		// executePendingTransactions runs detach and attach at once, so the old view is torn down
		// and a new one built before the join.
		f.getFragmentManager().executePendingTransactions();
		f.getFragmentManager().beginTransaction().attach(f).commit();
		f.getFragmentManager().executePendingTransactions();
		// Waits up to 10 s for the old thread to end.
		old.join(10000);
		assertFalse(old.isAlive());
	}

	static List<WeatherForecastHourly> hours(int n) {
		List<WeatherForecastHourly> l = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			WeatherForecastHourly h = new WeatherForecastHourly();
			h.time = "10 PM";
			h.temp_f = "100";
			h.temp_c = "38";
			h.iconName = "clear";
			// Entries are equal except count, which runs 0, 5, 10 and so on.
			h.count = 5 * i;
			l.add(h);
		}
		return l;
	}

	// A canvas that keeps the lines and the bitmap matrices drawn on it.
	static class Rec extends Canvas {
		/**
		 * Each line keeps only its two x values as {x0, x1}. Each matrix keeps the nine values
		 * from Matrix.getValues.
		 */
		List<float[]> lines = new ArrayList<>(), matrices = new ArrayList<>();

		Rec() {
			// A 600 × 400 backing bitmap gives the canvas a real size.
			super(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawLine(float x0, float y0, float x1, float y1, Paint p) {
			// Records the line without drawing it.
			lines.add(new float[] { x0, x1 });
		}

		@Override
		public void drawBitmap(Bitmap b, Matrix m, Paint p) {
			float[] v = new float[9];
			m.getValues(v);
			matrices.add(v);
		}
	}

	@Test
	public void hourlyCellsSizeAndScroll() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		WeatherForecastHourly h = hours(1).get(0);
		// a cell built in code has room for its icon and texts
		HourlyForecastView cell = new HourlyForecastView(a);
		cell.setWeatherForecastHourly(h);
		// A measure spec of 0 is UNSPECIFIED with size 0, so the cell reports its natural height.
		cell.measure(0, 0);
		assertTrue(cell.getMeasuredHeight() > 32);
		// a cell laid out before its data grows to fit it
		HourlyForecastView late = (HourlyForecastView) LayoutInflater.from(a).inflate(R.layout.hourly_forecast_item, null);
		((FrameLayout) a.findViewById(android.R.id.content)).addView(late);
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		int before = late.getHeight();
		late.setWeatherForecastHourly(h);
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		// Adding the data and laying out again must make the cell taller than its empty height.
		assertTrue(late.getHeight() > before);
		// cells 100 wide, 20 apart: 150 px of scrolling moves each by 150
		HorizontalListView list = new HorizontalListView(a, null);
		// Ten cells, each measuring 100 × 50 with 20 px right padding. The resource id 0 is never
		// used because getView is overridden.
		list.setAdapter(new ArrayAdapter<String>(a, 0, Collections.nCopies(10, "")) {
			@Override
			public View getView(int i, View v, ViewGroup parent) {
				v = new View(a) {
					@Override
					protected void onMeasure(int w, int h) {
						setMeasuredDimension(100, 50);
					}
				};
				v.setPadding(0, 0, 20, 0);
				return v;
			}
		});
		// Measured and laid out by hand at 300 × 50, since the list is attached to no window.
		list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 300, 50);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 25, 0));
		for (int i = 1; i <= 3; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 250 - 50 * i, 25, 0));
		// The second layout applies the scroll.
		list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 300, 50);
		// The first cell, at 0 to 100, would sit at -150 to -50, fully off screen, so child 0 is
		// the second cell. It moves from 120 to -30, and the next one from 240 to 90.
		assertEquals(120 - 150, list.getChildAt(0).getLeft());
		assertEquals(240 - 150, list.getChildAt(1).getLeft());
	}

	@Test
	public void weatherViewsShowChangedData() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// four hours of rain chances, then twelve: the last item shows again
		Precipitation rain = new Precipitation(a);
		for (int id : new int[] { R.id.precp1, R.id.precp2, R.id.precp3, R.id.precp4 }) {
			PrecipitationItem item = new PrecipitationItem(a);
			item.setId(id);
			rain.addView(item);
		}
		// Called by reflection because items added in code never go through inflation.
		ReflectionHelpers.callInstanceMethod(rain, "onFinishInflate");
		WeatherForecast f = new WeatherForecast();
		f.forecasthourly = hours(4);
		rain.setData(f);
		assertEquals(View.GONE, rain.findViewById(R.id.precp4).getVisibility());
		f.forecasthourly = hours(12);
		rain.setData(f);
		assertEquals(View.VISIBLE, rain.findViewById(R.id.precp4).getVisibility());
		// outside US English, a forecast without UV and then one with it shows the UV row again
		Locale locale = Locale.getDefault();
		// Locale.FRANCE is set as the default so the non–US English path is taken; finally
		// restores the previous default for later tests.
		Locale.setDefault(Locale.FRANCE);
		try {
			WeatherDetails details = (WeatherDetails) LayoutInflater.from(a).inflate(R.layout.weather_details, null);
			f.key = f.name = "Paris, France";
			f.icon = "clear";
			details.setData(f);
			// f.uv is unset here, so the row hides; after setting "5" both the value and its label
			// show again.
			assertEquals(View.GONE, details.findViewById(R.id.uv).getVisibility());
			f.uv = "5";
			details.setData(f);
			assertEquals(View.VISIBLE, details.findViewById(R.id.uv).getVisibility());
			assertEquals(View.VISIBLE, details.findViewById(R.id.uv_label).getVisibility());
		} finally {
			Locale.setDefault(locale);
		}
		// the sun at half its arc: the light line runs from the sun to the right end
		SunView sun = new SunView(a, Robolectric.buildAttributeSet().addAttribute(R.attr.sunRise, "6:00 AM")
				.addAttribute(R.attr.sunSet, "6:00 PM").build());
		sun.layout(0, 0, 600, 400);
		// Both arguments of 0.5 place the sun halfway along its arc.
		sun.invalidateSunPos(0.5f, 0.5f);
		Rec c = new Rec();
		sun.draw(c);
		// Only x values are recorded, so a line is matched by its ends alone: 234 and 594.
		assertTrue(c.lines.stream().anyMatch(l -> l[0] == 54 + 180 && l[1] == 54 + 360 + 180));
		// a wind view drawn before its data, then with no speed and then with one, turns its blades
		WindView wind = new WindView(a);
		wind.layout(0, 0, 400, 200);
		c = new Rec();
		wind.draw(c);
		// Draws before any data, then with -1 and then with 16.
		wind.setWindSpeed(-1);
		wind.draw(c);
		wind.setWindSpeed(16);
		wind.draw(c);
		// The last bitmap matrix drawn, at speed 16, must hold no NaN entry.
		for (float v : c.matrices.get(c.matrices.size() - 1))
			assertFalse(Float.isNaN(v));
		// a video played from the assets, opened twice, keeps none of the files it handed the player
		List<FileDescriptor> opened = new ArrayList<>();
		// Every file descriptor given to a DataSource is recorded and named "fd1", "fd2" and so
		// on.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			opened.add(fd);
			return "fd" + opened.size();
		});
		// Answers every source with a default MediaInfo, so the shadow player accepts it.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		VideoPlayView video = new VideoPlayView(a);
		video.setVideoPath("theme1/clear_day.mp4", false);
		video.surfaceCreated(video.getHolder());
		// Creating the surface twice opens the asset twice, which gives the two descriptors
		// counted below.
		video.surfaceCreated(video.getHolder());
		video.release();
		assertEquals(2, opened.size());
		// After release, each descriptor must be invalid, meaning closed.
		for (FileDescriptor fd : opened)
			assertFalse(fd.valid());
	}
}
