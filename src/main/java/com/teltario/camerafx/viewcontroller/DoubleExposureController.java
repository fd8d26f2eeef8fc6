/*
 * Blends a foreground photo with a background picture and an optional shaped mask into a
 * double-exposure image, for the live preview, for the full-size save and for per-preset
 * thumbnails. setBackground only records the background source; the next applyEffect loads it,
 * then blends on a worker thread and posts the bitmap to a handler that shows it in the image
 * view. save repeats the blend at full resolution and scales down after out-of-memory errors. A
 * watershed mask, when set, limits the blend to its covered area and leaves the rest as the plain
 * foreground.
 */
package com.teltario.camerafx.viewcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.engine.AsusFxEngine;
import com.teltario.camerafx.object.BlendingParams;
import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.utils.FxImageLoader;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxImageView;

public class DoubleExposureController extends CommonController2{
	private final String TAG = "DoubleExposureContoller";
	
	private Context mContext;
	
	private Uri mOriginalUri;
	private Bitmap mForeground;
	private Bitmap mDisplayBitmap;
	
	/**
	 * Chooses between mBackgroundUri (true) and mBackgroundResId (false) when the background is
	 * loaded.
	 */
	private boolean mIsResourceExternal;
	/**
	 * Set by either setBackground overload; the next applyEffect reloads the background and clears
	 * it.
	 */
	private boolean mIsResourceChanged;
	private Uri mBackgroundUri;
	private int mBackgroundResId;

	/**
	 * mMask is sized to the foreground and is null for mask id 0; mBackground is stretched to the
	 * foreground size.
	 */
	private Bitmap mMask, mBackground;
	/**
	 * Parameters of the last applyEffect; the worker thread and save read mode and alpha from
	 * here, and its mask id decides whether mMask is rebuilt.
	 */
	private BlendingParams mParams;
	private Bitmap mWatershedMask;
	private Thread mProcessThread = null;
	
	/**
	 * Thumbnails cached by getPreview; background and watershed thumbnails are nulled when their
	 * sources change so they are rebuilt.
	 */
	private Bitmap mThumbForeground, mThumbBackground, mThumbWatershed;
	
	public DoubleExposureController(Context c, Handler cb, FxImageView fxImageView) {
		super(c, cb, fxImageView);
		mContext = c;
		mParams= new BlendingParams();
		// Starts with a built-in resource background, which the first applyEffect loads.
		setBackground(FxConstants.BLENDING_BG_IDS[1][1]);
	}
	
	public void setBackground(Uri uri){
		// A null Uri frees the loaded background and shows the bare foreground; the flags below
		// are still set.
		if(uri==null){
			if(FxUtility.isBitmapAlive(mBackground)){
				mBackground.recycle();
				mBackground = null;
			}
			if(FxUtility.isBitmapAlive(mForeground)){
				RectF imageBound = new RectF(0, 0, mForeground.getWidth(), mForeground.getHeight());
				getFxImageView().initialize(mForeground, imageBound, imageBound, 0);
			}
		}
		mBackgroundUri = uri;
		mIsResourceExternal = true;
		mIsResourceChanged = true;
		mThumbBackground = null;
		mThumbWatershed = null;
	}
	public void setBackground(int resId){
		mBackgroundResId = resId;
		mIsResourceExternal = false;
		mIsResourceChanged = true;
		mThumbBackground = null;
		mThumbWatershed = null;
	}

	private void loadBackground(){
		if(mIsResourceExternal)
			mBackground = FxImageLoader.loadPreviewOriginalImage(mContext, 
					mBackgroundUri, 1, (int)(FxConstants.IMAGE_PREVIEW_SIZE), (int)(FxConstants.IMAGE_PREVIEW_SIZE));
		else
			mBackground = FxImageLoader.loadDownSampleBitmapFromResource(mContext, 
					mBackgroundResId, (int)(FxConstants.IMAGE_PREVIEW_SIZE), (int)(FxConstants.IMAGE_PREVIEW_SIZE));
		// Loading is at preview size, so the bitmap is stretched to the foreground's exact size so
		// that the blend gets equal-sized inputs.
		resizeBackground();
	}
	private void resizeBackground(){
		// If either bitmap is dead, mBackground is left as it is.
		if(FxUtility.isBitmapDied(mForeground)){
			Log.e(TAG, "Original bitmap is dead, resizeSecondBitmap fail");
			return;
		}else if(FxUtility.isBitmapDied(mBackground)){
			Log.e(TAG, "Second bitmap is dead, resizeSecondBitmap fail");
			return;
		}
		int w = mForeground.getWidth();
		int h = mForeground.getHeight();
		mBackground = FxUtility.resizeImage(mBackground, w,  h);
		
	}
	public void create(Uri imageUri, Bitmap originalImage, FxImageEffect params){
		mOriginalUri = imageUri;
		mForeground = originalImage;
		Log.d(TAG, "create: "+FxUtility.isBitmapAlive(mForeground));
		if(FxUtility.isBitmapAlive(mForeground)) {
			RectF imageBound = new RectF(0, 0, mForeground.getWidth(), mForeground.getHeight());
			getFxImageView().initialize(mForeground, imageBound, imageBound, 0);
		}
		// 107 is the one code the handler treats as a finished preview, so the result gets
		// displayed.
		applyEffect(getFxImageView().getFinalFxImageEffect(), 107);
	}
	
	public void invalidateView(boolean resetCropObj) {
		if(FxUtility.isBitmapDied(mDisplayBitmap)){
			Log.e(TAG, "invalidateView fail");
			return;
		}
		RectF imageBound = null;
		// With false, null bounds go to initialize.
		if(resetCropObj){
			imageBound = new RectF(0, 0, mDisplayBitmap.getWidth(), mDisplayBitmap.getHeight());
		}
		getFxImageView().setRotation(0);
		getFxImageView().initialize(mDisplayBitmap, imageBound, imageBound, 0);
	}
	public void destroy(){
		Log.d(TAG, "destroy");
		// Waits for the worker to end before the bitmaps it reads are recycled below.
		if(mProcessThread!=null){
			mProcessThread.interrupt();
			try {
				mProcessThread.join();
			} catch (InterruptedException e) {
				Log.w(TAG, "join interrupted: "+e);
			}
			mProcessThread = null;
		}
		// Drops results that were posted but not yet handled, so none is shown after destroy.
		mDoubleExpusureHandler.removeCallbacksAndMessages(null);
		if(mDisplayBitmap!=null){
			mDisplayBitmap.recycle();
			mDisplayBitmap = null;
		}
		if(mBackground!=null){
			mBackground.recycle();
			mBackground = null;
		}
		if(mMask!=null){
			mMask.recycle();
			mMask = null;
		}
		if(mWatershedMask!=null){
			mWatershedMask.recycle();
			mWatershedMask = null;
		}
		// preview
		if(mThumbForeground!=null){
			mThumbForeground.recycle();
			mThumbForeground = null;
		}
		if(mThumbBackground!=null){
			mThumbBackground.recycle();
			mThumbBackground = null;
		}
		if(mThumbWatershed!=null){
			mThumbWatershed.recycle();
			mThumbWatershed = null;
		}
	}
	public void setWatershedMask(Bitmap mask, RectF rect){
		mWatershedMask = mask;
		// The rect argument is not stored; only the thumbnail is reset so getPreview redraws it.
		mThumbWatershed = null;
	}
	public void applyEffect(FxImageEffect params, final int callbackMsg){
		// Only one worker runs at a time; a call made while it runs is dropped, not queued.
		if(mProcessThread!=null && mProcessThread.isAlive()){
			Log.w(TAG, "still processing!");
			return;
		}
		if(FxUtility.isBitmapDied(mForeground)){
			Log.e(TAG, "mForeground has died...");
			return;
		}
		if(FxUtility.isBitmapDied(mBackground) || mIsResourceChanged){
			loadBackground();
			mIsResourceChanged = false;
		}
		// For mask id 0 getMask returns null, so mMask stays null and this runs again on every
		// call.
		if(params.mBlendingParams.mask!=mParams.mask || mMask==null){
			mMask = getMask(params.mBlendingParams.mask);
		}
		mParams = params.mBlendingParams.getCopy();
		mProcessThread = new Thread(){
			@Override
			public void run() {
				super.run();
				
				startProcessing();
				
				long time= System.currentTimeMillis();
				Bitmap target = null;
				Throwable error = null;
				int num_tries = 0;
				boolean noBitmap = true;
				// At most two tries: the first OutOfMemoryError sets num_tries to 1 and retries,
				// and the second makes it 2 and stops with the error. Any other exception stops at
				// once.
				while(noBitmap) {
					try {
						target = AsusFxEngine.blendingImages(mForeground, mBackground, mMask,  mParams.mode,  mParams.alpha);
						// DST_IN keeps blended pixels only where the watershed mask has alpha;
						// that layer is then drawn over a fresh foreground copy. A pixel where the
						// mask has alpha 0 therefore stays the plain foreground.
						if(FxUtility.isBitmapAlive(mWatershedMask)){
							Bitmap tmp = target.copy(Config.ARGB_8888, true);
							tmp.setHasAlpha(true);
							target = mForeground.copy(Config.ARGB_8888, true);
							target.setHasAlpha(true);
							Canvas canvas = new Canvas(tmp);
							Paint p =new Paint();
							p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
							canvas.drawBitmap(mWatershedMask, 0, 0, p);
							
							Canvas canvas2 = new Canvas(target);
							Paint p2 =new Paint();
							canvas2.drawBitmap(tmp, 0, 0, p2);
							tmp.recycle();
						}
						error = null;
						noBitmap = false;
					}catch(java.lang.OutOfMemoryError e) {
						error = e;
						Log.e(TAG, "OOM: "+e);
						// Frees the view's cache to make room before the retry.
						getFxImageView().destroyCache();
						if(++num_tries < 2) {
							System.gc();
							noBitmap = true;
							continue;
						}
						noBitmap = false;
					}catch(Exception e) {
						error = e;
						Log.e(TAG, "Exception: "+e);
						noBitmap = false;
					}
				}

				if(FxConstants.DEBUG)
					Log.e(TAG, "applyEffect time: "+(System.currentTimeMillis()-time));
				if(error!=null){
					// The throwable travels in obj for passErrorMessage.
					Message.obtain(mDoubleExpusureHandler, FxConstants.MSG_PROCESSEXCEPTION, error).sendToTarget();
				}
				else{
					// arg1 carries the effect id and obj carries the blended bitmap.
					Message.obtain(mDoubleExpusureHandler, callbackMsg, params.mEffect, 0, target).sendToTarget();
				}
			};
		};
		mProcessThread.start();
	}
	
	/**
	 * Created with no looper argument, so it runs on the thread that built the controller. Only
	 * code 107 updates the view; other callbackMsg values are ignored here.
	 */
	private Handler mDoubleExpusureHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(msg.what==107){
				mDisplayBitmap = (Bitmap) msg.obj;
				invalidateView(false);
				endProcessing();
			}else if(msg.what == FxConstants.MSG_PROCESSEXCEPTION){
				passErrorMessage(msg);
			}
			
		};
	};
	
	/**
	 * Full-resolution version of the worker's blend. After each OutOfMemoryError the scale is
	 * halved, with sample taking 1, 2, 4, 8 and 16. For example, a 4000x3000 original becomes
	 * 1000x750 at sample 4. After the fifth failure the loop stops.
	 */
	public Bitmap save(FxImageEffect params){
		Log.d(TAG, "save");
		int num_tries = 0;
		int sample = 1;
		Bitmap result = null;
		Bitmap output = null;
		Bitmap mask = null;
		Bitmap background = null;
		Bitmap watershedMask = null;
		Bitmap original = FxImageLoader.loadSaveOriginBitmap(mContext, mOriginalUri, params.mEffect);
		
		// Preview bounds, taken before the loop, for mapping the preview crop onto the saved
		// image.
		float previewW = getFxImageView().getImageBounds().width();
		float previewH = getFxImageView().getImageBounds().height();
		boolean noBitmap=true;
		if(original!=null){
			while(noBitmap) {
				output = original;
				try {
					if(sample > 1) {
						Matrix m = new Matrix();
						m.reset();
						m.setScale(1.f / sample, 1.f / sample);
						
						output = Bitmap.createBitmap(original, 0, 0, 
								original.getWidth(), 
								original.getHeight(), m, true);
					}
					Log.d(TAG, "save: "+output.getWidth()+" x "+output.getHeight()+", previewW: "+previewW+", previewH: "+previewH);
					

					if( params.mBlendingParams.mask == 0 ) mask = null;
					else {
						mask = BitmapFactory.decodeResource(mContext.getResources(),
								FxConstants.BLENDING_MASK_IDS[mParams.mask]);
						mask = FxUtility.resizeImage(mask, output.getWidth(), output.getHeight());
					}

					if(mIsResourceExternal)
						background = FxImageLoader.loadSaveOriginBitmap(mContext, mBackgroundUri, params.mEffect);
					else
						background = FxImageLoader.loadDownSampleBitmapFromResource(mContext, mBackgroundResId, output.getWidth(), output.getHeight());
					// Resized to the output size so that blendingImages gets equal dimensions.
					background =  FxUtility.resizeImage(background, output.getWidth(), output.getHeight());
					
					result = AsusFxEngine.blendingImages(output, background, mask,  mParams.mode, mParams.alpha);
					// Same watershed compositing as in the worker thread, with the mask stretched
					// to the output size.
					if(FxUtility.isBitmapAlive(mWatershedMask)){
						watershedMask = FxUtility.resizeImage(mWatershedMask, output.getWidth(), output.getHeight());
						if(background!=null) background.recycle();
						background = result.copy(Config.ARGB_8888, true);
						background.setHasAlpha(true);
						result = output.copy(Config.ARGB_8888, true);
						result.setHasAlpha(true);
						
						Canvas canvas = new Canvas(background);
						Paint p =new Paint();
						p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
						canvas.drawBitmap(watershedMask, 0, 0, p);
						
						Canvas canvas2 = new Canvas(result);
						Paint p2 =new Paint();
						canvas2.drawBitmap(background, 0, 0, p2);

					}
					noBitmap = false;
				}  catch(java.lang.OutOfMemoryError e) {
					if(++num_tries<5) {
						System.gc();
						sample = sample * 2;
						noBitmap = true;
					}	
					else {
						noBitmap = false;
						Log.d(TAG, "save exception: "+e);
					}
				}
			}
		}
		if(result != null){
			// Converts the crop rectangle from preview coordinates to coordinates in result, using
			// the preview width and height.
			RectF finalCrop = FxUtility.inverseCrop(
					params.mCropRect, result, previewW, previewH);
			result = Bitmap.createBitmap(result, (int)finalCrop.left, (int)finalCrop.top, 
					(int)finalCrop.width(), (int)finalCrop.height());
		}
		if(output!=null)  output.recycle();
		if(original!=null) original.recycle();
		if(background!=null) background.recycle();
		if(mask!=null) mask.recycle();
		if(watershedMask!=null) watershedMask.recycle();
		return result;

	}
	
	public boolean handleTouchEvent(MotionEvent event) {
		// Returns false, so touch events are never consumed.
		return false;
	}
	public void handleOnDraw(Canvas canvas) {
		
	}
	
	private Bitmap getThumbnail(Bitmap bmp){
		return bmp == null ? null : FxUtility.getSquareThumbNail(bmp, 
			100.0F);
	}
	/**
	 * Id 0 means no mask. Any other id decodes the resource and stretches it to the foreground, so
	 * mForeground must be alive.
	 */
	private Bitmap getMask(int maskId){
		Bitmap mask = null;
		if( maskId == 0 ) mask = null;
		else {
			mask = BitmapFactory.decodeResource(mContext.getResources(),
					FxConstants.BLENDING_MASK_IDS[maskId]);
			mask = FxUtility.resizeImage(mask, mForeground.getWidth(), mForeground.getHeight());
		}
		return mask;
	}
	public Bitmap getPreview(int index) {
		if(mThumbForeground==null)  mThumbForeground = getThumbnail(mForeground);
		if(mThumbBackground==null)  mThumbBackground = getThumbnail(mBackground);
		// DST_OUT clears foreground thumbnail pixels where the mask thumbnail has alpha. Drawn
		// over the blend, this leaves the blend visible inside the mask and the foreground outside
		// it, which matches the full-size compositing.
		if(mThumbWatershed==null && mWatershedMask!=null) {
			mThumbWatershed = mThumbForeground.copy(Config.ARGB_8888, true);
			mThumbWatershed.setHasAlpha(true);
			
			Canvas cc = new Canvas(mThumbWatershed);
			Paint p = new Paint();
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			cc.drawBitmap(getThumbnail(mWatershedMask), 0, 0, p);
		}
		// The mask is built at foreground size, then shrunk to a thumbnail.
		Bitmap thumbMask = getMask(FxConstants.BLENDING_DEFAULT_PARAMS[index].mask);
		thumbMask = getThumbnail(thumbMask);
		// Uses the preset's mode, alpha and mask for the given index, not the current mParams.
		Bitmap result = AsusFxEngine.blendingImages(mThumbForeground, mThumbBackground, thumbMask, 
				FxConstants.BLENDING_DEFAULT_PARAMS[index].mode, FxConstants.BLENDING_DEFAULT_PARAMS[index].alpha);
		if(mThumbWatershed!=null){
			result = result.copy(Config.ARGB_8888, true);
			result.setHasAlpha(true);
			
			Canvas canvas = new Canvas(result);
			canvas.drawBitmap(mThumbWatershed, 0, 0, null);
		}
		return result;
	}
	@Override
	public int getPreviewLength() {
		// One preview exists for each default blending preset.
		return FxConstants.BLENDING_DEFAULT_PARAMS.length;
	}


}
