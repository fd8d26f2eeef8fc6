/*
 * Drags, pinch-scales and rotates a sticker view inside the image container of a
 * StickerDIYActivity. onTouch hands every event to the scale detector, whose listener builds a
 * TransformInfo and applies it through move. One-finger drags go through adjustTranslation only
 * while no scale gesture is in progress. A down selects the sticker, and a quick second tap resets
 * its rotation. An up snaps the view to the container edge when the finger is released outside it,
 * then re-adds the control buttons and calls cutout. The activity is held in a static field set by
 * each constructor, so the most recently built listener's activity is used by every instance.
 */
package com.teltario.collage.MultiTouch;

import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.teltario.collage.stickerdiy.StickerDIYActivity;
import com.teltario.collage.stickerdiy.container.DIYImageContainer;
import com.teltario.collage.stickerdiy.shapemask.ShapeMask;

public class StickerMultiTouchListener implements View.OnTouchListener {

    /**
     * -1 means no tracked pointer; it is set on a normal down and reset to -1 on a normal up.
     */
    private int mActivePointerId = -1;
    /**
     * Event coordinates are local to the view, and the view moves with the finger, so currX -
     * mPrevX stays the per-event offset without mPrevX being updated on each move.
     */
    private float mPrevX;
    private float mPrevY;
    private ScaleGestureDetector mScaleGestureDetector;

    public boolean isRotateEnabled = true;
    public boolean isTranslateEnabled = true;
    public boolean isScaleEnabled = true;

    float[] preXY = new float[2];
    /**
     * Cast to StickerDIYActivity wherever it is used, so any other Activity type fails with
     * ClassCastException.
     */
    static Activity mActivity;
    private boolean isAlreadyOnTouch;

    public StickerMultiTouchListener(Activity activity) {
        mScaleGestureDetector = new ScaleGestureDetector(new ScaleGestureListener());
        mActivity = activity;
    }

    /**
     * Wraps the angle with a single step of 360 into about -180..180; for example, 190 becomes
     * -170 and -200 becomes 160.
     */
    private float adjustAngle(float degrees) {
        if (degrees > 180.0f) {
            degrees -= 360.0f;
        } else if (degrees < -180.0f) {
            degrees += 360.0f;
        }

        return degrees;
    }

    /**
     * Copied into each TransformInfo in onScale, bounding the total scale of the view, not the
     * scale of a single step.
     */
    float minScale = 0.5f;
    float maxScale = 1.5f;

    /**
     * Applies translation first, then the clamped scale, then rotation, all relative to the view's
     * current values.
     */
    private void move(View view, TransformInfo info) {
        adjustTranslation(view, info.deltaX, info.deltaY);

        // Both axes are multiplied by the same factor but clamped separately, so a view whose axes
        // already differ keeps them apart until one reaches a bound.
        float scale = view.getScaleX() * info.deltaScale;
        float scaleY = view.getScaleY() * info.deltaScale;
        scale = Math.max(info.minimumScale, Math.min(info.maximumScale, scale));
        scaleY = Math.max(info.minimumScale, Math.min(info.maximumScale, scaleY));
        // The clamped scale is applied whenever it differs from the current one, so an
        // overshooting step lands on the bound. For example, 1.4 × 1.2 = 1.68 clamps to 1.5.
        if (scale != view.getScaleX() || scaleY != view.getScaleY()) {
            view.setScaleX(scale);
            view.setScaleY(scaleY);
        }

        // For example, a current rotation of 170 plus a delta of 20 gives 190, which is stored as
        // -170.
        float rotation = adjustAngle(view.getRotation() + info.deltaAngle);
        view.setRotation(rotation);
    }

    /**
     * mapVectors runs the delta through the view's rotation and scale but not its translation, so
     * a drag on a rotated or scaled sticker becomes the matching offset in the parent.
     */
    public static void adjustTranslation(View view, float deltaX, float deltaY) {
        float[] deltaVector = {deltaX, deltaY};
        view.getMatrix().mapVectors(deltaVector);
        view.setTranslationX(view.getTranslationX() + deltaVector[0]);
        view.setTranslationY(view.getTranslationY() + deltaVector[1]);

    }

    /**
     * Keeps the focus point and span vector captured when the gesture began; onScale measures
     * translation and angle against these values, which are not updated during the gesture.
     */
    private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float mPivotX;
        private float mPivotY;
        private Vector2D mPrevSpanVector = new Vector2D();

        @Override
        public boolean onScaleBegin(View view, ScaleGestureDetector detector) {
            mPivotX = detector.getFocusX();
            mPivotY = detector.getFocusY();
            mPrevSpanVector.set(detector.getCurrentSpanVector());
            return true;
        }

        @Override
        public boolean onScale(View view, ScaleGestureDetector detector) {
            TransformInfo info = new TransformInfo();
            // A disabled component is neutralised instead of skipped: a scale factor of 1, an
            // angle of 0 and a translation of 0 leave that part of the view unchanged in move.
            info.deltaScale = isScaleEnabled ? detector.getScaleFactor() : 1.0f;
            info.deltaAngle = isRotateEnabled ? Vector2D.getAngle(mPrevSpanVector,
                    detector.getCurrentSpanVector()) : 0.0f;
            info.deltaX = isTranslateEnabled ? detector.getFocusX() - mPivotX : 0.0f;
            info.deltaY = isTranslateEnabled ? detector.getFocusY() - mPivotY : 0.0f;
            info.maximumScale = maxScale;
            info.minimumScale = minScale;
            move(view, info);
            return false;
        }
    }

    /**
     * Set when a down is taken as a double tap, so the matching up skips repositioning and pointer
     * handling, and the up then clears it.
     */
    private boolean isDoubleTapping;
    private long previousDownProcessingTimestamp;
    private int previousDownEventX;
    private int previousDownEventY;

    /**
     * A double tap needs 40 to 300 ms between the previous up and this down, and a squared
     * distance below the squared slop; for example, offsets of 3 and 4 give 25, which is compared
     * with slop × slop.
     */
    private boolean isConsideredDoubleTap(int firstDownEventX, int firstDownEventY,
            long firstUpTimestamp, MotionEvent secondDownEvent) {
        boolean isDoubleTap = false;
        long deltaTimestamp = secondDownEvent.getEventTime() - firstUpTimestamp;
        if (deltaTimestamp >= 40L && deltaTimestamp <= 300L) {
            int deltaX = firstDownEventX - (int) secondDownEvent.getX();
            int deltaY = firstDownEventY - (int) secondDownEvent.getY();
            int slopSquare = ViewConfiguration.get(mActivity).getScaledDoubleTapSlop();
            isDoubleTap = deltaX * deltaX + deltaY * deltaY < slopSquare * slopSquare;
        }
        return isDoubleTap;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!isAlreadyOnTouch
                || (event.getAction() & event.getActionMasked()) != MotionEvent.ACTION_CANCEL) {
            isAlreadyOnTouch = true;
            // The detector sees the event first, so the isInProgress check in the move branch
            // already reflects this event.
            mScaleGestureDetector.onTouchEvent(view, event);

            if (isTranslateEnabled) {
                // The touched view must be a ShapeMask, or this cast throws.
                ShapeMask sv = (ShapeMask) view;
                int action = event.getAction();
                int actionMasked = event.getActionMasked() & action;
                switch (actionMasked) {
                    case MotionEvent.ACTION_DOWN: {

                        DIYImageContainer.setTouch(true);
                        sv.bringToFront();
                        ShapeMask.removeControlBtns(
                                ((StickerDIYActivity) mActivity).getImageContainer().getShapeContainer());
                        sv.removeSelected(
                                ((StickerDIYActivity) mActivity).getImageContainer().getShapeContainer());
                        sv.setSelected(true);
                        // A second quick tap near the first one resets the rotation
                        if (System.currentTimeMillis()
                                - previousDownProcessingTimestamp < 300L
                                && previousUpEventTime > 0L
                                && isConsideredDoubleTap(previousDownEventX, previousDownEventY,
                                previousUpEventTime, event)) {
                            view.setRotation(0F);
                            isDoubleTapping = true;

                        } else {
                            // Only a non-double-tap down records the tracking pointer and the
                            // timestamp, so a third quick tap is timed against the first tap
                            // rather than the second.
                            preXY[0] = event.getRawX();
                            preXY[1] = event.getRawY();
                            mPrevX = event.getX();
                            mPrevY = event.getY();
                            mActivePointerId = event.getPointerId(0);

                            previousDownProcessingTimestamp = System.currentTimeMillis();

                        }
                        sv.setSelected(true);
                        // The down position is recorded on every down and serves as the reference
                        // point for the next double-tap check.
                        previousDownEventX = (int) event.getX();
                        previousDownEventY = (int) event.getY();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // After a normal up the id is -1, and a double-tap down does not set it,
                        // so the index is -1 here and moves that follow a double tap do not drag
                        // the view.
                        final int pointerIndex = event.findPointerIndex(mActivePointerId);
                        if (pointerIndex != -1) {
                            final float currX = event.getX(pointerIndex);
                            final float currY = event.getY(pointerIndex);

                            // During a pinch, onScale already applies the focus movement, so
                            // one-finger translation is skipped to avoid moving the view twice.
                            if (!mScaleGestureDetector.isInProgress()) {
                                adjustTranslation(view, currX - mPrevX, currY - mPrevY);
                            }
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        if (!isDoubleTapping) {
                            adjustViewPosition(view, event);
                            mActivePointerId = -1;
                        } else {
                            isDoubleTapping = false;
                        }
                        // Runs after every up, double tap or not, so the control buttons and
                        // cutout are restored however the gesture ended.
                        sv.addControlBtns(
                                ((StickerDIYActivity) mActivity).getImageContainer().getShapeContainer(),
                                false);
                        ((StickerDIYActivity) mActivity).getImageContainer().cutout(true);
                        // Stored as an event-clock time, matching getEventTime in
                        // isConsideredDoubleTap; the 300 ms check on the down uses the wall clock
                        // instead.
                        previousUpEventTime = event.getEventTime();
                        DIYImageContainer.setTouch(false);
                        break;
                    }

                    case MotionEvent.ACTION_POINTER_UP: {
                        if (!isDoubleTapping) {
                            // The index of the lifted pointer is taken from the action bits; if it
                            // was the tracked pointer, tracking moves to the other one, so lifting
                            // index 0 continues with index 1 and any other index falls back to 0.
                            final int pointerIndex = (action &
                                    MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                                    MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                            final int pointerId = event.getPointerId(pointerIndex);
                            if (pointerId == mActivePointerId) {
                                final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                                mPrevX = event.getX(newPointerIndex);
                                mPrevY = event.getY(newPointerIndex);
                                mActivePointerId = event.getPointerId(newPointerIndex);

                            }
                        }
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        // A cancelled gesture only clears the touch flag, without snapping the
                        // view or re-adding the control buttons.
                        DIYImageContainer.setTouch(false);
                        break;
                    }
                }
            } else {
                isAlreadyOnTouch = false;
            }
            isAlreadyOnTouch = false;
        }

        return true;
    }

    /**
     * Acts only when the release point is outside the container. The raw point is classified into
     * eight regions around the container's visible rect, and the view is pinned on each axis that
     * is out: x becomes 0 or getRight() minus the view width, y becomes 0 or getBottom() minus its
     * height, and an axis still inside keeps its value. Releasing above and to the right gives
     * (getRight() - width, 0). If no branch matches, the view goes to (0, 0).
     */
    public static void adjustViewPosition(View view, MotionEvent event) {
        RelativeLayout imgContainer = ((StickerDIYActivity) mActivity).getImageContainer();

        if (checkUpPos(imgContainer, event)) {
            float tempX = 0;
            float tempY = 0;

            int width = view.getWidth();
            int height = view.getHeight();

            Rect rect = new Rect();
            imgContainer.getGlobalVisibleRect(rect);

            if (event.getRawX() <= rect.left && event.getRawY() <= rect.top) {
                tempX = 0;
                tempY = 0;
            } else if (event.getRawX() >= rect.left
                    && event.getRawX() <= rect.right && event.getRawY() <= rect.top) {
                tempX = view.getX();
                tempY = 0;
            } else if (event.getRawX() >= rect.right && event.getRawY() <= rect.top) {
                tempX = imgContainer.getRight() - width;
                tempY = 0;
            } else if (event.getRawX() <= rect.left
                    && event.getRawY() >= rect.top && event.getRawY() <= rect.bottom) {
                tempX = 0;
                tempY = view.getY();
            } else if (event.getRawX() >= rect.right
                    && event.getRawY() >= rect.top && event.getRawY() <= rect.bottom) {
                tempX = imgContainer.getRight() - width;
                tempY = view.getY();
            } else if (event.getRawX() <= rect.left && event.getRawY() >= rect.bottom) {
                tempX = 0;
                tempY = imgContainer.getBottom() - height;
            } else if (event.getRawX() >= rect.left
                    && event.getRawX() <= rect.right && event.getRawY() >= rect.bottom) {
                tempX = view.getX();
                tempY = imgContainer.getBottom() - height;
            } else if (event.getRawX() >= rect.right && event.getRawY() >= rect.bottom) {
                tempX = imgContainer.getRight() - width;
                tempY = imgContainer.getBottom() - height;
            }

            setViewXY(view, tempX, tempY);
        }
    }

    /**
     * A null view is ignored.
     */
    public static void setViewXY(View view, float x, float y) {
        if (view != null) {
            view.setX(x);
            view.setY(y);
        }
    }

    /**
     * Returns true only when both arguments are non-null and the raw release point lies outside
     * the container's bounds, which are built from its window location and size.
     */
    public static boolean checkUpPos(RelativeLayout imgContainer, MotionEvent event) {
        boolean checked = false;
        if (imgContainer != null && event != null) {
            int[] location = new int[2];
            imgContainer.getLocationInWindow(location);
            Rect rect = new Rect();
            rect.set(location[0], location[1],
                    location[0] + imgContainer.getWidth(),
                    location[1] + imgContainer.getHeight());

            if (rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                checked = false;
            } else {
                checked = true;
            }
        }
        return checked;
    }

    /**
     * Carries the changes for one scale event plus the scale bounds into move.
     */
    private class TransformInfo {
        public float deltaX;
        public float deltaY;
        public float deltaScale;
        public float deltaAngle;
        public float minimumScale;
        public float maximumScale;
    }

    /**
     * Stays 0 until the first up, and the down check requires it to be above 0, so the first tap
     * can never count as a double tap.
     */
    private long previousUpEventTime;
}
