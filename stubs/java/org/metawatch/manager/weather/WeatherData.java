// Stand-in for MetaWatch Manager's WeatherData: one weather reply and the values read from it.
package org.metawatch.manager.weather;

import org.json.JSONObject;

public class WeatherData {
	public boolean error;
	public long timeStamp;
	public JSONObject data;
	public String latitude, longtitude;
	public int sunriseH, sunriseM, sunsetH, sunsetM;
	public int moonPercentIlluminated, ageOfMoon;
}
