/*
 * Search screen: the button sends the trimmed text to search, which asks the Geocoder for up to
 * five matches off the UI thread. post brings the answer back to the UI thread, showResults turns
 * it into CityData rows, and tapping a row passes its position to addLocation, which saves that
 * row and closes the screen.
 */
package com.dorlera.skyweather.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.dorlera.skyweather.R;
import com.dorlera.skyweather.service.YLocationManager;
import com.dorlera.skyweather.ui.adapters.LocationSearchAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.metawatch.manager.weather.CityData;

/**
 * Finds places by name through the platform Geocoder and stores the one picked as a location:
 * its name is appended to "order" and maps to "lat,lon"; the result carries it as "key".
 */
public class LocationAddActivity extends Activity {

	private EditText searchText;
	private LocationSearchAdapter adapter;
	private Geocoder geocoder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_add);
		geocoder = new Geocoder(this);
		searchText = (EditText) findViewById(R.id.location_search_text);
		adapter = new LocationSearchAdapter(this);
		ListView list = (ListView) findViewById(R.id.location_search_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				addLocation(position);
			}
		});
		findViewById(R.id.location_search_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				search(searchText.getText().toString().trim());
			}
		});
	}

	private void search(final String text) {
		// Empty or all-blank input does nothing: no request and no toast.
		if (text.length() == 0)
			return;
		// From API 33 the lookup answers through a listener; both callbacks go through post so the
		// list is only touched on the UI thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			geocoder.getFromLocationName(text, 5, new Geocoder.GeocodeListener() {
				public void onGeocode(List<Address> found) {
					post(found);
				}

				public void onError(String message) {
					// A lookup error is shown like no match: an empty list and the not-found
					// toast.
					post(null);
				}
			});
		} else {
			// Before API 33 the lookup blocks, so it runs on its own thread; an IOException leaves
			// found null, shown as no match.
			new Thread() {
				public void run() {
					List<Address> found = null;
					try {
						found = geocoder.getFromLocationName(text, 5);
					} catch (IOException e) {
					}
					post(found);
				}
			}.start();
		}
	}

	private void post(final List<Address> found) {
		runOnUiThread(new Runnable() {
			public void run() {
				showResults(found);
			}
		});
	}

	private void showResults(List<Address> found) {
		List<CityData> cities = new ArrayList<CityData>();
		if (found != null) {
			for (Address address : found) {
				// Addresses lacking either coordinate are skipped, since a stored location needs
				// "lat,lon".
				if (address.hasLatitude() && address.hasLongitude()) {
					cities.add(new CityData(getName(address), address.getLatitude(), address.getLongitude()));
				}
			}
		}
		adapter.reload(cities);
		adapter.notifyDataSetChanged();
		if (cities.isEmpty())
			Toast.makeText(this, R.string.location_not_found, Toast.LENGTH_SHORT).show();
	}

	// Named like the default locations: "City, State" in the US, "City, Country" elsewhere.
	private static String getName(Address address) {
		// Example: locality Lyon with country France gives "Lyon, France"; a US address with
		// locality Austin and admin area Texas gives "Austin, Texas".
		String city = address.getLocality() != null ? address.getLocality() : address.getFeatureName();
		String region = "US".equals(address.getCountryCode()) ? address.getAdminArea() : address.getCountryName();
		// A missing or repeated part drops to one name: city and region both "Singapore" give
		// "Singapore"; both missing give null.
		if (city == null || region == null || city.equals(region))
			return city == null ? region : city;
		return city + ", " + region;
	}

	private void addLocation(int position) {
		CityData city = (CityData) adapter.getItem(position);
		String name = city.name;
		SharedPreferences prefs = YLocationManager.getYLocationManager(this).getLocationPref();
		String order = prefs.getString("order", "");
		// Whole-entry duplicate check: with order "London;Paris;" the test string ";London;Paris;"
		// contains ";Paris;" but not ";Par;", and the leading ";" lets the first entry match too.
		// A duplicate writes nothing and sets no result, so the caller gets RESULT_CANCELED.
		if (!(";" + order).contains(";" + name + ";")) {
			prefs.edit().putString("order", order + name + ";")
					.putString(name, city.latitude + "," + city.longitude).commit();
			setResult(RESULT_OK, new Intent().putExtra("key", name));
		}
		finish();
	}
}
