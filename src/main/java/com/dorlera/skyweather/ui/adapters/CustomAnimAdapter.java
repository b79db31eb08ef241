/*
 * Adapter over a caller-filled list of scene names shown as single-choice rows; currentSel marks
 * the checked row, and a tap on any row moves the check there and redraws the list.
 */
package com.dorlera.skyweather.ui.adapters;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

/**
 * Single-choice list of the custom scenes; tapping a row selects it.
 */
public class CustomAnimAdapter extends BaseAdapter
{
	private ArrayList<String> items = new ArrayList<String>();
	/**
	 * Row 0 starts checked.
	 */
	private int currentSel = 0;
	private LayoutInflater inflater;

	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			setCurrentSel(((Integer) v.getTag()).intValue());
		}
	};

	public CustomAnimAdapter(FragmentActivity ctx)
	{
		this.inflater = LayoutInflater.from(ctx);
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

	/**
	 * Returns the live list, so callers fill it directly and then call notifyDataSetChanged.
	 */
	public ArrayList<String> getItems()
	{
		return this.items;
	}

	public int getCurrentSel()
	{
		return this.currentSel;
	}

	/**
	 * Redraws at once so only the new row shows checked.
	 */
	public void setCurrentSel(int currentSel)
	{
		this.currentSel = currentSel;
		notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
			convertView = inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
		CheckedTextView text = (CheckedTextView) convertView.findViewById(android.R.id.text1);
		text.setText(items.get(position));
		text.setChecked(position == currentSel);
		// Tag and listener are set on every bind because a recycled row may now stand for a
		// different position.
		convertView.setTag(Integer.valueOf(position));
		convertView.setOnClickListener(onClickListener);
		return convertView;
	}
}
