/*
 * Applies a brush-style pixelization to a preview image: each touch point becomes a task on a
 * thread pool, and the task rewrites a byte copy of the second layer around that point. initialize
 * turns the original and second-layer bitmaps into OpenCV Mats and byte buffers, builds a gray
 * RGBA copy, and creates a per-pixel record buffer. startDynamicPixelization queues a
 * DynamicPixelizationTask, which walks grid blocks around the point. Each pixel inside the stroke
 * circle gets the block's center color in MOSAIC mode, or a dot mask blended over the gray image
 * in GRAY_DOT mode. The record buffer keeps a pixel from being written twice until the block size
 * changes or reset runs. drawDynamicPixelizationBitmap copies the shared buffer into a bitmap, and
 * destroy releases everything; initialize must come first, and pool threads share these buffers
 * with the caller without locking.
 */
package com.teltario.camerafx.task;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class FxDynamicPixelizationManager {
	/**
	 * dynamic pixelization thread pool
	 */
	private int CORE_POOL_SIZE = 5;
	/**
	 * init lowers both sizes to 3 on devices with less than 1536 MB of total memory. Core equals
	 * maximum and the queue is unbounded, so the pool never grows past the core size.
	 */
	private int MAXIMUM_POOL_SIZE = 5;
	private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
	/**
	 * Created by init, cleared and dropped by destroy; tasks wait here when every pool thread is
	 * busy.
	 */
	private BlockingQueue<Runnable> mDynamicPixelizationQueue = null;
	private ThreadPoolExecutor mDynamicPixelizationThreadPool = null;
	/**
	 * Held false while initialize rebuilds the buffers, so drawDynamicPixelizationBitmap hands the
	 * bitmap back untouched until they are ready.
	 */
	private boolean mIsInitialized = false;

	// constant number value
	private static final double SQUARED2 = Math.sqrt(2.0);

	/**
	 * original real-time preview bitmap, use to copy to second layer bitmap
	 */
	private Mat mPixelizationOriginMat = null;
	/**
	 * Output layer: tasks write into its byte buffer, and drawDynamicPixelizationBitmap copies
	 * that buffer back into this Mat.
	 */
	private Mat mPixelizationSecondMat = null;
	private Mat mPixelizationGrayMat = null;
	private Size mMatSize = null;
	private int mPixelizationImageChannels = 0;
	/**
	 * Byte count of one full image, pixels times channels; a 640x480 RGBA image gives 1,228,800.
	 */
	private int mPixelizationImagesize = 0;
	// image buffer
	private byte[] mPixelizationOriginBuffer = null;
	private byte[] mPixelizationSecondBuffer = null;
	private byte[] mPixelizationGrayBuffer = null;
	/**
	 * RGBA dot of pixelizationSize by pixelizationSize pixels, built in startDynamicPixelization
	 * for GRAY_DOT mode only.
	 */
	private byte[] mPixelizationMaskBuffer = null;
	// used to draw point effect
	private Paint mDotPaint = null;
	/**
	 * All-zero one-channel Mat whose only use is zeroing mRecordBuffer through get; mRecordBuffer
	 * holds one byte per pixel, set to 1 once that pixel is written.
	 */
	private Mat mRecordMat = null;
	private byte[] mRecordBuffer = null;
	/**
	 * Last block size used. Zero forces the next start call to clear the record and, in GRAY_DOT
	 * mode, rebuild the mask.
	 */
	private int mPixelizationSize = 0;

	public enum Mode {
		MOSAIC, GRAY_DOT;
	}

	private Mode mMode = Mode.MOSAIC;

	/*
	 * manage dynamic pixelization
	 */
	private class DynamicPixelizationTask implements Runnable {
		/**
		 * The block size is fixed when the task is queued, so a task queued before a size change
		 * keeps its old grid.
		 */
		int pointX = 0;
		int pointY = 0;
		int pixelizationSize = 0;
		int strokeSize = 0;

		public DynamicPixelizationTask(int pointX, int pointY,
				int pixelizationSize, int strokeSize) {
			this.pointX = pointX;
			this.pointY = pointY;
			this.pixelizationSize = pixelizationSize;
			this.strokeSize = strokeSize;
		}

		@Override
		public void run() {
			try {
				if (mPixelizationOriginMat == null
						|| mPixelizationSecondMat == null
						|| mPixelizationOriginBuffer == null
						|| mPixelizationSecondBuffer == null || pointX < 0
						|| pointY < 0 || strokeSize < 0) {
					Log.d("DynamicPixelizationTask",
							"DynamicPixelizationTask: some parameters error, return");
					return;
				}

				if (mMode == Mode.GRAY_DOT) {
					if (mPixelizationGrayMat == null
							|| mPixelizationGrayBuffer == null
							|| mPixelizationMaskBuffer == null) {
						Log.d("DynamicPixelizationTask",
								"DynamicPixelizationTask: some parameters error in GRAY_DOT mode, return");
						return;
					}
				}

				/*
				 * align the start point to the pixelization grid; the area
				 * covers the stroke circle plus one block and is clamped to the image
				 */
				int strokeRadius = (int) Math.ceil(strokeSize * SQUARED2 / 2);
				// If pixelizationSize is 0, this division throws ArithmeticException; the catch
				// below only logs it and the stroke is dropped.
				int pixelizationStartX = (pointX - strokeRadius)
						/ pixelizationSize;
				int pixelizationStartY = (pointY - strokeRadius)
						/ pixelizationSize;

				// Integer division truncates toward zero, so a point near the left edge gives 0 or
				// a negative value. Both clamp to 0. For pointX 50, strokeSize 20 (radius 15) and
				// size 8: (50-15)/8 = 4, so the start is 32.
				if (pixelizationStartX * pixelizationSize <= 0)
					pixelizationStartX = 0;
				else
					pixelizationStartX *= pixelizationSize;

				if (pixelizationStartY * pixelizationSize <= 0)
					pixelizationStartY = 0;
				else
					pixelizationStartY *= pixelizationSize;

				// One extra block covers the partly touched block at the far side. From 32 with
				// radius 15 and size 8, the end is 70, clamped to the image width.
				int pixelizationEndX = pixelizationStartX + 2 * strokeRadius
						+ pixelizationSize;
				int pixelizationEndY = pixelizationStartY + 2 * strokeRadius
						+ pixelizationSize;

				// Ends are exclusive loop bounds, so clamping to width and height keeps the block
				// loops inside the image.
				if (pixelizationEndX >= (int) mMatSize.width)
					pixelizationEndX = (int) mMatSize.width;

				if (pixelizationEndY >= (int) mMatSize.height)
					pixelizationEndY = (int) mMatSize.height;

				// pixelize each block within the stroke area
				for (int j = pixelizationStartX; j < pixelizationEndX; j += pixelizationSize) {
					for (int k = pixelizationStartY; k < pixelizationEndY; k += pixelizationSize) {
						circularPixelization(j, k);
					}
				}

			} catch (Exception e) {
				Log.d("DynamicPixelizationTask",
						"DynamicPixelizationTask error");
				e.printStackTrace();
			}
		}

		private void circularPixelization(int begin_point_x, int begin_point_y) {
			/*
			 * use sampling_size as box size and brush size as circle size
			 */
			int end_point_x = begin_point_x + pixelizationSize >= (int) mMatSize.width ? (int) mMatSize.width
					: begin_point_x + pixelizationSize;
			// Blocks at the right or bottom edge are cut short. For block 32..40 by 16..24 in a
			// 100-pixel-wide RGBA image, the center is (36,20) and start_position is (20*100+36)*4
			// = 8144.
			int end_point_y = begin_point_y + pixelizationSize >= (int) mMatSize.height ? (int) mMatSize.height
					: begin_point_y + pixelizationSize;
			// the block center pixel is the sample for the whole block
			int start_position = ((begin_point_y + ((end_point_y - begin_point_y) / 2))
					* (int) mMatSize.width + (begin_point_x + ((end_point_x - begin_point_x) / 2)))
					* mPixelizationImageChannels;

			for (int m = begin_point_x; m < end_point_x; m++) {
				for (int n = begin_point_y; n < end_point_y; n++) {
					// Pixel index, not byte index: the record buffer uses it directly, while the
					// image buffers multiply it by the channel count.
					int position = (int) mMatSize.width * n + m;

					/*
					 * if this position has been handled, we do nothing
					 */
					if (mRecordBuffer[position] != 0) {
						continue;
					}
					if (mMode == Mode.MOSAIC) {
						// The circle uses the unrounded radius, so pixels in the block square but
						// outside the circle stay unwritten and unrecorded; a later stroke can
						// still fill them.
						if (Math.sqrt(Math.pow(m - pointX, 2)
								+ Math.pow(n - pointY, 2)) <= strokeSize
								* SQUARED2 / 2) {
							// The sample is read from the original buffer, so each block takes its
							// color from the source image, whatever the second layer already
							// shows.
							for (int c = 0; c < mPixelizationImageChannels; c++) {
								mPixelizationSecondBuffer[position
										* mPixelizationImageChannels + c] = mPixelizationOriginBuffer[start_position
										+ c];
							}
							mRecordBuffer[position] = 1;
						}
					} else if (mMode == Mode.GRAY_DOT) {
						if (Math.sqrt(Math.pow(m - pointX, 2)
								+ Math.pow(n - pointY, 2)) <= strokeSize
								* SQUARED2 / 2) {
							// process src image and dst image and record
							// covered coordinate value
							int maskPosition = (pixelizationSize * (n - begin_point_y) + (m - begin_point_x))
									* mPixelizationImageChannels;
							int originPosition = position
									* mPixelizationImageChannels;
							// The mask index is relative to the block origin, with
							// pixelizationSize as the row stride, and reads four bytes per pixel.
							// This matches the RGBA layout that Utils.bitmapToMat produces.
							float srcR = mPixelizationMaskBuffer[maskPosition] & 0xFF;
							float srcG = mPixelizationMaskBuffer[maskPosition + 1] & 0xFF;
							float srcB = mPixelizationMaskBuffer[maskPosition + 2] & 0xFF;
							float srcA = (mPixelizationMaskBuffer[maskPosition + 3] & 0xFF) / 255.0f;
							float dstR = mPixelizationGrayBuffer[originPosition] & 0xFF;
							float dstG = mPixelizationGrayBuffer[originPosition + 1] & 0xFF;
							float dstB = mPixelizationGrayBuffer[originPosition + 2] & 0xFF;
							float dstA = (mPixelizationGrayBuffer[originPosition + 3] & 0xFF) / 255.0f;
							// Source-over blend with premultiplied color, out = src + (1 - srcA) *
							// dst. Where the mask is opaque black (srcA 1, color 0) the result is
							// black; where the cleared circle left alpha 0, the gray pixel shows
							// through.
							dstR = srcR + (1 - srcA) * dstR;
							dstG = srcG + (1 - srcA) * dstG;
							dstB = srcB + (1 - srcA) * dstB;
							dstA = srcA + (1 - srcA) * dstA;
							mPixelizationSecondBuffer[originPosition] = (byte) dstR;
							mPixelizationSecondBuffer[originPosition + 1] = (byte) dstG;
							mPixelizationSecondBuffer[originPosition + 2] = (byte) dstB;
							// Alpha was blended in the 0..1 range and is scaled back to a byte
							// here.
							mPixelizationSecondBuffer[originPosition + 3] = (byte) (255 * dstA);
							mRecordBuffer[position] = 1;
						}
					}
				} // end of n
			} // end of m
		}
	}

	/**
	 * Builds the queue and pool only when they are null. On a later initialize, the existing pool
	 * and its size are kept.
	 */
	private void init(Context context) {
		if (mDynamicPixelizationQueue == null) {
			Log.d("FxDynamicPixelizationManager", "initialize mDynamicPixelizationQueue");
			mDynamicPixelizationQueue = new LinkedBlockingQueue<Runnable>();
		}
		
		if (mDynamicPixelizationThreadPool == null) {
			Log.d("FxDynamicPixelizationManager", "initialize mDynamicPixelizationThreadPool");
			ActivityManager actM = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			actM.getMemoryInfo(mi);
			if (mi != null) {
				final long FLAGSHIP_MEMORY = 1536;
				// totalMem is in bytes; dividing twice by 1024 gives MB, so a 2 GiB device reads
				// 2048 and keeps 5 threads.
				long deviceTotalMem = mi.totalMem / 1024 / 1024;
				Log.d("FxDynamicPixelizationManager", "device total memory: " + deviceTotalMem + " mb");
				if (deviceTotalMem < FLAGSHIP_MEMORY) {
					CORE_POOL_SIZE = 3;
					MAXIMUM_POOL_SIZE = 3;
				}
			}
			// The 1-second keep-alive only affects threads above the core size, and there are none
			// here, because core equals maximum.
			mDynamicPixelizationThreadPool = new ThreadPoolExecutor(
					CORE_POOL_SIZE, 
					MAXIMUM_POOL_SIZE, 1, 
					KEEP_ALIVE_TIME_UNIT, 
					mDynamicPixelizationQueue);
		}
	}

	public void initialize(Context context,
			Bitmap originalBitmap,
			Bitmap secondLayerBitmap) {
		// Cleared first so a draw call during the rebuild sees an uninitialized manager.
		mIsInitialized = false;

		init(context);
		
		mMode = Mode.MOSAIC;

		if (mPixelizationOriginMat != null) {
			mPixelizationOriginMat.release();
			mPixelizationOriginMat = null;
		}
		mPixelizationOriginMat = new Mat();

		if (mPixelizationSecondMat != null) {
			mPixelizationSecondMat.release();
			mPixelizationSecondMat = null;
		}
		mPixelizationSecondMat = new Mat();

		if (mPixelizationGrayMat != null) {
			mPixelizationGrayMat.release();
			mPixelizationGrayMat = null;
		}
		mPixelizationGrayMat = new Mat();

		// All buffers are sized from the original Mat, so the second-layer bitmap must have the
		// same size and format, or the get calls will not fill the buffers to match.
		Utils.bitmapToMat(originalBitmap, mPixelizationOriginMat);
		Utils.bitmapToMat(secondLayerBitmap, mPixelizationSecondMat);
		// Gray is taken from the original and then widened back to the same channel count, so the
		// gray buffer has the same layout as the other buffers.
		Imgproc.cvtColor(mPixelizationOriginMat, mPixelizationGrayMat,
				11 /* COLOR_RGBA2GRAY */);

		mMatSize = mPixelizationOriginMat.size();
		mPixelizationImageChannels = mPixelizationOriginMat.channels();
		mPixelizationImagesize = (int) mPixelizationOriginMat.total()
				* mPixelizationImageChannels;
		mPixelizationOriginBuffer = new byte[mPixelizationImagesize];
		mPixelizationSecondBuffer = new byte[mPixelizationImagesize];
		mPixelizationGrayBuffer = new byte[mPixelizationImagesize];

		mPixelizationOriginMat.get(0, 0, mPixelizationOriginBuffer);
		mPixelizationSecondMat.get(0, 0, mPixelizationSecondBuffer);

		Imgproc.cvtColor(mPixelizationGrayMat, mPixelizationGrayMat,
				9 /* COLOR_GRAY2RGBA */, mPixelizationImageChannels /* dstCn */);
		mPixelizationGrayMat.get(0, 0, mPixelizationGrayBuffer);

		// Drawing with CLEAR erases pixels, and the blur of 4 gives the erased dot a soft edge
		// whose partial alpha feeds the blend in the task.
		mDotPaint = new Paint();
		mDotPaint.setAntiAlias(true);
		mDotPaint.setDither(true);
		mDotPaint.setColor(Color.BLACK);
		mDotPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		mDotPaint.setMaskFilter(new BlurMaskFilter(4, BlurMaskFilter.Blur.NORMAL));

		// record the dirty area to avoid covering again
		if (mRecordMat != null) {
			mRecordMat.release();
			mRecordMat = null;
		}
		// One zero byte per pixel. Reading it into mRecordBuffer marks every pixel as not yet
		// written.
		mRecordMat = new Mat((int) mMatSize.height, (int) mMatSize.width,
				CvType.CV_8UC1, new Scalar(0));
		mRecordBuffer = new byte[(int) mPixelizationOriginMat.total()];
		mRecordMat.get(0, 0, mRecordBuffer);

		// Zero makes the first start call reset the record and build the mask for the chosen size.
		mPixelizationSize = 0;
		mIsInitialized = true;
	}

	/**
	 * Needs initialize first, because mRecordMat and the pool are used. A size change clears the
	 * record so pixels done at the old size can be redone; GRAY_DOT doubles the size, so a
	 * sampling_size of 8 gives 16x16 blocks, each holding one dot.
	 */
	public void startDynamicPixelization(int points_x, int points_y,
			int sampling_size, int radius) {
		if (mMode == Mode.MOSAIC) {
			if (mPixelizationSize == 0 || mPixelizationSize != sampling_size) {
				Log.d("FxDynamicPixelizationManager",
						"pixelization size has been changed, reset mRecordMat");
				mRecordMat.get(0, 0, mRecordBuffer);
				mPixelizationSize = sampling_size;
			}

		} else if (mMode == Mode.GRAY_DOT) {
			int gray_dot_size = 2 * sampling_size;
			if (mPixelizationSize == 0 || mPixelizationSize != gray_dot_size) {
				Log.d("FxDynamicPixelizationManager",
						"pixelization size has been changed, reset mRecordMat");
				mRecordMat.get(0, 0, mRecordBuffer);
				mPixelizationSize = gray_dot_size;

				Mat mat = null;
				Bitmap bitmap = null;

				try {
					// create an opaque black alpha map
					mat = new Mat(mPixelizationSize, mPixelizationSize,
							CvType.CV_8UC4, new Scalar(0, 0, 0, 255));
					bitmap = Bitmap.createBitmap(mPixelizationSize,
							mPixelizationSize, Bitmap.Config.ARGB_8888);
					Utils.matToBitmap(mat, bitmap);
					Canvas canvas = new Canvas(bitmap);
					Matrix canvasMatrix = new Matrix();
					canvas.drawBitmap(bitmap, canvasMatrix, null);

					// plot the point which has transparent color
					float cx = canvas.getWidth() / 2.0f;
					float cy = canvas.getHeight() / 2.0f;
					float radius_point = mPixelizationSize / 2.0f;
					// The dot diameter equals the block size, so the cleared circle just touches
					// the block edges.
					canvas.drawCircle(cx, cy, radius_point, mDotPaint);

					// Read back into the Mat so the drawn dot can be copied into a byte array.
					Utils.bitmapToMat(bitmap, mat);

					if (mPixelizationMaskBuffer != null)
						mPixelizationMaskBuffer = null;
					// Size times size times 4 bytes, matching the maskPosition math in
					// circularPixelization.
					mPixelizationMaskBuffer = new byte[(int) mat.total() * mat.channels()];
					mat.get(0, 0, mPixelizationMaskBuffer);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The temporary Mat and bitmap are freed whether or not the mask was built.
					if (mat != null)
						mat.release();
					if (bitmap != null)
						bitmap.recycle();
				}
			}
		}

		DynamicPixelizationTask task = new DynamicPixelizationTask(points_x,
				points_y, mPixelizationSize, radius);
		// Tasks run in any order on up to the pool's thread count, writing the shared buffers
		// while the caller may be drawing.
		mDynamicPixelizationThreadPool.execute(task);
	}

	/**
	 * Copies the whole second buffer, including pixels no task has touched, into the Mat and then
	 * into the given bitmap, which must match the image size.
	 */
	public Bitmap drawDynamicPixelizationBitmap(Bitmap secondLayerBitmap) {
		if (!mIsInitialized)
			return secondLayerBitmap;

		// copy the processed buffer back to the second layer bitmap
		try {
			mPixelizationSecondMat.put(0, 0, mPixelizationSecondBuffer);
			Utils.matToBitmap(mPixelizationSecondMat, secondLayerBitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return secondLayerBitmap;
	}

	/**
	 * Writes the original image into the bitmap and reads it back as the new second layer. It then
	 * zeros the record so every pixel can be pixelized again; mPixelizationSize and the mask are
	 * kept.
	 */
	public Bitmap reset(Bitmap secondLayerBitmap) {

		Log.d("FxDynamicPixelizationManager", "reset");

		try {
			Utils.matToBitmap(mPixelizationOriginMat, secondLayerBitmap);
			Utils.bitmapToMat(secondLayerBitmap, mPixelizationSecondMat);
			mPixelizationOriginMat.get(0, 0, mPixelizationOriginBuffer);
			mPixelizationSecondMat.get(0, 0, mPixelizationSecondBuffer);
			mRecordMat.get(0, 0, mRecordBuffer);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return secondLayerBitmap;
	}

	/**
	 * Frees Mats and buffers, then stops the pool. Pending tasks are removed first, so only tasks
	 * already running finish; initialize must run again before further use.
	 */
	public void destroy() {

		Log.d("FxDynamicPixelizationManager", "stop threadpool and clear queue");

		if (mPixelizationOriginMat != null) {
			mPixelizationOriginMat.release();
			mPixelizationOriginMat = null;
		}

		if (mPixelizationSecondMat != null) {
			mPixelizationSecondMat.release();
			mPixelizationSecondMat = null;
		}
		
		if (mPixelizationGrayMat != null) {
			mPixelizationGrayMat.release();
			mPixelizationGrayMat = null;
		}

		if (mRecordMat != null) {
			mRecordMat.release();
			mRecordMat = null;
		}

		if (mPixelizationOriginBuffer != null) {
			mPixelizationOriginBuffer = null;
		}

		if (mPixelizationSecondBuffer != null) {
			mPixelizationSecondBuffer = null;
		}
		
		if (mPixelizationGrayBuffer != null) {
			mPixelizationGrayBuffer = null;
		}
		
		if (mPixelizationMaskBuffer != null) {
			mPixelizationMaskBuffer = null;
		}

		if (mRecordBuffer != null) {
			mRecordBuffer = null;
		}
		
		mPixelizationSize = 0;
		
		if (mDynamicPixelizationQueue != null) {
			mDynamicPixelizationQueue.clear();
			mDynamicPixelizationQueue = null;
		}

		if (mDynamicPixelizationThreadPool != null) {

			mDynamicPixelizationThreadPool.shutdown();
			try {
				// Waits in 10-second rounds, logging each round, until every running task ends; an
				// interrupt stops the wait and the pool reference is dropped anyway.
				while (!mDynamicPixelizationThreadPool.awaitTermination(
						10, TimeUnit.SECONDS)) {
					Log.d("FxDynamicPixelizationManager", "awaiting completion of threads");
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mDynamicPixelizationThreadPool = null;
		}
	}
}
