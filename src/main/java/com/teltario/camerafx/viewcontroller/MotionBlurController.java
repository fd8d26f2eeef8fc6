/*
 * Lets the user apply a motion blur to a preview-sized image, either as a linear streak or as a
 * radial whirlpool around a movable center, and keeps an optional mask region sharp. Touch
 * gestures set the blur parameters, and each finished gesture calls applyEffect. A worker thread
 * then blurs a copy of the original, pastes the masked foreground back on top and posts the result
 * to mMotionBlurHandler, which shows it on the UI thread. switchMode resets the parameters, starts
 * a short bar animation drawn in handleOnDraw, and renders the new mode's blur on
 * PrepareBitmapRunnable, which waits on animationLatch until the animation ends. save repeats the
 * blur on the full-resolution source, with the parameters scaled to its size.
 */
package com.teltario.camerafx.viewcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.R;
import com.teltario.camerafx.engine.AsusFxEngine;
import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.utils.FxImageLoader;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class MotionBlurController extends CommonController2 {

    /**
     * Preview-sized source image. Every blur parameter (center, shift) is in this bitmap's pixel
     * coordinates, and save rescales them by its width.
     */
    private Bitmap mOriginalBitmap;
    /**
     * Cached blur with the sharp foreground already pasted in. It is reused without recomputing
     * while mApplyFilterOnly is true.
     */
    private Bitmap mBlurBitmap;
    /**
     * Bitmap currently shown by the view. It is replaced by the copy carried in each 107 or 8891
     * message.
     */
    private Bitmap mDisplayBitmap;
    /**
     * Mask whose alpha marks the pixels to keep sharp. The first apply after setWatershedMask
     * replaces it with a version whose alpha channel is blurred.
     */
    private Bitmap mWaterShedMask;
    /**
     * Square thumbnail of mBlurBitmap for the preview strip. It is recycled and nulled whenever
     * the blur is regenerated, and getPreview rebuilds it lazily.
     */
    private Bitmap mThumbNail;
    private Bitmap mCenter;
    private boolean animationMove = false;
    private boolean animationFadeOut = false;
    /**
     * Counted down by handleOnDraw when the 150 ms move animation ends, which lets
     * PrepareBitmapRunnable post its finished bitmap.
     */
    private CountDownLatch animationLatch;
    private Paint mCirclePaint, mLinePaint;
    private boolean mIsLinearMode;
    private Path mWhilpoolPath;
    private Matrix mWhilpoolMatrix;
    private Context mContext;
    private Thread mProcessThread = null;
    private Thread animationThread = null;
    /**
     * mOldX/mOldY hold where the current gesture started and mX/mY its latest point, all in view
     * (screen) coordinates.
     */
    private float mX = 0, mY = 0, mOldX = 0, mOldY = 0;
    private Uri mOriginalUri;
    private int mFilterIndex;
    /**
     * When true, the worker only copies the cached mBlurBitmap. Any parameter change clears it so
     * that the next apply recomputes the blur.
     */
    private boolean mApplyFilterOnly;
    /**
     * Set by a new mask and cleared after the worker has blurred that mask once, so the same mask
     * is never softened twice.
     */
    private boolean mMaskNeedsBlur;
    /**
     * Linear blur offset in preview-bitmap pixels. initParams sets it to a fifteenth of the size,
     * pointing right and up.
     */
    private float mShiftX;
    private float mShiftY;
    /**
     * Radial blur center in preview-bitmap coordinates, kept within [0, width] × [0, height] while
     * it is dragged.
     */
    private float mCx;
    private float mCy;
    /**
     * Radial zoom factor. Gestures clamp it to at least 1 before softening it.
     */
    private float mScale;
    private float mDegree;
    /**
     * Toggled by a tap in radial mode. While it is true, drags move the center instead of defining
     * rotation and zoom.
     */
    private boolean mIsMovingCenter;
    /**
     * Becomes true once a drag moves more than 10 px from its start point, and is reset on
     * ACTION_UP.
     */
    private boolean mIsValidMoving;
    private Thread wait4LayoutThread;
    private long animationStartTime;
    /**
     * Start and end of the demo bar for the mode-switch animation, in view coordinates.
     */
    private float animationX1;
    private float animationY1;
    private float animationX2;
    private float animationY2;

    public MotionBlurController(Context context, Handler h, FxImageView v) {
        super(context, h, v);
        setNeedPreview(true);
        mContext = context;
    }

    /**
     * Builds the fill paint for the handle dots and the 10 px stroke paint for the bars, then
     * resets the parameters. The controller always starts in radial (non-linear) mode.
     */
    private void init() {
        mCirclePaint = new Paint();
        mCirclePaint.setStyle(Paint.Style.FILL);
        mCirclePaint.setColor(FxConstants.APPCOLOR);
        mCirclePaint.setAntiAlias(true);
        mLinePaint = new Paint();
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(FxConstants.APPCOLOR);
        mLinePaint.setStrokeWidth(10);
        mLinePaint.setAntiAlias(true);
        mFilterIndex = 0;
        mIsLinearMode = false;
        mWhilpoolMatrix = new Matrix();
        mWhilpoolPath = new Path();
        initParams();
    }

    private void initParams() {
        // Resets both modes' parameters from the bitmap size. For a 1500×1000 bitmap this gives
        // shift (100, -66.67) and center (750, 500); the center uses integer division, so a width
        // of 1501 also gives 750.
        mDegree = 3f;
        mScale = 1.2f;
        mShiftX = mOriginalBitmap.getWidth() / 15f;
        mShiftY = -mOriginalBitmap.getHeight() / 15f;
        mCx = mOriginalBitmap.getWidth() / 2;
        mCy = mOriginalBitmap.getHeight() / 2;
        mIsMovingCenter = false;
        mApplyFilterOnly = false;
    }

    @Override
    public void create(Uri originalUri, Bitmap originalBitmap,
                       FxImageEffect imageEffect) {
        // The bitmap must be set before init(), because initParams reads its size.
        mOriginalBitmap = originalBitmap;
        mOriginalUri = originalUri;
        Log.d("MotionBlurController", "create: " + FxUtility.isBitmapAlive(mOriginalBitmap));
        init();
        if (FxUtility.isBitmapAlive(mOriginalBitmap)) {
            final RectF imageBound = new RectF(0, 0, mOriginalBitmap.getWidth(),
                    mOriginalBitmap.getHeight());
            // Shows the unblurred original at its full bounds until the first blur result arrives.
            getFxImageView().initialize(mOriginalBitmap, imageBound, imageBound, 0);
        }
        // Polls in the background until the view has a size and display matrix, then triggers the
        // first switchMode (message 8591).
        wait4LayoutThread = new Thread(new Wait4LayoutRunnable());
        wait4LayoutThread.start();
    }

    /**
     * Shows mDisplayBitmap in the view. With isAdjustBounds false, null bounds are passed to
     * initialize.
     */
    public void invalidateView(boolean isAdjustBounds) {
        if (FxUtility.isBitmapDied(mDisplayBitmap)) {
            Log.e("MotionBlurController", "invalidateView fail");
            return;
        }
        RectF imageBound = null;
        if (isAdjustBounds) {
            imageBound = new RectF(0, 0, mDisplayBitmap.getWidth(), mDisplayBitmap.getHeight());
        }
        getFxImageView().setRotation(0);
        getFxImageView().initialize(mDisplayBitmap, imageBound, imageBound, 0);
    }

    @Override
    public void destroy() {
        Log.d("MotionBlurController", "destroy");
        // Interrupts all three worker threads and recycles the bitmaps this controller created;
        // mOriginalBitmap is left alone here.
        if (mProcessThread != null) {
            mProcessThread.interrupt();
            mProcessThread = null;
        }
        if (animationThread != null) {
            animationThread.interrupt();
            animationThread = null;
        }
        if (wait4LayoutThread != null) {
            wait4LayoutThread.interrupt();
            wait4LayoutThread = null;
        }
        if (mBlurBitmap != null) {
            mBlurBitmap.recycle();
            mBlurBitmap = null;
        }
        if (mDisplayBitmap != null) {
            mDisplayBitmap.recycle();
            mDisplayBitmap = null;
        }
        if (mWaterShedMask != null) {
            mWaterShedMask.recycle();
            mWaterShedMask = null;
        }
        if (mThumbNail != null) {
            mThumbNail.recycle();
            mThumbNail = null;
        }
        if (mCenter != null) {
            mCenter.recycle();
            mCenter = null;
        }
    }

    @Override
    public void setWatershedMask(final Bitmap mask, RectF cropRect) {
        // Only stores the mask and marks it for one softening pass; it takes effect on the next
        // applyEffect.
        mWaterShedMask = mask;
        mApplyFilterOnly = false;
        mMaskNeedsBlur = true;
    }

    @Override
    public void applyEffect(final FxImageEffect fxImageEffect,
                            final int callbackHandlerMsg) {
        // Only one blur thread runs at a time. A request made while it is alive is logged and
        // dropped, not queued.
        if (mProcessThread != null && mProcessThread.isAlive()) {
            Log.w("MotionBlurController", "still processing!");
        } else {
            if (FxUtility.isBitmapDied(mOriginalBitmap)) {
                Log.e("MotionBlurController", "mForeground has died...");
                return;
            }
            mProcessThread = new Thread() {
                @Override
                public void run() {
                    super.run();

                    startProcessing();
                    // A 25×25 Gaussian blur on the mask's alpha feathers the edge between sharp
                    // foreground and blurred background.
                    if (mMaskNeedsBlur && mWaterShedMask != null) {
                        mWaterShedMask = getBlurMask(mWaterShedMask, 25);
                    }
                    mMaskNeedsBlur = false;

                    long time = System.currentTimeMillis();
                    Throwable err = null;
                    Bitmap target = null;
                    boolean noBitmap = true;
                    int num_tries = 0;
                    while (noBitmap) {
                        try {
                            // The blur is recomputed when parameters changed (mApplyFilterOnly
                            // false) or when the cache was recycled; otherwise only the copy below
                            // runs.
                            if (!mApplyFilterOnly || FxUtility.isBitmapDied(mBlurBitmap)) {
                                Bitmap fgBitmap = null;
                                if (mIsLinearMode) {
                                    // Linear mode passes a zero center, scale 1 and rotation 0
                                    // with only the shift; radial mode passes center, scale and
                                    // rotation with a zero shift.
                                    mBlurBitmap = AsusFxEngine.motionBlur(mOriginalBitmap, 0, 0, 1, 0, mShiftX, mShiftY);
                                } else {
                                    mBlurBitmap = AsusFxEngine.motionBlur(mOriginalBitmap, mCx, mCy, mScale, mDegree, 0, 0);
                                }
                                // Paste the masked, unblurred foreground back over the blurred image
                                if (FxUtility.isBitmapAlive(mWaterShedMask)) {
                                    // DST_IN keeps the copy's pixels only in proportion to the
                                    // mask's alpha, so fgBitmap holds the original where the mask
                                    // is opaque and is transparent elsewhere. Drawing it over the
                                    // blur restores the sharp subject.
                                    fgBitmap = mOriginalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                    fgBitmap.setHasAlpha(true);
                                    Canvas tmpCanvas = new Canvas(fgBitmap);
                                    Paint tmpPaint = new Paint();
                                    tmpPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                    tmpCanvas.drawBitmap(mWaterShedMask, 0, 0, tmpPaint);
                                    Canvas tmpCanvas1 = new Canvas(mBlurBitmap);
                                    tmpCanvas1.drawBitmap(fgBitmap, 0, 0, null);
                                }
                                if (fgBitmap != null) {
                                    fgBitmap.recycle();
                                }
                                // The old thumbnail shows the previous blur, so it is dropped and
                                // notifyPreviewChanged lets previews be rebuilt from the new one.
                                if (mThumbNail != null) {
                                    mThumbNail.recycle();
                                    mThumbNail = null;
                                }
                                notifyPreviewChanged();
                            }
                            // The view gets its own copy, so the cache can be reused or replaced
                            // independently of what is displayed.
                            target = mBlurBitmap.copy(Bitmap.Config.ARGB_8888, true);
                            noBitmap = false;
                            err = null;
                            mApplyFilterOnly = true;
                        } catch (OutOfMemoryError ex) {
                            err = ex;
                            Log.e("MotionBlurController", "OOM: " + ex);
                            getFxImageView().destroyCache();
                            if (++num_tries >= 2) {
                                break;
                            }
                            System.gc();
                        } catch (Exception ex) {
                            err = ex;
                            Log.e("MotionBlurController", "Exception: " + ex);
                            break;
                        }
                    }
                    if (FxConstants.DEBUG) {
                        Log.e("MotionBlurController", "applyEffect time: " + (System.currentTimeMillis() - time));
                    }
                    if (err != null) {
                        Message.obtain(mMotionBlurHandler, FxConstants.MSG_PROCESSEXCEPTION, err).sendToTarget();
                    } else {
                        // The result goes to the handler with what set to the caller's message
                        // code, arg1 set to the effect id and the copied bitmap as obj.
                        Message.obtain(mMotionBlurHandler, callbackHandlerMsg, fxImageEffect.mEffect, 0, target).sendToTarget();
                    }
                }
            };
            mProcessThread.start();
        }
    }

    @Override
    public Bitmap save(FxImageEffect fxImageEffect) {
        Log.d("MotionBlurController", "save");

        // Reloads the full-resolution source, so the output is not limited by the preview size;
        // previewW/H are needed later to map the crop rectangle.
        Bitmap result = FxImageLoader.loadSaveOriginBitmap(mContext, mOriginalUri, fxImageEffect.mEffect);
        float previewW = getFxImageView().getImageBounds().width();
        float previewH = getFxImageView().getImageBounds().height();

        if (result != null) {
            float ratio;
            boolean noBitmap = true;
            int num_tries = 0;
            int sampleSize = 1;
            while (noBitmap) {
                try {
                    Bitmap fgBitmap = null;
                    int w = result.getWidth();
                    int h = result.getHeight();

                    Log.d("MotionBlurController", "save: " + result.getWidth() + " x " + result.getHeight() + ", previewW: " + previewW + ", previewH: " + previewH);
                    // Scales preview parameters to this bitmap, e.g. a 4000 px source over a 1000
                    // px preview gives ratio 4, and recomputes after each downsampled retry.
                    ratio = (float) result.getWidth() / mOriginalBitmap.getWidth();

                    // The foreground copy is taken before upscaling, so it and the final result
                    // are both w×h.
                    if (FxUtility.isBitmapAlive(mWaterShedMask)) {
                        fgBitmap = result.copy(Bitmap.Config.ARGB_8888, true);
                        fgBitmap.setHasAlpha(true);
                    }

                    // Blur at double resolution, then scale back down
                    result = FxUtility.resizeImage(result, result.getWidth() * 2f, result.getHeight() * 2f);
                    // Parameters are multiplied by ratio × 2 for the doubled image. A preview
                    // shift of 100 px at ratio 4 becomes 800 px on the 2× image, which is 400 px
                    // after scaling back.
                    if (mIsLinearMode) {
                        result = AsusFxEngine.motionBlur(result, 0, 0, 1, 0, mShiftX * ratio * 2, mShiftY * ratio * 2);
                    } else {
                        result = AsusFxEngine.motionBlur(result, mCx * ratio * 2, mCy * ratio * 2, mScale, mDegree, 0, 0);
                    }
                    result = FxUtility.resizeImage(result, result.getWidth() / 2f, result.getHeight() / 2f);

                    // A mutable copy is needed so a Canvas can draw the foreground onto it.
                    result = result.copy(Bitmap.Config.ARGB_8888, true);
                    if (FxUtility.isBitmapAlive(mWaterShedMask)) {
                        Canvas tmpCanvas = new Canvas(fgBitmap);
                        Paint tmpPaint = new Paint();
                        tmpPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                        // The preview-sized mask is stretched to w×h so that it lines up with the
                        // full-size foreground.
                        Bitmap scaledWaterShedMask = FxUtility.resizeImage(mWaterShedMask, w, h);
                        tmpCanvas.drawBitmap(scaledWaterShedMask, 0, 0, tmpPaint);
                        Canvas tmpCanvas1 = new Canvas(result);
                        tmpCanvas1.drawBitmap(fgBitmap, 0, 0, null);
                    }
                    if (fgBitmap != null) {
                        fgBitmap.recycle();
                    }
                    noBitmap = false;
                } catch (OutOfMemoryError e) {
                    // Up to five attempts in total. After the fifth failure save returns null; if
                    // reloading fails, it stops early with null.
                    if (++num_tries >= 5) {
                        Log.d("MotionBlurController", "save exception: " + e);
                        if (result != null) {
                            result.recycle();
                        }
                        result = null;
                        break;
                    }
                    if (result != null) {
                        result.recycle();
                    }
                    System.gc();
                    sampleSize *= 2;
                    result = FxImageLoader.loadSaveOriginBitmap(mContext, mOriginalUri, fxImageEffect.mEffect);
                    if (result == null) {
                        break;
                    }
                    // Each retry halves the size again: 1/2, then 1/4, 1/8, 1/16 of the reloaded
                    // source.
                    result = FxUtility.resizeImage(result, result.getWidth() / sampleSize, result.getHeight() / sampleSize);
                }
            }
        }

        if (result != null) {
            // Maps the effect's crop rectangle from preview space to this bitmap, then cuts it
            // out.
            RectF finalCrop = FxUtility.inverseCrop(fxImageEffect.mCropRect, result, previewW, previewH);
            result = Bitmap.createBitmap(result, (int) finalCrop.left, (int) finalCrop.top, (int) finalCrop.width(), (int) finalCrop.height());
        }

        return result;
    }


    @Override
    public boolean handleTouchEvent(MotionEvent event) {
        // Touches are ignored while processing, while previewing, during the move animation, and
        // while the blur for a mode switch is being prepared.
        if (getFxImageView().isProcessing() || getFxImageView().isPreview() || animationMove
                || (animationThread != null && animationThread.isAlive())) {
            return false;
        }
        // Both matrices are needed below to convert between screen points and image coordinates.
        if (getFxImageView().getDisplayMatrixInverse() == null
                || getFxImageView().getDisplayMatrix() == null) {
            return false;
        }

        final float x = event.getX();
        final float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mOldX = x;
                mOldY = y;
                mX = x;
                mY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // The distance is measured from the gesture's start, not from the last move, so
                // slow drags still become valid once they pass 10 px.
                float moveDistance = len(mOldX - x, mOldY - y);
                if (moveDistance > 10) {
                    mIsValidMoving = true;
                }
                // Maps the previous and current screen points into image coordinates and moves the
                // center by their difference, so the handle tracks the finger at any zoom level.
                if (mIsValidMoving && mIsMovingCenter) {
                    float[] p1 = {mX, mY};
                    float[] p2 = {x, y};
                    getFxImageView().getDisplayMatrixInverse().mapPoints(p1);
                    getFxImageView().getDisplayMatrixInverse().mapPoints(p2);
                    mCx += p2[0] - p1[0];
                    mCy += p2[1] - p1[1];
                    mCx = Math.max(0, Math.min(mOriginalBitmap.getWidth(), mCx));
                    mCy = Math.max(0, Math.min(mOriginalBitmap.getHeight(), mCy));
                }
                mX = x;
                mY = y;
                break;
            case MotionEvent.ACTION_UP:
                // Linear mode applies on every release and uses a third of the drag as the shift.
                // A drag of (300, -150) px gives a shift of (100, -50).
                if (mIsLinearMode) {
                    mShiftX = (mX - mOldX) / 3;
                    mShiftY = (mY - mOldY) / 3;
                    mApplyFilterOnly = false;
                    applyEffect(getFxImageView().getFinalFxImageEffect(), 107);
                } else if (mIsValidMoving) {
                    // The angle swept around the on-screen center becomes the rotation, and the
                    // ratio of end to start distance becomes the zoom. A drag from 100 px to 200
                    // px away, turning 90°, gives ratio 2.
                    if (!mIsMovingCenter) {
                        float[] c = {mCx, mCy};
                        getFxImageView().getDisplayMatrix().mapPoints(c);
                        float dOldX = mOldX - c[0];
                        float dOldY = mOldY - c[1];
                        float dx = mX - c[0];
                        float dy = mY - c[1];
                        mDegree = (float) (Math.toDegrees(Math.atan2(dy, dx))
                                - Math.toDegrees(Math.atan2(dOldY, dOldX)));
                        // Wraps the difference into [-180, 180], so crossing the ±180° line counts
                        // as a small turn, e.g. 350° becomes -10°.
                        if (mDegree > 180) {
                            mDegree -= 360;
                        } else if (mDegree < -180) {
                            mDegree += 360;
                        }
                        // A start exactly on the center uses ratio 10. Ratios below 1 are raised
                        // to 1, so the blur only zooms outward.
                        mScale = len(dOldX, dOldY) > 0 ? len(dx, dy) / len(dOldX, dOldY) : 10;
                        mScale = Math.max(mScale, 1f);
                        // Softens both values to a third: 90° and ratio 2 become 30° and 1.333;
                        // ratio 10 becomes 4.
                        mDegree /= 3;
                        mScale = 1 + (mScale - 1) / 3;
                    }
                    mApplyFilterOnly = false;
                    applyEffect(getFxImageView().getFinalFxImageEffect(), 107);
                } else {
                    // A tap without a valid drag toggles center-moving mode and triggers no blur.
                    mIsMovingCenter = !mIsMovingCenter;
                }
                mIsValidMoving = false;
                break;
        }
        // Any new touch stops a running fade-out.
        animationFadeOut = false;
        refreshView();
        return true;
    }

    @Override
    public void handleOnDraw(Canvas canvas) {
        // Draws the center handle while it can be moved; otherwise, during a valid drag, draws the
        // bar for the current mode from the gesture start to the finger.
        if (mIsMovingCenter) {
            drawCenter(canvas);
        } else if (mIsValidMoving) {
            if (mIsLinearMode) {
                drawLinearBar(canvas, mOldX, mOldY, mX, mY, mCirclePaint, mLinePaint);
            } else {
                drawWhirlpoolBar(canvas, mOldX, mOldY, mX, mY, mCirclePaint, mLinePaint);
            }
        }
        if (animationMove) {
            // The move animation lasts 150 ms and redraws about every 16 ms. Its last frame draws
            // at full progress, since the progress is clamped to 1.
            animationMove = (System.currentTimeMillis() - animationStartTime < 150L);
            if (mIsLinearMode) {
                drawMoveAnimationLinearBar(canvas);
            } else {
                drawMoveAnimationWhilpoolBar(canvas);
            }
            if (animationMove) {
                getFxImageView().postInvalidateDelayed(16L);
            } else {
                // Releases PrepareBitmapRunnable so that its blurred result appears only after the
                // bar has finished moving.
                animationLatch.countDown();
            }
        }
        if (animationFadeOut) {
            // The 500 ms fade-out starts when the 8891 message shows the switched-mode result, and
            // keeps redrawing until it ends.
            animationFadeOut = (System.currentTimeMillis() - animationStartTime < 500L);
            if (mIsLinearMode) {
                drawFadeOutAnimationLinearBar(canvas);
            } else {
                drawFadeOutAnimationWhilpoolBar(canvas);
            }
            getFxImageView().postInvalidateDelayed(16L);
        }
    }

    /**
     * Converts the mask to an OpenCV Mat (4 channels, alpha last), blurs only the alpha plane in
     * place and converts back to a new bitmap. The input bitmap is not modified.
     */
    private Bitmap getBlurMask(Bitmap mask, int blurKernSize) {
        Mat matWaterShedMask = new Mat();
        Utils.bitmapToMat(mask, matWaterShedMask);
        List<Mat> ch = new ArrayList<>();
        Core.split(matWaterShedMask, ch);
        // Blur only the alpha channel
        Mat alpha = ch.get(3);
        // The kernel size must be odd for GaussianBlur; a sigma of 0 lets OpenCV derive it from
        // the kernel size.
        Imgproc.GaussianBlur(alpha, alpha, new Size(blurKernSize, blurKernSize), 0, 0);
        Core.merge(ch, matWaterShedMask);
        Bitmap out = Bitmap.createBitmap(matWaterShedMask.width(), matWaterShedMask.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(matWaterShedMask, out);
        // The native buffers of the split channels and the merged Mat are released explicitly,
        // since they are not garbage collected.
        for (Mat m : ch) {
            m.release();
        }
        matWaterShedMask.release();
        return out;
    }

    private void drawCenter(Canvas canvas) {
        if (getFxImageView().getDisplayMatrix() == null) {
            return;
        }
        if (FxUtility.isBitmapDied(mCenter)) {
            // The handle icon is rasterized lazily at 100×100 and recreated if it was recycled.
            mCenter = FxUtility.getBitmapFromVectorDrawable(mContext, R.drawable.ic_asus_fx_btn_move, 100, 100);
        }
        float[] c = {mCx, mCy};
        getFxImageView().getDisplayMatrix().mapPoints(c);
        // Centers the icon on the radial center mapped to screen coordinates.
        canvas.drawBitmap(mCenter, c[0] - mCenter.getWidth() / 2, c[1] - mCenter.getHeight() / 2, null);
    }

    private void drawLinearBar(Canvas canvas, float old_x, float old_y,
                               float x, float y, Paint cirPaint, Paint crop_path) {
        // Two 15 px dots joined by a line, all in view coordinates.
        canvas.drawCircle(old_x, old_y, 15f, cirPaint);
        canvas.drawLine(old_x, old_y, x, y, crop_path);
        canvas.drawCircle(x, y, 15f, cirPaint);
    }

    private void drawWhirlpoolBar(Canvas canvas, float old_x, float old_y, float x, float y, Paint cirPaint, Paint crop_path) {
        if (getFxImageView().getDisplayMatrix() == null) {
            return;
        }
        // Works relative to the on-screen center, so the spiral rotates and scales around it.
        float[] c = {mCx, mCy};
        getFxImageView().getDisplayMatrix().mapPoints(c);
        canvas.save();
        canvas.translate(c[0], c[1]);
        float dOldX = old_x - c[0];
        float dOldY = old_y - c[1];
        float dx = x - c[0];
        float dy = y - c[1];
        // The rotation and zoom are split into 50 equal steps to trace the spiral.
        int step = 50;
        float degree = (float) (Math.toDegrees(Math.atan2(dy, dx))
                - Math.toDegrees(Math.atan2(dOldY, dOldX)));
        if (degree > 180) {
            degree -= 360;
        } else if (degree < -180) {
            degree += 360;
        }
        // Uses the same angle and distance ratio as handleTouchEvent, but before the one-third
        // softening; a start on the center uses 100.
        float scale = len(dOldX, dOldY) > 0 ? len(dx, dy) / len(dOldX, dOldY) : 100;
        scale = Math.max(scale, 1f);
        float degreeStep = degree / step;
        // Each step rotates by degree/50 and scales by the 50th root of the total. Degree 90 with
        // scale 2 gives 1.8° and about 1.014 per step, which reaches exactly 90° and 2× after 50
        // steps.
        float scaleStep = (float) Math.pow(scale, 1f / step);
        mWhilpoolMatrix.reset();
        mWhilpoolMatrix.setRotate(degreeStep);
        mWhilpoolMatrix.preScale(scaleStep, scaleStep);
        float[] p1 = {dOldX, dOldY};
        float[] p2 = new float[2];
        mWhilpoolPath.reset();
        mWhilpoolPath.moveTo(p1[0], p1[1]);
        // quadTo runs to the midpoint of each step with the current point as control, which gives
        // a smooth curve through the sampled positions.
        for (int i = 0; i < step; ++i) {
            mWhilpoolMatrix.mapPoints(p2, p1);
            mWhilpoolPath.quadTo(p1[0], p1[1], (p2[0] + p1[0]) / 2, (p2[1] + p1[1]) / 2);
            p1[0] = p2[0];
            p1[1] = p2[1];
        }
        mWhilpoolPath.lineTo(p2[0], p2[1]);
        int dotN = 9;
        // Draws nine copies of the spiral and its dots, each rotated 40° about the center, to show
        // the whirl around the full circle.
        for (int i = 0; i < dotN; ++i) {
            canvas.drawCircle(dOldX, dOldY, 15f, cirPaint);
            canvas.drawPath(mWhilpoolPath, crop_path);
            canvas.drawCircle(p2[0], p2[1], 15f, cirPaint);
            canvas.rotate(360.0f / dotN);
        }
        canvas.restore();
    }

    private void drawMoveAnimationLinearBar(Canvas canvas) {
        // Progress from 0 to 1 over 150 ms. The moving end slides from the start point to the end
        // point.
        float p = (System.currentTimeMillis() - animationStartTime) * 1f / 150f;
        p = Math.max(0, Math.min(1, p));
        float xx2 = animationX2 * p + animationX1 * (1 - p);
        float yy2 = animationY2 * p + animationY1 * (1 - p);
        drawLinearBar(canvas, animationX1, animationY1, xx2, yy2, mCirclePaint, mLinePaint);
    }

    private void drawMoveAnimationWhilpoolBar(Canvas canvas) {
        float p = (System.currentTimeMillis() - animationStartTime) * 1f / 150f;
        p = Math.max(0, Math.min(1, p));
        float xx2 = animationX2 * p + animationX1 * (1 - p);
        float yy2 = animationY2 * p + animationY1 * (1 - p);
        drawWhirlpoolBar(canvas, animationX1, animationY1, xx2, yy2, mCirclePaint, mLinePaint);
    }

    private void drawFadeOutAnimationLinearBar(Canvas canvas) {
        // Alpha falls from 255 to 0 over 500 ms; halfway, at 250 ms, the bar is drawn on a layer
        // with alpha 127.
        float p = 1 - (System.currentTimeMillis() - animationStartTime) * 1f / 500f;
        p = Math.max(0, Math.min(1, p));
        canvas.saveLayerAlpha(0, 0, getFxImageView().getWidth(), getFxImageView().getHeight(),
                (int) (255 * p), Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        drawLinearBar(canvas, animationX1, animationY1, animationX2, animationY2, mCirclePaint, mLinePaint);
        canvas.restore();
    }

    private void drawFadeOutAnimationWhilpoolBar(Canvas canvas) {
        float p = 1 - (System.currentTimeMillis() - animationStartTime) * 1f / 500f;
        p = Math.max(0, Math.min(1, p));
        canvas.saveLayerAlpha(0, 0, getFxImageView().getWidth(), getFxImageView().getHeight(),
                (int) (255 * p), Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        drawWhirlpoolBar(canvas, animationX1, animationY1, animationX2, animationY2, mCirclePaint, mLinePaint);
        canvas.restore();
    }

    /**
     * Returns null for a recycled or missing source.
     */
    private Bitmap getThumbnail(Bitmap src) {
        if (FxUtility.isBitmapDied(src)) {
            return null;
        }
        return FxUtility.getSquareThumbNail(src, 140f);
    }

    @Override
    public Bitmap getPreview(int position) {
        if (FxUtility.isBitmapDied(mThumbNail)) {
            mThumbNail = getThumbnail(mBlurBitmap);
        }
        // Each preview position applies one parameter triple from the constant table to the shared
        // thumbnail.
        float[] p = FxConstants.MOTION_BLUR_FILTER_PARAMS[position];
        return AsusFxEngine.getParabolaProjectionBitmap(mThumbNail, p[0], p[1], p[2]);
    }

    @Override
    public int getPreviewLength() {
        return FxConstants.MOTION_BLUR_FILTER_PARAMS.length;
    }

    public void setFilterIndex(int i) {
        mFilterIndex = i;
    }

    public boolean isLinearMode() {
        return mIsLinearMode;
    }

    private float len(float dx, float dy) {
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Needs a live original and a laid-out view, because the animation endpoints are mapped
     * through the display matrix.
     */
    public void switchMode(boolean isLinear) {
        if (FxUtility.isBitmapDied(mOriginalBitmap)
                || getFxImageView().getDisplayMatrix() == null) {
            return;
        }

        if (animationThread != null) {
            animationThread.interrupt();
            animationThread = null;
        }
        mIsLinearMode = isLinear;
        mIsMovingCenter = false;
        // Resetting the parameters also clears mApplyFilterOnly, so PrepareBitmapRunnable computes
        // a fresh blur for the new mode.
        initParams();
        float[] p1, p2;
        // Linear mode animates a diagonal bar from (40%, 60%) to (60%, 40%) of the image; radial
        // mode animates from (45%, 10%) to (50%, -10%), which is above the top edge.
        if (mIsLinearMode) {
            p1 = new float[]{mOriginalBitmap.getWidth() * .4f, mOriginalBitmap.getHeight() * .6f};
            p2 = new float[]{mOriginalBitmap.getWidth() * .6f, mOriginalBitmap.getHeight() * .4f};
        } else {
            p1 = new float[]{mOriginalBitmap.getWidth() * .45f, mOriginalBitmap.getHeight() * .1f};
            p2 = new float[]{mOriginalBitmap.getWidth() * .5f, mOriginalBitmap.getHeight() * -.1f};
        }
        getFxImageView().getDisplayMatrix().mapPoints(p1);
        getFxImageView().getDisplayMatrix().mapPoints(p2);
        animationX1 = p1[0];
        animationY1 = p1[1];
        animationX2 = p2[0];
        animationY2 = p2[1];
        // A new latch for each switch; handleOnDraw counts it down when this animation ends.
        animationLatch = new CountDownLatch(1);
        animationThread = new Thread(new PrepareBitmapRunnable());
        animationStartTime = System.currentTimeMillis();
        animationMove = true;
        animationFadeOut = false;
        animationThread.start();
        // Shows the unblurred original while the new blur is computed.
        getFxImageView().initialize(mOriginalBitmap, null, null, 0);
    }

    /**
     * Runs on the thread that created the controller. Message 107 shows an applyEffect result,
     * 8891 shows a mode-switch result and starts the fade-out, 8591 triggers the first switchMode,
     * and MSG_PROCESSEXCEPTION forwards errors.
     */
    private Handler mMotionBlurHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 107) {
                mDisplayBitmap = (Bitmap) msg.obj;
                invalidateView(false);
                // Ends the processing state that startProcessing set in the worker.
                endProcessing();
                return;
            }
            if (msg.what == FxConstants.MSG_PROCESSEXCEPTION) {
                passErrorMessage(msg);
                return;
            }
            if (msg.what == 8891) {
                mDisplayBitmap = (Bitmap) msg.obj;
                animationFadeOut = true;
                animationStartTime = System.currentTimeMillis();
                invalidateView(false);
            } else if (msg.what == 8591) {
                switchMode(mIsLinearMode);
            }
        }
    };

    private class Wait4LayoutRunnable implements Runnable {
        @Override
        public void run() {
            // Polls every 100 ms until the view has a nonzero size and a display matrix; an
            // interrupt from destroy ends it quietly.
            while (getFxImageView().getWidth() <= 0 || getFxImageView().getHeight() <= 0
                    || getFxImageView().getDisplayMatrix() == null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
            Message.obtain(mMotionBlurHandler, 8591).sendToTarget();
        }
    }

    private class PrepareBitmapRunnable implements Runnable {
        @Override
        public void run() {
            // Same render and OOM retry as applyEffect, but it does not soften the mask or call
            // startProcessing, and it waits for the animation before posting.
            Throwable err = null;
            Bitmap target = null;
            boolean noBitmap = true;
            int num_tries = 0;
            try {
                while (noBitmap) {
                    try {
                        if (!mApplyFilterOnly || FxUtility.isBitmapDied(mBlurBitmap)) {
                            Bitmap fgBitmap = null;
                            if (mIsLinearMode) {
                                mBlurBitmap = AsusFxEngine.motionBlur(mOriginalBitmap, 0, 0, 1, 0, mShiftX, mShiftY);
                            } else {
                                mBlurBitmap = AsusFxEngine.motionBlur(mOriginalBitmap, mCx, mCy, mScale, mDegree, 0, 0);
                            }
                            if (FxUtility.isBitmapAlive(mWaterShedMask)) {
                                fgBitmap = mOriginalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                fgBitmap.setHasAlpha(true);
                                Canvas tmpCanvas = new Canvas(fgBitmap);
                                Paint tmpPaint = new Paint();
                                tmpPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                tmpCanvas.drawBitmap(mWaterShedMask, 0, 0, tmpPaint);
                                Canvas tmpCanvas1 = new Canvas(mBlurBitmap);
                                tmpCanvas1.drawBitmap(fgBitmap, 0, 0, null);
                            }
                            if (fgBitmap != null) {
                                fgBitmap.recycle();
                            }
                            if (mThumbNail != null) {
                                mThumbNail.recycle();
                                mThumbNail = null;
                            }
                            notifyPreviewChanged();
                        }
                        target = mBlurBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        noBitmap = false;
                        err = null;
                        mApplyFilterOnly = true;
                    } catch (OutOfMemoryError ex) {
                        err = ex;
                        Log.e("MotionBlurController", "OOM: " + ex);
                        getFxImageView().destroyCache();
                        if (++num_tries >= 2) {
                            break;
                        }
                        System.gc();
                    } catch (Exception ex) {
                        err = ex;
                        Log.e("MotionBlurController", "Exception: " + ex);
                        break;
                    }
                }
                // Wait for the move animation to finish before showing the result
                animationLatch.await();
                // Posts either the error or the copied bitmap as message 8891. An interrupt while
                // waiting drops the result without posting anything.
                if (err != null) {
                    Message.obtain(mMotionBlurHandler, FxConstants.MSG_PROCESSEXCEPTION, err).sendToTarget();
                } else {
                    Message.obtain(mMotionBlurHandler, 8891, target).sendToTarget();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
