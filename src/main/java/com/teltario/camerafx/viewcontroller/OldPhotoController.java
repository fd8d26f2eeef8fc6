/*
 * Turns a source bitmap into a desaturated, aged look. create() shows the source in the view and,
 * given a previous effect, calls applyEffect(). Its worker thread builds a layer stack with
 * getGenerator() and posts the blended bitmap to mOldPhotoHandler, which stores it as the display
 * bitmap and redraws on the handler's thread. The style from setStyle() is read when the worker or
 * save() runs, so it must be set before those calls. save() reloads the full-size image from the
 * stored Uri, runs the same stack with a scale ratio and crops the result.
 */
package com.teltario.camerafx.viewcontroller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.R;
import com.teltario.camerafx.engine.filter.MultiLayerGenerator;
import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.utils.FxImageLoader;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxImageView;

/**
 * Applies one of five old-photo styles (index 0 to 4) by stacking layers in a MultiLayerGenerator
 * on a worker thread. Results come back through mOldPhotoHandler: 107 carries the bitmap and 501
 * carries the Throwable.
 */
public class OldPhotoController extends CommonController {
    private static final String TAG = OldPhotoController.class.getSimpleName();

    /**
     * Source image used for previews; its width is the reference for the save-time scale ratio.
     */
    private Bitmap mOriginalBitmap;
    /**
     * Last processed result shown in the view; it is recycled by destroy().
     */
    private Bitmap mDisplayBitmap;
    /**
     * Kept so save() can reload the full-size image instead of using the preview source.
     */
    private Uri mOriginalUri;

    /**
     * Worker of the current applyEffect() call; while it is alive, new requests are dropped.
     */
    private Thread mProcessThread = null;
    /**
     * Read by getGenerator(); a value outside 0 to 4 matches no case and yields a generator with
     * no layers.
     */
    private int mStyleIndex = 0;

    public OldPhotoController(Context ctx, Handler callback, FxImageView fxImageView) {
        super(ctx, callback, fxImageView);
    }

    /**
     * The view is filled with the source before processing so something shows right away. A source
     * that is not alive skips that step, but the effect is still requested, and applyEffect()
     * makes its own liveness check.
     */
    public void create(
            Uri uri, Bitmap originalImage,
            FxImageEffect previousEffect) {

        mOriginalBitmap = originalImage;
        mOriginalUri = uri;
        Log.d(TAG, "create: " + FxUtility.isBitmapAlive(mOriginalBitmap));
        if (FxUtility.isBitmapAlive(mOriginalBitmap)) {
            RectF imageBound = new RectF(0, 0, mOriginalBitmap.getWidth(),
                    mOriginalBitmap.getHeight());
            getFxImageView().initialize(mOriginalBitmap, imageBound, imageBound, 0);
        }
        if (previousEffect != null) {
          // Message code 107 is the one the handler treats as a finished result to store and show.
          applyEffect(previousEffect, 107);
        } else {
            Log.e(TAG, "create effect obj is null");
        }
    }

    /**
     * With resetCropObj false, null bounds are passed instead of the display bitmap's full size;
     * the view rotation is cleared to 0 either way.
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

    /**
     * Takes effect on the next applyEffect() or save().
     */
    public void setStyle(int styleIndex) {
        mStyleIndex = styleIndex;
    }

    @Override
    public void destroy() {
        Log.d(TAG, "destroy");

        // The worker is interrupted and forgotten, so a later applyEffect() will start a new one.
        if (mProcessThread != null) {
            mProcessThread.interrupt();
            mProcessThread = null;
        }


        // Only the display bitmap is recycled here; the original bitmap is left to whoever passed
        // it in.
        if (mDisplayBitmap != null) {
            mDisplayBitmap.recycle();
            mDisplayBitmap = null;
        }
    }

    @Override
    public void applyEffect(final FxImageEffect effect, final int callbackMsg) {

        if (mProcessThread != null && mProcessThread.isAlive()) {
            Log.w(TAG, "still processing!");
            return;
        }

        if (FxUtility.isBitmapDied(mOriginalBitmap)) {
            Log.e(TAG, "OriginalBitmap has died...");
            return;
        }

        mProcessThread = new Thread() {
            public void run() {
                super.run();

                // Called from the worker thread; the matching endProcessing() runs in the handler
                // only after a successful result.
                startProcessing();

                long time = System.currentTimeMillis();

                Bitmap target = null;
                Throwable error = null;

                // The first OutOfMemoryError clears the view cache, runs a GC and retries. A
                // second one ends the loop with the error kept. Any other exception ends the loop
                // at once.
                int num_tries = 0;
                boolean noBitmap = true;
                while (noBitmap) {
                    try {
                        // 1. initialize MultiLayerGenerator with target
                        MultiLayerGenerator generator =
                                getGenerator(mOriginalBitmap, mStyleIndex, 1);

                        // The blended bitmap is fetched before destroy() is called on the
                        // generator.
                        target = generator.getBitmap();
                        error = null;

                        generator.destroy();
                        noBitmap = false;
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

                if (FxConstants.DEBUG) {
                    Log.e(TAG, "applyEffect time: " + (System.currentTimeMillis() - time));
                }

                // An error goes out as MSG_PROCESSEXCEPTION with the Throwable in obj. On success,
                // the callback code carries the effect id in arg1 and the bitmap in obj.
                if (error != null)
                    Message.obtain(mOldPhotoHandler, FxConstants.MSG_PROCESSEXCEPTION, error)
                            .sendToTarget();
                else
                    Message.obtain(mOldPhotoHandler, callbackMsg, effect.mEffect, 0, target)
                            .sendToTarget();
            }
        };
        mProcessThread.start();
    }

    /**
     * Runs on the caller's thread. The preview bounds are read before processing because
     * inverseCrop needs them, together with the crop rectangle and the full-size result.
     */
    public Bitmap save(FxImageEffect effect) {
        Log.d(TAG, "save");

        Bitmap result = null;

        // 1. Load full size bitmap.
        result = FxImageLoader.loadSaveOriginBitmap(getContext(), mOriginalUri, effect.mEffect);

        // 2. Copy previous state for later use.
        final float previewW = getFxImageView().getImageBounds().width();
        final float previewH = getFxImageView().getImageBounds().height();

        // 3. Check full size bitmap to do generator.
        if (result != null) {

            // 4. Apply image effect.
            boolean noBitmap = true;
            int num_tries = 0;
            int sampleSize = 1;
            while (noBitmap) {
                try {                    
                    Log.d(TAG, "save: " + result.getWidth() + " x "
                            + result.getHeight() + ", previewW: " + previewW
                            + ", previewH: " + previewH);
                    // Full width over preview width, e.g. 4000 / 1000 gives 4. It is recomputed on
                    // each pass, so a shrunken retry gives a smaller ratio.
                    final float ratio = (float) result.getWidth() / (float) mOriginalBitmap.getWidth();

                    // 1. initialize MultiLayerGenerator with target
                    MultiLayerGenerator generator =
                            getGenerator(result, mStyleIndex, ratio);

                    result = generator.getBitmap();

                    generator.destroy();
                    noBitmap = false;
                } catch (OutOfMemoryError e) {
                    // Up to four retries. Each recycles the failed bitmap, reloads the full image
                    // and divides it by a doubling factor, so a 4000-pixel width becomes 2000,
                    // 1000, 500, then 250. A fifth failure, or a reload that returns null, leaves
                    // result null.
                    if (++num_tries < 5) {
                        if (result != null) {
                            result.recycle();
                        }
                        System.gc();

                        sampleSize *= 2;

                        result = FxImageLoader.loadSaveOriginBitmap(getContext(), mOriginalUri, effect.mEffect);
                        if (result == null) {
                            break;
                        }
                        // Scaling is applied to the freshly reloaded full image, not to the
                        // previous attempt, so the factor does not compound.
                        result = FxUtility.resizeImage(result, result.getWidth() / sampleSize, result.getHeight() / sampleSize);
                        continue;
                    }
                    Log.d(TAG, "save exception: " + e);
                    result = null;
                    break;
                }
            }
        }

        // 5. Check result
        if (result != null) {
            // 6. Do inverse crop
            final RectF finalCrop = FxUtility.inverseCrop(
                    effect.mCropRect, result, previewW, previewH);

            // Cuts the crop rectangle out of the processed image, truncating its left, top and
            // size to ints.
            result = Bitmap.createBitmap(
                result, (int) finalCrop.left, (int) finalCrop.top,
                (int) finalCrop.width(), (int) finalCrop.height());
        }
        return result;
    }

    /**
     * This effect draws nothing extra on the canvas.
     */
    public void handleOnDraw(Canvas canvas) {

    }

    /**
     * Returns false so touch events are reported as not consumed.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Created with the current thread's looper, so the display bitmap and view are updated on that
     * thread rather than on the worker.
     */
    @SuppressLint("HandlerLeak")
    private Handler mOldPhotoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only code 107 is treated as a result; other callback codes are not handled here.
            if (msg.what == 107) {
                mDisplayBitmap = (Bitmap) msg.obj;
                invalidateView(false);
                endProcessing();
            } else if (msg.what == FxConstants.MSG_PROCESSEXCEPTION) {
                // Errors go to the shared error path; endProcessing() is not called on this
                // branch.
                passErrorMessage(msg);
            }
        }
    };

    /**
     * Every style starts with the desaturated image as a Normal base layer. It then stacks
     * textures, solid fills or noise, each with a blend mode name and an opacity or parameter
     * array. Textures and fills are built at bmp's size so the layers line up.
     */
    private MultiLayerGenerator getGenerator(Bitmap bmp, int effectIndex, float ratio) {
        MultiLayerGenerator generator = new MultiLayerGenerator();

        switch (effectIndex) {
            case 0:
                generator.addLayer(getPsGray(bmp), "Normal");
                // One texture bitmap serves two layers: Normal at 80 and Screen at 50.
                Bitmap tmpBmp = getBitmapResource(R.drawable.old_style1_texture, bmp);
                generator.addLayer(tmpBmp, "Normal", 80);
                generator.addLayer(tmpBmp, "Screen", 50);
                break;
            case 1:
                generator.addLayer(getPsGray(bmp), "Normal");
                // The same solid fill is used for a Multiply layer here and for a
                // SoftLightPhotoshop layer further down.
                tmpBmp = getColorBitmap(bmp, Color.rgb(0xbe, 0x75, 0x1d));
                generator.addLayer(tmpBmp, "Multiply", 60);

                final Bitmap tmpBmp2 = getBitmapResource(R.drawable.old_style2_texture, bmp);
                generator.addLayer(tmpBmp2, "Screen", 60);

                generator.addLayer(tmpBmp, "SoftLightPhotoshop", 50);
                generator.addLayer(null, "SoftLightPhotoshop", 40);
                break;
            case 2:
                generator.addLayer(getPsGray(bmp), "Normal");

                tmpBmp = getColorBitmap(bmp, Color.rgb(0x94, 0x8c, 0x75));
                generator.addLayer(tmpBmp, "Normal", 80);
                generator.addLayer(tmpBmp, "Color", 30);
                generator.addNoise(15);
                // The second value grows with ratio: it is 25 for the preview and 100 at ratio 4
                // on the full-size image.
                generator.addLayer(null, "SoftLightPhotoshop",
                        new float[] {
                                0f,
                                25f * ratio, 1f, 0f,
                                1f, 0f
                        });

                break;
            case 3:
                generator.addLayer(getPsGray(bmp), "Normal");

                generator.addNoise(8);
                Bitmap tmpBmp3 = getBitmapResource(R.drawable.old_style4_texture, bmp);
                generator.addLayer(tmpBmp3, "Screen", 40);
                break;
            case 4:
                generator.addLayer(getPsGray(bmp), "Normal");

                Bitmap tmpBmp4 = getBitmapResource(R.drawable.old_style5_texture, bmp);
                generator.addLayer(tmpBmp4, "Multiply", 15);
                break;
        }

        return generator;
    }

    /**
     * The texture's size is read with inJustDecodeBounds without decoding pixels. The texture is
     * then loaded down-sampled, turned when its orientation differs from the target, and finally
     * resized to exactly reqW by reqH.
     */
    private Bitmap getBitmapResource(int resId, int reqW, int reqH) {
        BitmapFactory.Options ops = new BitmapFactory.Options();
        ops.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getContext().getResources(), resId, ops);

        Bitmap mask;
        // rotate the texture when its orientation differs from the requested one
        if (ops.outWidth > ops.outHeight ^ reqW > reqH) {
            mask = FxImageLoader.loadDownSampleBitmapFromResource(getContext(), resId,
                    reqH, reqW);
            Matrix matrix = new Matrix();
            matrix.postRotate(-90);
            mask = Bitmap.createBitmap(mask, 0, 0, mask.getWidth(),
                    mask.getHeight(), matrix, false);
        } else {
            mask = FxImageLoader.loadDownSampleBitmapFromResource(getContext(), resId,
                    reqW, reqH);
        }

        return FxUtility.resizeImage(mask, reqW, reqH);
    }

    private Bitmap getBitmapResource(int resId, Bitmap src) {
        return getBitmapResource(resId, src.getWidth(), src.getHeight());
    }

    /**
     * Solid ARGB_8888 fill used as a flat colour layer.
     */
    private Bitmap getColorBitmap(int w, int h, int color) {
        Bitmap colorBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        colorBitmap.eraseColor(color);
        return colorBitmap;
    }

    private Bitmap getColorBitmap(Bitmap src, int color) {
        return getColorBitmap(src.getWidth(), src.getHeight(), color);
    }

    /**
     * Sets each pixel to its lightness and keeps its alpha, e.g. R=200, G=100, B=50 gives
     * (200+50)/2 = 125. It allocates a w*h int array and a new bitmap, so a large image can throw
     * OutOfMemoryError, which the callers' retry loops catch.
     */
    private Bitmap getPsGray(Bitmap bmp) {
        final int w = bmp.getWidth();
        final int h = bmp.getHeight();
        final int l = w * h;

        int[] bmpArr = new int[l];
        bmp.getPixels(bmpArr, 0, w, 0, 0, w, h);

        for (int i = 0; i < l; i++) {
            // desaturate
            // L = (max(R, G, B) + min(R, G, B))/2.
            final int color = bmpArr[i];
            final int r = Color.red(color);
            final int g = Color.green(color);
            final int b = Color.blue(color);
            final int L = (Math.max(r, Math.max(g, b)) + Math.min(r, Math.min(g, b))) / 2;
            bmpArr[i] = Color.argb(
                    Color.alpha(color),
                    L, L, L);
        }
        Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        dst.setPixels(bmpArr, 0, w, 0, 0, w, h);
        return dst;
    }

}
