/*
 * Contract for every effect: apply to a Bitmap or a raw pixel array, or stop a running apply with
 * blockFilter.
 */
package com.teltario.collage.popmenu.filter;

import android.content.res.Resources;
import android.graphics.Bitmap;

public abstract class Filter {
	/**
	 * Volatile so a stop set on one thread is seen by an apply running on another.
	 */
	public volatile boolean mBlock;

	public abstract Bitmap apply(Resources res, Bitmap b);
	
	public abstract Bitmap apply(Resources res, int[] src_pix, int w, int h);

	public abstract void blockFilter();
}
