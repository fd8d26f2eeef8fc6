/*
 * Lets the user place a four-corner frame over a photo and paint extra areas, so the photo shows
 * only inside that frame and under the strokes, over a solid background colour. A frame bitmap or
 * a coloured outline is drawn along the frame, and an optional watershed cut-out is drawn on top.
 * create stores the image and calls invalidateView, which seeds the corners, paints and stroke
 * layers. handleTouchEvent sends touches either to corner dragging (mode 7) or, through
 * MultipleTouchModule, to stroke painting or erasing (modes 0, 1 and 2). handleOnDraw rebuilds the
 * combined mask only while mMaskChanged is set, then composites the layers; save repeats the same
 * compositing on a reloaded full-size image. Corners and stroke layers live in original-bitmap
 * pixels and reach the screen through the view's display matrix.
 */
package com.teltario.camerafx.viewcontroller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.R;
import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.utils.FxImageLoader;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.utils.WatershedUtility;
import com.teltario.camerafx.view.FxImageView;
import com.teltario.camerafx.viewcontrollmodule.MultipleTouchModule;
import com.teltario.camerafx.viewcontrollmodule.TouchEventCallback;

public class OutofBoundController extends CommonController {
	private final String TAG = "OutofBoundController";

	private Uri mOriginalUri;
	private Bitmap mOriginalBitmap;
	private Thread mProcessThread = null;

	/**
	 * Minimum movement on either axis, in the coordinates passed to touch_move, before a stroke
	 * segment is added.
	 */
	private final float TOUCH_TOLERANCE = 4;
	/**
	 * Divisor in initVariables: side / DRAWSIZE * 7 gives 70% of each image side for the starting
	 * frame.
	 */
	private final int DRAWSIZE = 10;
	private final boolean USE_SEGMENTATION = true;

	/**
	 * Watershed inputs: the mask comes from setWatershedMask, and the selected bitmap is derived
	 * from the original image and that mask.
	 */
	private Bitmap mWatershedSelectedBitmap;
	private Bitmap mWatershedMaskBitmap;
	private RectF mWatershedMaskRect;
	private float mX;
	private float mY;
	/**
	 * Stroke layers sized like the original bitmap: the show layer gets strokes in
	 * ExtraFrameForShowColor, while the mask layer gets the same strokes in black and feeds
	 * combindFinalShowMask.
	 */
	private Bitmap mExtraFrameForShow;
	private Bitmap mExtraFrameMask;
	/**
	 * Cached output of combindFinalShowMask, reused by every draw until mMaskChanged is set again
	 * and also read by save.
	 */
	private Bitmap mFinalShowMask;
	private Bitmap mShadowBitmap;
	private Bitmap mFrameBitmap;

	private FxImageView mFxImageView;
	private Context mContext;
	/**
	 * Starts true so the first draw pass builds the mask; corner moves, strokes and mode switches
	 * set it again.
	 */
	private boolean mMaskChanged = true;

	private boolean mProcessing = false;
	/**
	 * Holds a resource id until setFrameResourceId resolves it; after that it may hold a colour
	 * value, which is also applied to the outline paint.
	 */
	private int mFrameResourceId = -1;
	private int mBackColor = Color.WHITE;

	private Bitmap mOriginalGrayBitmap;
	/**
	 * Canvas size captured on the first draw; destroy clears it so the next draw measures again.
	 */
	private RectF mCanvasScreen = null;
	private RectF mOriginalBitmapRect = new RectF();
	private Rect mPositionShadow = new Rect();
	private Paint mImagePaint = new Paint(Paint.ANTI_ALIAS_FLAG
			| Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	private Paint mXfermodePaint = new Paint(Paint.ANTI_ALIAS_FLAG
			| Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	private Paint mBasePaint;
	private Paint mBackgroundPaint;
	private Paint mMaskPaint;
	private Paint mFrameDrawLinePaint;
	private Paint mInnerFramePaint;
	private Paint mExtraMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG
			| Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	private Paint mExtraFrameForShowPaint;
	private Paint mExtraFrameMaskPaint;
	private int ExtraFrameForShowColor = Color.RED;
	private Path mExtraFramePath = new Path();
	private Canvas mExtraFrameForShowCanvas;
	private Canvas mExtraFrameMaskCanvas;
	private Path mFramePath = new Path();
	/**
	 * Frame corners in original-bitmap pixels, kept in order A top-left, B top-right, C
	 * bottom-right, D bottom-left; initVariables places them as a trapezoid that is wider at the
	 * bottom.
	 */
	private Point mInnerFrameA = new Point();
	private Point mInnerFrameB = new Point();
	private Point mInnerFrameC = new Point();
	private Point mInnerFrameD = new Point();

	private Drawable mCropIndicator;
	private Drawable mCropIndicatorPress;
	private int mSelectionIndicatorSize;

	/**
	 * 7 drags frame corners, 2 paints, 1 erases, 0 also goes to stroke handling, and 6 starts
	 * applyEffect from switchTouchMode; mLastFingerMode remembers whether 2 or 1 was used last.
	 */
	private int mTouchMode = 7;
	private int mLastFingerMode = 2;

	/**
	 * MIN_DISTANCE is the smallest horizontal gap allowed between A and B, and between D and C,
	 * while a corner is dragged; TOUCH_RANGE is the half-width of the square hit area around each
	 * corner.
	 */
	private final int MIN_DISTANCE = 60;
	private final int TOUCH_RANGE = 30;
	private final int TOUCH_NONE = 0;
	private final int TOUCH_POINTA = 1;
	private final int TOUCH_POINTB = 2;
	private final int TOUCH_POINTC = 3;
	private final int TOUCH_POINTD = 4;
	private final int TOUCH_MOVE = 5;
	private int mTouchPoint = TOUCH_NONE;

	/**
	 * Created lazily on the first stroke-mode touch in onSpreadAndErase.
	 */
	private MultipleTouchModule mMultipleTouchModule;

	/**
	 * Built without an explicit Looper, so it runs on the thread that created the controller; it
	 * finishes the background work started by applyEffect.
	 */
	private Handler mOutofBoundHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 108 is the message switchTouchMode passes to applyEffect; any other message is
			// ignored here.
			if (msg.what == 108) {
				mProcessing = false;
				refreshView();

				endProcessing();
			}
		}
	};

	/**
	 * Bridges MultipleTouchModule to the stroke methods; touchUp drops the coordinates because
	 * touch_up ends the stroke at the last recorded point.
	 */
	private TouchEventCallback mTouchEventCallback = new TouchEventCallback() {
		@Override
		public void touchDown(float touched_x, float touched_y) {
			touch_down(touched_x, touched_y);
		}

		@Override
		public void touchUp(float touched_x, float touched_y) {
			touch_up();
		}

		@Override
		public void touchMove(MotionEvent event, float touched_x,
				float touched_y) {
			touch_move(event, touched_x, touched_y);
		}

	};

	/**
	 * Loads the normal and pressed corner-handle drawables and their size in pixels, which
	 * drawViewWithSegmentation uses for every handle.
	 */
	public OutofBoundController(Context context, Handler h, FxImageView view) {
		super(context, h, view);
		mContext = context;
		mFxImageView = view;
		mCropIndicator = FxUtility.getDrawableResource(mContext,
				R.drawable.asus_camerafx_ic_ctrl_n);
		mCropIndicatorPress = FxUtility.getDrawableResource(mContext,
				R.drawable.asus_camerafx_ic_ctrl_p);
		mSelectionIndicatorSize = (int) mContext.getResources().getDimension(
				R.dimen.selection_indicator_size);

	}

	@Override
	public void create(Uri path, Bitmap originalImage, FxImageEffect effect) {
		// The source is stored even when it is not usable; handleOnDraw then returns early because
		// the bitmap is not alive.
		mOriginalUri = path;
		mOriginalBitmap = originalImage;
		Log.d(TAG, "create: " + FxUtility.isBitmapAlive(originalImage));
		if (FxUtility.isBitmapAlive(originalImage)) {
			RectF bounds = new RectF(0, 0, originalImage.getWidth(),
					originalImage.getHeight());
			// Source and display bounds are both the full image, so corner coordinates equal
			// bitmap pixels.
			getFxImageView().initialize(originalImage, bounds, bounds, 0);

			mFrameResourceId = effect.mImageResourceId;
			invalidateView(false);
		}
	}

	/**
	 * Resets all editing state; the waterShed flag is only logged. initVariables has to run first,
	 * because switchTouchMode and the draw pass triggered by refreshView use the paints, corners
	 * and stroke bitmaps it creates.
	 */
	public void invalidateView(boolean waterShed) {
		Log.d(TAG, "invalidateView: " + waterShed);
		startProcessing();
		initVariables();
		getFxImageView().setRotation(0);
		getFxImageView().setShowBitmap(false);
		getFxImageView().setEditMode(1);
		switchTouchMode(7);
		mProcessing = false;
		refreshView();
		endProcessing();
	}

	/**
	 * Example for a 1000x800 image: offset 100, frame 700x560 centred at (150,120)-(850,680);
	 * A=(300,120), B=(700,120), C=(950,680), D=(50,680). The offset comes from the width alone.
	 */
	private void initVariables() {
		mOriginalBitmapRect = new RectF(0, 0, mOriginalBitmap.getWidth(),
				mOriginalBitmap.getHeight());

		float offset = mOriginalBitmapRect.width() / 10;
		float width = mOriginalBitmapRect.width() / DRAWSIZE * 7;
		float height = mOriginalBitmapRect.height() / DRAWSIZE * 7;
		RectF initialRect = new RectF(mOriginalBitmapRect.centerX() - width
				/ 2, mOriginalBitmapRect.centerY() - height / 2,
				mOriginalBitmapRect.centerX() + width / 2,
				mOriginalBitmapRect.centerY() + height / 2);
		mInnerFrameA = new Point((int) (initialRect.centerX() - offset * 2),
				(int) initialRect.top);
		mInnerFrameB = new Point((int) (initialRect.centerX() + offset * 2),
				(int) initialRect.top);
		mInnerFrameC = new Point((int) (initialRect.right + offset),
				(int) initialRect.bottom);
		mInnerFrameD = new Point((int) (initialRect.left - offset),
				(int) initialRect.bottom);

		mOriginalGrayBitmap = FxUtility.toGrayscale(mOriginalBitmap);

		mBackColor = Color.WHITE;

		// initPaint must precede setFrameResourceId, which sets the colour of mFrameDrawLinePaint.
		initPaint();
		initExtraShowFrame();
		setFrameResourceId(mFrameResourceId, false);
	}

	/**
	 * Each paint copies mBasePaint, so all share anti-aliasing, dithering and round joins and caps
	 * before their own style, colour and width are set.
	 */
	private void initPaint() {
		mBasePaint = new Paint();
		mBasePaint.setAntiAlias(true);
		mBasePaint.setDither(true);
		mBasePaint.setStrokeJoin(Join.ROUND);
		mBasePaint.setStrokeCap(Cap.ROUND);

		mBackgroundPaint = new Paint(mBasePaint);
		mBackgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mBackgroundPaint.setColor(mBackColor);

		mInnerFramePaint = new Paint(mBasePaint);
		mInnerFramePaint.setStyle(Style.STROKE);
		mInnerFramePaint.setColor(Color.TRANSPARENT);
		mInnerFramePaint.setStrokeWidth(10);
		// The 4 px blur filter is copied into both stroke paints below, giving strokes soft edges
		// in the visible layer and in the mask alike.
		mInnerFramePaint.setMaskFilter(new BlurMaskFilter(4, Blur.NORMAL));

		mFrameDrawLinePaint = new Paint(mBasePaint);
		mFrameDrawLinePaint.setStyle(Style.STROKE);
		mFrameDrawLinePaint.setStrokeWidth(10);

		mExtraFrameForShowPaint = new Paint(mInnerFramePaint);
		mExtraFrameForShowPaint.setStyle(Style.STROKE);
		mExtraFrameForShowPaint.setColor(ExtraFrameForShowColor);
		// Stroke width follows the view's current brush size; touch_move reads it again on every
		// segment.
		mExtraFrameForShowPaint.setStrokeWidth(getFxImageView().getStrokeSize());

		// Same width and blur as the visible stroke but drawn in opaque black, so painted areas
		// become fully visible in the combined mask.
		mExtraFrameMaskPaint = new Paint(mExtraFrameForShowPaint);
		mExtraFrameMaskPaint.setColor(Color.BLACK);
		mExtraMaskPaint.setAlpha(100);
		mMaskPaint = new Paint(mBasePaint);
		mMaskPaint.setColor(Color.BLACK);
		mMaskPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// Filled and stroked with width 20; combindFinalShowMask clips this paint to the quad, so
		// only the half of the stroke inside the frame shows.
		mMaskPaint.setStrokeWidth(20);
	}

	/**
	 * Fresh transparent layers on each invalidateView, so any strokes painted before are
	 * discarded.
	 */
	private void initExtraShowFrame() {
		mExtraFrameForShow = Bitmap.createBitmap(
				(int) mOriginalBitmapRect.width(),
				(int) mOriginalBitmapRect.height(), Config.ARGB_8888);
		mExtraFrameForShow.eraseColor(Color.TRANSPARENT);
		mExtraFrameForShowCanvas = new Canvas(mExtraFrameForShow);

		mExtraFrameMask = Bitmap.createBitmap(
				(int) mOriginalBitmapRect.width(),
				(int) mOriginalBitmapRect.height(), Config.ARGB_8888);
		mExtraFrameMask.eraseColor(Color.TRANSPARENT);
		mExtraFrameMaskCanvas = new Canvas(mExtraFrameMask);

	}

	@Override
	public void destroy() {
		Log.d(TAG, "destroy");

		// Cleared so a later draw pass measures the canvas again.
		mCanvasScreen = null;

		if (mOriginalGrayBitmap != null) {
			mOriginalGrayBitmap.recycle();
			mOriginalGrayBitmap = null;
		}
		if (mExtraFrameForShow != null) {
			mExtraFrameForShow.recycle();
			mExtraFrameForShow = null;
		}
		if (mExtraFrameMask != null) {
			mExtraFrameMask.recycle();
			mExtraFrameMask = null;
		}
		if (mFinalShowMask != null) {
			mFinalShowMask.recycle();
			mFinalShowMask = null;
		}
		if (mShadowBitmap != null) {
			mShadowBitmap.recycle();
			mShadowBitmap = null;
		}
		if (mFrameBitmap != null) {
			mFrameBitmap.recycle();
			mFrameBitmap = null;
		}
		if (mWatershedMaskBitmap != null) {
			mWatershedMaskBitmap.recycle();
			mWatershedMaskBitmap = null;
		}
		if (mWatershedSelectedBitmap != null) {
			mWatershedSelectedBitmap.recycle();
			mWatershedSelectedBitmap = null;
		}
	}

	/**
	 * Returns a new bitmap that is opaque black inside quad ABCD and under the strokes of
	 * extraImage, and transparent elsewhere. Clearing mMaskChanged stops the draw pass rebuilding
	 * it until a corner moves or a stroke is painted.
	 */
	private synchronized Bitmap combindFinalShowMask(Bitmap extraImage, int width, int height) {
		// Called both from the applyEffect worker and from the draw pass; synchronized on the
		// controller so the two cannot rebuild mFramePath at the same time.
		Bitmap finalShow = Bitmap.createBitmap(width, height,
				Config.ARGB_8888);
		finalShow.eraseColor(Color.TRANSPARENT);
		Canvas finalCanvas = new Canvas(finalShow);

		finalCanvas.save();
		mFramePath.reset();
		finalCanvas.clipPath(mFramePath);
		mFramePath.moveTo(mInnerFrameA.x, mInnerFrameA.y);
		mFramePath.lineTo(mInnerFrameB.x, mInnerFrameB.y);
		mFramePath.lineTo(mInnerFrameC.x, mInnerFrameC.y);
		mFramePath.lineTo(mInnerFrameD.x, mInnerFrameD.y);
		mFramePath.close();
		// REPLACE makes the quad the clip whatever was clipped before, so the wide stroke of
		// mMaskPaint cannot spill past the frame edges.
		finalCanvas.clipPath(mFramePath, Region.Op.REPLACE);
		finalCanvas.drawPath(mFramePath, mMaskPaint);
		finalCanvas.restore();

		// Strokes are laid over the quad with ordinary blending; areas erased in mode 1 were
		// cleared in the mask layer, so they add nothing.
		if (FxUtility.isBitmapAlive(extraImage)) {
			finalCanvas.drawBitmap(extraImage, 0, 0, mImagePaint);
		}
		mMaskChanged = false;
		return finalShow;
	}

	public int getTouchMode() {
		return mTouchMode;
	}

	public int getLastFingerMode() {
		return mLastFingerMode;
	}

	/**
	 * Always marks the mask dirty and redraws. Mode 2 restores the red colour and normal blending;
	 * mode 1 switches both stroke paints to CLEAR, so strokes remove pixels from both layers; mode
	 * 6 starts background processing; any other mode only changes mTouchMode.
	 */
	public void switchTouchMode(int mode) {
		mTouchMode = mode;
		mMaskChanged = true;
		if (mTouchMode == 2) {
			mExtraFrameForShowPaint.setColor(ExtraFrameForShowColor);
			mExtraFrameForShowPaint.setXfermode(null);
			mExtraFrameMaskPaint.setXfermode(null);
			mLastFingerMode = 2;
		} else if (mTouchMode == 1) {
			mExtraFrameForShowPaint.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.CLEAR));
			mExtraFrameMaskPaint.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.CLEAR));
			mLastFingerMode = 1;
		} else if (mTouchMode == 6) {
			applyEffect(null, 108);
		}
		refreshView();
	}

	/**
	 * Redraws only when the colour actually changes; initPaint must have run, since the background
	 * paint is updated in place.
	 */
	public void setBackColor(int backColor) {
		if (mBackColor != backColor) {
			mBackColor = backColor;
			mBackgroundPaint.setColor(mBackColor);
			refreshView();
		}
	}

	public int getBackColor() {
		return mBackColor;
	}

	/**
	 * Resolves resourceId by type. A drawable is decoded and scaled to a square of the image's
	 * shorter side, so a 1000x800 image gets an 800x800 frame. A colour resource stores the colour
	 * value, and any other type falls back to red. An unknown id keeps its raw value, which then
	 * serves as an ARGB colour for the outline paint.
	 */
	public void setFrameResourceId(int resourceId, boolean needRefreshView) {
		if (mFrameBitmap != null) {
			mFrameBitmap.recycle();
			mFrameBitmap = null;
		}
		try {
			String type = mContext.getResources().getResourceTypeName(
					resourceId);
			Log.d(TAG, "setFrameResourceId type: " + type);
			if ((type.equalsIgnoreCase("drawable"))) {
				float size = Math.min(mOriginalBitmap.getWidth(),
						mOriginalBitmap.getHeight());
				Bitmap bm_frame = BitmapFactory.decodeResource(
						mContext.getResources(), resourceId);
				mFrameBitmap = FxUtility
						.resizeImage(bm_frame, size, size);
				mFrameResourceId = resourceId;
				if (bm_frame != null) {
					bm_frame.recycle();
				}
			} else if (type.equalsIgnoreCase("color")) {
				mFrameResourceId = mContext.getResources().getColor(resourceId);
			} else {
				mFrameResourceId = Color.RED;
			}
		} catch (Resources.NotFoundException e) {
			Log.w(TAG, "mFrameResourceId can't be found " + mFrameResourceId);
			mFrameResourceId = resourceId;
		}
		mFrameDrawLinePaint.setColor(mFrameResourceId);
		if (needRefreshView) {
			refreshView();
		}

	}

	public int getFrameResourceId() {
		return mFrameResourceId;
	}

	@Override
	public void setWatershedMask(Bitmap maskBitmap, RectF rect) {
		Log.d(TAG, "setWatershedMask");
		mWatershedMaskBitmap = maskBitmap;
		mWatershedMaskRect = new RectF(rect);
		if (FxUtility.isBitmapAlive(mWatershedMaskBitmap)) {
			mWatershedSelectedBitmap = WatershedUtility
					.getWatershedWholeBitmap(mOriginalBitmap,
							mWatershedMaskBitmap, 1);
		}
		refreshView();
	}

	@Override
	public void applyEffect(FxImageEffect effect, final int callbackMsg) {
		if (mProcessThread != null && mProcessThread.isAlive()) {
			Log.w(TAG, "applyEffect: " + mProcessThread.isAlive());
		} else {
			startProcessing();
			mProcessThread = new Thread() {
				@Override
				public void run() {
					// Set on the worker thread and cleared by the handler once message 108
					// arrives.
					mProcessing = true;
					long start = System.currentTimeMillis();
					mFinalShowMask = combindFinalShowMask(mExtraFrameMask,
							(int) mOriginalBitmapRect.width(),
							(int) mOriginalBitmapRect.height());
					if (FxUtility.isBitmapAlive(mWatershedMaskBitmap)) {
						mWatershedSelectedBitmap = WatershedUtility
								.getWatershedWholeBitmap(mOriginalBitmap,
										mWatershedMaskBitmap, 1);
					}

					if (FxConstants.DEBUG) {
						Log.e(TAG,
								"applyEffect time: "
										+ (System.currentTimeMillis() - start));
					}
					Message.obtain(mOutofBoundHandler, callbackMsg)
							.sendToTarget();
				}
			};
			mProcessThread.start();
		}
	}

	@Override
	public Bitmap save(FxImageEffect effect) {
		boolean noBitmap = true;
		Bitmap targetImage = null;
		int mSampleSize = 1;
		int retry = 0;

		// Preview bounds give the scale from the corner coordinates to the saved image size in
		// processSavingWithSegentation.
		float previewW = getFxImageView().getImageBounds().width();
		float previewH = getFxImageView().getImageBounds().height();
		if (mOriginalUri != null) {
			while (noBitmap) {
				try {
					targetImage = FxImageLoader.loadOriginalImage(mContext,
							mOriginalUri, mSampleSize,
							FxConstants.IMAGE_SAVE_SIZE,
							FxConstants.IMAGE_SAVE_SIZE);
					if (targetImage != null) {
						noBitmap = false;
					} else {
						break;
					}
				} catch (OutOfMemoryError e) {
					targetImage = null;
					retry++;
					if (retry < 5) {
						System.gc();
						mSampleSize = mSampleSize * 2;
					} else {
						Log.e(TAG,
								"OutOfMemoryError while getFinalBitmap!");
						break;
					}
				}
			}
		}

		// Returns null when no image could be loaded; the reloaded source is recycled after
		// compositing because the result is a new bitmap.
		Bitmap result = processSavingWithSegentation(targetImage, previewW,
				previewH, effect.mImageResourceId);

		if (targetImage != null) {
			targetImage.recycle();
		}

		return result;
	}

	@Override
	public boolean handleTouchEvent(MotionEvent event) {
		boolean noConsumed = true;

		float x = event.getX();
		float y = event.getY();

		// translateXY converts the position before dispatch; frame adjusting uses the converted
		// values, while stroke handling receives the raw event.
		float[] touchPoint = translateXY(x, y);
		x = touchPoint[0];
		y = touchPoint[1];
		if (mTouchMode == 7) {
			noConsumed = onAdjustFrame((int) x, (int) y, event.getAction());

		} else if (mTouchMode == 2
				|| mTouchMode == 1
				|| mTouchMode == 0) {
			noConsumed = onSpreadAndErase(event);
		}

		return noConsumed;
	}

	/**
	 * On DOWN it picks a corner, a whole-frame move or nothing. MOVE acts only while a target is
	 * held and the point lies inside the image. UP releases the target. A rejected corner position
	 * leaves that corner where it was. It always redraws and returns true.
	 */
	private boolean onAdjustFrame(int x, int y, int actionMask) {
		switch (actionMask) {
		case MotionEvent.ACTION_DOWN:
			mTouchPoint = selectTouchPoint(x, y);
			mX = x;
			mY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx;
			float dy;
			if (mTouchPoint != TOUCH_NONE
					&& mOriginalBitmapRect.contains(x, y)) {
				Point curPoint = new Point(x, y);
				if (mTouchPoint == TOUCH_POINTA) {
					// A is accepted only if the angle at A from D to B stays under 180, the new
					// quad stays convex, A lies more than 60 px left of B and A lies left of C;
					// with B at x=700, A.x must be below 640. The other three branches mirror this
					// for their own neighbours.
					if (angleBetweenTwoPointsWithFixedPoint(mInnerFrameD,
							curPoint, mInnerFrameB) < 180
							&& isAllAngleLess180(curPoint, mInnerFrameB,
									mInnerFrameC, mInnerFrameD)
							&& (mInnerFrameB.x - curPoint.x) > MIN_DISTANCE
							&& curPoint.x < mInnerFrameC.x) {
						mInnerFrameA.set(x, y);
					}
				} else if (mTouchPoint == TOUCH_POINTB) {
					if (angleBetweenTwoPointsWithFixedPoint(mInnerFrameA,
							curPoint, mInnerFrameC) < 180
							&& isAllAngleLess180(mInnerFrameA, curPoint,
									mInnerFrameC, mInnerFrameD)
							&& (curPoint.x - mInnerFrameA.x) > MIN_DISTANCE
							&& curPoint.x > mInnerFrameD.x) {
						mInnerFrameB.set(x, y);
					}
				} else if (mTouchPoint == TOUCH_POINTC) {
					if (angleBetweenTwoPointsWithFixedPoint(mInnerFrameB,
							curPoint, mInnerFrameD) < 180
							&& isAllAngleLess180(mInnerFrameA, mInnerFrameB,
									curPoint, mInnerFrameD)
							&& curPoint.x > mInnerFrameA.x
							&& (curPoint.x - mInnerFrameD.x) > MIN_DISTANCE) {
						mInnerFrameC.set(x, y);
					}
				} else if (mTouchPoint == TOUCH_POINTD) {
					if (angleBetweenTwoPointsWithFixedPoint(mInnerFrameC,
							curPoint, mInnerFrameA) < 180
							&& isAllAngleLess180(mInnerFrameA, mInnerFrameB,
									mInnerFrameC, curPoint)
							&& curPoint.x < mInnerFrameB.x
							&& (mInnerFrameC.x - curPoint.x) > MIN_DISTANCE) {
						mInnerFrameD.set(x, y);
					}
				} else if (mTouchPoint == TOUCH_MOVE) {
					// Offsets are measured from the previous MOVE point and then rebased, so each
					// event moves the frame by its own step only.
					dx = x - mX;
					dy = y - mY;
					moveFrame((int) dx, (int) dy);
					mX = x;
					mY = y;
				}
				// Set even when the proposed position was rejected, which only costs one extra
				// mask rebuild.
				mMaskChanged = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			mTouchPoint = TOUCH_NONE;
			break;
		}
		refreshView();
		return true;
	}

	/**
	 * Returns the angle at X turning from ray XB to ray XA, in degrees in [0, 360). Example:
	 * X=(0,0), A=(0,10), B=(10,0) gives 90 - 0 = 90; swapping A and B gives (-90 + 360) % 360 =
	 * 270.
	 */
	private double angleBetweenTwoPointsWithFixedPoint(Point A, Point X, Point B) {

		double angle1 = Math.atan2(A.y - X.y, A.x - X.x);
		double angle2 = Math.atan2(B.y - X.y, B.x - X.x);

		return (Math.toDegrees(angle1 - angle2) + 360) % 360;
	}

	/**
	 * All four vertex angles are measured in the same turning direction, so all of them being
	 * below 180 means the quad is convex with the winding order A, B, C, D.
	 */
	private boolean isAllAngleLess180(Point A, Point B, Point C, Point D) {
		double angleA = angleBetweenTwoPointsWithFixedPoint(D, A, B);
		double angleB = angleBetweenTwoPointsWithFixedPoint(A, B, C);
		double angleC = angleBetweenTwoPointsWithFixedPoint(B, C, D);
		double angleD = angleBetweenTwoPointsWithFixedPoint(C, D, A);
		if (angleA < 180 && angleB < 180 && angleC < 180 && angleD < 180) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Corners are tested in the order A, B, C, D, so when handles overlap the earliest one wins;
	 * each hit area spans 59 px per axis, because the test is strict (|d| < 30).
	 */
	private int selectTouchPoint(int x, int y) {
		int mode = TOUCH_NONE;
		if (Math.abs(mInnerFrameA.x - x) < TOUCH_RANGE
				&& Math.abs(mInnerFrameA.y - y) < TOUCH_RANGE) {
			mode = TOUCH_POINTA;
		} else if (Math.abs(mInnerFrameB.x - x) < TOUCH_RANGE
				&& Math.abs(mInnerFrameB.y - y) < TOUCH_RANGE) {
			mode = TOUCH_POINTB;
		} else if (Math.abs(mInnerFrameC.x - x) < TOUCH_RANGE
				&& Math.abs(mInnerFrameC.y - y) < TOUCH_RANGE) {
			mode = TOUCH_POINTC;
		} else if (Math.abs(mInnerFrameD.x - x) < TOUCH_RANGE
				&& Math.abs(mInnerFrameD.y - y) < TOUCH_RANGE) {
			mode = TOUCH_POINTD;
		} else if (isInsideFrame(x, y)) {
			mode = TOUCH_MOVE;
		}
		return mode;
	}

	/**
	 * Tests the axis-aligned bounding box of the four corners, edges included, not the quad
	 * itself: for the starting trapezoid the box is x 50..950 and y 120..680, so (60,130) counts
	 * as inside even though it is outside the frame.
	 */
	private boolean isInsideFrame(int px, int py) {
		int frameMinX = mInnerFrameA.x;
		int frameMaxX = mInnerFrameA.x;
		if (frameMinX > mInnerFrameB.x) {
			frameMinX = mInnerFrameB.x;
		}
		if (frameMinX > mInnerFrameC.x) {
			frameMinX = mInnerFrameC.x;
		}
		if (frameMinX > mInnerFrameD.x) {
			frameMinX = mInnerFrameD.x;
		}
		if (frameMaxX < mInnerFrameB.x) {
			frameMaxX = mInnerFrameB.x;
		}
		if (frameMaxX < mInnerFrameC.x) {
			frameMaxX = mInnerFrameC.x;
		}
		if (frameMaxX < mInnerFrameD.x) {
			frameMaxX = mInnerFrameD.x;
		}

		int frameMinY = mInnerFrameA.y;
		int frameMaxY = mInnerFrameA.y;
		if (frameMinY > mInnerFrameB.y) {
			frameMinY = mInnerFrameB.y;
		}
		if (frameMinY > mInnerFrameC.y) {
			frameMinY = mInnerFrameC.y;
		}
		if (frameMinY > mInnerFrameD.y) {
			frameMinY = mInnerFrameD.y;
		}
		if (frameMaxY < mInnerFrameB.y) {
			frameMaxY = mInnerFrameB.y;
		}
		if (frameMaxY < mInnerFrameC.y) {
			frameMaxY = mInnerFrameC.y;
		}
		if (frameMaxY < mInnerFrameD.y) {
			frameMaxY = mInnerFrameD.y;
		}

		return (px >= frameMinX && px <= frameMaxX && py >= frameMinY && py <= frameMaxY);
	}

	/**
	 * Moves all four corners together only when every shifted corner stays inside the image;
	 * otherwise the whole step is dropped, so the frame's shape never changes while it is being
	 * moved.
	 */
	private void moveFrame(int dx, int dy) {
		int AxdXOut = mInnerFrameA.x + dx;
		int AydYOut = mInnerFrameA.y + dy;

		int BxdXOut = mInnerFrameB.x + dx;
		int BydYOut = mInnerFrameB.y + dy;

		int CxdXOut = mInnerFrameC.x + dx;
		int CydYOut = mInnerFrameC.y + dy;

		int DxdXOut = mInnerFrameD.x + dx;
		int DydYOut = mInnerFrameD.y + dy;

		if (mOriginalBitmapRect.contains(AxdXOut, AydYOut)
				&& mOriginalBitmapRect.contains(BxdXOut, BydYOut)
				&& mOriginalBitmapRect.contains(CxdXOut, CydYOut)
				&& mOriginalBitmapRect.contains(DxdXOut, DydYOut)) {
			mInnerFrameA.set(mInnerFrameA.x + dx, mInnerFrameA.y + dy);
			mInnerFrameB.set(mInnerFrameB.x + dx, mInnerFrameB.y + dy);
			mInnerFrameC.set(mInnerFrameC.x + dx, mInnerFrameC.y + dy);
			mInnerFrameD.set(mInnerFrameD.x + dx, mInnerFrameD.y + dy);
		}
	}

	/**
	 * Starts a new stroke path at the touch point unless the view is in adjust mode.
	 */
	private void touch_down(float touched_x, float touched_y) {
		if (!getFxImageView().isAdjustMode()) {
			if (FxConstants.DEBUG) {
				Log.d(TAG, "touch_down");
			}
			mExtraFramePath.reset();
			mExtraFramePath.moveTo(touched_x, touched_y);
			mX = touched_x;
			mY = touched_y;
		}
	}

	private void touch_up() {
		if (!getFxImageView().isAdjustMode()) {
			if (FxConstants.DEBUG) {
				Log.d(TAG, "touch_up");
			}
			// The path is cleared at once; what was painted already lives in the two stroke
			// bitmaps.
			mExtraFramePath.lineTo(mX, mY);
			mExtraFramePath.reset();
			refreshView();
		}
	}

	/**
	 * Coordinates (-1, -1) discard the current path without drawing.
	 */
	private void touch_move(MotionEvent event, float touched_x, float touched_y) {
		if (touched_x == -1
				&& touched_y == -1) {
			mExtraFramePath.reset();
		} else if (!getFxImageView().isAdjustMode()) {
			float dx = Math.abs(touched_x - mX);
			float dy = Math.abs(touched_y - mY);
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				// Curves to the midpoint between the last and the current point, keeping the
				// stroke smooth. The whole path so far is drawn again onto both layers on every
				// accepted step.
				mExtraFramePath.quadTo(mX, mY, (touched_x + mX) / 2,
						(touched_y + mY) / 2);
				mX = touched_x;
				mY = touched_y;
				mExtraFrameForShowPaint.setStrokeWidth(getFxImageView()
						.getStrokeSize());
				mExtraFrameMaskPaint.setStrokeWidth(getFxImageView()
						.getStrokeSize());
				mExtraFrameForShowCanvas.drawPath(mExtraFramePath,
						mExtraFrameForShowPaint);
				mExtraFrameMaskCanvas.drawPath(mExtraFramePath,
						mExtraFrameMaskPaint);
				mMaskChanged = true;
			}
			refreshView();
		}
	}

	/**
	 * Returns true without handling while the view has no display matrix. The screen rectangle
	 * passed on is the one measured on the first draw, so it is null before any draw has happened.
	 */
	private boolean onSpreadAndErase(MotionEvent event) {
		boolean noConsumed = true;
		Matrix displayMatrix = getFxImageView().getDisplayMatrix();
		if (displayMatrix == null) {
			return noConsumed;
		}
		if (mMultipleTouchModule == null) {
			mMultipleTouchModule = new MultipleTouchModule(getFxImageView(),
					mTouchEventCallback);
		}
		noConsumed = mMultipleTouchModule.handleMultipleTouch(event,
				mCanvasScreen);
		return noConsumed;
	}

	@Override
	public void handleOnDraw(Canvas canvas) {
		if (!FxUtility.isBitmapAlive(mOriginalBitmap)) {
			Log.d(TAG, "handleOnDraw not ready!");
			return;
		}
		if (mCanvasScreen == null) {
			mCanvasScreen = new RectF(0, 0, canvas.getWidth(),
					canvas.getHeight());
		}
		Matrix displayMatrix = getFxImageView().getDisplayMatrix();
		drawViewWithSegmentation(canvas, mCanvasScreen, displayMatrix);
	}

	/**
	 * Centres a square of indicatorSize on the point: size 40 at (100,100) gives bounds
	 * (80,80)-(120,120).
	 */
	private void drawIndicator(Canvas canvas, Drawable indicator, int indicatorSize, float pointX, float pointY) {
		int x = (int) pointX;
		int y = (int) pointY;
		x -= indicatorSize / 2;
		y -= indicatorSize / 2;
		indicator.setBounds(x, y, x + indicatorSize, y + indicatorSize);
		indicator.draw(canvas);
	}

	private void drawInnerFrame(Canvas canvas, Paint innerFramePaint,
			Matrix displayMatrix, Bitmap frameBitmap, Bitmap saturationBitmap,
			RectF drawScreen) {
		// Corners are mapped through the given matrix: screen space while drawing on screen,
		// save-size space while saving.
		float[] translateFramePoints = new float[] { mInnerFrameA.x,
				mInnerFrameA.y, mInnerFrameB.x, mInnerFrameB.y, mInnerFrameC.x,
				mInnerFrameC.y, mInnerFrameD.x, mInnerFrameD.y };
		if (displayMatrix != null) {
			displayMatrix.mapPoints(translateFramePoints);
		}
		int sc = 0;
		if (FxUtility.isBitmapAlive(saturationBitmap)) {
			sc = canvas.saveLayer(drawScreen.left, drawScreen.top,
					drawScreen.right, drawScreen.bottom, null, Canvas.ALL_SAVE_FLAG);
		}

		// A usable frame bitmap is warped onto the quad; otherwise a plain outline is drawn in the
		// frame colour.
		if (FxUtility.isBitmapAlive(frameBitmap)) {
			drawInnerFrameByUsingBitmap(canvas, frameBitmap, translateFramePoints);
		} else {
			drawInnerFrameWithoutBitmap(canvas, translateFramePoints);
		}

		if (FxUtility.isBitmapAlive(saturationBitmap)
				&& FxUtility.isBitmapAlive(mWatershedSelectedBitmap)) {
			Bitmap saturationShow = Bitmap.createBitmap(
					saturationBitmap.getWidth(), saturationBitmap.getHeight(),
					Config.ARGB_8888);
			saturationShow.eraseColor(Color.TRANSPARENT);
			Canvas saturationShowCanvas = new Canvas(saturationShow);
			int scc = saturationShowCanvas.saveLayer(drawScreen.left, drawScreen.top,
					drawScreen.right, drawScreen.bottom, null, Canvas.ALL_SAVE_FLAG);
			saturationShowCanvas.drawBitmap(saturationShow, 0, 0, mImagePaint);
			mXfermodePaint.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.MULTIPLY));
			saturationShowCanvas.drawBitmap(mWatershedSelectedBitmap, 0, 0,
					mXfermodePaint);
			mXfermodePaint.setXfermode(null);
			saturationShowCanvas.restoreToCount(scc);
			mXfermodePaint.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.CLEAR));
			canvas.drawBitmap(saturationShow, displayMatrix, mXfermodePaint);
			mXfermodePaint.setXfermode(null);

			canvas.restoreToCount(sc);

		}
	}

	/**
	 * Closes the outline back to A with a final lineTo; colour and width come from
	 * mFrameDrawLinePaint.
	 */
	private void drawInnerFrameWithoutBitmap(Canvas canvas, float[] point) {
		Path framePath = new Path();
		framePath.moveTo(point[0], point[1]);
		framePath.lineTo(point[2], point[3]);
		framePath.lineTo(point[4], point[5]);
		framePath.lineTo(point[6], point[7]);
		framePath.lineTo(point[0], point[1]);
		canvas.drawPath(framePath, mFrameDrawLinePaint);
	}

	/**
	 * Builds an axis-aligned rectangle from A (left, top) and C (right, bottom). setPolyToPoly
	 * then maps its four corners onto A, B, C, D, using 8 >> 1 = 4 point pairs. The frame bitmap
	 * is stretched into the rectangle, and the concatenated matrix warps it onto the real quad.
	 */
	private void drawInnerFrameByUsingBitmap(Canvas canvas, Bitmap frameBitmap,
			float[] point) {
		RectF frameSrcRect = new RectF(point[0], point[1], point[4], point[5]);

		float src[] = { frameSrcRect.left, frameSrcRect.top, frameSrcRect.right,
				frameSrcRect.top, frameSrcRect.right, frameSrcRect.bottom,
				frameSrcRect.left, frameSrcRect.bottom };
		float dst[] = point;
		Matrix polyMatrix = new Matrix();
		canvas.save();
		polyMatrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
		canvas.concat(polyMatrix);
		canvas.drawBitmap(frameBitmap,
				new Rect(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight()),
				frameSrcRect, mImagePaint);
		canvas.restore();
	}

	/**
	 * The offscreen layer limits the xfermode to the two bitmaps, so the background already on the
	 * canvas is not blended. With a null matrix both bitmaps are drawn at the origin without
	 * scaling. The shared paint's xfermode is reset after use.
	 */
	private void drawXfermode(Canvas canvas, Xfermode xfermode,
			Bitmap colorLayerBottom, Bitmap colorLayerTop,
			Matrix displayMatrix, RectF drawScreen) {
		int sc = canvas.saveLayer(drawScreen.left, drawScreen.top, drawScreen.right,
				drawScreen.bottom, null, Canvas.ALL_SAVE_FLAG);

		if (FxUtility.isBitmapAlive(colorLayerBottom)) {
			if (displayMatrix != null) {
				canvas.drawBitmap(colorLayerBottom, displayMatrix,
						mImagePaint);
			} else {
				canvas.drawBitmap(colorLayerBottom, 0, 0, mImagePaint);
			}
		}
		mXfermodePaint.setXfermode(xfermode);
		if (FxUtility.isBitmapAlive(colorLayerTop)) {
			if (displayMatrix != null) {
				canvas.drawBitmap(colorLayerTop, displayMatrix, mXfermodePaint);

			} else {
				canvas.drawBitmap(colorLayerTop, 0, 0, mXfermodePaint);
			}
		}
		mXfermodePaint.setXfermode(null);
		canvas.restoreToCount(sc);
	}

	private void drawViewWithSegmentation(Canvas canvas, RectF drawScreen,
			Matrix displayMatrix) {

		// Rebuilt only when corners, strokes or the mode changed since the last build.
		if (mMaskChanged) {
			mFinalShowMask = combindFinalShowMask(mExtraFrameMask,
					(int) mOriginalBitmapRect.width(),
					(int) mOriginalBitmapRect.height());
		}
		// The background rectangle is drawn in image space, so it covers exactly the displayed
		// image area.
		canvas.save();
		canvas.concat(displayMatrix);
		canvas.drawRect(mOriginalBitmapRect, mBackgroundPaint);
		canvas.restore();

		// DST_ATOP with the photo as destination and the mask as source keeps the photo's colour
		// but takes the mask's alpha. Outside the frame and the strokes the layer becomes
		// transparent, so the background colour shows there.
		drawXfermode(canvas, new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP),
				mOriginalBitmap, mFinalShowMask, displayMatrix, drawScreen);
		drawInnerFrame(canvas, mInnerFramePaint, displayMatrix, mFrameBitmap,
				null, drawScreen);
		// The watershed selection is drawn after the frame, so the selected subject covers the
		// frame.
		if(FxUtility.isBitmapAlive(mWatershedSelectedBitmap)){
			canvas.drawBitmap(mWatershedSelectedBitmap, displayMatrix, mImagePaint);
		}

		// Handles are mapped to screen space so their size stays fixed on screen whatever the
		// zoom; the corner being dragged uses the pressed drawable.
		float[] point = new float[] { mInnerFrameA.x, mInnerFrameA.y,
				mInnerFrameB.x, mInnerFrameB.y, mInnerFrameC.x, mInnerFrameC.y,
				mInnerFrameD.x, mInnerFrameD.y };
		if(displayMatrix != null)
		{
			displayMatrix.mapPoints(point);
		}		
		if (mTouchPoint == TOUCH_POINTA) {
			drawIndicator(canvas, mCropIndicatorPress, mSelectionIndicatorSize, point[0], point[1]);
		} else {
			drawIndicator(canvas, mCropIndicator, mSelectionIndicatorSize, point[0], point[1]);
		}
		if (mTouchPoint == TOUCH_POINTB) {
			drawIndicator(canvas, mCropIndicatorPress, mSelectionIndicatorSize, point[2], point[3]);
		} else {
			drawIndicator(canvas, mCropIndicator, mSelectionIndicatorSize, point[2], point[3]);
		}
		if (mTouchPoint == TOUCH_POINTC) {
			drawIndicator(canvas, mCropIndicatorPress, mSelectionIndicatorSize, point[4], point[5]);
		} else {
			drawIndicator(canvas, mCropIndicator, mSelectionIndicatorSize, point[4], point[5]);
		}
		if (mTouchPoint == TOUCH_POINTD) {
			drawIndicator(canvas, mCropIndicatorPress, mSelectionIndicatorSize, point[6], point[7]);
		} else {
			drawIndicator(canvas, mCropIndicator, mSelectionIndicatorSize, point[6], point[7]);
		}
	}

	/**
	 * Returns null when the target is not usable. The preview-sized mask is stretched to the
	 * target size, and the frame is drawn with a preview-to-target scale: preview bounds 1000x800
	 * and a 2000x1600 target give a scale of 2, so corner (300,120) lands at (600,240).
	 */
	private Bitmap processSavingWithSegentation(Bitmap targetimage,
			float previewW, float previewH, int frameRID) {
		Bitmap finalBmp = null;

		if (!FxUtility.isBitmapAlive(targetimage)) {
			return finalBmp;
		}
		Log.d(TAG, "processSavingWithSegentation: ["
				+ targetimage.getWidth() + ", " + targetimage.getHeight() + "]");
		RectF imageBound = new RectF(0, 0, targetimage.getWidth(),
				targetimage.getHeight());

		finalBmp = Bitmap.createBitmap(targetimage.getWidth(),
				targetimage.getHeight(), Config.ARGB_8888);
		Canvas finalCanvas = new Canvas(finalBmp);

		Matrix scaleMatrix = new Matrix();
		scaleMatrix.setScale(imageBound.width() / previewW,
				imageBound.height() / previewH);
		Bitmap mask = FxUtility.resizeImage(mFinalShowMask,
				imageBound.width(), imageBound.height());
		// The background colour is filled first; the masked photo, the frame and the watershed
		// cut-out are layered over it in the same order as on screen.
		finalCanvas.drawColor(mBackColor);
		drawXfermode(finalCanvas,
				new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP),
				targetimage, mask, null, imageBound);
		drawInnerFrame(finalCanvas, mInnerFramePaint, scaleMatrix,
				mFrameBitmap, null, imageBound);
		// The watershed selection is rebuilt from the full-size image and a resized mask rather
		// than reusing the preview bitmap; both temporaries are recycled after drawing.
		if (FxUtility.isBitmapAlive(mWatershedMaskBitmap)) {
			Bitmap watershedMask = FxUtility.resizeImage(
					mWatershedMaskBitmap, imageBound.width(),
					imageBound.height());
			Bitmap watershedBitmap = WatershedUtility
					.getWatershedWholeBitmap(targetimage,
							watershedMask, 1);
			finalCanvas.drawBitmap(watershedBitmap, 0, 0, mImagePaint);
			if (watershedMask != null) {
				watershedMask.recycle();
			}
			if (watershedBitmap != null) {
				watershedBitmap.recycle();
			}
		}
		if (mask != null) {
			mask.recycle();
		}
		return finalBmp;
	}


}
