package com.teltario.camerafx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.teltario.camerafx.adapter.ColorSquareAdapter;
import com.teltario.camerafx.adapter.CommonAdapter;
import com.teltario.camerafx.adapter.EffectAdapter;
import com.teltario.camerafx.adapter.ImageAdapter;
import com.teltario.camerafx.callback.SaveCallback;
import com.teltario.camerafx.colorpicker.ColorMaskChooserDialog;
import com.teltario.camerafx.engine.AsusFxEngine;
import com.teltario.camerafx.object.FxSelectedPoint;
import com.teltario.camerafx.task.FxAsyncImageSaver;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.utils.TouchUnstableDetector;
import com.teltario.camerafx.view.FxDrosteControlView;
import com.teltario.camerafx.view.FxImageView;
import com.teltario.camerafx.view.FxRotationBar;
import com.teltario.camerafx.view.FxSeekBar;
import com.teltario.camerafx.view.FxStrokeButton;
import com.teltario.camerafx.view.watershed.imagecontainer.ImageContainer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Editor screen for the camera effects. Clicks, seekbar changes, watershed updates and engine
 * callbacks are all routed through the Handlers below. A Handler created without a Looper is bound
 * to the thread that constructs the activity.
 */
public class FxEditorActivityV15 extends Activity implements View.OnClickListener {

	private final String TAG = "FxEditorActivity";
	private SharedPreferences mSharedPreferences;
	private boolean mLowMemoryDevice = false;
	private final int REQUEST_PERMISSION = 1;
	private boolean mCanAccessExternalStorage = true;
	private boolean mTutorialRunning = false;
	private boolean mTutorialCancelling = false;

	private ColorSquareAdapter mColorSquareAdapter;
	private int mSelectedSteamId = FxConstants.DEFAULT_STEAM_IMAGE;
	private int mSelectedLensFlareId = FxConstants.DEFAULT_LENSFLARE_IMAGE;
	private int mSelectedRainbowId = FxConstants.DEFAULT_RAINBOW_IMAGE;
	private int mSingleFireworkStartIndex = -1;
	private int mColorHolder = Color.BLACK;
	private int mColorHolder2 = Color.WHITE;

	private FxDrosteControlView mFxDrosteControlView;
	private FxSeekBar mFxDrosteControlSeekbar;
	private boolean mFocusMonkey = false;

	private Object mObject = new Object();
	private ArrayList<AsyncTask> mTaskPool = new ArrayList<AsyncTask>();
	private ImageButton mDoubleExposureChoose;
	private ImageButton mDoubleExposurePreview;
	private FxSeekBar mPrimarySeekbar;
	private int mDoubleExposureMenuType;
	private int mDoubleExposureSampleIndex;
	private int mDoubleExposureSelectedBackground;
	private Map<Integer, FxSelectedPoint> mSelectedPoints = new HashMap<Integer, FxSelectedPoint>();
	private Stack<Object> mUndoOperations = new Stack<Object>();
	private Stack<Object> mRedoOperations = new Stack<Object>();
	private boolean mWatershedNeedRefresh;
	private int mWatershedSettings;

	private String mSaveLocation = null;
	private FxAsyncImageSaver mSaver;
	private boolean mFxSeekbarEverLaunched = false;
	private boolean mNeedResumeAnimation = false;
	private long mImageId = -1;
	private Uri mImageUri = null;
	private int mZoomValue = 50;
	private int mMiniatureBlurValue = 70;
	private int mDrosteFrameType = 0;

	private int mFocusEffect = -1;
	private int mSelectedEffectID = FxEffectConst.DEFAULT_EFFECT;
	private int mState = 0;
	private int mCropRatio = 0;
	private RectF mCropRect;
	private float mDrosteZoom = 0f;
	private Bitmap mResizedOriginBitmap = null;

	private final int MIN_SPEED = 200;
	private final int UPTATE_INTERVAL_TIME = 100;
	private boolean mShaking = false;
	private boolean mSwitchingEffect = false;
	private long mEventTime = 0;
	private long mShakeTime = 0;
	private int mTotalShake = 0;
	private float mLastX, mLastY, mLastZ;
	private long mLastUpdateTime;

	private boolean mActionBarReady = false;
	private boolean mFromGalleryEdit = false;
	private boolean mFromCustomEdit = false;
	private boolean mFromEditIntent = false;
	private boolean mFromSendIntent = false;
	private String mCallingPackageName = null;
	private boolean mShowEffectSelectorAtFirst = false;

	private LinearLayout mColorSquareLayout;
	private double mSpeed;
	private ImageView mOutofBound_BackColor;
	private LinearLayout mSeekbarLayout;
	private FxImageView mDisplayView;
	private TextView mHint;
	private View mEffectSelector;
	private FxRotationBar mRotationBar;

	// Dispatches image loading, editing and touch events by message code
	@SuppressLint("HandlerLeak")
	private Handler mImageCallback = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bitmap tmp = null;
			if (msg.what == 100) {
				tmp = (Bitmap) msg.obj;
				// tmp is recycled at the end of this method, so mResizedOriginBitmap must hold
				// what copyBitmap returns, not tmp itself.
				mResizedOriginBitmap = FxUtility.copyBitmap(tmp);
				switchImageEffect(mSelectedEffectID);

				checkProgressStatus();
			} else if (msg.what == 105) {
				openProgressBar(getResources().getString(R.string.asus_camerafx_processing), false);
			} else if (msg.what == 106) {
				if (mTutorialRunning) {
					Log.d(TAG, "Tutroial view is prepared");
					startSimulation();
				} else {
					updateEffectMenu(mSelectedEffectID);

					if (mSelectedEffectID == FxEffectConst.EFFECT_DROSTE) {
						hideDrosteAnimationView();
					}
					if (mRotationBar.isShowingIndicator()) {
						mRotationBar.showIndicator(true, 0.0f);
					}

					if (mEffectSelector.isShown() && !mShowEffectSelectorAtFirst) {
						hideEffectSelector();
						mShowEffectSelectorAtFirst = false;
					}
					// mState is compared as a plain value (1, 2) in some places and tested as a
					// bit set here. Bit 4 is checked whatever the other bits are.
					if ((mState & 4) != 0) {
						mDisplayView.setVisibility(View.VISIBLE);
						mDisplayView.bringToFront();
						mImageContainer.resetMatrix();
					}
				}
				closeProgressBar();
			} else if (msg.what == 103) {
				// msg.obj is a Float delta added to the current rotation.
				Float value = (Float) msg.obj;
				mDisplayView.setRotation(mDisplayView.getRotation() + value);

			} else if (msg.what == 102) {
				// The cast truncates the rotation; for example, 89.7 degrees is applied as 89.
				applyRotation((int) mDisplayView.getRotation());
			} else if (msg.what == 104) {
				mHint.setVisibility(View.VISIBLE);
				addColor(msg.arg1, msg.arg2);
				// With UI_SETTINGS[0] off, the colors are applied as soon as at least one point
				// exists. With it on, the hint stays visible.
				if (!FxConstants.UI_SETTINGS[0])
					if (mSelectedPoints.size() > 0) {
						mHint.setVisibility(View.INVISIBLE);
						applyColorPoints();
					}
			} else if (msg.what == 101) {
				mCropRect = mDisplayView.getCrop();
			} else if (msg.what == 110) {
				mTopEraseBitmap = FxUtility.copyBitmap(mDisplayView.getTopEraseBitmap());
			} else if (msg.what == 111) {
				if (ActivityManager.isUserAMonkey()) {
					if (mFocusMonkey) {

					}
				}
			} else if (msg.what == 501) {
				checkProgressStatus();

				String errorMessage;
				// msg.obj must be a Throwable. A null or empty message falls through to the
				// generic processing error.
				Throwable error = (Throwable) msg.obj;
				String message = error.getMessage();
				Log.e(TAG, "got error: " + error.toString() + ", message: " + message);
				// The error text is classified by marker: "input:" means a broken image and
				// "format:" an unsupported format.
				if (!TextUtils.isEmpty(message) && message.contains("input:")) {
					errorMessage = getResources().getString(R.string.asus_camerafx_brokenimage);
				} else if (!TextUtils.isEmpty(message) && message.contains("format:")) {
					errorMessage = getResources().getString(R.string.asus_camerafx_unsupportformat);
				} else {
					errorMessage = getResources().getString(R.string.asus_camerafx_processerror);
				}
				showAlertDialog(errorMessage);
			} else if (msg.what == 115) {
				refreshFloatingPrivew();
			} else if (msg.what == 118) {
				if (!mSeekbarLayout.isShown()) {
					FxSelectedPoint point = null;
					// This takes the first point stored under a key from 0 to size-1. If none is
					// found, the seekbar opens with color 0 and threshold 1000.
					for (int i = 0; i < mSelectedPoints.size(); i++) {
						point = mSelectedPoints.get(i);
						if (point != null) {
							break;
						}
					}
					int color = 0;
					int threadhold = 1000;
					if (point != null) {
						color = point.color;
						threadhold = point.threadhold;
					} else {
						Log.w(TAG, "handler mSelectedPoints has no point");
					}
					showFxSeekbar(color, 2, threadhold);
				}
			} else if (msg.what == 119) {
				if (!mSeekbarLayout.isShown()) {
					showFxSeekbar(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize());
				}
			} else if (msg.what == 121) {
				if (mDisplayView != null)
					moveLensFlareCenter(mDisplayView.getIsMovingLensFlareCenter());
			} else if (msg.what == 123) {
				refreshPreview();
			} else if (msg.what == 124) {
				simulateTutorial();
			} else if (msg.what == 125) {
				stopTutorial();
			} else if (msg.what == 126) {
				// Touch size range is kept per screen resolution
				int pix = getResources().getDisplayMetrics().widthPixels * getResources().getDisplayMetrics().heightPixels;
				// The defaults (max 0.0, min 1.0) mean the first sample between 0 and 1 updates
				// both bounds.
				float size_max = mSharedPreferences.getFloat("touchsize_max_"+pix, 0.0f);
				float size_min = mSharedPreferences.getFloat("touchsize_min_"+pix, 1.0f);
				float newSize = (Float)msg.obj;
				
				if(size_max<newSize){
					mSharedPreferences.edit().putFloat("touchsize_max_"+pix, newSize).apply();
					Log.w(TAG, "Update sharePreference: "+"touchsize_max_"+pix+" -> "+newSize);
				}
				if(size_min>newSize){
					mSharedPreferences.edit().putFloat("touchsize_min_"+pix, newSize).apply();
					Log.w(TAG, "Update sharePreference: "+"touchsize_min_"+pix+" -> "+newSize);
				}
				// The stored values were read before apply(), so newSize is folded in here. That
				// way the view gets the widened range at once.
				mDisplayView.setPreferenceTouchSize(Math.max(size_max, newSize), Math.min(size_min, newSize));
			} else if (msg.what == 127) {
				boolean isDoubeFirework = false;
				// A missing or non-Boolean obj means a single firework.
				if (msg.obj instanceof Boolean) 
					isDoubeFirework = (Boolean)msg.obj;
				onFireworkSelected(msg.arg1, msg.arg2, isDoubeFirework);
			}else if (msg.what == 128) {
				onFireworkUnSelected();
			} else {
				Log.w(TAG, "ImageCallback unknown message: " + msg.what);
			}
			// Only message 100 sets tmp, so only the bitmap delivered with that message is
			// recycled here. Its sender must not use that bitmap after posting it.
			if (tmp != null) {
				tmp.recycle();
			}
		}
	};

	// Applies seekbar progress; arg1 holds the seekbar type, arg2 the progress
	private Handler mSeekbarCallback = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 112) {
				int seekbarType = msg.arg1;
				int progress = msg.arg2;

				if (seekbarType == 1) {
					mZoomValue = progress;
					applyZoomSize(mZoomValue);
				} else if (seekbarType == 2) {
					// Types 2 and 8 need the FxSeekBar itself in msg.obj. Type 2 finds its point
					// by the seekbar's progress color.
					FxSeekBar seekbar = (FxSeekBar) msg.obj;
					int color = seekbar.getProgressColor();
					int value = progress;
					FxSelectedPoint point = findSelectedPointByColor(color);
					if (point != null) {
						point.setThreadHold(value);
						applyColorPoints();
					}
				} else if (seekbarType == 4) {
					mDisplayView.setStrokeSize(progress);
				} else if (seekbarType == 9) {
					mDisplayView.setPixelSize(progress);
				} else if (seekbarType == 7) {
					mMiniatureBlurValue = progress;
					applyMiniatureBlur(mMiniatureBlurValue);
				} else if (seekbarType == 8) {
					FxSeekBar seekbar = (FxSeekBar) msg.obj;
					seekbar.setProgress(mDisplayView.getPhotoInPhotoRotateDegree());
				} else if (seekbarType == 10) {
					mDisplayView.getFinalFxImageEffect().mBlendingParams.alpha = progress;
					mDisplayView.applyDoubleExposure();
				} else if (seekbarType == 11) {
					mDisplayView.setComicBrightness(progress);
					mDisplayView.applyComic();
				} else if (seekbarType == 17) {
					mDisplayView.setComicContrast(progress);
					mDisplayView.applyComic();
				} else if (seekbarType == 12) {
					mDisplayView.setPhotoInPhotoFrameSize(progress);
				} else if (seekbarType == 13) {
					mDisplayView.setBokehScaleProgress(progress);
					mDisplayView.applyBokeh();
				} else if (seekbarType == 14) {
					mDisplayView.setBokehHighlightProgress(progress);
					mDisplayView.applyBokeh();
				} else if (seekbarType == 15) {
					mDisplayView.setMonoKernekSize(progress);
					mDisplayView.applyMono();
				} else if (seekbarType == 16) {
					mDisplayView.setMonoOverlay(progress);
					mDisplayView.applyMono();
				} else if (seekbarType == 18) {
					mDisplayView.setLightPaintingScaleProgress(-1, progress);
				} else if (seekbarType == 19) {
					mDisplayView.setLightPaintingScaleProgress(mLightPaintingModeSaver, progress);
					// Progress is scaled down by 100 for the stroke size, so 50 gives 0.5.
					mLightPaintingColor.setStrokeSize((float) progress / 100);
				} else if (seekbarType == 20) {
					changeFireworkAlpha(progress);
				} else if (seekbarType == 21) {
					mDisplayView.setLightPaintingBrightness(progress);
				} else if (seekbarType == 22) {
					// Progress maps to the dehaze factor divided by 100, so 35 gives 0.35. The
					// dehaze button converts back by multiplying by 100.
					mDisplayView.setDehazeFactor((float) progress / 100);
					mDisplayView.applyDehaze();
				}
			} else if (msg.what == 120) {
				mDisplayView.setPhotoInPhotoRotateDegree(msg.arg2);
			} else if (msg.what == 133) {
				// These two messages only affect seekbar type 12 (frame size). Message 134
				// switches the view to software layers, and 133 restores its default layer type.
				if (msg.arg1 == 12) {
					mDisplayView.setLayerType(mDisplayView.getDefaultLayerType(), null);
				}
			} else if (msg.what == 134) {
				if (msg.arg1 == 12) {
					mDisplayView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
			}
		}
	};

	private Handler mWatershedCallBack = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 131) {
				mDisplayView.setVisibility(View.INVISIBLE);
				mImageContainer.bringToFront();
			} else if (msg.what == 129) {
				openProgressBar(getResources().getString(R.string.asus_camerafx_processing), false);
			} else if (msg.what == 130) {
				boolean needRefresh = (Boolean) msg.obj;
				// While the watershed is locked, refresh requests are not run. They are ORed into
				// mWatershedNeedRefresh and applied once the lock button releases the lock or
				// watershed use is turned off.
				if (!mIsWatershedLocked) {
					if (needRefresh) {
						refreshWatershed();
					} else {
						mDisplayView.setVisibility(View.VISIBLE);
						mDisplayView.bringToFront();
						mImageContainer.resetMatrix();
					}
				} else {
					closeProgressBar();
					mWatershedNeedRefresh |= needRefresh;
				}
			}
		}
	};

	private TouchUnstableDetector.CallBack touchSizeDetectorCallBack = new TouchUnstableDetector.CallBack() {
		@Override
		public void updateStability(boolean isStable){
			int pix = getResources().getDisplayMetrics().widthPixels * getResources().getDisplayMetrics().heightPixels;
			mDisplayView.setTouchSizeStable(isStable);
			// Stability is saved per resolution under the same pixel-count suffix as the touch
			// size range.
			mSharedPreferences.edit().putBoolean("touchsize_stable_"+pix, isStable).apply();
		}
	};

	private ImageAdapter mColorAdapter;
	private int[] mAdapterImages;
	private int[] mColors;
	private View.OnClickListener mActionbarMenuListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The help button stays usable during the tutorial even when canHandleEvent() refuses
			// other events, so that the tutorial can be cancelled.
			if (canHandleEvent()
					|| (mTutorialRunning && v.getId() == R.id.help)) {
				int viewId = v.getId();
				if (viewId == R.id.done) {
					// Droste is applied and the state moved to 2 before saving, so that
					// saveEffectImage sees the applied result.
					if (mSelectedEffectID == FxEffectConst.EFFECT_DROSTE && mState == 1) {
						closeDrosteController(true, true);
						mState = 2;
						mDisplayView.setEditMode(1);
						applyDroste(true);
					}
					saveEffectImage();
				} else if (viewId == R.id.cancel) {
					processCancelStep();
				} else if (viewId == R.id.apply) {
					if (mSelectedEffectID == FxEffectConst.EFFECT_DROSTE) {
						if (mState == 1) {
							closeDrosteController(true, false);
							mState = 2;
							mDisplayView.setEditMode(1);
							applyDroste(false);
						}
					} else if (mSelectedEffectID == FxEffectConst.EFFECT_DOUBLE_EXPOSURE) {
						mState = 2;
						mDisplayView.applyDoubleExposure();
						updateEffectMenu(mSelectedEffectID);
					} else if (mSelectedEffectID == FxEffectConst.EFFECT_DISPERSION) {
						// For dispersion, apply first leaves the bit-4 state by setting mState to
						// 1. The next apply, from state 1, enables direction and background and
						// moves to state 2.
						if ((mState & 4) != 0) {
							mState = 1;
							updateEffectMenu(mSelectedEffectID);
						} else if (mState == 1) {
							mDisplayView.switchDispersionMode(1);
							mDispersionDirectionButton.setSelected(true);
							mDispersionEnableButton.setSelected(true);
							mState = 2;
							updateEffectMenu(mSelectedEffectID);
							mDisplayView.applyDispersion();
						}
					} else if (mSelectedEffectID == FxEffectConst.EFFECT_MOTIONBLUR) {
						mState = 2;
						updateEffectMenu(mSelectedEffectID);
						mDisplayView.applyMotionBlur();
					} else if (mSelectedEffectID == FxEffectConst.EFFECT_BOKEH) {
						mState = 2;
						updateEffectMenu(mSelectedEffectID);
						mDisplayView.applyBokeh();
					} else if ((mState & 4) != 0
							&& mImageContainer.isShown()) {
						applyWatershedMask();
					}
				} else if (viewId == R.id.menucrop) {
					// The display matrix is reset before crop toggles. Out of bound always resets
					// it; other effects reset it unless the view is in none-touch mode.
					if (mSelectedEffectID == FxEffectConst.EFFECT_OUTOFBOUND) {
						mDisplayView.resetDisplayMatrix();
					} else if (!mDisplayView.isNoneTouchMode()) {
						mDisplayView.resetDisplayMatrix();
					}
					if (!mDisplayView.isCroping()) {
						openCrop();
					} else {
						closeCrop();
					}

					if ((mState & 4) != 0) {
						updateEffectMenu(mSelectedEffectID);
					}

				} else if (viewId == R.id.help) {
					if (mTutorialRunning) {
						cancalTutorial();
					} else {
						startTutorial();
					}
				}
			}
		}

	};
	private GridView mEffectGridView;
	private EffectAdapter mEffectAdapter;
	private ImageButton mColorStroke;
	private ImageButton mMaskStroke;
	private ImageButton mSparkleStroke;
	private ImageButton mSparklePixel;
	private ImageButton mDispersionEnableButton;
	private ImageButton mDispersionDirectionButton;
	private ImageButton mMaskCommon;
	private int mMotionBlurFilterIndex;
	private Bitmap mTopEraseBitmap;
	private View.OnClickListener mWhirlpoolFrameChangedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (canHandleEvent()) {
				if (v.getId() == R.id.drosteframe_none) {
					mDrosteFrameType = 0;
				} else if (v.getId() == R.id.drosteframe_white) {
					mDrosteFrameType = 1;
				} else if (v.getId() == R.id.drosteframe_black) {
					mDrosteFrameType = 2;
				}
				updateWhrilpoolFrameSelection();
				switchDrosteFrame();
			}
		}
	};
	private View.OnClickListener mWhirlpoolClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (canHandleEvent()) {
				int viewId = v.getId();
				if (viewId == R.id.whirlpool_plus) {
					// Plus raises the progress only if the control view accepts the new size.
					int size = mFxDrosteControlSeekbar.getProgress() + 1;
					if (mFxDrosteControlView.sizeChanged(size)) {
						mFxDrosteControlSeekbar.setProgress(size);
					}
				} else if (viewId == R.id.whirlpool_less) {
					// Less sets the progress first, because the control view's sizeChanged() is
					// called afterwards.
					int size = mFxDrosteControlSeekbar.getProgress() - 1;
					mFxDrosteControlSeekbar.setProgress(size);
					mFxDrosteControlView.sizeChanged();
				}
			}
		}
	};
	private FxStrokeButton mLightPaintingColor;
	private ImageButton mLightPaintingEraser;
	private int mLightPaintingModeSaver;
	private ImageButton mFireworkSelector;
	private ImageButton mFireworkErase;
	private ImageButton mComicEdgeBtn;
	private ImageView mPhotoInPhotoFrameColor;
	private LinearLayout mHorizontalGridViewLayout;
	private CommonAdapter mGridViewAdapter;
	private ImageContainer mImageContainer;
	private boolean mIsUsingWatershed;
	private boolean mIsWatershedLocked;
	private View.OnClickListener mEraseSpreadClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (canHandleEvent()) {
				int viewId = v.getId();
				if (viewId == R.id.colordropper) {
					if (!mSeekbarLayout.isShown()
							|| mPrimarySeekbar.getSeekbarType() != 2) {
						FxSelectedPoint point = null;
						// This is the same lookup and the same defaults as message 118 in
						// mImageCallback.
						for (int i = 0; i < mSelectedPoints.size(); i++) {
							point = mSelectedPoints.get(i);
							if (point != null) {
								break;
							}
						}
						int color = 0;
						int threadhold = 1000;
						if (point != null) {
							color = point.color;
							threadhold = point.threadhold;
						} else {
							Log.w(TAG, "click mSelectedPoints has no point");
						}
						showFxSeekbar(color, 2, threadhold);
					} else {
						hideFxSeekbar(false);
					}
				} else if (viewId == R.id.mask_common) {
					if (mSelectedEffectID == FxEffectConst.EFFECT_STEAM) {
						enableSteamImageSelector();
					} else if (mSelectedEffectID == FxEffectConst.EFFECT_PIXELIZATION) {
						if (mSeekbarLayout.isShown() && mPrimarySeekbar.getSeekbarType() == 9) {
							hideFxSeekbar(false);
							mMaskCommon.setSelected(false);
						} else {
							showFxSeekbar(FxConstants.APPCOLOR, 9, mDisplayView.getPixelSize());
							mMaskCommon.setSelected(true);
						}
					}
				} else if (viewId == R.id.color_switch) {
					switchColorLabMode();
				} else if (viewId == R.id.mask_switch) {
					switchEraseSpreadMode();
				} else if (viewId == R.id.color_stroke
						|| viewId == R.id.mask_stroke) {
					switchFxSeeker(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize(),
							viewId == R.id.color_stroke ? mColorStroke : mMaskStroke);
				} else if (viewId == R.id.color_color) {
					// With UI_SETTINGS[7] off, tapping the mode that is already active toggles the
					// stroke seekbar instead of switching mode.
					if (!FxConstants.UI_SETTINGS[7]) {
						if (mDisplayView.getTouchMode() != 4) {
							switchColorLabMode();
						} else {
							switchFxSeeker(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize(), null);
						}
					} else {
						switchColorColorMode();
					}
				} else if (viewId == R.id.color_gray) {
					if (!FxConstants.UI_SETTINGS[7]) {
						if (mDisplayView.getTouchMode() != 5) {
							switchColorLabMode();
						} else {
							switchFxSeeker(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize(), null);
						}
					} else {
						switchColorGrayMode();
					}
				} else if (viewId == R.id.mask_erase) {
					if (mSelectedEffectID == FxEffectConst.EFFECT_PIXELIZATION) {
						hideSecondSeekbar();
					}
					if (!FxConstants.UI_SETTINGS[7]) {
						if (!mDisplayView.isEraseMode()) {
							switchEraseSpreadMode();
						} else {
							switchFxSeeker(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize(), null);
						}
					} else {
						switchEraseMode();
					}
				} else if (viewId == R.id.mask_spread) {
					if (mSelectedEffectID == FxEffectConst.EFFECT_PIXELIZATION) {
						showSecondSeekbar();
					}
					if (!FxConstants.UI_SETTINGS[7]) {
						if (!mDisplayView.isSpreadMode()) {
							switchEraseSpreadMode();
						} else {
							switchFxSeeker(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize(), null);
						}
					} else {
						switchSpreadMode();
					}
				} else if (viewId == R.id.color_reset
						|| viewId == R.id.mask_reset) {
					processCancelStep();
				}
			}
		}
	};

	private View.OnClickListener mOutOfBoundClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (canHandleEvent()) {
				if (v.getId() == R.id.outofbound_stroke) {
					if (mSeekbarLayout.isShown() && mPrimarySeekbar.getSeekbarType() == 4) {
						hideFxSeekbar(false);
					} else {
						showFxSeekbar(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize());
					}
				} else if (v.getId() == R.id.outofbound_switch) {
					switchOutOfBoundEditMode();
				} else if (v.getId() == R.id.outofbound_preview) {
					switchOutOfBoundPreviewMode();
				} else if (v.getId() == R.id.outofbound_adjust) {
					switchOutOfBoundAdjustMode();
				} else if (v.getId() == R.id.outofbound_backcolor) {
					enableColorSelector();
				} else if (v.getId() == R.id.outofbound_frame) {
					enableFrameSelector();
				} else if (v.getId() == R.id.outofbound_reset) {
					processCancelStep();
				}
				updateEffectMenu(FxEffectConst.EFFECT_OUTOFBOUND);
			}
		}
	};

	private View.OnClickListener mWatershedClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (canHandleEvent()) {
				// The switch button cycles off -> FG -> ERASER. From ERASER it goes back to FG
				// when bit 2 of mWatershedSettings is set, and turns watershed off otherwise.
				if (v.getId() == R.id.watershed_switchstate) {
					if (!mIsUsingWatershed) {
						mIsUsingWatershed = true;
						mImageContainer.setState(ImageContainer.STATE.FG);
					} else if (mImageContainer.getState() == ImageContainer.STATE.FG) {
						mImageContainer.setState(ImageContainer.STATE.ERASER);
					} else if (mImageContainer.getState() == ImageContainer.STATE.ERASER) {
						if ((mWatershedSettings & 2) != 0) {
							mImageContainer.setState(ImageContainer.STATE.FG);
						} else {
							mIsUsingWatershed = false;
						}
					}
				} else if (v.getId() == R.id.watershed_draw) {
					// Tapping draw or eraser again while that state is already active turns
					// watershed off, but only when bit 2 of mWatershedSettings is clear. With bit
					// 2 set, the tap keeps the state.
					if (mIsUsingWatershed
							&& mImageContainer.getState() == ImageContainer.STATE.FG
							&& (mWatershedSettings & 2) == 0) {
						mIsUsingWatershed = false;
					} else {
						mIsUsingWatershed = true;
						mImageContainer.setState(ImageContainer.STATE.FG);
					}
				} else if (v.getId() == R.id.watershed_eraser) {
					if (mIsUsingWatershed
							&& mImageContainer.getState() == ImageContainer.STATE.ERASER
							&& (mWatershedSettings & 2) == 0) {
						mIsUsingWatershed = false;
					} else {
						mIsUsingWatershed = true;
						mImageContainer.setState(ImageContainer.STATE.ERASER);
					}
				} else if (v.getId() == R.id.watershed_lock) {
					// A refresh deferred while locked is applied just before the lock is released.
					if (mIsWatershedLocked && mWatershedNeedRefresh) {
						refreshWatershed();
						mImageContainer.resetMatrix();
						mWatershedNeedRefresh = false;
					}
					mIsWatershedLocked = !mIsWatershedLocked;
				}
				if (mDisplayView.isCroping()) {
					closeCrop();
				}
				// A refresh still pending once watershed is no longer in use is run here, after
				// any button, so no request is lost.
				if (!mIsUsingWatershed && mWatershedNeedRefresh) {
					refreshWatershed();
					mImageContainer.resetMatrix();
					mWatershedNeedRefresh = false;
				}
				if (mIsUsingWatershed) {
					closePreviousMenu(0);
				}

				updateEffectMenu(mSelectedEffectID);
			}
		}
	};
	private View.OnClickListener mPhotoInPhotoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (canHandleEvent()) {
				if (v.getId() == R.id.photoinphoto_rotatex) {
					switchPhotoInPhotoRotation(3);
				} else if (v.getId() == R.id.photoinphoto_rotatey) {
					switchPhotoInPhotoRotation(4);
				} else if (v.getId() == R.id.photoinphoto_rotatez) {
					switchPhotoInPhotoRotation(5);
				} else if (v.getId() == R.id.photoinphoto_framecolor) {
					enableColorSelector();
				} else if (v.getId() == R.id.photoinphoto_framesize) {
					if (mSeekbarLayout.isShown()) {
						hideFxSeekbar(false);
					} else {
						showFxSeekbar(FxConstants.APPCOLOR, 12,
								mDisplayView.getPhotoInPhotoFrameSize());
					}
				}
			}
		}

	};
	private AdapterView.OnItemClickListener mEffectGridViewOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (canHandleEvent() && mEffectAdapter != null) {
				if (mEffectAdapter.getSelectionIndex() == position
						&& mEffectGridView.isShown()) {
					close2ndLayerMenu(1);
				} else {
					int effectId = (Integer) mEffectAdapter.getItem(position);
					onEffectClicked(effectId, position);
				}
			}
		}
	};

	private AdapterView.OnItemClickListener mColorGridViewOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (mColorAdapter != null
					&& mColorAdapter.getSelectionIndex() != position) {
				mColorAdapter.setSelectionIndex(position);

				if (mSelectedEffectID == FxEffectConst.EFFECT_OUTOFBOUND) {
					mDisplayView.setOutOfBoundBackColor(mColors[position]);
					updateColorIcon(mOutofBound_BackColor,mColors[position]);
				} else if (mSelectedEffectID == FxEffectConst.EFFECT_PHOTOINPHOTO) {
					mDisplayView.setPhotoInPhotoFrameColor(mColors[position]);
					updateColorIcon(mPhotoInPhotoFrameColor,mColors[position]);
				}
				mColorAdapter.notifyDataSetChanged();
			}
		}
	};

	private AdapterView.OnItemClickListener mGridViewOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (canHandleEvent()
					&& (mSelectedEffectID == FxEffectConst.EFFECT_FIREWORK 
						|| (mGridViewAdapter != null && mGridViewAdapter.getSelectionIndex() != position))) {

				int effect = mGridViewAdapter.getAdapterEffect();

				mGridViewAdapter.setSelectionIndex(position);



				Log.d(TAG,
						"onItemClick: "
								+ FxEffectConst.sEffectsIDToName.get(effect)
								+ ", " + position);
				// Steam, lens flare and rainbow are matched on the adapter's own effect. The
				// remaining branches are matched on mSelectedEffectID.
				if (effect == FxEffectConst.EFFECT_STEAM) {
					mSelectedSteamId = mAdapterImages[position];
					mDisplayView.changeSteamImage(mSelectedSteamId);
				} else if (effect == FxEffectConst.EFFECT_LENS_FLARE) {
					mSelectedLensFlareId = mAdapterImages[position];
					mDisplayView.applyLensFlare(mSelectedLensFlareId);
				} else if (effect == FxEffectConst.EFFECT_RAINBOW) {
					TypedArray rainbow = getResources().obtainTypedArray(
							R.array.rainbow_images);
					if (rainbow != null) {
						// When the array has no resource at this position, the rainbow id becomes
						// 0.
						mSelectedRainbowId = rainbow.getResourceId(position, 0);
					}
					updateRainbowSelection();
					mDisplayView.applyRainbow(mSelectedRainbowId);
					if (rainbow != null) {
						rainbow.recycle();
					}
				} else if (mSelectedEffectID == FxEffectConst.EFFECT_OUTOFBOUND) {
					mDisplayView.setOutOfBoundFrameResource(mAdapterImages[position]);
					updateFrameIcon();

				} else if (mSelectedEffectID == FxEffectConst.EFFECT_MOTIONBLUR) {
					mMotionBlurFilterIndex = position;
					mDisplayView.setMotionBlurFilterIndex(position);
					mDisplayView.applyMotionBlur();
				} else if (mSelectedEffectID == FxEffectConst.EFFECT_BOKEH) {
					mDisplayView.setBokehMaskIndex(position);
					mDisplayView.applyBokeh();
				} else if (mSelectedEffectID == FxEffectConst.EFFECT_DOUBLE_EXPOSURE) {
					// A negative mDoubleExposureMenuType means the grid shows preview samples.
					// Zero or more means it shows background choices.
					if (mDoubleExposureMenuType < 0) {
						mDoubleExposureSampleIndex = position;
						// The blending parameters are taken from getCopy() so that alpha edits
						// from seekbar type 10 do not alter the shared defaults table.
						mDisplayView.getFinalFxImageEffect().mBlendingParams = FxConstants.BLENDING_DEFAULT_PARAMS[mDoubleExposureSampleIndex]
								.getCopy();
						mDisplayView.applyDoubleExposure();
					} else {
						handleDoubleExposureBackgroundChoose(position);
					}
				} else if (mSelectedEffectID == FxEffectConst.EFFECT_LIGHTPAINTING) {
					mDisplayView.switchLightPaintingMode(FxConstants.LIGHTPAINTING_SET[position]);
					mLightPaintingModeSaver = FxConstants.LIGHTPAINTING_SET[position];

					mColorSquareAdapter.setColorArray(getLightPaintingColorArray());
					showColorSquare();
					updateEffectMenu(mSelectedEffectID);
				} else if (mSelectedEffectID == FxEffectConst.EFFECT_FIREWORK) {
					// Positions at or after mSingleFireworkStartIndex are single fireworks. While
					// that index is still -1, every position is treated as single.
					if (position >= mSingleFireworkStartIndex) {
						mDisplayView.addNewFirework(mAdapterImages[position], -1);
						mColorSquareAdapter.enableShowDoubleColor(false);
					} else {
						// Double fireworks take three entries each; bottom and top images follow the first
						TypedArray doublefirework = getResources().obtainTypedArray(
								R.array.firework_images_double);
						// Double fireworks use three entries each in firework_images_double. For
						// position p, the bottom image is at 3p+1 and the top at 3p+2; for
						// example, p = 2 reads entries 7 and 8. A missing entry falls back to the
						// thumbnail resource mAdapterImages[p].
						int bottomIndex = position*3+1;
						int topIndex = bottomIndex+1;
						
						int bottomFire = doublefirework.getResourceId(bottomIndex, mAdapterImages[position]);
						int topFire = doublefirework.getResourceId(topIndex, mAdapterImages[position]);
						
						mDisplayView.addNewFirework(topFire, bottomFire);
						mColorSquareAdapter.enableShowDoubleColor(true);
						doublefirework.recycle();
					}
				} else if (mSelectedEffectID == FxEffectConst.EFFECT_OLDPHOTO){
					mDisplayView.setOldPhotoStyle(FxConstants.OLDPHOTO_STYLES[position]);
					mDisplayView.applyOldPhoto();
				}

				mGridViewAdapter.notifyDataSetChanged();
			}

		}
	};

	private Bitmap mDrosteAnimationBitmap;

	private View.OnClickListener mDoubleExposureListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.e(TAG, "onClick() with main thread id: " + Thread.currentThread().getId());
			if (canHandleEvent()) {
				if (v.getId() == R.id.double_exposure_choose_button) {
					if (mHorizontalGridViewLayout.isShown()
							&& mDoubleExposureMenuType >= 0) {
						close2ndLayerMenu(11);
					} else {
						mDoubleExposureChoose.setSelected(true);
						// A negative menu type becomes 0 so that the background chooser opens on
						// its first type.
						if (mDoubleExposureMenuType < 0)
							mDoubleExposureMenuType = 0;
						initDoubleExposureGridView(mDoubleExposureMenuType, mDoubleExposureSelectedBackground);
						open2ndLayerMenu(11);
					}
				} else if (v.getId() == R.id.double_exposure_preivew_button) {
					if (mHorizontalGridViewLayout.isShown()
							&& mDoubleExposureMenuType < 0) {
						close2ndLayerMenu(17);
					} else {
						// -1 marks the grid as showing preview samples.
						mDoubleExposurePreview.setSelected(true);
						mDoubleExposureMenuType = -1;
						initPreviewGridView(0, mDoubleExposureSampleIndex);
						open2ndLayerMenu(17);
					}
				} else if (v.getId() == R.id.double_exposure_alpha_button) {
					if (mSeekbarLayout.isShown()) {
						hideFxSeekbar(false);
					} else {
						showFxSeekbar(FxConstants.APPCOLOR, 10, 
								mDisplayView.getFinalFxImageEffect().mBlendingParams.alpha);
					}
				} else if (v.getId() == R.id.double_exposure_reset) {
					processCancelStep();
				}
			}
		}
	};

	public FxEditorActivityV15() {
		mColorSquareOnItemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (canHandleEvent() && mColorSquareAdapter != null) {
					// When the adapter has a user color, its last entry opens the color picker
					// instead of being selected.
					if (!mColorSquareAdapter.hasUserColor()
							|| position != mColorSquareAdapter.getCount() - 1) {
						if (position != mColorSquareAdapter.getSelectionIndex()) {
							if (mSelectedEffectID == FxEffectConst.EFFECT_LIGHTPAINTING) {
								mDisplayView.setLightPaintingColorIndex(position);
								mLightPaintingColor.setColors(getLightPaintingColorArray()[position]);
							} else if (mSelectedEffectID == FxEffectConst.EFFECT_FIREWORK) {
								int[] colors = mColorSquareAdapter.getDoubleColor(position);
								mDisplayView.changeColors(colors[0], colors[1]);
							}
							mColorSquareAdapter.setSelectionIndex(position);
							mColorSquareAdapter.notifyDataSetChanged();
						}
					} else {
						showColorPicker();
					}
				}
			}
		};

		mDispersionListener = new View.OnClickListener() {
			public void onClick(View v) {
				Log.e(TAG, "onClick() with main thread id: " + Thread.currentThread().getId());
				if (canHandleEvent()) {
					if (v.getId() == R.id.dispersion_direction) {
						mDispersionDirectionButton.setSelected(!mDispersionDirectionButton.isSelected());
						mDisplayView.switchDispersionSettingDirection();
					} else if (v.getId() == R.id.dispersion_recover) {
						mDisplayView.recoverDispersionPath();
					} else if (v.getId() == R.id.dispersion_cancel) {
						processCancelStep();
					} else if (v.getId() == R.id.dispersion_background) {
						mDispersionEnableButton.setSelected(!mDispersionEnableButton.isSelected());
						mDisplayView.switchDispersionUseBackground();
						mDisplayView.applyDispersion();
					}
				}
			}
		};

		mMotionBlurListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e(TAG, "onClick() with main thread id: " + Thread.currentThread().getId());
				if (canHandleEvent()) {
					boolean apply = false;
					if (v.getId() == R.id.motionblur_radial_button) {
						apply = mDisplayView.isMotionBlurLinearMode();
						if (apply) {
							mDisplayView.switchMotionBlurMode(false);
						}
					} else if (v.getId() == R.id.motionblur_linear_button) {
						apply = !mDisplayView.isMotionBlurLinearMode();
						if (apply) {
							mDisplayView.switchMotionBlurMode(true);
						}
					} else if (v.getId() == R.id.motionblur_filter_button) {
						enableMotionBlurSelector();
					} else if (v.getId() == R.id.motionblur_mode_button) {
						apply = true;
						mDisplayView.switchMotionBlurMode(!mDisplayView.isMotionBlurLinearMode());
					} 

					// Actually changing the blur mode drops both the watershed use flag and the
					// watershed lock.
					if (apply) {
						mIsUsingWatershed = false;
						mIsWatershedLocked = false;
					}
					updateEffectMenu(mSelectedEffectID);
				}
			}
		};

		mRainbowListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canHandleEvent()) {
					if (v.getId() == R.id.rainbow_selector) {
						// Open rainbow selector
						enableRainbowSelector();
					}
				}
			}
		};

		mComicListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (canHandleEvent()) {
					if (v.getId() == R.id.comic_bright) {
						if (mSeekbarLayout.isShown()
								&& mPrimarySeekbar.getSeekbarType() == 11) {
							hideFxSeekbar(false);
						} else {
							showFxSeekbar(FxConstants.APPCOLOR, 11, mDisplayView.getComicBrightness());
						}
					} else if (v.getId() == R.id.comic_contrast) {
						if (mSeekbarLayout.isShown()
								&& mPrimarySeekbar.getSeekbarType() == 17) {
							hideFxSeekbar(false);
						} else {
							showFxSeekbar(FxConstants.APPCOLOR, 17, mDisplayView.getComicContrast());
						}
					} else if (v.getId() == R.id.comic_edge) {
						boolean showEdge = mDisplayView.getComicEdge() ? false : true;
						mComicEdgeBtn.setSelected(showEdge);
						mDisplayView.setComicEdge(showEdge);
						mDisplayView.applyComic();
					}
				}
			}
		};

		mSparkleListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (canHandleEvent()) {
					if (v.getId() == R.id.sparkle_reset) {
						mDisplayView.resetTopEraseBitmap(null);
					} else if (v.getId() == R.id.sparkle_pixel) {
						switchFxSeeker(FxConstants.APPCOLOR, 9, mDisplayView.getPixelSize(), null);
						mSparkleStroke.setSelected(false);
						mSparklePixel.setSelected(true);
					} else if (v.getId() == R.id.sparkle_stroke) {
						switchFxSeeker(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize(), null);
						mSparkleStroke.setSelected(true);
						mSparklePixel.setSelected(false);
					}
				}
			}
		};

		mBokehListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e(TAG, "onClick() with main thread id: " + Thread.currentThread().getId());
				if (canHandleEvent()) {
					if (v.getId() == R.id.bokeh_reset_button) {
						processCancelStep();
					} else if (v.getId() == R.id.bokeh_mask_button) {
						enableBokehSelector();
					} else if (v.getId() == R.id.bokeh_scale_button) {
						if (mSeekbarLayout.isShown()
								&& mPrimarySeekbar.getSeekbarType() == 13) {
							hideFxSeekbar(false);
						} else {
							showFxSeekbar(FxConstants.APPCOLOR, 13,
									mDisplayView.getBokehScaleProgress());
						}
					} else if (v.getId() == R.id.bokeh_highlight_button) {
						if (mSeekbarLayout.isShown()
								&& mPrimarySeekbar.getSeekbarType() == 14) {
							hideFxSeekbar(false);
						} else {
							showFxSeekbar(FxConstants.APPCOLOR, 14,
									mDisplayView.getBokehHighlightProgress());
						}
					}
					mIsWatershedLocked = false;
					updateEffectMenu(mSelectedEffectID);
				}
			}
		};

		mMonoListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e(TAG, "onClick() with main thread id: " + Thread.currentThread().getId());
				if (canHandleEvent()) {
					if (v.getId() == R.id.mono_overlay_button) {
						if (mSeekbarLayout.isShown()
								&& mPrimarySeekbar.getSeekbarType() == 16) {
							hideFxSeekbar(false);
						} else {
							int transparency = mDisplayView.getMonoOverlay();
							showFxSeekbar(FxConstants.APPCOLOR, 16, transparency);
						}
					} else if (v.getId() == R.id.mono_gaussian_button) {
						if (mSeekbarLayout.isShown()
								&& mPrimarySeekbar.getSeekbarType() == 15) {
							hideFxSeekbar(false);
						} else {
							int kernelSize = mDisplayView.getMonoKernelSize();
							showFxSeekbar(FxConstants.APPCOLOR, 15, kernelSize);
						}
					}
				}
			}
		};

		mLightPaintingListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e(TAG, "onClick() with main thread id: " + Thread.currentThread().getId());
				if (canHandleEvent()) {
					// The scale seekbar is added above the color square only once, while that
					// layout has fewer than two children.
					if (mColorSquareLayout.getChildCount() < 2) {
						addSeekbarAboveColorSquare(FxConstants.APPCOLOR, 19,
								mDisplayView.getLightPaintingScaleProgress(mDisplayView.getLightPaintingMode()));
					}
					if (v.getId() == R.id.lightpainting_mode_button) {
						if (mDisplayView.getLightPaintingMode() == -1)
							mDisplayView.switchLightPaintingMode(mLightPaintingModeSaver);
						mLightPaintingEraser.setSelected(false);
						enableLightPaintingSelector();
					} else if (v.getId() == R.id.lightpainting_color_button) {
						if (mDisplayView.getLightPaintingMode() == -1)
							mDisplayView.switchLightPaintingMode(mLightPaintingModeSaver);
						if (!mColorSquareLayout.isShown()) {
							showColorSquare();
						} else {
							hideColorSquare(false);
						}
						mLightPaintingEraser.setSelected(false);
					} else if (v.getId() == R.id.lightpainting_eraser_button) {
						// The current mode is saved before switching to eraser mode (-1), so that
						// other buttons can restore it.
						if (mDisplayView.getLightPaintingMode() != -1)
							mLightPaintingModeSaver = mDisplayView.getLightPaintingMode();
						mDisplayView.switchLightPaintingMode(-1);
						if (mSeekbarLayout.isShown()
								&& mPrimarySeekbar.getSeekbarType() == 18) {
							hideFxSeekbar(false);
						} else {
							showFxSeekbar(FxConstants.APPCOLOR, 18,
									mDisplayView.getLightPaintingScaleProgress(-1));
						}
						mLightPaintingEraser.setSelected(true);
					} else if (v.getId() == R.id.lightpainting_brightness_button) {
						if (mSeekbarLayout.isShown()
								&& mPrimarySeekbar.getSeekbarType() == 21) {
							hideFxSeekbar(false);
						} else {
							showFxSeekbar(FxConstants.APPCOLOR, 21,
									mDisplayView.getLightPaintingBrightness());
						}
					}
					mLightPaintingColor.setSelected(!mLightPaintingEraser
							.isSelected());
				}
			}
		};
		mFireworkListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (canHandleEvent()) {
					// Both buttons and any selected firework are cleared first, so only the tapped
					// button ends up selected.
					mFireworkSelector.setSelected(false);
					mFireworkErase.setSelected(false);
					onFireworkUnSelected();
					if (v.getId() == R.id.firework_selector) {
						if (!mDisplayView.isNoneTouchMode()) {
							mDisplayView.switchTouchMode(-1);
						}
						enableFireworkSelector();
					} else if (v.getId() == R.id.firework_erase) {
						if (mDisplayView.isEraseMode()) {
							switchFxSeeker(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize(), null);
						} else {
							showFxSeekbar(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize());
							mDisplayView.switchTouchMode(1);
						}
						mFireworkErase.setSelected(true);
					}
				}
			}
		};
		mDrostePlayerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 114) {
					try {
						if (FxConstants.UI_SETTINGS[4]) {
							startDrostePlayer(mResizedOriginBitmap);
						} else {
							updateDrostePreview();
						}
					} catch (Exception e) {
						Log.e(TAG, "startDrostePlayer error: " + e);
					}
				} else if (msg.what == 116) {
					mDisplayView.setForceHideCropArea(true);
					stopDrostePlayer();
				} else if (msg.what == 117) {
					mDisplayView.setForceHideCropArea(false);
					startDrostePlayer(mResizedOriginBitmap);
				}
			}
		};
		mDrosteListener = new AsusFxEngine.DrosteListener() {

			@Override
			public void onNextFrame2(Bitmap bitmap, float zoom) {
				mDrosteAnimationBitmap = bitmap;
				mDrosteZoom = zoom;
				// Removing pending 115 messages before sending a new one keeps at most one preview
				// refresh queued. Frames that arrive faster than the UI draws them overwrite
				// mDrosteAnimationBitmap, and only the latest one is shown.
				mImageCallback.removeMessages(115);
				mImageCallback.sendEmptyMessage(115);
			}
		};

		mColorMaskChooserDialogCallback = new ColorMaskChooserDialog.ColorMaskChooserDialogCallback() {
			@Override
			public void onColorSelected(int color, int bottomColor) {
				Log.w(TAG, "selected color = " + color + ", color2: " + bottomColor);
				
				// A color of 0 leaves mColorHolder unchanged, and a bottomColor of -1 leaves
				// mColorHolder2 unchanged. ORing with 0xff000000 forces full alpha, so 0x00336699
				// becomes 0xff336699.
				if(color != 0 ){
					mColorHolder = color | 0xff000000;
				}

				if(bottomColor != -1){
					mColorHolder2 = bottomColor | 0xff000000;
				}

				if (mColorSquareLayout.isShown()) {
					mColorSquareAdapter.setUserColor(mColorHolder);
					mColorSquareAdapter.setUserBottomColor(mColorHolder2);
					// The last adapter slot holds the user color, so selecting getCount() - 1
					// marks the picked color as current.
					mColorSquareAdapter.setSelectionIndex(mColorSquareAdapter
							.getCount() - 1);
					mColorSquareAdapter.notifyDataSetChanged();
				}

				if (mSelectedEffectID == FxEffectConst.EFFECT_LENS_FLARE) {
					mDisplayView.setLensFlareColor(mColorHolder);
				} else if (mSelectedEffectID == FxEffectConst.EFFECT_LIGHTPAINTING) {
					mDisplayView.setLightPaintingUserColor(mColorHolder);
					mLightPaintingColor.setColor(mColorHolder);
				} else if (mSelectedEffectID == FxEffectConst.EFFECT_FIREWORK) {
					mDisplayView.changeColors(mColorHolder, mColorHolder2);
				}
			}

			@Override
			public String getSelectedThumbnail() {
				return null;
			}

			@Override
			public int getSelectedColor() {
				return 0;
			}

			@Override
			public boolean isShowRecommendColor() {
				return false;
			}
		};

		mDehazeListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (canHandleEvent()) {
					if (v.getId() == R.id.dehaze_factor_button) {
						if (mSeekbarLayout.isShown()) {
							hideFxSeekbar(false);
						} else {
							showFxSeekbar(FxConstants.APPCOLOR, 22,
									(int) (mDisplayView.getDehazeFactor() * 100));
						}
					}
				}
			}
		};
		mOldPhotoListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.oldphoto_material_button) {
					enableOldPhotoSelector();
				}
			}
		};

		// Handles the plus and less buttons beside whichever seekbar is shown
		mSeekbarButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canHandleEvent()) {
					View child;
					// The seekbar is looked up in the first shown container, checked in this
					// order: the seekbar layout, the grid view layout, then the color square
					// layout. The last two identify the seekbar by the view tag.
					if (mSeekbarLayout.isShown()) {
						// The button must carry the index of its seekbar child as the tag under
						// R.id.seekbar.
						int seekbar_index = (Integer) v.getTag(R.id.seekbar);
						child = mSeekbarLayout.getChildAt(seekbar_index);
						if (child == null) {
							Log.w(TAG, "Can't find seekbar view at child: " + seekbar_index);
							return;
						}
					} else if (mHorizontalGridViewLayout.isShown()) {
						child = mHorizontalGridViewLayout.getChildAt(mHorizontalGridViewLayout
								.getChildCount() - 1);
						if (child == null || !child.getTag().equals("SeekbarBelowGridView")) {
							Log.w(TAG, "Can't find seekbar view in horizontalgridview");
							return;
						}
					} else if (mColorSquareLayout.isShown()) {
						child = mColorSquareLayout.getChildAt(0);
						if (child == null || !child.getTag().equals("SeekbarAboveColorSquare")) {
							Log.w(TAG, "Can't find seekbar view in colorsquare layout");
							return;
						}
					} else {
						Log.w(TAG, "none of seekbarlayout or horizontalgridviewlayout is shown.");
						return;
					}
					FxSeekBar seekbar = (FxSeekBar) child.findViewById(R.id.seekbar);
					if (seekbar == null) {
						Log.w(TAG, "Can't find seekbar");
					} else {
						int viewId = v.getId();
						int type = seekbar.getSeekbarType();
						int step = seekbar.getStep();
						int progress = seekbar.getProgress();

						// For the light painting eraser seekbar (type 18), the less button clears
						// the painting, restores the saved mode and closes the seekbar; plus does
						// nothing. For the firework stroke seekbar, less clears the firework mask.
						if (type == 18) {
							if (viewId == R.id.seekbar_less) {
								mDisplayView.resetLightPainting();
								mDisplayView.switchLightPaintingMode(mLightPaintingModeSaver);
								hideFxSeekbar(false);
								updateEffectMenu(mSelectedEffectID);
							}
						} else if (mSelectedEffectID == FxEffectConst.EFFECT_FIREWORK && type == 4) {
							if (viewId == R.id.seekbar_less) {
								mDisplayView.clearFireworkMask();
							}
						} else {
							if (viewId == R.id.seekbar_plus) {
								seekbar.setProgress(progress + step);
							} else if (viewId == R.id.seekbar_less) {
								seekbar.setProgress(progress - step);
							}
							// A message is posted only when setProgress actually changed the
							// value. A press that leaves the progress where it was sends nothing.
							int newProgress = seekbar.getProgress();
							if (progress != newProgress) {
								Message.obtain(mSeekbarCallback, 112, type, newProgress, seekbar)
										.sendToTarget();
							}
						}

					}
				}
			}
		};

		// Detects shaking from accelerometer values
		mSensorListener = new SensorEventListener() {

			@Override
			public void onSensorChanged(SensorEvent event) {
				long mCurrentUpdateTime = System.currentTimeMillis();
				long mTimeInterval = mCurrentUpdateTime - mLastUpdateTime;
				// Readings closer than UPTATE_INTERVAL_TIME (100 ms) apart are dropped before the
				// last values are updated. This also keeps mTimeInterval at or above 100, so the
				// speed division never divides by zero.
				if (mTimeInterval < UPTATE_INTERVAL_TIME)
					return;
				mLastUpdateTime = mCurrentUpdateTime;

				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];

				float mDeltaX = x - mLastX, mDeltaY = y - mLastY, mDeltaZ = z
						- mLastZ;

				// The last values are stored before the timestamp check below. A reading rejected
				// there still becomes the baseline for the next delta.
				mLastX = x;
				mLastY = y;
				mLastZ = z;

				// Speed is the change in the three axes divided by the elapsed milliseconds, times
				// 10000. For example, a change of magnitude 0.5 over 100 ms gives 0.5 / 100 *
				// 10000 = 50, which is below MIN_SPEED (200).
				mSpeed = (Math.sqrt(mDeltaX * mDeltaX + mDeltaY * mDeltaY
						+ mDeltaZ * mDeltaZ) / mTimeInterval) * 10000;

				if (event.timestamp - mEventTime < 200)
					return;

				// A reading above 14 on any axis counts as shaking. mShakeTime keeps the time of
				// the first such reading until the shake ends.
				if (Math.abs(x) > 14 || Math.abs(y) > 14 || Math.abs(z) > 14) {
					if (mShakeTime == 0) {
						mShakeTime = mCurrentUpdateTime;
					}
					mTotalShake++;
					mShaking = true;
					if (!mSwitchingEffect) {
						onStartShake();
					}
				} else if (mShaking && mSpeed <= MIN_SPEED) {
					long time = mCurrentUpdateTime - mShakeTime;
					Log.d("TAG", "shaking total: " + mTotalShake + ", time:" + time);
					onStopShake();
					mTotalShake = 0;
					mShakeTime = 0;
					mShaking = false;
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};

		mSaveCallback = new SaveCallback() {
			@Override
			public void onSaveSuccess(Uri uri, String path) {
				Log.d("SaveCallback", "[onSaveSuccess]");
				// If the user cancelled while saving, the written image is deleted. For droste,
				// the edit is also cancelled.
				if (mSaver != null && mSaver.isCancelled()) {
					Log.w("SaveCallback", "Already cancel save image by user");
					if (uri != null) {
						FxUtility.deleteImage(
								getApplicationContext(),
								uri);
					}
					checkProgressStatus();
					if (mSelectedEffectID == FxEffectConst.EFFECT_DROSTE) {
						processCancelStep();
					}
				} else {
					if (uri != null) {
						exitWithResult(
								uri,
								path);
					}
					checkProgressStatus();
				}
			}

			@Override
			public void onSaveFail(int errorCode, String reason) {
				checkProgressStatus();
				Log.e("SaveCallback", "[onSaveFail] " + errorCode + ", " + reason);
				// Error code 1 is reported as lack of storage space. Any other code shows the
				// generic save failure.
				if (errorCode == 1) {
					Log.w("SaveCallback", "MSG_SAVEDONE IO exception");
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(R.string.asus_camerafx_nospace),
							Toast.LENGTH_SHORT).show();
				} else {
					Log.w("SaveCallback", "MSG_SAVEDONE Fail");
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(R.string.asus_camerafx_savefail),
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onSaveCancel() {
				checkProgressStatus();
				if (mSelectedEffectID == FxEffectConst.EFFECT_DROSTE) {
					processCancelStep();
				}
				Log.w("SaveCallback", "Cancel save image by user");
			}
		};
	}
}
