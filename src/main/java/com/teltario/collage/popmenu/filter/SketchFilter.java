/*
 * Draws a pencil-sketch version of an image in Java in stages: a weighted gray pass, an inversion,
 * a 3x3 blur of the inverse, and a blend of the blur with the gray. A last stage packs the gray
 * level back into each pixel with the source alpha. Each stage polls mBlock per pixel and returns
 * null when stopped, and both apply variants return null at the first null stage. blockFilter only
 * sets the flag.
 */
package com.teltario.collage.popmenu.filter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

public class SketchFilter extends Filter {

	/**
	 * Recycles the input bitmap on every path, stopped or finished, so the caller must not reuse
	 * b.
	 */
	@Override
	public Bitmap apply(Resources res, Bitmap b) {
		Bitmap normalized = null;
		
		int w = b.getWidth();
        int h = b.getHeight();
        int[] src_pix = new int[w * h];
        b.getPixels(src_pix, 0, w, 0 , 0, w, h);
        
        int[] result = null;
		int[] grayBitmap = null;
		int[] inverseBitmap = null;
		int[] blurBitmap = null;

		// Cleared before the stages start, so only a block raised during this call stops it.
		mBlock = false;

		grayBitmap = getGray(src_pix, w, h);
		if(grayBitmap == null)
		{
			b.recycle();
			return null;
		}
		
		inverseBitmap = getInverse(grayBitmap, w, h);
		if(inverseBitmap == null)
		{
			b.recycle();
			return null;
		}
		
		blurBitmap = guassBlur(inverseBitmap, w, h);
		if(blurBitmap  == null)
		{
			b.recycle();
			return null;
		}
		
		result = deceasecolorCompound(blurBitmap, grayBitmap, w, h);
		if(result == null)
		{
			b.recycle();
			return null;
		}
		
		result = create(src_pix, result, w, h);
		if(result == null)
		{
			b.recycle();
			return null;
		}
		
		Log.d("Filter", "Sketch filter got finished");
		normalized =b.copy(Bitmap.Config.ARGB_4444, true);
		normalized.setPixels(result, 0, w, 0, 0, w, h);
		b.recycle();

		return normalized;
	}

	@Override
	public Bitmap apply(Resources res, int[] src_pix, int w, int h) {	
		int[] result = null;
		int[] grayBitmap = null;
		int[] inverseBitmap = null;
		int[] blurBitmap = null;
		Bitmap normalized = null;
		
		mBlock = false;
		
		grayBitmap = getGray(src_pix, w, h);
		if(grayBitmap == null)
		{
			return null;
		}
		
		inverseBitmap = getInverse(grayBitmap, w, h);
		if(inverseBitmap == null)
		{
			return null;
		}
		
		blurBitmap = guassBlur(inverseBitmap, w, h);
		if(blurBitmap  == null)
		{
			return null;
		}

		result = deceasecolorCompound(blurBitmap, grayBitmap, w, h);
		if(result == null)
		{
			return null;
		}
		
		result = create(src_pix, result, w, h);
		if(result == null)
		{
			return null;
		}
	
		Log.d("Filter", "Sketch filter got finished");
		normalized = Bitmap.createBitmap(result, w, h, Bitmap.Config.ARGB_4444);
		
		return normalized;
	}
	
	private int[] getGray(final int[] src_pix, final int w, final int h)
	{
		int[] grayBitmap = new int[w * h];
		
		for (int i = 0; i < w * h; i++) {
			if(mBlock) {
				Log.d("Filter", "Sketch filter got stopped in getGray()");
				grayBitmap = null;
				break;
			}
            int R = 0, G = 0, B = 0;
            R = (src_pix[i] & 0x00FF0000) >> 16;
            G = (src_pix[i] & 0x0000FF00) >> 8;
            B = (src_pix[i] & 0x000000FF);
            // Weights 3:6:1 over 10, e.g. R=200, G=100, B=50 gives 600+600+50=1250, gray 125;
            // alpha is dropped.
            int avg = ((R * 3) + (G * 6) + (B * 1));
            int gray = avg / 10;
            grayBitmap[i] = gray;
        }	
		
		return grayBitmap;
	}
	
	
	private int[] getInverse(final int[] gray, final int w, final int h)
	{
		int[] inverse = new int[w * h];
		
		for (int i = 0; i < w * h; i++) {
			if(mBlock) {
				Log.d("Filter", "Sketch filter got stopped in getInverse()");
				inverse = null;
				break;
			}
            // Values stay in 0..255 since gray is at most (3+6+1)*255/10 = 255.
            inverse[i] = 255 - gray[i];
        }

		return inverse;
	}
	
	private int[] guassBlur(final int[] inverse, final int w, final int h)
	{
		int[] guassBlur = new int[inverse.length];
		// j tracks the column, equal to i % w, so i - j is the row's first index and (i - j)/w the
		// row.
		int j = 0;
		for (int i = 0; i < w * h; i++)
		{
			if(mBlock) {
				Log.d("Filter", "Sketch filter got stopped in guassBlur()");
				guassBlur = null;
				break;
			}
			int center = 0;
			int value = 0;
			// Pixels on the first or last row or column get 0, which keeps every neighbour index
			// below inside the array.
			if(((i % w == 0) || (i % w == (w - 1))) || (((i - j)/w == 0) || ((i - j)/w == (h - 1))))
			{
				guassBlur[i] = 0;
			}
			else
			{
				// Kernel 1 2 1 / 2 4 2 / 1 2 1, whose weights sum to 16, hence the divide below.
				center = ((i - j)/w - 1)*w + (i % w - 1);
				value += inverse[center];
				center = ((i - j)/w - 1)*w + i % w;
				value += (2 * inverse[center]);
				center = ((i - j)/w - 1)*w + (i % w + 1);
				value += inverse[center];
				center = ((i - j)/w)*w + (i % w - 1);
				value += (2 * inverse[center]);
				center = ((i - j)/w)*w + i % w;
				value += (4 * inverse[center]);
				center = ((i - j)/w)*w + (i % w + 1);
				value += (2 * inverse[center]);
				center = ((i - j)/w + 1)*w + (i % w - 1);
				value += inverse[center];
				center = ((i - j)/w + 1)*w + i % w;
				value += (2 * inverse[center]);
				center = ((i - j)/w + 1)*w + (i % w + 1);
				value += inverse[center];
				guassBlur[i] = value / 16;
			}			
			if((++j) == w)
			{
				j = 0;
			}
		}
		
		return guassBlur;
	}
	
	private int[] deceasecolorCompound(final int[] guassBlur, final int[] gray, final int w, final int h)
	{
		int[] result = new int[w * h];
		for (int i = 0; i < w * h; i++) 
		{
			if(mBlock) {
				Log.d("Filter", "Sketch filter got stopped in deceasecolorCompound()");
				result = null;
				break;
			}
			int t = 0;
			int pixel = guassBlur[i];
			int greyLevel = gray[i];
			// Brightens gray by the blurred inverse; pixel is at most 255, so the divisor is at
			// least 1. E.g. gray 128 and blur 127 give 128 + 16256/129 = 254.
			t = greyLevel + (greyLevel * pixel / (256 - pixel));
			float h0 = 1.0f;
			// Scales t by (t/255)^2, lowering values under 255: 254 becomes 254*64516/65025,
			// truncated to 252, then capped at 255.
			h0 *= t * t * 1.0f / 255 / 255;
			t *= h0;
			t = Math.min(t, 255);
			result[i] = t;
		}
		
		return result;
	}
	
	private int[] create(final int[] src_pix, int[] result, final int w, final int h)
	{
		for (int i = 0; i < w * h; i++) 
		{
			if(mBlock) {
				Log.d("Filter", "Sketch filter got stopped in create()");
				result = null;
				break;
			}
			int t = result[i];
			// Keeps the source alpha and copies the level into R, G and B, e.g. alpha 0xFF and t
			// 0x80 give 0xFF808080; result is overwritten in place.
			int pixel = src_pix[i] & 0xFF000000 | t<<16 | t<<8 | t;
			result[i] = pixel;
		}
		
		return result;
	}

	@Override
	public void blockFilter() {
		if (!mBlock) {
			mBlock = true;
		}
	}
}
