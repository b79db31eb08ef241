/*
 * Shows one page per location in a WeatherViewPager. A WeatherLocationLoader supplies the list;
 * the first delivery builds the page adapter and later ones refill it, and every delivery hides
 * the main activity's splash screen. A page asked for before the adapter exists waits in
 * mCurrentIndex until the next load. addLocation and changeOrder edit the list directly rather
 * than reloading it.
 */
package com.dorlera.skyweather.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlera.skyweather.R;
import com.dorlera.skyweather.loaders.WeatherLocationLoader;
import com.dorlera.skyweather.model.IYLocation;
import com.dorlera.skyweather.model.YLocation;
import com.dorlera.skyweather.ui.view.LocationPage;
import com.dorlera.skyweather.ui.view.NewLocationPageAdapter;
import com.dorlera.skyweather.ui.view.Page;
import com.dorlera.skyweather.ui.view.WeatherViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the locations YLocationManager lists (current location first when on).
 */
public class LocationPagingFragment extends Fragment
	implements ILocationPageListener, LoaderManager.LoaderCallbacks<Object> {

	private WeatherViewPager mPager;
	private NewLocationPageAdapter mAdapter;
	private List mDataList = new ArrayList();
	/**
	 * -1 means no page is waiting to be shown.
	 */
	private int mCurrentIndex = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mPager = new WeatherViewPager(getActivity(), null);
		mPager.setId(R.id.location_pager);
		// Keeps two pages on each side of the visible one alive.
		mPager.setOffscreenPageLimit(2);
		return mPager;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(0, null, this);
	}

	public Loader<Object> onCreateLoader(int id, Bundle args) {
		return new WeatherLocationLoader(getActivity());
	}

	// The loader clears the lists it delivered, so the pages keep a copy.
	public void onLoadFinished(Loader<Object> loader, Object data) {
		setDataList(new ArrayList((List) data));
		// A page asked for before the first load is shown now and the request cleared.
		if (mCurrentIndex != -1) {
			mPager.setCurrentItem(mCurrentIndex);
			mCurrentIndex = -1;
		}
		onLocationPage();
	}

	public void onLoaderReset(Loader<Object> loader) {
	}

	private void setDataList(List list) {
		mDataList = list;
		if (mAdapter == null) {
			// First load builds the adapter around the list and attaches it; later loads swap the
			// list in and refresh.
			mAdapter = new NewLocationPageAdapter(getChildFragmentManager(), getActivity(), 0, mDataList, this);
			mPager.setAdapter(mAdapter);
		} else {
			mAdapter.setupInternalTable(mDataList);
			mAdapter.notifyDataSetChanged();
		}
	}

	public void onLocationPage() {
		WeatherMainActivity activity = (WeatherMainActivity) getActivity();
		// Null once the fragment is detached from its activity.
		if (activity != null)
			activity.hideSplashScreen();
	}

	/**
	 * Before the adapter exists the index is only remembered; afterwards it is applied at once.
	 */
	public void setCurrentIndex(int index) {
		mCurrentIndex = index;
		if (mAdapter != null) {
			mPager.setCurrentItem(index);
			mCurrentIndex = -1;
		}
	}

	public void setCurrentItem(int index) {
		if (mAdapter == null)
			mCurrentIndex = index;
		else
			mPager.setCurrentItem(index);
	}

	public void settingChanged() {
		if (mAdapter == null)
			return;
		// Only pages the adapter has already created are marked changed and rebuilt.
		for (int i = 0; i < mAdapter.getLoadedCount(); i++) {
			Page page = mAdapter.getLoadedPage(i);
			if (page instanceof LocationPage) {
				LocationPage locationPage = (LocationPage) page;
				locationPage.setDataChanged(true);
				locationPage.initDragListViewAdapter(true);
				locationPage.pageInit();
			}
		}
	}

	private int getFirstSaved() {
		// 1 when the list starts with the current-location entry (id 1), else 0; an empty list
		// gives 0.
		return (!mDataList.isEmpty() && ((IYLocation) mDataList.get(0)).getId() == 1) ? 1 : 0;
	}

	// Saved locations are numbered from 1 with id number + 1, as YLocationManager lists them.
	public void addLocation(YLocation location) {
		if (mAdapter == null)
			return;
		// Example: [current, A (1), B (2)] has size 3 and first saved 1, so the new location gets
		// number 3 and id 4; without the current entry, [A, B] also gives 3 and 4.
		int number = mDataList.size() - getFirstSaved() + 1;
		location.setNumber(number);
		location.setId(number + 1);
		location.setFlag(false);
		mDataList.add(location);
		mAdapter.notifyDataSetChanged();
		mPager.setCurrentItem(mDataList.size() - 1);
	}

	/**
	 * index holds the original positions of the saved locations in their new order; the
	 * current-location page stays first.
	 */
	public void changeOrder(int[] index) {
		if (mAdapter == null || index == null)
			return;
		int first = getFirstSaved();
		// The current-location entry, if present, is copied first and stays in front.
		List list = new ArrayList(mDataList.subList(0, first));
		for (int i = 0; i < index.length; i++) {
			// index counts saved locations only, so first is added. Example: [current, A, B] with
			// index {1, 0} becomes [current, B (number 1, id 2), A (number 2, id 3)].
			IYLocation loc = (IYLocation) mDataList.get(index[i] + first);
			loc.setNumber(i + 1);
			loc.setId(i + 2);
			list.add(loc);
		}
		setDataList(list);
	}

	// The "CurrentLocation" setting is already stored, so the list is loaded again.
	public void toggleCurrentLocation(boolean on) {
		getLoaderManager().restartLoader(0, null, this);
	}
}
