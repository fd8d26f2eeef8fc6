/*
 * Applies one of nine mask-based effects by decoding a drawable mask and passing it, with the
 * image, to PopMenuFilter's native routines. PopMenuFilter builds each instance with its enum
 * ordinal minus one, so PUNCH (ordinal 1) uses fx_punch at index 0 and XRAY (ordinal 9) uses
 * fx_x_ray at index 8.
 */
package com.teltario.collage.popmenu.filter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.teltario.collage.R;

public class FxFilter extends Filter {
	public int mFxIndex;
	
	private int [] filterMaskIds = {R.drawable.fx_punch,
			R.drawable.fx_vintage,
			R.drawable.fx_bw,
			R.drawable.fx_bleach,
			R.drawable.fx_polaroid,
			R.drawable.fx_brown,
			R.drawable.fx_blue_crush,
			R.drawable.fx_slate,
			R.drawable.fx_x_ray,
	};
	
	public FxFilter(int index) {
	    mFxIndex = index;
	}

	@Override
	public native void blockFilter();

	@Override
	public Bitmap apply(Resources res, Bitmap b) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decode the mask at its stored pixel size, not scaled for screen density.
		options.inScaled = false; 	
		Bitmap c = BitmapFactory.decodeResource(res, filterMaskIds[mFxIndex], options);
		int width_b = b.getWidth();
		int height_b = b.getHeight();
		int width_c = c.getWidth();
		int height_c = c.getHeight();
		int start = 0;
		// end is four times the pixel count: a 100x50 bitmap gives 20000, while the pixel variant
		// passes 5000.
		int end = width_b * height_b * 4;
		PopMenuFilter.getInstance().nativeApplyFilter(b, width_b, height_b, c, width_c, height_c, start, end);
		c.recycle();
		return b;
	}

	@Override
	public Bitmap apply(Resources res, int[] src_pix, int w, int h) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false; 	
		Bitmap c = BitmapFactory.decodeResource(res, filterMaskIds[mFxIndex], options);
		int width_c = c.getWidth();
		int height_c = c.getHeight();
		int end_pos = w * h;
		// The native call's return value is not kept; the new bitmap is built from src_pix itself.
		PopMenuFilter.getInstance().nativeApplyFilterPixel(src_pix, w, h, c, width_c, height_c, 0, end_pos);
		c.recycle();
		Bitmap d;
		if(mBlock) {
			Log.d("Filter", "Native filter got stopped");
			d = null;
		} else {
			d = Bitmap.createBitmap(src_pix, w, h, Bitmap.Config.ARGB_4444);
		}
		
		return d;
	}
}
