/*
 * Draws an adjustable lens-flare overlay on an image shown in an FxImageView and bakes it into a
 * full-resolution copy on save. applyEffect loads and tints a flare bitmap set on a worker thread,
 * then posts to mLensFlareHandler, which reinitializes the view; after that handleOnDraw draws the
 * flares on every frame. Touch input drags either the light point or the flare-line center,
 * switched by a short tap, and a two-finger pinch scales the flare sizes; these only change fields
 * that drawLensFlare reads. create must run first, since it sets the source bitmap and the paints,
 * and destroy stops the worker and recycles the flare bitmaps.
 */
package com.teltario.camerafx.viewcontroller;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.Xfermode;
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

import java.util.Arrays;

public class LensFlareController extends CommonController {

    private final String TAG = "LensFlareController";

    /**
     * Background worker started by applyEffect; only one may be alive at a time.
     */
    private Thread mProcessThread = null;

    private Context mContext;

    private Uri mOriginalUri;

    private Bitmap mOriginalBitmap;

    /**
     * Runs on the thread the handler was created on, so the view update after loading flares
     * happens there rather than on the worker; any message code other than 107 is ignored.
     */
    private Handler mLensFlareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 107) {
                invalidateView(false);
                endProcessing();
            }
        }
    };

    private static final int FLARE_NUMBER = 10;

    /**
     * Per-flare square destination rectangles, reused every draw; drawFlare maps them into screen
     * space in place, so they hold screen coordinates after a draw.
     */
    private RectF[] mFlareBounds = null;
    /**
     * Tinted flare bitmaps that are actually drawn, built by renderColor from mFlareOriginBitmaps.
     */
    private Bitmap[] mFlareBitmaps = null;
    private Bitmap[] mFlareOriginBitmaps = null;
    /**
     * Half-width of each flare as a fraction of the image's shorter side; pinching changes the
     * first nine entries, the last one keeps its default.
     */
    private float[] mHalfW = null;
    /**
     * Snapshot of the sizes at the end of the previous pinch, so each new pinch scales from that
     * size rather than compounding per move event.
     */
    private float[] mTemphalfW = null;

    /**
     * Per-channel tint in the range -2 to 2, set by setColor and fed to the parabola projection
     * tables in renderColor; all zeros on creation.
     */
    private float[] mRgbFactor = null;

    private final float[] DEFAULT_HALF_W = new float[] {
            0.2f, 0.35f, 0.2f, 0.1f, 0.1f, 0.2f, 0.35f, 0.7f, 0.9f, 0.1f
    };

    private int mCenterColor = 0xffff0000;

    /* set on ACTION_POINTER_UP, cleared on the following ACTION_UP */
    private boolean isActionPointerUp = false;

    private boolean isFirstDraw = false;
    private boolean mSpecialCondition = false; // for touch event control

    private boolean isMovingLensFlareCenter;
    // Recorded on ACTION_DOWN.
    // A release closer than 30 px and sooner than 300 ms
    // toggles the moving mode.
    private float mSwitchMovingModeX = 0;
    private float mSwitchMovingModeY = 0;
    private long mSwitchMovingModeTime = 0;

    private float mPrevFlareX = 0; // for saving ACTION_DOWN or ACTION_UP flare position
    private float mPrevFlareY = 0;
    /**
     * Float.MAX_VALUE means no touch has placed the light yet, so drawLensFlare puts it on the
     * image center.
     */
    private float mFlareX = Float.MAX_VALUE;
    private float mFlareY = Float.MAX_VALUE;
    /**
     * Committed drag offset of the light, accumulated on each ACTION_UP; the in-progress drag is
     * added separately from mPrevFlareX minus mFlareX.
     */
    private float mFlareDx = 0;
    private float mFlareDy = 0;

    private float mPrevCenterX = 0;
    private float mPrevCenterY = 0;
    /**
     * Same sentinel as mFlareX: until the first touch in center mode the flare line is centered on
     * the image.
     */
    private float mCenterX = Float.MAX_VALUE;
    private float mCenterY = Float.MAX_VALUE;
    private float mCenterDx = 0;
    private float mCenterDy = 0;
    // distance in pixels between the first touch and second touch
    private float mFlarePointersDist = -1f;

    // for debug
    private boolean showFlare = true;

    /*
     * Coefficient array for flare position used for first finger. Should be
     * updated together with FLARE_NUMBER
     */
    private float[] pos = new float[] {
            1, 0.7f, 0.4f, 0.1f, -0.2f, -0.5f, -0.7f, -0.95f, -1.2f, 0
    };

    Xfermode sXfermode = new PorterDuffXfermode(PorterDuff.Mode.ADD);
    Paint sTextPaint = new Paint();
    Paint sFlarePaint1 = new Paint();
    Paint sFlarePaint10 = new Paint();
    Paint sBlackPaint = new Paint();
    Paint sCenterPaint = new Paint();

    // for debug
    boolean showIdx = false;

    public LensFlareController(Context context, Handler callback, FxImageView imageView) {
        super(context, callback, imageView);
        mContext = context;
        mFlareBounds = new RectF[FLARE_NUMBER];
        mFlareBitmaps = new Bitmap[FLARE_NUMBER];
        mFlareOriginBitmaps = new Bitmap[FLARE_NUMBER];
        mHalfW = new float[FLARE_NUMBER];
        mTemphalfW = new float[FLARE_NUMBER];
        for (int i = 0; i < FLARE_NUMBER; i++) {
            mFlareBounds[i] = new RectF();
            mHalfW[i] = DEFAULT_HALF_W[i];
            mTemphalfW[i] = mHalfW[i];
        }
        // Zero factors give the untinted look until setColor is called.
        mRgbFactor = new float[3];
        mRgbFactor[0] = 0;
        mRgbFactor[1] = 0;
        mRgbFactor[2] = 0;
    }

    @Override
    public void create(Uri uri, Bitmap bitmap, FxImageEffect effect) {
        // initLensFlare resets the paints and the mode flags before the view is set up, so a
        // reused controller starts in light-moving mode.
        mOriginalUri = uri;
        mOriginalBitmap = bitmap;
        Log.d(TAG, "create: " + FxUtility.isBitmapAlive(mOriginalBitmap));
        initLensFlare();
        if (FxUtility.isBitmapAlive(mOriginalBitmap)) {
            RectF imageBound = new RectF(0, 0, mOriginalBitmap.getWidth(),
                    mOriginalBitmap.getHeight());
            getFxImageView().initialize(mOriginalBitmap, imageBound, imageBound, 0);
        }
        if (null != effect) {
            // The flare bitmaps are loaded asynchronously; the view is reinitialized again once
            // message 107 comes back.
            applyEffect(effect, 107);
        } else {
            Log.e(TAG, "create effect obj is null");
        }
    }

    public void invalidateView(boolean resetCropObj) {
        if (FxUtility.isBitmapDied(mOriginalBitmap)) {
            Log.e(TAG, "invalidateView fail");
        } else {
            RectF imageBound = null;
            // With resetCropObj false the bounds passed are null, and the view is reinitialized
            // without new crop bounds.
            if (resetCropObj) {
                imageBound = new RectF(0, 0, mOriginalBitmap.getWidth(),
                        mOriginalBitmap.getHeight());
            }
            getFxImageView().setRotation(0);
            getFxImageView().initialize(mOriginalBitmap, imageBound, imageBound, 0);
        }
    }

    @Override
    public void destroy() {
        Log.d(TAG, "destroy");
        // Interrupts and waits for the worker to finish before the flare bitmaps it fills are
        // recycled; a self-interrupt keeps the interrupt status if the join is interrupted.
        if (null != mProcessThread) {
            mProcessThread.interrupt();
            try {
                mProcessThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mProcessThread = null;
        }
        // Both arrays are nulled after recycling so later isBitmapDied checks trigger a reload.
        for (int i = 0; i < FLARE_NUMBER; i++) {
            if (null != mFlareBitmaps[i]) {
                mFlareBitmaps[i].recycle();
                mFlareBitmaps[i] = null;
            }
            if (null != mFlareOriginBitmaps[i]) {
                mFlareOriginBitmaps[i].recycle();
                mFlareOriginBitmaps[i] = null;
            }
        }
    }

    @Override
    public void setWatershedMask(Bitmap bitmap, RectF screenBounds) {

    }

    @Override
    public void applyEffect(final FxImageEffect effect, final int callbackMsg) {
        // A second call while the worker is still running is dropped with a warning, not queued.
        if (null == mProcessThread || !mProcessThread.isAlive()) {
            mProcessThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    startProcessing();
                    long time = System.currentTimeMillis();
                    changeFlareBitmap(effect.mImageResourceId);
                    if (FxConstants.DEBUG) {
                        Log.e(TAG, "applyEffect time: " + (System.currentTimeMillis() - time));
                    }
                    // Posts callbackMsg back to mLensFlareHandler; only code 107 triggers the view
                    // refresh and endProcessing.
                    Message.obtain(mLensFlareHandler, callbackMsg).sendToTarget();
                }
            };
            mProcessThread.start();
        } else {
            Log.w(TAG, "still processing!");
        }
    }

    @Override
    public Bitmap save(FxImageEffect effect) {
        Log.d(TAG, "save");
        Bitmap bitmap = null;
        Bitmap orgBitmap = FxImageLoader.loadSaveOriginBitmap(mContext, mOriginalUri, effect.mEffect);
        float previewW = getFxImageView().getImageBounds().width();
        float previewH = getFxImageView().getImageBounds().height();

        if (orgBitmap != null) {
            RectF actualCrop = new RectF(effect.mCropRect);
            // Maps the crop rectangle, given in preview coordinates, back into the loaded bitmap's
            // pixels by inverting the fit-to-preview matrix; if the matrix can't be inverted the
            // crop stays as given.
            Matrix m = FxUtility.getResizeImageMatrix(orgBitmap.getWidth(),
                    orgBitmap.getHeight(), previewW, previewH);
            Matrix m2 = new Matrix();
            m2.reset();

            if (m.invert(m2))
                m2.mapRect(actualCrop);

            boolean noBitmap = true;
            Bitmap originBitmap = orgBitmap;
            float sampleSize = 1.0f;
            int num_tries = 0;
            // On OutOfMemoryError the source is halved each retry (scale 1, 2, 4, 8, 16). After
            // the fifth failure it returns null.
            while (noBitmap) {
                try {
                    RectF crop = new RectF(actualCrop);

                    if (sampleSize > 1) {
                        Matrix m3 = new Matrix();
                        m3.reset();
                        // Both the source and the crop shrink by the same factor so the crop still
                        // selects the same region; at sampleSize 2 a 4000 px wide source becomes
                        // 2000 px and a crop from 1000 to 3000 becomes 500 to 1500.
                        m3.setScale(1f / sampleSize, 1f / sampleSize);
                        originBitmap = Bitmap.createBitmap(orgBitmap, 0, 0,
                                orgBitmap.getWidth(), orgBitmap.getHeight(), m3, true);
                        m3.mapRect(crop);
                    }

                    Log.d(TAG, "save: " + originBitmap.getWidth() + " x " + originBitmap.getHeight() +
                            ", previewW: " + previewW + ", previewH: " + previewH);

                    bitmap = Bitmap.createBitmap(originBitmap.getWidth(),
                            originBitmap.getHeight(),
                            Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(bitmap);
                    Matrix displayMatrix = new Matrix();
                    c.drawBitmap(originBitmap, displayMatrix, null);

                    RectF imageBounds = new RectF(0, 0, originBitmap.getWidth(), originBitmap.getHeight());
                    displayMatrix.mapRect(imageBounds);

                    // The empty screen bounds make drawLensFlare skip the letterbox bands, and the
                    // last argument keeps the center marker out of the saved image. The scale
                    // turns preview-space drag offsets into pixels of this bitmap: a 2000 px
                    // bitmap over a 1000 px preview doubles every offset.
                    drawLensFlare(c, displayMatrix, imageBounds, new RectF(0, 0, 0, 0),
                            originBitmap.getWidth() / getFxImageView().getImageBounds().width(),
                            true);

                    if (null != bitmap) {
                        if (null != crop) {
                            // An empty crop falls back to the whole bitmap, and a crop wider or
                            // taller than the bitmap is reset to the full width or height on that
                            // axis.
                            if (crop.width() <= 0 || crop.height() <= 0) {
                                crop = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                            }
                            if (crop.width() > bitmap.getWidth()) {
                                crop.left = 0;
                                crop.right = bitmap.getWidth();
                            }
                            if (crop.height() > bitmap.getHeight()) {
                                crop.top = 0;
                                crop.bottom = bitmap.getHeight();
                            }
                            bitmap = Bitmap.createBitmap(
                                    bitmap, (int)crop.left, (int)crop.top,
                                    (int)crop.width(), (int)crop.height());
                        }
                    }
                    noBitmap = false;
                } catch (OutOfMemoryError e) {
                    num_tries++;
                    if (num_tries >= 5) {
                        Log.d(TAG, "save exception: " + e);
                        return null;
                    }
                    System.gc();
                    sampleSize *= 2;
                }
            }
        }

        return bitmap;
    }

    @Override
    public boolean handleTouchEvent(MotionEvent event) {
        return handleLensFlare(event);
    }

    private boolean handleLensFlare(MotionEvent event) {

        float ox = event.getX();
        float oy = event.getY();
        // Touch coordinates are converted by translateXY before use, and every position and drag
        // delta below is stored in that space.
        float[] p = translateXY(ox, oy);
        float x = p[0];
        float y = p[1];
        float newDist;
        float scale;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mSwitchMovingModeX = x;
                mSwitchMovingModeY = y;
                mSwitchMovingModeTime = System.currentTimeMillis();
                // Records whether drawing had already started when this gesture began; the later
                // cases reject events of a gesture pressed before the first draw and continued
                // after it.
                mSpecialCondition = isFirstDraw;
                // ACTION_DOWN sets both the anchor and the live point to the finger, so the live
                // delta starts at zero.
                if (!isMovingLensFlareCenter) {
                    mPrevFlareX = x;
                    mPrevFlareY = y;
                    mFlareX = mPrevFlareX;
                    mFlareY = mPrevFlareY;
                } else {
                    mPrevCenterX = x;
                    mPrevCenterY = y;
                    mCenterX = mPrevCenterX;
                    mCenterY = mPrevCenterY;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!mSpecialCondition && isFirstDraw) {
                    Log.d(TAG, "press before processing and release after processing, reject");
                    return true;
                }
                Log.d(TAG, "ACTION_POINTER_DOWN, multi-touch start");
                // Distance between the first two pointers when the pinch starts; -1 marks no pinch
                // in progress.
                mFlarePointersDist = FxUtility.spacing(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mSpecialCondition && isFirstDraw) {
                    Log.d(TAG, "press before processing and release after processing, reject");
                    return true;
                }
                if (mFlarePointersDist > -1f) {
                    newDist = FxUtility.spacing(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    // Ratio to the starting distance, applied to the sizes saved in mTemphalfW:
                    // spreading from 200 px to 300 px gives 1.5, so a 0.2 half-width becomes 0.3.
                    scale = newDist / mFlarePointersDist;
                    setFlareSize(scale);// update flare size while pinching
                } else {
                    // After one finger of a pinch lifts, the remaining finger must not start
                    // dragging the flare.
                    if (isActionPointerUp) {
                        return true;
                    }
                    if (isMovingLensFlareCenter) {
                        // Only the live point moves; drawLensFlare adds the difference from the
                        // anchor, so the flare follows the finger without committing the offset
                        // yet.
                        mPrevCenterX = x;
                        mPrevCenterY = y;
                    } else {
                        mPrevFlareX = x;
                        mPrevFlareY = y;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends a pinch and the lock after it, as ACTION_POINTER_UP and
                // ACTION_UP do.
                mFlarePointersDist = -1f;
                isActionPointerUp = false;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (!mSpecialCondition && isFirstDraw) {
                    Log.d(TAG, "press before processing and release after processing, reject");
                    return true;
                }
                Log.d(TAG, "ACTION_POINTER_UP, multi_touch end");
                mFlarePointersDist = -1f;
                // Saves the current first nine sizes as the base for the next pinch.
                setTempFlareSize(Arrays.copyOf(mHalfW, mHalfW.length - 1));
                isActionPointerUp = true;
                break;
            case MotionEvent.ACTION_UP:
                if (!mSpecialCondition && isFirstDraw) {
                    Log.d(TAG, "press before processing and release after processing, reject");
                    return true;
                }
                // After a pinch, the drag is committed from the last single-finger move position,
                // not from where the final finger lifts.
                if (isActionPointerUp) {
                    isActionPointerUp = false;

                    if (isMovingLensFlareCenter) {
                        mCenterDx += mPrevCenterX - mCenterX;
                        mCenterDy += mPrevCenterY - mCenterY;
                        mCenterX = mPrevCenterX;
                        mCenterY = mPrevCenterY;
                    } else {
                        mFlareDx += mPrevFlareX - mFlareX;
                        mFlareDy += mPrevFlareY - mFlareY;
                        mFlareX = mPrevFlareX;
                        mFlareY = mPrevFlareY;

                    }
                } else {
                    if (isMovingLensFlareCenter) {
                        mPrevCenterX = x;
                        mPrevCenterY = y;
                        // Commits the drag: for a press at (100, 100) and release at (150, 120)
                        // the offset grows by (50, 20) and the anchor moves to the release point.
                        mCenterDx += mPrevCenterX - mCenterX;
                        mCenterDy += mPrevCenterY - mCenterY;
                        mCenterX = mPrevCenterX;
                        mCenterY = mPrevCenterY;
                    } else {
                        mPrevFlareX = x;
                        mPrevFlareY = y;
                        mFlareDx += mPrevFlareX - mFlareX;
                        mFlareDy += mPrevFlareY - mFlareY;
                        mFlareX = mPrevFlareX;
                        mFlareY = mPrevFlareY;
                    }
                }

                // Check whether change to another move mode
                float deltaX = x - mSwitchMovingModeX;
                float deltaY = y - mSwitchMovingModeY;
                long deltaTime = System.currentTimeMillis() - mSwitchMovingModeTime;
                float distance = (float) Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
                Log.d(TAG, "chang moving mode? distance: " + distance + ", time: " + deltaTime);
                // A short tap toggles the mode: a release at (10, 10) after a press at (0, 0) is
                // 14.1 px away and toggles if within 300 ms. Any longer or farther gesture returns
                // without the refresh below.
                if (distance < 30f && deltaTime < 300L) {
                    Log.d(TAG, "change mode");
                    isMovingLensFlareCenter = !isMovingLensFlareCenter;
                    // Message 121 is sent to the owner's callback handler after the toggle.
                    Message.obtain(getCallback(), 121).sendToTarget();
                } else {
                    return true;
                }
                break;
            default:
                break;
        }
        refreshView();
        return true;
    }

    @Override
    public void handleOnDraw(Canvas canvas) {
        // No flares are drawn while the view reports processing; the first draw afterward sets
        // isFirstDraw, which the touch rejection rule depends on.
        if (!getFxImageView().isProcessing()) {
            if (!isFirstDraw) {
                isFirstDraw= true;
            }
            drawLensFlare(canvas, getFxImageView().getDisplayMatrix(), getFxImageView()
                    .getImageBounds(), getFxImageView().getmScreenBounds(), 1, false);
        }
    }

    public void initLensFlare() {

        sTextPaint.setTextSize(35);
        sTextPaint.setColor(0xffff0000);
        sTextPaint.setTypeface(Typeface.DEFAULT);
        sTextPaint.setAntiAlias(true);

        sFlarePaint1.setXfermode(sXfermode);
        sFlarePaint1.setAntiAlias(true);
        sFlarePaint1.setFilterBitmap(true);

        // Paint for the center marker, drawn normally over the image; sFlarePaint1 uses ADD so
        // overlapping flares brighten each other.
        sFlarePaint10.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        sFlarePaint10.setAntiAlias(true);
        sFlarePaint10.setFilterBitmap(true);
        // Letterbox bands use the view's background color so the flares that spill outside the
        // image are hidden.
        sBlackPaint.setColor(getFxImageView().getBackgroundColor());
        sCenterPaint.setColor(mCenterColor);
        isMovingLensFlareCenter = false;
        isFirstDraw = false;
        mSpecialCondition = false;
    }

    public void changeFlareBitmap(int resourceId) {
        Log.d(TAG, "changeFlareBitmap(" + resourceId + ")");
        TypedArray lensFlareImagesArray = mContext.getResources().obtainTypedArray(
                R.array.lensflare_images);
        // Looks up the index of resourceId in the lensflare_images array and loads the flare set
        // at that index; if nothing matches, no set is loaded here and drawLensFlare later falls
        // back to set 0 when it finds dead bitmaps.
        for (int i = 0; i < lensFlareImagesArray.length(); i++) {
            if (resourceId == lensFlareImagesArray.getResourceId(i,
                    FxConstants.DEFAULT_LENSFLARE_IMAGE)) {
                loadOriginalFlares(i);
                renderColor(true);
            }
        }
        if (null != lensFlareImagesArray) {
            lensFlareImagesArray.recycle();
        }
    }

    public void setFlareSize(float factor) {
        // Scales a copy of the first nine saved sizes; if any result leaves the range 0.01 to 5
        // the whole update is dropped, so for example a 0.9 flare pinched by 6 (5.4) freezes all
        // sizes at their previous values.
        float[] halfWClone = Arrays.copyOf(mTemphalfW, mTemphalfW.length - 1);
        for (int i = 0; i < halfWClone.length; i++) {
            halfWClone[i] *= factor;
            if (halfWClone[i] > 5 || halfWClone[i] < 0.01f) {
                return;
            }
        }
        setFlareSize(halfWClone);
    }

    public void setTempFlareSize(float[] halfW) {
        // Only the first nine entries are copied, so the marker's size never changes.
        for (int i = 0; i < FLARE_NUMBER - 1; i++) {
            mTemphalfW[i] = halfW[i];
        }
    }

    public void setFlareSize(float[] halfW) {
        for (int i = 0; i < FLARE_NUMBER - 1; i++) {
            mHalfW[i] = halfW[i];
        }
    }

    public void drawLensFlare(Canvas canvas, Matrix displayMatrix, RectF imageBounds, RectF screenBounds,
            float resizeScale, boolean isSaveImage) {
        Rect[] flareBitmapBounds = new Rect[FLARE_NUMBER];
        int i;
        for (i = 0; i < FLARE_NUMBER; i++) {
            // If any drawn bitmap was recycled, for example after destroy, the default set 0 is
            // reloaded and re-tinted before drawing.
            if (FxUtility.isBitmapDied(mFlareBitmaps[i])) {
                loadOriginalFlares(0);
                renderColor(true);
                break;
            }
        }
        for (i = 0; i < FLARE_NUMBER; i++) {
            flareBitmapBounds[i] = new Rect(0, 0, mFlareBitmaps[i].getWidth(),
                    mFlareBitmaps[i].getHeight());
        }

        float imageCx;
        if (mCenterX == Float.MAX_VALUE) {
            imageCx = imageBounds.centerX();
        } else {
            // The center is the image center plus the committed center offset, plus the live drag
            // only while the center is being moved, all scaled by resizeScale.
            imageCx = imageBounds.centerX() + (mCenterDx + (isMovingLensFlareCenter ? mPrevCenterX - mCenterX : 0)) * resizeScale;
        }
        float imageCy;
        if (mCenterX == Float.MAX_VALUE) {
            imageCy = imageBounds.centerY();
        } else {
            imageCy = imageBounds.centerY() + (mCenterDy + (isMovingLensFlareCenter ? mPrevCenterY - mCenterY : 0)) * resizeScale;
        }
        float img_w;
        // Flare sizes are relative to the shorter image side, so a 1000 x 800 image uses 800 and a
        // 0.9 half-width gives a 1440 px square.
        if (imageBounds.width() < imageBounds.height()) {
            img_w = imageBounds.width();
        } else {
            img_w = imageBounds.height();
        }
        float lightCx;
        if (mFlareX == Float.MAX_VALUE) {
            lightCx = imageCx;
        } else {
            // The light is positioned relative to the center, so moving the center carries the
            // light with it.
            lightCx = imageCx + (mFlareDx + (!isMovingLensFlareCenter ? mPrevFlareX - mFlareX : 0)) * resizeScale;
        }
        float lightCy;
        if (mFlareX == Float.MAX_VALUE) {
            lightCy = imageCy;
        } else {
            lightCy = imageCy + (mFlareDy + (!isMovingLensFlareCenter ? mPrevFlareY - mFlareY : 0)) * resizeScale;
        }
        float vx = lightCx - imageCx;
        float vy = lightCy - imageCy;

        /*
         * The last flare marks the center and is only drawn on screen while
         * the center is being moved. The others are placed along the line
         * from the center to the light.
         */
        for (i = 0; i < FLARE_NUMBER; i++) {
            if ((i != FLARE_NUMBER - 1) || (isMovingLensFlareCenter && !isSaveImage)) {
                float w = img_w * mHalfW[i];
                // Each flare sits at pos[i] times the center-to-light vector: with the center at
                // (500, 400) and the light at (600, 400), pos 1 lands on the light, pos 0 on the
                // center, and pos -0.95 at x = 405 on the far side.
                float cx = imageCx + vx * pos[i];
                float cy = imageCy + vy * pos[i];

                mFlareBounds[i].set(cx - w, cy - w, cx + w, cy + w);
                drawFlare(canvas, displayMatrix, mFlareBounds[i], flareBitmapBounds[i],
                        mFlareBitmaps[i], i);
            }
        }
        RectF imb = new RectF();
        imb.set(imageBounds);
        // Paints the four bands around the image, centered in screenBounds, so flares extending
        // past the image edge are covered; for a 1080 x 1920 screen and an image mapped to 1080 x
        // 810, the top band is 555 px tall.
        if (displayMatrix.mapRect(imb) && screenBounds.width() > 0) {
            float imW = imb.width();
            float imH = imb.height();
            float sceenW = screenBounds.width();
            float sceenH = screenBounds.height();
            float imgLeft = (sceenW - imW) / 2 + screenBounds.left;
            float imgTop = (sceenH - imH) / 2 + screenBounds.top;
            float imRight = imgLeft + imW;
            float imBottom = imgTop + imH;
            RectF above = new RectF(0, 0, canvas.getWidth(), imgTop);
            RectF left = new RectF(0, imgTop, imgLeft, imBottom);
            RectF right = new RectF(imRight, imgTop, canvas.getWidth(), imBottom);
            RectF bottom = new RectF(0, imBottom, canvas.getWidth(), canvas.getHeight());
            canvas.drawRect(above, sBlackPaint);
            canvas.drawRect(left, sBlackPaint);
            canvas.drawRect(right, sBlackPaint);
            canvas.drawRect(bottom, sBlackPaint);
        }
    }

    private void drawFlare(Canvas canvas, Matrix displayMatrix, RectF flareBounds,
            Rect flareTextureBounds, Bitmap flare, int index) {
        // The bounds are mapped into screen space in place, and nothing is drawn if the mapping
        // does not keep them a rectangle.
        if (null != flare && showFlare && displayMatrix.mapRect(flareBounds)) {
            canvas.save();
            canvas.rotate(0, flareBounds.centerX(), flareBounds.centerY());
            // The last index is the center marker, drawn with normal blending; the others are
            // added onto the image.
            if (index == FLARE_NUMBER - 1) {
                canvas.drawBitmap(flare, flareTextureBounds, flareBounds, sFlarePaint10);
            } else {
                canvas.drawBitmap(flare, flareTextureBounds, flareBounds, sFlarePaint1);
            }
            canvas.restore();
            if (showIdx) {
                canvas.drawText(index + "", flareBounds.centerX(), flareBounds.centerY(),
                        sTextPaint);
            }
        }
    }

    public boolean getIsMovingLensFlareCenter() {
        return isMovingLensFlareCenter;
    }

    public void setIsMovingLensFlareCenter(boolean isOn) {
        isMovingLensFlareCenter = isOn;
        // Redraws immediately so the center marker appears or disappears with the mode.
        refreshView();
    }

    public void setColor(int c) {
        // Maps each channel from 0 to 255 onto -2 to 2: 255 gives 2, 0 gives -2, and 128 gives
        // about 0.008.
        mRgbFactor[0] = Color.red(c) * 4f / 255f - 2f;
        mRgbFactor[1] = Color.green(c) * 4f / 255f - 2f;
        mRgbFactor[2] = Color.blue(c) * 4f / 255f - 2f;
        // Re-tints the existing output bitmaps in place; they are only recreated if they were
        // recycled.
        renderColor(false);
        refreshView();

    }

    private void loadOriginalFlares(int flareIdx) {
        for (int i = 0; i < FLARE_NUMBER; i++) {
            // The last entry, the center marker, comes from a vector drawable rendered at 100 x
            // 100 px; the other nine are decoded as regular bitmaps.
            if (i == FLARE_NUMBER - 1) {
                mFlareOriginBitmaps[i] = FxUtility.getBitmapFromVectorDrawable(
                        mContext, FxConstants.LENSFLARE_RESOURCE[flareIdx][i],
                        100, 100);
            } else {
                mFlareOriginBitmaps[i] = BitmapFactory.decodeResource(mContext.getResources(),
                        FxConstants.LENSFLARE_RESOURCE[flareIdx][i]);
            }
        }
    }

    private void renderColor(boolean reloadFlares) {
        int i;
        for (i = 0; i < FLARE_NUMBER; i++) {
            // If any source bitmap is gone, the whole default set 0 is reloaded before tinting.
            if (FxUtility.isBitmapDied(mFlareOriginBitmaps[i])) {
                loadOriginalFlares(0);
                break;
            }
        }
        for (i = 0; i < FLARE_NUMBER; i++) {
            if (FxUtility.isBitmapDied(mFlareBitmaps[i]) || reloadFlares) {
                // The nine flares get blank outputs the size of their sources, filled by the
                // projection below; the marker is a plain copy and is never tinted.
                if (i != FLARE_NUMBER - 1) {
                    int w = mFlareOriginBitmaps[i].getWidth();
                    int h = mFlareOriginBitmaps[i].getHeight();
                    mFlareBitmaps[i] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                } else{
                     mFlareBitmaps[i] = FxUtility.copyBitmap(mFlareOriginBitmaps[i]);
                }
            }
        }
        // One lookup table per channel, built from that channel's tint factor.
        int[] rProjArr = AsusFxEngine.getParabolaProjArr(mRgbFactor[0]);
        int[] gProjArr = AsusFxEngine.getParabolaProjArr(mRgbFactor[1]);
        int[] bProjArr = AsusFxEngine.getParabolaProjArr(mRgbFactor[2]);
        // Writes the tinted pixels of each source into its output bitmap, for the nine flares
        // only.
        for (i = 0; i < FLARE_NUMBER - 1; i++) {
            AsusFxEngine.colorProjectionNative(mFlareOriginBitmaps[i], mFlareBitmaps[i],
                    mFlareBitmaps[i].getWidth(), mFlareBitmaps[i].getHeight(),
                    rProjArr, gProjArr, bProjArr);
        }

    }
}
