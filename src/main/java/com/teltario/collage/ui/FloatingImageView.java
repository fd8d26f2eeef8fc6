package com.teltario.collage.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.teltario.collage.util.Utils;

import java.io.IOException;

/**
 * Records where the image came from: a resource id, an asset path or a downloaded file path. The
 * generic setters reject non-null images, so every shown image has a recorded source.
 */
public class FloatingImageView extends ImageView {
	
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
		// Only the id is stored here. The path and path type keep whatever an earlier path call
		// set.
		mImageResourceId = resId;
		super.setImageResource(resId);
	}
	
	public void setImageAssetPath(String assetPath) throws IOException {
		mImagePath = assetPath;
		mImagePathType = PATH_TYPE_ASSET;
		// super.setImageDrawable is called because this class's override rejects non-null
		// drawables.
		Bitmap sticker = BitmapFactory.decodeStream(getContext()
				.getAssets().open(assetPath));
		Drawable drawable = new BitmapDrawable(getContext().getResources(), sticker);
		super.setImageDrawable(drawable);
	}
	
	public void setImageAssetPath(String assetPath, int viewWidth, int viewHeight) throws IOException {
		mImagePath = assetPath;
		mImagePathType = PATH_TYPE_ASSET;
		Bitmap mCreatorSticker = BitmapFactory.decodeStream(getContext().getAssets().open(assetPath));
		// The decoded sticker is resized to the given view size before display.
		Bitmap drawableSticker = Utils.getResizedBitmap(mCreatorSticker, viewWidth, viewHeight);
		Drawable drawable = new BitmapDrawable(getContext().getResources(), drawableSticker);
		super.setImageDrawable(drawable);
	}
	
	public void setImageDownloadPath(String downloadPath) {
		mImagePath = downloadPath;
		mImagePathType = PATH_TYPE_DOWNLOAD;
		// BitmapFactory.decodeFile returns null for a missing or undecodable file. The drawable
		// then holds no bitmap.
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
		// Only null, which clears the image, is accepted. Any real image must go through the path
		// setters.
		if (uri != null) {
			throw new UnsupportedOperationException();
		}
		
		super.setImageURI(null);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		if (drawable != null) {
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
}
