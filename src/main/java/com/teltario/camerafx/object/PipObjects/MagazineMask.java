/*
 * Draws one photo layer clipped to the shape of a mask image, and lets the user move, pinch-scale
 * and rotate that photo inside the mask. The content bitmap, mResizeBitmap, is first transformed
 * into mPreviewBitmap at the mask's size. It is then drawn into the mask rectangle, and the mask
 * is composited over it with DST_IN, so only pixels under opaque mask areas remain. The whole
 * result is rotated by the mask's own angle. Layer 0 is the background: it is never selectable, it
 * is blurred, and its rendered bitmap is cached until mIsBluring is set again. Touch handling
 * updates the shared translate, scale and rotation fields that the next draw reads.
 */
package com.teltario.camerafx.object.PipObjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.engine.AsusFxEngine;
import com.teltario.camerafx.utils.FxImageLoader;
import com.teltario.camerafx.utils.FxUtility;

public class MagazineMask extends MagazineEditable {
    public String TAG = MagazineMask.class.getSimpleName();

    /**
     * Mask shape loaded at preview sampling and sized to the content bitmap's dimensions; null
     * when the mask has no image path.
     */
    private Bitmap mPreviewMaskImg;
    /**
     * Off-screen bitmap at the mask's size that holds the transformed content before masking; for
     * layer 0 it also holds the blurred result between draws.
     */
    private Bitmap mPreviewBitmap;
    /**
     * Content drawn inside the mask. It is the bitmap passed to the constructor, held as is, and
     * onDestroy recycles whichever bitmap it holds at that time.
     */
    private Bitmap mResizeBitmap;
    /**
     * Untouched copy kept so that restoreBitmap can undo the swap onDrawSave makes.
     */
    private Bitmap mResizeOriginBitmap;
    private Paint mXfermodePaint;
    private Paint mMaskPaint;
    private Matrix mScaleMatrix;
    private Matrix mImgMatrix;
    /**
     * Background rectangle mapped into preview coordinates through the preview scale matrix; it is
     * used for preview drawing and hit-testing.
     */
    private RectF mPreviewMaskRect;
    private Rect mMaskRect;
    private int mMaskLayerIndex;
    private int mBlurSize = 12;
    /**
     * When true, the next draw re-renders and, for layer 0, re-blurs mPreviewBitmap; layer 0
     * otherwise reuses the cached bitmap.
     */
    private boolean mIsBluring = true;
    private float mMaskRotation;
    private int mTranslateX = 0;
    private int mTranslateY = 0;
    private float mScale = 1.0f;
    private float mRotation = 0.0f;
    /**
     * Starting transform values that a double tap restores.
     */
    private int mFirstTranslateX;
    private int mFirstTranslateY;
    private float mFirstScale = 1.0f;
    private float mSaveScale;
    private GestureDetector mGestureDetector;

    public MagazineMask(Context context, int maskLayerIndex, Mask mask, Bitmap originBaseMaskBitmap, int previewSampleSize, Matrix previewScaleMatrix) {
        super(context, mask.mMaskImagePath);
        mMaskLayerIndex = maskLayerIndex;
        // The background layer can't be picked by touch, so canSelected and the base onTouch
        // always return false for it.
        if (maskLayerIndex == 0) {// background layer as default
            enableSelect(false);
        }
        mScaleMatrix = previewScaleMatrix;
        mImgMatrix = new Matrix();
        if (!TextUtils.isEmpty(mask.mMaskImagePath)) {
            mPreviewMaskImg = FxImageLoader.loadBitmapFromAssest(context, mask.mMaskImagePath, previewSampleSize,
                    originBaseMaskBitmap.getWidth(), originBaseMaskBitmap.getHeight());
        }
        mPreviewMaskRect = new RectF(mask.mBackgroundRect);
        previewScaleMatrix.mapRect(mPreviewMaskRect);
        mResizeBitmap = originBaseMaskBitmap;
        // The copy must be taken before any save replaces mResizeBitmap, so restoreBitmap can
        // return to this content.
        mResizeOriginBitmap = FxUtility.copyBitmap(mResizeBitmap);
        mMaskRect = mask.mBackgroundRect;
        initTranslatePosition(mMaskRect);
        mMaskRotation = (float) mask.mRotation;
        initPaint();
    }

    public int getMaskLayerIndex() {
        return mMaskLayerIndex;
    }

    public int getBlurSize() {
        return mBlurSize;
    }

    public void setBlurSize(int blurSize) {
        this.mBlurSize = blurSize;
        // Forces the next draw to recompute the blur at the new radius.
        mIsBluring = true;
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.mGestureDetector = gestureDetector;
    }

    public Rect getMaskRect() {
        return mMaskRect;
    }

    private void initPaint() {
        mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        mMaskPaint.setAntiAlias(true);
        mMaskPaint.setFilterBitmap(true);
        mXfermodePaint = new Paint(mMaskPaint);

        // Only the background layer is blurred by default, with radius 12; other layers start at 0
        // and keep sharp content unless setBlurSize is called.
        if (mMaskLayerIndex == 0) {
            mBlurSize = 12;
        } else {
            mBlurSize = 0;
        }
    }

    private void initTranslatePosition(Rect maskRect) {
        // All user transforms start at scale 1 with no offset; these values are what a double tap
        // resets to.
        mFirstScale = mScale;
        mSaveScale = mScale;
        mTranslateX = 0;
        mFirstTranslateX = mTranslateX;
        mTranslateY = 0;
        mFirstTranslateY = mTranslateY;
    }

    public void restoreBitmap() {
        if (mResizeBitmap != null) mResizeBitmap.recycle();
        // Recycles the current content first, so any earlier reference to that bitmap must no
        // longer be drawn.
        mResizeBitmap = FxUtility.copyBitmap(mResizeOriginBitmap);
    }

    public void onDraw(Canvas canvas, Rect previewMagRegion, boolean isSelected) {
        draw(canvas, mPreviewMaskImg, mPreviewMaskRect, previewMagRegion, isSelected);
    }

    public void onDrawSave(Canvas canvas, Bitmap targetMaskBitmap, Rect finalSaveRegion) {
        // The content is swapped for the save bitmap only when the sizes differ and the target has
        // at least one side of at least half IMAGE_PREVIEW_SIZE; smaller targets keep the current
        // content.
        if (mResizeBitmap.getWidth() != targetMaskBitmap.getWidth()
                || mResizeBitmap.getHeight() != targetMaskBitmap.getHeight()) {
            if (targetMaskBitmap.getWidth() >= FxConstants.IMAGE_PREVIEW_SIZE / 2f
                    || targetMaskBitmap.getHeight() >= FxConstants.IMAGE_PREVIEW_SIZE / 2f) {
                mResizeBitmap.recycle();
                mResizeBitmap = FxUtility.copyBitmap(targetMaskBitmap);
            }
        }
        RectF realPreviewMagRect = new RectF(mPreviewMaskRect);
        Matrix realScaleMatrix = new Matrix();
        // Inverting the preview scale matrix maps the preview rectangle back to full-size
        // coordinates for the saved photo.
        mScaleMatrix.invert(realScaleMatrix);
        realScaleMatrix.mapRect(realPreviewMagRect);

        Bitmap realMaskImg = null;
        if (!TextUtils.isEmpty(getImagePath())) {
            // The save reuses a copy of the preview-sampled mask rather than reloading it, and the
            // copy is recycled after drawing.
            realMaskImg = FxUtility.copyBitmap(mPreviewMaskImg);
        }
        // Forces a fresh render and blur at save resolution instead of reusing the cached preview
        // bitmap.
        mIsBluring = true;
        draw(canvas, realMaskImg, realPreviewMagRect, finalSaveRegion, false);

        if (realMaskImg != null) realMaskImg.recycle();
    }

    private void draw(Canvas canvas, Bitmap mask, RectF rect, Rect limitRegion, boolean isSelected) {
        if (mask != null && !mask.isRecycled()) {
            drawBitmapWithMask(canvas, mask, rect, limitRegion, isSelected);
        } else {
            // A mask without an image draws nothing, so the layer is invisible.
            drawBitmapWithRect(isSelected);
        }
    }

    // drawing without a mask image is not implemented
    private void drawBitmapWithRect(boolean isSelected) {
        Log.e(TAG, "drawBitmapWithRect");
    }

    private void drawBitmapWithMask(Canvas canvas, Bitmap mask, RectF rect, Rect limitRegion, boolean isSelected) {
        Matrix matrix = new Matrix();
        // Rotates around the centre of the target rectangle, so the mask turns in place instead of
        // swinging around the canvas origin.
        matrix.setRotate(mMaskRotation, rect.centerX(), rect.centerY());

        canvas.save();
        canvas.concat(matrix);

        // The layer confines the DST_IN composite to limitRegion; without it, the mask would erase
        // everything already drawn on the canvas outside the mask.
        int sc = canvas.saveLayer(limitRegion.left, limitRegion.top, limitRegion.right, limitRegion.bottom, null, Canvas.MATRIX_SAVE_FLAG | Canvas
                .CLIP_TO_LAYER_SAVE_FLAG
                | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                | Canvas.CLIP_SAVE_FLAG);

        mXfermodePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // The off-screen bitmap is reallocated only when the mask size changes; otherwise it is
        // reused across draws.
        if (mPreviewBitmap == null || mPreviewBitmap.getWidth() != mask.getWidth() || mPreviewBitmap.getHeight
                () != mask.getHeight()) {
            mPreviewBitmap = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config
                    .ARGB_8888);
        }

        // Non-background layers re-render on every draw; layer 0 re-renders only when a blur is
        // pending, so its cached blurred bitmap is kept.
        if (getMaskLayerIndex() != 0 || mIsBluring) {
            Canvas c = new Canvas(mPreviewBitmap);
            c.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);

            float[] cord = new float[]{mTranslateX, mTranslateY};
            Matrix matrixRS = new Matrix();
            matrixRS.setRotate(mRotation);
            matrixRS.postScale(mScale, mScale);

            // The drag offset is measured in screen axes. Mapping it through the inverse of
            // rotate-then-scale lets the translate, applied after c.rotate and c.scale, move the
            // content by exactly that amount on screen. For example, scale 2 with no rotation
            // turns (10,0) into (5,0), which moves 10 pixels.
            matrixRS.invert(matrixRS);
            matrixRS.mapPoints(cord);

            c.save();
            c.rotate(mRotation, mPreviewBitmap.getWidth() / 2, mPreviewBitmap.getHeight() / 2);
            c.scale(mScale, mScale, mPreviewBitmap.getWidth() / 2, mPreviewBitmap.getHeight() / 2);
            c.translate(cord[0], cord[1]);
            // The content is stretched to the full mask size whatever its own size, so it always
            // covers the mask before clipping.
            c.drawBitmap(mResizeBitmap, new Rect(0, 0, mResizeBitmap.getWidth(), mResizeBitmap.getHeight()), new Rect(0,
                    0, mask.getWidth(), mask.getHeight()), mMaskPaint);
            c.restore();
        }
        // blur
        if (getMaskLayerIndex() == 0 && mIsBluring) {
            if (mBlurSize > 0) {
                // gaussianBlurRS returns the bitmap that replaces mPreviewBitmap. The flag is
                // cleared even when the radius is 0, so the cache is still used.
                mPreviewBitmap = AsusFxEngine.gaussianBlurRS(getContext(), mPreviewBitmap, mBlurSize);
            }
            mIsBluring = false;
        }
        canvas.drawBitmap(mPreviewBitmap, new Rect(0, 0, mask.getWidth(), mask.getHeight()), rect, mMaskPaint);
        // DST_IN keeps the content drawn just before only where the mask is opaque, scaled by the
        // mask's alpha.
        canvas.drawBitmap(mask, new Rect(0, 0, mask.getWidth(), mask.getHeight()), rect, mXfermodePaint);
        mXfermodePaint.setXfermode(null);
        canvas.restoreToCount(sc);

        // Drawn after the layer is restored but before the rotation is undone, so the border
        // follows the mask's angle.
        if (isSelected) {
            drawSelectRegion(canvas, rect);
        }

        canvas.restore();
    }

    @Override
    public boolean canSelected(int x, int y) {
        // Tests the preview rectangle without the mask rotation, so a hit is judged by the
        // unrotated bounds.
        return mPreviewMaskRect.contains(x, y) && isEnableSelect();
    }

    public void onDestroy() {
        if (mPreviewMaskImg != null) {
            mPreviewMaskImg.recycle();
            mPreviewMaskImg = null;
        }
        if (mPreviewBitmap != null) {
            mPreviewBitmap.recycle();
            mPreviewBitmap = null;
        }
        if (mResizeBitmap != null) {
            mResizeBitmap.recycle();
            mResizeBitmap = null;
        }
        if (mResizeOriginBitmap != null) {
            mResizeOriginBitmap.recycle();
            mResizeOriginBitmap = null;
        }
    }

    /**
     * Gesture mode: 0 means no gesture, 1 means one-finger drag, 2 means two-finger pinch and
     * rotate.
     */
    int mode = 0;
    float startPointX = 0.0f, startPointY = 0.0f;
    float startDegree = 0.0f, startDistance = 0.0f;
    private boolean mIsActionPointerUp = false;
    /**
     * Double tap puts the offset, scale and rotation back to their starting values; it takes
     * effect only through a GestureDetector built with this listener and passed to
     * setGestureDetector.
     */
    public GestureDetector.SimpleOnGestureListener ODTL = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            mTranslateX = mFirstTranslateX;
            mTranslateY = mFirstTranslateY;
            mScale = mFirstScale;
            mSaveScale = mScale;
            mRotation = 0.0f;
            return true;
        }
    };

    @Override
    public boolean onTouch(MotionEvent motionEvent, float[] pos) {
        // Events the gesture detector consumes, such as a double tap, stop here and never reach
        // the drag or pinch logic.
        if (mGestureDetector != null && mGestureDetector.onTouchEvent(motionEvent)) {
            return true;
        } else if (!mMaskRect.contains((int) pos[0], (int) pos[1])) {
            return false;
        }
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                startPointX = pos[0];
                startPointY = pos[1];
                mode = 1;
                break;
            case MotionEvent.ACTION_UP:
                mode = 0;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Back to dragging with the remaining finger. The flag makes the next move
                // re-anchor the start point, so the content does not jump to where the lifted
                // finger was.
                mIsActionPointerUp = true;
                mode = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIsActionPointerUp) {
                    startPointX = pos[0];
                    startPointY = pos[1];
                    mIsActionPointerUp = false;
                }

                if (mode == 1) {
                    // Deltas are truncated to int, and the start point advances by the same
                    // truncated amount, so the fraction carries over. For example, starting at 0,
                    // moving to 2.7 gives dx 2; a later move to 3.5 gives dx 1.
                    int dx = (int) (pos[0] - startPointX);
                    int dy = (int) (pos[1] - startPointY);
                    mTranslateX += dx;
                    mTranslateY += dy;
                    startPointX += dx;
                    startPointY += dy;
                } else if (mode == 2) {
                    float tempDist = calculateDistance(motionEvent);
                    float scale = 1;
                    // Scaling applies only while the fingers are more than 100 pixels apart. The
                    // factor is relative to the previous move, so it compounds: a spread from 150
                    // to 180 multiplies the scale by 1.2.
                    if (tempDist > 100) {
                        scale = tempDist / startDistance;
                    }
                    mScale *= scale;
                    mSaveScale = mScale;
                    startDistance = tempDist;
                    // rotate
                    float tempDegree = calculateDegree(motionEvent);
                    // Rotation also accumulates per move as the change in angle between the two
                    // fingers since the last event.
                    float degreeFix = tempDegree - startDegree;
                    startDegree = tempDegree;
                    mRotation += degreeFix;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mode = 2;
                // Both the distance and the angle are taken at the second finger's touch, so the
                // first pinch move compares against this pose.
                startDistance = calculateDistance(motionEvent);
                startDegree = calculateDegree(motionEvent);
                break;
        }
        // Returns whether this layer counts as selected, using the base rules: selection enabled
        // and the point inside the preview rectangle.
        return super.onTouch(motionEvent, pos);
    }

    private float calculateDistance(MotionEvent event) {
        // With one pointer, the previous distance is returned, so the scale factor stays at 1.
        float distance = startDistance;
        if (event.getPointerCount() > 1) {
            float x = event.getX(1) - event.getX(0);
            float y = event.getY(1) - event.getY(0);
            distance = (float) Math.sqrt((x * x) + (y * y));
        }
        return distance;
    }

    public float calculateDegree(MotionEvent event) {
        // With one pointer, the previous angle is returned, so the rotation delta is 0.
        float degree = startDegree;
        if (event.getPointerCount() >= 2) {
            float fx = event.getX(0) - event.getX(1);
            float fy = event.getY(0) - event.getY(1);
            // atan2 gives the angle of the line from the second finger to the first in radians, in
            // -π..π, converted here to degrees.
            double d = Math.atan2(fy, fx);
            degree = (float) Math.toDegrees(d);
        }
        return degree;
    }

}
