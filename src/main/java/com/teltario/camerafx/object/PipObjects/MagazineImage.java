/*
 * Fills a layout area with either a solid colour or an asset image, and never accepts selection.
 * The constructor builds a preview bitmap at the preview size and scale. onDrawSave instead loads
 * a full-resolution copy for the final photo, draws it at scale 1 and recycles it. Both paths go
 * through one private draw that scales the bitmap from the canvas origin. mScale is shared between
 * them, so restoreScale must follow a save before preview drawing resumes.
 */
package com.teltario.camerafx.object.PipObjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.teltario.camerafx.utils.FxImageLoader;

public class MagazineImage extends MagazineEditable {
    /**
     * Integer factor used to draw the bitmap. mSaveScale keeps the preview value so that
     * restoreScale can put it back after onDrawSave forces 1.
     */
    private int mScale = 1;
    private int mSaveScale;
    private Bitmap mPreviewImage;
    private Paint mImagePaint;
    private Matrix mMatrix;

    public MagazineImage(Context context, String path, int defaultColor, Rect previewRect, int previewSampleSize, int previewScale) {
        super(context, path, defaultColor, false);
        if (TextUtils.isEmpty(path)) {
            // With no path, the area becomes a solid fill of the default colour. A default colour
            // of 0 makes createPureBitmap return null, and then onDraw draws nothing.
            mPreviewImage = createPureBitmap(previewRect.width(), previewRect.height(), getDefaultColor());
        } else {
            mPreviewImage = FxImageLoader.loadBitmapFromAssest(context, path, previewSampleSize, previewRect.width(), previewRect.height());
        }
        mScale = previewScale;
        mSaveScale = previewScale;
        mMatrix = new Matrix();
        initPaint();
    }

    private void initPaint() {
        mImagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        mImagePaint.setAntiAlias(true);
        mImagePaint.setFilterBitmap(true);
    }

    public void restoreScale() {
        mScale = mSaveScale;
    }

    public void onDraw(Canvas canvas) {
        onDraw(canvas, mPreviewImage);
    }

    public void onDrawSave(Canvas canvas, int finalPhotoCanvasWidth, int finalPhotoCanvasHeight) {
        // mScale is left at 1 after saving; restoreScale must be called before the next preview
        // draw, or the preview is drawn unscaled.
        mScale = 1; // 存檔用原圖
        // The asset is loaded at sample size 1 and bounded by a square of the shorter canvas side;
        // a 3000×2000 canvas bounds it to 2000×2000.
        int maxsize = Math.min(finalPhotoCanvasWidth, finalPhotoCanvasHeight);
        Bitmap realPreviewBitmap = null;
        if (TextUtils.isEmpty(getImagePath())) {
            realPreviewBitmap = createPureBitmap(finalPhotoCanvasWidth, finalPhotoCanvasHeight, getDefaultColor());
        } else {
            realPreviewBitmap = FxImageLoader.loadBitmapFromAssest(getContext(), getImagePath(), 1, maxsize,
                    maxsize);
        }
        onDraw(canvas, realPreviewBitmap);
        // This bitmap exists only for this save, so it is recycled right after drawing, unlike
        // mPreviewImage, which lives until onDestroy.
        if (realPreviewBitmap != null) {
            realPreviewBitmap.recycle();
        }
    }

    private void onDraw(Canvas canvas, Bitmap bitmap) {
        onDraw(canvas, bitmap, 0, 0);
    }

    private void onDraw(Canvas canvas, Bitmap bitmap, int drawPointX, int drawPointY) {
        // A null bitmap (colour 0) or a recycled one (after onDestroy) is skipped instead of
        // failing in drawBitmap.
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.save();
            mMatrix.reset();
            // Scales from the top-left corner with no offset; with mScale 2, a 500×400 preview
            // bitmap covers 1000×800 starting at (0,0).
            mMatrix.setScale(mScale, mScale);
            canvas.drawBitmap(bitmap, mMatrix, mImagePaint);
            canvas.restore();
        }
    }

    @Override
    public boolean canSelected(int x, int y) {
        return false;
    }

    public void onDestroy() {
        if (mPreviewImage != null) {
            mPreviewImage.recycle();
            mPreviewImage = null;
        }
    }
}
