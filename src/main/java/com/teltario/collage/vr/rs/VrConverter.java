package com.teltario.collage.vr.rs;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.teltario.collage.vr.VrException;

/**
 * Usage of this class:
 *
 * <li>First, call initAllocation().</li>
 * <li>Second, call convert() for each cube part.</li>
 * <li>Third, call exportBitmap() to get the result of transformation.</li>
 * <li>Fourth, call destroyAllocation() to free the memory.</li>
 *
 * And then, you can reuse the rs object for next time to convert.
 *
 */
public class VrConverter {
	private static VrConverter sConverter;

	private RenderScript mRs;
	private ScriptC_VrPartConverter mScriptPart;

	private Allocation mAllocIn;
	private Allocation mAllocOut;

	private int mOutWidth;
	private int mOutHeight;

	/**
	 * The context from the first call creates the RenderScript; contexts passed later are ignored.
	 */
	public static VrConverter getInstance(Context context) {
		if (sConverter == null) {
			sConverter = new VrConverter(context);
		}

		return sConverter;
	}

	private VrConverter(Context context) {
		mRs = RenderScript.create(context);
		mScriptPart = new ScriptC_VrPartConverter(mRs);
	}

	public void initAllocation(int w, int h) {
		mOutWidth = w;
		mOutHeight = h;

		// This bitmap only gives the output allocation its size and ARGB_8888 type.
		Bitmap bmpOut = Bitmap.createBitmap(mOutWidth, mOutHeight,
				Bitmap.Config.ARGB_8888);
		mAllocOut = Allocation.createFromBitmap(mRs, bmpOut,
				Allocation.MipmapControl.MIPMAP_NONE,
				Allocation.USAGE_SCRIPT);

		// The input buffer has the same type as the output, w × h RGBA bytes.
		mAllocIn = Allocation.createTyped(mRs, mAllocOut.getType());
	}

	public void convert(Bitmap bmpSrc, int tag) throws VrException {
		if (mAllocIn == null || mAllocOut == null) {
			throw new VrException("You have to call initAllocation() first.");
		}

		// A new allocation is made for each face and destroyed after the script runs.
		Allocation allocPixels = Allocation.createFromBitmap(mRs, bmpSrc,
				Allocation.MipmapControl.MIPMAP_NONE,
				Allocation.USAGE_SCRIPT);
		// The tag picks which cube face this bitmap is projected into.
		mScriptPart.set_cubeTag(tag);
		mScriptPart.set_cubeWidth(bmpSrc.getWidth());
		mScriptPart.set_cubeHeight(bmpSrc.getHeight());

		mScriptPart.set_equiWidth(mOutWidth);
		mScriptPart.set_equiHeight(mOutHeight);
		mScriptPart.set_pixels(allocPixels);

		mScriptPart.set_gIn(mAllocIn);
		mScriptPart.set_gOut(mAllocOut);

		// The script receives itself as a global.
		mScriptPart.set_gScript(mScriptPart);
		mScriptPart.invoke_filter();

		allocPixels.destroy();
	}

	public Bitmap exportBitmap() throws VrException {
		if (mAllocOut == null) {
			throw new VrException("You have to call initAllocation() first.");
		}

		Bitmap bmpOut = Bitmap.createBitmap(mOutWidth, mOutHeight,
				Bitmap.Config.ARGB_8888);
		// Copies the output as it is now; converting more faces and exporting again still works.
		mAllocOut.copyTo(bmpOut);

		return bmpOut;
	}

	/**
	 * The fields stay non-null after this, so initAllocation() has to be called again before the
	 * next convert().
	 */
	public void destroyAllocation() {
		if (mAllocIn != null) {
			mAllocIn.destroy();
		}

		if (mAllocOut != null) {
			mAllocOut.destroy();
		}
	}
}
