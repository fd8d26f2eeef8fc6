package com.teltario.camerafx;
import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.teltario.camerafx.animation.UpDownController;
import com.teltario.camerafx.manager.StateManager;
import com.teltario.camerafx.tracker.GATracker;
import com.teltario.camerafx.utils.TouchUnstableDetector;
import com.teltario.camerafx.view.FxSeekBar;
import com.teltario.camerafx.view.FxStrokeButton;
import com.teltario.camerafx.view.watershed.imagecontainer.ImageContainer;

/**
 * Editor screen: sizes image buffers from the display, wires every effect's buttons to shared
 * listeners, and handles the back key by closing one UI layer per press.
 */
public class FxEditorActivityV15 extends Activity implements View.OnClickListener {

	private FxSeekBar mPrimarySeekbar;
	
	private FxStrokeButton mLightPaintingColor;
	private ImageButton mLightPaintingMode;
	private ImageButton mLightPaintingEraser;
	private ImageButton mLightPaintingBrightness;
	private ImageButton mFireworkSelector;
	private ImageButton mFireworkErase;
	private ImageButton mDoubleExposureChoose;
	private ImageButton mDoubleExposurePreview;
	private ImageButton mDoubleExposureAlpha;
	private ImageButton mDoubleExposureReset;
	private ImageButton mLensFlare_Selector;
	private ImageButton mMoveLensFlareCenter;
	private ImageButton mLensFlareColorButton;
	private ImageButton mRainbowSelector;
	private ImageButton mDispersionDirectionButton;
	private ImageButton mDispersionRecoverButton;
	private ImageButton mDispersionEnableButton;
	private ImageButton mDispersionReset;
	private ImageButton mMotionBlurRadialButton;
	private ImageButton mMotionBlurLinearButton;
	private ImageButton mMotionBlurFilterButton;
	private ImageButton mMotionBlurModeButton;
	private ImageButton mComicBrightBtn;
	private ImageButton mComicContrastBtn;
	private ImageButton mComicEdgeBtn;
	private ImageButton mSparkleReset;
	private ImageButton mSparklePixel;
	private ImageButton mSparkleStroke;
	private ImageButton mBokehResetButton;
	private ImageButton mBokehMaskButton;
	private ImageButton mBokehScaleButton;
	private ImageButton mBokehHightlightButton;
	private ImageButton mMonoOverlayButton;
	private ImageButton mMonoGaussianButton;
	private ImageButton mDehazeFactorButton;
	private ImageButton mOldPhotoStyleButton;

	private ImageButton mWhirlpoolSizeLess;
	private ImageButton mWhirlpoolSizePlus;
	private ImageButton mRotateLeft;
	private ImageButton mRotateFree;
	private ImageButton mRotateRight;
	private ImageButton mDrawEdge;
	private ImageButton mSetMiniatureBlur;
	private ImageButton mChangeMiniatureMode;
	private ImageButton mPrimarySeekbarPlus;
	private ImageButton mPrimarySeekbarLess;

	private ImageButton mZoom;
	private ImageButton mShowDrosteControl;
	private ImageButton mDrosteShapeSwitch;
	private ImageButton mDrosteAnimationControl;
	private ImageView[] mDrosteFrameImageViews;
	private ImageView mImageMask;

	private ImageButton mMaskSwitch;
	private ImageButton mMaskCommon;
	private ImageButton mMaskErase;
	private ImageButton mMaskSpread;
	private ImageButton mMaskStroke;
	private ImageButton mMaskReset;

	private ImageButton mColorSwitch;
	private ImageButton mColorColor;
	private ImageButton mColorGray;
	private ImageButton mColorStroke;
	private ImageButton mColorReset;
	private ImageView mColorDropper;
	private GridView mColorGridView;
	private GridView mColorSquareGridView;
	private GridView mGridView;

	private ImageView mEffectSwitch;
	private GridView mEffectGridView;

	private ImageButton mOutofBound_Stroke;
	private ImageButton mOutofBound_Switch;
	private ImageButton mOutOfBound_Adjust;
	private ImageButton mOutOfBound_Preview;
	private ImageButton mOutofBound_Reset;
	private ImageView mOutofBound_Frame;
	private ImageView mOutofBound_BackColor;

	private ImageButton mPhotoInPhotoRotateX;
	private ImageButton mPhotoInPhotoRotateY;
	private ImageButton mPhotoInPhotoRotateZ;
	private ImageButton mPhotoInPhotoFrameSize;
	private ImageView mPhotoInPhotoFrameColor;

	private ImageButton mWatershedSwitch;
	private ImageButton mWatershedDraw;
	private ImageButton mWatershedEraser;
	private ImageButton mWatershedReset;
	private ImageContainer mImageContainer;

	private Handler mWatershedCallBack;
	private Handler mSeekbarCallback;

	private View.OnClickListener mWhirlpoolFrameChangedListener;
	private View.OnClickListener mWhirlpoolClickListener;
	private View.OnClickListener mEraseSpreadClickListener;
	private View.OnClickListener mOutOfBoundClickListener;
	private View.OnClickListener mWatershedClickListener;
	private View.OnClickListener mPhotoInPhotoClickListener;
	private AdapterView.OnItemClickListener mEffectGridViewOnItemClickListener;
	private AdapterView.OnItemClickListener mColorGridViewOnItemClickListener;
	private AdapterView.OnItemClickListener mGridViewOnItemClickListener;
	private AdapterView.OnItemClickListener mColorSquareOnItemClickListener;
	private View.OnClickListener mDoubleExposureListener;
	private View.OnClickListener mDispersionListener;
	private View.OnClickListener mRainbowListener;
	private View.OnClickListener mMotionBlurListener;
	private View.OnClickListener mComicListener;

	/**
	 * Sets the global image sizes and lays out the optional droste views. Call it after the views
	 * are bound, since it dereferences them directly.
	 */
	private void init() {
		// fine tune the config
		FxConstants.IMAGE_PREVIEW_SIZE = 1280.0F;
		
		mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		mScreenHeight = getResources().getDisplayMetrics().heightPixels;
		
		int maxEdge = Math.max(mScreenWidth, mScreenHeight);
		// Displays whose longer side is at most 1280 px get smaller buffers. For example, 720x1280
		// gives maxEdge 1280, so save is 1280, preview 720 and mask 360. A 1080x1920 display keeps
		// preview at 1280 and leaves the save and mask sizes unchanged here.
		if (maxEdge <= 1280) {
			FxConstants.IMAGE_SAVE_SIZE = 1280;
			FxConstants.IMAGE_PREVIEW_SIZE = 720.0F;
			// The mask size is derived from the preview size, so it must be assigned after the
			// preview line.
			FxConstants.IMAGE_MASK_SIZE = FxConstants.IMAGE_PREVIEW_SIZE / 2.0F;
		}
		
		Log.d("FxEditorActivity", "device size [" + mScreenWidth + ", " + mScreenHeight + "], "
				+ "saver: " + FxConstants.IMAGE_SAVE_SIZE + ", "
				+ "preview: " + FxConstants.IMAGE_PREVIEW_SIZE + ", "
				+ "mask: " + FxConstants.IMAGE_MASK_SIZE);
		
		// The UI_SETTINGS flag picks between the animation control and the zoom seekbar. Only one
		// of them is shown.
		if (!FxConstants.UI_SETTINGS[4]) {
			mDrosteAnimationControl.setVisibility(View.GONE);
		} else {
			View drosteZoomSeekbar = findViewById(R.id.drostezoomseekbar);
			drosteZoomSeekbar.setVisibility(View.GONE);
			// The null check means the dim overlay is created and added to the layout only once,
			// even if init runs again.
			if (mImageMask == null) {
				mImageMask = new ImageView(this);
				mImageMask.setBackgroundColor(Color.argb(50, 0, 0, 0));
				mImageMask.setAlpha(125.0f);
				mImageMask.setVisibility(View.GONE);
				mMainLayout.addView(mImageMask);
			}
		}
		
		if (FxConstants.UI_SETTINGS[5] == false) {
			mShowDrosteControl.setVisibility(View.GONE);
		}
		
		initEffectGridView();

		// The controller is stored in the field only after its seekbar and image view are set.
		// Until then, canHandleEvent does not see it.
		UpDownController animationController = new UpDownController(this, mMainLayout);
		animationController.setFxSeekbar(mPrimarySeekbar);
		animationController.setFxImageView(mDisplayView);
		mCommonAnimationController = animationController;
		
        // Gives the watershed view an equal margin on all four sides. The dimension is truncated
        // to whole pixels.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mWatershed.getLayoutParams();
        int margin = (int) getResources().getDimension(R.dimen.preview_margin);
		layoutParams.leftMargin = margin;
		layoutParams.topMargin = margin;
		layoutParams.rightMargin = margin;
		layoutParams.bottomMargin = margin;
		mWatershed.setLayoutParams(layoutParams);

		initButtonStateSwitch();
	}

	/**
	 * A UI_SETTINGS flag chooses one layout. Either a single switch button, or separate buttons
	 * for color/gray and spread/erase. The two sets are never visible together.
	 */
	private void initButtonStateSwitch() {
		if (FxConstants.UI_SETTINGS[7]) {
			mColorSwitch.setVisibility(View.VISIBLE);
			mColorColor.setVisibility(View.GONE);
			mColorGray.setVisibility(View.GONE);

			mMaskSwitch.setVisibility(View.VISIBLE);
			mMaskSpread.setVisibility(View.GONE);
			mMaskErase.setVisibility(View.GONE);
		} else {
			mColorSwitch.setVisibility(View.GONE);
			mColorColor.setVisibility(View.VISIBLE);
			mColorGray.setVisibility(View.VISIBLE);

			mMaskSwitch.setVisibility(View.GONE);
			mMaskSpread.setVisibility(View.VISIBLE);
			mMaskErase.setVisibility(View.VISIBLE);
		}
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("FxEditorActivity", "onDestroy");
		clearAllData();
		TouchUnstableDetector.destroy();
		GATracker.Destory();
		// cancel any pending background tasks
        synchronized (mObject) {
			for (int i = 0; i < mTaskPool.size(); i++) {
				if (mTaskPool.get(i) != null && !mTaskPool.get(i).isCancelled()) {
					mTaskPool.get(i).cancel(true);
				}
			}
		}
		// Each bitmap is recycled and then nulled, so any later null check skips it instead of
		// touching a recycled bitmap.
		if (mResizedOriginBitmap != null) {
			mResizedOriginBitmap.recycle();
			mResizedOriginBitmap = null;
		}
		if (mTopEraseBitmap != null) {
			mTopEraseBitmap.recycle();
			mTopEraseBitmap = null;
		}
		if (mDisplayView != null) {
			mDisplayView.onDestroy();
		}
		if (mDrostePlayer != null) {
			mDrostePlayer.clear();
		}
		if (mDrosteAnimationBitmap != null) {
			mDrosteAnimationBitmap.recycle();
			mDrosteAnimationBitmap = null;
		}
		if (mFxDrosteControlView != null) {
			mFxDrosteControlView.destroyView();
		}
		if (mGridViewAdapter != null) {
			mGridViewAdapter.onDestroy();
		}
		System.gc();
    }
	
	/**
	 * Returns false when any single blocking condition holds, such as an animation, a pending
	 * message 118 or 119, a visible progress bar, processing, a running tutorial, the original
	 * image on show, or another view being touched.
	 */
	private boolean canHandleEvent() {
		boolean reject = false;
		if (mCommonAnimationController != null) {
			reject |= mCommonAnimationController.isAnimating();
		}
		boolean isTaskExist = mImageCallback.hasMessages(118)
				|| mImageCallback.hasMessages(119);
		reject |= isTaskExist;

		reject |= mProgressbar != null && mProgressbar.isShown();
		reject |= mDisplayView.isProcessing();
		reject |= mTutorialRunning;
		reject |= mDisplayView.isShowingOriginImage();
		reject |= StateManager.getInstance().isOtherViewTouching();

		if (reject) {
			// Repeats each check in the same order as above, so the log shows which condition
			// blocked the event.
			Log.w("FxEditorActivity", "canHandleEvent: "
					+ (mCommonAnimationController != null && mCommonAnimationController.isAnimating()) + ", "
					+ (mProgressbar != null && mProgressbar.isShown()) + ", " + mDisplayView.isProcessing() + ", " + isTaskExist + ", "
					+ mTutorialRunning + ", " + mDisplayView.isShowingOriginImage() + ", " + StateManager.getInstance().dumpStatus());

			return false;
		}
		
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// This must come before canHandleEvent, which rejects every event while the tutorial runs.
		// Without this check, back could never cancel the tutorial.
		if (mTutorialRunning && keyCode == KeyEvent.KEYCODE_BACK) {
			cancalTutorial();
			return true;
		}

		// Blocked key-ups are still reported as handled, so the system does not act on them
		// either.
		if (!canHandleEvent()) {
			return true;
		}

		switch (keyCode) {
		// Each back press closes only the topmost open layer, in this order: saver, crop,
		// rotation, seekbar, original image, effect selector, color selector, effect grid, color
		// square. The activity exits only when none of these is open.
		case KeyEvent.KEYCODE_BACK:
			if (mSaver != null && mSaver.getStatus() == AsyncTask.Status.RUNNING) {
				// processing now
				Log.d("FxEditorActivity", "Cancel current saver");
				mSaver.cancel(true);
				// A cancelled droste save also needs its step undone. Other effects only cancel
				// the task.
				if (mSelectedEffectID == FxEffectConst.EFFECT_DROSTE) {
					processCancelStep();
				}
				break;
			}
			if (mDisplayView.isCroping()) {
				closeCrop();
				break;
			}
			if (mDisplayView.isRotating()) {
				closeRotation();
				break;
			}
			if (mSeekbarLayout.isShown()) {
				hideFxSeekbar(false);
				break;
			}
			if (mDisplayView.isShowingOriginImage()) {
				hideOriginImage();
				break;
			}

			if (mEffectSelector.isShown()) {
				enableEffectSwitch();
				break;
			}
			
			if (mColorSelector != null && mColorSelector.isShown()) {
				close2ndLayerMenu(10);
				break;
			}
			
			// Each effect with a second-layer grid closes its own menu ID. An effect not listed
			// here closes nothing, but the press is still consumed.
			if (mHorizontalGridViewLayout != null && mHorizontalGridViewLayout.isShown()) {
				int effectID = mGridViewAdapter.getAdapterEffect();
				if (effectID == FxEffectConst.EFFECT_STEAM) {
					close2ndLayerMenu(3);
				} else if (effectID == FxEffectConst.EFFECT_LENS_FLARE) {
					close2ndLayerMenu(8);
				} else if (effectID == FxEffectConst.EFFECT_RAINBOW) {
					close2ndLayerMenu(9);
				} else if (effectID == FxEffectConst.EFFECT_OUTOFBOUND) {
					close2ndLayerMenu(12);
				} else if (effectID == FxEffectConst.EFFECT_MOTIONBLUR) {
					close2ndLayerMenu(13);
				} else if (effectID == FxEffectConst.EFFECT_BOKEH) {
					close2ndLayerMenu(16);
				} else if (effectID == FxEffectConst.EFFECT_DOUBLE_EXPOSURE) {
					 // The sign of the double exposure menu type picks the menu: zero or positive
					 // closes 11, negative closes 17.
					 if (mDoubleExposureMenuType >= 0) {
						close2ndLayerMenu(11);
					 } else {
						close2ndLayerMenu(17);
					 }
				} else if (effectID == FxEffectConst.EFFECT_FIREWORK) {
					close2ndLayerMenu(20);
				} else if (effectID == FxEffectConst.EFFECT_LIGHTPAINTING) {
					close2ndLayerMenu(18);
				} else if (effectID == FxEffectConst.EFFECT_OLDPHOTO) {
					close2ndLayerMenu(21);
				}
				
				break;
			}
			
			if (mColorSquareLayout.isShown()) {
				hideColorSquare(false);
				break;
			}

			// Exit current Activity
			if (mFromCustomEdit || mFromEditIntent || mFromSendIntent) {
				showLeaveCheckDialog();
			} else {
				finishWithOutResult();
			}
			break;
		}
		
		// Every key-up reaching this point is consumed, including keys other than back.
		return true;
	}

	/**
	 * Many buttons share one listener per effect, so each listener has to dispatch on the clicked
	 * view.
	 */
	private void setListener() {
		// All droste frame views share one listener.
		for (int i = 0; i < mDrosteFrameImageViews.length; i++) {
			mDrosteFrameImageViews[i].setOnClickListener(mWhirlpoolFrameChangedListener);
		}

		mEffectSwitch.setOnClickListener(this);
		mZoom.setOnClickListener(this);
		mDrosteShapeSwitch.setOnClickListener(this);
		mWhirlpoolSizePlus.setOnClickListener(mWhirlpoolClickListener);
		mWhirlpoolSizeLess.setOnClickListener(mWhirlpoolClickListener);
		
		mRotateLeft.setOnClickListener(this);
		mRotateFree.setOnClickListener(this);
		mRotateRight.setOnClickListener(this);

		mColorDropper.setOnClickListener(mEraseSpreadClickListener);
		mMaskCommon.setOnClickListener(mEraseSpreadClickListener);
		mMaskErase.setOnClickListener(mEraseSpreadClickListener);
		mMaskSpread.setOnClickListener(mEraseSpreadClickListener);

		mColorColor.setOnClickListener(mEraseSpreadClickListener);
		mColorGray.setOnClickListener(mEraseSpreadClickListener);
		mColorSwitch.setOnClickListener(mEraseSpreadClickListener);
		mColorStroke.setOnClickListener(mEraseSpreadClickListener);
		mColorReset.setOnClickListener(mEraseSpreadClickListener);

		mMaskSwitch.setOnClickListener(mEraseSpreadClickListener);
		mMaskStroke.setOnClickListener(mEraseSpreadClickListener);
		mMaskReset.setOnClickListener(mEraseSpreadClickListener);

		mDrawEdge.setOnClickListener(this);
		mMoveLensFlareCenter.setOnClickListener(this);
		mLensFlare_Selector.setOnClickListener(this);
		mLensFlareColorButton.setOnClickListener(this);
		mChangeMiniatureMode.setOnClickListener(this);
		mSetMiniatureBlur.setOnClickListener(this);

		// for outofbound Effect
		mOutofBound_Stroke.setOnClickListener(mOutOfBoundClickListener);
		mOutofBound_Switch.setOnClickListener(mOutOfBoundClickListener);
		mOutOfBound_Adjust.setOnClickListener(mOutOfBoundClickListener);
		mOutOfBound_Preview.setOnClickListener(mOutOfBoundClickListener);
		mOutofBound_Reset.setOnClickListener(mOutOfBoundClickListener);
		mOutofBound_Frame.setOnClickListener(mOutOfBoundClickListener);
		mOutofBound_BackColor.setOnClickListener(mOutOfBoundClickListener);
		// end for outofbound Effect

		mWatershedSwitch.setOnClickListener(mWatershedClickListener);
		mWatershedDraw.setOnClickListener(mWatershedClickListener);
		mWatershedEraser.setOnClickListener(mWatershedClickListener);
		mWatershedReset.setOnClickListener(mWatershedClickListener);
		// Touch results from the image container are delivered through the watershed handler.
		mImageContainer.setCallBack(mWatershedCallBack);

		mPhotoInPhotoRotateX.setOnClickListener(mPhotoInPhotoClickListener);
		mPhotoInPhotoRotateY.setOnClickListener(mPhotoInPhotoClickListener);
		mPhotoInPhotoRotateZ.setOnClickListener(mPhotoInPhotoClickListener);
		mPhotoInPhotoFrameSize.setOnClickListener(mPhotoInPhotoClickListener);
		mPhotoInPhotoFrameColor.setOnClickListener(mPhotoInPhotoClickListener);

        mColorGridView.setOnItemClickListener(mColorGridViewOnItemClickListener);
		mGridView.setOnItemClickListener(mGridViewOnItemClickListener);
		mEffectGridView.setOnItemClickListener(mEffectGridViewOnItemClickListener);
		mColorSquareGridView.setOnItemClickListener(mColorSquareOnItemClickListener);

		// double exposure
		mDoubleExposureChoose.setOnClickListener(mDoubleExposureListener);
		mDoubleExposurePreview.setOnClickListener(mDoubleExposureListener);
		mDoubleExposureAlpha.setOnClickListener(mDoubleExposureListener);
		mDoubleExposureReset.setOnClickListener(mDoubleExposureListener);

		// Rainbow
		mRainbowSelector.setOnClickListener(mRainbowListener);

		// Dispersion
		mDispersionDirectionButton.setOnClickListener(mDispersionListener);
		mDispersionRecoverButton.setOnClickListener(mDispersionListener);
		mDispersionReset.setOnClickListener(mDispersionListener);
		mDispersionEnableButton.setOnClickListener(mDispersionListener);

		// MotionBlur
		mMotionBlurRadialButton.setOnClickListener(mMotionBlurListener);
		mMotionBlurLinearButton.setOnClickListener(mMotionBlurListener);
		mMotionBlurFilterButton.setOnClickListener(mMotionBlurListener);
		mMotionBlurModeButton.setOnClickListener(mMotionBlurListener);

		// Comic
		mComicBrightBtn.setOnClickListener(mComicListener);
		mComicContrastBtn.setOnClickListener(mComicListener);
		mComicEdgeBtn.setOnClickListener(mComicListener);

		// Sparkle
		mSparkleReset.setOnClickListener(mSparkleListener);
		mSparklePixel.setOnClickListener(mSparkleListener);
		mSparkleStroke.setOnClickListener(mSparkleListener);

		// Bokeh
		mBokehResetButton.setOnClickListener(mBokehListener);
		mBokehMaskButton.setOnClickListener(mBokehListener);
		mBokehScaleButton.setOnClickListener(mBokehListener);
		mBokehHightlightButton.setOnClickListener(mBokehListener);

		mMonoOverlayButton.setOnClickListener(mMonoListener);
		mMonoGaussianButton.setOnClickListener(mMonoListener);

		// Light Paint
		mLightPaintingMode.setOnClickListener(mLightPaintingListener);
		mLightPaintingColor.setOnClickListener(mLightPaintingListener);
		mLightPaintingEraser.setOnClickListener(mLightPaintingListener);
		mLightPaintingBrightness.setOnClickListener(mLightPaintingListener);

		// Firework
		mFireworkSelector.setOnClickListener(mFireworkListener);
		mFireworkErase.setOnClickListener(mFireworkListener);

		// Haze
		mDehazeFactorButton.setOnClickListener(mDehazeListener);

		// Old photo style
		mOldPhotoStyleButton.setOnClickListener(mOldPhotoListener);

		// These two controls are null-checked here, unlike the other buttons.
		if (mShowDrosteControl != null) {
			mShowDrosteControl.setOnClickListener(this);
		}
		if (mDrosteAnimationControl != null) {
			mDrosteAnimationControl.setOnClickListener(this);
		}

		mPrimarySeekbar.setCallback(mSeekbarCallback);
		// Plus and less carry the same tag value 0 under the seekbar key, so the tag alone does
		// not tell them apart.
		mPrimarySeekbarPlus.setTag(R.id.seekbar, Integer.valueOf(0));
		mPrimarySeekbarLess.setTag(R.id.seekbar, Integer.valueOf(0));
		mPrimarySeekbarPlus.setOnClickListener(mSeekbarButtonListener);
		mPrimarySeekbarLess.setOnClickListener(mSeekbarButtonListener);
	}
}
