/*
 * Holds the app's fixed English UI labels and choice lists as public constants. Each label is a
 * one-element array read at index 0, as the tests read Str.CantGetLocation[0]; each choice list is
 * wrapped the same way, so element 0 holds the whole list.
 */
package com.dorlera.skyweather.global;

public class Str {
	public static final String[] SetWallpaper = {"Set Wallpaper"};
	public static final String[] Settings = {"Settings"};
	public static final String[] Location = {"Location"};
	public static final String[] WeatherInfo = {"Weather Info"};
	public static final String[] LastUpdated = {"Last Updated"};
	public static final String[] CurrentTemp = {"Current Temp"};
	public static final String[] MaxTemp = {"Max Temp"};
	public static final String[] MinTemp = {"Min Temp"};
	public static final String[] WindSpeed = {"Wind Speed"};
	public static final String[] SelectScene = {"Select Scene"};
	public static final String[] WeatherUpdateInterval = {"Weather Update Interval"};
	public static final String[] BatterySaver = {"Battery Saver"};
	public static final String[] Refresh = {"Refresh"};
	public static final String[] Save = {"Save"};
	public static final String[] Clear = {"Clear"};
	public static final String[] Here = {"Here"};
	public static final String[] NoSettingPlace = {"Please set a place first."};
	public static final String[] Ok = {"OK"};
	public static final String[] PleaseSelect = {"Please select"};
	public static final String[] Cancel = {"Cancel"};
	public static final String[] BuyFullVersion = {"Please buy the full version."};
	public static final String[] SavedSuccessfully = {"Saved successfully."};
	public static final String[] ConnectToInternet = {"Please connect to the Internet."};
	public static final String[] CantGetLocation = {"Can't get your location."};
	public static final String[] LoadingWeatherInfo = {"Loading weather info..."};
	public static final String[] FindingLocation = {"Finding location..."};
	public static final String[] CantFindMatchedAddress = {"Can't find a matching address."};

	/**
	 * Scene choices by index: 0 Clear up to 6 Thunderstorm are the indexes the weather-code test
	 * expects, 7 Hot is saved as scene name "hot" in job4, and 10 picks the scene from the weather
	 * info.
	 */
	public static final String[][] SceneArray = {{"Clear", "Cloudy", "Partly Cloudy", "Fog", "Rain", "Snow",
		"Thunderstorm", "Hot", "Partly Sunny", "Windy", "By Weather Info"}};
	/**
	 * Not in length order: index 3 is "10 minutes" while index 0 is "1 hour"; the settings store
	 * the index, so reordering changes saved choices.
	 */
	public static final String[][] IntervalArray = {{"1 hour", "3 hours", "6 hours", "10 minutes", "30 minutes"}};
	/**
	 * Index 5, "Never stop", is the last entry and is stored as StopVideoTimeIdx 5 in job4.
	 */
	public static final String[][] StopVideoTimeArray = {{"1 minute", "2 minutes", "3 minutes", "4 minutes",
		"5 minutes", "Never stop"}};
}
