/*
 * Contract for a saved weather location holding place details, coordinates, identifiers and its
 * attached WeatherForecast. It extends Serializable and raw Comparable, so implementations can be
 * persisted and sorted; YLocation sorts by number.
 */
package com.dorlera.skyweather.model;

import java.io.Serializable;

public interface IYLocation extends Serializable, Comparable {

    String getCity();

    String getCountry();

    int getId();

    double getPosX();

    double getPosY();

    String getState();

    boolean getFlag();

    WeatherForecast getForecast();

    String getKey();
    
    int getNumber();

    void setNumber(int number);
    
    void setKey(String key);

    void setForecast(WeatherForecast forecast);

    void setFlag(boolean flag);

    void setPosX(double posX);

    void setCountry(String country);

    void setId(int id);

    void setPosY(double posY);

    void setState(String state);

    void setCity(String city);

}
