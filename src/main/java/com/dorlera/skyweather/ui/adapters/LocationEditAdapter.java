/*
 * Backs an editable list of location names in which rows point into a fixed copy of the names
 * through a separate list of indices. reload copies the names and fills the indices with 0 to n−1.
 * removeItem and drop change only that index list, so every name keeps its original slot, and
 * getItemId returns the original index. Neither reload nor the mutators call notifyDataSetChanged,
 * so the caller must refresh the list.
 */
package com.dorlera.skyweather.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorlera.skyweather.R;

import java.util.ArrayList;
import java.util.List;

public class LocationEditAdapter extends BaseAdapter 
{
	private View.OnClickListener onDeleteClickListener;
	private ArrayList<String> items = new ArrayList<String>();
	/**
	 * Row order: entry p is the slot in items shown at row p.
	 */
	private ArrayList<Integer> index = new ArrayList<Integer>();
	private LayoutInflater inflater;
	private Context context;

	public LocationEditAdapter(Context context) 
	{
		this.inflater = LayoutInflater.from(context);
		this.context = context;
	}

	public int getCount()
	{
		return this.index.size();
	}

	public Object getItem(int position) 
	{
		// After drop(0, 2) on three names, index is [1, 2, 0], so row 2 shows items.get(0).
		return this.items.get(this.index.get(position).intValue());
	}

	public long getItemId(int position) 
	{
		return this.index.get(position).intValue();
	}

	public void reload(List<String> itemList) 
	{
		this.items.clear();
		this.index.clear();
		if (itemList != null) 
		{
			this.items.addAll(itemList);
			int count = itemList.size();
			for (int i = 0; i < count; i++) 
			{
				this.index.add(Integer.valueOf(i));
			}
		}
	}

	public void removeItem(int position) 
	{
		// Uses List.remove(int), so this removes the row at that position; a position at or beyond
		// the row count is ignored.
		if (this.index.size() > position)
		{
			this.index.remove(position);
		}
	}
	
	/**
	 * Moves the row at position from to position to. Going down, the row is inserted after the
	 * target before the original is removed, so the earlier index is still valid. Going up, the
	 * row is removed first. Equal indices do nothing.
	 */
	public void drop(int from, int to) 
	{
		Integer moved = this.index.get(from);
		if (from < to) 
		{
			// With index [0, 1, 2] and drop(0, 2), adding at 3 gives [0, 1, 2, 0], and removing at
			// 0 gives [1, 2, 0].
			this.index.add(to + 1, moved);
			this.index.remove(from);
		} 
		else if (from > to) 
		{
			this.index.remove(from);
			this.index.add(to, moved);
		}
	}
	
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		String item = (String)getItem(position);
		if (convertView == null) 
		{
			convertView = this.inflater.inflate(R.layout.location_item, parent, false);
		}
		convertView.setTag(item);
		TextView titleView = (TextView)convertView.findViewById(R.id.editloc_city_text);
		if (this.onDeleteClickListener != null) 
		{
			ToggleButton btn = (ToggleButton)convertView.findViewById(R.id.editloc_delete_toggle);
			// The tag is the row position, not the item slot, so it is valid only until the rows
			// are next reordered or removed.
			btn.setTag(Integer.valueOf(position));
			btn.setOnClickListener(this.onDeleteClickListener);
			// Recycled rows may carry a checked toggle from an earlier item, so it is reset on
			// every bind.
			btn.setChecked(false);
		}
		titleView.setText(item);
		return convertView;
	}

	public void setOnDeleteClickListener(View.OnClickListener listener) 
	{
		this.onDeleteClickListener = listener;
	}
}
