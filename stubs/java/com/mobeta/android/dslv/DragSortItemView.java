// Stand-in for the drag-sort-listview library's DragSortItemView: a ViewGroup wrapping one list row.
package com.mobeta.android.dslv;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class DragSortItemView extends ViewGroup {
	public DragSortItemView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		View child = getChildAt(0);
		if (child == null) {
			setMeasuredDimension(getDefaultSize(0, widthSpec), 0);
			return;
		}
		measureChild(child, widthSpec, heightSpec);
		setMeasuredDimension(child.getMeasuredWidth(), child.getMeasuredHeight());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View child = getChildAt(0);
		if (child != null)
			child.layout(0, 0, r - l, child.getMeasuredHeight());
	}
}
