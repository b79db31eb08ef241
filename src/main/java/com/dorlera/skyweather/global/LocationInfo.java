package com.dorlera.skyweather.global;

/**
 * Holds an address string and coordinates, defaulting to unset markers.
 */
public class LocationInfo {

    public String strFullAddress = "";
    // -10000 marks a coordinate that has not been set
    public double lat = -10000;
    /**
     * Same -10000 unset marker as lat; check both before use.
     */
    public double lng = -10000;
}
