/*
 * A ViewPager subclass that prepares the location pages around the selected one as the user pages,
 * and can play a short peek animation. Page-change events pass through
 * DelegatingPageChangeListener, which calls setPageInit before forwarding each event to the
 * caller's listener; setCurrentItem also calls setPageInit. setPageInit compares the new position
 * with mCurIndex to decide which nearby pages get pageInit and which farther ones get
 * setBackgroundDrawable. For the peek, scrollAnimation puts its own Scroller into ViewPager by
 * reflection, then two delayed runnables scroll it forward and back and notify the peek callback.
 */
package com.dorlera.skyweather.ui.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Scroller;

import com.dorlera.skyweather.share.logging.Log;

import java.lang.reflect.Field;

public class WeatherViewPager extends ViewPager {

	/**
	 * Set only by setScroller, which also puts it into ViewPager; null until scrollAnimation first
	 * runs or if the field lookup fails.
	 */
	private Scroller mScroller;
	/**
	 * Screen width in pixels, read once at construction; the peek distance is 30% of it.
	 */
	private float mDeviceWidth;
	private LocationPage.PeekCallback mPeekCallBack;
	/**
	 * Position last handled by setPageInit; compared with the next position to tell a one-step
	 * swipe from a jump.
	 */
	private int mCurIndex = 0;
	
	public WeatherViewPager(Context context) {
		super(context);
		this.mDeviceWidth = getDeviceWidth();
	}

	public WeatherViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mDeviceWidth = getDeviceWidth();

		// Goes through the overridden setOnPageChangeListener, so this no-op listener is wrapped
		// and selections still reach setPageInit; the one-argument constructor installs no
		// listener.
		setOnPageChangeListener(new TrackingOnPageChangeListener());
	}

	private class TrackingOnPageChangeListener implements
			ViewPager.OnPageChangeListener {
		public void onPageScrollStateChanged(int state) {
		}

		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		public void onPageSelected(int position) {
		}
	}

	/**
	 * Wraps every listener passed to setOnPageChangeListener: runs this pager's own handling
	 * first, then forwards each event when the wrapped listener is non-null.
	 */
	private class DelegatingPageChangeListener implements
			ViewPager.OnPageChangeListener {
		private ViewPager.OnPageChangeListener mOnPageChangeListener;

		DelegatingPageChangeListener(
				ViewPager.OnPageChangeListener listener) {
			this.mOnPageChangeListener = listener;
		}

		public void onPageScrollStateChanged(int state) {
			if (this.mOnPageChangeListener != null)
				this.mOnPageChangeListener.onPageScrollStateChanged(state);
		}

		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			pageScroll(position, positionOffset, positionOffsetPixels);
			if (this.mOnPageChangeListener != null)
				this.mOnPageChangeListener.onPageScrolled(position,
						positionOffset, positionOffsetPixels);
		}

		public void onPageSelected(int position) {
			// Runs before the caller's listener, so nearby pages are prepared when it hears of the
			// selection.
			setPageInit(position);
			
			if (this.mOnPageChangeListener != null)
				this.mOnPageChangeListener.onPageSelected(position);
		}

		private void pageScroll(int position, float offset, int positionOffsetPixels) {
		}
	}

	private class PeekRunnable implements Runnable {
		public void run() {
			// Starts from the current x clamped to 0 and moves right by 30% of the width over 500
			// ms; a 1080 px wide screen gives a 324 px peek.
			int scrollX = mScroller.getCurrX();
			int distance = (int) (0.3D * mDeviceWidth);
			if (scrollX <= 0)
				scrollX = 0;
			mScroller.startScroll(scrollX, 0, distance, 0, 500);
			invalidate();
		}
	}

	private class HideRunnable implements Runnable {
		public void run() {
			// Posted 500 ms after PeekRunnable, whose scroll lasts 500 ms.
			WeatherViewPager.this.peekNextCompleted();
			invalidate();
		}
	}

	/**
	 * Static accessor so other classes in the package can reach the private scroller.
	 */
	static Scroller getScroller(WeatherViewPager pager) {
		return pager.mScroller;
	}

	private void setPageInit(int curPage) {
		if (Log.minLevel <= android.util.Log.DEBUG){
			Log.debug("WeatherViewPager", "onPageChanged lastpos: "+this.mCurIndex+" newpos:"+curPage);
		}
		
		if (getAdapter() == null) {
			Log.error("WeatherViewPager", "onPageChanged no adapter");
			return;
		} 
		
		getAdapter().setActivePage(getCurrentItem());

		// One step forward: pages two or more behind get their background, and the two ahead are
		// initialised. With mCurIndex 3, curPage 4 and an offscreen limit of 3: backgrounds for
		// pages 2 and 1, then pageInit on 6 and 5.
		if (this.mCurIndex == curPage-1) {
			setPrevBackgroundDrawableByIndex(curPage);
			pageInit( curPage + 2);
			pageInit(curPage + 1);
		}
		else if(this.mCurIndex == curPage + 1){
			setNextBackgroundDrawableByIndex(curPage);
			pageInit(curPage - 2);
			pageInit(curPage - 1);
		}
		else {
			if (Log.minLevel <= android.util.Log.DEBUG) {
				Log.debug("WeatherViewPager", "onPageSelected jumping to position "+curPage);
			}
			setPrevBackgroundDrawableByIndex(curPage);
			setNextBackgroundDrawableByIndex(curPage);

			pageInit(curPage);
			pageInit(curPage + 2);
			pageInit(curPage + 1);
			pageInit(curPage - 2);
			pageInit(curPage - 1);
		}
		
		this.mCurIndex = curPage;
	}

	/**
	 * Static entry point so package classes can trigger the same preparation.
	 */
	static void setPageInit(WeatherViewPager pager, int curPage) {
		pager.setPageInit(curPage);
	}

	/**
	 * Indices outside the adapter's range go straight to getPageByIndex; only a non-null
	 * LocationPage result is initialised.
	 */
	private void pageInit(int curPage) {
		NewLocationPageAdapter adapter = getAdapter();

		if (adapter == null) {
			Log.error("WeatherViewPager", " loadImageForPageAtPosition no adapter");
			return;
		}
		Page page = adapter.getPageByIndex(curPage);
		if ((page != null) && ((page instanceof LocationPage)))
			((LocationPage) page).pageInit();
	}

	private void peekNextCompleted() {
		if (this.mScroller == null)
			return;

		int scrollX = mScroller.getCurrX();
		int distance = (int) (0.3D * mDeviceWidth);

		// When the scroller sits at or left of 0, no return scroll starts, but the callback still
		// fires.
		if (scrollX > 0) mScroller.startScroll(scrollX, 0, -distance, 0, 500);

		if (this.mPeekCallBack != null) this.mPeekCallBack.onPeekNextCompleted();
	}

	private void setPrevBackgroundDrawableByIndex(int index) {
		// Walks down from index-2 to index minus the offscreen limit; with a limit below 2 the
		// loop body never runs.
		int curPos = index - 2;
		NewLocationPageAdapter adapter;
		
		if (curPos < 0){
			return;
		}

		adapter = getAdapter();

		if (adapter == null) {
			Log.error("WeatherViewPager", " clearBackgroundImagesForLocationsLeftOfCenter no adapter");
			return;
		}
		
		int limit = getOffscreenPageLimit();
		for (int i = curPos ; i >= index - limit; i--) {
			Page page = adapter.getPageByIndex(i);
			if ((page != null) && (page instanceof LocationPage)) {
				((LocationPage) page).setBackgroundDrawable();
			}
		}
	}

	private void setNextBackgroundDrawableByIndex(int index) {
		// Walks up from index+2 to index plus the offscreen limit.
		int curPos = index + 2;
		NewLocationPageAdapter adapter;
		
		if (index < 0)
			return;

		adapter = getAdapter();

		if (adapter == null) {
			Log.error("WeatherViewPager", " clearBackgroundImagesForLocationsRightOfCenter no adapter");
			return;
		}
		
		int limit = getOffscreenPageLimit();
		for (int i = curPos; i <= index + limit; i++) {
			Page page = adapter.getPageByIndex(i);
			if ((page != null) && (page instanceof LocationPage)) {
				((LocationPage) page).setBackgroundDrawable();
			}
		}
	}

	private int getDeviceWidth() {
		Display display = ((WindowManager) getContext()
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		return metrics.widthPixels;
	}

	// Swaps ViewPager's private scroller for our own so the peek animation can drive it.
	private void setScroller() {
		// Only the first call injects; later calls reuse the scroller. If the field lookup fails,
		// mScroller stays null and scrollAnimation returns without animating.
		try {
			if (this.mScroller == null) {
				Field field = ViewPager.class
						.getDeclaredField("mScroller");
				field.setAccessible(true);
				this.mScroller = new Scroller(getContext(), null);
				field.set(this, this.mScroller);
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public void scrollAnimation() {
		setScroller();

		if (this.mScroller == null)
			return;
		
		if (!this.mScroller.isFinished())
			this.mScroller.abortAnimation();

		// Both runnables run on the calling thread's looper: peek forward at 500 ms, return at
		// 1000 ms.
		new Handler().postDelayed(new PeekRunnable(), 500L);
		new Handler().postDelayed(new HideRunnable(), 1000L);
	}

	protected boolean canScroll(View view, boolean checkView,
			int dx, int x, int y) {
		// A HorizontalListView child counts as scrollable whenever checkView is set, so the pager
		// leaves horizontal drags on it to that view.
		return (super.canScroll(view, checkView, dx, x,
				y))
				|| ((checkView) && (containHorizontalListView(view)));
	}

	protected boolean containHorizontalListView(View view) {
		return view instanceof HorizontalListView;
	}

	public void setPageInit() {
		setPageInit(getCurrentItem());
	}

	/**
	 * Returns null when the adapter is absent or of another type, which every caller here treats
	 * as no adapter.
	 */
	public NewLocationPageAdapter getAdapter() {
		PagerAdapter pagerAdapter = super.getAdapter();
		NewLocationPageAdapter pageAdapter;

		if ((pagerAdapter instanceof NewLocationPageAdapter))
			pageAdapter = (NewLocationPageAdapter) pagerAdapter;
		else
			pageAdapter = null;

		return pageAdapter;
	}

	public void setCurrentItem(int item) {
		// If super dispatches onPageSelected, setPageInit has already set mCurIndex to item, so
		// this call takes the full jump branch.
		super.setCurrentItem(item);
		
		setPageInit(item);
	}

	public void setCurrentItem(int item, boolean smoothScroll) {
		super.setCurrentItem(item, smoothScroll);
		setPageInit(item);
	}

	public void setOffscreenPageLimit(int limit) {
		super.setOffscreenPageLimit(limit);
	}

	public void setOnPageChangeListener(
			ViewPager.OnPageChangeListener listener) {
		// Always wraps, even a null listener, so this pager's own handling runs whatever the
		// caller passes.
		super.setOnPageChangeListener(new DelegatingPageChangeListener(
				listener));
	}

	public void setPeekCallback(LocationPage.PeekCallback peekCallback) {
		this.mPeekCallBack = peekCallback;
	}
}
