/*
 * Runs an interactive sticker cutout editor: a base image is overlaid with transparent, preview
 * and line layers plus a container of ShapeMask views, all sized pixel for pixel to OpenCV Mats
 * built from the same scaled bitmap. On a touch release in foreground or eraser mode, watershed
 * grows a region from the strokes, five parallel Mat snapshots are pushed onto equal-length
 * history stacks for undo, and cutout composes strokes, eraser marks and shape masks into an
 * outlined, edge-blurred sticker handed to CutoutContainer. initView and setNavbarButtonContainer
 * must run before setImage. Touch and click listeners switch the shared navbar between IMAGE and
 * CUTOUT modes.
 */
package com.teltario.collage.stickerdiy.container;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.teltario.collage.R;
import com.teltario.collage.stickerdiy.ImageProcessor;
import com.teltario.collage.stickerdiy.Logger;
import com.teltario.collage.stickerdiy.StickerDIYUtils;
import com.teltario.collage.stickerdiy.shapemask.ShapeMask;
import com.teltario.collage.ui.InnerIDTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * In setImage, the transparent, preview and line layers and the shape container are added in that
 * order after the base image, so they draw above it in that order.
 */
public class DIYImageContainer extends RelativeLayout {
    private final int NSG_SHOW_TRANSPARENT_MAT = 1;
    /**
     * Cap on every history stack, counting the initial snapshot that setImage pushes; addHistory
     * drops the oldest entry once a stack holds this many.
     */
    private final int MAX_STEP = 20;
    private Context mContext;
    private NavbarButtonContainer mNavbarButtonContainer;
    private CutoutContainer mCutOutContainer;
    private ImageTouchDispatcher mImageTouchDispatcher;
    private ImageClickListener mImageClickListener;
    private ImageView mBaseImage;
    /**
     * Stroke width in Mat pixels for foreground lines and watershed markers; the eraser width is
     * kept at four times this value, and both are recomputed from the zoom in getTransitionState.
     */
    private int mThickness;
    private int mEraserThickness;
    /**
     * Zoom and pan copied from the base image matrix; a touch maps into Mat space as (touch -
     * trans) / scale, e.g. x 300 with trans 100 and scale 2 gives 100.
     */
    private float mScale;
    private float mTransX;
    private float mTransY;
    /**
     * Three-channel copy of the scaled bitmap, because Imgproc.watershed accepts only 8-bit
     * 3-channel images; cutout switches it to RGBA briefly and then converts it back.
     */
    private Mat mOriginMat;
    /**
     * Filled with sTrans once per image and never drawn into afterwards, so it serves to blank a
     * layer when shown on it.
     */
    private Mat mTempTransparentMatForPreview;
    /**
     * Each of the five working Mats has a matching history stack; addHistory, cleanHistory and
     * moveStep touch all five together so the stacks stay the same length.
     */
    private Mat mTransparentMatForPreview;
    private Stack<Mat> mTransparentMatForPreviewHistory;
    private Mat mTransMatForPreview;
    private Stack<Mat> mTransMatForPreviewHistory;
    private Mat mEraserMatForPreview;
    private Stack<Mat> mEraserMatForPreviewHistory;
    private Mat mTransMatForLine;
    private Stack<Mat> mTransMatForLineHistory;
    /**
     * Single-channel marker image: strokes are drawn into it as sForeground during a move, and
     * watershed refills it with sTrans after each run.
     */
    private Mat mWatershedMask;
    private Stack<Mat> mWatershedMaskHistory;
    private ImageView mTransparentImage;
    private ImageView mPreviewImage;
    private ImageView mLineImage;
    /**
     * Holds ShapeMask views along with control buttons; cutout tells the two apart by the button
     * ids.
     */
    private FrameLayout mShapeMaskContainer;
    private Toast mToast;
    /**
     * Static fields, so every instance shares the touch flag and the first-undo flag.
     */
    private static boolean mIsTouch = false;
    private static boolean mIsFirstStep = true;
    /**
     * Index of the snapshot now shown; moveStep shows a cannot-go-back toast when it reaches 0.
     */
    private int mCurrentStepIndex;
    /**
     * Last base image matrix read by getTransitionState; the click listener restores it to the
     * layers when leaving CUTOUT mode.
     */
    private Matrix mMatrix;

    public DIYImageContainer(Context context) {
        super(context);
        mContext = context;
        initStickConfigure();
        initConfigure();
    }

    public DIYImageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initStickConfigure();
        initConfigure();
    }

    public void initStickConfigure() {
    }

    /**
     * Resets stroke widths to 8 and 32 and the zoom to identity; setImage calls this so every new
     * image starts unzoomed.
     */
    public void initConfigure() {
        mThickness = 8;
        mEraserThickness = mThickness*4;
        mScale = 1.0f;
        mTransX = 0.0f;
        mTransY = 0.0f;
        mMatrix = new Matrix();
    }

    /**
     * Must run after the children are inflated and before setImage. mBaseImage is looked up before
     * the dispatcher is created because the dispatcher's constructor passes it to the scale
     * listener.
     */
    public void initView() {
        mBaseImage = (ImageView) findViewById(R.id.base_image_cutout);
        mImageTouchDispatcher = new ImageTouchDispatcher();
        setOnTouchListener(mImageTouchDispatcher);
        mImageClickListener = new ImageClickListener();
        setOnClickListener(mImageClickListener);
        setIsFirstStep(true);
        mCutOutContainer = (CutoutContainer) getRootView().findViewById(R.id.fl_cutout_container);
        mCutOutContainer.initView();
        mCutOutContainer.setOnClickListener(mImageClickListener);
    }

    /**
     * Rebuilds every Mat, layer and history stack for a new image of width x height. On the first
     * call it creates and adds the layer views; later calls reuse them and recycle their old
     * bitmaps. It reads mBaseImage and mNavbarButtonContainer, so initView and
     * setNavbarButtonContainer must already have run.
     */
    public void setImage(Bitmap bitmap, int width, int height) {
        initConfigure();
        // With filtering off, pixels are sampled by nearest neighbour, so the Mats match the
        // bitmap exactly.
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        if (mBaseImage != null) {
            StickerDIYUtils.recycle(mBaseImage);
        }
        // The container is sized to the bitmap so that view coordinates, divided by scale after
        // translation, line up with Mat pixels.
        LayoutParams imageParams = (LayoutParams) this.getLayoutParams();
        imageParams.width = bitmap.getWidth();
        imageParams.height = bitmap.getHeight();
        this.setLayoutParams(imageParams);
        mBaseImage.setImageBitmap(bitmap);
        mBaseImage.setImageMatrix(new Matrix());

        if (mOriginMat != null) {
            mOriginMat.release();
        }
        mOriginMat = new Mat();
        Utils.bitmapToMat(bitmap, mOriginMat);
        // Drops alpha so the Mat can be passed straight to Imgproc.watershed.
        Imgproc.cvtColor(mOriginMat, mOriginMat, Imgproc.COLOR_RGBA2RGB);
        RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) mBaseImage
                .getLayoutParams();
        imageLayoutParams.width = bitmap.getWidth();
        imageLayoutParams.height = bitmap.getHeight();

        if (mTempTransparentMatForPreview != null) {
            mTempTransparentMatForPreview.release();
        }
        mTempTransparentMatForPreview = new Mat(mOriginMat.size(), CvType.CV_8UC4);
        mTempTransparentMatForPreview.setTo(ImageProcessor.sTrans);
        if (mTransparentImage != null) {
            StickerDIYUtils.recycle(mTransparentImage);
            mTransparentImage.setLayoutParams(imageLayoutParams);
            mTransparentImage.setBackgroundColor(Color.TRANSPARENT);
        } else {
            mTransparentImage = new ImageView(getContext());
            mTransparentImage.setScaleType(ScaleType.MATRIX);
            addView(mTransparentImage, imageLayoutParams);
        }
        mTransparentImage.setImageMatrix(new Matrix());

        if (mTransparentMatForPreview != null) {
            mTransparentMatForPreview.release();
        }
        mTransparentMatForPreview = new Mat(mOriginMat.size(), CvType.CV_8UC4);
        mTransparentMatForPreview.setTo(ImageProcessor.sTrans2);
        ImageProcessor.showMatAsImage(mTransparentMatForPreview, mTransparentImage);
        if (mTransparentMatForPreviewHistory != null) {
            mTransparentMatForPreviewHistory.clear();
        } else {
            mTransparentMatForPreviewHistory = new Stack<Mat>();
        }
        // Every stack is seeded with a clone of its freshly filled Mat, so a size of 1 means only
        // the initial state exists, which moveStep and checkToSkipOnErase test for.
        mTransparentMatForPreviewHistory.add(mTransparentMatForPreview.clone());

        if (mPreviewImage != null) {
            StickerDIYUtils.recycle(mPreviewImage);
            mPreviewImage.setLayoutParams(imageLayoutParams);
        } else {
            mPreviewImage = new ImageView(getContext());
            mPreviewImage.setScaleType(ScaleType.MATRIX);
            addView(mPreviewImage, imageLayoutParams);
        }
        mPreviewImage.setImageMatrix(new Matrix());

        if (mTransMatForPreview != null) {
            mTransMatForPreview.release();
        }
        mTransMatForPreview = new Mat(mOriginMat.size(), CvType.CV_8UC4);
        mTransMatForPreview.setTo(ImageProcessor.sTrans);
        ImageProcessor.showMatAsImage(mTransMatForPreview, mPreviewImage);
        if (mTransMatForPreviewHistory != null) {
            mTransMatForPreviewHistory.clear();
        } else {
            mTransMatForPreviewHistory = new Stack<Mat>();
        }
        mTransMatForPreviewHistory.add(mTransMatForPreview.clone());

        if (mEraserMatForPreview != null) {
            mEraserMatForPreview.release();
        }
        mEraserMatForPreview = new Mat(mOriginMat.size(), CvType.CV_8UC4);
        mEraserMatForPreview.setTo(ImageProcessor.sTrans);
        if (mEraserMatForPreviewHistory != null) {
            mEraserMatForPreviewHistory.clear();
        } else {
            mEraserMatForPreviewHistory = new Stack<Mat>();
        }
        mEraserMatForPreviewHistory.add(mEraserMatForPreview.clone());

        if (mLineImage != null) {
            StickerDIYUtils.recycle(mLineImage);
            mLineImage.setLayoutParams(imageLayoutParams);
        } else {
            mLineImage = new ImageView(getContext());
            mLineImage.setScaleType(ScaleType.MATRIX);
            addView(mLineImage, imageLayoutParams);
        }
        mLineImage.setImageMatrix(new Matrix());

        if (mTransMatForLine != null) {
            mTransMatForLine.release();
        }
        mTransMatForLine = new Mat(mOriginMat.size(), CvType.CV_8UC4);
        mTransMatForLine.setTo(ImageProcessor.sTrans);
        ImageProcessor.showMatAsImage(mTransMatForLine, mLineImage);
        if (mTransMatForLineHistory != null) {
            mTransMatForLineHistory.clear();
        } else {
            mTransMatForLineHistory = new Stack<Mat>();
        }
        mTransMatForLineHistory.add(mTransMatForLine.clone());

        if (mCutOutContainer != null) {
            mCutOutContainer.reset();
        }

        if (mWatershedMask != null) {
            mWatershedMask.release();
        }
        // Single-channel, unlike the four-channel layer Mats, because it only holds marker values.
        mWatershedMask = new Mat(mOriginMat.size(), CvType.CV_8UC1);
        mWatershedMask.setTo(ImageProcessor.sBlack);
        if (mWatershedMaskHistory != null) {
            mWatershedMaskHistory.clear();
        } else {
            mWatershedMaskHistory = new Stack<Mat>();
        }
        mWatershedMaskHistory.add(mWatershedMask.clone());

        if (mShapeMaskContainer != null) {
            mShapeMaskContainer.removeAllViews();
            mShapeMaskContainer.setLayoutParams(imageLayoutParams);
        } else {
            mShapeMaskContainer = new FrameLayout(getContext());
            addView(mShapeMaskContainer, imageLayoutParams);
        }
        // Clears any zoom or pan left on the shape container from the previous image.
        mShapeMaskContainer.setTranslationX(0);
        mShapeMaskContainer.setTranslationY(0);
        mShapeMaskContainer.setScaleX(1);
        mShapeMaskContainer.setScaleY(1);
        // Each stack holds exactly one entry here, so this sets the index to 1.
        mCurrentStepIndex = mTransMatForLineHistory.size();

        // In CUTOUT mode, callOnClick runs ImageClickListener with this view as the source, which
        // takes the first branch and switches back to IMAGE mode while restoring the layers;
        // otherwise only the navbar mode is set.
        if (mNavbarButtonContainer.getMode() == NavbarButtonContainer.MODE.CUTOUT) {
            this.callOnClick();
        } else {
            mNavbarButtonContainer.changeNavbarMode(NavbarButtonContainer.MODE.IMAGE);
        }
    }

    public FrameLayout getShapeContainer() {
        return mShapeMaskContainer;
    }

    /**
     * Clears the listeners first so no touch or click reaches the fields nulled below, then
     * releases the native Mat memory, recycles the layer bitmaps and removes the child views.
     * mImageTouchDispatcher is dereferenced directly, so initView must have run.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mNavbarButtonContainer = null;
        mImageTouchDispatcher.onDestroy();
        mImageTouchDispatcher = null;
        setOnTouchListener(null);
        mImageClickListener = null;
        setOnClickListener(null);
        if (mOriginMat != null) {
            mOriginMat.release();
            mOriginMat = null;
        }
        if (mBaseImage != null) {
            StickerDIYUtils.recycle(mBaseImage);
            mBaseImage = null;
        }
        if (mTempTransparentMatForPreview != null) {
            mTempTransparentMatForPreview.release();
            mTempTransparentMatForPreview = null;
        }
        if (mTransparentMatForPreview != null) {
            mTransparentMatForPreview.release();
            mTransparentMatForPreview = null;
        }
        if (mTransparentImage != null) {
            StickerDIYUtils.recycle(mTransparentImage);
            mTransparentImage = null;
        }
        if (mTransparentMatForPreviewHistory != null) {
            mTransparentMatForPreviewHistory.clear();
            mTransparentMatForPreviewHistory = null;
        }
        if (mTransMatForPreview != null) {
            mTransMatForPreview.release();
            mTransMatForPreview = null;
        }
        if (mPreviewImage != null) {
            StickerDIYUtils.recycle(mPreviewImage);
            mPreviewImage = null;
        }
        if (mTransMatForPreviewHistory != null) {
            mTransMatForPreviewHistory.clear();
            mTransMatForPreviewHistory = null;
        }
        if (mEraserMatForPreview != null) {
            mEraserMatForPreview.release();
            mEraserMatForPreview = null;
        }
        if (mEraserMatForPreviewHistory != null) {
            mEraserMatForPreviewHistory.clear();
            mEraserMatForPreviewHistory = null;
        }
        if (mTransMatForLine != null) {
            mTransMatForLine.release();
            mTransMatForLine = null;
        }
        if (mTransMatForLineHistory != null) {
            mTransMatForLineHistory.clear();
            mTransMatForLineHistory = null;
        }
        if (mLineImage != null) {
            StickerDIYUtils.recycle(mLineImage);
            mLineImage = null;
        }
        if (mLineImage != null) {
            StickerDIYUtils.recycle(mLineImage);
            mLineImage = null;
        }
        if (mWatershedMask != null) {
            mWatershedMask.release();
            mWatershedMask = null;
        }
        if (mWatershedMaskHistory != null) {
            mWatershedMaskHistory.clear();
            mWatershedMaskHistory = null;
        }
        if (mShapeMaskContainer != null) {
            mShapeMaskContainer.setOnTouchListener(null);
            mShapeMaskContainer = null;
        }
        removeAllViews();
    }

    /**
     * Pushes clones of all five working Mats. Only the line stack's size is checked, which relies
     * on the five stacks being equal in length: at 20 entries, each drops and releases index 0,
     * giving 19, and the push brings it back to 20.
     */
    public void addHistory() {
        if (mTransMatForLineHistory.size() == MAX_STEP) {
            mTransMatForLineHistory.get(0).release();
            mTransMatForLineHistory.remove(0);
            mWatershedMaskHistory.get(0).release();
            mWatershedMaskHistory.remove(0);
            mTransMatForPreviewHistory.get(0).release();
            mTransMatForPreviewHistory.remove(0);
            mEraserMatForPreviewHistory.get(0).release();
            mEraserMatForPreviewHistory.remove(0);
            mTransparentMatForPreviewHistory.get(0).release();
            mTransparentMatForPreviewHistory.remove(0);
        }
        mTransMatForLineHistory.add(mTransMatForLine.clone());
        mWatershedMaskHistory.add(mWatershedMask.clone());
        mTransMatForPreviewHistory.add(mTransMatForPreview.clone());
        mEraserMatForPreviewHistory.add(mEraserMatForPreview.clone());
        mTransparentMatForPreviewHistory.add(mTransparentMatForPreview.clone());
    }

    /**
     * Pops and releases the top stepCount snapshots from each stack; a count larger than a stack's
     * size makes Stack.peek throw EmptyStackException.
     */
    public void cleanHistory(int stepCount) {
        for (int i = 0; i < stepCount; i++) {
            mTransMatForPreviewHistory.peek().release();
            mTransMatForPreviewHistory.pop();
            mEraserMatForPreviewHistory.peek().release();
            mEraserMatForPreviewHistory.pop();
            mTransparentMatForPreviewHistory.peek().release();
            mTransparentMatForPreviewHistory.pop();
            mTransMatForLineHistory.peek().release();
            mTransMatForLineHistory.pop();
            mWatershedMaskHistory.peek().release();
            mWatershedMaskHistory.pop();
        }
    }

    /**
     * Decides whether an eraser release should skip watershed and the history push. It compares
     * the non-zero gray pixel counts of the working preview and of the newest snapshot. Equal
     * counts mean a skip, with a toast when the count is non-zero. A count that dropped to zero is
     * also skipped when only the initial snapshot exists or the current index is 0.
     */
    private boolean checkToSkipOnErase() {
        boolean isSkip = false;
        Mat grayPreview = new Mat();
        Imgproc.cvtColor(mTransMatForPreview, grayPreview, Imgproc.COLOR_BGR2GRAY, 1);
        int currentNonZeroCount = Core.countNonZero(grayPreview);
        Imgproc.cvtColor(mTransMatForPreviewHistory.peek(), grayPreview, Imgproc.COLOR_BGR2GRAY, 1);
        int preNonZeroCount = Core.countNonZero(grayPreview);
        if (currentNonZeroCount == preNonZeroCount) {
            isSkip = true;
            if (currentNonZeroCount != 0) {
                mToast = StickerDIYUtils.restart(getContext(), mToast,
                        2131296734);
            }
        } else if (currentNonZeroCount == 0) {
            if (mTransMatForPreviewHistory.size() == 1) {
                isSkip = true;
            } else if ((mTransMatForPreviewHistory.size() != 1) && (mCurrentStepIndex == 0)) {
                isSkip = true;
            }
        }
        return isSkip;
    }

    /**
     * Builds the sticker from the current masks and returns CutoutContainer's bitmap, or null when
     * there is no image, when nothing has been drawn and no shapes exist and isAction is false, or
     * when the combined mask is empty. With isAction set, it also repaints the transparent,
     * preview and line layers to show the outline.
     */
    public Bitmap cutout(boolean isAction) {
        Bitmap bitmap;
        if (mTransMatForLineHistory == null) {
            return null;
        }
        if ((mTransMatForLineHistory.size() == 1) && (mShapeMaskContainer.getChildCount() == 0)
                && !isAction) {
            return null;
        }
        Mat mixTransMatForPreviewMat = mTransMatForPreview.clone();
        Mat tempEraserForPreviewMat = mEraserMatForPreview.clone();
        Mat eraserMask = new Mat();
        // Eraser marks (sRed in the eraser Mat) become sPurple in the mix, and the rect dilation
        // by the container's spread widens both the kept region and the erased marks.
        Core.inRange(tempEraserForPreviewMat, ImageProcessor.sRed, ImageProcessor.sRed, eraserMask);
        mixTransMatForPreviewMat.setTo(ImageProcessor.sPurple, eraserMask);
        Mat mixElement = Imgproc.getStructuringElement(Imgproc.CV_SHAPE_RECT, new Size(
                mCutOutContainer.getSpread(), mCutOutContainer.getSpread()),
                new Point(-1, -1));
        Imgproc.dilate(mixTransMatForPreviewMat, mixTransMatForPreviewMat, mixElement);

        FrameLayout stickMaskContainer = mShapeMaskContainer;
        if (stickMaskContainer != null) {
            // Each ShapeMask is rendered into a bitmap the size of the Mat through its own view
            // matrix, and its non-zero gray pixels are set to sRed. This overwrites sPurple, so
            // erased pixels that fall inside a shape are kept.
            for (int i = 0; i < stickMaskContainer.getChildCount(); i++) {
                if ((stickMaskContainer.getChildAt(i).getId() == InnerIDTable.CONTROL_BTN_CANCEL_ID)
                        || (stickMaskContainer.getChildAt(i).getId() == InnerIDTable.CONTROL_BTN_ADJUST_ID)) {
                    continue;
                }
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ((ShapeMask) stickMaskContainer
                        .getChildAt(i)).getLayoutParams();
                int marginSize = getContext().getResources().getDimensionPixelSize(
                        R.dimen.cutout_navbar_button_height);
                int padding = getContext().getResources().getDimensionPixelSize(
                        R.dimen.cutout_navbar_button_padding);
                Bitmap stickBitmap = Bitmap.createBitmap(mixTransMatForPreviewMat.width(),
                        mixTransMatForPreviewMat.height(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(stickBitmap);
                canvas.setMatrix(((ShapeMask) stickMaskContainer.getChildAt(i)).getMatrix());
                // Offsets the drawing by the navbar button height dimension plus 1 pixel in both
                // axes before the shape's image view draws.
                canvas.translate(marginSize + 1, marginSize + 1);
                ((ShapeMask) stickMaskContainer.getChildAt(i)).getImageView().draw(canvas);
                Mat stickMaskMat = new Mat();
                Utils.bitmapToMat(stickBitmap, stickMaskMat);
                Imgproc.cvtColor(stickMaskMat, stickMaskMat, Imgproc.COLOR_BGRA2GRAY);
                mixTransMatForPreviewMat.setTo(ImageProcessor.sRed, stickMaskMat);
            }
        }

        eraserMask.release();
        // Pixels still purple after the shapes are applied are the final erased area: they are
        // cleared in the mix, and the eraser copy is rebuilt to hold only them as sRed.
        Core.inRange(mixTransMatForPreviewMat, ImageProcessor.sPurple, ImageProcessor.sPurple,
                eraserMask);
        mixTransMatForPreviewMat.setTo(ImageProcessor.sTrans, eraserMask);
        tempEraserForPreviewMat.setTo(ImageProcessor.sTrans);
        tempEraserForPreviewMat.setTo(ImageProcessor.sRed, eraserMask);
        // Pads the mask by the border thickness on all four sides, so an outline drawn around
        // content at the image edge is not cut off; later Mats are padded the same way to keep
        // their sizes equal.
        Core.copyMakeBorder(mixTransMatForPreviewMat, mixTransMatForPreviewMat,
                mCutOutContainer.getBorderThickness(), mCutOutContainer.getBorderThickness(),
                mCutOutContainer.getBorderThickness(), mCutOutContainer.getBorderThickness(),
                Core.BORDER_CONSTANT, ImageProcessor.sTrans);
        Mat grayPreview = new Mat();
        Imgproc.cvtColor(mixTransMatForPreviewMat, grayPreview, Imgproc.COLOR_BGR2GRAY, 1);
        // An empty mask blanks the transparent layer with sTrans2, resets the cutout container and
        // returns null.
        if (Core.countNonZero(grayPreview) == 0) {
            Logger.d(getClass(), "Mask is empty.");
            Mat transMatForCutOut = new Mat(grayPreview.size(), CvType.CV_8UC4);
            transMatForCutOut.setTo(ImageProcessor.sTrans);
            Mat tempMat = transMatForCutOut.clone();
            tempMat.setTo(ImageProcessor.sTrans2);
            ImageProcessor.showMatAsImage(tempMat, mTransparentImage);
            tempMat.release();
            transMatForCutOut.release();
            mixTransMatForPreviewMat.release();
            grayPreview.release();
            tempEraserForPreviewMat.release();
            eraserMask.release();
            mCutOutContainer.reset();
            bitmap = null;
        } else {
            Mat outlineMat = new Mat(grayPreview.size(), CvType.CV_8U);
            int borderThickness;
            // A kernel of size 0 is not usable for dilation, so the thickness is raised to 1; with
            // thickness 10, the dilation widens the mask by about 5 pixels on each side.
            if (mCutOutContainer.getBorderThickness() <= 0) {
                borderThickness = 1;
            } else {
                borderThickness = mCutOutContainer.getBorderThickness();
            }
            Mat element = Imgproc.getStructuringElement(Imgproc.CV_SHAPE_RECT,
                    new Size(borderThickness, borderThickness), new Point(-1, -1));
            Imgproc.dilate(grayPreview, outlineMat, element);

            List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
            // Outer contours of the dilated mask are filled in the border colour (thickness -1
            // fills, and 16 is Imgproc.LINE_AA), which forms the outline band around the sticker.
            Imgproc.findContours(outlineMat, contours, new Mat(), Imgproc.RETR_EXTERNAL,
                    Imgproc.CHAIN_APPROX_NONE, new Point(0, 0));

            Mat transMatForCutOut = new Mat(grayPreview.size(), CvType.CV_8UC4);
            transMatForCutOut.setTo(ImageProcessor.sTrans);
            for (int i = 0; i < contours.size(); i++) {
                Imgproc.drawContours(transMatForCutOut, contours, i,
                        mCutOutContainer.getBorderColorScalar(), -1, 16, new Mat(), 0, new Point(0,
                                0));
            }
            // The eraser Mat is padded to the same size, so its marks can clear the outline
            // wherever the user erased.
            Core.copyMakeBorder(tempEraserForPreviewMat, tempEraserForPreviewMat,
                    mCutOutContainer.getBorderThickness(), mCutOutContainer.getBorderThickness(),
                    mCutOutContainer.getBorderThickness(), mCutOutContainer.getBorderThickness(),
                    Core.BORDER_CONSTANT, ImageProcessor.sTrans);
            Core.inRange(tempEraserForPreviewMat, ImageProcessor.sRed, ImageProcessor.sRed,
                    eraserMask);
            transMatForCutOut.setTo(ImageProcessor.sTrans, eraserMask);
            // For a touch action, the transparent layer shows only the outline band: background
            // and erased pixels get sTrans2 and the foreground gets sTrans. The preview and line
            // layers are blanked.
            if (isAction) {
                Mat borderMatForPreview = transMatForCutOut.clone();
                Mat foregroundMask = new Mat();
                Mat backgroundMask = new Mat();
                Core.inRange(mixTransMatForPreviewMat, ImageProcessor.sRed, ImageProcessor.sRed,
                        foregroundMask);
                Core.inRange(transMatForCutOut, ImageProcessor.sTrans, ImageProcessor.sTrans,
                        backgroundMask);
                borderMatForPreview.setTo(ImageProcessor.sTrans2, backgroundMask);
                borderMatForPreview.setTo(ImageProcessor.sTrans, foregroundMask);
                borderMatForPreview.setTo(ImageProcessor.sTrans2, eraserMask);
                ImageProcessor.showMatAsImage(mTempTransparentMatForPreview, mPreviewImage);
                ImageProcessor.showMatAsImage(borderMatForPreview, mTransparentImage);
                mTransMatForLine.setTo(ImageProcessor.sTrans);
                foregroundMask.release();
                backgroundMask.release();
                borderMatForPreview.release();
            }
            // A 3x3 dilation leaves a one-pixel ring just outside the mask.
            Mat element1 = Imgproc.getStructuringElement(Imgproc.CV_SHAPE_RECT,
                    new Size(3, 3), new Point(-1, -1));
            Imgproc.dilate(grayPreview, outlineMat, element1);

            // The original is made four-channel only so it can be padded and copied into the RGBA
            // result; it is converted back at once so watershed still receives three channels.
            Imgproc.cvtColor(mOriginMat, mOriginMat, Imgproc.COLOR_RGB2RGBA);
            Mat tmpOriginMat = new Mat(grayPreview.size(), CvType.CV_8UC4);
            Core.copyMakeBorder(mOriginMat, tmpOriginMat, mCutOutContainer.getBorderThickness(),
                    mCutOutContainer.getBorderThickness(), mCutOutContainer.getBorderThickness(),
                    mCutOutContainer.getBorderThickness(), Core.BORDER_CONSTANT, ImageProcessor.sTrans);
            Imgproc.cvtColor(mOriginMat, mOriginMat, Imgproc.COLOR_RGBA2RGB);
            // Original pixels are copied under the ring, the whole image is blurred 7x7 to soften
            // the outline and edge, and then original pixels are copied again under the exact
            // mask, so only the ring and the border stay blurred.
            tmpOriginMat.copyTo(transMatForCutOut, outlineMat);
            Imgproc.GaussianBlur(transMatForCutOut, transMatForCutOut, new Size(7, 7), 0, 0);
            tmpOriginMat.copyTo(transMatForCutOut, grayPreview);

            // Crops to the combined bounding rectangle of the outline contours, so the crop keeps
            // the border band; the submatrix shares data with transMatForCutOut, which is released
            // only after showMat returns.
            if (contours.size() > 0) {
                bitmap = mCutOutContainer.showMat(new Mat(transMatForCutOut, ImageProcessor
                        .combineContourRect(contours)));
            } else {
                bitmap = mCutOutContainer.showMat(transMatForCutOut);
            }

            mixTransMatForPreviewMat.release();
            grayPreview.release();
            outlineMat.release();
            element1.release();
            transMatForCutOut.release();
            tmpOriginMat.release();
            contours.clear();
            tempEraserForPreviewMat.release();
            eraserMask.release();
        }
        return bitmap;
    }

    /**
     * v must be a ShapeMask, or the casts throw. The new mask is added, every other mask is
     * deselected, and the control buttons are removed and re-added for this mask alone.
     */
    public void shape(View v) {
        if (mShapeMaskContainer == null) {
            mToast = StickerDIYUtils.restart(getContext(), mToast,
                    "Need to load image first.");
        } else {
            mShapeMaskContainer.addView(v);
            ((ShapeMask) v).removeSelected(mShapeMaskContainer);
            ((ShapeMask) v).setSelected(true);
            ShapeMask mask = (ShapeMask) v;
            ShapeMask.removeControlBtns(mShapeMaskContainer);
            ((ShapeMask) v).addControlBtns(mShapeMaskContainer, true);
        }
    }

    /**
     * Grows the drawn foreground strokes into a region with OpenCV watershed and merges the result
     * into the preview, eraser and transparent Mats. If no strokes are found, resultNew keeps its
     * initial sBlack fill and is used as the mask below as it is.
     */
    public void watershed() {
        Mat resultOld = new Mat();
        Mat resultNew = new Mat(mWatershedMask.size(), CvType.CV_8U, ImageProcessor.sBlack);
        Mat foreground = mWatershedMask.clone();
        Core.inRange(foreground, ImageProcessor.sForeground, ImageProcessor.sForeground,
                foreground);
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Imgproc.findContours(foreground, contours, new Mat(), Imgproc.RETR_EXTERNAL,
                Imgproc.CHAIN_APPROX_SIMPLE, new Point(0, 0));

        if (contours.size() > 0) {
            // All stroke contours are merged into one, so a single bounding rectangle and one
            // polyline set seed the foreground.
            contours = ImageProcessor.combineContour(contours);
            Rect rect = Imgproc.boundingRect(contours.get(0));
            double i = 0.0;
            double distance = 5.0;
            double interval = mThickness;
            double startTime = System.currentTimeMillis();
            // Run watershed with a background rectangle around the strokes until the foreground stops growing
            do {
                resultOld.release();
                resultOld = resultNew.clone();
                resultNew.setTo(ImageProcessor.sBlack);
                // The background marker rectangle sits (5 + i) * thickness outside the stroke
                // bounds; at thickness 8, that is 40 pixels on the first pass and 48 on the
                // second.
                double space = (distance + i) * interval;
                Point lt = new Point(rect.x - space, rect.y - space);
                Point br = new Point((rect.x + rect.width) + space, (rect.y + rect.height) + space);
                Imgproc.polylines(resultNew, contours, false, ImageProcessor.sForeground, mThickness);
                Imgproc.rectangle(resultNew, lt, br, ImageProcessor.sBackground, mThickness);
                // Watershed needs a 32-bit signed marker image; after conversion back to 8 bits,
                // only pixels labelled with sForeground's value survive the compare, as 255.
                resultNew.convertTo(resultNew, CvType.CV_32S);
                Imgproc.watershed(mOriginMat, resultNew);
                resultNew.convertTo(resultNew, CvType.CV_8U);
                Core.compare(resultNew, ImageProcessor.sForeground, resultNew, Core.CMP_EQ);
                i++;
            } while ((i != 2) && (Core.countNonZero(resultNew) > Core.countNonZero(resultOld)));
            double totTime = System.currentTimeMillis() - startTime;
            Logger.d(getClass(), "Compare " + i + " times. Use: " + (totTime / 1000.0) + " seconds");
        }

        // The grown region is marked as kept in the preview (sRed), cleared from the eraser marks
        // and made sTrans on the transparent layer, and any sBackground marker pixels are then
        // removed from the preview.
        mTransparentMatForPreview.setTo(ImageProcessor.sTrans, resultNew);
        mTransMatForPreview.setTo(ImageProcessor.sRed, resultNew);
        mEraserMatForPreview.setTo(ImageProcessor.sTrans, resultNew);
        Mat background = mWatershedMask.clone();
        Core.inRange(background, ImageProcessor.sBackground, ImageProcessor.sBackground, background);
        mTransMatForPreview.setTo(ImageProcessor.sTrans, background);
        ImageProcessor.showMatAsImage(mTransMatForPreview, mPreviewImage);

        ImageProcessor.showMatAsImage(mTempTransparentMatForPreview, mLineImage);

        foreground.release();
        background.release();
        resultOld.release();
        resultNew.release();
        // Clears the markers so the next stroke seeds watershed only with its own lines.
        mWatershedMask.setTo(ImageProcessor.sTrans);
    }

    /**
     * Undo: returns false when there is no image, or when this is not the first undo and only the
     * initial snapshot is left. Otherwise it points the working Mats at the second-newest
     * snapshots without cloning, redraws, recomputes the cutout without an action and pops the
     * newest entry. For example, with 3 entries it uses index 1, pops entry 2 and leaves 2
     * entries.
     */
    public boolean moveStep() {
        if (mTransMatForLineHistory == null) {
            return false;
        } else if (!mIsFirstStep && (mTransMatForLineHistory.size() == 1)) {
            mToast = StickerDIYUtils.restart(getContext(), mToast, R.string.history_cannot_back);
            return false;
        }
        if (mIsFirstStep) {
            mIsFirstStep = false;
        }
        int stepIndex = mTransMatForLineHistory.size() - 2;
        if (stepIndex >= 0) {
            mTransMatForPreview = mTransMatForPreviewHistory.get(stepIndex);
            mEraserMatForPreview = mEraserMatForPreviewHistory.get(stepIndex);
            mTransparentMatForPreview = mTransparentMatForPreviewHistory.get(stepIndex);
            mTransMatForLine = mTransMatForLineHistory.get(stepIndex);
            mWatershedMask = mWatershedMaskHistory.get(stepIndex);
            mCurrentStepIndex = stepIndex;
            ImageProcessor.showMatAsImage(mTransparentMatForPreview, mTransparentImage);
            cutout(false);
            cleanHistory(1);
        }
        if (mCurrentStepIndex == 0) {
            mToast = StickerDIYUtils.restart(getContext(), mToast, R.string.history_cannot_back);
        }
        return true;
    }

    /**
     * Applies one scale type to the base, preview and line layers; passing null copies the base
     * image's current type to the other two.
     */
    private void setAllImageScaleType(ScaleType scaleType) {
        if (mBaseImage != null) {
            if (scaleType == null) {
                scaleType = mBaseImage.getScaleType();
            } else {
                mBaseImage.setScaleType(scaleType);
            }
        }
        if (mPreviewImage != null) {
            mPreviewImage.setScaleType(scaleType);
        }
        if (mLineImage != null) {
            mLineImage.setScaleType(scaleType);
        }
    }

    /**
     * Applies one matrix to the base, preview and line layers; passing null copies the base
     * image's current matrix to the other two.
     */
    private void setAllImageMatrix(Matrix matrix) {
        if (mBaseImage != null) {
            if (matrix == null) {
                matrix = mBaseImage.getImageMatrix();
            } else {
                mBaseImage.setImageMatrix(matrix);
            }
        }
        if (mPreviewImage != null) {
            mPreviewImage.setImageMatrix(matrix);
        }
        if (mLineImage != null) {
            mLineImage.setImageMatrix(matrix);
        }
    }

    /**
     * Matrix.setScale discards any earlier pan and scales about the image centre; for a 400-pixel
     * width at scale 2, the x translation becomes 200 - 2*200 = -200, which getTransitionState
     * then copies to the shape container.
     */
    public void setScaleTo(float scale) {
        if ((mBaseImage == null) || (mPreviewImage == null)) {
            return;
        }
        Matrix matrix = new Matrix(mBaseImage.getImageMatrix());
        matrix.setScale(scale, scale, mBaseImage.getWidth() / 2, mBaseImage.getHeight() / 2);
        setAllImageMatrix(matrix);
        getTransitionState();
        setTransitionStateToStickMaskContainer();
    }

    /**
     * With the pivot at 0, the container scales from its top-left corner, as the image matrix
     * does, and the pan is added to its layout position so the masks follow the image.
     */
    public void setTransitionStateToStickMaskContainer() {
        if (mShapeMaskContainer != null) {
            mShapeMaskContainer.setPivotX(0);
            mShapeMaskContainer.setPivotY(0);
            mShapeMaskContainer.setScaleX(mScale);
            mShapeMaskContainer.setScaleY(mScale);
            mShapeMaskContainer.setTranslationX(mShapeMaskContainer.getLeft() + mTransX);
            mShapeMaskContainer.setTranslationY(mShapeMaskContainer.getTop() + mTransY);
        }
    }

    /**
     * Reads only the x scale, so the image zoom is taken to be uniform. Below a scale of 0.125,
     * the truncation gives a stroke width of 0.
     */
    public void getTransitionState() {
        mMatrix.set(mBaseImage.getImageMatrix());
        float[] values = new float[9];
        mMatrix.getValues(values);
        mTransX = values[2];
        mTransY = values[5];
        // values[0] is the x scale and values[2] and values[5] are the translations. The stroke
        // width is truncated to an int, and from scale 1 up never below 1: scale 2 gives 8/2 = 4,
        // scale 0.5 gives 8*0.5 = 4, and scale 3 gives 2.
        if (values[0] < 1.0f) {
            mThickness = (int) (8.0f * values[0]);
        } else {
            mThickness = Math.max(1, (int) (8.0f / values[0]));
        }
        mEraserThickness = mThickness * 4;
        mScale = values[0];
    }

    /**
     * Touch, click and setImage all read this reference without a null check, so it must be set
     * before any of them run.
     */
    public void setNavbarButtonContainer(NavbarButtonContainer navbarButtonContainer) {
        mNavbarButtonContainer = navbarButtonContainer;
    }

    /**
     * Registers the current click listener; if called before initView, mImageClickListener is
     * still null and no listener is attached.
     */
    public void setCutoutContainer(CutoutContainer cutOutContainer) {
        mCutOutContainer = cutOutContainer;
        mCutOutContainer.setOnClickListener(mImageClickListener);
    }

    public float getScale() {
        return mScale;
    }

    public int getThickness() {
        return mThickness;
    }

    /**
     * The value stands only until the next getTransitionState, which recomputes it from the zoom.
     */
    public void setThickness(int thinkness) {
        mThickness = thinkness;
    }

    public int getEraserThickness() {
        return mEraserThickness;
    }

    public void setEraserThickness(int eraserThinkness) {
        mEraserThickness = eraserThinkness;
    }

    public FrameLayout getShapeMaskContainer() {
        return mShapeMaskContainer;
    }

    /**
     * Set to true for the length of a gesture by ImageTouchDispatcher and shared across all
     * instances.
     */
    public static boolean isTouch() {
        return mIsTouch;
    }

    public static void setTouch(boolean isTouch) {
        mIsTouch = isTouch;
    }

    public static void setIsFirstStep(boolean isFirstStep) {
        mIsFirstStep = isFirstStep;
    }

    /**
     * Draws strokes in Mat coordinates during a gesture and runs segmentation and the cutout when
     * it ends. prePoint carries the last mapped position, so each MOVE draws the segment since the
     * previous event.
     */
    private class ContainerTouchListener implements OnTouchListener {
        private Point prePoint = new Point(0, 0);
        private Point curPoint = new Point(0, 0);

        public ContainerTouchListener() {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each working Mat is replaced by a copy before drawing, so this stroke cannot
                    // alter a snapshot already on a history stack, including those that moveStep
                    // points the fields at.
                    mTransMatForLine = mTransMatForLine.clone();
                    mTransparentMatForPreview = mTransparentMatForPreview.clone();
                    mTransMatForPreview = mTransMatForPreview.clone();
                    mEraserMatForPreview = mEraserMatForPreview.clone();
                    mWatershedMask = mWatershedMask.clone();
                    ImageProcessor.showMatAsImage(mTempTransparentMatForPreview, mTransparentImage);
                    ImageProcessor.showMatAsImage(mTransMatForPreview, mPreviewImage);
                    prePoint.x = (event.getX() - mTransX) / mScale;
                    prePoint.y = (event.getY() - mTransY) / mScale;
                    break;
                case MotionEvent.ACTION_UP:
                    // Only foreground or eraser focus produces a history entry; an eraser release
                    // that checkToSkipOnErase rejects refreshes the cutout without watershed or a
                    // new snapshot.
                    if (mNavbarButtonContainer.isFocusOnForeground()
                            || mNavbarButtonContainer.isFocusOnEraser()) {
                        if (mNavbarButtonContainer.isFocusOnEraser() && checkToSkipOnErase()) {
                            cutout(true);
                            break;
                        }
                        watershed();
                        addHistory();
                        // Points the current index at the snapshot just pushed.
                        mCurrentStepIndex = mTransMatForLineHistory.size() - 1;
                    }
                    cutout(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    curPoint.x = (event.getX() - mTransX) / mScale;
                    curPoint.y = (event.getY() - mTransY) / mScale;
                    // Foreground strokes are drawn white on the line layer and as sForeground
                    // markers for watershed. Eraser strokes use the fourfold width: they clear the
                    // line and preview Mats, record sRed eraser marks and paint sTrans2 on the
                    // transparent Mat.
                    if (mNavbarButtonContainer.isFocusOnForeground()) {
                        Imgproc.line(mTransMatForLine, prePoint, curPoint, ImageProcessor.sWhite,
                                mThickness, Imgproc.LINE_8, 0);
                        Imgproc.line(mWatershedMask, prePoint, curPoint, ImageProcessor.sForeground,
                                mThickness, Imgproc.LINE_8, 0);
                    } else if (mNavbarButtonContainer.isFocusOnEraser()) {
                        Imgproc.line(mTransMatForLine, prePoint, curPoint, ImageProcessor.sTrans,
                                mEraserThickness, Imgproc.LINE_8, 0);
                        Imgproc.line(mTransMatForPreview, prePoint, curPoint, ImageProcessor.sTrans,
                                mEraserThickness, Imgproc.LINE_8, 0);
                        Imgproc.line(mEraserMatForPreview, prePoint, curPoint, ImageProcessor.sRed,
                                mEraserThickness, Imgproc.LINE_8, 0);
                        Imgproc.line(mTransparentMatForPreview, prePoint, curPoint,
                                ImageProcessor.sTrans2, mEraserThickness, Imgproc.LINE_8, 0);
                        ImageProcessor.showMatAsImage(mTransMatForPreview, mPreviewImage);
                    }
                    ImageProcessor.showMatAsImage(mTransMatForLine, mLineImage);
                    prePoint.x = curPoint.x;
                    prePoint.y = curPoint.y;
                    break;
            }
            // Returning true keeps MOVE and UP events coming for this gesture.
            return true;
        }
    }

    /**
     * Passes events to the drawing listener only in IMAGE mode with foreground or eraser focus,
     * and records in the static flag whether a touch is in progress. Because it always returns
     * true, View.onTouchEvent does not run for these touches, so they do not trigger the click
     * listener on this view.
     */
    public class ImageTouchDispatcher implements OnTouchListener {
        private ContainerTouchListener mContainerTouchListener;
        private StickerDIYUtils.ScaledImageViewTouchListener mScaledImageViewTouchListener;

        public ImageTouchDispatcher() {
            mContainerTouchListener = new ContainerTouchListener();
            mScaledImageViewTouchListener = StickerDIYUtils.getScaleTouchListener()
                    .initConfigure(mBaseImage);
        }

        /**
         * Releases the scale listener and drops both references; onDetachedFromWindow calls this.
         */
        public void onDestroy() {
            mContainerTouchListener = null;
            mScaledImageViewTouchListener.onDestroy();
            mScaledImageViewTouchListener = null;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if ((mNavbarButtonContainer.getMode() == NavbarButtonContainer.MODE.IMAGE)
                    && (mNavbarButtonContainer.isFocusOnForeground() || mNavbarButtonContainer
                            .isFocusOnEraser())) {
                mContainerTouchListener.onTouch(v, event);
            }

            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    setTouch(true);
                    break;
                case MotionEvent.ACTION_UP:
                    setTouch(false);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    setTouch(false);
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Handles two mode switches, and every other combination does nothing. In CUTOUT mode, a click
     * from any view other than the cutout container restores MATRIX scaling, the saved matrix and
     * the shape transform, then returns to IMAGE mode. In IMAGE mode, a click on the cutout
     * container enters CUTOUT. Both switches swap this view's layout params with the cutout
     * container's.
     */
    public class ImageClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if ((mNavbarButtonContainer.getMode() == NavbarButtonContainer.MODE.CUTOUT)
                    && !v.equals(mCutOutContainer)) {
                setAllImageScaleType(ScaleType.MATRIX);
                setAllImageMatrix(mMatrix);
                setTransitionStateToStickMaskContainer();
                mNavbarButtonContainer.changeNavbarMode(NavbarButtonContainer.MODE.IMAGE);
                DIYImageContainer.this.setLayoutParams(StickerDIYUtils.swapLayoutParam(DIYImageContainer.this.getLayoutParams(), mCutOutContainer));
            } else if ((mNavbarButtonContainer.getMode() == NavbarButtonContainer.MODE.IMAGE)
                    && v.equals(mCutOutContainer)) {
                // The matrix is captured before the scale type changes, so the saved zoom and pan
                // are the ones the user set, ready to be restored by the other branch.
                getTransitionState();
                setAllImageScaleType(ScaleType.CENTER_INSIDE);
                mNavbarButtonContainer.changeNavbarMode(NavbarButtonContainer.MODE.CUTOUT);
                DIYImageContainer.this.setLayoutParams(StickerDIYUtils.swapLayoutParam(DIYImageContainer.this.getLayoutParams(), mCutOutContainer));
            }
        }
    }
}
