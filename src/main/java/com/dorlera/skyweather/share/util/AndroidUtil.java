/*
 * Copies the size, density and dpi values from the context's current resource display metrics into
 * a DisplayMetrics supplied by the caller. With a null context nothing is copied, and the target
 * keeps its previous values.
 */
package com.dorlera.skyweather.share.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class AndroidUtil {
	public static void getDisplayMetrics(Context context, DisplayMetrics outDisplayMetrics) {
		if (context != null) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			outDisplayMetrics.widthPixels = dm.widthPixels;
			outDisplayMetrics.heightPixels = dm.heightPixels;
			outDisplayMetrics.density = dm.density;
			outDisplayMetrics.densityDpi = dm.densityDpi;
			outDisplayMetrics.scaledDensity = dm.scaledDensity;
			outDisplayMetrics.xdpi = dm.xdpi;
			outDisplayMetrics.ydpi = dm.ydpi;
		}
	}
}
