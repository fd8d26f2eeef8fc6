/*
 * Drives the comic effect. A worker raises contrast on the preview source, derives an edge map
 * from it with OpenCV's Canny detector, then applies the engine's comic effect. handleOnDraw
 * paints the result and, when edges are enabled, overlays the edge map through the same display
 * matrix. The contrast and brightness setters raise a volatile flag that the worker's loop checks,
 * while the edge toggle is only read at draw and save time. Replies are posted to mHandler, which
 * updates the view on its thread. save repeats the tone and comic steps on the full-size source,
 * scales the edge map up to match, and crops the result.
 */
package com.teltario.camerafx.viewcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.engine.AsusFxEngine;
import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.utils.FxImageLoader;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxImageView;

import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ComicController extends CommonController {
	private final String TAG = "ComicController";

	private Paint mImagePaint = new Paint(Paint.ANTI_ALIAS_FLAG
			| Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	private Thread mProcessThread = null;
	/**
	 * Starts at 80; the worker and save pass mContrast / 50, so 80 becomes a factor of 1.6 and 50
	 * gives 1.0.
	 */
	private int mContrast;
	private int mBright;
	private boolean mShowEdge;
	/**
	 * Volatile because the setters write it on the caller's thread while the worker reads and
	 * clears it.
	 */
	private volatile boolean mRedoComic;
	private Context mContext;
	/**
	 * Comic result without edges; handleOnDraw falls back to mOriginalBitmap while it is dead.
	 */
	private Bitmap mDisplayBitmap;
	/**
	 * Edge lines as opaque black on transparency, the size of the preview source, overlaid only
	 * when mShowEdge is set.
	 */
	private Bitmap mEdgeBitmap;
	private Bitmap mOriginalBitmap;
	private Uri mOriginalUri;


	public ComicController(Context context, Handler handler,
			FxImageView imageView) {
		super(context, handler, imageView);
		mContext = context;
		mContrast = 80;
		mBright = 40;
		mShowEdge = false;
	}

	/**
	 * A live bitmap stored here lets create show it without rendering, and it also skips the
	 * recompute loop unless the edge map is missing or a setter ran.
	 */
	public void setDisplayImage(Bitmap bitmap) {
		mDisplayBitmap = FxUtility.copyBitmap(bitmap);
	}

	/**
	 * The thumbnail initialises the view first. A live display bitmap then replaces it at its own
	 * size; otherwise a render is requested with code 107.
	 */
	@Override
	public void create(Uri uri, Bitmap thumbnail_origin, FxImageEffect data) {
		mOriginalUri = uri;
		mOriginalBitmap = thumbnail_origin;

		Log.d(TAG, "create: " + FxUtility.isBitmapAlive(thumbnail_origin));
		
		if(FxUtility.isBitmapAlive(thumbnail_origin)){						
			RectF imageBound = new RectF(0, 0, thumbnail_origin.getWidth(),
						thumbnail_origin.getHeight());
			
			getFxImageView().initialize(thumbnail_origin, imageBound, imageBound, 0);
		}
		
		if(FxUtility.isBitmapAlive(mDisplayBitmap)){
			invalidateView(true);
		} else if (data != null) {			
			applyComic(data, 107);
		} else {
			Log.e(TAG, "create effect obj is null");
		}
		
		// set to no need to draw bitmap, just draw the comicImage if needed
		getFxImageView().setShowBitmap(false);

	}

	/**
	 * A new result resets rotation to 0 and re-initialises the view on its bounds; otherwise the
	 * view is just refreshed. Does nothing while the display bitmap is dead.
	 */
	public void invalidateView(boolean isNewBitmap) {
		if (FxUtility.isBitmapDied(mDisplayBitmap)) {
			Log.e(TAG, "invalidateView fail");
			return;
		}

		Log.d(TAG, "invalidateView: " + isNewBitmap);
		if (isNewBitmap) {
			// reset the cutimageview
			RectF imageBound = new RectF(0, 0, mDisplayBitmap.getWidth(),
					mDisplayBitmap.getHeight());

			getFxImageView().setRotation(0);
			getFxImageView().initialize(mDisplayBitmap, imageBound, imageBound, 0);
		} else {
			refreshView();
		}
	}
	
	/**
	 * Joins the worker before recycling the bitmaps it writes, and drops queued replies.
	 */
	@Override
	public void destroy() {
		Log.d(TAG, "destroy");
		if (mProcessThread != null) {
			mProcessThread.interrupt();
			try {
				mProcessThread.join();
			} catch (InterruptedException e) {
				Log.w(TAG, "join interrupted: " + e);
			}
			mProcessThread = null;
		}
		mHandler.removeCallbacksAndMessages(null);

		if (mDisplayBitmap != null) {
			mDisplayBitmap.recycle();
			mDisplayBitmap = null;
		}
		if (mEdgeBitmap != null) {
			mEdgeBitmap.recycle();
			mEdgeBitmap = null;
		}
	}

	/**
	 * Code 107 hands the display bitmap to the view and re-initialises it, 108 only refreshes, and
	 * an exception message is passed on. All of this runs on the thread that constructed the
	 * controller.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 107) {
				getFxImageView().setComicImage(mDisplayBitmap);
				invalidateView(true);
				endProcessing();
			} else if (msg.what == 108) {
				// the same effect, just refresh image add rotate
				invalidateView(false);
				endProcessing();
			} else if (msg.what == FxConstants.MSG_PROCESSEXCEPTION) {
				passErrorMessage(msg);
			}
		}
	};

	/**
	 * Without a live preview source nothing happens: no render starts and endProcessing is not
	 * called.
	 */
	public void applyComic(FxImageEffect data, int command) {
		Log.d(TAG, "applyComic, callbackMsg: " + command);
		if (FxUtility.isBitmapAlive(mOriginalBitmap)) {
			applyEffect(data, command);
		}
	}

	@Override
	public void applyEffect(final FxImageEffect data, final int command) {
		// A call made during a render is not queued, so its command code is never delivered.
		if (mProcessThread != null && mProcessThread.isAlive()) {
			Log.w(TAG, "still processing!");
			return;
		}

		mProcessThread = new Thread() {
			@Override
			public void run() {
				super.run();
				startProcessing();

				long oldTime = System.currentTimeMillis();
				boolean busy = true;
				int num_tries = 0;
				Throwable error = null;
				Bitmap tmpBitmap;

				// tmpBitmap is recycled at the end, so it comes from copyBitmap rather than being
				// mOriginalBitmap itself.
				if (FxUtility.isBitmapAlive(mOriginalBitmap)) {
					tmpBitmap = FxUtility.copyBitmap(mOriginalBitmap);
				} else {
					tmpBitmap = FxImageLoader.loadPreviewOriginalImage(
							mContext, mOriginalUri, 1, (int) FxConstants.IMAGE_PREVIEW_SIZE,
							(int) FxConstants.IMAGE_PREVIEW_SIZE);
				}
				// Two attempts on OutOfMemoryError, then it gives up; any other exception stops at
				// once. Both failure paths set mRedoComic, so the next call recomputes even if a
				// partial result was stored.
				while (busy) {
					try {
						// Recomputes only after a contrast or brightness change, a dead display
						// bitmap, or a missing edge map. Toggling edges alone does not recompute.
						// The flag is cleared before the values are read, so a change made
						// meanwhile, whose own call was dropped, runs the loop again.
						while (mRedoComic
								|| FxUtility.isBitmapDied(mDisplayBitmap)
								|| mEdgeBitmap == null) {
							mRedoComic = false;
							mDisplayBitmap = AsusFxEngine
									.contrastBrightnessBitmap(tmpBitmap,
											mContrast / 50.0f, 0);

							Mat imgMat = new Mat();
							Utils.bitmapToMat(mDisplayBitmap, imgMat);
							Imgproc.cvtColor(imgMat, imgMat,
									Imgproc.COLOR_RGBA2GRAY);

							// A 3 x 3 blur with sigma 1 suppresses pixel noise before Canny;
							// OpenCV treats the larger of 200 and 130 as the upper hysteresis
							// threshold whatever their order.
							Imgproc.GaussianBlur(imgMat, imgMat, new Size(3, 3),
									1);
							Imgproc.Canny(imgMat, imgMat, 200, 130);
							Mat testZeroMat = Mat.zeros(imgMat.size(),
									imgMat.type());

							// edges go to the alpha channel over black
							ArrayList<Mat> list = new ArrayList<Mat>();
							list.add(testZeroMat);
							list.add(testZeroMat);
							list.add(testZeroMat);
							list.add(imgMat);
							// merge writes four channels back into imgMat to match the ARGB_8888
							// bitmap it is copied into; pixels with no edge get alpha 0 and stay
							// transparent when overlaid.
							Core.merge(list, imgMat);

							mEdgeBitmap = Bitmap.createBitmap(imgMat.width(),
									imgMat.height(), Bitmap.Config.ARGB_8888);

							Utils.matToBitmap(imgMat, mEdgeBitmap);

							// mBright is read once per pass; a setter call during the pass raises
							// the flag again and repeats the loop.
							mDisplayBitmap = AsusFxEngine.comicEffect(mDisplayBitmap, mBright);
						}

						Log.d(TAG, "mDisplayBitmap w: "
								+ mDisplayBitmap.getWidth() + ", h: "
								+ mDisplayBitmap.getHeight());
						busy = false;
						error = null;
					} catch (OutOfMemoryError e) {
						error = e;
						Log.e(TAG, "OOM: " + error);
						mRedoComic = true;
						getFxImageView().destroyCache();
						if (++num_tries < 2) {
							// gc and try again
							System.gc();
						} else {
							// already try twice, give up
							break;
						}
					} catch (Exception e) {
						error = e;
						Log.e(TAG, "Exception: " + error);
						mRedoComic = true;
						// other exception should be an unknown error, so return
						// directly
						break;
					}
				}

				if (tmpBitmap != null) {
					tmpBitmap.recycle();
				}

				if (FxConstants.DEBUG) {
					long estimatedTime = System.currentTimeMillis() - oldTime;
					Log.e(TAG, "applyEffect time: " + estimatedTime);
				}

				// Each run posts exactly one reply: either the error or the caller's command code.
				if (error != null) {
					Message.obtain(mHandler, FxConstants.MSG_PROCESSEXCEPTION, error)
							.sendToTarget();
				} else {
					Message.obtain(mHandler, command).sendToTarget();
				}
			}
		};
		mProcessThread.start();
	}

	@Override
	public void setWatershedMask(Bitmap mask, RectF rect) {

	}

	/**
	 * Same retry as the cartoon save: attempts at 1, 1/2, 1/4, 1/8 and 1/16 per side, giving up
	 * after the fifth OutOfMemoryError. Brightness comes from data.mComicBright and contrast from
	 * mContrast.
	 */
	@Override
	public Bitmap save(FxImageEffect data) {
		Log.d(TAG, "save");
		Bitmap output_bitmap = null;
		Bitmap doubleSize_bitmap = null;
		Bitmap origin_bitmap = null;

		origin_bitmap = FxImageLoader.loadSaveOriginBitmap(mContext,
				mOriginalUri, data.mEffect);
		float previewW = getFxImageView().getImageBounds().width();
		float previewH = getFxImageView().getImageBounds().height();
		if (origin_bitmap != null) {
			int num_tries = 0;
			float scale = 1;
			boolean busy = true;

			while (busy) {
				try {
					doubleSize_bitmap = origin_bitmap;

					if (scale > 1) {
						Matrix matrix = new Matrix();
						matrix.reset();
						matrix.setScale(1 / scale, 1 / scale);
						doubleSize_bitmap = Bitmap.createBitmap(origin_bitmap,
								0, 0, origin_bitmap.getWidth(),
								origin_bitmap.getHeight(), matrix, true);
					}

					Log.d(TAG,
							"save: " + doubleSize_bitmap.getWidth() + " x "
									+ doubleSize_bitmap.getHeight()
									+ ", previewW: " + previewW
									+ ", previewH: " + previewH);

					doubleSize_bitmap = AsusFxEngine.contrastBrightnessBitmap(
							doubleSize_bitmap, mContrast / 50.0f, 0);
					output_bitmap = AsusFxEngine.comicEffect(doubleSize_bitmap, data.mComicBright);

					if (mShowEdge && mEdgeBitmap != null){
						Canvas canvas = new Canvas(output_bitmap);
						Matrix scaleMatrix = new Matrix();
						
						// The edge map is preview-sized, so it is scaled by save width over
						// preview width; for example, a 4000-wide save from a 1000-wide preview
						// draws edges at 4x.
						float edge2OrigScale = (float)doubleSize_bitmap.getWidth() / mOriginalBitmap.getWidth();
						scaleMatrix.setScale(edge2OrigScale, edge2OrigScale);
						
						canvas.drawBitmap(mEdgeBitmap, scaleMatrix, null);
					}
					busy = false;
				} catch (OutOfMemoryError e) {

					if (++num_tries < 5) {
						// double scale factor each time
						// gc and try again
						System.gc();
						scale *= 2;
					} else {
						// already try 5 times, give up
						Log.d(TAG, "save exception: " + e);
						break;
					}
				}
			}
		}

		// Cropping comes after the loop and outside the retry, so it maps the preview crop onto
		// whichever scale finally succeeded.
		if (output_bitmap != null) {
			RectF rectf = FxUtility.inverseCrop(data.mCropRect,
					output_bitmap, previewW, previewH);
			output_bitmap = Bitmap.createBitmap(output_bitmap,
					(int) rectf.left, (int) rectf.top, (int) rectf.width(),
					(int) rectf.height());
		}		

		if (doubleSize_bitmap != null) {
			doubleSize_bitmap.recycle();
			doubleSize_bitmap = null;
		}

		if (origin_bitmap != null) {
			origin_bitmap.recycle();
			origin_bitmap = null;
		}

		return output_bitmap;
	}

	@Override
	public boolean handleTouchEvent(MotionEvent event) {
		return false;
	}

	/**
	 * Edges are drawn after the result with the same matrix and no paint, so their transparent
	 * pixels let the result show through.
	 */
	@Override
	public void handleOnDraw(Canvas canvas) {
		Log.d(TAG, "comic handleOnDraw");
		// don't draw the origin if have done the effect
		if (FxUtility.isBitmapAlive(mDisplayBitmap)) {
			Matrix displayMatrix = getFxImageView().getDisplayMatrix();
			canvas.drawBitmap(mDisplayBitmap, displayMatrix, mImagePaint);
			if (mShowEdge && mEdgeBitmap != null)
				canvas.drawBitmap(mEdgeBitmap, displayMatrix, null);
		} else if (FxUtility.isBitmapAlive(mOriginalBitmap)) {
			Matrix displayMatrix = getFxImageView().getDisplayMatrix();
			// use the original bitmap now
			canvas.drawBitmap(mOriginalBitmap, displayMatrix, mImagePaint);
		} else {
			Log.w(TAG, "handleOnDraw comic mDisplayBitmap is dead");
		}
	}

	public int getBright() {
		return mBright;
	}

	/**
	 * Marks the comic for recompute; the value takes effect on the next applyEffect, or in a
	 * running pass whose loop has not yet ended.
	 */
	public void setBright(int mBright) {
		this.mBright = mBright;
		mRedoComic = true;
	}

	public int getContrast() {
		return mContrast;
	}

	/**
	 * Same as setBright; the new contrast is read when a pass reaches the contrast step.
	 */
	public void setContrast(int mContrast) {
		this.mContrast = mContrast;
		mRedoComic = true;
	}

	public boolean isShowEdge() {
		return mShowEdge;
	}

	/**
	 * Triggers no recompute; only handleOnDraw and save read the flag, so the change shows on the
	 * next redraw or save.
	 */
	public void setShowEdge(boolean mShowEdge) {
		this.mShowEdge = mShowEdge;
	}

}
