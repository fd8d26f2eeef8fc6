/*
 * Lets the user paint animated light strokes over a photo and turns them into a sequence of JPEG
 * frames for playback and saving. Touches reach the touch callback through a MultipleTouchModule,
 * which feeds the current Painter for a live preview on an overlay bitmap (or, for the eraser, a
 * mask bitmap) and records every point; lifting the finger stores the stroke as a SavePainter.
 * Frame generation replays the recorded strokes with fresh painters, composites each step over the
 * darkened original and writes numbered files into a temporary folder, reused until a new stroke,
 * a brightness change or reset sets mNeedReGenerateFrame. Playback decodes those files one per
 * redraw, advanced every 30 ms by a Handler loop. create must run before drawing, touching or
 * resetting, since it allocates the overlay and mask bitmaps.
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
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.R;
import com.teltario.camerafx.engine.lightpainting.EraserPainter;
import com.teltario.camerafx.engine.lightpainting.FlashlightPainter;
import com.teltario.camerafx.engine.lightpainting.MultiLightPainter;
import com.teltario.camerafx.engine.lightpainting.Painter;
import com.teltario.camerafx.engine.lightpainting.Sparkler2Painter;
import com.teltario.camerafx.engine.lightpainting.SparklerPainter;
import com.teltario.camerafx.engine.lightpainting.StarPainter;
import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxImageView;
import com.teltario.camerafx.viewcontrollmodule.MultipleTouchModule;
import com.teltario.camerafx.viewcontrollmodule.TouchEventCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class AniLightPaintingController extends AnimationController {
    private static final String TAG = AniLightPaintingController.class.getSimpleName();

    /**
     * Image-sized overlay that live preview strokes are drawn onto; handleOnDraw screen-blends it
     * over the image, and reset clears it.
     */
    private Bitmap mDisplayBitmap;

    /**
     * Screen-space position of the last touch down, found by mapping the touch point through the
     * display matrix; touchMove measures against it.
     */
    private float mDownX;
    private float mDownY;
    /**
     * Becomes true once a move is more than 10 screen pixels from the down point and stays true
     * until the next touchDown, so small jitter at the start of a tap adds no points.
     */
    private boolean mIsValidDrawing;

    /**
     * Index handled by createPainter: the default 1 selects the sparkler, and -1 (or any value
     * outside 0 to 4) the eraser, whose strokes are not recorded.
     */
    private int mPainterIndex = 1;

    // the alpha to adjust the brightness of image. 0-255
    private int mDarkness = 0;

    /**
     * Pixels per density-independent pixel, set in the constructor; touchDown uses it to size the
     * base stroke as 12 dp.
     */
    private float pxPerDp = 1;
    private List<Bitmap> mStarBitmaps;
    /**
     * Full canvas rectangle, created on the first handleOnDraw; until then handleTouchEvent
     * ignores touches.
     */
    private RectF mCanvasScreen;
    private MultipleTouchModule mMultipleTouchModule;
    private Bitmap mOriginalBitmap;
    private Uri mOriginalUri;
    /**
     * Maps touch points into output-bitmap coordinates before they are recorded; create builds it
     * from the ratio of output size to overlay size, which is 1 on each axis because both come
     * from the same image.
     */
    private Matrix mRealMatrix;
    /**
     * Output frame size, equal to the source image's size.
     */
    private int mOutW;
    private int mOutH;
    /**
     * Painter used for the live preview and read for stroke width and path length when a stroke is
     * recorded; switchPainter replaces it.
     */
    private Painter mPreviewPainter;
    /**
     * Image-sized mask that the eraser draws onto; drawn with DST_OUT, its opaque pixels cut away
     * the lights and image in the preview and in every generated frame.
     */
    private Bitmap mEraseMaskBitmap;
    private Canvas mEraseMaskBitmapCanvas;
    private Paint mEraserPaint;
    private Paint mBitmapPaint;
    /**
     * Eraser stroke in image coordinates, restarted at each touchDown.
     */
    private Path mErasePath = new Path();
    /**
     * Custom color; 0 means none, in which case the color comes from mPainterColorsIndex.
     */
    private int mUserColor;
    /**
     * Recorded strokes in drawing order; frame generation replays them in this order.
     */
    private ArrayList<SavePainter> mSavePainters = new ArrayList<SavePainter>();
    /**
     * Points of the stroke in progress; cleared at touchDown and copied into a SavePainter at
     * touchUp.
     */
    private ArrayList<SavePoint> mSavePoints = new ArrayList<SavePoint>();

    /**
     * Recorded stroke: the painter settings it was drawn with plus its points. Its fields shadow
     * the controller's fields of the same names, so the constructor's assignments fill this
     * record, and the points are copied so that clearing the controller's list later leaves them
     * intact.
     */
    class SavePainter {
        public SavePainter(int painterIndex, int colorIndex, int userColor, float paintStrokeSize,
                           float totalLength, ArrayList<SavePoint> points) {
            mPainterIndex = painterIndex;
            mPainterColorIndex = colorIndex;
            mPainterUserColor = userColor;
            mPaintStrokeSize = paintStrokeSize;
            mTotalLength = totalLength;
            mSavePoints.addAll(points);
        }

        public ArrayList<SavePoint> mSavePoints = new ArrayList<>();
        public int mPainterIndex;
        public int mPainterColorIndex;
        public int mPainterUserColor;
        public float mPaintStrokeSize;
        /**
         * Painter path length when the finger lifted; during replay, a point reaching it always
         * closes a frame.
         */
        public float mTotalLength;
    }

    /**
     * One recorded point in output-bitmap coordinates, with its pressure-derived size, the
     * stroke's path length up to it, and the value the preview painter returned from addPoint,
     * which is handed back during replay.
     */
    class SavePoint {
        public SavePoint(float x, float y, float size, float totalLength, Object params) {
            mX = x;
            mY = y;
            mSize = size;
            mLength = totalLength;
            mParams = params;
        }

        public float mX;
        public float mY;
        public float mSize;
        public float mLength;
        public Object mParams;
    }

    /**
     * Drives playback: each MSG_NEXT_FRAME calls runNextFrame, which redraws and posts the next
     * message, so frames advance until stopAnimation removes the pending messages.
     */
    private Handler mAnimationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == MSG_NEXT_FRAME) {
                runNextFrame();
            }

        }
    };

    private TouchEventCallback mTouchEventCallback = new TouchEventCallback() {

        // Records the finished stroke unless a save is in progress or the eraser is active, then
        // sends message 140 to the callback handler. Eraser strokes live only in the mask bitmap.
        @Override
        public void touchUp(float x, float y) {
            // draw animation
            if (STATE_SAVE != mState) {
                if (-1 != getPainterIndex()) {
                    SavePainter savePainter = new SavePainter(
                            getPainterIndex(), mPainterColorsIndex, mUserColor, mPreviewPainter.getStrokeWidth(),
                            mPreviewPainter.getPathLength(), mSavePoints);
                    mSavePainters.add(savePainter);

                    if (getCallback() != null) {
                        Message.obtain(getCallback(), 140)
                                .sendToTarget();
                    }
                }
            }
        }

        @Override
        public void touchMove(MotionEvent event, float x, float y) {
            // A move is skipped only when both coordinates are -1.
            if (x != -1 || y != -1) {
                if (!mIsValidDrawing) {
                    float[] point = new float[] {x, y};
                    getFxImageView().getDisplayMatrix()
                            .mapPoints(point);
                    // The distance is compared in screen pixels, so the 10-pixel threshold does
                    // not change with zoom.
                    mIsValidDrawing = dist(point[0], point[1], mDownX, mDownY) > 10;
                }
                if (mIsValidDrawing) {
                    float pressure = 0.5f;
                    if (getFxImageView().isTouchSizeStable()) {
                        float[] touchRange = getFxImageView().getPreferenceTouchSize();
                        // Maps the touch size linearly from touchRange[1]..touchRange[0] to
                        // pressure 0.1..1; e.g. a range of 1.0 to 0.2 with size 0.6 gives 1 - 0.9
                        // × 0.4 / 0.8 = 0.55. If the first value is not larger, pressure stays
                        // 0.5.
                        if (touchRange[0] > touchRange[1])
                            pressure = 1 - 0.9f * (touchRange[0] - event.getSize())
                                    / (touchRange[0] - touchRange[1]);
                    }
                    // Curves the pressure so light touches thin out faster: 0.55 becomes about
                    // 0.41, and the default 0.5 about 0.35.
                    pressure = (float) Math.pow(pressure, 1.5f);
                    Object params = mPreviewPainter.addPoint(x, y, pressure, null);
                    float[] point = new float[] {x, y};
                    // The recorded copy of the point goes through mRealMatrix, while the preview
                    // painter received the unmapped point.
                    mRealMatrix.mapPoints(point);
                    // The eraser draws only into the mask; other painters draw their accumulated
                    // stroke onto the overlay.
                    if (-1 != getPainterIndex()) {
                        mPreviewPainter.draw(mDisplayBitmap);
                    } else {
                        mErasePath.lineTo(x, y);
                        drawEraseBitmap();
                    }
                    refreshView();

                    // Eraser moves are recorded too, but touchUp discards them.
                    SavePoint savePoint = new SavePoint(point[0], point[1], pressure,
                            mPreviewPainter.getPathLength(), params);
                    mSavePoints.add(savePoint);
                }
            }
        }

        // Starts a new stroke; rejects it while the view has no display matrix, since neither the
        // screen scale nor the down point can be computed.
        @Override
        public void touchDown(float x, float y) {
            if (getFxImageView().getDisplayMatrixInverse() != null
                    && getFxImageView().getDisplayMatrix() != null) {
                mTmpMatrix.set(getFxImageView().getDisplayMatrixInverse());

                mPreviewPainter.reset();
                // Length in image units of one screen pixel, taken from the inverse display
                // matrix.
                mPreviewPainter.setScreenScale(mTmpMatrix.mapRadius(1.0f));
                // Base width of 12 dp in pixels, then scaled by the stroke or eraser scale; e.g.
                // at 3 px per dp, 36 × 0.6 = 21.6 with the default scale.
                float pixel = (24 * pxPerDp / 2.0f);
                updateStrokeWidth(mPreviewPainter, pixel);
                // The mask's eraser line is five times the painter width.
                mEraserPaint.setStrokeWidth(mPreviewPainter.getStrokeWidth() * 5);

                // Any new stroke invalidates previously generated frames.
                mNeedReGenerateFrame = true;
                mSavePoints.clear();

                mErasePath.reset();
                mErasePath.moveTo(x, y);
                float[] point = new float[] {x, y};
                getFxImageView().getDisplayMatrix().mapPoints(point);
                mDownX = point[0];
                mDownY = point[1];
                mIsValidDrawing = false;
            } else {
                Log.w(TAG, "layout is not ready, reject the draw event.");
                return;
            }
        }
    };
    /**
     * Palette index for the painter color, used when mUserColor is 0.
     */
    private int mPainterColorsIndex = 0;
    /**
     * SCREEN blending lightens the image beneath, so light strokes add brightness instead of
     * covering it.
     */
    private Paint mScreenPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private Matrix mTmpMatrix;
    private List<Bitmap> mSparklerBitmaps;
    private List<Bitmap> mSparkler2Bitmaps;
    /**
     * Multipliers for the 12 dp base width: mEraserScale for the eraser, mStrokeScale for all
     * other painters; both start at 0.6.
     */
    private float mEraserScale;
    private float mStrokeScale;
    /**
     * DST_OUT paint for the erase mask: removes destination pixels where the mask is opaque.
     */
    private Paint mXfermodePaint;

    public AniLightPaintingController(Context context, Handler handler,
            FxImageView imageView) {
        super(context, handler, imageView);
        mScreenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        mTmpMatrix = new Matrix();
        mSparklerBitmaps = loadBitmaps(R.array.lightpainter_sparklers);
        mSparkler2Bitmaps = loadBitmaps(R.array.lightpainter_sparklers2);
        mStarBitmaps = loadBitmaps(R.array.lightpainter_stars);
        mEraserScale = 0.6f;
        mStrokeScale = 0.6f;

        // Runs after the sparkler and star bitmaps are loaded, because createPainter hands them to
        // the painters.
        switchPainter(mPainterIndex);

        pxPerDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());

        // set paint for bitmap with refined edge
        mBitmapPaint = new Paint();
        mBitmapPaint.setAntiAlias(true);
        mBitmapPaint.setFilterBitmap(true);

        // value: eraser 
        mEraserPaint = new Paint();
        mEraserPaint.setAntiAlias(true);
        mEraserPaint.setDither(true);
        mEraserPaint.setColor(Color.BLACK);
        mEraserPaint.setStyle(Paint.Style.STROKE);
        mEraserPaint.setStrokeJoin(Paint.Join.ROUND);
        mEraserPaint.setStrokeCap(Paint.Cap.ROUND);

        // Xfermodepaint used on ondraw
        mXfermodePaint = new Paint();
        mXfermodePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    /**
     * Replaces the preview painter with a new one that uses the current custom color or palette
     * index and its default width; recorded strokes keep their own settings.
     */
    public void switchPainter(int painterIndex) {
        mPainterIndex = painterIndex;
        mPreviewPainter = createPainter(mPainterIndex);
    }

    public int getPainterIndex() {
        return mPainterIndex;
    }

    /**
     * Choosing a palette entry clears any custom color, so getColors and new painters use the
     * palette.
     */
    public void setColorIndex(int colorIndex) {
        mUserColor = 0;
        mPainterColorsIndex = colorIndex;
        mPreviewPainter.setColor(getColorByIndex(mPainterColorsIndex));
        if (mPreviewPainter instanceof MultiLightPainter) {
            ((MultiLightPainter) mPreviewPainter).setColorIndex(colorIndex);
        }
    }

    /**
     * Number of lights a multi-light painter draws; 1 for every other painter.
     */
    public int getPainterSize() {
        if (mPreviewPainter instanceof MultiLightPainter) {
            return ((MultiLightPainter) mPreviewPainter).getPainterSize();
        }

        return 1;
    }

    public void setUserColor(int color) {
        mUserColor = color;
        mPreviewPainter.setColor(color);
    }

    /**
     * Colors for the current painter: the custom color first, then a multi-light painter's own
     * set, otherwise the palette entry.
     */
    public int[] getColors() {
        if (mUserColor != 0)
            return new int[] {mUserColor};
        else if (mPreviewPainter instanceof MultiLightPainter) {
            return ((MultiLightPainter) mPreviewPainter).getColors();
        } else
            return new int[] {getColorByIndex(mPainterColorsIndex)};
    }

    /**
     * Mode -1 sets the eraser scale, any other mode the stroke scale. The scale applies from the
     * next touchDown; recorded strokes store their own width, so generated frames stay valid.
     */
    public void setStrokeScale(int mode, float scale) {
        if (mState == STATE_PLAY_ALL) {
            stopAnimation();
        }

        if (mode == -1) {
            mEraserScale = scale;
        } else {
            mStrokeScale = scale;
        }
    }

    public float getStrokeScale(int mode) {
        return mode == -1 ? mEraserScale : mStrokeScale;
    }

    /**
     * Brightness is the inverse of the tint alpha: darkness 0 means brightness 255.
     */
    public int getBrightness() {
        return 255 - mDarkness;
    }

    public void setBrightness(int brightness) {
        if (mState == STATE_PLAY_ALL) {
            stopAnimation();
        }
        // Clamped to 0..255: brightness 200 gives darkness 55, 300 gives 0 and -10 gives 255.
        // Frames bake the tint in, so they must be regenerated.
        mDarkness = Math.max(0, Math.min(255, 255 - brightness));
        mNeedReGenerateFrame = true;
        refreshView();
    }

    private int getColorByIndex(int colorIndex) {
        // First entry of the first palette row at the given index.
        return FxConstants.LIGHTPAINTING_COLORS[0][colorIndex][0];
    }

    private Painter createPainter(int painterIndex) {
        return createPainter(painterIndex, mUserColor, mPainterColorsIndex, -1);
    }

    /**
     * Indexes 0 to 4 pick a painter, anything else the eraser. A nonzero custom color wins over
     * the palette index; a width of 0 or less keeps the painter's default, which the
     * single-argument overload requests with -1.
     */
    private Painter createPainter(int painterIndex, int userColor, int colorIndex, float strokeWidth) {
        Painter painter = null;
        if (painterIndex == 0) { // flash light
            painter = new FlashlightPainter(getContext());
        } else if (painterIndex == 1) { // sparkler
            painter = new SparklerPainter(getContext(), mSparklerBitmaps);
        } else if (painterIndex == 2) { // second sparkler
            painter = new Sparkler2Painter(getContext(), mSparkler2Bitmaps);
        } else if (painterIndex == 3) { // star
            painter = new StarPainter(mStarBitmaps);
        } else if (painterIndex == 4) { // multi light
            painter = new MultiLightPainter(getContext(), FxConstants.LIGHTPAINTING_POINT_LOCS[0]);
        } else { // eraser
            painter = new EraserPainter();
        }

        if (userColor != 0) {
            painter.setColor(userColor);
        } else {
            painter.setColor(getColorByIndex(colorIndex));
            if (painter instanceof MultiLightPainter) {
                ((MultiLightPainter) painter).setColorIndex(colorIndex);
            }
        }

        if (strokeWidth > 0) {
            painter.setStrokeWidth(strokeWidth);
        }

        return painter;
    }

    @Override
    public void applyEffect(FxImageEffect imageEffect, int UIOperationType) {
    }

    /**
     * Clears the overlay, the mask and all recorded strokes; create must have run first.
     */
    public void reset() {
        mDisplayBitmap.eraseColor(Color.TRANSPARENT);
        mEraseMaskBitmap.eraseColor(Color.TRANSPARENT);
        refreshView();

        mNeedReGenerateFrame = true;
        for (SavePainter savePainter : mSavePainters) {
            savePainter.mSavePoints.clear();
        }
        mSavePainters.clear();
    }

    /**
     * Keeps the source image, fits the view to its full bounds, and allocates a transparent
     * overlay and mask at the image's size.
     */
    @Override
    public void create(Uri originalUri, Bitmap image, FxImageEffect cropImageEffect) {
        mOriginalBitmap = image;
        mOriginalUri = originalUri;

        Log.d(TAG, "create: " + FxUtility.isBitmapAlive(mOriginalBitmap));
        if (FxUtility.isBitmapAlive(mOriginalBitmap)) {
            RectF newBound = new RectF(0, 0, mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight());
            getFxImageView().initialize(mOriginalBitmap, newBound, newBound, 0);
        }
        mOutW = mOriginalBitmap.getWidth();
        mOutH = mOriginalBitmap.getHeight();

        mDisplayBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        mEraseMaskBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        mEraseMaskBitmapCanvas = new Canvas(mEraseMaskBitmap);
        mRealMatrix = new Matrix();
        mRealMatrix.setScale((float) mOutW / mDisplayBitmap.getWidth(), (float) mOutH / mDisplayBitmap.getHeight());
    }

    /**
     * Drops the recorded strokes, deletes the generated frames and recycles both working bitmaps;
     * the source image is not recycled here.
     */
    @Override
    public void destroy() {
        for (SavePainter savePainter : mSavePainters) {
            savePainter.mSavePoints.clear();
        }
        mSavePainters.clear();

        FxUtility.deleteFolder(mTmpOutputFolder);

        if (mDisplayBitmap != null) {
            mDisplayBitmap.recycle();
            mDisplayBitmap = null;
        }

        if (mEraseMaskBitmap != null) {
            mEraseMaskBitmap.recycle();
            mEraseMaskBitmap = null;
        }
    }

    @Override
    public Bitmap save(FxImageEffect cropImageEffect) {
        return null;
    }

    @Override
    public boolean saveAnimation(FxImageEffect cropImageEffect, File newOutFolder) {
        Log.d(TAG, "saveAnimation");
        boolean isGenerateSuccess = true;
        // STATE_SAVE makes touchUp record nothing while frames are written.
        mState = STATE_SAVE;

        // identify whether animation content is changed.
        boolean isEditCrop = getFxImageView().getImageBounds().width() - cropImageEffect.mCropRect.width() > 1.0f
                || getFxImageView().getImageBounds().height() - cropImageEffect.mCropRect.height() > 1.0f;

        // A crop counts as applied when the view's image bounds exceed the crop rectangle by more
        // than 1 px on either axis (1000 against 998.5 counts, 1000 against 999.5 does not). With
        // unchanged strokes, no crop and existing frames, the temporary folder is moved into place
        // instead of regenerated.
        if (!mNeedReGenerateFrame && !isEditCrop && mTmpOutputFolder.list().length != 0) {
            if (!newOutFolder.getPath().equalsIgnoreCase(mTmpOutputFolder.getPath())) {
                Log.d(TAG, "start moving animation to " + newOutFolder.getPath());
                mTmpOutputFolder.renameTo(newOutFolder);
            }
        } else {
            Log.d(TAG, "start saving animation...");
            Log.d(TAG, "outputFolder: " + newOutFolder.getPath());

            // Clears earlier files first so no old numbered frame outlives the new sequence.
            FxUtility.deleteFolder(newOutFolder);
            // Even with no strokes, saving writes a single tinted frame.
            generateAllFrame(newOutFolder, cropImageEffect, true);
        }

        // Decrease the size of output image if it's bigger than 640
        if (mOriginalBitmap.getWidth() > 640
                || mOriginalBitmap.getHeight() > 640) {

            // Runs on both paths, once the frames are in newOutFolder.
            resizeImageSizeTo640(newOutFolder);
        }

        mState = STATE_DEFAULT;
        return isGenerateSuccess;
    }

    @Override
    public boolean handleTouchEvent(MotionEvent event) {
        // Returning true consumes the event without drawing until the first draw has sized the
        // canvas and the view has a display matrix.
        if (mCanvasScreen == null || getFxImageView().getDisplayMatrix() == null) {
            return true;
        }

        if (!getFxImageView().isEditing() || getFxImageView().isProcessing() || getFxImageView().isPreview())
            return true;

        if (mState == STATE_PLAY_ALL) {
            // During playback a touch only stops it, when the finger lifts.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                stopAnimation();
            }
        } else {
            // Created lazily on the first drawing touch.
            if (mMultipleTouchModule == null)
                mMultipleTouchModule = new MultipleTouchModule(getFxImageView(), mTouchEventCallback);
            return mMultipleTouchModule.handleMultipleTouch(event, mCanvasScreen);
        }

        return true;
    }

    /**
     * EraserPainter uses the eraser scale; all other painters use the stroke scale.
     */
    private void updateStrokeWidth(Painter painter, float strokeWidth) {
        if (painter instanceof EraserPainter) {
            painter.setStrokeWidth(mEraserScale * strokeWidth);
        } else {
            painter.setStrokeWidth(mStrokeScale * strokeWidth);
        }
    }

    private static float dist(float xa, float ya, float xb, float yb) {
        return (float) Math.sqrt(Math.pow(xa - xb, 2) + Math.pow(ya - yb, 2));
    }

    @Override
    public void handleOnDraw(Canvas canvas) {
        // The first draw records the canvas size, which serves as the layer bounds and the touch
        // area.
        if (mCanvasScreen == null) {
            mCanvasScreen = new RectF(0, 0, canvas.getWidth(),
                    canvas.getHeight());
        }

        if (getFxImageView().getDisplayMatrix() == null) {
            return;
        }

        if (STATE_PLAY_ALL == mState && mAnimationFrames != null) {
            // The modulo wraps the index so playback loops. Each frame is decoded from disk on
            // every draw and recycled right after.
            File fileNeedToBeShow = mAnimationFrames[mTempFrameIndex % mAnimationFrames.length];
            if (fileNeedToBeShow != null && fileNeedToBeShow.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(fileNeedToBeShow.getPath());
                canvas.drawBitmap(bitmap, getFxImageView().getDisplayMatrix(), mBitmapPaint);
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            mTempFrameIndex++;
        } else { // not playback mode
            // Tint over the image area drawn outside the layer, so it remains visible where the
            // mask later clears the layer.
            canvas.save();
            canvas.concat(getFxImageView().getDisplayMatrix());
            canvas.clipRect(0, 0, mDisplayBitmap.getWidth(), mDisplayBitmap.getHeight());
            canvas.drawColor(Color.argb(mDarkness, 0, 0, 0));
            canvas.restore();

            // Offscreen layer, so the DST_OUT mask removes only what is composed inside it: image,
            // tint and lights.
            int sc = canvas.saveLayer(mCanvasScreen.left, mCanvasScreen.top,
                    mCanvasScreen.right, mCanvasScreen.bottom, null,
                    Canvas.ALL_SAVE_FLAG);

            canvas.drawBitmap(mOriginalBitmap, getFxImageView().getDisplayMatrix(), mBitmapPaint);

            canvas.save();
            canvas.concat(getFxImageView().getDisplayMatrix());
            canvas.clipRect(0, 0, mDisplayBitmap.getWidth(), mDisplayBitmap.getHeight());
            canvas.drawColor(Color.argb(mDarkness, 0, 0, 0));
            canvas.restore();
            mXfermodePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

            // Lights are screen-blended over the tinted image, then the mask cuts the erased areas
            // out of the layer.
            canvas.drawBitmap(mDisplayBitmap, getFxImageView().getDisplayMatrix(), mScreenPaint);
            canvas.drawBitmap(mEraseMaskBitmap, getFxImageView().getDisplayMatrix(), mXfermodePaint);
            mXfermodePaint.setXfermode(null);

            canvas.restoreToCount(sc);

        }

    }

    /**
     * Decodes each drawable of an array resource into a mutable bitmap, in array order; entries
     * that are not resource references fall back to sparkler_1_gray. Returns null if the array
     * cannot be obtained.
     */
    private List<Bitmap> loadBitmaps(int arrayResId) {
        TypedArray arrayReferences = getContext().getResources().obtainTypedArray(arrayResId);
        List<Bitmap> bitmaps;
        if (arrayReferences == null) {
            bitmaps = null;
        } else {
            bitmaps = new ArrayList<Bitmap>();
            for (int i = 0; i < arrayReferences.length(); i++) {
                Bitmap bitmap;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true;
                bitmap = BitmapFactory.decodeResource(getContext().getResources(),
                        arrayReferences.getResourceId(i, R.drawable.sparkler_1_gray), options);
                bitmaps.add(bitmap);
            }
            arrayReferences.recycle();
        }
        return bitmaps;
    }

    /**
     * Draws the whole erase path so far each time, so the mask line grows with every move.
     */
    private void drawEraseBitmap() {
        mEraseMaskBitmapCanvas.drawPath(mErasePath, mEraserPaint);
    }

    /**
     * Does nothing without recorded strokes; otherwise generates or reuses frames off the UI
     * thread and starts playback once they are ready.
     */
    @Override
    public void playAnimation() {
        if (mSavePainters.size() != 0) {
            mState = STATE_PLAY_ALL;
            AsyncAnimationTask task = new AsyncAnimationTask();
            task.execute();
        }
    }

    private void startAnimation() {
        mTempFrameIndex = 0;
        // Sorted by the number in each file name, so temp_10 follows temp_9 instead of temp_1.
        mAnimationFrames = mTmpOutputFolder.listFiles();
        if (mAnimationFrames != null) {
            Arrays.sort(mAnimationFrames, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Integer.compare(frameNumber(a), frameNumber(b));
                }
            });
        }

        getFxImageView().setShowBitmap(false);
        runNextFrame();
    }

    /**
     * Parses the digits between the first underscore and the last dot: "temp_12.jpg" gives 12.
     * Names of any other shape throw in substring or parseInt and get Integer.MAX_VALUE, sorting
     * after every frame.
     */
    private static int frameNumber(File file) {
        String name = file.getName();
        try {
            return Integer.parseInt(name.substring(name.indexOf('_') + 1, name.lastIndexOf('.')));
        } catch (RuntimeException e) {
            return Integer.MAX_VALUE;
        }
    }

    private void runNextFrame() {
        if (FxConstants.DEBUG) {
            Log.d(TAG, "runNextFrame: " + mTempFrameIndex + " / " + mAnimationFrames.length);
        }
        if (mTempFrameIndex == mAnimationFrames.length - 1) {
        }
        refreshView();
        // Each frame requests a redraw and schedules the next one in 30 ms, about 33 frames per
        // second.
        mAnimationHandler.sendEmptyMessageDelayed(MSG_NEXT_FRAME, 30L);
    }

    @Override
    public void stopAnimation() {
        // Acts only during playback: cancels pending frames, shows the view's bitmap again, then
        // sends message 135 to the callback handler.
        if (mState == STATE_PLAY_ALL) {
            mAnimationHandler.removeMessages(MSG_NEXT_FRAME);
            getFxImageView().setShowBitmap(true);
            mState = STATE_DEFAULT;
            refreshView();
            if (getCallback() != null)
                Message.obtain(getCallback(), 135).sendToTarget();
        }
    }

    @Override
    public boolean hasAnyAnimation() {
        // True when the recorded strokes have a nonzero total length.
        return countAllPainterLength() > 0;
    }

    private class AsyncAnimationTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before generation; stale frames are deleted here so that
            // doInBackground cannot reuse them.
            startProcessing();
            if (mNeedReGenerateFrame) {
                FxUtility.deleteFolder(mTmpOutputFolder);
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            endProcessing();
            // Starts playback only when frames were produced.
            if (aBoolean) {
                startAnimation();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // reuse the frames already generated when nothing has changed
            if (!mNeedReGenerateFrame && mTmpOutputFolder.exists() && mTmpOutputFolder.listFiles().length != 0) {
                return true;
            } else {
                // Playback frames are generated without a crop.
                return generateAllFrame(mTmpOutputFolder, null);
            }
        }

    }

    private boolean generateAllFrame(File tempFolder, FxImageEffect imageEffect) {
        return generateAllFrame(tempFolder, imageEffect, false);

    }

    /**
     * Replays every recorded stroke into numbered JPEG frames in tempFolder. With no stroke
     * length, only saving writes a frame (one tinted still), otherwise it returns false. Strokes
     * accumulate on one shared bitmap, so each frame shows all earlier strokes plus the current
     * stroke up to its point.
     */
    public boolean generateAllFrame(File tempFolder, FxImageEffect cropImageEffect, boolean isSaving) {
        if (!hasAnyAnimation()) {
            // if has no animation
            if (isSaving) {
                return generateOneFrame(tempFolder, cropImageEffect);
            }
            return false;
        } else {

            int frameIndex = 1;
            float PreviewW = getFxImageView().getImageBounds().width();
            float PreviewH = getFxImageView().getImageBounds().height();

            Bitmap tempBitmap = Bitmap.createBitmap(mOutW, mOutH, Bitmap.Config.ARGB_8888);
            tempBitmap.eraseColor(Color.TRANSPARENT);
            float allPainterLength = countAllPainterLength();
            // Step length aimed at about 50 frames in all: strokes of 300 and 200 give 500 / 50 =
            // 10, so the first stroke closes a frame as its points reach lengths 10, 20 and so on
            // up to 300.
            float averageFrameLength = allPainterLength / 50.0f;
            for (SavePainter savePainter : mSavePainters) {
                // One stroke has one painter
                Painter painter = createPainter(savePainter.mPainterIndex, savePainter.mPainterUserColor,
                        savePainter.mPainterColorIndex, savePainter.mPaintStrokeSize);
                // The step count restarts for every stroke.
                int currentFrame = 1;
                for (SavePoint savePoint : savePainter.mSavePoints) {
                    // loop all points of the stroke for adding animation
                    painter.addPoint(savePoint.mX, savePoint.mY, savePoint.mSize, savePoint.mParams);
                    painter.draw(tempBitmap);
                    // A point closes a frame when it passes the next step or reaches the stroke's
                    // recorded total; a point that jumps past several steps closes one frame, and
                    // the following points close the rest.
                    if (savePoint.mLength >= averageFrameLength * currentFrame
                            || savePoint.mLength >= savePainter.mTotalLength) {
                        Bitmap scaledBitmap = Bitmap.createBitmap(mOutW, mOutH, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(scaledBitmap);
                        // Same composition as the on-screen preview: the tinted original beneath,
                        // then a layer holding the original, the tint, the screen-blended lights
                        // and the DST_OUT erase mask.
                        canvas.drawBitmap(mOriginalBitmap, 0f, 0f, mBitmapPaint);

                        canvas.save();
                        canvas.clipRect(0, 0, mOutW, mOutH);
                        canvas.drawColor(Color.argb(mDarkness, 0, 0, 0));

                        Paint paint = new Paint();
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                        int sc = canvas.saveLayer(0, 0, mOutW, mOutH, null,
                                Canvas.ALL_SAVE_FLAG);
                        canvas.drawBitmap(mOriginalBitmap, 0f, 0f, mBitmapPaint);
                        canvas.clipRect(0, 0, mOutW, mOutH);
                        canvas.drawColor(Color.argb(mDarkness, 0, 0, 0));
                        canvas.drawBitmap(tempBitmap, new Matrix(), mScreenPaint);
                        canvas.drawBitmap(mEraseMaskBitmap, new Matrix(), paint);

                        paint.setXfermode(null);
                        canvas.restoreToCount(sc);
                        canvas.restore();

                        if (cropImageEffect != null) {
                            // Maps the crop from preview bounds to output pixels and cuts the
                            // frame to it.
                            RectF finalCropRect = FxUtility.inverseCrop(cropImageEffect.mCropRect, scaledBitmap,
                                    PreviewW, PreviewH);
                            scaledBitmap = Bitmap.createBitmap(scaledBitmap, (int) finalCropRect.left, (int) finalCropRect
                                    .top, (int) finalCropRect.width(), (int) finalCropRect.height());
                        }

                        // Numbering starts at 1 and runs on across strokes, matching what
                        // frameNumber parses.
                        File tempFile = new File(tempFolder, "temp_" + frameIndex + ".jpg");
                        FxUtility.saveBitmap2File(scaledBitmap, tempFile, true);

                        currentFrame++;
                        frameIndex++;
                    }
                }
                painter.destroy();
            }
            if (tempBitmap != null) {
                tempBitmap.recycle();
            }
            // The frames now match the recorded strokes, tint and mask, so playback and saving can
            // reuse them.
            mNeedReGenerateFrame = false;
            return true;
        }
    }

    private float countAllPainterLength() {
        float allPainterLength = 0;
        for (SavePainter savePainter : mSavePainters) {
            allPainterLength += savePainter.mTotalLength;
        }
        return allPainterLength;
    }

    /**
     * Writes the tinted original, cropped when a crop is given, as temp_1.jpg without light or
     * erase layers, and marks the frames as current.
     */
    public boolean generateOneFrame(File tempFolder, FxImageEffect cropImageEffect) {
        float PreviewW = getFxImageView().getImageBounds().width();
        float PreviewH = getFxImageView().getImageBounds().height();

        Bitmap scaledBitmap = Bitmap.createBitmap(mOutW, mOutH, Bitmap.Config.ARGB_8888);
        // draw original bitmap
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.drawBitmap(mOriginalBitmap, 0, 0, mBitmapPaint);
        canvas.save();
        canvas.clipRect(0, 0, mOutW, mOutH);
        canvas.drawColor(Color.argb(mDarkness, 0, 0, 0));
        canvas.restore();
        if (cropImageEffect != null) {
            RectF finalCropRect = FxUtility.inverseCrop(cropImageEffect.mCropRect, scaledBitmap, PreviewW, PreviewH);
            scaledBitmap = Bitmap.createBitmap(scaledBitmap,
                    (int) finalCropRect.left,
                    (int) finalCropRect.top,
                    (int) finalCropRect.width(),
                    (int) finalCropRect.height());
        }
        File newSrcFile = new File(tempFolder, "temp_1.jpg");
        FxUtility.saveBitmap2File(scaledBitmap, newSrcFile, true);

        mNeedReGenerateFrame = false;
        return true;
    }
}
