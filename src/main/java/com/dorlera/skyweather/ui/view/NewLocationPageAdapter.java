/*
 * Feeds a ViewPager one fragment per location from a list of IYLocation objects, and tracks the
 * pages that exist in a SparseArray keyed by pager position. instantiateItem adds a page to that
 * table and destroyItem removes it, so the table mirrors what the pager holds. setPrimaryItem
 * records the current position, and finishUpdate uses it to raise show flags on the current page
 * and its neighbours before it notifies registered listeners. getItemPosition reports a tracked
 * page at its key, so after notifyDataSetChanged only untracked fragments are rebuilt.
 */
package com.dorlera.skyweather.ui.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.dorlera.skyweather.model.IYLocation;
import com.dorlera.skyweather.share.logging.Log;
import com.dorlera.skyweather.share.util.Util;
import com.dorlera.skyweather.ui.ILocationPageListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NewLocationPageAdapter extends FragmentStatePagerAdapter {

	private static final String TAG = "NewLocationPageAdapter";
	private Context mContext;
	private List<?> mDataList;
	private int mCurrentIndex;
	private int mExistIndex;
	private ArrayList<OnPageFinishUpdateListener> mPageFinishListenerList;
	private ILocationPageListener mLocationPageListener;

	/**
	 * Pages the pager now holds, keyed by position; instantiateItem fills it, destroyItem removes
	 * entries and setupInternalTable empties it.
	 */
	private SparseArray<Page> mLoadedList;

	/**
	 * Linear scan for a location with this id; every element of the data list must be an
	 * IYLocation or the cast throws.
	 */
	private boolean isExistData(final int id) {
		Iterator<?> iterator = mDataList.iterator();
		while (iterator.hasNext()) {
			IYLocation curLocation = (IYLocation) iterator.next();
			if (curLocation.getId() == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the pager position of the location with this id, or -1 when none matches; ids [7, 3,
	 * 9] and id 3 give 1.
	 */
	public int getIndex(int id) {
		int i = 0;
		for (int size = mDataList.size(); i < size; i++) {
			IYLocation loc = (IYLocation) mDataList.get(i);
			if (id == loc.getId()) {
				return i;
			}
		}

		return -1;
	}

	public NewLocationPageAdapter(FragmentManager fragmentManager,
			Context context, int flag) {
		super(fragmentManager);
		mContext = context;
		mLoadedList = new SparseArray(3);
		mPageFinishListenerList = new ArrayList();
		mCurrentIndex = 0;
	}

	public void setOnPageFinishUpdateListener(
			OnPageFinishUpdateListener listener) {
		mPageFinishListenerList.add(listener);
	}

	public void setupInternalTable(List<?> dataList) {
		if (Log.minLevel <= android.util.Log.VERBOSE)
			Log.verbose(TAG, "setupInternalTable");
		mDataList = dataList;
		if (mExistIndex != 0)
			if (isExistData(mExistIndex)) {
				mExistIndex = -1;
				notifyDataSetChanged();
			}
		// Clearing drops every tracked page, so getItemPosition answers POSITION_NONE for all of
		// them until instantiateItem runs again.
		mLoadedList.clear();
	}

	public NewLocationPageAdapter(FragmentManager fragmentManager,
			Context context, int flag, List<?> dataList,
			ILocationPageListener locationPageListener) {

		this(fragmentManager, context, flag);
		// The listener is stored after setupInternalTable returns, so it is unset during that
		// call; getItem reads it later.
		setupInternalTable(dataList);
		mLocationPageListener = locationPageListener;
	}

	/**
	 * Looks up by pager position and returns null for a position that has no page.
	 */
	public Page getPageByIndex(int position) {
		return mLoadedList.get(position);
	}

	/**
	 * The page at currentPosition gets both flags, its two neighbours only the between flag, and
	 * all others neither; with position 2 current, pages 1 and 3 are between and pages 0 and 4 are
	 * cleared.
	 */
	public void setActivePage(int currentPosition) {
		if (Log.minLevel <= android.util.Log.DEBUG)
			Log.debug(TAG, "setActivePage " + currentPosition);

		int i = 0;
        int loadedPageSize = mLoadedList.size();
		
		while (i < loadedPageSize){
			int position = mLoadedList.keyAt(i);
			Page page = mLoadedList.get(position);
			if (page == null){
				Log.error(TAG, "no page for position " + position);
			}else{
			 if (currentPosition == position){
			 	page.setShowFlag(true);
			 	page.setBetweenFlag(true);
			 }else{
			  page.setShowFlag(false);
			  if (position == currentPosition - 1 || position == currentPosition+1)
			     page.setBetweenFlag(true);
			  else
				 page.setBetweenFlag(false);
			 }
			}
			i++;
		}
	}
	
	
    public void destroyItem(ViewGroup container, int position, Object object){
        if (Log.minLevel <= android.util.Log.DEBUG)
            Log.debug(TAG, "destroyItem: " + position);
        // The page leaves the table before the fragment is destroyed, so getItemPosition no longer
        // returns its key; its view goes to init and is then dropped from mView.
        mLoadedList.delete(position);
        if (object != null && (object instanceof Page)){
            Page page = (Page)object;
            View view = page.getView();
            if (view != null){
                page.init(mContext, view);
                page.mView = null;
            }
        }
        super.destroyItem(container, position, object);
    }
	
	/**
	 * Listeners run before the superclass call here; the ViewGroup overload below notifies them
	 * after it.
	 */
	public void finishUpdate(View container) {
	    if (Log.minLevel <= android.util.Log.VERBOSE)
		Log.verbose(TAG, "finishUpdate View");
		Iterator<OnPageFinishUpdateListener> iterator = mPageFinishListenerList.iterator();
		while (iterator.hasNext()) {
			iterator.next().onPageFinishUpdate();
		}
		super.finishUpdate(container);
	}


	/**
	 * Only sets flags to true around mCurrentIndex, which setPrimaryItem records; flags on pages
	 * further away are left as they were, and only setActivePage clears them.
	 */
	public void finishUpdate(ViewGroup container){
        if (!Util.isEmptySparseArray(mLoadedList)){
            Page currentPage = mLoadedList.get(mCurrentIndex);
            if (currentPage != null){
                currentPage.setShowFlag(true);
                Page pageAfter = mLoadedList.get(mCurrentIndex + 1);
                Page pageBefore;
                if (pageAfter != null)
                    pageAfter.setBetweenFlag(true);
                pageBefore = mLoadedList.get(mCurrentIndex - 1);
                if (pageBefore != null)
                   pageBefore.setBetweenFlag(true);
               }
          }
        super.finishUpdate(container);
        Iterator <OnPageFinishUpdateListener>iterator = mPageFinishListenerList.iterator();
        while(iterator.hasNext()) {
        	OnPageFinishUpdateListener listener = iterator.next();
        	 listener.onPageFinishUpdate();
        	}
        	
    }

	public  int getCount() {
		int i = 0;
		if (!Util.isEmptyList(mDataList))
			i = mDataList.size();
		return i;
	}

	public Fragment getItem(int position) {
		LocationPage locationPage = null;
		// Without a data list this returns null.
		if (mDataList != null)
			locationPage = LocationPage.getLocationPage(
					(IYLocation) mDataList.get(position), mLocationPageListener);
		return locationPage;
	}

	public int getLoadedCount() {
		if (mLoadedList == null)
			return 0;
		else
			return mLoadedList.size();
	}

	/**
	 * The argument is an index into the table in ascending position order, not a pager position;
	 * with pages at 3, 4 and 5, index 0 returns the page at 3.
	 */
	public Page getLoadedPage(int i) {
		if (mLoadedList == null)
			return null;
		else
			return mLoadedList.get(mLoadedList.keyAt(i));
	}

	/**
	 * A tracked page keeps its own position; any other object gets POSITION_NONE, so
	 * notifyDataSetChanged rebuilds it.
	 */
	public int getItemPosition(Object object) {
	    int size = mLoadedList.size();
	    int i = 0 ;
		while(i < size){
		    int key = mLoadedList.keyAt(i);
		    Page page = mLoadedList.get(key);
		    if (page == object)
		            return key;
		        i++;
		}
		return POSITION_NONE;
	}

	public Object instantiateItem(ViewGroup container, int position) {
	    if (Log.minLevel <= android.util.Log.DEBUG)
		Log.debug(TAG, "instantiateItem: " + position);
		Object obj = super.instantiateItem(container, position);
		if (obj instanceof Page) {
		    // A restored LocationPage with no location is destroyed and requested again before it
		    // is tracked.
		    if ((obj instanceof LocationPage) && ((LocationPage) obj).getLocation() == null){
			    super.destroyItem(container, position, obj);
			    obj = super.instantiateItem(container, position);
	         }
	       Page page = (Page) obj;
		   mLoadedList.put(position, page);
		}
       return obj;
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}


	public void setPrimaryItem(ViewGroup container, int position, Object obj) {
		// Recorded before the superclass call, so finishUpdate flags the page the pager settled
		// on.
		mCurrentIndex = position;
		super.setPrimaryItem(container, position, obj);
	}

	/**
	 * Does nothing, not even the superclass call.
	 */
	public void startUpdate(View view) {

	}

	public static interface OnPageFinishUpdateListener {

		public abstract void onPageFinishUpdate();

	}

}
