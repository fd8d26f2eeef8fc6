/*
 * Draws one asset-based sticker on a picture-in-picture preview, and draws it again at full
 * resolution when the image is saved. The constructor maps the sticker's source rectangle into
 * preview space with the given matrix and loads a reduced bitmap. onDraw paints that bitmap, while
 * onDrawSave inverts the same matrix to get source coordinates back and loads a fresh bitmap. Both
 * paths go through drawSticker, which rotates the sticker and can clip it with a mask image.
 */
package com.teltario.camerafx.object.PipObjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.utils.FxImageLoader;

public class MagazineSticker extends MagazineEditable {
    /**
     * Preview bitmap owned by this object until onDestroy recycles it and sets it to null.
     */
    protected Bitmap mPreviewSticker;
    /**
     * Sticker bounds in preview coordinates, used both for drawing and for hit-testing.
     */
    protected RectF mPreviewStickerRect;

    private StickerText mStickerObj;
    private int mSample;
    private float mRotation;
    /**
     * Whenever this is non-null, drawSticker loads the asset at mMaskPath, so both setters need to
     * be called together.
     */
    private RectF mMaskRect;
    private String mMaskPath;

    private Context mContext;
    /**
     * Same instance as the constructor's previewSampleRatio, so later changes to that matrix shift
     * where onDrawSave places the sticker.
     */
    private Matrix mScaleMatrix;

    private final boolean DEBUG = false;
    //for Draw
    private Paint StickerPaint;

    public MagazineSticker(Context context, StickerText stickerObj, int sample, Matrix previewSampleRatio, Rect rectPip) {
        super(context, stickerObj.mPath);
        mContext = context;
        mStickerObj = stickerObj;
        enableSelect(false);
        mSample = sample;

        mRotation = (float) mStickerObj.mStickerTextRotation;
        mPreviewStickerRect = new RectF(stickerObj.mRect);
        mScaleMatrix = previewSampleRatio;  //get scale and offset param
        // The rect is copied before mapping, so the StickerText's own rect stays in source
        // coordinates.
        previewSampleRatio.mapRect(mPreviewStickerRect);

        initPaint();
        mPreviewSticker = loadSticker(sample, rectPip.width(), rectPip.height());
    }

    public void setMaskRect(RectF rect) {
        mMaskRect = rect;
    }

    public void setMaskPath(String path) {
        mMaskPath = path;
    }

    public RectF getPreviewStickerRect() {
        return mPreviewStickerRect;
    }

    private void initPaint() {
        StickerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        StickerPaint.setAntiAlias(true);
        StickerPaint.setFilterBitmap(true); // for quality of bitmap
    }

    /**
     * Halves both target sides when the height is over half of IMAGE_PREVIEW_SIZE: with that limit
     * written as L, a request of 0.8L by 0.6L becomes 0.4L by 0.3L.
     */
    private Bitmap loadSticker(int sample, int dstW, int dstH) {
        int maxLength = (int) FxConstants.IMAGE_PREVIEW_SIZE;
        if (dstH > maxLength / 2) {
            dstW = dstW / 2;
            dstH = dstH / 2;
        }

        return FxImageLoader.loadBitmapFromAssest(mContext, mStickerObj.mPath, sample, dstW, dstH);
    }

    public void onDraw(Canvas canvas, boolean enableHighlight) {
        drawSticker(canvas, mPreviewSticker, mPreviewStickerRect, enableHighlight);
    }

    public void onDrawSave(Canvas canvas, int dstW, int dstH) {
        Matrix inverseScaleMatrix = new Matrix();
        // Undoes the preview scale and offset so that the saved sticker lands at its source
        // position on the full-size canvas.
        mScaleMatrix.invert(inverseScaleMatrix);
        RectF actualStickerRect = new RectF(mPreviewStickerRect);
        inverseScaleMatrix.mapRect(actualStickerRect);
        // Loaded fresh at sample 1 for the output and recycled right after drawing, so no
        // full-size bitmap stays held.
        Bitmap actualSticker = loadSticker(1, dstW, dstH);
        drawSticker(canvas, actualSticker, actualStickerRect, false);
        if (actualSticker != null)
            actualSticker.recycle();
    }

    protected void drawSticker(Canvas canvas, Bitmap sticker, RectF RectStickerF, boolean enableHighlight) {
        Matrix m = new Matrix();
        // Rotates about the rect's centre, and the canvas is concatenated before anything is
        // drawn, so the sticker, the mask and the highlight all share this rotation.
        m.setRotate(mRotation, RectStickerF.centerX(), RectStickerF.centerY());

        canvas.save();
        canvas.concat(m);
        int layerCount = 0;

        Paint mXfermodePaint = new Paint(StickerPaint);

        if (mMaskRect != null) {
            // Draws into an offscreen layer bounded by the mask, so DST_IN only affects the
            // sticker and not what is already on the canvas.
            layerCount = canvas.saveLayer(mMaskRect.left, mMaskRect.top, mMaskRect.right, mMaskRect.bottom, null,
                    Canvas.ALL_SAVE_FLAG);
            mXfermodePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }

        // The sticker must be drawn before the mask: DST_IN then keeps the sticker's pixels only
        // where the mask has alpha.
        if(sticker != null && !sticker.isRecycled())
            canvas.drawBitmap(sticker, new Rect(0, 0, sticker.getWidth(), sticker.getHeight()), RectStickerF,
                    StickerPaint);
        if (mMaskRect != null) {
            // The mask is loaded again on every draw and recycled after it is composited.
            Bitmap mask = FxImageLoader.loadBitmapFromAssest(mContext, mMaskPath, mSample, 0, 0);
            canvas.drawBitmap(mask, new Rect(0, 0, mask.getWidth(), mask.getHeight()), mMaskRect, mXfermodePaint);
            mXfermodePaint.setXfermode(null);
            // Merges the masked layer back onto the canvas.
            canvas.restoreToCount(layerCount);
            mask.recycle();
        }


        if (enableHighlight) {
            drawSelectRegion(canvas, RectStickerF);
        }
        // Matches the save made before the rotation.
        canvas.restore();
    }

    @Override
    public boolean canSelected(int srcTouchPointx, int srcTouchPointy) {
        // Tests against the unrotated preview rect, so corners of a rotated sticker hit
        // differently from how it looks.
        return mPreviewStickerRect.contains(srcTouchPointx, srcTouchPointy) && isEnableSelect();
    }

    public void onDestroy() {
        if (mPreviewSticker != null) {
            mPreviewSticker.recycle();
            mPreviewSticker = null;
        }
    }
}
