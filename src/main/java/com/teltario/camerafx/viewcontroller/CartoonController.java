/*
 * Drives the cartoon effect screen. create shows a cartoon bitmap handed over earlier, or else
 * shows the thumbnail and starts a render. applyCarton switches between separately cached edge and
 * no-edge results. handleOnDraw paints whichever bitmap is current through the image view's
 * display matrix. Rendering runs on one worker thread, which posts a single message code to
 * mCartoonHandler; the handler updates the view and ends processing on its own thread. save redoes
 * the effect on the full-size source, shrinking it on memory errors, and destroy is meant to be
 * the last call.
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

public class CartoonController extends CommonController {
	private final String TAG = "CartoonController";
	
	/**
	 * Filtering and dithering smooth the bitmap when handleOnDraw scales it through the display
	 * matrix.
	 */
	private Paint mImagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	/**
	 * Worker started by applyEffect; a second call while it is alive is dropped, and destroy
	 * interrupts and joins it.
	 */
	private Thread mProcessThread = null;
	private Context mContext;
	/**
	 * The bitmap handleOnDraw paints; it is only ever assigned one of the two cached results
	 * below.
	 */
	private Bitmap mDisplayCartoonBitmap;
	/**
	 * Results with and without drawn edges are cached apart, so once both exist, toggling the edge
	 * option swaps bitmaps without rendering again.
	 */
	private Bitmap mCartoonBitmap_Edge;
	private Bitmap mCartoonBitmap_NoEdge;
	/**
	 * Preview-sized source passed to create; the worker renders from a copy of it, and
	 * handleOnDraw falls back to it until a cartoon exists.
	 */
	private Bitmap mOriginalBitmap;
	private Uri mOriginalUri;
	/**
	 * Built lazily on the worker from the first source bitmap with argument 1 and reused by later
	 * renders; destroy clears it.
	 */
	private AsusFxEngine.CartoonHelper mCartoonHelper;
	
	public CartoonController(Context context, Handler handler, FxImageView imageView) {
		super(context, handler, imageView);
		mContext = context;
	}
	
	/**
	 * Keeps the result of copyBitmap as the edge result, so create can show it at once instead of
	 * rendering.
	 */
	public void setDisplayImage(Bitmap bitmap){
		mCartoonBitmap_Edge = FxUtility.copyBitmap(bitmap);
	}
	/**
	 * With a live edge bitmap, the view is initialised on it at its own size and no work starts.
	 * Otherwise the thumbnail is shown first and a render is requested with code 107, whose reply
	 * re-initialises the view on the result.
	 */
	@Override
	public void create(Uri uri, Bitmap thumbnail_origin, FxImageEffect data) {
		mOriginalUri = uri;
		mOriginalBitmap = thumbnail_origin;
				
		Log.d(TAG, "create: " +FxUtility.isBitmapAlive(mCartoonBitmap_Edge) );
		if(FxUtility.isBitmapAlive(mCartoonBitmap_Edge)){
			RectF imageBound = new RectF(0, 0, mCartoonBitmap_Edge.getWidth(), mCartoonBitmap_Edge.getHeight());
			getFxImageView().initialize(mCartoonBitmap_Edge, imageBound, imageBound, 0);
			mDisplayCartoonBitmap = mCartoonBitmap_Edge;
		}else{
		
			if (FxUtility.isBitmapAlive(thumbnail_origin)) {
				RectF imageBound = new RectF(0, 0, thumbnail_origin.getWidth(), thumbnail_origin.getHeight());
				getFxImageView().initialize(thumbnail_origin, imageBound, imageBound, 0);
			}
			
			if(data!=null){
				applyCarton(data, 107);
			}else{
				Log.e(TAG, "create effect obj is null");
			}
		}
		// set to no need to draw bitmap, just draw the cartoonImage if needed
		getFxImageView().setShowBitmap(false);
	}

	/**
	 * With isNewBitmap, rotation resets to 0 and the view is re-initialised on the current
	 * bitmap's bounds; otherwise refreshView redraws with the present transform. Does nothing
	 * while the display bitmap is dead.
	 */
	public void invalidateView(boolean isNewBitmap){
		
	    if(FxUtility.isBitmapDied(mDisplayCartoonBitmap)){
	    	Log.e(TAG, "invalidateView fail");
			return;
		}
		
	    Log.d(TAG, "invalidateView: " + isNewBitmap);
	    if(isNewBitmap){
			//reset the cutimageview
			RectF imageBound = new RectF(0, 0, mDisplayCartoonBitmap.getWidth(), mDisplayCartoonBitmap.getHeight());
			
			getFxImageView().setRotation(0);
			getFxImageView().initialize(mDisplayCartoonBitmap, imageBound, imageBound, 0);
		}else{
			refreshView();
		}
		
	}
	 
	/**
	 * Recycles the cached bitmaps, waits for the worker to end, and drops queued replies so none
	 * reaches the view afterwards.
	 */
	@Override
	public void destroy() {
		Log.d(TAG, "destroy");
		if (mCartoonBitmap_Edge != null) {
			mCartoonBitmap_Edge.recycle();
			mCartoonBitmap_Edge = null;
		}
		if (mCartoonBitmap_NoEdge != null) {
			mCartoonBitmap_NoEdge.recycle();
			mCartoonBitmap_NoEdge = null;
		}
		if (mDisplayCartoonBitmap != null) {
			mDisplayCartoonBitmap.recycle();
			mDisplayCartoonBitmap = null;
		}
		if(mProcessThread!=null){
			mProcessThread.interrupt();
			try {
				mProcessThread.join();
			} catch (InterruptedException e) {
				Log.w(TAG, "join interrupted: "+e);
			}
			mProcessThread = null;
		}
		mCartoonHandler.removeCallbacksAndMessages(null);
		
		mCartoonHelper = null;
	}

	/**
	 * Built with no looper argument, so messages run on the thread that constructed the
	 * controller. Code 107 hands the edge bitmap to the view and re-initialises it, 108 only
	 * refreshes, and an exception message is passed on.
	 */
	private Handler mCartoonHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 107) {
				getFxImageView().setCartoonImage(mCartoonBitmap_Edge);
				invalidateView(true);
				endProcessing();
			}else if(msg.what == 108){
				//the same effect, just refresh image add rotate					
				invalidateView(false);
				endProcessing();
			}
			else if (msg.what == FxConstants.MSG_PROCESSEXCEPTION) {
				passErrorMessage(msg);
			}			
		}
	};
	
	/**
	 * Uses the cached result for the chosen edge mode when it is alive, ending processing at once;
	 * only a missing result starts the worker. Example: edges on, then off, then on again renders
	 * twice, and the third call just swaps back.
	 */
	public void applyCarton(FxImageEffect data, int command) {
		Log.d(TAG, "applyCarton: " + data.mDrawEdge + ", " + FxUtility.isBitmapAlive(mCartoonBitmap_Edge) + ", " + FxUtility.isBitmapAlive(mCartoonBitmap_NoEdge));
		if(data.mDrawEdge){
			
			if(!FxUtility.isBitmapAlive(mCartoonBitmap_Edge)){
				applyEffect(data, command);
			}else{
				 mDisplayCartoonBitmap = mCartoonBitmap_Edge;
				 refreshView();
				endProcessing();
			}		
			 
		}else{
					
			if (!FxUtility.isBitmapAlive(mCartoonBitmap_NoEdge)) {
				applyEffect(data, command);
			}else{
				//already have the bitmap just use the bitmap
				mDisplayCartoonBitmap = mCartoonBitmap_NoEdge;
				refreshView();
				endProcessing();
			}
		}
	}
	
	@Override
	public void applyEffect(final FxImageEffect data, final int command){
		// A call made during a render is not queued, so its command code is never delivered.
		if(mProcessThread!=null&&mProcessThread.isAlive()){
			Log.w(TAG, "still processing!");
			return;
		}
				
		mProcessThread = new Thread(){
			@Override
			public void run() {
				super.run();
				startProcessing();
				
				long oldTime = System.currentTimeMillis();
				boolean busy = true;
				int num_tries = 0;
				Throwable error = null;
				Bitmap pre_bitmap = null, middle_bitmap = null;
				
				// pre_bitmap is recycled at the end, so it comes from copyBitmap rather than being
				// mOriginalBitmap itself; with no live thumbnail the preview is reloaded from the
				// URI.
				if (FxUtility.isBitmapAlive(mOriginalBitmap)) {
					pre_bitmap = FxUtility.copyBitmap(mOriginalBitmap);
				}
				else{
					pre_bitmap = FxImageLoader.loadPreviewOriginalImage(mContext,mOriginalUri,1,(int) FxConstants.IMAGE_PREVIEW_SIZE,(int) FxConstants.IMAGE_PREVIEW_SIZE);
				}
				
				// At most two attempts: the first OutOfMemoryError clears the view cache and
				// requests gc before retrying, and the second gives up. Any other exception ends
				// the loop at once, and error keeps the last failure.
				while (busy) {
					try{
						if (mCartoonHelper == null) {
							mCartoonHelper = AsusFxEngine.createCartoonHelper(pre_bitmap, 1);
						}
						
						middle_bitmap = mCartoonHelper.createBitmap(data.mDrawEdge, pre_bitmap.getWidth(),pre_bitmap.getHeight());
						
						// The helper's output is copied into the cache for its edge mode and the
						// display is pointed at that copy, since middle_bitmap itself is recycled
						// below.
						if (data.mDrawEdge) {
							mCartoonBitmap_Edge = FxUtility
									.copyBitmap(middle_bitmap);
							mDisplayCartoonBitmap = mCartoonBitmap_Edge;
						} else {
							mCartoonBitmap_NoEdge = FxUtility
									.copyBitmap(middle_bitmap);
							mDisplayCartoonBitmap = mCartoonBitmap_NoEdge;
						}
						busy = false;
						error = null;
					}
					catch (OutOfMemoryError e) {
						error = e;
						Log.e(TAG, "OOM: " + error);
						getFxImageView().destroyCache();
						if(++num_tries<2){
							// gc and try again
							System.gc();
						}else{
							// already try twice, give up
							break;
						}
					}
					catch (Exception e) {
						error = e;
						Log.e(TAG, "Exception: " + error);
						// other exception should be an unknown error, so return
						// directly
						break;
					}
				}
				
				if(pre_bitmap!=null){
					pre_bitmap.recycle();
				}
				
				if(middle_bitmap!=null){
					middle_bitmap.recycle();
				}
				
				if (FxConstants.DEBUG) {
					long estimatedTime = System.currentTimeMillis() - oldTime;
					Log.e(TAG, "applyEffect time: " + estimatedTime);
				}
				
				// Each run posts exactly one reply: either the error or the caller's command code.
				if (error != null) {
					Message.obtain(mCartoonHandler,
							FxConstants.MSG_PROCESSEXCEPTION, error).sendToTarget();
				} else {
					Message.obtain(mCartoonHandler, command).sendToTarget();
				}
		}
		};
		mProcessThread.start();
	}	 
	
	
	@Override
	public void setWatershedMask(Bitmap mask, RectF rect) {

	}
	
	/**
	 * Runs on the calling thread and renders with a new helper built with argument 2, leaving
	 * mCartoonHelper untouched. On each OutOfMemoryError the scale doubles, so attempts run at 1,
	 * 1/2, 1/4, 1/8 and 1/16 per side; for example, a 4000 x 3000 source is last tried at about
	 * 250 x 188. It gives up after the fifth failure.
	 */
	@Override
	public Bitmap save(FxImageEffect data) {
		Log.d(TAG, "save");
		Bitmap output_bitmap = null;
		Bitmap doubleSize_bitmap = null;
		Bitmap origin_bitmap = null;
		
		origin_bitmap = FxImageLoader.loadSaveOriginBitmap(mContext,
				mOriginalUri, data.mEffect);
		// Preview bounds let inverseCrop map the crop rectangle chosen on the preview onto the
		// larger output.
		float previewW = getFxImageView().getImageBounds().width();
		float previewH = getFxImageView().getImageBounds().height();
		if (origin_bitmap != null) {
			int num_tries = 0;
			float scale = 1;
			boolean busy = true;
		
			while (busy) {
				try {
					doubleSize_bitmap = origin_bitmap;

					// scale down the source after each failed try
					if (scale > 1) {

						Matrix matrix = new Matrix();
						matrix.reset();
						matrix.setScale(1 / scale, 1 / scale);
						doubleSize_bitmap = Bitmap.createBitmap(origin_bitmap,
								0, 0, origin_bitmap.getWidth(),
								origin_bitmap.getHeight(), matrix, true);
					}

					Log.d(TAG, "save: " + doubleSize_bitmap.getWidth() + " x " + doubleSize_bitmap.getHeight() + ", previewW: " + previewW + ", previewH: " + previewH);
					AsusFxEngine.CartoonHelper mFinalCartoonHelper = AsusFxEngine
							.createCartoonHelper(doubleSize_bitmap, 2);

					if (data.mDrawEdge) {
						output_bitmap = mFinalCartoonHelper.createBitmap(true,
								doubleSize_bitmap.getWidth(),
								doubleSize_bitmap.getHeight());
					} else {
						output_bitmap = mFinalCartoonHelper.createBitmap(
								false, doubleSize_bitmap.getWidth(),
								doubleSize_bitmap.getHeight());
					}
					
					if (output_bitmap != null) {
						// The crop sits inside the try, so a memory failure while cropping also
						// retries at the next smaller scale.
						RectF rectf = FxUtility.inverseCrop(data.mCropRect, output_bitmap, previewW, previewH);
						output_bitmap = Bitmap.createBitmap(output_bitmap, (int)rectf.left, (int)rectf.top, (int)rectf.width(), (int)rectf.height());
					}
					busy = false;
				} catch (OutOfMemoryError e) {
					if(++num_tries<5){
						//double scale factor each time
						// gc and try again
						System.gc();
						scale*=2;
					}else{
						// already try 5 times, give up
						Log.d(TAG, "save exception: " + e);
						break;
					}					
				} 
			}
		}
		
		if(doubleSize_bitmap!=null){
			doubleSize_bitmap.recycle();
			doubleSize_bitmap = null;
		}
		
		if(origin_bitmap!=null){
			origin_bitmap.recycle();
			origin_bitmap = null;
		}
		
		return output_bitmap;
	}

	
	/**
	 * Touches are not consumed.
	 */
	@Override
	public boolean handleTouchEvent(MotionEvent event) {
		return false;
	}
	
	

	/**
	 * Paints the cartoon if one exists, else the thumbnail, through the view's display matrix, so
	 * zoom and rotation match what the view shows.
	 */
	@Override
	public void handleOnDraw(Canvas canvas) {
		//don't draw the origin if have done the carton		
		if(FxUtility.isBitmapAlive(mDisplayCartoonBitmap)){
			Matrix displayMatrix = getFxImageView().getDisplayMatrix();
			canvas.drawBitmap(mDisplayCartoonBitmap, displayMatrix, mImagePaint);
		}else if(FxUtility.isBitmapAlive(mOriginalBitmap)){
			Matrix displayMatrix = getFxImageView().getDisplayMatrix();
			// use the original bitmap now
			canvas.drawBitmap(mOriginalBitmap, displayMatrix, mImagePaint);
		}else{
			Log.w(TAG, "handleOnDraw mDisplayCartoonBitmap is dead");
		}
	}

}
