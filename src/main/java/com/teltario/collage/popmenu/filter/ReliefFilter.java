/*
 * Embosses an image. The bitmap overload reads the pixels, runs the array overload and recycles
 * its input. Each output channel is the pixel minus its lower-right neighbour plus 128, so flat
 * areas become mid gray. The stop flag is checked once per row.
 */
package com.teltario.collage.popmenu.filter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

/**
 * Relief (emboss): each pixel is its difference to the lower right neighbour, around mid gray. Done in Java; returns null when blockFilter() stops it.
 */
public class ReliefFilter extends Filter {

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
		for (int y = 0; y < h && !mBlock; y++) {
			for (int x = 0; x < w; x++) {
				int p = src_pix[y * w + x];
				// On the last row or column the clamp stays in that row or column, and the
				// bottom-right pixel compares with itself, giving 128.
				int q = src_pix[Math.min(y + 1, h - 1) * w + Math.min(x + 1, w - 1)];
				// Red 200 over a neighbour of 50 gives 278, clamped to 255; 50 over 200 gives -22,
				// clamped to 0.
				int nr = Math.max(0, Math.min(255, ((p >> 16) & 0xFF) - ((q >> 16) & 0xFF) + 128));
				int ng = Math.max(0, Math.min(255, ((p >> 8) & 0xFF) - ((q >> 8) & 0xFF) + 128));
				int nb = Math.max(0, Math.min(255, (p & 0xFF) - (q & 0xFF) + 128));
				dst[y * w + x] = (p & 0xFF000000) | (nr << 16) | (ng << 8) | nb;
			}
		}
		if (mBlock) {
			Log.d("Filter", "ReliefFilter got stopped");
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
