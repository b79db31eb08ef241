// Stand-in for the Handmark pull-to-refresh library's PullToRefreshScrollView: the pull-to-refresh
// frame as a layout element around the page's content.
package com.handmark.pulltorefresh.library.weather;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Creates no ScrollView; the library's class wraps its content in one that it creates.
 */
public class PullToRefreshScrollView extends PullToRefreshBase {
	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
