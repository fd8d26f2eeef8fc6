/*
 * Lets the user place a tilted rectangular frame over a photo: the color original shows inside the
 * frame and a grayscale copy covers everything outside it. create and invalidateView set up the
 * frame, the grayscale copy and a black mask of the frame's projected shape. handleOnDraw stacks
 * the layers, XOR-ing the mask out of the grayscale layer, then strokes the frame or stretches a
 * frame bitmap with a drop shadow. Touch and rotate calls change mFrameRect and the Camera-derived
 * matrix, then rebuild the mask on a worker thread that posts back to mPhotoInPhotoHandler for a
 * repaint. save repeats the same composition on a freshly loaded full-size image.
 */
package com.teltario.camerafx.viewcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.R;
import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.utils.CanvasUtility;
import com.teltario.camerafx.utils.FxImageLoader;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxImageView;

public class PhotoInPhotoController extends CommonController {

    private final boolean DEBUG = false;
    private final String TAG = "PhotoInPhotoController";

    private Context mContext = null;
    private FxImageView mFxImageView = null;
    private Drawable mCropIndicator;
    private Drawable mCropIndicatorPress;
    private int mSelectionIndicatorSize;

    private Paint mImagePaint = null;
    private Paint mXfermodePaint = null;
    private Uri mOriginalUri = null;

    private final boolean ENABLE_RESIZE = false;
    private final boolean UPDATE_BY_THREAD = true;
    private final boolean ALLOW_OVERLAY = true;
    /**
     * Holds the most recently started mask worker; each refreshByThread call replaces it with a
     * new thread.
     */
    private Thread mProcessThread = null;

    // TOUCH
    private final int MSG_TOUCH_REFRESH = 999;
    /**
     * Both start in screen pixels and are converted once into bitmap units through the inverse
     * display matrix on the first draw.
     */
    private int SHADOWOFFSET = 10;
    private int MAXSHADOWSIZE = 15;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_POINTER_UP; while set, the on-screen frame
     * is drawn without its shadow.
     */
    private boolean mIsTouching = false;

    // For input parameter
    private int mFrameColor = Color.WHITE;
    /**
     * Frame stroke width in screen pixels; initPaint and setFrameSize map it into bitmap units,
     * and drawFrameShadow derives the blur radius from it.
     */
    private int mFrameSize = 15;
    /**
     * -1 means no frame bitmap, so drawFrame strokes the rectangle with mPaint instead.
     */
    private int mFrameResourceId = -1;
    // For Paint, need to set paint's parameter while ImageView available
    private Paint mPaint = null;
    private Paint mShadowPaint = null;
    private int mShadowCornerIndex = 2; // default is
                                        // right-bottom.(0:left-top,1:right-top,2:right-bottom,3:left-bottom)

    // For Camera
    private float mOldRotateDegree = 0;
    /**
     * Maps the flat frame rectangle to its rotated projection around the frame center; the inverse
     * maps touch points back into flat frame space.
     */
    private Matrix mCameraMatrix = new Matrix();
    private Matrix mCameraInverseMatrix = new Matrix();

    // For frame
    private Bitmap mOriginalBitmap = null;
    private Bitmap mOriginalGrayBitmap = null;
    private Bitmap mFrameBitmap = null;
    /**
     * Taken from the canvas size on the first draw and used as the bounds of the offscreen layer;
     * destroy clears it so the next draw reads it again.
     */
    private RectF mCanvasScreen = null;
    private RectF mOriginalBitmapRect = new RectF();
    private Bitmap mMaskBitmap = null;
    private RectF mFrameRect = new RectF();
    /**
     * Baseline size for pinch zooming: mFrameMatrix scales this rectangle and only the result's
     * width and height reach mFrameRect.
     */
    private RectF mSaveFrameRect = new RectF();

    private float mRotateX = 0;
    private float mRotateY = 0;
    private float mRotateZ = 0;
    /**
     * 3, 4 and 5 select the X, Y and Z axis for setRotateDegree and getRotateDegree; the default 5
     * is Z.
     */
    private int mRotateDirection = 5;
    // For Touch
    private float mX = 0, mY = 0;
    private final int TOUCH_RANGE = 30;
    private final int TOUCH_NONE = 0;
    private final int TOUCH_POINTA = 1;
    private final int TOUCH_POINTB = 2;
    private final int TOUCH_POINTC = 3;
    private final int TOUCH_POINTD = 4;
    private final int TOUCH_MOVE = 5;
    private final int TOUCH_ZOOM = 6;
    /**
     * In the shown code this only takes TOUCH_NONE, TOUCH_MOVE or TOUCH_ZOOM.
     */
    private int mTouchMode = TOUCH_NONE;

    // For zoom,scale,translate
    private Matrix mFrameMatrix = new Matrix();
    private Matrix mMatrix = new Matrix();
    private Matrix mSavedMatrix = new Matrix();
    /**
     * Non-null only after a second finger lands; the twist rotation is applied only while it is
     * set.
     */
    private float[] lastEvent = null;
    /**
     * Finger distance at ACTION_POINTER_DOWN, the divisor of the zoom ratio; midPoint is the pivot
     * of that scale.
     */
    private float mPointersDist = 1f;
    private PointF midPoint = new PointF();

    public PhotoInPhotoController(Context context, Handler uiHandler, FxImageView imageView) {
        super(context, uiHandler, imageView);
        mContext = context;
        mFxImageView = imageView;
        // The normal and pressed indicator drawables are released by destroy, which clears their
        // callbacks.
        mCropIndicator = FxUtility.getDrawableResource(mContext, R.drawable.asus_camerafx_ic_ctrl_n);
        mCropIndicatorPress = FxUtility.getDrawableResource(mContext, R.drawable.asus_camerafx_ic_ctrl_p);

        mSelectionIndicatorSize = (int) mContext.getResources().getDimension(R.dimen.selection_indicator_size);
    }

    @Override
    public void create(Uri uri, Bitmap originalImage, FxImageEffect imageEffect) {
        // The Uri is kept for save, which decodes the original again at save resolution instead of
        // reusing this preview bitmap.
        mOriginalUri = uri;
        mOriginalBitmap = originalImage;
        Log.d(TAG, "create: " + FxUtility.isBitmapAlive(originalImage));
        // With a dead bitmap nothing is initialized, and handleOnDraw keeps returning early.
        if (FxUtility.isBitmapAlive(originalImage)) {
			RectF imageBound = new RectF(0, 0, originalImage.getWidth(), originalImage.getHeight());
			getFxImageView().initialize(originalImage, imageBound, imageBound, 0);
            // The frame resource id must be stored before invalidateView, because initVariables
            // decodes the frame bitmap from it.
            mFrameResourceId = imageEffect.mImageResourceId;
            invalidateView(false);
        }
    }

    /**
     * Resets the frame, rotation, grayscale copy and mask between startProcessing and
     * endProcessing, and has the view hand image drawing to this controller, which paints the
     * layers itself in drawView.
     */
    public void invalidateView(boolean resetCropObj) {
        startProcessing();

        initVariables();

        getFxImageView().setRotation(0);
        getFxImageView().setShowBitmap(false);
		getFxImageView().setEditMode(1);

        endProcessing();
    }

    private void initVariables() {
        mOriginalBitmapRect = new RectF(0, 0, mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight());

        // The frame starts at 70% of the bitmap, centered: a 1000x800 bitmap gives a 700x560 frame
        // at (150,120)-(850,680).
        float w = mOriginalBitmapRect.width() / 10 * 7;
        float h = mOriginalBitmapRect.height() / 10 * 7;
        mFrameRect = new RectF(mOriginalBitmapRect.centerX() - (w / 2), mOriginalBitmapRect.centerY() - (h / 2),
                mOriginalBitmapRect.centerX() + (w / 2), mOriginalBitmapRect.centerY() + (h / 2));
        mSaveFrameRect = new RectF(mFrameRect);
        mRotateX = 0;
        mRotateY = 0;
        // Starts with a 10 degree Z tilt, so the frame is visibly rotated from the first draw.
        mRotateZ = 10;
        // Must run before calculateFrameMask below, which projects the frame through
        // mCameraMatrix.
        canUpdateCameraDegree(mRotateX, mRotateY, mRotateZ, mFrameRect);

        // The grayscale copy is made once per reset and reused on every draw; only the mask is
        // rebuilt while editing.
        mOriginalGrayBitmap = FxUtility.toGrayscale(mOriginalBitmap);
        if (mFrameResourceId != -1) {
            // The frame bitmap becomes a square as large as the shorter bitmap side (800x800 in
            // the example above) and is stretched into the frame rectangle when drawn.
            float size = Math.min(mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight());
            mFrameBitmap = FxUtility.resizeImage(BitmapFactory.decodeResource(mContext.getResources(), mFrameResourceId), size, size);
        }

        mMaskBitmap = calculateFrameMask(mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight(), mCameraMatrix, mFrameRect);

        // initParameters
        mFrameColor = Color.WHITE;
        mFrameSize = FxConstants.MAXFRAMESIZE / 2;

        Log.d(TAG, "initVariables: " + mFrameSize + ", max: " + FxConstants.MAXFRAMESIZE + ", min: " + FxConstants.MINFRAMESIZE);
    }

    /**
     * Runs on the first draw because the stroke width must be converted through the display
     * matrix. If the inverse scales by 2 (image shown at half size), a 15 pixel frame becomes a 30
     * unit stroke in bitmap space, which appears 15 pixels wide on screen.
     */
    private void initPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(Color.WHITE);
        if (getFxImageView().getDisplayMatrixInverse() != null) {
            mPaint.setStrokeWidth(getFxImageView().getDisplayMatrixInverse().mapRadius(mFrameSize));
        } else {
            mPaint.setStrokeWidth(mFrameSize);
        }
        // For Shadows
        mShadowPaint = new Paint(mPaint);
        mShadowPaint.setColor(Color.BLACK);

        mImagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // Shares the image paint's flags; its XOR transfer mode is set only for the mask draw and
        // cleared right after.
        mXfermodePaint = new Paint(mImagePaint);
    }

    /**
     * Recycles only the bitmaps this controller created (grayscale copy, frame bitmap, mask); the
     * original bitmap supplied to create is left alone.
     */
    @Override
    public void destroy() {
        Log.d(TAG, "destroy");
        mCanvasScreen = null;
        if (mOriginalGrayBitmap != null) {
            mOriginalGrayBitmap.recycle();
            mOriginalGrayBitmap = null;
        }
        if (mFrameBitmap != null) {
            mFrameBitmap.recycle();
            mFrameBitmap = null;
        }
        if (mMaskBitmap != null) {
            mMaskBitmap.recycle();
            mMaskBitmap = null;
        }

        if (mCropIndicator != null) {
            mCropIndicator.setCallback(null);
            mCropIndicator = null;
        }
        if (mCropIndicatorPress != null) {
            mCropIndicatorPress.setCallback(null);
            mCropIndicatorPress = null;
        }
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that built the controller; worker threads post here so refreshView runs there. Message 108
     * also ends the processing state, while MSG_TOUCH_REFRESH only repaints.
     */
    private Handler mPhotoInPhotoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 108) {
                refreshView();
                endProcessing();
            } else if (msg.what == MSG_TOUCH_REFRESH) {
                refreshView();
            }
        }
    };

    /**
     * Drops pending touch-refresh messages so a burst of moves causes one repaint per delivered
     * result; each call still starts a new worker.
     */
    private void refreshByThread() {
        // Avoid too much requests send frequently
        mPhotoInPhotoHandler.removeMessages(MSG_TOUCH_REFRESH);
        applyEffect(null, MSG_TOUCH_REFRESH);
    }

    @Override
    public void setWatershedMask(Bitmap mask, RectF originalRect) {
    }

    /**
     * Only MSG_TOUCH_REFRESH starts work; other messages and the effect argument are ignored.
     */
    @Override
    public void applyEffect(FxImageEffect imageEffect, final int callbackMsg) {
        if (callbackMsg == MSG_TOUCH_REFRESH) {
            // The worker gets copies of the matrix and frame, so touches arriving during its run
            // cannot change the snapshot it projects.
            final Matrix cameraMatrix = new Matrix(mCameraMatrix);
            final RectF frameRect = new RectF(mFrameRect);
            mProcessThread = new Thread() {
                @Override
                public void run() {
                    // The worker replaces mMaskBitmap directly, and the UI thread draws whichever
                    // mask is current.
                    mMaskBitmap = calculateFrameMask(mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight(), cameraMatrix, frameRect);
                    Message.obtain(mPhotoInPhotoHandler, callbackMsg).sendToTarget();
                }
            };

            if (mIsTouching) {
            }

            mProcessThread.start();
        }
    }

    /**
     * Decodes the original from the Uri, limited to IMAGE_SAVE_SIZE, and composes it via doSaving.
     * Only OutOfMemoryError retries: sample sizes 1, 2, 4, 8 and 16 are tried, and the fifth error
     * gives up. Returns null when there is no Uri or every attempt fails.
     */
    @Override
    public Bitmap save(FxImageEffect imageEffect) {
        boolean noBitmap = true;
        int num_tries = 0;
        int sampleSize = 1;

		// The preview size is passed on so the crop rectangle can be converted into saved-image
		// pixels.
		float previewW = getFxImageView().getImageBounds().width();
		float previewH = getFxImageView().getImageBounds().height();
        Bitmap firstLayer = null;
        Bitmap finalResult = null;

        if (mOriginalUri != null) {
            while (noBitmap) {
                try {
                    firstLayer = FxImageLoader.loadOriginalImage(mContext, mOriginalUri, sampleSize,
                            FxConstants.IMAGE_SAVE_SIZE, FxConstants.IMAGE_SAVE_SIZE);
                    if (firstLayer != null) {
                        finalResult = doSaving(firstLayer, imageEffect, previewW, previewH);
                        if (FxUtility.isBitmapAlive(finalResult)) {
                            noBitmap = false;
                        }
                    }
                    // A null decode or a dead result ends the loop at once; only out-of-memory
                    // errors lead to another attempt.
                    if (noBitmap) {
                        break;
                    }
                } catch (OutOfMemoryError ex) {
                    firstLayer = null;
                    if (++num_tries >= 5) {
                        Log.e(TAG, "OutOfMemoryError while saving!");
                        break;
                    } else {
                        System.gc();
                        sampleSize *= 2;
                    }
                }
            }
        }

		// The decoded source is separate from the composed result, so it is recycled here.
		if (firstLayer != null) {
			firstLayer.recycle();
		}

        return finalResult;
    }

    /**
     * Repeats drawView's composition at save resolution. The mask, frame and camera matrix are all
     * in preview-bitmap coordinates, so the mask is resized and the frame drawn through
     * scaleMatrix: a 1000 wide preview saved at 4000 scales by 4, moving a frame left edge of 150
     * to 600 and scaling stroke and shadow widths by the same factor. It uses mPaint and
     * mShadowPaint, so a draw must already have created them.
     */
    private Bitmap doSaving(Bitmap originBitmap, FxImageEffect imageEffect, float previewW, float previewH) {
        RectF imageBound = new RectF(0, 0, originBitmap.getWidth(), originBitmap.getHeight());
        Log.d(TAG, "doSaving: " + imageBound.width() + " x " + imageBound.height());

        Bitmap finalBmp = Bitmap.createBitmap(originBitmap.getWidth(), originBitmap.getHeight(), Config.ARGB_8888);
        Canvas finalCanvas = new Canvas(finalBmp);

        Bitmap secondLayer = FxUtility.toGrayscale(originBitmap);

        // The mask is rebuilt from the current frame state, not taken from mMaskBitmap, and then
        // stretched to the saved image size.
        Bitmap maskLayer = calculateFrameMask(mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight(), mCameraMatrix, mFrameRect);
        maskLayer = FxUtility.resizeImage(maskLayer, imageBound.width(), imageBound.height());
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(imageBound.width() / mOriginalBitmap.getWidth(), imageBound.height() / mOriginalBitmap.getHeight());

        Log.d(TAG, "Save: " + imageBound.width() + " x " + imageBound.height());

        Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        finalCanvas.drawBitmap(originBitmap, 0, 0, imagePaint);

        // The offscreen layer confines the XOR to the grayscale layer; XOR-ing straight onto the
        // canvas would also clear the color original underneath.
        int sc = finalCanvas.saveLayer(imageBound.left, imageBound.top, imageBound.right, imageBound.bottom, null, Canvas.MATRIX_SAVE_FLAG
                | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

        finalCanvas.drawBitmap(secondLayer, 0, 0, imagePaint);

        Paint XfermodePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        // Where the opaque mask meets the opaque grayscale, XOR leaves full transparency, so the
        // color original shows through inside the frame.
        XfermodePaint.setXfermode(new PorterDuffXfermode(Mode.XOR));
        finalCanvas.drawBitmap(maskLayer, 0, 0, XfermodePaint);
        XfermodePaint.setXfermode(null);

        finalCanvas.restoreToCount(sc);

        sc = finalCanvas.save();
        // Scale is concatenated first and the camera matrix second, so frame points are rotated in
        // preview space and then scaled to saved pixels.
        finalCanvas.concat(scaleMatrix);
        int sc2 = finalCanvas.save();
        finalCanvas.concat(mCameraMatrix);
        drawFrameShadow(finalCanvas, mFrameRect, mCameraMatrix);
        drawFrame(finalCanvas, mFrameRect);
        finalCanvas.restoreToCount(sc2);
        finalCanvas.restoreToCount(sc);

		if (secondLayer != null) {
			secondLayer.recycle();
		}

		if (maskLayer != null) {
			maskLayer.recycle();
	}

		if (finalBmp != null) {
			// Crops the result to the rectangle FxUtility.inverseCrop derives from the effect's
			// crop rectangle and the preview size; imageEffect must be non-null here.
			RectF finalCrop = FxUtility.inverseCrop(imageEffect.mCropRect, finalBmp, previewW, previewH);
			finalBmp = Bitmap.createBitmap(finalBmp, (int) finalCrop.left, (int) finalCrop.top,
					(int) finalCrop.width(), (int) finalCrop.height());
		}

        return finalBmp;
    }

    /**
     * Repaints only on a real change; a frame bitmap, when present, is drawn without this color.
     * mPaint is created on the first draw, so this expects handleOnDraw to have run.
     */
    public void setFrameColor(int color) {
        if (mFrameColor != color) {
            mFrameColor = color;
            mPaint.setColor(mFrameColor);
            refreshView();
        }
    }

    public int getFrameColor() {
        return mFrameColor;
    }

    /**
     * Converts the new width into bitmap units the same way initPaint does; the shadow blur,
     * derived from mFrameSize, changes with it.
     */
    public void setFrameSize(int size) {
        if (mFrameSize != size) {
            mFrameSize = size;
            if (getFxImageView().getDisplayMatrixInverse() != null) {
                mPaint.setStrokeWidth(getFxImageView().getDisplayMatrixInverse().mapRadius(mFrameSize));
            } else {
                mPaint.setStrokeWidth(mFrameSize);
            }
            refreshView();
        }
    }

    public int getFrameSize() {
        return mFrameSize;
    }

    public void setRotateDirection(int d) {
        mRotateDirection = d;
    }

    public int getRotateDirection() {
        return mRotateDirection;
    }

    /**
     * Camera rotates about the origin, so the pre-translate moves the frame center to the origin
     * and the post-translate moves it back, making the frame turn about its own center. The modulo
     * keeps angles from -360 to 360 in range, e.g. -30 becomes 330, but -400 gives -40 because
     * Java's % keeps the sign.
     */
    private Matrix calculateCameraMatrix(float degree1, float degree2, float degree3) {
        Matrix matrix = new Matrix();
        Camera camera = new Camera();
        camera.save();
        // make sure the rotate value is in (0,360).
        camera.rotateX((degree1 - 0 + 360) % 360);
        camera.rotateY((degree2 - 0 + 360) % 360);
        camera.rotateZ((degree3 - 0 + 360) % 360);
        camera.getMatrix(matrix);
        matrix.preTranslate(mFrameRect.centerX() * -1, mFrameRect.centerY() * -1);
        matrix.postTranslate(mFrameRect.centerX(), mFrameRect.centerY());
        camera.restore();
        return matrix;
    }

    /**
     * Always accepts and installs the new matrix and its inverse. The pivot comes from mFrameRect,
     * not frameRect, so callers must update mFrameRect first, as moveFrame does.
     */
    public boolean canUpdateCameraDegree(float degree1, float degree2, float degree3, RectF frameRect) {
        Matrix tmpCameraMatrix = calculateCameraMatrix(degree1, degree2, degree3);
        RectF tmpFrame = new RectF(frameRect);
        tmpCameraMatrix.mapRect(tmpFrame);
        mCameraMatrix = new Matrix(tmpCameraMatrix);
        mCameraInverseMatrix = new Matrix();
        mCameraMatrix.invert(mCameraInverseMatrix);
        // Rotate is always pass.
        return true;
    }

    /**
     * The argument is an absolute angle for the selected axis, not an increment; any direction
     * other than 3, 4 or 5 changes nothing and skips the refresh.
     */
    public void setRotateDegree(int add) {
        boolean canSet = false;
        if (getRotateDirection() == 3) {
            if (canUpdateCameraDegree(add, mRotateY, mRotateZ, mFrameRect)) {
                mRotateX = add;
                canSet = true;
            }
        } else if (getRotateDirection() == 4) {
            if (canUpdateCameraDegree(mRotateX, add, mRotateZ, mFrameRect)) {
                mRotateY = add;
                canSet = true;
            }
        } else if (getRotateDirection() == 5) {
            if (canUpdateCameraDegree(mRotateX, mRotateY, add, mFrameRect)) {
                mRotateZ = add;
                canSet = true;
            }
        }
        if (canSet) {
            refreshByThread();
        }
    }

    /**
     * Truncates the float angle toward zero and returns 0 for an unknown direction.
     */
    public int getRotateDegree() {
        float degree = 0;
        if (getRotateDirection() == 3) {
            degree = mRotateX;
        } else if (getRotateDirection() == 4) {
            degree = mRotateY;
        } else if (getRotateDirection() == 5) {
            degree = mRotateZ;
        }
        return (int) degree;
    }

    /**
     * Allocates a new transparent bitmap the size of the preview bitmap and fills the projected
     * frame in opaque black, so it lines up pixel for pixel with the layers drawn through the same
     * display matrix.
     */
    private Bitmap calculateFrameMask(int w, int h, Matrix matrix, RectF frameRect) {
        Bitmap mask = Bitmap.createBitmap(w, h, Config.ARGB_8888);
        mask.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(mask);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(1);
        int sc = canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(frameRect, paint);
        canvas.restoreToCount(sc);

        return mask;
    }

    /**
     * translateXY maps the screen point into bitmap coordinates, the space of mFrameRect; the
     * event is always reported as handled.
     */
    @Override
    public boolean handleTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        boolean handle = true;
        float[] touchPoint = translateXY(x, y);
        x = touchPoint[0];
        y = touchPoint[1];

        handle = handleMultipleTouch(event, x, y);

        return handle;
    }

    private boolean handleMultipleTouch(MotionEvent event, float x, float y) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The touch point goes through the inverse camera matrix so the axis-aligned hit
                // test matches the tilted frame on screen; a point near a visible rotated corner
                // maps back inside the flat rectangle.
                RectF translateFrame = new RectF(mFrameRect);
                float[] point = new float[] {
                        x, y
                };
                mCameraInverseMatrix.mapPoints(point);
                mTouchMode = selectTouchPoint(point[0], point[1], translateFrame);
                mMatrix.set(mFrameMatrix);
                mSavedMatrix.set(mMatrix);
                lastEvent = null;
                mX = x;
                mY = y;
                mIsTouching = true;

                // Shadows are skipped while a finger is down; the software layer restored on
                // release is the one that renders setShadowLayer on lines on older platform
                // versions.
                mFxImageView.setLayerType(mFxImageView.getDefaultLayerType(), null);
                break;
            // One last mask rebuild captures the final position after the finger lifts.
            case MotionEvent.ACTION_UP:
                mFxImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                mTouchMode = TOUCH_NONE;
                mIsTouching = false;

                refreshByThread();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // After a pinch or twist, the shadow corner is chosen again for the new rotation.
                // The mode resets to none, so the remaining finger cannot drag the frame until a
                // new ACTION_DOWN.
                if (mTouchMode == TOUCH_ZOOM) {
                    mShadowCornerIndex = getShadowCornerIndex(mFrameRect, mCameraMatrix);
                    mFxImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                mTouchMode = TOUCH_NONE;
                lastEvent = null;
                mIsTouching = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTouchMode == TOUCH_MOVE) {
                    // Deltas are in bitmap coordinates and taken from the previous move event, so
                    // each step offsets the frame by only the new motion.
                    float dx = x - mX;
                    float dy = y - mY;
                    moveFrame(dx, dy);
                    mX = x;
                    mY = y;
                    refreshByThread();
                } else if (mTouchMode == TOUCH_ZOOM) {
                    // Scale is applied to the gesture-start matrix, not chained per event. Fingers
                    // that began 200 pixels apart and are now 300 apart give 1.5, so a 700x560
                    // baseline becomes 1050x840. Only that size is used; the pivot does not move
                    // the frame.
                    mMatrix.set(mSavedMatrix);

                    float newDist = FxUtility.spacing(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    // Distances of 10 or less are skipped, which prevents extreme ratios from
                    // nearly touching fingers.
                    if (newDist > 10f) {
                        float newScale = newDist / mPointersDist;
                        mMatrix.postScale(newScale, newScale, midPoint.x, midPoint.y);
                        float values[] = new float[9];
                        mMatrix.getValues(values);

                        RectF desireRectF = new RectF(mSaveFrameRect);
                        mMatrix.mapRect(desireRectF);
                        if (zoomInOutFrame(desireRectF)) {
                            mFrameMatrix.set(mMatrix);
                        }
                    }
                    if (lastEvent != null) {
                        // The twist since the previous event is subtracted from the Z angle: from
                        // 30 to 40 degrees with mRotateZ at 10 gives 0. The modulo keeps the
                        // result between -360 and 360.
                        float newRotateDegree = FxUtility.CalculateRotation(event);
                        float degree = newRotateDegree - mOldRotateDegree;
                        float zDegree = (mRotateZ - degree) % 360;
                        if (canUpdateCameraDegree(mRotateX, mRotateY, zDegree, mFrameRect)) {
                            mRotateZ = zDegree;
                        }
                        mOldRotateDegree = newRotateDegree;
                    }
                    refreshByThread();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Zoom mode starts only when the fingers are more than 10 pixels apart, but the
                // rotation baseline is recorded either way.
                mPointersDist = FxUtility.spacing(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                if (mPointersDist > 10f) {
                    mSavedMatrix.set(mMatrix);
                    FxUtility.midPoint(midPoint, event);
                    mTouchMode = TOUCH_ZOOM;
                }
                lastEvent = new float[4];
                lastEvent[0] = event.getX(0);
                lastEvent[1] = event.getX(1);
                lastEvent[2] = event.getY(0);
                lastEvent[3] = event.getY(1);
                mOldRotateDegree = FxUtility.CalculateRotation(event);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * This method use to select which part of the object is selected.
     * 
     * @param point_x touch x value
     * @param point_y touch y value
     * @param frameRect frame rectangle
     * @return TOUCH_MOVE if the point is inside the frame, otherwise TOUCH_NONE.
     */
    private int selectTouchPoint(float point_x, float point_y, RectF frameRect) {
        int mode = TOUCH_NONE;
        float[] polygonPoints = new float[] {
                frameRect.left, frameRect.top, frameRect.right, frameRect.top, frameRect.right, frameRect.bottom, frameRect.left, frameRect.bottom
        };

        Point a = new Point((int) polygonPoints[0], (int) polygonPoints[1]);
        Point b = new Point((int) polygonPoints[2], (int) polygonPoints[3]);
        Point c = new Point((int) polygonPoints[4], (int) polygonPoints[5]);
        Point d = new Point((int) polygonPoints[6], (int) polygonPoints[7]);
        // inside frame check
        if (frameRect.contains(point_x, point_y)) {
            mode = TOUCH_MOVE;
        }
        return mode;
    }

    /**
     * mFrameRect is updated before the matrix is rebuilt, because calculateCameraMatrix pivots on
     * its center; mSaveFrameRect does not move, as only its size is used.
     */
    private void moveFrame(float dx, float dy) {
        RectF tmpFrame = new RectF(mFrameRect);
        tmpFrame.offset(dx, dy);
        mFrameRect.set(tmpFrame);
        canUpdateCameraDegree(mRotateX, mRotateY, mRotateZ, tmpFrame);
    }

    /**
     * Keeps the current center and takes only the desired size: center (500,400) with a 1050x840
     * target gives (-25,-20)-(1025,820). The matrix is not rebuilt here; in the zoom path the
     * rotation step that follows does that.
     */
    private boolean zoomInOutFrame(RectF desireRectangle) {
        float centerX = mFrameRect.centerX();
        float centerY = mFrameRect.centerY();
        float halfDW = desireRectangle.width() / 2;
        float halfDH = desireRectangle.height() / 2;
        RectF tmpFrame = new RectF(centerX - halfDW, centerY - halfDH, centerX + halfDW, centerY + halfDH);
        boolean allow = true;
        if (allow) {
            mFrameRect.set(tmpFrame);
        }
        return allow;
    }

    @Override
    public void handleOnDraw(Canvas canvas) {
        if (!FxUtility.isBitmapAlive(mOriginalBitmap)) {
            Log.d(TAG, "handleOnDraw not ready!");
            return;
        }

        // The layer bounds are read from the first canvas seen and kept until destroy clears them.
        if (mCanvasScreen == null) {
            mCanvasScreen = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        }

        // mPaint stays non-null after this, so the shadow constants are converted only once.
        if (mPaint == null) {
            initPaint();
            if (getFxImageView().getDisplayMatrixInverse() != null) {
                MAXSHADOWSIZE = (int) getFxImageView().getDisplayMatrixInverse().mapRadius(MAXSHADOWSIZE);
                SHADOWOFFSET = (int) getFxImageView().getDisplayMatrixInverse().mapRadius(SHADOWOFFSET);
            }
        }

        // The display matrix is passed both as display and as scale matrix, so the frame goes
        // through the camera matrix and then onto the screen.
        drawView(canvas, mCanvasScreen, getFxImageView().getDisplayMatrix(), mCameraMatrix, getFxImageView().getDisplayMatrix(), mOriginalBitmap,
                mOriginalGrayBitmap, mMaskBitmap, mFrameRect);
    }

    /**
     * Draws the color original, then an offscreen layer holding the grayscale copy with the mask
     * XOR-ed out, then the frame on top, and finally calls CanvasUtility.drawImageOutside with the
     * view's screen image bounds and background color.
     */
    private void drawView(Canvas canvas, RectF drawScreen, Matrix displayMatrix, Matrix cameraMatrix, Matrix scaleMatrix, Bitmap firstLayer,
            Bitmap secondLayer, Bitmap maskLayer, RectF frameRect) {
        if (displayMatrix != null) {
            canvas.drawBitmap(firstLayer, displayMatrix, mImagePaint);
        } else {
            canvas.drawBitmap(firstLayer, 0, 0, mImagePaint);
        }

        int sc = canvas.saveLayer(drawScreen.left, drawScreen.top, drawScreen.right, drawScreen.bottom, null, Canvas.MATRIX_SAVE_FLAG
                | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

        if (displayMatrix != null) {
            canvas.drawBitmap(secondLayer, displayMatrix, mImagePaint);
        } else {
            canvas.drawBitmap(secondLayer, 0, 0, mImagePaint);
        }

        // Without a live mask the grayscale layer stays whole and covers the entire image.
        if (FxUtility.isBitmapAlive(maskLayer)) {
            mXfermodePaint.setXfermode(new PorterDuffXfermode(Mode.XOR));
            if (displayMatrix != null) {
                canvas.drawBitmap(maskLayer, displayMatrix, mXfermodePaint);
            } else {
                canvas.drawBitmap(maskLayer, 0, 0, mXfermodePaint);
            }
            mXfermodePaint.setXfermode(null);
        }

        canvas.restoreToCount(sc);

        drawFrame(canvas, scaleMatrix, cameraMatrix, frameRect);
        
        CanvasUtility.drawImageOutside(canvas, mFxImageView.getScreenImageBounds(), mFxImageView.getBackgroundColor());
    }

    /**
     * Concatenation order means frame points are first rotated by the camera matrix and then
     * mapped by the scale matrix.
     */
    private void drawFrame(Canvas canvas, Matrix scaleMatrix, Matrix cameraMatrix, RectF frameRect) {
        int sc = canvas.save();
        canvas.concat(scaleMatrix);
        int sc2 = canvas.save();
        canvas.concat(cameraMatrix);
        if (!mIsTouching) {
            drawFrameShadow(canvas, frameRect, cameraMatrix);
        }
        drawFrame(canvas, frameRect);
        canvas.restoreToCount(sc2);
        canvas.restoreToCount(sc);
    }

    /**
     * A frame bitmap is stretched to fill the frame rectangle; otherwise the rectangle is stroked
     * with mPaint's color and width.
     */
    private void drawFrame(Canvas canvas, RectF frameRect) {
        if (FxUtility.isBitmapAlive(mFrameBitmap)){
            canvas.drawBitmap(mFrameBitmap, new Rect(0, 0, mFrameBitmap.getWidth(), mFrameBitmap.getHeight()), frameRect, mImagePaint);
        } else {
            canvas.drawRect(frameRect, mPaint);
        }
    }

    /**
     * Draws only the two edges meeting at the chosen corner, with the shadow offset toward that
     * corner; the frame drawn afterwards covers the lines, leaving only their shadow. The blur is
     * half the frame size, capped at MAXSHADOWSIZE: a size of 40 with a cap of 15 gives 15.
     */
    private void drawFrameShadow(Canvas canvas, RectF frameRect, Matrix cameraMatrix) {
        if (FxConstants.DEBUG) {
            Log.d(TAG, "drawFrameShadow: " + mShadowCornerIndex + ", mFrameSize: " + mFrameSize);
        }
        mShadowPaint.setStrokeWidth(mPaint.getStrokeWidth());
        int shadowSize = mFrameSize / 2;
        if (shadowSize > MAXSHADOWSIZE) {
            shadowSize = MAXSHADOWSIZE;
        }

        if (mShadowCornerIndex == 0) {
            // draw shadow
            mShadowPaint.setShadowLayer(shadowSize, -SHADOWOFFSET, -SHADOWOFFSET, Color.BLACK);
            canvas.drawLine(frameRect.left, frameRect.bottom, frameRect.left, frameRect.top, mShadowPaint);
            mShadowPaint.setShadowLayer(shadowSize, -SHADOWOFFSET, -SHADOWOFFSET, Color.BLACK);
            canvas.drawLine(frameRect.left, frameRect.top, frameRect.right, frameRect.top, mShadowPaint);
        } else if (mShadowCornerIndex == 1) {
            mShadowPaint.setShadowLayer(shadowSize, SHADOWOFFSET, -SHADOWOFFSET, Color.BLACK);
            canvas.drawLine(frameRect.left, frameRect.top, frameRect.right, frameRect.top, mShadowPaint);
            mShadowPaint.setShadowLayer(shadowSize, SHADOWOFFSET, -SHADOWOFFSET, Color.BLACK);
            canvas.drawLine(frameRect.right, frameRect.top, frameRect.right, frameRect.bottom, mShadowPaint);
        } else if (mShadowCornerIndex == 2) {
            mShadowPaint.setShadowLayer(shadowSize, SHADOWOFFSET, SHADOWOFFSET, Color.BLACK);
            canvas.drawLine(frameRect.right, frameRect.top, frameRect.right, frameRect.bottom, mShadowPaint);
            // draw shadow
            mShadowPaint.setShadowLayer(shadowSize, SHADOWOFFSET, SHADOWOFFSET, Color.BLACK);
            canvas.drawLine(frameRect.right, frameRect.bottom, frameRect.left, frameRect.bottom, mShadowPaint);
        } else if (mShadowCornerIndex == 3) {
            // draw shadow
            mShadowPaint.setShadowLayer(shadowSize, -SHADOWOFFSET, SHADOWOFFSET, Color.BLACK);
            canvas.drawLine(frameRect.right, frameRect.bottom, frameRect.left, frameRect.bottom, mShadowPaint);
            mShadowPaint.setShadowLayer(shadowSize, -SHADOWOFFSET, SHADOWOFFSET, Color.BLACK);
            canvas.drawLine(frameRect.left, frameRect.bottom, frameRect.left, frameRect.top, mShadowPaint);
        }
    }

    /**
     * Maps the four corners (0 left-top, 1 right-top, 2 right-bottom, 3 left-bottom) through
     * mCameraMatrix and picks the one nearest the bottom-right of their bounding box; on equal
     * distance the lower corner wins. With no rotation corner 2 sits exactly there, at distance 0.
     */
    private int getShadowCornerIndex(RectF frame, Matrix cameraMatrix) {
        RectF rect = new RectF(frame);
        float[] points = new float[] {
                frame.left, frame.top, frame.right, frame.top, frame.right, frame.bottom, frame.left, frame.bottom
        };

        mCameraMatrix.mapRect(rect);
        mCameraMatrix.mapPoints(points);

        int targetIndex = 0;
        float targetY = 0;
        // The starting distance, from that bottom-right point to the origin, serves as an upper
        // bound that any corner nearer than the origin undercuts.
        double distance = FxUtility.CalculateDistance(rect.right, rect.bottom, 0, 0);
        for (int i = 0; i < 4; i++) {
            float tmpX = points[i * 2];
            float tmpY = points[i * 2 + 1];
            double tmpDistance = FxUtility.CalculateDistance(tmpX, tmpY, rect.right, rect.bottom);
            if (tmpDistance < distance) {
                targetIndex = i;
                distance = tmpDistance;
                targetY = tmpY;
            } else if (tmpDistance == distance) {
                if (tmpY > targetY) {
                    targetIndex = i;
                    distance = tmpDistance;
                    targetY = tmpY;
                }
            }
        }
        return targetIndex;
    }
}
