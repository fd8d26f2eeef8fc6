/*
 * Runs the Droste effect for the editor. A background thread builds a preview result from a copy
 * of the preview bitmap, and save reruns the effect on the full-size original. create shows an
 * earlier result or the preview, and may start applyEffect at once. applyEffect allows one worker
 * thread at a time and posts the result or the error to mDrosteHandler, which copies the bitmap
 * into mDisplayBitmap and redraws through invalidateView. save runs on the caller's thread, maps
 * the preview-space rects to original pixels, and halves the working size after each out-of-memory
 * error.
 */
package com.teltario.camerafx.viewcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.engine.AsusFxEngine;
import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.utils.FxImageLoader;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxImageView;

public class DrosteController extends CommonController {
    private final String TAG = "DrosteController";

    /**
     * Source image URI, used to reload the preview when mOriginalBitmap is gone and to load the
     * full-size image in save.
     */
    private Uri mOriginalUri;
    private Bitmap mOriginalBitmap;
    /**
     * Latest effect result shown in the view; replaced by the handler and recycled in destroy.
     */
    private Bitmap mDisplayBitmap;

    /**
     * Worker of the current applyEffect run; while it is alive, new runs are refused.
     */
    private Thread mProcessThread = null;

    private Context mContext;

    public DrosteController(Context context, Handler messageTarget, FxImageView imageView) {
        super(context,  messageTarget, imageView);
        mContext = context;
    }

    @Override
    public void setWatershedMask(Bitmap watershedMaskBitmap, RectF maskRectViewCoord) {
        // No need in Droste.
    }

    @Override
    public void create(Uri imageUri, Bitmap previewOriginal, FxImageEffect parameters) {
        mOriginalUri = imageUri;
        mOriginalBitmap = previewOriginal;

        Log.d(TAG, "create: " + FxUtility.isBitmapAlive(mDisplayBitmap));
        // A result from an earlier run is shown again instead of being recomputed.
        if (FxUtility.isBitmapAlive(mDisplayBitmap)) {
            RectF bitmapRect = new RectF(0, 0, mDisplayBitmap.getWidth(), mDisplayBitmap.getHeight());
            getFxImageView().initialize(mDisplayBitmap, bitmapRect, bitmapRect, 0);
        } else {
            if (FxUtility.isBitmapAlive(previewOriginal)) {
                RectF bitmapRect = new RectF(0, 0, previewOriginal.getWidth(), previewOriginal.getHeight());
                getFxImageView().initialize(previewOriginal, bitmapRect, bitmapRect, 0);
            }
            // The effect only starts here when the animation setting is off and the Droste control
            // setting is on; otherwise the plain preview stays shown.
            if(!FxConstants.UI_SETTINGS[FxConstants.ENABLE_DROSTE_ANIMATION_INDEX] && FxConstants.UI_SETTINGS[FxConstants.USE_DROSTE_CONTROL_INDEX]){
                if (parameters != null)
                    applyEffect(parameters, 107);
                else
                    Log.e(TAG, "create effect obj is null");
            }
        }
    }

    public void invalidateView(boolean doRestCrop) {
        if (FxUtility.isBitmapDied(mDisplayBitmap)) {
            Log.e(TAG, "invalidateView fail");
            return;
        }

        RectF bitmapRect = null;
        // true resets the view's rects to the full bitmap; false passes null for them.
        if (doRestCrop) {
            bitmapRect = new RectF(0, 0, mDisplayBitmap.getWidth(), mDisplayBitmap.getHeight());
        }
        getFxImageView().setRotation(0);
        getFxImageView().initialize(mDisplayBitmap, bitmapRect, bitmapRect, 0);
    }

    @Override
    public void destroy() {
        Log.d(TAG, "destroy");
        if (mDisplayBitmap != null) {
            mDisplayBitmap.recycle();
            mDisplayBitmap = null;
        }
        // Interrupting only sets the thread's flag; dropping the reference lets a later
        // applyEffect start a new worker.
        if (mProcessThread != null) {
            mProcessThread.interrupt();
            mProcessThread = null;
        }
    }

    @Override
    public void applyEffect(final FxImageEffect effectParams, final int message) {
        // A request arriving while a run is still going is dropped, not queued.
        if (mProcessThread != null && mProcessThread.isAlive()) {
            Log.w(TAG, "still processing!");
            return;
        }

        Log.d(TAG, "applyEffect: " + effectParams.toString());
        mProcessThread = new Thread() {
            @Override
            public void run() {
                super.run();

                startProcessing();

                long time = System.currentTimeMillis();
                Bitmap bmpTarget = null;
                Bitmap bmpResult = null;
                Throwable throwable = null;

                // The copy keeps mOriginalBitmap intact, because bmpTarget is recycled after the
                // effect; with no live preview, the image is reloaded from the URI at preview
                // size.
                if (FxUtility.isBitmapAlive(mOriginalBitmap)) {
                    bmpTarget = FxUtility.copyBitmap(mOriginalBitmap);
                } else {
                    bmpTarget = FxImageLoader.loadPreviewOriginalImage(mContext, mOriginalUri, 1, (int)FxConstants.IMAGE_PREVIEW_SIZE, (int)FxConstants.IMAGE_PREVIEW_SIZE);
                }

                float zoom = effectParams.mDrosteZoom;
                int selectShape = effectParams.mSelectionShape;

                RectF tempInnerRect;
                tempInnerRect = new RectF(effectParams.mInnerRect);
                // Clamps the inner rect to the last pixel, e.g. width 1000 and right 1005 give
                // right 999; left and top are used as given.
                if (tempInnerRect.right >= bmpTarget.getWidth() - 1)
                    tempInnerRect.right = bmpTarget.getWidth() - 1;
                if (tempInnerRect.bottom >= bmpTarget.getHeight() - 1)
                    tempInnerRect.bottom = bmpTarget.getHeight() - 1;

                Rect rectInner = new Rect((int) tempInnerRect.left, (int) tempInnerRect.top, (int) tempInnerRect.right, (int) tempInnerRect.bottom);

                boolean isRunAlgo = true;
                int num_tries = 0;
                while (isRunAlgo) {
                    try {
                        // Shape 2 renders at the target's size in mode 1; any other shape renders
                        // in mode 2 at an output sized to the inner rect's aspect ratio.
                        if (selectShape == 2) {
                            bmpResult = AsusFxEngine.drosteEffect(bmpTarget, rectInner, zoom, effectParams.mDrosteFrameType, bmpTarget.getWidth(), bmpTarget.getHeight(), 1);
                        } else {
                            int dst_width = bmpTarget.getWidth();
                            int dst_height = bmpTarget.getHeight();
                            // The inner rect's longer side keeps the full dimension: on a 1000x800
                            // target, a 400x200 rect gives 1000x500 and a 200x400 rect gives
                            // 400x800.
                            if (rectInner.width() >= rectInner.height()) {
                                dst_height = (int)(((float)rectInner.height() / rectInner.width()) * dst_width);
                            } else {
                                dst_width = (int)(((float)rectInner.width() / rectInner.height()) * dst_height);
                            }
                            bmpResult = AsusFxEngine.drosteEffect(bmpTarget, rectInner, zoom, effectParams.mDrosteFrameType, dst_width, dst_height, 2);
                        }
                        isRunAlgo = false;
                        throwable = null;
                    } catch (OutOfMemoryError e) {
                        Log.e(TAG, "OOM: " + e);
                        throwable = e;
                        getFxImageView().destroyCache();
                        num_tries++;
                        if (num_tries < 2) {
                            System.gc();
                        } else {
                            break;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception: " + e);
                        throwable = e;
                        break;
                    }
                }

                if (bmpTarget != null)
                    bmpTarget.recycle();

                if (FxConstants.DEBUG)
                    Log.e(TAG, "applyEffect time: " + (System.currentTimeMillis() - time));
                // Errors go out as MSG_PROCESSEXCEPTION carrying the throwable; on success the
                // caller's message code is sent, with the effect id in arg1 and the result bitmap.
                if (throwable != null) {
                    Message.obtain(mDrosteHandler, FxConstants.MSG_PROCESSEXCEPTION, throwable).sendToTarget();
                } else {
                    Message.obtain(mDrosteHandler, message, effectParams.mEffect, 0, bmpResult).sendToTarget();
                }
            }
        };
        mProcessThread.start();
    }

    /**
     * Bound to the Looper of the thread that constructs this controller, so worker results are
     * applied on that thread.
     */
    private Handler mDrosteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bitmap bmp = null;

            // 107 redraws with the crop reset to the full result, while 108 keeps the view's crop;
            // both copy the result and call endProcessing.
            if (msg.what == 107) {
                // begin to process display
                bmp = (Bitmap) msg.obj;

                mDisplayBitmap = FxUtility.copyBitmap(bmp);
                invalidateView(true);

                endProcessing();
            } else if (msg.what == 108) {
                // begin to process display
                bmp = (Bitmap) msg.obj;

                mDisplayBitmap = FxUtility.copyBitmap(bmp);
                invalidateView(false);

                endProcessing();
            } else if (msg.what == FxConstants.MSG_PROCESSEXCEPTION) {
                // The error path calls passErrorMessage and not endProcessing.
                passErrorMessage(msg);
            }

            // The message's bitmap is recycled once it has been copied; mDisplayBitmap holds the
            // copy.
            if (bmp != null) {
                bmp.recycle();
            }
        }
    };

    @Override
    public Bitmap save(FxImageEffect effectParams) {
        Log.d(TAG, "save");

        Bitmap originBitmap = null;
        Bitmap bmpResult = null;
        // Loads the full-size original; if the loader returns null, save returns null.
        originBitmap = FxImageLoader.loadSaveOriginBitmap(mContext, mOriginalUri, effectParams.mEffect);

        float previewWidth = getFxImageView().getImageBounds().width();
        float previewHeight = getFxImageView().getImageBounds().height();

        if (originBitmap ==  null)
            return null;

        RectF srcInnerRect = new RectF(effectParams.mInnerRect);
        RectF srcOutterRect = new RectF(effectParams.mOutterRect);
        RectF srcCropRect = new RectF(effectParams.mCropRect);

        // Inverts the original-to-preview resize so the preview-space rects map to original
        // pixels; if the matrix can't be inverted, they stay in preview coordinates.
        Matrix o2pMatrix = FxUtility.getResizeImageMatrix(originBitmap.getWidth(), originBitmap.getHeight(), previewWidth, previewHeight);
        Matrix p2oMatrix = new Matrix();
        p2oMatrix.reset();
        if (o2pMatrix.invert(p2oMatrix)) {
            p2oMatrix.mapRect(srcInnerRect);
            p2oMatrix.mapRect(srcOutterRect);
            p2oMatrix.mapRect(srcCropRect);
        }

        Bitmap bmpTarget = originBitmap;
        float ratio = 1.0f;

        boolean isRunAlgo = true;
        int num_tries = 0;
        // Each pass starts again from the original and fresh rect copies, so nothing scaled
        // carries over from a failed pass.
        while (isRunAlgo) {
            try {
                bmpTarget = originBitmap;
                RectF innerRect = new RectF(srcInnerRect);
                RectF outterRect = new RectF(srcInnerRect);
                RectF cropRect = new RectF(srcCropRect);

                // After n out-of-memory errors, ratio is 2^n and the image and rects are scaled by
                // 1/ratio, e.g. 4000x3000 becomes 1000x750 after two errors.
                if (ratio > 1.0f) {
                    Matrix o2sMatrix = new Matrix();
                    o2sMatrix.reset();
                    o2sMatrix.setScale(1.0f / ratio, 1.0f / ratio);
                    bmpTarget = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), o2sMatrix, true);

                    o2sMatrix.mapRect(innerRect);
                    o2sMatrix.mapRect(outterRect);
                    o2sMatrix.mapRect(cropRect);
                }

                Log.d(TAG, "save: " + bmpTarget.getWidth() + " x " + bmpTarget.getHeight() + ", previewW: "
                        + previewWidth + ", previewH: " + previewHeight);

                // Same shape split as the preview; a shape other than 1 or 2 leaves bmpResult
                // null.
                if (effectParams.mSelectionShape == 2) {
                    bmpResult = AsusFxEngine.drosteEffect(bmpTarget,
                            new Rect((int) innerRect.left, (int) innerRect.top, (int) innerRect.right, (int) innerRect.bottom),
                            effectParams.mDrosteZoom, effectParams.mDrosteFrameType, bmpTarget.getWidth(), bmpTarget.getHeight(), 1);
                } else if (effectParams.mSelectionShape == 1) {
                    int dst_width = bmpTarget.getWidth();
                    int dst_height = bmpTarget.getHeight();
                    if (innerRect.width() >= innerRect.height()) {
                        dst_height = (int)(innerRect.height() / innerRect.width() * dst_width);
                    } else {
                        dst_width = (int)(innerRect.width() / innerRect.height() * dst_height);
                    }
                    bmpResult = AsusFxEngine.drosteEffect(bmpTarget,
                            new Rect((int) innerRect.left, (int) innerRect.top, (int) innerRect.right, (int) innerRect.bottom),
                            effectParams.mDrosteZoom, effectParams.mDrosteFrameType, dst_width, dst_height, 2);
                }

                // Output image
                if (bmpResult != null && cropRect != null) {
                    // An empty crop takes the whole result, and a crop wider or taller than the
                    // result is widened to span it, e.g. width 900 on an 800-wide result becomes 0
                    // to 800.
                    if (cropRect.width() <= 0 || cropRect.height() <= 0) {
                        cropRect = new RectF(0, 0, bmpResult.getWidth(), bmpResult.getHeight());
                    }

                    if (cropRect.width() > bmpResult.getWidth()) {
                        cropRect.left = 0;
                        cropRect.right = bmpResult.getWidth();
                    }

                    if (cropRect.height() > bmpResult.getHeight()) {
                        cropRect.top = 0;
                        cropRect.bottom = bmpResult.getHeight();
                    }

                    bmpResult = Bitmap.createBitmap(bmpResult, (int) cropRect.left, (int) cropRect.top, (int) cropRect.width(), (int) cropRect.height());
                }

                isRunAlgo = false;
            } catch (OutOfMemoryError e) {
                // Allows up to four retries, each after a GC at half the previous size; the fifth
                // error ends the loop and bmpResult is returned as it stands.
                num_tries++;
                if (num_tries < 5) {
                    System.gc();
                    ratio *= 2.0f;
                } else {
                    Log.d(TAG, "processOutput exception: " + e);
                    break;
                }
            }
        }

        return bmpResult;
    }

    /**
     * Consumes no touch input.
     */
    @Override
    public boolean handleTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Draws nothing over the image.
     */
    @Override
    public void handleOnDraw(Canvas canvas) { };
}
