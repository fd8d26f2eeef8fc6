/*
 * Draws a bitmap scaled into its photo bounds and then through a display matrix that turns it by
 * mRotation and fits the turned bounds, centred, into the view. updateMatrix rebuilds that matrix,
 * its inverse and the on-screen image bounds whenever size, rotation or bounds change, keeping any
 * matrix a caller set through setDisplayMatrix. Crop and selection rectangles are held in image
 * coordinates and mapped through the display matrix when drawn. The edit mode is a plain integer
 * that the is-methods compare with FxConstants modes.
 */
package com.teltario.camerafx.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.camerafx.FxConstants;

/**
 * Shows one image fitted into the view, turned by a rotation, with a crop rectangle and a
 * selection area in image coordinates, and keeps the editing mode the effect editors switch.
 */
public class CropView extends View {
    private Bitmap mImage;
    /**
     * Photo bounds in image coordinates; the bitmap is fitted into them when it is drawn.
     */
    private final RectF mImageBounds = new RectF();
    private final RectF mCrop = new RectF();
    private final RectF mScreenBounds = new RectF();
    /**
     * mImageBounds mapped into view pixels; refreshed by every updateMatrix and setDisplayMatrix
     * call.
     */
    private final RectF mScreenImageBounds = new RectF();
    private final Matrix mDisplayMatrix = new Matrix();
    private final Matrix mDisplayMatrixInverse = new Matrix();
    /**
     * The fitted matrix for the current size and rotation, kept even while a caller's matrix is
     * shown, so resetDisplayMatrix can return to it.
     */
    private final Matrix mInitialDisplayMatrix = new Matrix();
    /**
     * True after setDisplayMatrix; updateMatrix then leaves mDisplayMatrix alone and refreshes
     * only its inverse and the screen bounds.
     */
    private boolean mUserMatrix;
    private float mRotation;
    private int mEditMode = FxConstants.MODE_NONE;
    private boolean mProcessing;
    private Handler mCallback;
    private int mSelectionShape = FxConstants.SHAPE_RECTANGLE;
    private final RectF mInnerSelection = new RectF();
    /**
     * Both selection areas are in image coordinates; an empty area is not drawn.
     */
    private final RectF mOutterSelection = new RectF();
    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mShadowPaint = new Paint();
    /**
     * Zero in either value means free aspect in resetCropSize.
     */
    private float mAspectX, mAspectY;
    private boolean mImageShown = true;

    public CropView(Context context) {
        this(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Translucent black (alpha 0x88) for the area outside the crop.
        mShadowPaint.setColor(0x88000000);
    }

    /**
     * Shows image; the crop and photo bounds are in image coordinates. Null bounds keep the
     * current ones (a new picture of the same photo).
     */
    public void initialize(Bitmap image, RectF newCropBounds, RectF newPhotoBounds, int rotation) {
        mImage = image;
        if (newPhotoBounds != null) {
            mImageBounds.set(newPhotoBounds);
        }
        if (newCropBounds != null) {
            mCrop.set(newCropBounds);
        }
        mRotation = rotation;
        // A new image drops any matrix a caller set.
        mUserMatrix = false;
        updateMatrix();
        invalidate();
    }

    private void updateMatrix() {
        // Before layout the width and height are 0, so fitting fails and the matrix falls back to
        // identity until onSizeChanged runs again with a real size.
        mScreenBounds.set(0, 0, getWidth(), getHeight());
        // The rotation is truncated to whole degrees here, so 45.7 becomes 45.
        if (!CropDrawingUtils.setImageToScreenMatrix(mInitialDisplayMatrix, mImageBounds, mScreenBounds, (int) mRotation)) {
            mInitialDisplayMatrix.reset();
        }
        if (!mUserMatrix) {
            mDisplayMatrix.set(mInitialDisplayMatrix);
        }
        // invert returns false for a singular matrix and then leaves the inverse as it was.
        mDisplayMatrix.invert(mDisplayMatrixInverse);
        mDisplayMatrix.mapRect(mScreenImageBounds, mImageBounds);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A recycled bitmap is skipped because drawing one throws.
        if (mImageShown && mImage != null && !mImage.isRecycled()) {
            // The image is fitted into the photo bounds, which a caller may give in other units than its pixels.
            Matrix m = new Matrix();
            // A 1000×800 bitmap with photo bounds 0,0,500,400 is scaled by 0.5 before the display
            // matrix is applied; a bitmap of another aspect is centred inside the bounds.
            m.setRectToRect(new RectF(0, 0, mImage.getWidth(), mImage.getHeight()), mImageBounds, Matrix.ScaleToFit.CENTER);
            m.postConcat(mDisplayMatrix);
            canvas.drawBitmap(mImage, m, mBitmapPaint);
        }
    }

    /** Shades the image outside the crop rectangle while cropping. */
    protected void drawCropArea(Canvas canvas) {
        if (!isCroping()) {
            return;
        }
        RectF crop = new RectF();
        // mapRect gives the axis-aligned box of the mapped rectangle, so at a rotation that is not
        // a multiple of 90 degrees the crop is drawn as its bounding box.
        mDisplayMatrix.mapRect(crop, mCrop);
        CropDrawingUtils.drawShadows(canvas, mShadowPaint, crop, mScreenImageBounds);
        CropDrawingUtils.drawCropRect(canvas, crop);
    }

    /** Outlines the inner and outer selection areas. */
    protected void drawSelectionArea(Canvas canvas) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3);
        RectF r = new RectF();
        // The outer area is drawn first, so the inner one lies on top of it.
        for (RectF area : new RectF[]{mOutterSelection, mInnerSelection}) {
            if (area.isEmpty()) {
                continue;
            }
            mDisplayMatrix.mapRect(r, area);
            p.setColor(area == mInnerSelection ? FxConstants.APPCOLOR : Color.WHITE);
            if (mSelectionShape == FxConstants.SHAPE_CIRCLE) {
                canvas.drawOval(r, p);
            } else {
                canvas.drawRect(r, p);
            }
        }
    }

    /** Whether onDraw shows the image itself (effects that draw their own result turn it off). */
    protected void setBackgroundImageShown(boolean shown) {
        mImageShown = shown;
    }

    public Bitmap getBackgroundBitmap() {
        return mImage;
    }

    public int getBackgroundColor() {
        return Color.BLACK;
    }

    public RectF getImageBounds() {
        // The rectangle getters return copies, so changing them does not alter the view.
        return new RectF(mImageBounds);
    }

    public RectF getCrop() {
        return new RectF(mCrop);
    }

    public RectF getmScreenBounds() {
        return new RectF(mScreenBounds);
    }

    public RectF getScreenImageBounds() {
        return new RectF(mScreenImageBounds);
    }

    public Matrix getDisplayMatrix() {
        // Unlike the rectangle getters, this returns the live matrix; changing it skips the
        // inverse and mScreenImageBounds, which setDisplayMatrix keeps in step.
        return mDisplayMatrix;
    }

    public Matrix getDisplayMatrixInverse() {
        return mDisplayMatrixInverse;
    }

    public Matrix getInitalDisplayMatrix() {
        return new Matrix(mInitialDisplayMatrix);
    }

    public void setDisplayMatrix(Matrix matrix) {
        // Marks the matrix as the caller's, so later size or rotation changes do not replace it.
        mUserMatrix = true;
        mDisplayMatrix.set(matrix);
        mDisplayMatrix.invert(mDisplayMatrixInverse);
        mDisplayMatrix.mapRect(mScreenImageBounds, mImageBounds);
        invalidate();
    }

    public void resetDisplayMatrix() {
        mUserMatrix = false;
        updateMatrix();
        invalidate();
    }

    /** Turns the shown image (not the view) to degrees. */
    @Override
    public void setRotation(float degrees) {
        // super.setRotation is not called, so the view's own rotation property stays unchanged.
        mRotation = degrees;
        updateMatrix();
        invalidate();
    }

    public void setRotation(int degrees) {
        setRotation((float) degrees);
    }

    @Override
    public float getRotation() {
        return mRotation;
    }

    /** Gaps between the shown image and the view's edges: left, top, right, bottom. */
    public int[] getMargins() {
        // In a 1000×800 view, a 400×300 image is scaled by min(2.5, 2.67) = 2.5 to 1000×750 and
        // centred, giving margins 0, 25, 0, 25.
        return new int[]{(int) mScreenImageBounds.left, (int) mScreenImageBounds.top,
                (int) (getWidth() - mScreenImageBounds.right), (int) (getHeight() - mScreenImageBounds.bottom)};
    }

    public void setEditMode(int mode) {
        mEditMode = mode;
        invalidate();
    }

    /** Editing is the plain mode: neither rotating, cropping nor selecting (MODE_NONE or MODE_EDIT). */
    public boolean isEditing() {
        // MODE_NONE, the starting mode, counts as editing.
        return mEditMode == FxConstants.MODE_EDIT || mEditMode == FxConstants.MODE_NONE;
    }

    public boolean isCroping() {
        return mEditMode == FxConstants.MODE_CROP;
    }

    public boolean isRotating() {
        return mEditMode == FxConstants.MODE_ROTATE;
    }

    public boolean isPreview() {
        return mEditMode == FxConstants.MODE_PREVIEW;
    }

    public boolean isSelectingRect() {
        return mEditMode == FxConstants.MODE_SELECTAREA;
    }

    public boolean isSelectingColor() {
        return mEditMode == FxConstants.MODE_SELECTCOLOR;
    }

    public boolean isSelectingSunlight() {
        return mEditMode == FxConstants.MODE_SELECTSUNLIGHT;
    }

    public boolean isSelectingLensFlareCenter() {
        return mEditMode == FxConstants.MODE_SELECTLENSFLARECENTER;
    }

    public void startProcessing() {
        // No redraw is needed on start; finishProcessing invalidates so the finished state gets
        // drawn.
        mProcessing = true;
    }

    public void finishProcessing() {
        mProcessing = false;
        invalidate();
    }

    public boolean isProcessing() {
        return mProcessing;
    }

    public void setCallback(Handler callback) {
        mCallback = callback;
    }

    public Handler getCallback() {
        return mCallback;
    }

    public void setSelectionShape(int shape) {
        mSelectionShape = shape;
        invalidate();
    }

    public int getSelectionShape() {
        return mSelectionShape;
    }

    /** The selection areas in image coordinates. */
    public RectF getInnerSelectionArea() {
        return new RectF(mInnerSelection);
    }

    public RectF getOutterSelectionArea() {
        return new RectF(mOutterSelection);
    }

    public void clearSelectionRect() {
        mInnerSelection.setEmpty();
        mOutterSelection.setEmpty();
        invalidate();
    }

    /** Crop to the largest centred rectangle of aspect x:y inside the image. */
    public void applyAspect(float x, float y) {
        // The aspect is kept, so later resetCropSize calls reuse it.
        mAspectX = x;
        mAspectY = y;
        resetCropSize();
    }

    public void applyFreeAspect() {
        applyAspect(0, 0);
    }

    public void applySquareAspect() {
        applyAspect(1, 1);
    }

    public void resetCropSize() {
        // With free aspect or empty image bounds, the crop is the whole image.
        mCrop.set(mImageBounds);
        if (mAspectX > 0 && mAspectY > 0 && !mImageBounds.isEmpty()) {
            float w = mImageBounds.width();
            float h = w * mAspectY / mAspectX;
            if (h > mImageBounds.height()) {
                h = mImageBounds.height();
                // Example: bounds 0,0,400,300 at 1:1 give h = 400, which exceeds 300, so h = 300
                // and w = 300, and the crop becomes 50,0,350,300.
                w = h * mAspectX / mAspectY;
            }
            float cx = mImageBounds.centerX();
            float cy = mImageBounds.centerY();
            mCrop.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
        }
        invalidate();
    }

    public void resetBounds(RectF imageBounds, RectF cropBounds) {
        // mUserMatrix is left as it is, so a matrix set by a caller survives new bounds.
        mImageBounds.set(imageBounds);
        mCrop.set(cropBounds);
        updateMatrix();
        invalidate();
    }

    /** Back to the whole image, unturned, with no selection. */
    public void reset() {
        mRotation = 0;
        // Returns to free aspect, so the crop becomes the full image bounds.
        mAspectX = mAspectY = 0;
        mUserMatrix = false;
        mCrop.set(mImageBounds);
        clearSelectionRect();
        updateMatrix();
        invalidate();
    }
}
