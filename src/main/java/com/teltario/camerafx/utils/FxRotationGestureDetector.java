/*
 * Turns two-finger touch into angle changes. A second pointer going down records the starting
 * angle, and each move computes the signed change since the last move and calls the listener. Any
 * pointer going up ends tracking until another second pointer goes down.
 */
package com.teltario.camerafx.utils;

import android.view.MotionEvent;

/**
 * Follows the line through the first two pointers and reports, on each move, by how many degrees
 * it turned since the last move (counter-clockwise on screen is positive).
 */
public class FxRotationGestureDetector {

    public interface OnRotationGestureListener {
        void OnRotation(FxRotationGestureDetector rotationDetector);
    }

    private final OnRotationGestureListener mListener;
    private float mLastAngle;
    private float mAngleDelta;
    private boolean mTracking;

    public FxRotationGestureDetector(OnRotationGestureListener listener) {
        mListener = listener;
    }

    public float getAngleDelta() {
        return mAngleDelta;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    mLastAngle = angleOf(event);
                    mTracking = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTracking && event.getPointerCount() >= 2) {
                    float angle = angleOf(event);
                    // Wraps the change into -180 to 180, so crossing the atan2 seam does not jump.
                    // An angle of 170 followed by -170 gives -340, which becomes +20.
                    float delta = angle - mLastAngle;
                    if (delta > 180f) {
                        delta -= 360f;
                    } else if (delta < -180f) {
                        delta += 360f;
                    }
                    // Stored before the listener call, so getAngleDelta() inside OnRotation
                    // returns this move's change.
                    mAngleDelta = delta;
                    mLastAngle = angle;
                    if (mListener != null) {
                        mListener.OnRotation(this);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Any pointer lifting stops tracking, even when two or more stay down.
                mTracking = false;
                break;
            default:
                break;
        }
        return true;
    }

    /** Angle of the line from pointer 0 to pointer 1, in degrees, y pointing up. */
    private static float angleOf(MotionEvent event) {
        double dx = event.getX(1) - event.getX(0);
        // Screen y grows downward, so the subtraction is reversed to make counter-clockwise
        // positive.
        double dy = event.getY(0) - event.getY(1);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }
}
