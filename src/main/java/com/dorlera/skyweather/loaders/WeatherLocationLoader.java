/*
 * Loads the saved weather locations from YLocationManager on a background thread and keeps the
 * latest result in mList. Every delivery goes through resetList, which swaps the cached list,
 * passes it to the base loader only while the loader is started, and clears a replaced list. A
 * start redelivers the cached list and forces a reload when content has changed or the cache is
 * empty.
 */
package com.dorlera.skyweather.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.dorlera.skyweather.service.YLocationManager;
import com.dorlera.skyweather.share.util.Util;

import java.util.List;

public class WeatherLocationLoader extends AsyncTaskLoader{

	private List mList;
	private boolean mFlag;
	public WeatherLocationLoader(Context context) {
		super(context);
	}
	
	public WeatherLocationLoader(Context context,boolean flag) {
		super(context);
		mFlag = flag;
	}
	
	
	public List getLocationList()
	{
		mList = YLocationManager.getYLocationManager(getContext()).getDataList();
		return mList;
	}
	
	/**
	 * Sends every result through resetList, so caching and clearing of replaced lists happen in
	 * one place rather than delivering straight to the base class.
	 */
	@Override
    public void deliverResult(Object data) {
        resetList((List) data);
    }

	@Override
	public Object loadInBackground() {
		return getLocationList();
	}

	/**
	 * A result from a cancelled load is never delivered, so its entries are cleared here.
	 */
	@Override
	public void onCanceled(Object data) {
		clearList((List)data);
	}

	protected void onReset() {
        super.onReset();
        onStopLoading();
        if (!Util.isEmptyList(mList)) {
        	mList.clear();
        	mList = null;
        }
    }

	protected void onStartLoading() {
        if (!Util.isEmptyList(mList)) {
            resetList(mList);
        }
        
        if (takeContentChanged() || Util.isEmptyList(mList)) {
            forceLoad();
        }
    }
	
	 protected void onStopLoading() {
	        cancelLoad();
	    }
	
	 /**
	  * After a reset, the incoming data is dropped and the cache is emptied. Otherwise the old
	  * list is cleared only when it is a different object from the new one, so redelivering the
	  * same cached list from onStartLoading does not wipe it.
	  */
	 public void resetList(List data) {
	        if (isReset()) {
	            if (!Util.isEmptyList(mList)) {
	            	mList.clear();
	            	mList = null;
	            }
	            return;
	        }
	        
	        List oldList = mList;
	        mList = data;
	        
	        if (isStarted()) {
	            super.deliverResult(data);
	        }
	        
	        if (!Util.isEmptyList(oldList) && oldList != data) {
	        	oldList.clear();
	        }
	    }
	 
	 public void clearList(List list) {
	        if (!Util.isEmptyList(list)) {
	        	list.clear();
	        }
	    }
}
