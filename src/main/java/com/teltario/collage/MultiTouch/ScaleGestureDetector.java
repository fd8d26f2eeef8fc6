/*
 * Turns a view's touch events into a two-finger gesture: onTouchEvent reads the first two pointers
 * into a focus point, a span vector and a span length, then calls onScaleBegin, onScale and
 * onScaleEnd on the listener. getScaleFactor measures against a base span. The base is saved at
 * begin and moves forward only when onScale returns true, so the listener decides when it
 * advances.
 */
package com.teltario.collage.MultiTouch;

import android.view.MotionEvent;
import android.view.View;

/**
 * A two-finger gesture detector that hands the touched view to its listener and reports the span
 * between the fingers as a vector, so that listeners can rotate as well as scale.
 */
public class ScaleGestureDetector {

    public interface OnScaleGestureListener {
        boolean onScale(View view, ScaleGestureDetector detector);

        boolean onScaleBegin(View view, ScaleGestureDetector detector);

        void onScaleEnd(View view, ScaleGestureDetector detector);
    }

    public static class SimpleOnScaleGestureListener implements OnScaleGestureListener {
        public boolean onScale(View view, ScaleGestureDetector detector) {
            // Returning false keeps the base span at its begin value, so getScaleFactor measures
            // from the start of the gesture.
            return false;
        }

        public boolean onScaleBegin(View view, ScaleGestureDetector detector) {
            return true;
        }

        public void onScaleEnd(View view, ScaleGestureDetector detector) {
        }
    }

    private final OnScaleGestureListener mListener;
    private boolean mGestureInProgress;
    private float mFocusX;
    private float mFocusY;
    /**
     * The base span, saved at begin or at the last onScale that returned true, is compared with
     * the current span read from the newest event.
     */
    private final Vector2D mPrevSpanVector = new Vector2D();
    private final Vector2D mCurrSpanVector = new Vector2D();
    private float mPrevSpan;
    private float mCurrSpan;

    public ScaleGestureDetector(OnScaleGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(View view, MotionEvent event) {
        int action = event.getActionMasked();
        // Up or cancel ends the gesture, and so does a finger lifting while at most two are down;
        // with three fingers down, one lifting keeps the gesture going.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || (action == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() <= 2)) {
            if (mGestureInProgress) {
                mListener.onScaleEnd(view, this);
                mGestureInProgress = false;
            }
            return true;
        }
        if (event.getPointerCount() < 2) {
            return true;
        }
        read(event);
        if (!mGestureInProgress) {
            // Begin copies the current span into the base, so the first factor is 1. If
            // onScaleBegin returns false, the next two-finger event tries again.
            if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_MOVE) {
                mPrevSpanVector.set(mCurrSpanVector);
                mPrevSpan = mCurrSpan;
                mGestureInProgress = mListener.onScaleBegin(view, this);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (mListener.onScale(view, this)) {
                mPrevSpanVector.set(mCurrSpanVector);
                mPrevSpan = mCurrSpan;
            }
        }
        return true;
    }

    private void read(MotionEvent event) {
        float x0 = event.getX(0), y0 = event.getY(0);
        float x1 = event.getX(1), y1 = event.getY(1);
        // Fingers at (0,0) and (30,40) give focus (15,20), span vector (30,40) and span 50.
        mFocusX = (x0 + x1) / 2;
        mFocusY = (y0 + y1) / 2;
        mCurrSpanVector.set(x1 - x0, y1 - y0);
        mCurrSpan = (float) Math.hypot(x1 - x0, y1 - y0);
    }

    public boolean isInProgress() {
        return mGestureInProgress;
    }

    public float getFocusX() {
        return mFocusX;
    }

    public float getFocusY() {
        return mFocusY;
    }

    public Vector2D getCurrentSpanVector() {
        // Returns a copy, so a caller may normalize it without changing the detector.
        return new Vector2D(mCurrSpanVector.x, mCurrSpanVector.y);
    }

    public float getScaleFactor() {
        // A base span of 0 (both fingers on one point) yields 1 rather than dividing by zero; a
        // base of 50 and a current span of 100 give 2.
        return mPrevSpan > 0 ? mCurrSpan / mPrevSpan : 1.0f;
    }
}
