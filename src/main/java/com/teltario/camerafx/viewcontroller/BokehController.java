/*
 * Renders a bokeh preview of a bitmap and builds the full-size bokeh result on save. create()
 * stores the source, starts a background thread that finds bright points and loads a half-size
 * copy into the engine helper, then calls applyEffect. The applyEffect worker waits on the init
 * latch and builds the bokeh image, retrying once on out-of-memory. It pastes the masked original
 * back over the result and posts it to mBokehHandler, which shows it in the view. save() frees the
 * preview helper and repeats the pipeline on the reloaded original with a new helper, shrinking
 * the image after each out-of-memory failure.
 */
package com.teltario.camerafx.viewcontroller;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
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

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class BokehController extends CommonController {

    private final String TAG = "BokehController";
    private Bitmap mOriginalBitmap;
    private Bitmap mDisplayBitmap;

    private Context mContext;
    private int mWidth;
    private int mHeight;

    private AsusFxEngine.BokehHelper mBokehHelper;
    private AsusFxEngine.LocalMax mLocalMaxHelper;
    private List<Point> mLightenPoints;

    /**
     * Set true by InitRunnable only after the latch is released, so a worker that sees true can
     * skip waiting.
     */
    private boolean mInitDone;
    /**
     * One-shot latch, recreated on every create(); InitRunnable releases it on both its normal
     * path and its null-helper path, so a waiting worker is not left blocked.
     */
    private CountDownLatch mInitSignal;
    /**
     * Mask whose alpha selects which original pixels stay sharp over the bokeh output; it is drawn
     * at (0,0) without scaling in the preview, so it is expected to match the original's size.
     */
    private Bitmap mWaterShedMask;
    /**
     * When true, the next applyEffect swaps the mask for an alpha-blurred copy once and clears the
     * flag, so repeated applies do not blur it again.
     */
    private boolean mMaskNeedsBlur;
    private int mMaskIndex;
    /**
     * Fraction of the helper's maximum mask size, 0.25 by default and kept at least 0.01 by
     * setMaskScale.
     */
    private float mMaskScale;
    /**
     * Highlight strength; the helper receives scale² × this × 20, so the defaults give 0.25 × 0.25
     * × 50 × 20 = 62.5.
     */
    private float mLightenFactor;
    private Uri mOriginalUri;

    private Thread mProcessThread = null;
    private Thread mInitThread = null;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the controller, so the
     * view is updated there and not on the worker.
     */
    private Handler mBokehHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // 107 is the type create() passes to applyEffect; the bitmap is shown without
            // resetting bounds, and processing is marked ended.
            if (msg.what == 107) {
                mDisplayBitmap = (Bitmap) msg.obj;
                invalidateView(false);
                endProcessing();
            } else if (msg.what == FxConstants.MSG_PROCESSEXCEPTION) {
                passErrorMessage(msg);
            }
        };
    };

    public BokehController(Context ctx, Handler handler, FxImageView imageView) {
        super(ctx, handler, imageView);
        mContext = ctx;
        mBokehHelper = new AsusFxEngine.BokehHelper(ctx);
        mLocalMaxHelper = new AsusFxEngine.LocalMax();
        mMaskNeedsBlur = false;
        mMaskIndex = 0;
        mMaskScale = 0.25f;
        mLightenFactor = 50;
    }

    public void create(Uri uri, Bitmap bitmap, FxImageEffect effect) {
        mWidth = bitmap.getWidth();
        mHeight = bitmap.getHeight();
        mOriginalBitmap = bitmap;
        mOriginalUri = uri;
        Log.d(TAG, "create: " + FxUtility.isBitmapAlive(mOriginalBitmap));
        if (FxUtility.isBitmapAlive(mOriginalBitmap)) {
            RectF bound = new RectF(0, 0, mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight());
            getFxImageView().initialize(mOriginalBitmap, bound, bound, 0);
        }
        // Re-applies the current index so each create logs the mask in use.
        setMaskIndex(mMaskIndex);

        // start initialize algorithm.
        mInitDone = false;
        mInitSignal = new CountDownLatch(1);
        mInitThread = new Thread(new InitRunnable(mInitSignal));
        mInitThread.start();

        // Runs at once; the worker itself blocks on mInitSignal until InitRunnable finishes.
        applyEffect(getFxImageView().getFinalFxImageEffect(), 107);
    }

    private class InitRunnable implements Runnable {
        CountDownLatch latch;

        public InitRunnable(CountDownLatch signal) {
            latch = signal;
        }

        @Override
        public void run() {
            // Bright points are computed only once and kept across create() calls, so
            // handleCancelSave and save reuse them.
            if (mLightenPoints == null) {
                mLocalMaxHelper.setBmp(mOriginalBitmap);
                mLightenPoints = mLocalMaxHelper.getResult();
            }
            // The field is read once so the null check and the later calls use the same helper
            // object.
            AsusFxEngine.BokehHelper helper = mBokehHelper;
            if (helper == null) {
                latch.countDown();
                return;
            }
            helper.initLightenMat(mLightenPoints, mOriginalBitmap);
            // The helper works on a half-size copy; applyEffect scales its output back to mWidth ×
            // mHeight.
            Bitmap half = FxUtility.resizeImage(mOriginalBitmap, mWidth / 2F, mHeight / 2F);
            helper.setOriBmp(half);
            latch.countDown();
            mInitDone = true;
        }
    }

    public void invalidateView(boolean isResetCropObj) {
        Bitmap bitmap = mDisplayBitmap;
        if (FxUtility.isBitmapDied(bitmap)) {
            Log.e("BokehController", "invalidateView fail");
            return;
        }
        // Passing null bounds keeps the view's current crop and zoom; only a reset uses the full
        // bitmap rectangle.
        RectF bound = (isResetCropObj) ? new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight())
                : null;
        getFxImageView().setRotation(0f);
        getFxImageView().initialize(bitmap, bound, bound, 0);
    }

    public void destroy() {
        Log.d("BokehController", "destroy");
        // Interrupting and joining lets the worker finish before the helper and bitmaps it uses
        // are destroyed below.
        if (mProcessThread != null) {
            mProcessThread.interrupt();
            try {
                mProcessThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mProcessThread = null;
        }
        // Drops pending messages so a late result is not shown after its bitmaps are recycled.
        mBokehHandler.removeCallbacksAndMessages(null);
        if (mBokehHelper != null) {
            mBokehHelper.destroyAll();
            mBokehHelper = null;
        }

        if (mDisplayBitmap != null) {
            mDisplayBitmap.recycle();
            mDisplayBitmap = null;
        }
        if (mWaterShedMask != null) {
            mWaterShedMask.recycle();
            mWaterShedMask = null;
        }
    }

    public boolean handleTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * The bound argument is not used; the mask is only stored and flagged for blurring.
     */
    public void setWatershedMask(Bitmap bitmap, RectF bound) {
        mWaterShedMask = bitmap;
        mMaskNeedsBlur = true;
    }

    @Override
    public void handleCancelSave() {
        // save() destroys and nulls the preview helper, so a new one is needed before create()
        // restarts init and preview.
        mBokehHelper = new AsusFxEngine.BokehHelper(mContext);
        create(mOriginalUri, mOriginalBitmap, getFxImageView().getFinalFxImageEffect());
    }

    public void applyEffect(final FxImageEffect effect, final int type) {
        // A request made while a worker is still alive is dropped, not queued.
        if (mProcessThread != null && mProcessThread.isAlive()) {
            Log.w("BokehController", "still processing!");
            return;
        }

        mProcessThread = new Thread() {
            public void run() {
                super.run();
                startProcessing();

                if (!mInitDone) {
                    try {
                        Log.d(TAG, "wait for initializing...");
                        mInitSignal.await();
                        Log.d(TAG, "initializing done.");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The blurred copy replaces the field, so the softened edge is reused by later
                // applies and by save.
                if (mMaskNeedsBlur && mWaterShedMask != null) {
                    mWaterShedMask = getBlurMask(mWaterShedMask, 25);
                }
                mMaskNeedsBlur = false;

                long time = System.currentTimeMillis();
                Bitmap bokehBmp = null;
                Bitmap cropBmp = null;
                Throwable error = null;
                boolean success = false;

                // On cycle 0 an out-of-memory error clears the view cache, runs the GC and
                // retries; a second one (cycle 1) or any other exception ends the loop with error
                // set.
                for (int cycle = 0; !success; cycle++) {
                    try {
                        mBokehHelper.setMaskBmp(getResizedMask(mBokehHelper.getMaxMaskSize()));
                        mBokehHelper.setLightenFactor(mMaskScale * mMaskScale * mLightenFactor * 20F);
                        bokehBmp = mBokehHelper.getBokehBmp();
                        bokehBmp = FxUtility.resizeImage(bokehBmp, mWidth, mHeight);
                        // DST_IN keeps the original's pixels only where the mask has alpha;
                        // drawing that copy over the bokeh image leaves the masked subject sharp.
                        if (FxUtility.isBitmapAlive(mWaterShedMask)) {
                            cropBmp = mOriginalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                            cropBmp.setHasAlpha(true);
                            Canvas tempCanvas = new Canvas(cropBmp);
                            Paint tempPaint = new Paint();
                            tempPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                            tempCanvas.drawBitmap(mWaterShedMask, 0, 0, tempPaint);
                            Canvas tempCanvas2 = new Canvas(bokehBmp);
                            tempCanvas2.drawBitmap(cropBmp, 0, 0, null);
                        }
                        if (cropBmp != null) {
                            cropBmp.recycle();
                            cropBmp = null;
                        }
                        success = true;
                        error = null;
                    } catch (OutOfMemoryError e) {
                        error = e;
                        Log.e(TAG, "OOM: " + error);
                        FxImageView fxImageView = getFxImageView();
                        fxImageView.destroyCache();
                        if (cycle >= 1) {
                            break;
                        }
                        System.gc();
                    } catch (Exception e) {
                        error = e;
                        Log.e(TAG, "Exception: " + error);
                        break;
                    }
                }
                if (FxConstants.DEBUG)
                    Log.e("BokehController", "applyEffect time: " + (System.currentTimeMillis() - time));

                // Exactly one message is posted: the error, or the bitmap with effect.mEffect as
                // arg1.
                if (error != null) {
                    Message.obtain(mBokehHandler, FxConstants.MSG_PROCESSEXCEPTION, error).sendToTarget();
                } else {
                    Message.obtain(mBokehHandler, type, effect.mEffect, 0, bokehBmp).sendToTarget();
                }
            }
        };
        mProcessThread.start();
    }


    @Override
    public void handleOnDraw(Canvas canvas) {
    }

    public Bitmap save(FxImageEffect effect) {
        Log.d(TAG, "save");

        // Free the memory for real-time preview
        mBokehHelper.destroyAll();
        mBokehHelper = null;
        AsusFxEngine.BokehHelper bokehHelperForSave = new AsusFxEngine.BokehHelper(mContext);

        Bitmap temp = FxImageLoader.loadSaveOriginBitmap(getContext(), mOriginalUri, effect.mEffect);
        // Divisor used after out-of-memory errors: it doubles each time, so attempts run at 1, 2,
        // 4, 8 and 16 times smaller, and a fifth failure returns null.
        int scaledOption = 1;
        float previewW = getFxImageView().getImageBounds().width();
        float previewH = getFxImageView().getImageBounds().height();
        if (temp != null) {
            boolean loop = true;
            for (int i = 0; loop && i < 5; i++) {
                try {
                    int originW = temp.getWidth();
                    int originH = temp.getHeight();

                    Log.d(TAG, "save: " + temp.getWidth() + " x " + temp.getHeight() +
                            ", previewW: " + previewW + ", previewH: " + previewH);
                    Bitmap cropBmp = null;
                    if (FxUtility.isBitmapAlive(mWaterShedMask)) {
                        cropBmp = temp.copy(Bitmap.Config.ARGB_8888, true);
                        cropBmp.setHasAlpha(true);
                    }

                    // Clearing and re-initializing on each attempt discards any state left by a
                    // failed one.
                    bokehHelperForSave.destroyAll();
                    bokehHelperForSave.initLightenMat(mLightenPoints, mOriginalBitmap);

                    // Same half-size processing as the preview; the result is scaled back to
                    // originW × originH below.
                    temp = FxUtility.resizeImage(temp, originW / 2F, originH / 2F);
                    bokehHelperForSave.setOriBmp(temp);

                    bokehHelperForSave.setMaskBmp(getResizedMask(bokehHelperForSave.getMaxMaskSize()));
                    bokehHelperForSave.setLightenFactor(mMaskScale * mMaskScale * mLightenFactor * 20F);
                    temp = bokehHelperForSave.getBokehBmpWithMemorySave();
                    temp = FxUtility.resizeImage(temp, originW, originH);

                    if (FxUtility.isBitmapAlive(cropBmp)) {
                        Canvas tempCanvas = new Canvas(cropBmp);
                        Paint tempPaint = new Paint();
                        tempPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                        // The mask is scaled to the working size here, since the saved image can
                        // be larger than the preview original.
                        Bitmap resizeMask = FxUtility.resizeImage(mWaterShedMask, originW, originH);
                        tempCanvas.drawBitmap(resizeMask, 0, 0, tempPaint);
                        Canvas tempCanvas2 = new Canvas(temp);
                        tempCanvas2.drawBitmap(cropBmp, 0, 0, null);
                        cropBmp.recycle();
                    }
                    loop = false;
                } catch (OutOfMemoryError e) {
                    if (i + 1 >= 5) {
                        Log.d(TAG, "save exception: " + e);
                        temp = null;
                        break;
                    }
                    if (temp != null) {
                        temp.recycle();
                    }
                    System.gc();
                    scaledOption *= 2;
                    temp = FxImageLoader.loadSaveOriginBitmap(getContext(), mOriginalUri, effect.mEffect);
                    // The original is reloaded before scaling, as temp may already have been
                    // halved or recycled during the failed attempt.
                    temp = FxUtility.resizeImage(temp, temp.getWidth() / scaledOption, temp.getHeight() / scaledOption);
                }
            }
        }

        if (temp != null) {
            // Maps the crop rectangle from preview coordinates (previewW × previewH) into the
            // saved bitmap's coordinates before cutting it out.
            RectF cropRect = FxUtility.inverseCrop(effect.mCropRect, temp, previewW, previewH);
            temp = Bitmap.createBitmap(temp, (int) cropRect.left, (int) cropRect.top, (int) cropRect.width(), (int) cropRect.height());
        }
        return temp;
    }

    public void setMaskIndex(int index) {
        Log.d(TAG, "setMaskIndex(" + index + ")");
        mMaskIndex = index;
    }

    /**
     * Converts the bitmap to a four-channel RGBA Mat, blurs only channel 3 (alpha) with a k × k
     * Gaussian, letting OpenCV derive sigma from k, and merges back into a new bitmap; OpenCV
     * needs k odd, as 25 is.
     */
    private Bitmap getBlurMask(Bitmap bitmap, int k) {
        // blurs the alpha channel of the mask
        Mat matBuffer = new Mat();
        org.opencv.android.Utils.bitmapToMat(bitmap, matBuffer);
        List<Mat> rgb = new ArrayList<>();
        org.opencv.core.Core.split(matBuffer, rgb);
        Imgproc.GaussianBlur(rgb.get(3), rgb.get(3), new Size(k, k), 0, 0);
        org.opencv.core.Core.merge(rgb, matBuffer);
        Bitmap blurBmp = Bitmap.createBitmap(matBuffer.width(), matBuffer.height(), Bitmap.Config.ARGB_8888);
        org.opencv.android.Utils.matToBitmap(matBuffer, blurBmp);
        return blurBmp;
    }

    private Bitmap getResizedMask(int max) {
        // Square mask side, never below 2: a helper maximum of 400 at scale 0.25 gives 100, and at
        // the 0.01 floor gives 4.
        int realMaskSize = (int) Math.max(mMaskScale * max, 2);
        TypedArray images = mContext.getResources().obtainTypedArray(R.array.bokeh_masks);
        // Loading is down-sampled toward the target to save memory, and the final resize makes the
        // size exact.
        Bitmap mask = FxImageLoader.loadDownSampleBitmapFromResource(mContext, images.getResourceId(mMaskIndex, 0), realMaskSize, realMaskSize);
        if (images != null) {
            images.recycle();
        }
        return FxUtility.resizeImage(mask, realMaskSize, realMaskSize);
    }

    public void setMaskScale(float value) {
        // Values below 0.01 are raised to 0.01, so the mask side never reaches zero before the
        // floor of 2 applies.
        mMaskScale = Math.max(value, 0.01F);
    }

    public float getMaskScale() {
        return mMaskScale;
    }

    public int getHighlight() {
        // The float is truncated toward zero, so 49.9 reads back as 49.
        return (int) mLightenFactor;
    }

    public void setHighlight(float value) {
        mLightenFactor = value;
    }
}
