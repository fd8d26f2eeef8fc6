/*
 * Abstract base for an animated sticker laid over an image that can be selected, dragged, scaled,
 * rotated and edited through corner buttons; subclasses supply the frames, the natural size and
 * the drawing. setup() must run before any touch or draw call, because it builds the paints, the
 * target rect, the corner hit rects and the gesture detectors. onTouch maps each point through the
 * inverse of the current rotation to hit-test the axis-aligned rects. It then updates the shared
 * geometry (mTargetRect, mScaleFactor, mRotationDegrees, mAbsoluteDegree) and reports changes
 * through mStickerCallback. The rotation matrix used for hit tests is rebuilt only at the end of a
 * gesture, in resetMatrix.
 */
package com.teltario.camerafx.object;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.R;
import com.teltario.camerafx.callback.AniStickerCallback;
import com.teltario.camerafx.utils.FxRotationGestureDetector;
import com.teltario.camerafx.utils.FxUtility;

public abstract class AnimationSticker {

    protected Paint mImgPaint;
    protected Paint mRectPaint;
    protected Drawable mPlay;
    protected Drawable mFrameSet;
    protected Drawable mDelete;
    protected Drawable mScale;
    protected Rect mTargetRect;
    protected Rect mPlayRect;
    protected Rect mFrameSetRect;
    protected Rect mDeleteRect;
    protected Rect mScaleRect;
    protected int mCenterX, mCenterY;
    /**
     * Bounds of the image the sticker sits on; they cap the default size in setup and mark an
     * ACTION_DOWN outside them as STATUS_OUTSIDE.
     */
    protected RectF mSrcImgRectF;
    protected final int TYPE_GIF = 1;
    protected final int TYPE_FRAME = 2;
    protected int mStickerType = 0;
    /**
     * First frame to play, taken from FRAMESETS; starts at 1 to match index 0.
     */
    protected int mStartPlayingFrame = 1;
    protected int mFrameSetIndex = 0;
    protected Context mContext;
    /**
     * Half of the firework_icon_size dimension once setup has run; it is the half-width of each
     * corner button's hit rect.
     */
    protected int mIconSize = 10;
    protected Paint mEditButtonBackgroundPaint;
    /**
     * Rotation about the target rect's centre; mInvertMatrix is its inverse, which maps touch
     * points back into the unrotated rect space.
     */
    private Matrix mMatrix = new Matrix();
    private Matrix mInvertMatrix = new Matrix();
    protected final int ANIMATION_DEFAULT = 0;
    protected final int ANIMATION_PLAYING = 1;
    protected int mAnimationState = ANIMATION_DEFAULT;
    private final int STATUS_OUTSIDE = -1;
    private final int STATUS_NONE = 0;
    private final int STATUS_PLAY = 1;
    private final int STATUS_FRAMESET = 2;
    private final int STATUS_MOVE = 3;
    private final int STATUS_DELETE = 4;
    private final int STATUS_SCALE = 5;
    /**
     * What the current gesture grabbed on ACTION_DOWN; reset to STATUS_NONE on ACTION_UP and
     * ACTION_CANCEL.
     */
    private int mStatus = STATUS_NONE;
    /**
     * Last touch point, used for drag deltas and for the handle-scale distances.
     */
    private float mX, mY;
    private boolean mMultiTouch = false;
    private ScaleGestureDetector mScaleDetector;
    private FxRotationGestureDetector mRotateDetector;
    /**
     * May be null; when set, its mapRadius rescales the 5-pixel stroke width and the icon size
     * into this coordinate space.
     */
    private Matrix mDisplayInvertMatrix;
    /**
     * Set once, on the first handle-scale move, and never reset afterwards; it is the reference
     * for the 20% threshold in onTouch.
     */
    private double mStandardLength;
    /**
     * Unbounded running rotation that drives right-angle snapping; mRotationDegrees is the angle
     * that is actually drawn.
     */
    private float mAbsoluteDegree;
    /**
     * Cumulative scale applied to the base size, clamped to [0.2, 3.0] by both scaling paths.
     */
    private float mScaleFactor = 1.0f;
    protected float mRotationDegrees = 0.0f;
    private float mStartDegree = 0.0f;
    protected AniStickerCallback mStickerCallback;
    /**
     * -1 while not snapped; otherwise the snapped multiple of 90 that the border highlight
     * reflects.
     */
    private int mStaticDegreeRecord = -1;
    /**
     * Base size set by setupStickerRect; scaleSticker multiplies this base, not the current rect,
     * so mScaleFactor acts as an absolute factor.
     */
    private int mStickerWidth = 300;
    private int mStickerHeight = 300;
    private boolean mNeedRefreshFuntionButton = false;
    /**
     * Start frames indexed in parallel with FRAMESETICONS, so index i pairs a frame with its icon.
     */
    private final int[] FRAMESETS = new int[]{
            1, 11, 21
    };
    private final int[] FRAMESETICONS = new int[]{R.drawable.ic_asus_collage_layer1,
            R.drawable.ic_asus_collage_layer2, R.drawable.ic_asus_collage_layer3
    };

    public AnimationSticker(Context context, RectF srcImgRectF, AniStickerCallback callback, Matrix matrix, int centerX, int centerY) {
        mContext = context;
        mStickerCallback = callback;
        mSrcImgRectF = srcImgRectF;
        mCenterX = centerX;
        mCenterY = centerY;
        mDisplayInvertMatrix = matrix;
    }

    /**
     * Call order matters: the icon size must be known before setupStickerRect builds the button
     * rects. The size loop halves the subclass size until it fits inside the image on both axes.
     * For example, with a 1000x800 sticker on a 600x900 image, 1000 >= 600 gives 500x400, which
     * fits, so the rect becomes 350x280 after the 0.7 factor.
     */
    protected void setup() {
        mMatrix = new Matrix();
        mInvertMatrix = new Matrix();
        mPlay = FxUtility.getDrawableResource(mContext, android.R.drawable.ic_media_play);
        mDelete = FxUtility.getDrawableResource(mContext, R.drawable.asus_collage_delete_n);
        mScale = FxUtility.getDrawableResource(mContext, R.drawable.asus_collage_text_rotate_n);
        mFrameSet = FxUtility.getDrawableResource(mContext, FRAMESETICONS[0]);
        mIconSize = mContext.getResources().getDimensionPixelSize(R.dimen.firework_icon_size) / 2;
        mImgPaint = new Paint();
        mImgPaint.setAntiAlias(true);
        mImgPaint.setFilterBitmap(true);
        mRectPaint = new Paint();
        mRectPaint.setAntiAlias(true);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setColor(FxConstants.APPCOLOR);
        if (mDisplayInvertMatrix != null) {
            mRectPaint.setStrokeWidth(mDisplayInvertMatrix.mapRadius(5));
        } else {
            mRectPaint.setStrokeWidth(5);
        }
        mEditButtonBackgroundPaint = new Paint();
        mEditButtonBackgroundPaint.setColor(Color.WHITE);
        mEditButtonBackgroundPaint.setAntiAlias(true);
        int defaultWidth = getStickerWidth(), defaultHeight = getStickerHeight();
        while (isFireworkOverSize(defaultWidth, defaultHeight)) {
            defaultWidth = defaultWidth / 2;
            defaultHeight = defaultHeight / 2;
        }
        setupStickerRect(mCenterX, mCenterY, (int) (defaultWidth * 0.7), (int) (defaultHeight * 0.7));
        setupMultiTouchDetector();
    }

    public int getStartPlayingFrame() {
        return mStartPlayingFrame;
    }

    /**
     * Wraps the index modulo the set count, so the start frames cycle 1, 11, 21, 1. The icon is
     * not updated here; changeNextFrameSetIcon must be called separately.
     */
    public void changeNextFrameSet() {
        mFrameSetIndex++;
        mFrameSetIndex = mFrameSetIndex % FRAMESETS.length;
        mStartPlayingFrame = FRAMESETS[mFrameSetIndex];
    }

    public void changeNextFrameSetIcon() {
        mFrameSet = FxUtility.getDrawableResource(mContext, FRAMESETICONS[mFrameSetIndex]);
    }

    /**
     * True when either dimension reaches or exceeds the image bound, after truncating the bound to
     * an int.
     */
    private boolean isFireworkOverSize(int defaultWidth, int defaultHeight) {
        int boundingWidth = (int) mSrcImgRectF.width();
        int boundingHeight = (int) mSrcImgRectF.height();
        return defaultWidth >= boundingWidth || defaultHeight >= boundingHeight;
    }

    /**
     * Stores the base size multiplied by the current mScaleFactor, which is 1.0 during setup.
     */
    private void setupStickerRect(int centerX, int centerY, int stickerWidth, int stickerHeight) {
        mStickerWidth = (int) (stickerWidth * mScaleFactor);
        mStickerHeight = (int) (stickerHeight * mScaleFactor);
        if (FxConstants.DEBUG) {
            Log.d("AnimationSticker", "[Sticker]: " + mStickerWidth + " x " + mStickerHeight);
        }
        setStickerRect(centerX, centerY, mStickerWidth, mStickerHeight);
    }

    private void setupMultiTouchDetector() {
        mScaleDetector = new ScaleGestureDetector(mContext, new ScaleListener());
        mRotateDetector = new FxRotationGestureDetector(new RotateListener());
    }

    public abstract void moveToNextFrame();

    public abstract boolean hasNextFirework();

    public abstract void reset2FirstFrame();

    public abstract void preview();

    public abstract int getStickerWidth();

    public abstract int getStickerHeight();

    public abstract void onDraw(Canvas canvas);

    public void destroy() {
        if (null != mPlay) {
            mPlay.setCallback(null);
        }

        if (null != mFrameSet) {
            mFrameSet.setCallback(null);
        }

        if (null != mDelete) {
            mDelete.setCallback(null);
        }
    }

    /**
     * Tests the point against the axis-aligned rect only; rotation is ignored.
     */
    public boolean canSelected(int x, int y) {
        return mTargetRect.contains(x, y);
    }

    public boolean isPlaying() {
        return ANIMATION_PLAYING == mAnimationState;
    }

    /**
     * The frame is drawn under a canvas rotation, but the buttons are drawn unrotated at their
     * rotated centres, so the icons stay upright. The play button is not drawn here.
     */
    public void drawSelectRect(Canvas canvas) {
        canvas.save();
        canvas.rotate(mRotationDegrees, mTargetRect.centerX(), mTargetRect.centerY());
        canvas.drawRect(mTargetRect, mRectPaint);
        canvas.restore();
        //Draw delete button
        float[] point = {mDeleteRect.centerX(), mDeleteRect.centerY()};
        point = mapRectPoint(point);
        mDelete.setBounds(new Rect((int) point[0] - mDeleteRect.width() / 2, (int) point[1] - mDeleteRect.height() / 2,
                (int) point[0] + mDeleteRect.width() / 2, (int) point[1] + mDeleteRect.height() / 2));
        mDelete.draw(canvas);
        //Draw frame control button
        float[] point2 = {mFrameSetRect.centerX(), mFrameSetRect.centerY()};
        point2 = mapRectPoint(point2);
        canvas.drawCircle(point2[0], point2[1], mFrameSetRect.width() / 2f, mEditButtonBackgroundPaint);
        mFrameSet.setBounds(new Rect((int) point2[0] - mFrameSetRect.width() / 2, (int) point2[1] - mFrameSetRect.height() / 2,
                (int) point2[0] + mFrameSetRect.width() / 2, (int) point2[1] + mFrameSetRect.height() / 2));
        mFrameSet.draw(canvas);
        //Draw scale button
        float[] point3 = {mScaleRect.centerX(), mScaleRect.centerY()};
        point3 = mapRectPoint(point3);
        mScale.setBounds(new Rect((int) point3[0] - mScaleRect.width() / 2, (int) point3[1] - mScaleRect.height() / 2,
                (int) point3[0] + mScaleRect.width() / 2, (int) point3[1] + mScaleRect.height() / 2));
        mScale.draw(canvas);
    }

    /**
     * Maps the array in place, so the returned array is the caller's array. It builds a fresh
     * rotation from the current mRotationDegrees, unlike mMatrix, which only changes on ACTION_UP.
     */
    private float[] mapRectPoint(float[] point) {
        float[] returnPoint = point;
        Matrix m = new Matrix();
        m.setRotate(mRotationDegrees, mTargetRect.centerX(), mTargetRect.centerY());
        m.mapPoints(returnPoint);
        return returnPoint;
    }

    /**
     * Returns whether the event was handled. On ACTION_DOWN the hit test gives priority to play,
     * then frame set, delete, scale handle and body, which settles overlapping corner rects. A
     * single-finger down inside the image that hits nothing returns false.
     */
    public boolean onTouch(MotionEvent event, float[] point) {
        float[] invertPoint = {point[0], point[1]};
        // Undoes the sticker rotation using the matrix fixed at the last ACTION_UP, so the rects
        // can be tested unrotated.
        mInvertMatrix.mapPoints(invertPoint);
        float invertPointX = invertPoint[0], invertPointY = invertPoint[1];
        float currentX = point[0];
        float currentY = point[1];
        boolean result = true;
        // Once set, this stays until ACTION_UP or ACTION_CANCEL and disables button taps,
        // single-finger move and handle scaling for the rest of the gesture.
        if (event.getPointerCount() > 1) {
            mMultiTouch = true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mStatus = STATUS_NONE;
            mX = currentX;
            mY = currentY;
            if (mPlayRect.contains((int) invertPointX, (int) invertPointY)) {
                mStatus = STATUS_PLAY;
            } else if (mFrameSetRect.contains((int) invertPointX, (int) invertPointY)) {
                mStatus = STATUS_FRAMESET;
            } else if (mDeleteRect.contains((int) invertPointX, (int) invertPointY)) {
                mStatus = STATUS_DELETE;
            } else if (mScaleRect.contains((int) invertPointX, (int) invertPointY)) {
                mStatus = STATUS_SCALE;
                // Starting angle for handle rotation, measured from the raw point around the rect
                // centre.
                mStartDegree = (float) coordinateToDegree(currentX, currentY, mTargetRect.centerX(), mTargetRect.centerY());
            } else if (mTargetRect.contains((int) invertPointX, (int) invertPointY)) {
                mStatus = STATUS_MOVE;
            } else if (!mSrcImgRectF.contains((int) invertPointX, (int) invertPointY)) {
                mStatus = STATUS_OUTSIDE;
            }
            if (mStatus != STATUS_NONE || mMultiTouch) {
                result = true;
            } else {
                result = false;
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (mStatus == STATUS_PLAY && !mMultiTouch && mPlayRect.contains((int) invertPointX, (int) invertPointY)) {
                // Tapping the play button has no action here
            } else if (mStatus == STATUS_FRAMESET && !mMultiTouch) {
                if (mFrameSetRect.contains((int) invertPointX, (int) invertPointY)) {
                    mStickerCallback.onFrameSetChanged();
                }
            } else if (mStatus == STATUS_DELETE && !mMultiTouch) {
                if (mDeleteRect.contains((int) invertPointX, (int) invertPointY)) {
                    mStickerCallback.onDeleted();
                }
            } else if (mStatus != STATUS_NONE) {
                if (mStaticDegreeRecord != -1) {
                    FxUtility.setBorderPaintColor(mContext, mRectPaint, false);
                    mStaticDegreeRecord = -1;
                }
                mStickerCallback.onChanged();
            }

            if (mStatus == STATUS_NONE && !mMultiTouch) {
                result = false;
            } else {
                result = true;
            }
            // Rebuilds the matrices so the next gesture hit-tests against the rotation this
            // gesture produced.
            resetMatrix();
            mStatus = STATUS_NONE;
            mMultiTouch = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            mStatus = STATUS_NONE;
            mMultiTouch = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (mStatus == STATUS_MOVE && !mMultiTouch) {
                float diffX = currentX - mX;
                float diffY = currentY - mY;
                moveCenter(diffX, diffY);
                // mX and mY advance only by the truncated delta that moveCenter applied, so
                // fractions carry over: a 2.7 move shifts the rect by 2 and leaves 0.7 for the
                // next event.
                mX += (int) diffX;
                mY += (int) diffY;
                mCenterX = mTargetRect.centerX();
                mCenterY = mTargetRect.centerY();
                mStickerCallback.onChanged();
            } else if ((mStatus == STATUS_SCALE) && !mMultiTouch) {
                if (mStandardLength == 0) {
                    // Measured from the down point to mCenterX/mCenterY, which only dragging
                    // updates.
                    mStandardLength = calDistance(mX, mY, mCenterX, mCenterY);
                }
                float scaleRatio = 1;
                float preDistance = (float) calDistance(mX, mY, mTargetRect.centerX(), mTargetRect.centerY());
                float currentDistance = (float) calDistance(currentX, currentY, mTargetRect.centerX(), mTargetRect.centerY());
                //ratio 20% of whole firework
                if (preDistance >= mStandardLength * 0.2f) {
                    scaleRatio = currentDistance / preDistance;
                }
                mScaleFactor = scaleRatio * mScaleFactor;
                // For example, a factor of 2.8 times a ratio of 1.2 gives 3.36, which is clamped
                // to 3.0.
                mScaleFactor = Math.max(0.2f, Math.min(mScaleFactor, 3.0f));
                scaleSticker(mScaleFactor);
                float measuredDegree = (float) coordinateToDegree(currentX, currentY, mTargetRect.centerX(), mTargetRect.centerY());

                // Crossing the 0/360 seam gives jumps such as 359 to 1 = -358, which
                // autoRightAngleRotated treats as +2 because it works modulo 360.
                float degreeDiff = measuredDegree - mStartDegree;

                // autoRightAngleRotated then replaces this value with one derived from
                // mAbsoluteDegree.
                mRotationDegrees += degreeDiff;
                mAbsoluteDegree += degreeDiff;

                autoRightAngleRotated();
                rotateSticker();
                mStartDegree = measuredDegree;
                mX = currentX;
                mY = currentY;
            }
            if (mStatus == STATUS_NONE && !mMultiTouch) {
                result = false;
            } else {
                result = true;
            }
        }
        // After ACTION_UP or ACTION_CANCEL, mStatus is already STATUS_NONE, so the detectors still
        // receive the release. While handle-scaling or outside, they are not fed and the result is
        // forced to false.
        if (mStatus != STATUS_OUTSIDE && mStatus != STATUS_SCALE) {
            mScaleDetector.onTouchEvent(event);
            mRotateDetector.onTouchEvent(event);
        } else {
            result = false;
        }
        return result;
    }

    private double calDistance(float x1, float y1, int cx, int cy) {
        double distance = Math.sqrt(Math.pow(x1 - cx, 2) + Math.pow(y1 - cy, 2));
        return distance;
    }

    /**
     * Returns the angle in degrees of (x, y) around the centre, in [0, 360), using the y-down view
     * axes. For example, dx = -1 and dy = 1 gives atan(-1) = -45, then 180 - 45 = 135.
     */
    private double coordinateToDegree(float x, float y, float cx, float cy) {
        float x_temp = x - cx;
        float y_temp = y - cy;
        double degree;
        if (x_temp > 0 && y_temp == 0) {
            degree = 0;
        } else if (x_temp > 0 && y_temp > 0) {
            degree = Math.toDegrees(Math.atan(y_temp / x_temp));
        } else if (x_temp == 0 && y_temp > 0) {
            degree = 90;
        } else if (x_temp < 0 && y_temp > 0) {
            degree = 180 + Math.toDegrees(Math.atan(y_temp / x_temp));
        } else if (x_temp < 0 && y_temp == 0) {
            degree = 180;
        } else if (x_temp < 0 && y_temp < 0) {
            degree = 180 + Math.toDegrees(Math.atan(y_temp / x_temp));
        } else if (x_temp == 0 && y_temp < 0) {
            degree = 270;
        } else if (x_temp > 0 && y_temp < 0) {
            degree = Math.toDegrees(Math.atan(y_temp / x_temp)) + 360;
        } else {
            degree = Math.toDegrees(Math.atan(y_temp / x_temp));
        }
        return degree;
    }

    /**
     * Snaps to the nearest right angle when within 5 degrees. For example, 447 reduces to 87, mod
     * is 87 > 85 and devide is 0, so the angle snaps to 90. An angle of -3 becomes 357, mod 87 and
     * devide 3, so it snaps to 360. Otherwise the normalised angle is used and the highlight is
     * cleared.
     */
    private void autoRightAngleRotated() {
        float currentRotationDegree = mAbsoluteDegree;
        currentRotationDegree = currentRotationDegree % 360;
        if (currentRotationDegree < 0) {
            currentRotationDegree = 360 + currentRotationDegree;
        }
        int mod = (int) currentRotationDegree % 90;
        int devide = (int) currentRotationDegree / 90;
        //modulo less than 5 is desirable 0, 90, 180, 270 angle
        if (mod < 5) {
            mStaticDegreeRecord = devide * 90;
            FxUtility.setBorderPaintColor(mContext, mRectPaint, true);
            mRotationDegrees = mStaticDegreeRecord;
        } else if (mod > 85) {
            mStaticDegreeRecord = (devide + 1) * 90;
            FxUtility.setBorderPaintColor(mContext, mRectPaint, true);
            mRotationDegrees = mStaticDegreeRecord;
        } else {
            mRotationDegrees = currentRotationDegree;
            FxUtility.setBorderPaintColor(mContext, mRectPaint, false);
        }
    }

    private void resetMatrix() {
        mMatrix = new Matrix();
        mMatrix.setRotate(mRotationDegrees, mTargetRect.centerX(), mTargetRect.centerY());
        mInvertMatrix = new Matrix();
        mMatrix.invert(mInvertMatrix);
    }

    /**
     * Deltas are truncated toward zero before the rect is rebuilt at its current size.
     */
    private void moveCenter(float diffX, float diffY) {
        int centerX = mTargetRect.centerX() + (int) diffX;
        int centerY = mTargetRect.centerY() + (int) diffY;
        setStickerRect(centerX, centerY, mTargetRect.width(), mTargetRect.height());
    }

    /**
     * The factor is applied to the stored base size, not to the current rect.
     */
    private void scaleSticker(float factor) {
        int width = (int) (mStickerWidth * factor);
        int height = (int) (mStickerHeight * factor);
        setStickerRect(mTargetRect.centerX(), mTargetRect.centerY(), width, height);
        mStickerCallback.onChanged();
    }

    private void rotateSticker() {
        mStickerCallback.onChanged();
    }

    /**
     * Each button is a 2*size square centred on a corner: play bottom-right, frame set top-left,
     * delete top-right, scale bottom-left. Halving truncates, so a width of 301 gives half-widths
     * of 150 and a rect 300 wide.
     */
    private void setStickerRect(int centerX, int centerY, int width, int height) {
        mTargetRect = new Rect(centerX - width / 2, centerY - height / 2, width / 2 + centerX, height / 2 + centerY);
        int size = mIconSize;
        if (mDisplayInvertMatrix != null) {
            size = (int) mDisplayInvertMatrix.mapRadius(mIconSize);
        }
        //play icon
        mPlayRect = new Rect(mTargetRect.right - size, mTargetRect.bottom - size, mTargetRect.right + size, mTargetRect.bottom + size);
        //frame controlling icon
        mFrameSetRect = new Rect(mTargetRect.left - size, mTargetRect.top - size, mTargetRect.left + size, mTargetRect.top + size);
        //delete button
        mDeleteRect = new Rect(mTargetRect.right - size, mTargetRect.top - size, mTargetRect.right + size, mTargetRect.top + size);
        //scale button
        mScaleRect = new Rect(mTargetRect.left - size, mTargetRect.bottom - size, mTargetRect.left + size, mTargetRect.bottom + size);
    }

    /**
     * Only flips the state flag that isPlaying reports.
     */
    public void playStickerAnimation() {
        mAnimationState = ANIMATION_PLAYING;
    }
    public void stopStickerAnimation() {
        mAnimationState = ANIMATION_DEFAULT;
    }

    public Rect getStickerRect() {
        return mTargetRect;
    }

    /**
     * Subtracts the detector's angle delta from both angles; autoRightAngleRotated then recomputes
     * the drawn angle from mAbsoluteDegree.
     */
    private class RotateListener implements FxRotationGestureDetector.OnRotationGestureListener {
        @Override
        public void OnRotation(FxRotationGestureDetector rotationDetector) {
            mRotationDegrees -= rotationDetector.getAngleDelta();
            mRotationDegrees = (mRotationDegrees + 360) % 360;
            mAbsoluteDegree = mAbsoluteDegree - rotationDetector.getAngleDelta();
            autoRightAngleRotated();
            rotateSticker();
        }
    }

    /**
     * Multiplies the cumulative factor by each event's ratio, using the same [0.2, 3.0] clamp as
     * the handle path.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor = mScaleFactor * detector.getScaleFactor();
            mScaleFactor = Math.max(0.2f, Math.min(mScaleFactor, 3.0f));
            scaleSticker(mScaleFactor);
            return true;
        }
    }
}
