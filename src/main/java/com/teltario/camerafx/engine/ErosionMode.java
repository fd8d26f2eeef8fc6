/*
 * Collects erosion masks from touches. Each ACTION_DOWN, once the dispersion_mask1 drawable has
 * decoded, adds to mAllErosions a DispersionMask centred on the touch with a random scale and
 * rotation. draw, apply and init do nothing, and clean empties the list, which is package-visible.
 */
package com.teltario.camerafx.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.teltario.camerafx.R;
import com.teltario.camerafx.utils.FxRotationGestureDetector;

import java.util.ArrayList;

/**
 * Erosions: fragment-shaped holes the user taps into the object, which the brush mode punches out
 * of the original when there is no background.
 */
public class ErosionMode implements DispersionMode {
    /**
     * The masks are kept in the order they were tapped.
     */
    final ArrayList<DispersionData.DispersionMask> mAllErosions = new ArrayList<DispersionData.DispersionMask>();
    private final DispersionData mDispersionData;
    private final Bitmap mMask;

    public ErosionMode(Context context, DispersionData data) {
        mDispersionData = data;
        // decodeResource returns null when the image cannot be decoded; touches then add nothing.
        mMask = BitmapFactory.decodeResource(context.getResources(), R.drawable.dispersion_mask1);
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, ScaleGestureDetector detector, FxRotationGestureDetector rotateDetector) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mMask != null) {
            // An inner-class instance, tied to mDispersionData.
            DispersionData.DispersionMask mask = mDispersionData.new DispersionMask();
            // Every mask shares this one bitmap object.
            mask.mBitmap = mMask;
            mask.mImageBounds = new Rect(0, 0, mMask.getWidth(), mMask.getHeight());
            float half = mMask.getWidth() / 2f;
            // A square as wide as the mask, centred on the touch: a 200-pixel mask tapped at (500,
            // 300) gives 400,200,600,400.
            mask.mScreenBounds = new RectF(event.getX() - half, event.getY() - half, event.getX() + half, event.getY() + half);
            mask.mScale = Utility.random(0.32f, 0.41f);
            mask.mRotate = Utility.random(0f, 359.9f);
            mAllErosions.add(mask);
        }
        // Every event is reported as consumed; the scale and rotation detectors are not used.
        return true;
    }

    @Override
    public void apply() {
    }

    @Override
    public void init(Canvas dc) {
    }

    @Override
    public void clean() {
        // Only the list is cleared; the decoded mask bitmap is kept for later taps.
        mAllErosions.clear();
    }
}
