package com.teltario.collage.vr.rs;

import android.content.Context;
import android.graphics.Bitmap;

import com.teltario.collage.vr.VrException;

/**
 * Usage of this class:
 *
 * <li>First, call initAllocation().</li>
 * <li>Second, call convert() for each cube part.</li>
 * <li>Third, call exportBitmap() to get the result of transformation.</li>
 * <li>Fourth, call destroyAllocation() to free the memory.</li>
 *
 * And then, you can reuse the converter for next time to convert.
 *
 */
public class VrConverter {
	private static VrConverter sConverter;

	private ScriptC_VrPartConverter mScriptPart;

	private int[] mAllocOut;

	private int mOutWidth;
	private int mOutHeight;

	/**
	 * One converter serves the whole app; the context is not kept.
	 */
	public static VrConverter getInstance(Context context) {
		if (sConverter == null) {
			sConverter = new VrConverter(context);
		}

		return sConverter;
	}

	private VrConverter(Context context) {
		mScriptPart = new ScriptC_VrPartConverter();
	}

	public void initAllocation(int w, int h) {
		mOutWidth = w;
		mOutHeight = h;

		// The output, w × h ARGB pixels, starts transparent.
		mAllocOut = new int[w * h];
	}

	public void convert(Bitmap bmpSrc, int tag) throws VrException {
		if (mAllocOut == null) {
			throw new VrException("You have to call initAllocation() first.");
		}

		// The face's pixels are read for each face and dropped after the script runs.
		int[] allocPixels = new int[bmpSrc.getWidth() * bmpSrc.getHeight()];
		bmpSrc.getPixels(allocPixels, 0, bmpSrc.getWidth(), 0, 0, bmpSrc.getWidth(), bmpSrc.getHeight());
		// The tag picks which cube face this bitmap is projected into.
		mScriptPart.set_cubeTag(tag);
		mScriptPart.set_cubeWidth(bmpSrc.getWidth());
		mScriptPart.set_cubeHeight(bmpSrc.getHeight());

		mScriptPart.set_equiWidth(mOutWidth);
		mScriptPart.set_equiHeight(mOutHeight);
		mScriptPart.set_pixels(allocPixels);

		mScriptPart.set_gOut(mAllocOut);
		mScriptPart.invoke_filter();
	}

	public Bitmap exportBitmap() throws VrException {
		if (mAllocOut == null) {
			throw new VrException("You have to call initAllocation() first.");
		}

		Bitmap bmpOut = Bitmap.createBitmap(mOutWidth, mOutHeight,
				Bitmap.Config.ARGB_8888);
		// Copies the output as it is now; converting more faces and exporting again still works.
		bmpOut.setPixels(mAllocOut, 0, mOutWidth, 0, 0, mOutWidth, mOutHeight);

		return bmpOut;
	}

	/**
	 * initAllocation() has to be called again before the next convert().
	 */
	public void destroyAllocation() {
		mAllocOut = null;
	}
}
