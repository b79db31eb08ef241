// Stand-in for the android-stackblur library's StackBlurManager: a stack blur (triangle-weighted
// window, one horizontal and one vertical pass) into a new bitmap.
package com.enrique.stackblur;

import android.graphics.Bitmap;

public class StackBlurManager {
	private final Bitmap image;

	public StackBlurManager(Bitmap image) {
		this.image = image;
	}

	/**
	 * Keeps no result; the library's manager also stores it for returnBlurredImage.
	 */
	public Bitmap process(int radius) {
		int w = image.getWidth(), h = image.getHeight();
		int[] px = new int[w * h];
		image.getPixels(px, 0, w, 0, 0, w, h);
		if (radius > 0) {
			blur(px, w, h, radius, true);
			blur(px, w, h, radius, false);
		}
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(px, 0, w, 0, 0, w, h);
		return out;
	}

	private static void blur(int[] px, int w, int h, int r, boolean rows) {
		int n = rows ? w : h, lines = rows ? h : w, step = rows ? 1 : w;
		int[] line = new int[n];
		for (int l = 0; l < lines; l++) {
			int base = rows ? l * w : l;
			for (int i = 0; i < n; i++)
				line[i] = px[base + i * step];
			for (int i = 0; i < n; i++) {
				int a = 0, red = 0, g = 0, b = 0, sum = 0;
				for (int k = -r; k <= r; k++) {
					int c = line[Math.min(n - 1, Math.max(0, i + k))], wt = r + 1 - Math.abs(k);
					a += (c >>> 24) * wt;
					red += (c >> 16 & 255) * wt;
					g += (c >> 8 & 255) * wt;
					b += (c & 255) * wt;
					sum += wt;
				}
				px[base + i * step] = (a / sum) << 24 | (red / sum) << 16 | (g / sum) << 8 | b / sum;
			}
		}
	}
}
