/*
 * Runs PopMenuFilter's native oil-painting pass on the pixels of a bitmap or an array and wraps
 * the output as ARGB_4444. A blockFilter call made during the pass makes apply return null.
 */
package com.teltario.collage.popmenu.filter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

public class OilPaintFilter extends Filter {
	@Override
	public void blockFilter() {
		// The guard ends the recursion through PopMenuFilter.blockFilter(), which calls back into
		// this filter.
		if (!mBlock) {
			mBlock = true;
			PopMenuFilter.getInstance().blockFilter();
		}
	}

	@Override
	public Bitmap apply(Resources res, Bitmap b) {
		Bitmap normalized = null;
		int w = b.getWidth();
        int h = b.getHeight();
        int[] src_pix = new int[w * h];
        b.getPixels(src_pix, 0, w, 0 , 0, w, h);
        mBlock = false;
        int[] dst_pix = PopMenuFilter.getInstance().oilPaintingFilter(src_pix, w, h);
        // The input bitmap is recycled on both paths, so callers must not use b afterwards; when
        // stopped, normalized stays null and is returned.
        if(mBlock) {
			Log.d("Filter", "Oilpaint filter got stopped");
			b.recycle();
			b = null;
		} else {
			normalized =b.copy(Bitmap.Config.ARGB_4444, true);
		    normalized.setPixels(dst_pix, 0, w, 0, 0, w, h);
		    b.recycle();
		}       
		return normalized;
	}

	@Override
	public Bitmap apply(Resources res, int[] src_pix, int w, int h) {
		mBlock = false;
		int[] dst_pix = PopMenuFilter.getInstance().oilPaintingFilter(src_pix, w, h);
		Bitmap b;
		if(mBlock) {
			Log.d("Filter", "Oilpaint filter got stopped");
			b = null;
		} else {
			b = Bitmap.createBitmap(dst_pix, w, h, Bitmap.Config.ARGB_4444);
		}
		return b;
	}
}
