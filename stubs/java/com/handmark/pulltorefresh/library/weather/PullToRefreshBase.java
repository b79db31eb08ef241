// Stand-in for the Handmark pull-to-refresh library's PullToRefreshBase: a frame around one content
// view; while at top, a downward drag past 60dp reports a pull and, on release, starts a refresh.
package com.handmark.pulltorefresh.library.weather;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class PullToRefreshBase extends FrameLayout {
	public enum State { PULL_TO_REFRESH }
	public enum Mode { PULL_FROM_START }

	public interface OnRefreshListener { void onRefresh(PullToRefreshBase refreshView); }

	public interface OnPullEventListener {
		void onPullEvent(PullToRefreshBase refreshView, State state, Mode direction);
	}

	public static class LoadingLayoutProxy {
		private CharSequence lastUpdatedLabel;

		/**
		 * Only stores the label, which nothing here shows; the library puts it in the header.
		 */
		public void setLastUpdatedLabel(CharSequence label) { lastUpdatedLabel = label; }
	}

	private final LoadingLayoutProxy proxy = new LoadingLayoutProxy();
	private final float threshold, slop;
	private OnRefreshListener refreshListener;
	private OnPullEventListener pullListener;
	private boolean atTop, pulling, refreshing;
	private float downY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		threshold = 60 * context.getResources().getDisplayMetrics().density;
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Pulls start only while the caller has set this flag; the library decides by asking its
	 * wrapped view whether it is scrolled to the start.
	 */
	public void setAtTop(boolean atTop) { this.atTop = atTop; }

	public boolean isRefreshing() { return refreshing; }

	public void onRefreshComplete() { refreshing = false; }

	public LoadingLayoutProxy getLoadingLayoutProxy() { return proxy; }

	public void setOnRefreshListener(OnRefreshListener l) { refreshListener = l; }

	public void setOnPullEventListener(OnPullEventListener l) { pullListener = l; }

	// Follows one gesture; true once it has moved down past the touch slop from the top.
	private boolean track(MotionEvent e) {
		int action = e.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			downY = e.getY();
			pulling = false;
			return false;
		}
		if (!atTop || refreshing)
			return false;
		float dy = e.getY() - downY;
		if (action == MotionEvent.ACTION_MOVE && !pulling && dy > threshold) {
			pulling = true;
			if (pullListener != null)
				pullListener.onPullEvent(this, State.PULL_TO_REFRESH, Mode.PULL_FROM_START);
		} else if (action == MotionEvent.ACTION_UP && pulling) {
			pulling = false;
			refreshing = true;
			if (refreshListener != null)
				refreshListener.onRefresh(this);
		} else if (action == MotionEvent.ACTION_CANCEL) {
			pulling = false;
		}
		return dy > slop;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		return track(e) && e.getActionMasked() == MotionEvent.ACTION_MOVE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		track(e);
		return atTop || super.onTouchEvent(e);
	}
}
