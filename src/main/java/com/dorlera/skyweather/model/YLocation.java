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

    public YLocation() {
        this.id = -1;
        this.posX = Double.NaN;
        this.posY = Double.NaN;
        this.flag = false;
        this.setNumber(-1);
        this.forecast = new WeatherForecast();
    }


    public YLocation(int parInt) {
        this();
        this.id = parInt;
    }

    public YLocation(double parlog, double parLat, int parInt) {
        this();
        this.posX = parlog;
        this.posY = parLat;
        this.id = parInt;
    }

    public YLocation(double parlog, double parLat) {
        this();
        this.posX = parlog;
        this.posY = parLat;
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
    public void setForecast(WeatherForecast parYQLForecastModel) {
        forecast = parYQLForecastModel;
    }

    public int compareNumber(IYLocation arg0) {
        if (getNumber() == arg0.getNumber()) {
            return 0;
        }
        if (getNumber() < arg0.getNumber()) {
            return -1;
        }
        return 1;
    }
    public boolean equals(Object o) {
        return this == o
                || ((o != null)
                        && (o instanceof YLocation)
                        && (o.hashCode() == hashCode()));
    }
    @Override
    public int hashCode() {
        int dayNightCode = -1;
        int condition;
        if (forecast != null) {
            condition = forecast.coditionIndex;

            if (forecast.daynight != null) {
                dayNightCode = (forecast.daynight == DayNight.DAY) ? 1 : 2;
            }
        } else {
            condition = dayNightCode;
        }

        return ((condition + 31) * 31 + dayNightCode) * 31 + id;
    }

    @Override
    public void setKey(String parString) {
       key = parString;
    }

    @Override
    public String getKey() {
        return key;
    }
    
    public List getSubLocations() {
        return null;
    }

    @Override
    public void setState(String parString) {
        state = parString;
    }

    @Override
    public void setPosY(double parDouble) {
        posY = parDouble;      
    }

    @Override
    public void setId(int parInt) {
        id = parInt;
    }

    @Override
    public void setCountry(String parString) {
        country = parString;
    }

    @Override
    public void setFlag(boolean parBoolean) {
        flag = parBoolean;
    }

    @Override
    public void setPosX(double parDouble) {
        posX = parDouble;   
    }

    @Override
    public int compareTo(Object arg0) {
        return compareNumber((IYLocation) arg0);
    }

    @Override
    public void setCity(String parString) {
        city = parString;
        
    }
}
