/*
 * Turns an image into dots. The bitmap overload reads the pixels, runs the array overload and then
 * recycles its input, so b cannot be used afterwards. The array overload paints white, then stamps
 * one disc per square cell. It checks the inherited stop flag once per row of cells, and a stopped
 * run returns null.
 */
package com.teltario.collage.popmenu.filter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

/**
 * Pointillism: round dots in the colour at the centre of each cell, on white.
 */
public class PointillismFilter extends Filter {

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
		// The cell edge is a sixtieth of the shorter side, at least 4 px: 1200x900 gives cell 15
		// and radius 7, while 100x100 gives cell 4.
		int cell = Math.max(4, Math.min(w, h) / 60);
		int radius = cell / 2;
		for (int i = 0; i < w * h; i++) {
			// The background keeps each source pixel's alpha but is white.
			dst[i] = (src_pix[i] & 0xFF000000) | 0xFFFFFF;
		}
		for (int cy = 0; cy < h && !mBlock; cy += cell) {
			for (int cx = 0; cx < w; cx += cell) {
				// Clamping keeps the sampled centre inside the image for cells cut short at the
				// right or bottom edge.
				int centerX = Math.min(w - 1, cx + radius), centerY = Math.min(h - 1, cy + radius);
				int color = src_pix[centerY * w + centerX];
				for (int y = cy; y < Math.min(h, cy + cell); y++) {
					for (int x = cx; x < Math.min(w, cx + cell); x++) {
						if ((x - centerX) * (x - centerX) + (y - centerY) * (y - centerY) <= radius * radius) {
							dst[y * w + x] = color;
						}
					}
				}
			}
		}
		if (mBlock) {
			Log.d("Filter", "PointillismFilter got stopped");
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
