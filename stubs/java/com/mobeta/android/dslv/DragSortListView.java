// Stand-in for the drag-sort-listview library's DragSortListView: a ListView where a row held for the
// long-press time and then dragged reports drag(), and on release drop(from, to) for the row under it.
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Draws no floating row while dragging, unlike the library.
 */
public class DragSortListView extends ListView {
	public interface StartDragListener { void drag(); }

	public interface DropListener { void drop(int from, int to); }

	public interface RemoveListener { void remove(int which); }

	private StartDragListener startDragListener;
	private DropListener dropListener;
	private RemoveListener removeListener;
	private int from = INVALID_POSITION;
	private float downY;
	private boolean dragging;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setStartDragListener(StartDragListener l) { startDragListener = l; }

	public void setDropListener(DropListener l) { dropListener = l; }

	/**
	 * Stored only: nothing here calls remove(), while the library reports rows removed by its
	 * controller.
	 */
	public void setRemoveListener(RemoveListener l) { removeListener = l; }

	// Last row a drag may start on or drop onto (footers excluded).
	private int lastRow() {
		return getCount() - getFooterViewsCount() - 1;
	}

	private boolean track(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			from = pointToPosition((int) e.getX(), (int) e.getY());
			downY = e.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging || from == INVALID_POSITION || from > lastRow())
				break;
			if (e.getEventTime() - e.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
				dragging = true;
				MotionEvent cancel = MotionEvent.obtain(e);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				if (startDragListener != null)
					startDragListener.drag();
			} else if (Math.abs(e.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				from = INVALID_POSITION; // moved before the press was held: a scroll
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				dragging = false;
				int to = pointToPosition((int) e.getX(), (int) e.getY());
				if (to == INVALID_POSITION || to > lastRow())
					to = e.getY() < 0 ? getFirstVisiblePosition() : lastRow();
				if (dropListener != null)
					dropListener.drop(from, to);
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		return track(e) || super.onInterceptTouchEvent(e);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		return track(e) || super.onTouchEvent(e);
	}
}
