package com.dorlera.skyweather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorlera.skyweather.service.YLocationManager;
import com.dorlera.skyweather.share.sidebar.SidebarMenu;
import com.dorlera.skyweather.share.sidebar.SidebarMenuItem;
import com.dorlera.skyweather.ui.LocationAddActivity;
import com.dorlera.skyweather.ui.LocationEditActivity;
import com.dorlera.skyweather.ui.WeatherMainActivity;
import com.dorlera.skyweather.ui.preferences.WeatherAppPreferences;
import com.dorlera.skyweather.ui.view.NewLocationPageAdapter;
import com.dorlera.skyweather.util.Utils;

import java.util.Arrays;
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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import weatherserver.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	static final String NY = "New York City, New York", URL = "skyweather.weather.url";
	ActivityController<WeatherMainActivity> ctl;
	WeatherMainActivity main;
	ViewPager pager;

	@Before
	public void setUp() {
		WeatherServer.ensureStarted();
		shadowOf(Looper.getMainLooper()).idle();
		ReflectionHelpers.setStaticField(YLocationManager.class, "ylocationManager", null);
	}

	@After
	public void tearDown() {
		if (ctl != null)
			ctl.pause().stop().destroy();
	}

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
		ctl = Robolectric.buildActivity(WeatherMainActivity.class).setup();
		main = ctl.get();
		pager = (ViewPager) main.findViewById(R.id.location_pager);
		assertTrue(until(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == pages));
	}

	View page(int i) {
		return ((NewLocationPageAdapter) pager.getAdapter()).getPageByIndex(i).getView();
	}

	String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	SharedPreferences locs() {
		return YLocationManager.getYLocationManager(main).getLocationPref();
	}

	JSONObject current(String key) throws Exception {
		return new JSONObject(locs().getString(key + "-cache", "")).getJSONObject("current_observation");
	}

	void swipe(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	// Robolectric draws no frames, so the drawer's slide is stepped here.
	static void frames(DrawerLayout d) {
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
		ListView l = sidebar();
		for (int i = 0; i < l.getCount(); i++)
			if (((SidebarMenuItem) l.getItemAtPosition(i)).title.equals(title)) {
				l.setSelection(i);
				ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
				return l.getChildAt(i - l.getFirstVisiblePosition());
			}
		return null;
	}

	// Runs the activity the sidebar fragment started and hands its result back to the main screen.
	<T extends Activity> void runStarted(Class<T> cls, java.util.function.Consumer<T> user) {
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), started.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, started).setup().get();
		user.accept(a);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		shadowOf(main).receiveResult(started, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}

	@Test
	public void job1_launchShowsPagesAndSwipes() throws Exception {
		// the device is in Tokyo: the current-location page shows it
		String gps = LocationManager.GPS_PROVIDER;
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(gps);
		here.setLatitude(35.68);
		here.setLongitude(139.69);
		shadowOf(lm).setProviderEnabled(gps, true);
		shadowOf(lm).setLastKnownLocation(gps, here);
		launch(3);
		assertEquals(View.GONE, main.findViewById(R.id.splashscreen).getVisibility());
		assertFalse(((DrawerLayout) main.findViewById(R.id.sidebar_layout)).isDrawerOpen(main.findViewById(R.id.sidebar_menu)));
		assertTrue(until(() -> text(page(2), R.id.location).equals("Paris")));
		assertEquals("New York City", text(page(1), R.id.location));
		assertTrue(until(() -> text(page(0), R.id.location).equals("Tokyo")));
		assertEquals(0, pager.getCurrentItem());
		swipe(pager, 300, 200, 20, 200);
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void job2_pageShowsWeatherRefreshesAndKeepsItOnFailure() throws Exception {
		launch(3);
		pager.setCurrentItem(1);
		assertTrue(until(() -> text(page(1), R.id.location).equals("New York City")));
		View p = page(1);
		// settings changed elsewhere show when the screen comes back
		Utils.prefs().edit().putBoolean("Fahrenheit", false).commit();
		WeatherAppPreferences.putTenDayForecast(main, true);
		ctl.pause().resume();
		JSONObject now = current(NY);
		assertTrue(until(() -> text(p, R.id.temperature).equals(Math.round(now.getDouble("temp_c")) + "")));
		assertEquals(now.getString("weather"), text(p, R.id.weather_description));
		assertTrue(text(p, R.id.local_time).endsWith(now.getString("local_tz_short")));
		ListView list = (ListView) p.findViewById(R.id.drag_list);
		list.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(p.findViewById(R.id.hourlyforecast));
		assertEquals(10, ((android.widget.Adapter) ReflectionHelpers.callInstanceMethod(p.findViewById(R.id.hourlyforecast), "getAdapter")).getCount());
		assertEquals(View.VISIBLE, p.findViewById(R.id.day10).getVisibility());
		// refresh button fetches again
		long t0 = locs().getLong(NY + "-timestamp", 0);
		p.findViewById(R.id.refreshButton).performClick();
		assertTrue(until(() -> locs().getLong(NY + "-timestamp", 0) > t0));
		// pulling down fetches again
		long t1 = locs().getLong(NY + "-timestamp", 0);
		assertTrue(until(() -> p.findViewById(R.id.refreshButton).getAnimation() == null));
		swipe(p.findViewById(R.id.pull_refresh_scrollview), 100, 20, 100, 300);
		assertTrue(until(() -> locs().getLong(NY + "-timestamp", 0) > t1));
		// server unreachable: the page keeps what it had
		String url = System.getProperty(URL), temp = text(p, R.id.temperature);
		System.setProperty(URL, "http://127.0.0.1:9");
		try {
			long t2 = locs().getLong(NY + "-timestamp", 0);
			View refresh = p.findViewById(R.id.refreshButton);
			refresh.performClick();
			assertNotNull(refresh.getAnimation());
			assertTrue(until(() -> refresh.getAnimation() == null));
			assertEquals(t2, locs().getLong(NY + "-timestamp", 0));
			assertEquals(temp, text(p, R.id.temperature));
			assertEquals("New York City", text(p, R.id.location));
		} finally {
			System.setProperty(URL, url);
		}
	}

	Address place(String city, String country, String code, double lat, double lon) {
		Address a = new Address(Locale.US);
		a.setLocality(city);
		a.setCountryName(country);
		a.setCountryCode(code);
		a.setLatitude(lat);
		a.setLongitude(lon);
		return a;
	}

	void search(LocationAddActivity a, String what, Address... found) {
		shadowOf((Geocoder) ReflectionHelpers.getField(a, "geocoder")).setFromLocation(Arrays.asList(found));
		((EditText) a.findViewById(R.id.location_search_text)).setText(what);
		a.findViewById(R.id.location_search_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void job3_addLocation() throws Exception {
		launch(3);
		page(0).findViewById(R.id.addLocationButton).performClick();
		runStarted(LocationAddActivity.class, a -> {
			search(a, "Tokyo", place("Tokyo", "Japan", "JP", 35.68, 139.69));
			shadowOf((ListView) a.findViewById(R.id.location_search_list)).performItemClick(0);
		});
		assertEquals(NY + ";Paris, France;Tokyo, Japan;", locs().getString("order", ""));
		assertTrue(until(() -> pager.getAdapter().getCount() == 4 && pager.getCurrentItem() == 3));
		assertTrue(until(() -> text(page(3), R.id.location).equals("Tokyo")));
		assertNotNull(row("Tokyo, Japan"));
		// a search with no match adds nothing
		page(3).findViewById(R.id.addLocationButton).performClick();
		runStarted(LocationAddActivity.class, a -> {
			search(a, "Nowhere");
			assertEquals(0, ((ListView) a.findViewById(R.id.location_search_list)).getCount());
			a.onBackPressed();
		});
		assertEquals(NY + ";Paris, France;Tokyo, Japan;", locs().getString("order", ""));
		assertEquals(4, pager.getAdapter().getCount());
	}

	@Test
	public void job4_editLocations() throws Exception {
		YLocationManager.getYLocationManager(RuntimeEnvironment.getApplication()).getLocationPref().edit()
				.putString("order", NY + ";Paris, France;Tokyo, Japan;").putString("Tokyo, Japan", "35.68,139.69").commit();
		launch(4);
		View edit = row("Edit Location");
		sidebar().performItemClick(edit, sidebar().getPositionForView(edit), 0);
		runStarted(LocationEditActivity.class, a -> {
			ListView l = (ListView) a.findViewById(R.id.location_edit_list);
			l.getChildAt(0).findViewById(R.id.editloc_delete_toggle).performClick(); // New York
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			// drag Tokyo above Paris
			View tokyo = l.getChildAt(1), paris = l.getChildAt(0);
			long t = SystemClock.uptimeMillis();
			float y0 = tokyo.getTop() + tokyo.getHeight() / 2f, y1 = paris.getTop() + 2;
			l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y0, 0));
			l.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_MOVE, 10, y0 - 1, 0));
			l.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 10, y1, 0));
			a.findViewById(R.id.location_edit_done).performClick();
		});
		assertEquals("Tokyo, Japan;Paris, France;", locs().getString("order", ""));
		assertEquals(3, pager.getAdapter().getCount());
		assertTrue(until(() -> text(page(1), R.id.location).equals("Tokyo") && text(page(2), R.id.location).equals("Paris")));
		assertNull(row(NY));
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
		swipe(seek, seek.getWidth() - 1, seek.getHeight() / 2f, seek.getWidth() - 1, seek.getHeight() / 2f);
		assertEquals(seek.getMax(), cfg.getInt("AutoUpdateWeatherInterval", 0));
		shadowOf(Looper.getMainLooper()).idle();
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
		page(0).findViewById(R.id.sidebarButton).performClick();
		frames(drawer);
		assertTrue(drawer.isDrawerOpen(menu));
		View paris = row("Paris, France");
		sidebar().performItemClick(paris, sidebar().getPositionForView(paris), 0);
		frames(drawer);
		assertFalse(drawer.isDrawerOpen(menu));
		assertEquals(2, pager.getCurrentItem());
		// Current Location's row recycled for the unchecked AutoUpdate Location changes no setting
		int at = sidebar().getPositionForView(row("AutoUpdate Location"));
		sidebar().getAdapter().getView(at, row("Current Location"), sidebar());
		assertTrue(cfg.getBoolean("CurrentLocation", false));
	}

	@Test
	public void sidebarMenuBuildsToolsSectionAndSavesState() throws Exception {
		SidebarMenu m = new SidebarMenu();
		assertNotNull(m.getOrCreateToolsSection(RuntimeEnvironment.getApplication(), new boolean[5]));
		Thread t = new Thread(() -> ReflectionHelpers.callInstanceMethod(m, "saveState", ClassParameter.from(Bundle.class, new Bundle())));
		t.setDaemon(true);
		t.start();
		t.join(5000);
		assertFalse(t.isAlive());
	}
}
