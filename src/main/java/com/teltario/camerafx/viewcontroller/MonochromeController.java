/*
 * Renders a black-and-white look from the original bitmap on a worker thread. It converts the
 * image to gray and blurs it, or copies it when the kernel size is 0. It then soft-lights the gray
 * with a contrast-boosted blur to form a "lighten" layer and overlay-blends that layer with the
 * blur. The final image is the lighten layer with the overlay layer drawn on top at the mOverlay
 * percentage. The two middle layers are cached in fields and rebuilt only when the kernel size
 * changed or a layer was recycled, so an overlay change redoes only the cheap compositing. Results
 * reach the view through mMonoHandler, while save repeats the pipeline on a freshly loaded
 * full-size image.
 */
package com.teltario.camerafx.viewcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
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

public class MonochromeController extends CommonController {

    private final String TAG = "MonochromeController";

    /**
     * Preview-sized source for every pipeline run; save also uses its width as the reference when
     * scaling the kernel.
     */
    private Bitmap mOriginalBitmap;
    private Bitmap mDisplayBitmap;
    /**
     * Cached soft-light layer; each composite works on a copy of it, so it can be reused across
     * overlay changes.
     */
    private Bitmap mLightenBitmap;
    /**
     * Cached overlay-blend layer, drawn over a copy of mLightenBitmap at the mOverlay alpha.
     */
    private Bitmap mOverlayBitmap;

    // Original uri
    private Uri mOriginalUri;

    private Context mContext;
    /**
     * Set whenever the kernel size changes; the worker loop keeps rebuilding the cached layers
     * while it is true.
     */
    private boolean mRedoGaussian;
    /**
     * Volatile because setBlurKernelSize writes it while the worker reads it; a value of 0 means
     * no blur.
     */
    private volatile int mBlurKernelSize;
    /**
     * Overlay strength as a percentage from 0 to 100, turned into a paint alpha by scaling to 255.
     */
    private int mOverlay;

    private Thread mProcessThread = null;

    public MonochromeController(Context context, Handler handler, FxImageView fxImageView) {
        super(context, handler, fxImageView);
        mContext = context;
        mRedoGaussian = true;
        mBlurKernelSize = 12;
        mOverlay = 50;
    }

    @Override
    public void create(Uri originalUri, Bitmap originalBitmap, FxImageEffect fxObj) {
        mOriginalBitmap = originalBitmap;
        mOriginalUri = originalUri;
        Log.d(TAG, "create: " + FxUtility.isBitmapAlive(mOriginalBitmap));

        if (FxUtility.isBitmapAlive(mOriginalBitmap)) {
            // init ImageView
            RectF imageBounds = new RectF(0, 0, mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight());
            // Shows the untouched original right away, before the worker produces the effect.
            getFxImageView().initialize(mOriginalBitmap, imageBounds, imageBounds, 0);
        }

        // Starts the first render; 107 is the message code that mMonoHandler treats as a new
        // display bitmap.
        applyEffect(fxObj, 107);
    }

    public void invalidateView(boolean needContainer) {
        Bitmap display = null;
        if (!FxUtility.isBitmapDied(mDisplayBitmap)) {
            display = mDisplayBitmap;
        } else {
            Log.e(TAG, "invalidateView fail");
            return;
        }

        // With needContainer the container bounds equal the display size; otherwise null is passed
        // for them.
        RectF containerBounds = needContainer ? new RectF(0, 0, display.getWidth(), display.getHeight()) : null;
        getFxImageView().setRotation(0);
        getFxImageView().initialize(display, containerBounds, containerBounds, 0);
    }

    @Override
    public void setWatershedMask(Bitmap newMask, RectF maskRectF) {
        // Do nothing.
    }

    @Override
    public void destroy() {
        // Waits for the worker to finish before recycling, so the cached layers are not freed
        // while the pipeline may still use them.
        if (mProcessThread != null) {
            mProcessThread.interrupt();
            try {
                mProcessThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag of the calling thread, since its join was cut short.
                Thread.currentThread().interrupt();
            }
            mProcessThread = null;
        }
        // Drops queued result messages so no bitmap is installed after teardown.
        mMonoHandler.removeCallbacksAndMessages(null);
        if (mDisplayBitmap != null) {
            mDisplayBitmap.recycle();
            mDisplayBitmap = null;
        }
        if (mLightenBitmap != null) {
            mLightenBitmap.recycle();
            mLightenBitmap = null;
        }
        if (mOverlayBitmap != null) {
            mOverlayBitmap.recycle();
            mOverlayBitmap = null;
        }
    }

    @Override
    public void applyEffect(FxImageEffect fxObj, int whatSetBitmap) {
        // A request that arrives while the worker runs is dropped, not queued; only a kernel size
        // change is still picked up, through mRedoGaussian.
        if (mProcessThread != null && mProcessThread.isAlive()) {
            Log.w(TAG, "still processing!");
        } else {
            mProcessThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    startProcessing();
                    long t = System.currentTimeMillis();
                    Bitmap bitmap = null;
                    Throwable throwable = null;
                    boolean done = false;
                    int num_tries = 0;
                    do {
                        try {
                            // A loop rather than an if, so a size change during a rebuild leads to
                            // another rebuild with the new size.
                            while (mRedoGaussian || FxUtility.isBitmapDied(mLightenBitmap) || FxUtility.isBitmapDied(mOverlayBitmap)) {
                                // Reads the volatile size once so the same value drives the blur
                                // and the later comparison.
                                int blurKernelSize = mBlurKernelSize;
                                Bitmap gray = FxUtility.toGrayscale(mOriginalBitmap);
                                Bitmap gaussian;
                                if (blurKernelSize > 0) {
                                    gaussian = AsusFxEngine.gaussianBlurRS(mContext, gray, blurKernelSize);
                                } else {
                                    gaussian = gray.copy(Bitmap.Config.ARGB_8888, true);
                                }
                                mLightenBitmap = AsusFxEngine.softlightPegtopNative(gray,
                                        AsusFxEngine.contrastBrightnessBitmap(gaussian, 1, 20.0F));
                                // gray is no longer needed once the soft-light layer exists, but
                                // gaussian must live until the overlay blend below.
                                gray.recycle(); // release resource
                                mOverlayBitmap = AsusFxEngine.blendBitmapUsingXfermode(mLightenBitmap, gaussian, PorterDuff.Mode.OVERLAY);
                                gaussian.recycle(); // release resource
                                // A size set meanwhile, whose own call was dropped, rebuilds the
                                // layers again.
                                mRedoGaussian = blurKernelSize != mBlurKernelSize;
                            }
                            // Composites into a mutable copy so the cached lighten layer stays
                            // untouched for the next overlay change.
                            bitmap = mLightenBitmap.copy(Bitmap.Config.ARGB_8888, true);
                            Canvas canvas = new Canvas(bitmap);
                            Paint paint = new Paint();
                            // Scales the percentage to a 0 to 255 alpha with integer math, e.g.
                            // the default 50 gives 12750 / 100 = 127.
                            paint.setAlpha(mOverlay * 255 / 100);
                            canvas.drawBitmap(mOverlayBitmap, 0, 0, paint);
                            done = true;
                            // Clears an OOM recorded by an earlier attempt so a successful retry
                            // is not reported as an error.
                            throwable = null;
                        } catch (OutOfMemoryError e) {
                            throwable = e;
                            Log.e(TAG, "OOM: " + e);
                            // On OOM the view cache is dropped and the pass retried once after a
                            // GC; a second OOM ends the loop and is reported.
                            getFxImageView().destroyCache();
                            num_tries++;
                            if (num_tries < 2) {
                                System.gc();
                            } else {
                                break;
                            }
                        } catch (Exception e) {
                            // Any other exception ends the loop at once without a retry.
                            throwable = e;
                            Log.e(TAG, "Exception: " + e);
                            break;
                        }
                    } while (!done);
                    if (FxConstants.DEBUG) {
                        Log.e(TAG, "applyEffect time: " + (System.currentTimeMillis() - t));
                    }
                    if (throwable != null) {
                        // Results go through mMonoHandler so the display bitmap and view are
                        // updated on the handler's thread, not the worker.
                        Message.obtain(mMonoHandler, FxConstants.MSG_PROCESSEXCEPTION, throwable).sendToTarget();
                    } else {
                        // arg1 carries fxObj.mEffect and obj the composited bitmap.
                        Message.obtain(mMonoHandler, whatSetBitmap, fxObj.mEffect, 0, bitmap).sendToTarget();
                    }
                }
            };
            mProcessThread.start();
        }
    }

    @Override
    public boolean handleTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void handleOnDraw(Canvas canvas) {
        // do nothing.
    }

    @Override
    public Bitmap save(FxImageEffect fxObj) {
        Log.d(TAG, "save");
        // Reloads the source from mOriginalUri at save size instead of reusing the preview-sized
        // bitmap.
        Bitmap saveBitmap = FxImageLoader.loadSaveOriginBitmap(mContext, mOriginalUri, fxObj.mEffect);
        float previewWidth = getFxImageView().getImageBounds().width();
        float previewHeight = getFxImageView().getImageBounds().height();
        if (saveBitmap != null) {
            boolean done = false;
            int num_tries = 0;
            int ratio = 1;
            do {
                try {
                    Log.d(TAG, "save: " + saveBitmap.getWidth() + " x " + saveBitmap.getHeight()
                            + ", previewW: " + previewWidth + ", previewH: " + previewHeight);
                    saveBitmap = FxUtility.toGrayscale(saveBitmap);
                    Bitmap gaussian;
                    if (mBlurKernelSize > 0) {
                        // The kernel is scaled by save width over preview width so the blur keeps
                        // its proportion to the image; see resizeKernel.
                        int kernelSize = resizeKernel(mBlurKernelSize, (float) saveBitmap.getWidth() / (float) mOriginalBitmap.getWidth());
                        gaussian = AsusFxEngine.gaussianBlurCV(saveBitmap, kernelSize);
                    } else {
                        gaussian = saveBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    }

                    saveBitmap = AsusFxEngine.softlightPegtopNative(saveBitmap,
                            AsusFxEngine.contrastBrightnessBitmap(gaussian, 1, 20.0F));
                    Bitmap overlay = AsusFxEngine.blendBitmapUsingXfermode(saveBitmap, gaussian, PorterDuff.Mode.OVERLAY);
                    Canvas canvas = new Canvas(saveBitmap);
                    Paint paint = new Paint();
                    paint.setAlpha(mOverlay * 255 / 100);
                    canvas.drawBitmap(overlay, 0, 0, paint);
                    overlay.recycle();
                    done = true;
                } catch (OutOfMemoryError e) {
                    num_tries++;
                    // Each OOM reloads the source and shrinks it by a doubling factor, 2, 4, 8
                    // then 16; a fifth OOM returns null.
                    if (num_tries < 5) {
                        if (saveBitmap != null) {
                            saveBitmap.recycle();
                        }
                        System.gc();
                        ratio *= 2;
                        saveBitmap = FxImageLoader.loadSaveOriginBitmap(mContext, mOriginalUri, fxObj.mEffect);
                        if (saveBitmap == null) {
                            break;
                        }
                        saveBitmap = FxUtility.resizeImage(saveBitmap, saveBitmap.getWidth() / ratio, saveBitmap.getHeight() / ratio);
                    } else {
                        Log.d(TAG, "save exception: " + e);
                        saveBitmap = null;
                        break;
                    }
                }
            } while (!done);
        }
        if (saveBitmap != null) {
            // inverseCrop maps the crop rectangle from preview dimensions onto the saved bitmap,
            // and the bounds are truncated to whole pixels.
            RectF bounds = FxUtility.inverseCrop(fxObj.mCropRect, saveBitmap, previewWidth, previewHeight);
            saveBitmap = Bitmap.createBitmap(saveBitmap, (int) bounds.left, (int) bounds.top, (int) bounds.width(), (int) bounds.height());
        }
        return saveBitmap;
    }

    public int getBlurKernelSize() {
        return mBlurKernelSize;
    }

    public void setBlurKernelSize(final int blurKernelSize) {
        // Only marks the layers stale; nothing is rendered until applyEffect runs.
        mBlurKernelSize = blurKernelSize;
        mRedoGaussian = true;
    }

    public int getOverlay() {
        return mOverlay;
    }

    public void setOverlay(final int overlay) {
        // Takes effect on the next applyEffect or save without rebuilding the cached layers.
        mOverlay = overlay;
    }

    private int resizeKernel(int kernelSize, float ratio) {
        // Scales the kernel, truncates and forces an odd result: 12 at ratio 4.0 gives 48, bumped
        // to 49; at ratio 1.25 it gives 15, kept; a size of 0 stays 0.
        return kernelSize == 0 ? 0 : (int) (kernelSize * ratio) % 2 == 0 ? (int) (kernelSize * ratio) + 1 : (int) (kernelSize * ratio);
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructs the controller.
     */
    private Handler mMonoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only code 107 stores and shows a bitmap; a result sent with any other code is
            // ignored here.
            if (msg.what == 107) {
                mDisplayBitmap = (Bitmap) msg.obj;
                invalidateView(true);
                endProcessing();
            } else if (msg.what == FxConstants.MSG_PROCESSEXCEPTION) {
                passErrorMessage(msg);
            }
        }
    };
}
