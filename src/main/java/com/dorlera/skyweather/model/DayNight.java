/*
 * Day-or-night marker for a forecast; YLocation.hashCode encodes DAY as 1 and NIGHT as 2.
 */
package com.dorlera.skyweather.model;

public enum DayNight {

	DAY("DAY"), NIGHT("NIGHT");

	private String description;

	private DayNight(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
