package com.teltario.collage.popmenu.filter;

import android.graphics.Bitmap;

/**
 * Turns pixels gray (weights 3:6:1), keeping their alpha. CharcoalFilter runs it before the edge
 * pass.
 */
public class GrayFilter {

	public static int[] apply(int[] src_pix, int w, int h) {
		int[] dst = new int[w * h];
		for (int i = 0; i < w * h; i++) {
			int p = src_pix[i];
			int gray = (((p >> 16) & 0xFF) * 3 + ((p >> 8) & 0xFF) * 6 + (p & 0xFF)) / 10;
			dst[i] = (p & 0xFF000000) | (gray << 16) | (gray << 8) | gray;
		}
		return dst;
	}

	/**
	 * Returns a new mutable bitmap; b stays as it is.
	 */
	public static Bitmap apply(Bitmap b) {
		int w = b.getWidth();
		int h = b.getHeight();
		int[] src_pix = new int[w * h];
		b.getPixels(src_pix, 0, w, 0, 0, w, h);
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(apply(src_pix, w, h), 0, w, 0, 0, w, h);
		return result;
	}
}
