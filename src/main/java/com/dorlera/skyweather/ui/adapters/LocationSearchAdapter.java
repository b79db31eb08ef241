/*
 * Lists city search results by name from the adapter's own copy of the CityData list, which reload
 * replaces. Each row view is tagged with its CityData, so code holding the view can read the city
 * back. reload does not notify observers, so the caller must call notifyDataSetChanged.
 */
package com.dorlera.skyweather.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorlera.skyweather.R;

import java.util.ArrayList;
import java.util.List;

import org.metawatch.manager.weather.CityData;

public class LocationSearchAdapter extends BaseAdapter
{
	private ArrayList<CityData> items = new ArrayList<CityData>();
	private LayoutInflater inflater;
	private Context context;	
	
	public LocationSearchAdapter(Context context)
	{
		this.inflater = LayoutInflater.from(context);
		this.context = context;
	}
	
	@Override
	public int getCount() 
	{
		return items.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	public void reload(List<CityData> itemList) 
	{
		items.clear();
		// A null list leaves the adapter empty.
		if (itemList != null) 
		{
			items.addAll(itemList);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		CityData item = (CityData)getItem(position);
		if (convertView == null) 
		{
			convertView = inflater.inflate(R.layout.location_search_item, parent, false);
		}
		// The tag is set on every bind because a recycled view still holds the previous city.
		convertView.setTag(item);
		TextView titleView = (TextView) convertView.findViewById(R.id.location_name);
		titleView.setText(item.name);
		return convertView;
	}
}
