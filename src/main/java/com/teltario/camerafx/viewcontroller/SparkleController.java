/*
 * Lets the user paint sparkles over a photo with a finger and then bakes them into a full-size
 * copy of it. create allocates a transparent overlay the size of the working bitmap and hands it
 * to FxSparkleManager, which draws the sparkles into it. Touches pass through MultipleTouchModule
 * to touch_down, touch_move and touch_up. touch_move strokes a smoothed path onto a mask bitmap
 * and asks the manager for sparkles spaced by the stroke size in image pixels. handleOnDraw draws
 * the overlay through the view's display matrix and lazily builds the mask paint. save reloads the
 * original from its Uri, scales the overlay onto it and crops.
 */
package com.teltario.camerafx.viewcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.task.FxSparkleManager;
import com.teltario.camerafx.utils.FxImageLoader;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxImageView;
import com.teltario.camerafx.viewcontrollmodule.MultipleTouchModule;
import com.teltario.camerafx.viewcontrollmodule.TouchEventCallback;

public class SparkleController extends CommonController {
    private Uri mOriginalUri;
    private Bitmap mOriginalBitmap;
    private int   mImageWidth,mImageHeight;
    private Bitmap mDisplayBitmap;
    private Bitmap m2ndLayerBitmap;
    private Bitmap m3rdLayerBitmap;
    
    private RectF mCanvasScreen;
    
    private Canvas  mTopEraseMaskBitmapCanvas;
    
    private Paint mTopEraseMaskPaint;
    
    private Bitmap mTopEraseMaskBitmap;
    
    private Bitmap mColorFilterMaskBitmap;
    
    private Bitmap mColorCombineMaskBitmap;
    
    private Context mContext;
    private Path    mTouchPath    = new Path();
    private int     mTouchMode    = FxConstants.TOUCHMODE_NONE;
    
    private Thread mProcessThread = null;
    
    private float mX, mY;
    private static final float TOUCH_TOLERANCE = 4;
    private float mSparkleSize = 0.0f;
    private float mSparklePreX = 0.0f;
    private float mSparklePreY = 0.0f;
    
    private MultipleTouchModule mMultipleTouchModule;
    
    private FxSparkleManager mFxSparkleManager;
    
    /**
     * Runs on the thread that created the controller. Message 107 re-initializes the view without
     * resetting its bounds and message 108 only refreshes; both then end the processing state.
     * Exception messages are passed on to the caller.
     */
    private Handler mSparkleHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 107) {
                invalidateView(false);
                endProcessing();
            }
            else if (msg.what == 108) {
                refreshView();
                endProcessing();
            }
            else if (msg.what == FxConstants.MSG_PROCESSEXCEPTION) {
                passErrorMessage(msg);
            }
        }
    };
    
    public SparkleController(Context ctx, Handler callback, FxImageView fxImageView){
        super(ctx, callback, fxImageView);
        mContext = ctx;
    }
    
    @Override
    public void create(Uri uri, Bitmap baseImage, FxImageEffect effect) {
        mOriginalUri = uri;
        mOriginalBitmap = baseImage;
        m2ndLayerBitmap = Bitmap.createBitmap(mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight(), Config.ARGB_8888);
        m2ndLayerBitmap.eraseColor(Color.TRANSPARENT);
        mFxSparkleManager = new FxSparkleManager(mContext, m2ndLayerBitmap);
        mSparkleSize = 0.0f;
        mTouchMode = FxConstants.TOUCHMODE_SPREAD;
        if(FxUtility.isBitmapAlive(mOriginalBitmap)){
            RectF imageBounds = new RectF(0f, 0f, mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight());
            getFxImageView().initialize(mOriginalBitmap, imageBounds, imageBounds, 0);
        }
        initVariables();
        endProcessing();
    }

    /**
     * With resetCropObj false, null bounds are passed to initialize. The mask is rebuilt from its
     * previous contents, so painted strokes survive.
     */
    public void invalidateView(boolean resetCropObj) {
        if(FxUtility.isBitmapDied(mOriginalBitmap)){
            Log.e("SparkleController", "invalidateView fail");
            return;
        }
        initVariables(); //reset bitmap
        RectF imageBounds = null;
        if (resetCropObj) {
            imageBounds = new RectF(0f, 0f, mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight());
        }
        getFxImageView().setRotation(0);
        getFxImageView().initialize(mOriginalBitmap, imageBounds, imageBounds, 0);
    }

    /**
     * Requires mOriginalBitmap to be set. The current mask is passed in so initTopEraseMaskBitmap
     * can copy it into the freshly sized replacement.
     */
    private void initVariables(){
        mImageWidth = mOriginalBitmap.getWidth();
        mImageHeight = mOriginalBitmap.getHeight();
        initTopEraseMaskBitmap(mTopEraseMaskBitmap);
        switchOperationMode(getTouchMode());
    }

    /**
     * Built on the first handleOnDraw rather than in create. The CLEAR mode set here is corrected
     * right after by switchOperationMode.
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
        mTopEraseMaskPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
        // The blur radius reuses TOUCH_TOLERANCE (4) to soften the stroke edges.
        mTopEraseMaskPaint.setMaskFilter(new BlurMaskFilter(TOUCH_TOLERANCE, Blur.NORMAL));
    }


    /**
     * mapRadius turns an on-screen width into image pixels. If the image is shown at 2x, the
     * inverse matrix halves it, so 40 becomes 20.
     */
    private void setPaintStrokeWidth(Paint paint, float stroke){
        if(getFxImageView().getDisplayMatrixInverse() != null){
            paint.setStrokeWidth(getFxImageView().getDisplayMatrixInverse().mapRadius(stroke));
        } else {
            paint.setStrokeWidth(stroke);
        }
    }

    public int getTouchMode(){
        return mTouchMode;
    }
    
    /**
     * Before the paint exists, only the mode is recorded. Modes other than erase and spread leave
     * the transfer mode unchanged.
     */
    public void switchOperationMode(int mode) {
        mTouchMode = mode;
        if(mTopEraseMaskPaint != null){
            if(mTouchMode == FxConstants.TOUCHMODE_ERASE){
                // CLEAR wipes mask pixels under the stroke, while a null mode paints opaque black.
                mTopEraseMaskPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR)); 
            } else if(mTouchMode == FxConstants.TOUCHMODE_SPREAD){
                mTopEraseMaskPaint.setXfermode(null);
            }
        }
    }
    
    /**
     * An old mask of any size is stretched to fill the image. For example, a 500x250 mask on a
     * 1000x500 image gets scale (2, 2).
     */
    private void initTopEraseMaskBitmap(Bitmap mask){
        mTopEraseMaskBitmap = Bitmap.createBitmap(mImageWidth, mImageHeight, Config.ARGB_8888);
        mTopEraseMaskBitmap.eraseColor(Color.TRANSPARENT);
        mTopEraseMaskBitmapCanvas = new Canvas(mTopEraseMaskBitmap);
        if(mask != null){
            Matrix MaskMatrix = new Matrix();
            MaskMatrix.setScale((float)mImageWidth / (float)mask.getWidth(), (float)mImageHeight/ (float)mask.getHeight());
            mTopEraseMaskBitmapCanvas.drawBitmap(mask, MaskMatrix, null);
        }
    }
    
    public void resetTopEraseBitmap(Bitmap bmp) {
        initTopEraseMaskBitmap(bmp);
        // A new transparent overlay replaces the old one, and the manager is reset so later
        // sparkles are drawn into it.
        m2ndLayerBitmap = Bitmap.createBitmap(mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight(), Config.ARGB_8888);
        m2ndLayerBitmap.eraseColor(Color.TRANSPARENT);
        mFxSparkleManager.reset(m2ndLayerBitmap);
        refreshView();
    }
    
    @Override
    public void destroy() {
        // mFxSparkleManager is only set in create, so destroy must come after create.
        Log.d("SparkleController", "destroy");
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
        
        if(mProcessThread != null){
            mProcessThread.interrupt();
            mProcessThread = null;
        }
        mSparkleSize = 0.0f;
        mFxSparkleManager.destroy();
    }

    @Override
    public void setWatershedMask(Bitmap bmp, RectF cropRect) {
    }
    
    @Override
    public void applyEffect(FxImageEffect effect, int type){
        // Only one processing thread may run at a time; a second request while it is alive is
        // dropped with a warning.
        if (mProcessThread != null && mProcessThread.isAlive()) {
            Log.w("SparkleController", "still processing!");
            return;
        }
        
        startProcessing();
        mProcessThread = new Thread(){
            
            @Override
            public void run() {
            }
          }; 
          mProcessThread.start();
        
    }
    
    @Override
    public Bitmap save(FxImageEffect effect){
        boolean saving = true;
        int num_tries = 0;
        
        // default to scale the source by 1, i.e. original size
        int sampleSize = 1;
        
        Bitmap baseImage = null;
        
        // The preview bounds are read before loading so inverseCrop can map the crop rectangle
        // from preview size to the loaded size.
        float previewW = getFxImageView().getImageBounds().width();
        float previewH = getFxImageView().getImageBounds().height();
        
        if (mOriginalUri != null) {
            // Each OutOfMemoryError doubles sampleSize, so loads are tried at 1, 2, 4, 8 and 16.
            // The fifth failure leaves baseImage null, and null is returned. A null Uri also
            // returns null.
            while (saving) {
                try {
                    // try to get the original image with the specified size
                    baseImage = FxImageLoader.loadOriginalImage(mContext, mOriginalUri, sampleSize, FxConstants.IMAGE_SAVE_SIZE, FxConstants.IMAGE_SAVE_SIZE);
                    Canvas canvas = new Canvas(baseImage);
                    // The uniform factor assumes the loaded image keeps the overlay's aspect
                    // ratio. A 3000-wide image over a 1000-wide overlay gives factor 3.
                    float factor = (float) baseImage.getWidth()/m2ndLayerBitmap.getWidth();
                    Matrix matrix = new Matrix();
                    matrix.setScale(factor, factor);
                    canvas.drawBitmap(m2ndLayerBitmap, matrix, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
                    saving = false;
                } catch (OutOfMemoryError ex) {
                    baseImage = null;
                    num_tries = num_tries + 1;
                    if (num_tries < 5) {
                        // try again
                        System.gc();
                        sampleSize = sampleSize * 2;
                    } else {
                        Log.e("SparkleController", "OutOfMemoryError while getFinalBitmap!");
                        break;
                    }
                }
            }
        }
        
        if (baseImage != null) {
            Log.d("SparkleController", "save: [" + baseImage.getWidth() + ", " + baseImage.getHeight() + "]");
            RectF finalCrop = FxUtility.inverseCrop(effect.mCropRect, baseImage, previewW, previewH);
            baseImage = Bitmap.createBitmap(baseImage, (int) finalCrop.left, (int) finalCrop.top, (int) finalCrop.width(), (int) finalCrop.height());
        }
        
        return baseImage;
    }

    @Override
    public boolean handleTouchEvent(MotionEvent event) {

        if (getFxImageView().isEditing() && !getFxImageView().isProcessing() && !getFxImageView().isPreview()) {
            handleMultipleTouch(event);
        }
        
        return true;
    }

    /**
     * mX and mY become the reference point for the tolerance check and the curve control point in
     * touch_move. Clearing the previous sparkle point stops a new stroke from filling a gap back
     * to the last one.
     */
    private void touch_down(float x, float y) {
        if (getFxImageView().isAdjustMode()) {
            return;
        }

        if (FxConstants.DEBUG) {
            Log.d("SparkleController", "touch_down");
        }

        mX = x;
        mY = y;

        mSparklePreX = 0.0f;
        mSparklePreY = 0.0f;
        
        mTouchPath.reset();
        mTouchPath.moveTo(x, y);
        
        refreshView();
    }
    
    /**
     * The path is closed and then cleared. All mask drawing happens in touch_move.
     */
    private void touch_up() {
        if (getFxImageView().isAdjustMode()) {
            return;
        }
        if (FxConstants.DEBUG) {
            Log.d("SparkleController", "touch_up");
        }

        if (!mTouchPath.isEmpty()) {
            mTouchPath.lineTo(mX, mY);
            mTouchPath.reset();
        }

        mSparklePreX = 0.0f;
        mSparklePreY = 0.0f;
        
        refreshView();
    }

    private void touch_move(MotionEvent event, float x, float y) {
        // A move at (-1, -1) only drops the current path.
        if(x == -1.0f && y == -1.0f){
            mTouchPath.reset();
            return;
        }
        if (getFxImageView().isAdjustMode()) {
            return;
        }

        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // Moves under 4 pixels on both axes are ignored, e.g. a 3,3 move. mX and mY stay put, so
        // small moves add up until one crosses the threshold.
        if (dx < TOUCH_TOLERANCE && dy < TOUCH_TOLERANCE) {
            return;
        }

        // The control point is the previous point and the end is the midpoint to the new one,
        // which smooths the stroke into curves.
        mTouchPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);

        float size = getFxImageView().getStrokeSize();
        setPaintStrokeWidth(mTopEraseMaskPaint, size);
        
        mTopEraseMaskBitmapCanvas.drawPath(mTouchPath, mTopEraseMaskPaint);
        
        try {
            float pixelSize = getFxImageView().getPixelSize();
            float strokeSize = getFxImageView().getStrokeSize();
            if(getFxImageView().getDisplayMatrixInverse() != null){
                pixelSize = getFxImageView().getDisplayMatrixInverse().mapRadius(pixelSize);
                strokeSize = getFxImageView().getDisplayMatrixInverse().mapRadius(strokeSize);
            }
            Log.d("SparkleController", "pixelSize = " + pixelSize);
            Log.d("SparkleController", "strokeSize = " + strokeSize);
            // The ratio places pixelSize linearly between MINSTORKESIZE (0) and MAXSTORKESIZE (1).
            // Sizes outside that range give a ratio outside 0 to 1. It is only recomputed when the
            // size changes.
            if ( mSparkleSize != pixelSize) {
                mSparkleSize = pixelSize;
                float ratio = (mSparkleSize - FxConstants.MINSTORKESIZE) / (FxConstants.MAXSTORKESIZE - FxConstants.MINSTORKESIZE);
                Log.d("SparkleController", "ratio = " + ratio);
                mFxSparkleManager.setMaxSparkleSize(ratio);
            }
            // The cast applies before the multiply, so a stroke of 10.7 gives 10 * 2 = 20. A
            // stroke under 1 gives 0, which is raised to 2.
            int pointDist = (int) strokeSize * 2;
            if(pointDist/2 == 0){
                pointDist = 2;
            }
         
            // fill the gap to the previous sparkle point with evenly spaced sparkles
            if(mSparklePreX != 0.0f || mSparklePreY != 0.0f)
            {
                int dX = (int) (x - mSparklePreX);
                int dY = (int) (y - mSparklePreY);
                int dist = (int)Math.sqrt(Math.pow(dX, 2) + Math.pow(dY, 2));
                if(dist >= pointDist)
                {
                    // For example, from (100, 100) to (160, 180) with pointDist 20: dist is 100,
                    // so tDist = 100 / 10 = 10 steps of (6, 8). These give (106, 108) through
                    // (160, 180).
                    int tDist = dist / (pointDist/2); 
                    int tempX = 0;
                    int tempY = 0;
                    for(int nIndex = 1; nIndex <= tDist; nIndex ++) {
                        tempX = (int)((x - mSparklePreX)/tDist * (nIndex));
                        tempY = (int)((y - mSparklePreY)/tDist * (nIndex));
                        mFxSparkleManager.startSparkle((int)mSparklePreX + tempX, (int)mSparklePreY + tempY, pointDist);
                    }
                }
            }
            mFxSparkleManager.startSparkle((int)x, (int)y, pointDist);
                    
               
        } catch (Exception e) {
                // Any failure here skips only the sparkles. The stroke point is still recorded and
                // the view refreshed.
                e.printStackTrace();
                
        }
                
        mX = x;
        mY = y;
        mSparklePreX = x;
        mSparklePreY = y;
        refreshView();
    }
    
    @Override
    public void handleOnDraw(Canvas canvas){
        
        // The screen rectangle is taken once from the first canvas and reused for touch handling.
        if(mCanvasScreen == null){
            mCanvasScreen = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        
        if(mTopEraseMaskPaint == null){
            initAllMaskPaint();
            switchOperationMode(getTouchMode());
        }

        if (FxUtility.isBitmapAlive(m2ndLayerBitmap)) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            // The overlay is stored at image resolution and mapped to the screen here, so it
            // follows zoom and pan.
            canvas.drawBitmap(m2ndLayerBitmap, getFxImageView().getDisplayMatrix(), paint);
        }
        return;
    }
    
    private boolean handleMultipleTouch(MotionEvent event) {
        // No display matrix means the view has not been initialized yet, so the touch is ignored.
        if (getFxImageView().getDisplayMatrix() == null) {
            return true;
        }

        if (mMultipleTouchModule == null) {
            mMultipleTouchModule = new MultipleTouchModule(getFxImageView(), mTouchEventCallback);
        }
        
        return mMultipleTouchModule.handleMultipleTouch(event, mCanvasScreen);
    }
    
    /**
     * Bridges gesture callbacks to the stroke methods. touchUp ignores its coordinates and relies
     * on the last point from touch_move.
     */
    private TouchEventCallback mTouchEventCallback = new TouchEventCallback(){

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
}
