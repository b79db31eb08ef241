// Stand-in for MetaWatch Manager's Preferences: the auto-update interval tables (minutes) and their labels.
package org.metawatch.manager;

public class Preferences {
	public static int[] updateWeatherMinutes = { 30, 60, 120, 180, 360, 720 };
	public static String[] updateWeatherMinutesText = { "30 minutes", "1 hour", "2 hours", "3 hours", "6 hours", "12 hours" };
	public static int[] updateLocationMinutes = { 5, 15, 30, 60, 120 };
	public static String[] updateLocationMinutesText = { "5 minutes", "15 minutes", "30 minutes", "1 hour", "2 hours" };
}
