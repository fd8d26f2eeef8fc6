/*
 * Copies the bitmap's pixels into an int array and mixes each pixel into a new array. It then
 * builds an ARGB_4444 bitmap from that array, which keeps 4 bits per channel. The Bitmap overload
 * recycles its input, so the caller must not use that bitmap afterwards.
 */
package com.teltario.collage.popmenu.filter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

/**
 * Comic strip look: the channels are mixed as in old printed comics, then turned gray. Done in Java; returns null when blockFilter() stops it.
 */
public class ComicFilter extends Filter {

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
		// Cleared at the start of each run, so a blockFilter call made before apply has no effect;
		// only a call during the loop stops it.
		mBlock = false;
		int[] dst = new int[w * h];
		for (int i = 0; i < w * h && !mBlock; i++) {
			int p = src_pix[i];
			int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, bl = p & 0xFF;
			// Example with r 200, g 100, b 50: red 350*200/256 = 273, clamped to 255; green 156;
			// blue 78; gray (765+936+78)/10 = 177, and alpha is kept.
			int nr = Math.min(255, Math.abs(g - bl + g + r) * r / 256);
			int ng = Math.min(255, Math.abs(bl - g + bl + r) * r / 256);
			int nb = Math.min(255, Math.abs(bl - g + bl + r) * g / 256);
			int gray = (nr * 3 + ng * 6 + nb) / 10;
			dst[i] = (p & 0xFF000000) | (gray << 16) | (gray << 8) | gray;
		}
		if (mBlock) {
			Log.d("Filter", "ComicFilter got stopped");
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
