/*
 * Draws a circular rotation control over an image and turns drags around the image center into
 * rotation messages for a Handler. enableRotation stores the crop and image rectangles, takes the
 * center from the image rectangle and makes the view visible. onDraw then paints the crop shadows,
 * dashed cross-hair guides and a line from the center to a pointer at the current angle, and
 * finally fills everything outside the image with the background color. Touches are acted on only
 * while rotation is enabled, the indicator is shown and no processing is flagged: moves send the
 * angle change since the last event, and lifting or cancelling sends a stop message. reset clears
 * this state when rotation is disabled.
 */
package com.teltario.camerafx.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.R;
import com.teltario.camerafx.crop.CropDrawingUtils;
import com.teltario.camerafx.utils.FxUtility;

public class FxRotationBar extends View {

    /**
     * Set by enableRotation; while false, onDraw paints nothing and touches are ignored.
     */
    private boolean mDoRotate = false;
    /**
     * Toggled by showIndicator; the pointer, the center marker and touch rotation all require it.
     */
    private boolean mShowIndicator = false;
    /**
     * True between a down event and the following up or cancel; it selects the pressed drawable in
     * onDraw.
     */
    private boolean isTouching = false;
    private boolean mProcessing = false;

    //TODO FxRotationBar should not depend on Cropview
    private float mDegreeOffset = -90f;
    /**
     * Both rectangles are kept as passed to enableRotation and set to null by reset.
     */
    private RectF mCropRect;
    private RectF mImageScreenBounds;

    private int mBGColor = Color.TRANSPARENT;
    private int mLineShadowColor = Color.GRAY;
    private int mIndicatorSize = 15;

    private Handler mCallback;

    private int mScreenCenterX, mScreenCenterY;
    /**
     * Recomputed in each onDraw from the image bounds, then shortened by the pointer drawable
     * size.
     */
    private float mRadiusLine = 0f;
    /**
     * Stored as the touch angle minus mDegreeOffset and drawn at mDegree plus mDegreeOffset, so
     * the pointer lands at the touched angle: with the offset of -90, a touch at 30 stores 120 and
     * draws at 120 + -90 = 30. setDegree and showIndicator write it directly.
     */
    private float mDegree = 0f;
    /**
     * Raw angle of the previous touch event, used to send per-move deltas rather than absolute
     * angles.
     */
    private float mOldDegree = 0f;
    private Paint mLinePaint = new Paint();
    private Paint mPointerPaint;
    private Paint mTextPaint;

    // Indicator foreground
    private Drawable mPointerN;
    private Drawable mPointerP;

    public FxRotationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setDither(true);
        mLinePaint.setStrokeJoin(Paint.Join.ROUND);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mLinePaint.setColor(Color.WHITE);
        // One density-independent pixel, scaled to device pixels.
        mLinePaint.setStrokeWidth(1f * context.getResources().getDisplayMetrics().density);
        mLinePaint.setStyle(Paint.Style.STROKE);

        mPointerPaint = new Paint();
        mPointerPaint.setAntiAlias(true);
        mPointerPaint.setDither(true);
        mPointerPaint.setColor(Color.GREEN);
        mPointerPaint.setStyle(Paint.Style.FILL);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setDither(true);
        mTextPaint.setColor(Color.RED);
        mTextPaint.setTextSize(20.0f);

        mBGColor = context.getResources().getColor(R.color.asus_camerafx_editor_background);
        mLineShadowColor = context.getResources().getColor(R.color.asus_camerafx_editor_text);

        mPointerN = context.getResources().getDrawable(R.drawable.asus_camerafx_ic_ctrl_n);
        mPointerP = context.getResources().getDrawable(R.drawable.asus_camerafx_ic_ctrl_p);
        // Side length of the square bounds given to the center and pointer drawables.
        mIndicatorSize = (int) context.getResources().getDimension(R.dimen.crop_indicator_size);

        mDegreeLinePaint = new Paint(mLinePaint);
        mDegreeLinePaint.setColor(Integer.MAX_VALUE);
        mDegreeLinePaint.setStrokeWidth(5f);

        // The interval array alternates on and off lengths for the dashed guide lines; the second
        // argument is the phase.
        PathEffect effects = new DashPathEffect(new float[]{3, 9, 3, 7}, 1);
        mDegreeLinePaint.setPathEffect(effects);
    }

    public void setProcessing(boolean processing) {
        mProcessing = processing;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are still consumed when these conditions fail, because the method returns true
        // in every case.
        if (mProcessing == false && isRotating() && mShowIndicator) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    isTouching = true;
                    // The first touch sets the baseline angle and moves the pointer there without
                    // sending a rotation message.
                    mOldDegree = FxUtility.CalculateRotation(event, mScreenCenterX, mScreenCenterY);
                    mDegree = mOldDegree - mDegreeOffset;
                    invalidate();
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    isTouching = false;
                    if (mCallback != null) {
                        // Sent on cancel as well, so the receiver can finish the rotation however
                        // the gesture ends.
                        mCallback.sendEmptyMessage(FxConstants.MSG_STOP_ROTATION);
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    float newDegree = FxUtility.CalculateRotation(event, mScreenCenterX, mScreenCenterY);
                    // Only the change since the previous event is reported, so the receiver
                    // accumulates the rotation itself.
                    float diffDegree = newDegree - mOldDegree;
                    mOldDegree = newDegree;
                    mDegree = newDegree - mDegreeOffset;

                    if (mCallback != null) {
                        // The delta travels boxed as a Float in the message's obj field.
                        Message.obtain(mCallback, FxConstants.MSG_EFFECT_ADJUST_ROTATION, new Float(diffDegree)).sendToTarget();
                    }
                    invalidate();
                    break;
                }
                default:
                    break;
            }
        }

        return true;
    }

    private Paint mDegreeLinePaint;

    @Override
    protected void onDraw(Canvas canvas) {
        if (mDoRotate) {
            //update shadowrect
            if (mImageScreenBounds != null) {
                // Example: bounds of 800 by 600 give a radius of 300; with a 60-pixel pointer
                // drawable the next step leaves 240.
                mRadiusLine = Math.min(mImageScreenBounds.width(), mImageScreenBounds.height()) / 2;
            }
            if (mCropRect != null && mImageScreenBounds != null) {
                //draw crop bar

                Paint shadowPaint = new Paint();
                shadowPaint.setColor(0xCF000000);
                shadowPaint.setStyle(Paint.Style.FILL);
                CropDrawingUtils.drawShadows(canvas, shadowPaint, mCropRect, mImageScreenBounds);
                CropDrawingUtils.drawCropRect(canvas, mCropRect);
            }

            // Smaller of the pointer drawable's minimum width and height, subtracted so the
            // pointer drawn at the end of the radius stays inside the image.
            int size = Math.min(mPointerN.getMinimumWidth(), mPointerN.getMinimumHeight());
            mRadiusLine -= size;

            //draw degree helper line
            Rect degreeRect = new Rect(mScreenCenterX - (int) mRadiusLine, mScreenCenterY - (int) mRadiusLine
                    , mScreenCenterX + (int) mRadiusLine, mScreenCenterY + (int) mRadiusLine);
            // Two dashed guides, horizontal then vertical, cross the center over a span of twice
            // the shortened radius.
            Path path = new Path();
            path.moveTo(degreeRect.left, degreeRect.centerY());
            path.lineTo(degreeRect.right, degreeRect.centerY());
            canvas.drawPath(path, mDegreeLinePaint);

            path.reset();
            path.moveTo(degreeRect.centerX(), degreeRect.top);
            path.lineTo(degreeRect.centerX(), degreeRect.bottom);
            canvas.drawPath(path, mDegreeLinePaint);

            if (mShowIndicator) {
                mPointerN.setBounds(mScreenCenterX - mIndicatorSize / 2, mScreenCenterY - mIndicatorSize / 2, mScreenCenterX + mIndicatorSize / 2, mScreenCenterY + mIndicatorSize / 2);
                mPointerN.draw(canvas);

                // Pointer position from FxUtility.cos2X and sin2Y for the shortened radius and the
                // drawn angle, which the int cast truncates to whole degrees.
                float x = mScreenCenterX + FxUtility.cos2X(mRadiusLine, (int) (mDegree + mDegreeOffset));
                float y = mScreenCenterY + FxUtility.sin2Y(mRadiusLine, (int) (mDegree + mDegreeOffset));

                // Wider copy of the line paint in the shadow color, drawn first so the white line
                // on top appears outlined.
                Paint shadowPaint = new Paint(mLinePaint);
                shadowPaint.setStrokeWidth((float) (mLinePaint.getStrokeWidth() * 1.5));
                shadowPaint.setColor(mLineShadowColor);
                canvas.drawLine(mScreenCenterX, mScreenCenterY, x, y, shadowPaint);
                canvas.drawLine(mScreenCenterX, mScreenCenterY, x, y, mLinePaint);

                Drawable pointer = mPointerN;
                if (isTouching) {
                    pointer = mPointerP;
                }
                // Bounds are recentered on every draw because the same drawable instances move
                // with the angle.
                pointer.setBounds((int) x - mIndicatorSize / 2, (int) y - mIndicatorSize / 2, (int) x + mIndicatorSize / 2, (int) y + mIndicatorSize / 2);
                pointer.draw(canvas);
            }
            // Painted last, so anything drawn outside the image bounds is covered by the
            // background color.
            drawOtherArea(canvas);
        }
    }

    /**
     * Fills four bands across the whole canvas, above, left of, right of and below the image
     * bounds; the bands overlap at the corners, which only repaints the same color.
     */
    private void drawOtherArea(Canvas canvas) {
        RectF c = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        RectF i = mImageScreenBounds;

        RectF top = new RectF(c.left, c.top, c.right, i.top);
        RectF left = new RectF(c.left, c.top, i.left, c.bottom);
        RectF right = new RectF(i.right, c.top, c.right, c.bottom);
        RectF bottom = new RectF(c.left, i.bottom, c.right, c.bottom);

        Paint p = new Paint();
        p.setColor(mBGColor);
        canvas.drawRect(top, p);
        canvas.drawRect(left, p);
        canvas.drawRect(right, p);
        canvas.drawRect(bottom, p);
    }

    public void setCallback(Handler handler) {
        this.mCallback = handler;
    }

    public boolean isRotating() {
        return mDoRotate;
    }

    /**
     * Redraws the pointer at the given stored angle without sending any message.
     */
    public void setDegree(float degree) {
        mDegree = degree;
        invalidate();
    }

    /**
     * The center is the middle of screenRectF, truncated to whole pixels; enableRotation passes
     * the image bounds for both arguments.
     */
    private void calculateDrawPoint(RectF imageScreen, RectF screenRectF) {
        mScreenCenterX = (int) screenRectF.centerX();
        mScreenCenterY = (int) screenRectF.centerY();
    }

    /**
     * Flips the indicator's visibility while replacing the angle.
     */
    public void showIndicator(float degree) {
        showIndicator(!mShowIndicator, degree);
    }

    public void showIndicator(boolean show, float degree) {
        mDegree = degree;
        mShowIndicator = show;
        invalidate();
    }

    public boolean isShowingIndicator() {
        return mShowIndicator;
    }

    /**
     * When enabling, the indicator starts hidden, so a showIndicator call is needed before touches
     * rotate anything.
     */
    public void enableRotation(boolean enable, float degree, RectF cropRect, RectF imageScreenBounds) {
        if (enable) {
            mShowIndicator = false;
            mDegree = degree;
            mCropRect = cropRect;
            mImageScreenBounds = imageScreenBounds;
            calculateDrawPoint(mImageScreenBounds, mImageScreenBounds);
            setVisibility(View.VISIBLE);
        } else {
            // Clears degree, center, radius and both rectangles before hiding the view.
            reset();
            setVisibility(View.GONE);
        }

        mDoRotate = enable;
        invalidate();
    }


    public void reset() {
        mDegree = 0f;
        mScreenCenterX = 0;
        mScreenCenterY = 0;
        mRadiusLine = 0;
        mShowIndicator = false;

        mImageScreenBounds = null;
        mCropRect = null;
    }
}
