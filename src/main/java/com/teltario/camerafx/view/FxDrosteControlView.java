/*
 * Shows a photo scaled into a square, centred horizontally on the view, with a rectangle or circle
 * selection on top. The user can drag the selection or resize it with a size seekbar, and a second
 * seekbar sets a zoom value. The selection is kept in screen coordinates and mapped back through
 * the show and resize matrices when its area in the original photo is asked for. Setup is lazy.
 * prepare runs from initialize, onSizeChanged and every onDraw, but does nothing until the view
 * has a size, a background bitmap and a size seekbar. Each edit that should rerender removes any
 * pending message 112 on the callback handler before posting a new one, so bursts collapse into
 * one request.
 */
package com.teltario.camerafx.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.utils.FxUtility;

public class FxDrosteControlView extends FxImageView {
    private final String TAG = "FxDrosteControlView";
    /**
     * Square copy of the background owned by this view. It is recycled by initialize and
     * destroyView, and prepare rebuilds it when it is null or recycled.
     */
    private Bitmap mResizedBitmap;
    private Context mContext;

    /**
     * Bounds of the resized bitmap in its own pixels, starting at 0,0.
     */
    private RectF mResizedImageBounds;
    /**
     * The same bounds after the show matrix's horizontal shift. Moves and resizes of the selection
     * must stay inside this rectangle.
     */
    private RectF mResizedImageScreenBounds;
    /**
     * Selection in screen coordinates. It stays null until initSelection builds it from
     * mResizedImageScreenBounds.
     */
    private RectF mSelectionInnerBounds = null;
    /**
     * Maps background pixels to the square resized bitmap. The reverse matrix below undoes it for
     * getInnerSelectionArea.
     */
    private Matrix mResizeMatrix;
    private Matrix mReverseResizeMatrix;
    private Matrix mShowMatrix;
    private Matrix mReverseShowMatrix;
    private boolean mCanHandleEvent = true;
    private FxSeekBar mSizeSeekbar;
    private FxSeekBar mZoomSeekbar;

    /**
     * Last progress of the zoom seekbar. It starts as the droste value passed to initialize.
     */
    private int mDrosteZoom = 0;
    /**
     * Side of the square resized bitmap: the smaller of the view width and height at the time it
     * was built.
     */
    private int mBitmapSize;

    private boolean mMoving = false;
    /**
     * Last touch position during a drag, or -1 when no drag is active.
     */
    private float mTouchX = -1;
    private float mTouchY = -1;

    /**
     * Size seekbar messages. MSG_DROSTE_SIZE_CHANGED resizes the selection and only redraws, while
     * MSG_SET_PROGRESS resizes it and also asks for a rerender.
     */
    private Handler mSizeChangedHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == FxConstants.MSG_DROSTE_SIZE_CHANGED) {
                changeSize(false);
            } else if (msg.what == FxConstants.MSG_SET_PROGRESS) {
                changeSize(true);
            }
        };
    };

    /**
     * Zoom seekbar messages. Only MSG_SET_PROGRESS is handled: it stores the new progress and
     * requests a rerender.
     */
    private Handler mZoomChangedHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == FxConstants.MSG_SET_PROGRESS) {
                mDrosteZoom = mZoomSeekbar.getProgress();
                if (getCallback() != null) {
                    // Removing the pending 112 first means a quick series of changes yields one
                    // request instead of a queue.
                    getCallback().removeMessages(112);
                    Message.obtain(getCallback(), 112).sendToTarget();
                }
            }
        };
    };

    public FxDrosteControlView(Context context) {
        super(context);
        mContext = context;
    }

    public FxDrosteControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public FxDrosteControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * Both seekbars are used right away, so they must not be null. Recycling the old resized
     * bitmap makes prepare rebuild it for the new photo.
     */
    public void initialize(Bitmap backgroundbitmap, int selectionShape, int droste,
            FxSeekBar slider, FxSeekBar zoomBar) {
        RectF image = new RectF(0, 0, backgroundbitmap.getWidth(), backgroundbitmap.getHeight());
        super.initialize(backgroundbitmap, image, image, 0);

        if (mResizedBitmap != null) {
            mResizedBitmap.recycle();
            mResizedBitmap = null;
        }

        mDrosteZoom = droste;
        mSizeSeekbar = slider;
        mZoomSeekbar = zoomBar;

        mSizeSeekbar.setCallback(mSizeChangedHandler);
        mZoomSeekbar.setCallback(mZoomChangedHandler);
        // Returns at once if the view has not been laid out yet. onSizeChanged or onDraw then
        // finishes the setup.
        prepare(getWidth(), getHeight());
    }

    /**
     * clear() drops the show matrices so prepare builds them again for this bitmap. For a
     * 1080x1920 view and a 4000x3000 photo: mBitmapSize is 1080, scalex is 0.27 and scaley is
     * 0.36, so the photo becomes a 1080x1080 square.
     */
    private void initResizedImage(int backgroundw, int backgroundh) {
        clear();
        mBitmapSize = Math.min(backgroundw, backgroundh);

        mResizeMatrix = new Matrix();
        mResizeMatrix.reset();
        float scalex = ((float)mBitmapSize) / getBackgroundBitmap().getWidth();
        float scaley = ((float)mBitmapSize) / getBackgroundBitmap().getHeight();
        mResizeMatrix.setScale(scalex, scaley);
        mResizedBitmap = Bitmap.createBitmap(getBackgroundBitmap(), 0, 0,
                getBackgroundBitmap().getWidth(), getBackgroundBitmap().getHeight(),
                mResizeMatrix, true);

        mReverseResizeMatrix = new Matrix();
        mReverseResizeMatrix.reset();
        // Inverse scales: with the numbers above, about 3.704 and 2.778.
        mReverseResizeMatrix.setScale(1 / scalex, 1 / scaley);

        if (mResizedBitmap != null) {
            mResizedImageBounds = new RectF(0, 0, mResizedBitmap.getWidth(),
                    mResizedBitmap.getHeight());
            // A separate copy, because prepare shifts this one in place with the show matrix.
            mResizedImageScreenBounds = new RectF(mResizedImageBounds);
        }
    }

    /**
     * Also enables or disables both seekbars, so a disabled view cannot be edited through them
     * either.
     */
    public void enableHandleEvent(boolean enable) {
        mCanHandleEvent = enable;
        if (mSizeSeekbar != null) {
            mSizeSeekbar.setEnabled(enable);
        }
        if (mZoomSeekbar != null) {
            mZoomSeekbar.setEnabled(enable);
        }
    }

    /**
     * With the matrices null, the next prepare creates a new show matrix and its inverse.
     */
    public void clear() {
        mShowMatrix = null;
        mReverseShowMatrix = null;
    }

    /**
     * After recycling, onDraw skips drawing the image, and its call to prepare rebuilds the bitmap
     * while a background and a size are present.
     */
    public void destroyView() {
        if (mResizedBitmap != null) {
            mResizedBitmap.recycle();
            mResizedBitmap = null;
        }
    }

    @Override
    public void clearSelectionRect() {
        mSelectionInnerBounds = null;
    }

    @Override
    public RectF getInnerSelectionArea() {
        // Selection is in screen coordinates. It is undone through the show matrix, then the
        // resize matrix, to give original bitmap pixels. mSelectionInnerBounds must already be set
        // by prepare, or this copy fails.
        RectF selectiontemp = new RectF(mSelectionInnerBounds);
        if (mReverseShowMatrix != null) {
            mReverseShowMatrix.mapRect(selectiontemp);
        }

        RectF selectionbitmap = new RectF(selectiontemp);
        // With the 4000x3000 example, a 360x360 screen selection becomes about 1333x1000 photo
        // pixels.
        if (mReverseResizeMatrix != null) {
            mReverseResizeMatrix.mapRect(selectionbitmap);
        }

        return selectionbitmap;
    }

    public int getDrosteZoomSize() {
        return mDrosteZoom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are still consumed (true) while ignored, so they do not pass to views underneath.
        if (isProcessing() || !mCanHandleEvent) {
            return true;
        }

        float touchx = event.getX();
        float touchy = event.getY();

        int action = event.getActionMasked();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            mTouchX = touchx;
            mTouchY = touchy;
            mMoving = true;
            break;
        case MotionEvent.ACTION_MOVE: {
            if (mMoving) {
                // Deltas are taken from the previous event, not from ACTION_DOWN. A move that
                // moveInnerSelection rejects is therefore dropped rather than carried into the
                // next event.
                float diffx = touchx - mTouchX;
                float diffy = touchy - mTouchY;
                mTouchX = touchx;
                mTouchY = touchy;
                moveInnerSelection(diffx, diffy);
            }
            break;
        }
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            mTouchX = -1;
            mTouchY = -1;
            // A drag asks for a rerender only once, when it ends, not on each move.
            if (mMoving && getCallback() != null) {
                getCallback().removeMessages(112);
                Message.obtain(getCallback(), 112).sendToTarget();
            }
            mMoving = false;
            break;
        default:
            break;
        }

        invalidate();

        return true;
    }

    private void changeSize(boolean saveedit) {
        int newsize = mSizeSeekbar.getProgress();
        // Progress is a half-side, so 0 is raised to 1 to keep a 2x2 selection instead of an empty
        // one.
        if (newsize == 0) {
            newsize = 1;
        }

        scaleInnerSelection(newsize);
        invalidate();

        // Only the final size change (MSG_SET_PROGRESS) asks the callback to rerender. Live
        // changes (MSG_DROSTE_SIZE_CHANGED) only redraw.
        if (saveedit && getCallback() != null) {
            getCallback().removeMessages(112);
            Message.obtain(getCallback(), 112).sendToTarget();
        }
    }

    /**
     * Shifts the selection by the delta while keeping its size. The move applies only if the whole
     * new rectangle lies inside the image; otherwise the selection stays where it was, without
     * clamping to the edge.
     */
    private void moveInnerSelection(float mdx, float mdy) {
        float newleft = mSelectionInnerBounds.centerX() + mdx
                - mSelectionInnerBounds.width() / 2;
        float newtop = mSelectionInnerBounds.centerY() + mdy
                                - mSelectionInnerBounds.height() / 2;
        float newright = newleft + mSelectionInnerBounds.width();
        float newbottom = newtop + mSelectionInnerBounds.height();

        RectF newrect = new RectF(newleft, newtop, newright, newbottom);

        if (getSelectionShape() == FxConstants.SHAPE_RECTANGLE) {
            if (mResizedImageScreenBounds.contains(newrect)) {
                mSelectionInnerBounds.set(newrect);
                checkBounds();
            }
        } else {
            // Non-rectangle shapes also need FxUtility.isOvalsIntersection to return false before
            // the move is accepted.
            if (!FxUtility.isOvalsIntersection(newrect, mResizedImageScreenBounds)
                    && mResizedImageScreenBounds.contains(newrect)) {
                mSelectionInnerBounds.set(newrect);
                checkBounds();
            }
        }
    }
    /**
     * Rebuilds the selection as a square of side 2*newsize around the current centre. For example,
     * centre (540,540) and newsize 200 give (340,340,740,740). The seekbar gets
     * stopIncreaseSize(true) when that square would not fit and false when it was applied.
     */
    private void scaleInnerSelection(int newsize) {
        float centerx = mSelectionInnerBounds.centerX();
        float centery = mSelectionInnerBounds.centerY();

        RectF newrect = new RectF(centerx - newsize, centery - newsize,
                centerx + newsize, centery + newsize);

        if (getSelectionShape() == FxConstants.SHAPE_RECTANGLE) {
            if (mResizedImageScreenBounds.contains(newrect)) {
                mSelectionInnerBounds.set(newrect);
                mSizeSeekbar.stopIncreaseSize(false);
            } else {
                mSizeSeekbar.stopIncreaseSize(true);
            }
        } else {
            if (!FxUtility.isOvalsIntersection(newrect, mResizedImageScreenBounds)
                    && mResizedImageScreenBounds.contains(newrect)) {
                mSelectionInnerBounds.set(newrect);
                mSizeSeekbar.stopIncreaseSize(false);
            } else {
                mSizeSeekbar.stopIncreaseSize(true);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        prepare(w, h);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Runs on every draw. Once built, the null checks inside prepare make it do little beyond
        // initSelection's null test.
        prepare(canvas.getWidth(), canvas.getHeight());

        if (mResizedBitmap != null && !mResizedBitmap.isRecycled()) {
            canvas.drawBitmap(mResizedBitmap, mShowMatrix, null);

            drawInner(canvas);
        }
    }

    /**
     * Sets up the resized image, its matrices and the first selection for a width x height area,
     * as soon as the view has both its photo and its size, so that the selection is there even
     * while the controller is laid out unseen.
     */
    private void prepare(int width, int height) {
        // Each of these is needed below: a size for the square, the photo to scale, and the
        // seekbar that initSelection configures.
        if (width <= 0 || height <= 0 || getBackgroundBitmap() == null || mSizeSeekbar == null) {
            return;
        }
        if (mResizedBitmap == null || mResizedBitmap.isRecycled()) {
            initResizedImage(width, height);
        }

        if (mResizedBitmap != null && !mResizedBitmap.isRecycled()) {
            if (mShowMatrix == null) {
                mShowMatrix = new Matrix();
                mShowMatrix.reset();

                // center the square image horizontally on the canvas
                int movex = (width - mBitmapSize) / 2;
                mShowMatrix.postTranslate(movex, 0);
                mShowMatrix.mapRect(mResizedImageScreenBounds);

                mReverseShowMatrix = new Matrix();
                mReverseShowMatrix.reset();
                // The show matrix is a pure translation, so it can always be inverted.
                mShowMatrix.invert(mReverseShowMatrix);
            }
            initSelection();
        }
    }

    /**
     * Builds the selection only while none exists. For a 1080 square at shift 0 it is 360x360,
     * centred on (540,540).
     */
    private void initSelection() {
        if (mSelectionInnerBounds == null) {
            // initial selection: a third of the image, centered
            final float resizew = 3.0f;
            final float resizeh = 3.0f;
            float resizedwidth = mResizedImageScreenBounds.width();
            float resizedheight = mResizedImageScreenBounds.height();

            float centerx = mResizedImageScreenBounds.centerX();
            float centery = mResizedImageScreenBounds.centerY();
            mSelectionInnerBounds = new RectF(centerx - resizedwidth / resizew / 2, centery
                    - resizedheight / resizeh / 2, centerx + resizedwidth / resizew / 2, centery
                    + resizedheight / resizeh / 2);

            // Pointer radius is half the smaller side of the size seekbar. The zoom seekbar gets
            // the same radius only while it is shown.
            int controlh = Math.min(mSizeSeekbar.getWidth(),
                    mSizeSeekbar.getHeight());

            if (!mZoomSeekbar.isShown()) {
                mSizeSeekbar.setPointerRadiusSize(controlh / 2);
            } else {
                mSizeSeekbar.setPointerRadiusSize(controlh / 2);
                mZoomSeekbar.setPointerRadiusSize(controlh / 2);
            }

            // Passes half the selection height (180 in the example, matching the half-side that
            // changeSize reads back as progress), half the image height (540) and one fifth of the
            // selection height (72).
            mSizeSeekbar.setProgressTypeAndColor(6,
                    FxConstants.APPCOLOR,
                    (int) mSelectionInnerBounds.height() / 2,
                    (int) mResizedImageScreenBounds.height() / 2,
                    (int) mSelectionInnerBounds.height() / 5);
            mZoomSeekbar.setProgressTypeAndColor(7,
                    FxConstants.APPCOLOR, 0, 100, 0);

            // The first selection also requests a render.
            if (getCallback() != null) {
                getCallback().removeMessages(112);
                Message.obtain(getCallback(), 112).sendToTarget();
            }
        }
    }

    /**
     * A rectangle selection is a translucent fill. A circle selection is a filled oval, plus
     * shading of the image corners that lie outside the oval inscribed in the image.
     */
    private void drawInner(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(FxConstants.APPCOLORALPHA);

        if (getSelectionShape() == FxConstants.SHAPE_RECTANGLE) {
            canvas.drawRect(mSelectionInnerBounds, paint);
        } else if (getSelectionShape() == FxConstants.SHAPE_CIRCLE) {
            canvas.drawOval(mSelectionInnerBounds, paint);

            // An offscreen layer is needed so that the CLEAR below erases only the shadow just
            // drawn, not the photo or the selection oval already on the canvas. restoreToCount
            // then composites the layer back.
            int sc = canvas.saveLayer(mResizedImageScreenBounds.left,
                    mResizedImageScreenBounds.top,
                    mResizedImageScreenBounds.right,
                    mResizedImageScreenBounds.bottom,
                    null, Canvas.MATRIX_SAVE_FLAG |
                    Canvas.CLIP_SAVE_FLAG |
                    Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                    Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                    Canvas.CLIP_TO_LAYER_SAVE_FLAG);

            // shade everything outside the oval image area
            paint.setColor(FxConstants.SHADOWCOLOR);
            canvas.drawRect(mResizedImageScreenBounds, paint);

            Paint rectpaint = new Paint();
            rectpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawOval(mResizedImageScreenBounds, rectpaint);
            rectpaint.setXfermode(null);

            canvas.restoreToCount(sc);
        }
    }

    public void changeSelectionShape(int newshape) {
        checkBounds();
    }

    /**
     * Passes true to the seekbar when any selection edge lies within 1 pixel of the matching image
     * edge. For example, a left edge 1.5 pixels from the image's left edge is not enough, but 0.8
     * is. The else-if chain stops at the first edge that matches.
     */
    private void checkBounds() {
        boolean disablestop = false;

        if (Math.abs(mSelectionInnerBounds.left - mResizedImageScreenBounds.left) <= 1) {
            disablestop = true;
        } else if (Math.abs(mSelectionInnerBounds.top - mResizedImageScreenBounds.top) <= 1) {
            disablestop = true;
        } else if (Math.abs(mSelectionInnerBounds.right - mResizedImageScreenBounds.right) <= 1) {
            disablestop = true;
        } else if (Math.abs(mSelectionInnerBounds.bottom - mResizedImageScreenBounds.bottom) <= 1) {
            disablestop = true;
        }

        mSizeSeekbar.stopIncreaseSize(disablestop);
    }

    /** Sets the selection's half-size; false when it would not fit the image. */
    public boolean sizeChanged(int size) {
        // size is a half-side, so it may be at most half the square: 540 for a 1080 square. Before
        // prepare has run, mBitmapSize is 0 and only the lower limit applies. scaleInnerSelection
        // needs the selection to exist already.
        if (size <= 0 || (mBitmapSize > 0 && size > mBitmapSize / 2)) {
            return false;
        }
        scaleInnerSelection(size);
        invalidate();
        if (getCallback() != null) {
            getCallback().removeMessages(112);
            Message.obtain(getCallback(), 112).sendToTarget();
        }
        return true;
    }

    /** Takes the selection's size from the size seekbar and asks for a rerender. */
    public void sizeChanged() {
        if (mSizeSeekbar != null) {
            changeSize(true);
        }
    }

    /** During the tutorial only simulated events (handleTouchEvent) move the selection. */
    public void startTutorial() {
        // Turns off live touches only. handleTouchEvent can still feed events through.
        mCanHandleEvent = false;
    }

    public void stopTutorial() {
        mCanHandleEvent = true;
    }

    /**
     * Forces handling on for this one event, then restores the previous flag. isProcessing can
     * still block the event.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        boolean canHandle = mCanHandleEvent;
        mCanHandleEvent = true;
        boolean handled = onTouchEvent(event);
        mCanHandleEvent = canHandle;
        return handled;
    }

    public RectF getResizedImageScreen() {
        // Returns the live rectangle, not a copy, so a caller's changes alter the bounds this view
        // checks against.
        return mResizedImageScreenBounds;
    }
}
