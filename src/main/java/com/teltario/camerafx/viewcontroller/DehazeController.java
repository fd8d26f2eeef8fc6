/*
 * Removes haze from an image with a dark-channel method. create records and shows the source, then
 * starts applyEffect, which runs on a background thread: it auto-colors the pixels, estimates the
 * airlight and a bilateral-filtered, normalized dark channel, recovers each pixel, and draws the
 * auto-colored source over the result at an alpha set by mFactor. The worker reports back through
 * mDehazeHandler, which either shows the result or forwards the error. The airlight and the
 * filtered map are cached after the first run. save reuses them on a full-size copy loaded from
 * the URI, after scaling the map up to match.
 */
package com.teltario.camerafx.viewcontroller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.engine.AutoColor;
import com.teltario.camerafx.engine.BilateralFilter;
import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.utils.FxImageLoader;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxImageView;

import java.util.Arrays;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class DehazeController extends CommonController {

    private static final String TAG = "DehazeController";

    /**
     * Source location that save uses to reload the image at full size.
     */
    private Uri mOriginalUri = null;
    /**
     * Kept next to the base context so that save can pass it to the image loader.
     */
    private Context mContext = null;

    // ui display bitmap
    private Bitmap mOriginalBitmap = null;
    private Bitmap mDisplayBitmap = null;
    /**
     * Auto-colored pixels of mOriginalBitmap; they are computed on the first applyEffect run and
     * reused after that.
     */
    private int[] mOriArr = null;
    /**
     * Dark channel divided per pixel by the matching airlight channel and then bilateral-filtered;
     * row-major, one value per preview pixel. save reuses it as the haze map.
     */
    private float[] mDarkNormFiltered = null;
    private int mBmpW = 0;
    private int mBmpH = 0;
    /**
     * Packed RGB airlight; 0 means it has not been estimated yet. Each channel is raised to at
     * least 10 after estimation, so a computed value is never 0.
     */
    private int mAirLight = 0;
    private int mPatchSize = 0;
    private Thread mProcessThread = null;

    private float mW = 0.6F;//strength of the haze removal
    private float mT0 = 0.1F;//lower bound of the transmission
    private float mBrightness = 1.6F;//a enlarge factor of brightness output
    private float mFactor = 0.6f;//to control alpha of origin

    public void setFactor(float value) {
        mFactor = value;
    }
    public float getFactor() {
        return mFactor;
    }
    /**
     * Derives strength and brightness from mFactor; for example, 0.6 gives mW 0.6 and mBrightness
     * 1.6. mT0 is left unchanged. Only applyEffect calls this, so save uses whatever the last run
     * set.
     */
    private void syncParams() {
        mW = mFactor;
        mBrightness = 1+mFactor;
    }

    public DehazeController(Context context, Handler callback, FxImageView imageView) {
        super(context, callback, imageView);
        mContext = context;
    }

    @Override
    public void create(Uri oriUri, final Bitmap oriBitmap, FxImageEffect fxInfo) {
        mBmpW = oriBitmap.getWidth();
        mBmpH = oriBitmap.getHeight();
        // Patch size is one twenty-fifth of the longer side; for example, 1000x750 gives 40, which
        // the next line bumps to 41.
        mPatchSize = Math.max(mBmpW, mBmpH) / 25;
        // the minimum filter needs an odd window size
        mPatchSize += mPatchSize % 2 == 0 ? 1 : 0;
        mOriginalBitmap = oriBitmap;
        mOriginalUri = oriUri;
        Log.d(TAG, "create: " + FxUtility.isBitmapAlive(mOriginalBitmap));
        if (FxUtility.isBitmapAlive(mOriginalBitmap)) {
            RectF oriRect = new RectF(0F, 0F, mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight());
            
            getFxImageView().initialize(mOriginalBitmap, oriRect, oriRect, 0);
        }
        // 107 is the message code the handler treats as a finished result, so the output ends up
        // in mDisplayBitmap.
        applyEffect(fxInfo, 107);
    }

    /**
     * With withCropObj false, both rects passed to the view are null; with true, both cover the
     * whole display bitmap. Rotation is reset to 0 before each initialize.
     */
    public void invalidateView(boolean withCropObj) {
        if (FxUtility.isBitmapDied(mDisplayBitmap)) {
            Log.e(TAG, "invalidateView fail");
        } else {
            RectF rect = null;
            if(withCropObj) {
                rect = new RectF(0F, 0F, mDisplayBitmap.getWidth(), mDisplayBitmap.getHeight());
            }
            getFxImageView().setRotation(0F);
            getFxImageView().initialize(mDisplayBitmap, rect, rect, 0);
        }
    }

    /**
     * join waits for the worker to finish. Any result the worker posted is then removed from the
     * queue before the display bitmap is recycled.
     */
    @Override
    public void destroy() {
        if(mProcessThread != null) {
            mProcessThread.interrupt();
            try {
                mProcessThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mProcessThread = null;
        }
        mDehazeHandler.removeCallbacksAndMessages(null);
        if (mDisplayBitmap != null) {
            mDisplayBitmap.recycle();
            mDisplayBitmap = null;
        }
    }

    /**
     * Bound to the looper of the thread that creates the controller; it takes the worker's result
     * or error and updates the view on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mDehazeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Any cbMessage other than 107 or the error code is ignored here.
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
     * Only one worker runs at a time; a call made while one is alive is dropped with a warning,
     * not queued.
     */
    @Override
    public void applyEffect(final FxImageEffect effect, final int cbMessage) {
        if (mProcessThread != null && mProcessThread.isAlive()) {
            Log.w(TAG, "still processing!");
            return;
        } else {
            mProcessThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    startProcessing();
                    long start = System.currentTimeMillis();
                    Bitmap result = null;
                    boolean runSuccess = true;
                    Throwable th = null;
                    int num_tries = 0;
                    syncParams();
                    // The body repeats only after an OutOfMemoryError, and at most once: the
                    // second failure brings num_tries to 2 and stops the retries.
                    while(runSuccess) {
                        runSuccess = false;
                        try {
                            // Read and auto-color only on the first run; later runs reuse the
                            // cached array.
                            if(mOriArr == null) {
                                mOriArr = new int[mBmpW * mBmpH];
                                mOriginalBitmap.getPixels(mOriArr, 0, mBmpW, 0, 0, mBmpW, mBmpH);
                                mOriArr = new AutoColor(mOriArr).execute();
                            }
                            final int LEN = mBmpW * mBmpH;
                            // estimate transmission
                            if(mAirLight == 0 || mDarkNormFiltered == null) {
                                int[] dark_channel = darkChannel(mOriArr);
                                mAirLight = calculateAirLight(dark_channel, mOriArr, mBmpW, mBmpH, mPatchSize);
                                // Raising each channel to at least 10 keeps the per-pixel division
                                // below away from zero.
                                mAirLight = Color.rgb(Math.max(Color.red(mAirLight),10), Math.max(Color.green(mAirLight),10), Math.max(Color.blue(mAirLight),10));
                                mDarkNormFiltered = new float[LEN];
                                for(int i=0; i < LEN; i++) {
                                    // For example, a dark value of 60 against an airlight channel
                                    // of 200 gives 0.3.
                                    mDarkNormFiltered[i] = dark_channel[i] /(float) getAirDark(mOriArr[i], mAirLight);
                                }
                                BilateralFilter bf = new BilateralFilter(0.39215687F, 3.0F, 3.0F, 1f);
                                mDarkNormFiltered = bf.execute(mDarkNormFiltered, mBmpW, mBmpH);
                            }

                            int[] realResult = new int[LEN];
                            int airRed = Color.red(mAirLight);
                            int airGreen = Color.green(mAirLight);
                            int airBlue = Color.blue(mAirLight);
                            for(int i=0; i < LEN; i++) {
                                int color = mOriArr[i];
                                // Transmission is t = max(1 - mW*haze, mT0); for example, haze 0.5
                                // with mW 0.6 gives 0.7. The 0.1 floor limits the amplification to
                                // 10x.
                                float temp = Math.max(1-mW*mDarkNormFiltered[i],mT0);
                                // Each channel is recovered as (I - A)/t + A, scaled by
                                // mBrightness, and mapped into 0..255 by softExpose.
                                realResult[i] = Color.rgb(softExpose(mBrightness * ((Color.red(color)-airRed) / temp + airRed)),
                                        softExpose(mBrightness * ((Color.green(color)-airGreen) / temp + airGreen)),
                                        softExpose(mBrightness * ((Color.blue(color)-airBlue) / temp + airBlue)));
                            }

                            result = Bitmap.createBitmap(realResult, mBmpW, mBmpH, Bitmap.Config.ARGB_8888);
                            // copy returns a mutable bitmap, which the Canvas below needs in order
                            // to draw into it.
                            result = result.copy(Bitmap.Config.ARGB_8888, true);

                            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                            // The alpha falls as the factor rises: mFactor 0.6 gives 0.4*0.4*255 =
                            // 40.8, truncated to 40.
                            int result_alpha = (int) ((1-mFactor) * (1-mFactor) * 255);
                            paint.setAlpha(result_alpha);
                            Canvas c = new Canvas(result);
                            // The auto-colored source is painted over the dehazed result at that
                            // alpha.
                            c.drawBitmap(Bitmap.createBitmap(mOriArr, mBmpW, mBmpH, Bitmap.Config.ARGB_8888), 0, 0, paint);
                            runSuccess = false;
                            th = null;
                        } catch (OutOfMemoryError e) {
                            th = e;
                            runSuccess = false;
                            Log.e(TAG, "OOM: " + e);
                            // Drops the view's cache to free memory before the retry.
                            getFxImageView().destroyCache();
                            num_tries++;
                            if (num_tries < 2) {
                                runSuccess = true;
                                System.gc();
                            }
                        } catch (Exception e) {
                            th = e;
                            runSuccess = false;
                            Log.e(TAG, "Exception: " + e);
                        }
                    }
                    if(FxConstants.DEBUG) {
                        Log.e(TAG, "applyEffect time: " + (System.currentTimeMillis() - start));
                    }
                    // Results go to mDehazeHandler rather than the caller's Handler; arg1 carries
                    // the effect id and obj carries the bitmap.
                    if (th != null) {
                        Message.obtain(mDehazeHandler, FxConstants.MSG_PROCESSEXCEPTION, th).sendToTarget();
                    } else {
                        Message.obtain(mDehazeHandler, cbMessage, effect.mEffect, 0, result).sendToTarget();
                    }
                }
            };
            mProcessThread.start();
        }
    }

    @Override
    public Bitmap save(FxImageEffect effect) {
        Log.d(TAG, "save");
        Bitmap oriBitmap = FxImageLoader.loadSaveOriginBitmap(mContext, mOriginalUri, effect.mEffect);
        Bitmap result = null;
        Bitmap toRecycle = null;
        // Preview bounds are read before the loop and passed to inverseCrop together with the crop
        // rect at the end.
        final float previewWidth = getFxImageView().getImageBounds().width();
        final float previewHeight = getFxImageView().getImageBounds().height();
        if(oriBitmap != null) {
            int num_tries = 0;
            int sampleSize = 1;
            while(true) {
                try {
                    Log.d(TAG, "save: " + oriBitmap.getWidth() + " x " + oriBitmap.getHeight() + ", previewW: " + previewWidth + ", previewH: " + previewHeight);
                    int w = oriBitmap.getWidth();
                    int h = oriBitmap.getHeight();
                    final int LEN = w * h;

                    int [] oriArr = new int[LEN];
                    oriBitmap.getPixels(oriArr, 0, w, 0, 0, w, h);
                    // The source is recycled as soon as its pixels are copied, to keep peak memory
                    // lower.
                    oriBitmap.recycle();
                    oriBitmap = null;
                    int[] result_color = new AutoColor(oriArr).execute();
                    toRecycle = Bitmap.createBitmap(result_color, w, h, Bitmap.Config.ARGB_8888);

                    int[] realResult = new int[LEN];
                    //resize refined_trans
                    float [] trim_transmission = new float[LEN];
                    // The cached map has the preview's size. It is loaded into a float Mat of h1
                    // rows by w1 columns and resized to w by h (for example, 1000x750 up to
                    // 4000x3000) so that it lines up with the full-size pixels.
                    int h1 = mOriginalBitmap.getHeight();
                    int w1 = mOriginalBitmap.getWidth();
                    Mat transMat = new Mat(h1, w1, CvType.CV_32F);
                    transMat.put(0, 0, mDarkNormFiltered);
                    transMat.reshape(1, h1);
                    Size sizeRsize = new Size(w, h);
                    Imgproc.resize(transMat, transMat, sizeRsize);
                    transMat.reshape(w*h);
                    transMat.get(0, 0, trim_transmission);
                    transMat.release();

                    int airRed = Color.red(mAirLight);
                    int airGreen = Color.green(mAirLight);
                    int airBlue = Color.blue(mAirLight);
                    for(int i=0; i < LEN; i++) {
                        int color = result_color[i];
                        // Same recovery as in applyEffect, applied to the full-size auto-colored
                        // pixels with the resized map.
                        float trans_mod = Math.max(1-mW*trim_transmission[i],mT0);
                        realResult[i] = Color.rgb(softExpose(mBrightness * ((Color.red(color)-airRed) / trans_mod + airRed)),
                                softExpose(mBrightness * ((Color.green(color)-airGreen) / trans_mod + airGreen)),
                                softExpose(mBrightness * ((Color.blue(color)-airBlue) / trans_mod + airBlue)));
                    }

                    result = Bitmap.createBitmap(realResult, w, h, Bitmap.Config.ARGB_8888);
                    result = result.copy(Bitmap.Config.ARGB_8888, true);

                    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                    int result_alpha = (int) ((1-mFactor) * (1-mFactor) * 255);
                    paint.setAlpha( result_alpha);
                    Canvas c = new Canvas(result);
                    // toRecycle, the auto-colored source, is drawn over the result here and
                    // recycled in finally.
                    c.drawBitmap(toRecycle, 0, 0, paint);

                    break;
                } catch (OutOfMemoryError e) {
                    num_tries++;
                    if(num_tries >= 5) {
                        Log.d(TAG, "save exception: " + e);
                        // fall back to the not yet released source bitmap, if any
                        result = oriBitmap;
                        break;
                    } else {
                        if(oriBitmap != null) {
                            oriBitmap.recycle();
                            oriBitmap = null;
                        }
                        if(result != null) {
                            result.recycle();
                            result = null;
                        }
                        if(toRecycle != null) {
                            toRecycle.recycle();
                            toRecycle = null;
                        }
                        System.gc();
                        sampleSize *= 2;
                        oriBitmap = FxImageLoader.loadSaveOriginBitmap(mContext, mOriginalUri, effect.mEffect);
                        if (oriBitmap == null) {
                            // A failed reload leaves result null, so save returns null.
                            break;
                        }
                        oriBitmap = FxUtility.resizeImage(oriBitmap, oriBitmap.getWidth() / sampleSize, oriBitmap.getHeight() / sampleSize);
                    }
                } finally {
                    // Runs after every attempt, including the one that breaks out on success.
                    if(toRecycle != null) {
                        toRecycle.recycle();
                        toRecycle = null;
                    }
                }
            }
        }

        // The crop applies to whichever bitmap the loop left in result.
        if (result!= null) {
            RectF rect = FxUtility.inverseCrop(effect.mCropRect, result, previewWidth, previewHeight);
            result = Bitmap.createBitmap(result, (int) rect.left, (int) rect.top, (int) rect.width(), (int) rect.height());
        }
        return result;
    }

    @Override
    public boolean handleTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public void handleOnDraw(Canvas canvas) {
    }

    /**
     * Smallest of the three channels; for example, (200, 120, 90) gives 90.
     */
    private static int darkColor(int rgb) {
        int red = Color.red(rgb);
        return Math.min(red, Math.min(Color.green(rgb), Color.blue(rgb)));
    }

    private static int[] darkChannel(int[] arr) { //arr is ARGB array
        if(arr == null) {
            return null;
        }
        int len = arr.length;
        int[] result = new int[len];
        for(int i=0; i<len; i++) {
            result[i] = darkColor(arr[i]);
        }
        return result;
    }

    //return color of airlight that represent the dark pixel, from original pixel
    private static int getAirDark(int arr, int airLight) {
        int r = Color.red(arr);
        int g = Color.green(arr);
        int b = Color.blue(arr);
        // Picks the airlight channel that matches the pixel's smallest channel; for example, (200,
        // 120, 90) has blue as its smallest and takes the airlight's blue. Ties resolve to
        // whichever branch the comparisons reach.
        int result;
        if(r > g) {
            if(g > b) {
                result = Color.blue(airLight);
            } else {
                result = Color.green(airLight);
            }
        } else {
            if(r > b) {
                result = Color.blue(airLight);
            } else {
                result = Color.red(airLight);
            }
        }
        return result;
    }

    //input array is dark channel value with range 0-255 for each color
    private static void minimumFilter(int[] arr, int width, int height, int windowSize) {
        // Leaves the array unchanged for null, a window below 3, an even window or a size
        // mismatch.
        if(arr == null || windowSize < 3 || windowSize % 2 == 0 || width*height != arr.length) {
            return;
        }
        // the shift doubles each pass, so the covered reach grows quickly towards the half window
        final int halfSize = (windowSize-1)/2;
        // For windowSize 41, halfSize is 20 and the passes use shifts 1, 2, 4, 8 and then 5. These
        // add up to 20, so each pixel takes the minimum over the full window.
        for (int i = 1; i <= halfSize; i *= 2) {
            int row = i * 2 <= halfSize ? i : halfSize-i+1;//last pass covers only the remaining reach
            int rr = width-row;
            // The forward sweep takes the minimum with the pixel row steps to the right and the
            // backward sweep with the one row steps to the left. Each sweep reads neighbours it
            // has not yet overwritten.
            for(int j=0; j<height; j++) {
                for(int k=0; k<rr; k++) {
                    int index = j*width+k;
                    arr[index] = Math.min(arr[index], arr[index+row]);
                }
                for(int k=width-1; k>=row; k--) {
                    int index = j*width+k;
                    arr[index] = Math.min(arr[index], arr[index-row]);
                }
            }
            // The same two sweeps run along columns, with the shift multiplied by the row width.
            int size = row * width;
            int rc = height-row;
            for(int j=0; j<width; j++) {
                for(int k=0; k<rc; k++) {
                    int index = k*width+j;
                    arr[index] = Math.min(arr[index], arr[index+size]);
                }
                for(int k=height-1; k>=row; k--) {
                    int index = k*width+j;
                    arr[index] = Math.min(arr[index], arr[index-size]);
                }
            }
        }
    }

    private static int sumRGB(int color) {
        return Color.red(color) + Color.green(color) + Color.blue(color);
    }

    /**
     * Returns the original pixel with the largest RGB sum among the top 0.1% of patch-minimum dark
     * values, or 0 when the array is too long for the packing.
     */
    private static int calculateAirLight(int[] darkChannel, int[] origin, int width, int height, int patchSize) {
        // The limit is 0x7FFFFF, the largest index that fits in the 23 low bits used below.
        if(darkChannel.length > 8388607) {
            Log.e(TAG, "array length overflow.");
            return 0;
        }
        final int LEN = width * height;

        int[] darkChannelNew = darkChannel.clone();
        minimumFilter(darkChannelNew, width, height, patchSize);

        int maxDYX = 0;
        // pack the dark value in the high bits and the pixel index in the low 23 bits
        for(int i=0; i < LEN; i++) {
            // A dark value is at most 255, and 255<<23 stays below 2^31. Packed values therefore
            // stay non-negative, and the sort orders them by dark value, then by index.
            darkChannelNew[i] = (darkChannelNew[i]<<23) | (i&0x007FFFFF);
        }
        Arrays.sort(darkChannelNew);
        int maxD = 0;
        int maxDLoc = 0;
        // Scans the top LEN/1000 entries, for example 1000 of a million. Below 1000 pixels this
        // range is empty and pixel 0 is returned. On ties the first maximum found is kept.
        for(int i= LEN-LEN/1000; i < LEN; i++) {
            if(sumRGB(origin[darkChannelNew[i] & 0x007FFFFF]) > maxD) {
                maxD = sumRGB(origin[darkChannelNew[i] & 0x007FFFFF]);
                maxDLoc = darkChannelNew[i] & 0x007FFFFF;
            }
        }
        maxDYX = origin[maxDLoc];
        return maxDYX;
    }

    /**
     * Clamps to 0..512 and applies b - b*b/1024, a curve that flattens toward 512. For example,
     * 255 maps to 191 and 400 to 244; 512 gives 256, which is clamped to 255.
     */
    private static int softExpose(float a) {
        float b = Math.max(0, Math.min(a, 512));
        int result = Math.round(b - b * b / 1024);
        result = result>255 ? 255 : result;
        result = result<0 ? 0 : result;
        return result;
    }
}
