/*
 * Drives an interactive dispersion effect on an image view in two modes. In mode 0, touch strokes
 * are smoothed into paths, mapped into image coordinates and painted in blue onto a fresh copy of
 * the original, which the view shows. In mode 1, the original cut to the watershed mask seeds a
 * DispersionEffect engine, and a tap on one of four direction markers picks a direction and runs
 * the effect on a worker thread. The worker posts its bitmap to a main-thread handler that swaps
 * it into the view. create must run before touch, draw or save calls, since they rely on the
 * bitmaps, marker positions and stroke widths it sets up.
 */
package com.teltario.camerafx.viewcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.R;
import com.teltario.camerafx.engine.DispersionEffect;
import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.utils.FxImageLoader;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxImageView;

import java.util.ArrayList;

public class DispersionConroller extends CommonController {
    private final String TAG = "DispersionContoller";
    /**
     * Minimum move, in touch pixels along either axis, before a new curve segment is added;
     * smaller jitter is ignored.
     */
    private final int TOLERANCE = 5;
    /**
     * Last accepted touch point; it is the control point of the next quadratic segment.
     */
    private float mOldX, mOldY;
    private Path mTmpPath;
    private Paint mRedPaint, mBluePaint;
    /**
     * Finished strokes in the display bitmap's coordinates, shared by drawing, undo, preview and
     * save.
     */
    private ArrayList<Path> mPaths;
    private DispersionEffect mDispersionEffect;
    private Context mContext;
    /**
     * mMode 0 is stroke drawing and 1 is direction picking; mDirection is the value passed to the
     * engine and starts at 1.
     */
    private int mMode, mDirection;
    /**
     * Direction value for each marker, indexed like mDirectionLocations (top, right, bottom,
     * left), so a tap on marker i selects entry i.
     */
    public final int[] DISPERSION_DIRECTIONS = new int[] {
        3, 2, 4, 1
    };
    private Bitmap mMaskBitmap, mForgoundBitmap, mDirectionBitmap, mDisplayBitmap, mOriginalBitmap;
    private Uri mOriginalUri;
    private Point[] mDirectionLocations;
    private Thread mProcessThread = null;
    /**
     * Set once a move passes TOLERANCE; a stroke with no such move is dropped on release.
     */
    private boolean mIsDrawing = false;
    /**
     * In mode 1, gates both marker drawing and marker taps.
     */
    private boolean mIsSettingDirection = false;
    /**
     * Whether the engine gets the unmasked original as background; save reads it too.
     */
    private boolean mUseBackground = false;

    public DispersionConroller(Context ctx, Handler callback, FxImageView view) {
        super(ctx, callback, view);
        mContext = ctx;
        mPaths = new ArrayList<Path>();
        mTmpPath = new Path();
        mMode = 0;
        mDirection = 1;
        mDispersionEffect = new DispersionEffect();
        mRedPaint = new Paint();
        mRedPaint.setAntiAlias(true);
        mRedPaint.setColor(Color.RED);
        mRedPaint.setStyle(Paint.Style.STROKE);
        mRedPaint.setStrokeCap(Paint.Cap.ROUND);
        mBluePaint = new Paint();
        mBluePaint.setAntiAlias(true);
        mBluePaint.setColor(Color.BLUE);
        mBluePaint.setStyle(Paint.Style.STROKE);
        mBluePaint.setStrokeCap(Paint.Cap.ROUND);
        // Needed for the click played when a direction marker is tapped.
        getFxImageView().setSoundEffectsEnabled(true);
    }

    @Override
    public void create(Uri uri, Bitmap originalImage, FxImageEffect effect) {
        // The view shows a copy, so blue strokes can be painted without altering the original.
        mOriginalBitmap = originalImage;
        mOriginalUri = uri;
        if (FxUtility.isBitmapAlive(mOriginalBitmap)) {
            mDisplayBitmap = FxUtility.copyBitmap(mOriginalBitmap);
            RectF imageBound = new RectF(0, 0, mDisplayBitmap.getWidth(), mDisplayBitmap.getHeight());
            getFxImageView().initialize(mDisplayBitmap, imageBound, imageBound, 0);
        }

        // setup directions
        loadDirectionBitmap();
        // Markers sit around the view center: 3/8 of the view width to the sides, and that
        // distance times the image's height/width ratio above and below. For a 1000-wide view and
        // a 400x300 image, locLength is 375 and tmpR 0.75, so markers are 281 above and below and
        // 375 left and right.
        Point midPoint = new Point(getFxImageView().getWidth() / 2, getFxImageView().getHeight() / 2);
        float tmpR = (float)mOriginalBitmap.getHeight() / (float)mOriginalBitmap.getWidth();
        float locLength = getFxImageView().getWidth() * 3f / 8f;
        mDirectionLocations = new Point[] {
                new Point(midPoint.x, midPoint.y - (int)(locLength * tmpR)),
                new Point(midPoint.x + (int)(locLength), midPoint.y),
                new Point(midPoint.x, midPoint.y + (int)(locLength * tmpR)),
                new Point(midPoint.x - (int)(locLength), midPoint.y)
        };
        // The red stroke is drawn on the view canvas in touch coordinates, the blue ones into
        // image bitmaps, so each width is 1/15 of its own surface's width.
        mRedPaint.setStrokeWidth(getFxImageView().getWidth()  / 15f);
        mBluePaint.setStrokeWidth(mOriginalBitmap.getWidth() / 15f);
    }

    /**
     * Hands mDisplayBitmap to the view; with resetCropObj the bounds are the full bitmap,
     * otherwise null bounds are passed.
     */
    public void invalidateView(boolean resetCropObj) {
        if (FxUtility.isBitmapDied(mDisplayBitmap)) {
            Log.e(TAG, "invalidateView fail");
            return;
        }
        RectF imageBound = null;
        if (resetCropObj) {
            imageBound = new RectF(0, 0, mDisplayBitmap.getWidth(), mDisplayBitmap.getHeight());;
        }
        getFxImageView().setRotation(0);
        getFxImageView().initialize(mDisplayBitmap, imageBound, imageBound, 0);
    }

    @Override
    public void destroy() {
        Log.d(TAG, "destroy");
        // The worker is interrupted and waited for before its bitmaps are recycled. An interrupt
        // only requests a stop.
        if (mProcessThread != null) {
            mProcessThread.interrupt();
            try {
                mProcessThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mProcessThread = null;
        }
        // Queued results are dropped so the handler cannot set a display bitmap after teardown.
        mDispersionHandler.removeCallbacksAndMessages(null);
        // mOriginalBitmap, handed in through create, is not recycled here.
        if (mDisplayBitmap != null) {
            mDisplayBitmap.recycle();
            mDisplayBitmap = null;
        }
        if (mDirectionBitmap != null) {
            mDirectionBitmap.recycle();
            mDirectionBitmap = null;
        }
        if (mMaskBitmap != null) {
            mMaskBitmap.recycle();
            mMaskBitmap = null;
        }
        if (mForgoundBitmap != null) {
            mForgoundBitmap.recycle();
            mForgoundBitmap = null;
        }
        if (mDispersionEffect != null) {
            mDispersionEffect.reset();
            mDispersionEffect = null;
        }
        if (mPaths != null) {
            mPaths.clear();
        }
    }

    @Override
    public void setWatershedMask(Bitmap mask, RectF maskRect) {
        // initEngine draws this mask unscaled at the origin, so there it must match the original's
        // size; save resizes it.
        mMaskBitmap = mask;
    }

    /**
     * Built without a looper argument, so it runs on the thread that created the controller. For
     * message 107 it copies the worker's bitmap into mDisplayBitmap, shows it without resetting
     * bounds and ends the progress state, then recycles the worker's bitmap.
     */
    private Handler mDispersionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bitmap tmp = null;
            if (msg.what == 107) {
                tmp = (Bitmap)msg.obj;
                mDisplayBitmap = FxUtility.copyBitmap(tmp);
                invalidateView(false);
                endProcessing();
            } else if (msg.what == FxConstants.MSG_PROCESSEXCEPTION) {
                passErrorMessage(msg);
            }
            // The shown bitmap is a copy, so the worker's bitmap can be freed.
            if (tmp != null) {
                tmp.recycle();
            }
        }
    };

    @Override
    public void applyEffect(final FxImageEffect effect, final int callbackMsg) {
        // Only one worker runs at a time; a request while one is alive is dropped, not queued.
        if (mProcessThread != null && mProcessThread.isAlive()) {
            Log.w(TAG, "still processing!");
            return;
        }
        // With no strokes there is nothing to disperse; the view is just redrawn.
        if (mPaths.size() <= 0) {
            Log.w(TAG, "Size of mPaths <= 0");
            refreshView();
            return;
        }
        mProcessThread = new Thread() {
            @Override
            public void run() {
                super.run();
                startProcessing();
                long time = System.currentTimeMillis();
                boolean noBitmap = true;
                int num_tries = 0;
                Bitmap target = null;
                Throwable error = null;
                // An out-of-memory error gets one retry after the view cache is freed and garbage
                // collection requested; a second one, or any other exception, ends the loop with
                // error set.
                while (noBitmap) {
                    try {
                        target = mDispersionEffect.apply(mPaths, mDirection);
                        // Engine output may differ in size from the original, so it is cut back to
                        // the original's size.
                        target = cropOutputBitmap(target, mOriginalBitmap);
                        noBitmap = false;
                        error = null;
                    } catch (OutOfMemoryError e) {
                        error = e;
                        Log.e(TAG, "OOM: " + e);
                        getFxImageView().destroyCache();
                        num_tries++;
                        if (num_tries < 2) {
                            System.gc();
                        } else {
                            break;
                        }
                    } catch (Exception e) {
                        error = e;
                        Log.e(TAG, "Exception: " + e);
                        break;
                    }
                }
                if (FxConstants.DEBUG) Log.e(TAG, "applyEffect time: " + (System.currentTimeMillis() - time));
                // Success is sent as callbackMsg with the effect id in arg1 and the bitmap in obj;
                // the handler acts only on 107 and the exception code.
                if (error != null) {
                    Message.obtain(mDispersionHandler, FxConstants.MSG_PROCESSEXCEPTION, error).sendToTarget();
                } else {
                    Message.obtain(mDispersionHandler, callbackMsg, effect.mEffect, 0, target).sendToTarget();
                }
            }
        };
        mProcessThread.start();
    }

    @Override
    public Bitmap save(FxImageEffect effect) {
        Log.d(TAG, "save");
        Bitmap origin = FxImageLoader.loadSaveOriginBitmap(mContext, mOriginalUri, effect.mEffect);
        float previewW = getFxImageView().getImageBounds().width();
        float previewH = getFxImageView().getImageBounds().height();
        Bitmap result = null, tmp = null;
        Bitmap fullSizeWaterMask = null;
        if (origin != null) {
            boolean noBitmap = true;
            // Each out-of-memory error doubles sampleSize and retries, up to four retries; the
            // fifth failure leaves result null. After two failures sampleSize is 4, so the source
            // is scaled by 1/4.
            float sampleSize = 1;
            int num_tries = 0;
            while (noBitmap) {
                // Each pass starts from the full original again.
                tmp = origin;
                try {
                    if (sampleSize > 1) {
                        Matrix halfMatrix = new Matrix();
                        halfMatrix.reset();
                        halfMatrix.setScale(1f / sampleSize, 1f / sampleSize);
                        tmp = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), halfMatrix, true);
                    }
                    Log.d(TAG, "save: " + tmp.getWidth() + " x " + tmp.getHeight() + ", previewW: " +
                    previewW + ", previewH: " + previewH);
                    Matrix scaleMatrix = new Matrix();
                    // Strokes are in display-bitmap pixels, so they are scaled by working width
                    // over display width; a 4000-wide source against a 1000-wide display scales
                    // each path by 4.
                    float scaleRatio = (float)tmp.getWidth() / (float)mDisplayBitmap.getWidth();
                    scaleMatrix.setScale(scaleRatio, scaleRatio);
                    ArrayList<Path> paths = new ArrayList<Path>();
                    for (Path p : mPaths) {
                        Path transPath = new Path(p);
                        transPath.transform(scaleMatrix);
                        paths.add(transPath);
                    }
                    // Editable base: mode 0 paints strokes on it, and mode 1 uses it as background
                    // when mUseBackground is set.
                    result = tmp.copy(Bitmap.Config.ARGB_8888, true);
                    if (1 == mMode) {
                        // Once applied, the dispersion itself is run again at the saved size, as
                        // initEngine and applyEffect run it on the preview.
                        Bitmap foreground = tmp.copy(Bitmap.Config.ARGB_8888, true);
                        if (FxUtility.isBitmapAlive(mMaskBitmap)) {
                            // The mask is resized to the working size, then DST_IN keeps
                            // foreground pixels only where the mask has alpha.
                            fullSizeWaterMask = FxUtility.resizeImage(mMaskBitmap, tmp.getWidth(), tmp.getHeight());
                            foreground.setHasAlpha(true);
                            Paint paint = new Paint();
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                            new Canvas(foreground).drawBitmap(fullSizeWaterMask, 0, 0, paint);
                        }
                        // A separate engine works at the saved size and is cleaned once its output
                        // is cropped.
                        DispersionEffect dispersion = new DispersionEffect();
                        dispersion.init(mContext, foreground, mUseBackground ? result : null,
                                mUseBackground ? new RectF(0, 0, tmp.getWidth(), tmp.getHeight()) : null);
                        result = cropOutputBitmap(dispersion.apply(paths, mDirection), tmp);
                        dispersion.clean();
                    } else {
                        Canvas canvas = new Canvas(result);
                        for (Path pp : paths) {
                            canvas.drawPath(pp, mBluePaint);
                        }
                    }
                    noBitmap = false;
                } catch (OutOfMemoryError e) {
                    num_tries++;
                    if (num_tries < 5) {
                        System.gc();
                        sampleSize *= 2;
                    } else {
                        Log.d(TAG, "save exception: " + e);
                        break;
                    }
                }
            }
        }
        if (result != null) {
            // inverseCrop maps the effect's crop rectangle from the preview bounds onto result,
            // and that region is cut out.
            RectF finalCrop = FxUtility.inverseCrop(effect.mCropRect, result, previewW, previewH);
            result = Bitmap.createBitmap(result, (int) finalCrop.left, (int) finalCrop.top,
                    (int) finalCrop.width(), (int) finalCrop.height());
        }
        if (tmp != null) {
            tmp.recycle();
        }
        if (origin != null) {
            origin.recycle();
        }
        if (fullSizeWaterMask != null) {
            fullSizeWaterMask.recycle();
        }
        return result;
    }

    @Override
    public boolean handleTouchEvent(MotionEvent event) {
        // View coordinates; paths are mapped to image space only when a stroke is finished.
        float x = event.getX();
        float y = event.getY();
        if (mMode == 0) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mTmpPath = new Path();
                    mTmpPath.moveTo(x, y);
                    mOldX = x;
                    mOldY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = Math.abs(x - mOldX);
                    float dy = Math.abs(y - mOldY);
                    if (dx >= TOLERANCE || dy >= TOLERANCE) {
                        // Each move adds a quadratic segment with the previous point as control
                        // and the midpoint as end, which smooths the stroke; from (10,10) to
                        // (20,16) the segment ends at (15,13).
                        mTmpPath.quadTo(mOldX, mOldY, (x + mOldX)/2, (y + mOldY)/2);
                        mOldX = x;
                        mOldY = y;
                        mIsDrawing = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Closes the stroke at the last accepted point, since segments end at
                    // midpoints.
                    mTmpPath.lineTo(mOldX, mOldY);
                    if (mIsDrawing) {
                        mIsDrawing = false;
                        // Mapped from view to image coordinates with the inverse display matrix,
                        // so the stroke lines up with the bitmaps.
                        mTmpPath.transform(getFxImageView().getDisplayMatrixInverse());
                        mPaths.add(mTmpPath);
                        drawPathsOnDisplayBitmap();
                        invalidateView(true);
                    } else {
                        Log.d(TAG, "invalid path");
                    }
                    break;
            }
            // Redraws after every event so the red in-progress stroke follows the finger.
            refreshView();
        } else if (1 == mMode && mIsSettingDirection) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                for (int i = 0; i < DISPERSION_DIRECTIONS.length; i++) {
                    // A hit is within twice the marker bitmap's width of the marker center; the
                    // first marker in index order that hits wins.
                    if (isValidTouching(x, y, mDirectionLocations[i], mDirectionBitmap.getWidth() * 2)) {
                        mDirection = DISPERSION_DIRECTIONS[i];
                        refreshView();
                        getFxImageView().playSoundEffect(SoundEffectConstants.CLICK);
                        // Picking a direction runs the effect at once; 107 is the code the handler
                        // treats as a ready preview.
                        applyEffect(getFxImageView().getFinalFxImageEffect(), 107);
                        return true;
                    }
                }
                // The touch is consumed even when no marker is hit.
                return true;
            }
        }
        return true;
    }

    @Override
    public void handleOnDraw(Canvas canvas) {
        if (mMode == 0) {
            // The red preview shows only after a stroke has moved past TOLERANCE.
            if (mIsDrawing) {
                canvas.drawPath(mTmpPath, mRedPaint);
            }
        } else if (1 == mMode && mIsSettingDirection) {
            Paint tmpPaint = new Paint();
            // Reloads the marker image if it was recycled.
            loadDirectionBitmap();
            for (int i = 0; i < mDirectionLocations.length; i++) {
                canvas.save();
                canvas.translate(mDirectionLocations[i].x, mDirectionLocations[i].y);
                // One image serves all four markers, rotated 90 degrees per index; the selected
                // one is opaque, the rest drawn at alpha 64 of 255.
                canvas.rotate(i * 90);
                tmpPaint.setAlpha(mDirection == DISPERSION_DIRECTIONS[i] ? 255 : 64);
                // Offset by half its size so the image is centered on the marker location.
                canvas.drawBitmap(mDirectionBitmap, -mDirectionBitmap.getWidth()  / 2,
                        -mDirectionBitmap.getHeight() / 2, tmpPaint);
                canvas.restore();
            }
        }
    }

    /**
     * The foreground is a copy of the original cut by the mask with DST_IN, so only the masked
     * area keeps alpha. With useBackground, a full copy of the original and a rectangle covering
     * the foreground go to the engine; otherwise both are null.
     */
    private void initEngine(boolean useBackground) {
        mForgoundBitmap = mOriginalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (FxUtility.isBitmapAlive(mMaskBitmap)) {
            mForgoundBitmap.setHasAlpha(true);
            Canvas canvas = new Canvas(mForgoundBitmap);
            Paint paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(mMaskBitmap, 0, 0, paint);
        }
        Bitmap background = null;
        RectF fgRect = null;
        if (useBackground) {
            background = mOriginalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            fgRect = new RectF(0, 0, mForgoundBitmap.getWidth(), mForgoundBitmap.getHeight());
        }
        mDispersionEffect.init(mContext, mForgoundBitmap, background, fgRect);
    }

    /**
     * Undoes the last stroke, if any, and rebuilds the display from the original so the removed
     * stroke disappears.
     */
    public void recoverPaths() {
        if (mPaths.size() > 0) {
            mPaths.remove(mPaths.size() - 1);
        }
        drawPathsOnDisplayBitmap();
        invalidateView(true);
    }

    /**
     * Entering mode 1 always turns background on, shows the markers and rebuilds the engine;
     * entering mode 0 cleans the engine and restores the stroke view. Other values only change
     * mMode, and the current mode does nothing.
     */
    public void switchMode(int mode) {
        if (mMode != mode) {
            if (1 == mode) {
                mUseBackground = true;
                mIsSettingDirection = true;
                mDispersionEffect.reset();
                initEngine(true);
            } else if (mode == 0) {
                mDispersionEffect.clean();
                drawPathsOnDisplayBitmap();
                invalidateView(true);
            }
            mMode = mode;
        }
    }

    /**
     * Toggles the background and rebuilds the engine; the effect is not rerun here.
     */
    public void switchUseUseBackground() {
        mUseBackground = !mUseBackground;
        mDispersionEffect.reset();
        initEngine(mUseBackground);
    }

    /**
     * The display is rebuilt from the original each time instead of drawn over, so undone strokes
     * vanish; the old display bitmap is recycled first. If the original is dead, the display is
     * left unchanged.
     */
    private void drawPathsOnDisplayBitmap() {
        if (FxUtility.isBitmapDied(mOriginalBitmap)) {
            Log.e(TAG, "original bitmap is dead.");
        } else {
            if (mDisplayBitmap != null) {
                mDisplayBitmap.recycle();
            }
            mDisplayBitmap = mOriginalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(mDisplayBitmap);
            for (Path path: mPaths) {
                canvas.drawPath(path, mBluePaint);
            }
        }
    }

    /**
     * Toggles marker display and tapping in mode 1.
     */
    public void switchSettingDirection() {
        mIsSettingDirection = !mIsSettingDirection;
        refreshView();
    }

    /**
     * Same size as sample gives a copy; otherwise cutBitmap is called with src's center and
     * sample's width and height.
     */
    private Bitmap cropOutputBitmap(Bitmap src, Bitmap sample) {
        Bitmap dst = null;
        if (src.getWidth() == sample.getWidth() && src.getHeight() == sample.getHeight()) {
            dst = FxUtility.copyBitmap(src);
        } else {
            dst = FxUtility.cutBitmap(
                    src, src.getWidth() / 2, src.getHeight() / 2,
                    sample.getWidth(), sample.getHeight());
        }
        return dst;
    }

    /**
     * Loads the marker image, with 200 by 200 as the requested size, only when it is missing or
     * recycled.
     */
    private void loadDirectionBitmap() {
        if (FxUtility.isBitmapDied(mDirectionBitmap)) {
            mDirectionBitmap = FxImageLoader.loadDownSampleBitmapFromResource(mContext,
                    R.drawable.dispersion_triangle, 200, 200);
        }
    }

    /**
     * Euclidean distance test, inclusive: a touch 3 across and 4 down from target is 5 away and
     * hits when radius is at least 5.
     */
    private boolean isValidTouching(float x, float y, Point target, double radius) {
        float dx = x - target.x;
        float dy = y - target.y;
        if (Math.sqrt(dx * dx + dy * dy) <= radius) {
            return true;
        }
        return false;
    }
}
