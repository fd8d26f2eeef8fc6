/*
 * Lets the user place, select, move, scale, rotate, recolour and fade firework overlays on a
 * photo, erase parts of them with a brushed mask, and render the result at full resolution.
 * Fireworks are kept in mFireworkKeepList in image coordinates. All but the selected one are baked
 * onto a copy of the photo in mFireworkBitmap, while the selected one is drawn live on top with
 * SCREEN blending so it can be dragged without rebaking. Touches go either to the brush (erase or
 * spread mode, through MultipleTouchModule and the touch_* callbacks) or to the selected
 * Firework's hit tests and gesture detectors. handleOnDraw composites photo, fireworks and mask in
 * one layer; save reloads the photo at save size and repeats that compositing in doSaving. create
 * must run first, since it builds the paints, the mask bitmap and the view's initial bounds.
 */
package com.teltario.camerafx.viewcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.R;
import com.teltario.camerafx.engine.AsusFxEngine;
import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.utils.CanvasUtility;
import com.teltario.camerafx.utils.FxImageLoader;
import com.teltario.camerafx.utils.FxRotationGestureDetector;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxImageView;
import com.teltario.camerafx.viewcontrollmodule.MultipleTouchModule;
import com.teltario.camerafx.viewcontrollmodule.TouchEventCallback;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Implements the CommonController hooks create, handleTouchEvent, handleOnDraw, save and destroy.
 */
public class FireworkController extends CommonController {

	private final String TAG = "FireworkController";
	private Uri mOriginalUri;
	private Bitmap mOriginalBitmap;
	private Paint mImagePaint;
	private Paint mMaskXFPaint;
	private Context mContext;
	private Thread mProcessThread = null;
	/**
	 * Created lazily by handleMultipleTouch on the first brush event.
	 */
	private MultipleTouchModule mMultipleTouchModule;

	private float mX, mY;
	/**
	 * Minimum move along either axis, in the coordinates passed to touch_move, before the brush
	 * path is extended; smaller jitter is ignored.
	 */
	private static final float TOUCH_TOLERANCE = 4;
	/**
	 * Brush stroke in progress; reset on each touch down and drawn onto the mask as it grows.
	 */
	private Path mTouchPath = new Path();
	private Paint mTrackCirclePaint, mTrackLinePaint;

	// touch mode
	private int mTouchMode = FxConstants.TOUCHMODE_NONE;
	// for track paint
	private Paint mMaskPaint, mDisplayMaskPaint;
	private int mImageWidth;
	private int mImageHeight;
	/**
	 * Full canvas rectangle captured from the first canvas drawn; used as the draw layer bounds
	 * and passed to MultipleTouchModule.
	 */
	private RectF mCanvasScreen;
	// for paint
	private Canvas mMaskCanvas, mFireworkCanvas;
	/**
	 * mMaskBitmap is image-sized, and its opaque pixels mark where the firework composite is cut
	 * away with DST_OUT. mFireworkBitmap holds the photo with all unselected fireworks baked in,
	 * and stays null until the first bake.
	 */
	private Bitmap mMaskBitmap, mFireworkBitmap;
	/**
	 * Set when the paints were built before the view had an inverse display matrix, so
	 * handleOnDraw rebuilds their widths later.
	 */
	private boolean mNeedResetStrokeSize = false;
	/**
	 * Diagonal step between successive auto-placed fireworks; setup replaces the 15 with 15 dp
	 * converted to pixels.
	 */
	private int mNewFireworkOffest = 15;
	
	public FireworkController(Context c, Handler callback, FxImageView fxImageView) {
		super(c, callback, fxImageView);
		mContext = c;
	}
	
	@Override
	public void create(Uri uri, Bitmap bitmap, FxImageEffect fxEffect) {
		mOriginalUri = uri;
		mOriginalBitmap = bitmap;
		Log.d(TAG, "create: " + FxUtility.isBitmapAlive(mOriginalBitmap));

		// Without a live bitmap nothing is set up, so the paints and the mask stay null.
		if (FxUtility.isBitmapAlive(mOriginalBitmap)) {
			RectF bound = new RectF(0, 0, mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight());
			// The image bound serves as both view rectangles with zero rotation, and the mask and
			// firework bitmaps that setup creates share this bitmap's pixel size.
			getFxImageView().initialize(mOriginalBitmap, bound, bound, 0);
			setup(bitmap.getWidth(), bitmap.getHeight());
		} else {
			Log.w(TAG, "mOriginalBitmap is not alive!");
		}
		
	}

	private void setup(int workingWidth, int workingHeigh) {
		initPaint();
		mImageWidth = workingWidth;
		mImageHeight = workingHeigh;
		initEraseMaskBitmap();
		mNewFireworkOffest = (int) FxUtility.dpToPx(mContext, 15);
	}

	private void initPaint() {

		// for image paint use
		mImagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);

		mImagePaint.setAntiAlias(true);
		mImagePaint.setFilterBitmap(true);
		// Copies the image paint's flags, then switches to DST_OUT so that drawing the mask
		// removes destination pixels wherever the mask is opaque.
		mMaskXFPaint = new Paint(mImagePaint);
		mMaskXFPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		// Track point
		mTrackCirclePaint = new Paint();
		mTrackCirclePaint.setAntiAlias(true);
		mTrackCirclePaint.setDither(true);
		mTrackCirclePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mTrackCirclePaint.setStrokeJoin(Paint.Join.ROUND);
		mTrackCirclePaint.setStrokeCap(Paint.Cap.ROUND);
		mTrackCirclePaint.setColor(Color.GRAY);
		// Stroke sizes come in screen pixels and are mapped into image space by
		// setPaintStrokeWidth.
		setPaintStrokeWidth(mTrackCirclePaint, getFxImageView().getStrokeSize());

		// Track line
		mTrackLinePaint = new Paint(mTrackCirclePaint);
		setPaintStrokeWidth(mTrackLinePaint, getFxImageView().getStrokeSize());

		// for Mask Paint
		mMaskPaint = new Paint();
		mMaskPaint.setAntiAlias(true);
		mMaskPaint.setDither(true);
		// Black strokes with no xfermode make the mask opaque (erase mode); switchOperationMode
		// swaps in CLEAR for spread mode.
		mMaskPaint.setColor(Color.BLACK);
		mMaskPaint.setStyle(Paint.Style.STROKE);
		mMaskPaint.setStrokeJoin(Paint.Join.ROUND);
		mMaskPaint.setStrokeCap(Paint.Cap.ROUND);
		setPaintStrokeWidth(mMaskPaint, getFxImageView().getStrokeSize());
		
		// Blur radius of 4 screen pixels mapped into image space, e.g. 2 when the inverse display
		// matrix halves lengths. With no matrix the raw 4 is used and resetPaintStrokeSize redoes
		// it on a later draw.
		float length = 4.0f;
		if (getFxImageView().getDisplayMatrixInverse() != null) {
			length = getFxImageView().getDisplayMatrixInverse().mapRadius(length);
		} else {
			mNeedResetStrokeSize = true;
			Log.w(TAG, "Need reset paint size");
		}
		mMaskPaint.setMaskFilter(new BlurMaskFilter(length, BlurMaskFilter.Blur.NORMAL));

		// for display Mask Paint
		mDisplayMaskPaint = new Paint();
		mDisplayMaskPaint.setAntiAlias(true);
		mDisplayMaskPaint.setDither(true);
		mDisplayMaskPaint.setColor(Color.RED);
		mDisplayMaskPaint.setStyle(Paint.Style.STROKE);
		mDisplayMaskPaint.setStrokeJoin(Paint.Join.ROUND);
		mDisplayMaskPaint.setStrokeCap(Paint.Cap.ROUND);
		setPaintStrokeWidth(mDisplayMaskPaint, getFxImageView().getStrokeSize());

	}

	/**
	 * Redoes the widths and blur from initPaint once the view has a display matrix; while the
	 * matrix is still missing the flag stays set, so handleOnDraw tries again.
	 */
	private void resetPaintStrokeSize() {
		if (getFxImageView().getDisplayMatrixInverse() != null) {
			setPaintStrokeWidth(mMaskPaint, getFxImageView().getStrokeSize());
			float length = 4.0f;
			if (getFxImageView().getDisplayMatrixInverse() != null) {
				length = getFxImageView().getDisplayMatrixInverse().mapRadius(length);
			}
			mMaskPaint.setMaskFilter(new BlurMaskFilter(length, BlurMaskFilter.Blur.NORMAL));
			setPaintStrokeWidth(mDisplayMaskPaint, getFxImageView().getStrokeSize());
			setPaintStrokeWidth(mTrackCirclePaint, getFxImageView().getStrokeSize());
			setPaintStrokeWidth(mTrackLinePaint, getFxImageView().getStrokeSize());
			mNeedResetStrokeSize = false;
		}
	}

	/**
	 * mapRadius scales a length by the matrix's mean scale, so a 40 px screen stroke becomes 20
	 * image px when the display is zoomed 2x; with no matrix the size is used as is.
	 */
	private void setPaintStrokeWidth(Paint paint, float size) {
		if (getFxImageView().getDisplayMatrixInverse() != null) {
			paint.setStrokeWidth(getFxImageView().getDisplayMatrixInverse().mapRadius(size));
		} else {
			paint.setStrokeWidth(size);
		}
	}

	/**
	 * initialize firework bitmap with the original image
	 * 
	 */
	private void initFireworkBitmap() {
		// A new bitmap on each bake, starting as a copy of the photo so that the baked fireworks
		// blend over it with SCREEN.
		mFireworkBitmap = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
		mFireworkCanvas = new Canvas(mFireworkBitmap);
		mFireworkCanvas.drawBitmap(mOriginalBitmap, new Matrix(), mImagePaint);
	}

	/**
	 * initialize mask paint bitmap
	 * 
	 */
	private void initEraseMaskBitmap() {
		mMaskBitmap = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
		// A transparent mask cuts nothing away, so a fresh mask shows the fireworks unchanged.
		mMaskBitmap.eraseColor(Color.TRANSPARENT);
		mMaskCanvas = new Canvas(mMaskBitmap);
	}

	@Override
	public void destroy() {
		Log.d(TAG, "destroy");
		
		// Stops any background thread and releases both working bitmaps. The selected firework's
		// loaded layers are freed here, while fireworks baked by fireSpecific have already
		// released theirs.
		if (mProcessThread != null) {
			mProcessThread.interrupt();
			mProcessThread = null;
		}
		if (mFireworkBitmap != null) {
			mFireworkBitmap.recycle();
			mFireworkBitmap = null;
		}
		if (mMaskBitmap != null){
			mMaskBitmap.recycle();
			mMaskBitmap = null;
		}
		if (mSelectedFirework != null) {
			mSelectedFirework.destroyAllFirework();
		}
		
	}

	@Override
	public void setWatershedMask(Bitmap mask, RectF rect) {
		
	}

	@Override
	public void applyEffect(FxImageEffect fxEffect, int MSG_ID_TO_SEND) {
		
	}

	@Override
	public Bitmap save(FxImageEffect fxImageEffect) {
		// Loads the source image at save size and composites it through doSaving. On
		// OutOfMemoryError the sample size doubles and the load is retried, so attempts run at
		// sample sizes 1, 2, 4, 8 and 16 before the method gives up and returns null. A null load
		// also ends the loop and returns null.
		boolean isLoop = true;
		int num_tries = 0;
		int sampleSize = 1;
		Bitmap result = null;
		Bitmap originBmp = null;
		// Fireworks and the mask are held in the preview image's coordinates, and these sizes let
		// doSaving scale them up to the loaded image.
		float previewWidth = getFxImageView().getImageBounds().width();
		float previewHeight = getFxImageView().getImageBounds().height();
		if (mOriginalUri != null) {
			while (isLoop) {
				try {
					originBmp = FxImageLoader.loadOriginalImage(mContext, mOriginalUri, sampleSize,
							FxConstants.IMAGE_SAVE_SIZE, FxConstants.IMAGE_SAVE_SIZE);

					if (originBmp != null) {
						result = doSaving(originBmp, previewWidth, previewHeight);
						if (result != null) {
							// do the cropping
							RectF crop = FxUtility.inverseCrop(fxImageEffect.mCropRect, result, previewWidth, previewHeight);
							result = Bitmap.createBitmap(result, (int) crop.left, (int) crop.top,
									(int) crop.width(), (int) crop.height());
						}
					}
					isLoop = false;
				} catch (OutOfMemoryError e) {
					// Drops the reference so that a loaded bitmap can be collected before the
					// retry at the doubled sample size.
					originBmp = null;
					if (++num_tries >= 5) {
						Log.e(TAG, "OutOfMemoryError while saving!");
						break;
					}
					System.gc();
					sampleSize *= 2;
				}
			}
		}

		// Only the source load is recycled; result is a separate bitmap made by doSaving or by the
		// crop.
		if (originBmp != null) {
			originBmp.recycle();
		}

		return result;
	}

	/**
	 * Rebuilds the on-screen composite at the loaded image's size. The photo goes straight onto
	 * finalBmp, and the photo plus every kept firework goes onto fireworkBitmap. That bitmap is
	 * then drawn into a layer where the mask cuts it with DST_OUT, so erased areas show the bare
	 * photo beneath once the layer is restored.
	 */
	private Bitmap doSaving(Bitmap originBitmap, float previewWidth,
			float previewHeight) {
		RectF bound = new RectF(0, 0, originBitmap.getWidth(),
				originBitmap.getHeight());
		Log.d(TAG,"doSaving: " + bound.width() + " x " + bound.height());
		RectF saveDrawRect = new RectF(0, 0, originBitmap.getWidth(),
				originBitmap.getHeight());
		Bitmap finalBmp = Bitmap.createBitmap(originBitmap.getWidth(),
				originBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		finalBmp.eraseColor(Color.TRANSPARENT);
		Canvas finalCanvas = new Canvas(finalBmp);
		// Maps preview coordinates to the loaded image. E.g. a 1000 x 750 preview and a 4000 x
		// 3000 load give scale 4, so a firework rect (100,100,400,400) becomes
		// (400,400,1600,1600).
		Matrix scaleMatrix = new Matrix();
		scaleMatrix.setScale(bound.width() / previewWidth, bound.height()
				/ previewHeight);

		finalCanvas.drawBitmap(originBitmap, 0, 0, mImagePaint);

		Paint XFPaint = new Paint();
		XFPaint.setAntiAlias(true);
		XFPaint.setFilterBitmap(true);
		// SCREEN only brightens the photo under each firework; black firework pixels leave it
		// unchanged.
		XFPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
		Bitmap fireworkBitmap = Bitmap.createBitmap(originBitmap.getWidth(),
				originBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas fireworkCanvas = new Canvas(fireworkBitmap);
		fireworkCanvas.drawBitmap(originBitmap, 0, 0, mImagePaint);

		// Every firework is drawn here, the selected one included, in list order so that later
		// ones land on top; rotation is about the scaled rect's center, as in fire().
		for (Firework f : mFireworkKeepList) {
			Bitmap top = f.getLastTopFirework();
			Bitmap bottom = f.getLastBottomFirework();

			RectF rect = new RectF(f.getFireworkRect().left, f
					.getFireworkRect().top, f.getFireworkRect().right, f
					.getFireworkRect().bottom);
			scaleMatrix.mapRect(rect);
			fireworkCanvas.save();
			fireworkCanvas.rotate(f.getFireworkRotateDegree(), rect.centerX(),
					rect.centerY());
			// Each firework's own alpha scales its SCREEN contribution.
			XFPaint.setAlpha(f.getFireworkAlpha());
			if (FxUtility.isBitmapAlive(bottom)) {
				fireworkCanvas.drawBitmap(bottom, new Rect(0, 0,
						bottom.getWidth(), bottom.getHeight()), rect, XFPaint);
			}
			fireworkCanvas.drawBitmap(top, new Rect(0, 0, top.getWidth(),
					top.getHeight()), rect, XFPaint);
			fireworkCanvas.restore();
			// Drawing here reloads the firework bitmaps through getLast*, and this call releases
			// them again; the selected one keeps them, since the screen still draws it live.
			if (f != mSelectedFirework) {
				f.destroyAllFirework();
			}
		}

		// The layer confines the DST_OUT mask to the firework composite. Without it the mask would
		// also cut through the photo already drawn on finalBmp.
		int sc = finalCanvas.saveLayer(saveDrawRect.left, saveDrawRect.top,
				saveDrawRect.right, saveDrawRect.bottom, null,
				Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
						| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
						| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
						| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		finalCanvas.drawBitmap(fireworkBitmap, 0, 0, mImagePaint);
		if (FxUtility.isBitmapAlive(mMaskBitmap)) {
			// The mask, sized to the preview image, is stretched over the whole saved bitmap.
			finalCanvas.drawBitmap(mMaskBitmap, new Rect(0, 0, mMaskBitmap.getWidth(),
					mMaskBitmap.getHeight()), saveDrawRect, mMaskXFPaint);
		}
		if (fireworkBitmap != null) {
			fireworkBitmap.recycle();
		}

		finalCanvas.restoreToCount(sc);
		return finalBmp;
	}

	public int getTouchMode() {
		return mTouchMode;
	}

	/**
	 * Refreshes only when the mode changes, then retints the brush trail and switches the mask
	 * paint. Erase strokes add opaque mask pixels that hide the composite; spread strokes CLEAR
	 * mask pixels so the fireworks show again. Other modes leave the paints as they were.
	 */
	public void switchOperationMode(int touchMode) {
		if (mTouchMode != touchMode) {
			refreshView();
		}

		mTouchMode = touchMode;

		if (touchMode == FxConstants.TOUCHMODE_ERASE) {
			mTrackCirclePaint.setColor(Color.GRAY);
			mTrackLinePaint.setColor(Color.GRAY);
			mMaskPaint.setXfermode(null);
		} else if (touchMode == FxConstants.TOUCHMODE_SPREAD) {
			mTrackCirclePaint.setColor(Color.WHITE);
			mTrackLinePaint.setColor(Color.WHITE);
			mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}
	}
	
	/**
	 * Kept fireworks in paint order: index 0 is the bottom one, and findSelectedFirework searches
	 * from the end so the topmost one wins.
	 */
	private ArrayList<Firework> mFireworkKeepList = new ArrayList<Firework>();
	/**
	 * The firework drawn live and receiving touches, or null when none is selected; it is also in
	 * mFireworkKeepList.
	 */
	private Firework mSelectedFirework;
	/**
	 * Resource ids of the last chosen firework style; -1 means none has been chosen yet, so taps
	 * fall back to the default ids.
	 */
	private int mCurrentSelectFireworkTopRID = -1, mCurrentSelectFireworkBottomRID = -1;
	/**
	 * Lets a Firework report back to the controller: onDeleted removes the selected firework, and
	 * onChanged redraws.
	 */
	interface FireworkCallback {
		public void onDeleted();
		public void onChanged();
	}
	
	/**
	 * Places a new firework near the last one: 15 dp down-right of its center, or up-left if that
	 * point leaves the image. E.g. a last center of (500,400) with a 45 px offset gives (545,445).
	 * The first firework goes to the image center. The ids are stored even when the view is not
	 * ready and nothing is added.
	 */
	public void addNewFirework(int topRID, int bottomRID) {
		mCurrentSelectFireworkTopRID = topRID;
		mCurrentSelectFireworkBottomRID = bottomRID;
		if (getFxImageView().getImageBounds() == null) {
			Log.w(TAG, "[addNewFirework] view is not ready");
			return;
		}
		int x = (int) getFxImageView().getImageBounds().centerX();
		int y = (int) getFxImageView().getImageBounds().centerY();
		if (mFireworkKeepList.size() > 0) {
			Firework lastFirework = mFireworkKeepList.get(mFireworkKeepList.size() - 1);
			x = lastFirework.getFireworkRect().centerX() + mNewFireworkOffest;
			y = lastFirework.getFireworkRect().centerY() + mNewFireworkOffest;
			if (!getFxImageView().getImageBounds().contains(x, y)) {
				x = lastFirework.getFireworkRect().centerX() - mNewFireworkOffest;
				y = lastFirework.getFireworkRect().centerY() - mNewFireworkOffest;
			}
		}
		
		addNewFirework(mCurrentSelectFireworkTopRID, mCurrentSelectFireworkBottomRID, x, y);
	}
	
	/**
	 * Appends and selects the new firework and sends message 127 to the callback handler, with
	 * arg1 as the alpha, arg2 as 255 and obj saying whether it has a bottom layer. It then rebakes
	 * the others, so the previous selection ends up in mFireworkBitmap.
	 */
	public void addNewFirework(int topFireworkRID, int bottomFireworkRID, int x, int y) {
		Firework newFirework = new Firework(mContext, mFireworkCallback, topFireworkRID, bottomFireworkRID, x, y);
		mFireworkKeepList.add(newFirework);
		mSelectedFirework = newFirework;
		if (getCallback() != null) {
			Message.obtain(getCallback(), 127, newFirework
					.getFireworkAlpha(), 255, new Boolean(newFirework
					.isDoubleFirework())).sendToTarget();
		}
		drawFirework();
		refreshView();
	}
	
	/**
	 * Reached from the delete handle: drops the selected firework, frees its bitmaps, sends
	 * message 128 and rebakes the rest.
	 */
	private void removeFire() {
		if (mSelectedFirework != null) {
			mFireworkKeepList.remove(mSelectedFirework);
			mSelectedFirework.destroyAllFirework();
			mSelectedFirework = null;
			if (getCallback() != null) {
				Message.obtain(getCallback(), 128).sendToTarget();
			}
			drawFirework();
		} else {
			Log.w(TAG, "deleteFirework: no firework selected!");
		}
		refreshView();
	}
	
	/**
	 * Clearing the selection bakes the formerly selected firework into mFireworkBitmap through
	 * drawFirework; notifyEditor false suppresses message 128.
	 */
	public void unSelectFirework(boolean notifyEditor) {
		if (mSelectedFirework != null) {
			mSelectedFirework = null;
			if (getCallback() != null && notifyEditor) {
				Message.obtain(getCallback(), 128).sendToTarget();
			}
			drawFirework();
			refreshView();
		}
	}
	
	/**
	 * Discards all brush work by replacing the mask with a fresh transparent one.
	 */
	public void clearFireworkMask() {
		if (mMaskBitmap != null) {
			mMaskBitmap.recycle();
			mMaskBitmap = null;
		}
		initEraseMaskBitmap();
		refreshView();
	}
	/**
	 * Only the selected firework can be recoloured; with none selected the call does nothing.
	 */
	public void changeColors(int outterColor, int innerColor) {
		if (mSelectedFirework != null) {
			mSelectedFirework.changeColors(outterColor, innerColor);
			refreshView();
		}
	}
	
	public int[] getFireworkColors() {
		if (mSelectedFirework != null) {
			return mSelectedFirework.getFireworkColors();
		}
		return new int[]{Color.WHITE, Color.WHITE};
	}
	
	public void changeAlpha(int alpha) {
		if (mSelectedFirework != null) {
			mSelectedFirework.setFireworkAlpha(alpha);
			refreshView();
		}
	}
	@Override
	public boolean handleTouchEvent(MotionEvent event) {
		// The point from translateXY is compared against firework rects and the image bounds, so
		// it is in their coordinate space.
		float[] point = translateXY(event.getX(), event.getY());
		float x = point[0];
		float y = point[1];
		boolean isValid = true;
		// In erase or spread mode every event goes to the brush. Otherwise touches select and edit
		// fireworks, and the method returns true.
		if (mTouchMode != FxConstants.TOUCHMODE_NONE) {
			isValid = handleMultipleTouch(event);
		} else {
			if (mSelectedFirework != null) {
				// The selected firework handles its handles, drags and gestures first; an
				// unhandled release outside its rect switches the selection or clears it.
				boolean isHandled = mSelectedFirework.handleTouchEvent(event, point);
				if (!isHandled && event.getActionMasked() == MotionEvent.ACTION_UP) {
					if (!mSelectedFirework.mFireworkRect.contains((int) x, (int) y)) {
						// find and select another firework!
						Firework f = findSelectedFirework((int) x, (int) y);
						if (f != null) {
							// Baked fireworks hold no bitmaps, so the new selection's layers are
							// reloaded before fire() draws it.
							f.reloadAllFirework();
							mSelectedFirework = f;
							if (getCallback() != null) {
								Message.obtain(getCallback(),
										127,
										mSelectedFirework.getFireworkAlpha(),
										255, new Boolean(
												f.isDoubleFirework()))
										.sendToTarget();
							}
							// Rebaking puts the previously selected firework into mFireworkBitmap
							// and leaves the new one out of it.
							drawFirework();
							refreshView();
						} else {
							unSelectFirework(true);
						}
					}
				}

				// A release outside the image clears the selection even after the branch above has
				// run; unSelectFirework does nothing when the selection is already null.
				if (!getFxImageView().getImageBounds().contains(x, y)
						&& event.getActionMasked() == MotionEvent.ACTION_UP) {
					unSelectFirework(true);
				}
			} else {
				if (getFxImageView().getImageBounds().contains(x, y)) {
					// Only a release selects or adds, so a drag inside the image with no selection
					// does nothing.
					if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
						if (event.getActionMasked() == MotionEvent.ACTION_UP) {
							// check if there's any other firework on touch point
							// if has, select it.
							// else add new firework
							Firework f = findSelectedFirework((int) x, (int) y);
							if (f != null) {
								f.reloadAllFirework();
								mSelectedFirework = f;
								if (getCallback() != null) {
									Message.obtain(
											getCallback(),
											127,
											mSelectedFirework.getFireworkAlpha(),
											255, new Boolean(f.isDoubleFirework())).sendToTarget();
								}
								drawFirework();
							} else {
								// -1 means addNewFirework(int, int) was never called, so the
								// default style ids are used.
								if (mCurrentSelectFireworkTopRID == -1) {
									addNewFirework(FxConstants.DEFAULT_FIREWORK_TOP_RID,
											FxConstants.DEFAULT_FIREWORK_Bottom_RID, (int) x, (int) y);
								} else {
									addNewFirework(mCurrentSelectFireworkTopRID, mCurrentSelectFireworkBottomRID,
											(int) x, (int) y);
								}
							}
							refreshView();
						}
					}
				}
			}

		}

		return isValid;
	}

	/**
	 * Returns the last-added firework whose rect contains the point, or null; canSelected tests
	 * the unrotated rect.
	 */
	private Firework findSelectedFirework(int x, int y) {
		Firework result = null;
		for (int i = mFireworkKeepList.size() - 1; i >= 0; i--) {
			Firework f = mFireworkKeepList.get(i);
			if (f.canSelected(x, y)) {
				result = f;
				break;
			}
		}
		return result;
	}

	/**
	 * Receives the brush gesture from MultipleTouchModule; touchUp ignores its coordinates and
	 * ends the stroke at the last recorded point.
	 */
	private TouchEventCallback mTouchEventCallback = new TouchEventCallback() {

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

	/**
	 * With no display matrix the event is reported as handled without drawing. The module is
	 * created on first use and given the canvas rect from the last draw.
	 */
	private boolean handleMultipleTouch(MotionEvent event) {
		if (getFxImageView().getDisplayMatrix() == null) {
			return true;
		}
		if (mMultipleTouchModule == null) {
			mMultipleTouchModule = new MultipleTouchModule(getFxImageView(), mTouchEventCallback);
		}
		return mMultipleTouchModule.handleMultipleTouch(event, mCanvasScreen);
	}
	
	// ----------------------------------------------------
	// Touch Event
	// ----------------------------------------------------

	private LinkedList<MotionEvent> mTrackEvents = new LinkedList<MotionEvent>();
	/**
	 * Trail points live 200 ms, their alpha steps down every 20 ms, and the cleanup message
	 * repeats every 15 ms.
	 */
	private final int MAXALIVETIME = 200;
	private final int DELTATIME = 20;
	private final int MSG_TRACKDELAY = 15;
	/**
	 * True between brush down and brush up; the cleanup loop also keeps running while trail points
	 * remain, so the trail fades out after release.
	 */
	private boolean mRemovingEvent = false;
	/**
	 * Time of the last cleanup, which drawPointTrack uses to age each point.
	 */
	private long mDrawTrackTime = 0;

	private final int MSG_REMOVE_OLDTRACKEVENT = 2;

	private Handler mFireworkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Each tick drops expired trail points, redraws, and schedules the next tick.
			if (msg.what == MSG_REMOVE_OLDTRACKEVENT) {
				removeOldEvent();
				refreshView();
				scheduleRemoveOldEvent();
			}
		}
	};

	/**
	 * Removing pending ticks first keeps only one cleanup chain running.
	 */
	private void startRemoveOldEvent() {
		mRemovingEvent = true;
		mFireworkHandler.removeMessages(MSG_REMOVE_OLDTRACKEVENT);
		scheduleRemoveOldEvent();
	}

	private void stopRemoveOldEvent() {
		mRemovingEvent = false;
	}

	/**
	 * The chain stops once the brush is up and every trail point has expired.
	 */
	private void scheduleRemoveOldEvent() {
		if (mRemovingEvent || mTrackEvents.size() > 0) {
			mFireworkHandler.sendEmptyMessageDelayed(MSG_REMOVE_OLDTRACKEVENT, MSG_TRACKDELAY);
		}
	}

	/**
	 * The index steps back after each removal so that the next element is not skipped. E.g. points
	 * aged 250, 210 and 90 ms: the first two go and the 90 ms one stays.
	 */
	private void removeOldEvent() {
		mDrawTrackTime = System.currentTimeMillis();
		for (int i = 0; i < mTrackEvents.size(); i++) {
			MotionEvent e = mTrackEvents.get(i);
			if (mDrawTrackTime - e.getEventTime() > MAXALIVETIME) {
				mTrackEvents.remove(i);
				i--;
			}
		}
	}

	/**
	 * Starts a new stroke at (x, y) with a fresh trail; ignored while the view is in adjust mode.
	 */
	private void touch_down(float x, float y) {
		if (!getFxImageView().isAdjustMode()) {
			if (FxConstants.DEBUG) {
				Log.d(TAG, "touch_down");
			}
			mX = x;
			mY = y;
			mTouchPath.reset();
			mTouchPath.moveTo(x, y);

			mTrackEvents.clear();
			startRemoveOldEvent();

			refreshView();
		}
	}

	private void touch_up() {
		if (!getFxImageView().isAdjustMode()) {
			if (FxConstants.DEBUG) {
				Log.d(TAG, "touch_up");
			}
			// Closes the smoothed path at the last point so that the stroke reaches where the
			// finger lifted.
			if (!mTouchPath.isEmpty()) {
				mTouchPath.lineTo(mX, mY);
				mMaskCanvas.drawPath(mTouchPath, mMaskPaint);
				mTouchPath.reset();
			}
			stopRemoveOldEvent();
			refreshView();

		}
	}

	private void touch_move(MotionEvent event, float x, float y) {
		// The pair (-1, -1) cancels the current path without drawing it.
		if (x == -1 && y == -1) {
			mTouchPath.reset();
		} else {
			if (!getFxImageView().isAdjustMode()) {
				float dx = Math.abs(x - mX);
				float dy = Math.abs(y - mY);
				int action = event.getAction();
				if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
					// Quadratic smoothing: the previous point is the control point and the
					// midpoint is the new end. E.g. from (10,10) to (20,14): dx of 10 passes the 4
					// px tolerance and the curve ends at (15,12).
					mTouchPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
					float size = getFxImageView().getStrokeSize();
					// Widths are refreshed on each move so stroke-size changes apply mid-stroke,
					// and the whole path so far is drawn onto the mask again.
					setPaintStrokeWidth(mMaskPaint, size);
					setPaintStrokeWidth(mDisplayMaskPaint, size);
					mMaskCanvas.drawPath(mTouchPath, mMaskPaint);
					removeOldEvent();

					// MotionEvent.obtain makes a copy stamped with the current time, so the
					// point's age counts from now. It stores event.getX and getY in view
					// coordinates rather than x and y.
					MotionEvent e = MotionEvent.obtain(event.getDownTime(), System.currentTimeMillis(), action,
							event.getX(), event.getY(), event.getMetaState());
					mTrackEvents.add(e);
					mX = x;
					mY = y;
					refreshView();
				}
			}
		}
	}

	@Override
	public void handleOnDraw(Canvas canvas) {

		// Captured from the first canvas drawn.
		if (mCanvasScreen == null) {
			mCanvasScreen = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
		}
		
		if (mNeedResetStrokeSize) {
			resetPaintStrokeSize();
		}
		// Everything up to restoreToCount is composited in this layer, so the DST_OUT mask cuts
		// only the photo and fireworks drawn inside it.
		int sc = canvas.saveLayer(mCanvasScreen.left, mCanvasScreen.top,
				mCanvasScreen.right, mCanvasScreen.bottom, null,
				Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
						| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
						| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
						| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		// Draw Bitmap
		if (FxUtility.isBitmapAlive(mFireworkBitmap)) {
			// Before the first bake there is no firework bitmap, so the plain photo is shown.
			canvas.drawBitmap(mFireworkBitmap, getFxImageView().getDisplayMatrix(), mImagePaint);
		} else {
			canvas.drawBitmap(mOriginalBitmap, getFxImageView().getDisplayMatrix(), mImagePaint);
		}
		
		// draw selected firework
		if (mSelectedFirework != null) {
			// The selected firework sits above the baked ones and is drawn live, so it moves
			// without a rebake.
			drawSelectedFirework(canvas);
		}

		if (FxUtility.isBitmapAlive(mMaskBitmap)) {
			canvas.drawBitmap(mMaskBitmap, getFxImageView().getDisplayMatrix(), mMaskXFPaint);
		}

		// Restoring blends the cut composite onto the canvas. The selection frame, handles and
		// brush trail are drawn afterwards, so the mask never erases them.
		canvas.restoreToCount(sc);
		
		// draw selected outside
		if (mSelectedFirework != null) {
			drawSelectedFireworkOutter(canvas);
		}
		if (mTouchMode != FxConstants.TOUCHMODE_NONE) {
			drawPointTrack(canvas);
		}

		CanvasUtility.drawImageOutside(canvas, getFxImageView().getScreenImageBounds(), getFxImageView().getBackgroundColor());
	}
	
	/**
	 * concat puts the canvas into image coordinates so that fire() can use mFireworkRect directly.
	 */
	private void drawSelectedFirework(Canvas canvas) {
		canvas.save();
		canvas.concat(getFxImageView().getDisplayMatrix());
		mSelectedFirework.fire(canvas);
		canvas.restore();
	}
	
	private void drawSelectedFireworkOutter(Canvas canvas) {
		canvas.save();
		canvas.concat(getFxImageView().getDisplayMatrix());
		mSelectedFirework.drawSelectArea(canvas);
		canvas.restore();
	}
	
	/**
	 * Rebuilds mFireworkBitmap from the photo and every unselected firework. Each fireSpecific
	 * call reloads, draws and releases that firework's layers, so the work grows with the number
	 * of fireworks.
	 */
	private void drawFirework() {
		// draw all unselected fireworks to mFireworkBitmap
		initFireworkBitmap();
		for (Firework f : mFireworkKeepList) {
			if (f != null && f != mSelectedFirework) {
				f.fireSpecific(mFireworkCanvas);
			}
		}
	}

	/**
	 * Draws the fading brush trail in view coordinates: a faint line joins each point to the one
	 * before, and each point gets a circle whose alpha falls with age. The first threshold the age
	 * fits sets the alpha to 7 x index: age 0 gives 70, age 50 ms first fits index 7 (limit 60)
	 * and gives 49, and ages over 180 ms get 5.
	 */
	private void drawPointTrack(Canvas canvas) {
		float size = getFxImageView().getStrokeSize();
		for (int i = 0; i < mTrackEvents.size(); i++) {
			MotionEvent e = mTrackEvents.get(i);
			int centerx = (int) e.getX();
			int centery = (int) e.getY();
			long deltaTime = mDrawTrackTime - e.getEventTime();
			if (i > 0) {
				e = mTrackEvents.get(i - 1);
				int px = (int) e.getX();
				int py = (int) e.getY();
				mTrackLinePaint.setAlpha(40);
				mTrackLinePaint.setStrokeWidth(size * 2);
				canvas.drawLine(centerx, centery, px, py, mTrackLinePaint);
			}
			int alphaBuffer = 70;
			for (int index = 10; index >= 1; index--) {
				if (deltaTime <= MAXALIVETIME - index * DELTATIME) {
					mTrackCirclePaint.setAlpha(alphaBuffer * index * 10 / 100);
					break;
				}

				if (index == 1) {
					mTrackCirclePaint.setAlpha(5);
				}
			}

			mTrackCirclePaint.setStrokeWidth(size);
			canvas.drawCircle(centerx, centery, size, mTrackCirclePaint);
		}
	}
	
	
	
	/**
	 * One placed firework: a top bitmap and an optional bottom bitmap, each recoloured from a
	 * resource and drawn with SCREEN into mFireworkRect, rotated by mRotationDegrees about its
	 * center. The rect is in image coordinates, with the delete handle on its top-right corner and
	 * the scale/rotate handle on its bottom-left.
	 */
	class Firework {
		private final String TAG = "Firework";
		private Context mContext;
		private ScaleGestureDetector mScaleDetector;
		private FxRotationGestureDetector mRotateDetector;
		private Matrix mMatrix = new Matrix();
		private Matrix mInvertMatrix = new Matrix();
		private Paint mRectPaint;
		private Paint mImageXFPaint;
		private Drawable mDelete, mScale;
		private FireworkCallback mFireworkCallback;
		
		/**
		 * -1 marks a missing layer; the colors are the tints applied when each layer is loaded.
		 */
		private int mTopFireworkRID = -1, mTopFireworkColor = 0xFFABCE24;
		private int mBottomFireworkRID = -1, mBottomFireworkColor = 0xFF83E3A9;
		/**
		 * Null while released; the selected firework keeps them loaded, and baked ones are freed
		 * after each bake.
		 */
		private Bitmap mLoadedTopFirework, mLoadedBottomFirework;
		private int mFireworkAlpha = 255;
		
		/**
		 * Per-channel factors in [-2, 2], and the int arrays that getParabolaProjArr builds from
		 * them for colorProjectionNative.
		 */
		private float[] mTopRgbFactor = new float[3];
		private int[] mTopProjR, mTopProjG, mTopProjB;
		private float[] mBottomRgbFactor = new float[3];
		private int[] mBottomProjR, mBottomProjG, mBottomProjB;
		/**
		 * mFireworkRect is the unrotated body; mDeleteRect and mScaleRect are handle squares
		 * centered on its top-right and bottom-left corners.
		 */
		private Rect mFireworkRect, mDeleteRect, mScaleRect;
		
		/**
		 * Base size at scale factor 1; scaleFirework multiplies these by mScaleFactor.
		 */
		private int mFireworkWidth = 300;
		private int mFireworkHeight = 300;
		
		/**
		 * Half the icon dimension, used as each handle's half-width.
		 */
		private int mIconSize = 10;
		
		// coordinate information
		private float mX, mY;
		
		// status
		private final int STATUS_OUTSIDE = -1;
		private final int STATUS_NONE = 0;
		private final int STATUS_DELETE = 1;
		private final int STATUS_MOVE = 2;
		private final int STATUS_SCALE = 3;
		/**
		 * Set on ACTION_DOWN from what the point hit, and kept until ACTION_UP.
		 */
		private int mStatus = STATUS_NONE;
		/**
		 * Distance from the center at the first scale-handle drag; moves that start nearer than
		 * 20% of it do not scale.
		 */
		private double mStandardLength;

		// multiply touch - scale and rotate
		private float mStartDegree = 0, mRotationDegrees;
		/**
		 * The snapped right angle while within 5 degrees of one, otherwise -1; ACTION_UP restores
		 * the normal border color when it is set.
		 */
		private int mStaticDegreeRecord = -1;
		/**
		 * Unwrapped rotation total; autoRightAngleRotated reduces it mod 360 to get the displayed
		 * angle.
		 */
		private float mAbsoluteDegree;
		/**
		 * Cumulative scale shared by the pinch detector and the scale handle, kept within [0.2,
		 * 3].
		 */
		private float mScaleFactor = 1;

		
		// others
		private boolean mMultiTouch = false;
		
		/**
		 * Loads the layers, then halves the top bitmap's size until both sides are under half the
		 * image bounds, and takes 70% of that. E.g. an 800 x 800 bitmap on a 1000 x 900 image: the
		 * limits are 500 x 450, one halving gives 400 x 400, so the rect is 280 x 280 centered on
		 * (x, y). The top id must not be -1, since the size comes from the loaded top bitmap.
		 */
		public Firework(Context c, FireworkCallback callback, int topFireworkRID, int bottomFireworkRID, float x, float y) {
			mContext = c;
			mFireworkCallback = callback;
			this.mTopFireworkRID = topFireworkRID;
			this.mBottomFireworkRID = bottomFireworkRID;
			this.mScaleFactor = 1;
			this.mRotationDegrees = 0;
			setup();

			if (mTopFireworkRID != -1) {
				reloadTopFirework();
			}
			if (mBottomFireworkRID != -1) {
				reloadBottomFirework();
			}

			int maxWidth = mLoadedTopFirework.getWidth();
			int maxHeight = mLoadedTopFirework.getHeight();
			while (isFireworkOverSize(maxWidth, maxHeight)) {
				maxWidth /= 2;
				maxHeight /= 2;
			}
			// resize fireworks!
			setupFirework((int) x, (int) y, (int) (maxWidth * 0.7), (int) (maxHeight * 0.7));
		}
		
		private boolean isFireworkOverSize(int fireworkWidth, int fireworkHeight) {
			int maxWidth = (int) (getFxImageView().getImageBounds().width() / 2);
			int maxHeight = (int) (getFxImageView().getImageBounds().height() / 2);
			return (fireworkWidth >= maxWidth || fireworkHeight >= maxHeight);
		}

		private void setup() {
			mDelete = FxUtility.getDrawableResource(mContext, R.drawable.asus_fx_delete_n);
			mScale = FxUtility.getDrawableResource(mContext, R.drawable.asus_collage_text_rotate_n);
			// Half the dimension's pixel size, so each handle square is one icon dimension wide
			// before display mapping.
			mIconSize = mContext.getResources().getDimensionPixelSize(R.dimen.firework_icon_size) / 2;
			mMatrix = new Matrix();
			mInvertMatrix = new Matrix();
			mRectPaint = new Paint();
			mRectPaint.setStyle(Paint.Style.STROKE);
			mRectPaint.setColor(FxConstants.APPCOLOR);
			
			// Border width of 5 screen pixels mapped into image space, since the frame is drawn
			// under the display matrix.
			if (getFxImageView().getDisplayMatrixInverse() != null) {
				mRectPaint.setStrokeWidth(getFxImageView().getDisplayMatrixInverse().mapRadius(5));
			} else {
				mRectPaint.setStrokeWidth(5);
			}

			mImageXFPaint = new Paint();
			mImageXFPaint.setAntiAlias(true);
			mImageXFPaint.setFilterBitmap(true);
			mImageXFPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));

			setupMultiTouchDetector();
		}

		private void setupMultiTouchDetector() {
			mScaleDetector = new ScaleGestureDetector(mContext, new ScaleListener());
			mRotateDetector = new FxRotationGestureDetector(new RotateListener());
		}
		
		public boolean isDoubleFirework() {
			return mBottomFireworkRID != -1;
		}
		
		public void reloadAllFirework() {
			reloadTopFirework();
			reloadBottomFirework();
		}
		
		public void destroyAllFirework() {
			destroyTopFirework();
			destroyBottomFirework();
		}
		
		public void destroyTopFirework() {
			if (mLoadedTopFirework != null) {
				mLoadedTopFirework.recycle();
				mLoadedTopFirework = null;
			}
		}
		
		private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Multiplies in the pinch's incremental factor and clamps it; scaleFirework
				// resizes from the base size around the current center.
				mScaleFactor *= detector.getScaleFactor();
				mScaleFactor = Math.max(0.2f, Math.min(mScaleFactor, 3.0f));
				scaleFirework(mScaleFactor);
				return true;
			}
		}
		
		private class RotateListener implements FxRotationGestureDetector.OnRotationGestureListener {
			@Override
			public void OnRotation(FxRotationGestureDetector rotationDetector) {
				// autoRightAngleRotated then sets mRotationDegrees from mAbsoluteDegree, replacing
				// the value computed here.
				mRotationDegrees -= rotationDetector.getAngleDelta();
				mRotationDegrees = (mRotationDegrees + 360) % 360;
				mAbsoluteDegree -= rotationDetector.getAngleDelta();
				autoRightAngleRotated();
				rotateFirework();
			}
		}
		
		/**
		 * Snaps to a multiple of 90 when within 5 degrees of it and highlights the border while
		 * snapped. E.g. absolute -3 wraps to 357: 357 mod 90 = 87 > 85, so it snaps to 90 x 4 =
		 * 360. 93 snaps to 90, and 45 stays 45.
		 */
		private void autoRightAngleRotated() {
			float currentDegree = mAbsoluteDegree;
			currentDegree %= 360;
			if (currentDegree < 0) {
				currentDegree += 360;
			}
			int range = (int) currentDegree % 90;
			int count = (int) currentDegree / 90;
			if (range < 5) {
				mStaticDegreeRecord = 90 * count;
				FxUtility.setBorderPaintColor(mContext, mRectPaint, true);
				mRotationDegrees = mStaticDegreeRecord;
			} else if (range > 85) {
				mStaticDegreeRecord = 90 * (count + 1);
				FxUtility.setBorderPaintColor(mContext, mRectPaint, true);
				mRotationDegrees = mStaticDegreeRecord;
			} else {
				mRotationDegrees = currentDegree;
				FxUtility.setBorderPaintColor(mContext, mRectPaint, false);
			}
		}
		
		/**
		 * Rebuilds the projection arrays for the current color, frees the old bitmap, decodes the
		 * resource and writes a recoloured ARGB_8888 copy, then recycles the decoded source. Every
		 * call decodes again.
		 */
		public void reloadTopFirework() {
			setTopColor(mTopFireworkColor);
			destroyTopFirework();
			
			Bitmap loadedBitmap = BitmapFactory.decodeResource(
					mContext.getResources(), mTopFireworkRID);

			mLoadedTopFirework = Bitmap.createBitmap(loadedBitmap.getWidth(),
					loadedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			AsusFxEngine.colorProjectionNative(loadedBitmap, mLoadedTopFirework,
					mLoadedTopFirework.getWidth(), mLoadedTopFirework
							.getHeight(), mTopProjR, mTopProjG, mTopProjB);

			if (loadedBitmap != null) {
				loadedBitmap.recycle();
			}

		}

		public void destroyBottomFirework() {
			if (mLoadedBottomFirework != null) {
				mLoadedBottomFirework.recycle();
				mLoadedBottomFirework = null;
			}
		}
		
		/**
		 * Same steps as reloadTopFirework; a single-layer firework only refreshes its arrays and
		 * ends with no bottom bitmap.
		 */
		public void reloadBottomFirework() {
			setBottomColor(mBottomFireworkColor);
			destroyBottomFirework();
			if (mBottomFireworkRID != -1) {
				Bitmap loadedBitmap = BitmapFactory.decodeResource(
						mContext.getResources(), mBottomFireworkRID);

				mLoadedBottomFirework = Bitmap.createBitmap(loadedBitmap.getWidth(),
						loadedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
				AsusFxEngine.colorProjectionNative(loadedBitmap, mLoadedBottomFirework,
						mLoadedBottomFirework.getWidth(), mLoadedBottomFirework
								.getHeight(), mBottomProjR, mBottomProjG, mBottomProjB);

				if (loadedBitmap != null) {
					loadedBitmap.recycle();
				}
			}
		}
		
		/**
		 * Reloads only the layers whose color changed; the inner color is ignored for single-layer
		 * fireworks.
		 */
		public void changeColors(int outterColor, int innerColor) {
			if (mTopFireworkColor != outterColor) {
				mTopFireworkColor = outterColor;
				reloadTopFirework();
			}
			if (mBottomFireworkRID != -1) {
				if (mBottomFireworkColor != innerColor) {
					mBottomFireworkColor = innerColor;
					reloadBottomFirework();
				}
			}
		}
		
		/**
		 * Maps each channel from 0..255 to -2..2: 0 gives -2, 255 gives 2, and 191 gives 191 x 4 /
		 * 255 - 2, about 1.0.
		 */
		public void setTopColor(int color) {
			mTopRgbFactor[0] = (Color.red(color) * 4.0f / 255.0f) - 2.0f;
			mTopRgbFactor[1] = (Color.green(color) * 4.0f / 255.0f) - 2.0f;
			mTopRgbFactor[2] = (Color.blue(color) * 4.0f / 255.0f) - 2.0f;
			mTopProjR = AsusFxEngine.getParabolaProjArr(mTopRgbFactor[0]);
			mTopProjG = AsusFxEngine.getParabolaProjArr(mTopRgbFactor[1]);
			mTopProjB = AsusFxEngine.getParabolaProjArr(mTopRgbFactor[2]);
		}
		
		public void setBottomColor(int color) {
			mBottomRgbFactor[0] = (Color.red(color) * 4.0f / 255.0f) - 2.0f;
			mBottomRgbFactor[1] = (Color.green(color) * 4.0f / 255.0f) - 2.0f;
			mBottomRgbFactor[2] = (Color.blue(color) * 4.0f / 255.0f) - 2.0f;
			mBottomProjR = AsusFxEngine.getParabolaProjArr(mBottomRgbFactor[0]);
			mBottomProjG = AsusFxEngine.getParabolaProjArr(mBottomRgbFactor[1]);
			mBottomProjB = AsusFxEngine.getParabolaProjArr(mBottomRgbFactor[2]);
		}
		
		/**
		 * mScaleFactor is 1 when the constructor calls this, so the given size becomes the base
		 * size.
		 */
		private void setupFirework(int centerX, int centerY, int width, int height) {
			mFireworkWidth = (int) (width * mScaleFactor);
			mFireworkHeight = (int) (height * mScaleFactor);
			if (FxConstants.DEBUG) {
				Log.d(TAG, "[Firework]: " + mFireworkWidth + " x " + mFireworkHeight);
			}
			setFireworkRect(centerX, centerY, mFireworkWidth, mFireworkHeight);
		}
		
		/**
		 * Sets the alpha that fire() uses; fireSpecific and doSaving apply mFireworkAlpha
		 * themselves.
		 */
		public void setFireworkAlpha(int alpha) {
			mFireworkAlpha = alpha;
			mImageXFPaint.setAlpha(mFireworkAlpha);
		}
		
		public int getFireworkAlpha() {
			return mFireworkAlpha;
		}
		
		public Rect getFireworkRect() {
			return mFireworkRect;
		}
		
		public int[] getFireworkColors() {
			return new int[]{mTopFireworkColor, mBottomFireworkColor};
		}
		
		public float getFireworkRotateDegree() {
			return mRotationDegrees;
		}
		
		/**
		 * Tests the unrotated rect and ignores mRotationDegrees.
		 */
		public boolean canSelected(int x, int y) {
			return (mFireworkRect.contains(x, y));
		}

		/**
		 * Each call decodes and recolours the layer again, replacing any loaded bitmap.
		 */
		public Bitmap getLastTopFirework() {
			reloadTopFirework();
			return mLoadedTopFirework;
		}

		public Bitmap getLastBottomFirework() {
			reloadBottomFirework();
			return mLoadedBottomFirework;
		}

		/**
		 * Hit tests use the touch point rotated back through mInvertMatrix, so handles and body
		 * are found in the firework's unrotated frame, while moves and scale math use the raw
		 * point. mInvertMatrix is rebuilt only on ACTION_UP, so it holds the rotation from the end
		 * of the last gesture. Returns false only for a down, up or move that hit nothing with a
		 * single pointer.
		 */
		public boolean handleTouchEvent(MotionEvent event, float[] point) {
			float[] invertPtr = {point[0], point[1]};
			mInvertMatrix.mapPoints(invertPtr);

			float x = point[0];
			float y = point[1];
			boolean isValid = true;
			if (event.getPointerCount() > 1) {
				mMultiTouch = true;
			}
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				mStatus = STATUS_NONE;
				// record coordinate for move
				mX = x;
				mY = y;
				// point mapped back through the rotation
				float invertX = invertPtr[0], invertY = invertPtr[1];

				// Delete is tested before scale and body, so a handle that overlaps a body corner
				// wins.
				if (mDeleteRect.contains((int) invertX, (int) invertY)) {
					mStatus = STATUS_DELETE;
				} else if (mScaleRect.contains((int) invertX, (int) invertY)) {
					mStatus = STATUS_SCALE;
					// Start angle for rotating with the scale handle, measured around the rect
					// center.
					mStartDegree = (float)coordinateToDegree(x, y, mFireworkRect.centerX(), mFireworkRect.centerY());
				} else if (mFireworkRect.contains((int) invertX, (int) invertY)) {
					mStatus = STATUS_MOVE;
				} else if (!getFxImageView().getImageBounds().contains((int)invertX, (int)invertY)) {
					mStatus = STATUS_OUTSIDE;
				}
				isValid = mStatus != STATUS_NONE || mMultiTouch;
			} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				// A tap on delete removes the firework only if no second finger joined the
				// gesture.
				if (mStatus == STATUS_DELETE && !mMultiTouch) {
					mFireworkCallback.onDeleted();
				} else if (mStatus != STATUS_NONE) {
					if (mStaticDegreeRecord != -1) {
						FxUtility.setBorderPaintColor(mContext, mRectPaint, false);
						mStaticDegreeRecord = -1;
					}
					mFireworkCallback.onChanged();
				}
				isValid = mStatus != STATUS_NONE || mMultiTouch;
				// Rebuilds the inverse rotation so that the next gesture's hit tests match the new
				// angle and position.
				resetMatrix();
				mStatus = STATUS_NONE;
				mMultiTouch = false;
			} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
				if (mStatus == STATUS_MOVE && !mMultiTouch) {
					float deltaX = x - mX;
					float deltaY = y - mY;
					moveCenter(deltaX, deltaY);
					mX = x;
					mY = y;
				} else if (mStatus == STATUS_SCALE && !mMultiTouch) {
					// Recorded once for this firework; later drags reuse the first distance.
					if (mStandardLength == 0) {
						mStandardLength = calDistance(mX, mY, mFireworkRect.centerX(), mFireworkRect.centerY());
					}
					float preDistance = (float) calDistance(mX, mY, mFireworkRect.centerX(), mFireworkRect.centerY());
					float currentDistance = (float) calDistance(x, y, mFireworkRect.centerX(), mFireworkRect.centerY());
					float scaleFactor = 1;
					
					// prevent zoom to large, or small when user touch center.
					if (preDistance < mStandardLength * 0.2f) {
						scaleFactor = 1; // don't move.
					} else {
						// E.g. a distance that goes from 100 to 110 multiplies the scale by 1.1,
						// and the clamp then keeps it within [0.2, 3].
						scaleFactor = currentDistance / preDistance;
					}
					mScaleFactor *= scaleFactor;
					mScaleFactor = Math.max(0.2f, Math.min(mScaleFactor, 3.0f));
					// Sync with multiple touch
					scaleFirework(mScaleFactor);
					// The angle change since the last move. Across the 0/360 boundary it jumps by
					// exactly 360, which the mod 360 in autoRightAngleRotated cancels.
					float changeDegree = (float)coordinateToDegree(x, y, mFireworkRect.centerX(), mFireworkRect.centerY()) - mStartDegree;
					mRotationDegrees += changeDegree;
					mAbsoluteDegree += changeDegree;
					autoRightAngleRotated();
					rotateFirework();
					mStartDegree = (float)coordinateToDegree(x, y, mFireworkRect.centerX(), mFireworkRect.centerY());
					mX = x;
					mY = y;
				}
				isValid = mStatus != STATUS_NONE || mMultiTouch;
			}

			// The pinch and rotate detectors see every event unless the gesture started outside
			// the image.
			if (mStatus != STATUS_OUTSIDE) {
				mScaleDetector.onTouchEvent(event);
				mRotateDetector.onTouchEvent(event);
			}

			return isValid;
		}
		
		private double calDistance(float x, float y, int centerX, int centerY) {
			return Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2));
		}
		
		/**
		 * Angle of (x, y) around the center in [0, 360), growing clockwise on screen since y
		 * points down: (1,1) gives 45, (-1,1) gives 135, (-1,-1) gives 225 and (1,-1) gives 315.
		 */
		private double coordinateToDegree(float x, float y, float centerX, float centerY) {
			double degree = 180;
			float x_temp = x - centerX;
			float y_temp = y - centerY;
			if (x_temp > 0 && y_temp == 0) {
				degree = 0;
			} else if (x_temp > 0 && y_temp > 0) {
				degree = Math.toDegrees(Math.atan(y_temp / x_temp));
			} else if (x_temp == 0 && y_temp > 0) {
				degree = 90;
			} else if (x_temp < 0 && y_temp > 0) {
				degree = 180 + Math.toDegrees(Math.atan(y_temp / x_temp));
			} else if (x_temp < 0 && y_temp == 0) {
				degree = 180;
			} else if (x_temp < 0 && y_temp < 0) {
				degree = 180 + Math.toDegrees(Math.atan(y_temp / x_temp));
			} else if (x_temp == 0 && y_temp < 0) {
				degree = 270;
			} else if (x_temp > 0 && y_temp < 0) {
				degree = 360 + Math.toDegrees(Math.atan(y_temp / x_temp));
			} else {
				degree = Math.toDegrees(Math.atan(y_temp / x_temp));
			}
			
			return degree;
		}
		
		/**
		 * Integer halves drop odd pixels: width 281 centered at 500 gives left 360 and right 640,
		 * so a width of 280. Handles are squares of side 2 x am on the corners, where am is the
		 * icon half-size mapped into image space to match the icon's screen size at the current
		 * zoom.
		 */
		private void setFireworkRect(int centerX, int centerY, int width, int height) {
			mFireworkRect = new Rect(centerX - width / 2, centerY - height / 2, centerX + width / 2, centerY + height / 2);
			int am = mIconSize; 
			if (getFxImageView().getDisplayMatrixInverse() != null) {
				am = (int) getFxImageView().getDisplayMatrixInverse().mapRadius(mIconSize);
			}
			mDeleteRect = new Rect(mFireworkRect.right - am, mFireworkRect.top - am, mFireworkRect.right + am, mFireworkRect.top + am);
			mScaleRect = new Rect(mFireworkRect.left - am, mFireworkRect.bottom - am, mFireworkRect.left + am, mFireworkRect.bottom + am);
		}
		
		/**
		 * Shifts the rect by the drag delta, truncated to whole pixels, and keeps its size.
		 */
		private void moveCenter(float x, float y) {
			int centerX = mFireworkRect.centerX() + (int) x;
			int centerY = mFireworkRect.centerY() + (int) y;
			setFireworkRect(centerX, centerY, mFireworkRect.width(), mFireworkRect.height());
			mFireworkCallback.onChanged();
		}
		
		/**
		 * Scales from the base size, not the current rect, so repeated calls with the same factor
		 * do not compound; e.g. base 280 and factor 1.5 give 420.
		 */
		private void scaleFirework(float scale) {
			int targetWidth = (int) (mFireworkWidth * scale);
			int targetHeight = (int) (mFireworkHeight * scale);
			setFireworkRect(mFireworkRect.centerX(), mFireworkRect.centerY(), targetWidth, targetHeight);
			mFireworkCallback.onChanged();
		}
		
		/**
		 * Rotation about the current center, plus its inverse for mapping touches back into the
		 * unrotated frame.
		 */
		private void resetMatrix() {
			mMatrix = new Matrix();
			mMatrix.setRotate(mRotationDegrees, mFireworkRect.centerX(), mFireworkRect.centerY());
			mInvertMatrix = new Matrix();
			mMatrix.invert(mInvertMatrix);
		}
		
		private void rotateFirework() {
			mFireworkCallback.onChanged();
		}
		
		/**
		 * Draws the already loaded layers, bottom first, into mFireworkRect with the paint's
		 * alpha; the top bitmap must be loaded.
		 */
		public void fire(Canvas canvas) {
			canvas.save();
			canvas.rotate(mRotationDegrees, mFireworkRect.centerX(), mFireworkRect.centerY());
			if (FxUtility.isBitmapAlive(mLoadedBottomFirework)) {
				canvas.drawBitmap(mLoadedBottomFirework, new Rect(0, 0, mLoadedBottomFirework.getWidth(),
						mLoadedBottomFirework.getHeight()), mFireworkRect, mImageXFPaint);
			}
			canvas.drawBitmap(mLoadedTopFirework, new Rect(0, 0, mLoadedTopFirework.getWidth(),
					mLoadedTopFirework.getHeight()), mFireworkRect, mImageXFPaint);
			canvas.restore();
		}
		
		/**
		 * Used for baking: reloads both layers, draws them as fire() does, then recycles them so
		 * that unselected fireworks keep no bitmaps.
		 */
		public void fireSpecific(Canvas canvas) {
			mImageXFPaint.setAlpha(mFireworkAlpha);
			reloadTopFirework();
			reloadBottomFirework();
			if (FxUtility.isBitmapAlive(mLoadedTopFirework)) {
				canvas.save();
				canvas.rotate(mRotationDegrees, mFireworkRect.centerX(), mFireworkRect.centerY());
				if (FxUtility.isBitmapAlive(mLoadedBottomFirework)) {
					canvas.drawBitmap(mLoadedBottomFirework, new Rect(0, 0, mLoadedBottomFirework.getWidth(),
							mLoadedBottomFirework.getHeight()), mFireworkRect, mImageXFPaint);
				}
				canvas.drawBitmap(mLoadedTopFirework, new Rect(0, 0, mLoadedTopFirework.getWidth(),
						mLoadedTopFirework.getHeight()), mFireworkRect, mImageXFPaint);
				canvas.restore();
			}
			
			if (mLoadedTopFirework != null) {
				mLoadedTopFirework.recycle();
				mLoadedTopFirework = null;
			}

			if (mLoadedBottomFirework != null) {
				mLoadedBottomFirework.recycle();
				mLoadedBottomFirework = null;
			}
		}
		
		/**
		 * The frame rotates with the firework, but the icons are only moved: their centers are
		 * rotated about the firework center and their bounds stay axis-aligned.
		 */
		public void drawSelectArea(Canvas canvas) {
			canvas.save();
			canvas.rotate(mRotationDegrees, mFireworkRect.centerX(), mFireworkRect.centerY());
			canvas.drawRect(mFireworkRect, mRectPaint);
			canvas.restore();
			float[] point = {mDeleteRect.centerX(), mDeleteRect.centerY()};
			point = mapRectPoint(point);
			mDelete.setBounds(new Rect((int)point[0] - mDeleteRect.width() / 2, (int)point[1] - mDeleteRect.height() / 2,
					(int)point[0] + mDeleteRect.width() / 2, (int)point[1] + mDeleteRect.height() / 2));
			mDelete.draw(canvas);
			
			float[] point1 = {mScaleRect.centerX(), mScaleRect.centerY()};
			point1 = mapRectPoint(point1);
			mScale.setBounds(new Rect((int)point1[0] - mScaleRect.width() / 2, (int)point1[1] - mScaleRect.height() / 2,
					(int)point1[0] + mScaleRect.width() / 2, (int)point1[1] + mScaleRect.height() / 2));
			mScale.draw(canvas);
		}
		
		/**
		 * Rotates the array in place and returns that same array.
		 */
		private float[] mapRectPoint(float[] point) {
			float[] returnPoint = point;
			Matrix m = new Matrix();
			// rotate around the firework center, mapping the point in place
			m.setRotate(mRotationDegrees, mFireworkRect.centerX(), mFireworkRect.centerY());
			m.mapPoints(returnPoint);
			return returnPoint;
		}
	}
	
	/**
	 * Routes Firework events back to the controller: a delete tap removes the selected firework,
	 * and any change redraws the view.
	 */
	private FireworkCallback mFireworkCallback = new FireworkCallback() {
		@Override
		public void onDeleted() {
			removeFire();
		}
		@Override
		public void onChanged() {
			refreshView();
		}
	};
}
