/*
 * ImageView for stickers and free photos that records where its image came from: a resource id, or
 * an asset or downloaded-file path with a type code. The public URI, drawable and bitmap setters
 * reject non-null input, so images arrive only through this class's loaders, which call the
 * superclass setter directly. It also keeps the state of a free photo: flip and lock flags,
 * position ratios and the canvas size. Photos are wrapped in FaceDetectedBitmapDrawable so that a
 * stored filter can be rebuilt from the unfiltered bitmap, either at once or on a later UI-thread
 * post.
 */
package com.teltario.collage.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.teltario.collage.app.CollageFloatingViewInfo;
import com.teltario.collage.data.FaceDetectedBitmapDrawable;
import com.teltario.collage.popmenu.filter.PopMenuFilter;
import com.teltario.collage.util.Utils;

import java.io.IOException;
import java.io.InputStream;

public class FloatingImageView extends ImageView {
	
	/**
	 * Type codes for mImagePath; the type stays INVALID until an asset or download path is set.
	 */
	public static final int PATH_TYPE_INVALID = -1;
	public static final int PATH_TYPE_ASSET = 1;
	public static final int PATH_TYPE_DOWNLOAD = 2;
	
	private String mImagePath;
	
	private int mImagePathType = PATH_TYPE_INVALID;
	
	private int mImageResourceId;
	
	public FloatingImageView(Context context) {
		super(context);
	}
	
	public FloatingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FloatingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void setImageResource(int resId) {
		mImageResourceId = resId;
		super.setImageResource(resId);
	}
	
	public void setImageAssetPath(String assetPath) throws IOException {
		// Path and type are recorded before the asset is opened, so they stay set even if open
		// throws.
		mImagePath = assetPath;
		mImagePathType = PATH_TYPE_ASSET;
		InputStream in = getContext().getAssets().open(assetPath);
		Bitmap sticker;
		try {
			sticker = BitmapFactory.decodeStream(in);
		} finally {
			// The stream is closed even when decoding throws.
			in.close();
		}
		Drawable drawable = new BitmapDrawable(getContext().getResources(), sticker);
		super.setImageDrawable(drawable);
	}
	
	public void setImageAssetPath(String assetPath, int viewWidth, int viewHeight) throws IOException {
		mImagePath = assetPath;
		mImagePathType = PATH_TYPE_ASSET;
		InputStream in = getContext().getAssets().open(assetPath);
		Bitmap mCreatorSticker;
		try {
			mCreatorSticker = BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
		// Same as the one-argument form, except the decoded sticker is first scaled to the given
		// view size.
		Bitmap drawableSticker = Utils.getResizedBitmap(mCreatorSticker, viewWidth, viewHeight);
		Drawable drawable = new BitmapDrawable(getContext().getResources(), drawableSticker);
		super.setImageDrawable(drawable);
	}
	
	public void setImageDownloadPath(String downloadPath) {
		mImagePath = downloadPath;
		mImagePathType = PATH_TYPE_DOWNLOAD;
		// decodeFile returns null for a missing or unreadable file and does not throw.
		Bitmap sticker = BitmapFactory.decodeFile(downloadPath);
		Drawable drawable = new BitmapDrawable(getContext().getResources(), sticker);
		super.setImageDrawable(drawable);
	}
	
	public void setImageDownloadPath(String downloadPath, int viewWidth, int viewHeight) {
		mImagePath = downloadPath;
		mImagePathType = PATH_TYPE_DOWNLOAD;
		Bitmap mCreatorSticker = BitmapFactory.decodeFile(downloadPath);
		Bitmap drawableSticker = Utils.getResizedBitmap(mCreatorSticker, viewWidth, viewHeight);
		Drawable drawable = new BitmapDrawable(getContext().getResources(), drawableSticker);
		super.setImageDrawable(drawable);
	}
	
	public int getImageResource() {
		return mImageResourceId;
	}
	
	public String getImagePath() {
		return mImagePath;
	}
	
	public int getImagePathType() {
		return mImagePathType;
	}

	@Override
	public void setImageURI(Uri uri) {
		if (uri != null) {
			// Only null is accepted, which clears the image; any other argument throws.
			throw new UnsupportedOperationException();
		}
		
		super.setImageURI(null);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		if (drawable != null) {
			// Internal loaders call super.setImageDrawable and so bypass this check.
			throw new UnsupportedOperationException();
		}
		
		super.setImageDrawable(null);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		if (bm != null) {
			throw new UnsupportedOperationException();
		}
		
		super.setImageBitmap(null);
	}
	private boolean mFlipFlag = false;
	private boolean mLock = false;
	private float mFreeRatioX = 1.0f;
	private float mFreeRatioY = 1.0f;
	private int mLayoutWidth;
	private int mLayoutHeight;

	/**
	 * Whether the shown bitmap is the mirror image of the photo.
	 */
	public boolean getFlipFlag() {
		return mFlipFlag;
	}

	public void setFlipFlag(boolean flip) {
		mFlipFlag = flip;
	}

	/**
	 * A locked photo is not moved by touches.
	 */
	public boolean getlock() {
		return mLock;
	}

	public void setlock(boolean lock) {
		mLock = lock;
	}

	/**
	 * The photo file; a free photo shows a FaceDetectedBitmapDrawable of it.
	 */
	public void setImagePath(String imagePath) {
		// Records the path only, without loading anything, and marks it as a downloaded file.
		mImagePath = imagePath;
		mImagePathType = PATH_TYPE_DOWNLOAD;
	}

	public boolean isGif() {
		// Extension check that ignores case; a null path counts as not a GIF.
		return mImagePath != null && mImagePath.toLowerCase().endsWith(".gif");
	}

	/**
	 * Position of a free photo as a share of the canvas width and height.
	 */
	public float getFreeRatioX() {
		return mFreeRatioX;
	}

	public void setFreeRatioX(float ratioX) {
		mFreeRatioX = ratioX;
	}

	public float getFreeRatioY() {
		return mFreeRatioY;
	}

	public void setFreeRatioY(float ratioY) {
		mFreeRatioY = ratioY;
	}

	/**
	 * The canvas size the ratios refer to.
	 */
	public void setLayoutWidth(int width) {
		mLayoutWidth = width;
	}

	public void setLayoutHeight(int height) {
		mLayoutHeight = height;
	}

	public Bitmap flipBitmap(Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.preScale(-1, 1);
		// Returns a new horizontally mirrored bitmap and leaves the input untouched; mFlipFlag is
		// not changed here.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public void setImageBitmapWithOldFaceInfo(Bitmap map, FaceDetectedBitmapDrawable old, boolean resetfilter) {
		// A null bitmap clears the image; otherwise the current drawable passed as old is handed
		// to the new wrapper, which differs from the NoSizeChange form only in its last two flags.
		super.setImageDrawable(map == null ? null : new FaceDetectedBitmapDrawable(getResources(), map, old, resetfilter, true));
	}

	public void setImageBitmapWithOldFaceInfoNoSizeChange(Bitmap map, FaceDetectedBitmapDrawable old) {
		setImageBitmapWithOldFaceInfoNoSizeChange(map, old, false);
	}

	public void setImageBitmapWithOldFaceInfoNoSizeChange(Bitmap map, FaceDetectedBitmapDrawable old, boolean matrixNeedReset) {
		super.setImageDrawable(map == null ? null : new FaceDetectedBitmapDrawable(getResources(), map, old, false, false));
		// The new drawable alone does not relayout the view, so a layout pass is requested only
		// when the caller asks for a matrix reset.
		if (matrixNeedReset) {
			requestLayout();
		}
	}

	/**
	 * Shows the photo with its filter, made from the unfiltered bitmap so filters never stack.
	 * filterLater: a draft's filter pass applies it afterwards.
	 */
	public void appliFilterInDrawable(boolean filterLater) {
		if (filterLater || !(getDrawable() instanceof FaceDetectedBitmapDrawable)) {
			return;
		}
		FaceDetectedBitmapDrawable origin = (FaceDetectedBitmapDrawable) getDrawable();
		// Nothing happens for the DEFAULT filter or when no unfiltered bitmap is kept.
		if (origin.getRecentFilteType() != PopMenuFilter.FILTERTYPE.DEFAULT && origin.getOriginBitmap() != null) {
			int w = origin.getOriginBitmap().getWidth();
			int h = origin.getOriginBitmap().getHeight();
			// One int per pixel, so a 2000x1500 original needs 3,000,000 ints, about 12 MB.
			int[] pixels = new int[w * h];
			origin.getOriginBitmap().getPixels(pixels, 0, w, 0, 0, w, h);
			setImageBitmapWithOldFaceInfoNoSizeChange(PopMenuFilter.getInstance().applyFilter(getResources(),
					origin.getRecentFilteType(), pixels, w, h), origin);
		}
	}

	/**
	 * Gives the drawable the filter kept in the info; applied at once when saving, else after the
	 * next layout.
	 */
	public void restoreFilterType(CollageFloatingViewInfo info, boolean applyNow) {
		if (!(getDrawable() instanceof FaceDetectedBitmapDrawable)) {
			return;
		}
		((FaceDetectedBitmapDrawable) getDrawable()).setRecentFilteType(PopMenuFilter.FILTERTYPE.values()[info.getFilteType()]);
		if (applyNow) {
			appliFilterInDrawable(false);
		} else {
			post(new Runnable() {
				@Override
				public void run() {
					appliFilterInDrawable(false);
				}
			});
		}
	}
}
