/*
 * Builds the rows of the weather screen from a list of integer view-type codes: the fixed codes 1
 * and 2 come first, followed by the codes read from the stored section order. The row getView maps
 * a position to its code, has WeatherViewFactory build a view for that code, and reuses a recycled
 * view through its ViewHolder tag when the code still matches. The container is shared state: its
 * background height sizes the type-1 view, and its data-changed flag decides whether a reused view
 * gets the current forecast. Creating a view for an untagged row resets that flag to false.
 * getCount reports at most two rows, while removeAtIndex and addAtIndex edit the whole list and
 * then notify observers.
 */
package com.dorlera.skyweather.ui.adapters;

import android.content.Context;
import android.os.Build;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorlera.skyweather.R;
import com.dorlera.skyweather.model.WeatherForecast;
import com.dorlera.skyweather.share.logging.Log;
import com.dorlera.skyweather.ui.preferences.WeatherAppPreferences;
import com.dorlera.skyweather.ui.view.IWeatherView;
import com.dorlera.skyweather.ui.view.IWeatherViewContainer;
import com.dorlera.skyweather.ui.view.WeatherViewFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DragListViewAdapter extends BaseAdapter 
{
	/**
	 * Ordered view-type codes as boxed Integers, where a code's index is its row position; the
	 * list is raw, so readers cast each entry to Integer.
	 */
	private List mDataList;
	private Context mContext;
	private LayoutInflater mInflater;
	private WeatherForecast mWeatherForecast;	
	private IWeatherViewContainer mWeatherContainer;

	public DragListViewAdapter(Context ctx, WeatherForecast forecast,
			IWeatherViewContainer container, LayoutInflater inflater)
	{
		this.mContext = ctx;
		this.mWeatherContainer = container;
		mInflater = inflater;
		// SparseIntArray keeps its keys sorted, so valueAt walks the codes in key order; for
		// example, keys {0→5, 1→3} give the list [1, 2, 5, 3].
		SparseIntArray index = WeatherAppPreferences.getSectionOrder(mContext);
		int size = index.size();
		// The capacity leaves room for the two fixed codes ahead of the stored ones.
		mDataList = new ArrayList(size + 2);
		mDataList.add(0, Integer.valueOf(1));
		mDataList.add(1, Integer.valueOf(2));
		for (int i = 0; i < size; i++) 
		{
			mDataList.add(Integer.valueOf(index.valueAt(i)));
		}
		mWeatherForecast = forecast;
	}

	private View getView(int type, ViewGroup parent) 
	{
		long startTime = System.nanoTime();
		View view = WeatherViewFactory.createView(
				type, mInflater, parent, this.mWeatherForecast, mWeatherContainer);
		if (Log.minLevel <= android.util.Log.DEBUG)
		{
			// Nanoseconds divided by 1,000,000 give whole milliseconds, so 2,500,000 ns logs as 2.
			long time = (System.nanoTime() - startTime) / 1000000L;
			Log.debug("DragListViewAdapter", "WeatherViewFactory.getView time taken: " + time);
		}
		// Only the type-1 view is resized to fill the container.
		if (type == 1) 
		{
			long st2 = System.nanoTime();
			setHeight(view);
			if (Log.minLevel <= android.util.Log.DEBUG)
			{
				long time2 = (System.nanoTime() - st2) / 1000000L;
				Log.debug("DragListViewAdapter", "currentConditions layout changes time taken: " + time2);
			}
		}
		return view;
	}
	
	private void setHeight(View currentConditions) 
	{
		// The row height is the container's background height minus the top-bar padding; for
		// example, 800 px minus 48 px gives 752 px.
		int dragHead = mContext.getResources().getDimensionPixelSize(R.dimen.weather_topbar_padding);
		int height = (int)(mWeatherContainer.getBackgroundHeight() - dragHead);
		// A view without layout params keeps its inflated size; the minimum height is set as well,
		// so the view is not measured shorter than the computed height.
		if ((currentConditions != null) && (currentConditions.getLayoutParams() != null)) 
		{
			currentConditions.getLayoutParams().height = height;
			currentConditions.setMinimumHeight(height); 
			currentConditions.requestLayout();
		}
	}

	public Integer getIndex(int position) 
	{
		// Throws IndexOutOfBoundsException for a position outside the full list, not just outside
		// getCount.
		return (Integer)this.mDataList.get(position);
	}
	
	public void initDataList()
	{
		// Rebuilds the list exactly as the constructor does, so any codes removed or inserted
		// since then are discarded.
		this.mDataList.clear();
		SparseIntArray index = WeatherAppPreferences.getSectionOrder(this.mContext);

		this.mDataList.add(0, Integer.valueOf(1));
		this.mDataList.add(1, Integer.valueOf(2));
		for (int i = 0; i < index.size(); i++) 
		{
			this.mDataList.add(Integer.valueOf(index.valueAt(i)));
		}
		notifyDataSetChanged();
	}

	public void setWeather(WeatherForecast weather) 
	{
		this.mWeatherForecast = weather;
		notifyDataSetChanged();
	}

	public void removeAtIndex(Integer index) 
	{
		// Because the argument is an Integer, List.remove(Object) drops the first entry equal to
		// that code, not the entry at that position; for example, [1, 2, 5, 3] with 5 becomes [1,
		// 2, 3]. An absent code leaves the list unchanged.
		if (this.mDataList.contains(index))
		{
			this.mDataList.remove(index);
		}
		if (Log.minLevel <= android.util.Log.DEBUG)
		{
			Iterator iterator = mDataList.iterator();
			while (iterator.hasNext())
			{
				int i = (Integer) iterator.next();
				Log.debug("DragListViewAdapter", "After removing " + index + " ViewList: " + i);
			}
		}
		notifyDataSetChanged();
	}

	public void addAtIndex(Integer index, int position) 
	{
		// Later entries shift up by one; position must lie between 0 and the list size, otherwise
		// List.add throws.
		this.mDataList.add(position, index);
		if (Log.minLevel <= android.util.Log.DEBUG)
		{
			Iterator iterator = mDataList.iterator();
			while (iterator.hasNext())
			{
				int i = (Integer) iterator.next();
				Log.debug("DragListViewAdapter", "After insert " + index + " in position " + position + " ViewList: " + i);
			}
		}
		notifyDataSetChanged();
	}

	public int getCount() 
	{
		int ret = mDataList.size();
		// A list of five codes still reports 2, so only codes 1 and 2 become rows.
		if (ret > 2)
		{
			ret = 2;
		}
		return ret;
	}

	public Object getItem(int position) 
	{
		return getIndex(position);
	}

	public long getItemId(int position) 
	{
		// Ids are plain positions, so they do not follow a code when the list is reordered.
		return position;
	}

	/**
	 * The position is first mapped to a view-type code, and views are built by that code. A
	 * recycled view is rebuilt when its holder is empty or holds a view of another type. Otherwise
	 * it only gets new data, and only while the container's data-changed mark is set.
	 */
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		int index = getIndex(position).intValue();
		if ((convertView == null) || (convertView.getTag() == null)) 
		{
			View view = getView(index, parent);
			ViewHolder holder = new ViewHolder();
			// The holder is attached only when the result is an IWeatherView; any other view stays
			// untagged and is rebuilt each time it is reused.
			if ((view != null) && ((view instanceof IWeatherView))) 
			{
				holder.weatherView = (IWeatherView)view;
				view.setTag(holder);
			}
			this.mWeatherContainer.setDataChanged(false);
			convertView = view;
		}
		else
		{
			ViewHolder holder = (ViewHolder)convertView.getTag();
			if (holder.weatherView == null) 
			{
				View view = getView(index, parent);
				if ((view instanceof IWeatherView)) 
				{
					holder.weatherView = (IWeatherView)view;
				}
				// The existing holder is moved onto the new view, so the recycled view's holder
				// object keeps being reused.
				view.setTag(holder);
				convertView = view;
			} 
			else 
			{
				if (holder.weatherView.getType() != index) 
				{
					long startTime = System.nanoTime();
					// onFreeView runs only below Honeycomb; on newer versions the old view is
					// simply dropped.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
					{
						holder.weatherView.onFreeView();
					}
					holder.weatherView = null;
					if (Log.minLevel <= android.util.Log.DEBUG)
					{
						long time = (System.nanoTime() - startTime) / 1000000L;
						Log.debug("DragListViewAdapter", "onDestroy time taken: " + time);
					}
					View view = getView(index, parent);
					if ((view instanceof IWeatherView)) 
					{
						holder.weatherView = (IWeatherView)view;
					}
					view.setTag(holder);
					convertView = view;
				}
				else
				{
					if (mWeatherContainer.isDataChanged())
					{					
						holder.weatherView.setData(mWeatherForecast);
					}
				}
			}
		}
		return convertView;
	}

	public class ViewHolder 
	{
		/**
		 * Empty until a built view proves to be an IWeatherView; getView treats null as "rebuild".
		 */
		public IWeatherView weatherView = null;
	}
}
