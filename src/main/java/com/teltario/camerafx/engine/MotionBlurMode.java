/*
 * Holds the motion-blurred copy of the dispersion object. apply blurs mDispersionData.mBitmap
 * horizontally by a tenth of its width times mDirection and records the result's size in two
 * package-visible bounds rectangles. Touches are not consumed and draw does nothing; clean drops
 * the blurred bitmap.
 */
package com.teltario.camerafx.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.teltario.camerafx.utils.FxRotationGestureDetector;

/**
 * The object smeared in the dispersion direction, drawn behind the fragments; apply makes it
 * from the object bitmap.
 */
public class MotionBlurMode implements DispersionMode {
    Bitmap mMotionBlurBase;
    final Rect mMotionBlurImageBounds = new Rect();
    final RectF mMotionBlurWorkingImageBounds = new RectF();
    /**
     * Not set in this class.
     */
    final RectF mMotionBlurScreenBounds = new RectF();
    private final DispersionData mDispersionData;

    public MotionBlurMode(Context context, DispersionData data) {
        mDispersionData = data;
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, ScaleGestureDetector detector, FxRotationGestureDetector rotateDetector) {
        return false;
    }

    @Override
    public void apply() {
        Bitmap object = mDispersionData.mBitmap;
        // Without a usable object, the previous blurred bitmap and bounds stay as they were.
        if (object == null || object.isRecycled()) {
            return;
        }
        // A 600-pixel-wide object with mDirection -1 gives a shift of -60, so the sign follows the
        // direction.
        float shift = object.getWidth() * 0.1f * mDispersionData.mDirection;
        mMotionBlurBase = AsusFxEngine.motionBlur(object, 0, 0, 1, 0, shift, 0);
        // Both bounds start as the whole blurred bitmap, placed at the origin.
        mMotionBlurImageBounds.set(0, 0, mMotionBlurBase.getWidth(), mMotionBlurBase.getHeight());
        mMotionBlurWorkingImageBounds.set(0, 0, mMotionBlurBase.getWidth(), mMotionBlurBase.getHeight());
    }

    @Override
    public void init(Canvas dc) {
    }

    @Override
    public void clean() {
        // The reference is dropped without recycling the bitmap.
        mMotionBlurBase = null;
    }
}
