/*
 * Gives a charcoal look by turning the image gray with GrayFilter, then running PopMenuFilter's
 * native edge pass on its pixels. It accepts either a Bitmap or a raw ARGB pixel array. A
 * blockFilter call made during the native pass makes either apply return null.
 */
package com.teltario.collage.popmenu.filter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

public class CharcoalFilter extends Filter {
	@Override
	public void blockFilter() {
		// The guard stops the recursion: PopMenuFilter.blockFilter() calls blockFilter on every
		// registered filter, including this one, and that second call finds mBlock already true.
		if (!mBlock) {
			mBlock = true;
			PopMenuFilter.getInstance().blockFilter();
		}
	}

	@Override
	public Bitmap apply(Resources res, Bitmap b) {
		Bitmap result = GrayFilter.apply(b);
		int w = result.getWidth();
        int h = result.getHeight();		
		int[] src_pix = new int[w * h];
		result.getPixels(src_pix, 0, w, 0 , 0, w, h);
		// Cleared just before the native pass, so only a block raised from here on yields null.
		mBlock = false;
		int[] dst_pix = PopMenuFilter.getInstance().edgeDetectFilter(src_pix, w, h);
		if(mBlock) {
			Log.d("Filter", "Charcoal filter got stopped");
			result.recycle();
			result = null;
		} else {
			result.setPixels(dst_pix, 0, w, 0, 0, w, h);
		}
		return result;
	}

	@Override
	public Bitmap apply(Resources res, int[] src_pix, int w, int h) {
		int[] result = GrayFilter.apply(src_pix, w, h);
		mBlock = false;
		int[] dst_pix = PopMenuFilter.getInstance().edgeDetectFilter(result, w, h);
		Bitmap b;
		if(mBlock) {
			Log.d("Filter", "Charcoal filter got stopped");
			b = null;
		} else {
			b = Bitmap.createBitmap(dst_pix, w, h, Bitmap.Config.ARGB_4444);
		}
		
		return b;
	}
}
