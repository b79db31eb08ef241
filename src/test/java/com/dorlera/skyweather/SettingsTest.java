/*
 * Robolectric UI tests of the settings screen, the main activity's sidebar and the theme purchase
 * paths, checking that choices land in shared preferences and reach the pages and the wallpaper.
 * setUp starts the weather server and resets the location manager singleton, so each test begins
 * as a new run. Helpers advance the main looper in 50 ms steps, poll with until(), tap views, drag
 * seek bars with synthetic touches, find and tap sidebar rows, and gather the temperature text of
 * all loaded pages. The tests open activities through these helpers, then assert on views,
 * preferences, started intents and dialogs.
 */
package com.dorlera.skyweather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorlera.skyweather.billing.util.IabHelper;
import com.dorlera.skyweather.service.LiveWallpaperService;
import com.dorlera.skyweather.service.YLocationManager;
import com.dorlera.skyweather.share.sidebar.SidebarMenuItem;
import com.dorlera.skyweather.ui.SendFeedbackActivity;
import com.dorlera.skyweather.ui.SettingActivity;
import com.dorlera.skyweather.ui.WeatherMainActivity;
import com.dorlera.skyweather.util.ThemeManager;
import com.dorlera.skyweather.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import weatherserver.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Application app;

	@Before
	public void setUp() {
		WeatherServer.ensureStarted();
		app = RuntimeEnvironment.getApplication();
		// a new run of the app: its location manager starts anew (and stores the first-run defaults)
		ReflectionHelpers.setStaticField(YLocationManager.class, "ylocationManager", null);
	}

	static void idle() {
		// Advances the looper clock by 50 ms as well as running due tasks, so delayed posts also
		// progress during polling.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
	}

	/**
	 * 200 rounds of 50 ms looper time and 50 ms sleep give about 10 seconds before returning
	 * false.
	 */
	static boolean until(Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 200; i++) {
			idle();
			if (c.call()) return true;
			Thread.sleep(50);
		}
		return false;
	}

	static SettingActivity settings(Intent i) {
		// visible() attaches the window so views are laid out, which drag needs for a real width.
		return Robolectric.buildActivity(SettingActivity.class, i).setup().visible().get();
	}

	static void click(android.app.Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static void drag(SeekBar bar, float frac) {
		long t = SystemClock.uptimeMillis();
		// The touch lands at the given fraction of the track between the paddings: with width 200
		// and padding 10 on each side, 0.5 gives 10 + 0.5 × 180 = 100.
		float x = bar.getPaddingLeft() + frac * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		// A down and an up at the same spot, 50 ms apart, move the thumb there and end the drag.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
	}

	static ActivityController<WeatherMainActivity> main() throws Exception {
		ActivityController<WeatherMainActivity> c = Robolectric.buildActivity(WeatherMainActivity.class).setup().visible();
		final ViewPager pager = (ViewPager) c.get().findViewById(R.id.location_pager);
		// Pages load asynchronously, so the helper waits until the pager's adapter has at least
		// one page.
		assertTrue(until(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0));
		return c;
	}

	/** Taps the sidebar row with this title and returns what it started. */
	static Intent row(WeatherMainActivity a, String title) {
		ListView list = (ListView) a.findViewById(R.id.main_menu);
		for (int i = 0; i < list.getCount(); i++)
			if (title.equals(((SidebarMenuItem) list.getItemAtPosition(i)).title)) {
				// The row view comes from the adapter because the list may not have laid that row
				// out; the item click reaches the list's listener.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				idle();
				// Null when the row opens a dialog instead of an activity, as the rate row does.
				return shadowOf(a).getNextStartedActivity();
			}
		// An unknown title fails the test with that title as the message.
		throw new AssertionError(title);
	}

	/** The temperatures the loaded pages show. */
	static String temperature(WeatherMainActivity a) {
		StringBuilder sb = new StringBuilder();
		collect(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	static void collect(View v, StringBuilder sb) {
		// Depth-first walk: every view with the temperature id adds its text, so all loaded pages
		// are joined in tree order.
		if (v.getId() == R.id.temperature) sb.append(((TextView) v).getText());
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				collect(((android.view.ViewGroup) v).getChildAt(i), sb);
	}

	@Test
	public void job1SettingsAreStoredShownAgainAndFollowedByPages() throws Exception {
		ActivityController<WeatherMainActivity> mc = main();
		final WeatherMainActivity m = mc.get();
		assertTrue(until(() -> temperature(m).length() > 0));
		String f = temperature(m);
		Intent i = row(m, "Settings");
		assertEquals(SettingActivity.class.getName(), i.getComponent().getClassName());
		SettingActivity a = settings(i);
		// On first run Fahrenheit is on, and the scene picker and interval bar stay disabled while
		// weather animation is on and stop animation is off.
		assertTrue(((ToggleButton) a.findViewById(R.id.settings_f_toggle)).isChecked());
		assertFalse(a.findViewById(R.id.settings_customscene_wrapper).isEnabled());
		assertFalse(a.findViewById(R.id.seek_anim_interval).isEnabled());
		click(a, R.id.settings_c_toggle);
		click(a, R.id.settings_animweather_wrapper);
		click(a, R.id.settings_stopanim_wrapper);
		click(a, R.id.settings_ongoing_wrapper);
		// Dropping the thumb at the middle of the bar must store 10 seconds.
		drag((SeekBar) a.findViewById(R.id.seek_anim_interval), 0.5f);
		SharedPreferences p = Utils.prefs();
		assertFalse(p.getBoolean("Fahrenheit", true));
		assertFalse(p.getBoolean("AnimationWeather", true));
		assertTrue(p.getBoolean("StopAnimation", false));
		assertTrue(p.getBoolean("Notification", false));
		assertEquals(10, p.getInt("StopAnimationInterval", -1));
		// Pausing and resuming makes the pages reread the preferences, so the joined temperature
		// text must change to Celsius.
		mc.pause().resume();
		assertTrue(until(() -> !temperature(m).equals(f)));

		// A fresh settings screen must show every stored choice again, including the enabled
		// controls that depend on them.
		a = settings(null);
		assertTrue(((ToggleButton) a.findViewById(R.id.settings_c_toggle)).isChecked());
		assertFalse(((ToggleButton) a.findViewById(R.id.settings_f_toggle)).isChecked());
		assertFalse(((CheckBox) a.findViewById(R.id.chk_animbyweather)).isChecked());
		assertTrue(a.findViewById(R.id.settings_customscene_wrapper).isEnabled());
		assertTrue(((CheckBox) a.findViewById(R.id.chk_stopanim)).isChecked());
		assertTrue(a.findViewById(R.id.seek_anim_interval).isEnabled());
		assertEquals("Stop At: 10 sec", ((TextView) a.findViewById(R.id.anim_interval_text)).getText().toString());
		assertTrue(((CheckBox) a.findViewById(R.id.chk_ongoing_notify)).isChecked());
	}

	@Test
	public void job2PickedSceneIsStoredAndPlayedByTheWallpaper() {
		// The engine is visible before the scene is picked, so the broadcast later must switch a
		// running wallpaper.
		LiveWallpaperService s = Robolectric.setupService(LiveWallpaperService.class);
		android.service.wallpaper.WallpaperService.Engine e = s.onCreateEngine();
		e.onCreate(new android.view.SurfaceView(app).getHolder());
		e.onVisibilityChanged(true);
		SettingActivity a = settings(null);
		// Turning weather animation off enables the scene wrapper, whose click opens the scene
		// list.
		click(a, R.id.settings_animweather_wrapper);
		click(a, R.id.settings_customscene_wrapper);
		ListView list = (ListView) a.findViewById(R.id.scenelist);
		assertEquals(ThemeManager.animations.length, list.getCount());
		list.getAdapter().getView(3, null, list).performClick();
		// Back closes the scene list and stores the pick; the wrapper is still present in the
		// settings layout afterwards.
		a.onBackPressed();
		idle();
		assertEquals(3, Utils.prefs().getInt("CustomScene", -1));
		assertNotNull(a.findViewById(R.id.settings_customscene_wrapper));
		// The broadcast makes the engine reread the scene and play file 3 of the default theme.
		app.sendBroadcast(new Intent("ToService"));
		idle();
		assertEquals("theme1/" + ThemeManager.files[3], ReflectionHelpers.getField(e, "m_strCurVideoName"));
	}

	@Test
	public void job3DefaultThemeSelectableAndPaidThemePurchaseFails() {
		ThemeManager.instance().cloneTheme(app);
		// Theme 1 is stored before the screen opens, yet its row must stay unselectable while
		// unpurchased.
		Utils.prefs().edit().putInt("theme", 1).commit();
		SettingActivity a = settings(null);
		ListView list = (ListView) a.findViewById(R.id.theme_list);
		View r0 = list.getChildAt(0), r1 = list.getChildAt(1);
		assertTrue(r0.findViewById(R.id.theme_radio).isEnabled());
		assertFalse(r1.findViewById(R.id.theme_radio).isEnabled());
		TextView price = (TextView) r1.findViewById(R.id.theme_price_text);
		assertEquals(View.VISIBLE, price.getVisibility());
		assertEquals("$0.99", price.getText().toString());
		assertEquals(View.VISIBLE, r1.findViewById(R.id.download_img).getVisibility());
		// Selecting the first theme's radio stores 0 at once.
		r0.findViewById(R.id.theme_radio).performClick();
		assertEquals(0, Utils.prefs().getInt("theme", -1));

		// A failed purchase leaves the theme unpurchased, its preference false, its radio disabled
		// and no theme folder created.
		r1.findViewById(R.id.download_img).performClick();
		idle();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(d).getMessage().toString().startsWith("Theme purchase failed."));
		assertFalse(ThemeManager.themes[1].isPurchased());
		assertFalse(Utils.prefs().getBoolean("theme-purchase-1", false));
		assertFalse(list.getChildAt(1).findViewById(R.id.theme_radio).isEnabled());
		assertFalse(new java.io.File(app.getFilesDir(), ThemeManager.dirs[1]).exists());
	}

	@Test
	public void buyingIsRefusedWhenBillingSetupFails() {
		// Billing setup is made to fail; finally restores the setup result so later tests can buy
		// again.
		IabHelper.setTestResults(false, false);
		try {
			SettingActivity a = settings(null);
			((ListView) a.findViewById(R.id.theme_list)).getChildAt(2).findViewById(R.id.download_img).performClick();
			idle();
			assertEquals("Purchase initialization failed.",
					shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		} finally {
			IabHelper.setTestResults(true, false);
		}
	}

	@Test
	public void job4SidebarTools() throws Exception {
		// Each sidebar row is checked by the intent it starts.
		WeatherMainActivity m = main().get();
		Intent i = row(m, "Set Wallpaper");
		// The wallpaper row opens the live wallpaper chooser preselecting this app's service.
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, i.getAction());
		assertEquals(new ComponentName(m, LiveWallpaperService.class),
				i.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
		i = row(m, "Ocean Weather HD");
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertTrue(i.getDataString().endsWith("id=com.GunnerGames.OceanWeather"));
		i = row(m, "Share this app");
		// Share opens a chooser wrapping a send intent.
		assertEquals(Intent.ACTION_CHOOSER, i.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		i = row(m, "Send Feedback");
		SendFeedbackActivity f = Robolectric.buildActivity(SendFeedbackActivity.class, i).setup().get();
		// Sending with empty text starts nothing.
		click(f, R.id.feedback_send);
		assertNull(shadowOf(f).getNextStartedActivity());
		((EditText) f.findViewById(R.id.feedback_text)).setText("Nice app");
		click(f, R.id.feedback_send);
		// The started activity is a chooser whose wrapped intent carries the typed text.
		Intent mail = shadowOf(f).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Nice app", mail.getStringExtra(Intent.EXTRA_TEXT));

		// The rate row starts nothing directly; it shows a dialog whose positive button opens the
		// store page.
		assertNull(row(m, "Rate This App"));
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("https://play.google.com/store/apps/details?id=com.dorlera.skyweather", shadowOf(m).getNextStartedActivity().getDataString());
	}
}
