// Stand-in for MetaWatch Manager's CityData: a city search result.
package org.metawatch.manager.weather;

public class CityData {
	public String name;
	public double latitude, longitude;

	public CityData(String name, double latitude, double longitude) {
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
