/*
 * Shows one collage cell's picture and lets the user drag, pinch-zoom and two-finger rotate it,
 * keeping the transform in its own mMatrix and handing it to setImageMatrix after each touch event
 * and layout pass. onSizeChanged works out a cover-fit scale, the centering slack
 * (mRedundantXSpace/YSpace) and the pan bounds (mRight/mBottom), then setImageLayout rebuilds the
 * matrix for the new size. Saved states from a Bundle, SharedPreferences or a draft are not
 * applied at once: they are loaded into mChangeMatrix and mChangeSaveScale, and setImageLayout
 * copies them over mMatrix on each pass until the user moves the picture. onDraw clips the bitmap
 * to mPath, or to the view rectangle, with rounded corners through an offscreen layer.
 */
package com.teltario.collage.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.collage.app.AbstractCollageActivity;
import com.teltario.collage.app.CollageAnimationHelper;
import com.teltario.collage.app.CollageGestureListener;
import com.teltario.collage.data.FaceDetectedBitmapDrawable;
import com.teltario.collage.data.MemoryMatrix;
import com.teltario.collage.popmenu.filter.PopMenuFilter;
import com.teltario.collage.popmenu.ui.PopMenu;
import com.teltario.collage.util.Utils;

import com.teltario.collage.draft.model.SaveDraft;

import java.util.ArrayList;

/**
 * Content is limited to FaceDetectedBitmapDrawable or nothing: the resource, URI and drawable
 * setters throw for anything else, which is what lets getDrawable narrow its return type.
 */
public class CollageImageView extends ImageView {

    private static final String TAG = "CollageImageView";

    /**
     * Values of mTouchMode: NONE between gestures, MOVE after one finger lands inside the cell,
     * ZOOM once a second finger lands or the scale detector begins.
     */
    private static final int MOVE = 1;
    private static final int NONE = 0;
    /**
     * The four flags below carry resize state from one setImageLayout pass to the next; each is
     * set or cleared only there.
     */
    private boolean mNewBottomFlag;
    private boolean mNewRightFlag;
    private boolean needRecoverBottom;
    private boolean needRecoverRight;
    private static boolean DEBUG = false;
    /**
     * Static, so it turns the face-rectangle overlay on or off for every instance at once.
     */
    protected static boolean FACE_DETECTION_DEBUG = false;
    private int mTouchMode = NONE;
    private static final int ZOOM = 2;
    /**
     * The live transform from bitmap pixels to view coordinates; touch handling, onScale and
     * setImageLayout all edit it in place and then pass it to setImageMatrix.
     */
    private MemoryMatrix mMatrix = new MemoryMatrix();
    /**
     * Collects the scale factors of one pinch and is reset in onScaleEnd.
     */
    private Matrix mAnimMatrix = new Matrix();
    /**
     * Holds a restored transform waiting to be shown; setImageLayout copies it over mMatrix while
     * mChangeSaveScale is non-zero.
     */
    private MemoryMatrix mChangeMatrix = new MemoryMatrix();
    private PointF mLast = new PointF();
    private PointF mStart = new PointF();
    private PointF mid = new PointF();
    /**
     * Upper limit for mSaveScale in onScale; changed through setMaxZoom.
     */
    private float mMaxScale = 2;
    /**
     * User zoom relative to the fitted size: 1 means fitted, and onScale keeps it between
     * mMinScale and mMaxScale.
     */
    private float mSaveScale = 1f;
    private float mAnimScale = 1f;
    /**
     * Cover-fit scale from bitmap pixels to view pixels, worked out in onSizeChanged; it is not
     * the user zoom.
     */
    private float mScale = 1f;
    private float mChangeSaveScale = 0f;
    /**
     * Pan bounds: while unrotated, the matrix x translation is kept in [-mRight, 0] and y in
     * [-mBottom, 0]. For a 400-wide view whose bitmap fits the width exactly (no slack), zoom 2
     * gives mRight = 800 - 400 - 0 = 400.
     */
    private float mRight;
    private float mBottom;
    /**
     * Copies of the bounds and view size taken at the end of each pinch; setImageLayout shifts
     * them by later size changes to decide how to keep a zoomed picture in place.
     */
    private float mNewRight;
    private float mNewBottom;
    private float mNewWidth;
    private float mNewHeight;
    /**
     * Half of the gap between view and fitted bitmap on each axis. With a cover fit this is zero
     * or negative: a negative value is how far the centered bitmap overflows on each side.
     */
    private float mRedundantXSpace;
    private float mRedundantYSpace;
    private float oldRotation = 0;
    private int mWidth;
    private int mHeight;
    private boolean mInit;
    private boolean mInitOptimized;
    private float mDeltaX;
    private float mDeltaY;
    /**
     * Scratch buffer for Matrix.getValues, nine entries, reused so touch and layout code allocate
     * nothing for it.
     */
    protected float[] mTempArray;
    private boolean mLastIsTop = false;
    private float mFreeRatioX = 1.0f;
    private float mFreeRatioY = 1.0f;
    private int mTotalWidth = 1;
    private int mTotalHeight = 1;
    private GestureDetector mGestureDetector;
    private float mMinScale = 1;
    private int mBmWidth;
    private int mBmHeight;
    /**
     * Bitmap size at the fit scale, truncated to whole pixels; the drag code compares it, times
     * mSaveScale, with the view size.
     */
    private int mOrigWidth;
    private int mOrigHeight;
    private CollageAnimationHelper mAnimationHelper;
    /**
     * Bundle keys get the cell's order index appended, e.g. "SAVE_SCALE2"; the preference key gets
     * templateId, "_" and viewIndex.
     */
    public static final String SAVE_SCALE_KEY = "SAVE_SCALE";
    public static final String SAVE_FILTER_TYPE = "FILTER_TYPE";

    public static final String SHARE_PREF_KEY_SAVE_SCALE = "SAVE_SCALE";
    public static final String PREV_WIDTH_KEY = "PREV_WIDTH_KEY";
    public static final String PREV_HEIGHT_KEY = "PREV_HEIGHT_KEY";
    public static final String PREV_TRANSLATIONX_KEY = "PREV_TRANSLATIONX_KEY";
    public static final String PREV_TRANSLATIONY_KEY = "PREV_TRANSLATIONY_KEY";
    public static final String PREV_ROTATE_KEY = "PREV_ROTATE_KEY";
    public static final String PREV_FREERATIOX_KEY = "PREV_FREERATIOX_KEY";
    public static final String PREV_FREERATIOY_KEY = "PREV_FREERATIOY_KEY";
    public static final String PREV_LASTISTOP_KEY = "PREV_LASTISTOP_KEY";
    public static final String PREV_ORDER_KEY = "PREV_ORDER_KEY";
    public static final String PREV_SCALEX_KEY = "PREV_SCALEX_KEY";
    public static final String PREV_SCALEY_KEY = "PREV_SCALEY_KEY";
    public TextView mText;
    protected AbstractCollageActivity mActivity;
    private boolean mIsRealBmp = false;
    private boolean mIsRotation = false;
    private boolean mIsScale = false;
    private CollageGestureListener mGestureListener;
    /**
     * Reused for each face rectangle so drawing allocates no rectangles.
     */
    private RectF mFaceRect = new RectF();
    private Paint mFacePaint;
    /**
     * mPath is the cell outline in view coordinates, used both for hit testing and for clipping;
     * null means the full view rectangle.
     */
    protected int mCornerRadius = 0;
    protected Path mPath = null;
    /**
     * One-shot request, consumed by the next setImageLayout, to reset mMatrix and replay
     * mRestoreMatrixData if it holds a snapshot.
     */
    private boolean resetFlag = false;
    private Bundle mRestoreMatrixData = new Bundle();
    private ScaleGestureDetector mScaleDetector;
    protected RectF mBoundsRectF = new RectF();
    protected RectF mPathBoundsRectF = new RectF();
    protected Region mPathBoundsRegion = new Region();
    protected Region mPathRegion = new Region();
    /**
     * Scale factors handed with the snapshot to MemoryMatrix.restoreSavedInstanceState when the
     * snapshot is replayed.
     */
    private float mRestoreScaleX;
    private float mRestoreScaleY;
    /**
     * Static and public, so one flag covers every cell: while it is true, drags and pinches are
     * ignored.
     */
    public static boolean isLongClick = false;

    /**
     * Every constructor runs init, which casts the context, so each cell must be created with an
     * AbstractCollageActivity as its context.
     */
    public CollageImageView(Context context) {
        super(context);
        init(context);
    }

    public CollageImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CollageImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Wires the two gesture detectors and the animation helper to this view. MATRIX scale type is
     * required, since ImageView only applies setImageMatrix in that mode; a context that is not an
     * AbstractCollageActivity throws ClassCastException on the first line.
     */
    protected void init(Context context) {
        mActivity = (AbstractCollageActivity) context;
        setFocusable(true);
        setClickable(true);
        mGestureListener = new CollageGestureListener();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context, mGestureListener);
        mGestureListener.init(mActivity, this);
        mAnimationHelper = new CollageAnimationHelper(mActivity, this);
        mTempArray = new float[9];
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Hit test in view-local coordinates, found by taking the view's screen origin away from the
     * raw screen position of the event.
     */
    public boolean isInRegion(MotionEvent event) {
        if (mPath != null) {
            // Exact bounds of the outline, truncated to ints, limit the Region so setPath can turn
            // the path into a pixel area.
            mPath.computeBounds(mPathBoundsRectF, true);
            mPathBoundsRegion.set((int) mPathBoundsRectF.left, (int) mPathBoundsRectF.top, (int) mPathBoundsRectF.right, (int) mPathBoundsRectF.bottom);
            mPathRegion.setPath(mPath, mPathBoundsRegion);
            int[] locationOnScreen = {0, 0};
            getLocationOnScreen(locationOnScreen);
            if (mPathRegion.contains((int) event.getRawX() - locationOnScreen[0], (int) event.getRawY() - locationOnScreen[1])) {
                return true;
            }
            return false;
        } else {
            int[] locationOnScreen = {0, 0};
            getLocationOnScreen(locationOnScreen);
            int x = (int) event.getRawX() - locationOnScreen[0];
            int y = (int) event.getRawY() - locationOnScreen[1];
            // Without a path the test is the view rectangle including its edges, so x equal to
            // getWidth() still counts as inside.
            if (x < 0 || y < 0 || x > getWidth() || y > getHeight()) {
                return false;
            }
            return true;
        }
    }

    /**
     * Both detectors see every event before the switch, so by the time x and y are read, a pinch
     * may already have scaled mMatrix and set ZOOM.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        mMatrix.getValues(mTempArray);
        float x = mTempArray[Matrix.MTRANS_X];
        float y = mTempArray[Matrix.MTRANS_Y];
        PointF curr = new PointF(event.getX(), event.getY());

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on the first touch means Android sends this view none of the
                // rest of the gesture, so touches outside the cell shape fall through to what lies
                // beneath.
                if (!isInRegion(event)) {
                    return false;
                }
                mLast.set(event.getX(), event.getY());
                mStart.set(mLast);
                mTouchMode = MOVE;
                break;
            // A second finger stops dragging; the starting angle is stored so each MOVE can rotate
            // by the change in angle.
            case MotionEvent.ACTION_POINTER_DOWN:
                PopMenu.dismissPopWindow();
                mTouchMode = ZOOM;
                oldRotation = rotation(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
            // Lifting any finger ends the gesture; the finger still down does not drag again until
            // a new first touch.
            case MotionEvent.ACTION_UP:
                mTouchMode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                // Distances are measured from where the gesture started, not from the last event;
                // they choose the edge animation and decide whether the pop menu is dismissed.
                int xDiff = (int) Math.abs(curr.x - mStart.x);
                int yDiff = (int) Math.abs(curr.y - mStart.y);
                if (isLongClick) {
                    break;
                }
                // The user's own move or zoom replaces a restored matrix still pending.
                mChangeSaveScale = 0f;
                if (mTouchMode == MOVE) {
                    if (Utils.isStickGetMove(xDiff, yDiff)) {
                        PopMenu.dismissPopWindow();
                    }
                    // Once the image has been rotated, the edge bounds no longer
                    // describe it, so the drag is applied unclamped.
                    if (mIsRotation) {
                        float deltaX = curr.x - mLast.x;
                        float deltaY = curr.y - mLast.y;
                        mMatrix.postTranslate(deltaX, deltaY);
                        mLast.set(curr.x, curr.y);
                        break;
                    }
                    // Each delta is cut so the new translation stays inside the bounds. With x =
                    // -350, deltaX = -100 and mRight = 400, -450 passes -400, so deltaX becomes
                    // -(-350 + 400) = -50 and the picture stops with its right edge flush.
                    float deltaX = curr.x - mLast.x;
                    float deltaY = curr.y - mLast.y;
                    float scaleWidth = Math.round(mOrigWidth * mSaveScale);
                    float scaleHeight = Math.round(mOrigHeight * mSaveScale);
                    // If the zoomed picture is narrower than the view, horizontal motion is
                    // dropped and only the vertical bound is applied; the next branch does the
                    // same with the axes swapped.
                    if (scaleWidth < mWidth) {
                        deltaX = 0;
                        if (y + deltaY > 0)
                            deltaY = -y;
                        else if (y + deltaY < -mBottom)
                            deltaY = -(y + mBottom);
                    } else if (scaleHeight < mHeight) {
                        deltaY = 0;
                        if (x + deltaX > 0) {
                            deltaX = -x;
                        } else if (x + deltaX < -mRight) {
                            deltaX = -(x + mRight);
                        }
                    } else {
                        if (x + deltaX > 0) {
                            deltaX = -x;
                        } else if (x + deltaX < -mRight) {
                            deltaX = -(x + mRight);
                        }
                        if (y + deltaY > 0)
                            deltaY = -y;
                        else if (y + deltaY < -mBottom)
                            deltaY = -(y + mBottom);
                    }
                    // When a mostly horizontal drag of under a third of the view width meets a
                    // picture already pinned at its left (x == 0) or right (x == -mRight) edge,
                    // the animation helper is started with a code for that edge and the offset
                    // -xDiff; the else branch does the same vertically.
                    int curr_x = (int) curr.x;
                    int curr_y = (int) curr.y;
                    if (xDiff > 0 && yDiff > 0 && xDiff > yDiff) {
                        if (xDiff < getWidth() / 3 && (curr_x > 0 && curr_x < getWidth())) {
                            if (mRight != 0 && x == 0) {
                                mAnimationHelper.setTranslateAnimation(
                                        12, mRedundantXSpace, mRedundantYSpace, -xDiff, 0);
                            } else if (mRight != 0 && x == -mRight) {
                                mAnimationHelper.setTranslateAnimation(
                                        13, mRedundantXSpace, mRedundantYSpace, -xDiff, 0);
                            }
                        }
                    } else {
                        if (yDiff < getHeight() / 3 && (curr_y > 0 && curr_y < getHeight())) {
                            if (mBottom != 0 && y == 0) {
                                mAnimationHelper.setTranslateAnimation(
                                        10, mRedundantXSpace, mRedundantYSpace, 0, -yDiff);
                            } else if (mBottom != 0 && y == -mBottom) {
                                mAnimationHelper.setTranslateAnimation(
                                        11, mRedundantXSpace, mRedundantYSpace, 0, -yDiff);
                            }
                        }
                    }
                    // The clamped deltas are applied after the edge check, so the check uses the
                    // translation from before this move.
                    mMatrix.postTranslate(deltaX, deltaY);
                    mLast.set(curr.x, curr.y);
                } else if (mTouchMode == ZOOM) {
                    midPoint(mid, event);
                    float rotation = rotation(event) - oldRotation;
                    if (Math.abs(rotation) >= 1) {
                        mMatrix.postRotate(rotation, mid.x, mid.y);
                        // From here on drags and zoom-outs skip all bound clamping; revertView
                        // clears the flag and the restore paths set it.
                        mIsRotation = true;
                    }
                    oldRotation = rotation(event);
                }
                break;
        }
        // The matrix is pushed and the view redrawn on every event, even on paths that changed
        // nothing.
        setImageMatrix(mMatrix);
        invalidate();
        return super.onTouchEvent(event);
    }

    /**
     * Pinch zoom: keeps mSaveScale within its limits, updates the pan bounds and scales mMatrix
     * about the pinch focus.
     */
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mTouchMode = ZOOM;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            mAnimMatrix.reset();
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if(isLongClick) {
                return true;
            }
                mIsScale = true;
                float scaleFactor = detector.getScaleFactor();
                float oldScale = mSaveScale;
                mSaveScale *= scaleFactor;
                // When the limit is hit, the factor is redone so the matrix lands exactly on it:
                // at 1.8 with factor 1.25 the zoom would be 2.25, so it is held at 2 and the
                // factor becomes 2 / 1.8, about 1.11.
                if (mSaveScale > mMaxScale) {
                    mSaveScale = mMaxScale;
                    scaleFactor = mMaxScale / oldScale;
                } else if (mSaveScale < mMinScale) {
                    mSaveScale = mMinScale;
                    scaleFactor = mMinScale / oldScale;
                }
                float animFactor = scaleFactor;
                mAnimScale = mSaveScale;
                // Bounds follow the new zoom, here using the halved slack, so the factor 2 gives
                // the full gap.
                mRight = mWidth * mSaveScale - mWidth   - (mRedundantXSpace * 2 * mSaveScale);
                mBottom = mHeight * mSaveScale - mHeight - (mRedundantYSpace * 2 * mSaveScale);
                mMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
                mAnimMatrix.postScale(animFactor, animFactor, detector.getFocusX(), detector.getFocusY());
                mAnimScale = mSaveScale;

                mMatrix.getValues(mTempArray);
                float x = mTempArray[Matrix.MTRANS_X];
                float y = mTempArray[Matrix.MTRANS_Y];

                // Only zooming out, and only while unrotated, pulls the translation back inside
                // the new bounds, since shrinking about the focus can uncover empty view edges.
                if (scaleFactor < 1 && !mIsRotation) {
                    if (x < -mRight)
                        mMatrix.postTranslate(-(x + mRight), 0);
                    else if (x > 0)
                        mMatrix.postTranslate(-x, 0);
                    if (y < -mBottom)
                        mMatrix.postTranslate(0, -(y + mBottom));
                    else if (y > 0)
                        mMatrix.postTranslate(0, -y);
                }

                // These snapshots let setImageLayout measure how a later resize moves the bounds.
                mNewRight = mRight;
                mNewBottom = mBottom;
                mNewWidth = mWidth;
                mNewHeight = mHeight;
            return true;
        }
    }

    /**
     * All drawing goes through the shape clip; the face overlay is drawn on top only when the
     * static debug switch is on.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        drawSpecialShape(canvas);
        if (FACE_DETECTION_DEBUG) {
            drawFaceRect(canvas);
        }
    }

    /**
     * Plain ImageView drawing with no clip, for subclasses that draw their own way.
     */
    protected void superOnDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * The view's grandparent must be a ViewGroup; a missing parent gives NullPointerException and
     * another kind gives ClassCastException.
     */
    public int getParentId(View view) {
        ViewGroup vp = (ViewGroup) view.getParent().getParent();
        return vp.getId();
    }

    /**
     * Stores the bitmap size and then reruns onSizeChanged at the current size, so the fit scale,
     * bounds and matrix follow the new bitmap. super.setImageDrawable skips this class's type
     * check.
     */
    @Override
    public void setImageBitmap(Bitmap map) {
        if (map != null) {
            super.setImageDrawable(new FaceDetectedBitmapDrawable(getResources(), map));
            mBmWidth = map.getWidth();
            mBmHeight = map.getHeight();
            onSizeChanged(mWidth, mHeight, mWidth, mHeight);
        } else {
            super.setImageDrawable(null);
            mBmWidth = 0;
            mBmHeight = 0;
        }
    }

    /**
     * Like setImageBitmap, but the new drawable is built from the old one and the resetfilter
     * flag, and the layout is always redone.
     */
    public void setImageBitmapWithOldFaceInfo(Bitmap map, FaceDetectedBitmapDrawable old, boolean resetfilter) {
        if (map != null) {
            super.setImageDrawable(new FaceDetectedBitmapDrawable(getResources(), map, old, resetfilter, true));
            mBmWidth = map.getWidth();
            mBmHeight = map.getHeight();
            onSizeChanged(mWidth, mHeight, mWidth, mHeight);
        } else {
            super.setImageDrawable(null);
            mBmWidth = 0;
            mBmHeight = 0;
        }
    }

    /**
     * Keeps the current matrix, so the new bitmap is drawn with the transform of the old one.
     */
    public void setImageBitmapWithOldFaceInfoNoSizeChange(Bitmap map, FaceDetectedBitmapDrawable old) {
        setImageBitmapWithOldFaceInfoNoSizeChange(map, old, false);
    }


    /**
     * Layout is redone only when matrixNeedReset is true; otherwise mMatrix and the bounds stay as
     * they were, sized for the previous bitmap.
     */
    public void setImageBitmapWithOldFaceInfoNoSizeChange(Bitmap map, FaceDetectedBitmapDrawable old, boolean matrixNeedReset) {
        if (map != null) {
            super.setImageDrawable(new FaceDetectedBitmapDrawable(getResources(), map, old, false, false));
            mBmWidth = map.getWidth();
            mBmHeight = map.getHeight();
            if (matrixNeedReset) {
                onSizeChanged(mWidth, mHeight, mWidth, mHeight);
            }
        } else {
            super.setImageDrawable(null);
            mBmWidth = 0;
            mBmHeight = 0;
        }
    }


    @Override
    public void setImageResource(int resId) {
        // Only clearing is allowed: any positive id throws, and zero or a negative id clears the
        // image.
        if (resId > 0)
            throw new UnsupportedOperationException();
        else
            super.setImageResource(0);
    }

    @Override
    public void setImageURI(Uri uri) {
        // A null URI clears the image; any other URI throws.
        if (uri != null)
            throw new UnsupportedOperationException();
        else
            super.setImageURI(null);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // null and FaceDetectedBitmapDrawable pass through; any other drawable throws.
        if (drawable != null && !(drawable instanceof FaceDetectedBitmapDrawable))
            throw new UnsupportedOperationException();
        else
            super.setImageDrawable(drawable);
    }

    @Override
    public FaceDetectedBitmapDrawable getDrawable() {
        // The setters store only FaceDetectedBitmapDrawable or null, so this cast matches what the
        // view holds.
        return (FaceDetectedBitmapDrawable) super.getDrawable();
    }

    /**
     * No check against mMinScale: a value below it makes onScale clamp to the maximum first.
     */
    public void setMaxZoom(float x) {
        mMaxScale = x;
    }

    /**
     * Arms two one-shot steps in the next setImageLayout with a real bitmap and a non-zero size:
     * placement by the slack (mInit) and face centering (mInitOptimized).
     */
    public void isInitial(boolean key) {
        mInit = key;
        mInitOptimized = mInit;
    }

    public AbstractCollageActivity getActivity() {
        return mActivity;
    }

    public void resetMatrixValue() {
        revertView(this);
        invalidate();
    }

    public float getScaleValue() {
        return mScale;
    }

    public float getSaveScaleValue() {
        return mSaveScale;
    }

    public void setSaveScaleValue(float saveScaleValue) {
        mSaveScale = saveScaleValue;
    }

    public float getDeltaY() {
        return mDeltaY;
    }

    public void setDeltaY(float deltaY) {
        mDeltaY = deltaY;
    }

    public float getDeltaX() {
        return mDeltaX;
    }

    public void setDeltaX(float deltaX) {
        mDeltaX = deltaX;
    }

    public void resetMatrix(boolean key) {
        resetFlag = key;
    }

    /**
     * Snapshots the current state under order 0 and arms resetFlag. The next layout pass replays
     * the snapshot into mChangeMatrix with the given factors, and mChangeSaveScale makes it keep
     * the present zoom.
     */
    public void setRestoreMatrixFlag(float baseScaleX, float baseScaleY) {
        resetMatrix(true);
        mRestoreMatrixData.clear();
        onSaveInstanceState(mRestoreMatrixData, 0);
        mChangeSaveScale = mSaveScale;
        mRestoreScaleX = baseScaleX;
        mRestoreScaleY = baseScaleY;
        invalidate();
    }

    /**
     * The call is also made by hand with the current size after a bitmap swap, so w equals oldw
     * and setImageLayout sees no size change.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mBoundsRectF.set(0, 0, w, h);
        mWidth = w;
        mHeight = h;
        // Without a stored bitmap size the drawable's intrinsic size is used, and mIsRealBmp false
        // then blocks the initial placement step.
        if (mBmWidth == 0 && mBmHeight == 0) {
            if (DEBUG)
                Log.d(TAG, "onSizeChanged @ mBmWidth = 0 && mBmHeight = 0");
            Drawable d = getDrawable();
            if (d != null) {
                mBmWidth = d.getIntrinsicWidth();
                mBmHeight = d.getIntrinsicHeight();
            }
            if (DEBUG)
                Log.d(TAG, "onSizeChanged @ bmp: " + mBmWidth + ", " + mBmHeight);
            mIsRealBmp = false;
        } else {
            mIsRealBmp = true;
        }
        if (DEBUG)
            Log.d(TAG, "onSizeChanged @ bmp: " + mBmWidth + ", " + mBmHeight);
        float scale = 0f;
        // Cross-multiplying picks the cover fit without a division: the axis where the bitmap is
        // relatively shorter fills the view. Bitmap 800x400 in a 400x400 view: 320000 > 160000, so
        // scale = 400 / 400 = 1, giving 800x400.
        if ((mBmWidth * mHeight) > (mWidth * mBmHeight)) {
            scale = (float) mHeight / (float) mBmHeight;
        } else {
            scale = (float) mWidth / (float) mBmWidth;
        }
        Object image_type = getTag();
        // A MAP cell ignores the fit and uses mMinScale; the tag must be an Integer, or the cast
        // throws.
        if ((image_type != null) && (ICollageImageView.MAP == ((Integer) image_type).intValue())) {
            scale = mMinScale;
        }
        mOrigWidth = (int) (mBmWidth * scale);
        mOrigHeight = (int) (mBmHeight * scale);
        // Bounds are worked out from the full gap before it is halved. In the 800x400 example the
        // gap is -400, so at zoom 1 mRight = 400 - 400 + 400 = 400, and the halved -200 is the
        // centering offset.
        mRedundantYSpace = (float) mHeight - mOrigHeight;
        mRedundantXSpace = (float) mWidth - mOrigWidth;
        mRight = mWidth * mSaveScale - mWidth - (mRedundantXSpace * mSaveScale);
        mBottom = mHeight * mSaveScale - mHeight - (mRedundantYSpace * mSaveScale);
        mRedundantYSpace = mRedundantYSpace / (float) 2;
        mRedundantXSpace = mRedundantXSpace / (float) 2;
        mScale = scale;
        setImageLayout(scale, w, h, oldw, oldh);
    }

    /**
     * Rebuilds mMatrix for the current size while keeping the user's zoom and pan where possible,
     * then applies, in this order, the one-shot placement, any pending restored matrix and the
     * one-shot face centering.
     */
    private void setImageLayout(float scale, int w, int h, int oldw, int oldh) {
        // A reset leaves mMatrix as identity, so the steps that follow read a translation of 0 and
        // a scale of 1.
        if (resetFlag) {
            mMatrix.reset();
            resetFlag = false;
            if (!mRestoreMatrixData.isEmpty()) {
                // The snapshot is replayed over the plain fit scale and then, unless rotated, its
                // translation is clamped into the current bounds so the restored picture leaves no
                // empty edge.
                mChangeMatrix.reset();
                mChangeMatrix.setScale(mScale, mScale);
                MemoryMatrix.restoreSavedInstanceState(mChangeMatrix, mRestoreMatrixData, 0, false, mRestoreScaleX, mRestoreScaleY);
                mRestoreMatrixData.clear();
                if (!mIsRotation) {
                    mChangeMatrix.getValues(mTempArray);
                    float x = mTempArray[Matrix.MTRANS_X];
                    float y = mTempArray[Matrix.MTRANS_Y];
                    float deltaX = 0;
                    float deltaY = 0;
                    if (x > 0) {
                        deltaX = -x;
                    } else if (x < -mRight) {
                        deltaX = -(x + mRight);
                    }
                    if (y > 0) {
                        deltaY = -y;
                    } else if (y < -mBottom) {
                        deltaY = -(y + mBottom);
                    }
                    if (deltaX != 0 || deltaY != 0) {
                        mChangeMatrix.postTranslate(deltaX, deltaY);
                    }
                }
            }
        }
        mMatrix.getValues(mTempArray);
        float x = mTempArray[Matrix.MTRANS_X];
        float y = mTempArray[Matrix.MTRANS_Y];
        float origScaleX = mTempArray[Matrix.MSCALE_X];

        // Zoomed case: the scale stays, each old offset is put back, and the size change is taken
        // from the saved bounds; a view 50 px wider leaves 50 px less to scroll, so mNewRight
        // drops by 50.
        if (mSaveScale > mMinScale) {
            mMatrix.setScale(origScaleX, origScaleX);
            int dx = w - oldw;
            int dy = h - oldh;
            mNewRight -= dx;
            mNewBottom -= dy;
            float deltaScale = scale / origScaleX;
            // An old left shift is kept; if the view grew and the shift now passes the smaller
            // bound, dx is added back to pull the picture right by the growth.
            if (x < 0) {
                mMatrix.postTranslate(x, 0);
                if (w > mNewWidth && x < -mNewRight) {
                    mMatrix.postTranslate(dx, 0);
                }
                mNewRightFlag = false;
            } else if (mNewRight < 0) {
                mSaveScale = mMinScale;
                mMatrix.postScale(deltaScale, deltaScale);
                mNewRightFlag = true;
            } else if (mNewRightFlag == true && mNewRight > 0) {
                mSaveScale = mMinScale;
                mMatrix.postScale(deltaScale, deltaScale);
                needRecoverRight = true;
            } else {
                mRight = mNewRight;
                mBottom = mNewBottom;
            }
            if (y < 0) {
                mMatrix.postTranslate(0, y);
                if (h > mNewHeight && y < -mNewBottom) {
                    mMatrix.postTranslate(0, dy);
                }
                mNewBottomFlag = false;
            } else if (mNewBottom < 0) {
                mSaveScale = mMinScale;
                mMatrix.postScale(deltaScale, deltaScale);
                mNewBottomFlag = true;
            } else if (mNewBottomFlag == true && mNewBottom > 0) {
                mSaveScale = mMinScale;
                mMatrix.postScale(deltaScale, deltaScale);
                needRecoverBottom = true;
            } else {
                mRight = mNewRight;
                mBottom = mNewBottom;
            }
        } else {
            // Unzoomed case: the matrix is rebuilt at the fit scale with bounds equal to the full
            // overflow, and any earlier negative offset is put back and then shifted by the size
            // change, according to which axis changed and the recover flags set by the zoomed
            // case.
            mMatrix.reset();
            mMatrix.setScale(scale, scale);
            mRight = (-1) * (mRedundantXSpace * 2);
            mBottom = (-1) * (mRedundantYSpace * 2);
            int dx = w - oldw;
            int dy = h - oldh;
            if (x < 0) {
                mMatrix.postTranslate(x, 0);
                if (dx != 0 && dy == 0) {
                    if (!needRecoverBottom) {
                        if (x < -mRight) {
                            mMatrix.postTranslate(dx, 0);
                        }
                    } else {
                        mMatrix.postTranslate(-dx, 0);
                    }
                } else if (dx == 0 && dy > 0) {
                    if (needRecoverBottom) {
                        mMatrix.postTranslate(-dy, 0);
                    }
                } else if (dx == 0 && dy < 0) {
                    if (!needRecoverBottom) {
                        mMatrix.postTranslate(-dy + 5, 0);
                    } else {
                        mMatrix.postTranslate(-dy, 0);
                    }
                }
            } else {
                needRecoverBottom = false;
            }
            if (y < 0) {
                mMatrix.postTranslate(0, y);
                if (dx == 0 && dy != 0) {
                    if (!needRecoverRight) {
                        if (y < -mBottom) {
                            mMatrix.postTranslate(0, dy);
                        }
                    } else {
                        mMatrix.postTranslate(0, -dy);
                    }
                } else if (dx > 0 && dy == 0) {
                    if (needRecoverRight) {
                        mMatrix.postTranslate(0, -dx);
                    }
                } else if (dx < 0 && dy == 0) {
                    if (!needRecoverRight) {
                        mMatrix.postTranslate(0, -dx);
                    } else {
                        mMatrix.postTranslate(0, -dx);
                    }
                }
            } else {
                needRecoverRight = false;
            }
        }
        // A zero-size pass skips the one-shot steps, so they stay armed until the view has a real
        // size.
        if ((w != 0 && h != 0)) {
            if (mInit && mIsRealBmp && (mOrigWidth > 0 && mOrigHeight > 0)) {
                mMatrix.getValues(mTempArray);
                // Only an untranslated matrix is moved by the slack, which centers an overflowing
                // picture; any positive offset left over is then removed through preTranslate,
                // which works before the scale.
                if (mTempArray[Matrix.MTRANS_X] == 0 && mTempArray[Matrix.MTRANS_Y] == 0) {
                    mMatrix.postTranslate(mRedundantXSpace, mRedundantYSpace);
                }
                mMatrix.getValues(mTempArray);
                float x2 = mTempArray[Matrix.MTRANS_X];
                float y2 = mTempArray[Matrix.MTRANS_Y];

                if (x2 > 0) {
                    mMatrix.preTranslate(-x2, 0);
                }
                if (y2 > 0) {
                    mMatrix.preTranslate(0, -y2);
                }
                mInit = false;
            }
            // Once mChangeSaveScale is set, every later layout pass recomputes the bounds from the
            // stored zoom and copies mChangeMatrix over mMatrix, until the user moves the picture.
            if (mChangeSaveScale != 0f) {
                mSaveScale = mChangeSaveScale;
                mRight = mWidth * mSaveScale - mWidth - (2 * mRedundantXSpace * mSaveScale);
                mBottom = mHeight * mSaveScale - mHeight - (2 * mRedundantYSpace * mSaveScale);
                mMatrix.set(mChangeMatrix);
            }
            float[] values = new float[9];
            mMatrix.getValues(values);
            // Face centering runs once and after the restored matrix, so it also shifts a restored
            // transform.
            if (mInitOptimized && (mOrigWidth > 0 && mOrigHeight > 0)) {
                mInitOptimized = false;
                FaceDetectedBitmapDrawable d = getDrawable();
                if (d != null) {
                    adjustMatrixWithFacePoint(mMatrix, d);
                }
            }
        }
        // Leaves mTempArray holding the final values for any reader that comes after.
        mMatrix.getValues(mTempArray);
        setImageMatrix(mMatrix);
    }


    /**
     * Moves the picture so the face midpoint, in bitmap coordinates, heads toward the view center,
     * but only on axes where the picture overflows and never by more than half the overflow, so no
     * empty edge shows. In a 400 px view with slack -200, a face mapped to x = 500 wants 200 - 500
     * = -300, which is capped to -200.
     */
    private void adjustMatrixWithFacePoint(Matrix matrix, FaceDetectedBitmapDrawable d) {
        if (null != d) {
            float mid_x = d.mFaceMidX;
            float mid_y = d.mFaceMidY;
            // Zero or negative midpoints mean no face was recorded, and the matrix is left alone.
            if (mid_x > 0 && mid_y > 0) {
                float[] disp = {0, 0};
                float[] mid_pt = {mid_x, mid_y};
                matrix.mapPoints(mid_pt);
                // left/right
                if (mRedundantXSpace < 0) {
                    disp[0] = getWidth() / 2 - mid_pt[0];
                }
                if (mRedundantYSpace < 0) {
                    disp[1] = getHeight() / 2 - mid_pt[1];
                }
                float tmp_x = Math.abs(mRedundantXSpace);
                if (Math.abs(disp[0]) > tmp_x) {
                    if (disp[0] > 0) {
                        disp[0] = tmp_x;
                    } else {
                        disp[0] = -tmp_x;
                    }
                }
                float tmp_y = Math.abs(mRedundantYSpace);
                if (Math.abs(disp[1]) > tmp_y) {
                    if (disp[1] > 0) {
                        disp[1] = tmp_y;
                    } else {
                        disp[1] = -tmp_y;
                    }
                }
                matrix.postTranslate(disp[0], disp[1]);
            }
        }
    }

    /**
     * Fields are written on imageContainer, while the drawable, mMinScale and face data are read
     * from this view. The result is the centered fit at minimum zoom.
     */
    public void revertView(CollageImageView imageContainer) {
        mIsRotation = false;
        mIsScale = false;
        if (imageContainer.mBmWidth == 0 && imageContainer.mBmHeight == 0) {
            Drawable d = getDrawable();
            if (d != null) {
                imageContainer.mBmWidth = d.getIntrinsicWidth();
                imageContainer.mBmHeight = d.getIntrinsicHeight();
            }
        }
        // Same cover-fit choice as onSizeChanged, but the fitted size is taken from the view minus
        // twice the slack rather than from the bitmap times the scale.
        float origScale;
        if ((imageContainer.mBmWidth * imageContainer.mHeight) > (imageContainer.mWidth * imageContainer.mBmHeight)) {
            origScale = (float) imageContainer.mHeight / (float) imageContainer.mBmHeight;
        } else {
            origScale = (float) imageContainer.mWidth / (float) imageContainer.mBmWidth;
        }
        imageContainer.mRedundantYSpace = (float) imageContainer.mHeight - (origScale * imageContainer.mBmHeight);
        imageContainer.mRedundantXSpace = (float) imageContainer.mWidth - (origScale * imageContainer.mBmWidth);
        imageContainer.mRedundantYSpace /= 2;
        imageContainer.mRedundantXSpace /= 2;
        imageContainer.mOrigWidth = (int) (imageContainer.mWidth - 2 * imageContainer.mRedundantXSpace);
        imageContainer.mOrigHeight = (int) (imageContainer.mHeight - 2 * imageContainer.mRedundantYSpace);
        imageContainer.mSaveScale = mMinScale;
        imageContainer.mAnimScale = mMinScale;
        imageContainer.mRight = imageContainer.mRedundantXSpace * -2;
        imageContainer.mBottom = imageContainer.mRedundantYSpace * -2;
        // Scale then translate by the slack gives the centered fit at zoom mMinScale, before the
        // face shift; the result is copied into imageContainer's mMatrix.
        MemoryMatrix matrix = new MemoryMatrix();
        matrix.reset();
        matrix.setScale(origScale, origScale);
        matrix.postTranslate(imageContainer.mRedundantXSpace, imageContainer.mRedundantYSpace);
        adjustMatrixWithFacePoint(matrix, getDrawable());
        imageContainer.mMatrix.reset();
        imageContainer.mMatrix.set(matrix);
        imageContainer.setImageMatrix(matrix);
    }

    /**
     * The radius feeds the CornerPathEffect in drawSpecialShape, so a change shows on the redraw
     * asked for here.
     */
    public synchronized void setCornerRadius(int cornerRadius) {
        mCornerRadius = cornerRadius;
        invalidate();
    }

    /**
     * Values for the view tag; onSizeChanged checks for MAP.
     */
    public interface ICollageImageView {
        public static final int IMG = 1;
        public static final int TXT = 2;
        public static final int MAP = 3;

        public int getParentId(View imageview);
    }

    /**
     * No redraw or hit-test refresh happens here; the new outline is used by the next draw and the
     * next isInRegion call.
     */
    public void setPath(Path path) {
        mPath = path;
    }

    /**
     * The point is left as it was with fewer than two pointers or if a pointer lookup throws.
     */
    private void midPoint(PointF point, MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            try {
                float x = event.getX(0) + event.getX(1);
                float y = event.getY(0) + event.getY(1);
                point.set(x / 2, y / 2);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Angle in degrees, from -180 to 180, of the line from pointer 1 to pointer 0; pointer 0 at
     * (100, 100) and pointer 1 at (0, 0) give atan2(100, 100) = 45. Fewer than two pointers gives
     * 0.
     */
    private float rotation(MotionEvent event) {
        float degrees = 0;
        if (event.getPointerCount() >= 2) {
            try {
                double delta_x = (event.getX(0) - event.getX(1));
                double delta_y = (event.getY(0) - event.getY(1));
                double radians = Math.atan2(delta_y, delta_x);
                degrees = (float) Math.toDegrees(radians);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return degrees;
    }

    /**
     * Each saved face array holds left, top, right, bottom in bitmap pixels, mapped through
     * mMatrix so the outline follows pan and zoom; the paint is made once and kept.
     */
    protected void drawFaceRect(Canvas canvas) {
        if (FaceDetectedBitmapDrawable.sFaceDetect) {
            if (mFacePaint == null) {
                mFacePaint = new Paint();
                mFacePaint.setColor(Color.GREEN);
                mFacePaint.setStyle(Paint.Style.STROKE);
                mFacePaint.setStrokeWidth(5.0f);
            }

            FaceDetectedBitmapDrawable d = getDrawable();
            if (d != null) {
                ArrayList<float[]> facesRect = d.mFaceRect_Debug;
                if (facesRect != null) {
                    for (int i = 0; i < facesRect.size(); i++) {
                        float[] faceInfo = facesRect.get(i);
                        mFaceRect.set(faceInfo[0], faceInfo[1], faceInfo[2], faceInfo[3]);
                        mMatrix.mapRect(mFaceRect);
                        canvas.drawRect(mFaceRect, mFacePaint);
                    }
                }
            }
        }
    }

    /**
     * Draws the cell shape opaque white into an offscreen layer, then lets ImageView draw the
     * bitmap with SRC_IN so only pixels over the shape remain. The paint belongs to the drawable,
     * so its path effect and transfer mode are put back before anything else draws with it.
     */
    protected void drawSpecialShape(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Paint paint = ((BitmapDrawable) drawable).getPaint();
            int id = canvas.saveLayer(mBoundsRectF, null, Canvas.ALL_SAVE_FLAG);
            // Clears the new layer to transparent so pixels outside the shape stay empty after
            // SRC_IN.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setAntiAlias(true);
            paint.setColor(0xFFFFFFFF);
            PathEffect effect = paint.getPathEffect();
            paint.setPathEffect(new CornerPathEffect(mCornerRadius));
            if (mPath != null) {
                canvas.drawPath(mPath, paint);
            } else {
                Path path = new Path();
                path.moveTo(mBoundsRectF.left, mBoundsRectF.top);
                path.lineTo(mBoundsRectF.right, mBoundsRectF.top);
                path.lineTo(mBoundsRectF.right, mBoundsRectF.bottom);
                path.lineTo(mBoundsRectF.left, mBoundsRectF.bottom);
                path.close();
                canvas.drawPath(path, paint);
            }
            paint.setPathEffect(effect);
            Xfermode xf = paint.getXfermode();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            super.onDraw(canvas);
            paint.setXfermode(xf);
            canvas.restoreToCount(id);
        } else {
            // With no bitmap drawable there is nothing to clip, so normal drawing runs.
            super.onDraw(canvas);
        }
    }

    /**
     * Zoom goes under a key such as "SAVE_SCALE3_1" for template 3, view 1, next to the matrix
     * that MemoryMatrix writes; apply() stores the zoom without blocking.
     */
    public void saveForReEdit(SharedPreferences sDre, int templateId, int viewIndex) {
        SharedPreferences.Editor editor = sDre.edit();
        editor.putFloat(SHARE_PREF_KEY_SAVE_SCALE + templateId + "_" + viewIndex, mSaveScale);
        mMatrix.saveForReEdit(sDre, templateId, viewIndex);
        editor.apply();
    }

    /**
     * Loads the saved matrix and zoom into the pending fields and runs a layout pass at the
     * current size; a missing zoom reads as 1, which is still non-zero, so the saved matrix is
     * shown.
     */
    public void reEdit(SharedPreferences sDre, int templateId, int viewIndex) {
        resetMatrix(true);
        setScaleType(ScaleType.MATRIX);
        setVisibility(VISIBLE);
        MemoryMatrix.reEdit(mChangeMatrix, sDre, templateId, viewIndex, true);
        mChangeSaveScale = sDre.getFloat(SHARE_PREF_KEY_SAVE_SCALE + templateId + "_" + viewIndex, 1.0f);
        // Any zoom other than 1 marks the picture as rotated, so pan clamping stays off for the
        // restored transform.
        if (mChangeSaveScale != 1.0f) {
            mIsRotation = true;
        }
        int w = getWidth();
        int h = getHeight();
        setImageLayout(mScale, w, h, w, h);
        invalidate();
    }

    /**
     * Every key gets the order index appended, so several cells can share one bundle; the filter
     * is saved only when a drawable is shown.
     */
    public void onSaveInstanceState(Bundle out, int iOrder) {
        mMatrix.onSaveInstanceState(out, iOrder);
        out.putFloat(SAVE_SCALE_KEY + iOrder, mSaveScale);
        out.putInt(PREV_WIDTH_KEY + iOrder, getWidth());
        out.putInt(PREV_HEIGHT_KEY + iOrder, getHeight());
        out.putFloat(PREV_TRANSLATIONX_KEY + iOrder, getTranslationX());
        out.putFloat(PREV_TRANSLATIONY_KEY + iOrder, getTranslationY());
        out.putFloat(PREV_ROTATE_KEY + iOrder, getRotation());
        out.putFloat(PREV_FREERATIOX_KEY + iOrder, getRotationX());
        out.putFloat(PREV_FREERATIOY_KEY + iOrder, getRotationY());
        out.putBoolean(PREV_LASTISTOP_KEY + iOrder, getLastIsTop());
        out.putFloat(PREV_SCALEX_KEY + iOrder, getScaleX());
        out.putFloat(PREV_SCALEY_KEY + iOrder, getScaleY());
        FaceDetectedBitmapDrawable d = getDrawable();
        if (null != d) {
            // The filter is stored as an enum ordinal, so the saved number depends on FILTERTYPE
            // keeping its order.
            out.putInt(SAVE_FILTER_TYPE + iOrder, d.getRecentFilteType().ordinal());
        }
    }

    public void onSaveFilterType(Bundle out, int iOrder) {
        FaceDetectedBitmapDrawable d = getDrawable();
        if (null != d) {
            out.putInt(SAVE_FILTER_TYPE + iOrder, d.getRecentFilteType().ordinal());
        }
    }

    /**
     * A template id that is a multiple of 100 restores view-level translation, rotation and scale;
     * any other id, including the default 1, restores the bitmap matrix. E.g. 205 leaves 5 and
     * takes the matrix path, and 300 takes the view path.
     */
    public void restoreSavedInstanceState(Bundle bundle, int iOrder) {
        int type = bundle.getInt("template_id", 1);
        if ((type % 100) != 0) {
            resetMatrix(true);
            setScaleType(ScaleType.MATRIX);
            setVisibility(VISIBLE);
            mChangeMatrix.reset();
            mChangeMatrix.setScale(mScale, mScale);
            int w = getWidth();
            int h = getHeight();
            // The factors are current over saved size, e.g. 600 / 400 = 1.5 when the cell grew; a
            // missing saved size uses the current one, giving 1.
            MemoryMatrix.restoreSavedInstanceState(mChangeMatrix, bundle, iOrder, false,
                    w / (float) bundle.getInt(PREV_WIDTH_KEY + iOrder, w),
                    h / (float) bundle.getInt(PREV_HEIGHT_KEY + iOrder, h));
            mChangeSaveScale = bundle.getFloat(SAVE_SCALE_KEY + iOrder, mSaveScale);
            if (mChangeSaveScale != 1.0f) {
                mIsRotation = true;
            }
            setImageLayout(mScale, w, h, w, h);
        } else {
            setTranslationX(bundle.getFloat(PREV_TRANSLATIONX_KEY + iOrder));
            setTranslationY(bundle.getFloat(PREV_TRANSLATIONY_KEY + iOrder));
            // mWidth and mHeight are overwritten from the bundle, defaulting to 0, with no layout
            // pass after.
            mWidth = bundle.getInt(PREV_WIDTH_KEY + iOrder, 0);
            mHeight = bundle.getInt(PREV_HEIGHT_KEY + iOrder, 0);
            setRotation(bundle.getFloat(PREV_ROTATE_KEY + iOrder, getRotation()));
            setRotationX(bundle.getFloat(PREV_FREERATIOX_KEY + iOrder, getRotationX()));
            setRotationY(bundle.getFloat(PREV_FREERATIOY_KEY + iOrder, getRotationY()));
            setLastIsTop(bundle.getBoolean(PREV_LASTISTOP_KEY + iOrder, getLastIsTop()));
            setScaleX(bundle.getFloat(PREV_SCALEX_KEY + iOrder));
            setScaleY(bundle.getFloat(PREV_SCALEY_KEY + iOrder));
        }
        FaceDetectedBitmapDrawable d = getDrawable();
        if (null != d) {
            // The saved ordinal indexes FILTERTYPE directly, so it must lie within the enum or the
            // lookup throws; a missing key means DEFAULT.
            d.setRecentFilteType(PopMenuFilter.FILTERTYPE.values()[bundle.getInt(SAVE_FILTER_TYPE + iOrder, PopMenuFilter.FILTERTYPE.DEFAULT.ordinal())]);
            appliFilterInDrawable();
        }
        invalidate();
    }

    public void restoreFilterType(Bundle bundle, int iOrder) {
        FaceDetectedBitmapDrawable d = getDrawable();
        if (null != d) {
            d.setRecentFilteType(PopMenuFilter.FILTERTYPE.values()[bundle.getInt(SAVE_FILTER_TYPE + iOrder, PopMenuFilter.FILTERTYPE.DEFAULT.ordinal())]);
            appliFilterInDrawable();
        }
        invalidate();
    }

    /**
     * For any filter but DEFAULT, reads every pixel of the origin bitmap into an int array, four
     * bytes per pixel (a 4000x3000 bitmap needs 48 MB), and shows the filtered result, keeping the
     * old drawable's info and the current matrix.
     */
    public void appliFilterInDrawable() {
        FaceDetectedBitmapDrawable originDrawble = getDrawable();
        if (null != originDrawble) {

            if (!originDrawble.getRecentFilteType().name().equals(PopMenuFilter.FILTERTYPE.DEFAULT.name())) {
                int originW = originDrawble.getOriginBitmap().getWidth();
                int originH = originDrawble.getOriginBitmap().getHeight();
                int[] originPixels = new int[originW * originH];
                originDrawble.getOriginBitmap().getPixels(originPixels, 0, originW, 0, 0, originW, originH);
                setImageBitmapWithOldFaceInfoNoSizeChange(PopMenuFilter.getInstance().applyFilter(getResources(), originDrawble.getRecentFilteType(), originPixels, originW, originH), originDrawble);
            }
        }
    }

    public boolean getLastIsTop() {
        return mLastIsTop;
    }

    public void setLastIsTop(boolean key) {
        mLastIsTop = key;
    }

    public float getFreeRatioX() {
        return mFreeRatioX;
    }

    public void setFreeRatioX(float ratioX) {
        mFreeRatioX = ratioX;
    }

    public float getFreeRatioY() {
        return mFreeRatioY;
    }

    public void setFreeRatioY(float ratioY) {
        mFreeRatioY = ratioY;
    }

    /**
     * The size setters take ints, while these getters return float.
     */
    public float getTotalWidth() {
        return mTotalWidth;
    }

    public void setTotalWidth(int width) {
        mTotalWidth = width;
    }

    public float getTotalHeight() {
        return mTotalHeight;
    }

    public void setTotalHeight(int height) {
        mTotalHeight = height;
    }

    private boolean mFlipFlag = false;
    private boolean mLockTag = false;
    private int mCurrentW;
    private int mCurrentH;

    /**
     * Whether the shown bitmap is the mirror image of the photo.
     */
    public boolean getFlipFlag() {
        return mFlipFlag;
    }

    public void setFlipFlag(boolean flip) {
        mFlipFlag = flip;
    }

    /**
     * A locked cell keeps its picture where it is: drags, zooms and swaps leave it alone.
     */
    public boolean getLockTag() {
        return mLockTag;
    }

    public void setLockTag(boolean lock) {
        mLockTag = lock;
    }

    /**
     * The cell size before a divider drag started resizing it.
     */
    public void setCurrentW(int width) {
        mCurrentW = width;
    }

    public void setCurrentH(int height) {
        mCurrentH = height;
    }

    /**
     * True only when the image id is a String ending in ".gif" in any letter case, e.g.
     * "IMG_1.GIF".
     */
    public boolean isGif() {
        FaceDetectedBitmapDrawable d = getDrawable();
        return d != null && d.getImageId() instanceof String && ((String) d.getImageId()).toLowerCase().endsWith(".gif");
    }

    /**
     * With keepInfo the new bitmap keeps the face data, filter and place of the one shown.
     */
    public void setImageBitmap(Bitmap map, boolean keepInfo) {
        // The kept path passes the current drawable as the old one and false for the reset, so the
        // matrix stays.
        if (keepInfo) {
            setImageBitmapWithOldFaceInfoNoSizeChange(map, getDrawable(), false);
        } else {
            setImageBitmap(map);
        }
    }

    /**
     * Swaps the bitmap as the three-argument form does, then applies the stored filter unless
     * filterLater.
     */
    public void setImageBitmapWithOldFaceInfoNoSizeChange(Bitmap map, FaceDetectedBitmapDrawable old,
                                                          boolean matrixNeedReset, boolean filterLater) {
        setImageBitmapWithOldFaceInfoNoSizeChange(map, old, matrixNeedReset);
        appliFilterInDrawable(filterLater);
    }

    /**
     * filterLater: a draft's filter pass applies the filter afterwards, so nothing is done now.
     */
    public void appliFilterInDrawable(boolean filterLater) {
        if (!filterLater) {
            appliFilterInDrawable();
        }
    }

    /**
     * fromFilterPass true forces the filter now; only filterLater true with fromFilterPass false
     * skips it.
     */
    public void appliFilterInDrawable(boolean filterLater, boolean fromFilterPass) {
        appliFilterInDrawable(filterLater && !fromFilterPass);
    }

    /**
     * Same effect as resetMatrixValue.
     */
    public void revertView() {
        revertView(this);
        invalidate();
    }

    /**
     * Returns the live field, not a copy, so a caller's edits become this view's state.
     */
    public Matrix retrieveCurrentMatrix() {
        return mMatrix;
    }

    /**
     * Shows the picture with the matrix it had before the cells were rebuilt.
     */
    public void recoverImageMatrix(MemoryMatrix matrix) {
        // Only the matrix is replaced; mSaveScale and the pan bounds stay, so later drags and
        // pinches are limited by the old values.
        mMatrix.set(matrix);
        setImageMatrix(mMatrix);
        invalidate();
    }

    /**
     * The draft side of onSaveInstanceState, with the flip and lock flags; read back through
     * restoreSavedInstanceState.
     */
    public void saveDraft(SaveDraft saveDraft, int iOrder) {
        // Builds the same bundle as onSaveInstanceState and copies each Integer, Float, Boolean
        // and float[] entry into the draft; entries of other types are not copied.
        Bundle out = new Bundle();
        onSaveInstanceState(out, iOrder);
        for (String key : out.keySet()) {
            Object value = out.get(key);
            if (value instanceof Integer) {
                saveDraft.saveDraft(key, (Integer) value);
            } else if (value instanceof Float) {
                saveDraft.saveDraft(key, (Float) value);
            } else if (value instanceof Boolean) {
                saveDraft.saveDraft(key, (Boolean) value);
            } else if (value instanceof float[]) {
                saveDraft.saveDraft(key, (float[]) value);
            }
        }
        // Flip and lock keys follow the same pattern, e.g. "FLIP2" and "LOCK2" for order 2.
        saveDraft.saveDraft("FLIP" + iOrder, mFlipFlag);
        saveDraft.saveDraft("LOCK" + iOrder, mLockTag);
    }

    /**
     * As restoreSavedInstanceState(bundle, iOrder), then the flip and lock flags when asked.
     */
    public void restoreSavedInstanceState(Bundle bundle, int iOrder, boolean withFlip, boolean withLock) {
        restoreSavedInstanceState(bundle, iOrder);
        // The flags are read after the main restore, and a missing key keeps the current value.
        if (withFlip) {
            mFlipFlag = bundle.getBoolean("FLIP" + iOrder, mFlipFlag);
        }
        if (withLock) {
            mLockTag = bundle.getBoolean("LOCK" + iOrder, mLockTag);
        }
    }
}
