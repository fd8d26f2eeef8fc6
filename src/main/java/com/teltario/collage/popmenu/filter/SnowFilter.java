/*
 * Lightens every pixel, then stamps white discs at random points. The bitmap overload reads the
 * pixels, runs the array overload and recycles its input. The stop flag is checked per pixel in
 * the first pass and per flake in the second; a stop in either pass returns null.
 */
package com.teltario.collage.popmenu.filter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

/**
 * Snow look: the picture is lightened and sprinkled with white flakes (the same for a given size). Done in Java; returns null when blockFilter() stops it.
 */
public class SnowFilter extends Filter {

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
		// Seeding from the width and height makes the flake pattern repeat exactly for images of
		// the same size.
		java.util.Random random = new java.util.Random(w * 31L + h);
		for (int i = 0; i < w * h && !mBlock; i++) {
			int p = src_pix[i];
			// Each channel moves a third of the way to 255: 0 becomes 85, and 150 becomes 150 +
			// 105/3 = 185.
			int nr = ((p >> 16) & 0xFF) + (255 - ((p >> 16) & 0xFF)) / 3;
			int ng = ((p >> 8) & 0xFF) + (255 - ((p >> 8) & 0xFF)) / 3;
			int nb = (p & 0xFF) + (255 - (p & 0xFF)) / 3;
			dst[i] = (p & 0xFF000000) | (nr << 16) | (ng << 8) | nb;
		}
		// The flake radius is a hundredth of the shorter side, at least 1, with one flake per 400
		// pixels, so 800x600 gets 1200 flakes of radius 6.
		int radius = Math.max(1, Math.min(w, h) / 100);
		for (int n = 0; n < w * h / 400 && !mBlock; n++) {
			int cx = random.nextInt(w), cy = random.nextInt(h);
			for (int y = Math.max(0, cy - radius); y <= Math.min(h - 1, cy + radius); y++) {
				for (int x = Math.max(0, cx - radius); x <= Math.min(w - 1, cx + radius); x++) {
					if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= radius * radius) {
						// Flakes keep the alpha beneath them; where flakes overlap the pixel is
						// simply written white again.
						dst[y * w + x] = (dst[y * w + x] & 0xFF000000) | 0xFFFFFF;
					}
				}
			}
		}
		if (mBlock) {
			Log.d("Filter", "SnowFilter got stopped");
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
