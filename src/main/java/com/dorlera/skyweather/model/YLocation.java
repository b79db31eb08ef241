/*
 * Mutable, serializable implementation of IYLocation. Every constructor runs the no-argument one
 * first, so each instance starts with its own empty WeatherForecast and sentinel values. Sorting
 * uses number, while equality and hashing combine the forecast's conditionIndex, its day/night
 * value and id. Because hashCode reads forecast fields, changing the forecast changes the hash of
 * an instance already stored in a hash-based collection.
 */
package com.dorlera.skyweather.model;

import java.util.List;

public class YLocation implements IYLocation {

    private String key;

    private String country;

    private String state;

    private String city;

    private int id;

    private int number;

    private double posX;

    private double posY;

    private boolean flag;

    private WeatherForecast forecast;

    /**
     * id and number set to -1 and NaN coordinates mark values not yet set. The fresh
     * WeatherForecast keeps getForecast non-null unless setForecast later passes null.
     */
    public YLocation() {
        this.id = -1;
        this.posX = Double.NaN;
        this.posY = Double.NaN;
        this.flag = false;
        this.setNumber(-1);
        this.forecast = new WeatherForecast();
    }


    public YLocation(int id) {
        this();
        this.id = id;
    }

    public YLocation(double posX, double posY, int id) {
        this();
        this.posX = posX;
        this.posY = posY;
        this.id = id;
    }

    public YLocation(double posX, double posY) {
        this();
        this.posX = posX;
        this.posY = posY;
    }
    @Override
    public WeatherForecast getForecast() {
        return forecast;
    }

    @Override
    public double getPosX() {
        return posX;
    }

    @Override
    public double getPosY() {
        return posY;
    }

    @Override
    public String getCountry() {
        return country;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public String getCity() {
        return city;
    }
    public int getNumber() {
        return number;
    }
    
    public void setNumber(int number) {
        this.number = number;
    }
    
    @Override
    public int getId() {
        return id;
    }

    @Override
    public boolean getFlag() {
        return flag;
    }

    @Override
    public void setForecast(WeatherForecast forecast) {
        this.forecast = forecast;
    }

    /**
     * Orders by number in ascending order; two locations still at the default -1 compare as equal.
     */
    public int compareNumber(IYLocation other) {
        if (getNumber() == other.getNumber()) {
            return 0;
        }
        if (getNumber() < other.getNumber()) {
            return -1;
        }
        return 1;
    }
    /**
     * Equality compares only hash codes, so two YLocation objects with the same id, conditionIndex
     * and day/night value are equal even if their city, key or coordinates differ.
     */
    public boolean equals(Object o) {
        return this == o
                || ((o != null)
                        && (o instanceof YLocation)
                        && (o.hashCode() == hashCode()));
    }
    /**
     * For example, id 7 with conditionIndex 5 and DAY gives ((5 + 31) * 31 + 1) * 31 + 7 = 34634.
     * With no forecast, condition and dayNightCode are both -1, so the result is 28799 + id.
     */
    @Override
    public int hashCode() {
        int dayNightCode = -1;
        int condition;
        if (forecast != null) {
            condition = forecast.conditionIndex;

            if (forecast.daynight != null) {
                dayNightCode = (forecast.daynight == DayNight.DAY) ? 1 : 2;
            }
        } else {
            condition = dayNightCode;
        }

        return ((condition + 31) * 31 + dayNightCode) * 31 + id;
    }

    @Override
    public void setKey(String key) {
       this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }
    
    /**
     * Always returns null, so callers cannot iterate the result.
     */
    public List getSubLocations() {
        return null;
    }

    @Override
    public void setState(String state) {
        this.state = state;
    }

    @Override
    public void setPosY(double posY) {
        this.posY = posY;      
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public void setCountry(String country) {
        this.country = country;
    }

    @Override
    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    @Override
    public void setPosX(double posX) {
        this.posX = posX;   
    }

    /**
     * Casts to IYLocation, so any other type throws ClassCastException; otherwise the comparison
     * is delegated to compareNumber.
     */
    @Override
    public int compareTo(Object other) {
        return compareNumber((IYLocation) other);
    }

    @Override
    public void setCity(String city) {
        this.city = city;
        
    }
}
