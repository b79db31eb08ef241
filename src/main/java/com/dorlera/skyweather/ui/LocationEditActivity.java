/*
 * Loads the stored "order" string into a drag-sort list, lets the user delete rows and drag them
 * to new places, and on Done writes the list back and returns. Each change goes to the adapter
 * first and is followed by notifyDataSetChanged so the list redraws.
 */
package com.dorlera.skyweather.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.dorlera.skyweather.R;
import com.dorlera.skyweather.service.YLocationManager;
import com.dorlera.skyweather.ui.adapters.LocationEditAdapter;
import com.mobeta.android.dslv.DragSortListView;

import java.util.Arrays;

/**
 * Deletes and reorders the stored locations. Done stores the new "order" and returns "index",
 * the original positions of the remaining locations in their new order.
 */
public class LocationEditActivity extends Activity {

	private LocationEditAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_edit);
		String order = YLocationManager.getYLocationManager(this).getLocationPref().getString("order", "");
		adapter = new LocationEditAdapter(this);
		// Needed because "".split(";") yields one empty string, which would show as a blank row.
		if (order.length() > 0)
			adapter.reload(Arrays.asList(order.split(";")));
		adapter.setOnDeleteClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The tapped delete view's tag holds its row position.
				adapter.removeItem(((Integer) v.getTag()).intValue());
				adapter.notifyDataSetChanged();
			}
		});
		DragSortListView list = (DragSortListView) findViewById(R.id.location_edit_list);
		list.setAdapter(adapter);
		list.setDropListener(new DragSortListView.DropListener() {
			public void drop(int from, int to) {
				adapter.drop(from, to);
				adapter.notifyDataSetChanged();
			}
		});
		findViewById(R.id.location_edit_done).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				done();
			}
		});
	}

	private void done() {
		int count = adapter.getCount();
		int[] index = new int[count];
		StringBuilder order = new StringBuilder();
		for (int i = 0; i < count; i++) {
			// Example: order "A;B;C;", delete B, then drag C above A: the new order is "C;A;" and
			// index is {2, 0}.
			index[i] = (int) adapter.getItemId(i);
			order.append((String) adapter.getItem(i)).append(';');
		}
		SharedPreferences prefs = YLocationManager.getYLocationManager(this).getLocationPref();
		// Deleting every row stores "" and returns an empty index.
		prefs.edit().putString("order", order.toString()).commit();
		setResult(RESULT_OK, new Intent().putExtra("index", index));
		finish();
	}
}
