/*
 * ListView subclass for the sidebar menu that adds no behavior of its own. Its three constructors
 * pass context, attributes and default style straight to ListView, so it can be inflated from
 * layout XML.
 */
package com.dorlera.skyweather.share.sidebar.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class SidebarMenuListView extends ListView {

	public SidebarMenuListView(Context context) {
		super(context);
	}

    public SidebarMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SidebarMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
