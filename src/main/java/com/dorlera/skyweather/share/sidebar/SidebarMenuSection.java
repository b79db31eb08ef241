/*
 * Declares the section calls the sidebar menu code uses: attaching to a menu, setting type, title
 * and position, adding or inserting items, restoring state from a Bundle, and querying data,
 * subsections and counts.
 */
package com.dorlera.skyweather.share.sidebar;

import android.os.Bundle;

import java.util.List;

public class SidebarMenuSection {
	public SidebarMenuSection(SidebarMenu menu) {}
	public void restoreState(Bundle savedInstanceState, int position) {}
	public void setType(int type) {}
	public void setTitle(final String title) {}
	public void addItem(SidebarMenuItem item) {}
	public int insertItem(SidebarMenuItem item, boolean withVisibilityAnimation) { return 0; }
	public Object getData(){ return null; }
	public void setMenu(SidebarMenu menu){}
	public void setPosition(int pos){}
	public List<SidebarMenuSection> getSubsections() { return null; }
	public int getType(){ return 0; }
	public int getCount() { return 0; }
	public int getRowCount() { return 0; }
}
