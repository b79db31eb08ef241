// Stand-in for MetaWatch Manager's WeatherEngine: fetches the conditions, astronomy, hourly and forecast
// document of a point from the weather server named by the skyweather.weather.url property.
package org.metawatch.manager.weather;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class WeatherEngine {
	public WeatherData update(Context context, WeatherData data, String lat, String lon) {
		try {
			URL url = new URL(System.getProperty("skyweather.weather.url", "http://api.worldweatheronline.com")
					+ "/api/conditions/astronomy/hourly/forecast10day/q/" + URLEncoder.encode(lat + "," + lon, "UTF-8") + ".json");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode());
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) != -1;)
					body.write(buf, 0, n);
			}
			data.data = new JSONObject(body.toString("UTF-8"));
			data.timeStamp = System.currentTimeMillis();
			data.latitude = lat;
			data.longtitude = lon;
			data.error = false;
		} catch (Exception e) {
			data.error = true;
		}
		return data;
	}
}
