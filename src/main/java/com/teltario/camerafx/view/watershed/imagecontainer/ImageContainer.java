/*
 * Shows a photo fitted to the view and lets the user paint or erase strokes on it, stored in photo
 * coordinates so they follow the fit. Lifting the finger turns the strokes into watershed markers
 * on a copy at most 400 pixels long. The watershed then runs, and the region grown from the
 * strokes is kept as a mask with its bounding rect. initView must run once so the stroke paints
 * are styled.
 */
package com.teltario.camerafx.view.watershed.imagecontainer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.camerafx.crop.CropDrawingUtils;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;

/**
 * Watershed selection: the user strokes over the subject (FG) or rubs strokes out (ERASER) on the
 * photo; OpenCV's watershed grows the strokes, with the photo's border as background, into the
 * subject's mask. Messages to the callback: 131 a stroke began, 129 the mask is being computed,
 * 130 done (obj: whether a mask is there to apply).
 */
public class ImageContainer extends View {
    public enum STATE {NONE, FG, ERASER}

    private static final int MAX_SIDE = 400;
    private STATE mState = STATE.NONE;
    private Bitmap mImage;
    private final Matrix mImageMatrix = new Matrix();
    private final Matrix mInverse = new Matrix();
    private final ArrayList<Path> mStrokes = new ArrayList<Path>();
    /**
     * Parallel to mStrokes: true for a foreground stroke, false for an eraser stroke.
     */
    private final ArrayList<Boolean> mStrokeIsFg = new ArrayList<Boolean>();
    private Path mCurrent;
    private final Paint mFgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mEraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Handler mCallBack;
    private boolean mProcessing;
    private boolean mTouchable = true;
    /**
     * 255 where the watershed gave the foreground label and 0 elsewhere, at the reduced size
     * computeMask used. mMaskRect bounds it in the same pixels.
     */
    private Mat mMask;
    private Rect mMaskRect;

    public ImageContainer(Context context) {
        this(context, null);
    }

    public ImageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initView() {
        mFgPaint.setStyle(Paint.Style.STROKE);
        mFgPaint.setStrokeCap(Paint.Cap.ROUND);
        mFgPaint.setStrokeJoin(Paint.Join.ROUND);
        mFgPaint.setStrokeWidth(24);
        mFgPaint.setColor(Color.argb(160, 255, 136, 20));
        mEraserPaint.set(mFgPaint);
        // The eraser is the same stroke drawn with CLEAR, so on screen it wipes the pixels of
        // earlier strokes.
        mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void setImage(Bitmap image) {
        mImage = image;
        // The strokes are in the old photo's coordinates, so they are dropped along with it.
        mStrokes.clear();
        mStrokeIsFg.clear();
        releaseMask();
        resetMatrix();
    }

    /** Starts the selection over on image. */
    public void resetWatershed(Bitmap image) {
        setImage(image);
    }

    public void setState(STATE state) {
        mState = state;
    }

    public STATE getState() {
        return mState;
    }

    public void setCallBack(Handler callBack) {
        mCallBack = callBack;
    }

    public void setProcessing(boolean processing) {
        mProcessing = processing;
    }

    public void setTouchable(boolean touchable) {
        mTouchable = touchable;
    }

    /** Fits the photo into the view again. */
    public void resetMatrix() {
        // Needs a laid-out view. Until then the matrix stays as it was, and onSizeChanged fits the
        // photo once the size is known.
        if (mImage != null && getWidth() > 0 && getHeight() > 0) {
            CropDrawingUtils.setImageToScreenMatrix(mImageMatrix,
                    new RectF(0, 0, mImage.getWidth(), mImage.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), 0);
            mImageMatrix.invert(mInverse);
        }
        invalidate();
    }

    /** Fits the photo again; with clearState the strokes and the mask are dropped too. */
    public void resetMatrixAndState(boolean clearState) {
        if (clearState) {
            mStrokes.clear();
            mStrokeIsFg.clear();
            releaseMask();
            mState = STATE.NONE;
        }
        resetMatrix();
    }

    public Mat getWatershedMask() {
        return mMask;
    }

    public Rect getWatershedMaskRect() {
        return mMaskRect;
    }

    public void destroyAll() {
        mStrokes.clear();
        mStrokeIsFg.clear();
        releaseMask();
        mImage = null;
    }

    private void releaseMask() {
        if (mMask != null) {
            mMask.release();
            mMask = null;
        }
        mMaskRect = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mImage == null || mImage.isRecycled()) {
            return;
        }
        canvas.drawBitmap(mImage, mImageMatrix, null);
        // Strokes go to their own layer, so the eraser's CLEAR removes only stroke pixels and the
        // photo below stays visible.
        canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
        canvas.concat(mImageMatrix);
        for (int i = 0; i < mStrokes.size(); i++) {
            canvas.drawPath(mStrokes.get(i), mStrokeIsFg.get(i) ? mFgPaint : mEraserPaint);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchable || mProcessing || mImage == null || mState == STATE.NONE) {
            // Returns false, leaving the event unconsumed, while touch is off, a mask is being
            // processed, there is no photo or no tool is chosen.
            return false;
        }
        float[] p = {event.getX(), event.getY()};
        mInverse.mapPoints(p);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mCurrent = new Path();
                mCurrent.moveTo(p[0], p[1]);
                mStrokes.add(mCurrent);
                mStrokeIsFg.add(mState == STATE.FG);
                if (mCallBack != null) {
                    mCallBack.sendEmptyMessage(131);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mCurrent != null) {
                    mCurrent.lineTo(p[0], p[1]);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mCurrent = null;
                if (mCallBack != null) {
                    mCallBack.sendEmptyMessage(129);
                }
                // The mask is computed right away on the calling thread, and 130 then carries the
                // result as a Boolean.
                boolean found = computeMask();
                if (mCallBack != null) {
                    Message.obtain(mCallBack, 130, found).sendToTarget();
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Runs the watershed on a copy of the photo at most MAX_SIDE pixels long: marker 2 under the
     * foreground strokes (the eraser strokes cleared again), marker 1 on the border. True when a
     * foreground region is found.
     */
    private boolean computeMask() {
        releaseMask();
        OpenCVLoader.initDebug();
        // Only shrinks. A 1600x1200 photo gets scale 0.25 and becomes 400x300, while a 300x200
        // photo keeps scale 1.
        float scale = Math.min(1f, MAX_SIDE / (float) Math.max(mImage.getWidth(), mImage.getHeight()));
        int w = Math.max(1, Math.round(mImage.getWidth() * scale));
        int h = Math.max(1, Math.round(mImage.getHeight() * scale));
        Bitmap small = Bitmap.createScaledBitmap(mImage, w, h, true);
        Bitmap strokes = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(strokes);
        // The strokes are in photo pixels, so the canvas scale brings them and their 24-pixel
        // width down to the small size, 6 pixels at 0.25.
        c.scale(scale, scale);
        Paint paint = new Paint(mFgPaint);
        // Without anti-aliasing every stroke pixel is fully white or fully black, so the threshold
        // below sees no soft edges.
        paint.setAntiAlias(false);
        for (int i = 0; i < mStrokes.size(); i++) {
            // Strokes are painted in order. A later black eraser stroke overwrites the white under
            // it, and a later foreground stroke brings the white back.
            paint.setColor(mStrokeIsFg.get(i) ? Color.WHITE : Color.BLACK);
            c.drawPath(mStrokes.get(i), paint);
        }
        int[] sp = new int[w * h];
        strokes.getPixels(sp, 0, w, 0, 0, w, h);
        int[] markers = new int[w * h];
        boolean anyFg = false;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                // White passes because its blue and alpha are both above 128. Black has blue 0 and
                // fails.
                if ((sp[i] & 0xff) > 128 && (sp[i] >>> 24) > 128) {
                    markers[i] = 2;
                    anyFg = true;
                } else if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
                    markers[i] = 1;
                }
            }
        }
        if (!anyFg) {
            return false;
        }
        Mat rgba = new Mat();
        Utils.bitmapToMat(small, rgba);
        Mat rgb = new Mat();
        // OpenCV's watershed needs an 8-bit three-channel image and a 32-bit signed marker matrix,
        // hence the conversion and CV_32SC1.
        Imgproc.cvtColor(rgba, rgb, Imgproc.COLOR_RGBA2RGB);
        Mat markerMat = new Mat(h, w, CvType.CV_32SC1);
        markerMat.put(0, 0, markers);
        Imgproc.watershed(rgb, markerMat);
        Mat mask = new Mat();
        // The watershed overwrites the markers with region labels, with -1 on boundaries.
        // Comparing for equality with 2 yields the 0/255 mask.
        Core.compare(markerMat, new Scalar(2), mask, Core.CMP_EQ);
        rgba.release();
        rgb.release();
        markerMat.release();
        if (Core.countNonZero(mask) == 0) {
            mask.release();
            return false;
        }
        mMask = mask;
        mMaskRect = Imgproc.boundingRect(mask);
        return true;
    }
}
