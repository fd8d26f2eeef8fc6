/*
 * Runs a light-painting editor in which finger strokes are drawn twice: onto a preview bitmap the
 * size of the loaded image, and, scaled through mRealMatrix, onto a full-resolution bitmap on one
 * background thread. Touch input goes from handleTouchEvent through MultipleTouchModule to the
 * callback. touchDown builds a fresh full-size painter, touchMove feeds each point to both
 * painters, and touchUp queues the full-size painter. handleOnDraw darkens the image and
 * screen-blends the preview strokes over it. save waits for queued work, then does the same at
 * output size and crops. create must run before touches, reset or save.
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
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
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
import com.teltario.camerafx.utils.FxImageLoader;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxImageView;
import com.teltario.camerafx.viewcontrollmodule.MultipleTouchModule;
import com.teltario.camerafx.viewcontrollmodule.TouchEventCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class LightPaintingController extends CommonController {
	private static final String TAG = LightPaintingController.class.getSimpleName();
	private MultipleTouchModule mMultipleTouchModule;
	private RectF mCanvasScreen;
	private Bitmap mDisplayBitmap;
	private Bitmap mOriginalBitmap;
	private Uri mOriginalUri;
	private int mOutW;
	private int mOutH;
	private Bitmap mRealOutputBitmap;
	private RealPainterTeamWork mRealTeamWork;
	private Painter mPreviewPainter;
	private Painter mRealPainter;
	/**
	 * Set false on touchDown and true once the finger has moved more than 10 screen pixels from
	 * the down point; until then no points are added and the stroke is not queued.
	 */
	private boolean mIsValidDrawing;
	private float mDownX, mDownY;
	/**
	 * Maps preview-bitmap coordinates to output-bitmap coordinates, e.g. a 1000x750 preview with a
	 * 4000x3000 output scales by 4 on both axes.
	 */
	private Matrix mRealMatrix;

	/**
	 * 0 flashlight, 1 sparkler, 2 sparkler2, 3 star, 4 multi-light; any other value builds an
	 * eraser.
	 */
	private int mPainterIndex = 1;
	/**
	 * 0 means no custom colour, so the palette entry at mPainterColorsIndex is used instead.
	 */
	private int mUserColor;
	/**
	 * Alpha, from 0 to 255, of the black layer drawn under the strokes; brightness is reported as
	 * 255 minus this.
	 */
	private int mDarkness = 0;
	private float mStrokeScale;
	private float mEraserScale;

	private float pxPerDp = 1;
	
	public LightPaintingController(Context context, Handler messageHandler,
	                               FxImageView imageView) {
		super(context, messageHandler, imageView);
		// SCREEN blending can only lighten, so strokes glow over the darkened photo.
		mScreenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
		mTmpMatrix = new Matrix();
		mSparklerBitmaps = loadBitmaps(R.array.lightpainter_sparklers);
		mSparkler2Bitmaps = loadBitmaps(R.array.lightpainter_sparklers2);
		mStarBitmaps = loadBitmaps(R.array.lightpainter_stars);
		mEraserScale = 0.6f;
		mStrokeScale = 0.6f;
		// Must follow the bitmap loads, because createPainter hands those lists to the sparkler
		// and star painters.
		switchPainter(mPainterIndex);
		pxPerDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
	}

	public void switchPainter(int index) {
		mPainterIndex = index;
		mPreviewPainter = createPainter();
	}

	public int getPainterIndex() {
		return mPainterIndex;
	}

	private int mPainterColorsIndex = 0;
	/**
	 * Clears the custom colour so the palette applies. Only the preview painter changes now; the
	 * full-size painter picks it up at the next touchDown through createPainter.
	 */
	public void setColorIndex(int index) {
		mUserColor = 0;
		mPainterColorsIndex = index;
		mPreviewPainter.setColor(getColorByIndex());
		if(mPreviewPainter instanceof MultiLightPainter){
			((MultiLightPainter)mPreviewPainter).setColorIndex(index);
		}
	}

	public int getPainterSize() {
		return (mPreviewPainter instanceof MultiLightPainter) ?
				((MultiLightPainter)mPreviewPainter).getPainterSize() : 1;
	}

	public void setUserColor(int color) {
		mUserColor = color;
		mPreviewPainter.setColor(color);
	}

	/**
	 * A custom colour wins; otherwise multi-light reports its own set, and the other painters
	 * report the single palette colour.
	 */
	public int[] getColors() {
		return (mUserColor != 0) ? new int[]{mUserColor} :
				(mPreviewPainter instanceof  MultiLightPainter) ? ((MultiLightPainter)mPreviewPainter).getColors() :
						new int[]{getColorByIndex()};
	}

	/**
	 * Index -1 addresses the eraser scale; every other index shares one stroke scale.
	 */
	public void setStrokeScale(int index, float strokeScale) {
		if(index == -1) {
			mEraserScale = strokeScale;
		} else {
			mStrokeScale = strokeScale;
		}
	}

	public float getStrokeScale(int index) {
		return (index == -1) ?
				mEraserScale : mStrokeScale;
	}

	public int getBrightness() {
		return 255 - mDarkness;
	}

	public void setBrightness(int progress) {
		// Inverts and clamps, e.g. progress 200 gives darkness 55, and progress 300 gives -45,
		// clamped to 0.
		mDarkness = Math.max(0, Math.min(255, 255-progress));
		refreshView();
	}

	private int getColorByIndex() {
		// Reads only the first palette row and the first entry of the chosen colour.
		return FxConstants.LIGHTPAINTING_COLORS[0][mPainterColorsIndex][0];
	}

	/**
	 * Called for the preview painter on switchPainter and for a new full-size painter on every
	 * touchDown, so both get the current colour state.
	 */
	private Painter createPainter() {
		Painter painter;
		if(mPainterIndex == 0) {
			painter = new FlashlightPainter(getContext());
		} else if(mPainterIndex == 1) {
			painter = new SparklerPainter(getContext(), mSparklerBitmaps);
		} else if(mPainterIndex == 2) {
			painter = new Sparkler2Painter(getContext(), mSparkler2Bitmaps);
		} else if(mPainterIndex == 3) {
			painter = new StarPainter(mStarBitmaps);
		} else if(mPainterIndex == 4) {
			painter = new MultiLightPainter(getContext(), FxConstants.LIGHTPAINTING_POINT_LOCS[0]);
		} else {
			painter = new EraserPainter();
		}
		if(mUserColor != 0) {
			painter.setColor(mUserColor);
		} else {
			painter.setColor(getColorByIndex());
			if(painter instanceof MultiLightPainter){
				((MultiLightPainter)painter).setColorIndex(mPainterColorsIndex);
			}
		}
		return painter;
	}

	public void reset() {
		// The preview clears at once; the full-size clear is queued behind pending strokes on the
		// same single-thread executor, so earlier strokes cannot reappear.
		mDisplayBitmap.eraseColor(0);
		mRealTeamWork.resetBitmap();
		refreshView();
	}

	@Override
	public void create(Uri originalUri, Bitmap originalBitmap, FxImageEffect fxImageEffect) {
		mOriginalBitmap = originalBitmap;
		mOriginalUri = originalUri;

		Log.d(TAG, "create: " + FxUtility.isBitmapAlive(mOriginalBitmap));
		if(FxUtility.isBitmapAlive(mOriginalBitmap)) {
			RectF imageBound = new RectF(0, 0, mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight());
			getFxImageView().initialize(
					mOriginalBitmap,
					imageBound,
					imageBound,
					0
			);
		}
		// The output-size bitmap holds only strokes, so it is erased to transparent and kept with
		// alpha for the screen blend in save.
		mRealOutputBitmap = FxImageLoader.loadSaveOriginBitmap(getContext(), originalUri, fxImageEffect.mEffect);
		mRealOutputBitmap.setHasAlpha(true);
		mRealOutputBitmap.eraseColor(0);
		mOutW = mRealOutputBitmap.getWidth();
		mOutH = mRealOutputBitmap.getHeight();
		mRealTeamWork = new RealPainterTeamWork(mRealOutputBitmap);

		// A fresh ARGB_8888 bitmap starts transparent and matches the preview image size, which is
		// the coordinate space of touch points.
		mDisplayBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);

		mRealMatrix = new Matrix();
		mRealMatrix.setScale(
				(float)mOutW / mDisplayBitmap.getWidth(),
				(float)mOutH / mDisplayBitmap.getHeight());
	}

	@Override
	public void destroy() {
		if(mDisplayBitmap != null){
			mDisplayBitmap.recycle();
			mDisplayBitmap = null;
		}
		if (mRealTeamWork != null) {
			mRealTeamWork.destroy();
		}
	}

	@Override
	public void applyEffect(FxImageEffect fxImageEffect, int message) {
	}

	@Override
	public Bitmap save(FxImageEffect fxImageEffect) {
		Log.d(TAG, "save");
		// Polls every 100 ms and blocks the calling thread until every queued stroke and reset has
		// run.
		if (!mRealTeamWork.isWorkDone()) {
			Log.d(TAG, "wait for painter teamwork...");
			while (!mRealTeamWork.isWorkDone()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.d(TAG, "teamwork done, start saving...");
		}

		Bitmap outputBitmap = FxImageLoader.loadSaveOriginBitmap(getContext(), mOriginalUri, fxImageEffect.mEffect);

		float previewW = getFxImageView().getImageBounds().width();
		float previewH = getFxImageView().getImageBounds().height();
		int inSampleSize = 1;

		if (outputBitmap != null) {
			boolean noBitmap = true;
			int num_tries = 0;
			// On out-of-memory, retry with a progressively downscaled source image
			while (noBitmap) {
				try{
					int w = outputBitmap.getWidth();
					int h = outputBitmap.getHeight();
					Log.d(TAG, "save: " + outputBitmap.getWidth() + " x " + outputBitmap.getHeight() +
							", previewW: " + previewW + ", previewH: " + previewH);
					Canvas canvas = new Canvas(outputBitmap);
					Matrix m = new Matrix();
					// Scales the stroke bitmap to the current output size, which shrinks after
					// out-of-memory retries, e.g. 4000 px strokes onto a 2000 px retry gives 0.5.
					m.setScale((float)w / mOutW, (float)h / mOutH);
					// Darkening before the screen blend gives the same order as handleOnDraw, so
					// the saved result matches the preview.
					canvas.drawColor(Color.argb(mDarkness, 0, 0, 0));
					canvas.drawBitmap(mRealOutputBitmap, m, mScreenPaint);

					RectF finalCrop = FxUtility.inverseCrop(fxImageEffect.mCropRect, outputBitmap, previewW, previewH);
					outputBitmap = Bitmap.createBitmap(outputBitmap, (int) finalCrop.left, (int) finalCrop.top, (int) finalCrop.width(), (int) finalCrop.height());
					noBitmap = false;
				} catch(OutOfMemoryError e) {
					// The fifth failure gives up and returns null, so at most four downscaled
					// retries run: half, quarter, eighth and sixteenth size.
					if(++num_tries >= 5) {
						Log.d(TAG, "save exception: " + e);
						outputBitmap = null;
						break;
					}
					if(outputBitmap != null) {
						outputBitmap.recycle();
						outputBitmap = null;
					}
					System.gc();
					inSampleSize *= 2;
					outputBitmap = FxImageLoader.loadSaveOriginBitmap(getContext(), mOriginalUri, fxImageEffect.mEffect);
					if(outputBitmap == null) {
						break;
					}
					outputBitmap = FxUtility.resizeImage(outputBitmap, outputBitmap.getWidth()/inSampleSize, outputBitmap.getHeight()/inSampleSize);
				}
			}
		}
		return outputBitmap;
	}

	@Override
	public boolean handleTouchEvent(MotionEvent event) {
		// Drawing is allowed only once the view has been drawn and is in editing mode, not
		// processing or previewing; otherwise the event is consumed and ignored.
		if(mCanvasScreen != null
				&& getFxImageView().getDisplayMatrix() != null
				&& getFxImageView().isEditing()
				&& !getFxImageView().isProcessing()
				&& !getFxImageView().isPreview()) {
			if(mMultipleTouchModule == null) {
				mMultipleTouchModule = new MultipleTouchModule(getFxImageView(), mTouchEventCallback);
			}
			return mMultipleTouchModule.handleMultipleTouch(event, mCanvasScreen);
		} else {
			return true;
		}
	}

	private TouchEventCallback mTouchEventCallback = new TouchEventCallback() {
		@Override
		public void touchUp(float x, float y) {
			startRealTeamWork();
		}

		@Override
		public void touchMove(MotionEvent event, float x, float y) {
			if(mRealPainter != null && getFxImageView().getDisplayMatrix() != null) {
				// The module reports (-1, -1) as an end of stroke, which is handled like touchUp.
				if (x == -1 && y == -1) {
					startRealTeamWork();
				} else {
					if (!mIsValidDrawing) {
						float[] pt = new float[]{x, y};
						getFxImageView().getDisplayMatrix().mapPoints(pt);
						// Both this point and the down point are in screen space via the display
						// matrix, so the 10-pixel threshold does not depend on zoom.
						mIsValidDrawing = dist(pt[0], pt[1], mDownX, mDownY) > 10;
					}
					if (mIsValidDrawing) {
						// Point weight derived from the touch size relative to the calibrated range
						float w = 0.5f;
						if (getFxImageView().isTouchSizeStable()) {
							float[] touchSizes = getFxImageView().getPreferenceTouchSize();
							if (touchSizes[0] > touchSizes[1]) {
								// Maps touch size linearly between the two calibrated sizes: size
								// equal to the first gives 1, equal to the second gives 0.1. E.g.
								// 0.3 and 0.1 with size 0.2 give 0.55, and the power below gives
								// about 0.41.
								w = 1f - 0.9f * (touchSizes[0] - event.getSize()) / (touchSizes[0] - touchSizes[1]);
							}
						}
						w = (float) Math.pow(w, 1.5);
						// Whatever the preview painter returns for this point is passed to the
						// full-size painter, so both render the same stroke.
						Object param = mPreviewPainter.addPoint(x, y, w, null);

						float[] pt = new float[]{x, y};
						// Converts the preview-bitmap point into output-bitmap coordinates before
						// handing it to the full-size painter.
						mRealMatrix.mapPoints(pt);
						mRealPainter.addPoint(pt[0], pt[1], w, param);

						mPreviewPainter.draw(mDisplayBitmap);
						refreshView();
					}
				}
			} else {
				Log.w(TAG, "painter is not initialized, reject the draw event.");
			}
		}

		@Override
		public void touchDown(float x, float y) {
			if(getFxImageView().getDisplayMatrixInverse() != null &&
					getFxImageView().getDisplayMatrix() != null) {
				// The inverse display matrix's mapRadius(1) gives preview-image units per screen
				// pixel, used as the painter's screen scale.
				mTmpMatrix.set(getFxImageView().getDisplayMatrixInverse());

				mPreviewPainter.reset();
				mPreviewPainter.setScreenScale(mTmpMatrix.mapRadius(1));

				// Base width is 12 dp, then multiplied by the eraser or stroke scale.
				updateStrokeWidth(mPreviewPainter, 24f/2f* pxPerDp);

				// After preConcat, mapRadius(1) gives output-image units per screen pixel for the
				// full-size painter.
				mTmpMatrix.preConcat(mRealMatrix);
				mRealPainter = createPainter();
				mRealPainter.setScreenScale(mTmpMatrix.mapRadius(1));

				// The same 12 dp base, scaled by the preview-to-output factor, so strokes keep
				// their look at full resolution.
				updateStrokeWidth(mRealPainter, 24f*mRealMatrix.mapRadius(1)* pxPerDp / 2f);

				float[] pt = new float[]{x, y};
				getFxImageView().getDisplayMatrix().mapPoints(pt);
				mDownX = pt[0];
				mDownY = pt[1];
				mIsValidDrawing = false;
			} else {
				Log.w(TAG, "layout is not ready, reject the draw event.");
			}
		}
	};

	private void updateStrokeWidth(Painter painter, float v) {
		if(painter instanceof EraserPainter) {
			painter.setStrokeWidth(v * mEraserScale);
		} else {
			painter.setStrokeWidth(v * mStrokeScale);
		}
	}

	private void startRealTeamWork() {
		// Strokes that never passed the movement threshold are dropped; nulling mRealPainter makes
		// later moves ignored until the next touchDown.
		if (mRealPainter != null && mIsValidDrawing) {
			mRealTeamWork.addPainter(mRealPainter);
		}
		mRealPainter = null;
	}

	private static float dist(float x, float y, float x1, float y1) {
		return (float) Math.sqrt(Math.pow(x - x1, 2) + Math.pow(y - y1, 2));
	}

	@Override
	public void handleOnDraw(Canvas canvas) {
		if(mCanvasScreen == null) {
			// Captured on the first draw; handleTouchEvent refuses input until this exists.
			mCanvasScreen = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
		}
		if(getFxImageView().getDisplayMatrix() != null) {
			canvas.save();
			canvas.concat(getFxImageView().getDisplayMatrix());
			// Clipping keeps the darkening within the image rather than the whole view.
			canvas.clipRect(0, 0, mDisplayBitmap.getWidth(), mDisplayBitmap.getHeight());
			canvas.drawColor(Color.argb(mDarkness, 0, 0, 0));
			canvas.restore();
			canvas.drawBitmap(mDisplayBitmap, getFxImageView().getDisplayMatrix(), mScreenPaint);
		}
	}

	private Paint mScreenPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	private Matrix mTmpMatrix;
	private List<Bitmap> mStarBitmaps;
	private List<Bitmap> mSparkler2Bitmaps;
	private List<Bitmap> mSparklerBitmaps;
	/**
	 * Decodes each drawable in the typed array as a mutable bitmap, with sparkler_1_gray as the
	 * default resource id for an entry that has none.
	 */
	private List<Bitmap> loadBitmaps(int ResArrayId) {
		TypedArray array = getContext().getResources().obtainTypedArray(ResArrayId);
		if(array == null) {
			return null;
		}
		List<Bitmap> bmps = new ArrayList<Bitmap>();
		for(int i = 0;i < array.length();i++) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inMutable = true;
			Bitmap bmp = BitmapFactory.decodeResource(getContext().getResources(),
					array.getResourceId(i, R.drawable.sparkler_1_gray), options);
			bmps.add(bmp);
		}
		array.recycle();
		return bmps;
	}

	// Draws finished strokes onto the full-resolution bitmap on a background thread
	private class RealPainterTeamWork {

		private Bitmap masterpiece;
		private ExecutorService team;
		/**
		 * Incremented before each task is submitted and decremented when it finishes, so zero
		 * means nothing is queued or running.
		 */
		private final AtomicInteger taskNumber = new AtomicInteger(0);

		public RealPainterTeamWork(Bitmap bmp) {
			masterpiece = bmp;
			team = Executors.newSingleThreadExecutor();
		}

		/**
		 * A single worker thread applies strokes to the bitmap in the order they were queued.
		 */
		void addPainter(final Painter painter) {
			taskNumber.incrementAndGet();
			team.execute(new Runnable() {
				@Override
				public void run() {
					painter.draw(masterpiece);
					taskNumber.decrementAndGet();
				}
			});
		}

		void resetBitmap() {
			taskNumber.incrementAndGet();
			team.execute(new Runnable() {
				@Override
				public void run() {
					masterpiece.eraseColor(0);
					taskNumber.decrementAndGet();
				}
			});
		}

		boolean isWorkDone() {
			return taskNumber.get()==0;
		}

		void destroy() {
			// Already-queued tasks still run; new submissions are refused after this.
			team.shutdown();
		}
	}
}
