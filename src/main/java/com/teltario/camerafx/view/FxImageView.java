/*
 * Shows a photo for editing, lets the user pan, zoom and paint masks over it, and passes most
 * effects to a per-effect controller. onTouchEvent routes each gesture by state: cropping and
 * selection go to the parent, lens flare to handleLensFlare, colour picking to handleSelectColor,
 * then the active controller, then handleMultipleTouch for panning, zooming and brush strokes.
 * Brush strokes from touch_down, touch_move and touch_up paint image-sized mask bitmaps, and
 * onDraw blends the second layer through those masks with drawXORLayer. getFinalBitmap repeats
 * that blend at save resolution. A Handler on the view's thread drives the fading stroke trail and
 * the water drop animation.
 */
package com.teltario.camerafx.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.FxEffectConst;
import com.teltario.camerafx.constants.FxAniEffectConst;
import com.teltario.camerafx.crop.CropDrawingUtils;
import com.teltario.camerafx.crop.CropView;
import com.teltario.camerafx.object.AnimationPIPObject;
import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.object.FxSelectedPoint;
import com.teltario.camerafx.object.FxWaterDrop;
import com.teltario.camerafx.utils.FxImageLoader;
import com.teltario.camerafx.utils.FxOpenCVUtility;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.viewcontroller.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;

/**
 * Builds on CropView, which owns the background bitmap, display matrices, image bounds and edit
 * modes used throughout. The fields fall into three groups: brush and mask state used in the
 * combine cases, lens flare placement and sizing, and the controller state declared near the end
 * of the class.
 */
public class FxImageView extends CropView {
    private final String TAG = "FxImageView";

    /**
     * Multitouch modes used by {@link #handleMultipleTouch(MotionEvent)}
     */
    private static final int NONE = 0;
    /**
     * DRAG pans the zoomed image, ZOOM scales it with two fingers, and EDIT feeds a one-finger
     * brush stroke to touch_down and touch_move; NONE ignores moves until the next ACTION_DOWN.
     */
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private static final int EDIT = 3;

    /**
     * Distance between the first two pointers when the second one lands; a pinch scales by newDist
     * / mPointersDist, so fingers moving from 200 px to 300 px apart give a scale of 1.5.
     */
    private float mPointersDist = 1f;
    /**
     * Working copy of the display matrix; savedMatrix is the snapshot taken at the start of a
     * gesture, and each move rebuilds from it so pan and zoom steps do not compound.
     */
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private PointF midPoint = new PointF();
    /**
     * Pointer positions stored when a second finger lands, as x0, x1, y0, y1; cleared on
     * ACTION_DOWN and on every pointer lift.
     */
    private float[] lastEvent = null;
    /**
     * mX and mY are the last brush point in image pixels, used as the control point of the next
     * curve; mMX and mMY are the raw screen point of ACTION_DOWN that drag offsets are measured
     * from.
     */
    private float mX, mY, mMX, mMY;
    /**
     * Zoom factor measured when a pinch ends, as zoomed image width over the fitted width. Brush,
     * drop and trail sizes are divided by it when it is at least 1 so a stroke keeps its screen
     * size, e.g. a 40 px brush at 2x zoom paints 20 image pixels.
     */
    private float mScaleRatio = 1f;
    /**
     * Image bounds mapped by the initial display matrix, so the fitted on-screen rectangle;
     * captured on each ACTION_DOWN and used as the reference for zoom ratio and drag limits.
     */
    private RectF mInitalImage;
    /**
     * Whole-canvas rectangle refreshed at the start of every onDraw pass; it is the clamp area for
     * panning and the default layer area of drawXORLayer, and stays null until the first draw.
     */
    private RectF mCanvasScreen;
    private int mMultitouchMode = NONE;
    /**
     * -1 marks "never set"; clearAll then chooses half of MAXSTORKESIZE, and later resets keep
     * whatever size the user picked.
     */
    private int mStrokeSize = -1;
    private float mStartRotateDegree;

    /**
     * A brush move must travel at least this many image pixels on one axis before the path grows,
     * which filters finger jitter.
     */
    private final float TOUCH_TOLERANCE = 4;
    static final float DEFAULT_HALF_W1 = 0.35F;

    /**
     * Side of the square sampled around a picked pixel, in image pixels; 40 gives 20 on each side
     * of the point.
     */
    private final int SELECTIONSIZE = 40;

    /**
     * Trail events older than 200 ms are dropped; the age is split into buckets of DELTATIME (20
     * ms) to pick the circle alpha, and the pruning pass repeats every MSG_DELAY (15 ms).
     */
    private final int MAXLIVETIME = 200;
    private final int DELTATIME = MAXLIVETIME / 10;
    private final int MSG_DELAY = 15;


    /**
     * Canvas over mMaskImg; brush strokes in the colour-lab case paint through it.
     */
    private Canvas mMaskBitmapCanvas;

    /**
     * Image-sized colour mask used only in the colour-lab case; getFinalBitmap reuses it for the
     * saved picture.
     */
    private Bitmap mMaskImg;

    /**
     * View that receives the enlarged pick area built by the argument-free drawSelectColorArea.
     */
    private ImageView mColorZoom;

    /**
     * Handler message ids and the 20 ms step of the water drop animation; both message kinds go to
     * mHandler.
     */
    private final int MSG_WATER_DELAY = 20;
    private final int MSG_REMOVE_OLDEVENT = 1, MSG_SIMULATE_WATERDROP = 2;
    private final int DEFAULT_DRAWCOLOR = Color.WHITE;


    private Context mContext;

    /**
     * The stroke being drawn, in image pixels. It grows from touch_down on and is redrawn whole
     * onto the masks at each accepted move; touch_up or a non-brush move resets it.
     */
    private Path mEraseMaskPath = new Path();

    // for drawPointTrack
    private Paint mDrawCirclePaint, mDrawLinePaint;

    /**
     * Image-sized erase mask. drawXORLayer XORs it over the second layer, so wherever both are
     * opaque the second layer is removed and the background drawn beneath shows through.
     */
    private Bitmap mEraseMaskBitmap;
    private Canvas mEraseMaskBitmapCanvas;
    /**
     * When set, onDraw shows only this bitmap, for before-and-after comparison.
     */
    private Bitmap mOriginalBitmap;
    /**
     * The layer drawn over the background through the erase mask; for colour lab it is always
     * image-sized.
     */
    private Bitmap mSecondImg;

    // Combine gary and mask bitmap as a new bitmap
    private Bitmap mCombineMaskBitmap;


    /**
     * Copies of recent brush move events, in screen coordinates and stamped with the time they
     * were stored; drawPointTrack draws them as the fading trail.
     */
    private LinkedList<MotionEvent> mDrawEvents = new LinkedList<MotionEvent>();
    private int mImageWidth, mImageHeight;

    /**
     * Drops still animating; doWaterDrop removes each one once it returns no more path.
     */
    private ArrayList<FxWaterDrop> mWaterDrops = new ArrayList<FxWaterDrop>();
    private boolean mEnabledWaterDrop = false;
    /**
     * Combine case given to initialize; it selects how the second layer and masks are built and
     * whether moves add water drops.
     */
    private int mConbineCase;
    /**
     * True from touch_down to touch_up; scheduleRemoveOldEvent keeps re-posting while this is set
     * or while trail events remain.
     */
    private boolean removingEvent = false;
    /**
     * Time the last water drop was added, so drops along a stroke come at most every 300 ms.
     */
    private long mAddWaterDropTime;
    // erase: the bggraound will disapear; spread: the forground-bggraound
    // bitmap will combine together one by one with the erase bitmap
    private boolean enableErase = false;
    /**
     * Current brush mode; brush paints are set up for it by switchTouchMode.
     */
    private int mTouchMode = FxConstants.TOUCHMODE_NONE;
    /**
     * Time of the last pruning pass; drawPointTrack measures event ages from it, not from the draw
     * time.
     */
    private long mDrawTime = 0;

    /**
     * Brush paint for the erase mask; its transfer mode is CLEAR to erase or null to paint,
     * depending on the brush mode.
     */
    private Paint mEraseMaskPaint; 
    /**
     * mMaskPaint is same with mEraseMaskPaint but not entirely that..
     */
    private Paint mMaskPaint;

    /**
     * Screen position of the picking finger, -1 when nothing is picked; it places the magnifier.
     */
    private float mSelectX = -1, mSelectY = -1;
    /**
     * Colour under the picking finger, transparent when none; it tints the magnifier ring.
     */
    private int mSelectColor;
    /**
     * SELECTIONSIZE square around the picked pixel in image coordinates; the magnifier samples
     * around its centre.
     */
    private Rect mSelectRect;
    /**
     * Colour applied to trail paints in spread and accent modes; setDrawPaintColor changes it.
     */
    private int mDrawColor = DEFAULT_DRAWCOLOR;

    // Lens Flare
    private boolean isEffectLensFlare = false;
    /**
     * Set when a pinch ends during flare editing. The remaining finger's moves are then ignored,
     * and the next ACTION_UP commits the last tracked point instead of the lifting point.
     */
    private boolean isActionPointerUp = false;
    /**
     * Flare drag state in image pixels. mFlareX at Float.MAX_VALUE means the flare was never
     * placed, so it sits on the image centre; otherwise its offset is mFlareDx plus, during a
     * drag, mPrevFlareX minus mFlareX. The centre fields below work the same way.
     */
    private float mPrevFlareX = 0;
    private float mPrevFlareY = 0;
    private float mFlareX = Float.MAX_VALUE;
    private float mFlareY = Float.MAX_VALUE;
    private float mFlareDx = 0;
    private float mFlareDy = 0;
    private float mPrevCenterX = 0;
    private float mPrevCenterY = 0;
    private float mCenterX = Float.MAX_VALUE;
    private float mCenterY = Float.MAX_VALUE;
    private float mCenterDx = 0;
    private float mCenterDy = 0;
    /**
     * Finger spacing when a flare pinch started, or -1 when no pinch is under way.
     */
    private float mFlarePointersDist = -1;

    /**
     * When false, drawFlare skips every element; showFlare() flips it.
     */
    private boolean showFlare = true;
    /**
     * Reused for each flare element on every draw; drawFlare maps them in place, so after drawing
     * they hold screen coordinates.
     */
    private RectF mFlareBounds1 = new RectF();
    private RectF mFlareBounds2 = new RectF();
    private RectF mFlareBounds3 = new RectF();
    private RectF mFlareBounds4 = new RectF();
    private RectF mFlareBounds5 = new RectF();
    private RectF mFlareBounds6 = new RectF();
    private RectF mFlareBounds7 = new RectF();
    private RectF mFlareBounds8 = new RectF();
    private RectF mFlareBounds9 = new RectF();
    private RectF mFlareBounds10 = new RectF();

    //parameter
    private float halfW1 = 0.7F;
    /**
     * Half-side of each flare element as a fraction of the shorter image side; with a 1000 px
     * short side, halfW1 of 0.7 gives a square 1400 px wide.
     */
    private float halfW2 = 0.35F;
    private float halfW3 = 0.2F;
    private float halfW4 = 0.1F;
    private float halfW5 = 0.1F;
    private float halfW6 = 0.2F;
    private float halfW7 = 0.35F;
    private float halfW8 = 0.7F;
    private float halfW9 = 0.9F;
    private float halfW10 = 0.2F;

    /**
     * Sizes when the current pinch began; setFlareSize(scale) multiplies these, so a pinch scales
     * from its starting sizes instead of compounding every move.
     */
    private float temphalfW1 = halfW1;
    private float temphalfW2 = halfW2;
    private float temphalfW3 = halfW3;
    private float temphalfW4 = halfW4;
    private float temphalfW5 = halfW5;
    private float temphalfW6 = halfW6;
    private float temphalfW7 = halfW7;
    private float temphalfW8 = halfW8;
    private float temphalfW9 = halfW9;
    private float temphalfW10 = halfW10;

    /**
     * Position of each element on the line from the flare centre (0) through the light point (1);
     * negative values go past the centre, so pos5 of -0.2 with the light 100 px right of centre
     * lands 20 px left of it.
     */
    private float pos1 = 1.0F;
    private float pos2 = 0.7F;
    private float pos3 = 0.4F;
    private float pos4 = 0.1F;
    private float pos5 = -0.2F;
    private float pos6 = -0.5F;
    private float pos7 = -0.7F;
    private float pos8 = -0.95F;
    private float pos9 = -1.2F;
    private float pos10 = 0.0F;

    /**
     * Element bitmaps; drawFlare skips any that are null.
     */
    private Bitmap flare1;
    private Bitmap flare2;
    private Bitmap flare3;
    private Bitmap flare4;
    private Bitmap flare5;
    private Bitmap flare6;
    private Bitmap flare7;
    private Bitmap flare8;
    private Bitmap flare9;
    private Bitmap flare10;
    /**
     * ADD sums flare colours onto what is already drawn, so overlapping elements brighten.
     */
    Xfermode sXfermode = new PorterDuffXfermode(PorterDuff.Mode.ADD);
    Paint sTextPaint = new Paint();
    Paint sFlarePaint1 = new Paint();
    /**
     * Painted with the view's background colour in initLensFlare; drawLensFlare fills the area
     * outside the image with it.
     */
    Paint sBlackPaint = new Paint();
    /**
     * When set, drawFlare writes each element's index at its centre.
     */
    boolean showIdx = false;


    /**
     * Each constructor keeps the context, which getFinalBitmap uses to load the original image.
     */
    public FxImageView(Context context) {
        super(context);
        mContext = context;
    }

    public FxImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public FxImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * Shorthand for no mask level and no combine case, so erasing stays off and neither bitmap is
     * recycled.
     */
    public void initialize(Bitmap background, Bitmap secondLevel, RectF newCropBounds, RectF newPhotoBounds, int rotation) {
        initialize(background, secondLevel, null, newCropBounds, newPhotoBounds, rotation);
    }

    /**
     * Shorthand with the combine case left at none.
     */
    public void initialize(Bitmap background, Bitmap secondLevel, Bitmap maskLevel, RectF newCropBounds, RectF newPhotoBounds,
            int rotation) {
        initialize(background, secondLevel, maskLevel, newCropBounds, newPhotoBounds, rotation, FxConstants.COMBINE_CASE_NONE);
    }

    /**
     * Reinitialises the parent with the new background, drops every bitmap from the last session
     * and sets up the combine case. For any case other than none it turns erasing on, builds the
     * second layer and masks, enters adjust mode and makes the brush paints; it then recycles
     * secondLevel and maskLevel, so callers cannot draw those bitmaps afterwards.
     */
    public void initialize(Bitmap background, Bitmap secondLevel, Bitmap maskLevel, RectF newCropBounds, RectF newPhotoBounds,
            int rotation, int combneCase) {
        super.initialize(background, newCropBounds, newPhotoBounds, rotation);
        clearAll();
        mImageWidth = background.getWidth();
        mImageHeight = background.getHeight();
        mConbineCase = combneCase;
        if (mConbineCase != FxConstants.COMBINE_CASE_NONE) {
            enableErase = true;
            if (secondLevel != null && !secondLevel.isRecycled()) {
                if (mConbineCase == FxConstants.COMBINE_CASE_COLORLAB) {
                    // The second layer must match the background pixel for pixel; a different size
                    // is drawn unscaled at the origin of an image-sized bitmap, so a larger one is
                    // cut off and a smaller one leaves a transparent margin.
                    if (secondLevel.getWidth() == background.getWidth() && secondLevel.getHeight() == background.getHeight()) {
                        mSecondImg = FxUtility.copyBitmap(secondLevel);
                    } else {
                        mSecondImg = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
                        Canvas c = new Canvas(mSecondImg);
                        c.drawBitmap(secondLevel, new Matrix(), null);
                    }

                    // Create Combined bitmap
                    if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_COLORLAB_COLOR_INDEX]) {
                        // The combined bitmap is built from the caller's secondLevel here because
                        // that bitmap is recycled further down.
                        mCombineMaskBitmap = FxUtility.combindBitmap(background, secondLevel, maskLevel, 0);
                    }

                    // Both masks start from the same mask level, stretched to image size.
                    initColorMask(maskLevel);
                    initMaskBitmap(maskLevel);
                } else if (mConbineCase == FxConstants.COMBINE_CASE_STEAM || mConbineCase == FxConstants.COMBINE_CASE_PIXELIZATION) {
                    // Steam and pixelization use no colour mask and start with an empty erase
                    // mask, so the whole second layer covers the photo.
                    mDrawColor = DEFAULT_DRAWCOLOR;
                    mMaskImg = null;
                    mSecondImg = FxUtility.copyBitmap(secondLevel);
                    initMaskBitmap(null);
                }
                // Adjust mode comes first so the first finger pans instead of painting;
                // initMaskPaint follows, and adjust mode touches no paints.
                switchTouchMode(FxConstants.TOUCHMODE_ADJUST);
                initMaskPaint();
                if (secondLevel != null)
                    secondLevel.recycle();
                if (maskLevel != null)
                    maskLevel.recycle();
            } else {
                // Logs whether the second layer was missing or already recycled; no masks or
                // paints are made in that case.
                Log.e(TAG, "initialize null: " + (secondLevel == null) + ", recycled: "
                        + (secondLevel != null && secondLevel.isRecycled()));
            }
        }
    }

    /**
     * Recycles and clears every bitmap the view owns and resets zoom ratio, erasing, brush mode,
     * path and colour pick. Existing brush paints go back to CLEAR. The controller and the effect
     * cache are left alone.
     */
    public void clearAll() {
        if (mSecondImg != null) {
            mSecondImg.recycle();
            mSecondImg = null;
        }

        if (mMaskImg != null) {
            mMaskImg.recycle();
            mMaskImg = null;
        }

        if (mEraseMaskBitmap != null) {
            mEraseMaskBitmap.recycle();
            mEraseMaskBitmap = null;
        }

        if (mOriginalBitmap != null) {
            mOriginalBitmap.recycle();
            mOriginalBitmap = null;
        }

        if (mCombineMaskBitmap != null) {
            mCombineMaskBitmap.recycle();
            mCombineMaskBitmap = null;
        }

        mScaleRatio = 1;
        enableErase = false;
        // Only the first call picks a default stroke size; a size the user chose survives later
        // resets.
        if (mStrokeSize < 0) {
            mStrokeSize = FxConstants.MAXSTORKESIZE / 2;
        }
        mTouchMode = FxConstants.TOUCHMODE_NONE;
        mEraseMaskPath = new Path();
        if (mEraseMaskPaint != null) {
            mEraseMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        if (mMaskPaint != null) {
            mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        mSelectColor = Color.TRANSPARENT;
        mSelectX = -1;
        mSelectY = -1;
    }

    /**
     * Makes a transparent image-sized erase mask and its canvas; a given mask is stretched to fit,
     * so a 500x375 mask on a 2000x1500 image scales by 4 on both axes.
     */
    private void initMaskBitmap(Bitmap mask) {
        mEraseMaskBitmap = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
        mEraseMaskBitmap.eraseColor(Color.TRANSPARENT);
        mEraseMaskBitmapCanvas = new Canvas(mEraseMaskBitmap);

        if (mask != null) {
            Matrix MaskMatrix = new Matrix();
            MaskMatrix.setScale((float) mImageWidth / mask.getWidth(), (float) mImageHeight / mask.getHeight());
            mEraseMaskBitmapCanvas.drawBitmap(mask, MaskMatrix, null);
        }
    }

    /**
     * Same as initMaskBitmap but for the colour-lab mask and its canvas.
     */
    private void initColorMask(Bitmap mask) {
        mMaskImg = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
        mMaskImg.eraseColor(Color.TRANSPARENT);
        mMaskBitmapCanvas = new Canvas(mMaskImg);

        if (mask != null) {
            Matrix MaskMatrix = new Matrix();
            MaskMatrix.setScale((float) mImageWidth / mask.getWidth(), (float) mImageHeight / mask.getHeight());
            mMaskBitmapCanvas.drawBitmap(mask, MaskMatrix, null);
        }
    }

    /**
     * draw path paint
     */
    private void initMaskPaint() {
        // The erase brush is a black round-capped stroke with a 4 px blurred edge, defaulting to
        // CLEAR so strokes erase the mask until a mode changes it.
        mEraseMaskPaint = new Paint();
        mEraseMaskPaint.setAntiAlias(true);
        mEraseMaskPaint.setDither(true);
        mEraseMaskPaint.setColor(Color.BLACK);
        mEraseMaskPaint.setStyle(Paint.Style.STROKE);
        mEraseMaskPaint.setStrokeJoin(Paint.Join.ROUND);
        mEraseMaskPaint.setStrokeCap(Paint.Cap.ROUND);
        mEraseMaskPaint.setStrokeWidth(mStrokeSize);
        mEraseMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mEraseMaskPaint.setMaskFilter(new BlurMaskFilter(4.0f, BlurMaskFilter.Blur.NORMAL));

        // Copied after all settings, so the colour-mask paint starts identical; later transfer
        // mode and width changes are made to each paint separately.
        mMaskPaint = new Paint(mEraseMaskPaint);

        // Trail paints are drawn straight onto the screen canvas by drawPointTrack and never touch
        // the masks.
        mDrawCirclePaint = new Paint();
        mDrawCirclePaint.setAntiAlias(true);
        mDrawCirclePaint.setDither(true);
        mDrawCirclePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mDrawCirclePaint.setStrokeJoin(Paint.Join.ROUND);
        mDrawCirclePaint.setStrokeCap(Paint.Cap.ROUND);
        mDrawCirclePaint.setColor(Color.GRAY);
        mDrawCirclePaint.setStrokeWidth(mStrokeSize);

        mDrawLinePaint = new Paint(mDrawCirclePaint);
        mDrawLinePaint.setStrokeWidth(mStrokeSize);
    }


    /**
     * Stores the brush mode. Without a brush controller it sets the view's own paints: erase
     * clears the erase mask, spread paints it, accent paints it and clears the colour mask, colour
     * paints both, gray clears both. Adjust and none leave paints unchanged. These branches use
     * paints from initMaskPaint, so they need initialize with a combine case first.
     */
    public void switchTouchMode(int mode) {
        mTouchMode = mode;
        // The effects drawn by a controller keep their own brush modes.
        if (mController instanceof EraseSpreadController) {
            ((EraseSpreadController) mController).switchOperationMode(mode);
            return;
        } else if (mController instanceof SparkleController) {
            ((SparkleController) mController).switchOperationMode(mode);
            return;
        } else if (mController instanceof FireworkController) {
            ((FireworkController) mController).switchOperationMode(mode);
            return;
        } else if (mController instanceof AniFireworkController) {
            ((AniFireworkController) mController).switchOperationMode(mode);
            return;
        }
        if (FxConstants.TOUCHMODE_ERASE == mode) {
            mDrawCirclePaint.setColor(Color.GRAY);
            mDrawLinePaint.setColor(Color.GRAY);
            mEraseMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else if (FxConstants.TOUCHMODE_SPREAD == mode) {
            mDrawCirclePaint.setColor(mDrawColor);
            mDrawLinePaint.setColor(mDrawColor);
            mEraseMaskPaint.setXfermode(null);
        } else if (FxConstants.TOUCHMODE_ACCENT == mode) {
            mDrawCirclePaint.setColor(mDrawColor);
            mDrawLinePaint.setColor(mDrawColor);
            mEraseMaskPaint.setXfermode(null);
            mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else if (FxConstants.TOUCHMODE_COLOR == mode) {
            mDrawCirclePaint.setColor(Color.WHITE);
            mDrawLinePaint.setColor(Color.WHITE);
            mEraseMaskPaint.setXfermode(null);
            mMaskPaint.setXfermode(null);
        } else if (FxConstants.TOUCHMODE_GRAY == mode) {
            mDrawCirclePaint.setColor(Color.GRAY);
            mDrawLinePaint.setColor(Color.GRAY);
            mEraseMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
    }

    /**
     * Replaces the erase mask with a fresh transparent one and stretches the given bitmap into it,
     * then recycles that bitmap, so the caller hands it over.
     */
    public void resetEraseBitmap(Bitmap bitmap) {
        if (FxConstants.DEBUG) {
            Log.d(TAG, "resetEraseBitmap: " + mImageWidth + " x " + mImageHeight);
        }

        mEraseMaskBitmap = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
        mEraseMaskBitmap.eraseColor(Color.TRANSPARENT);
        mEraseMaskBitmapCanvas = new Canvas(mEraseMaskBitmap);
        if (bitmap != null)
            mEraseMaskBitmapCanvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0,
                    mEraseMaskBitmap.getWidth(), mEraseMaskBitmap.getHeight()), null);
        invalidate();
        if (bitmap != null)
            bitmap.recycle();
    }

    /**
     * Returns the live mask, not a copy; later strokes keep changing it.
     */
    public Bitmap getEraseBitmap() {
        return mEraseMaskBitmap;
    }


    /**
     * Stores the colour for later mode switches; in erase mode the trail keeps its gray.
     */
    public void setDrawPaintColor(int color) {
        mDrawColor = color;
        if (!isEraseMode() && mDrawCirclePaint != null && mDrawLinePaint != null) {
            mDrawCirclePaint.setColor(color);
            mDrawLinePaint.setColor(color);
        }
    }

    public int getTouchMode() {
        return mTouchMode;
    }


    public boolean isNoneTouchMode() {
        return mTouchMode == FxConstants.TOUCHMODE_NONE;
    }
    
    public boolean isAdjustMode() {
        return mTouchMode == FxConstants.TOUCHMODE_ADJUST;
    }
    
    public boolean isEraseMode() {
        return mTouchMode == FxConstants.TOUCHMODE_ERASE;
    }
    
    public boolean isSpreadMode() {
        return mTouchMode == FxConstants.TOUCHMODE_SPREAD;
    }    
    
    public boolean isColorAccentMode() {
        return mTouchMode == FxConstants.TOUCHMODE_ACCENT;
    }
    
    public boolean isColorColorMode() {
        return mTouchMode == FxConstants.TOUCHMODE_COLOR;
    }
    
    public boolean isColorGrayMode() {
        return mTouchMode == FxConstants.TOUCHMODE_GRAY;
    }

    /**
     * Removes any pending prune message before posting, so only one pruning loop runs at a time.
     */
    private void startRemoveOldEvent() {
        removingEvent = true;
        mHandler.removeMessages(MSG_REMOVE_OLDEVENT);
        scheduleRemoveOldEvent();
    }

    /**
     * Tells the callback painting has stopped. Clearing the flag does not stop the loop at once:
     * it keeps running until the remaining trail events age out, so the trail fades.
     */
    private void stopRemoveOldEvent() {
        if (getCallback() != null) {
            getCallback().sendEmptyMessage(FxConstants.MSG_STOP_PAINT);
        }      
        removingEvent = false;
    }

    /**
     * Re-posts the prune message while a stroke is active or trail events remain; once both are
     * false the loop ends.
     */
    private void scheduleRemoveOldEvent() {
        if (removingEvent || mDrawEvents.size()>0) {
            mHandler.sendEmptyMessageDelayed(MSG_REMOVE_OLDEVENT, MSG_DELAY);
        }
    }
    
    /**
     * Stamps the current time and drops every event older than MAXLIVETIME. The i-- keeps the
     * index on the element that slid into the removed slot; with events aged 250 ms and 100 ms
     * only the first goes.
     */
    private void removeOldEvent(){
        mDrawTime = System.currentTimeMillis();
        for(int i=0;i<mDrawEvents.size();i++){
            MotionEvent e = mDrawEvents.get(i);

            if(mDrawTime-e.getEventTime()>MAXLIVETIME){
                mDrawEvents.remove(i--);
            }
        }
        invalidate();
    }

	/**
	 * Maps a screen point into image pixels through the inverse display matrix; without one the
	 * raw point is returned.
	 */
	public float[] translateXY(float x, float y) {		
		float[] touchPoint = { x, y };
		Matrix inverse = getDisplayMatrixInverse();
		if (inverse != null) {
			getDisplayMatrixInverse().mapPoints(touchPoint);
		}
		return touchPoint;
	}

    /**
     * Routes a touch by priority: cropping or rect or sunlight selection, lens flare, rotation
     * (false, so the rest of the gesture is not delivered), colour picking without a controller,
     * then the controller when touchable, then pan, zoom and brush handling when erasing or in
     * preview. While processing, events are swallowed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isCroping() || isSelectingRect() || isSelectingSunlight()) {
            return super.onTouchEvent(event);
        } else if (isEffectLensFlare) {
            return handleLensFlare(event);
        } else if (isRotating()) {
            return false;
        } else if (isSelectingColor() && mController == null) {
            return handleSelectColor(event);
        } else {
            if (isProcessing()) {
                return true;
            }

            if (mController != null && mTouchable) {
                return mController.handleTouchEvent(event);
            }

            if (enableErase || isPreview() ) {
                return handleMultipleTouch(event);
            }

            return true;
        }
    }

    /**
     * Handles every event of a colour pick. It keeps the screen point for the magnifier and uses
     * the image point for the pixel, posts a start message on ACTION_DOWN and an end message on
     * ACTION_UP carrying the image point, or -1, -1 when the finger left the image.
     */
    private boolean handleSelectColor(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        mSelectX = x;
        mSelectY = y;

		float[] touchPoint = translateXY(x, y);

		x = touchPoint[0];
		y = touchPoint[1];


        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Message.obtain(getCallback(), FxConstants.MSG_START_SELECTED_POINT).sendToTarget();
        }

        if (!getImageBounds().contains(x, y)) {
            mSelectColor = Color.TRANSPARENT;
            mSelectX = -1;
            mSelectY = -1;
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                Message.obtain(getCallback(), FxConstants.MSG_END_SELECTED_POINT, -1, -1).sendToTarget();
            }
        } else {
            try {
                // Clamps the right and bottom edges to the last column and row, for when image
                // bounds reach past the bitmap.
                if (x >= getBackgroundBitmap().getWidth()) {
                    x = getBackgroundBitmap().getWidth() - 1;
                }

                if (y >= getBackgroundBitmap().getHeight()) {
                    y = getBackgroundBitmap().getHeight() - 1;
                }

                mSelectColor = getBackgroundBitmap().getPixel((int) x, (int) y);
                mSelectRect = new Rect((int) x - SELECTIONSIZE / 2, (int) y - SELECTIONSIZE / 2, (int) x + SELECTIONSIZE / 2, (int) y
                        + SELECTIONSIZE / 2);
            } catch (Exception e) {
                Log.e(TAG, "[handleSelectColor]: can't get pixel rgb on [" + x + ", " + y + "]\n " + e);
                mSelectColor = Color.TRANSPARENT;
                mSelectRect = null;
                x = -1;
                y = -1;
            }

            // Lifting the finger clears the pick, so the magnifier disappears on the next draw,
            // and reports the final image point.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                mSelectColor = Color.TRANSPARENT;
                mSelectX = -1;
                mSelectY = -1;
                mSelectRect = null;
                Message.obtain(getCallback(), FxConstants.MSG_END_SELECTED_POINT, (int) x, (int) y).sendToTarget();
            }
        }

        invalidate();
        return true;
    }

    /**
     * Does nothing until the parent has a display matrix, and always consumes the event. Brush
     * work uses the image point from translateXY; panning and zooming use raw screen coordinates.
     */
    private boolean handleMultipleTouch(MotionEvent event) {
        if (getDisplayMatrix() != null) {

            float x = event.getX();
            float y = event.getY();
            float[] touchPoint = translateXY( x,  y);
            x = touchPoint[0];
            y = touchPoint[1];
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // Each new gesture snapshots the matrix and the fitted image rectangle. Adjust mode or
            // preview starts a drag, edit mode starts a brush stroke, and in any other state the
            // gesture mode stays NONE.
            case MotionEvent.ACTION_DOWN:
                matrix.set(getDisplayMatrix());
                savedMatrix.set(matrix);
                mInitalImage = new RectF(getImageBounds());
                getInitalDisplayMatrix().mapRect(mInitalImage);
                mMX = event.getX();
                mMY = event.getY();

                // To check if the current mode is MODE_ADJUSTMENT, move the
                // image.
                if (isAdjustMode() || isPreview()) {
                    mMultitouchMode = DRAG;
                } else if (isEditing()) {
                    mMultitouchMode = EDIT;
                    touch_down(x, y);
                }
                lastEvent = null;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Ends a stroke; touch_up does nothing when no stroke path is left.
                touch_up();
                mMultitouchMode = NONE;
                break;
            // After a pinch the zoom ratio is measured and the image is snapped back. Above 1x, on
            // the image's long axis it is centred if shorter than the screen, otherwise edge gaps
            // are closed; on the short axis gaps are closed once it exceeds the screen. At 1x or
            // below it resets to the fitted matrix.
            case MotionEvent.ACTION_POINTER_UP:
                // After zooming, keep the image inside the screen or reset it when zoomed out
                if (mMultitouchMode == ZOOM) {
                    RectF movedimage = new RectF(getImageBounds());
                    getDisplayMatrix().mapRect(movedimage);
                    mScaleRatio = movedimage.width() / mInitalImage.width();
                    float movex = 0.0F;
                    float movey = 0.0F;
                    if (mScaleRatio > 1.0F) {
                        if (mInitalImage.width() >= mInitalImage.height()) {
                            // Example: a 1200 px tall image with its top at 50 on a 1000 px screen
                            // gives movey = 0 - 50 = -50, moving the top edge to the screen edge.
                            if (movedimage.height() < mCanvasScreen.height())
                                movey = mCanvasScreen.centerY() - movedimage.centerY();
                            else if (movedimage.top > mCanvasScreen.top)
                                movey = mCanvasScreen.top - movedimage.top;
                            else if (movedimage.bottom < mCanvasScreen.bottom)
                                movey = mCanvasScreen.bottom - movedimage.bottom;

                            if (movedimage.width() > mCanvasScreen.width()) {
                                if (movedimage.left > mCanvasScreen.left)
                                    movex = mCanvasScreen.left - movedimage.left;
                                else if (movedimage.right < mCanvasScreen.right)
                                    movex = mCanvasScreen.right - movedimage.right;
                            } else if (movedimage.width() > mInitalImage.width()) {
                                movex = mCanvasScreen.centerX() - movedimage.centerX();
                            }
                        } else {
                            if (movedimage.width() < mCanvasScreen.width())
                                movex = mCanvasScreen.centerX() - movedimage.centerX();
                            else if (movedimage.left > mCanvasScreen.left)
                                movex = mCanvasScreen.left - movedimage.left;
                            else if (movedimage.right < mCanvasScreen.right)
                                movex = mCanvasScreen.right - movedimage.right;

                            if (movedimage.height() > mCanvasScreen.height()) {
                                if (movedimage.top > mCanvasScreen.top)
                                    movey = mCanvasScreen.top - movedimage.top;
                                else if (movedimage.bottom < mCanvasScreen.bottom)
                                    movey = mCanvasScreen.bottom - movedimage.bottom;
                            } else if (movedimage.height() > mInitalImage.height()) {
                                movey = mCanvasScreen.centerY() - movedimage.centerY();
                            }
                        }

                        if (movex != 0.0F || movey != 0.0F) {
                            matrix.set(getDisplayMatrix());
                            matrix.postTranslate(movex, movey);
                            setDisplayMatrix(matrix);
                            invalidate();
                        }
                    } else {
                        setDisplayMatrix(getInitalDisplayMatrix());
                        invalidate();
                    }
                }
                // Any finger lift ends the gesture mode, so the finger still down neither pans nor
                // zooms until a new ACTION_DOWN.
                mMultitouchMode = NONE;
                lastEvent = null;
                break;
            // A second finger starts zooming only when the fingers are more than 10 px apart,
            // which keeps the scale ratio away from tiny divisors. Zoom replaces EDIT, so an
            // unfinished stroke stops growing.
            case MotionEvent.ACTION_POINTER_DOWN:
                mPointersDist = FxUtility.spacing(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                if (mPointersDist > 10f) {
                    savedMatrix.set(matrix);
                    FxUtility.midPoint(midPoint, event);
                    mMultitouchMode = ZOOM;
                }

                // Finger positions and the starting rotation are recorded for the new two-finger
                // gesture.
                lastEvent = new float[4];
                lastEvent[0] = event.getX(0);
                lastEvent[1] = event.getX(1);
                lastEvent[2] = event.getY(0);
                lastEvent[3] = event.getY(1);
                mStartRotateDegree = FxUtility.CalculateRotation(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Outside EDIT the path is reset, so touch_up finds it empty and adds no closing
                // segment or water drop; strokes already drawn into the masks stay.
                if (mMultitouchMode != EDIT) {
                    mEraseMaskPath.reset();
                }

                if (mMultitouchMode == EDIT) {
                    touch_move(event, x, y);
                } else if (mMultitouchMode == DRAG) {
                    // Panning works only when the image is larger than its fitted size on both
                    // axes and wider or taller than the screen. The offset is the total finger
                    // travel applied to the snapshot, so moves do not accumulate.
                    RectF adjustimage = new RectF(getImageBounds());
                    matrix.set(savedMatrix);
                    matrix.mapRect(adjustimage);
                    if (adjustimage.width() > mInitalImage.width() && adjustimage.height() > mInitalImage.height()) {
                        if (adjustimage.width() > mCanvasScreen.width() || adjustimage.height() > mCanvasScreen.height()) {
                            float movex = 0.0F;
                            float movey = 0.0F;
                            float dx = event.getX() - mMX;
                            float dy = event.getY() - mMY;
                            // Each direction moves only until the edge meets the screen edge; with
                            // the left edge at -300 and dx of 400, movex becomes 0 - (-300) = 300.
                            if (dx > 0.0F) {
                                if (adjustimage.left + dx <= mCanvasScreen.left)
                                    movex = dx;
                                else
                                    movex = mCanvasScreen.left - adjustimage.left;
                            }
                            if (dx < 0.0F) {
                                if (adjustimage.right + dx >= mCanvasScreen.right)
                                    movex = dx;
                                else
                                    movex = mCanvasScreen.right - adjustimage.right;
                            }
                            if (dy > 0.0F) {
                                if (adjustimage.top + dy <= mCanvasScreen.top)
                                    movey = dy;
                                else
                                    movey = mCanvasScreen.top - adjustimage.top;
                            }
                            if (dy < 0.0F) {
                                if (adjustimage.bottom + dy >= mCanvasScreen.bottom)
                                    movey = dy;
                                else
                                    movey = mCanvasScreen.bottom - adjustimage.bottom;
                            }
                            // On the image's short axis, panning is cancelled while the zoomed
                            // image still fits the screen.
                            if (mInitalImage.width() >= mInitalImage.height()) {
                                if (adjustimage.height() < mCanvasScreen.height())
                                    movey = 0.0F;
                            } else {
                                if (adjustimage.width() < mCanvasScreen.width())
                                    movex = 0.0F;
                            }

                            if (movex != 0.0F || movey != 0.0F) {
                                matrix.postTranslate(movex, movey);
                                setDisplayMatrix(matrix);
                                invalidate();
                            }
                        }
                    }
                } else if (mMultitouchMode == ZOOM) {
                    // Scales the snapshot about the pinch midpoint by newDist / mPointersDist;
                    // limits are applied only when a finger lifts.
                    float newDist = FxUtility.spacing(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    if (newDist > 10f) {
                        matrix.set(savedMatrix);
                        float scale = newDist / mPointersDist;
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        float[] values = new float[9];
                        matrix.getValues(values); 
                        setDisplayMatrix(matrix);
                        invalidate();
                    }
                    if (lastEvent != null && event.getPointerCount() == 3) {
                    }
                }
                break;

            }
        }
        return true;
    }


    /**
     * Moves the flare light point in edit mode or the flare centre while selecting the centre, and
     * resizes with two fingers. A drag sets the tracked and committed points together on
     * ACTION_DOWN, updates the tracked point on moves, and adds tracked minus committed to the
     * stored offset on ACTION_UP; drawLensFlare shows the uncommitted part live.
     */
    private boolean handleLensFlare(MotionEvent event) {
        final float ox = event.getX();
        final float oy = event.getY();
		float [] touchPoint = translateXY(ox, oy);
		final float x = touchPoint[0]; 
		final float y = touchPoint[1];

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (isEditing()) {
                    // Example: down at (100, 100) and a move to (160, 120) gives a live offset of
                    // (60, 20); lifting there adds 60 and 20 to mFlareDx and mFlareDy.
                    mPrevFlareX = x;
                    mPrevFlareY = y;
                    mFlareX = mPrevFlareX;
                    mFlareY = mPrevFlareY;
                } else if (isSelectingLensFlareCenter()) {
                    mPrevCenterX = x;
                    mPrevCenterY = y;
                    mCenterX = mPrevCenterX;
                    mCenterY = mPrevCenterY;
                }
                break;
            case MotionEvent.ACTION_UP:
                // After a pinch ended, the lift commits the last tracked point, not where this
                // finger leaves, and clears the flag.
                if ((isEditing() || isSelectingLensFlareCenter()) && isActionPointerUp) {
                    isActionPointerUp = false;
                    if (isSelectingLensFlareCenter()) {
                        mCenterDx += mPrevCenterX - mCenterX;
                        mCenterDy += mPrevCenterY - mCenterY;
                        mCenterX = mPrevCenterX;
                        mCenterY = mPrevCenterY;
                    } else if (isEditing()) {
                        mFlareDx += mPrevFlareX - mFlareX;
                        mFlareDy += mPrevFlareY - mFlareY;
                        mFlareX = mPrevFlareX;
                        mFlareY = mPrevFlareY;
                    }
                    return true;
                } else if (isSelectingLensFlareCenter()) {
                    mPrevCenterX = x;
                    mPrevCenterY = y;
                    mCenterDx += mPrevCenterX - mCenterX;
                    mCenterDy += mPrevCenterY - mCenterY;
                    mCenterX = mPrevCenterX;
                    mCenterY = mPrevCenterY;
                    return true;
                } else if (isEditing()) {
                    mPrevFlareX = x;
                    mPrevFlareY = y;
                    mFlareDx += mPrevFlareX - mFlareX;
                    mFlareDy += mPrevFlareY - mFlareY;
                    mFlareX = mPrevFlareX;
                    mFlareY = mPrevFlareY;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isEditing() || isSelectingLensFlareCenter()) {
                    // While two fingers are down, moves resize instead of moving; break skips the
                    // position update but still redraws.
                    if (mFlarePointersDist > -1.0f) {
                        float newDist = FxUtility.spacing(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                        float scale = newDist / mFlarePointersDist;
                        setFlareSize(scale);
                        break;
                    } else if (isActionPointerUp) {
                        return true;
                    }
                }

                if (isSelectingLensFlareCenter()) {
                    mPrevCenterX = x;
                    mPrevCenterY = y;
                } else if (isEditing()) {
                    mPrevFlareX = x;
                    mPrevFlareY = y;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (isEditing() || isSelectingLensFlareCenter()) {
                    Log.d(TAG, "ACTION_POINTER_DOWN, multi-touch start");
                    // Starting spacing for the flare pinch; setFlareSize(scale) divides later
                    // spacings by it.
                    mFlarePointersDist = FxUtility.spacing(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (isEditing() || isSelectingLensFlareCenter()) {
                    Log.d(TAG, "ACTION_POINTER_UP, multi_touch end");
                    // Ending the pinch makes the current sizes the baseline for the next pinch.
                    mFlarePointersDist = -1;
                    setTempFlareSize(halfW1, halfW2, halfW3, halfW4, halfW5, halfW6, halfW7, halfW8, halfW9, halfW10);
                    isActionPointerUp = true;
                }
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Water drops are added and animated only while this is on.
     */
    public void enableWaterDrop(boolean enabled) {
        mEnabledWaterDrop = enabled;
    }

    /**
     * Adds a drop of random size, 1% to 10% of the stroke size, shrunk by the zoom ratio; a 60 px
     * stroke with a roll of 5 gives 3 px, or 1.5 px at 2x zoom.
     */
    private void simulateRainDrop(float x, float y) {
        if (!mEnabledWaterDrop) {
            return;
        }

        int scale = new Random().nextInt(10) + 1;
        float size = (mStrokeSize * scale) / 100.0F;

        if (mScaleRatio >= 1) {
            size = size / mScaleRatio;
        }

        FxWaterDrop water = new FxWaterDrop(x, y, size);
        mWaterDrops.add(water);
    }

    /**
     * Replaces any pending animation step with one posted in 20 ms; scheduleWaterDrop then
     * re-posts it only when drops exist.
     */
    private void startWaterDrop() {
        mHandler.removeMessages(MSG_SIMULATE_WATERDROP);
        mHandler.sendEmptyMessageDelayed(MSG_SIMULATE_WATERDROP, MSG_WATER_DELAY);
        scheduleWaterDrop();
    }

    /**
     * Keeps exactly one animation step pending while drops remain.
     */
    private void scheduleWaterDrop() {
        if (mWaterDrops.size() > 0) {
            mHandler.removeMessages(MSG_SIMULATE_WATERDROP);
            mHandler.sendEmptyMessageDelayed(MSG_SIMULATE_WATERDROP, MSG_WATER_DELAY);
        }
    }

    /**
     * Advances every drop by one path segment and draws it into the erase mask with the brush
     * paint, so drops act like brush strokes in the current mode. Finished drops return null and
     * are removed after the loop, because the list cannot be changed while it is iterated. The
     * stroke width set here stays on the paint until the next move sets its own.
     */
    private void doWaterDrop() {
        if (!mEnabledWaterDrop) {
            return;
        }

        ArrayList<FxWaterDrop> removeWater = new ArrayList<FxWaterDrop>();
        for (Iterator<FxWaterDrop> iterator = mWaterDrops.iterator(); iterator.hasNext();) {
            FxWaterDrop water = iterator.next();
            Path path = water.dropWater();
            if (path != null) {
                float size = water.getWaterSize();
                if (mScaleRatio >= 1) {
                    size = size / mScaleRatio;
                }
                mEraseMaskPaint.setStrokeWidth(size);
                mEraseMaskBitmapCanvas.drawPath(path, mEraseMaskPaint);
                invalidate();
            } else {
                removeWater.add(water);
            }
        }

        for (Iterator<FxWaterDrop> iterator = removeWater.iterator(); iterator.hasNext();) {
            FxWaterDrop water = iterator.next();
            mWaterDrops.remove(water);
        }

        scheduleWaterDrop();
    }

    /**
     * Ignored in adjust mode. With erasing on it starts a new path, clears the old trail and
     * starts the pruning loop.
     */
    private void touch_down(float x, float y) {
    
        if (isAdjustMode()) {
            return;
        }
    
        if (FxConstants.DEBUG) {
            Log.d(TAG, "touch_down");
        }
    
        mX = x;
        mY = y;
        if (enableErase) {
            mAddWaterDropTime = System.currentTimeMillis();
            mEraseMaskPath.reset();
            mEraseMaskPath.moveTo(x, y);
            mDrawEvents.clear();
            startRemoveOldEvent();
            invalidate();
        }
    } 
    
    /**
     * Closes the path at the last accepted point. In steam spread mode it adds one drop near the
     * stroke's end and starts the animation; stopping the prune loop lets the trail fade.
     */
    private void touch_up() {
    
        if (isAdjustMode()) {
            return;
        }
    
        if (FxConstants.DEBUG) {
            Log.d(TAG, "touch_up");
        }
    
        if (enableErase) {
            if (!mEraseMaskPath.isEmpty()) {
                mEraseMaskPath.lineTo(mX, mY);
    
    
                if (FxConstants.COMBINE_CASE_STEAM == mConbineCase && isSpreadMode()) {
                    PathMeasure pm = new PathMeasure(mEraseMaskPath, false);
                    float[] xy = new float[] { mX, mY };
                    // Places the final drop at 98% of the path length; xy starts at the last
                    // point.
                    pm.getPosTan(pm.getLength() * 0.98f, xy, null);
                    simulateRainDrop(xy[0], xy[1]);
                    startWaterDrop();
                }
    
                mEraseMaskPath.reset();
            }
            stopRemoveOldEvent();
            invalidate();
        }
    }
    
    /**
     * Ignored in adjust mode and for moves under TOUCH_TOLERANCE. Accepted moves add a curve and
     * redraw the whole path into the masks with the zoom-corrected width, then add the event to
     * the trail.
     */
    private void touch_move(MotionEvent event, float x, float y) {
    
        if (isAdjustMode()) {
            return;
        }
    
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
    
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            if (enableErase) {
                // Curves through the previous point to the midpoint to smooth the line; from (100,
                // 100) to (110, 104) the segment ends at (105, 102).
                mEraseMaskPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
    
                float size = mStrokeSize;
                if (mScaleRatio >= 1) {
                    size = size / mScaleRatio;
                }
    
                if (FxConstants.COMBINE_CASE_STEAM == mConbineCase && isSpreadMode()) {
                    if (System.currentTimeMillis() - mAddWaterDropTime > 300) {
                        simulateRainDrop(x, y);
                        mAddWaterDropTime = System.currentTimeMillis();
                    }
                }
    
                mEraseMaskPaint.setStrokeWidth(size);
                mMaskPaint.setStrokeWidth(size);
    
                // Draw mask
                if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_COLORLAB_COLOR_INDEX] && !isColorGrayMode()
                        && mConbineCase == FxConstants.COMBINE_CASE_COLORLAB) {
                    mMaskBitmapCanvas.drawPath(mEraseMaskPath, mMaskPaint);
                }
    
                mEraseMaskBitmapCanvas.drawPath(mEraseMaskPath, mEraseMaskPaint);
    
                // The trail is pruned before adding. The stored copy keeps screen coordinates and
                // gets the current time, so its age counts from when it was drawn.
                removeOldEvent();
                MotionEvent e = MotionEvent.obtain(event.getDownTime(), System.currentTimeMillis(), event.getAction(),
                        event.getX(), event.getY(), event.getMetaState());
                mDrawEvents.add(e);
            }
    
    
            // Only accepted moves advance the last point, so slow drags build up distance until
            // they pass the tolerance.
            mX = x;
            mY = y;
            invalidate();
        }
    }

    /**
     * Rebuilds the picture at save resolution: the original is reloaded from uri and a second
     * layer is rebuilt for combineCase 0, 1 or 2. Background and second layer are then blended
     * through the view's current masks. Without uri, or when loading fails, it falls back to the
     * view's background and mSecondImg. The returned bitmap is new and belongs to the caller.
     */
    public Bitmap getFinalBitmap(Uri uri, int combineCase, int resourceId) {

        Bitmap background = null;
        Bitmap second = null;
        Bitmap combindBitmap = null;

        boolean noBitmap = true;

        if (uri != null) {
            // get original bitmap, so prevent Backgournd is null
            int sampleSize = 1;
            int num_tries = 0;
            // On OutOfMemoryError it retries up to five times, doubling the sample size each time
            // (1, 2, 4, 8, 16), and calls System.gc() between tries.
            while (noBitmap) {
                try {
                    background = FxImageLoader.loadOriginalImage(mContext, uri, sampleSize, FxConstants.IMAGE_SAVE_SIZE,
                            FxConstants.IMAGE_SAVE_SIZE);
                    if(background != null){
                        if (combineCase == 0) {
                            second = FxUtility.toGrayscale(background);
                            // With colour enabled, the combined picture is kept apart for its own
                            // mask pass; otherwise it replaces the background.
                            if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_COLORLAB_COLOR_INDEX]) {
                                combindBitmap = FxUtility.combindBitmap(background, second, mMaskImg, 0);
                            } else {
                               background = FxUtility.combindBitmap(background, second, mMaskImg, 0);
                            }
                        } else if (combineCase == 1) {
                            // Steam: the second layer is the blurred photo with the chosen steam
                            // picture laid over it at full size.
                            Bitmap rainWindow = BitmapFactory.decodeResource(getResources(), FxUtility.getSteamImageID(resourceId));
                            rainWindow = FxUtility.resizeImage(rainWindow, background.getWidth(), background.getHeight());
                            second = FxOpenCVUtility.blurImage(background, 23);
                            second = FxUtility.combindBitmap(second, rainWindow, null, 0);
                        } else if (combineCase == 2) {
                            // Pixelization: a half-size copy is pixelized and scaled back up as
                            // the background, and an untouched copy of the photo becomes the
                            // second layer, so painted mask areas show the pixelized picture.
                            Bitmap pixelator = FxUtility.resizeImage(background, background.getWidth()/2, background.getHeight()/2);
                            pixelator = FxOpenCVUtility.doPixelizationBitmap(pixelator);
                            second = Bitmap.createBitmap(background);
                            background = FxUtility.resizeImage(pixelator, background.getWidth(), background.getHeight());
                            if(pixelator != null)
                                pixelator.recycle();
                        }
                        noBitmap = false;
                    } else {
                        // A null load ends the retries and the fallbacks below apply.
                        break;
                    }
                } catch (OutOfMemoryError e) {
                    background = null;
                    second = null;
                    ++num_tries;
                    if (num_tries >= 5) {
                        Log.e(TAG, "OutOfMemoryError while getFinalBitmap!");
                        break;
                    }

                    System.gc();
                    sampleSize *= 2;
                }
            }
        }

        if (background == null) {
            background = getBackgroundBitmap();
        }

        if (second == null)
            second = mSecondImg;

        Log.d(TAG, "processFinal: [" + background.getWidth() + ", " + background.getHeight() + "]");
        // The rectangle is in saved-picture pixels. drawXORLayer draws the second layer unscaled
        // at the origin and stretches the mask to it, so a 2000x1500 mask on a 4000x3000 save is
        // doubled.
        RectF drawRect = new RectF(0, 0, background.getWidth(), background.getHeight());

        Bitmap finalBmp = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBmp);
        canvas.drawBitmap(background, new Matrix(), null);
        // Case 0 first applies the colour mask to the combined picture, then the erase mask to the
        // second layer; other cases use only the erase mask.
        if (combineCase == 0) {
            if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_COLORLAB_COLOR_INDEX]) {
                drawXORLayer(canvas, drawRect, combindBitmap, mMaskImg);
            }

            drawXORLayer(canvas, drawRect, second, mEraseMaskBitmap);
        } else {
            drawXORLayer(canvas, drawRect, second, mEraseMaskBitmap);
        }

        // Recycles only bitmaps made here, leaving the view's own background and second layer
        // intact.
        if (background != null && background != getBackgroundBitmap())
            background.recycle();

        if (second != null && second != mSecondImg)
            second.recycle();

        if (combindBitmap != null)
            combindBitmap.recycle();

        return finalBmp;
    }


    @Override
    public void setEditMode(int mode) {
        super.setEditMode(mode);
        invalidate();
    }


    @Override
    public void setSelectionShape(int shape) {
        super.setSelectionShape(shape);
        invalidate();
    }


    /**
     * A non-null image starts the comparison view; null recycles the held bitmap and returns to
     * normal drawing.
     */
    public void showOriginImage(Bitmap image) {
        if (image != null) {
            mOriginalBitmap = Bitmap.createBitmap(image);
        } else {
            if (mOriginalBitmap != null) {
                mOriginalBitmap.recycle();
            }
            mOriginalBitmap = null;
        }
        invalidate();
    }

    public boolean isShowingOriginImage() {
        return mOriginalBitmap != null;
    }

    /**
     * Half of the maximum is the same default clearAll picks.
     */
    public void resetStrokeSize() {
        int size = FxConstants.MAXSTORKESIZE / 2;
        setStrokeSize(size);
    }


    /**
     * Clamps to the min and max and applies the size to every paint that exists; paints made later
     * read mStrokeSize.
     */
    public void setStrokeSize(int size) {
        if (size > FxConstants.MAXSTORKESIZE) {
            mStrokeSize = FxConstants.MAXSTORKESIZE;
        } else if (size < FxConstants.MINSTORKESIZE) {
            mStrokeSize = FxConstants.MINSTORKESIZE;
        } else {
            mStrokeSize = size;
        }

        if (mEraseMaskPaint != null) {
            mEraseMaskPaint.setStrokeWidth(mStrokeSize);
        }

        if (mMaskPaint != null) {
            mMaskPaint.setStrokeWidth(mStrokeSize);
        }

        if (mDrawCirclePaint != null) {
            mDrawCirclePaint.setStrokeWidth(mStrokeSize);
        }

        if (mDrawLinePaint != null) {
            mDrawLinePaint.setStrokeWidth(mStrokeSize);
        }
    }

    public int getStrokeSize() {
        return mStrokeSize;
    }


    /**
     * Needed before the argument-free drawSelectColorArea runs, since it writes into this view.
     */
    public void addColorZoom(ImageView view) {
        mColorZoom = view;
    }


    public void refreshView() {
        invalidate();
    }


    /**
     * Stores a copy, so the caller keeps its own bitmap; null is ignored.
     */
    public void changeSecondImg(Bitmap image) {
        if (image != null) {
            if (mSecondImg != null) {
                mSecondImg.recycle();
                mSecondImg = null;
            }

            mSecondImg = FxUtility.copyBitmap(image);
            invalidate();
        }
    }

    /**
     * Draws in layers: only the comparison image when one is set; otherwise the parent's photo,
     * then the controller's overlay, then masks and trail or the magnifier, then the selection or
     * crop frame and lens flare.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (isShowingOriginImage()) {
            drawOriginalImage(canvas);
        } else {

            super.onDraw(canvas);
            if (mController != null) {
                mController.handleOnDraw(canvas);
            }

            // mCanvasScreen must be current before drawXORLayer uses it as the layer area below.
            mCanvasScreen = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());

            Bitmap background = getBackgroundBitmap();
            // Without a live background nothing else is drawn, not even the crop frame or flare.
            if (background == null || background.isRecycled()) {
            
                Log.e(TAG, "onDraw null? " + (background == null) + ", otherwise recycled");
                return;
            }

            // During colour picking the magnifier replaces the mask layers and trail.
            if (isSelectingColor()) {
                drawSelectColorArea(canvas);
            } else if ((isEditing() || isCroping()) && enableErase) {


            // Mask layers need both the erase mask and the second layer alive. Colour lab is
            // blended on every frame; other cases skip the blend while processing.
            if (FxUtility.isBitmapAlive(mEraseMaskBitmap) && FxUtility.isBitmapAlive(mSecondImg)) {

                if (mConbineCase == FxConstants.COMBINE_CASE_COLORLAB) {
                    if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_COLORLAB_COLOR_INDEX]) {
                        drawXORLayer(canvas, null, mCombineMaskBitmap, mMaskImg);
                    }
                    drawXORLayer(canvas, null, mSecondImg, mEraseMaskBitmap);
                } else {
                    if (!isProcessing()) {
                        drawXORLayer(canvas, null, mSecondImg, mEraseMaskBitmap);
                    }
                }

                drawPointTrack(canvas);
            }
        }

        // Rect and sunlight selection show the selection frame; otherwise the crop frame is shown
        // unless rotating or in preview.
        if ((isSelectingRect()||isSelectingSunlight()) && background != null && !background.isRecycled()) {
            drawSelectionArea(canvas);
        } else if (background != null && !background.isRecycled() && !isRotating() && !isPreview()) {
            drawCropArea(canvas);
        }

        // The flare is drawn in screen space at scale 1 and without saving, so the centre marker
        // can show.
        if (isEffectLensFlare && (isEditing() || isSelectingLensFlareCenter() || isCroping())) {
            drawLensFlare(canvas, getDisplayMatrix(), getImageBounds(), getmScreenBounds(), 1.0F, false);
        }
        }
    }


    /**
     * Joins consecutive trail events with a faint line twice the stroke width and draws a circle
     * of stroke-size radius at each, all in screen pixels and not scaled by zoom. Circle alpha
     * comes from the event's age.
     */
    private void drawPointTrack(Canvas canvas) {
        float size = mStrokeSize;

        for (int i = 0; i < mDrawEvents.size(); i++) {
            MotionEvent e = mDrawEvents.get(i);

            int centerx = (int) e.getX();
            int centery = (int) e.getY();
            long deltaTime = mDrawTime - e.getEventTime();

            if (i > 0) {
                MotionEvent previous_e = mDrawEvents.get(i - 1);

                int px = (int) previous_e.getX();
                int py = (int) previous_e.getY();
                mDrawLinePaint.setAlpha(40);
                mDrawLinePaint.setStrokeWidth(size * 2);
                canvas.drawLine(centerx, centery, px, py, mDrawLinePaint);
            }

            // Pick the circle alpha by the age of the event
            for (int index = 10; index >= 1; index--) {
                if (deltaTime <= MAXLIVETIME - index * DELTATIME) {
                    mDrawCirclePaint.setAlpha((int) ((index * 10 / 100f) * 70));
                    break;
                } else {
                    mDrawCirclePaint.setAlpha(5);
                }
            }
            mDrawCirclePaint.setStrokeWidth(size);
            canvas.drawCircle(centerx, centery, size, mDrawCirclePaint);
        }
    }


    /**
     * Samples a 120x120 pixel square around the pick, framed in the picked colour with a centre
     * dot, and puts it into mColorZoom; with no pick it shows a dashed gray box.
     */
    private void drawSelectColorArea() {
        int range = 120;

        Bitmap cropimage = Bitmap.createBitmap(range, range, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(cropimage);

        Rect zoom = new Rect(0, 0, range, range);

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(true);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);

        if (mSelectX >= 0f && mSelectY >= 0f && mSelectRect != null) {
            int x = mSelectRect.centerX() - range / 2;
            int y = mSelectRect.centerY() - range / 2;

            int[] colors = new int[range * range];

            for (int j = 0; j < range; j++) {
                for (int i = 0; i < range; i++) {
                    int i1 = j * range + i;
                    try {
                        // Off-bitmap pixels make getPixel throw and are filled with the view's
                        // background colour instead.
                        colors[i1] = getBackgroundBitmap().getPixel(x + i, y + j);
                    } catch (Exception e) {
                        colors[j * range + i] = getBackgroundColor();
                    }
                }
            }

            Bitmap b = Bitmap.createBitmap(colors, range, range, Bitmap.Config.ARGB_8888);
            canvas.drawBitmap(b, new Matrix(), null);

            p.setStrokeWidth(10);
            p.setStyle(Paint.Style.STROKE);
            p.setColor(mSelectColor);
            canvas.drawRect(zoom, p);

            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.WHITE);
            canvas.drawCircle(zoom.centerX(), zoom.centerY(), 2, p);

            if (b != null)
                b.recycle();
        } else {
            PathEffect effects = new DashPathEffect(new float[] {
                    5, 5, 5, 5 }, 1);
            p.setPathEffect(effects);
            p.setStrokeWidth(2);
            p.setStyle(Paint.Style.STROKE);
            p.setColor(Color.LTGRAY);
            canvas.drawRect(zoom, p);
        }

        mColorZoom.setImageBitmap(cropimage);
    }
    

    /**
     * Draws the magnifier near the finger: a 40x40 pixel square around the pick, scaled 4x into a
     * 160 px square with a crosshair and a ring in the picked colour. Nothing is drawn without a
     * pick.
     */
    private void drawSelectColorArea(Canvas canvas) {
    
        // draw magnifier
        if (mSelectX >= 0f && mSelectY >= 0f && mSelectRect != null) {
			Rect screen = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());

            Paint paint = new Paint();

            int range = SELECTIONSIZE;
            // raw image
            int x = mSelectRect.centerX() - range / 2;
            int y = mSelectRect.centerY() - range / 2;

            int[] colors = new int[range * range];
            for (int j = 0; j < range; j++) {
                for (int i = 0; i < range; i++) {
                    int i1 = j * range + i;
                    try {
                        colors[i1] = getBackgroundBitmap().getPixel(x + i, y + j);
                    } catch (Exception e) {
                        colors[j * range + i] = getBackgroundColor();
                    }
                }
            }

            Bitmap b = Bitmap.createBitmap(colors, range, range, Bitmap.Config.ARGB_8888);
            int scale = range * 4;

            // The square sits above the finger and is clamped to the screen sides; a finger at
            // (300, 500) gives left 220 and top 260. Near the top it moves to the finger's left,
            // or its right if the left lacks room.
            int space = scale / 2;
            int left = (int) mSelectX - space;
            int top = (int) mSelectY - space - scale;

            if (left < screen.left) {
                left = screen.left;
            } else if (left + scale > screen.right) {
                left = screen.right - scale;
            }

            if (top < screen.top) {
					top = screen.top;
					left = (int) mSelectX - space - scale;
					if (left < screen.left) {
						left = (int) mSelectX + space + scale;
					}
            } else if (top + scale > screen.bottom) {
					top = screen.bottom - scale;
            }

			Rect dst = new Rect(left, top, left + scale, top + scale);

            //Paint mask in outside of circle
            Bitmap mask = createMask(dst);
            // The saved layer limits the CLEAR mask to the magnified pixels, leaving the photo
            // beneath untouched.
            int sc = canvas.saveLayer(dst.left, dst.top, dst.right, dst.bottom, null, Canvas.ALL_SAVE_FLAG);
            canvas.drawBitmap(b, new Rect(0, 0, range, range), dst, null);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawBitmap(mask, dst.left, dst.top, paint);
            paint.setXfermode(null);
            canvas.restoreToCount(sc);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);
            paint.setColor(Color.BLACK);
            canvas.drawLine(dst.left, dst.centerY(), dst.right, dst.centerY(), paint);
            canvas.drawLine(dst.centerX(), dst.top, dst.centerX(), dst.bottom, paint);

            paint.setStrokeWidth(20);
            paint.setColor(mSelectColor);
            canvas.drawCircle(dst.centerX(), dst.centerY(), dst.width() / 2, paint);
        }
    }


    /**
     * Fits the comparison bitmap into the current screen image bounds without rotation and frames
     * it with a white line; gives up if no matrix can be built.
     */
    private void drawOriginalImage(Canvas canvas) {
    
        if((mOriginalBitmap == null ) || mOriginalBitmap.isRecycled() ){
            return;
        }
    
        RectF screenBounds = new RectF(getScreenImageBounds());
        Matrix mDisplayMatrix = new Matrix();
        RectF imageBounds = new RectF(0, 0, mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight());
        mDisplayMatrix.reset();
    
        if (!CropDrawingUtils.setImageToScreenMatrix(mDisplayMatrix, imageBounds, screenBounds, 0)) {
            Log.w(TAG, "failed to get screen matrix");
            return;
        }
    
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
    
        canvas.drawBitmap(mOriginalBitmap, mDisplayMatrix, paint);
    
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.WHITE);
        p.setStrokeWidth(3);
        canvas.drawRect(screenBounds, p);
    }

    /**
     * Makes a mask the size of the magnifier with a circle drawn on it, then passes it through
     * FxUtility.exchangeBitmapColor with black and transparent.
     */
    private Bitmap createMask(Rect rect) {
        Bitmap mask = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Rect image = new Rect(0, 0, mask.getWidth(), mask.getHeight());
        Canvas c = new Canvas(mask);
        mask.eraseColor(Color.TRANSPARENT);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        c.drawCircle(image.centerX(), image.centerY(), image.width() / 2, paint);

        mask = FxUtility.exchangeBitmapColor(mask, Color.BLACK, Color.TRANSPARENT);
        return mask;
    }

    /**
     * Blends a layer through a mask in an offscreen layer. With no area it draws both through the
     * display matrix over the whole canvas; with an area it draws the layer unscaled at the origin
     * and stretches the mask over the area. XOR clears pixels covered by both. A missing bitmap is
     * logged and skipped, so a missing mask leaves the layer fully shown.
     */
    private void drawXORLayer(Canvas canvas, RectF area, Bitmap second, Bitmap third) {
        RectF drawArea = mCanvasScreen;
        if (area != null) {
            drawArea = area;
        }
    
        Paint senondPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        Paint thirdPaint = new Paint();
        thirdPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
    
        // The offscreen layer makes the XOR act only against the second layer, not the photo under
        // it.
        int sc = canvas.saveLayer(drawArea.left, drawArea.top, drawArea.right, drawArea.bottom, null, Canvas.ALL_SAVE_FLAG);
    
        if (area == null) {
            if (second != null && !second.isRecycled()) {
                canvas.drawBitmap(second, getDisplayMatrix(), senondPaint);
            } else {
                Log.w(TAG, "area null second is null? " + (second == null) + ", otherwise recycled");
            }
    
            if (third != null && !third.isRecycled()) {
                canvas.drawBitmap(third, getDisplayMatrix(), thirdPaint);
            } else {
                Log.w(TAG, "area null third is null? " + (third == null) + ", otherwise recycled");
            }
        } else {
            if (second != null && !second.isRecycled()) {
                canvas.drawBitmap(second, new Matrix(), null);
            } else {
                Log.w(TAG, "drawXORLayer second is null? " + (second == null) + ", otherwise recycled");
            }
    
            if (third != null && !third.isRecycled()) {
                canvas.drawBitmap(third, new Rect(0, 0, third.getWidth(), third.getHeight()), drawArea, thirdPaint);
            } else {
                Log.w(TAG, "drawXORLayer third is null? " + (third == null) + ", otherwise recycled");
            }
        }
    
        thirdPaint.setXfermode(null);
        canvas.restoreToCount(sc);
    }

    /**
     * Sets up flare drawing: red index text, an additive flare paint with bitmap filtering, and
     * the surround colour taken from the view background.
     */
    public void initLensFlare() {
        sTextPaint.setTextSize(35);
        sTextPaint.setColor(Color.RED);
        sTextPaint.setTypeface(Typeface.DEFAULT);
        sTextPaint.setAntiAlias(true);
        sFlarePaint1.setXfermode(sXfermode);
        sFlarePaint1.setAntiAlias(true);
        sFlarePaint1.setFilterBitmap(true);
        sBlackPaint.setColor(getBackgroundColor());
        mDrawColor = DEFAULT_DRAWCOLOR;
    }


    /**
     * Finds id's position in LENSFLAREVIEWID, which equals the array length when id is absent,
     * then redraws.
     */
    public void changeFlareBitmap(int id) {
        Log.d(TAG, "changeFlareBitmap(" + id + ")");
    
        int i = 0;
        for (; i < FxConstants.LENSFLAREVIEWID.length; i++) {
            if (id == FxConstants.LENSFLAREVIEWID[i]) {
                break;
            } else {
                continue;
            }
        }
    
        switch (i) {
        case 0:
    
            break;
        case 1:
    
            break;
        case 2:
    
            break;
        case 3:
    
            break;
        case 4:
    
            break;
        }
    
        invalidate();
    }


    /**
     * Scales every size from the pinch baseline; if any result leaves 0.01 to 2.0 the whole change
     * is dropped and the last accepted sizes stay. For example halfW9 of 0.9 at scale 2.3 would be
     * 2.07 and is refused.
     */
    public void setFlareSize(float scale) {
    
        float[] halfW = new float[] {
                temphalfW1, temphalfW2, temphalfW3, temphalfW4, temphalfW5,
                temphalfW6, temphalfW7, temphalfW8, temphalfW9, temphalfW10
        };
    
        for (int i = 0; i < halfW.length; i++) {
            halfW[i] = halfW[i] * scale;
            if (halfW[i] > 2.0f || halfW[i] < 0.01f) {
                return;
            }
        }
    
        setFlareSize(halfW[0], halfW[1], halfW[2], halfW[3], halfW[4], halfW[5], halfW[6],
                halfW[7], halfW[8], halfW[9]);
    }

    /**
     * Sets the baseline that the next pinch scales from.
     */
    public void setTempFlareSize(float halfW1, float halfW2, float halfW3, float halfW4, float halfW5,
            float halfW6, float halfW7, float halfW8, float halfW9, float halfW10) {
        temphalfW1 = halfW1;
        temphalfW4 = halfW4;
        temphalfW7 = halfW7;
        temphalfW2 = halfW2;
        temphalfW5 = halfW5;
        temphalfW8 = halfW8;
        temphalfW3 = halfW3;
        temphalfW6 = halfW6;
        temphalfW9 = halfW9;
        temphalfW10 = halfW10;
    }

    /**
     * Sets the sizes drawLensFlare uses for each element.
     */
    public void setFlareSize(float halfW1, float halfW2, float halfW3, float halfW4, float halfW5,
            float halfW6, float halfW7, float halfW8, float halfW9, float halfW10) {
        this.halfW1 = halfW1;
        this.halfW4 = halfW4;
        this.halfW7 = halfW7;
        this.halfW2 = halfW2;
        this.halfW5 = halfW5;
        this.halfW8 = halfW8;
        this.halfW3 = halfW3;
        this.halfW6 = halfW6;
        this.halfW9 = halfW9;
        this.halfW10 = halfW10;
    }

    /**
     * Works in image pixels and maps each element through displayMatrix. scale multiplies the
     * stored drag offsets, 1 on screen. The light point is the centre plus its offset. Element k
     * sits at centre plus (light minus centre) times posk, as a square of half-side (shorter image
     * side) times halfWk. With an 800 px shorter side and light 200 px right of centre, element 2
     * sits 140 px right with half-side 280.
     */
    public void drawLensFlare(Canvas canvas, Matrix displayMatrix, RectF imageBounds, RectF screenBounds, float scale, boolean isSaveImage) {
        Rect flareBitmapBounds1 = null;
        Rect flareBitmapBounds2 = null;
        Rect flareBitmapBounds3 = null;
        Rect flareBitmapBounds4 = null;
        Rect flareBitmapBounds5 = null;
        Rect flareBitmapBounds6 = null;
        Rect flareBitmapBounds7 = null;
        Rect flareBitmapBounds8 = null;
        Rect flareBitmapBounds9 = null;
        Rect flareBitmapBounds10 = null;
    
        float imageCx = mCenterX == Float.MAX_VALUE ? imageBounds.centerX() : imageBounds.centerX() +
                (mCenterDx + (isSelectingLensFlareCenter() ? mPrevCenterX - mCenterX : 0.0F)) * scale;
        float imageCy = mCenterX == Float.MAX_VALUE ? imageBounds.centerY() : imageBounds.centerY() +
                (mCenterDy + (isSelectingLensFlareCenter() ? mPrevCenterY - mCenterY : 0.0F)) * scale;
        float img_w = (imageBounds.width() < imageBounds.height() ? imageBounds.width() : imageBounds.height());
    
        float w = img_w * halfW1;
        float lightCx = mFlareX == Float.MAX_VALUE ? imageCx : imageCx +
                (mFlareDx + (isEditing() ? mPrevFlareX - mFlareX : 0.0F)) * scale;
        float lightCy = mFlareX == Float.MAX_VALUE ? imageCy : imageCy +
                (mFlareDy + (isEditing() ? mPrevFlareY - mFlareY : 0.0F)) * scale;
        mFlareBounds1.set(lightCx - w, lightCy - w, lightCx + w, lightCy + w);
        drawFlare(canvas, displayMatrix, mFlareBounds1, flareBitmapBounds1, flare1, 1);
    
        float vx = lightCx - imageCx;
        float vy = lightCy - imageCy;
    
        w = img_w * halfW2;
        float cx = imageCx + vx * pos2;
        float cy = imageCy + vy * pos2;
        mFlareBounds2.set(cx - w, cy - w, cx + w, cy + w);
        drawFlare(canvas, displayMatrix, mFlareBounds2, flareBitmapBounds2, flare2, 2);
    
        w = img_w * halfW3;
        cx = imageCx + vx * pos3;
        cy = imageCy + vy * pos3;
        mFlareBounds3.set(cx - w, cy - w, cx + w, cy + w);
        drawFlare(canvas, displayMatrix, mFlareBounds3, flareBitmapBounds3, flare3, 3);
    
        w = img_w * halfW4;
        cx = imageCx + vx * pos4;
        cy = imageCy + vy * pos4;
        mFlareBounds4.set(cx - w, cy - w, cx + w, cy + w);
        drawFlare(canvas, displayMatrix, mFlareBounds4, flareBitmapBounds4, flare4, 4);
    
        w = img_w * halfW5;
        cx = imageCx + vx * pos5;
        cy = imageCy + vy * pos5;
        mFlareBounds5.set(cx - w, cy - w, cx + w, cy + w);
        drawFlare(canvas, displayMatrix, mFlareBounds5, flareBitmapBounds5, flare5, 5);
    
        w = img_w * halfW6;
        cx = imageCx + vx * pos6;
        cy = imageCy + vy * pos6;
        mFlareBounds6.set(cx - w, cy - w, cx + w, cy + w);
        drawFlare(canvas, displayMatrix, mFlareBounds6, flareBitmapBounds6, flare6, 6);
    
        w = img_w * halfW7;
        cx = imageCx + vx * pos7;
        cy = imageCy + vy * pos7;
        mFlareBounds7.set(cx - w, cy - w, cx + w, cy + w);
        drawFlare(canvas, displayMatrix, mFlareBounds7, flareBitmapBounds7, flare7, 7);
    
        w = img_w * halfW8;
        cx = imageCx + vx * pos8;
        cy = imageCy + vy * pos8;
        mFlareBounds8.set(cx - w, cy - w, cx + w, cy + w);
        drawFlare(canvas, displayMatrix, mFlareBounds8, flareBitmapBounds8, flare8, 8);
    
        w = img_w * halfW9;
        cx = imageCx + vx * pos9;
        cy = imageCy + vy * pos9;
        mFlareBounds9.set(cx - w, cy - w, cx + w, cy + w);
        drawFlare(canvas, displayMatrix, mFlareBounds9, flareBitmapBounds9, flare9, 9);
    
        // The centre marker is drawn only while choosing the centre and never into a saved
        // picture.
        if (isSelectingLensFlareCenter() && !isSaveImage) {
            w = img_w * halfW10;
            cx = imageCx + vx * pos10;
            cy = imageCy + vy * pos10;
            mFlareBounds10.set(cx - w, cy - w, cx + w, cy + w);
            drawFlare(canvas, displayMatrix, mFlareBounds10, flareBitmapBounds10, flare10, 10);
        }

        // Covers everything outside the image with the background colour: the mapped image size is
        // centred in screenBounds and four bars fill the rest of the canvas. This is skipped when
        // the matrix does not map rectangles to rectangles or the screen bounds have no width.
        RectF imb = new RectF();
        imb.set(imageBounds);
        if (displayMatrix.mapRect(imb) && screenBounds.width() > 0) {
            float imW = imb.width();
            float imH = imb.height();
            float sceenW = screenBounds.width();
            float sceenH = screenBounds.height();

            float imgLeft = ((sceenW - imW) / 2) + screenBounds.left;
            float imgTop = ((sceenH - imH) / 2) + screenBounds.top;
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

    /**
     * Draws one element into its mapped bounds with the additive paint; a null texture rectangle
     * means the whole bitmap. It is skipped when the bitmap is null, flares are hidden or mapRect
     * reports a non-rectangular mapping.
     */
    private void drawFlare(Canvas canvas, Matrix displayMatrix, RectF flareBounds, Rect flareTextureBounds, Bitmap flare, int index) {
        if (flare == null || showFlare == false || !displayMatrix.mapRect(flareBounds))
            return;
    
        canvas.save();
        canvas.rotate(0.0F, flareBounds.centerX(), flareBounds.centerY());
        canvas.drawBitmap(flare, flareTextureBounds, flareBounds, sFlarePaint1);
        canvas.restore();
    
        if (showIdx)
            canvas.drawText("" + index, flareBounds.centerX(), flareBounds.centerY(), sTextPaint);
    }

    /**
     * Toggles visibility instead of setting it, so two calls restore the previous state.
     */
    public void showFlare() {
        showFlare = !showFlare;
    }

    /**
     * Returns flare and centre to the unplaced state, so both follow the image centre again, and
     * restores the default sizes, matching the field initialisers.
     */
    public void resetLensFlareParams() {
        Log.d(TAG, "resetLensFlareParams()");
        mPrevFlareX = 0;
        mPrevFlareY = 0;
        mFlareX = Float.MAX_VALUE;
        mFlareY = Float.MAX_VALUE;
        mFlareDx = 0;
        mFlareDy = 0;
    
        mPrevCenterX = 0;
        mPrevCenterY = 0;
        mCenterX = Float.MAX_VALUE;
        mCenterY = Float.MAX_VALUE;
        mCenterDx = 0;
        mCenterDy = 0;
    
        halfW1 = 0.7F;
        temphalfW1 = 0.7F;
        halfW2 = 0.35F;
        temphalfW2 = 0.35F;
        halfW3 = 0.2F;
        temphalfW3 = 0.2F;
        halfW4 = 0.1F;
        temphalfW4 = 0.1F;
        halfW5 = 0.1F;
        temphalfW5 = 0.1F;
        halfW6 = 0.2F;
        temphalfW6 = 0.2F;
        halfW7 = 0.35F;
        temphalfW7 = 0.35F;
        halfW8 = 0.7F;
        temphalfW8 = 0.7F;
        halfW9 = 0.9F;
        temphalfW9 = 0.9F;
        halfW10 = 0.2F;
        temphalfW10 = 0.2F;
    }

    /**
     * While set, onTouchEvent sends touches to handleLensFlare and onDraw draws the flare in edit,
     * centre and crop modes.
     */
    public void setIsEffectLensFlare(boolean isLensFlare) {
        isEffectLensFlare = isLensFlare;
    }

    /**
     * True when the point lies strictly inside the screen image rectangle, centred in the screen
     * bounds.
     */
    private boolean isInImageEdge(float x, float y) {
		if ((x - (getmScreenBounds().centerX() - getScreenImageBounds().width() / 2) > 0)
				&& (getmScreenBounds().centerX()
						+ getScreenImageBounds().width() / 2 - x > 0)
				&& (y - (getmScreenBounds().centerY() - getScreenImageBounds()
						.height() / 2) > 0)
				&& (getmScreenBounds().centerY()
						+ getScreenImageBounds().height() / 2 - y > 0))
        return true;
    return false;
    }
    /**
     * Created with the view, so it runs on the view's thread; trail pruning and drop drawing
     * therefore never overlap onDraw. Each handled message reschedules its own loop.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == MSG_REMOVE_OLDEVENT) {
                removeOldEvent();
                scheduleRemoveOldEvent();
            } else if (msg.what == MSG_SIMULATE_WATERDROP) {
                doWaterDrop();
            }
        }
    };

    /*
     * The effect controllers. changeEffect picks the controller for an effect id; the editors'
     * effect settings below hand on to it.
     */
    private CommonController mController;
    /**
     * Settings of the current effect; replaced by changeEffect, filled by the setters below and
     * sent to the controller to apply.
     */
    private FxImageEffect mFinalEffect = new FxImageEffect();
    /**
     * When false the controller gets no touches and events fall through to the view's own pan and
     * brush handling.
     */
    private boolean mTouchable = true;
    private boolean mShowBitmap = true;
    /**
     * Only stored here for the pixelization editor to read back.
     */
    private int mPixelSize = DEFAULT_PIXEL_SIZE;
    private static final int DEFAULT_PIXEL_SIZE = 20;
    /**
     * Two values, max then min; replaced whole by its setter.
     */
    private float[] mPreferenceTouchSize = new float[]{0f, 0f};
    private boolean mTouchSizeStable;
    private boolean mTutorialRunning;
    private int mTutorialTouchMode = FxConstants.TOUCHMODE_NONE;
    private FxImageEffect mTutorialEffect;
    private boolean mForceHideCropArea;
    /**
     * Shared with controllers through getPaint.
     */
    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * One cached result per effect id; cacheImage replaces and recycles older entries.
     */
    private final Map<Integer, Bitmap> mEffectCache = new HashMap<Integer, Bitmap>();

    /**
     * Shorthand for a static effect without a picture-in-picture object.
     */
    public void changeEffect(Uri uri, int effect, Bitmap preview) {
        changeEffect(uri, effect, preview, false, null);
    }

    public void changeEffect(Uri uri, int effect, Bitmap preview, boolean animated) {
        changeEffect(uri, effect, preview, animated, null);
    }

    /**
     * Destroys the current controller, makes the one for effect (an animated one when animated is
     * set) and lets it show preview.
     */
    public void changeEffect(Uri uri, int effect, Bitmap preview, boolean animated, AnimationPIPObject pipObject) {
        // The old controller is destroyed before the new one is made. The new one is never null,
        // since createController falls back to GeneralController; pipObject must be set before
        // create runs.
        destroyController();
        mFinalEffect = new FxImageEffect();
        mFinalEffect.mEffect = effect;
        // Wormhole is the polar panorama turned inside out.
        mFinalEffect.mFilp = effect == FxEffectConst.EFFECT_WORMHOLE;
        mFinalEffect.mImageResourceId = defaultImageResource(effect);
        mShowBitmap = true;
        mController = createController(effect, animated);
        if (pipObject != null) {
            mController.setObject(pipObject);
        }
        mController.create(uri, preview, mFinalEffect);
        // create's initialize clears the view's touch mode: the view takes the brush mode that
        // the controller starts in, which the editor's buttons read.
        if (mController instanceof EraseSpreadController) {
            mTouchMode = ((EraseSpreadController) mController).getTouchMode();
        }
        invalidate();
    }

    /** The picture an effect starts with: its first steam, flare, rainbow or frame. */
    private static int defaultImageResource(int effect) {
        // Returns 0 for effects that start without a picture.
        if (effect == FxEffectConst.EFFECT_STEAM) {
            return FxConstants.DEFAULT_STEAM_IMAGE;
        } else if (effect == FxEffectConst.EFFECT_LENS_FLARE) {
            return FxConstants.DEFAULT_LENSFLARE_IMAGE;
        } else if (effect == FxEffectConst.EFFECT_RAINBOW) {
            return FxConstants.DEFAULT_RAINBOW_IMAGE;
        } else if (effect == FxEffectConst.EFFECT_OUTOFBOUND || effect == FxEffectConst.EFFECT_PHOTOINPHOTO) {
            return com.teltario.camerafx.R.drawable.frame_image_01;
        }
        return 0;
    }

    /**
     * Animated effects are matched against the animated id table and static ones against the
     * static table; any id without its own controller gets GeneralController.
     */
    private CommonController createController(int effect, boolean animated) {
        Context c = getContext();
        Handler h = getCallback();
        if (animated) {
            if (effect == FxAniEffectConst.EFFECT_PHOTOINPHOTO) {
                return new AnimationPIPController(c, h, this);
            } else if (effect == FxAniEffectConst.EFFECT_LIGHTPAINTING) {
                return new AniLightPaintingController(c, h, this);
            } else if (effect == FxAniEffectConst.EFFECT_FIREWORK) {
                return new AniFireworkController(c, h, this);
            }
            return new GeneralController(c, h, this);
        }
        if (effect == FxEffectConst.EFFECT_POLAR_PANORAMA || effect == FxEffectConst.EFFECT_WORMHOLE) {
            return new PolorPanoramaController(c, h, this);
        } else if (effect == FxEffectConst.EFFECT_DROSTE) {
            return new DrosteController(c, h, this);
        } else if (effect == FxEffectConst.EFFECT_COLOR_ACCENT || effect == FxEffectConst.EFFECT_STEAM
                || effect == FxEffectConst.EFFECT_PIXELIZATION) {
            return new EraseSpreadController(c, h, this);
        } else if (effect == FxEffectConst.EFFECT_SPARKLE) {
            return new SparkleController(c, h, this);
        } else if (effect == FxEffectConst.EFFECT_LENS_FLARE) {
            return new LensFlareController(c, h, this);
        } else if (effect == FxEffectConst.EFFECT_RAINBOW) {
            return new RainbowController(c, h, this);
        } else if (effect == FxEffectConst.EFFECT_OUTOFBOUND) {
            return new OutofBoundController(c, h, this);
        } else if (effect == FxEffectConst.EFFECT_DOUBLE_EXPOSURE) {
            return new DoubleExposureController(c, h, this);
        } else if (effect == FxEffectConst.EFFECT_DISPERSION) {
            return new DispersionConroller(c, h, this);
        } else if (effect == FxEffectConst.EFFECT_MOTIONBLUR) {
            return new MotionBlurController(c, h, this);
        } else if (effect == FxEffectConst.EFFECT_BOKEH) {
            return new BokehController(c, h, this);
        } else if (effect == FxEffectConst.EFFECT_LIGHTPAINTING) {
            return new LightPaintingController(c, h, this);
        } else if (effect == FxEffectConst.EFFECT_FIREWORK) {
            return new FireworkController(c, h, this);
        } else if (effect == FxEffectConst.EFFECT_OLDPHOTO) {
            return new OldPhotoController(c, h, this);
        } else if (effect == FxEffectConst.EFFECT_PHOTOINPHOTO) {
            return new PhotoInPhotoController(c, h, this);
        } else if (effect == FxEffectConst.EFFECT_MINIATURE) {
            return new MiniatureController(c, h, this);
        } else if (effect == FxEffectConst.EFFECT_MONO) {
            return new MonochromeController(c, h, this);
        } else if (effect == FxEffectConst.EFFECT_DEHAZE) {
            return new DehazeController(c, h, this);
        } else if (effect == FxEffectConst.EFFECT_COMIC) {
            return new ComicController(c, h, this);
        } else if (effect == FxEffectConst.EFFECT_CARTOON) {
            return new CartoonController(c, h, this);
        } else if (effect == FxEffectConst.EFFECT_MULTILAYER) {
            return new MultiLayerController(c, h, this);
        }
        return new GeneralController(c, h, this);
    }

    public CommonController getController() {
        return mController;
    }

    /**
     * Destroys the controller and clears the reference, so instanceof checks in the setters fail
     * until the next changeEffect.
     */
    public void destroyController() {
        if (mController != null) {
            mController.destroy();
            mController = null;
        }
    }

    /**
     * Frees everything the view holds: controller first, then cached results, then its own
     * bitmaps.
     */
    public void onDestroy() {
        destroyController();
        destroyCache();
        clearAll();
    }

    /** The effect and its settings as they will be saved. */
    public FxImageEffect getFinalFxImageEffect() {
        return mFinalEffect;
    }

    /** Runs the controller's effect again with the current settings. */
    private void applyFinalEffect() {
        // 107 is the message used unless a caller asks for 108.
        applyFinalEffect(107);
    }

    /** As applyFinalEffect, with the message the controller answers when done. */
    private void applyFinalEffect(int message) {
        // Without a controller nothing is applied.
        if (mController != null) {
            mController.applyEffect(mFinalEffect, message);
        }
    }

    /**
     * Forwarded only when a controller exists.
     */
    public void cancelSave() {
        if (mController != null) {
            mController.handleCancelSave();
        }
    }

    public void setWatershedMask(Bitmap mask, RectF roi) {
        if (mController != null) {
            mController.setWatershedMask(mask, roi);
        }
    }

    public void setTouchable(boolean touchable) {
        mTouchable = touchable;
    }

    /**
     * Also hides or shows the parent's background image, then redraws.
     */
    public void setShowBitmap(boolean show) {
        mShowBitmap = show;
        setBackgroundImageShown(show);
        invalidate();
    }

    /**
     * When set, drawCropArea below draws nothing.
     */
    public void setForceHideCropArea(boolean hide) {
        mForceHideCropArea = hide;
        invalidate();
    }

    @Override
    protected void drawCropArea(Canvas canvas) {
        if (!mForceHideCropArea) {
            super.drawCropArea(canvas);
        }
    }

    public Paint getPaint() {
        return mBitmapPaint;
    }

    /**
     * Reports that no extra rendering layer is requested.
     */
    public int getDefaultLayerType() {
        return LAYER_TYPE_NONE;
    }

    /**
     * Goes through onTouchEvent, so a simulated event follows the same routing as a real one.
     */
    public void handleSimulatedEvent(MotionEvent event) {
        onTouchEvent(event);
    }

    /** Keeps a copy of an effect's finished result until destroyCache. */
    private void cacheImage(int effect, Bitmap image) {
        // Stores a copy so the caller keeps its bitmap. The previous entry is always removed and
        // recycled, and a dead image leaves no entry.
        Bitmap old = mEffectCache.remove(effect);
        if (old != null && !old.isRecycled()) {
            old.recycle();
        }
        if (FxUtility.isBitmapAlive(image)) {
            mEffectCache.put(effect, FxUtility.copyBitmap(image));
        }
    }

    /**
     * Recycles every cached bitmap, then empties the map.
     */
    public void destroyCache() {
        for (Bitmap b : mEffectCache.values()) {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
        mEffectCache.clear();
    }

    public void setCartoonImage(Bitmap image) {
        cacheImage(FxEffectConst.EFFECT_CARTOON, image);
    }

    public void setComicImage(Bitmap image) {
        cacheImage(FxEffectConst.EFFECT_COMIC, image);
    }

    public void setPixelizationImage(Bitmap image) {
        cacheImage(FxEffectConst.EFFECT_PIXELIZATION, image);
    }

    public void setPolorPanoramaImage(Bitmap image) {
        cacheImage(FxEffectConst.EFFECT_POLAR_PANORAMA, image);
    }

    /** Shows a copy of image as the background, keeping the bounds. */
    public void setOriginalImage(Bitmap image) {
        // Calls the parent's four-argument initialize through changeBackground, so masks, brush
        // state and the controller stay as they are.
        if (FxUtility.isBitmapAlive(image)) {
            changeBackground(FxUtility.copyBitmap(image));
        }
    }

    // Tutorial and touch size

    public void setTutorialRunningState(boolean running) {
        // Stored for the editor; the view's drawing does not read it.
        mTutorialRunning = running;
    }

    public boolean isTutorialRunning() {
        return mTutorialRunning;
    }

    public void setTutorialTouchMode(int mode) {
        mTutorialTouchMode = mode;
    }

    public int getTutorialTouchMode() {
        return mTutorialTouchMode;
    }

    public void setTutorialEffect(FxImageEffect effect) {
        mTutorialEffect = effect;
    }

    public FxImageEffect getTutorialEffect() {
        // Made on first request with the current effect id when none was set.
        if (mTutorialEffect == null) {
            mTutorialEffect = new FxImageEffect();
            mTutorialEffect.mEffect = mFinalEffect.mEffect;
        }
        return mTutorialEffect;
    }

    /**
     * Replaces the array, so an array returned earlier keeps its old values.
     */
    public void setPreferenceTouchSize(float max, float min) {
        mPreferenceTouchSize = new float[]{max, min};
    }

    public float[] getPreferenceTouchSize() {
        return mPreferenceTouchSize;
    }

    public void setTouchSizeStable(boolean stable) {
        mTouchSizeStable = stable;
    }

    public boolean isTouchSizeStable() {
        return mTouchSizeStable;
    }

    // Previews (CommonController2)

    public int getPreviewLength() {
        // Returns 0 and ignores modes when the controller does not support previews.
        return mController instanceof CommonController2 ? ((CommonController2) mController).getPreviewLength() : 0;
    }

    public void setPreviewMode(int mode) {
        if (mController instanceof CommonController2) {
            ((CommonController2) mController).setPreviewMode(mode);
        }
    }

    // Colour accent, steam, pixelization, sparkle

    public void applyColors(Map<Integer, FxSelectedPoint> points) {
        // Copies the map so later changes by the caller do not alter the applied colours.
        mFinalEffect.mFilterColorPoints = new HashMap<Integer, FxSelectedPoint>(points);
        // EraseSpreadController answers with 108 when its work is done
        applyFinalEffect(108);
    }

    public void changeSteamImage(int resourceId) {
        // Reapplies at once with the new steam picture.
        mFinalEffect.mImageResourceId = resourceId;
        applyFinalEffect(108);
    }

    public void setPixelSize(int size) {
        // Reset sets the size back to DEFAULT_PIXEL_SIZE, 20.
        mPixelSize = size;
    }

    public int getPixelSize() {
        return mPixelSize;
    }

    public void resetPixelSize() {
        mPixelSize = DEFAULT_PIXEL_SIZE;
    }

    public Bitmap getTopEraseBitmap() {
        // Returns null when the controller is not an erase-spread one.
        return mController instanceof EraseSpreadController ? ((EraseSpreadController) mController).getTopEraseBitmap() : null;
    }

    public void resetTopEraseBitmap(Bitmap bitmap) {
        // Only erase-spread and sparkle controllers accept a top mask; others ignore it.
        if (mController instanceof EraseSpreadController) {
            ((EraseSpreadController) mController).resetTopEraseBitmap(bitmap);
        } else if (mController instanceof SparkleController) {
            ((SparkleController) mController).resetTopEraseBitmap(bitmap);
        }
    }

    // Droste

    public void applyDroste(RectF inner, RectF outter, float zoom, int shape, int frameType, boolean saveDirectly) {
        // Copies both rectangles into the effect; saveDirectly selects message 108 instead of 107.
        mFinalEffect.mInnerRect = new RectF(inner);
        mFinalEffect.mOutterRect = new RectF(outter);
        mFinalEffect.mDrosteZoom = zoom;
        mFinalEffect.mSelectionShape = shape;
        mFinalEffect.mDrosteFrameType = frameType;
        if (mController != null) {
            mController.applyEffect(mFinalEffect, saveDirectly ? 108 : 107);
        }
    }

    public void changeBackground(Bitmap background) {
        // A recycled or null bitmap is ignored.
        if (FxUtility.isBitmapAlive(background)) {
            initialize(background, getCrop(), getImageBounds(), (int) getRotation());
        }
    }

    // Lens flare and rainbow

    public void applyLensFlare(int resourceId) {
        // The resource id is stored even when the controller is not a lens flare one, so it is
        // saved with the effect.
        mFinalEffect.mImageResourceId = resourceId;
        if (mController instanceof LensFlareController) {
            ((LensFlareController) mController).changeFlareBitmap(resourceId);
        }
        invalidate();
    }

    public void setLensFlareColor(int color) {
        // Forwarded only to a lens flare controller.
        if (mController instanceof LensFlareController) {
            ((LensFlareController) mController).setColor(color);
        }
    }

    public void setIsMovingLensFlareCenter(boolean moving) {
        if (mController instanceof LensFlareController) {
            ((LensFlareController) mController).setIsMovingLensFlareCenter(moving);
        }
    }

    public boolean getIsMovingLensFlareCenter() {
        // False when the controller is not a lens flare one.
        return mController instanceof LensFlareController && ((LensFlareController) mController).getIsMovingLensFlareCenter();
    }

    public void applyRainbow(int resourceId) {
        // Stores the id like applyLensFlare and switches the rainbow picture when a rainbow
        // controller is active.
        mFinalEffect.mImageResourceId = resourceId;
        if (mController instanceof RainbowController) {
            ((RainbowController) mController).changeRainbowBitmap(resourceId);
        }
        invalidate();
    }

    // Out of bound

    public void switchOutOfBoundTouchMode(int mode) {
        // The out-of-bound getters return -1 for modes and 0 for colour and frame when another
        // controller is active.
        if (mController instanceof OutofBoundController) {
            ((OutofBoundController) mController).switchTouchMode(mode);
        }
    }

    public int getOutOfBoundTouchMode() {
        return mController instanceof OutofBoundController ? ((OutofBoundController) mController).getTouchMode() : -1;
    }

    public int getOutOfBoundLastFingerMode() {
        return mController instanceof OutofBoundController ? ((OutofBoundController) mController).getLastFingerMode() : -1;
    }

    public void setOutOfBoundBackColor(int color) {
        if (mController instanceof OutofBoundController) {
            ((OutofBoundController) mController).setBackColor(color);
        }
    }

    public int getOutOfBoundBackColor() {
        return mController instanceof OutofBoundController ? ((OutofBoundController) mController).getBackColor() : 0;
    }

    public void setOutOfBoundFrameResource(int resourceId) {
        if (mController instanceof OutofBoundController) {
            ((OutofBoundController) mController).setFrameResourceId(resourceId, true);
        }
    }

    public int getOutOfBoundFrameResource() {
        return mController instanceof OutofBoundController ? ((OutofBoundController) mController).getFrameResourceId() : 0;
    }

    // Double exposure

    public void applyDoubleExposure() {
        // Uses the default message 107.
        applyFinalEffect();
    }

    public void setDoubleExposureBackground(Uri uri) {
        // Both background setters do nothing without a double exposure controller.
        if (mController instanceof DoubleExposureController) {
            ((DoubleExposureController) mController).setBackground(uri);
        }
    }

    public void setDoubleExposureBackground(int resourceId) {
        if (mController instanceof DoubleExposureController) {
            ((DoubleExposureController) mController).setBackground(resourceId);
        }
    }

    // Dispersion

    public void applyDispersion() {
        // Uses the default message 107.
        applyFinalEffect();
    }

    public void recoverDispersionPath() {
        // The dispersion calls below act only on a dispersion controller.
        if (mController instanceof DispersionConroller) {
            ((DispersionConroller) mController).recoverPaths();
        }
    }

    public void switchDispersionMode(int mode) {
        if (mController instanceof DispersionConroller) {
            ((DispersionConroller) mController).switchMode(mode);
        }
    }

    public void switchDispersionUseBackground() {
        if (mController instanceof DispersionConroller) {
            ((DispersionConroller) mController).switchUseUseBackground();
        }
    }

    public void switchDispersionSettingDirection() {
        if (mController instanceof DispersionConroller) {
            ((DispersionConroller) mController).switchSettingDirection();
        }
    }

    // Motion blur

    public void applyMotionBlur() {
        // Uses the default message 107.
        applyFinalEffect();
    }

    public void setMotionBlurFilterIndex(int index) {
        if (mController instanceof MotionBlurController) {
            ((MotionBlurController) mController).setFilterIndex(index);
        }
    }

    public boolean isMotionBlurLinearMode() {
        // False when the controller is not a motion blur one.
        return mController instanceof MotionBlurController && ((MotionBlurController) mController).isLinearMode();
    }

    public void switchMotionBlurMode(boolean linear) {
        if (mController instanceof MotionBlurController) {
            ((MotionBlurController) mController).switchMode(linear);
        }
    }

    // Bokeh (seekbars run 0 to 100)

    public void applyBokeh() {
        // Uses the default message 107.
        applyFinalEffect();
    }

    public void setBokehMaskIndex(int index) {
        if (mController instanceof BokehController) {
            ((BokehController) mController).setMaskIndex(index);
        }
    }

    public void setBokehScaleProgress(int progress) {
        // Seekbar progress maps to a 0 to 1 scale: 75 becomes 0.75, and the getter rounds 0.75
        // times 100 back to 75.
        if (mController instanceof BokehController) {
            ((BokehController) mController).setMaskScale(progress / 100f);
        }
    }

    public int getBokehScaleProgress() {
        return mController instanceof BokehController ? Math.round(((BokehController) mController).getMaskScale() * 100) : 0;
    }

    public void setBokehHighlightProgress(int progress) {
        // Highlight passes through unscaled, unlike the scale progress.
        if (mController instanceof BokehController) {
            ((BokehController) mController).setHighlight(progress);
        }
    }

    public int getBokehHighlightProgress() {
        return mController instanceof BokehController ? ((BokehController) mController).getHighlight() : 0;
    }

    // Light painting (static and animated); mode -1 is the eraser

    public void switchLightPaintingMode(int mode) {
        // The light painting calls go to either the static or the animated controller with the
        // same meaning; with neither, getters return defaults.
        if (mController instanceof LightPaintingController) {
            ((LightPaintingController) mController).switchPainter(mode);
        } else if (mController instanceof AniLightPaintingController) {
            ((AniLightPaintingController) mController).switchPainter(mode);
        }
    }

    public int getLightPaintingMode() {
        if (mController instanceof LightPaintingController) {
            return ((LightPaintingController) mController).getPainterIndex();
        } else if (mController instanceof AniLightPaintingController) {
            return ((AniLightPaintingController) mController).getPainterIndex();
        }
        return -1;
    }

    public void setLightPaintingColorIndex(int index) {
        if (mController instanceof LightPaintingController) {
            ((LightPaintingController) mController).setColorIndex(index);
        } else if (mController instanceof AniLightPaintingController) {
            ((AniLightPaintingController) mController).setColorIndex(index);
        }
    }

    public void setLightPaintingUserColor(int color) {
        if (mController instanceof LightPaintingController) {
            ((LightPaintingController) mController).setUserColor(color);
        } else if (mController instanceof AniLightPaintingController) {
            ((AniLightPaintingController) mController).setUserColor(color);
        }
    }

    /**
     * Falls back to a single white colour.
     */
    public int[] getLightPaintingColors() {
        if (mController instanceof LightPaintingController) {
            return ((LightPaintingController) mController).getColors();
        } else if (mController instanceof AniLightPaintingController) {
            return ((AniLightPaintingController) mController).getColors();
        }
        return new int[]{Color.WHITE};
    }

    /**
     * Falls back to one painter.
     */
    public int getLightPaintingPainterSize() {
        if (mController instanceof LightPaintingController) {
            return ((LightPaintingController) mController).getPainterSize();
        } else if (mController instanceof AniLightPaintingController) {
            return ((AniLightPaintingController) mController).getPainterSize();
        }
        return 1;
    }

    public void setLightPaintingScaleProgress(int mode, int progress) {
        // Progress maps to a 0 to 1 stroke scale for the given painter mode, 50 giving 0.5.
        if (mController instanceof LightPaintingController) {
            ((LightPaintingController) mController).setStrokeScale(mode, progress / 100f);
        } else if (mController instanceof AniLightPaintingController) {
            ((AniLightPaintingController) mController).setStrokeScale(mode, progress / 100f);
        }
    }

    public int getLightPaintingScaleProgress(int mode) {
        if (mController instanceof LightPaintingController) {
            return Math.round(((LightPaintingController) mController).getStrokeScale(mode) * 100);
        } else if (mController instanceof AniLightPaintingController) {
            return Math.round(((AniLightPaintingController) mController).getStrokeScale(mode) * 100);
        }
        return 0;
    }

    public void setLightPaintingBrightness(int brightness) {
        if (mController instanceof LightPaintingController) {
            ((LightPaintingController) mController).setBrightness(brightness);
        } else if (mController instanceof AniLightPaintingController) {
            ((AniLightPaintingController) mController).setBrightness(brightness);
        }
    }

    public int getLightPaintingBrightness() {
        if (mController instanceof LightPaintingController) {
            return ((LightPaintingController) mController).getBrightness();
        } else if (mController instanceof AniLightPaintingController) {
            return ((AniLightPaintingController) mController).getBrightness();
        }
        return 0;
    }

    public void resetLightPainting() {
        if (mController instanceof LightPaintingController) {
            ((LightPaintingController) mController).reset();
        } else if (mController instanceof AniLightPaintingController) {
            ((AniLightPaintingController) mController).reset();
        }
    }

    // Firework (static and animated)

    public void addNewFirework(int topResourceId, int bottomResourceId) {
        // Static and animated firework controllers each get the pair of resources.
        if (mController instanceof FireworkController) {
            ((FireworkController) mController).addNewFirework(topResourceId, bottomResourceId);
        } else if (mController instanceof AniFireworkController) {
            ((AniFireworkController) mController).addAniFirework(topResourceId, bottomResourceId);
        }
    }

    public void unSelectFirework(boolean notify) {
        if (mController instanceof FireworkController) {
            ((FireworkController) mController).unSelectFirework(notify);
        } else if (mController instanceof AniFireworkController) {
            ((AniFireworkController) mController).unSelectFirework(notify);
        }
    }

    public void clearFireworkMask() {
        if (mController instanceof FireworkController) {
            ((FireworkController) mController).clearFireworkMask();
        } else if (mController instanceof AniFireworkController) {
            ((AniFireworkController) mController).clearFireworkMask();
        }
    }

    /**
     * The animated controller takes only the outer colour.
     */
    public void changeColors(int outterColor, int innerColor) {
        if (mController instanceof FireworkController) {
            ((FireworkController) mController).changeColors(outterColor, innerColor);
        } else if (mController instanceof AniFireworkController) {
            ((AniFireworkController) mController).changeColor(outterColor);
        }
    }

    /**
     * Falls back to white for both colours.
     */
    public int[] getFireworkColors() {
        if (mController instanceof FireworkController) {
            return ((FireworkController) mController).getFireworkColors();
        } else if (mController instanceof AniFireworkController) {
            return ((AniFireworkController) mController).getFireworkColors();
        }
        return new int[]{Color.WHITE, Color.WHITE};
    }

    public void changeAlpha(int alpha) {
        if (mController instanceof FireworkController) {
            ((FireworkController) mController).changeAlpha(alpha);
        } else if (mController instanceof AniFireworkController) {
            ((AniFireworkController) mController).changeAlpha(alpha);
        }
    }

    // Animations (FxGifEditorActivity)

    public boolean hasAnyAnimation() {
        // False when the controller has no animations.
        return mController instanceof AnimationController && ((AnimationController) mController).hasAnyAnimation();
    }

    public void playAnimation() {
        if (mController instanceof AnimationController) {
            ((AnimationController) mController).playAnimation();
        }
    }

    public void stopAnimation() {
        if (mController instanceof AnimationController) {
            ((AnimationController) mController).stopAnimation();
        }
    }

    public boolean isAnimationPlaying() {
        return mController instanceof AnimationController && ((AnimationController) mController).isAnimationPlaying();
    }

    public boolean isSingleAnimationPlaying() {
        return mController instanceof AnimationController && ((AnimationController) mController).isSingleAnimationPlaying();
    }

    public void playSelectedStickerAnimation() {
        if (mController instanceof AniFireworkController) {
            ((AniFireworkController) mController).playSelectedStickerAnimation();
        }
    }

    public void changeBlurSize(int size) {
        // Only the animated picture-in-picture controller uses a blur size.
        if (mController instanceof AnimationPIPController) {
            ((AnimationPIPController) mController).setMasksBlur(size);
        }
    }

    // Photo in photo

    public void setPhotoInPhotoFrameColor(int color) {
        // The picture-in-picture getters return 0, or -1 for direction, when another controller is
        // active.
        if (mController instanceof PhotoInPhotoController) {
            ((PhotoInPhotoController) mController).setFrameColor(color);
        }
    }

    public int getPhotoInPhotoFrameColor() {
        return mController instanceof PhotoInPhotoController ? ((PhotoInPhotoController) mController).getFrameColor() : 0;
    }

    public void setPhotoInPhotoFrameSize(int size) {
        if (mController instanceof PhotoInPhotoController) {
            ((PhotoInPhotoController) mController).setFrameSize(size);
        }
    }

    public int getPhotoInPhotoFrameSize() {
        return mController instanceof PhotoInPhotoController ? ((PhotoInPhotoController) mController).getFrameSize() : 0;
    }

    public void switchPhotoInPhotoRotateDirection(int direction) {
        if (mController instanceof PhotoInPhotoController) {
            ((PhotoInPhotoController) mController).setRotateDirection(direction);
        }
    }

    public int getPhotoInPhotoRotateDirection() {
        return mController instanceof PhotoInPhotoController ? ((PhotoInPhotoController) mController).getRotateDirection() : -1;
    }

    public void setPhotoInPhotoRotateDegree(int add) {
        if (mController instanceof PhotoInPhotoController) {
            ((PhotoInPhotoController) mController).setRotateDegree(add);
        }
    }

    public int getPhotoInPhotoRotateDegree() {
        return mController instanceof PhotoInPhotoController ? ((PhotoInPhotoController) mController).getRotateDegree() : 0;
    }

    // Miniature

    public void applyMiniature() {
        // Both miniature calls act only on a miniature controller.
        if (mController instanceof MiniatureController) {
            ((MiniatureController) mController).applyExtraEffect();
        }
    }

    public void applyMiniatureBlur(int value) {
        if (mController instanceof MiniatureController) {
            ((MiniatureController) mController).applyExtraEffectBlur(value);
        }
    }

    public int getMiniatureMode() {
        return mController instanceof MiniatureController ? ((MiniatureController) mController).getMiniatureMode() : 0;
    }

    public void onZoomSizeChanged(int size) {
        // Only stored in the effect and redrawn; it is applied by the next apply call.
        mFinalEffect.mZoomSize = size;
        invalidate();
    }

    /**
     * The double modulo also handles large values: 450 becomes 90.
     */
    public void onDegreeChanged(int degree) {
        // The engine takes 0 to 359: a left turn of -90 is 270.
        mFinalEffect.mRotationDegree = (degree % 360 + 360) % 360;
        invalidate();
    }

    // Mono, dehaze, comic, cartoon, old photo

    public void applyMono() {
        // Uses the default message 107.
        applyFinalEffect();
    }

    public void setMonoKernekSize(int size) {
        // The kernel size passes through unscaled.
        if (mController instanceof MonochromeController) {
            ((MonochromeController) mController).setBlurKernelSize(size);
        }
    }

    public int getMonoKernelSize() {
        return mController instanceof MonochromeController ? ((MonochromeController) mController).getBlurKernelSize() : 0;
    }

    public void setMonoOverlay(int overlay) {
        if (mController instanceof MonochromeController) {
            ((MonochromeController) mController).setOverlay(overlay);
        }
    }

    public int getMonoOverlay() {
        return mController instanceof MonochromeController ? ((MonochromeController) mController).getOverlay() : 0;
    }

    public void applyDehaze() {
        // Uses the default message 107.
        applyFinalEffect();
    }

    public void setDehazeFactor(float factor) {
        if (mController instanceof DehazeController) {
            ((DehazeController) mController).setFactor(factor);
        }
    }

    public float getDehazeFactor() {
        return mController instanceof DehazeController ? ((DehazeController) mController).getFactor() : 0f;
    }

    public void applyComic() {
        // Copies the controller's brightness into the effect before applying, so the saved effect
        // carries it.
        if (mController instanceof ComicController) {
            mFinalEffect.mComicBright = ((ComicController) mController).getBright();
            ((ComicController) mController).applyComic(mFinalEffect, 107);
        }
    }

    public void setComicBrightness(int brightness) {
        if (mController instanceof ComicController) {
            ((ComicController) mController).setBright(brightness);
        }
    }

    public int getComicBrightness() {
        return mController instanceof ComicController ? ((ComicController) mController).getBright() : 0;
    }

    public void setComicContrast(int contrast) {
        if (mController instanceof ComicController) {
            ((ComicController) mController).setContrast(contrast);
        }
    }

    public int getComicContrast() {
        return mController instanceof ComicController ? ((ComicController) mController).getContrast() : 0;
    }

    public void setComicEdge(boolean showEdge) {
        if (mController instanceof ComicController) {
            ((ComicController) mController).setShowEdge(showEdge);
        }
    }

    public boolean getComicEdge() {
        return mController instanceof ComicController && ((ComicController) mController).isShowEdge();
    }

    public void applyCartoonEdge(boolean drawEdge) {
        // Stores the edge flag in the effect even without a cartoon controller; applying uses
        // message 108.
        mFinalEffect.mDrawEdge = drawEdge;
        if (mController instanceof CartoonController) {
            ((CartoonController) mController).applyCarton(mFinalEffect, 108);
        }
    }

    public void applyOldPhoto() {
        applyFinalEffect();
    }

    public void setOldPhotoStyle(int style) {
        // A new style is applied at once with message 107.
        if (mController instanceof OldPhotoController) {
            ((OldPhotoController) mController).setStyle(style);
            applyFinalEffect();
        }
    }
}
