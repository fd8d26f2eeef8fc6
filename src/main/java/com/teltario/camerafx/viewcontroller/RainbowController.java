/*
 * Lays a draggable, pinch-scalable, rotatable rainbow bitmap over a photo, both on screen and in
 * the saved full-size image. create stores the URI and bitmap and starts applyEffect; its worker
 * thread loads a preview and a rainbow texture, then posts message 107 to mRainbowHandler on the
 * main thread. handleRainbow turns gestures into a drag offset (mCenterDx/Dy plus the live
 * mPrevCenter minus mCenter difference), a size factor (halfW) and mRotationDegrees. Both
 * handleOnDraw and save feed that shared state into the public drawRainbow. destroy stops the
 * worker and drops pending messages.
 */
package com.teltario.camerafx.viewcontroller;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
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
import com.teltario.camerafx.view.FxImageView;

public class RainbowController extends CommonController {

	private final String TAG = "RainbowController";

	private Context mContext;

	// for original image
	private Bitmap mOriginalBitmap;
	private Uri mOriginalUri;
	private Thread mProcessThread = null;

	// touch state
	private boolean isActionPointerUp = false;
	private boolean isFirstDraw = false;
	private boolean mSpecialCondition = false;

	private float mPrevCenterX = 0f, mPrevCenterY = 0f; // touch point
	/**
	 * Float.MAX_VALUE marks "no touch yet"; drawRainbow then centres the rainbow on the image.
	 */
	private float mCenterX = Float.MAX_VALUE, mCenterY = Float.MAX_VALUE; // touch
	/**
	 * Drag offset already committed by finished gestures, in touch coordinates.
	 */
	private float mCenterDx = 0f, mCenterDy = 0f;
	private float mRainbowWidth = 0f, mRainbowHeight = 0f;

	/**
	 * Finger spacing when the pinch began; -1 means no two-finger gesture is active.
	 */
	private float mRainbowPointersDist = -1;
	private float mPreX0 = 0;
	private float mPreY0 = 0;
	private float mPreX1 = 0;
	private float mPreY1 = 0;
	private float mPreAngle = 0.f;
	private float mRotationDegrees = 0;

	private Bitmap mRainbowBitmap;
	private RectF mRainbowBounds = new RectF();
	/**
	 * halfW is the live size factor and temphalfW the size when the current pinch began; at 0.5
	 * the rainbow's full width equals its fitted width.
	 */
	private float halfW = 0.5f, temphalfW = halfW;

	/* paints for drawing the rainbow and the surrounding blocks */
	Xfermode sXfermode = new PorterDuffXfermode(PorterDuff.Mode.SCREEN);
	Paint sRainbowPaint = new Paint();
	Paint sRectPaint = new Paint();

	/**
	 * Runs on the thread that built the controller and receives the results of worker threads: 107
	 * from applyEffect carries the loaded preview, and 108 from applyExtraEffect only ends
	 * processing.
	 */
	private Handler mRainbowHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bitmap tmp = null;
			if (msg.what == 107) {
				tmp = (Bitmap) msg.obj;
				// The copy becomes mOriginalBitmap, because the delivered bitmap is recycled at
				// the end of this method.
				mOriginalBitmap = FxUtility.copyBitmap(tmp);
				getFxImageView().setOriginalImage(tmp);
				invalidateView(false);

				endProcessing();
			} else if (msg.what == 108) {
				endProcessing();
				refreshView();
			}
			if (tmp != null) {
				tmp.recycle();
			}
		};
	};

	public RainbowController(Context context, Handler handler, FxImageView imageView) {
		super(context, handler, imageView);
		mContext = context;
	}

	@Override
	public void create(Uri uri, Bitmap originalImage, FxImageEffect effect) {
		mOriginalUri = uri;
		mOriginalBitmap = originalImage;

		Log.d(TAG, "create: " + FxUtility.isBitmapAlive(mOriginalBitmap));
		// for rainbow
		initRainbow();

		if (FxUtility.isBitmapAlive(mOriginalBitmap)) {
			RectF imageBound = new RectF(0, 0, mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight());
			getFxImageView().initialize(mOriginalBitmap, imageBound, imageBound, 0);
		}

		// load default effect from default Uri
		if (effect != null) {
			applyEffect(effect, 107);
		} else {
			Log.e(TAG, "create effect obj is null");
		}
	}

	public void invalidateView(boolean resetCropObj) {
		if (FxUtility.isBitmapDied(mOriginalBitmap)) {
			Log.e(TAG, "invalidateView fail");
		} else {
			RectF imageBound = null;
			if (resetCropObj) {
				imageBound = new RectF(0, 0, mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight());
			}
			getFxImageView().setRotation(0f);
			getFxImageView().initialize(mOriginalBitmap, imageBound, imageBound, 0);
		}
	}

	@Override
	public void destroy() {
		Log.d(TAG, "destroy");
		// Interrupts the worker and waits for it, so it can no longer post messages or change the
		// rainbow state.
		if (mProcessThread != null) {
			mProcessThread.interrupt();
			try {
				mProcessThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			mProcessThread = null;
		}
		// Drops queued 107/108 messages so none arrive after teardown.
		mRainbowHandler.removeCallbacksAndMessages(null);
		if (mRainbowBitmap != null) {
			mRainbowBitmap.recycle();
			mRainbowBitmap = null;
		}
	}

	@Override
	public void setWatershedMask(Bitmap mask, RectF maskRect) {
	}

	/**
	 * Swaps only the rainbow texture, off the main thread; a call made while a worker is still
	 * alive is ignored rather than queued.
	 */
	public void applyExtraEffect(final FxImageEffect effect) {
		if (mProcessThread != null && mProcessThread.isAlive()) {
			Log.w(TAG, "still processing!");
			return;
		}
		mProcessThread = new Thread() {
			@Override
			public void run() {
				super.run();
				startProcessing();
				long time = System.currentTimeMillis();
				// This call also resets position, size and rotation through resetRainbowParams.
				changeRainbowBitmap(effect.mImageResourceId);
				if (FxConstants.DEBUG) {
					Log.e(TAG, "applyExtraEffect time: " + (System.currentTimeMillis() - time));
				}
				Message.obtain(mRainbowHandler, 108).sendToTarget();
			}
		};

		mProcessThread.start();
	}

	/**
	 * Reloads the preview from mOriginalUri and resets to the default rainbow; the preview rides
	 * in msg.obj to the handler, and the message id is the caller's callbackMsg.
	 */
	@Override
	public void applyEffect(final FxImageEffect effect, final int callbackMsg) {
		if (mProcessThread != null && mProcessThread.isAlive()) {
			Log.w(TAG, "still processing!");
			return;
		}
		mProcessThread = new Thread() {
			@Override
			public void run() {
				super.run();
				startProcessing();
				long time = System.currentTimeMillis();
				Bitmap copyOriginal = FxImageLoader.loadPreviewOriginalImage(mContext,
						mOriginalUri, 1, (int) FxConstants.IMAGE_PREVIEW_SIZE, (int) FxConstants.IMAGE_PREVIEW_SIZE);
				changeRainbowBitmap(FxConstants.DEFAULT_RAINBOW_IMAGE);
				if (FxConstants.DEBUG) {
					Log.e(TAG, "applyEffect time: " + (System.currentTimeMillis() - time));
				}
				Message.obtain(mRainbowHandler, callbackMsg, effect.mEffect, 0, copyOriginal).sendToTarget();
			}
		};

		mProcessThread.start();
	}

	@Override
	public Bitmap save(FxImageEffect effect) {
		Log.d(TAG, "save");
		Bitmap saveBitmap = null;

		// Renders at full resolution: the preview-space crop is mapped back to original pixels,
		// the rainbow is drawn over it, and the result is cropped.
		Bitmap origin = FxImageLoader.loadSaveOriginBitmap(mContext, mOriginalUri, effect.mEffect);

		RectF finalCrop = null;
		float previewW = getFxImageView().getImageBounds().width();
		float previewH = getFxImageView().getImageBounds().height();

		if (origin != null) {
			RectF actualCrop = new RectF(effect.mCropRect);
			Matrix scaleMatrix = FxUtility.getResizeImageMatrix(origin.getWidth(), origin.getHeight(),
					previewW, previewH);
			Matrix reverseMatrix = new Matrix();
			reverseMatrix.reset();

			// Inverting the original-to-preview scale maps effect.mCropRect from preview
			// coordinates into original-image coordinates.
			if (scaleMatrix.invert(reverseMatrix)) {
				reverseMatrix.mapRect(actualCrop);
			}

			boolean noBitmap = true;
			int num_tries = 0;
			float sampleSize = 1f;
			// On OutOfMemoryError the source is downscaled by a doubling sampleSize (1, 2, 4, 8,
			// 16) and retried; the fifth failure gives up and returns null.
			while (noBitmap) {
				Bitmap tmp = origin;
				try {
					finalCrop = new RectF(actualCrop);
					if (sampleSize > 1f) {
						Matrix halfMatrix = new Matrix();
						halfMatrix.reset();
						halfMatrix.setScale(1f / sampleSize, 1f / sampleSize);
						tmp = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(),
								origin.getHeight(), halfMatrix, true);
						// change cropRect
						halfMatrix.mapRect(finalCrop);
					}

					Log.d(TAG, "save: " + tmp.getWidth() + " x " + tmp.getHeight() + ", previewW: " + previewW + ", previewH: " + previewH);
					saveBitmap = Bitmap.createBitmap(tmp.getWidth(), tmp.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(saveBitmap);
					Matrix displayMatrix = new Matrix();
					c.drawBitmap(tmp, displayMatrix, null);
					RectF imageBounds = new RectF(0, 0, tmp.getWidth(), tmp.getHeight());
					displayMatrix.mapRect(imageBounds);
					// The scale turns preview offsets and sizes into pixels, e.g. a 4000 px wide
					// source over a 1000 px preview gives 4. The empty screen rect skips the
					// background border blocks.
					drawRainbow(c, displayMatrix, imageBounds, new RectF(0, 0, 0, 0), tmp.getWidth()
							/ getFxImageView().getImageBounds().width(), true);
					noBitmap = false;
				} catch (OutOfMemoryError e) {
					num_tries++;
					if (num_tries >= 5) {
						Log.d(TAG, "save exception: " + e);
						saveBitmap = null;
						break;
					}
					System.gc();
					sampleSize *= 2f;
				}
			}
		}

		if (saveBitmap != null && finalCrop != null) {
			// An empty crop falls back to the whole bitmap, and a crop larger than the bitmap on
			// either axis is reset to span that full axis.
			if (finalCrop.width() <= 0 || finalCrop.height() <= 0) {
				finalCrop = new RectF(0, 0, saveBitmap.getWidth(), saveBitmap.getHeight());
			}
			if (finalCrop.width() > saveBitmap.getWidth()) {
				finalCrop.left = 0;
				finalCrop.right = saveBitmap.getWidth();
			}
			if (finalCrop.height() > saveBitmap.getHeight()) {
				finalCrop.top = 0;
				finalCrop.bottom = saveBitmap.getHeight();
			}
			saveBitmap = Bitmap.createBitmap(saveBitmap, (int) finalCrop.left, (int) finalCrop.top,
					(int) finalCrop.width(), (int) finalCrop.height());
		}
		return saveBitmap;
	}

	@Override
	public boolean handleTouchEvent(MotionEvent event) {
		return handleRainbow(event);
	}

	private boolean handleRainbow(MotionEvent event) {
		float ox = event.getX();
		float oy = event.getY();
		// Touch coordinates pass through translateXY before they are stored as centres.
		float[] touchPoint = translateXY(ox, oy);
		float x = touchPoint[0];
		float y = touchPoint[1];

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Records whether a first draw had already happened when this finger went down; a
			// gesture that began before the first draw is rejected once drawing has started.
			mSpecialCondition = isFirstDraw;
			mPrevCenterX = x;
			mPrevCenterY = y;
			// Makes the live drag offset (mPrevCenter minus mCenter) start at zero, e.g. down at
			// (100,100) then a move to (130,90) shows an offset of (30,-10).
			mCenterX = mPrevCenterX;
			mCenterY = mPrevCenterY;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mSpecialCondition == false && isFirstDraw == true) {
				Log.d(TAG, "press before processing and release after processing, reject");
				return true;
			}
			if (mRainbowPointersDist > -1) {
				// get the dist of the pointers
				float newDist = FxUtility.spacing(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
				// The ratio is applied to the size at pinch start (temphalfW), not compounded on
				// every move.
				float scale = newDist / mRainbowPointersDist;
				setRainbowScaleSize(scale);
				// The angle is measured from the lines saved at POINTER_DOWN, so it is cumulative
				// for this pinch; subtracting mPreAngle adds only the change since the last move.
				float angle = getAngleBetweenLines(mPreX1, mPreY1, mPreX0, mPreY0, event.getX(1),
						event.getY(1), event.getX(0), event.getY(0));
				mRotationDegrees += angle - mPreAngle;
				mRotationDegrees = mRotationDegrees % 360;
				mPreAngle = angle;
			} else {
				// is one pointer move after pointer_up ?
				if (isActionPointerUp) {
					// Once one finger of a pinch lifts, moves by the remaining finger do not drag
					// until ACTION_UP.
					return true;
				}
				mPrevCenterX = x;
				mPrevCenterY = y;
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (mSpecialCondition == false && isFirstDraw == true) {
				Log.d(TAG, "press before processing and release after processing, reject");
				return true;
			}
			Log.d(TAG, "ACTION_POINTER_DOWN, multi-touch start");
			mPreX0 = event.getX(0);
			mPreY0 = event.getY(0);
			mPreX1 = event.getX(1);
			mPreY1 = event.getY(1);
			mRainbowPointersDist = FxUtility.spacing(mPreX0, mPreY0, mPreX1, mPreY1);
			mPreAngle = 0;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (mSpecialCondition == false && isFirstDraw == true) {
				Log.d(TAG, "press before processing and release after processing, reject");
				return true;
			}
			Log.d(TAG, "ACTION_POINTER_UP, multi_touch end");
			mRainbowPointersDist = -1;
			// Commits the pinched size as the base for the next pinch.
			setTempRainbowSize(halfW);
			isActionPointerUp = true;
			mPreAngle = 0;
			break;
		case MotionEvent.ACTION_UP:
			if (mSpecialCondition == false && isFirstDraw == true) {
				Log.d(TAG, "press before processing and release after processing, reject");
				return true;
			}

			// After a pinch, the last single-finger centre is committed instead of the lift
			// position, so lifting the last finger does not jump the rainbow.
			if (isActionPointerUp) {
				isActionPointerUp = false;
				// calculate center difference
				mCenterDx += mPrevCenterX - mCenterX;
				mCenterDy += mPrevCenterY - mCenterY;
				mCenterX = mPrevCenterX;
				mCenterY = mPrevCenterY;
				break;
			}

			mPrevCenterX = x;
			mPrevCenterY = y;
			// Folds this gesture's drag into the committed offset and zeroes the live part, e.g.
			// an offset of (30,-10) is added to mCenterDx/Dy.
			mCenterDx += mPrevCenterX - mCenterX;
			mCenterDy += mPrevCenterY - mCenterY;
			mCenterX = mPrevCenterX;
			mCenterY = mPrevCenterY;
			break;
		case MotionEvent.ACTION_CANCEL:
		}
		refreshView();
		return true;
	}

	@Override
	public void handleOnDraw(Canvas canvas) {
		// Nothing is drawn while the view is processing. The first real draw sets isFirstDraw,
		// which freezes the fitted rainbow size and turns on the gesture rejection rule.
		if (!getFxImageView().isProcessing()) {
			// draw
			drawRainbow(canvas, getFxImageView().getDisplayMatrix(), getFxImageView().getImageBounds(),
					getFxImageView().getmScreenBounds(), 1f, false);
			if (isFirstDraw == false) {
				isFirstDraw = true;
			}
		}
	}

	public void initRainbow() {
		// SCREEN blending lightens the photo with the rainbow, so dark texture pixels leave the
		// image almost unchanged.
		sRainbowPaint.setXfermode(sXfermode);
		sRainbowPaint.setAntiAlias(true);
		sRainbowPaint.setFilterBitmap(true);

		// Blocks outside the image are painted in the view's background colour to hide rainbow
		// parts that spill past the photo.
		sRectPaint.setColor(getFxImageView().getBackgroundColor());
	}

	public void changeRainbowBitmap(int id) {
		Log.d(TAG, "changeRainbowBitmap(" + id + ")");

		// Resets the gesture state and isFirstDraw, so the new texture is re-fitted and re-centred
		// on the next draw.
		resetRainbowParams();
		TypedArray images = mContext.getResources().obtainTypedArray(R.array.rainbow_images);
		for (int i = 0; i < images.length(); ++i) {
			// Finds the position of id in rainbow_images; if id is absent, or its position is
			// above 2, mRainbowBitmap stays unchanged.
			if (id != images.getResourceId(i, FxConstants.DEFAULT_RAINBOW_IMAGE)) {
				continue;
			}
			// index in rainbow_images selects the drawable
			switch (i) {
			case 0:
				mRainbowBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.rainbow1);
				break;
			case 1:
				mRainbowBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.rainbow2);
				break;
			case 2:
				mRainbowBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.rainbow3);
				break;
			}
			break;
		}
		if (images != null) {
			images.recycle();
		}
	}

	/**
	 * A proposed size outside 0.1 to 2 is ignored, e.g. temphalfW 0.5 at scale 3 gives 1.5 and is
	 * applied, while scale 5 gives 2.5 and keeps the previous size.
	 */
	public void setRainbowScaleSize(float scale) {
		float halfW = temphalfW * scale;
		if (halfW > 2.f) {
		} else if (halfW < 0.1f) {
		} else {
			setRainbowSize(halfW);
		}
	}

	public void setTempRainbowSize(float halfWidth) {
		temphalfW = halfWidth;
	}

	public void setRainbowSize(float halfWidth) {
		halfW = halfWidth;
	}

	public void drawRainbow(Canvas canvas, Matrix displayMatrix, RectF imageBounds, RectF screenBounds, float scale,
			boolean isSaveImage) {
		Rect rainbowBitmapBounds = null;
		// When the texture is decoded lazily here, the source rect stays null, and Canvas then
		// draws the whole bitmap.
		if (mRainbowBitmap == null) {
			mRainbowBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.rainbow1);
		} else {
			rainbowBitmapBounds = new Rect(0, 0, mRainbowBitmap.getWidth(), mRainbowBitmap.getHeight());
		}

		// The centre is the image centre plus the committed and live drag, multiplied by scale so
		// that saved images move by the same proportion.
		float imageCx;
		if (mCenterX == Float.MAX_VALUE) {
			imageCx = imageBounds.centerX();
		} else {
			imageCx = imageBounds.centerX() + (mCenterDx + mPrevCenterX - mCenterX) * scale;
		}
		float imageCy;
		if (mCenterX == Float.MAX_VALUE) {
			imageCy = imageBounds.centerY();
		} else {
			imageCy = imageBounds.centerY() + (mCenterDy + mPrevCenterY - mCenterY) * scale;
		}

		// The fitted size is computed only until the first draw; it fits the texture inside the
		// image while keeping its aspect ratio, e.g. 800x400 in a 600x900 image becomes 600x300.
		if (isFirstDraw == false) {
			if (mRainbowBitmap.getWidth() > imageBounds.width()) {
				mRainbowWidth = imageBounds.width();
				mRainbowHeight = mRainbowBitmap.getHeight() * imageBounds.width() / mRainbowBitmap.getWidth();
				if (mRainbowHeight > imageBounds.height()) {
					mRainbowWidth = mRainbowWidth * imageBounds.height() / mRainbowHeight;
					mRainbowHeight = imageBounds.height();
				}
			} else if (mRainbowBitmap.getHeight() > imageBounds.height()) {
				mRainbowHeight = imageBounds.height();
				mRainbowWidth = mRainbowBitmap.getWidth() * imageBounds.height() / mRainbowBitmap.getHeight();
				if (mRainbowWidth > imageBounds.width()) {
					mRainbowHeight = mRainbowHeight * imageBounds.width() / mRainbowWidth;
					mRainbowWidth = imageBounds.width();
				}
			} else {
				mRainbowWidth = mRainbowBitmap.getWidth();
				mRainbowHeight = mRainbowBitmap.getHeight();
			}
		}

		// w and h are half extents, so with halfW 0.5 and scale 1 a fitted width of 600 gives
		// bounds 600 wide.
		float w = mRainbowWidth * halfW * scale;
		float h = mRainbowHeight * halfW * scale;
		mRainbowBounds.set(imageCx - w, imageCy - h, imageCx + w, imageCy + h);

		drawRainbow(canvas, displayMatrix, mRainbowBounds, rainbowBitmapBounds, mRainbowBitmap);

		// draw the surrounding 4 blocks
		// the imageBounds may be out of canvas size, so the following code need
		// be improved
		RectF imb = new RectF();
		imb.set(imageBounds);
		if (displayMatrix.mapRect(imb)) {
			if (screenBounds.width() > 0) {
				float imW = imb.width();
				float imH = imb.height();
				float sceenW = screenBounds.width();
				float sceenH = screenBounds.height();
				// Assumes the mapped image is centred in screenBounds; the four strips cover the
				// canvas around that rectangle.
				float imgLeft = ((sceenW - imW) / 2f) + screenBounds.left;
				float imgTop = ((sceenH - imH) / 2f) + screenBounds.top;
				float imRight = imgLeft + imW;
				float imBottom = imgTop + imH;

				RectF above = new RectF(0, 0, canvas.getWidth(), imgTop);
				RectF left = new RectF(0, imgTop, imgLeft, imBottom);
				RectF right = new RectF(imRight, imgTop, canvas.getWidth(), imBottom);
				RectF bottom = new RectF(0, imBottom, canvas.getWidth(), canvas.getHeight());

				// draw
				canvas.drawRect(above, sRectPaint);
				canvas.drawRect(left, sRectPaint);
				canvas.drawRect(right, sRectPaint);
				canvas.drawRect(bottom, sRectPaint);
			}
		}
	}

	private void drawRainbow(Canvas canvas, Matrix displayMatrix, RectF rainbowBounds, Rect rainbowTextureBounds,
			Bitmap rainbow) {
		// mapRect turns rainbowBounds into canvas coordinates in place and returns false when the
		// matrix does not keep rectangles axis-aligned, in which case nothing is drawn.
		if (rainbow != null && displayMatrix.mapRect(rainbowBounds)) {
			canvas.save();
			// The canvas rotates about the rainbow's own mapped centre; save and restore keep the
			// rotation off later drawing, such as the border blocks.
			canvas.rotate(-mRotationDegrees, rainbowBounds.centerX(), rainbowBounds.centerY());
			canvas.drawBitmap(rainbow, rainbowTextureBounds, rainbowBounds, sRainbowPaint);
			canvas.restore();
		}
	}

	public void resetRainbowParams() {
		Log.d(TAG, "resetRainbowParams()");
		mPrevCenterX = 0f;
		mPrevCenterY = 0f; // touch point
		mCenterX = Float.MAX_VALUE;
		mCenterY = Float.MAX_VALUE; // touch
		mCenterDx = 0f;
		mCenterDy = 0f;
		halfW = 0.5f;
		temphalfW = 0.5f;
		mPreX0 = 0f;
		mPreY0 = 0f;
		mPreX1 = 0f;
		mPreY1 = 0f;
		isFirstDraw = false;
		mSpecialCondition = false;
		mRotationDegrees = 0f;
	}

	/**
	 * Returns how far the line through the two old points turned to reach the new line, in
	 * degrees, normalised to -180..180, e.g. 0° to 30° gives -30.
	 */
	private float getAngleBetweenLines(float fX, float fY, float sX, float sY, float nfX,
			float nfY, float nsX, float nsY) {

		float angle1 = (float) Math.atan2((fY - sY), (fX - sX));
		float angle2 = (float) Math.atan2((nfY - nsY), (nfX - nsX));

		float angle = ((float) Math.toDegrees(angle1 - angle2)) % 360;
		if (angle < -180.f)
			angle += 360.0f;
		if (angle > 180.f)
			angle -= 360.0f;
		return angle;
	}
}
