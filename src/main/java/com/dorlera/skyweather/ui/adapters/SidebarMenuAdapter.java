/*
 * Adapter for the sidebar menu: it keeps the item list and leaves each row's content to the owning
 * SidebarMenuView, which also supplies the context for inflating.
 */
package com.dorlera.skyweather.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorlera.skyweather.R;
import com.dorlera.skyweather.share.sidebar.SidebarMenuItem;
import com.dorlera.skyweather.share.sidebar.gui.SidebarMenuView;

import java.util.ArrayList;

/**
 * Rows of the sidebar menu; SidebarMenuView fills the items and builds each row.
 */
public class SidebarMenuAdapter extends BaseAdapter
{
	private ArrayList<SidebarMenuItem> items = new ArrayList<SidebarMenuItem>();
	private SidebarMenuView menuView;

	public SidebarMenuAdapter(SidebarMenuView menuView)
	{
		this.menuView = menuView;
	}

	/**
	 * Live list; callers change it and then notify the adapter.
	 */
	public ArrayList<SidebarMenuItem> getItems()
	{
		return items;
	}

	public int getCount()
	{
		return items.size();
	}

	public Object getItem(int position)
	{
		return items.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// Rows whose item is not selectable are disabled, so the list ignores clicks on them.
		return items.get(position).isSelectable;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			// Inflates only when no recycled row is offered; buildItem fills recycled and new rows
			// alike.
			convertView = LayoutInflater.from(menuView.getContext()).inflate(R.layout.sidebar_menu_item, parent, false);
		}
		menuView.buildItem(convertView, items.get(position));
		return convertView;
	}
}
