package com.dorlera.skyweather.utils;

import android.os.Build;

/**
 * Flags devices whose system bar must stay visible (Amazon Kindle Fire), so the window's
 * fullscreen flag is left alone on them.
 */
public class DeviceDetect {

	/**
	 * The manufacturer is compared ignoring case; the model prefix "KF" or "Kindle" is
	 * case-sensitive.
	 */
	public static boolean isSpeciallyDevice() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER)
				&& (Build.MODEL.startsWith("KF") || Build.MODEL.startsWith("Kindle"));
	}
}
