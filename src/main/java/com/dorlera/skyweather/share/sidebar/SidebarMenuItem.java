/*
 * Holds one sidebar menu entry as public fields: identifier, type, title, row, selectable and
 * checked flags, link URL, icon resource and interval. Each constructor sets its own subset of
 * fields, so anything not passed keeps its Java default.
 */
package com.dorlera.skyweather.share.sidebar;

public class SidebarMenuItem {
	public SidebarMenuID id;
	public String title;
	public int type;
	public int row;
	public boolean isSelectable; 
	public boolean checked;
	public String URL;
	public int icon;
	public int interval;

	/**
	 * These two constructors set no fields, so id and title stay null, numbers stay 0 and flags
	 * stay false.
	 */
	public SidebarMenuItem(SidebarMenuSection section) {}
	public SidebarMenuItem(SidebarMenu menu) {}
	public SidebarMenuItem(SidebarMenuID id, int type, final String title, boolean isSelectable) {
		this.id = id;
		this.type = type;
		this.title = title;
		this.isSelectable = isSelectable;
	}

	public SidebarMenuItem(SidebarMenuID id, int type, final String title, boolean isSelectable, boolean checked) {
		this.id = id;
		this.type = type;
		this.title = title;
		this.isSelectable = isSelectable;
		this.checked = checked;
	}
	
	public SidebarMenuItem(SidebarMenuID id, int type, final String title, boolean isSelectable, boolean checked, int interval) {
		this.id = id;
		this.type = type;
		this.title = title;
		this.checked = checked;
		this.isSelectable = isSelectable;
		this.interval = interval;
	}
	
	/**
	 * Builds a link-style entry: it sets URL and icon but leaves checked false and interval 0.
	 */
	public SidebarMenuItem(SidebarMenuID id, int type, final String title, boolean isSelectable, final String URL, final int icon) {
		this.id = id;
		this.type = type;
		this.title = title;
		this.isSelectable = isSelectable;
		this.URL = URL;
		this.icon = icon;
	}
	
	public void setTitle(final String title) {}
	public void setChecked(boolean checked) {}
	public void setInterval(int interval) {}
	public void setUrl(final String url) {}
	public void setIcon(int resId) {}
	public void setMenu(SidebarMenu menu) {}
}
