/*
 * Draws a seek bar whose track runs horizontally, or vertically from bottom to top when the device
 * is in landscape, and lets the user drag a round pointer to change an integer progress within a
 * range chosen by a type code. onDraw computes the track length and the pointer rectangle from the
 * view size and progress. onTouchEvent then uses those values from the last draw to turn drag
 * distance into progress, clamps it and reports through an optional Handler. Callers set type,
 * color, progress and range through the setProgressTypeAndColor overloads, whose nested calls
 * apply the type's default range before any explicit max and min.
 */
package com.teltario.camerafx.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.camerafx.FxConstants;

public class FxSeekBar extends View {

    private Context mContext;

    private Paint mSeekbarPaint;
    private Paint mSeekbarPaintGray;
    private boolean isMoving = false;
    /**
     * Track length in pixels, set in onDraw and used as the divisor that converts drag distance
     * into progress.
     */
    private int mLength;// seekbar length
    /**
     * When true, drags may only lower progress.
     */
    private boolean mStopIncreaseSize = false;

    /**
     * Square around the pointer from the last draw; it is null until the first onDraw, so touches
     * before that are ignored.
     */
    private Rect mPointerRect;
    private int mSize;
    private boolean mIsProcessing = false;
    /**
     * Type code that chooses the default range in setProgressTypeAndColor and the pointer style in
     * onDraw.
     */
    private int mType = 1;
    private int mMaxProgress = 100;
    private int mMinProgress = 0;
    private int mProgress = 0;
    private int mProgressColor = FxConstants.APPCOLOR;

    private Handler mCallback;

    /**
     * A positive value replaces the view's shorter side as the pointer size in onDraw; zero keeps
     * the size derived from the view.
     */
    private int mForcePointerRadiusSize = 0;

    public FxSeekBar(Context context) {
        super(context);
        setup(context);
    }

    public FxSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public FxSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    private void setup(Context context) {
        mContext = context;
        initPaint();
    }

    public void setCallback(Handler handler) {
        this.mCallback = handler;
    }

    public int getSeekbarType() {
        return mType;
    }

    /**
     * The nested overloads run first, so the max and min given here override the type's default
     * range.
     */
    public void setProgressTypeAndColor(int type, int color,
                                        int progress, int max, int min) {
        setProgressTypeAndColor(type, color, progress);
        mMaxProgress = max;
        mMinProgress = min;
        invalidate();
    }

    public void setProgressTypeAndColor(int type, int color, int progress) {
        mProgress = progress;
        setProgressTypeAndColor(type, color);
    }

    /**
     * Types 1, 2, 4 and 5 reset the range; any other type keeps the previous max and min.
     */
    public void setProgressTypeAndColor(int type, int color) {
        mType = type;
        mProgressColor = color;
        if (type == 1) {
            mMaxProgress = 100;
            mMinProgress = 0;
        } else if (type == 2) {
            mMaxProgress = 4000;
            mMinProgress = 0;
        } else if (type == 4
                || type == 5) {
            mMaxProgress = FxConstants.MAXSTORKESIZE;
            mMinProgress = FxConstants.MINSTORKESIZE;
        }
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    public void setProgressColor(int color) {
        mProgressColor = color;
        invalidate();
    }

    public void setProgressAndColor(int progress, int color) {
        mProgress = progress;
        mProgressColor = color;
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    public int getProgressColor() {
        return mProgressColor;
    }

    public void setPointerRadiusSize(int size) {
        mForcePointerRadiusSize = size;
    }

    private void initPaint() {
        mSeekbarPaint = new Paint();
        mSeekbarPaint.setAntiAlias(true);
        mSeekbarPaint.setDither(true);
        mSeekbarPaint.setStyle(Paint.Style.FILL);
        mSeekbarPaint.setStrokeJoin(Paint.Join.ROUND);
        mSeekbarPaint.setStrokeCap(Paint.Cap.ROUND);
        mSeekbarPaint.setStrokeWidth(5f);

        mSeekbarPaintGray = new Paint(mSeekbarPaint);
        mSeekbarPaintGray.setColor(Color.GRAY);
    }

    public void stopIncreaseSize(boolean flag) {
        mStopIncreaseSize = flag;
    }

    public void setProcessing(boolean process) {
        mIsProcessing = process;
    }

    public boolean isProcessing() {
        return mIsProcessing;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (isProcessing() || mPointerRect == null || !isEnabled()) {
            return true;
        }

        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Whole-pixel distance from the touch to the pointer center.
                int Tolerance = (int) Math.sqrt(Math.pow((x - mPointerRect.centerX()), 2) + Math.pow((y - mPointerRect.centerY()), 2));
                // A touch inside the pointer square or within 80 pixels of its center grabs the
                // pointer; otherwise the whole gesture leaves progress unchanged.
                if (mPointerRect.contains((int) x, (int) y) || (Tolerance < 80)) {
                    isMoving = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isMoving) {
                    float distance;
                    // In landscape the track is vertical with progress rising upward, so moving up
                    // gives a positive distance.
                    if ((mContext.getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
                        distance = (mPointerRect.centerY() - y);
                    } else {
                        distance = (x - mPointerRect.centerX());
                    }

                    // With mStopIncreaseSize set, only drags toward smaller values are applied.
                    if (!mStopIncreaseSize || distance <= 0) {
                        // Distance is measured from the pointer's last drawn center, and each
                        // redraw moves the pointer, so progress follows the finger. Example: for a
                        // range of 0 to 100 and a 500-pixel track, 25 pixels past the pointer adds
                        // 100 * 25 / 500 = 5; the int cast drops fractions, so moves under 5
                        // pixels add nothing.
                        mProgress += (int) ((mMaxProgress - mMinProgress) * (distance / mLength));
                        if (mProgress < mMinProgress) {
                            mProgress = mMinProgress;
                        }

                        if (mProgress > mMaxProgress) {
                            mProgress = mMaxProgress;
                        }

                        // Droste size changes are reported on every applied move, not only on
                        // release.
                        if (mCallback != null && (mType == FxConstants.SUBOPTION_TYPE_DROSTESIZE)) {
                            mCallback.sendEmptyMessage(FxConstants.MSG_DROSTE_SIZE_CHANGED);
                        }

                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // MSG_SET_PROGRESS is sent only if the gesture started on the pointer.
                if (isMoving && mCallback != null) {
                    mCallback.sendEmptyMessage(FxConstants.MSG_SET_PROGRESS);
                }

                isMoving = false;
                invalidate();
                break;
        }

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Rect mScreen = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        int x1, x2, y1, y2;
        // The pointer size follows the shorter side, since the track runs along the longer one.
        mSize = Math.min(canvas.getWidth(), canvas.getHeight());
        if (mForcePointerRadiusSize > 0) {
            mSize = mForcePointerRadiusSize;
        }

        // Example: a 600 by 90 portrait view gives a size of 90 and a radius of 30.
        int circle_radius = mSize / 3;

        // One radius is left free at each end so the pointer circle stays inside the view; the
        // example gives 600 - 60 = 540.
        mLength = Math.max(canvas.getWidth(), canvas.getHeight()) - 2 * circle_radius;
        // Maps progress to 0..1 within the range; progress 50 of 0..100 gives 0.5, a length of 270
        // and, horizontally, a pointer center at x = 30 + 270 = 300.
        float ratio = (mProgress - mMinProgress) / (float) (mMaxProgress - mMinProgress);
        int progress_length = (int) (mLength * ratio);

        int px;
        int py;
        boolean vertical = false;

        if ((mContext.getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
            vertical = true;
            x1 = mScreen.centerX();
            // The vertical track starts one radius above the bottom and ends one radius below the
            // top.
            y1 = mScreen.bottom - circle_radius;
            x2 = mScreen.centerX();
            y2 = 0 + circle_radius;
            px = mScreen.centerX();
            py = y1 - progress_length;

            mPointerRect = new Rect(px - mSize / 2, py - mSize / 2, px + mSize / 2,
                    py + mSize / 2);
        } else {
            x1 = 0 + circle_radius;
            y1 = mScreen.centerY();
            x2 = mScreen.right - circle_radius;
            y2 = mScreen.centerY();


            px = x1 + progress_length;
            py = mScreen.centerY();
            mPointerRect = new Rect(px - mSize / 2, py - mSize / 2, px + mSize / 2,
                    py + mSize / 2);
        }

        // Gray remainder of the track, from the pointer to the far end, 10 pixels thick.
        RectF rect = vertical ? new RectF(px - 5, y2, x2 + 5, py)
                : new RectF(px, py - 5, x2, y2 + 5);
        canvas.drawRoundRect(rect, 5, 5, mSeekbarPaintGray);

        // Filled part of the track, from its start to the pointer, in the progress color.
        RectF rect1 = vertical ? new RectF(x1 - 5, py, px + 5, y1)
                : new RectF(x1, y1 - 5, px, py + 5);
        // Set on each draw because the idle pointer branch below leaves the paint gray.
        mSeekbarPaint.setColor(mProgressColor);
        canvas.drawRoundRect(rect1, 5, 5, mSeekbarPaint);

        // For types 1, 6 and 7 the pointer is a full circle in the progress color while dragging,
        // and a gray circle with a white center of radius mSize / 4 when idle.
        if (mType == 1 || mType == 6 || mType == 7) {
            if (isMoving) {
                canvas.drawCircle(mPointerRect.centerX(), mPointerRect.centerY(),
                        circle_radius, mSeekbarPaint);
            } else {
                mSeekbarPaint.setColor(Color.GRAY);
                canvas.drawCircle(mPointerRect.centerX(), mPointerRect.centerY(),
                        circle_radius, mSeekbarPaint);
                Paint p = new Paint(mSeekbarPaint);
                p.setColor(Color.WHITE);
                canvas.drawCircle(mPointerRect.centerX(), mPointerRect.centerY(),
                        mSize / 4, p);
            }
        } else if (mType == FxConstants.SUBOPTION_TYPE_THREADHOLD) {
            canvas.drawCircle(mPointerRect.centerX(), mPointerRect.centerY(),
                    circle_radius, mSeekbarPaint);
        } else if (mType == FxConstants.SUBOPTION_TYPE_ERASERSTROKE || mType == FxConstants.SUBOPTION_TYPE_SPREADSTROKE) {
            canvas.drawCircle(mPointerRect.centerX(), mPointerRect.centerY(),
                    circle_radius, mSeekbarPaint);
        }

    }


    /** How far the plus and less buttons move the progress: a tenth of the range, at least 1. */
    public int getStep() {
        // For the 0..4000 range this is 400; a range under 10 yields 0 from integer division,
        // which is raised to 1.
        return Math.max(1, (mMaxProgress - mMinProgress) / 10);
    }
}
