/*
 * Produces one of six layered looks by stacking bitmaps into a MultiLayerGenerator, each with a
 * blend-mode name and extra values, then reading back the composite. fxObj.mMultiLayerEffect picks
 * the recipe in setGenerator. applyEffect runs the recipe on a worker at preview size and posts
 * the result to mMultiLayerHandler, which shows it. save reloads the image at save size, scales
 * the size-dependent layer values by the width ratio to the preview, shrinks the input on memory
 * errors and crops the result. The private helpers build the layer inputs: a lightness gray, solid
 * colour fills, resource masks sized to the image and a noisy single-channel gray.
 */
package com.teltario.camerafx.viewcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.R;
import com.teltario.camerafx.engine.filter.MultiLayerGenerator;
import com.teltario.camerafx.engine.filter.RGBTuner;
import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.utils.FxImageLoader;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxImageView;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class MultiLayerController extends CommonController {

    private final String TAG = "MultiLayerController";

    private Bitmap mOriginalBitmap;
    private Bitmap mDisplayBitmap;

    // Original uri
    private Uri mOriginalUri;

    /**
     * Shared compositor: setGenerator fills it, callers read the result with getBitmap and then
     * reset it.
     */
    private MultiLayerGenerator generator;

    private Thread mProcessThread = null;

    public MultiLayerController(Context context, Handler handler, FxImageView fxImageView) {
        super(context, handler, fxImageView);
        generator = new MultiLayerGenerator();
    }

    @Override
    public void create(Uri originalUri, Bitmap originalBitmap, FxImageEffect fxObj) {
        mOriginalBitmap = originalBitmap;
        mOriginalUri = originalUri;
        Log.d(TAG, "create: " + FxUtility.isBitmapAlive(mOriginalBitmap));

        if (FxUtility.isBitmapAlive(mOriginalBitmap)) {
            // init ImageView
            RectF imageBounds = new RectF(0, 0, mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight());
            // Shows the original right away while the worker renders.
            getFxImageView().initialize(mOriginalBitmap, imageBounds, imageBounds, 0);
        }
        if (fxObj != null) {
            // 107 is the code mMultiLayerHandler treats as a new display bitmap; with no effect
            // object nothing is rendered.
            applyEffect(fxObj, 107);
        } else {
            Log.e(TAG, "create effect obj is null");
        }
    }

    public void invalidateView(boolean needContainer) {
        Bitmap display;
        if (!FxUtility.isBitmapDied(mDisplayBitmap)) {
            display = mDisplayBitmap;
        } else {
            Log.e(TAG, "invalidateView fail");
            return;
        }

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
        Log.d(TAG, "destroy");
        if (mProcessThread != null) {
            mProcessThread.interrupt();
            mProcessThread = null;
        }
        if (mDisplayBitmap != null) {
            mDisplayBitmap.recycle();
            mDisplayBitmap = null;
        }
        if (generator != null)
            generator.destroy();
    }

    @Override
    public void applyEffect(FxImageEffect fxObj, int whatSetBitmap) {

        // A request made while the worker runs is dropped, not queued.
        if (mProcessThread != null && mProcessThread.isAlive()) {
            Log.w(TAG, "still processing!");
            return;
        }

        // Without a live preview source there is nothing to render, so no worker starts.
        if (FxUtility.isBitmapDied(mOriginalBitmap)) {
            Log.e(TAG, "OriginalBitmap has died...");
            return;
        }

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
                        // Preview renders use ratio 1 because mOriginalBitmap is the reference
                        // width for the scaled layer values.
                        setGenerator(mOriginalBitmap, fxObj.mMultiLayerEffect, 1);
                        bitmap = generator.getBitmap();
                        // Clears the layers right away so the next run, preview or save, starts
                        // empty.
                        generator.reset();
                        done = true;
                        throwable = null;
                    } catch (OutOfMemoryError e) {
                        // On OOM the view cache is dropped and the run retried once after a GC; a
                        // second OOM ends the loop and is reported through the handler.
                        throwable = e;
                        Log.e(TAG, "OOM: " + e);
                        getFxImageView().destroyCache();
                        num_tries++;
                        if (num_tries < 2) {
                            System.gc();
                        } else {
                            break;
                        }
                    } catch (Exception e) {
                        // Any other exception is reported at once without a retry.
                        throwable = e;
                        Log.e(TAG, "Exception: " + e);
                        break;
                    }
                } while (!done);
                if (FxConstants.DEBUG) {
                    Log.e(TAG, "applyEffect time: " + (System.currentTimeMillis() - t));
                }
                if (throwable != null) {
                    Message.obtain(mMultiLayerHandler, FxConstants.MSG_PROCESSEXCEPTION, throwable).sendToTarget();
                } else {
                    // arg1 carries fxObj.mEffect and obj the result bitmap.
                    Message.obtain(mMultiLayerHandler, whatSetBitmap, fxObj.mEffect, 0, bitmap).sendToTarget();
                }
            }
        };
        mProcessThread.start();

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
        // Reloads the source from mOriginalUri at save size rather than reusing the preview
        // bitmap.
        Bitmap saveBitmap = FxImageLoader.loadSaveOriginBitmap(getContext(), mOriginalUri, fxObj.mEffect);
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
                    // Recomputed on each try, so a shrunken retry gets smaller values: a
                    // 4000-pixel-wide save of a 1000-pixel preview gives 4, turning 30 into 120,
                    // and after halving to 2000 it gives 2, or 60.
                    float ratioBlur = (float) saveBitmap.getWidth() / (float) mOriginalBitmap.getWidth();
                    setGenerator(saveBitmap, fxObj.mMultiLayerEffect, ratioBlur);
                    saveBitmap = generator.getBitmap();
                    generator.reset();
                    done = true;
                } catch (OutOfMemoryError e) {
                    num_tries++;
                    // Each OOM reloads the source and divides it by a doubling factor, 2, 4, 8
                    // then 16; a fifth OOM frees the bitmap and returns null.
                    if (num_tries < 5) {
                        if (saveBitmap != null) {
                            saveBitmap.recycle();
                        }
                        System.gc();
                        ratio *= 2;
                        saveBitmap = FxImageLoader.loadSaveOriginBitmap(getContext(), mOriginalUri, fxObj.mEffect);
                        if (saveBitmap == null) {
                            break;
                        }
                        saveBitmap = FxUtility.resizeImage(saveBitmap, saveBitmap.getWidth() / ratio, saveBitmap.getHeight() / ratio);
                    } else {
                        Log.d(TAG, "save exception: " + e);
                        if (saveBitmap != null) {
                            saveBitmap.recycle();
                        }
                        saveBitmap = null;
                        break;
                    }

                }

            } while (!done);
        }
        if (saveBitmap != null) {
            // inverseCrop maps the crop rectangle from preview dimensions onto the saved bitmap;
            // the bounds are truncated to whole pixels.
            RectF bounds = FxUtility.inverseCrop(fxObj.mCropRect, saveBitmap, previewWidth, previewHeight);
            saveBitmap = Bitmap.createBitmap(saveBitmap, (int) bounds.left, (int) bounds.top, (int) bounds.width(), (int) bounds.height());
        }
        return saveBitmap;
    }

    private Handler mMultiLayerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only code 107 stores and shows a bitmap, and the view is given null container
            // bounds.
            if (msg.what == 107) {
                mDisplayBitmap = (Bitmap) msg.obj;
                invalidateView(false);
                endProcessing();
            } else if (msg.what == FxConstants.MSG_PROCESSEXCEPTION) {
                passErrorMessage(msg);
            }
        }
    };

    /**
     * Fills the generator with the layers of recipe index 0 to 5; any other index leaves it empty
     * after the reset. In cases 2 to 4 the second entry of each float array is multiplied by
     * ratioBlur, so it grows with image width.
     */
    private void setGenerator(Bitmap saveBitmap, int index, float ratioBlur) {

        // Clears any layers left by an earlier or failed run so recipes never stack.
        generator.reset();
        RGBTuner tuner = new RGBTuner();

        switch (index) {
            case 0:
                generator.addLayer(getPsGray(saveBitmap), "Normal");
                generator.addLayer(saveBitmap, "Overlay", 50);
                generator.addLayer(saveBitmap, "SoftLightPhotoshop", 50);
                break;
            case 1:
                // Red and green get the same two points, (85, 40) and (170, 215), while blue gets
                // only its end points, (0, 25) and (255, 230); the tuned copy becomes the base
                // layer.
                tuner.addRedPoint(85, 40)
                        .addRedPoint(170, 215)

                        .addGreenPoint(85, 40)
                        .addGreenPoint(170, 215)

                        .addBluePoint(0, 25)
                        .addBluePoint(255, 230);

                generator.addLayer(tuner.getBitmap(saveBitmap), "Normal", new float[]{0f, 0f, 0.8f, 0f, 1f, 0f});
                generator.addLayer(getColorBitmap(saveBitmap, 0xffff00ff), "Screen", 90);
                // The vignette mask is sized to the source so it lines up with the other layers.
                generator.addLayer(getResMask(R.drawable.filter_vignette_0, saveBitmap), "Multiply", 50);
                break;
            case 2:
                generator.addLayer(saveBitmap, "Normal");
                generator.addLayer(saveBitmap, "Screen", new float[]{50, 30 * ratioBlur, 1f, 0f, 1f, 0f});
                generator.addLayer(saveBitmap, "Overlay", new float[]{50, 30 * ratioBlur, 1f, 0f, 1f, 0f});
                generator.addLayer(saveBitmap, "SoftLightPhotoshop", 50);
                break;
            case 3:
                generator.addLayer(getPsGray(saveBitmap), "Normal");
                generator.addLayer(saveBitmap, "Screen", new float[]{50, 30 * ratioBlur, 1f, 0f, 1f, 0f});
                generator.addLayer(saveBitmap, "Overlay", new float[]{50, 30 * ratioBlur, 1f, 0f, 1f, 0f});
                generator.addLayer(saveBitmap, "SoftLightPhotoshop", 50);
                break;
            case 4:
                // One gray bitmap is shared by all four layers of this recipe.
                Bitmap secondLayer = getPsGray(saveBitmap);
                generator.addLayer(secondLayer, "Normal");
                generator.addLayer(secondLayer, "SoftLightPhotoshop", new float[]{0, 30 * ratioBlur, 1f, 0f, 1f, 0f});
                generator.addLayer(secondLayer, "Screen", new float[]{70, 30 * ratioBlur, 1f, 0f, 1f, 0f});
                generator.addLayer(secondLayer, "Overlay", 50);
                break;
            case 5:
                // Noise is added on top of the lightness gray; strength 40 shifts each pixel by
                // -20 to +19.
                generator.addLayer(addNoiseSingleChannel(getPsGray(saveBitmap), 40), "Normal");
                generator.addLayer(getColorBitmap(saveBitmap, 0xffffec3c), "Multiply", 90);
                generator.addLayer(getResMask(R.drawable.filter_vignette_1, saveBitmap), "Screen", 40);
                break;
            default:
                break;
        }

    }

    /*
     * Bitmap tools
     */

    private Bitmap getResMask(int drawId, int width, int height) {
        // The resize after the downsampled decode makes the mask exactly width by height, matching
        // the layer it is blended with.
        Bitmap returnBitmap = FxImageLoader.loadDownSampleBitmapFromResource(getContext(), drawId, width, height);
        returnBitmap = FxUtility.resizeImage(returnBitmap, width, height);
        return returnBitmap;
    }

    private Bitmap getResMask(int drawId, Bitmap originalBitmap) {
        return getResMask(drawId, originalBitmap.getWidth(), originalBitmap.getHeight());
    }

    private Bitmap getColorBitmap(int w, int h, int color) {
        // A fresh ARGB_8888 bitmap of the requested size, filled with one colour, alpha included.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private Bitmap getColorBitmap(Bitmap origin, int color) {
        return getColorBitmap(origin.getWidth(), origin.getHeight(), color);
    }

    private Bitmap getPsGray(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int pixels[] = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);

        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            // Lightness is the mean of the largest and smallest channel, truncated: r 200, g 100,
            // b 50 gives (200 + 50) / 2 = 125; alpha is kept.
            int L = (Math.max(r, Math.max(g, b)) + Math.min(r, Math.min(g, b))) / 2;
            pixels[i] = Color.argb(Color.alpha(color), L, L, L);
        }
        Bitmap returnBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        returnBitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return returnBitmap;
    }

    private Bitmap addNoiseSingleChannel(Bitmap origin, int strength) {
        int w = origin.getWidth();
        int h = origin.getHeight();

        Mat srcMat = new Mat(), noiseMat;
        Utils.bitmapToMat(origin, srcMat);
        // bitmapToMat yields four channels; this reduces them to one 8-bit gray channel so the
        // single-channel noise can be added.
        Imgproc.cvtColor(srcMat, srcMat, Imgproc.COLOR_BGR2GRAY);

        noiseMat = new Mat(h, w, CvType.CV_8UC1);
        // Uniform noise in the range 0 up to, not including, strength.
        Core.randu(noiseMat, 0, strength);
        // Shifting down by half the strength first centres the noise: with strength 40 a value of
        // 100 ends between 80 and 119. Unsigned 8-bit math saturates, so 10 drops to 0 before the
        // noise and lands between 0 and 39.
        Core.add(srcMat, new Scalar(-strength / 2), srcMat);
        Core.add(srcMat, noiseMat, srcMat);

        noiseMat.release();

        Bitmap returnBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // matToBitmap expands the single gray channel back into the ARGB bitmap.
        Utils.matToBitmap(srcMat, returnBitmap);
        srcMat.release();
        return returnBitmap;
    }
}
