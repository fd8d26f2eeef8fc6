/*
 * Renders a polar panorama of an image through the engine's polarPanorama call. On a worker
 * thread, applyEffect() takes the preview source, or loads a preview-size image from the Uri when
 * none is alive. It computes the zoom region, runs the engine and posts the result to
 * mPolorPanoramaHandler. Code 107 also hands the image to the view as its panorama image and
 * resets the bounds, while 108 from applyExtraEffect() only refreshes the display. create() shows
 * an existing display bitmap as is; save() repeats the work on the full-size image, shrinking it
 * after failures.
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

public class PolorPanoramaController extends CommonController {
    private final String TAG = "PolorPanoramaContoller";

    private Bitmap mOriginalBitmap;
    private Uri mOriginalUri;
    private Bitmap mDisplayBitmap;
    /**
     * Kept for the loader calls made from the worker thread and from save().
     */
    private Context mContext;
    
    /**
     * Worker of the current applyEffect(); while it is alive, new requests return.
     */
    private Thread mProcessThread = null;

    public PolorPanoramaController(Context ctx, Handler callback, FxImageView fxImageView) {
        super(ctx, callback, fxImageView);
        mContext = ctx;
    }

    /**
     * When this is called before create() with a live bitmap, create() shows it and starts no
     * processing.
     */
    public void setDisplayImage(Bitmap display) {
        mDisplayBitmap = FxUtility.copyBitmap(display);
    }

    public void create(
            Uri uri, Bitmap originalImage,
            FxImageEffect previousEffect) {

        mOriginalUri = uri;
        mOriginalBitmap = originalImage;

        // A live display bitmap means a result already exists, so previousEffect is not applied.
        // Otherwise the original is shown and the effect runs with code 107.
        Log.d(TAG, "create: " + FxUtility.isBitmapAlive(mDisplayBitmap));
        if (FxUtility.isBitmapAlive(mDisplayBitmap)) {
            RectF imageBound = new RectF(0, 0, mDisplayBitmap.getWidth(),
                    mDisplayBitmap.getHeight());
            getFxImageView().initialize(mDisplayBitmap, imageBound, imageBound, 0);
        } else {
            if (FxUtility.isBitmapAlive(originalImage)) {
                RectF imageBound = new RectF(0, 0, originalImage.getWidth(),
                        originalImage.getHeight());
                getFxImageView().initialize(originalImage, imageBound, imageBound, 0);
            }
            if (previousEffect != null) {
              applyEffect(previousEffect, 107);
            } else {
                Log.e(TAG, "create effect obj is null");
            }
        }
    }

    /**
     * Null bounds are passed unless resetCropObj is true; the rotation is cleared to 0 either way.
     */
    public void invalidateView(boolean resetCropObj) {
        if (FxUtility.isBitmapDied(mDisplayBitmap)) {
            Log.e(TAG, "invalidateView fail");
            return;
        }

        RectF imageBound = null;
        if (resetCropObj) {
            imageBound = new RectF(0, 0, mDisplayBitmap.getWidth(),
                    mDisplayBitmap.getHeight());
        }
        getFxImageView().setRotation(0);
        getFxImageView().initialize(mDisplayBitmap, imageBound, imageBound, 0);
    }

    @Override
    public void destroy() {
        Log.d(TAG, "destroy");
        if (mDisplayBitmap != null) {
            mDisplayBitmap.recycle();
            mDisplayBitmap = null;
        }
        if (mProcessThread != null) {
            mProcessThread.interrupt();
            mProcessThread = null;
        }
    }

    public void applyExtraEffect(FxImageEffect effect) {
        // Code 108 makes the handler refresh the display without handing the image to the view as
        // its panorama and without resetting the bounds.
        applyEffect(effect, 108);
    }

    @Override
    public void setWatershedMask(Bitmap mask, RectF maskRect) {
    }

    @Override
    public void applyEffect(final FxImageEffect effect, final int callbackMsg) {
        // A request made while the worker is alive is dropped without posting any message.
        if (mProcessThread != null && mProcessThread.isAlive()) {
            Log.w(TAG, "still processing!");
            return;
        }
        mProcessThread = new Thread() {
            public void run() {
                super.run();
                startProcessing();
                long time = System.currentTimeMillis();
                Bitmap result = null;
                Throwable error = null;

                Bitmap origin = null;
                // When the source bitmap is gone, a preview-size image is loaded from the Uri,
                // bounded by IMAGE_PREVIEW_SIZE on both sides.
                if (FxUtility.isBitmapAlive(mOriginalBitmap))
                    origin = FxUtility.copyBitmap(mOriginalBitmap);
                else
                    origin = FxImageLoader.loadPreviewOriginalImage(mContext, mOriginalUri, 
                                    1, (int)FxConstants.IMAGE_PREVIEW_SIZE, (int)FxConstants.IMAGE_PREVIEW_SIZE);

                int num_tries = 0;
                boolean noBitmap = true;
                while (noBitmap) {
                    try {
                        // The region is derived from the effect's zoom size over origin; the flip
                        // and rotation fields go straight to the engine.
                        Rect region = new Rect(FxUtility.calculateZoomSize(origin, effect.mZoomSize));
                        result = AsusFxEngine.polarPanorama(origin, region, effect.mFilp, effect.mRotationDegree);
                        noBitmap = false;
                        error = null;
                    } catch (OutOfMemoryError e) {
                        error = e;
                        Log.e(TAG, "OOM: " + e);
                        getFxImageView().destroyCache();
                        if (++num_tries < 2) {
                            System.gc();
                            continue;
                        }
                        break;
                    } catch (Exception e) {
                        error = e;
                        Log.e(TAG, "Exception: " + e);
                        break;
                    }
                }                
                // origin is recycled whether or not the engine call succeeded.
                if (origin != null) {
                    origin.recycle();
                }

                if (FxConstants.DEBUG) {
                    Log.e(TAG, "applyEffect time: " + (System.currentTimeMillis() - time));
                }

                // An error goes out as MSG_PROCESSEXCEPTION; on success, arg1 carries the effect
                // id and obj carries the panorama.
                if (error != null)
                    Message.obtain(mPolorPanoramaHandler, FxConstants.MSG_PROCESSEXCEPTION, error)
                            .sendToTarget();
                else
                    Message.obtain(mPolorPanoramaHandler, callbackMsg, effect.mEffect, 0, result)
                            .sendToTarget();
            }
        };
        mProcessThread.start();

    }


    /**
     * Runs on the caller's thread. The preview bounds are read first for inverseCrop. Each
     * OutOfMemoryError or NegativeArraySizeException doubles sampleSize, so the engine sees the
     * full image, then 1/2, 1/4, 1/8 and 1/16 scale. A fifth failure leaves noBitmap true.
     */
    public Bitmap save(FxImageEffect effect) {
        Log.d(TAG, "save");
        Bitmap result = null;
        Bitmap tmp = null;

        // 1. Load full size bitmap.
        final Bitmap origin = FxImageLoader.loadSaveOriginBitmap(mContext, mOriginalUri, effect.mEffect);

        // 2. Copy previous state for later use.
        final float previewW = getFxImageView().getImageBounds().width();
        final float previewH = getFxImageView().getImageBounds().height();

        // 3. Check full size bitmap to do generator.
        if (origin != null) {
            // 4. Apply image effect.
            Matrix halfMatrix;
            float sampleSize = 1;
            boolean noBitmap = true;
            int num_tries = 0;
            while (noBitmap) {
                // Each pass starts from the full image; a scaled copy replaces it only when
                // sampleSize is above 1.
                tmp = origin;
                try {
                    if (sampleSize > 1) {
                        halfMatrix = new Matrix();
                        halfMatrix.reset();
                        halfMatrix.setScale(1f / sampleSize, 1f / sampleSize);
                        tmp = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(),
                                origin.getHeight(), halfMatrix, true);

                    }
                    Log.d(TAG, "save: " + tmp.getWidth() + " x " + tmp.getHeight() + ", previewW: " + previewW + ", previewH: " + previewH);
                    Rect region = new Rect(FxUtility.calculateZoomSize(tmp, effect.mZoomSize));
                    result = AsusFxEngine.polarPanorama(tmp, region, effect.mFilp, effect.mRotationDegree);
                    // Cropping is inside the try, so a memory failure while cropping is also
                    // retried at a smaller scale.
                    if (result != null) {
                        final RectF finalCrop = FxUtility.inverseCrop(
                                effect.mCropRect, result, previewW, previewH);
                        result = Bitmap.createBitmap(result, (int) finalCrop.left,
                                (int) finalCrop.top,
                                (int) finalCrop.width(),
                                (int) finalCrop.height());
                    }
                    noBitmap = false;
                } catch (OutOfMemoryError e) {
                    if (++num_tries < 5) {
                        System.gc();
                        sampleSize *= 2;
                        continue;
                    }
                    Log.d(TAG, "save exception: " + e);
                    break;
                } catch (NegativeArraySizeException e) {
                    if (++num_tries < 5) {
                        System.gc();
                        sampleSize *= 2;
                        continue;
                    }
                    Log.d(TAG, "save exception: " + e);
                    break;
                }
            }
            // noBitmap still true means every attempt failed, so null is returned.
            if (noBitmap)
                result = null;
        }

        if (tmp != null) {
            tmp.recycle();
        }
        if (origin != null) {
            origin.recycle();
        }
        return result;
    }

    /**
     * Returns false so touch events are reported as not consumed.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * This effect draws nothing extra on the canvas.
     */
    public void handleOnDraw(Canvas canvas) {
    }

    /**
     * Created with the current thread's looper, so results are applied on that thread. Each result
     * is stored through copyBitmap(), and the message's own bitmap is recycled at the end of
     * handleMessage.
     */
    private Handler mPolorPanoramaHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bitmap tmp = null;
            if (msg.what == 107) {
                tmp = (Bitmap) msg.obj;
                mDisplayBitmap = FxUtility.copyBitmap(tmp);
                // Only the 107 path passes the image to the view as its panorama image and resets
                // the bounds to the new size.
                getFxImageView().setPolorPanoramaImage(tmp);
                invalidateView(true);
                endProcessing();
            } else if (msg.what == 108) {
                tmp = (Bitmap) msg.obj;
                mDisplayBitmap = FxUtility.copyBitmap(tmp);
                invalidateView(false);
                endProcessing();
            } else if (msg.what == FxConstants.MSG_PROCESSEXCEPTION) {
                passErrorMessage(msg);
            }
            if (tmp != null) {
                tmp.recycle();
            }
        }
    };
}
