/*
 * Builds and draws a dispersion effect from the selection-area paths. After init sizes two
 * full-canvas mask bitmaps, apply turns each path into scattered, randomly scaled and rotated
 * fragment stamps and draws them into those masks. draw then composites the background, the
 * object, the motion blur and two dispersion bases, each base clipped by its mask. The three
 * fragment images are decoded and box-blurred once in the constructor. One working rectangle is
 * re-centred on the object, plus any finger drag, by setFragmentsIdx before each stamp, and is
 * then offset to its target. Touch events only accumulate the drag and feed the scale and rotate
 * detectors, and the drag takes effect at the next apply.
 */
package com.teltario.camerafx.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.teltario.camerafx.R;
import com.teltario.camerafx.utils.FxRotationGestureDetector;

import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class BrushDispersionMode implements DispersionMode
{
    /**
     * Shared effect state: object and output screen bounds, display matrix, source bitmap, paint,
     * direction and the other modes, which draw and apply cast to concrete types.
     */
    private DispersionData mDispersionData;
    /**
     * Number of scattered stamps per path point. The loop runs while i is below this float, so 2f
     * gives two stamps and 2.5f would give three.
     */
    private float mDispersionDensity = 2f;

    private Paint mPointPaint;

    /**
     * Blurred fragment images by index: 0 for scattered stamps, 1 for the stamp on each path
     * point, 2 for the two background-layer stamps.
     */
    private Bitmap[] mFragments = new Bitmap[3];
    /**
     * Preallocated in the constructor so setFragmentImage can set them in place; each image's
     * aspect shapes the working rectangle.
     */
    private Rect[] mFragmentsImageBounds = new Rect[3];
    /**
     * This is shared scratch space. setFragmentsIdx recenters it on the object, moved by the
     * finger's drag, before each fragment, and callers then offset it, so skipping the reset would
     * make the offsets pile up.
     */
    private RectF mFragmentsWorkingScreenBounds = new RectF();
    /**
     * Index last passed to setFragmentsIdx; apply sets it before each stamp.
     */
    private int mCurrentFragmentIdx = 0;

    /**
     * Screen-sized alpha mask of the layer-1 stamps, rebuilt by apply and used by draw with DST_IN
     * to clip the first dispersion base.
     */
    private Bitmap mLayer1FragmentsBmp;
    private Canvas mLayer1FragmentsCanvas;
    /**
     * Same as layer 1, for the background stamps that clip the second base in 3D mode.
     */
    private Bitmap mLayer2FragmentsBmp;
    private Canvas mLayer2FragmentsCanvas;

    private int mWorkingLayer = 1;
    private float mDispersionGap;
    /**
     * Direction offset from the last apply, in screen pixels.
     */
    private float mOffsetX, mOffsetY;

    /**
     * Centres of the scattered index-0 stamps from the last apply.
     */
    private ArrayList<PointF> mDispersionPoints = new ArrayList<>();
    /**
     * Stamp lists per layer, cleared and refilled on every apply.
     */
    private ArrayList<DispersionData.DispersionMask> mLayer1Fragments = new ArrayList<>();
    private ArrayList<DispersionData.DispersionMask> mLayer2Fragments = new ArrayList<>();

    /**
     * Last touch position, used to turn move events into drag deltas.
     */
    private float mPrevX, mPrevY;
    // How far the finger has dragged the fragments.
    private float mDragX, mDragY;

    /**
     * Each setFragmentImage call re-centres the working rectangle, which reads
     * mObjectScreenBounds, so dispersionData must already hold those bounds when this runs.
     */
    BrushDispersionMode(Context context, DispersionData dispersionData)
    {
        mDispersionData = dispersionData;

        // The bounds must exist before setFragmentImage writes into them.
        for(int i=0; i<3; i++) {
            mFragmentsImageBounds[i] = new Rect();
        }

        mCurrentFragmentIdx = 0;

        mPointPaint = new Paint();
        mPointPaint.setColor(Color.GREEN);
        mPointPaint.setStyle(Paint.Style.STROKE);
        mPointPaint.setStrokeJoin(Paint.Join.ROUND);
        mPointPaint.setStrokeCap(Paint.Cap.ROUND);
        mPointPaint.setStrokeWidth(7f);

        // Loaded in the order 2, 1, 0, so index 0 is current once the constructor returns.
        setFragmentImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.dispersion_mask4), 2);
        setFragmentImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.dispersion_mask2), 1);
        setFragmentImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.dispersion_mask1), 0);
    }

    @Override
    public void init(Canvas canvas)
    {
        // Both masks match the target canvas size because draw lays them at (0,0) over the whole
        // canvas, in the same screen coordinates used to place the stamps.
        mLayer1FragmentsBmp = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        mLayer1FragmentsCanvas = new Canvas(mLayer1FragmentsBmp);

        mLayer2FragmentsBmp = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        mLayer2FragmentsCanvas = new Canvas(mLayer2FragmentsBmp);

        // Fixed here from the current object height; apply does not recompute it.
        mDispersionGap = howMuchPixelPerDispersionGap();
        // Re-centres the working rectangle now that the object bounds are known; ending on 0
        // leaves that index current.
        setFragmentsIdx(1);
        setFragmentsIdx(0);
    }

    private float howMuchPixelPerDispersionGap()
    {
        // Throws instead of returning a zero or tiny gap, so the bounds must be set and at least
        // one pixel tall before init.
        if(mDispersionData.mObjectScreenBounds == null || mDispersionData.mObjectScreenBounds.height() < 1f)
            throw new IllegalStateException();

        float height = mDispersionData.mObjectScreenBounds.height();

        // An 800 px tall object gives 80 px, the step apply passes to Utility.getPathPoints.
        return height * 0.1f; // divide the object screen bounds height into 10 sections
    }

    @Override
    public void draw(Canvas canvas)
    {
        // 1. draw background image
        if (mDispersionData.mBg == null)
            canvas.drawColor(Color.GRAY);
        else
        {
            // The whole background image is scaled into the output screen bounds.
            Rect rect = new Rect(0, 0, mDispersionData.mBg.getWidth(), mDispersionData.mBg.getHeight());
            canvas.drawBitmap(mDispersionData.mBg, rect, mDispersionData.mOutputScreenBounds,
                    mDispersionData.mBitmapPaint);
        }


        // 2. draw original image, and render erosions (overwrite original image)
        int sc = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null, 31);
        // The object goes into its own offscreen layer so the erosion stamps cut holes only in it,
        // not in the background beneath.
        canvas.drawBitmap(mDispersionData.mBitmap, mDispersionData.mDisplayMatrix,
                mDispersionData.mBitmapPaint);

        // Erosions are cut only when there is no background image.
        if(mDispersionData.mBg == null)
        {
            // The cast assumes the erosion mode held in DispersionData is an ErosionMode; any
            // other type throws ClassCastException.
            ArrayList<DispersionData.DispersionMask> allErosions = ((ErosionMode) mDispersionData.mErosionMode)
                    .mAllErosions;
            for (DispersionData.DispersionMask mask : allErosions)
            {
                mDispersionData.mBitmapPaint.setXfermode(DispersionView.DST_OUT);

                // Each stamp is scaled and rotated about its own centre, then the transform is
                // undone in reverse order so the next stamp starts from the same canvas matrix.
                float cx = mask.mScreenBounds.centerX();
                float cy = mask.mScreenBounds.centerY();
                canvas.scale(mask.mScale, mask.mScale, cx, cy);
                canvas.rotate(mask.mRotate, cx, cy);
                canvas.drawBitmap(mask.mBitmap, mask.mImageBounds, mask.mScreenBounds,
                        mDispersionData.mBitmapPaint);
                canvas.rotate(-mask.mRotate, cx, cy);
                canvas.scale(1f/mask.mScale, 1f/mask.mScale, cx, cy);

                // Resetting the xfermode keeps later draws with the shared paint from cutting as
                // well.
                mDispersionData.mBitmapPaint.setXfermode(null);
            }
        }
        // Restoring merges the object, with its holes, onto the background.
        canvas.restoreToCount(sc);

        // 3. Layer: draw object motion blur base
        sc = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null, 31);
        // Second layer: the motion blur base with the object cut out, so the blur shows only
        // around the object.
        MotionBlurMode mMotionBlurMode = (MotionBlurMode) mDispersionData.mMotionBlurMode;
        if(mMotionBlurMode.mMotionBlurBase != null) {
            // The working image bounds are copied and mapped through the display matrix. mapRect
            // returns false when the matrix does not keep rectangles axis-aligned, for example
            // after a rotation, and then the base is skipped.
            mMotionBlurMode.mMotionBlurScreenBounds.set(mMotionBlurMode.mMotionBlurWorkingImageBounds);
            if(mDispersionData.mDisplayMatrix.mapRect(mMotionBlurMode.mMotionBlurScreenBounds))
                canvas.drawBitmap(mMotionBlurMode.mMotionBlurBase,
                    mMotionBlurMode.mMotionBlurImageBounds,
                    mMotionBlurMode.mMotionBlurScreenBounds,
                    mDispersionData.mBitmapPaint);
        }

        // 4. draw the object to cut it out of the motion blur
        mDispersionData.mBitmapPaint.setXfermode(DispersionView.DST_OUT);
        // DST_OUT removes the blur wherever the object's pixels are opaque.
        canvas.drawBitmap(mDispersionData.mBitmap, mDispersionData.mDisplayMatrix, mDispersionData.mBitmapPaint);
        mDispersionData.mBitmapPaint.setXfermode(null);
        canvas.restoreToCount(sc);

        // 5. Layer: Render frag for first layer (object base)
        DispersionBase1Mode mDispersionBaseMode1 = (DispersionBase1Mode) mDispersionData.mDispersionBase1Mode;

        // Layer-1 stamps clip the first dispersion base; layer 2 is added only in 3D mode.
        drawFragments(canvas, mDispersionBaseMode1.mLayer1DispersionBase,
                mDispersionBaseMode1.mLayer1DBaseOriginalImageBounds,
                mDispersionBaseMode1.mLayer1DBaseScreenBounds,
                mDispersionBaseMode1.mLayer1DBaseWorkingImageBounds,
                mDispersionBaseMode1.mLayer1DispersionBaseRotate,
                mLayer1FragmentsBmp);

        if (mDispersionData.m3dDispersion)
        {
            DispersionBase2Mode mDispersionBaseMode2 = (DispersionBase2Mode) mDispersionData.mDispersionBase2Mode;
            drawFragments(canvas, mDispersionBaseMode2.mLayer2DispersionBase,
                    mDispersionBaseMode2.mLayer2DBaseOriginalImageBounds,
                    mDispersionBaseMode2.mLayer2DBaseScreenBounds,
                    mDispersionBaseMode2.mLayer2DBaseWorkingImageBounds,
                    mDispersionBaseMode2.mLayer2DispersionBaseRotate,
                    mLayer2FragmentsBmp);
        }
    }

    /**
     * Draws one dispersion base into its own layer, rotated about its mapped centre, then keeps it
     * only where the fragment mask has alpha. The screen-bounds rectangle passed in is overwritten
     * on each call with the mapped working bounds. A null base or a matrix that does not keep
     * rectangles skips the layer.
     */
    private void drawFragments(Canvas canvas, Bitmap base, Rect baseOriginalImageBounds, RectF baseScreenBounds, RectF baseWorkingImageBounds,
                       float rotate, Bitmap fragmentsMask)
    {
        if(base != null) {
            // Calc img(float) coord. to screen coord.
            baseScreenBounds.set(baseWorkingImageBounds);
            if (mDispersionData.mDisplayMatrix.mapRect(baseScreenBounds)) {
                int sc = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null, 31);

                canvas.rotate(rotate, baseScreenBounds.centerX(), baseScreenBounds.centerY());
                canvas.drawBitmap(base, baseOriginalImageBounds, baseScreenBounds, mDispersionData.mBitmapPaint);
                canvas.rotate(-rotate, baseScreenBounds.centerX(), baseScreenBounds.centerY());

                // The mask is drawn unrotated at (0,0) because the stamps were placed in screen
                // coordinates; DST_IN keeps base pixels only under the stamps' alpha.
                mDispersionData.mBitmapPaint.setXfermode(DispersionView.DST_IN);
                canvas.drawBitmap(fragmentsMask, 0, 0, mDispersionData.mBitmapPaint);

                mDispersionData.mBitmapPaint.setXfermode(null);
                canvas.restoreToCount(sc);
            }
        }
    }

    /**
     * Only records the drag and neither redraws nor re-runs apply, so the fragments move only
     * after the next apply. Returns false for every event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event, ScaleGestureDetector scaleDetector,
            FxRotationGestureDetector rotateDetector)
    {
        // getX and getY read the first pointer, index 0.
        float currentX = event.getX();
        float currentY = event.getY();

        // Once a second finger lands, dragging stays locked until ACTION_UP or ACTION_CANCEL. That way the finger
        // left after a pinch or rotate does not move the fragments.
        if(event.getPointerCount() > 1) {
            lockMove = true;
        }

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // Sets the starting point for deltas so the first move does not jump.
                mPrevX = currentX;
                mPrevY = currentY;
                break;

            case MotionEvent.ACTION_MOVE:
                if(!lockMove) {
                    // Example: moving from (100,200) to (130,190) adds 30 to mDragX and -10 to
                    // mDragY.
                    float dx = currentX - mPrevX;
                    float dy = currentY - mPrevY;
                    mDragX += dx;
                    mDragY += dy;
                    mPrevX = currentX;
                    mPrevY = currentY;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Reset so a stale lock or position cannot carry into the next gesture.
                mPrevX = currentX;
                mPrevY = currentY;
                lockMove = false;
                break;
        }

        // The detectors get every event, including those that arrive while dragging is locked.
        scaleDetector.onTouchEvent(event);
        rotateDetector.onTouchEvent(event);

        return false;
    }

    private boolean lockMove = false;

    /**
     * Rebuilds both stamp lists and redraws both masks from scratch. init must have run first,
     * since the masks and mDispersionGap come from it. Each call draws fresh random scales,
     * rotations and positions, so repeated calls give different layouts.
     */
    @Override
    public void apply()
    {
        float offsetX = 0f;
        float offsetY = 0f;

        // The offset is 90/1788 of the object width, about 5%; a 600 px wide object gives about
        // 30.2 px.
        float ratio = (float) 90/(float) 1788;
        float offset = mDispersionData.mObjectScreenBounds.width() * ratio;

        // Scatter box sizes: range_s, about 5% of the height, reaches to each side of the path
        // point, and range_l, about 34% of the width, reaches along the direction. A 600x800
        // object gives about 39.6 px and 201.3 px.
        float range_s = mDispersionData.mObjectScreenBounds.height() * 0.049554013f;
        float range_l = mDispersionData.mObjectScreenBounds.width() * 0.33557048f;

        // Direction 1 shifts left, 2 right, 3 up and 4 down; any other value leaves both offsets
        // at zero.
        if (mDispersionData.mDirection == 1)
        {
            offsetX = -offset;
            offsetY = 0;
        }
        else if (mDispersionData.mDirection == 2)
        {
            offsetX = offset;
            offsetY = 0;
        }
        else if (mDispersionData.mDirection == 3)
        {
            offsetX = 0;
            offsetY = -offset;
        }
        else if (mDispersionData.mDirection == 4)
        {
            offsetX = 0;
            offsetY = offset;
        }

        mOffsetX = offsetX;
        mOffsetY = offsetY;

        ////////// LAYER 1: Generate the each Fragments in the mask area
        mLayer1Fragments.clear();
        // Both lists are cleared so a second apply does not stack onto the first.
        mDispersionPoints.clear();

        // The cast assumes a SelectDispersionAreaMode; its paths are processed in list order.
        SelectDispersionAreaMode mSelectDispersionAreaMode = (SelectDispersionAreaMode) mDispersionData
                .mSelectDispersionAreaMode;
        for (Path path : mSelectDispersionAreaMode.mPaths)
        {

            // A null result skips the whole path.
            PointF[] mPathPoints = Utility.getPathPoints(path, mDispersionGap);

            if (mPathPoints != null)
            {
                for (PointF pointF : mPathPoints)
                {
                    // check out of object mask
                    if (pointF.x > mDispersionData.mObjectScreenBounds.right
                            || pointF.x < mDispersionData.mObjectScreenBounds.left
                            || pointF.y > mDispersionData.mObjectScreenBounds.bottom
                            || pointF.y < mDispersionData.mObjectScreenBounds.top)
                        continue;

                    // Fragment placed on the path point itself
                    mCurrentFragmentIdx = 1;
                    // The working bounds are centred on the object plus the drag, so offsetting
                    // them by (target - object centre) puts the fragment centre on (toX, toY) plus
                    // the drag.
                    setFragmentsIdx(mCurrentFragmentIdx);

                    // Example: point (400,300), direction 2 and a 600 px wide object give the
                    // target (430.2,300).
                    float toX = pointF.x + offsetX;
                    float toY = pointF.y + offsetY;

                    float disX = toX - mDispersionData.mObjectScreenBounds.centerX();
                    float disY = toY - mDispersionData.mObjectScreenBounds.centerY();
                    mFragmentsWorkingScreenBounds.offset(disX, disY);

                    DispersionData.DispersionMask mask1 = mDispersionData.new DispersionMask();
                    mask1.mBitmap = mFragments[mCurrentFragmentIdx];
                    mask1.mImageBounds = mFragmentsImageBounds[mCurrentFragmentIdx];
                    // Copied, since the working rectangle is reused for the next stamp.
                    mask1.mScreenBounds = new RectF(mFragmentsWorkingScreenBounds);
                    // Path-point stamps are drawn at 19-22% of the working rectangle, at a random
                    // angle.
                    mask1.mScale = Utility.random(0.19f, 0.22f);
                    mask1.mRotate = Utility.random(0, 359.9f);
                    mLayer1Fragments.add(mask1);

                    // Random fragments scattered along the dispersion direction
                    float area_left = mDispersionData.mOutputScreenBounds.right;
                    float area_right = mDispersionData.mOutputScreenBounds.left;
                    float area_top = mDispersionData.mOutputScreenBounds.bottom;
                    float area_bottom = mDispersionData.mOutputScreenBounds.top;
                    // Example: direction 2, point (400,300) and the sizes above give a box
                    // spanning x 400 to 601.3 and y 260.4 to 339.6.
                    if (mDispersionData.mDirection == 1)
                    {
                        area_left = pointF.x - range_l;
                        area_right = pointF.x;
                        area_top = pointF.y - range_s;
                        area_bottom = pointF.y + range_s;
                    }
                    else if (mDispersionData.mDirection == 2)
                    {
                        area_left = pointF.x;
                        area_right = pointF.x + range_l;
                        area_top = pointF.y - range_s;
                        area_bottom = pointF.y + range_s;
                    }
                    else if (mDispersionData.mDirection == 3)
                    {
                        area_left = pointF.x - range_s;
                        area_right = pointF.x + range_s;
                        area_top = pointF.y - range_l;
                        area_bottom = pointF.y;
                    }
                    else if (mDispersionData.mDirection == 4)
                    {
                        area_left = pointF.x - range_s;
                        area_right = pointF.x + range_s;
                        area_top = pointF.y;
                        area_bottom = pointF.y + range_l;
                    }

                    // Each stamp is re-centred from scratch by setFragmentsIdx(0) before its own
                    // offset.
                    for (int i = 0; i < mDispersionDensity; i++)
                    {
                        float fragX = Utility.random(area_left, area_right);
                        float fragY = Utility.random(area_top, area_bottom);

                        mCurrentFragmentIdx = 0;
                        setFragmentsIdx(mCurrentFragmentIdx);

                        float subDisX = fragX - mDispersionData.mObjectScreenBounds.centerX();
                        float subDisY = fragY - mDispersionData.mObjectScreenBounds.centerY();
                        mFragmentsWorkingScreenBounds.offset(subDisX, subDisY);

                        DispersionData.DispersionMask mask = mDispersionData.new DispersionMask();
                        mask.mBitmap = mFragments[mCurrentFragmentIdx];
                        mask.mImageBounds = mFragmentsImageBounds[mCurrentFragmentIdx];
                        mask.mScreenBounds = new RectF(mFragmentsWorkingScreenBounds);
                        // Scattered stamps are larger than the path-point stamp, 32-41% of the
                        // working rectangle.
                        mask.mScale = Utility.random(0.32f, 0.41f);
                        mask.mRotate = Utility.random(0, 359.9f);
                        mLayer1Fragments.add(mask);

                        // Records the target point without the drag; the stamp's rectangle does
                        // include the drag.
                        mDispersionPoints.add(new PointF(fragX, fragY));
                    }
                }
            }
        }

        ///////// LAYER 1: Generate fragment for object-based dispersion
        drawFragmentsMask(mLayer1FragmentsCanvas, mLayer1Fragments);

        ///////// LAYER 2: Generate fragment for Background dispersion

        mLayer2Fragments.clear();
        // Layer 2 uses image 2 and ignores the paths, so its stamps depend only on the object
        // bounds, the drag and the direction.
        mCurrentFragmentIdx = 2;
        setFragmentsIdx(mCurrentFragmentIdx);

        float bgOffsetX = 0, bgOffsetY = 0;

        // Background stamps move 60% of the object's size along the direction; a 600 px wide
        // object in direction 2 moves 360 px right.
        float bgOffsetRatio = 0.6f;
        if (mDispersionData.mDirection == 1)
        {
            bgOffsetX = -mDispersionData.mObjectScreenBounds.width() * bgOffsetRatio;
        }
        else if (mDispersionData.mDirection == 2)
        {
            bgOffsetX = mDispersionData.mObjectScreenBounds.width() * bgOffsetRatio;
        }
        else if (mDispersionData.mDirection == 3)
        {
            bgOffsetY = -mDispersionData.mObjectScreenBounds.height() * bgOffsetRatio;
        }
        else if (mDispersionData.mDirection == 4)
        {
            bgOffsetY = mDispersionData.mObjectScreenBounds.height() * bgOffsetRatio;
        }

        mFragmentsWorkingScreenBounds.offset(bgOffsetX, bgOffsetY);

        DispersionData.DispersionMask mask = mDispersionData.new DispersionMask();
        mask.mBitmap = mFragments[mCurrentFragmentIdx];
        mask.mImageBounds = mFragmentsImageBounds[mCurrentFragmentIdx];
        mask.mScreenBounds = new RectF(mFragmentsWorkingScreenBounds);
        // A scale of 1 keeps the full working rectangle size.
        mask.mScale = 1f;
        mask.mRotate = Utility.random(0f, 359.9f);
        mLayer2Fragments.add(mask);

        // setFragmentsIdx recenters the working bounds on the object (plus the drag), so this
        // second offset starts from the centre again. Both background fragments share one centre
        // and differ only in scale (1 and 1.8) and rotation.
        mCurrentFragmentIdx = 2;
        setFragmentsIdx(mCurrentFragmentIdx);

        mFragmentsWorkingScreenBounds.offset(bgOffsetX, bgOffsetY);

        DispersionData.DispersionMask mask1 = mDispersionData.new DispersionMask();
        mask1.mBitmap = mFragments[mCurrentFragmentIdx];
        mask1.mImageBounds = mFragmentsImageBounds[mCurrentFragmentIdx];
        mask1.mScreenBounds = new RectF(mFragmentsWorkingScreenBounds);
        mask1.mScale = 1.8f;
        mask1.mRotate = Utility.random(0f, 359.9f);
        mLayer2Fragments.add(mask1);

        ///////// LAYER 2: Generate fragment for Background dispersion
        drawFragmentsMask(mLayer2FragmentsCanvas, mLayer2Fragments);
    }

    /**
     * Clears the whole mask, then stamps each fragment scaled and rotated about its own screen
     * centre; save and restore return the canvas matrix to its state before each stamp.
     */
    private void drawFragmentsMask(Canvas layerFragmentsCanvas, ArrayList<DispersionData.DispersionMask> fragments)
    {
        // CLEAR sets every pixel to full transparency; without it the previous apply's stamps
        // would stay in the mask.
        layerFragmentsCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        for(DispersionData.DispersionMask dm : fragments) {
            layerFragmentsCanvas.save();
            layerFragmentsCanvas.scale(dm.mScale, dm.mScale, dm.mScreenBounds.centerX(), dm.mScreenBounds.centerY());
            layerFragmentsCanvas.rotate(dm.mRotate, dm.mScreenBounds.centerX(), dm.mScreenBounds.centerY());
            layerFragmentsCanvas.drawBitmap(dm.mBitmap, dm.mImageBounds, dm.mScreenBounds, mDispersionData.mBitmapPaint);
            layerFragmentsCanvas.rotate(-dm.mRotate, dm.mScreenBounds.centerX(), dm.mScreenBounds.centerY());
            layerFragmentsCanvas.scale(1f/dm.mScale, 1f/dm.mScale, dm.mScreenBounds.centerX(), dm.mScreenBounds.centerY());
            layerFragmentsCanvas.restore();
        }
    }

    /**
     * Makes index current and resets the shared working rectangle to that image's shape around the
     * object plus the drag. apply calls it before offsetting each stamp. An index outside 0 to 2
     * throws on array access.
     */
    public void setFragmentsIdx(int index)
    {
        if (mFragmentsImageBounds[index] == null)
        {
            Log.w("AsusEngine", "setFragmentsIdx, mFragmentsImageBounds[" + index + "] == null");
            return;
        }

        mCurrentFragmentIdx = index;

        resetFragmentsScreenBounds(mFragmentsImageBounds[index]);
    }

    private void resetFragmentsScreenBounds(Rect originalFragImageRect)
    {
        // The centre moves with the accumulated drag; with no drag it is the object centre.
        float centerX = mDispersionData.mObjectScreenBounds.centerX() + mDragX;
        float centerY = mDispersionData.mObjectScreenBounds.centerY() + mDragY;

        float objW = mDispersionData.mObjectScreenBounds.width();
        float objH = mDispersionData.mObjectScreenBounds.height();

        float imgW = originalFragImageRect.width();
        float imgH = originalFragImageRect.height();

        // The fragment keeps its image aspect, with width set to the smaller object side. For
        // example, a 600x800 object and a 200x100 image give a 600x300 rectangle centred on the
        // object, moved by the drag. A zero-width image makes the ratio infinite or NaN.
        float ratio = imgH / imgW;

        float workingFragmentW = objW * ratio;
        float workingFragmentH = objW;

        workingFragmentW = Math.min(objW, objH);
        workingFragmentH = Math.min(objW, objH) * ratio;

        mFragmentsWorkingScreenBounds.set(centerX - 0.5f * workingFragmentW, centerY - 0.5f
                * workingFragmentH, centerX + 0.5f * workingFragmentW, centerY + 0.5f
                * workingFragmentH);
    }

    /**
     * Replaces one fragment image with a blurred copy and recycles the passed bitmap, so the
     * caller must not use it afterwards. The bounds take the copy's size, which equals the
     * source's.
     */
    public void setFragmentImage(Bitmap bitmap, int index)
    {
        mFragments[index] = createBlurBitmap(bitmap, 7, 7);
        bitmap.recycle();

        mFragmentsImageBounds[index].set(0, 0, mFragments[index].getWidth(),
                mFragments[index].getHeight());

        // Re-centres the working rectangle for the new image's aspect.
        setFragmentsIdx(index);
    }

    /**
     * Returns a new ARGB_8888 copy filtered with a kernelW by KernelH box mean, leaving the
     * source's pixels as they were.
     */
    private Bitmap createBlurBitmap(Bitmap bitmap, int kernelW, int KernelH)
    {
        // Drawing into a fresh ARGB_8888 bitmap hands Utils.bitmapToMat a four-channel input
        // whatever config the source was decoded in.
        Bitmap des = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(des);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bitmap, 0, 0, paint);

        Mat srcMat = new Mat();
        Utils.bitmapToMat(des, srcMat);
        // The blur runs in place on the RGBA matrix, so alpha is softened too and fragment edges
        // fade out.
        Imgproc.blur(srcMat, srcMat, new Size(kernelW, KernelH));
        Utils.matToBitmap(srcMat, des);
        // Frees the matrix's native memory, which the Java object does not free promptly on its
        // own.
        srcMat.release();

        return des;
    }

    /**
     * Recycles the three fragment images and both mask bitmaps; a recycled bitmap can no longer be
     * drawn or drawn into, so draw and apply need new bitmaps after this.
     */
    @Override
    public void clean()
    {
        for (Bitmap bitmap : mFragments)
        {
            if (bitmap != null)
                bitmap.recycle();
        }

        if (mLayer1FragmentsBmp != null)
            mLayer1FragmentsBmp.recycle();

        if (mLayer2FragmentsBmp != null)
            mLayer2FragmentsBmp.recycle();
    }

}
