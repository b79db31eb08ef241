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

    void setNumber(int parInt);
    
    void setKey(String parString);

    void setForecast(WeatherForecast parYQLForecastModel);

    void setFlag(boolean parBoolean);

    void setPosX(double parDouble);

    void setCountry(String parString);

    void setId(int parInt);

    void setPosY(double parDouble);

    void setState(String parString);

    void setCity(String parString);

}
