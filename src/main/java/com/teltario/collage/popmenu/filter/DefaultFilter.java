/*
 * Identity filter: the Bitmap variant returns its input as is, and the pixel variant wraps the
 * array in a new ARGB_4444 bitmap of w by h.
 */
package com.teltario.collage.popmenu.filter;

import android.content.res.Resources;
import android.graphics.Bitmap;

public class DefaultFilter extends Filter {
	@Override
	public void blockFilter() {
		if (!mBlock) {
			mBlock = true;
		}
	}

	@Override
	public Bitmap apply(Resources res, Bitmap b) {
		return b;
	}

	@Override
	public Bitmap apply(Resources res, int[] src_pix, int w, int h) {
		return Bitmap.createBitmap(src_pix, w, h, Bitmap.Config.ARGB_4444);
	}
}
