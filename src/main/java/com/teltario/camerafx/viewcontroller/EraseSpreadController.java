/*
 * Lets the user reveal or hide a processed effect layer over a photo by painting into mask
 * bitmaps, for three combine cases: color accent (grayscale plus a LAB color filter mask), steam
 * (blurred photo with a texture overlay) and pixelization. create chooses the case and touch mode,
 * then applyEffect builds the effect layer on a worker thread and posts a message code to
 * mEraseSpreadHandler, which runs invalidateView to rebuild the masks and paints. Touches pass
 * through MultipleTouchModule callbacks into touch_down, touch_move and touch_up, which stroke
 * paths into the mask canvases and record a short-lived trail. handleOnDraw composites the layers
 * every frame with XOR masking. The same handler also drives trail expiry and the water-drop
 * animation, and save repeats the effect at save size before compositing with the same masks.
 */
package com.teltario.camerafx.viewcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.FxEffectConst;
import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.object.FxSelectedPoint;
import com.teltario.camerafx.object.FxWaterDrop;
import com.teltario.camerafx.task.FxDynamicPixelizationManager;
import com.teltario.camerafx.utils.FxImageLoader;
import com.teltario.camerafx.utils.FxOpenCVUtility;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxImageView;
import com.teltario.camerafx.viewcontrollmodule.MultipleTouchModule;
import com.teltario.camerafx.viewcontrollmodule.TouchEventCallback;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;

public class EraseSpreadController extends CommonController{

    private final String TAG = "EraseSpreadController";
    /**
     * Built up by touch_down and touch_move and cleared on touch_up; every accepted move redraws
     * the whole path so far into the mask.
     */
    private Path mTouchPath = new Path();//keep the draw path
    /**
     * Canvas bounds captured on the first handleOnDraw and used as the offscreen layer bounds in
     * drawXORLayer; it stays null until the view has drawn once, and it is passed to
     * MultipleTouchModule as it is.
     */
    private RectF mCanvasScreen;
    /**
     * Width and height of the original bitmap, set in initVariables; every mask bitmap is created
     * at this size.
     */
    private int mImageWidth;
    private int mImageHeight;
    
    /**
     * Base photo; checkBackgoundImage reloads it at preview size if it is missing or no longer
     * alive.
     */
    private Bitmap mOriginalBitmap;
    /**
     * Grayscale plus color-mask composite made by applyColors when the color-index setting is off;
     * invalidateView shows it as the view's base image.
     */
    private Bitmap mDisplayBitmap;
    /**
     * Effect layer drawn under the mask: grayscale for color accent, blur plus texture for steam,
     * pixelated photo for pixelization.
     */
    private Bitmap m2ndLayerBitmap;
    private Bitmap m3rdLayerBitmap;
    private Bitmap mColorFilterMaskBitmap;//used for color filter mask bitmap
    private Bitmap mColorCombineMaskBitmap;//used for combined color filter mask bitmap = original + gray + color filter mask
    private Bitmap mTopEraseMaskBitmap;//used for top erase layer
    /**
     * Canvases wrap the mask bitmaps so strokes draw straight into them; each is rebuilt whenever
     * its bitmap is replaced.
     */
    private Canvas mColorFilterMaskBitmapCanvas;
    private Canvas mTopEraseMaskBitmapCanvas;
    /**
     * Stroke paints for the two masks, with blur and transfer mode set by initAllMaskPaint and
     * switchOperationMode; a CLEAR transfer mode removes mask pixels, while no transfer mode
     * paints them opaque.
     */
    private Paint mColorFilterMaskPaint;
    private Paint mTopEraseMaskPaint;
    /**
     * Paints for the fading finger trail drawn by drawPointTrack.
     */
    private Paint mTrackLinePaint;
    private Paint mTrackCirclePaint;
    private Uri mOriginalUri;
    private Context mContext;

    /**
     * Worker that builds the effect layer; applyEffect will not start another while this one is
     * alive.
     */
    private Thread mProcessThread = null;
    // area around the selected color point
    private Rect mSelectRect;
    //selection point size
    private final int SELECTIONSIZE = 40;
    /**
     * Finger position in view coordinates for the magnifier, or -1 when there is no active
     * selection.
     */
    private float mSelectX;
    private float mSelectY;
    private int mSelectColor;
    /**
     * Alpha passed to combindBitmap when laying the steam texture over the blurred photo, in both
     * applySteam and save.
     */
    private final int ALPHA = 200;//draw bitmap alpha

    /**
     * Decides which transfer modes and trail colors switchOperationMode sets.
     */
    private int mTouchMode = FxConstants.TOUCHMODE_NONE;
    /**
     * Smallest move, in touch units on either axis, that touch_move accepts; it is also the base
     * blur radius for the mask paint before scale mapping.
     */
    private static final float TOUCH_TOLERANCE = 4;
    private MultipleTouchModule mMultipleTouchModule;
    /**
     * Zoom ratio read from MultipleTouchModule; at 1 or above it divides water-drop sizes so drops
     * keep their on-screen size.
     */
    private float mScaleRatio = 1;

    private final int DEFAULT_DRAWCOLOR = Color.WHITE;
    // track for user touch point
    private LinkedList<MotionEvent> mTrackEvents = new LinkedList<MotionEvent>();
    // water drop for user touch for 'splash' case
    private ArrayList<FxWaterDrop> mWaterDrops = new ArrayList<FxWaterDrop>();
    /**
     * 200 ms lifetime split into ten 20 ms steps, which set the alpha bands in drawPointTrack.
     */
    private final int MAXALIVETIME = 200;//max 200ms
    private final int DELTATIME = MAXALIVETIME/10;

    /**
     * Handler message codes for the trail timer and the water-drop timer.
     */
    private final int MSG_REMOVE_OLDTRACKEVENT = 1;
    private final int MSG_SIMULATE_WATERDROP = 2;

    /**
     * Repeat delays for the trail timer and the water-drop timer.
     */
    private final int MSG_TRACKDELAY = 15;// ms
    private final int MSG_WATER_DELAY = 20;// ms

    /**
     * One of the FxConstants.COMBINE_CASE_* values chosen in create; it branches masking, drawing
     * and message handling throughout.
     */
    private int mConbineCase;//record how to combine with mask bitmap
    /**
     * Time of the last simulated drop; touch_move adds another only when more than 300 ms have
     * passed.
     */
    private long mAddWaterDropTime;

    /**
     * The context is kept to decode the steam texture resource and to reload images.
     */
    public EraseSpreadController(Context context, Handler callbackHandler, FxImageView imageView) {
        super(context, callbackHandler, imageView);
        mContext = context;
    }

    /**
     * Maps the effect to a combine case and a touch mode (color mode for color accent, spread
     * otherwise); only pixelization creates the dynamic pixelization manager. With a live base
     * bitmap the view shows it at full bounds. Steam always starts processing with message code
     * 108. Pixelization skips processing and just rebuilds the view when a layer from
     * setPixelizationBitmap is alive and the setting at index 6 is off. Color accent starts
     * processing here only while a tutorial runs, using the tutorial's effect.
     */
    @Override
    public void create(Uri uri, Bitmap baseBitmap, FxImageEffect effect) {
        mOriginalUri = uri;
        mOriginalBitmap = baseBitmap;
        mConbineCase = FxConstants.COMBINE_CASE_NONE;
        if (effect.mEffect == FxEffectConst.EFFECT_COLOR_ACCENT) {
            mConbineCase = FxConstants.COMBINE_CASE_COLORLAB;
        } else if (effect.mEffect == FxEffectConst.EFFECT_STEAM) {
            mConbineCase = FxConstants.COMBINE_CASE_STEAM;
        } else if (effect.mEffect == FxEffectConst.EFFECT_PIXELIZATION) {
            mConbineCase = FxConstants.COMBINE_CASE_PIXELIZATION;
            mFxDynamicPixelizationManager = new FxDynamicPixelizationManager();
        }

        if (mConbineCase == FxConstants.COMBINE_CASE_COLORLAB) {
            mTouchMode = FxConstants.TOUCHMODE_COLOR;
        } else {
            mTouchMode = FxConstants.TOUCHMODE_SPREAD;
        }

        Log.d(TAG, "create: " + FxUtility.isBitmapAlive(baseBitmap));
        if (FxUtility.isBitmapAlive(baseBitmap)) {
            RectF bound = new RectF(0, 0, baseBitmap.getWidth(), baseBitmap.getHeight());
            getFxImageView().initialize(baseBitmap, bound, bound, 0);
            if (effect.mEffect == FxEffectConst.EFFECT_STEAM) {
                applyEffect(effect, 108);
            } else if (effect.mEffect == FxEffectConst.EFFECT_PIXELIZATION) {
                if (FxUtility.isBitmapAlive(m2ndLayerBitmap) && !FxConstants.UI_SETTINGS[6]) {
                    invalidateView(false);
                } else {
                    applyEffect(effect, 108);
                }
            }
        }
        if (getFxImageView().isTutorialRunning() && effect.mEffect == FxEffectConst.EFFECT_COLOR_ACCENT) {
            applyEffect(getFxImageView().getTutorialEffect(),
                    108);
        }
    }
    
    /**
     * Runs after each finished processing pass, through the handler, to rebuild masks and paints,
     * clear rotation and replay any tutorial stroke. For color accent with the color-index setting
     * off, the view is reinitialised with mDisplayBitmap, so applyColors must have produced it
     * first; reset=true gives full-image bounds, and false passes null bounds to initialize.
     */
    public void invalidateView(boolean reset) {
        Log.d(TAG, "invalidateView: " + mConbineCase + ", " + reset);
        initVariables();
        getFxImageView().setRotation(0);
        initTutorial();

        if (mConbineCase == FxConstants.COMBINE_CASE_COLORLAB) {
            if (!FxConstants.UI_SETTINGS[FxConstants.ENABLE_COLORLAB_COLOR_INDEX]) {
                RectF bound = null;
                if (reset) {
                    bound = new RectF(0, 0, mDisplayBitmap.getWidth(),
                            mDisplayBitmap.getHeight());
                }
                getFxImageView().initialize(mDisplayBitmap, bound, bound, 0);
            } else {
                getFxImageView().invalidate();
            }
        } else if (mConbineCase == FxConstants.COMBINE_CASE_STEAM || mConbineCase == FxConstants.COMBINE_CASE_PIXELIZATION) {
            getFxImageView().invalidate();
        }
    }

    /**
     * Used when the bitmap is alive; otherwise any earlier layer is kept. create checks this layer
     * to decide whether pixelization can skip reprocessing.
     */
    public void setPixelizationBitmap(Bitmap bmp) {
        if (FxUtility.isBitmapAlive(bmp)) {
            m2ndLayerBitmap = FxUtility.copyBitmap(bmp);
        }
    }

    /**
     * Paints are built before switchOperationMode runs at the end, because that method sets their
     * colors and transfer modes. For color accent, the combined bitmap is built from the existing
     * color filter mask before initColorFilterMask runs, and the top mask starts as a scaled copy
     * of the color filter mask. For steam and pixelization the trail color is forced to white, and
     * the top mask is rebuilt from the previous top mask, so earlier strokes survive a reprocess.
     */
    private void initVariables() {
        mImageWidth = mOriginalBitmap.getWidth();
        mImageHeight = mOriginalBitmap.getHeight();
        initAllMaskPaint();
        setDrawPaintColor(mDrawColor);
        if (mConbineCase == FxConstants.COMBINE_CASE_COLORLAB) {// color accent
            if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_COLORLAB_COLOR_INDEX]) {
                mColorCombineMaskBitmap = FxUtility.combindBitmap(mOriginalBitmap,
                        m2ndLayerBitmap, mColorFilterMaskBitmap, Color.TRANSPARENT);
            }
            initColorFilterMask();
            initTopEraseMaskBitmap(mColorFilterMaskBitmap);
        } else if (mConbineCase == FxConstants.COMBINE_CASE_STEAM || mConbineCase == FxConstants.COMBINE_CASE_PIXELIZATION) {//steam & pixelization
            setDrawPaintColor(Color.WHITE);
            initTopEraseMaskBitmap(mTopEraseMaskBitmap);
        }
        switchOperationMode(getTouchMode());
    }


    /**
     * create alpha bitmap for draw color filter mask layer
     */
    private void initColorFilterMask() {
        // A fresh transparent mask is made only when none is alive, so a mask produced by
        // applyColors is kept; the canvas is always rewrapped around whichever bitmap is current.
        if (FxUtility.isBitmapDied(mColorFilterMaskBitmap)) {
            mColorFilterMaskBitmap = Bitmap.createBitmap(mImageWidth, mImageHeight,
                    Bitmap.Config.ARGB_8888);
            mColorFilterMaskBitmap.eraseColor(Color.TRANSPARENT);
        }
        mColorFilterMaskBitmapCanvas = new Canvas(mColorFilterMaskBitmap);
    }

    /**
     * Always allocates a new transparent mask at image size, then draws the given mask stretched
     * to fit. For example, a 500x400 source on a 1000x800 image scales by 2 on both axes. A null
     * source leaves the mask empty.
     */
    private void initTopEraseMaskBitmap(Bitmap originMaskBitmap) {
        mTopEraseMaskBitmap = Bitmap.createBitmap(mImageWidth, mImageHeight,
                Bitmap.Config.ARGB_8888);
        mTopEraseMaskBitmap.eraseColor(Color.TRANSPARENT);
        mTopEraseMaskBitmapCanvas = new Canvas(mTopEraseMaskBitmap);
        if (originMaskBitmap != null) {
            Matrix MaskMatrix = new Matrix();
            MaskMatrix.setScale((float) mImageWidth / originMaskBitmap.getWidth(),
                    (float) mImageHeight / originMaskBitmap.getHeight());// fit following image pixel size
            mTopEraseMaskBitmapCanvas.drawBitmap(originMaskBitmap, MaskMatrix, null);
        }
    }

    /**
     * Screen-sized values are converted into image pixels with the inverse display matrix. For
     * example, with the image shown at half size, mapRadius(4) gives a blur radius of 8. The erase
     * paint starts as a round, blurred CLEAR stroke. The color filter paint is copied only after
     * that setup, so it inherits CLEAR, the blur and the width. Without an inverse matrix the
     * widths stay unmapped and a later reset is flagged.
     */
    private void initAllMaskPaint() {
        mTopEraseMaskPaint = new Paint();
        mTopEraseMaskPaint.setAntiAlias(true);
        mTopEraseMaskPaint.setDither(true);
        mTopEraseMaskPaint.setColor(Color.BLACK);
        mTopEraseMaskPaint.setStyle(Paint.Style.STROKE);
        mTopEraseMaskPaint.setStrokeJoin(Paint.Join.ROUND);
        mTopEraseMaskPaint.setStrokeCap(Paint.Cap.ROUND);
        setPaintStrokeWidth(mTopEraseMaskPaint, getFxImageView().getStrokeSize());
        mTopEraseMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        float mapRadius = TOUCH_TOLERANCE;
        if (getFxImageView().getDisplayMatrixInverse() != null) {
            mapRadius = getFxImageView().getDisplayMatrixInverse().mapRadius(mapRadius);
        }
        mTopEraseMaskPaint.setMaskFilter(new BlurMaskFilter(mapRadius, BlurMaskFilter.Blur.NORMAL));

        mColorFilterMaskPaint = new Paint(mTopEraseMaskPaint);
        
        mTrackCirclePaint = new Paint();
        mTrackCirclePaint.setAntiAlias(true);
        mTrackCirclePaint.setDither(true);
        mTrackCirclePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTrackCirclePaint.setStrokeJoin(Paint.Join.ROUND);
        mTrackCirclePaint.setStrokeCap(Paint.Cap.ROUND);
        mTrackCirclePaint.setColor(Color.GRAY);
        setPaintStrokeWidth(mTrackCirclePaint, getFxImageView().getStrokeSize());

        mTrackLinePaint = new Paint(mTrackCirclePaint);
        setPaintStrokeWidth(mTrackLinePaint, getFxImageView().getStrokeSize());
        if (getFxImageView().getDisplayMatrixInverse() == null) {
            mNeedResetStrokeSize = true;
            Log.w(TAG, "Need reset paint size");
        }
    }

    /**
     * Set when paints were built before the view had a display matrix; handleOnDraw checks it on
     * every frame.
     */
    private boolean mNeedResetStrokeSize = false;
    /**
     * Re-maps widths and blur once the inverse matrix exists; the flag is cleared only on success,
     * so handleOnDraw retries until it works. The color filter paint is not touched here, but
     * touch_move sets its width on each stroke.
     */
    private void resetPaintStrokeSize() {
        if (getFxImageView().getDisplayMatrixInverse() != null) {
            setPaintStrokeWidth(mTopEraseMaskPaint, getFxImageView().getStrokeSize());
            float mapRadius = TOUCH_TOLERANCE;
            if (getFxImageView().getDisplayMatrixInverse() != null) {
                mapRadius = getFxImageView().getDisplayMatrixInverse().mapRadius(mapRadius);
            }
            mTopEraseMaskPaint.setMaskFilter(new BlurMaskFilter(mapRadius, BlurMaskFilter.Blur.NORMAL));
            
            setPaintStrokeWidth(mTrackCirclePaint, getFxImageView().getStrokeSize());
            setPaintStrokeWidth(mTrackLinePaint, getFxImageView().getStrokeSize());
            mNeedResetStrokeSize = false;
        }
    }

    /**
     * Converts a screen-sized width into image pixels; for example, a 30-pixel brush over an image
     * shown at half scale becomes 60 image pixels. Without an inverse matrix the width is used as
     * given.
     */
    private void setPaintStrokeWidth(Paint p, float width) {
        // adjust the pen size for scale.
        if (getFxImageView().getDisplayMatrixInverse() != null) {
            p.setStrokeWidth(getFxImageView().getDisplayMatrixInverse().mapRadius(width));
        } else {
            p.setStrokeWidth(width);
        }
    }
    
    public Bitmap getTopEraseBitmap() {
        return mTopEraseMaskBitmap;
    }

    /**
     * Trail color used in spread and accent modes; it defaults to white.
     */
    private int mDrawColor = DEFAULT_DRAWCOLOR;
    /**
     * Can run before initAllMaskPaint has created the trail paints, hence the null checks; the
     * color is still stored for later.
     */
    public void setDrawPaintColor(int color) {
        mDrawColor = color;
        if (mTrackCirclePaint != null) {
            mTrackCirclePaint.setColor(color);
        }

        if (mTrackLinePaint != null) {
            mTrackLinePaint.setColor(color);
        }
    }
 
    /**
     * Replaces the top mask with a stretched copy of bmp, or an empty mask for null. For
     * pixelization with the setting at index 6, the dynamic layer is also reset through the
     * manager before the view refreshes.
     */
    public void resetTopEraseBitmap(Bitmap bmp) {
        initTopEraseMaskBitmap(bmp);
        if (mConbineCase == FxConstants.COMBINE_CASE_PIXELIZATION && FxConstants.UI_SETTINGS[6]) {
            m2ndLayerBitmap = mFxDynamicPixelizationManager
                    .reset(m2ndLayerBitmap);
        }
        refreshView();
    }

    @Override
    public void destroy() {
        Log.d(TAG, "destroy");
        mEraseSpreadHandler.removeMessages(MSG_REMOVE_OLDTRACKEVENT);
        mEraseSpreadHandler.removeMessages(MSG_SIMULATE_WATERDROP);
     
        if (mDisplayBitmap != null) {
            mDisplayBitmap.recycle();
            mDisplayBitmap = null;
        }
        if (m2ndLayerBitmap != null) {
            m2ndLayerBitmap.recycle();
            m2ndLayerBitmap = null;
        }
        if (m3rdLayerBitmap != null) {
            m3rdLayerBitmap.recycle();
            m3rdLayerBitmap = null;
        }

        if (mTopEraseMaskBitmap != null) {
            mTopEraseMaskBitmap.recycle();
            mTopEraseMaskBitmap = null;
        }
        if (mColorFilterMaskBitmap != null) {
            mColorFilterMaskBitmap.recycle();
            mColorFilterMaskBitmap = null;
        }
        if (mColorCombineMaskBitmap != null) {
            mColorCombineMaskBitmap.recycle();
            mColorCombineMaskBitmap = null;
        }
        if (mProcessThread != null) {
            mProcessThread.interrupt();
            mProcessThread = null;
        }

        if (mConbineCase == FxConstants.COMBINE_CASE_PIXELIZATION && FxConstants.UI_SETTINGS[6]) {
            mFxDynamicPixelizationManager.destroy();
        }
    }

    // double check background asset for destroyed case
    private void checkBackgoundImage() {
        // Reloads the photo at preview size with sample factor 1 when the current one is missing
        // or not alive.
        if (!FxUtility.isBitmapAlive(mOriginalBitmap)) {
            mOriginalBitmap = FxImageLoader.loadPreviewOriginalImage(mContext,
                    mOriginalUri, 1, (int)FxConstants.IMAGE_PREVIEW_SIZE,
                    (int)FxConstants.IMAGE_PREVIEW_SIZE);
        }
    }
    /**
     * Frees the effect and mask layers before a new processing pass; unlike destroy, it keeps
     * mDisplayBitmap and the original.
     */
    private void clearAllBitmap() {
        if (m2ndLayerBitmap != null) {
            m2ndLayerBitmap.recycle();
            m2ndLayerBitmap = null;
        }
        if (m3rdLayerBitmap != null) {
            m3rdLayerBitmap.recycle();
            m3rdLayerBitmap = null;
        }
        
        if (mTopEraseMaskBitmap != null) {
            mTopEraseMaskBitmap.recycle();
            mTopEraseMaskBitmap = null;
        }
        if (mColorFilterMaskBitmap != null) {
            mColorFilterMaskBitmap.recycle();
            mColorFilterMaskBitmap = null;
        }
        if (mColorCombineMaskBitmap != null) {
            mColorCombineMaskBitmap.recycle();
            mColorCombineMaskBitmap = null;
        }
    }
    
    public int getTouchMode() {
        return mTouchMode;
    }

    /**
     * For steam and pixelization, erase mode sets CLEAR on the top mask paint and spread mode
     * paints opaque. For color accent modes: accent paints the top mask and clears the color mask,
     * color paints both, and gray clears both. Trail colors follow the mode. Any other mode value
     * only updates mTouchMode. Opaque top-mask pixels cancel the layer they are XOR-ed with in
     * drawXORLayer.
     */
    public void switchOperationMode(int touchMode) {
        mTouchMode = touchMode;

        if (mConbineCase == FxConstants.COMBINE_CASE_STEAM || mConbineCase == FxConstants.COMBINE_CASE_PIXELIZATION) {
            if (touchMode == FxConstants.TOUCHMODE_ERASE) {
                mTrackCirclePaint.setColor(Color.GRAY);
                mTrackLinePaint.setColor(Color.GRAY);
                mTopEraseMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            } else if (touchMode == FxConstants.TOUCHMODE_SPREAD) {
                mTrackCirclePaint.setColor(mDrawColor);
                mTrackLinePaint.setColor(mDrawColor);
                mTopEraseMaskPaint.setXfermode(null);
            }
        } else if (touchMode == FxConstants.TOUCHMODE_ACCENT) {
            mTrackCirclePaint.setColor(mDrawColor);
            mTrackLinePaint.setColor(mDrawColor);
            mTopEraseMaskPaint.setXfermode(null);
            mColorFilterMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else if (touchMode == FxConstants.TOUCHMODE_COLOR) {
            mTrackCirclePaint.setColor(FxConstants.APPCOLOR);
            mTrackLinePaint.setColor(FxConstants.APPCOLOR);
            mTopEraseMaskPaint.setXfermode(null);
            mColorFilterMaskPaint.setXfermode(null);
        } else if (touchMode == FxConstants.TOUCHMODE_GRAY) {
            mTrackCirclePaint.setColor(Color.GRAY);
            mTrackLinePaint.setColor(Color.GRAY);
            mTopEraseMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            mColorFilterMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
    }

    /**
     * While a tutorial runs, draws one random zigzag stroke at maximum brush size across the
     * middle of the masks, so the effect is visible at once, then switches to the tutorial's touch
     * mode. For color accent, gray mode paints both masks and other modes clear them. Pixelization
     * paints the top mask opaque. Steam draws only in erase mode, with whatever transfer mode the
     * copied paint already has.
     */
    private void initTutorial() {
        if (getFxImageView().isTutorialRunning()) {
            int mode = getFxImageView().getTutorialTouchMode();
            Log.d(TAG, "switchOperationMode is tutorial on: " + mode + ", case: " + mConbineCase);
            
            Paint p = new Paint(mTopEraseMaskPaint);
            p.setStyle(Paint.Style.STROKE);
            setPaintStrokeWidth(p, FxConstants.MAXSTORKESIZE);
            RectF displayArea = new RectF(0, 0, mImageWidth, mImageHeight);
            Path path = generateRandomPath(displayArea, mConbineCase);
            if (mConbineCase == FxConstants.COMBINE_CASE_COLORLAB) {
                if (mode == FxConstants.TOUCHMODE_GRAY) {
                    p.setXfermode(null);
                } else {
                    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                }
                mColorFilterMaskBitmapCanvas.drawPath(path, p);
                mTopEraseMaskBitmapCanvas.drawPath(path, p);
            } else if (mConbineCase == FxConstants.COMBINE_CASE_STEAM && mode == FxConstants.TOUCHMODE_ERASE) {
                mTopEraseMaskBitmapCanvas.drawPath(path, p);
            } else if (mConbineCase == FxConstants.COMBINE_CASE_PIXELIZATION && mode == FxConstants.TOUCHMODE_ERASE) {
                p.setXfermode(null);
                mTopEraseMaskBitmapCanvas.drawPath(path, p);
            }
            switchOperationMode(mode);
        }
    }

    /**
     * The stroke stays inside a band inset by one eighth on each side and one third of the height
     * tall around the center; an 800x600 area gives a band from 100 to 700 across and 200 to 400
     * down. Each of the 23 steps moves right by averageWidth/[1,6), which here is between about
     * 8.3 and 50, and alternates above and below the center by up to half the band height divided
     * by [1,11). For pixelization, every vertex also seeds a dynamic pixelization block.
     */
    private Path generateRandomPath(RectF displayArea, int combineCase) {
        final int totalPoint = 24;
        final int quarter = totalPoint / 2;
        Path path = new Path();
        RectF area = new RectF(displayArea.left + displayArea.width() / 8,
                displayArea.centerY() - displayArea.height() / 6,
                displayArea.right - displayArea.width() / 8,
                displayArea.centerY() + displayArea.height() / 6);

        float averageWidth = area.width() / quarter;
        float averageHeight = area.height();
        float deltaWidth;
        float deltaHeight;

        path.reset();
        path.moveTo(area.left, area.centerY());
        if (combineCase == FxConstants.COMBINE_CASE_PIXELIZATION) {
            mFxDynamicPixelizationManager.
                startDynamicPixelization((int)area.left, (int)area.centerY(),
                        FxConstants.MAXSTORKESIZE, FxConstants.MAXSTORKESIZE);
        }
        
        float lastx = area.left;
        for(int i =1; i<totalPoint; i++){
            deltaWidth = averageWidth
                    / (float) ((Math.random() * 5) + 1);
            deltaHeight = averageHeight
                    / 2 / (float) ((Math.random() * 10) + 1);
            lastx += deltaWidth;
            float tempY = area.centerY();
            if (i % 2 == 0) {
                tempY += deltaHeight;
            } else {
                tempY -= deltaHeight;
            }
            path.lineTo(lastx, tempY);
            if (combineCase == FxConstants.COMBINE_CASE_PIXELIZATION) {
                mFxDynamicPixelizationManager.
                    startDynamicPixelization((int)lastx, (int)tempY,
                            FxConstants.MAXSTORKESIZE, FxConstants.MAXSTORKESIZE);
            }
        }
        path.lineTo(area.right, area.centerY());
        if (combineCase == FxConstants.COMBINE_CASE_PIXELIZATION) {
            mFxDynamicPixelizationManager.
                startDynamicPixelization((int)area.right, (int)area.centerY(),
                        FxConstants.MAXSTORKESIZE, FxConstants.MAXSTORKESIZE);
        }
        return path;
    }

    /**
     * Masks in this controller come only from touch strokes, so an external watershed mask is
     * ignored.
     */
    @Override
    public void setWatershedMask(Bitmap maskBitmap, RectF maskRect) {
        //do nothing
    }
    
    /**
     * While a worker is alive the request is dropped with only a warning, so no callback message
     * is sent. Message code 108 clears the layers unless the effect is color accent, 109 keeps
     * them, and any other code clears them. The worker tries twice at most: an OutOfMemoryError
     * destroys the view cache and requests garbage collection before the retry, while any other
     * exception ends the loop. The last error, or otherwise callbackMsg, is posted to
     * mEraseSpreadHandler.
     */
    @Override
    public void applyEffect(final FxImageEffect effect, final int callbackMsg) {

        if (mProcessThread != null && mProcessThread.isAlive()) {
            Log.w(TAG, "applyEffect: " + mProcessThread.isAlive());
        } else {
            if (callbackMsg == 108) {
                // clean bottom bitmap
                if (effect.mEffect != FxEffectConst.EFFECT_COLOR_ACCENT) {
                    clearAllBitmap();
                }
            } else if (callbackMsg != 109) {
                // reset, so just clear
                clearAllBitmap();
            }
            startProcessing();

            mProcessThread = new Thread() {
                @Override
                public void run() {

                    int tries = 0;
                    Throwable throwable = null;
                    boolean repeat = true;
                    long time = System.currentTimeMillis();
                    while (tries < 2 && repeat) {
                        repeat = false;
                        throwable = null;
                        try {
                            if (effect.mEffect == FxEffectConst.EFFECT_COLOR_ACCENT) {
                                applyColors(effect.mFilterColorPoints);
                            } else if (effect.mEffect == FxEffectConst.EFFECT_STEAM) {
                                applySteam(effect.mImageResourceId, callbackMsg);
                            } else if (effect.mEffect == FxEffectConst.EFFECT_PIXELIZATION) {
                                // With the setting at index 6, the layer starts as a copy of the
                                // photo and the manager pixelizes it bit by bit as the user
                                // strokes; otherwise the whole image is pixelated at once.
                                if (FxConstants.UI_SETTINGS[6]) {
                                    m2ndLayerBitmap = FxUtility.copyBitmap(mOriginalBitmap);
                                    mFxDynamicPixelizationManager.initialize(mContext,
                                            mOriginalBitmap, m2ndLayerBitmap);
                                } else {
                                    applyPixelization();
                                }
                            }
                        } catch (OutOfMemoryError e) {
                            // Trace: a first OOM gives tries=1 and a retry; a second gives
                            // tries=2, which ends the loop with throwable set, so the exception
                            // message is posted.
                            repeat = true;
                            ++tries;
                            throwable = e;
                            Log.e(TAG, "OOM: " + e);
                            getFxImageView().destroyCache();
                            if (tries < 2) {
                                System.gc();
                            }
                        } catch (Exception e) {
                            throwable = e;
                            Log.e(TAG, "Exception: " + e);
                        }
                    }
                    if (FxConstants.DEBUG) {
                        Log.e(TAG, "applyEffect time: " + (System.currentTimeMillis() - time));
                    }
                    if (throwable != null) {
                        Message.obtain(mEraseSpreadHandler,
                                FxConstants.MSG_PROCESSEXCEPTION, throwable).sendToTarget();
                    } else {
                        Message.obtain(mEraseSpreadHandler, callbackMsg).sendToTarget();
                    }
                }
            };
            mProcessThread.start();
        }
    }

    /**
     * The color filter mask comes from a LAB conversion of the photo around the chosen color
     * points, and the effect layer is a grayscale copy. When the color-index setting is off, these
     * are merged into mDisplayBitmap. The original is rechecked before each use, so one that is no
     * longer alive is reloaded at preview size.
     */
    private void applyColors(Map<Integer, FxSelectedPoint> target) {
        StringBuilder logBuffer = new StringBuilder();
        checkBackgoundImage();
        mColorFilterMaskBitmap = FxOpenCVUtility.cvtRGB2LAB(mOriginalBitmap,
                target, 1.0f, 1.0f, logBuffer);
        checkBackgoundImage();
        m2ndLayerBitmap = FxUtility.toGrayscale(mOriginalBitmap);
        if (!FxConstants.UI_SETTINGS[FxConstants.ENABLE_COLORLAB_COLOR_INDEX]) {
            mDisplayBitmap = FxUtility.combindBitmap(m2ndLayerBitmap, m2ndLayerBitmap, mColorFilterMaskBitmap, Color.TRANSPARENT);
        }
        if (FxConstants.DEBUG) {
            Log.d(TAG, "applyColors\n" + logBuffer.toString());
        }
    }

    /**
     * Decodes the texture, resizes it to the photo size, blurs the photo with size 11, and lays
     * the texture over the blur at ALPHA 200; the resized texture is recycled afterwards.
     */
    private void applySteam(int resId, int callbackMsg) {
        // Steam
        Bitmap rainWindow = FxUtility.resizeImage(BitmapFactory.decodeResource(mContext.getResources(), resId), mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight());
        m2ndLayerBitmap = FxOpenCVUtility.blurImage(mOriginalBitmap, 11);
        m2ndLayerBitmap = FxUtility.combindBitmap(m2ndLayerBitmap, rainWindow, null, ALPHA);
        
        if (rainWindow != null) {
            rainWindow.recycle();
        }
    }

    /**
     * Pixelates a half-size copy and scales it back up. For example, 1000x800 becomes 500x400, is
     * pixelated, then returns to 1000x800, which doubles the block size in the final layer. The
     * thumbnail is recycled afterwards.
     */
    private void applyPixelization() {
        Bitmap thumbBitmap = FxUtility.resizeImage(mOriginalBitmap, mOriginalBitmap.getWidth()/2, mOriginalBitmap.getHeight()/2);
        thumbBitmap = (FxOpenCVUtility.doPixelizationBitmap(thumbBitmap));
        m2ndLayerBitmap = FxUtility.resizeImage(thumbBitmap, mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight());
        if (thumbBitmap != null) {
            thumbBitmap.recycle();
        }
    }

    /**
     * Reloads the photo at save size and repeats the effect on it, then composites with the
     * preview masks through doSaving. On OutOfMemoryError the sample factor doubles (1, 2, 4, 8,
     * 16) for up to five tries. The loop ends when a live result exists or the load returns null.
     * At the end, intermediates are recycled except those that are the controller's own layers.
     */
    @Override
    public Bitmap save(FxImageEffect effect) {

        Bitmap firstLayerBitmap = null;
        Bitmap secondLayerBitmap = null;
        Bitmap combind_1_and_2 = null;
        Bitmap result = null;
        float previewWidth = getFxImageView().getImageBounds().width();
        float previewHeight = getFxImageView().getImageBounds().height();
        boolean repeat = true;
        int tries = 0;
        int scaleSize = 1;
        if (mOriginalUri != null) {
            while (repeat) {
                try {
                    firstLayerBitmap = FxImageLoader.loadOriginalImage(mContext, mOriginalUri, scaleSize, FxConstants.IMAGE_SAVE_SIZE, FxConstants.IMAGE_SAVE_SIZE);
                    if (firstLayerBitmap != null) {
                        if (effect.mEffect == FxEffectConst.EFFECT_COLOR_ACCENT) {
                            // The grayscale copy of the full-size photo takes the role the
                            // grayscale layer plays on screen.
                            secondLayerBitmap = FxUtility.toGrayscale(firstLayerBitmap);
                            // coodinate same as original
                            if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_COLORLAB_COLOR_INDEX]) {
                                combind_1_and_2 = FxUtility.combindBitmap(firstLayerBitmap, secondLayerBitmap, mColorFilterMaskBitmap, Color.TRANSPARENT);
                            } else {
                                // With the color-index setting off, the color composite becomes
                                // the base layer; the loaded photo is recycled only when a
                                // different bitmap came back.
                                Bitmap loadedBitmap = firstLayerBitmap;
                                firstLayerBitmap = FxUtility.combindBitmap(loadedBitmap, secondLayerBitmap, mColorFilterMaskBitmap, Color.TRANSPARENT);
                                if (loadedBitmap != firstLayerBitmap) {
                                    loadedBitmap.recycle();
                                }
                            }
                        } else if (effect.mEffect == FxEffectConst.EFFECT_STEAM) {
                            Bitmap rainWindow = FxUtility.resizeImage(BitmapFactory.decodeResource(mContext.getResources(), effect.mImageResourceId), firstLayerBitmap.getWidth(), firstLayerBitmap.getHeight());
                            secondLayerBitmap = FxOpenCVUtility.blurImage(firstLayerBitmap, 11);
                            secondLayerBitmap = FxUtility.combindBitmap(secondLayerBitmap, rainWindow, null, ALPHA);
                            if (rainWindow != null) {
                                rainWindow.recycle();
                            }
                        } else if (effect.mEffect == FxEffectConst.EFFECT_PIXELIZATION) {
                            if (FxConstants.UI_SETTINGS[6]) {
                                // The dynamic layer exists only at preview size, so the
                                // controller's own bitmaps are used; the cleanup below skips
                                // recycling them.
                                firstLayerBitmap = m2ndLayerBitmap;
                                secondLayerBitmap = mOriginalBitmap;
                            } else {
                                // Same layering as on screen: the pixelated photo sits at the
                                // bottom and a copy of the photo is XOR-masked on top.
                                Bitmap thumbBitmap = FxUtility.resizeImage(firstLayerBitmap, firstLayerBitmap.getWidth() / 2, firstLayerBitmap.getHeight() / 2);
                                thumbBitmap = (FxOpenCVUtility.doPixelizationBitmap(thumbBitmap));
                                secondLayerBitmap = FxUtility.copyBitmap(firstLayerBitmap);
                                firstLayerBitmap = FxUtility.resizeImage(thumbBitmap, firstLayerBitmap.getWidth(), firstLayerBitmap.getHeight());
                                if (thumbBitmap != null) {
                                    thumbBitmap.recycle();
                                }
                            }
                        }
                        result = doSaving(firstLayerBitmap, secondLayerBitmap, combind_1_and_2, effect, previewWidth, previewHeight);
                        if (FxUtility.isBitmapAlive(result)) {
                            repeat = false;
                        }
                    } else {
                        repeat = false;
                    }
                } catch (OutOfMemoryError e) {
                    repeat = true;
                    tries++;
                    firstLayerBitmap = null;
                    secondLayerBitmap = null;
                    combind_1_and_2 = null;
                    
                    if (tries >= 5) {
                        Log.e(TAG, "OutOfMemoryError while getFinalBitmap!");
                        break;
                    } else {
                        System.gc();
                        scaleSize *= 2;
                    }
                }
            }
        }
        
        // These checks stop the controller's shared layers from being recycled when the
        // pixelization branch borrowed them.
        if (firstLayerBitmap != null && firstLayerBitmap != m2ndLayerBitmap && firstLayerBitmap != mOriginalBitmap) {
            firstLayerBitmap.recycle();
        }
        if (secondLayerBitmap != null && secondLayerBitmap != m2ndLayerBitmap && secondLayerBitmap != mOriginalBitmap) {
            secondLayerBitmap.recycle();
        }
        if (combind_1_and_2 != null) {
            combind_1_and_2.recycle();
        }
        return result;
    }

    /**
     * Layers that are not alive fall back to the controller's preview bitmaps. The base layer is
     * drawn first; the second layer is then XOR-masked by the top mask, which is stretched over
     * the whole result (the color filter mask first, when the color-index setting is on). Finally
     * the result is cropped by mapping the effect's crop rectangle back through the preview size.
     */
    private Bitmap doSaving(Bitmap firstLayerBitmap, Bitmap secondLayerBitmap, Bitmap combind_1_and_2, FxImageEffect effect, float previewWidth, float previewHeight) {
        Bitmap result = null;
        if (!FxUtility.isBitmapAlive(firstLayerBitmap)) {
            firstLayerBitmap = mOriginalBitmap;
        }
        if (!FxUtility.isBitmapAlive(secondLayerBitmap)) {
            secondLayerBitmap = m2ndLayerBitmap;
        }
        Log.d(TAG, "save: [" + firstLayerBitmap.getWidth() + ", " + firstLayerBitmap.getHeight() + "]");
        
        RectF screen = new RectF(0, 0, firstLayerBitmap.getWidth(), firstLayerBitmap.getHeight());
        result = Bitmap.createBitmap(firstLayerBitmap.getWidth(), firstLayerBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(firstLayerBitmap, new Matrix(), null);
        if (effect.mEffect == FxEffectConst.EFFECT_COLOR_ACCENT) {
            if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_COLORLAB_COLOR_INDEX]) {
                drawXORLayer(canvas, screen, combind_1_and_2, mColorFilterMaskBitmap);
            }
            drawXORLayer(canvas, screen, secondLayerBitmap, mTopEraseMaskBitmap);
        } else {
            drawXORLayer(canvas, screen, secondLayerBitmap, mTopEraseMaskBitmap);
        }

        if (result != null) {
            RectF crop = FxUtility.inverseCrop(effect.mCropRect, result, previewWidth, previewHeight);
            result = Bitmap.createBitmap(result, (int) crop.left, (int) crop.top, (int) crop.width(), (int) crop.height());
        }
        return result;
    }
    
    /**
     * Returns true even when nothing is drawn, so the view keeps getting the rest of the gesture.
     * Drawing is skipped while processing or previewing.
     */
    @Override
    public boolean handleTouchEvent(MotionEvent event) {

        if (getFxImageView().isSelectingColor()) {
            handleSelectColor(event);
        }  else {
            // only handle drawing while editing and not processing or previewing
            if (getFxImageView().isEditing() &&
                    !getFxImageView().isProcessing() && !getFxImageView().isPreview()) {
                handleMultipleTouch(event);
            }
        }
        return true;
    }

    /**
     * mSelectX and mSelectY hold view coordinates for the magnifier; the sample uses image
     * coordinates. Outside the image bounds the selection is cleared, and a lift sends message 104
     * with -1, -1. Inside, coordinates are clamped to the last pixel, so x=1024.3 on a 1024-wide
     * image reads column 1023. A failed read reports -1, -1. On lift the preview is cleared and
     * message 104 carries the image coordinates.
     */
    private boolean handleSelectColor(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();
        mSelectX = x;
        mSelectY = y;

        float[] targetPoint = translateXY(x, y);
        x = targetPoint[0];
        y = targetPoint[1];
        // if out of the canvas bitmap area, clear the select info
        if (!getFxImageView().getImageBounds().contains(x, y)) {
            mSelectColor = Color.TRANSPARENT;
            mSelectX = -1;
            mSelectY = -1;
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                Message.obtain(getCallback(), 104, -1, -1)
                        .sendToTarget();
            }
        } else {
            try {

                if (x >= mOriginalBitmap.getWidth()) {
                    x = mOriginalBitmap.getWidth() - 1;
                }
                if (y >= mOriginalBitmap.getHeight()) {
                    y = mOriginalBitmap.getHeight() - 1;
                }
                mSelectColor = mOriginalBitmap.getPixel((int) x, (int) y);
                mSelectRect = new Rect(
                        (int) x - SELECTIONSIZE / 2,
                        (int) y - SELECTIONSIZE / 2,
                        (int) x + SELECTIONSIZE / 2,
                        (int) y + SELECTIONSIZE / 2);
            } catch (Exception e) {
                Log.e(TAG, "[handleSelectColor]: can't get pixel rgb on [" + x + ", " + y + "]\n " + e);
                mSelectColor = Color.TRANSPARENT;
                mSelectRect = null;
                x = -1;
                y = -1;
            }

            if (event.getActionMasked() == MotionEvent.ACTION_UP) { // clean temp selected point
                mSelectColor = Color.TRANSPARENT;
                mSelectX = -1;
                mSelectY = -1;
                mSelectRect = null;
                Message.obtain(getCallback(),
                        104, (int) x,
                        (int) y).sendToTarget();
            }
        }

        getFxImageView().invalidate();
        return true;
    }

    /**
     * Touches are ignored until the view has a display matrix; the multi-touch module is created
     * on first use and gets mCanvasScreen, which is null before the first draw.
     */
    private boolean handleMultipleTouch(MotionEvent event) {
        if (getFxImageView().getDisplayMatrix() == null) {
            return true;
        }
        if (mMultipleTouchModule == null) {
            mMultipleTouchModule = new MultipleTouchModule(getFxImageView(), mTouchEventCallback);
        }
        return mMultipleTouchModule.handleMultipleTouch(event, mCanvasScreen);
    }

    /**
     * Adapter from the multi-touch module to the stroke handlers; the lift coordinates are dropped
     * because touch_up ends at the last accepted point.
     */
    private TouchEventCallback mTouchEventCallback = new TouchEventCallback() {

        @Override
        public void touchDown(float x, float y) {
            touch_down(x, y);
        }

        @Override
        public void touchUp(float x, float y) {
            touch_up();
        }

        @Override
        public void touchMove(MotionEvent event, float x, float y) {
            touch_move(event, x, y);
        }
    };

    /**
     * Last accepted touch point; touch_move uses it as the curve control point and for the
     * tolerance check.
     */
    private float mX, mY;

    /**
     * In adjust mode touches only move the view, so nothing is recorded. A new stroke resets the
     * path, the drop timer and the trail, starts the trail timer, and zeroes the pixelization
     * start point, since (0,0) means no previous sample.
     */
    private void touch_down(float x, float y) {
        if (getFxImageView().isAdjustMode()) {
            return;
        }

        if (FxConstants.DEBUG) { Log.d(TAG, "touch_down"); }
        mX = x;
        mY = y;
        mAddWaterDropTime = System.currentTimeMillis();
        mTouchPath.reset();
        mTouchPath.moveTo(x, y);
        // record beginning point
        mTrackEvents.clear();
        startRemoveOldEvent();
        if (FxConstants.UI_SETTINGS[6]) {
            mPixelizationPreX = mPixelizationPreY = 0;
        }
        refreshView();
    }

    /**
     * Closes the path at the last accepted point. For steam in spread mode, one drop starts at 98%
     * of the path length (pos begins at the last point) and the drop animation begins. Stopping
     * the trail timer sends message 110; the timer keeps running until the remaining trail has
     * faded.
     */
    private void touch_up() {
        if (getFxImageView().isAdjustMode()) {
            return;
        }
        if (FxConstants.DEBUG) { Log.d(TAG, "touch_up"); }
        
        if (!mTouchPath.isEmpty()){
            mTouchPath.lineTo(mX, mY);
            if (FxConstants.COMBINE_CASE_STEAM == mConbineCase && getFxImageView().isSpreadMode() ) {
                PathMeasure pm = new PathMeasure(mTouchPath, false);
                float[] pos = new float[] {mX, mY};
                pm.getPosTan(pm.getLength() * 0.98f, pos, null);
                
                simulateRainDrop(pos[0], pos[1]);
                startWaterDrop();
            }
            mTouchPath.reset();
        }
        stopRemoveOldEvent();
        if (FxConstants.UI_SETTINGS[6]) {
            mPixelizationPreX = mPixelizationPreY = 0;
        }
        refreshView();
    }

    /**
     * A point of (-1, -1) means the same path was restored, so it is reset. Moves under
     * TOUCH_TOLERANCE on both axes are ignored and mX/mY stay put, so small moves add up until one
     * counts. quadTo uses the previous point as the control point and ends at the midpoint: from
     * (10,10) to (20,14) the curve ends at (15,12).
     */
    private void touch_move(MotionEvent event, float x, float y) {
        if (x == -1 && y == -1) { //on same path, but restore to 0 for avoid path left
            mTouchPath.reset();
        } else if (!getFxImageView().isAdjustMode()) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                mTouchPath.quadTo(mX, mY, (x + mX) / 2,
                        (y + mY) / 2);

                float strokeWidth = getFxImageView().getStrokeSize();
                if (FxConstants.COMBINE_CASE_STEAM == mConbineCase
                        && getFxImageView().isSpreadMode()
                        && (System.currentTimeMillis() - mAddWaterDropTime > 300)) {
                    simulateRainDrop(x, y);
                    mAddWaterDropTime = System.currentTimeMillis();
                }
                // Widths are reapplied on every move so brush-size changes made in the middle of a
                // stroke take effect at once.
                setPaintStrokeWidth(mTopEraseMaskPaint, strokeWidth);
                setPaintStrokeWidth(mColorFilterMaskPaint, strokeWidth);

                // The color filter mask is stroked only for color accent, with the color-index
                // setting on and the view not in gray mode.
                if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_COLORLAB_COLOR_INDEX] && !getFxImageView().isColorGrayMode()) {
                    if (mConbineCase == FxConstants.COMBINE_CASE_COLORLAB) {// color accent
                        mColorFilterMaskBitmapCanvas.drawPath(mTouchPath, mColorFilterMaskPaint);
                    }
                }

                if (FxConstants.UI_SETTINGS[6] && mConbineCase == FxConstants.COMBINE_CASE_PIXELIZATION
                        && getFxImageView().isSpreadMode()) {
                    try {
                        // Pixel size and brush are mapped to image pixels like the stroke width,
                        // so blocks keep their on-screen size when zoomed.
                        int pixelize = getFxImageView().getPixelSize();
                        int brush = (int) strokeWidth;
                        if (getFxImageView().getDisplayMatrixInverse() != null) {
                            pixelize = (int) getFxImageView().getDisplayMatrixInverse().mapRadius(pixelize);
                            brush = (int) getFxImageView().getDisplayMatrixInverse().mapRadius(brush);
                        }
                        // Fast moves leave gaps between samples, so points are added along the
                        // segment about every half of the smaller of pixel size and brush.
                        // Example: length 50 and minimum 10 give 50/5 = 10 samples, each one tenth
                        // further along. Math.max(1, ...) avoids dividing by zero when the minimum
                        // is 0 or 1.
                        if (mPixelizationPreX != 0 || mPixelizationPreY != 0) {
                            int deltaX = (int) (x - mPixelizationPreX);
                            int deltaY = (int) (y - mPixelizationPreY);
                            int length = (int) Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2));
                            int minimum = pixelize < brush ? pixelize : brush;
                            if (length >= minimum) {
                                int times = (length / Math.max(1, minimum / 2));
                                for (int i = 1; i <= times; i++) {
                                    int xE = (int) ((x - mPixelizationPreX) / times * i);
                                    int yE = (int) ((y - mPixelizationPreY) / times * i);
                                    mFxDynamicPixelizationManager.startDynamicPixelization(
                                            (int) mPixelizationPreX + xE, (int) mPixelizationPreY
                                                    + yE, pixelize, brush);
                                }
                            }
                        }
                        mFxDynamicPixelizationManager.startDynamicPixelization(
                                (int) x, (int) y, pixelize, brush);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mPixelizationPreX = x;
                    mPixelizationPreY = y;
                }
                
                // The whole accumulated path is redrawn into the top mask, so the mask always
                // holds the full stroke so far.
                mTopEraseMaskBitmapCanvas.drawPath(mTouchPath, mTopEraseMaskPaint);
                removeOldEvent();
                // A copy of the event is stamped with the current time because the framework
                // recycles the original and the trail's age is measured from now.
                MotionEvent e = MotionEvent.obtain(event.getDownTime(), System.currentTimeMillis(), event.getAction(),
                        event.getX(), event.getY(), event.getMetaState());
                mTrackEvents.add(e);

                mX = x;
                mY = y;
                refreshView();
            }
        }
    }
    
    /**
     * True from touch down to touch up; the timer reschedules while this is true or trail points
     * remain, so the trail fades out after the finger lifts.
     */
    private boolean removingEvent = false;
    private void startRemoveOldEvent() { // track func
        removingEvent = true;
        mEraseSpreadHandler.removeMessages(MSG_REMOVE_OLDTRACKEVENT);
        scheduleRemoveOldEvent();
    }

    private void stopRemoveOldEvent() { // track Func
        if (getCallback() != null) {
            getCallback().sendEmptyMessage(110);
        }
        removingEvent = false;
    }
    
    private void scheduleRemoveOldEvent() { // track Func
        if (removingEvent || mTrackEvents.size() > 0) {
            mEraseSpreadHandler.sendEmptyMessageDelayed(MSG_REMOVE_OLDTRACKEVENT, MSG_TRACKDELAY);
            
        }
    }

    /**
     * Time of the last trail pruning; drawPointTrack measures every point's age against it.
     */
    private long mDrawTrackTime = 0;
    /**
     * Drops trail events older than MAXALIVETIME. Stepping the index back after each removal keeps
     * the next element from being skipped. It ends by requesting a redraw, which runs the fade in
     * drawPointTrack.
     */
    private void removeOldEvent() { // track Func
        mDrawTrackTime = System.currentTimeMillis();
        for (int i = 0; i < mTrackEvents.size(); i++) {
            MotionEvent e = mTrackEvents.get(i);
            if (mDrawTrackTime - e.getEventTime() > MAXALIVETIME) {
                mTrackEvents.remove(i);
                i--;
            }
        }
        getFxImageView().invalidate();
    }

    /**
     * Each pass asks every drop for its next path segment and strokes it into the top mask, using
     * the mask paint's current transfer mode. A null segment marks a finished drop, which is
     * removed after the loop so the list is not changed while it is being walked. The pass
     * reschedules itself while drops remain; with water drops disabled nothing is drawn or
     * rescheduled.
     */
    private void doWaterDrop() {// Task function of waterdrop
        if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_WATER_DROP_INDEX]) {
            ArrayList<FxWaterDrop> overTimeList = 
                    new ArrayList<FxWaterDrop>();
            for (FxWaterDrop water : mWaterDrops) {
                Path path = water.dropWater();
                if (path != null) {
                    float strokeWidth = water.getWaterSize();
                    if (mMultipleTouchModule != null) {
                        mScaleRatio = mMultipleTouchModule.getScaleRatio();
                    }
                    if (mScaleRatio >= 1) {
                        strokeWidth /= mScaleRatio;
                    }
                    mTopEraseMaskPaint.setStrokeWidth(strokeWidth);
                    mTopEraseMaskBitmapCanvas.drawPath(path, mTopEraseMaskPaint);
                    getFxImageView().invalidate();
                } else {
                    overTimeList.add(water);
                }
            }

            for (FxWaterDrop water : overTimeList) { // remove over time drop objects
                mWaterDrops.remove(water);
            }
            scheduleWaterDrop();
        }
    }

    /**
     * Removes any pending drop tick before scheduling, so there is only one timer chain.
     */
    private void startWaterDrop() {// Task function of waterdrop
        mEraseSpreadHandler.removeMessages(MSG_SIMULATE_WATERDROP);
        scheduleWaterDrop();
    }
    
    private void scheduleWaterDrop() { // Task function of waterdrop
        if (mWaterDrops.size() > 0) {
            mEraseSpreadHandler.sendEmptyMessageDelayed(MSG_SIMULATE_WATERDROP, MSG_WATER_DELAY);
        }
    }

    /**
     * Drop size is brush × (1..10)/100/2; a 40-pixel brush with roll 5 gives 1.0, and at zoom 2 it
     * gives 0.5. Nothing is added when water drops are disabled.
     */
    private void simulateRainDrop(float x, float y) {// Task function of waterdrop
        if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_WATER_DROP_INDEX]) {
            Random ran = new Random();
            int result = (ran.nextInt(10) + 1);
            float waterSize = (getFxImageView().getStrokeSize() * result / 100.0f) / 2.0f;
            if (mMultipleTouchModule != null) {
                mScaleRatio = mMultipleTouchModule.getScaleRatio();
            }
            if (mScaleRatio >= 1) {
                waterSize /= mScaleRatio;
            }
            FxWaterDrop water = new FxWaterDrop(x, y, waterSize, getFxImageView().getDisplayMatrixInverse());
            mWaterDrops.add(water);
        }
    }
    
    /**
     * Canvas bounds are captured on the first frame because drawXORLayer needs them. Any pending
     * paint reset runs before drawing. While a color is being picked, only the magnifier is drawn.
     * For pixelization, the pixelated layer is drawn first, and the photo is then XOR-masked over
     * it, so masked areas show the pixelation. With the setting at index 6 the manager updates
     * that layer every frame.
     */
    @Override
    public void handleOnDraw(Canvas canvas) {
        if (mCanvasScreen == null) {
            mCanvasScreen = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        if (mNeedResetStrokeSize) {
            resetPaintStrokeSize();
        }
        
        if (getFxImageView().isSelectingColor()) {
            drawSelectColorArea(canvas);
        } else {

            if (mConbineCase == FxConstants.COMBINE_CASE_COLORLAB) {// COLORACCENT
                if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_COLORLAB_COLOR_INDEX]) {
                    drawXORLayer(canvas, null, mColorCombineMaskBitmap, mColorFilterMaskBitmap);
                }
                drawXORLayer(canvas, null, m2ndLayerBitmap, mTopEraseMaskBitmap);
            } else if (FxConstants.COMBINE_CASE_STEAM ==  mConbineCase) {// STEAM
                drawXORLayer(canvas, null, m2ndLayerBitmap, mTopEraseMaskBitmap);
            } else if (FxConstants.COMBINE_CASE_PIXELIZATION ==  mConbineCase) {// PIXELIZATION
                if (FxUtility.isBitmapAlive(m2ndLayerBitmap)) {
                    if (FxConstants.UI_SETTINGS[6]) {
                        m2ndLayerBitmap = mFxDynamicPixelizationManager.
                                drawDynamicPixelizationBitmap(m2ndLayerBitmap);
                    }
    
                    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG
                            | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG); 
                    canvas.drawBitmap(m2ndLayerBitmap, getFxImageView().getDisplayMatrix(), paint);

                    // for keep original photos
                    drawXORLayer(canvas, null, mOriginalBitmap, mTopEraseMaskBitmap);
                }
            }
            drawPointTrack(canvas);
        }
    }

    /**
     * Samples the 40x40 image pixels around the pick point; pixels outside the image come out in
     * the view's background color. The patch is shown at 4x (160x160), centred across the finger
     * and one box height above it: a finger at y=300 gives top = 300 - 80 - 160 = 60. If that
     * would go above the screen, top is set to 0 and the box moves one and a half widths to the
     * left, or to the right when there is no room.
     */
    private void drawSelectColorArea(Canvas canvas) {
        if (mSelectX < 0 || mSelectY < 0 || null == mSelectRect) return;

        Paint paint = null;
        Rect desc = null, src = null;
        Bitmap src_bg = null;

        final Rect screen = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        paint = new Paint();

        final int w = 40; 
        final int h = 40;
        int startx = mSelectRect.centerX() - SELECTIONSIZE/2;
        int starty = mSelectRect.centerY() - SELECTIONSIZE/2;
        final int [] colorArr = new int[w*h];

        for (int cx = 0;cx < w; cx++) {
            for (int cy = 0; cy < h; cy++) {
                try {
                    colorArr[cx + w * cy] = mOriginalBitmap.getPixel(startx + cx, starty + cy);
                } catch (Exception e) {
                    colorArr[cx + w * cy] = getFxImageView().getBackgroundColor();
                }
            }
        }
        src_bg = Bitmap.createBitmap(colorArr, w, h, Bitmap.Config.ARGB_8888);
        final int right = w * 4;
        final int bottom = h * 4;
        int left = (int)mSelectX - right/2;
        int top = (int)mSelectY - bottom/2 - (bottom);
        if (left < screen.left) {
            left = screen.left;
        } else if (left + right > screen.right) {
            left = screen.right - right;
        }
        if (top < screen.top) {
            top = screen.top;
            left = (int)mSelectX - right/2 - right;
            if (left < screen.left) {
               left = (int)mSelectX + right/2 + right; 
            }
        } else if (top + bottom > screen.bottom) {
            top = screen.bottom - bottom;
        }
        desc = new Rect(left, top, left + right, top + bottom);
        src = new Rect(0,0,w,h);
        
        // The mask is drawn with CLEAR inside an offscreen layer, so only the magnifier's own
        // pixels are cut away and the photo underneath stays intact.
        Bitmap mask = createMask(desc);
        
        int saveCount = canvas.saveLayer(desc.left, desc.top, desc.right, desc.bottom, null,
                Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

        canvas.drawBitmap(src_bg, src, desc, null);
        // draw target
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawBitmap(mask, desc.left, desc.top, paint);
        paint.setXfermode(null);
        canvas.restoreToCount(saveCount);
        
        // A black crosshair marks the sampled pixel, and a 20-pixel ring around the magnifier
        // shows the picked color.
        final int boardSize = 5; 
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(boardSize);
        paint.setColor(Color.BLACK);
        canvas.drawLine(desc.left, (desc.centerY()),
                desc.right, (desc.centerY()), paint);
        canvas.drawLine(desc.centerX(), (desc.top),
                desc.centerX(), (desc.bottom), paint);
        paint.setStrokeWidth(boardSize*4);
        paint.setColor(mSelectColor);
        canvas.drawCircle(desc.centerX(), desc.centerY(), desc.width()/2, paint);
    }

    /**
     * Draws a black disc the size of the magnifier on a transparent bitmap, then hands it to
     * FxUtility.exchangeBitmapColor with black and transparent. The returned bitmap is drawn with
     * CLEAR in drawSelectColorArea.
     */
    private Bitmap createMask(Rect desc) {
        Bitmap mask = Bitmap.createBitmap(desc.width(), desc.height(), Bitmap.Config.ARGB_8888);
        Rect src2 = null;
        src2 = new Rect(0,0,mask.getWidth(), mask.getHeight());
        Canvas canvas = new Canvas(mask);
        mask.eraseColor(Color.TRANSPARENT);
        Paint circlePaint = null;
        circlePaint = new Paint();
        circlePaint.setColor(Color.BLACK);
        canvas.drawCircle(src2.centerX(), src2.centerY(), src2.width()/2, circlePaint);
        return FxUtility.exchangeBitmapColor(mask, Color.BLACK, Color.TRANSPARENT);
    }

    /**
     * Draws second, then third with XOR, inside an offscreen layer so the mask affects only second
     * and not what the canvas already shows. Where both are opaque the result is transparent, so
     * opaque mask pixels cut holes in the layer. With area null, both go through the display
     * matrix within mCanvasScreen. Otherwise second is drawn unscaled and third is stretched to
     * fill area, as when saving.
     */
    private void drawXORLayer(Canvas canvas, RectF area, Bitmap second, Bitmap third) {
        RectF tmp = mCanvasScreen;
        if (area != null) {
            tmp = area;
        }

        Paint senondPaint = new Paint(Paint.FILTER_BITMAP_FLAG
                | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
        Paint thirdPaint = new Paint();
        thirdPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
        int saveCount = canvas.saveLayer(tmp.left, tmp.top, tmp.right,
                tmp.bottom, null, Canvas.MATRIX_SAVE_FLAG
                        | Canvas.CLIP_SAVE_FLAG
                        | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                        | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                        | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        if (area == null) {
            if (FxUtility.isBitmapAlive(second)) {
                canvas.drawBitmap(second,
                        getFxImageView().getDisplayMatrix(), senondPaint);
            } else {
                Log.w(TAG, "area null second is null? " + (second == null) + ", otherwise recycled");
            }
            if (FxUtility.isBitmapAlive(third)) {
                canvas.drawBitmap(third,
                        getFxImageView().getDisplayMatrix(), thirdPaint);
            } else {
                Log.w(TAG, "area null third is null? " + (third == null) + ", otherwise recycled");
            }
        } else {
            if (FxUtility.isBitmapAlive(second)) {
                canvas.drawBitmap(second, new Matrix(), null);
            } else {
                Log.w(TAG, "drawXORLayer second is null? " + (second == null) + ", otherwise recycled");
            }
            if (FxUtility.isBitmapAlive(third)) {
                canvas.drawBitmap(third, new Rect(0, 0, third.getWidth(), third.getHeight()), tmp,
                        thirdPaint);
            } else {
                Log.w(TAG, "drawXORLayer third is null? " + (third == null) + ", otherwise recycled");
            }
        }
        thirdPaint.setXfermode(null);
        canvas.restoreToCount(saveCount);
    }

    /**
     * Consecutive points are joined by a faint line twice the brush size. Each circle's alpha
     * depends on its age in 20 ms bands: age 0 gives 70, 30 ms matches band 8 and gives 56, up to
     * 180 ms gives 7, and anything older gives 5. Ages are measured from mDrawTrackTime.
     */
    private void drawPointTrack(Canvas canvas) {// draw track point
        float size = getFxImageView().getStrokeSize();
        int centerx, centery;
        for (int i = 0; i < mTrackEvents.size(); i++) {
            MotionEvent e = mTrackEvents.get(i);
            centerx = (int) e.getX();
            centery = (int) e.getY();
            long deltaTime = mDrawTrackTime - e.getEventTime();
            if (i > 0) {
                MotionEvent pe = mTrackEvents.get(i - 1);
                int px = (int) pe.getX();
                int py = (int) pe.getY();
                mTrackLinePaint.setAlpha(40);
                mTrackLinePaint.setStrokeWidth(2 * size);
                canvas.drawLine(centerx, centery, px, py, mTrackLinePaint);
            }
            boolean no_alpha = true;
            for (int a = 10; a >= 1; a--) {
                if (deltaTime <= (MAXALIVETIME - a * DELTATIME)) {
                    mTrackCirclePaint.setAlpha(a * 70 / 10);
                    no_alpha = false;
                    break;
                }
            }
            if (no_alpha) {
                mTrackCirclePaint.setAlpha(5);
            }
            mTrackCirclePaint.setStrokeWidth(size);
            canvas.drawCircle(centerx, centery, size, mTrackCirclePaint);
        }
    }

    /**
     * Created without a looper argument, so it binds to the looper of the constructing thread; the
     * worker posts here so view updates run on that thread. Message codes 108 and 109 end a
     * processing pass: pixelization passes its layer to the view, then masks are rebuilt and
     * processing ends. The timer messages each do one tick and reschedule.
     */
    private Handler mEraseSpreadHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            if (msg.what == 108
                    || msg.what == 109) {
                if (mConbineCase == FxConstants.COMBINE_CASE_PIXELIZATION) {
                    getFxImageView().setPixelizationImage(m2ndLayerBitmap);
                }
                invalidateView(false);
                endProcessing();
            } else if (msg.what == MSG_REMOVE_OLDTRACKEVENT) {//track func
                removeOldEvent();
                scheduleRemoveOldEvent();
            } else if (msg.what == MSG_SIMULATE_WATERDROP) {//waterdrop func
                doWaterDrop();
            } else if (msg.what == FxConstants.MSG_PROCESSEXCEPTION) {
                passErrorMessage(msg);
            }
        }
    };
    
    /**
     * Created only in create for pixelization, so other cases never reach its uses.
     */
    private FxDynamicPixelizationManager mFxDynamicPixelizationManager;
    /**
     * Previous pixelization sample in touch coordinates; (0,0) means there is none yet, and it is
     * reset on touch down and touch up.
     */
    private float mPixelizationPreX = 0, mPixelizationPreY = 0;

}
