/*
 * The Bitmap overload copies out the pixels, recycles the input and passes the array to the int[]
 * overload. That overload writes a new array and returns it as an ARGB_4444 bitmap, or returns
 * null if it was stopped.
 */
package com.teltario.collage.popmenu.filter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

/**
 * Ice look: each channel becomes |(c - other two) * 3 / 2|, clamped. Done in Java; returns null when blockFilter() stops it.
 */
public class FreezeFilter extends Filter {

	@Override
	public Bitmap apply(Resources res, Bitmap b) {
		int w = b.getWidth();
		int h = b.getHeight();
		int[] src_pix = new int[w * h];
		b.getPixels(src_pix, 0, w, 0, 0, w, h);
		Bitmap normalized = apply(res, src_pix, w, h);
		b.recycle();
		return normalized;
	}

	@Override
	public Bitmap apply(Resources res, int[] src_pix, int w, int h) {
		mBlock = false;
		int[] dst = new int[w * h];
		for (int i = 0; i < w * h && !mBlock; i++) {
			int p = src_pix[i];
			int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, bl = p & 0xFF;
			// Example with r 200, g 100, b 50: red |50*3/2| = 75, green |-150*3/2| = 225, blue
			// |-375| clamped to 255. A gray pixel (100,100,100) turns into (150,150,150).
			int nr = Math.min(255, Math.abs((r - g - bl) * 3 / 2));
			int ng = Math.min(255, Math.abs((g - bl - r) * 3 / 2));
			int nb = Math.min(255, Math.abs((bl - r - g) * 3 / 2));
			dst[i] = (p & 0xFF000000) | (nr << 16) | (ng << 8) | nb;
		}
		if (mBlock) {
			Log.d("Filter", "FreezeFilter got stopped");
			return null;
		}
		return Bitmap.createBitmap(dst, w, h, Bitmap.Config.ARGB_4444);
	}

	@Override
	public void blockFilter() {
		if (!mBlock) {
			mBlock = true;
		}
	}
}
