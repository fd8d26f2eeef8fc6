/*
 * Applies a tilt-shift style blur: pixels near a line (line mode) or a point (circle mode) keep
 * the saturation-boosted original, a gradient zone blends toward a box-blurred copy, and the rest
 * stays blurred. applyEffect() starts a worker thread that loads a preview and calls
 * initMiniature(mode, listener). That call starts or reuses a LooperThread, which builds the pixel
 * arrays and recomputes the preview result whenever a drag, pinch or twist queues a mask message.
 * Handlers on the constructing thread relay results back and fade the white guide overlay. save()
 * repeats the blend at full resolution, halving the image after each OutOfMemoryError.
 */
package com.teltario.camerafx.viewcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.utils.FxImageLoader;
import com.teltario.camerafx.utils.FxRotationGestureDetector;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxImageView;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Shared state is read and written by three threads: the one handling touches and drawing, the
 * process thread started by the apply methods, and the LooperThread, which reads mFocusX, mSlope
 * and mScaleFactor while computing masks.
 */
public class MiniatureController  extends CommonController {
	private final String TAG = "MiniatureController";
	private Paint mLinePaint;
	/**
	 * One static SRC_ATOP transfer mode is shared by both guide paints.
	 */
	private  static Xfermode mXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
	private Paint mCirclePaint;
	private PointF mStartPoint;
	private PointF mStartPoint1;
	private PointF mStartPoint2;

	private PointF mEndPoint;
	private PointF mEndPoint1;
	private PointF mEndPoint2;
	private ScaleGestureDetector mScaleDetector;
	private FxRotationGestureDetector mRotateDetector;
	/**
	 * Band rotation in degrees, accumulated by RotateListener; drawMiniature() turns it into
	 * mSlope.
	 */
	private float mRotationDegrees = 0.0f;
	/**
	 * Multiplier on the sharp band's half-width; 1.3 is the value each reset restores, and
	 * ScaleListener keeps it between 1 and 3.
	 */
	private float mScaleFactor = 1.3f;
	private Context mContext;
	private Uri mOriginalUri;
	private Bitmap mOriginalBitmap;
   	private MiniatureListener mListener;
	private LooperThread mLooperThread;
	/**
	 * At most one live process thread; the apply methods refuse new work while it runs.
	 */
	private Thread mProcessThread = null;
	/**
	 * Guide half-width in screen pixels, one eighth of the shorter side of the on-screen image.
	 */
	private float mScreenLineRange;
	/**
	 * Band centre in screen coordinates; -1 after initMiniature() until the first drawMiniature()
	 * centres it.
	 */
	private float mFocusX;
	private float mFocusY;
	/**
	 * Size of the background bitmap that mOriAry, mBlurAry and mResultBmp are built from.
	 */
	private int mSrcWidth;
	private int mSrcHeight;
	/**
	 * Blurred three-channel pixels; the array object also serves as the lock between
	 * freshBlurAry() and miniatureMaskCalculate().
	 */
	private byte[] mBlurAry;
	/**
	 * Saturation-boosted original pixels, in the same layout as mBlurAry.
	 */
	private byte[] mOriAry;
	/**
	 * Box-blur kernel side, always odd because it only comes from getBlurSize().
	 */
	private int mBlurSize;
	private float mDefaultBlurSize;
	/**
	 * Scratch rect reused by handleMove() to hold the image bounds mapped to the screen.
	 */
	private RectF mScreenImageBoundsMiniature = new RectF();
	/**
	 * Slope of the band's centre line; 0 means horizontal.
	 */
	private double mSlope;
	/**
	 * Base half-width of the sharp band in unmapped image-bound units, one eighth of their shorter
	 * side.
	 */
	private float mImageLineRange;
	private float mPrevX;
	private float mPrevY;
	/**
	 * Preview-size output of miniatureMaskCalculate(), first as a matrix and then as the bitmap
	 * drawn by drawMiniature().
	 */
	private Mat mResultMat;
	private Bitmap mResultBmp;
	private FxImageEffect mImageEffect = new FxImageEffect();
	private long mInitTime = System.currentTimeMillis();
	/**
	 * Preview loaded by applyEffect() and posted with MSG_APPLY once initialization finishes.
	 */
	private Bitmap mBitmapResult = null;

	/**
	 * Messages handled by mMiniatureHandler.
	 */
	private static final int MSG_APPLY = 107;
	private static final int MSG_GET_SAVE_BUFFER = 108;
	private static final int MSG_OOM = 501;

	// Messages handled by mViewHandler on the main thread
	private static final int MSG_REFRESH_VIEW = 101;
	private static final int MSG_START_CALCULATE = 102;
	private static final int MSG_MINIATURE_INIT_FINISH = 103;
	private static final int MSG_BLUR_REFRESHED = 104;
	private static final int MSG_LOOPERREADY = 105;

	// Messages handled by the LooperThread
	private static final int MSG_CALCULATE_MINIATURE_MASK = 1;
	private static final int MSG_MINIATURE_INIT = 3;
	private static final int MSG_UPDATE_BLUR_AND_MASK = 4;

	/**
	 * Fade tick for the white guide overlay, posted every 100 ms until the alpha reaches zero.
	 */
	private final int MSG_FADE_OUT =  1001;
	/**
	 * Overlay alpha restored by fadein(); each tick subtracts DECREADE_OUTTER_OFFSET, so 180
	 * reaches zero after five ticks.
	 */
	private final int DEFAULT_ALPHA_OUTTER = 180;
	private final int DECREADE_OUTTER_OFFSET = 36;
	private int mFadeAlpha = DEFAULT_ALPHA_OUTTER;
	private boolean mShowFadeInOutMask = false;
	private boolean mInited = false;
	private boolean mInitMiniatureVariables = false;
	private boolean mLockMove = false;
	private static final int MINIATURE_MODE_LINE = 1;
	private static final int MINIATURE_MODE_CIRCLE = 2;
	private int mMode = 1;
	/**
	 * At this factor getBlurSize() returns the truncated default size, raised to the next odd
	 * number if even.
	 */
	private static final float DEFAULT_BLUR_FACTOR = 7;
	private float mBlurFactor = DEFAULT_BLUR_FACTOR;

	/**
	 * Bound to the looper of the thread that constructs the controller; installs the applied
	 * preview, ends processing after mode and blur changes, runs fade ticks and forwards
	 * OutOfMemoryErrors to passErrorMessage().
	 */
	private Handler mMiniatureHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bitmap tmp = null;
			if(msg.what == MSG_APPLY) {
				tmp = (Bitmap)msg.obj;
				if (tmp == null) {
					endProcessing();
					return;
				} else {
					try {
						// mOriginalBitmap gets its own copy because tmp is recycled at the end of
						// this method.
						mOriginalBitmap = FxUtility.copyBitmap(tmp);
						getFxImageView().setOriginalImage(tmp);
						invalidateView(false);
						endProcessing();
					} catch (OutOfMemoryError e) {
						Log.e(TAG, "MSG_APPLY OutOfMemoryError");
						Message.obtain(mMiniatureHandler, MSG_OOM, e).sendToTarget();
					}
				}
			}
			else if(msg.what == MSG_GET_SAVE_BUFFER) {
				endProcessing();
				refreshView();
			}
			else if(msg.what ==  MSG_FADE_OUT) {
				fadeout();
			}
			else if(msg.what == MSG_OOM) {
				passErrorMessage(msg);
			}
			// Only MSG_APPLY with a non-null bitmap sets tmp, and it is recycled even when the
			// copy above ran out of memory.
			if( tmp != null ) tmp.recycle();
		}
   	};
   	
   	/**
   	 * Main-thread side of the LooperThread protocol: relays completion to mListener and triggers
   	 * redraws and initialization.
   	 */
   	private Handler mViewHandler = new Handler() {
   		public void handleMessage(Message msg) {
   			if(msg.what == MSG_REFRESH_VIEW) {
   	   			refreshView();
   			}
   			else if(msg.what == MSG_START_CALCULATE) {
   				// Removing before sending leaves at most one pending init request.
   				mLooperThread.mHandler.removeMessages(MSG_MINIATURE_INIT);
   				mLooperThread.mHandler.sendEmptyMessage(MSG_MINIATURE_INIT);
   			}
   			else if(msg.what == MSG_MINIATURE_INIT_FINISH) {
   				if( mListener != null ) mListener.onInitFinished();
   			}
   			else if(msg.what == MSG_BLUR_REFRESHED) {
   				if (mListener != null) mListener.onBlurRefreshed();
   			}
   			else if(msg.what == MSG_LOOPERREADY) {
   				mLooperThread.mHandler.removeMessages(MSG_MINIATURE_INIT);
   				mLooperThread.mHandler.sendEmptyMessage(MSG_MINIATURE_INIT);
   			}
   		}
   	};
   	
	/**
	 * Gesture detectors and paints are set up here; pixel state waits for create() or
	 * applyEffect().
	 */
	public MiniatureController(Context context, Handler handler, FxImageView imageView) {
		super(context, handler, imageView);
		mContext = context;
		setupMiniature(context);
	}
	
	@Override
	public void create(Uri uri, Bitmap bmp, FxImageEffect imageEffect) {
		mOriginalUri = uri;
		mOriginalBitmap = FxUtility.copyBitmap(bmp);
		Log.d(TAG, "create: "+FxUtility.isBitmapAlive(mOriginalBitmap));
		if(FxUtility.isBitmapAlive(mOriginalBitmap)) {
			RectF originalImageBounds = new RectF(0, 0, mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight());
			getFxImageView().initialize(mOriginalBitmap, originalImageBounds, originalImageBounds, 0); 
		}
		if(imageEffect != null) {
			applyEffect(imageEffect, MSG_APPLY);
		} else {
			Log.e(TAG, "create effect obj is null");
		}
	}

	/**
	 * Reinitializes the image view with mOriginalBitmap and zero rotation; with isUpdateCropRect
	 * false both crop rects are passed as null.
	 */
	public void invalidateView(boolean isUpdateCropRect) {
		if(FxUtility.isBitmapDied(mOriginalBitmap)) {
			Log.e(TAG, "invalidateView fail");
			return;
		}
		RectF crop = null;
		if(isUpdateCropRect) {
			crop = new RectF(0, 0, mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight());
		}
		getFxImageView().setRotation(0f);
		getFxImageView().initialize(mOriginalBitmap, crop, crop, 0);
	}
	
	@Override
	public void destroy() {
		Log.d(TAG, "destroy");
		mMiniatureHandler.removeMessages(MSG_FADE_OUT);
		if(mProcessThread != null) {
			mProcessThread.interrupt();
			mProcessThread = null;
		}

		if(mLooperThread != null) {
			mLooperThread.removeAllMessages();
			if (mLooperThread.mHandler != null) {
				mLooperThread.mHandler.getLooper().quit();
			}
		}

		if(mOriginalBitmap != null){
			mOriginalBitmap.recycle();
			mOriginalBitmap = null;
		}
		if(mBitmapResult != null) {
			mBitmapResult.recycle();
			mBitmapResult = null;
		}
		if(mResultMat != null){
			mResultMat.release();
		}
		if(mResultBmp != null){
			mResultBmp.recycle();
			mResultBmp = null;
		}
	}
	
	/**
	 * Toggles between line and circle mode on the process thread, then posts MSG_GET_SAVE_BUFFER
	 * so the handler ends processing and redraws.
	 */
	public void applyExtraEffect() {
		// && binds tighter than ||, so a new thread starts when there is none or the previous one
		// has finished.
		if(mProcessThread == null || mProcessThread != null && !mProcessThread.isAlive()) {
			mProcessThread = new Thread() {
				public void run() {
					super.run();
					startProcessing();
					long initTimer2 = System.currentTimeMillis();
					changeMiniatureMode();
					if(FxConstants.DEBUG)
						Log.e(TAG, "applyExtraEffect time: "+(System.currentTimeMillis()-initTimer2));
					Message.obtain(mMiniatureHandler, MSG_GET_SAVE_BUFFER).sendToTarget();
				}
			};
			mProcessThread.start();
		} else {
			Log.w(TAG, "still processing!");
		}
	}
	
	
	/**
	 * Changes blur strength on the process thread; value is in tenths of a blur factor, so
	 * setBlurFactor() accepts 0 to 100 and throws outside that range or before initialization.
	 */
	public void applyExtraEffectBlur(final int value) {
		if(mProcessThread == null || mProcessThread != null && !mProcessThread.isAlive()) {
			mProcessThread = new Thread() {
				public void run() {
					super.run();
					startProcessing();
					long initTimer3 = System.currentTimeMillis();
					Log.d(TAG, "applyExtraEffectBlur(" + value + ")");
					// For example, value 70 gives factor 7.0, the default, and value 100 gives the
					// strongest blur.
					setBlurFactor((float)value / 10.0f);
					if(FxConstants.DEBUG)
						Log.e(TAG, "applyExtraEffectBlur time: "+(System.currentTimeMillis()-initTimer3));
					Message.obtain(mMiniatureHandler, MSG_GET_SAVE_BUFFER).sendToTarget();
				}
			};
			mProcessThread.start();
		} else {
			Log.w(TAG, "still processing!");
		}
	}
	
	@Override
	public void setWatershedMask(Bitmap mask, RectF cropRect) {	
	}
	
	@Override
	public void applyEffect(final FxImageEffect imageEffect, int what) {
		if(mProcessThread == null || mProcessThread != null && !mProcessThread.isAlive()) {
			mProcessThread = new Thread() {
				public void run() {
					super.run();
					startProcessing();
					// mImageEffect is read back in mMiniatureListener.onInitFinished() when the
					// preview is posted.
					mImageEffect = imageEffect;
					mInitTime = System.currentTimeMillis();
					mBitmapResult = FxImageLoader.loadPreviewOriginalImage(mContext, mOriginalUri
							, 1, (int)FxConstants.IMAGE_PREVIEW_SIZE, (int)FxConstants.IMAGE_PREVIEW_SIZE);
					// Returns once the LooperThread is started or signalled; completion arrives
					// later through mMiniatureListener.onInitFinished().
					initMiniature(MINIATURE_MODE_LINE, mMiniatureListener);
				}
			};
			mProcessThread.start();
		} else {
			Log.w(TAG, "still processing!");
		}
	}
	
	@Override
	public Bitmap save(FxImageEffect imageEffect) {
		final int SAVE_TRY_LIMIT = 5;
		Log.d(TAG, "save");
		Bitmap result = null;
		Bitmap tmpBitmap = null;
		Bitmap saveOri = FxImageLoader.loadSaveOriginBitmap(mContext, mOriginalUri, imageEffect.mEffect);
		RectF saveBmpCropRect = null;
		float previewWidth = getFxImageView().getImageBounds().width();
		float previewHeight = getFxImageView().getImageBounds().height();
		if(saveOri != null) {
			RectF crop = new RectF(imageEffect.mCropRect);
			// The crop rect is in preview coordinates; inverting the original-to-preview resize
			// matrix moves it into original pixels. If that matrix scales by 0.25, a crop of (100,
			// 100, 500, 400) becomes (400, 400, 2000, 1600). When inversion fails the rect is used
			// unchanged.
			Matrix matrix = FxUtility.getResizeImageMatrix(saveOri.getWidth(), saveOri.getHeight(),  previewWidth, previewHeight); 
			Matrix invertMatrix = new Matrix();
			invertMatrix.reset();
			if (matrix.invert(invertMatrix)) {
				invertMatrix.mapRect(crop);
			} 
			boolean success = false;
			int num_tries = 0;
			float scaleN = 1;
			// On OutOfMemoryError retry with the source scaled down by half each time
			while(!success) {
				try {
					//scale ori
					tmpBitmap = saveOri;
					saveBmpCropRect = new RectF(crop);
					// On retries scaleN is 2, 4, 8 or 16 and the crop rect shrinks with the
					// bitmap, so (400, 400, 2000, 1600) becomes (200, 200, 1000, 800) at scaleN 2.
					if(scaleN > 1) {
						Matrix scaleMatrix = new Matrix();
						scaleMatrix.reset();
						scaleMatrix.setScale(1/scaleN, 1/scaleN);
						tmpBitmap = Bitmap.createBitmap(saveOri, 0, 0, saveOri.getWidth(), saveOri.getHeight(), scaleMatrix, true);
						scaleMatrix.mapRect(saveBmpCropRect);
					}
					Log.d(TAG, "save: " + tmpBitmap.getWidth() + " x " + tmpBitmap.getHeight() + ", previewW: " + previewWidth + ", previewH: " + previewHeight);

					if(getFxImageView() != null) {
						// applyMiniature() rejects inputs whose aspect ratio differs from the
						// preview's by more than 0.01, and scales the band to the input width.
						result = applyMiniature(tmpBitmap);
					}
					success = true;
				} catch (OutOfMemoryError e) {
					num_tries++;
					// Five attempts in total, at scales 1, 1/2, 1/4, 1/8 and 1/16; after the fifth
					// failure result stays null.
					if (num_tries >= SAVE_TRY_LIMIT) {
						Log.d(TAG, "save exception: " + e);
						break;
					}
					System.gc();
					scaleN *= 2;					
				}
			}
		}
		
		// A degenerate crop falls back to the whole result, and a crop wider or taller than the
		// result is reset to span its full width or height from zero.
		if( result != null && saveBmpCropRect != null) {
			RectF crop = saveBmpCropRect;
			if(crop.width() <= 0 || crop.height() <= 0) {
				crop = new RectF(0, 0, result.getWidth(), result.getHeight());
			}
			if(crop.width() > result.getWidth()) {
				crop.left = 0;
				crop.right = result.getWidth();
			}
			if(crop.height() > result.getHeight()) {
				crop.top = 0;
				crop.bottom = result.getHeight();
			}
			result = Bitmap.createBitmap(result, (int)crop.left, (int)crop.top, (int)crop.width(), (int)crop.height());
		}

		if(tmpBitmap != null) {
			tmpBitmap.recycle();
		}
		if(saveOri != null) {
			saveOri.recycle();
		}
		return result;
	}
	
	@Override
	public boolean handleTouchEvent(MotionEvent event) {
		return handleMiniature(event);
	}

	@Override
	public void handleOnDraw(Canvas canvas) {
		if(mInited) {
			drawMiniature(canvas);
		}
	}
	 
	private boolean handleMiniature(MotionEvent event) {
		// Until the image view has display matrices, the event is consumed without effect.
		if (getFxImageView().getDisplayMatrix() == null || getFxImageView().getDisplayMatrixInverse() == null) {
			return true;
		}
		// A second finger locks dragging until ACTION_UP or ACTION_CANCEL, so a pinch or twist does
		// not also move the focus.
		if (event.getPointerCount() > 1) {
			mLockMove = true;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mPrevX = x;
			mPrevY = y;
			// A new touch shows the guide overlay at full alpha and cancels any pending fade tick.
			fadein();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mLockMove) {
				handleMove(x, y);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mPrevX = x;
			mPrevY = y;
			mLockMove = false;
			// Fade-out starts 100 ms after the finger lifts; fadeout() then reschedules itself.
			mMiniatureHandler.sendEmptyMessageDelayed(MSG_FADE_OUT, 100);
			break;
		}

		// Both detectors see every event, so a pinch and a twist can apply together; their
		// listeners queue mask recalculation.
		mScaleDetector.onTouchEvent(event);
		mRotateDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Creates the gesture detectors, the white anti-aliased guide paints and the six reusable
	 * guide endpoints.
	 */
	private void setupMiniature(Context context) {
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		mRotateDetector = new FxRotationGestureDetector(new RotateListener());
		mLinePaint = new Paint();
		mLinePaint.setAntiAlias(true);
		mLinePaint.setDither(true);
		mLinePaint.setColor(Color.WHITE);
		mLinePaint.setStrokeWidth(2.0f);
		mLinePaint.setXfermode(mXfermode);
		mCirclePaint = new Paint();
		mCirclePaint.setStyle(Paint.Style.STROKE);
		mCirclePaint.setColor(Color.WHITE);
		mCirclePaint.setAntiAlias(true);
		mCirclePaint.setStrokeWidth(2.0f);
		mCirclePaint.setXfermode(mXfermode);
		mStartPoint = new PointF();
		mStartPoint1 = new PointF();
		mStartPoint2 = new PointF();
		mEndPoint = new PointF();
		mEndPoint1 = new PointF();
		mEndPoint2 = new PointF();
	}


	/**
	 * Runs on the LooperThread: boosts saturation of the image view's background bitmap into
	 * mOriAry, box-blurs it into mBlurAry, allocates the preview-size result buffers, sets mInited
	 * and posts MSG_MINIATURE_INIT_FINISH. Returns early, with mInited still false, when no
	 * background bitmap is set.
	 */
	public void initMiniature() {
		if(getFxImageView().getBackgroundBitmap() == null) {
			Log.e(TAG, "initMiniature, bitmap == null");
			return;
		}

		mSrcWidth = getFxImageView().getBackgroundBitmap().getWidth();
		mSrcHeight = getFxImageView().getBackgroundBitmap().getHeight();
		Mat srcMat = new Mat();
		Utils.bitmapToMat(getFxImageView().getBackgroundBitmap(), srcMat);
		enhanceSaturation(srcMat, mSrcWidth, mSrcHeight);
		Mat blurMat = new Mat();
		mDefaultBlurSize = calDefaultBlurSize(mSrcWidth, mSrcHeight);
		// mBlurAry is always built with DEFAULT_BLUR_FACTOR here; setBlurFactor() rebuilds it
		// later through freshBlurAry().
		mBlurSize = getBlurSize(DEFAULT_BLUR_FACTOR, mDefaultBlurSize);
		Imgproc.blur(srcMat, blurMat, new org.opencv.core.Size(mBlurSize,mBlurSize));
		Log.d(TAG, "layer1 channels: "+srcMat.channels()+", mBlurSize: "+mBlurSize);
		// After enhanceSaturation() srcMat has three channels, so each array holds width × height
		// × 3 bytes, the layout setOutputAry() indexes.
		mOriAry = new byte[mSrcHeight*mSrcWidth*srcMat.channels()];
		srcMat.get(0, 0, mOriAry);
		srcMat.release();
		Log.d(TAG, "layer2 channels: "+blurMat.channels());
		mBlurAry = new byte[mSrcHeight*mSrcWidth*blurMat.channels()];
		blurMat.get(0, 0, mBlurAry);
		blurMat.release();
		if(mResultMat != null)
			mResultMat.release();
		// Any earlier result matrix is released before a new one replaces it.
		mResultMat = new Mat(mSrcHeight, mSrcWidth, CvType.CV_8UC3);
		mResultBmp = Bitmap.createBitmap(mSrcWidth, mSrcHeight, Bitmap.Config.ARGB_8888);
		// Set only after every buffer exists, because drawing and mask calculation check mInited
		// first.
		mInited = true;

		mViewHandler.removeMessages(MSG_MINIATURE_INIT_FINISH);
		mViewHandler.sendEmptyMessage(MSG_MINIATURE_INIT_FINISH);
	}
	
	/**
	 * Raises HSV saturation in place: values below 20 stay, all others gain 35 capped at 255, and
	 * srcMat is converted back to three-channel RGB.
	 */
	private void enhanceSaturation(Mat srcMat, int srcWidth, int srcHeight) {
		Mat mTempMat = new Mat();
    	Imgproc.cvtColor(srcMat, mTempMat, 41);	//CV_RGB2HSV);
    	List<Mat> channels = new ArrayList<Mat>();
    	Core.split(mTempMat, channels);
    	// One byte per pixel for the saturation plane, channel 1 of the HSV split.
    	byte[] result1 = new byte[srcHeight*srcWidth];
		channels.get(1).get(0, 0, result1);
		int THRESHOLD = 20;
		int OFFSET = 35;
    	// For example 15 stays 15, 100 becomes 135 and 240 is capped at 255; & 0xff reads each
    	// byte as 0 to 255.
    	for (int i=0;i<result1.length;i++) {
			int unsignedValue = result1[i]&0xff;
			if (unsignedValue < THRESHOLD) {
				continue;
			} else {
	    		int combined = unsignedValue+OFFSET;
	    		if (combined > 255) { 
	    			  combined = 255;
	    			}
	    		result1[i] = (byte)combined;
			}
		}
    	channels.get(1).put(0, 0, result1);
    	Core.merge(channels, mTempMat);
    	Imgproc.cvtColor(mTempMat, srcMat, 55);//CV_HSV2RGB);
    	mTempMat.release();
	}
	
	/**
	 * Resets focus, scale, rotation and slope and drops queued main-thread messages. It then
	 * either starts a LooperThread, whose MSG_LOOPERREADY triggers initialization, or clears the
	 * existing thread's queue and triggers it through MSG_START_CALCULATE.
	 */
	public void initMiniature(int mode, MiniatureListener listener) {
		mInited = false;
		mInitMiniatureVariables = false;
		// The focus stays at -1 until drawMiniature() runs calMiniatureVariables(), because
		// mInitMiniatureVariables is cleared above.
		mFocusX = -1;
		mFocusY = -1;
		mScaleFactor = 1.3f;
		mRotationDegrees = 0.0f;

		mSlope = 0.0;
		mMode = mode;
		mListener = listener;
		removeAllMainThreadMessages();
		if (mLooperThread != null) {
			mLooperThread.removeAllMessages();
			mViewHandler.sendEmptyMessage(MSG_START_CALCULATE);
		} else {
			mLooperThread = new LooperThread();
			mLooperThread.start();
		}
	}
	
	private void removeAllMainThreadMessages() {
		mViewHandler.removeMessages(MSG_START_CALCULATE);
		mViewHandler.removeMessages(MSG_MINIATURE_INIT_FINISH);
		mViewHandler.removeMessages(MSG_REFRESH_VIEW);
		mViewHandler.removeMessages(MSG_BLUR_REFRESHED);
		mViewHandler.removeMessages(MSG_LOOPERREADY);
	}
	
	public int getMiniatureMode() {
		return mMode;
	}
	
	/**
	 * setMiniatureMode() throws if initialization has not finished.
	 */
	private void changeMiniatureMode() {
		if (mMode == MINIATURE_MODE_LINE) {
			setMiniatureMode(MINIATURE_MODE_CIRCLE);
		} else {
			setMiniatureMode(MINIATURE_MODE_LINE);
		}
	}
	
	/**
	 * Restores default scale, rotation and slope, recentres the focus, flashes the guide overlay
	 * unless the tutorial runs, and queues a new mask.
	 */
	public void setMiniatureMode(int mode) {
		if (mode != MINIATURE_MODE_LINE && mode != MINIATURE_MODE_CIRCLE) {
			throw new IllegalArgumentException("mode must be MINIATURE_MODE_LINE or MINIATURE_MODE_CIRCLE");
		}
		if( !mInited ) {
			throw new IllegalStateException("setMode() error. The view initialize not finished, " +
					"you must listen onInitFinished() callback");
		}
		mMode = mode;
		mScaleFactor = 1.3f;
		mRotationDegrees = 0.0f;
		mSlope = 0.0;
		calMiniatureVariables();
		if(!getFxImageView().isTutorialRunning()) {
			fadein();
			mMiniatureHandler.sendEmptyMessageDelayed(MSG_FADE_OUT, 500);
		}
		refreshMiniatureView();
	}

	/**
	 * Queues one mask recalculation on the LooperThread, replacing any still pending.
	 */
	public void refreshMiniatureView() {
		if( !mInited ) {
			throw new IllegalStateException("refreshView() error. The view initialize not finished, " +
					"you must listen onInitFinished() callback");
		}
		mLooperThread.mHandler.removeMessages(MSG_CALCULATE_MINIATURE_MASK);
		mLooperThread.mHandler.sendEmptyMessage(MSG_CALCULATE_MINIATURE_MASK);
	}
	
	/**
	 * Takes a factor from 0 to 10, derives the new kernel size, discards queued LooperThread work
	 * and queues a blur rebuild followed by a mask recalculation.
	 */
	public void setBlurFactor(float factor) {
		if( !mInited ) {
			throw new IllegalStateException("setBlurFactor error. The view initialize not finished, " +
					"you must listen onInitFinished() callback");
		}
		if (factor < 0 || factor > 10) {
			throw new IllegalArgumentException("factor[0-10], current: " + factor);
		}
		mBlurFactor = factor;
		mBlurSize = getBlurSize(factor, mDefaultBlurSize);
		Log.d(TAG, "mBlurSize: " + mBlurSize);
		mLooperThread.removeAllMessages();
		mLooperThread.mHandler.sendEmptyMessage(MSG_UPDATE_BLUR_AND_MASK);
	}
	
	private static boolean isOdd(int number) {
		return (number & 1) == 1 ? true : false;
	}
	
	/**
	 * Base kernel size: the square root of the pixel count over 14000; a 1000 × 750 image gives
	 * sqrt(53.57), about 7.32.
	 */
	private float calDefaultBlurSize(int srcWidth, int srcHeight) {
		final float SCALE_DOWN_SIZE = 14000.0f;
		return (float)Math.sqrt(srcWidth*srcHeight / SCALE_DOWN_SIZE);
	}
	
	/**
	 * Linear in the factor, so factor 1 gives 1 and DEFAULT_BLUR_FACTOR gives defaultSize, then
	 * truncated and made odd. With defaultSize 7.32, factor 7 gives 7; factor 10 gives 10.48,
	 * truncated to 10 and raised to 11; factor 0 gives -0.05, truncated to 0 and raised to 1.
	 */
	private int getBlurSize(float factor, float defaultSize) {
		final int MIN_BLUR_SIZE = 1;
 		int blurSize = (int)((defaultSize-1.0f) * (factor-1.0f)/ (DEFAULT_BLUR_FACTOR-1.0f) + MIN_BLUR_SIZE);
 		if (!isOdd(blurSize)) {
 			blurSize += 1;
 		}
		return blurSize;
	}
	
	/**
	 * Converts the screen-space focus into image coordinates through the view's inverse display
	 * matrix.
	 */
	private float[] getLinePoint() {
		float point[] = {mFocusX, mFocusY};
		getFxImageView().getDisplayMatrixInverse().mapPoints(point);
		return point;
	}
	
	/**
	 * Half-width of the fully sharp zone in image units; with 1000 × 750 image bounds
	 * mImageLineRange is 93.75, and at scale 1.3 this is 121.875.
	 */
	private float getLineGap() {
		return mImageLineRange * mScaleFactor;
	}
	
	/**
	 * The blend zone is 0.8 × mImageLineRange wide regardless of scale, 75 in the example above,
	 * so blending ends at 196.875.
	 */
	private float getLineGradientGap() {
		float lineGap = getLineGap();	
		return lineGap +  mImageLineRange * 0.8f;
	}
	
	/**
	 * Moves the focus by the finger's movement since the last event, clamps it to the on-screen
	 * image bounds, queues a mask recalculation and redraws. Nothing happens when the mapped
	 * bounds are not a rectangle.
	 */
	private void handleMove(float x, float y) {
		mScreenImageBoundsMiniature.set(getFxImageView().getImageBounds());
		if( getFxImageView().getDisplayMatrix().mapRect(mScreenImageBoundsMiniature)) {
			float dx = x - mPrevX;
			float dy = y - mPrevY;
			mFocusX += dx;
			mFocusY += dy;
			mPrevX = x;
			mPrevY = y;
			// For example, with the image's left edge at 40, dragging the focus to 10 leaves it at
			// 40.
			if (mFocusX < mScreenImageBoundsMiniature.left) {
				mFocusX = mScreenImageBoundsMiniature.left;
			}
			if (mFocusY < mScreenImageBoundsMiniature.top) {
				mFocusY = mScreenImageBoundsMiniature.top;
			}
			if (mFocusX > mScreenImageBoundsMiniature.right) {
				mFocusX = mScreenImageBoundsMiniature.right;
			}
			if (mFocusY > mScreenImageBoundsMiniature.bottom) {
				mFocusY = mScreenImageBoundsMiniature.bottom;
			}
			if (mLooperThread != null && mLooperThread.mHandler != null) {
				mLooperThread.mHandler.removeMessages(MSG_CALCULATE_MINIATURE_MASK);
				mLooperThread.mHandler.sendEmptyMessage(MSG_CALCULATE_MINIATURE_MASK);
			}
			refreshView();
		}
	}
	
	
	/**
	 * Centres the focus on the screen bounds and derives the guide range in screen pixels and the
	 * band range in image units, each one eighth of the shorter side.
	 */
	private void calMiniatureVariables() {
		mFocusX = getFxImageView().getmScreenBounds().centerX();
		mFocusY = getFxImageView().getmScreenBounds().centerY();
		float range = 0;
		getFxImageView().getScreenImageBounds().set(getFxImageView().getImageBounds());
    	if( getFxImageView().getDisplayMatrix().mapRect(getFxImageView().getScreenImageBounds()) ) {
    		float width = 0;
    		float height = 0; 
    		width =  getFxImageView().getScreenImageBounds().width();
    		height = getFxImageView().getScreenImageBounds().height();
    		range = (width < height) ? width * 0.125f : height * 0.125f;    		 		
    		mScreenLineRange = range;
    	}
    	float width = getFxImageView().getImageBounds().width();
		float height = getFxImageView().getImageBounds().height();
		range = (width < height) ? width * 0.125f : height * 0.125f;
		mImageLineRange = range;
	}
	
	/**
	 * Rebuilds mBlurAry from mOriAry with the current mBlurSize, so the saturation boost is kept
	 * and earlier blurs do not accumulate, then posts MSG_BLUR_REFRESHED.
	 */
	private void freshBlurAry() {
		Mat srcMat = new Mat(mSrcHeight, mSrcWidth, CvType.CV_8UC3);
		srcMat.put(0, 0, mOriAry);
		Imgproc.blur(srcMat, srcMat, new org.opencv.core.Size(mBlurSize,mBlurSize));
		// The lock is held only while copying, so miniatureMaskCalculate() never clones a
		// half-written array.
		synchronized (mBlurAry) {
			srcMat.get(0, 0, mBlurAry);
		}
		srcMat.release();
		mViewHandler.removeMessages(MSG_BLUR_REFRESHED);
		mViewHandler.sendEmptyMessage(MSG_BLUR_REFRESHED);
	}
	
	/**
	 * Builds the preview result on the LooperThread from a copy of the blurred pixels, restores or
	 * blends original pixels by distance from the focus line or point, and converts the bytes into
	 * mResultBmp.
	 */
	private void miniatureMaskCalculate(int mode) {
		if(!mInited) {
			return;
		}
		float[] point = new float[2];
		point[0] = mFocusX;
		point[1] = mFocusY;
		if (getFxImageView().getDisplayMatrixInverse() == null) {
			return;
		}
		getFxImageView().getDisplayMatrixInverse().mapPoints(point);
		float lineGap = getLineGap();
		float lineGradientGap = getLineGradientGap(); 	
		float lineGapDis = lineGradientGap - lineGap;
		byte [] result;
		synchronized (mBlurAry) {
			// The clone is overwritten by setOutputAry(), leaving mBlurAry intact for later
			// passes.
			result =  mBlurAry.clone();
		}

		if (mode == MINIATURE_MODE_LINE) {
			// The line through the focus with slope m is m·x − y + (y0 − m·x0) = 0, so |A·i + B·j
			// + C| / sqrt(A² + B²) is the perpendicular distance. With m = 0 and focus y 300, a
			// pixel in row 250 is 50 away.
			float A = (float)mSlope;
			float B = -1.0f;
			float C = (float)(point[1] - mSlope * point[0]);
			float AB_sqrt = (float)Math.sqrt(A * A + B * B);
			for (int i=0; i < mSrcWidth; i++)	 {
				for (int j=0; j < mSrcHeight; j++) {
					float distance = Math.abs(i * A + j * B + C) / AB_sqrt;
					setOutputAry(result, mOriAry, mSrcWidth, i, j, distance, lineGap, lineGradientGap, lineGapDis);   
				}
			}			
		} else {
			// Circle mode uses Euclidean distance from the focus; the squared x term is computed
			// once per column.
			for (int i=0; i < mSrcWidth; i++)	 {
				float x_distance = i - point[0];
				x_distance *= x_distance;
				for (int j=0; j < mSrcHeight; j++) {
					float y_distance = j - point[1];
					float distance = (float) Math.sqrt(x_distance + (y_distance * y_distance));
					setOutputAry(result, mOriAry, mSrcWidth, i, j, distance, lineGap, lineGradientGap, lineGapDis);   
				}
			}
		}	

		// result must match the CV_8UC3 layout of mResultMat: three bytes per pixel in row order.
		mResultMat.put(0, 0, result);
		if (mResultBmp == null) {
			Log.w(TAG, "[miniatureMaskCalculate] it might be tutorial stopped");
		} else {
			try {
				Utils.matToBitmap(mResultMat, mResultBmp);
			} catch (Exception e) {
				Log.e(TAG, "[miniatureMaskCalculate] " + e);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Applies the current band to another bitmap of the same aspect ratio, as save() does. It
	 * boosts saturation, blurs with a kernel sized for this bitmap at mBlurFactor, scales gaps and
	 * focus from preview to input size, and blends as miniatureMaskCalculate() does. Throws before
	 * initialization or on an aspect mismatch.
	 */
	public Bitmap applyMiniature(Bitmap input) {
		if( !mInited ) {
			throw new IllegalStateException("applyMiniature error. The view initialize not finished"
					+ ", you must listen onInitFinished() callback");
		}
		int srcWidth = input.getWidth();
		int srcHeight = input.getHeight();
		float ratio1 = (float)srcHeight / (float)srcWidth;
		float ratio2 = (float)mSrcHeight / (float)mSrcWidth;
		if ((Math.abs(ratio2 - ratio1)) > 0.01f) {
			throw new IllegalArgumentException("input bitmap ratio is not match current mBitmap in this View"
					+ ". ratio1: " + ratio1 + ", ratio2: " + ratio2);
		}
		// For a 1000-pixel-wide preview and a 4000-pixel input, scaleFactor is 4, so a 121.875
		// sharp half-width becomes 487.5; differences under 1% count as the same size.
		float scaleFactor = (float)srcWidth / (float)mSrcWidth;
		Log.d(TAG, "ratio1: " + ratio1 + ", ratio2: " + ratio2 + ", scaleFactor: " + scaleFactor);
		if (Math.abs(1.0f - scaleFactor) < 0.01f) {
			scaleFactor = 1f;
		}
		
		Mat srcMat = new Mat();
		Utils.bitmapToMat(input, srcMat);
		enhanceSaturation(srcMat, srcWidth, srcHeight);
		Mat blurMat = new Mat();
		float defaultBlurSize = calDefaultBlurSize(srcWidth, srcHeight);
		int blurSize = getBlurSize(mBlurFactor, defaultBlurSize);
		Log.d(TAG, "blurSize: " + blurSize + ", mBlurSize: " + mBlurSize);
		Imgproc.blur(srcMat, blurMat, new org.opencv.core.Size(blurSize,blurSize));
		Log.d(TAG, "layer1 channels: "+srcMat.channels());
		byte[] oriAry = new byte[srcHeight * srcWidth * srcMat.channels()];
		srcMat.get(0, 0, oriAry);
		Log.d(TAG, "layer2 channels: "+blurMat.channels());
		byte[] outputAry = new byte[srcHeight * srcWidth * blurMat.channels()];
		blurMat.get(0, 0, outputAry);
		blurMat.release();

		float lineGradientGap = getLineGradientGap() * scaleFactor;
		float lineGap = getLineGap() * scaleFactor;
		float lineGapDis = lineGradientGap - lineGap;	
		float x0;
		float y0;
		// A CENTER rect-to-rect mapping between rects of nearly equal ratio is close to a uniform
		// scale, so the preview-space focus grows by about scaleFactor.
		if (scaleFactor != 1f) {
			RectF bitmapBound = new RectF(0, 0, mSrcWidth, mSrcHeight);
			RectF targetBound = new RectF(0, 0, srcWidth, srcHeight);
			Matrix bitmapMatrix = new Matrix();
			bitmapMatrix.reset();
			setImage1ToImage2Matrix(bitmapMatrix, bitmapBound, targetBound);
			float[] point = getLinePoint();
			Log.d(TAG, "point[0]: " + point[0] + ", point[1]: " + point[1]);
			bitmapMatrix.mapPoints(point);
			x0 = point[0];
			y0 = point[1];
			Log.d(TAG, "x0: " + x0 + ", y0: " + y0);
		} else {
			float[] point = getLinePoint();
			x0 = point[0];
			y0 = point[1];
		}

		if (mMode == MINIATURE_MODE_LINE) {
			float A = (float)mSlope;
			float B = -1.0f;
			float C = y0 - A * x0;
			float AB_sqrt = (float)Math.sqrt(A * A + B * B);
			for (int i=0; i < srcWidth; i++)	 {
				for (int j=0; j < srcHeight; j++) {
					float distance = Math.abs(i * A + j * B + C) / AB_sqrt;
					setOutputAry(outputAry, oriAry, srcWidth, i, j, distance, lineGap, lineGradientGap, lineGapDis);   
				}
			}
		} else {
			for (int i=0; i < srcWidth; i++)	 {
				float x_distance = i - x0;
				x_distance *= x_distance;
				for (int j=0; j < srcHeight; j++) {
					float y_distance = j - y0;
					float distance = (float) Math.sqrt(x_distance + (y_distance * y_distance));
					setOutputAry(outputAry, oriAry, srcWidth, i, j, distance, lineGap, lineGradientGap, lineGapDis);   
				}
			}
		}

		srcMat.put(0, 0, outputAry);
		Bitmap outputBmp = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(srcMat, outputBmp);
		srcMat.release();
		return outputBmp;
	}

	
	/**
	 * Blends one pixel in place in blurAry. Inside lineGap the original is copied; up to
	 * lineGradientGap the blur weight rises linearly from 0 to 1; beyond that the blurred value
	 * stays. Midway through the zone the ratio is 0.5, so original 200 and blurred 100 give 150.
	 */
	private void setOutputAry(byte[] blurAry, byte[] oriAry, int srcWidth, int i, int j, float distance, float lineGap, float lineGradientGap, float lineGapDis) {
		final int CHNNEL = 3;
		int idx = (j*srcWidth+i)*CHNNEL;
		if (distance < lineGap) {
			blurAry[idx] = oriAry[idx];
			blurAry[idx+1] = oriAry[idx+1];
			blurAry[idx+2] = oriAry[idx+2];  
		} else if(distance < lineGradientGap) {
			float blurRatio = (distance-lineGap)/lineGapDis;  			
			float ori;
			float blur;
			ori = oriAry[idx]&0xff;
			blur = (blurAry[idx]&0xff)*blurRatio;
			blurAry[idx] = (byte)(ori*(1-blurRatio) + blur);
			ori = oriAry[idx+1]&0xff;
			blur = (blurAry[idx+1]&0xff)*blurRatio;
			blurAry[idx+1] = (byte)(ori*(1-blurRatio) + blur);
			ori = oriAry[idx+2]&0xff;
			blur = (blurAry[idx+2]&0xff)*blurRatio;
			blurAry[idx+2] = (byte)(ori*(1-blurRatio) + blur);
		}
	}
	
	/**
	 * Fills matrix to map bmpBound into bounds, scaled uniformly and centred.
	 */
	private boolean setImage1ToImage2Matrix(Matrix matrix, RectF bmpBound, RectF bounds) {
		return matrix.setRectToRect(bmpBound, bounds, Matrix.ScaleToFit.CENTER);
	}
	
	/**
	 * Draws the latest result through the display matrix, recomputes mSlope and the guide
	 * endpoints in line mode, and overlays the fade mask while it is visible. The first call after
	 * initMiniature() also sets the focus and ranges.
	 */
	public void drawMiniature(Canvas canvas) {
		if (!mInitMiniatureVariables) {
			calMiniatureVariables();
			mInitMiniatureVariables = true;
		}
		// Everything is drawn into an offscreen layer that restoreToCount() composites at the end.
		int savedCount = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null, Canvas.ALL_SAVE_FLAG);
	   	if (mResultBmp != null && mInited) {
		   	canvas.drawBitmap(mResultBmp,
		   			getFxImageView().getDisplayMatrix(), 
		   			getFxImageView().getPaint());
	   	}
		
		if (mMode == MINIATURE_MODE_LINE) {
			getFxImageView().getScreenImageBounds().set(getFxImageView().getImageBounds());
			if( getFxImageView().getDisplayMatrix().mapRect(getFxImageView().getScreenImageBounds()) ) {
				// Negated because screen y grows downward, so 45 degrees gives slope −1; the mask
				// calculations read the mSlope written here.
				mSlope = -Math.tan(mRotationDegrees * (Math.PI / 180.0)); 
			   	mStartPoint.x = getFxImageView().getScreenImageBounds().left;
				mEndPoint.x = getFxImageView().getScreenImageBounds().right;
				mStartPoint1.x = mStartPoint2.x = mStartPoint.x;
				mEndPoint1.x = mEndPoint2.x = mEndPoint.x;
				mStartPoint.y = (float) (mSlope * (mStartPoint.x - mFocusX) + mFocusY);
				mEndPoint.y = (float) (mSlope * (mEndPoint.x - mFocusX) + mFocusY);
				float range = mScreenLineRange * mScaleFactor;
				// Dividing by cos turns the perpendicular range into a vertical offset; at 60
				// degrees the offset is twice the range.
				float offsetY = (float)Math.abs(range / Math.cos(mRotationDegrees * (Math.PI / 180.0)));
				mStartPoint1.y = mStartPoint.y + offsetY;
				mStartPoint2.y = mStartPoint.y - offsetY;
				mEndPoint1.y = mEndPoint.y + offsetY;
				mEndPoint2.y = mEndPoint.y - offsetY;
			}
		} else if (mMode == MINIATURE_MODE_CIRCLE){
			getFxImageView().getScreenImageBounds().set(getFxImageView().getImageBounds());
			getFxImageView().getDisplayMatrix().mapRect(getFxImageView().getScreenImageBounds());
		}
		
	   	// The mask is rebuilt on each frame while visible; an OutOfMemoryError skips the overlay
	   	// and is reported through MSG_OOM.
	   	if (mResultBmp != null && mInited && mShowFadeInOutMask) {
	   		Bitmap bmp = null;
	   		try {
	   			bmp = createFadeMask(mResultBmp, mFadeAlpha);
	   			canvas.drawBitmap(bmp, new Rect(0, 0,bmp.getWidth(), bmp.getHeight()),
	   					getFxImageView().getScreenImageBounds(),  getFxImageView().getPaint());
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "drawMiniature OutOfMemoryError");
				Message.obtain(mMiniatureHandler, MSG_OOM, e).sendToTarget();
			}
	   		if (bmp != null) {
	   			bmp.recycle();
	   		}
	   	}
	    canvas.restoreToCount(savedCount); 
	}

	/**
	 * Returns a white overlay at maskAlpha that is transparent in the sharp zone and ramps up
	 * across the blend zone, using the mask's distances. Above 409600 pixels it is computed at
	 * half size: for 1000 × 750 the mask is 500 × 375, focus and gaps are halved, and
	 * drawMiniature() stretches it back.
	 */
	private Bitmap createFadeMask(Bitmap displayBitmap, int maskAlpha) {
		final int FADEMASK_RESIZE_SIZE = 400 * 1024;
		int ratio = 1;
		int width = displayBitmap.getWidth();
		int height = displayBitmap.getHeight();
		if (width * height > FADEMASK_RESIZE_SIZE) {
			ratio = 2;
			width /= ratio;
			height /= ratio;
		}

		Bitmap srcBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		srcBmp.eraseColor(Color.argb(maskAlpha, 255, 255, 255));
		int[] pixels = new int[width * height];
		srcBmp.getPixels(pixels, 0, width, 0, 0, width, height);
		float[] point = getLinePoint();
		float x0 = point[0]/ratio;
		float y0 = point[1]/ratio;
		float lineGradientGap = getLineGradientGap() / ratio;
		float lineGap = getLineGap() / ratio;
		float lineGapDis = lineGradientGap - lineGap;
		if (mMode == MINIATURE_MODE_LINE) {
			float A = (float)mSlope;
			float B = -1.0f;
			float C = y0 - A * x0;
			float AB_sqrt = (float)Math.sqrt(A * A + B * B);
			for (int i=0; i < width; i++) {
				for (int j=0; j < height; j++) {
					int idx = j * width + i;
					float distance = Math.abs(i * A + j * B + C) / AB_sqrt;
					if (distance < lineGap) {
						pixels[idx] = Color.argb(0, 255, 255, 255);
					} else if (distance < lineGradientGap) {
						// At the zone's midpoint with maskAlpha 180, the pixel alpha is 90.
						int fadeAlpha = (int)(maskAlpha * (distance-lineGap) / 
								lineGapDis);
						pixels[idx] = Color.argb(fadeAlpha, 255, 255, 255);
					}
				}
			}
		} else if (mMode == MINIATURE_MODE_CIRCLE) {
			for (int i=0; i < width; i++) {
				float x_distance = i - x0;
				x_distance *= x_distance;
				for (int j=0; j < height; j++) {
					float y_distance = j - y0;
					int idx = j * width + i;
					float distance = (float) Math.sqrt(x_distance + (y_distance * y_distance));
					if (distance < lineGap) {
						pixels[idx] = Color.argb(0, 255, 255, 255);
					} else if (distance < lineGradientGap) {
						int fadeAlpha = (int)(maskAlpha * (distance-lineGap) / 
								lineGapDis);
						pixels[idx] = Color.argb(fadeAlpha, 255, 255, 255);
					}
				}
			}
		}

  		// srcBmp only supplies the starting pixels; the returned bitmap is built from the edited
  		// array.
  		srcBmp.recycle();
  		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
	
	private void fadein() {
		mFadeAlpha = DEFAULT_ALPHA_OUTTER;
		mShowFadeInOutMask = true;
		mMiniatureHandler.removeMessages(MSG_FADE_OUT);
	}
	
	/**
	 * Each tick removes 36 from the alpha (180, 144, 108, 72, 36, 0), rescheduling while the alpha
	 * stays positive and hiding the overlay at zero.
	 */
	private void fadeout() {
		mFadeAlpha -= DECREADE_OUTTER_OFFSET;
		if (mFadeAlpha > 0) {
			mMiniatureHandler.sendEmptyMessageDelayed(MSG_FADE_OUT, 100);
		} else {
			mShowFadeInOutMask = false;
		}
		refreshView();
	}
	
	/**
	 * Owns the Looper on which initialization, blur rebuilds and mask recalculations run one at a
	 * time; mHandler is null until run() creates it.
	 */
	private class LooperThread extends Thread {
		
		public Handler mHandler;
		@Override
		public void run() {
			
			Looper.prepare();
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if(msg.what == MSG_MINIATURE_INIT) {
						try {
							initMiniature();
						} catch (OutOfMemoryError e) {
							Log.e(TAG, "initMiniature OutOfMemoryError");
							Message.obtain(mMiniatureHandler, MSG_OOM, e).sendToTarget();
						}
					} else if (msg.what == MSG_CALCULATE_MINIATURE_MASK) {
						miniatureMaskCalculate(mMode);
					} else if (msg.what == MSG_UPDATE_BLUR_AND_MASK) {
						freshBlurAry();
						miniatureMaskCalculate(mMode);
					}
					// Every handled message ends with a single pending redraw request on the main
					// handler.
					mViewHandler.removeMessages(MSG_REFRESH_VIEW);
		    		mViewHandler.sendEmptyMessage(MSG_REFRESH_VIEW);
					
				}
			};
			// Sent only after mHandler exists, so the MSG_MINIATURE_INIT it triggers has a handler
			// to reach.
			mViewHandler.removeMessages(MSG_LOOPERREADY);
			mViewHandler.sendEmptyMessage(MSG_LOOPERREADY);
			
			Looper.loop();
		}
		
		/**
		 * Clears pending pixel work; a message already running still finishes.
		 */
		void removeAllMessages() {
			if (mHandler != null) {
				mHandler.removeMessages(MSG_CALCULATE_MINIATURE_MASK);
				mHandler.removeMessages(MSG_MINIATURE_INIT);
				mHandler.removeMessages(MSG_UPDATE_BLUR_AND_MASK);
			}
		}
	}
	
	/**
	 * Accumulates the twist angle, wrapping values beyond ±360 back by one turn, then queues a
	 * mask recalculation and redraws.
	 */
	private class RotateListener implements FxRotationGestureDetector.OnRotationGestureListener {
		@Override
		public void OnRotation(FxRotationGestureDetector rotationDetector) {
			mRotationDegrees += rotationDetector.getAngleDelta(); 
			if (mRotationDegrees > 360.0f) {
				mRotationDegrees -= 360.0f;
			}
			if (mRotationDegrees < -360.0f) {
				mRotationDegrees += 360.0f;
			}

			mLooperThread.mHandler.removeMessages(MSG_CALCULATE_MINIATURE_MASK);
			mLooperThread.mHandler.sendEmptyMessage(MSG_CALCULATE_MINIATURE_MASK);
			refreshView();
		}
	}
	
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		public boolean onScale(ScaleGestureDetector detector) {
			// For example, 2.8 × 1.2 = 3.36, which the clamp below reduces to 3.0.
			mScaleFactor *= detector.getScaleFactor();
			// Don't let the object get too small or too large.
			mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 3.0f));
			refreshView();
			mLooperThread.mHandler.removeMessages(MSG_CALCULATE_MINIATURE_MASK);
			mLooperThread.mHandler.sendEmptyMessage(MSG_CALCULATE_MINIATURE_MASK);
			return true;
		}
	}

	/**
	 * Callbacks run on mViewHandler's thread after initialization and after each blur rebuild.
	 */
	public interface MiniatureListener{
		public void onInitFinished();
		public void onBlurRefreshed();
	}
	
	/**
	 * Listener that applyEffect() passes to initMiniature(); after initialization it flashes the
	 * overlay unless a tutorial runs, queues the first mask and posts the preview for
	 * installation.
	 */
	private MiniatureListener mMiniatureListener = new MiniatureListener() {
		
		@Override
		public void onInitFinished() {
			if (getFxImageView() != null) {
				if (!getFxImageView().isTutorialRunning()) {
					fadein();
					mMiniatureHandler.sendEmptyMessageDelayed(MSG_FADE_OUT, 500);
				}
				refreshMiniatureView();
				if(FxConstants.DEBUG)
					Log.e(TAG, "applyEffect time: "+(System.currentTimeMillis()-mInitTime));
				// arg1 carries mImageEffect.mEffect; the MSG_APPLY handler reads only obj.
				Message.obtain(mMiniatureHandler, MSG_APPLY, mImageEffect.mEffect, 0, mBitmapResult).sendToTarget();
			}
		}
		
		@Override
		public void onBlurRefreshed() {
			
		}
	};
}
