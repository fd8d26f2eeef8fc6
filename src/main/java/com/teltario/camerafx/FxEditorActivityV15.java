/*
 * Runs the photo effect editor. It loads one image named by the launching intent, shows it in an
 * FxImageView with the chosen effect, and lets the user tune it through per-effect menus, seekbars
 * and thumbnail grids. The result is saved with FxAsyncImageSaver and its Uri is returned.
 * changeEffect resets per-effect state, loads a downscaled copy on AsyncImageLoader when none is
 * cached, and passes it to switchImageEffect. Views post numbered messages to the handlers, which
 * update shared fields such as mState, mSelectedEffectID and mResizedOriginBitmap.
 * updateEffectMenu derives the visible menus from mState, and canHandleEvent turns clicks away
 * during animation, processing or a tutorial.
 */
package com.teltario.camerafx;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.teltario.camerafx.adapter.ColorSquareAdapter;
import com.teltario.camerafx.adapter.CommonAdapter;
import com.teltario.camerafx.adapter.EffectAdapter;
import com.teltario.camerafx.adapter.ImageAdapter;
import com.teltario.camerafx.animation.CommonAnimationController;
import com.teltario.camerafx.callback.SaveCallback;
import com.teltario.camerafx.colorpicker.ColorMaskChooserDialog;
import com.teltario.camerafx.engine.AsusFxEngine;
import com.teltario.camerafx.object.FxSelectedPoint;
import com.teltario.camerafx.task.FxAsyncImageSaver;
import com.teltario.camerafx.utils.TouchUnstableDetector;
import com.teltario.camerafx.view.FxDrosteControlView;
import com.teltario.camerafx.view.FxImageView;
import com.teltario.camerafx.view.FxRotationBar;
import com.teltario.camerafx.view.FxSeekBar;
import com.teltario.camerafx.view.FxStrokeButton;
import com.teltario.camerafx.view.watershed.imagecontainer.ImageContainer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;

import org.opencv.android.OpenCVLoader;
import android.app.ActivityManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.hardware.SensorEvent;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import com.teltario.camerafx.utils.FxUtility;
import java.util.HashMap;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import com.teltario.camerafx.manager.StateManager;
import com.teltario.camerafx.tracker.GATracker;
import com.teltario.camerafx.utils.FxOpenCVUtility;
import com.teltario.camerafx.utils.PermissionUtility;
import com.teltario.camerafx.utils.WatershedUtility;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import android.view.KeyEvent;
import com.teltario.camerafx.animation.UpDownController;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.provider.MediaStore;
import com.teltario.camerafx.utils.MotionEventGenerator;
import java.util.LinkedList;
import android.graphics.Point;
import android.view.LayoutInflater;
import java.util.Iterator;
import android.content.res.Resources;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import com.teltario.camerafx.adapter.PreviewAdapter;
import com.teltario.camerafx.adapter.ThumbnailAdapter;
import com.teltario.camerafx.viewcontroller.CommonController2;
import java.util.List;
import java.util.Random;
import android.os.Environment;
import android.os.StatFs;
import android.widget.HorizontalScrollView;
import com.teltario.camerafx.adapter.ButtonAdaptor;
import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.utils.FxImageLoader;

/**
 * Editor activity: holds the views, adapters, listeners and state of the
 * effect editor, and loads the OpenCV library on class initialization.
 */
public class FxEditorActivityV15 extends Activity implements View.OnClickListener {

	/**
	 * Temporary copy of the display view, used only while a tutorial runs on an effect other than
	 * Droste. startTutorial creates it, lays it over the display area with the display view's
	 * layout params and hides the real view. stopTutorial destroys its cache and controller,
	 * removes it from the layout and sets this field back to null.
	 */
	private FxImageView mTutorialView;

	private ActionBar mActionBar;
	private RelativeLayout mMainLayout;
	private FxImageView mDisplayView;
	private ImageView mImageMask;
	private FxSeekBar mPrimarySeekbar;
	private ImageButton mPrimarySeekbarLess;
	private ImageButton mPrimarySeekbarPlus;
	private GridView mGridView;
	private View mPrimarySeekbarView;
	private FxSeekBar mFxDrosteControlSeekbar;
	/**
	 * Progress of the Droste control seekbar, saved when a Droste tutorial starts. The simulated
	 * drags move the control while the seekbar is disabled, so stopTutorial writes this value back
	 * to return the seekbar to where the user left it.
	 */
	private int mFxDrosteControlSeekbarValue;
	private FxSeekBar mFxDrosteZoomControlSeekbar;
	private FxDrosteControlView mFxDrosteControlView;
	private LinearLayout mDrosteController;
	/**
	 * Frame thumbnails for the Droste frame choices, filled by findViews in the order of
	 * FxConstants.DROSTEFRAMES. The selector array beside it holds the matching highlight views
	 * from FxConstants.DROSTEFRAMESELECTORS, and updateWhrilpoolFrameSelection makes exactly one
	 * of those highlights visible.
	 */
	private ImageView[] mDrosteFrameImageViews;
	private ImageView[] mDrosteFrameImageViewsSelectors;
	private ColorMaskChooserDialog mColorMaskChooserDialog;
	private ImageButton mRotateFree, mRotateLeft, mRotateRight;
	private FxRotationBar mRotationBar;
	private TextView mMenuApply;

	private ImageButton mDrawEdge;
	private ImageButton mWatershedLock, mWatershedReset, mWatershedSwitch;
	private RelativeLayout mWatershed;

	private ImageButton mLensFlare_Selector;
	private ImageButton mLightPaintingBrightness;
	private ImageButton mLightPaintingEraser;
	private ImageButton mLightPaintingMode;
	/**
	 * Last light painting mode other than the eraser mode -1. The eraser button stores the current
	 * mode here before it switches the view to -1, and the mode button, color button and the
	 * eraser seekbar's less button switch back to it. reset sets it to 1 for each new effect.
	 */
	private int mLightPaintingModeSaver;
	private ImageButton mSparkleStroke, mSparklePixel, mSparkleReset;
	private ImageButton mWhirlpoolSizePlus, mWhirlpoolSizeLess;

	private ImageButton mShowDrosteControl;
	private ImageButton mZoom;
	private ImageButton mLensFlareColorButton;
	private ImageButton mMoveLensFlareCenter;

	private ImageButton mColorGray;
	private ImageButton mColorColor;
	private ImageButton mColorStroke;
	private ImageButton mColorReset;
	private ImageButton mColorSwitch;
	private ImageButton mMaskErase, mMaskSpread, mMaskStroke, mMaskReset,
			mMaskSwitch, mMaskCommon;
	private ImageView mColorDropper;
	private ImageView mColorDropperMask;
	private GridView mColorGridView;
	private View mColorSelector;
	/**
	 * Palette loaded from R.array.colors by initColorGridView. A position in the color grid
	 * indexes straight into this array, and the value becomes the out-of-bound background color or
	 * the photo-in-photo frame color, depending on the effect.
	 */
	private int[] mColors;
	private LinearLayout mColorSquareLayout;
	private GridView mColorSquareGridView;
	private ImageView mEffectSwitch;
	private GridView mEffectGridView;
	private View mEffectSelector;
	private EffectAdapter mEffectAdapter;

	private ImageAdapter mColorAdapter;
	private ColorSquareAdapter mColorSquareAdapter;

	private LinearLayout mHorizontalGridViewLayout;
	private View mHorizontalGridview;
	private CommonAdapter mGridViewAdapter;

	private LinearLayout mSeekbarLayout;
	private TextView mHint;
	private ProgressBar mProgressbar;

	/* for Miniature menu */
	private ImageButton mSetMiniatureBlur;
	private ImageButton mChangeMiniatureMode;

	private Bitmap mDrosteAnimationBitmap;
	private Bitmap mTopEraseBitmap;
	private ImageView mDrosteAnimationView;


	private CommonAnimationController mCommonAnimationController;



	/**
	 * Time at which switchImageEffect last ran. saveEffectImage sends the difference between now
	 * and this value as the operation time of the effect.
	 */
	private long mStartTime;
	/**
	 * Time at which openProgressBar last opened a bar or dialog; closeProgressBar only logs how
	 * many milliseconds passed since then.
	 */
	private long mProcessingTime;

	// for sensor shaking
	private SensorManager mSensorManager;
	private Sensor mSensor;
	/**
	 * Accelerometer values of the previous accepted sample. The shake listener subtracts them from
	 * the new values to measure how much the acceleration changed between two samples.
	 */
	private float mLastX, mLastY, mLastZ;
	private long mLastUpdateTime;
	/**
	 * Last computed shake speed. The listener divides the change in acceleration by the time
	 * between samples, so a small value means the phone has settled and an ongoing shake can end.
	 */
	private double mSpeed;

	private LinearLayout mMenu_bokeh;
	private LinearLayout mMenu_cartoon;
	private LinearLayout mMenu_comic;
	private LinearLayout mMenu_miniature;
	private LinearLayout mMenu_firwork;
	private LinearLayout mMenu_lens_flare;
	private LinearLayout mMenu_outofbound;
	private LinearLayout mMenu_dispersion;
	private LinearLayout mMenu_polorpanorama;
	private LinearLayout mMenu_rainbow;
	private LinearLayout mMenu_sparkle;
	private LinearLayout mMenu_whirlpool;
	private LinearLayout mMenu_watershed;
	private LinearLayout mMenu_watershed_unfolded;
	private LinearLayout mMenu_mask;
	private LinearLayout mMenu_motionblur;
	private LinearLayout mMenu_photoinphoto;
	private LinearLayout mMenu_mono;
	private LinearLayout mMenu_oldphoto;
	private LinearLayout mMenu_double_exposure;
	private LinearLayout mMenu_dehaze;
	private LinearLayout mMenu_light_painting;
	private LinearLayout mMenu_colorlab;
	private View mActionBarMenu;

	private ImageButton mOutofBound_Switch, mOutofBound_Stroke,
			mOutofBound_Reset, mOutOfBound_Adjust;
	private ImageView mOutofBound_Frame, mOutofBound_BackColor;
	private ImageButton mOutOfBound_Preview;

	/**
	 * Drawable ids for the current horizontal grid, one per grid position, filled by initAdapter.
	 * For fireworks the double-firework thumbnails come first and the single ones start at
	 * mSingleFireworkStartIndex, so a position selects both the image and the kind of firework.
	 */
	private int[] mAdapterImages;

	/**
	 * Droste animation player, fetched lazily by startDrostePlayer from DrostePlay.getInstacnce.
	 * stopDrostePlayer clears it, onPause pauses it only while its state is ACTIVE, and onDestroy
	 * clears it once more.
	 */
	private AsusFxEngine.DrostePlay mDrostePlayer;

	private int mScreenWidth;
	private int mScreenHeight;
	private int mOldOrientation;
	private int mOldSmallestScreenWidthDp;

	// for saving the image
	private String mSaveFilename;
	/**
	 * Background save task started by saveEffectImage. The back key, the save dialog's cancel and
	 * clearAllData cancel it. mSaveCallback checks isCancelled so that an image which finished
	 * writing after a cancel is deleted again.
	 */
	private FxAsyncImageSaver mSaver;
	private ProgressDialog mProgressDialog;

	/**
	 * Crop rectangle as reported by the display view. switchImageEffect seeds it together with
	 * mImageRect from the image bounds, and it is read again after crop mode opens or closes and
	 * when the view posts message 101.
	 */
	private RectF mCropRect;
	private RectF mImageRect;

	private ImageButton mMotionBlurLinearButton;
	private ImageButton mMotionBlurRadialButton;

	private ImageButton mWatershedDraw;

	private FxSeekBar mFireworkAlphaSeekbar;
	private ImageButton mFireworkSelector;
	private ImageButton mFireworkErase;

	// for comic effect and Double Color
	private int mDoubleExposureSampleIndex;
	/**
	 * Which double exposure grid is shown. -1 means the blending sample previews, 0 the list of
	 * background categories, and a positive value the backgrounds inside that category of
	 * FxConstants.BLENDING_BG_IDS. The choose and preview buttons and the back key read it to know
	 * which grid is open.
	 */
	private int mDoubleExposureMenuType;

	/**
	 * Chosen double exposure background, encoded as category times 100 plus position, so 203 means
	 * item 3 of category 2. reset sets it to 101, and initDoubleExposureGridView decodes it to
	 * highlight the item only when the open category matches.
	 */
	private int mDoubleExposureSelectedBackground;

	// for Motion blur
	private int mMotionBlurFilterIndex;

	/**
	 * Watershed view that takes foreground and eraser strokes. It is shown and touchable only
	 * while mState has bit 4 set. refreshWatershed and applyWatershedMask scale its mask onto the
	 * preview bitmap and hand it to the display view.
	 */
	private ImageContainer mImageContainer;
	/**
	 * Effect name taken from the first .monkey file in the effects folder when running under a
	 * test monkey; it is upper-cased and looked up in FxEffectConst.sEffectsNameToID to choose the
	 * starting effect.
	 */
	private String mMonkeyCase;

	// for photo in photo
	private ImageButton mPhotoInPhotoRotateX, mPhotoInPhotoRotateY,
			mPhotoInPhotoRotateZ;

	private ImageView mPhotoInPhotoFrameColor;
	private ImageButton mPhotoInPhotoFrameSize;

	private ImageButton mBokehHightlightButton, mBokehMaskButton,
			mBokehScaleButton, mBokehResetButton;
	private ImageButton mComicEdgeBtn, mComicContrastBtn, mComicBrightBtn;
	private ImageButton mMonoOverlayButton, mMonoGaussianButton;
	private FxStrokeButton mLightPaintingColor;
	private ImageButton mOldPhotoStyleButton;
	private ImageButton mDoubleExposureAlpha;
	private ImageButton mDoubleExposureChoose;
	private ImageButton mDoubleExposureReset;
	private ImageButton mDoubleExposurePreview;
	private ImageButton mDispersionReset;
	private ImageButton mDispersionEnableButton;
	private ImageButton mDispersionDirectionButton;
	private ImageButton mDispersionRecoverButton;
	private ImageButton mRainbowSelector;
	private ImageButton mDrosteAnimationControl;
	private ImageButton mMotionBlurFilterButton;
	private ImageButton mMotionBlurModeButton;

	/**
	 * Set while the watershed is locked and the container reports a changed mask. The mask is
	 * rebuilt once the lock is released or the watershed tool is turned off, and the flag is
	 * cleared then.
	 */
	private boolean mWatershedNeedRefresh;

	private ImageButton mDrosteShapeSwitch;

	private ImageButton mDehazeFactorButton;

	/**
	 * True while touches go to the watershed container rather than the display view.
	 * updateEffectMenu swaps touchability between the two views from this flag, and the watershed
	 * buttons turn it on and off.
	 */
	private boolean mIsUsingWatershed;

	/* for combine effect tutorial */
	private Queue<MotionEvent> mSimulatedTutorialEvents;

	// for misdetect of touch status bar

	private ImageButton mWatershedEraser;
	/**
	 * Watershed menu flags. Bit 1 selects the folded menu with one switch button. Bit 2 keeps the
	 * tool on: pressing the draw or eraser button again, or cycling past the eraser, returns to
	 * foreground strokes instead of turning the tool off. switchImageEffect sets 2 for bokeh and 0
	 * for out-of-bound and motion blur.
	 */
	private int mWatershedSettings;

	/**
	 * When true, the display view is hidden behind the container and mask refreshes are deferred
	 * into mWatershedNeedRefresh. updateMenuItems also dims and disables show, done and crop while
	 * this is set and the tool is on.
	 */
	private boolean mIsWatershedLocked;

	/**
	 * Preferences named fx_settings. They hold the touch size range and stability per screen
	 * resolution and the per-effect new flags kept by FxEffectConst.
	 */
	private SharedPreferences mSharedPreferences;

	/**
	 * The listeners and handlers declared here are assigned in the constructor rather than at
	 * their declaration. All of them exist before onCreate attaches them to views.
	 */
	@SuppressLint("HandlerLeak")
	private AdapterView.OnItemClickListener mColorSquareOnItemClickListener;
	private View.OnClickListener mDispersionListener;
	private View.OnClickListener mMotionBlurListener;
	private View.OnClickListener mRainbowListener;
	private View.OnClickListener mComicListener;
	private View.OnClickListener mSparkleListener;
	private View.OnClickListener mBokehListener;
	private View.OnClickListener mMonoListener;
	private View.OnClickListener mLightPaintingListener;
	private View.OnClickListener mFireworkListener;
	private View.OnClickListener mDehazeListener;
	private View.OnClickListener mOldPhotoListener;
	private View.OnClickListener mSeekbarButtonListener;
	/**
	 * Receives messages from the Droste control view; findViews hands it to mFxDrosteControlView.
	 * This activity also posts message 114 to it to rerun the Droste preview after a frame or
	 * shape change.
	 */
	private Handler mDrostePlayerHandler;
	private AsusFxEngine.DrosteListener mDrosteListener;
	private ColorMaskChooserDialog.ColorMaskChooserDialogCallback mColorMaskChooserDialogCallback;
	private SensorEventListener mSensorListener;
	private SaveCallback mSaveCallback;

	// Loads the OpenCV native library; the result is not acted upon
	static {
		if (!OpenCVLoader.initDebug()) {}
	}


	private final String TAG = "FxEditorActivity";
	/**
	 * Set in onCreate when total device memory is under 1536 MB. changeEffect then asks the
	 * display view to drop its cache before each effect switch.
	 */
	private boolean mLowMemoryDevice = false;
	/**
	 * Request code passed to requestPermissions in canAccessExternal and matched in
	 * onRequestPermissionsResult.
	 */
	private final int REQUEST_PERMISSION = 1;
	/**
	 * False while the read or write storage permission is missing on Android M and later.
	 * changeEffect refuses to load and saveEffectImage refuses to save while it is false.
	 */
	private boolean mCanAccessExternalStorage = true;
	/**
	 * mTutorialRunning and mTutorialCancelling are written under mObject. A running tutorial makes
	 * canHandleEvent reject input. Cancelling lets the simulation drain its queue before
	 * stopTutorial runs.
	 */
	private boolean mTutorialRunning = false;
	private boolean mTutorialCancelling = false;

	private int mSelectedSteamId = FxConstants.DEFAULT_STEAM_IMAGE;
	private int mSelectedLensFlareId = FxConstants.DEFAULT_LENSFLARE_IMAGE;
	private int mSelectedRainbowId = FxConstants.DEFAULT_RAINBOW_IMAGE;
	/**
	 * Grid position where single fireworks start; lower positions are double fireworks. It stays
	 * -1 until initAdapter builds the firework grid.
	 */
	private int mSingleFireworkStartIndex = -1;
	/**
	 * Last top and bottom colors picked in the color dialog, always kept opaque. They fill the
	 * user slot of the color squares and feed the lens flare, light painting and firework colors.
	 */
	private int mColorHolder = Color.BLACK;
	private int mColorHolder2 = Color.WHITE;

	private boolean mFocusMonkey = false;

	/**
	 * Lock object for mTaskPool and the tutorial flags. AsyncImageLoader removes itself from the
	 * pool under this lock when it reports.
	 */
	private Object mObject = new Object();
	/**
	 * Image loader tasks still running. onDestroy and finishWithOutResult cancel every task in it
	 * that is not already cancelled.
	 */
	private ArrayList<AsyncTask> mTaskPool = new ArrayList<AsyncTask>();
	/**
	 * Color accent picks, keyed by index. Single-color mode stores its one pick under key 0, and
	 * the threshold seekbar, the dropper and the mask icon read it back from there.
	 */
	private Map<Integer, FxSelectedPoint> mSelectedPoints = new HashMap<Integer, FxSelectedPoint>();
	private Stack<Object> mUndoOperations = new Stack<Object>();
	private Stack<Object> mRedoOperations = new Stack<Object>();

	/**
	 * Target folder of the save, taken from the request_save_location extra. When it is null or
	 * empty, hasEnoughSpace checks external storage instead.
	 */
	private String mSaveLocation = null;
	private boolean mFxSeekbarEverLaunched = false;
	private boolean mNeedResumeAnimation = false;
	/**
	 * Media store id from the imageid extra. -1 means none, and getImageUri then falls back to
	 * mImageUri.
	 */
	private long mImageId = -1;
	private Uri mImageUri = null;
	/**
	 * Zoom seekbar value. 50 is neutral because applyZoomSize subtracts 50 before passing the
	 * value to the display view.
	 */
	private int mZoomValue = 50;
	private int mMiniatureBlurValue = 70;
	/**
	 * Droste frame choice: 0 none, 1 white, 2 black, set by the frame thumbnails and passed to
	 * both the animation player and applyDroste.
	 */
	private int mDrosteFrameType = 0;

	private int mFocusEffect = -1;
	private int mSelectedEffectID = FxEffectConst.DEFAULT_EFFECT;
	/**
	 * Editing phase of the current effect. reset sets it to 0 and switchImageEffect chooses the
	 * start value. Values with bit 4 set mean the watershed container is in play, with bit 1 or
	 * bit 2 giving the phase: 6 is watershed plus editing, and processCancelStep falls back to 5,
	 * watershed plus picking.
	 */
	private int mState = 0;
	private int mCropRatio = 0;
	private float mDrosteZoom = 0f;
	/**
	 * Downscaled copy of the photo that every effect starts from. The load handler copies it from
	 * the loader's result, switchImageEffect hands it to the display view, and onDestroy recycles
	 * it.
	 */
	private Bitmap mResizedOriginBitmap = null;

	/**
	 * Once a shake has started, it ends at the first calm sample whose computed speed is at or
	 * below this value.
	 */
	private final int MIN_SPEED = 200;
	/**
	 * Sensor samples that arrive within 100 ms of the last accepted one are ignored.
	 */
	private final int UPTATE_INTERVAL_TIME = 100;
	/**
	 * Shake state. mShaking marks a shake in progress, mSwitchingEffect is set by onStartShake
	 * while the selector is shown, and mShakeTime and mTotalShake measure the shake for the log.
	 */
	private boolean mShaking = false;
	private boolean mSwitchingEffect = false;
	private long mEventTime = 0;
	private long mShakeTime = 0;
	private int mTotalShake = 0;

	/**
	 * Set by onCreateOptionsMenu once the action bar buttons are found. updateEffectMenu returns
	 * at once before then, because its menu code needs those buttons.
	 */
	private boolean mActionBarReady = false;
	/**
	 * Launch source flags read from the intent. Any of the custom, edit or send flags makes the
	 * effect selector show first and routes the back and home keys through the leave dialog
	 * instead of finishing at once.
	 */
	private boolean mFromGalleryEdit = false;
	private boolean mFromCustomEdit = false;
	private boolean mFromEditIntent = false;
	private boolean mFromSendIntent = false;
	private String mCallingPackageName = null;
	private boolean mShowEffectSelectorAtFirst = false;

	// Dispatches image loading, editing and touch events by message code
	@SuppressLint("HandlerLeak")
	private Handler mImageCallback = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bitmap tmp = null;
			// The loader's bitmap is copied into mResizedOriginBitmap, and the original is
			// recycled at the end of this method, so later code only ever uses the copy.
			if (msg.what == FxConstants.MSG_LOADIMAGE_DONE) {
				tmp = (Bitmap) msg.obj;
				mResizedOriginBitmap = FxUtility.copyBitmap(tmp);
				// switchImageEffect needs the copied bitmap, so the effect is applied only now
				// that the load has finished.
				switchImageEffect(mSelectedEffectID);

				checkProgressStatus();
			} else if (msg.what == 105) {
				// Message 105 shows the small inline progress bar, because enabled is false,
				// rather than the cancelable save dialog.
				openProgressBar(getResources().getString(R.string.asus_camerafx_processing), false);
			} else if (msg.what == 106) {
				// On message 106, a running tutorial starts its simulated touches now that its
				// view is ready; otherwise the menus are refreshed after the work. The progress
				// bar closes in both cases.
				if (mTutorialRunning) {
					Log.d(TAG, "Tutroial view is prepared");
					startSimulation();
				} else {
					updateEffectMenu(mSelectedEffectID);

					// The Droste animation overlay covers the display view, so it is cleared and
					// hidden here to show the processed image again.
					if (mSelectedEffectID == FxEffectConst.EFFECT_DROSTE) {
						hideDrosteAnimationView();
					}
					// A rotation indicator that is showing is set back to zero degrees.
					if (mRotationBar.isShowingIndicator()) {
						mRotationBar.showIndicator(true, 0.0f);
					}

					// The selector hides after processing unless the launch asked for it to stay
					// open at first.
					if (mEffectSelector.isShown() && !mShowEffectSelectorAtFirst) {
						hideEffectSelector();
						mShowEffectSelectorAtFirst = false;
					}
					// In the watershed stage, the finished display view comes back in front of the
					// container and the container's zoom is reset.
					if ((mState & 4) != 0) {
						mDisplayView.setVisibility(View.VISIBLE);
						mDisplayView.bringToFront();
						mImageContainer.resetMatrix();
					}
				}
				closeProgressBar();
			} else if (msg.what == 103) {
				// Message 103 carries a rotation delta in degrees, which is added to the view's
				// current rotation.
				Float value = (Float) msg.obj;
				mDisplayView.setRotation(mDisplayView.getRotation() + value);

			} else if (msg.what == 102) {
				// Message 102 commits the current view rotation, cut to whole degrees, through
				// applyRotation.
				applyRotation((int) mDisplayView.getRotation());
			} else if (msg.what == 104) {
				// Message 104 carries the tapped image coordinates in arg1 and arg2. In
				// single-color mode the pick is applied at once and the hint is hidden again.
				mHint.setVisibility(View.VISIBLE);
				addColor(msg.arg1, msg.arg2);
				if (!FxConstants.UI_SETTINGS[FxConstants.ENABLE_MULTIPLE_COLOR_INDEX])
					if (mSelectedPoints.size() > 0) {
						mHint.setVisibility(View.INVISIBLE);
						applyColorPoints();
					}
			} else if (msg.what == 101) {
				// Message 101 refreshes the cached crop rectangle from the view.
				mCropRect = mDisplayView.getCrop();
			} else if (msg.what == 110) {
				// Message 110 keeps a private copy of the view's top erase bitmap.
				mTopEraseBitmap = FxUtility.copyBitmap(mDisplayView.getTopEraseBitmap());
			} else if (msg.what == 111) {
				if (ActivityManager.isUserAMonkey()) {
					if (mFocusMonkey) {

					}
				}
			} else if (msg.what == FxConstants.MSG_PROCESSEXCEPTION) {
				// Load failures arrive here with a Throwable. The loader's message prefix chooses
				// the text: input: shows the broken image text, format: the unsupported format
				// text, and anything else the generic error. The dialog that follows cannot be
				// dismissed without pressing OK, and OK finishes the activity.
				checkProgressStatus();

				String errorMessage;
				Throwable error = (Throwable) msg.obj;
				String message = error.getMessage();
				Log.e(TAG, "got error: " + error.toString() + ", message: " + message);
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
				// Message 118 opens the threshold seekbar for the first point found by walking
				// keys 0 upward. It uses that point's color and threshold, or color 0 and the
				// default threshold when no point exists.
				if (!mSeekbarLayout.isShown()) {
					FxSelectedPoint point = null;
					for (int i = 0; i < mSelectedPoints.size(); i++) {
						point = mSelectedPoints.get(i);
						if (point != null) {
							break;
						}
					}
					int color = 0;
					int threadhold = FxConstants.MASKDEFAULTTHREADHOLD;
					if (point != null) {
						color = point.color;
						threadhold = point.threadhold;
					} else {
						Log.w(TAG, "handler mSelectedPoints has no point");
					}
					showFxSeekbar(color, FxConstants.SUBOPTION_TYPE_THREADHOLD, threadhold);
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
				// The defaults of 0 for max and 1 for min make the first reported size replace
				// both bounds. With nothing stored, a size of 0.4 stores max 0.4 and min 0.4.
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
				// The view gets the widened range right away, without reading the preferences
				// again.
				mDisplayView.setPreferenceTouchSize(Math.max(size_max, newSize), Math.min(size_min, newSize));
			} else if (msg.what == 127) {
				// Message 127 reports a selected firework, with its last and maximum alpha in arg1
				// and arg2 and, when obj is a Boolean, whether it is a double firework.
				boolean isDoubeFirework = false;
				if (msg.obj instanceof Boolean) 
					isDoubeFirework = (Boolean)msg.obj;
				onFireworkSelected(msg.arg1, msg.arg2, isDoubeFirework);
			}else if (msg.what == 128) {
				onFireworkUnSelected();
			} else {
				Log.w(TAG, "ImageCallback unknown message: " + msg.what);
			}
			// Only MSG_LOADIMAGE_DONE sets tmp, so only the bitmap delivered with that message is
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
			// Message 112 comes from any FxSeekBar given this callback and from the plus and less
			// buttons. obj is the seekbar itself, which some types read back.
			if (msg.what == 112) {
				int seekbarType = msg.arg1;
				int progress = msg.arg2;

				if (seekbarType == FxConstants.SUBOPTION_TYPE_ZOOM) {
					mZoomValue = progress;
					applyZoomSize(mZoomValue);
				} else if (seekbarType == FxConstants.SUBOPTION_TYPE_THREADHOLD) {
					// The threshold seekbar was shown in the point's color, so that color finds
					// the point again. The first point with that color gets the new threshold, and
					// then all points are reapplied.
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
					// Type 8 does not apply the progress. It resets the seekbar to the view's
					// current photo-in-photo degree; message 120 sets the degree instead.
					FxSeekBar seekbar = (FxSeekBar) msg.obj;
					seekbar.setProgress(mDisplayView.getPhotoInPhotoRotateDegree());
				} else if (seekbarType == 10) {
					// Type 10 writes the double exposure alpha straight into the final effect's
					// blending parameters before the blend is redrawn.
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
					// Type 18 sizes the eraser, mode -1. Type 19 sizes the saved painting mode and
					// shows the size on the color button as a fraction, so 50 becomes 0.5.
					mDisplayView.setLightPaintingScaleProgress(-1, progress);
				} else if (seekbarType == 19) {
					mDisplayView.setLightPaintingScaleProgress(mLightPaintingModeSaver, progress);
					mLightPaintingColor.setStrokeSize((float) progress / 100);
				} else if (seekbarType == 20) {
					changeFireworkAlpha(progress);
				} else if (seekbarType == 21) {
					mDisplayView.setLightPaintingBrightness(progress);
				} else if (seekbarType == 22) {
					// The dehaze factor is kept as a fraction of 100, so progress 35 sets 0.35.
					mDisplayView.setDehazeFactor((float) progress / 100);
					mDisplayView.applyDehaze();
				}
			} else if (msg.what == 120) {
				// Message 120 carries the photo-in-photo degree in arg2.
				mDisplayView.setPhotoInPhotoRotateDegree(msg.arg2);
			} else if (msg.what == 133) {
				// Messages 133 and 134 switch the display view between its default layer type and
				// software rendering, and only for seekbar type 12, the frame size.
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

	/**
	 * Receives watershed container messages: 131 hides the display view behind the container, 129
	 * shows the progress bar, and 130 reports a finished stroke with a Boolean saying whether the
	 * mask changed.
	 */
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
				// Unlocked, a changed mask is rebuilt at once and an unchanged one just brings the
				// display view back. Locked, the change is remembered in mWatershedNeedRefresh
				// with OR, so an earlier pending refresh is not lost.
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

	/**
	 * Records whether touch sizes look stable, keyed by the screen's pixel count like the size
	 * range, and passes the flag to the display view.
	 */
	private TouchUnstableDetector.CallBack touchSizeDetectorCallBack = new TouchUnstableDetector.CallBack() {
		@Override
		public void updateStability(boolean isStable){
			int pix = getResources().getDisplayMetrics().widthPixels * getResources().getDisplayMetrics().heightPixels;
			mDisplayView.setTouchSizeStable(isStable);
			mSharedPreferences.edit().putBoolean("touchsize_stable_"+pix, isStable).apply();
		}
	};

	/**
	 * Handles the action bar buttons. help is accepted during a tutorial even though
	 * canHandleEvent refuses then, so the tutorial can be cancelled.
	 */
	private View.OnClickListener mActionbarMenuListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (canHandleEvent()
					|| (mTutorialRunning && v.getId() == R.id.help)) {
				int viewId = v.getId();
				if (viewId == R.id.done) {
					// Done on Droste while still picking closes the controller and stops the
					// player, enters edit mode and applies with save_directly true before the save
					// starts.
					if (mSelectedEffectID == FxEffectConst.EFFECT_DROSTE && mState == 1) {
						closeDrosteController(true, true);
						mState = 2;
						mDisplayView.setEditMode(FxConstants.MODE_EDIT);
						applyDroste(true);
					}
					saveEffectImage();
				} else if (viewId == R.id.cancel) {
					processCancelStep();
				} else if (viewId == R.id.apply) {
					// Apply moves each effect from picking to editing and applies it. Droste uses
					// save_directly false, so it only previews.
					if (mSelectedEffectID == FxEffectConst.EFFECT_DROSTE) {
						if (mState == 1) {
							closeDrosteController(true, false);
							mState = 2;
							mDisplayView.setEditMode(FxConstants.MODE_EDIT);
							applyDroste(false);
						}
					} else if (mSelectedEffectID == FxEffectConst.EFFECT_DOUBLE_EXPOSURE) {
						mState = 2;
						mDisplayView.applyDoubleExposure();
						updateEffectMenu(mSelectedEffectID);
					} else if (mSelectedEffectID == FxEffectConst.EFFECT_DISPERSION) {
						// Dispersion has two apply steps. From the watershed stage it moves to
						// state 1 so edges can be picked. From state 1 it enables dispersion mode
						// with direction and background on and moves to state 2.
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
					// Out-of-bound always resets the display zoom before crop toggles; other
					// effects do so only when the view is not in the none touch mode.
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

					// The watershed menus depend on whether crop is open, so they are rebuilt
					// after crop toggles.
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
	/**
	 * Maps the three frame thumbnails to frame types 0, 1 and 2, highlights the choice and renders
	 * the Droste preview again.
	 */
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
	/**
	 * Plus raises the Droste size only if the control view accepts the new size. Less lowers the
	 * seekbar first and then tells the control view the size changed.
	 */
	private View.OnClickListener mWhirlpoolClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (canHandleEvent()) {
				int viewId = v.getId();
				if (viewId == R.id.whirlpool_plus) {
					int size = mFxDrosteControlSeekbar.getProgress() + 1;
					if (mFxDrosteControlView.sizeChanged(size)) {
						mFxDrosteControlSeekbar.setProgress(size);
					}
				} else if (viewId == R.id.whirlpool_less) {
					int size = mFxDrosteControlSeekbar.getProgress() - 1;
					mFxDrosteControlSeekbar.setProgress(size);
					mFxDrosteControlView.sizeChanged();
				}
			}
		}
	};
	private View.OnClickListener mEraseSpreadClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (canHandleEvent()) {
				int viewId = v.getId();
				// The dropper toggles the threshold seekbar. It hides only when the seekbar is
				// shown with type 2; otherwise it opens with the first selected point's color and
				// threshold.
				if (viewId == R.id.colordropper) {
					if (!mSeekbarLayout.isShown()
							|| mPrimarySeekbar.getSeekbarType() != 2) {
						FxSelectedPoint point = null;
						for (int i = 0; i < mSelectedPoints.size(); i++) {
							point = mSelectedPoints.get(i);
							if (point != null) {
								break;
							}
						}
						int color = 0;
						int threadhold = FxConstants.MASKDEFAULTTHREADHOLD;
						if (point != null) {
							color = point.color;
							threadhold = point.threadhold;
						} else {
							Log.w(TAG, "click mSelectedPoints has no point");
						}
						showFxSeekbar(color, FxConstants.SUBOPTION_TYPE_THREADHOLD, threadhold);
					} else {
						hideFxSeekbar(false);
					}
				} else if (viewId == R.id.mask_common) {
					// mask_common chooses the steam image for steam, and toggles the pixel size
					// seekbar, type 9, for pixelization.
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
					// Both stroke buttons toggle the stroke size seekbar, type 4, and mark
					// whichever button was pressed.
					switchFxSeeker(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize(),
							viewId == R.id.color_stroke ? mColorStroke : mMaskStroke);
				} else if (viewId == R.id.color_color) {
					// UI_SETTINGS[7] selects the layout with a single switch button. Without it,
					// pressing the color button in gray mode switches modes, and pressing it again
					// in color mode toggles the stroke seekbar; the gray button mirrors this.
					if (!FxConstants.UI_SETTINGS[7]) {
						if (mDisplayView.getTouchMode() != FxConstants.TOUCHMODE_COLOR) {
							switchColorLabMode();
						} else {
							switchFxSeeker(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize(), null);
						}
					} else {
						switchColorColorMode();
					}
				} else if (viewId == R.id.color_gray) {
					if (!FxConstants.UI_SETTINGS[7]) {
						if (mDisplayView.getTouchMode() != FxConstants.TOUCHMODE_GRAY) {
							switchColorLabMode();
						} else {
							switchFxSeeker(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize(), null);
						}
					} else {
						switchColorGrayMode();
					}
				} else if (viewId == R.id.mask_erase) {
					// For pixelization, the erase button hides the second, pixel size seekbar and
					// the spread button shows it.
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
					// Both reset buttons run the same per-effect cancel step as the action bar
					// cancel.
					processCancelStep();
				}
			}
		}
	};

	/**
	 * Out-of-bound buttons. Every click ends by rebuilding the out-of-bound menu, so the button
	 * icons follow the touch mode.
	 */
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

	/**
	 * Watershed tool buttons. With bit 2 of mWatershedSettings clear, the switch cycles off,
	 * foreground, eraser, off; with it set, eraser returns to foreground so the tool stays on.
	 * Draw and eraser turn the tool off when pressed again in their own state, unless bit 2 is
	 * set.
	 */
	private View.OnClickListener mWatershedClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (canHandleEvent()) {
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
					// Unlocking with a change pending rebuilds the mask first, then the lock flag
					// flips.
					if (mIsWatershedLocked && mWatershedNeedRefresh) {
						refreshWatershed();
						mImageContainer.resetMatrix();
						mWatershedNeedRefresh = false;
					}
					mIsWatershedLocked = !mIsWatershedLocked;
				}
				// Any watershed click ends crop mode, flushes a pending refresh once the tool is
				// off, and closes other menus while the tool is on.
				if (mDisplayView.isCroping()) {
					closeCrop();
				}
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
	/**
	 * Photo-in-photo buttons. The rotate buttons pass directions 3, 4 and 5 for x, y and z, and
	 * frame size toggles seekbar type 12.
	 */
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
	/**
	 * Tapping the already selected effect while the grid is shown closes the selector; any other
	 * tap switches effect.
	 */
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
			// Color grid taps are accepted even when canHandleEvent would refuse. Only a change of
			// selection applies, to the out-of-bound background or the photo-in-photo frame.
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
			// Fireworks accept the same position again, because each tap adds another firework;
			// the other effects only react to a new position.
			if (canHandleEvent()
					&& (mSelectedEffectID == FxEffectConst.EFFECT_FIREWORK 
						|| (mGridViewAdapter != null && mGridViewAdapter.getSelectionIndex() != position))) {

				int effect = mGridViewAdapter.getAdapterEffect();

				mGridViewAdapter.setSelectionIndex(position);

				Log.d(TAG,
						"onItemClick: "
								+ FxEffectConst.sEffectsIDToName.get(effect)
								+ ", " + position);
				if (effect == FxEffectConst.EFFECT_STEAM) {
					// mAdapterImages runs parallel to the grid, so for steam and lens flare the
					// position picks the drawable id directly.
					mSelectedSteamId = mAdapterImages[position];
					mDisplayView.changeSteamImage(mSelectedSteamId);
				} else if (effect == FxEffectConst.EFFECT_LENS_FLARE) {
					mSelectedLensFlareId = mAdapterImages[position];
					mDisplayView.applyLensFlare(mSelectedLensFlareId);
				} else if (effect == FxEffectConst.EFFECT_RAINBOW) {
					// Rainbow takes the full-size image from R.array.rainbow_images by position,
					// while the grid shows the thumbnails; the typed array is recycled after use.
					TypedArray rainbow = getResources().obtainTypedArray(
							R.array.rainbow_images);
					if (rainbow != null) {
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
					// A negative menu type means the preview grid is open. There a position
					// selects one of the default blending parameter sets in
					// FxConstants.BLENDING_DEFAULT_PARAMS; otherwise the position belongs to the
					// background grids.
					if (mDoubleExposureMenuType < 0) {
						mDoubleExposureSampleIndex = position;
						mDisplayView.getFinalFxImageEffect().mBlendingParams = FxConstants.BLENDING_DEFAULT_PARAMS[mDoubleExposureSampleIndex]
								.getCopy();
						mDisplayView.applyDoubleExposure();
					} else {
						handleDoubleExposureBackgroundChoose(position);
					}
				} else if (mSelectedEffectID == FxEffectConst.EFFECT_LIGHTPAINTING) {
					// Light painting maps the position through FxConstants.LIGHTPAINTING_SET,
					// saves it as the mode to restore after erasing, and reloads the color squares
					// for that mode's painter.
					mDisplayView.switchLightPaintingMode(FxConstants.LIGHTPAINTING_SET[position]);
					mLightPaintingModeSaver = FxConstants.LIGHTPAINTING_SET[position];

					mColorSquareAdapter.setColorArray(getLightPaintingColorArray());
					showColorSquare();
					updateEffectMenu(mSelectedEffectID);
				} else if (mSelectedEffectID == FxEffectConst.EFFECT_FIREWORK) {
					if (position >= mSingleFireworkStartIndex) {
						// Single fireworks pass -1 as the bottom image and switch the color
						// squares to one color.
						mDisplayView.addNewFirework(mAdapterImages[position], -1);
						mColorSquareAdapter.enableShowDoubleColor(false);
					} else {
						// Double fireworks take three entries each; bottom and top images follow the first
						TypedArray doublefirework = getResources().obtainTypedArray(
								R.array.firework_images_double);
						// Position 2, for example, uses entries 7 and 8 as bottom and top, while
						// entry 6 is the thumbnail initAdapter put in the grid. Missing entries
						// fall back to that thumbnail id.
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

				// The grid is redrawn so the new selection highlight shows.
				mGridViewAdapter.notifyDataSetChanged();
			}

		}
	};

	/**
	 * Double exposure buttons. choose and preview share the horizontal grid: pressing the one
	 * whose grid is open closes it; otherwise the grid is rebuilt for that mode and opened.
	 */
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
						// Coming from the preview grid, the choose button starts at the category
						// list.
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

	/**
	 * Builds the listeners and handlers the field declarations leave empty. None of them touch
	 * views until onCreate attaches them.
	 */
	public FxEditorActivityV15() {
		mColorSquareOnItemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (canHandleEvent() && mColorSquareAdapter != null) {
					// When the adapter holds a user color, its last square opens the color picker
					// instead of selecting a preset.
					if (!mColorSquareAdapter.hasUserColor()
							|| position != mColorSquareAdapter.getCount() - 1) {
						if (position != mColorSquareAdapter.getSelectionIndex()) {
							// Light painting passes the index and shows that color set on the
							// color button; fireworks take the top and bottom colors of the
							// square.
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
					// Dispersion buttons. direction and background flip their selected state
					// together with the view's setting, recover restores the drawn path, and
					// cancel runs the cancel step.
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

		// Radial and linear only act when they change the mode; the mode button always flips it.
		// Any change turns the watershed tool off and unlocks it before the menu is rebuilt.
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

		// Comic bright and contrast toggle seekbar types 11 and 17. edge flips the edge flag and
		// reapplies the effect.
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

		// Sparkle reset clears the top erase bitmap; pixel and stroke toggle seekbar types 9 and 4
		// and mark their own button.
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

		// Bokeh buttons. Any of them also unlocks the watershed and rebuilds the menu afterwards.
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

		// Mono buttons toggle the overlay seekbar, type 16, or the Gaussian kernel seekbar, type
		// 15, starting from the view's current values.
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
					// The stroke seekbar above the color squares is added only once, while that
					// layout holds fewer than two children.
					if (mColorSquareLayout.getChildCount() < 2) {
						addSeekbarAboveColorSquare(FxConstants.APPCOLOR, 19,
								mDisplayView.getLightPaintingScaleProgress(mDisplayView.getLightPaintingMode()));
					}
					if (v.getId() == R.id.lightpainting_mode_button) {
						// Leaving the eraser, mode -1, restores the saved painting mode before the
						// mode grid or the colors open.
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
						// Entering the eraser saves the current mode first so it can be restored,
						// then toggles the eraser size seekbar, type 18.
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
					// The color button is selected exactly when the eraser is not.
					mLightPaintingColor.setSelected(!mLightPaintingEraser
							.isSelected());
				}
			}
		};
		mFireworkListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every firework click first clears both buttons and unselects the current
				// firework. The selector then leaves any touch mode and toggles the firework grid.
				if (canHandleEvent()) {
					mFireworkSelector.setSelected(false);
					mFireworkErase.setSelected(false);
					onFireworkUnSelected();
					if (v.getId() == R.id.firework_selector) {
						if (!mDisplayView.isNoneTouchMode()) {
							mDisplayView.switchTouchMode(FxConstants.TOUCHMODE_NONE);
						}
						enableFireworkSelector();
					} else if (v.getId() == R.id.firework_erase) {
						// The erase button toggles the stroke seekbar when already erasing;
						// otherwise it shows the seekbar and enters erase mode.
						if (mDisplayView.isEraseMode()) {
							switchFxSeeker(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize(), null);
						} else {
							showFxSeekbar(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize());
							mDisplayView.switchTouchMode(FxConstants.TOUCHMODE_ERASE);
						}
						mFireworkErase.setSelected(true);
					}
				}
			}
		};
		mDrostePlayerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 112 comes from the droste control view when its selection changes
				if (msg.what == 114 || msg.what == 112) {
					// Messages 114 and 112 rerun the Droste preview: the animation when it is
					// enabled, otherwise a still apply. Errors are only logged.
					try {
						if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_DROSTE_ANIMATION_INDEX]) {
							startDrostePlayer(mResizedOriginBitmap);
						} else {
							updateDrostePreview();
						}
					} catch (Exception e) {
						Log.e(TAG, "startDrostePlayer error: " + e);
					}
				} else if (msg.what == 116) {
					// Message 116 hides the crop area and stops the player; 117 shows it again and
					// restarts the player from the origin bitmap.
					mDisplayView.setForceHideCropArea(true);
					stopDrostePlayer();
				} else if (msg.what == 117) {
					mDisplayView.setForceHideCropArea(false);
					startDrostePlayer(mResizedOriginBitmap);
				}
			}
		};
		// Each new animation frame replaces the bitmap and zoom and posts message 115. Removing a
		// pending 115 first keeps at most one refresh queued.
		mDrosteListener = new AsusFxEngine.DrosteListener() {

			@Override
			public void onNextFrame2(Bitmap bitmap, float zoom) {
				mDrosteAnimationBitmap = bitmap;
				mDrosteZoom = zoom;
				mImageCallback.removeMessages(115);
				mImageCallback.sendEmptyMessage(115);
			}
		};

		// Color 0 and bottom color -1 mean the dialog left that color unchanged. Kept values are
		// forced opaque, so 0x336699 becomes 0xFF336699.
		mColorMaskChooserDialogCallback = new ColorMaskChooserDialog.ColorMaskChooserDialogCallback() {
			@Override
			public void onColorSelected(int color, int bottomColor) {
				Log.w(TAG, "selected color = " + color + ", color2: " + bottomColor);
				
				if(color != 0 ){
					mColorHolder = color | 0xff000000;
				}

				if(bottomColor != -1){
					mColorHolder2 = bottomColor | 0xff000000;
				}

				// The picked colors fill the last, user slot of the shown color squares and select
				// it.
				if (mColorSquareLayout.isShown()) {
					mColorSquareAdapter.setUserColor(mColorHolder);
					mColorSquareAdapter.setUserBottomColor(mColorHolder2);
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

			// The dialog is given no thumbnail, no preselected color and no recommended colors.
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
					if (mSeekbarLayout.isShown()) {
						// Each plus and less button is tagged with the child index of its seekbar
						// in mSeekbarLayout. addSecondSeekbar moves the primary seekbar to index
						// 1.
						int seekbar_index = (Integer) v.getTag(R.id.seekbar);
						child = mSeekbarLayout.getChildAt(seekbar_index);
						if (child == null) {
							Log.w(TAG, "Can't find seekbar view at child: " + seekbar_index);
							return;
						}
					} else if (mHorizontalGridViewLayout.isShown()) {
						// When the seekbar layout is hidden, the buttons belong to the seekbar
						// appended below the grid or placed above the color squares, found by
						// their tags.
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

						// For the eraser, type 18, less resets the light painting, returns to the
						// saved mode and closes the seekbar; plus does nothing.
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
							// Other types step by the seekbar's step and post 112 only when the
							// progress read back differs, so a press that leaves the value
							// unchanged posts nothing.
							if (viewId == R.id.seekbar_plus) {
								seekbar.setProgress(progress + step);
							} else if (viewId == R.id.seekbar_less) {
								seekbar.setProgress(progress - step);
							}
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
				// Samples are accepted at most every 100 ms, and each accepted sample replaces the
				// stored values.
				long mCurrentUpdateTime = System.currentTimeMillis();
				long mTimeInterval = mCurrentUpdateTime - mLastUpdateTime;
				if (mTimeInterval < UPTATE_INTERVAL_TIME)
					return;
				mLastUpdateTime = mCurrentUpdateTime;

				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];

				float mDeltaX = x - mLastX, mDeltaY = y - mLastY, mDeltaZ = z
						- mLastZ;

				mLastX = x;
				mLastY = y;
				mLastZ = z;

				// Speed is the change in acceleration per millisecond times 10000. A change of (3,
				// 4, 0) over 100 ms gives 5 / 100 * 10000 = 500, above MIN_SPEED.
				mSpeed = (Math.sqrt(mDeltaX * mDeltaX + mDeltaY * mDeltaY
						+ mDeltaZ * mDeltaZ) / mTimeInterval) * 10000;

				if (event.timestamp - mEventTime < 200)
					return;

				// Any axis beyond 14 counts as shaking and starts the shake on first sight. The
				// shake ends at a later calm, slow sample, where the random effect is picked.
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

		// Save results. After a user cancel, a file that was still written is deleted, and Droste
		// runs the cancel step to rebuild the preview, because saving stopped its player.
		mSaveCallback = new SaveCallback() {
			@Override
			public void onSaveSuccess(Uri uri, String path) {
				Log.d("SaveCallback", "[onSaveSuccess]");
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
					// A successful save returns the Uri and path to the caller and finishes; a
					// null Uri just closes the progress.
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
				// Error code 1 is shown as out of space; any other code as a generic save failure.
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


    private ImageButton mMenuCancel ,mMenuShow, mMenuHelp;
    private ImageButton mMenuDone, mMenuCrop;

    /**
     * The action bar buttons live in the custom view inflated in onCreate. They are found and
     * wired here, after which mActionBarReady lets updateEffectMenu run.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        mMenuApply =  (TextView) mActionBarMenu.findViewById(R.id.apply);
        mMenuCancel = (ImageButton) mActionBarMenu.findViewById(R.id.cancel);
        mMenuShow = (ImageButton) mActionBarMenu.findViewById(R.id.showorigin);
        mMenuDone = (ImageButton) mActionBarMenu.findViewById(R.id.done);
        mMenuCrop = (ImageButton) mActionBarMenu.findViewById(R.id.menucrop);
        mMenuHelp = (ImageButton) mActionBarMenu.findViewById(R.id.help);
        mWatershedLock = (ImageButton) mActionBarMenu.findViewById(R.id.watershed_lock);

        // When launched by another app, the done button shows that app's icon; a missing package
        // is only logged.
        if(mFromCustomEdit){

            try {
                Drawable galleryIcon = getPackageManager().getApplicationIcon(mCallingPackageName);
                mMenuDone.setImageDrawable(null);
                mMenuDone.setBackground(galleryIcon);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        mMenuApply.setOnClickListener(mActionbarMenuListener);
        mMenuCancel.setOnClickListener(mActionbarMenuListener);
        mMenuDone.setOnClickListener(mActionbarMenuListener);
        mMenuCrop.setOnClickListener(mActionbarMenuListener);
        mMenuHelp.setOnClickListener(mActionbarMenuListener);
        mWatershedLock.setOnClickListener(mWatershedClickListener);
        // Holding show displays the origin image and releasing restores the effect. It also takes
        // events while the origin is shown, when canHandleEvent refuses, so the release is not
        // lost.
        mMenuShow.setOnTouchListener( new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (canHandleEvent() || mDisplayView.isShowingOriginImage() ) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mMenuShow.setSelected(true);
                        showOriginImage();
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        mMenuShow.setSelected(false);
                        hideOriginImage();
                    }
                }
                return true;
            }//onTouch
        }); //setOnTouchListener

        mActionBarReady = true;

        updateEffectMenu(mSelectedEffectID);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home finishes without a result for plain launches and asks through the leave dialog when
     * launched to edit or share.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (canHandleEvent()) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    if(!mFromCustomEdit && !mFromSendIntent && !mFromEditIntent){
                        finishWithOutResult();
                    }else{
                        showLeaveCheckDialog();
                    }
                    break;
            }
        }
        return true;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Configuration config = getResources().getConfiguration();
        // Orientation and smallest width are remembered for onConfigurationChanged.
        mOldOrientation = config.orientation;
        mOldSmallestScreenWidthDp = config.smallestScreenWidthDp;

        setContentView(R.layout.asus_camerafx_editor_v15);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mActionBar = getActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBarMenu = View.inflate(getApplicationContext(), R.layout.asus_camerafx_actionbarmenu, null);
        mActionBar.setCustomView(mActionBarMenu,new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT,Gravity.RIGHT));

        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeAsUpIndicator(R.drawable.actionbar_left_right_margin);

        int currentapiVersion = Build.VERSION.SDK_INT;
        if(currentapiVersion >= 21){
            mActionBar.setElevation(0);
        }

        String imageId = null;
        Intent intent = getIntent();
        if (intent != null) {
            imageId = intent.getStringExtra("imageid");
            mImageUri = intent.getData();
            // An effect id that is missing from FxEffectConst.sEffectsIDToName falls back to the
            // default effect.
            mSelectedEffectID = intent.getIntExtra("request_camera_effect_id", FxEffectConst.DEFAULT_EFFECT);
            mSaveLocation = intent.getStringExtra("request_save_location");
            mSaveFilename = intent.getStringExtra("request_save_filename");
            if(!FxEffectConst.sEffectsIDToName.containsKey(mSelectedEffectID)){
                mSelectedEffectID = FxEffectConst.DEFAULT_EFFECT;
            }

            mCallingPackageName = intent.getStringExtra("CallingPackageName");
            // Any CallingPackageName extra counts as a custom edit; the edit and send actions are
            // recognized on their own.
            mFromCustomEdit = mCallingPackageName != null;
            mFromGalleryEdit = "com.teltario.gallery".equals(mCallingPackageName);
            mFromEditIntent = Intent.ACTION_EDIT.equals(intent.getAction());
            mFromSendIntent = Intent.ACTION_SEND.equals(intent.getAction());
            mShowEffectSelectorAtFirst = mFromCustomEdit || mFromEditIntent || mFromSendIntent ;

        }
	
		int noEffectTitle = R.string.asus_camerafx_noeffect;
		int select_effect =FxEffectConst.sEffectsIDToTitleID.get(mSelectedEffectID);
        mActionBar.setTitle(getResources().getText(select_effect));

        final File fxFolder = new File(FxConstants.FXPICTUREFOLDER,"PhotoEffects");
        File mDebugFile = new File(fxFolder, "debug.log");
        // DEBUG is on for non-user builds, under a test monkey, or when a debug.log file exists in
        // the effects folder.
        FxConstants.DEBUG = !Build.TYPE.equalsIgnoreCase("user") || ActivityManager.isUserAMonkey() || mDebugFile.exists();

        ActivityManager am = ((ActivityManager) getSystemService(ACTIVITY_SERVICE));
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        if (null != info) {
            // Total memory in MB; below 1536, that is 1.5 GB, the device is marked low memory.
            long totalMemory = info.totalMem / 1024 / 1024;

            Log.d("FxEditorActivity", "device total memory: " + totalMemory + " mb");

            if (totalMemory < 1536) // 1.5 gb
                mLowMemoryDevice = true;
        }

        float density = getResources().getDisplayMetrics().density;
        int densityDpi = getResources().getDisplayMetrics().densityDpi;

        final String fxVersionName = getString(R.string.asus_camerafx_version_name);
        Log.e("FxEditorActivity", "onCreate fx version: " + fxVersionName + ", effect: " + FxEffectConst.sEffectsIDToName.get(mSelectedEffectID)
                + ", mFocusEffect: " + mFocusEffect + ", debugable: " + FxConstants.DEBUG + ", mLowMemoryDevice: " + mLowMemoryDevice
                + ", density: " + density + ", dpi: " + FxUtility.getDeviceDensityDpiName(densityDpi));

        // Stroke sizes are half of 24 dp and 5 dp in pixels. At density 3 the max is 72 / 2 = 36
        // px and the min 15 / 2 = 7 px after integer division.
        FxConstants.MAXSTORKESIZE = (int) FxUtility.dpToPx(getApplicationContext(), 24) / 2;
        FxConstants.MINSTORKESIZE = (int) FxUtility.dpToPx(getApplicationContext(), 5) / 2;
        FxConstants.MAXFRAMESIZE = (int) FxUtility.dpToPx(getApplicationContext(), 10);
        FxConstants.MINFRAMESIZE = (int) FxUtility.dpToPx(getApplicationContext(), 3);

        // Under a test monkey, the first .monkey file names the effect to focus on: name.monkey
        // gives NAME, used only when it matches a known effect name.
        if (ActivityManager.isUserAMonkey()){
            if(fxFolder.exists()){
                File[] files = fxFolder.listFiles(new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.toLowerCase(Locale.ENGLISH).endsWith(".monkey");
                    }
                });
                if(files != null && files.length > 0) {
                    mFocusMonkey = true;
                    mMonkeyCase = files[0].getName().substring(0 , files[0].getName().indexOf("."));
                    Log.d("FxEditorActivity", "Monkey existed ==> mMonkeyCase: " + mMonkeyCase);
                }else
                    Log.d("FxEditorActivity", "Monkey is not existed");
            }

            if(!TextUtils.isEmpty(mMonkeyCase)){
                Integer caseid =  FxEffectConst.sEffectsNameToID.get((mMonkeyCase.toUpperCase()));
                if(caseid != null){
                    Log.d("FxEditorActivity", "mMonkeyCase: " + mMonkeyCase +", caseid: " + caseid);
                    mSelectedEffectID = caseid;
                }else
                    Log.d("FxEditorActivity", "mMonkeyCase: " + mMonkeyCase);
            }

        }

        mSharedPreferences = getSharedPreferences("fx_settings", Context.MODE_PRIVATE);
        // findViews must run before setListener and init, which use the found views.
        // canAccessExternal(true) then asks for any missing storage permission.
        findViews();
        setListener();
        init();
        canAccessExternal(true);
        // An imageid extra takes priority over the data Uri; with neither, nothing is loaded.
        if (!TextUtils.isEmpty(imageId)) {
            Log.d("FxEditorActivity", "mImageId: " + imageId);
            mImageId = Long.parseLong(imageId);
            changeEffect(mSelectedEffectID);
        } else if (mImageUri != null) {
            Log.d("FxEditorActivity", "mImageUri: " + mImageUri.toString());
            changeEffect(mSelectedEffectID);
        } else {
            Log.w("FxEditorActivity", "No image is selected!!");
        }

        if( mSelectedEffectID != FxEffectConst.EFFECT_NONE) {
            sendEffectSelectGAEvent(mSelectedEffectID);
            FxEffectConst.onEffectClicked( mSelectedEffectID , mSharedPreferences);
        }

        if (mFromCustomEdit || mFromSendIntent || mFromEditIntent ) {
            showEffectSelector();
        }

        // Touch size range and stability are keyed by the screen's pixel count, so 1080 by 1920
        // gives the suffix 2073600, and they seed both the display view and TouchUnstableDetector.
        int displayTotalSize = getResources().getDisplayMetrics().widthPixels
                * getResources().getDisplayMetrics().heightPixels;

        float touchmax = mSharedPreferences.getFloat("touchsize_max_"
                + displayTotalSize, 0);
        float touchmin =  mSharedPreferences.getFloat("touchsize_min_"
                + displayTotalSize, 1);
        boolean isStable =  mSharedPreferences.getBoolean("touchsize_stable_"
                + displayTotalSize, true);
        mDisplayView.setPreferenceTouchSize(touchmax, touchmin);
        mDisplayView.setTouchSizeStable(isStable);
        TouchUnstableDetector.init(touchmax, touchmin, touchSizeDetectorCallBack);
        TouchUnstableDetector.initStable(isStable);
        // The open event's category names the launch source, checked in the order gallery edit,
        // send, edit, then the calling package.
        String  ga_source = null;
        if(mFromGalleryEdit){
            ga_source = "From Gallery Edit";
        }else if(mFromSendIntent){
            ga_source = "From Send";
        }else if(mFromEditIntent){
            ga_source = "From Edit";
        }else if(mFromCustomEdit){
            ga_source = mCallingPackageName;
        }

        if(ga_source != null)
            GATracker.sendEvents(this, ga_source, "Open", "Effect", null);
    }

    /**
     * The layout is rebuilt on configuration change and the current effect reloaded. The cached
     * bitmap survives, so changeEffect switches without reloading while it is alive.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("FxEditorActivity","onConfigurationChanged");

        if((mOldSmallestScreenWidthDp != newConfig.smallestScreenWidthDp) ||
                (mOldOrientation == Configuration.ORIENTATION_PORTRAIT)) {

        }

        setContentView(R.layout.asus_camerafx_editor_v15);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeAsUpIndicator(R.drawable.actionbar_left_right_margin);

        findViews();
        setListener();
        init();
        changeEffect(mSelectedEffectID);

    }
    /**
     * StateManager's touch tracking is cleared each time the activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        StateManager.getInstance().reset();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Matrix values 0 and 4 are the x and y scale. A container zoomed below 1 on either axis
        // is reset with true, otherwise with false.
        if(mImageContainer != null && mImageContainer.isShown()){

            float values[] = new float[9];
            mImageContainer.getMatrix().getValues(values);
            if(values[0]  < 1 || values[4] < 1){
                mImageContainer.resetMatrixAndState(true);
            }else{
                mImageContainer.resetMatrixAndState(false);
            }
        }else if(mDisplayView != null && mDisplayView.getDisplayMatrix() != null){

            // A display view zoomed out to or below its initial scale snaps back to the initial
            // matrix.
            float values[] = new float[9];
            mDisplayView.getDisplayMatrix().getValues(values);
            float now_ratio = values[0];
            mDisplayView.getInitalDisplayMatrix().getValues(values);
            float init_ratio = values[0];
            if(now_ratio <= init_ratio)
                mDisplayView.setDisplayMatrix(mDisplayView.getInitalDisplayMatrix());

        }
    }

    /**
     * A deleted original only produces a warning toast here; the editor stays open.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (canAccessExternal(false)) {
            if (!FxUtility.isFileExisted(getApplicationContext(), getImageUri())) {
                Log.e("FxEditorActivity", "Origin Image has be deleted!");
                Toast.makeText(getApplicationContext(), R.string.asus_camerafx_noimage,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.e("FxEditorActivity", "No permission to access external storage!");
        }

        // A Droste animation paused by onPause resumes here, and shake detection restarts if the
        // selector is shown.
        if (mNeedResumeAnimation) {
            resumeDrostePlayer();
            mNeedResumeAnimation = false;
        }

        if (mEffectSelector != null && mEffectSelector.isShown()) {
            enableShakeEffect();
        }

    }

    /**
     * Checks the read and write storage permissions on Android M and later and, when requestNow is
     * true, requests the missing ones. The result is cached in mCanAccessExternalStorage; earlier
     * versions return true without touching it.
     */
    private boolean canAccessExternal(boolean requestNow) {
        int currentapiVersion = Build.VERSION.SDK_INT;
        Log.d("FxEditorActivity", "[canAccessExternal] device target: " + currentapiVersion + ", requestNow: " + requestNow);
        if (currentapiVersion >= Build.VERSION_CODES.M) {
            ArrayList<String> missPermissions = new ArrayList<String>();
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                Log.w("FxEditorActivity","you don't have the READ_EXTERNAL_STORAGE permission");
                missPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                Log.w("FxEditorActivity","you don't have the WRITE_EXTERNAL_STORAGE permission");
                missPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (missPermissions.size() > 0) {
                if (requestNow) {
                    Log.d("FxEditorActivity", "request permission now");
                    String[] requestPermisisons = new String[missPermissions.size()];
                    for(int i = 0; i < missPermissions.size(); i++) {
                        requestPermisisons[i] = missPermissions.get(i);
                    }
                    ActivityCompat.requestPermissions(this, requestPermisisons,
                        REQUEST_PERMISSION);
                }
                mCanAccessExternalStorage = false;
                return false;

            } else {
                mCanAccessExternalStorage = true;
                return true;
            }

        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // REQUEST_PERMISSION matches the request in canAccessExternal. Both permissions must be
        // granted; a denial of either finishes the activity.
        if (requestCode == REQUEST_PERMISSION) {

            if (PermissionUtility.isGrantResultExist(grantResults) &&
                    canAccessExternal(false)) {

                mCanAccessExternalStorage = true;
                changeEffect(mSelectedEffectID);
            } else {

                mCanAccessExternalStorage = false;
                finishWithOutResult();
            }
        }
    }

    /**
     * Leaving the screen stops shake detection, pauses an active Droste animation and marks it for
     * resume, and cancels a running tutorial.
     */
    @Override
    protected void onPause() {
        super.onPause();
        disableShakeEffect();
        if ( mDrostePlayer !=null && mDrostePlayer.getState() == AsusFxEngine.DrostePlay.State.ACTIVE) {
            mNeedResumeAnimation = true;
            pauseDrostePlayer();
        }

        if(mTutorialRunning){
            cancalTutorial();
        }
    }

    /**
     * Rebuilds the display view's watershed mask from the container off the main thread. It then
     * reapplies motion blur or bokeh, or for other effects brings the display view back and closes
     * the progress bar.
     */
    private void refreshWatershed() {

        new AsyncTask<Void, Void, Void>() {
            Bitmap watershedMask = null;
            RectF watershedMaskRect = null;
            @Override
            protected void onPreExecute() {
                mDisplayView.setEditMode(FxConstants.MODE_EDIT);
            }

            @Override
            protected Void doInBackground(Void... params) {

                Mat tmpMaskMat = mImageContainer.getWatershedMask();
                Rect tmpMaskRect = mImageContainer.getWatershedMaskRect();

                if (tmpMaskMat != null && tmpMaskRect != null) {
                    // The container mask can be smaller than the preview, so its rectangle is
                    // scaled up. A 360 by 480 mask on a 720 by 960 bitmap scales by 2, so x 10, y
                    // 20, width 100, height 50 becomes (20, 40, 220, 140).
                    Matrix tranMatrix = new Matrix();
                    tranMatrix.setScale((float) mResizedOriginBitmap.getWidth() / tmpMaskMat.width(),
                            (float) mResizedOriginBitmap.getHeight() / tmpMaskMat.height());

                    watershedMaskRect = new RectF(tmpMaskRect.x, tmpMaskRect.y,
                            tmpMaskRect.x + tmpMaskRect.width, tmpMaskRect.y + tmpMaskRect.height);
                    tranMatrix.mapRect(watershedMaskRect);

                    watershedMask = WatershedUtility.getWatershedMaskByMat(mResizedOriginBitmap, tmpMaskMat);
                    // The mask edge is blurred with the value 7 to soften it.
                    watershedMask = FxOpenCVUtility.blurImage(watershedMask, 7);

                } else {
                    Log.w("FxEditorActivity", "applyWatershedMaskGenerally no foreground target is found!");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // A null mask and rect reach the view when the container found no foreground.
                mDisplayView.setWatershedMask(watershedMask, watershedMaskRect);
                if (mSelectedEffectID == FxEffectConst.EFFECT_MOTIONBLUR) {
                    mDisplayView.applyMotionBlur();
                }
                else if(mSelectedEffectID == FxEffectConst.EFFECT_BOKEH) {
                    mDisplayView.applyBokeh();
                }
                else {
                    mDisplayView.setVisibility(View.VISIBLE);
                    mDisplayView.bringToFront();
                    mImageContainer.resetMatrix();
                    closeProgressBar();
                }
            }

        }.execute();
    }

    /**
     * For the animated Droste the display view is made to draw its bitmap and is brought above the
     * animation overlay; a free rotation bar is hidden during the preview.
     */
    private void showOriginImage() {

        if (mSelectedEffectID == FxEffectConst.EFFECT_DROSTE && FxConstants.UI_SETTINGS[FxConstants.ENABLE_DROSTE_ANIMATION_INDEX])
        {
            mDisplayView.setShowBitmap(true);
            mDisplayView.bringToFront();
        }

        mDisplayView.showOriginImage(mResizedOriginBitmap);
        if(mDisplayView.isRotating() && mRotateFree.isSelected()){
            mRotationBar.setVisibility(View.GONE);
        }
    }

    private void hideOriginImage() {

        if (mSelectedEffectID == FxEffectConst.EFFECT_DROSTE && FxConstants.UI_SETTINGS[FxConstants.ENABLE_DROSTE_ANIMATION_INDEX])
        {
            mDisplayView.setShowBitmap(false);
        }

        mDisplayView.showOriginImage(null);
        if(mDisplayView.isRotating() && mRotateFree.isSelected()){
            mRotationBar.setVisibility(View.VISIBLE);
        }
    }

    
    
    
    /**
     * Undoes the current step per effect. Panorama and wormhole leave the editor, Droste and color
     * accent rebuild the effect from editing, the mask effects clear the erase bitmap, and the
     * watershed effects either reset the mask or fall back to state 5. Afterwards the open color
     * or grid menu closes.
     */
    private void processCancelStep()
    {
        {
            if(mSelectedEffectID == FxEffectConst.EFFECT_POLAR_PANORAMA || mSelectedEffectID == FxEffectConst.EFFECT_WORMHOLE)
            {
                finishWithOutResult();
            }
            else if(mSelectedEffectID == FxEffectConst.EFFECT_DROSTE || mSelectedEffectID == FxEffectConst.EFFECT_COLOR_ACCENT )
            {
                if (mState == 2)
                {
                    // Droste with the control view reruns its preview through message 114 after
                    // the reload.
                    changeEffect(mSelectedEffectID);
                    if(mSelectedEffectID == FxEffectConst.EFFECT_DROSTE && FxConstants.UI_SETTINGS[FxConstants.USE_DROSTE_CONTROL_INDEX])
                    {
                        mDrostePlayerHandler.removeMessages(114);
                        mDrostePlayerHandler.sendEmptyMessage(114);
                    }
                }
            }
            else if(mSelectedEffectID == FxEffectConst.EFFECT_STEAM || mSelectedEffectID == FxEffectConst.EFFECT_PIXELIZATION || mSelectedEffectID == FxEffectConst.EFFECT_SPARKLE)
            {
                mDisplayView.resetTopEraseBitmap(null);
            }
            else if(mSelectedEffectID == FxEffectConst.EFFECT_DOUBLE_EXPOSURE)
            {
                if((mState & 4) != 0){
                	resetWatershedMask();
                }
                else{
                	if(mHorizontalGridViewLayout.isShown())
                        close2ndLayerMenu(11);
                    if(mSeekbarLayout.isShown())
                        hideFxSeekbar(false);
                    mState = 5;
                    updateEffectMenu(mSelectedEffectID);
                }
            }
            else if(mSelectedEffectID == FxEffectConst.EFFECT_DISPERSION)
            {
            	if ((mState & 4) != 0) {
            		resetWatershedMask();
            	}
            	else{
            		if(mState == 1)
                    {
                        mState = 5;
                        updateEffectMenu(mSelectedEffectID);
                    }
                    else if(mState == 2)
                    {
                        mDisplayView.switchDispersionMode(0);
                        mState = 1;
                        updateEffectMenu(mSelectedEffectID);
                    }
            	}
            }
            else if(mSelectedEffectID == FxEffectConst.EFFECT_MOTIONBLUR)
            {
            	if ((mState & 4) != 0) {
            		resetWatershedMask();
            	}
            	else{
            		if(mHorizontalGridViewLayout.isShown())
                        close2ndLayerMenu(13);
                    mState = 5;
                    updateEffectMenu(mSelectedEffectID);
            	}
            }
            else if ( mSelectedEffectID == FxEffectConst.EFFECT_BOKEH )
            {
            	if ((mState & 4) != 0) {
            		resetWatershedMask();
            	}
            	else{
            		if ( mHorizontalGridViewLayout.isShown() )
            		{
                        close2ndLayerMenu(16);
            		}
                    if ( mSeekbarLayout.isShown() )
                        hideFxSeekbar(false);
                    mState = 5;
                    updateEffectMenu(mSelectedEffectID);
            	}
            }
            else
            {
            	// Generic watershed effects: while picking, bit 1, the mask is reset; while
            	// editing, bit 2, the state goes back to 5 and the container returns to foreground
            	// strokes at its default zoom.
            	if ((mState & 4) != 0) {
            		if ((mState & 1) != 0)
            			resetWatershedMask();
            		else if ((mState & 2) != 0) {
            			mState = 5;
                        mDisplayView.setEditMode(FxConstants.MODE_NONE);
                        if (mImageContainer != null)
                        {
                            mImageContainer.resetMatrix();
                            mImageContainer.setState(ImageContainer.STATE.FG);
                        }
                        updateEffectMenu(mSelectedEffectID);
            		}
            	}
            }
        }

        if (mColorSelector != null && mColorSelector.isShown())
            close2ndLayerMenu(10);
        else if(mHorizontalGridViewLayout.isShown())
        {
            if(mSelectedEffectID == FxEffectConst.EFFECT_STEAM)
                close2ndLayerMenu(3);
            else if(mSelectedEffectID == FxEffectConst.EFFECT_LENS_FLARE) {
                close2ndLayerMenu(8);
            }
            else if(mSelectedEffectID == FxEffectConst.EFFECT_RAINBOW) {
                close2ndLayerMenu(9);
            }
            else if(mSelectedEffectID == FxEffectConst.EFFECT_OUTOFBOUND) {
                close2ndLayerMenu(12);
            }
            else if(mSelectedEffectID == FxEffectConst.EFFECT_FIREWORK) {
                close2ndLayerMenu(20);
            }
        }
    }
    
    /**
     * Looks up every view of the current layout. It runs again after a configuration change,
     * because setContentView replaces the views.
     */
    private void findViews()
    {
        mMainLayout = (RelativeLayout) findViewById(R.id.mainlayout);
        mDrosteController = (LinearLayout) findViewById(R.id.drostecontroller);
        mColorSelector = findViewById(R.id.colorselector);
        mMenu_polorpanorama = (LinearLayout) findViewById(R.id.menu_polorpanorama);
        mMenu_whirlpool = (LinearLayout) findViewById(R.id.menu_whirlpool);
        mMenu_colorlab = (LinearLayout) findViewById(R.id.menu_colorlab);
        mMenu_mask = (LinearLayout) findViewById(R.id.menu_mask);
        mMenu_cartoon = (LinearLayout) findViewById(R.id.menu_cartoon);
        mMenu_lens_flare = (LinearLayout) findViewById(R.id.menu_lens_flare);
        mMenu_miniature = (LinearLayout) findViewById(R.id.menu_miniature);
        mMenu_outofbound = (LinearLayout) findViewById(R.id.menu_outofbound);
        mMenu_watershed = (LinearLayout) findViewById(R.id.menu_watershed);
        mMenu_watershed_unfolded = (LinearLayout) findViewById(R.id.menu_watershed_unfolded);
        mMenu_photoinphoto = (LinearLayout) findViewById(R.id.menu_photoinphoto);
        mMenu_double_exposure = (LinearLayout) findViewById(R.id.menu_double_exposure);
        mMenu_dispersion = (LinearLayout) findViewById(R.id.menu_dispersion);
        mMenu_motionblur = (LinearLayout) findViewById(R.id.menu_motionblur);
        mMenu_comic = (LinearLayout) findViewById(R.id.menu_comic);
        mMenu_sparkle = (LinearLayout) findViewById(R.id.menu_sparkle);
        mMenu_bokeh = (LinearLayout) findViewById(R.id.menu_bokeh);
        mMenu_mono = (LinearLayout) findViewById(R.id.menu_mono);
        mMenu_light_painting = (LinearLayout) findViewById(R.id.menu_lightpainting);
        mMenu_dehaze = (LinearLayout) findViewById(R.id.menu_dehaze);
        mMenu_oldphoto = (LinearLayout) findViewById(R.id.menu_oldphoto);
        
        mSeekbarLayout = (LinearLayout) findViewById(R.id.seekbarlayout);
        mWatershed = (RelativeLayout) findViewById(R.id.watershed);
        mImageContainer = (ImageContainer)findViewById(R.id.base_image_container);
        // The container is initialized as soon as it is found. The display view and rotation bar
        // report to mImageCallback, and the Droste control view to mDrostePlayerHandler.
        mImageContainer.initView();
        mMenu_rainbow = (LinearLayout) findViewById(R.id.menu_rainbow);
        mDisplayView = (FxImageView) findViewById(R.id.displayview);
        mDisplayView.setCallback(mImageCallback);
        mMenu_firwork = (LinearLayout) findViewById(R.id.menu_firework);
        mFxDrosteControlView = (FxDrosteControlView) findViewById(R.id.drostecontrolview);
        mFxDrosteControlView.setCallback(mDrostePlayerHandler);
        mFxDrosteControlSeekbar = (FxSeekBar) findViewById(R.id.drostecontrolseekbar);
        mFxDrosteZoomControlSeekbar = (FxSeekBar) findViewById(R.id.drostezoomcontrolseekbar);
        mDrosteFrameImageViews = new ImageView[FxConstants.DROSTEFRAMES.length];
        mDrosteFrameImageViewsSelectors = new ImageView[FxConstants.DROSTEFRAMES.length];
        for(int i = 0; i < FxConstants.DROSTEFRAMES.length; i++)
        {
            mDrosteFrameImageViews[i] = (ImageView) findViewById(FxConstants.DROSTEFRAMES[i]);
            mDrosteFrameImageViewsSelectors[i] = (ImageView) findViewById(FxConstants.DROSTEFRAMESELECTORS[i]);
        }
        mRotationBar = (FxRotationBar) findViewById(R.id.rotationbar);
        mRotationBar.setCallback(mImageCallback);
        mProgressbar = (ProgressBar) findViewById(R.id.progressbar);
        mHorizontalGridViewLayout = (LinearLayout) findViewById(R.id.horizontalgridviewlayout);
        mHorizontalGridview = findViewById(R.id.horizontalgridview);
        mGridView = (GridView) findViewById(R.id.gridview);
        mEffectSelector = findViewById(R.id.effectselector);
        mEffectGridView = (GridView) findViewById(R.id.effects_gridview);
        mEffectSwitch = (ImageView) findViewById(R.id.effect_switch);
        mPrimarySeekbarView = findViewById(R.id.primary_seekbar);
        mPrimarySeekbar = (FxSeekBar)mPrimarySeekbarView.findViewById(R.id.seekbar);
        mPrimarySeekbarPlus = (ImageButton)mPrimarySeekbarView.findViewById(R.id.seekbar_plus);
        mPrimarySeekbarLess = (ImageButton)mPrimarySeekbarView.findViewById(R.id.seekbar_less);
        mColorSquareLayout = (LinearLayout) findViewById(R.id.colorsquarelayout);
        mColorSquareGridView = (GridView) findViewById(R.id.colorsquare_gridview);
        mZoom = (ImageButton) findViewById(R.id.zoom);
        mDrosteShapeSwitch = (ImageButton) findViewById(R.id.drosteshapeswitch);
        mDrosteAnimationView = (ImageView) findViewById(R.id.drosteanimationview);
        mHint = (TextView)findViewById(R.id.hint);
        mRotateLeft = (ImageButton) findViewById(R.id.rotate_left);
        mRotateFree = (ImageButton) findViewById(R.id.rotate_free);
        mRotateRight = (ImageButton) findViewById(R.id.rotate_right);
        mShowDrosteControl = (ImageButton) findViewById(R.id.showdrostecontrol);
        mDrosteAnimationControl = (ImageButton) findViewById(R.id.drosteanimationcontroller);
        mWhirlpoolSizePlus = (ImageButton) findViewById(R.id.whirlpool_plus);
        mWhirlpoolSizeLess = (ImageButton) findViewById(R.id.whirlpool_less);
        mMaskCommon = (ImageButton) findViewById(R.id.mask_common);
        mMaskErase = (ImageButton) findViewById(R.id.mask_erase);
        mMaskSpread = (ImageButton) findViewById(R.id.mask_spread);
        mColorDropper = (ImageView) findViewById(R.id.colordropper);
        mColorDropperMask = (ImageView) findViewById(R.id.colordroppermask);
        mColorColor = (ImageButton) findViewById(R.id.color_color);
        mColorGray = (ImageButton) findViewById(R.id.color_gray);
        mColorSwitch = (ImageButton) findViewById(R.id.color_switch);
        mColorStroke = (ImageButton) findViewById(R.id.color_stroke);
        mColorReset = (ImageButton) findViewById(R.id.color_reset);
        mMaskSwitch = (ImageButton) findViewById(R.id.mask_switch);
        mMaskStroke = (ImageButton) findViewById(R.id.mask_stroke);
        mMaskReset = (ImageButton) findViewById(R.id.mask_reset);
        mDrawEdge = (ImageButton) findViewById(R.id.drawedge);
        mMoveLensFlareCenter = (ImageButton) findViewById(R.id.move_flare_center);
        mLensFlare_Selector = (ImageButton) findViewById(R.id.lensflare_selector);
        mLensFlareColorButton = (ImageButton) findViewById(R.id.lensflare_color);
        mChangeMiniatureMode = (ImageButton) findViewById(R.id.change_miniature_mode);
        mSetMiniatureBlur = (ImageButton) findViewById(R.id.set_miniature_blur);

        mSetMiniatureBlur.setSelected(false);
        
        mOutofBound_Stroke = (ImageButton) findViewById(R.id.outofbound_stroke);
        mOutofBound_Switch = (ImageButton) findViewById(R.id.outofbound_switch);
        mOutOfBound_Adjust = (ImageButton) findViewById(R.id.outofbound_adjust);
        mOutOfBound_Preview = (ImageButton) findViewById(R.id.outofbound_preview);
        mOutofBound_Reset = (ImageButton) findViewById(R.id.outofbound_reset);
        mOutofBound_BackColor = (ImageView) findViewById(R.id.outofbound_backcolor);
        mOutofBound_Frame = (ImageView) findViewById(R.id.outofbound_frame);
        
        mWatershedSwitch = (ImageButton) findViewById(R.id.watershed_switchstate);
        mWatershedDraw = (ImageButton) findViewById(R.id.watershed_draw);
        mWatershedEraser = (ImageButton) findViewById(R.id.watershed_eraser);
        mWatershedReset = (ImageButton) findViewById(R.id.watershed_reset);
        
        mPhotoInPhotoRotateX = (ImageButton) findViewById(R.id.photoinphoto_rotatex);
        mPhotoInPhotoRotateY = (ImageButton) findViewById(R.id.photoinphoto_rotatey);
        mPhotoInPhotoRotateZ = (ImageButton) findViewById(R.id.photoinphoto_rotatez);
        mPhotoInPhotoFrameSize = (ImageButton) findViewById(R.id.photoinphoto_framesize);
        mPhotoInPhotoFrameColor = (ImageView) findViewById(R.id.photoinphoto_framecolor);
        
        mColorGridView = (GridView)findViewById(R.id.colors_gridview);
        
        mDoubleExposureChoose = (ImageButton)findViewById(R.id.double_exposure_choose_button);
        mDoubleExposurePreview = (ImageButton)findViewById(R.id.double_exposure_preivew_button);
        mDoubleExposureAlpha = (ImageButton)findViewById(R.id.double_exposure_alpha_button);
        mDoubleExposureReset = (ImageButton)findViewById(R.id.double_exposure_reset);
        mRainbowSelector = (ImageButton) findViewById(R.id.rainbow_selector);
        
        mDispersionDirectionButton = (ImageButton) findViewById(R.id.dispersion_direction);
        mDispersionRecoverButton = (ImageButton) findViewById(R.id.dispersion_recover);
        mDispersionReset = (ImageButton) findViewById(R.id.dispersion_cancel);
        mDispersionEnableButton = (ImageButton) findViewById(R.id.dispersion_background);
        
        mMotionBlurFilterButton = (ImageButton) findViewById(R.id.motionblur_filter_button);
        mMotionBlurRadialButton = (ImageButton) findViewById(R.id.motionblur_radial_button);
        mMotionBlurLinearButton = (ImageButton) findViewById(R.id.motionblur_linear_button);
        mMotionBlurModeButton = (ImageButton) findViewById(R.id.motionblur_mode_button);
        
        mComicBrightBtn = (ImageButton) findViewById(R.id.comic_bright);
        mComicContrastBtn = (ImageButton) findViewById(R.id.comic_contrast);
        mComicEdgeBtn = (ImageButton) findViewById(R.id.comic_edge);
        
        mSparkleReset = (ImageButton) findViewById(R.id.sparkle_reset);
        mSparklePixel = (ImageButton) findViewById(R.id.sparkle_pixel);
        mSparkleStroke = (ImageButton) findViewById(R.id.sparkle_stroke);
        
        mBokehResetButton = (ImageButton) findViewById(R.id.bokeh_reset_button);
        mBokehMaskButton = (ImageButton) findViewById(R.id.bokeh_mask_button);
        mBokehScaleButton = (ImageButton) findViewById(R.id.bokeh_scale_button);
        mBokehHightlightButton = (ImageButton) findViewById(R.id.bokeh_highlight_button);
        
        mMonoOverlayButton = (ImageButton) findViewById(R.id.mono_overlay_button);
        mMonoGaussianButton = (ImageButton) findViewById(R.id.mono_gaussian_button);
        
        mLightPaintingMode = (ImageButton) findViewById(R.id.lightpainting_mode_button);
        mLightPaintingColor = (FxStrokeButton) findViewById(R.id.lightpainting_color_button);
        mLightPaintingEraser = (ImageButton) findViewById(R.id.lightpainting_eraser_button);
        mLightPaintingBrightness = (ImageButton) findViewById(R.id.lightpainting_brightness_button);
        
        mFireworkSelector = (ImageButton) findViewById(R.id.firework_selector);
        mFireworkErase = (ImageButton) findViewById(R.id.firework_erase);
        
        mDehazeFactorButton = (ImageButton) findViewById(R.id.dehaze_factor_button);
        mOldPhotoStyleButton = (ImageButton) findViewById(R.id.oldphoto_material_button);
    }
    


	/**
	 * Sizes the preview and save pipeline from the screen. Preview is first set to 1280; a screen
	 * whose longest edge is at most 1280 uses 720 preview, 360 mask and 1280 save. So 720 by 1280
	 * takes the smaller set, while 1080 by 1920 keeps the 1280 preview.
	 */
	private void init() {
		// fine tune the config
		FxConstants.IMAGE_PREVIEW_SIZE = 1280.0F;
		
		mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		mScreenHeight = getResources().getDisplayMetrics().heightPixels;
		
		int maxEdge = Math.max(mScreenWidth, mScreenHeight);
		if (maxEdge <= 1280) {
			FxConstants.IMAGE_SAVE_SIZE = 1280;
			FxConstants.IMAGE_PREVIEW_SIZE = 720.0F;
			FxConstants.IMAGE_MASK_SIZE = FxConstants.IMAGE_PREVIEW_SIZE / 2.0F;
		}
		
		Log.d("FxEditorActivity", "device size [" + mScreenWidth + ", " + mScreenHeight + "], "
				+ "saver: " + FxConstants.IMAGE_SAVE_SIZE + ", "
				+ "preview: " + FxConstants.IMAGE_PREVIEW_SIZE + ", "
				+ "mask: " + FxConstants.IMAGE_MASK_SIZE);
		
		// With the Droste animation enabled, the zoom seekbar is hidden and a translucent mask
		// view is added once; otherwise the animation button is hidden.
		if (!FxConstants.UI_SETTINGS[FxConstants.ENABLE_DROSTE_ANIMATION_INDEX]) {
			mDrosteAnimationControl.setVisibility(View.GONE);
		} else {
			View drosteZoomSeekbar = findViewById(R.id.drostezoomseekbar);
			drosteZoomSeekbar.setVisibility(View.GONE);
			if (mImageMask == null) {
				mImageMask = new ImageView(this);
				mImageMask.setBackgroundColor(Color.argb(50, 0, 0, 0));
				mImageMask.setAlpha(125.0f);
				mImageMask.setVisibility(View.GONE);
				mMainLayout.addView(mImageMask);
			}
		}
		
		if (FxConstants.UI_SETTINGS[FxConstants.USE_DROSTE_CONTROL_INDEX] == false) {
			mShowDrosteControl.setVisibility(View.GONE);
		}
		
		initEffectGridView();

		// UpDownController animates menus and seekbars; open2ndLayerMenu, showFxSeekbar and the
		// hide methods use it whenever it is set.
		UpDownController animationController = new UpDownController(this, mMainLayout);
		animationController.setFxSeekbar(mPrimarySeekbar);
		animationController.setFxImageView(mDisplayView);
		mCommonAnimationController = animationController;
		
        // The watershed area gets the preview margin on all four sides.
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
	 * UI_SETTINGS[7] shows one switch button per menu in place of the separate color and gray, and
	 * spread and erase, buttons.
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

	/**
	 * Cancels the saver and dialog, tears down the trackers, cancels loader tasks under the lock,
	 * and recycles the bitmaps held here.
	 */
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
	 * Refuses input while a menu animates, a seekbar message 118 or 119 is pending, a progress bar
	 * shows, the view is processing, a tutorial runs, the origin image is shown, or another view
	 * is being touched. Each refusal logs which reason held.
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
			Log.w("FxEditorActivity", "canHandleEvent: "
					+ (mCommonAnimationController != null && mCommonAnimationController.isAnimating()) + ", "
					+ (mProgressbar != null && mProgressbar.isShown()) + ", " + mDisplayView.isProcessing() + ", " + isTaskExist + ", "
					+ mTutorialRunning + ", " + mDisplayView.isShowingOriginImage() + ", " + StateManager.getInstance().dumpStatus());

			return false;
		}
		
		return true;
	}

	/**
	 * Back is handled on key up. A running tutorial is cancelled even when canHandleEvent refuses.
	 * Otherwise back closes the topmost open thing in the order below and leaves the editor only
	 * when nothing is open.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mTutorialRunning && keyCode == KeyEvent.KEYCODE_BACK) {
			cancalTutorial();
			return true;
		}

		if (!canHandleEvent()) {
			return true;
		}

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// A running save is cancelled first; Droste then needs the cancel step to rebuild the
			// preview that the save stopped.
			if (mSaver != null && mSaver.getStatus() == AsyncTask.Status.RUNNING) {
				// processing now
				Log.d("FxEditorActivity", "Cancel current saver");
				mSaver.cancel(true);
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

			// An open effect selector closes by toggling through enableEffectSwitch.
			if (mEffectSelector.isShown()) {
				enableEffectSwitch();
				break;
			}
			
			if (mColorSelector != null && mColorSelector.isShown()) {
				close2ndLayerMenu(10);
				break;
			}
			
			// The open grid belongs to the adapter's effect; for double exposure,
			// mDoubleExposureMenuType picks the choose or the preview menu id.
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
		
		return true;
	}

	/**
	 * Attaches listeners to the views just found. The primary seekbar's buttons are tagged with
	 * child index 0 for mSeekbarButtonListener.
	 */
	private void setListener() {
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

		if (mShowDrosteControl != null) {
			mShowDrosteControl.setOnClickListener(this);
		}
		if (mDrosteAnimationControl != null) {
			mDrosteAnimationControl.setOnClickListener(this);
		}

		mPrimarySeekbar.setCallback(mSeekbarCallback);
		mPrimarySeekbarPlus.setTag(R.id.seekbar, Integer.valueOf(0));
		mPrimarySeekbarLess.setTag(R.id.seekbar, Integer.valueOf(0));
		mPrimarySeekbarPlus.setOnClickListener(mSeekbarButtonListener);
		mPrimarySeekbarLess.setOnClickListener(mSeekbarButtonListener);
	}


    // for image save/load

    // for undo/redo handling

    // GridView for effect selection

    // custom horizontal GridView for effect selection, Droste selection & Paintbrush color selection

    // View for adjusting image

    // sampler for color brush selection

    // Droste frame type selection

    // And Droste animation

    // for steam tearing

    // for lens flare

    // for rainbow wash

    // for watershed


    // for watershed & double exposure

    // Opening Image from?

    // for image parameters


    // top menu

    // for Shared Preference

    @Override
    public void onClick(View view) {
        // Handles the buttons that register the activity itself: effect switch, rotation, zoom,
        // Droste, cartoon edge, lens flare and miniature.
        if (canHandleEvent()) {
            int id = view.getId();
            if (id == R.id.effect_switch) {
                enableEffectSwitch();
            } else if (id == R.id.rotate_left) {
                // Left and right rotate by -90 and 90 through applyRotation, which ignores them
                // unless mState is 2.
                applyRotation(-90);
            } else if (id == R.id.rotate_free) {
                if (!mDisplayView.isRotating()) {
                    openRotation();
                } else {
                    closeRotation();
                }
            } else if (id == R.id.rotate_right) {
                applyRotation(90);
            } else if (id == R.id.zoom) {
                if (mSeekbarLayout.isShown()) {
                    hideFxSeekbar(false);
                } else {
                    showFxSeekbar(FxConstants.APPCOLOR, FxConstants.SUBOPTION_TYPE_ZOOM, mZoomValue);
                }
            } else if (id == R.id.showdrostecontrol) {
                // The Droste control opens with full interaction, forceDisapper false, and the
                // help button follows its state.
                if (!mShowDrosteControl.isSelected()) {
                    openDrosteController(mResizedOriginBitmap, false);
                } else {
                    closeDrosteController(false, false);
                }
                checkHelpState();
            } else if (id == R.id.drosteanimationcontroller) {

                if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_DROSTE_ANIMATION_INDEX]) {
                    if (mDrostePlayer == null) {
                    } else if(mDrostePlayer.getState()==AsusFxEngine.DrostePlay.State.PAUSE){
                        resumeDrostePlayer();
                    } else if(mDrostePlayer.getState()==AsusFxEngine.DrostePlay.State.ACTIVE){
                        pauseDrostePlayer();
                    }
                }
            } else if (id == R.id.drosteshapeswitch) {
                switchDrosteShape();
            } else if (id == R.id.drawedge) {
                mDrawEdge.setSelected(!mDrawEdge.isSelected());
                mDisplayView.applyCartoonEdge(mDrawEdge.isSelected());
            } else if (id == R.id.move_flare_center) {
                moveLensFlareCenter(!mMoveLensFlareCenter.isSelected());
            } else if (id == R.id.lensflare_selector) {
                enableLensFlareSelector();
            } else if (id == R.id.lensflare_color) {
                showColorPicker();
            } else if (id == R.id.change_miniature_mode) {
                changeMiniatureMode();
            } else if (id == R.id.set_miniature_blur) {
                Log.d("FxEditorActivity", "OnClick(): set_miniature_blur");
                if (mSeekbarLayout.isShown()) {
                    hideFxSeekbar(false);
                } else {
                    showFxSeekbar(FxConstants.APPCOLOR, 7, mMiniatureBlurValue);
                }
            }
            if (ActivityManager.isUserAMonkey() && mFocusMonkey) {
            }
        }
    }

    /**
     * Marks the effect clicked in preferences, then switches only when storage is readable and the
     * original still exists, updating the selector's highlight and scroll position first.
     */
    private void onEffectClicked(int publicEffectID, int position) {
        Log.d("FxEditorActivity", "[onEffectClicked]: " + FxEffectConst.sEffectsIDToName.get(publicEffectID));
        FxEffectConst.onEffectClicked(publicEffectID, mSharedPreferences);
        if (canAccessExternal(false)) {
            if(!FxUtility.isFileExisted(getApplicationContext(), getImageUri())) {
                Log.e("FxEditorActivity", "[onEffectClicked] Origin Image has be deleted!");
                Toast.makeText(getApplicationContext(), R.string.asus_camerafx_noimage, Toast.LENGTH_SHORT).show();
                return ;
            }
            mEffectAdapter.effectClicked(position);
            mEffectAdapter.setSelectionIndex(position);
            mEffectGridView.setSelection(position);
            mEffectAdapter.notifyDataSetChanged();
            clickEffect(publicEffectID);
        } else {
            Log.e("FxEditorActivity", "No permission to access external storage!");
        }
    }

    /**
     * Only double exposure uses results. Request 9527 returns file paths from the picker, resolved
     * to a media store Uri through the first path; 9528 returns the picked Uri directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri image_uri = null;
        String[] image_paths = null;
        if (resultCode == RESULT_OK && mSelectedEffectID == FxEffectConst.EFFECT_DOUBLE_EXPOSURE) { //double exposure
            if (requestCode == 9527) {
                image_paths = data.getExtras().getStringArray("FilePath");
                if (image_paths != null && image_paths.length > 0) {
                    String PhotoId = FxUtility.findImageIdByPath(getApplicationContext(),image_paths[0]);
                    if(!TextUtils.isEmpty(PhotoId)){
                       image_uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.valueOf(PhotoId));
                       mDisplayView.setDoubleExposureBackground(image_uri);
                       updateEffectMenu(mSelectedEffectID);
                    }
                }
            } else if (requestCode == 9528) {
                image_uri = data.getData();
                mDisplayView.setDoubleExposureBackground(image_uri);
                updateEffectMenu(mSelectedEffectID);
            }
        }
    }

    private Uri getImageUri() {
        if (mImageUri != null && FxUtility.isUriFromFile(mImageUri)) {
            return mImageUri;
        }
        // A file-scheme Uri is returned as given; anything else is rebuilt from mImageId in
        // MediaStore's external images table. A negative id falls back to mImageUri as given.
        return mImageId < 0 ? mImageUri : ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,mImageId);
    }

    /**
     * Returns the saved Uri, path and effect name and finishes; under a monkey with a focus file
     * it stays open.
     */
    private void exitWithResult(Uri uri, String savePath) {
        if (!ActivityManager.isUserAMonkey() || (!mFocusMonkey)) {
            Intent data = new Intent();
            data.setData(uri);
            data.putExtra("ImagePath", savePath);
            String savePickEffect = FxEffectConst.sEffectsIDToName.get(mSelectedEffectID);
            Log.d("FxEditorActivity", "final save: " + savePickEffect);
            data.putExtra("fx_final_save_effect", savePickEffect);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Cancels work, returns RESULT_CANCELED with the original Uri and effect name, and finishes,
     * except under a monkey with a focus file.
     */
    private void finishWithOutResult() {
        if (!ActivityManager.isUserAMonkey() || (!mFocusMonkey)) {
            clearAllData();
            Intent data = new Intent();
            data.setData(getImageUri());
            String savePickEffect = FxEffectConst.sEffectsIDToName.get(mSelectedEffectID);
            data.putExtra("fx_final_save_effect", savePickEffect);
            setResult(RESULT_CANCELED, data);
            synchronized (mObject) {
                for (int idx = 0; idx < mTaskPool.size(); idx++) {
                    if(!mTaskPool.get(idx).isCancelled()) {
                        mTaskPool.get(idx).cancel(true);
                    }
                }
            }
            finish();
        }
    }

    /**
     * Discard logs a leave event for the launch source and finishes without a result. Save runs
     * the done button's handler, so it saves as if done were pressed.
     */
    private void showLeaveCheckDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(R.string.leave_check_title).setMessage(R.string.leave_check_message)
                .setNegativeButton(android.R.string.cancel, null).setNeutralButton(
                        R.string.leave_check_discard, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String category = null;
                                if (mFromGalleryEdit) {
                                    category = "From Gallery Edit";
                                } else if (mFromSendIntent) {
                                    category = "From Send";
                                } else if (mFromEditIntent) {
                                    category = "From Edit";
                                } else if (mFromCustomEdit) {
                                    category = mCallingPackageName;
                                }
                                if (category != null) {
                                    GATracker.sendEvents(FxEditorActivityV15.this, category,
                                            "Leave", "Effect", null);
                                }
                                finishWithOutResult();
                            }
                        }).setPositiveButton(R.string.leave_check_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActionbarMenuListener.onClick(mMenuDone);
                    }
                });
        builder.show();
    }

    private void showAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishWithOutResult();
            }
        });
        builder.create().show();
    }

    /**
     * Opens either a cancelable save dialog, enabled true, whose cancel stops the saver, or the
     * inline progress bar. It also marks the seekbars, rotation bar and container as processing.
     * It does nothing while a dialog is already showing.
     */
    private void openProgressBar(String message, boolean enabled) {
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            Log.e("FxEditorActivity", "openProgressBar");
            mProcessingTime = System.currentTimeMillis();
            if (enabled) {
                mProgressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
                mProgressDialog.setMessage(message);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mSaver != null) {
                            Log.d("FxEditorActivity", "Cancel saver");
                            mSaver.cancel(true);
                            mDisplayView.cancelSave();
                        }
                    }
                });
                mProgressDialog.show();
            } else {
                mProgressbar.setVisibility(View.VISIBLE);
                mProgressbar.bringToFront();
            }
            if (mFxDrosteControlSeekbar != null) {
                mFxDrosteControlSeekbar.setProcessing(true);
            }
            if (mFxDrosteZoomControlSeekbar != null) {
                mFxDrosteZoomControlSeekbar.setProcessing(true);
            }
            for (int idx = 0; idx < mSeekbarLayout.getChildCount(); idx++) {
                View child = mSeekbarLayout.getChildAt(idx);
                if (child instanceof FxSeekBar) {
                    FxSeekBar seekbar = (FxSeekBar) child;
                    seekbar.setProcessing(true);
                }
            }
            if (mRotationBar != null) {
                mRotationBar.setProcessing(true);
            }
            if (mImageContainer != null) {
                mImageContainer.setProcessing(true);
            }
        }
    }

    /**
     * Closes both kinds of progress and clears the processing marks set by openProgressBar; it
     * runs the same way when nothing is open.
     */
    private void closeProgressBar() {
        Log.d("FxEditorActivity", "closeProgressBar: " + (System.currentTimeMillis() - mProcessingTime) + " ms");
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressbar.setVisibility(View.GONE);
        if (mFxDrosteControlSeekbar != null) {
            mFxDrosteControlSeekbar.setProcessing(false);
        }
        if (mFxDrosteZoomControlSeekbar != null) {
            mFxDrosteZoomControlSeekbar.setProcessing(false);
        }
        for (int idx = 0; idx < mSeekbarLayout.getChildCount(); idx++) {
            View child = mSeekbarLayout.getChildAt(idx);
            if (child instanceof FxSeekBar) {
                FxSeekBar seekbar = (FxSeekBar) child;
                seekbar.setProcessing(false);
            }
        }
        if (mRotationBar != null) {
            mRotationBar.setProcessing(false);
        }
        if (mImageContainer != null) {
            mImageContainer.setProcessing(false);
        }
    }

    private void checkProgressStatus() {
        closeProgressBar();
    }

    /**
     * Cancels a save not already cancelled and dismisses the save dialog.
     */
    private void clearAllData() {
        if (mSaver != null && !mSaver.isCancelled()) {
            mSaver.cancel(true);
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Puts per-effect fields and views back to their defaults before a new effect loads: crop,
     * rotation, Droste, color picks, steam, miniature, lens flare, double exposure, rainbow,
     * watershed, grids and extra seekbars. The display view returns to the front and becomes
     * touchable.
     */
    private void reset() {
        mDrosteAnimationView.setImageBitmap(null);
        mDisplayView.setShowBitmap(true);
        mDisplayView.bringToFront();
        hideEffectSelector();
        mFxSeekbarEverLaunched = false;
        // reset crop
        if (mMenuCrop != null) mMenuCrop.setSelected(false);
        mCropRatio = 0;
        resetCropSelectedState();
        mState = 0;

        mDisplayView.resetStrokeSize();
        mDisplayView.resetPixelSize();

        mZoom.setVisibility(View.VISIBLE);
        mZoom.setSelected(false);
        mZoomValue = 50;

        mImageCallback.removeMessages(103);
        if (mRotationBar.isRotating()){
            mRotationBar.enableRotation(false, 0, null, null);
        }

        // droste
        mDisplayView.setSelectionShape(FxConstants.SHAPE_CIRCLE);
        mDrosteFrameType = 0;
        // closeDrosteController(true, true) also stops the Droste player.
        closeDrosteController(true, true); // reset droste

        // paintbrush
        mColorDropper.setVisibility(View.VISIBLE);
        mColorDropperMask.setVisibility(View.VISIBLE);
        mColorDropper.setSelected(false);
        resetSelectColor(-1);

        mSelectedPoints.clear();

        // steam
        if (mTopEraseBitmap != null) {
            mTopEraseBitmap.recycle();
            mTopEraseBitmap = null;
        }
        mSelectedSteamId = FxConstants.DEFAULT_STEAM_IMAGE;

        mMiniatureBlurValue = 70;
        mSetMiniatureBlur.setVisibility(View.VISIBLE);
        mSetMiniatureBlur.setSelected(false);

        mSelectedLensFlareId = FxConstants.DEFAULT_LENSFLARE_IMAGE;
        moveLensFlareCenter(false);

        // 101 selects item 1 of background category 1 in the menuType times 100 plus index
        // encoding.
        mDoubleExposureSelectedBackground = 101;
        mDoubleExposureSampleIndex = 0;
        mDoubleExposureMenuType = 0;

        mSelectedRainbowId = FxConstants.DEFAULT_RAINBOW_IMAGE;
        updateRainbowSelection();

        // clear
        mUndoOperations.clear();
        mRedoOperations.clear();

        mDisplayView.setEditMode(FxConstants.MODE_NONE);

        mComicBrightBtn.setVisibility(View.VISIBLE);
        mComicBrightBtn.setSelected(false);
        mLightPaintingModeSaver = 1;

        if (mImageContainer != null) {
            mImageContainer.destroyAll();
            mImageContainer.setTouchable(false);
            mImageContainer.setVisibility(View.INVISIBLE);
        }

        mIsUsingWatershed = false;
        mIsWatershedLocked = false;
        mWatershedSettings = 0;

        mDisplayView.setVisibility(View.VISIBLE);
        mDisplayView.bringToFront();
        mDisplayView.setTouchable(true);

        resetGridViews();
        mColorGridView.setAdapter(null);
        mColorAdapter = null;
        mGridView.setAdapter(null);
        mGridViewAdapter = null;

        // Extra seekbars added for the previous effect are removed, so only the primary one
        // remains.
        removeSeekbarBelowHorizontalGridView();
        removeSeekbarAboveColorSquare();
        setupSeekbarLayout();
    }

    /**
     * Sets the action bar title, falling back to the no-effect title for unknown ids, resets
     * mState, stores the id and rebuilds menus before loading the effect.
     */
    private void clickEffect(int publicEffectID) {
        String effect = FxEffectConst.sEffectsIDToName.get(publicEffectID);
        Log.d("FxEditorActivity", "clickEffect: " + effect);
        Integer title = FxEffectConst.sEffectsIDToTitleID.get(publicEffectID);
        if (title != null) {
            mActionBar.setTitle(getResources().getText(title));
        } else {
            mActionBar.setTitle(getResources().getText(R.string.asus_camerafx_noeffect));
        }
        mEffectSwitch.setSelected(false);
        mState = 0;
        mSelectedEffectID = publicEffectID;
        updateEffectMenu(mSelectedEffectID);
        changeEffect(mSelectedEffectID);
        sendEffectSelectGAEvent(publicEffectID);
    }

    /**
     * Resets state, then either reuses the cached preview bitmap or loads it first; without
     * storage permission nothing loads. Effects other than Droste clear the Droste selection in
     * both views.
     */
    private void changeEffect(int publicEffectID) {
        reset();
        if(mLowMemoryDevice) {
            mDisplayView.destroyCache();
        }

        if (publicEffectID != FxEffectConst.EFFECT_DROSTE) {
            mDisplayView.clearSelectionRect();
            mFxDrosteControlView.clearSelectionRect();
        }
        if (mResizedOriginBitmap != null) {
            Log.d("FxEditorActivity", "[changeEffect] mResizedOriginBitmap isRecycled: " + mResizedOriginBitmap.isRecycled());

        } else {
            Log.w("FxEditorActivity", "[changeEffect] mResizedOriginBitmap is null");
        }
        mHint.setVisibility(View.INVISIBLE);

        hideAllMenu();
        closePreviousMenu(0);

        if (FxConstants.DEBUG) {
            String effect = FxEffectConst.sEffectsIDToName.get(publicEffectID);
            Log.d("FxEditorActivity", "changeEffect: " + effect
                    + ", mResizedOriginBitmap is dead? => " + FxUtility.isBitmapDied(mResizedOriginBitmap));
        }
        if (!mCanAccessExternalStorage) {
            Log.e("FxEditorActivity", "changeEffect: no access permission!");
        } else {
            // A null or recycled bitmap starts a background load, whose finish message calls
            // switchImageEffect; otherwise switchImageEffect runs now.
            if (FxUtility.isBitmapDied(mResizedOriginBitmap)) {
                loadPreviewOriginalImage(publicEffectID);
            } else {
                switchImageEffect(publicEffectID);
            }
        }
    }

    /**
     * Starts an AsyncImageLoader on getImageUri when an id or Uri exists, and tracks it in
     * mTaskPool so teardown can cancel it.
     */
    private void loadPreviewOriginalImage(int publicEffectID) {
        if (mImageId >= 0 || mImageUri != null) {
            if(FxConstants.DEBUG) Log.d("FxEditorActivity", "loadPreviewOriginalImage: "+ FxEffectConst.sEffectsIDToName.get(publicEffectID));
            openProgressBar(getResources().getString(R.string.asus_camerafx_processing), false);
            AsyncImageLoader loader = new AsyncImageLoader(this);
            loader.execute(getImageUri());
            synchronized (mObject) {
                mTaskPool.add(loader);
            }
        }
    }

/**
 * Editor screen that switches the active effect and shows the tool menu matching that effect and
 * the current mState.
 */
    // 1: picking a region or color, 2: editing; bit 4 enables the watershed container
    // UI resources


    // Selected points of Color Accent
    // To check if seekbar is showed after effect switches
    // Watershed menu flags; bit 1 shows the folded menu

    private void switchImageEffect(final int index) {
        // Chooses the starting mState per effect and hands the cached bitmap to the display view.
        // Droste starts in 1 unless only the control view is enabled, then 2. Out-of-bound, double
        // exposure, motion blur and bokeh start in 6, and bokeh turns the watershed tool on.
        // Dispersion and color accent start in 1, the rest in 2.
        if (mDisplayView == null) {
            Log.e("FxEditorActivity", "switchImageEffect fail because mDisplayView is null");
            return;
        }

        mStartTime = System.currentTimeMillis();
        if (index == FxEffectConst.EFFECT_NONE) {
            mState = 0;
        } else {
            if (index == FxEffectConst.EFFECT_DROSTE)
                if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_DROSTE_ANIMATION_INDEX]) {
                    mState = 1;
                } else if (FxConstants.UI_SETTINGS[FxConstants.USE_DROSTE_CONTROL_INDEX]) {
                    mState = 2;
                }else{
                    mState = 1;
                }
            else if (index == FxEffectConst.EFFECT_COLOR_ACCENT)
                mState = 1;
            else if (index == FxEffectConst.EFFECT_OUTOFBOUND) {
                mState = 6;
                mWatershedSettings = 0;
                mIsUsingWatershed = false;
            } else if (index == FxEffectConst.EFFECT_DOUBLE_EXPOSURE)
                mState = 6;
            else if (index == FxEffectConst.EFFECT_DISPERSION) {
                mState = 1;
            } else if (index == FxEffectConst.EFFECT_MOTIONBLUR) {
                mState = 6;
                mWatershedSettings = 0;
                mIsUsingWatershed = false;
            } else if (index == FxEffectConst.EFFECT_BOKEH) {
                mState = 6;
                mWatershedSettings = 2;
                mIsUsingWatershed = true;
            } else {
                mState = 2;
            }
        }
        // The log reads mResizedOriginBitmap, so this method needs the bitmap to exist when it
        // runs.
        Log.e("FxEditorActivity",
                "switchImageEffect index: "
                        + FxEffectConst.sEffectsIDToName.get(Integer.valueOf(index))
                        + ", image: ["
                        + mResizedOriginBitmap.getWidth()
                        + ", "
                        + mResizedOriginBitmap.getHeight()
                        + "], mState: "
                        + mState
                        + ", Recycled: "
                        + mResizedOriginBitmap.isRecycled());

        mDisplayView.setRotation(0.0f);
        // The watershed container gets its own copy of the bitmap.
        if ((mState & 4) != 0) {
            Bitmap test = FxUtility.copyBitmap(mResizedOriginBitmap);
            mImageContainer.setImage(test);
            mImageContainer.setVisibility(View.VISIBLE);
        }
        mDisplayView.changeEffect(getImageUri(), index, mResizedOriginBitmap);
        // Colour accent starts by picking a colour: a tap on the photo picks it.
        if (index == FxEffectConst.EFFECT_COLOR_ACCENT && mState == 1) {
            mDisplayView.setEditMode(FxConstants.MODE_SELECTCOLOR);
        }
        updateEffectMenu(mSelectedEffectID);
        // The grids for thumbnails, colors, previews and color squares are rebuilt on each switch.
        initGridView(mSelectedEffectID);
        initColorGridView();
        initPreviewGridView(-1, 0);
        initColorSquareGridView(mSelectedEffectID);
        // With the Droste animation on, the controller is prepared hidden, so its selection can
        // drive the player.
        if (index == FxEffectConst.EFFECT_DROSTE
                && (mState == 1 && FxConstants.UI_SETTINGS[FxConstants.ENABLE_DROSTE_ANIMATION_INDEX])) {
            openDrosteController(mResizedOriginBitmap, true);
        }
        // init crop rect
        mImageRect = new RectF(mDisplayView.getImageBounds());
        mCropRect = new RectF(mDisplayView.getCrop());
    }

    private void hideAllMenu() {
        mMenu_polorpanorama.setVisibility(View.GONE);
        mMenu_whirlpool.setVisibility(View.GONE);
        mMenu_colorlab.setVisibility(View.GONE);
        mMenu_mask.setVisibility(View.GONE);
        mMenu_cartoon.setVisibility(View.GONE);
        mMenu_outofbound.setVisibility(View.GONE);
        mMenu_watershed.setVisibility(View.GONE);
        mMenu_watershed_unfolded.setVisibility(View.GONE);
        mMenu_photoinphoto.setVisibility(View.GONE);
        mMenu_lens_flare.setVisibility(View.GONE);
        mMenu_miniature.setVisibility(View.GONE);
        mMoveLensFlareCenter.setVisibility(View.GONE);
        mMenu_rainbow.setVisibility(View.GONE);

        mMenu_double_exposure.setVisibility(View.GONE);
        mMenu_dispersion.setVisibility(View.GONE);
        mMenu_motionblur.setVisibility(View.GONE);
        mMenu_comic.setVisibility(View.GONE);
        mMenu_sparkle.setVisibility(View.GONE);
        mMenu_bokeh.setVisibility(View.GONE);
        mMenu_mono.setVisibility(View.GONE);
        mMenu_light_painting.setVisibility(View.GONE);
        mMenu_firwork.setVisibility(View.GONE);
        mMenu_dehaze.setVisibility(View.GONE);
        mMenu_oldphoto.setVisibility(View.GONE);
    }

    private void resetSelectColor(int newSelect) {
    }

    /**
     * Hides every effect menu, then shows the one for index according to mState and sets its
     * button states, and finally shows the watershed menus when bit 4 is set. It returns early
     * until the action bar exists.
     */
    private void updateEffectMenu(final int index) {
        if (FxConstants.DEBUG)
            Log.e("FxEditorActivity", "updateEffectMenu: "
                    + FxEffectConst.sEffectsIDToName.get(Integer.valueOf(index)));

        if (mActionBarReady == false) {
            Log.e("FxEditorActivity", "ActionBar is not ready!!");
            return;
        }
        // Switch UI menu
        hideAllMenu();
        mRotateFree.setSelected(mRotationBar != null ? mRotationBar.isShowingIndicator()
                : false);
        if (FxConstants.DEBUG)
            Log.e("FxEditorActivity", "updateEffectMenu: "
                    + FxEffectConst.sEffectsIDToName.get(Integer.valueOf(index)) + ", mState: "
                    + mState);
        if (index == FxEffectConst.EFFECT_NONE) {
            // With no effect, the selector opens if it is not already shown.
            if (!mEffectSelector.isShown()) {
                enableEffectSwitch();
            }
        } else if (index == FxEffectConst.EFFECT_POLAR_PANORAMA || index == FxEffectConst.EFFECT_WORMHOLE) {
            if (mState == 2) {
                mMenu_polorpanorama.setVisibility(View.VISIBLE);
            }
        } else if (index == FxEffectConst.EFFECT_DROSTE) {

            mMenu_whirlpool.setVisibility(View.VISIBLE);
            if (mState == 1) {
                if (!FxConstants.UI_SETTINGS[FxConstants.USE_DROSTE_CONTROL_INDEX]) {
                    mHint.setVisibility(View.VISIBLE);
                    mHint.setText(R.string.asus_camerafx_selectrect);
                }
                mShowDrosteControl.setEnabled(true);
                mDrosteAnimationControl.setEnabled(true);
            } else if (mState == 2) {
                mHint.setVisibility(View.INVISIBLE);
                if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_DROSTE_ANIMATION_INDEX]) {
                    mShowDrosteControl.setEnabled(false);
                } else {
                    mShowDrosteControl.setEnabled(true);
                }
                mDrosteAnimationControl.setEnabled(false);
            }

            // The Droste shape comes from the control view when that view is in use, otherwise
            // from the display view.
            int shape = mDisplayView.getSelectionShape();
            if (FxConstants.UI_SETTINGS[FxConstants.USE_DROSTE_CONTROL_INDEX])
                shape = mFxDrosteControlView.getSelectionShape();
            if (shape == FxConstants.SHAPE_CIRCLE) {
                mDrosteShapeSwitch.setImageResource(R.drawable.ic_asus_fx_btn_circle_n);
            } else if (shape == FxConstants.SHAPE_RECTANGLE)
                mDrosteShapeSwitch.setImageResource(R.drawable.asus_fx_btn_square_p);
        } else if (index == FxEffectConst.EFFECT_LENS_FLARE) {
            if (mState == 2) {
                mMenu_lens_flare.setVisibility(View.VISIBLE);
                mMoveLensFlareCenter.setVisibility(View.VISIBLE);
            } else if (mState == 1) {
                mMenu_lens_flare.setVisibility(View.VISIBLE);
                mMoveLensFlareCenter.setVisibility(View.VISIBLE);
            }
        } else if (index == FxEffectConst.EFFECT_MINIATURE) {
            if (mState == 1) {
                mMenu_miniature.setVisibility(View.VISIBLE);
            } else if (mState == 2) {
                mMenu_miniature.setVisibility(View.VISIBLE);
                final int type = mDisplayView.getMiniatureMode();
                if (type == 1) {
                    mChangeMiniatureMode.setImageResource(R.drawable.ic_asus_fx_btn_linerblur);
                } else if (type == 2) {
                    mChangeMiniatureMode.setImageResource(R.drawable.ic_asus_fx_btn_stroke);
                }
            }
        } else if (index == FxEffectConst.EFFECT_COLOR_ACCENT) {
            if (mState == 1) {
                mHint.setVisibility(View.VISIBLE);
                mHint.setText(R.string.asus_camerafx_selectcolor);
                mColorDropperMask.setImageBitmap(null);
                resetSelectColor(0);
                mMenu_colorlab.setVisibility(View.INVISIBLE);

            } else if (mState == 2) {
                mHint.setVisibility(View.INVISIBLE);
                // In single-color mode, the mask button shows the color picked for point 0 on the
                // mask drawable.
                if (!FxConstants.UI_SETTINGS[FxConstants.ENABLE_MULTIPLE_COLOR_INDEX]) {
                    FxSelectedPoint point = mSelectedPoints.get(Integer.valueOf(0));
                    if (point != null)
                    {
                        Bitmap bitmap = FxUtility.convertDrawableColor(getApplicationContext(),
    							R.drawable.asus_fx_btn_magic_mask,
    							0,
    							point.color,
    							false,
    							false);
                        mColorDropperMask.setImageBitmap(bitmap);
                    }
                }
                if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_COLORLAB_COLOR_INDEX]) {
                    if (mDisplayView.getTouchMode() == FxConstants.TOUCHMODE_COLOR) {
                        if (FxConstants.UI_SETTINGS[7]) {
                            mColorSwitch.setImageResource(R.drawable.ic_asus_fx_btn_brush);
                        } else {
                            mColorColor.setSelected(true);
                            mColorGray.setSelected(false);
                        }
                    } else {
                        if (FxConstants.UI_SETTINGS[7]) {
                            mColorSwitch.setImageResource(R.drawable.ic_asus_fx_btn_eraser);
                        } else {
                            mColorColor.setSelected(false);
                            mColorGray.setSelected(true);
                        }
                    }
                    mColorSwitch.setImageTintList(getResources()
                            .getColorStateList(R.color.asus_camerafx_editor_hint));
                    // The stroke seekbar opens by itself only the first time after an effect
                    // switch, tracked by mFxSeekbarEverLaunched.
                    if (!mFxSeekbarEverLaunched) {
                        showFxSeekbar(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize());
                    }
                }
                mMenu_colorlab.setVisibility(View.VISIBLE);
            }
        } else if (index == FxEffectConst.EFFECT_STEAM || index == FxEffectConst.EFFECT_PIXELIZATION) {
            if (mState == 1) {
            } else if (mState == 2) {
                mHint.setVisibility(View.INVISIBLE);
                if (index == FxEffectConst.EFFECT_STEAM) {
                    mMaskCommon.setImageResource(R.drawable.ic_asus_fx_btn_rain);
                    mMaskSpread.setImageResource(R.drawable.ic_asus_fx_btn_finger);
                    mMaskErase.setImageResource(R.drawable.ic_asus_fx_btn_spray);
                } else if (index == FxEffectConst.EFFECT_PIXELIZATION) {
                    mMaskCommon.setImageResource(R.drawable.ic_asus_fx_pixel_high);
                    mMaskSpread.setImageResource(R.drawable.ic_asus_fx_btn_brush);
                    mMaskErase.setImageResource(R.drawable.ic_asus_fx_btn_eraser);
                }
                if (mDisplayView.isEraseMode()) {
                    if (FxConstants.UI_SETTINGS[7]) {
                        if (index == FxEffectConst.EFFECT_STEAM) {
                            mMaskSwitch.setImageResource(R.drawable.ic_asus_fx_btn_spray);
                        } else {
                            mMaskSwitch.setImageResource(R.drawable.ic_asus_fx_btn_eraser);
                        }
                    } else {
                        mMaskSpread.setSelected(false);
                        mMaskErase.setSelected(true);
                    }
                } else {
                    if (FxConstants.UI_SETTINGS[7]) {
                        if (index == FxEffectConst.EFFECT_STEAM) {
                            mMaskSwitch.setImageResource(R.drawable.ic_asus_fx_btn_finger);
                        } else {
                            mMaskSwitch.setImageResource(R.drawable.ic_asus_fx_btn_brush);
                        }
                    } else {
                        mMaskSpread.setSelected(true);
                        mMaskErase.setSelected(false);
                    }
                }
            }

            // Pixelization adds its pixel size seekbar before the stroke seekbar on that first
            // show.
            if (!mFxSeekbarEverLaunched) {
                if (index == FxEffectConst.EFFECT_PIXELIZATION)
                    addSecondSeekbar(FxConstants.APPCOLOR, 9, mDisplayView.getPixelSize());
                showFxSeekbar(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize());
            }

            if (index == FxEffectConst.EFFECT_PIXELIZATION) {
                if (!FxConstants.UI_SETTINGS[6]) {
                    mMaskCommon.setVisibility(View.GONE);
                } else {
                    mMaskCommon.setVisibility(View.GONE);
                }
            } else
                mMaskCommon.setVisibility(View.VISIBLE);

            mMenu_mask.setVisibility(View.VISIBLE);
        } else if (index == FxEffectConst.EFFECT_CARTOON) {
            if (mState == 2) {
                mMenu_cartoon.setVisibility(View.VISIBLE);
                mDrawEdge.setVisibility(View.VISIBLE);
                boolean isEdgeSelected = mDisplayView.getFinalFxImageEffect().mDrawEdge;
                mDrawEdge.setSelected(isEdgeSelected);
            }
        } else if (index == FxEffectConst.EFFECT_OUTOFBOUND) {
            if ((mState & 2) != 0) {
                updateOutOfBoundButton();
                updateColorIcon(mOutofBound_BackColor,
                        mDisplayView.getOutOfBoundBackColor());
                updateFrameIcon();
                mMenu_outofbound.setVisibility(View.VISIBLE);
            }
        } else if (index == FxEffectConst.EFFECT_PHOTOINPHOTO) {
            updateColorIcon(mPhotoInPhotoFrameColor,
                    mDisplayView.getPhotoInPhotoFrameColor());
            mMenu_photoinphoto.setVisibility(View.VISIBLE);
        } else if (index == FxEffectConst.EFFECT_RAINBOW) {
            if (mState == 2)
                mMenu_rainbow.setVisibility(View.VISIBLE);
            else if (mState == 1)
                mMenu_rainbow.setVisibility(View.VISIBLE);
        } else if (index == FxEffectConst.EFFECT_SPARKLE) {
            if (mState == 1) {
            } else if (mState == 2) {
                if (!mFxSeekbarEverLaunched) {
                    showFxSeekbar(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize());
                    mSparkleStroke.setSelected(true);
                }

                mMenu_sparkle.setVisibility(View.VISIBLE);
            }

        } 
        else if (index == FxEffectConst.EFFECT_DOUBLE_EXPOSURE) {
            mMenu_double_exposure.setVisibility(View.VISIBLE);
        } else if (index == FxEffectConst.EFFECT_DISPERSION) {
            mMenu_dispersion.setVisibility(View.VISIBLE);
            if (mState == 1) {
                mHint.setVisibility(View.VISIBLE);
                mHint.setText(R.string.asus_camerafx_selectdispressionedge);
                mDispersionDirectionButton.setVisibility(View.GONE);
                mDispersionRecoverButton.setVisibility(View.VISIBLE);
                mDispersionReset.setVisibility(View.GONE);
            } else if (mState == 2) {
                mHint.setVisibility(View.GONE);
                mDispersionDirectionButton.setVisibility(View.VISIBLE);
                mDispersionRecoverButton.setVisibility(View.GONE);
                mDispersionReset.setVisibility(View.VISIBLE);
            }
        } else if (index == FxEffectConst.EFFECT_MOTIONBLUR) {
            mMenu_motionblur.setVisibility(View.VISIBLE);
            mMotionBlurLinearButton
                    .setSelected(mDisplayView.isMotionBlurLinearMode());
            mMotionBlurRadialButton.setSelected(!mDisplayView
                    .isMotionBlurLinearMode());
            mMotionBlurModeButton
                    .setImageResource(mDisplayView.isMotionBlurLinearMode() ? R.drawable.ic_asus_fx_btn_motionblur
                            : R.drawable.ic_asus_fx_btn_spinblur);
        } else if (index == FxEffectConst.EFFECT_COMIC) {
            if (mState == 1) {
            } else if (mState == 2) {
                mMenu_comic.setVisibility(View.VISIBLE);
                mComicBrightBtn.setVisibility(View.GONE);
                mComicContrastBtn.setVisibility(View.GONE);
                mComicEdgeBtn.setSelected(mDisplayView.getComicEdge());
            }
        } else if (index == FxEffectConst.EFFECT_BOKEH) {
            mMenu_bokeh.setVisibility(View.VISIBLE);
        } else if (index == FxEffectConst.EFFECT_MONO) {
            mMenu_mono.setVisibility(View.VISIBLE);
        } else if (index == FxEffectConst.EFFECT_LIGHTPAINTING) {
            mMenu_light_painting.setVisibility(View.VISIBLE);
            
            mLightPaintingEraser.setSelected(mDisplayView.getLightPaintingMode() == -1 ? true : false);
            mLightPaintingColor.setSelected(!mLightPaintingEraser
                    .isSelected());
            mLightPaintingColor.setColors(mDisplayView.getLightPaintingColors());
            float StrokeProgress = mDisplayView.getLightPaintingScaleProgress(mLightPaintingModeSaver);
            mLightPaintingColor.setStrokeSize(StrokeProgress/100);
        } else if (index == FxEffectConst.EFFECT_FIREWORK) {
            if (mDisplayView.isEraseMode()) {
                mFireworkErase.setSelected(true);
            }
            else {
                mFireworkErase.setSelected(false);
                // Fireworks open the firework grid by themselves while editing, unless erasing or
                // the grid is already open.
                if (mState == 2
                        && !mHorizontalGridViewLayout.isShown())
                    enableFireworkSelector();
            }
            mMenu_firwork.setVisibility(View.VISIBLE);
        } else if (index == FxEffectConst.EFFECT_DEHAZE) {
            mMenu_dehaze.setVisibility(View.VISIBLE);
        } else if (index == FxEffectConst.EFFECT_OLDPHOTO) {
            mMenu_oldphoto.setVisibility(View.VISIBLE);

            if (!mHorizontalGridViewLayout.isShown())
                enableOldPhotoSelector();
        }

        // In the watershed stage, bit 1 of mWatershedSettings shows the folded menu, whose switch
        // icon and tint follow the container state; otherwise the unfolded draw and eraser buttons
        // are marked.
        if ((mState & 4) != 0) {
            if ((mWatershedSettings & 0x01) != 0) {
                mMenu_watershed.setVisibility(View.VISIBLE);

                if (mIsUsingWatershed
                        && mImageContainer.getState() == ImageContainer.STATE.FG) {
                    mWatershedSwitch.setImageResource(
                            R.drawable.ic_asus_fx_btn_finger);
                    mWatershedSwitch.setImageTintList(getResources()
                            .getColorStateList(R.color.asus_camerafx_editor_hint));

                } else if (mIsUsingWatershed
                        && mImageContainer.getState() == ImageContainer.STATE.ERASER) {
                    mWatershedSwitch.setImageResource(R.drawable.ic_asus_fx_btn_eraser);
                    mWatershedSwitch.setImageTintList(getResources()
                            .getColorStateList(R.color.asus_camerafx_editor_hint));
                } else {
                    mWatershedSwitch.setImageResource(
                            R.drawable.ic_asus_fx_btn_finger);
                    mWatershedSwitch.setImageTintList(getResources()
                            .getColorStateList(R.color.color_2));
                }
            } else
            {
                mMenu_watershed_unfolded.setVisibility(View.VISIBLE);
            
            	if (mIsUsingWatershed) {
                    mWatershedDraw.setSelected(mImageContainer.getState() == ImageContainer.STATE.FG);
                    mWatershedEraser.setSelected(mImageContainer.getState() == ImageContainer.STATE.ERASER);
            	}
            	else {
            		mWatershedDraw.setSelected(false);
                    mWatershedEraser.setSelected(false);
            	}
            }

            // While the tool is on and crop is closed, touches go to the container and the lock
            // shows, and a locked watershed hides the display view. Otherwise the display view
            // takes touches and comes to the front.
            if (mIsUsingWatershed && !mDisplayView.isCroping()) {
                mDisplayView.setTouchable(false);
                mImageContainer.setTouchable(true);
                mWatershedLock.setVisibility(View.VISIBLE);
                mWatershedLock.setSelected(mIsWatershedLocked);
                mDisplayView.setVisibility(mIsWatershedLocked ? View.INVISIBLE : View.VISIBLE);
            } else {
                mDisplayView.setTouchable(true);
                mImageContainer.setTouchable(false);
                mDisplayView.setVisibility(View.VISIBLE);
                mDisplayView.bringToFront();

                mWatershedLock.setVisibility(View.GONE);
            }
        }
        else {
            mWatershedLock.setVisibility(View.GONE);
        }

        updateMenuItems(index);
    }

    @SuppressLint({"HandlerLeak"})

    private void updateMenuItems(int pType) {
        if (this.mMenuApply == null || this.mMenuCancel == null || this.mMenuDone == null || this.mMenuShow == null || this.mMenuCrop == null) {
            return;
        }
        this.mMenuApply.setVisibility(View.GONE);
        this.mMenuCancel.setVisibility(View.GONE);
        if ((this.mState & 2) != 0) {
            this.mMenuShow.setVisibility(View.VISIBLE);
            this.mMenuDone.setVisibility(View.VISIBLE);
            this.mMenuCrop.setVisibility(View.VISIBLE);
        } else {
            this.mMenuShow.setVisibility(View.GONE);
            this.mMenuDone.setVisibility(View.GONE);
            this.mMenuCrop.setVisibility(View.GONE);
        }
        if (pType == FxEffectConst.EFFECT_DROSTE) {
            if (this.mState == 1) {
                if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_DROSTE_ANIMATION_INDEX]) {
                    this.mMenuShow.setVisibility(View.VISIBLE);
                    this.mMenuDone.setVisibility(View.VISIBLE);
                    this.mMenuCrop.setVisibility(View.VISIBLE);
                } else {
                    this.mMenuApply.setVisibility(View.VISIBLE);
                }
            } else if (this.mState == 2 && (!FxConstants.UI_SETTINGS[FxConstants.USE_DROSTE_CONTROL_INDEX] || FxConstants.UI_SETTINGS[FxConstants.ENABLE_DROSTE_ANIMATION_INDEX])) {
                this.mMenuCancel.setVisibility(View.VISIBLE);
            }
        } else if (pType == FxEffectConst.EFFECT_COLOR_ACCENT) {
            // Color accent shows apply while picking only in multi-color mode, once a point
            // exists.
            if (this.mState != 2 && this.mState == 1 && FxConstants.UI_SETTINGS[FxConstants.ENABLE_MULTIPLE_COLOR_INDEX] && this.mSelectedPoints.size() > 0) {
                this.mMenuApply.setVisibility(View.VISIBLE);
            }
        } else if (pType == FxEffectConst.EFFECT_STEAM) {
            if (this.mState == 2) {
            }
        } else if (pType == FxEffectConst.EFFECT_PIXELIZATION) {
            if (this.mState != 2 && this.mState == 1) {
            }
        } else if (pType == FxEffectConst.EFFECT_LENS_FLARE) {
            this.mMenuShow.setVisibility(View.VISIBLE);
            this.mMenuDone.setVisibility(View.VISIBLE);
        } else if (pType == FxEffectConst.EFFECT_MINIATURE) {
            this.mMenuShow.setVisibility(View.VISIBLE);
            this.mMenuDone.setVisibility(View.VISIBLE);
        } else if (pType != FxEffectConst.EFFECT_OUTOFBOUND) {
            if (pType == FxEffectConst.EFFECT_RAINBOW) {
                this.mMenuShow.setVisibility(View.VISIBLE);
                this.mMenuDone.setVisibility(View.VISIBLE);
            } else if (pType == FxEffectConst.EFFECT_SPARKLE) {
                this.mMenuShow.setVisibility(View.VISIBLE);
                this.mMenuDone.setVisibility(View.VISIBLE);
            } else if (pType != FxEffectConst.EFFECT_DOUBLE_EXPOSURE && pType == FxEffectConst.EFFECT_DISPERSION && this.mState != 2) {
                this.mMenuApply.setVisibility(View.VISIBLE);
            }
        }

        // isTutorialEnable is true only in the watershed stage with the tool on and locked. show,
        // done and crop are then dimmed to 0.3 alpha and disabled.
        boolean isTutorialEnable = (this.mState & 4) != 0 && this.mIsUsingWatershed && this.mIsWatershedLocked;

        this.mMenuShow.setAlpha(isTutorialEnable ? 0.3f : 1.0f);
        this.mMenuDone.setAlpha(isTutorialEnable ? 0.3f : 1.0f);
        this.mMenuCrop.setAlpha(isTutorialEnable ? 0.3f : 1.0f);

        this.mMenuShow.setEnabled(!isTutorialEnable);
        this.mMenuDone.setEnabled(!isTutorialEnable);
        this.mMenuCrop.setEnabled(!isTutorialEnable);

        checkHelpState();
    }

    /**
     * The help button shows for effects with a tutorial: always for the listed ones, for color
     * accent only while editing, and for Droste only while its control is open.
     */
    private void checkHelpState() {
        this.mMenuHelp.setVisibility(View.GONE);
        if (this.mSelectedEffectID == FxEffectConst.EFFECT_PHOTOINPHOTO
                || this.mSelectedEffectID == FxEffectConst.EFFECT_SPARKLE
                || this.mSelectedEffectID == FxEffectConst.EFFECT_LENS_FLARE
                || this.mSelectedEffectID == FxEffectConst.EFFECT_STEAM
                || this.mSelectedEffectID == FxEffectConst.EFFECT_PIXELIZATION
                || this.mSelectedEffectID == FxEffectConst.EFFECT_RAINBOW
                || this.mSelectedEffectID == FxEffectConst.EFFECT_MINIATURE) {
            this.mMenuHelp.setVisibility(View.VISIBLE);
        } else if (this.mSelectedEffectID == FxEffectConst.EFFECT_COLOR_ACCENT) {
            if (this.mState == 2) {
                this.mMenuHelp.setVisibility(View.VISIBLE);
            }
        } else if (this.mSelectedEffectID == FxEffectConst.EFFECT_DROSTE && this.mShowDrosteControl.isSelected()) {
            this.mMenuHelp.setVisibility(View.VISIBLE);
        }
    }

    private void enableEffectSwitch() {
        if (!this.mEffectSelector.isShown()) {
            open2ndLayerMenu(1);
            enableShakeEffect();
        } else {
            close2ndLayerMenu(1);
        }
    }

    /**
     * Opens free rotation. The crop, or the image bounds when there is no crop, is mapped to
     * screen coordinates through the display matrix and given to the rotation bar with the current
     * angle.
     */
    private void openRotation() {
        closePreviousMenu(5);
        Matrix matrix = this.mDisplayView.getDisplayMatrix();
        if (matrix == null) {
            Log.w("FxEditorActivity", "DisplayMatrix is not ready!");
            return;
        }
        RectF rectF = null;
        if (this.mDisplayView.getCrop() != null) {
            rectF = new RectF(this.mDisplayView.getCrop());
        }
        RectF screenImageBounds = new RectF(this.mDisplayView.getScreenImageBounds());
        if (rectF == null) {
            rectF = new RectF(screenImageBounds);
            Log.e("FxEditorActivity", "enableRotation crop is null");
        }
        matrix.mapRect(rectF);
        this.mRotationBar.enableRotation(true, this.mDisplayView.getRotation(), rectF, screenImageBounds);
        this.mRotationBar.showIndicator(this.mDisplayView.getRotation());
        this.mRotationBar.bringToFront();
        this.mRotateFree.setSelected(true);
        this.mDisplayView.setEditMode(FxConstants.MODE_ROTATE);
    }

    /**
     * Closing rotation drops any uncommitted free angle by setting the view back to 0.
     */
    private void closeRotation() {
        this.mRotationBar.enableRotation(false, 0.0f, null, null);
        this.mDisplayView.setRotation(0.0f);
        this.mDisplayView.setEditMode(FxConstants.MODE_EDIT);
        this.mRotateFree.setSelected(false);
    }

    /**
     * Crop closes other menus, enters crop mode and marks the crop button; closeCrop returns to
     * edit mode. Both refresh mCropRect.
     */
    private void openCrop() {
        closePreviousMenu(4);
        this.mDisplayView.setEditMode(FxConstants.MODE_CROP);
        this.mMenuCrop.setSelected(true);
        this.mCropRect = this.mDisplayView.getCrop();
    }

    private void closeCrop() {
        this.mDisplayView.setEditMode(FxConstants.MODE_EDIT);
        this.mMenuCrop.setSelected(false);
        this.mCropRect = this.mDisplayView.getCrop();
    }

    private void resetCropSelectedState() {
    }

    /**
     * Starts a tutorial unless one is running or a progress bar shows. Effects other than Droste
     * get a new FxImageView with the current effect and touch mode, laid over the display view;
     * its ready message 106 starts the simulation. Droste runs on the control view and starts at
     * once.
     */
    private void startTutorial() {
        if (!this.mTutorialRunning && !this.mProgressbar.isShown()) {
            closePreviousMenu(2);
            synchronized (this.mObject) {
                this.mTutorialRunning = true;
                this.mTutorialCancelling = false;
            }
            this.mMenuHelp.setImageResource(R.drawable.ic_asus_camerafx_x_cancel);
            this.mMenuHelp.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (this.mSelectedEffectID != FxEffectConst.EFFECT_DROSTE) {
                this.mTutorialView = new FxImageView(this);
                this.mTutorialView.setCallback(this.mImageCallback);
                this.mTutorialView.setTutorialRunningState(this.mTutorialRunning);
                this.mTutorialView.setTutorialEffect(this.mDisplayView.getFinalFxImageEffect());
                if (this.mSelectedEffectID == FxEffectConst.EFFECT_COLOR_ACCENT) {
                    if (this.mColorColor.isSelected()) {
                        this.mTutorialView.setTutorialTouchMode(FxConstants.TOUCHMODE_COLOR);
                    } else {
                        this.mTutorialView.setTutorialTouchMode(FxConstants.TOUCHMODE_GRAY);
                    }
                } else if (this.mMaskSpread.isSelected()) {
                    this.mTutorialView.setTutorialTouchMode(FxConstants.TOUCHMODE_SPREAD);
                } else {
                    this.mTutorialView.setTutorialTouchMode(FxConstants.TOUCHMODE_ERASE);
                }
                RelativeLayout displayAreaLayout = (RelativeLayout) findViewById(R.id.displayarea);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.mDisplayView.getLayoutParams();
                displayAreaLayout.addView(this.mTutorialView, params);
                this.mDisplayView.setVisibility(View.INVISIBLE);
                this.mTutorialView.changeEffect(getImageUri(), this.mSelectedEffectID, this.mResizedOriginBitmap);
            } else {
                this.mFxDrosteControlView.startTutorial();
                this.mFxDrosteControlSeekbar.setEnabled(false);
                this.mFxDrosteControlSeekbarValue = this.mFxDrosteControlSeekbar.getProgress();
                this.mFxDrosteZoomControlSeekbar.setEnabled(false);
                startSimulation();
            }
        }
    }

    /**
     * Builds the simulated gesture for the tutorial's image bounds and starts feeding it after 100
     * ms through message 124.
     */
    private void startSimulation() {
        RectF screenImageBounds;
        if (this.mSelectedEffectID != FxEffectConst.EFFECT_DROSTE) {
            screenImageBounds = this.mTutorialView.getScreenImageBounds();
        } else {
            screenImageBounds = this.mFxDrosteControlView.getResizedImageScreen();
        }
        this.mSimulatedTutorialEvents = generateSimulatedTouchEvents(screenImageBounds);
        this.mImageCallback.removeMessages(124);
        this.mImageCallback.sendEmptyMessageDelayed(124, 100);
    }

    /**
     * Feeds one simulated event per message 124 and schedules the next in 20 ms, so 50 events take
     * about a second. An empty queue or a cancel schedules message 125, which stops the tutorial;
     * a missing queue stops it after 20 ms.
     */
    private void simulateTutorial() {
        if (this.mSimulatedTutorialEvents == null) {
            Log.w("FxEditorActivity", "can't simulate tutorial");
            this.mImageCallback.removeMessages(125);
            this.mImageCallback.sendEmptyMessageDelayed(125, 20);
            return;
        }
        if (this.mSimulatedTutorialEvents.size() <= 0 || this.mTutorialCancelling) {
            this.mImageCallback.removeMessages(124);
            this.mImageCallback.removeMessages(125);
            this.mImageCallback.sendEmptyMessageDelayed(125, 100);
            return;
        }
        MotionEvent motionEvent = this.mSimulatedTutorialEvents.poll();
        if (motionEvent != null) {
            if (this.mSelectedEffectID != FxEffectConst.EFFECT_DROSTE) {
                this.mTutorialView.handleSimulatedEvent(motionEvent);
            } else {
                this.mFxDrosteControlView.handleTouchEvent(motionEvent);
            }
        }
        this.mImageCallback.sendEmptyMessageDelayed(124, 20);
    }

    /**
     * Cancelling marks the tutorial as cancelling and clears the queue, so the next tick stops it;
     * with no queue or an empty one it stops at once. Nothing happens while a progress bar shows.
     */
    private void cancalTutorial() {
        if (!this.mProgressbar.isShown()) {
            synchronized (this.mObject) {
                this.mTutorialCancelling = true;
            }
            Log.d("FxEditorActivity", "cancalTutorial");
            if (this.mSimulatedTutorialEvents == null) {
                stopTutorial();
            } else if (this.mSimulatedTutorialEvents.size() == 0) {
                stopTutorial();
            } else {
                this.mSimulatedTutorialEvents.clear();
            }
        }
    }

    /**
     * Ends the tutorial. It restores the display view and removes the tutorial view, or restores
     * the Droste control and its saved seekbar value, then resets StateManager and the help icon.
     */
    private void stopTutorial() {
        if (this.mTutorialRunning && !this.mProgressbar.isShown()) {
            synchronized (this.mObject) {
                this.mTutorialRunning = false;
            }
            StateManager.getInstance().reset();
            if (this.mSelectedEffectID != FxEffectConst.EFFECT_DROSTE) {
                RelativeLayout displayAreaLayout = (RelativeLayout) findViewById(R.id.displayarea);
                this.mDisplayView.setVisibility(View.VISIBLE);
                if (this.mTutorialView != null) {
                    this.mTutorialView.destroyCache();
                    this.mTutorialView.destroyController();
                }
                displayAreaLayout.removeView(this.mTutorialView);
                this.mTutorialView = null;
            } else {
                this.mFxDrosteControlView.stopTutorial();
                this.mFxDrosteControlSeekbar.setEnabled(true);
                this.mFxDrosteControlSeekbar.setProgress(this.mFxDrosteControlSeekbarValue);
                this.mFxDrosteZoomControlSeekbar.setEnabled(true);
            }
            this.mSimulatedTutorialEvents = null;
            this.mMenuHelp.setImageResource(R.drawable.ic_asus_camerafx_help);
            Log.d("FxEditorActivity", "stopTutorial");
        }
    }

    /**
     * Builds the gesture per effect from the screen image bounds with MotionEventGenerator; the
     * delay entries put pauses between strokes.
     */
    private Queue<MotionEvent> generateSimulatedTouchEvents(RectF screenImageBounds) {
        Queue<MotionEvent> list = new LinkedList<>();
        list.clear();

        if (this.mSelectedEffectID == FxEffectConst.EFFECT_PHOTOINPHOTO) {
            list.addAll(MotionEventGenerator.generateSingleMoveTouch(screenImageBounds));
            list.addAll(MotionEventGenerator.generateDelayTouch(100));
            list.addAll(MotionEventGenerator.generateMultipeScale(screenImageBounds));
            list.addAll(MotionEventGenerator.generateDelayTouch(100));
            list.addAll(MotionEventGenerator.generateMultipeRotate(screenImageBounds));
        } else if (this.mSelectedEffectID == FxEffectConst.EFFECT_SPARKLE) {
            list.addAll(MotionEventGenerator.generateSingleDrawTouch(screenImageBounds));
        } else if (this.mSelectedEffectID == FxEffectConst.EFFECT_LENS_FLARE) {
            if (!this.mMoveLensFlareCenter.isSelected()) {
                list.addAll(MotionEventGenerator.generateMultipeScale(screenImageBounds));
                list.addAll(MotionEventGenerator.generateDelayTouch(100));
                // Lens flare drags along a diagonal of half the shorter side. For 800 by 600
                // bounds centered at (400, 300) the length is 300, so the drag runs from (250,
                // 450) to (550, 150) and back.
                float length = Math.min(screenImageBounds.width(), screenImageBounds.height()) / 2.0f;
                float startX = screenImageBounds.centerX() - (length / 2.0f);
                float startY = screenImageBounds.centerY() + (length / 2.0f);
                float endX = screenImageBounds.centerX() + (length / 2.0f);
                float endY = screenImageBounds.centerY() - (length / 2.0f);
                list.addAll(MotionEventGenerator.generateSingleMoveTouch(
                        startX, startY, endX, endY));
                list.addAll(MotionEventGenerator.generateDelayTouch(100));
                list.addAll(MotionEventGenerator.generateSingleMoveTouch(endX, endY, startX, startY));
            } else {
                list.addAll(MotionEventGenerator.generateSingleMoveTouch(screenImageBounds));
                this.mTutorialView.setIsMovingLensFlareCenter(true);
            }
        } else if (this.mSelectedEffectID == FxEffectConst.EFFECT_RAINBOW) {
            list.addAll(MotionEventGenerator.generateMultipeScale(screenImageBounds));
            list.addAll(MotionEventGenerator.generateDelayTouch(100));
            list.addAll(MotionEventGenerator.generateSingleMoveTouch(screenImageBounds));
        } else if (this.mSelectedEffectID == FxEffectConst.EFFECT_MINIATURE) {
            // Mode 1 miniature drags down a fifth of the height and back, then scales and rotates.
            // Otherwise applyMiniature runs on the tutorial view unless it is in mode 2, and the
            // gesture scales, then drags left by an eighth of the longer side and back.
            if (this.mDisplayView.getMiniatureMode() == 1) {
                float startX = screenImageBounds.centerX();
                float startY = screenImageBounds.centerY();
                float endX = screenImageBounds.centerX();
                float endY = screenImageBounds.centerY() + (screenImageBounds.height() / 5.0f);
                int stepTouchMove = 10;
                int stepTouchMultipleScale = 8;
                int delayTouchMultipleScale = 15;
                int stepTouchMultipleRotate = 10;
                int delayTouchMultipleRotate = 5;
                list.addAll(MotionEventGenerator.generateSingleMoveTouch(startX, startY, endX, endY, stepTouchMove));
                list.addAll(MotionEventGenerator.generateDelayTouch(100));
                list.addAll(MotionEventGenerator.generateSingleMoveTouch(endX, endY, startX, startY, stepTouchMove));
                list.addAll(MotionEventGenerator.generateDelayTouch(100));
                list.addAll(MotionEventGenerator.generateMultipeScale(screenImageBounds, stepTouchMultipleScale,
                        delayTouchMultipleScale));
                list.addAll(MotionEventGenerator.generateDelayTouch(100));
                list.addAll(MotionEventGenerator.generateMultipeRotate(screenImageBounds, stepTouchMultipleRotate,
                        delayTouchMultipleRotate));
            } else {
                if (this.mTutorialView.getMiniatureMode() != 2) {
                    this.mTutorialView.applyMiniature();
                }
                int stepTouchMove = 10;
                int stepTouchMultipleScale = 8;
                int delayTouchMultipleScale = 15;
                list.addAll(MotionEventGenerator.generateMultipeScale(screenImageBounds, stepTouchMultipleScale,
                        delayTouchMultipleScale));
                list.addAll(MotionEventGenerator.generateDelayTouch(100));
                float offsetX = Math.max(screenImageBounds.width(), screenImageBounds.height()) / 8.0f;
                list.addAll(MotionEventGenerator.generateSingleMoveTouch(
                        screenImageBounds.centerX(), screenImageBounds.centerY(),
                        screenImageBounds.centerX() - offsetX, screenImageBounds.centerY(),
                        stepTouchMove));
                list.addAll(MotionEventGenerator.generateDelayTouch(100));
                list.addAll(MotionEventGenerator.generateSingleMoveTouch(
                        screenImageBounds.centerX() - offsetX, screenImageBounds.centerY(),
                        screenImageBounds.centerX(), screenImageBounds.centerY(),
                        stepTouchMove));
            }
        } else if (this.mSelectedEffectID == FxEffectConst.EFFECT_STEAM || this.mSelectedEffectID == FxEffectConst.EFFECT_PIXELIZATION) {
            list.addAll(MotionEventGenerator.generateSingleDrawTouch(screenImageBounds));
            this.mTutorialView.setStrokeSize(FxConstants.MAXSTORKESIZE);
        } else if (this.mSelectedEffectID == FxEffectConst.EFFECT_COLOR_ACCENT) {
            this.mTutorialView.setEditMode(FxConstants.MODE_EDIT);
            list.addAll(MotionEventGenerator.generateSingleDrawTouch(screenImageBounds));
            this.mTutorialView.setStrokeSize(FxConstants.MAXSTORKESIZE);
        } else if (this.mSelectedEffectID == FxEffectConst.EFFECT_DROSTE) {
            // Droste drags left by a quarter of the width, pauses 500 ms, and drags back.
            float length = screenImageBounds.width() / 4.0f;
            list.addAll(MotionEventGenerator.generateSingleMoveTouch(screenImageBounds.centerX(),
                    screenImageBounds.centerY(), screenImageBounds.centerX() - length,
                    screenImageBounds.centerY()));
            list.addAll(MotionEventGenerator.generateDelayTouch(500));
            list.addAll(MotionEventGenerator.generateSingleMoveTouch(screenImageBounds.centerX() - length,
                    screenImageBounds.centerY(), screenImageBounds.centerX(),
                    screenImageBounds.centerY()));
        }
        return list;
    }

    /**
     * Closes every other menu, clears selector button states, marks the button for pType, and lets
     * the animation controller show the menu; without a controller the matching view is simply
     * made visible.
     */
    private void open2ndLayerMenu(int pType) {
        if (FxConstants.DEBUG) {
            Log.d("FxEditorActivity", "open2ndLayerMenu: " + pType);
        }
        closePreviousMenu(pType);
        hideEffectSelector();
        this.mMaskCommon.setSelected(false);
        this.mShowDrosteControl.setSelected(false);
        this.mLensFlare_Selector.setSelected(false);
        if (this.mDrosteController != null) {
            this.mDrosteController.setVisibility(View.GONE);
        }
        if (this.mColorSelector != null) {
            this.mColorSelector.setVisibility(View.GONE);
        }
        if (this.mHorizontalGridViewLayout != null) {
            this.mHorizontalGridViewLayout.setVisibility(View.GONE);
        }
        if (pType == 1) {
            this.mEffectSwitch.setSelected(true);
        } else if (pType == 3) {
            this.mMaskCommon.setSelected(true);
        } else if (pType == 2) {
            this.mShowDrosteControl.setSelected(true);
        } else if (pType == 8) {
            this.mLensFlare_Selector.setSelected(true);
        } else if (pType == 9) {
            this.mRainbowSelector.setSelected(true);
        } else if (pType == 10) {
            this.mColorSelector.setVisibility(View.VISIBLE);
        } else if (pType == 18) {
            this.mLightPaintingMode.setSelected(true);
        } else if (pType == 20) {
            this.mFireworkSelector.setSelected(true);
        } else if (pType == 21) {
            this.mOldPhotoStyleButton.setSelected(true);
        }

        if (this.mCommonAnimationController != null) {
            this.mCommonAnimationController.showMenu(pType, 0, 0);
        } else if (pType == 1) {
            hideEffectSelector();
        } else if (pType == 3 || pType == 8 || pType == 9 || pType == 12 || pType == 13
                || pType == 16 || pType == 11
                || pType == 17 || pType == 18 || pType == 20 || pType == 21) {
            this.mHorizontalGridViewLayout.setVisibility(View.VISIBLE);
        } else if (pType == 2) {
            this.mDrosteController.setVisibility(View.VISIBLE);
        } else if (pType == 10) {
            this.mColorSelector.setVisibility(View.VISIBLE);
        }
    }

    // Clears the selected state of the 2nd layer menu buttons and hides the given menu
    private void close2ndLayerMenu(int menuId) {
        mEffectSwitch.setSelected(false);
        mMaskCommon.setSelected(false);
        mShowDrosteControl.setSelected(false);

        mDoubleExposureChoose.setSelected(false);
        mDoubleExposurePreview.setSelected(false);
        mLensFlare_Selector.setSelected(false);
        mMotionBlurFilterButton.setSelected(false);

        mRainbowSelector.setSelected(false);
        mBokehMaskButton.setSelected(false);  // Release the status of bokeh mask selector button
        mLightPaintingMode.setSelected(false);
        mFireworkSelector.setSelected(false);
        mOldPhotoStyleButton.setSelected(false);

        if (mCommonAnimationController != null) {
            mCommonAnimationController.hideMenu(menuId);
        } else {
            if (menuId == 1) {
                showEffectSelector();
            } else if (menuId == 3 || menuId == 8 || menuId == 9 || menuId == 12 || menuId == 13
                    || menuId == 16 || menuId == 11 || menuId == 17 || menuId == 18
                    || menuId == 20 || menuId == 21) {
                mHorizontalGridViewLayout.setVisibility(View.GONE);
            } else if (menuId == 2) {
                mDrosteController.setVisibility(View.GONE);
            } else if (menuId == 10 && mColorSelector != null) {
                mColorSelector.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Closes everything except the menu named by menuType: effect selector, Droste controller,
     * horizontal grid, color selector, crop, rotation and color square. The seekbar closes in
     * every case, without animation, and fireworks are unselected only when opening the selector,
     * 1, or crop, 4.
     */
    private void closePreviousMenu(int menuType) {
        Log.d("FxEditorActivity", "closePreviousMenu " + menuType);

        if (menuType != 1) {
            mEffectSwitch.setSelected(false);
            if (mEffectSelector.isShown()) {
                hideEffectSelector();
            }
        }

        if (menuType != 2) {
            closeDrosteController(false, true);
        }

        if (menuType != 3) {
            mMaskCommon.setSelected(false);
            if (mHorizontalGridViewLayout.isShown()) {
                mHorizontalGridViewLayout.setVisibility(View.GONE);
            }
        }

        if (menuType != 8) {
            mLensFlare_Selector.setSelected(false);
            if (mHorizontalGridViewLayout.isShown()) {
                mHorizontalGridViewLayout.setVisibility(View.GONE);
            }
        }

        if (menuType != 12) {
            if (mHorizontalGridViewLayout.isShown()) {
                mHorizontalGridViewLayout.setVisibility(View.GONE);
            }
        }

        if (menuType != 4 && mDisplayView.isCroping()) {
            closeCrop();
        }

        if (menuType != 5 && // Close rotation
            mDisplayView.isRotating()) {
            closeRotation();
        }

        // Close Seekbar
        if (mSeekbarLayout.isShown()) {
            if (mPrimarySeekbar.getSeekbarType() == 9) {
                mMaskCommon.setSelected(false);
            }
            hideFxSeekbar(true);
        }

        if (menuType != 11) {
            mDoubleExposureChoose.setSelected(false);
            if (mHorizontalGridViewLayout.isShown()) {
                mHorizontalGridViewLayout.setVisibility(View.GONE);
            }
        }

        if (menuType != 17) {
            mDoubleExposurePreview.setSelected(false);
            if (mHorizontalGridViewLayout.isShown()) {
                mHorizontalGridViewLayout.setVisibility(View.GONE);
            }
        }

        if (menuType != 9) {
            mRainbowSelector.setSelected(false);
            if (mHorizontalGridViewLayout.isShown()) {
                mHorizontalGridViewLayout.setVisibility(View.GONE);
            }
        }

        if (menuType != 10 && mColorSelector.isShown()) {
            mColorSelector.setVisibility(View.GONE);
        }

        if (menuType != 13) { // Close motion blur filter menu
            mMotionBlurFilterButton.setSelected(false);
            if (mHorizontalGridViewLayout.isShown()) {
                mHorizontalGridViewLayout.setVisibility(View.GONE);
            }
        }

        if (menuType != 16) { // Close Bokeh Mask menu
            mBokehMaskButton.setSelected(false);
            if (mHorizontalGridViewLayout.isShown()) {
                mHorizontalGridViewLayout.setVisibility(View.GONE);
            }
        }
        if (menuType != 18) { // Close Light Painting Mode menu
            mLightPaintingMode.setSelected(false);
            if (mHorizontalGridViewLayout.isShown()) {
                mHorizontalGridViewLayout.setVisibility(View.GONE);
            }
        }

        if (menuType != 19) { // Close color square
            hideColorSquare(true);
        }

        if (menuType != 20) { // Close Firework button
            mFireworkSelector.setSelected(false);
            if (mHorizontalGridViewLayout.isShown()) {
                mHorizontalGridViewLayout.setVisibility(View.GONE);
            }

            if (menuType == 1 || menuType == 4) {
                mDisplayView.unSelectFirework(false);
            }
        }

        if (menuType != 21) { // Close old photo style menu
            mOldPhotoStyleButton.setSelected(false);
            if (mHorizontalGridViewLayout.isShown()) {
                mHorizontalGridViewLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inflates a seekbar with plus and less buttons and appends it as the grid layout's last
     * child, tagged so the button listener and the remover can find it.
     */
    private void addSeekbarBelowHorizontalGridView(int color, int type, int progress) {
        LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
        View seekbarLayout = mInflater.inflate(R.layout.asusfx_submenu_seekbar_v15, mHorizontalGridViewLayout, false);
        seekbarLayout.setTag("SeekbarBelowGridView");

        FxSeekBar seekbar = (FxSeekBar) seekbarLayout.findViewById(R.id.seekbar);
        seekbar.setProgressTypeAndColor(type, color, progress);

        ImageButton plusButton = (ImageButton) seekbarLayout.findViewById(R.id.seekbar_plus);
        ImageButton lessButton = (ImageButton) seekbarLayout.findViewById(R.id.seekbar_less);
        seekbar.setCallback(mSeekbarCallback);

        plusButton.setOnClickListener(mSeekbarButtonListener);
        lessButton.setOnClickListener(mSeekbarButtonListener);

        Log.d("FxEditorActivity", "add seekbar below horizontal gridview.");
        mHorizontalGridViewLayout.addView(seekbarLayout);
    }

    private void removeSeekbarBelowHorizontalGridView() {
        int count = mHorizontalGridViewLayout.getChildCount();
        if (count > 0) {
            View seekbarLayout = mHorizontalGridViewLayout.getChildAt(count - 1);
            if (seekbarLayout != null && seekbarLayout.getTag() != null
                    && seekbarLayout.getTag().equals("SeekbarBelowGridView")) {
                Log.d("FxEditorActivity", "remove seekbar below horizontal gridview.");
                mHorizontalGridViewLayout.removeView(seekbarLayout);
            }
        }
    }

    /**
     * Inserts a seekbar at index 0 of the color square layout and returns it; type 20, the
     * firework alpha, gets the alpha icons.
     */
    private FxSeekBar addSeekbarAboveColorSquare(int color, int type, int progress) {
        LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
        View seekbarLayout = mInflater.inflate(R.layout.asusfx_submenu_seekbar_v15, mColorSquareLayout, false);
        seekbarLayout.setBackgroundColor(Color.TRANSPARENT);
        seekbarLayout.setTag("SeekbarAboveColorSquare");
        FxSeekBar seekbar = (FxSeekBar) seekbarLayout.findViewById(R.id.seekbar);
        seekbar.setProgressTypeAndColor(type, color, progress);

        ImageButton plusButton = (ImageButton) seekbarLayout.findViewById(R.id.seekbar_plus);
        ImageButton lessButton = (ImageButton) seekbarLayout.findViewById(R.id.seekbar_less);

        // Type 20 uses the alpha icons, other types the stroke icons
        if (type == 20) {
            plusButton.setBackgroundResource(R.drawable.asus_camerafx_alpha_add);
            lessButton.setBackgroundResource(R.drawable.asus_camerafx_alpha_reduce);
        } else {
            plusButton.setBackgroundResource(R.drawable.ic_asus_fx_stroke_max);
            lessButton.setBackgroundResource(R.drawable.ic_asus_fx_stroke_min);
        }

        seekbar.setCallback(mSeekbarCallback);

        plusButton.setOnClickListener(mSeekbarButtonListener);
        lessButton.setOnClickListener(mSeekbarButtonListener);

        Log.d("FxEditorActivity", "add seekbar above colorsquare picker.");
        mColorSquareLayout.addView(seekbarLayout, 0);

        return seekbar;
    }

    /**
     * Removes the tagged seekbar at the top of the color square layout, if one is there, and drops
     * the firework alpha seekbar reference.
     */
    private void removeSeekbarAboveColorSquare() {
        int count = mColorSquareLayout.getChildCount();
        if (count > 0) {
            View seekbarLayout = mColorSquareLayout.getChildAt(0);
            if (seekbarLayout != null && seekbarLayout.getTag() != null
                    && seekbarLayout.getTag().equals("SeekbarAboveColorSquare")) {
                Log.d("FxEditorActivity", "remove seekbar above colorsquare picker.");
                mColorSquareLayout.removeView(seekbarLayout);
            }
        }
        // Release the firework alpha seekbar reference
        if (mFireworkAlphaSeekbar != null) {
            mFireworkAlphaSeekbar = null;
        }
    }

    private void setupSeekbarLayout() {
        // Iterate backwards so removing a child does not skip the next one
        for (int i = mSeekbarLayout.getChildCount() - 1; i >= 0; i--) {
            View ChildView = mSeekbarLayout.getChildAt(i);
            if (!ChildView.equals(mPrimarySeekbarView)) {
                mSeekbarLayout.removeViewAt(i);
            }
        }

        mPrimarySeekbarPlus.setTag(R.id.seekbar, 0);
        mPrimarySeekbarLess.setTag(R.id.seekbar, 0);
    }

    /**
     * Inserts an extra seekbar before the primary one. Its buttons get index 0 and the primary
     * buttons' index goes up by one, so a primary at 0 becomes 1; setupSeekbarLayout puts it back
     * to 0.
     */
    private void addSecondSeekbar(int color, int type, int progress) {
        int primaryTag = 0;
        LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
        View seekbarLayout = mInflater.inflate(R.layout.asusfx_submenu_seekbar_v15, mSeekbarLayout, false);

        FxSeekBar seekbar = (FxSeekBar) seekbarLayout.findViewById(R.id.seekbar);
        seekbar.setProgressTypeAndColor(type, color, progress);

        ImageButton plusButton = (ImageButton) seekbarLayout.findViewById(R.id.seekbar_plus);
        ImageButton lessButton = (ImageButton) seekbarLayout.findViewById(R.id.seekbar_less);

        if (type == 9) {
            lessButton.setBackgroundResource(R.drawable.ic_asus_fx_pixel_high);
            plusButton.setBackgroundResource(R.drawable.ic_asus_fx_pixel_low);
        }
        seekbar.setCallback(mSeekbarCallback);

        plusButton.setOnClickListener(mSeekbarButtonListener);
        lessButton.setOnClickListener(mSeekbarButtonListener);

        mSeekbarLayout.addView(seekbarLayout, 0);

        plusButton.setTag(R.id.seekbar, primaryTag);
        lessButton.setTag(R.id.seekbar, primaryTag);
        primaryTag = (int) mPrimarySeekbarPlus.getTag(R.id.seekbar);
        mPrimarySeekbarPlus.setTag(R.id.seekbar, ++primaryTag);
        mPrimarySeekbarLess.setTag(R.id.seekbar, primaryTag);
    }

    /**
     * Whenever an extra seekbar was added it is child 0; the check leaves the primary alone
     * otherwise.
     */
    private void showSecondSeekbar() {
        View seekBarLayout = mSeekbarLayout.getChildAt(0);
        if (!seekBarLayout.equals(mPrimarySeekbarView)) {
            seekBarLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideSecondSeekbar() {
        View seekBarLayout = mSeekbarLayout.getChildAt(0);
        if (!seekBarLayout.equals(mPrimarySeekbarView)) {
            seekBarLayout.setVisibility(View.GONE);
        }
    }

    private void switchFxSeeker(int color, int type, int progress, View view) {

        // hide seekbar if seekbar already shown and seekbar type matches, otherwise show it
        if (mSeekbarLayout.isShown() && mPrimarySeekbar.getSeekbarType() == type) {
            hideFxSeekbar(false);

            if (view != null) {
               view.setSelected(false);
            }
        } else {
            showFxSeekbar(color, type, progress);

            if (view != null) {
                view.setSelected(true);
            }
        }
    }

    /**
     * Closes other menus, clears all seekbar button highlights, sets the plus and less icons for
     * type, and highlights the button that owns it. A hidden seekbar animates in with color and
     * type, while a shown one is retyped. Progress is set last so it applies to the new type.
     */
    private void showFxSeekbar(int color, int type, int progress) {
        closePreviousMenu(6);
        mZoom.setSelected(false);
        mColorDropper.setSelected(false);
        mSetMiniatureBlur.setSelected(false);
        mColorStroke.setSelected(false);
        mMaskStroke.setSelected(false);
        mOutofBound_Stroke.setSelected(false);
        mDoubleExposureAlpha.setSelected(false);
        mComicBrightBtn.setSelected(false);
        mComicContrastBtn.setSelected(false);
        mPhotoInPhotoFrameSize.setSelected(false);
        mSparklePixel.setSelected(false);
        mSparkleStroke.setSelected(false);
        mBokehScaleButton.setSelected(false);
        mBokehHightlightButton.setSelected(false);
        mMonoGaussianButton.setSelected(false);
        mMonoOverlayButton.setSelected(false);
        mLightPaintingBrightness.setSelected(false);
        mDehazeFactorButton.setSelected(false);

        mPrimarySeekbarLess.setBackgroundTintList(null);

        // Show plus button
        if(!mPrimarySeekbarPlus.isShown()){
            mPrimarySeekbarPlus.setVisibility(View.VISIBLE);
        }
        // Show less button
        if(!mPrimarySeekbarLess.isShown()){
            mPrimarySeekbarLess.setVisibility(View.VISIBLE);
        }

        // Firework strokes and the light painting eraser, type 18, hide plus and turn less into a
        // tinted reset button, matching mSeekbarButtonListener.
        if (type == 4) {
            if (mSelectedEffectID == FxEffectConst.EFFECT_FIREWORK) {
                // Remove the plus button
                mPrimarySeekbarPlus.setVisibility(View.GONE);
                mPrimarySeekbarLess.setBackgroundResource(R.drawable.ic_asus_mask_reset);
                // Above Lollipop MR1 the themed form of getColorStateList is used.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    mPrimarySeekbarLess.setBackgroundTintList(getResources()
                            .getColorStateList(R.color.asus_fx_click_button_selector, getTheme()));
                } else {
                    mPrimarySeekbarLess.setBackgroundTintList(getResources()
                            .getColorStateList(R.color.asus_fx_click_button_selector));
                }
            } else {
                mPrimarySeekbarPlus.setBackgroundResource(R.drawable.ic_asus_fx_stroke_max);
                mPrimarySeekbarLess.setBackgroundResource(R.drawable.ic_asus_fx_stroke_min);
            }
            mColorStroke.setSelected(true);
            mMaskStroke.setSelected(true);
            mOutofBound_Stroke.setSelected(true);
        } else if (type == 9) {
            mPrimarySeekbarLess.setBackgroundResource(R.drawable.ic_asus_fx_pixel_high);
            mPrimarySeekbarPlus.setBackgroundResource(R.drawable.ic_asus_fx_pixel_low);
        }else if (type == 18) {
            // Mark the eraser button as selected
            mLightPaintingEraser.setSelected(true);
            // Remove the plus button
            mPrimarySeekbarPlus.setVisibility(View.GONE);
            mPrimarySeekbarLess.setBackgroundResource(R.drawable.ic_asus_mask_reset);
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                mPrimarySeekbarLess.setBackgroundTintList(getResources()
                        .getColorStateList(R.color.asus_fx_click_button_selector,getTheme()));
            } else {
                mPrimarySeekbarLess.setBackgroundTintList(getResources()
                        .getColorStateList(R.color.asus_fx_click_button_selector));
            }
        } else {
            mPrimarySeekbarPlus.setBackgroundResource(R.drawable.ic_asus_fx_resize_add);
            mPrimarySeekbarLess.setBackgroundResource(R.drawable.ic_asus_fx_resize_reduce);
            if (type == FxConstants.SUBOPTION_TYPE_ZOOM) {
                mZoom.setSelected(true);
            } else if (type == FxConstants.SUBOPTION_TYPE_THREADHOLD) {
                mColorDropper.setSelected(true);
            } else if (type == 7) {
                mSetMiniatureBlur.setSelected(true);
            } else if (type == 10) {
                mDoubleExposureAlpha.setSelected(true);
            } else if (type == 11) {
                mComicBrightBtn.setSelected(true);
            } else if (type == 17) {
                mComicContrastBtn.setSelected(true);
            } else if (type == 12) {
                mPhotoInPhotoFrameSize.setSelected(true);
            } else if (type == 13) {
                mBokehScaleButton.setSelected(true);
            } else if (type == 14) {
                mBokehHightlightButton.setSelected(true);
            } else if (type == 15) { // Turn Mono blur status to true
                mMonoGaussianButton.setSelected(true);
            } else if (type == 16) { // Turn Mono mask status to true
                mMonoOverlayButton.setSelected(true);
            } else if(type == 21) {
                mLightPaintingBrightness.setSelected(true);
            } else if(type == 22) {
                mDehazeFactorButton.setSelected(true);
            }
        }

        if (!mSeekbarLayout.isShown()) {
            if (mCommonAnimationController != null) {
                mCommonAnimationController.showMenu(6, color, type);
            }
        } else {
            // A shown seekbar keeps its place and only changes type and color.
            mPrimarySeekbar.setProgressTypeAndColor(type, color);
        }

        mPrimarySeekbar.setProgress(progress);
        mFxSeekbarEverLaunched = true;
    }

    /**
     * Clears the seekbar button highlights and hides the seekbar, animated unless simple is true
     * or no controller exists.
     */
    private void hideFxSeekbar(boolean simple) {
        mZoom.setSelected(false);
        mColorDropper.setSelected(false);
        mSetMiniatureBlur.setSelected(false);
        mColorStroke.setSelected(false);
        mMaskStroke.setSelected(false);
        mOutofBound_Stroke.setSelected(false);
        mDoubleExposureAlpha.setSelected(false);
        mComicBrightBtn.setSelected(false);
        mComicContrastBtn.setSelected(false);
        mPhotoInPhotoFrameSize.setSelected(false);
        mSparklePixel.setSelected(false);
        mBokehScaleButton.setSelected(false);
        mBokehHightlightButton.setSelected(false);
        mMonoGaussianButton.setSelected(false);
        mMonoOverlayButton.setSelected(false);
        mLightPaintingBrightness.setSelected(false);
        mDehazeFactorButton.setSelected(false);

        if(!simple && mCommonAnimationController != null) {
            mCommonAnimationController.hideMenu(6);
        }else{
            mSeekbarLayout.setVisibility(View.GONE);
        }
    }

    private void showColorSquare() {
        closePreviousMenu(19);
        if (mCommonAnimationController != null) {
            mCommonAnimationController.showMenu(19, 0, 0);
        }
    }

    private void hideColorSquare(boolean simple) {
        if(!simple && mCommonAnimationController != null) {
            mCommonAnimationController.hideMenu(19);
        } else {
            mColorSquareLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Zoom is centered on 50: 50 sends 0, 80 sends 30 and 20 sends -30.
     */
    private void applyZoomSize(int square_size) {
        square_size = square_size - 50;
        if (mDisplayView != null) {
            mDisplayView.onZoomSizeChanged(square_size);
        }
    }

    /**
     * Rotation applies only while editing, mState 2; a degree of 0 resets the view and the
     * rotation bar instead.
     */
    private void applyRotation(int degree) {
        if (mState == 2) {
            if (Math.abs(degree) > 0.5) {
                mDisplayView.onDegreeChanged(degree);
            } else {
                mDisplayView.setRotation(0);
                mRotationBar.setDegree(0);
            }
        }
    }

    /**
     * Applying colors moves color accent from picking to editing and sends all selected points.
     */
    private void applyColorPoints() {
        if (mState == 1) {
            mState = 2;
        }

        mDisplayView.setEditMode(FxConstants.MODE_EDIT);
        mDisplayView.applyColors(mSelectedPoints);
    }

    /**
     * Reads the tapped pixel of the preview; a failed read leaves color 0 and is logged.
     * Single-color mode replaces point 0 with the default threshold. Negative coordinates are
     * ignored entirely.
     */
    private void addColor(int x, int y) {
        if (x >= 0 && y >= 0) {

            Point p = new Point(x, y);
            int color = 0;

            try {
                color = mResizedOriginBitmap.getPixel(x, y);
            } catch (Exception e) {
                Log.e("FxEditorActivity","[addColor]: can't get pixel rgb on [" + x + ", " + y + "] " + e);
            }

            if (!FxConstants.UI_SETTINGS[FxConstants.ENABLE_MULTIPLE_COLOR_INDEX]) {
                FxSelectedPoint point = new FxSelectedPoint(p, color, FxConstants.MASKDEFAULTTHREADHOLD);
                mSelectedPoints.put(0, point);
            }

            updateMenuItems(mSelectedEffectID);
        }
    }

    /**
     * Returns the first point with an exactly equal color in map iteration order, or null.
     */
    private FxSelectedPoint findSelectedPointByColor(int color){
        FxSelectedPoint selectedPoint = null;
        for(Iterator<Map.Entry<Integer, FxSelectedPoint>> it = mSelectedPoints.entrySet().iterator(); it.hasNext();){
            Map.Entry<Integer, FxSelectedPoint> e = it.next();
            FxSelectedPoint p = e.getValue();
            if(p.color == color) {
                selectedPoint = p;
                break;
            }
        }
        return selectedPoint;
    }


    /**
     * Toggles color accent between the color and gray brush, updating the switch icon or the two
     * buttons, and opens the stroke seekbar in the two-button layout.
     */
    private void switchColorLabMode() {
        int currentMode = mDisplayView.getTouchMode();

        if (FxConstants.DEBUG) Log.d("FxEditorActivity", "switchColorLabMode: " + currentMode);
        // from color to gray
        if (currentMode == FxConstants.TOUCHMODE_COLOR) {

            mDisplayView.switchTouchMode(FxConstants.TOUCHMODE_GRAY);
            if (FxConstants.UI_SETTINGS[7]) {
                mColorSwitch.setImageResource(R.drawable.ic_asus_fx_btn_eraser);
            } else {
                mColorColor.setSelected(false);
                mColorGray.setSelected(true);

                showFxSeekbar(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize());
            }
            // back to color
        } else {
            mDisplayView.switchTouchMode(FxConstants.TOUCHMODE_COLOR);
            if (FxConstants.UI_SETTINGS[7]) {
                mColorSwitch.setImageResource(R.drawable.ic_asus_fx_btn_brush);
            } else {
                mColorSwitch.setImageResource(R.drawable.ic_asus_fx_btn_brush);
                mColorColor.setSelected(true);
                mColorGray.setSelected(false);

                showFxSeekbar(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize());
            }
        }
        mColorSwitch.setImageTintList(getResources().getColorStateList(R.color.asus_camerafx_editor_hint));
    }

    /**
     * Three-way button. In another mode it enters color and shows the stroke seekbar. In color it
     * hides a shown stroke seekbar, retypes another shown seekbar to stroke, and with no seekbar
     * leaves for adjust mode.
     */
    private void switchColorColorMode() {
        mColorGray.setSelected(false);
        int currentMode = mDisplayView.getTouchMode();
        if (FxConstants.DEBUG) Log.d("FxEditorActivity", "switchColorColorMode: " + currentMode);

        if (currentMode == FxConstants.TOUCHMODE_COLOR) {
            if (mSeekbarLayout.isShown()) {
                int seekbarType = mPrimarySeekbar.getSeekbarType();

                if (seekbarType == 4) {
                    hideFxSeekbar(false);
                } else {
                    showFxSeekbar(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize());
                }
            } else {
                mColorColor.setSelected(false);
                mDisplayView.switchTouchMode(FxConstants.TOUCHMODE_ADJUST);
            }
        } else {
            mColorColor.setSelected(true);
            mDisplayView.switchTouchMode(FxConstants.TOUCHMODE_COLOR);
            showFxSeekbar(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize());
        }
    }

    /**
     * Same three-way logic as switchColorColorMode, for the gray brush.
     */
    private void switchColorGrayMode() {
        mColorColor.setSelected(false);
        int currentMode = mDisplayView.getTouchMode();
        if (FxConstants.DEBUG) Log.d("FxEditorActivity", "switchColorGrayMode: " + currentMode);

        if (currentMode == FxConstants.TOUCHMODE_GRAY) {
            if (mSeekbarLayout.isShown()) {
                int seekbarType = mPrimarySeekbar.getSeekbarType();

                if (seekbarType == 4) {
                    hideFxSeekbar(false);
                } else {
                    showFxSeekbar(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize());
                }
            } else {
                mColorGray.setSelected(false);
                mDisplayView.switchTouchMode(FxConstants.TOUCHMODE_ADJUST);
            }
        } else {
            mColorGray.setSelected(true);
            mDisplayView.switchTouchMode(FxConstants.TOUCHMODE_GRAY);
            showFxSeekbar(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize());
        }
    }

    /**
     * @brief This method help to switch Spread and Erase mode.
     */
    private void switchEraseSpreadMode() {
        // Toggles between erase and spread. The switch icon depends on steam versus pixelization,
        // and the two-button layout reopens the stroke seekbar.
        if (mDisplayView.isEraseMode()) {
            if (FxConstants.UI_SETTINGS[7]) {
                if (mSelectedEffectID == FxEffectConst.EFFECT_STEAM) {
                    mMaskSwitch.setImageResource(R.drawable.ic_asus_fx_btn_finger);
                } else {
                    mMaskSwitch.setImageResource(R.drawable.ic_asus_fx_btn_brush);
                }
            } else {
                mMaskSpread.setSelected(true);
                mMaskErase.setSelected(false);
                showFxSeekbar(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize());
            }
            mDisplayView.switchTouchMode(FxConstants.TOUCHMODE_SPREAD);
        } else {
            if (FxConstants.UI_SETTINGS[7]) {
                if (mSelectedEffectID == FxEffectConst.EFFECT_STEAM) {
                    mMaskSwitch.setImageResource(R.drawable.ic_asus_fx_btn_spray);
                } else {
                    mMaskSwitch.setImageResource(R.drawable.ic_asus_fx_btn_eraser);
                }
            } else {
                mMaskSpread.setSelected(false);
                mMaskErase.setSelected(true);
                showFxSeekbar(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize());
            }
            mDisplayView.switchTouchMode(FxConstants.TOUCHMODE_ERASE);
        }
    }

    /**
     * Erase button in the switch layout. Entering erase shows the stroke seekbar; pressing again
     * hides a shown stroke seekbar, or otherwise leaves for adjust mode.
     */
    private void switchEraseMode() {
        mMaskSpread.setSelected(false);
        if (FxConstants.DEBUG) Log.d("FxEditorActivity", "switchEraseMode: " + mDisplayView.getTouchMode());

        if (mDisplayView.isEraseMode()) {
            if (mSeekbarLayout.isShown()) {
                int seekbarType = mPrimarySeekbar.getSeekbarType();
                
                if (seekbarType == 4) {
                    hideFxSeekbar(false);
                } else {
                    mMaskErase.setSelected(false);
                    mDisplayView.switchTouchMode(FxConstants.TOUCHMODE_ADJUST);
                }
            } else {
                mMaskErase.setSelected(false);
                mDisplayView.switchTouchMode(FxConstants.TOUCHMODE_ADJUST);
            }
        } else {
            mMaskErase.setSelected(true);
            mDisplayView.switchTouchMode(FxConstants.TOUCHMODE_ERASE);
            showFxSeekbar(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize());
        }
    }

    /**
     * Spread counterpart of switchEraseMode.
     */
    private void switchSpreadMode() {
        mMaskErase.setSelected(false);
        if (FxConstants.DEBUG) Log.d("FxEditorActivity", "switchSpreadMode: " + mDisplayView.getTouchMode());
        
        if (mDisplayView.isSpreadMode()) {
            if (mSeekbarLayout.isShown()) {
                int seekbarType = mPrimarySeekbar.getSeekbarType();
                
                if (seekbarType == 4) {
                    hideFxSeekbar(false);
                } else {
                    mMaskSpread.setSelected(false);
                    mDisplayView.switchTouchMode(FxConstants.TOUCHMODE_ADJUST);
                }
            } else {
                mMaskSpread.setSelected(false);
                mDisplayView.switchTouchMode(FxConstants.TOUCHMODE_ADJUST);
            }
        } else {
            mMaskSpread.setSelected(true);
            mDisplayView.switchTouchMode(FxConstants.TOUCHMODE_SPREAD);
            showFxSeekbar(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize());
        }
    }

    /**
     * With the control view, the inner area and shape come from it and there is no outer area.
     * Otherwise both areas come from the display view and are mapped back through the inverse
     * display matrix. The result applies with the current zoom and frame.
     */
    private void applyDroste(boolean save_directly) {

        RectF outterArea = null;
        RectF innerArea;
        int shape;
        if (FxConstants.UI_SETTINGS[FxConstants.USE_DROSTE_CONTROL_INDEX]) {
            innerArea = new RectF(mFxDrosteControlView.getInnerSelectionArea());
            shape = mFxDrosteControlView.getSelectionShape();
        } else {
            innerArea = new RectF(mDisplayView.getInnerSelectionArea());
            outterArea = new RectF(mDisplayView.getOutterSelectionArea());
            shape = mDisplayView.getSelectionShape();

            Matrix InverseMatrix = mDisplayView.getDisplayMatrixInverse();

            if (InverseMatrix != null) {
                InverseMatrix.mapRect(innerArea);
                InverseMatrix.mapRect(outterArea);
            }
        }

        mDisplayView.applyDroste(innerArea, outterArea, mDrosteZoom, shape, mDrosteFrameType, save_directly);
    }

    /**
     * A frame change reapplies Droste while editing, or reruns the preview through message 114
     * while picking; without the control view it does nothing.
     */
    private void switchDrosteFrame() {
        if (FxConstants.UI_SETTINGS[FxConstants.USE_DROSTE_CONTROL_INDEX]) {
            if (mState == 2) {
                applyDroste(false);
            } else {
                mDrostePlayerHandler.removeMessages(114);
                mDrostePlayerHandler.sendEmptyMessage(114);
            }
        }
    }

    /**
     * Toggles between circle and rectangle on whichever view owns the selection, updates the icon,
     * and reapplies or reruns the preview; without the control view, picking returns to area
     * selection.
     */
    private void switchDrosteShape() {
        int oldShape;
        if (FxConstants.UI_SETTINGS[FxConstants.USE_DROSTE_CONTROL_INDEX]) {
            oldShape = mFxDrosteControlView.getSelectionShape();
        } else {
            oldShape = mDisplayView.getSelectionShape();
        }
        if (FxConstants.DEBUG) Log.d("FxEditorActivity", "switchDrosteShape oldShape: " + oldShape);
        int newShape = FxConstants.SHAPE_RECTANGLE;

        // toggle between shape 1 and shape 2
        if (oldShape == FxConstants.SHAPE_CIRCLE) {
            mDrosteShapeSwitch.setImageResource(R.drawable.asus_fx_btn_square_p);
            newShape = FxConstants.SHAPE_RECTANGLE;
        } else if (oldShape == FxConstants.SHAPE_RECTANGLE) {
            mDrosteShapeSwitch.setImageResource(R.drawable.ic_asus_fx_btn_circle_n);
            newShape = FxConstants.SHAPE_CIRCLE;
        }

        if (FxConstants.UI_SETTINGS[FxConstants.USE_DROSTE_CONTROL_INDEX]) {
            mFxDrosteControlView.setSelectionShape(newShape);
            if (mState == 2) {
                applyDroste(false);
            } else {
                mDrostePlayerHandler.removeMessages(114);
                mDrostePlayerHandler.sendEmptyMessage(114);
            }
        } else {
            mDisplayView.setSelectionShape(newShape);
            if (mState == 2) {
                applyDroste(false);
            } else {
                mDisplayView.setEditMode(FxConstants.MODE_SELECTAREA);
            }
        }
    }

    /**
     * Shows the latest animation frame. With the animation enabled it goes into the overlay view
     * and the display view stops drawing its bitmap; otherwise it is resized to the preview size
     * and set as the display background. Nothing happens while the player is INACTIVE or the frame
     * is recycled.
     */
    private void refreshFloatingPrivew() {
        boolean updatefloatingDroste = mSelectedEffectID == FxEffectConst.EFFECT_DROSTE;

        if ((FxConstants.UI_SETTINGS[FxConstants.ENABLE_DROSTE_ANIMATION_INDEX] || updatefloatingDroste)) {

            if (mDrostePlayer == null
                    || mDrostePlayer.getState() != AsusFxEngine.DrostePlay.State.INACTIVE) {

                if (FxUtility.isBitmapAlive(mDrosteAnimationBitmap)) {

                    if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_DROSTE_ANIMATION_INDEX]) {
                        mDrosteAnimationView
                        .setImageBitmap(mDrosteAnimationBitmap);

                        if (!mDrosteAnimationView.isShown()) {
                            mDrosteAnimationView.setVisibility(View.VISIBLE);
                        }
                        mDisplayView.setShowBitmap(false);
                    } else {
                        mDrosteAnimationBitmap = FxUtility.resizeImage(mDrosteAnimationBitmap, mResizedOriginBitmap.getWidth(),
                                mResizedOriginBitmap.getHeight());
                        mDisplayView.changeBackground(mDrosteAnimationBitmap);
                    }
                }
            }
        }
    }

    /**
     * Shows only the selector for mDrosteFrameType; an unknown type highlights frame 0.
     */
    private void updateWhrilpoolFrameSelection() {
        int index;
        for (int i = 0; i < mDrosteFrameImageViewsSelectors.length; i++) {
            mDrosteFrameImageViewsSelectors[i].setVisibility(View.INVISIBLE);
        }

        index = 0;
        if (mDrosteFrameType == 0) {
            index = 0;
        } else if (mDrosteFrameType == 1) {
            index = 1;
        } else if (mDrosteFrameType == 2) {
            index = 2;
        }

        mDrosteFrameImageViewsSelectors[index].setVisibility(View.VISIBLE);

    }

    private void updateDrostePreview() {
        if (mSelectedEffectID == FxEffectConst.EFFECT_DROSTE) {
            applyDroste(false);
        }
    }

    /**
     * Starts the animation while picking; in editing, state 2, it returns. A rectangle in the
     * control view becomes shape 1 for the player and anything else shape 2.
     */
    private void startDrostePlayer(Bitmap bitmap) {
        Log.d("FxEditorActivity", "startDrostePlayer: " + mState);

        if (mState == 2) {
            return;
        }

        if (mDrostePlayer == null) {
            mDrostePlayer = AsusFxEngine.DrostePlay.getInstacnce();
        }

        mDrostePlayer.reset();
        int shape;
        RectF innerSelection = new RectF(mFxDrosteControlView.getInnerSelectionArea());

        // the player uses the opposite shape code of the control view
        if (mFxDrosteControlView.getSelectionShape() == FxConstants.SHAPE_RECTANGLE)
            shape = 1;
        else
            shape = 2;

        // The selection is clamped inside the bitmap: for a 720 pixel wide bitmap, a right edge of
        // 725 becomes 719.
        if (innerSelection.right >= bitmap.getWidth() - 1) {
            innerSelection.right = bitmap.getWidth() - 1;
        }
        if (innerSelection.bottom >= bitmap.getHeight() - 1) {
            innerSelection.bottom = bitmap.getHeight() - 1;
        }
        android.graphics.Rect innerSelection2 = new android.graphics.Rect((int) innerSelection.left, (int) innerSelection.top,
                (int) innerSelection.right, (int) innerSelection.bottom);

        // The overlay copies the display view's margins, so the frames line up with the image.
        RelativeLayout.LayoutParams LayoutParams = (RelativeLayout.LayoutParams) mDrosteAnimationView.getLayoutParams();

        int[] Margins = mDisplayView.getMargins();
        LayoutParams.leftMargin = Margins[0];
        LayoutParams.topMargin = Margins[1];
        LayoutParams.rightMargin = Margins[2];
        LayoutParams.bottomMargin = Margins[3];

        mDrosteAnimationView.setLayoutParams(LayoutParams);

        mDrostePlayer.init(bitmap, innerSelection2, mDrosteFrameType, shape,
                mDrosteListener);
        mDrostePlayer.start();
        // The speed is set to 10 right after start.
        mDrostePlayer.setSpeed(10.0f);
        mDrosteAnimationControl.setImageResource(R.drawable.ic_asus_fx_btn_pause);
    }

    /**
     * resume acts only in PAUSE and pause only in ACTIVE, and each swaps the play button icon.
     */
    private void resumeDrostePlayer() {
        if (mDrostePlayer != null) {
            if (mDrostePlayer.getState() == AsusFxEngine.DrostePlay.State.PAUSE) {
                mDrostePlayer.resume();
                mDrosteAnimationControl.setImageResource(R.drawable.ic_asus_fx_btn_pause);
            }
        }
    }

    private void pauseDrostePlayer() {
        if (mDrostePlayer != null) {
            if (mDrostePlayer.getState() == AsusFxEngine.DrostePlay.State.ACTIVE) {
                mDrostePlayer.pause();
                mDrosteAnimationControl.setImageResource(R.drawable.ic_asus_fx_btn_play);
            }
        }
    }

    /**
     * Clears the player and drops pending 114 and 115 messages, so no stale preview or frame
     * refresh arrives after the stop.
     */
    private void stopDrostePlayer() {
        Log.d("FxEditorActivity", "stopDrostePlayer");
        if (mDrostePlayer != null) {
            mDrostePlayer.clear();
            mDrosteAnimationControl.setImageResource(R.drawable.ic_asus_fx_btn_play);
            mImageCallback.removeMessages(114);
            mDrostePlayerHandler.removeMessages(114);
            mImageCallback.removeMessages(115);
        }
    }

    /**
     * forceDisapper true prepares the controller invisible, alpha 0, with inputs disabled and its
     * height taken from the effect selector. false makes it visible, enables inputs and opens it
     * as menu 2.
     */
    private void openDrosteController(Bitmap bitmap, boolean forceDisapper) {

        Log.d("FxEditorActivity", "openDrosteController: " + forceDisapper + ", image alive: " + FxUtility.isBitmapAlive(bitmap));
        updateWhrilpoolFrameSelection();

        closePreviousMenu(2);

        if (forceDisapper == true) {

            // fall back to the icon dimensions when the selector has no height yet
            int height = mEffectSelector.getHeight();
            // Before layout the selector has no height, so the effect icon height plus the icon
            // height is used.
            if (height <= 0){
                height = (int)getResources().getDimension(R.dimen.effect_iconH) + (int)getResources().getDimension(R.dimen.icon_H);
            }    
            
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mDrosteController.getLayoutParams();
            
            params.height = height;
            // The mask view takes the controller's layout params with this height.
            mImageMask.setLayoutParams(params);

            mDrosteController.setVisibility(View.VISIBLE);
            mFxDrosteControlView.initialize(bitmap, height, (int) mDrosteZoom,
                    mFxDrosteControlSeekbar, mFxDrosteZoomControlSeekbar);
            mDrosteController.setAlpha(0.0f);
            if (mFxDrosteControlView != null) {
                mFxDrosteControlView.enableHandleEvent(false);
            }

            if (mFxDrosteControlSeekbar != null) {
                mFxDrosteControlSeekbar.setEnabled(false);
            }

            if (mFxDrosteZoomControlSeekbar != null) {
                mFxDrosteZoomControlSeekbar.setEnabled(false);
            }

            for (int i = 0; i < mDrosteFrameImageViews.length; i++) {
                mDrosteFrameImageViews[i].setEnabled(false);
            }

            mWhirlpoolSizePlus.setEnabled(false);
            mWhirlpoolSizeLess.setEnabled(false);
        } else {
            mDrosteController.setAlpha(1.0f);
            if (mFxDrosteControlView != null) {
                mFxDrosteControlView.enableHandleEvent(true);
            }

            if (mFxDrosteControlSeekbar != null) {
                mFxDrosteControlSeekbar.setEnabled(true);
            }

            if (mFxDrosteZoomControlSeekbar != null) {
                mFxDrosteZoomControlSeekbar.setEnabled(true);
            }

            for (int i = 0; i < mDrosteFrameImageViews.length; i++) {
                mDrosteFrameImageViews[i].setEnabled(true);
            }

            mWhirlpoolSizePlus.setEnabled(true);
            mWhirlpoolSizeLess.setEnabled(true);

            open2ndLayerMenu(2);
        }
    }

    /**
     * Optionally stops the player. A shown controller hides at once when forceDissapear is true,
     * or animates out, and the control and help buttons are reset.
     */
    private void closeDrosteController(boolean stopDrostePlayer, boolean forceDissapear) {

        Log.d("FxEditorActivity", "closeDrosteController: " + stopDrostePlayer + ", "
                        + forceDissapear);

        if (stopDrostePlayer == true) {
            stopDrostePlayer();
        }

        if (mDrosteController.isShown()) {
            if (forceDissapear == true) {
                mDrosteController.setVisibility(View.GONE);
            } else {
                close2ndLayerMenu(2);
            }
            mShowDrosteControl.setSelected(false);
            mMenuHelp.setVisibility(View.GONE);
        }
    }

    private void hideDrosteAnimationView() {
        if (mDrosteAnimationView != null) { /** In case, the view is null */
            mDrosteAnimationView.setImageBitmap(null);
            mDrosteAnimationView.setVisibility(View.GONE);
        }
        mDisplayView.setShowBitmap(true);
        mDisplayView.bringToFront();

    }

    /**
     * Show the StickerImageView to select a steam image
     */
    private void enableSteamImageSelector() {
        if (mHorizontalGridViewLayout.isShown()) {
            // to cancel the steam image selection
            close2ndLayerMenu(3);
        } else {
            // to update the steam image selection
            open2ndLayerMenu(3);
        }
    }

    /**
     * Show the selector for a lens flare image
     */
    private void enableLensFlareSelector() {
        if (mHorizontalGridViewLayout.isShown()) {
            // to cancel the lens flare image selection
            close2ndLayerMenu(8);
        } else {
            // to update the lens flare image selection
            open2ndLayerMenu(8);

        }
    }

    /**
     * @brief Switch mode to move lens flare center or not
     * @param isSelected
     *            : is Move lens flare center button been selected
     */
    private void moveLensFlareCenter(boolean isSelected) {
        mMoveLensFlareCenter.setSelected(isSelected);
        Log.d("FxEditorActivity",
                "moveLensFlareCenter(), isSelected = "
                        + mMoveLensFlareCenter.isSelected());
        if (mDisplayView != null) {
            mDisplayView.setIsMovingLensFlareCenter(mMoveLensFlareCenter.isSelected());
        }
    }

    /**
     * Runs the view's applyMiniature and rebuilds the menu, whose mode icon reads
     * getMiniatureMode.
     */
    private void changeMiniatureMode() {
        if (mDisplayView != null) {
            (mDisplayView).applyMiniature();
            updateEffectMenu(mSelectedEffectID);
        }
    }

    private void applyMiniatureBlur(int value) {
        if (mDisplayView != null)
            (mDisplayView).applyMiniatureBlur(value);
    }

    /**
     * Touch mode 2 shows the brush icon and 1 the eraser on the switch; 6 marks preview and 7
     * adjust.
     */
    private void updateOutOfBoundButton() {
        int mode = mDisplayView.getOutOfBoundTouchMode();
        Log.d("FxEditorActivity", "updateOutOfBoundButton: " + mode);

        mOutOfBound_Adjust.setSelected(false);
        mOutofBound_Switch.setSelected(false);
        mOutOfBound_Preview.setSelected(false);

        // refresh edit button
        if (mode == 2) {
            mOutofBound_Switch.setImageResource(R.drawable.ic_asus_fx_btn_brush);
            mOutofBound_Switch.setSelected(true);
        } else if (mode == 1) {
            mOutofBound_Switch.setImageResource(R.drawable.ic_asus_fx_btn_eraser);
            mOutofBound_Switch.setSelected(true);
        } else if (mode == 6) {
            mOutOfBound_Preview.setSelected(true);
        } else if (mode == 7) {
            mOutOfBound_Adjust.setSelected(true);
        }
    }

    /**
     * When the switch is selected, it flips between modes 1 and 2; otherwise it re-enters the last
     * finger mode.
     */
    private void switchOutOfBoundEditMode() {
        int lastFingerMode = mDisplayView.getOutOfBoundLastFingerMode();
        if (mOutofBound_Switch.isSelected()) {
            // switch mode
            if (lastFingerMode == 2) {
                mDisplayView.switchOutOfBoundTouchMode(1);
            } else {
                mDisplayView.switchOutOfBoundTouchMode(2);
            }
        } else {
            // turn on mode
            mDisplayView.switchOutOfBoundTouchMode(lastFingerMode);
        }
        updateOutOfBoundButton();
    }

    /**
     * Adjust and preview switch back to mode 0 when already active; entering either one closes
     * other menus and resets the display zoom.
     */
    private void switchOutOfBoundAdjustMode() {
        int currentMode = mDisplayView.getOutOfBoundTouchMode();
        if (currentMode == 7) {
            mDisplayView.switchOutOfBoundTouchMode(0);
        } else {
            closePreviousMenu(7);
            mDisplayView.resetDisplayMatrix();
            mDisplayView.switchOutOfBoundTouchMode(7);
        }
        updateOutOfBoundButton();
    }

    private void switchOutOfBoundPreviewMode() {
        int currentMode = mDisplayView.getOutOfBoundTouchMode();
        if (currentMode == 6) {
            mDisplayView.switchOutOfBoundTouchMode(0);
        } else {
            closePreviousMenu(7);
            mDisplayView.resetDisplayMatrix();
            mDisplayView.switchOutOfBoundTouchMode(6);
        }
        updateOutOfBoundButton();
    }
    
    private void enableFrameSelector() {
        if (mHorizontalGridViewLayout.isShown()) {
            // to cancel the frame selection
            close2ndLayerMenu(12);
        } else {
            // to update the frame selection
            open2ndLayerMenu(12);
        }
    }    
    
    /**
     * The frame resource may be a drawable, a color resource shown on the color mask, or, when it
     * is no resource at all, a raw color value.
     */
    private void updateFrameIcon() {
        String type = null;
        int frame = mDisplayView.getOutOfBoundFrameResource();
        try {
            type = getResources().getResourceTypeName(frame);
        } catch (Resources.NotFoundException e) {
            Log.w("FxEditorActivity", "frame can't be found " + frame);
        }
                
        if (type != null && type.equalsIgnoreCase("drawable")) {
            mOutofBound_Frame.setImageResource(frame);
        } else if (type != null && type.equalsIgnoreCase("color")) {
            Bitmap bitmap = FxUtility.convertDrawableColor(
                    getApplicationContext(), R.drawable.colormask, 0, 
                    getResources().getColor(frame), false, false);
            mOutofBound_Frame.setImageBitmap(bitmap);
        } else {
            Bitmap bitmap = FxUtility.convertDrawableColor(
                    getApplicationContext(), R.drawable.colormask, 0, 
                    frame, false, false);
            mOutofBound_Frame.setImageBitmap(bitmap);
        }
    }



	/**
	 * Same mask conversion as refreshWatershed, but on the main thread; it moves to state 6 and
	 * rebuilds the menu.
	 */
	private void applyWatershedMask() {
		Mat mask = mImageContainer.getWatershedMask();
		Rect maskRoi = mImageContainer.getWatershedMaskRect();
		mState = 6;
		mDisplayView.setEditMode(FxConstants.MODE_EDIT);

		RectF rect = null;
		Bitmap maskBmp = null;
		if (mask != null && maskRoi != null) {
			Matrix matrix = new Matrix();
			matrix.setScale((float) mResizedOriginBitmap.getWidth() / mask.width(),
							(float) mResizedOriginBitmap.getHeight() / mask.height());

			rect = new RectF(maskRoi.x, maskRoi.y, maskRoi.x + maskRoi.width,
								maskRoi.y + maskRoi.height);
			matrix.mapRect(rect);

			maskBmp = WatershedUtility.getWatershedMaskByMat(mResizedOriginBitmap, mask);
			maskBmp = FxOpenCVUtility.blurImage(maskBmp, 7);
		} else {
			Log.w("FxEditorActivity", "applyWatershedMask no foreground target is found!");
		}

		mDisplayView.setWatershedMask(maskBmp, rect);
		updateEffectMenu(mSelectedEffectID);
	}

	/**
	 * Gives the container a fresh copy of the preview to start over, and closes the selector if it
	 * is shown.
	 */
	private void resetWatershedMask() {
		if (mImageContainer != null) {
			mImageContainer.resetWatershed(FxUtility.copyBitmap(mResizedOriginBitmap));
		}
		if (mEffectSelector.isShown()) {
			enableEffectSwitch();
		}
	}

	/**
	 * Pressing the active axis turns rotation off, -1, and closes its seekbar; another axis
	 * selects it and shows type 8 with its degree. The three buttons then follow the view's
	 * direction.
	 */
	private void switchPhotoInPhotoRotation(int direction) {
		int d = mDisplayView.getPhotoInPhotoRotateDirection();
		if (d == direction) {
			mDisplayView.switchPhotoInPhotoRotateDirection(-1);
			if (mSeekbarLayout.isShown() && mPrimarySeekbar.getSeekbarType() == 8) {
				hideFxSeekbar(false);
			}
		} else {
			mDisplayView.switchPhotoInPhotoRotateDirection(direction);
			showFxSeekbar(FxConstants.APPCOLOR, 8, mDisplayView.getPhotoInPhotoRotateDegree());
		}

		mPhotoInPhotoRotateX.setSelected(false);
		mPhotoInPhotoRotateY.setSelected(false);
		mPhotoInPhotoRotateZ.setSelected(false);
		d = mDisplayView.getPhotoInPhotoRotateDirection();
		if (d == 3) {
			mPhotoInPhotoRotateX.setSelected(true);
		} else if (d == 4) {
			mPhotoInPhotoRotateY.setSelected(true);
		} else if (d == 5) {
			mPhotoInPhotoRotateZ.setSelected(true);
		}
	}

	private void enableColorSelector() {
		if (mColorSelector.isShown()) {
			close2ndLayerMenu(10);
		} else {
			open2ndLayerMenu(10);
			mColorSelector.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Tints the color mask drawable with color for the icon; running out of memory is only logged.
	 */
	private void updateColorIcon(ImageView iv, int color) {
		try {
			Bitmap toneColor = FxUtility.convertDrawableColor(getApplicationContext(), R.drawable.colormask, Color.TRANSPARENT, color, false, false);
			iv.setImageBitmap(toneColor);
		} catch (OutOfMemoryError e) {
			Log.e("FxEditorActivity", "[updateColorIcon] " + e);
		}
	}

	/**
	 * Inside a category, position 0 goes back to the list, and any other position is stored, so
	 * category 2 position 3 becomes 203, and applied as the background. In the list, position 0
	 * imports a photo and others open their category.
	 */
	private void handleDoubleExposureBackgroundChoose(int position) {
		if (mDoubleExposureMenuType > 0) {
			// inside a background category: the first item goes back to the category list
			if (position == 0) {
				mDoubleExposureMenuType = 0;
				resetGridViews();
				initDoubleExposureGridView(mDoubleExposureMenuType, 0);
			} else {
				mDoubleExposureSelectedBackground = mDoubleExposureMenuType * 100 + position;
				mDisplayView.setDoubleExposureBackground(FxConstants.BLENDING_BG_IDS[mDoubleExposureMenuType][position]);
				mDisplayView.applyDoubleExposure();
			}
		} else if (mDoubleExposureMenuType == 0) {
			mDoubleExposureMenuType = position;
			if (mDoubleExposureMenuType == 0) {
				// the first category imports a picture chosen by the user
				boolean canStartPicker = false;
				Intent intent;
				try {
					// The media picker is loaded by class name and used with request 9527 only if
					// an activity resolves it; otherwise a generic image pick with request 9528 is
					// used.
					Class pickerClass = Class.forName("com.teltario.mediapicker.PickerActivity");
					intent = new Intent(this, pickerClass);
					List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
					canStartPicker = list.size() > 0;
				} catch (ClassNotFoundException e) {
					intent = null;
					e.printStackTrace();
					Log.e("FxEditorActivity", "Picker ClassNotFoundException");
				}
				if (canStartPicker && intent != null) {
					Log.d("FxEditorActivity", "can start Picker");
					intent.putExtra("MaxLimit", 1);
					intent.putExtra("AllowMultiSelect", false);
					startActivityForResult(intent, 9527);
				} else {
					Intent pickIntent = new Intent(Intent.ACTION_PICK);
					pickIntent.setType("image/*");
					startActivityForResult(pickIntent, 9528);
				}
			} else {
				resetGridViews();
				initDoubleExposureGridView(position, mDoubleExposureSelectedBackground);
			}
		}
	}

	private void updateRainbowSelection() {
	}

	private void enableRainbowSelector() {
		if (mHorizontalGridViewLayout.isShown()) {
			close2ndLayerMenu(9);
		} else {
			open2ndLayerMenu(9);
		}
	}

	/**
	 * Opening the motion blur filter grid rebuilds the previews with the current filter selected.
	 */
	private void enableMotionBlurSelector() {
		if (mHorizontalGridViewLayout.isShown()) {
			close2ndLayerMenu(13);
		} else {
			mMotionBlurFilterButton.setSelected(true);
			initPreviewGridView(0, mMotionBlurFilterIndex);
			open2ndLayerMenu(13);
		}
	}

	private void enableBokehSelector() {
		if (mHorizontalGridViewLayout.isShown()) {
			close2ndLayerMenu(16);
		} else {
			// The bokeh scale seekbar is appended below the grid once, while that layout has fewer
			// than two children.
			if (mHorizontalGridViewLayout.getChildCount() < 2) {
				addSeekbarBelowHorizontalGridView(FxConstants.APPCOLOR, 13, mDisplayView.getBokehScaleProgress());
			}

			mBokehMaskButton.setSelected(true);
			open2ndLayerMenu(16);
		}
	}

	private void enableLightPaintingSelector() {
		if (mHorizontalGridViewLayout.isShown()) {
			close2ndLayerMenu(18);
		} else {
			open2ndLayerMenu(18);
		}
	}

	/**
	 * Picks the color sets for the painter size, row size minus 1. Empty sets fall back to the
	 * same index of row 0, and a missing row gives row 0, so size 2 with an empty set 1 uses set 1
	 * of row 0.
	 */
	private int[][] getLightPaintingColorArray() {
		int[][] array = FxConstants.LIGHTPAINTING_COLORS[mDisplayView.getLightPaintingPainterSize() - 1];
		if (array != null && array.length > 0) {
			int[][] colors = new int[array.length][];
			for (int i = 0; i < array.length; i++) {
				if (array[i] != null && array[i].length > 0) {
					colors[i] = array[i];
				} else {
					colors[i] = FxConstants.LIGHTPAINTING_COLORS[0][i];
				}
			}
			return colors;
		}
		return FxConstants.LIGHTPAINTING_COLORS[0];
	}

	private void enableOldPhotoSelector() {
		if (mHorizontalGridViewLayout.isShown()) {
			close2ndLayerMenu(21);
		} else {
			open2ndLayerMenu(21);
		}
	}

	/**
	 * Opens one picker at a time. It offers two colors when the squares show double colors, preset
	 * to the firework colors.
	 */
	private void showColorPicker() {
		Log.d("FxEditorActivity", "[showColorPicker]");
		if (mColorMaskChooserDialog != null && mColorMaskChooserDialog.isVisible()) {
			Log.w("FxEditorActivity", "[showColorPicker] ColorMaskChooserDialog is showing");
			return;
		}
		mColorMaskChooserDialog = new ColorMaskChooserDialog(getBaseContext(), mColorMaskChooserDialogCallback);

		int[] selections = mDisplayView.getFireworkColors();
		mColorMaskChooserDialog.setShowTwoColors( mColorSquareAdapter != null && mColorSquareAdapter.isShowDoubleColor(), selections[0], selections[1]);
		mColorMaskChooserDialog.show(getFragmentManager(), "ColorMaskChooserDialog");
	}

	private void enableFireworkSelector(){
		if (mHorizontalGridViewLayout.isShown()) {
			close2ndLayerMenu(20);
		} else {
			open2ndLayerMenu(20);
		}
	}

	private void onFireworkSelected(int lastAlpha, int maxAlpha, boolean isDouble){
		visibleFireworkOptionPanel(true, lastAlpha, maxAlpha);
		if ( mColorSquareAdapter != null ) mColorSquareAdapter.enableShowDoubleColor(isDouble);
	}

	private void onFireworkUnSelected() {
		mDisplayView.unSelectFirework(true);
		visibleFireworkOptionPanel(false, 0, 0);
	}

	/**
	 * Makes sure the alpha seekbar exists. When visible it shows the squares, sets the alpha and
	 * its range, and selects the firework's top color, putting an unknown color into the user
	 * slot; a top color of -1 selects nothing.
	 */
	private void visibleFireworkOptionPanel(boolean visable, int lastAlpha, int maxAlpha){

		if( mColorSquareLayout.getChildCount() < 2){
			mFireworkAlphaSeekbar = addSeekbarAboveColorSquare(FxConstants.APPCOLOR, 20, lastAlpha);
		}
		if( visable ){
			if ( !mColorSquareLayout.isShown()){
				showColorSquare();
			}
			if ( mFireworkAlphaSeekbar != null){
				mFireworkAlphaSeekbar.setProgressTypeAndColor(20, FxConstants.APPCOLOR, lastAlpha, maxAlpha, 0);

				int[] colors = mDisplayView.getFireworkColors();
				if( colors[0] != -1){
					int index = mColorSquareAdapter.getColorPosition(colors[0]);

					if(index < 0){
						mColorSquareAdapter.setUserColor(colors[0]);
						mColorSquareAdapter.setUserBottomColor(colors[1]);
						index = mColorSquareAdapter.getCount() - 1;
						mColorSquareAdapter.setSelectionIndex(index);
					} else {
						mColorSquareAdapter.setSelectionIndex(index);
					}
					mColorSquareAdapter.notifyDataSetChanged();
				}
			 } else {
				Log.e("FxEditorActivity", "mFireworkAlphaSeekbar is null");
			}

		} else {
			hideColorSquare(false);
		}
	}

	private void changeFireworkAlpha(int alpha){
		mDisplayView.changeAlpha(alpha);
	}

	private void showEffectSelector() {
		mEffectSwitch.setSelected(true);
		mEffectSelector.setVisibility(View.VISIBLE);
	}

	private void hideEffectSelector() {
		mEffectSwitch.setSelected(false);
		mEffectSelector.setVisibility(View.GONE);
		disableShakeEffect();
	}

	/**
	 * Registers the accelerometer only when UI_SETTINGS[8] allows shaking; the null manager check
	 * keeps it from registering twice.
	 */
	private void enableShakeEffect() {
		if (FxConstants.UI_SETTINGS[8] && mSensorManager == null) {
			mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mSensorManager.registerListener(mSensorListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	/**
	 * Unregisters and forgets the sensor, so a later enable registers afresh.
	 */
	private void disableShakeEffect() {
		if (FxConstants.UI_SETTINGS[8]) {
			if (mSensorManager != null) {
				mSensorManager.unregisterListener(mSensorListener);
			}
			mSensorManager = null;
			mSensor = null;
		}
	}

	private void onStartShake() {
		Log.d("FxEditorActivity", "[onStartShake]: " + mEffectSelector.isShown());
		if (mEffectSelector.isShown()) {
			mSwitchingEffect = true;
		}
	}

	/**
	 * After a shake with the selector shown, random effects are drawn until one differs from the
	 * current effect, which is then scrolled to and opened.
	 */
	private void onStopShake(){
		Log.d("FxEditorActivity","[onStopShake]: " + mEffectSelector.isShown());
		if (mEffectSelector.isShown()) {
			int selectedID = mSelectedEffectID;
			// pick a random effect other than the current one
			while (selectedID == mSelectedEffectID) {
				int count = mEffectAdapter.getCount();
				Random rand = new Random();
				int index = rand.nextInt(count);
				selectedID = (Integer) mEffectAdapter.getItem(index);
				if (selectedID != mSelectedEffectID) {
					scrollGridView(mEffectGridView, index);
					Log.d("FxEditorActivity","[onStopShake] select: " + FxEffectConst.sEffectsIDToName.get(Integer.valueOf(selectedID)));
					mSwitchingEffect = false;
					onEffectClicked(selectedID, index);
					break;
				}
			}
		}
	}

	/**
	 * Lists effects from the title and icon arrays, skipping disabled ids, with each effect's new
	 * flag; the current effect is preselected when listed.
	 */
	private void initEffectGridView() {
		TypedArray titleArray = getResources().obtainTypedArray(R.array.effect_titles);
		TypedArray iconArray = getResources().obtainTypedArray(R.array.effect_icons);
		ArrayList<Integer> effectIds = new ArrayList<Integer>();
		ArrayList<Drawable> icons = new ArrayList<Drawable>();
		ArrayList<Boolean> isNew = new ArrayList<Boolean>();
		for (int index = 0; index < titleArray.length(); index++) {
			int effectID = titleArray.getResourceId(index, 0);
			int iconID = iconArray.getResourceId(index, 0);
			if (!FxEffectConst.DISABLE_EFFECTSID.contains(effectID)) {
				effectIds.add(effectID);
				icons.add(getResources().getDrawable(iconID));
				isNew.add(FxEffectConst.isEffectNew(effectID, mSharedPreferences));
			}
		}
		titleArray.recycle();
		iconArray.recycle();

		int selected = -1;
		if (effectIds.contains(mSelectedEffectID)) {
			selected = effectIds.indexOf(mSelectedEffectID);
		}

		mEffectAdapter = new EffectAdapter(this, selected, effectIds, icons, isNew, (int) getResources().getDimension(R.dimen.effect_iconW));
		initGridViewLayout(mEffectGridView, mEffectAdapter.getCount(), (int) getResources().getDimension(R.dimen.effect_iconW), (int) getResources().getDimension(R.dimen.effect_icon_margin));

		mEffectGridView.setAdapter(mEffectAdapter);
		mEffectGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * Rebuilds the palette grid with one column per color.
	 */
	private void initColorGridView() {
		mColors = getResources().getIntArray(R.array.colors);
		initGridViewLayout(mColorGridView, mColors.length, (int) getResources().getDimension(R.dimen.effect_iconW), 0);
		mColorAdapter = new ImageAdapter(this, mSelectedEffectID, mColors, 0);
		mColorGridView.setAdapter(mColorAdapter);
	}

	/**
	 * Only controllers that are CommonController2 and need previews get a preview grid;
	 * previewMode and selectedIndex come from the caller.
	 */
	private void initPreviewGridView(int previewMode, int selectedIndex) {
		if (mDisplayView.getController() instanceof CommonController2 && ((CommonController2) mDisplayView.getController()).isNeedPreview()) {
			resetGridViews();
			mDisplayView.setPreviewMode(previewMode);
			int length = mDisplayView.getPreviewLength();
			mGridViewAdapter = new PreviewAdapter(this, (CommonController2) mDisplayView.getController(), mSelectedEffectID, selectedIndex, length);
			initGridViewLayout(mGridView, length, (int) getResources().getDimension(R.dimen.effect_iconW), 0);
			mGridView.setAdapter(mGridViewAdapter);
		}
	}

	/**
	 * Only light painting and fireworks use color squares; other effects clear the adapter.
	 * Squares are spread evenly: on a 1080 pixel screen, 8 squares of 100 px leave gaps of (1080 -
	 * 800) / 9 = 31.
	 */
	private void initColorSquareGridView(int effect) {

		if ( effect == FxEffectConst.EFFECT_LIGHTPAINTING )
			mColorSquareAdapter = new ColorSquareAdapter(this, mSelectedEffectID, 0, getLightPaintingColorArray(), true);
		else if ( effect == FxEffectConst.EFFECT_FIREWORK )
			mColorSquareAdapter = new ColorSquareAdapter(this, mSelectedEffectID, 0, R.array.colors_firework_top, R.array.colors_firework_bottom, true);
		else {
			mColorSquareAdapter = null;
			mColorSquareGridView.setAdapter(null);
			return;
		}

		int colorLength = mColorSquareAdapter.getCount();

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mColorSquareGridView
						.getLayoutParams();

		// spread the squares evenly over the screen width
		final float previewW = getResources().getDimension(R.dimen.colorsquare_frame_width);
		int gap = (int) ((mScreenWidth - (colorLength * previewW)) / (colorLength + 1));
		mColorSquareGridView.setStretchMode(GridView.NO_STRETCH);
		mColorSquareGridView.setColumnWidth((int) previewW);
		mColorSquareGridView.setHorizontalSpacing(gap);
		mColorSquareGridView.setNumColumns(colorLength);
		params.leftMargin = gap;
		params.rightMargin = gap;

		mColorSquareGridView.setLayoutParams(params);
		mColorSquareGridView.setAdapter(mColorSquareAdapter);
	}

	private void refreshPreview() {
		if (mGridViewAdapter != null) {
			mGridViewAdapter.notifyDataSetChanged();
			mGridView.invalidate();
		}
	}

	/**
	 * Effects with a thumbnail grid get an adapter from initAdapter and a layout sized to its item
	 * count.
	 */
	private void initGridView(int effect) {

		if ((effect == FxEffectConst.EFFECT_STEAM)
						|| (effect == FxEffectConst.EFFECT_LENS_FLARE)
						|| (effect == FxEffectConst.EFFECT_RAINBOW)
						|| (effect == FxEffectConst.EFFECT_OUTOFBOUND)
						|| (effect == FxEffectConst.EFFECT_BOKEH)
						|| (effect == FxEffectConst.EFFECT_LIGHTPAINTING)
						|| (effect == FxEffectConst.EFFECT_FIREWORK)
						|| (effect == FxEffectConst.EFFECT_OLDPHOTO)) {
			int length = initAdapter(effect);

			initGridViewLayout(mGridView, length, (int) getResources().getDimension(R.dimen.effect_iconW), 0);
			if (mGridViewAdapter != null) {
				mGridView.setAdapter(mGridViewAdapter);
			}
		}
	}

	// selected item is encoded as menuType * 100 + index in that menu
	private void initDoubleExposureGridView(int menuType, int item) {
		if (mSelectedEffectID == FxEffectConst.EFFECT_DOUBLE_EXPOSURE) {
			int selectedIndex = -1;
			int[] imageIds;
			if (menuType > 0) {
				if (item / 100 == menuType) {
					selectedIndex = item % 100;
				}
				imageIds = FxConstants.BLENDING_BG_IDS[menuType];
				mGridViewAdapter = new ThumbnailAdapter(this, mSelectedEffectID, imageIds, selectedIndex);
			} else {
				imageIds = new int[FxConstants.BLENDING_BG_IDS.length];
				for(int i = 0; i < FxConstants.BLENDING_BG_IDS.length; i++) {
					imageIds[i] = FxConstants.BLENDING_BG_IDS[i][0];
				}
				mGridViewAdapter = new ThumbnailAdapter(this, mSelectedEffectID, imageIds, -1);
			}

			initGridViewLayout(mGridView, imageIds.length, (int) getResources().getDimension(R.dimen.effect_iconW), 0);
			mGridView.setAdapter(mGridViewAdapter);
		}
	}

    // Effect list view

    private boolean hasEnoughSpace() {
        // Needs at least 10 MB free in the nearest existing folder of the save location, or on
        // external storage; 9.5 MB fails because the division rounds down.
        File f;
        if (!TextUtils.isEmpty(mSaveLocation)) {
            // walk up to the nearest existing folder of the save location
            f = new File(mSaveLocation);
            while (f != null && !f.exists()) {
                f = f.getParentFile();
            }
        } else {
            f = Environment.getExternalStorageDirectory();
        }
        if (f != null) {
            StatFs stat = new StatFs(f.getPath());
            long available = stat != null ? stat.getAvailableBytes() : 0;
            if (available / 1024 / 1024 >= 10)
                return true;
        }
        return false;
    }

    /**
     * Fills mAdapterImages and mGridViewAdapter from the effect's typed arrays and returns the
     * item count, or 0 when the effect has no arrays or the two bokeh arrays differ in length.
     */
    private int initAdapter(final int effectIdx) {

        TypedArray icons = null;
        TypedArray icons2 = null;
        if (effectIdx == FxEffectConst.EFFECT_STEAM) {
            icons = getResources().obtainTypedArray(R.array.steam_images);
        } else if (effectIdx == FxEffectConst.EFFECT_LENS_FLARE) {
            icons = getResources().obtainTypedArray(R.array.lensflare_images);
        } else if (effectIdx == FxEffectConst.EFFECT_RAINBOW) {
            icons = getResources().obtainTypedArray(R.array.rainbow_images_thumb);
        } else if (effectIdx == FxEffectConst.EFFECT_OUTOFBOUND) {
            icons = getResources().obtainTypedArray(R.array.frame_images);
        } else if (effectIdx == FxEffectConst.EFFECT_BOKEH) {
            icons = getResources().obtainTypedArray(R.array.bokeh_masks_icon_p);
            icons2 = getResources().obtainTypedArray(R.array.bokeh_masks_icon_n);
        } else if (effectIdx == FxEffectConst.EFFECT_LIGHTPAINTING) {
            icons = getResources().obtainTypedArray(R.array.lightpainting_strokes);
        } else if (effectIdx == FxEffectConst.EFFECT_OLDPHOTO) {
            icons = getResources().obtainTypedArray(R.array.oldphoto_styles);
        } else if (effectIdx == FxEffectConst.EFFECT_FIREWORK) {
           icons = getResources().obtainTypedArray(R.array.firework_images_double);
            icons2 = getResources().obtainTypedArray(R.array.firework_images_single);
        }

        if (icons == null || (effectIdx == FxEffectConst.EFFECT_BOKEH && icons2 == null)
                || (effectIdx == FxEffectConst.EFFECT_BOKEH && icons.length() != icons2.length())) {
            return 0;
        }
        int n = 0;
        // Fireworks take every third double image, then all singles: 9 double entries and 4
        // singles give 3 + 4 = 7 items, with singles starting at 3.
        if (effectIdx == FxEffectConst.EFFECT_FIREWORK && icons2 != null) {
            // every third double firework image, followed by all single firework images
            n = icons.length() / 3 + icons2.length();
            mSingleFireworkStartIndex = icons.length() / 3;
            mAdapterImages = new int[n];
            for (int i = 0; i < icons.length(); i++) {
                if (i % 3 == 0)
                    mAdapterImages[i / 3] = icons.getResourceId(i, 0);
            }
            for (int i = 0; i < icons2.length(); i++) {
                mAdapterImages[mSingleFireworkStartIndex + i] = icons2.getResourceId(i, 0);
            }
            icons.recycle();
            icons2.recycle();
            mGridViewAdapter = new ImageAdapter(this, effectIdx, mAdapterImages, 0);
            return mAdapterImages.length;
        } else if (effectIdx == FxEffectConst.EFFECT_BOKEH) {
            mGridViewAdapter = new ButtonAdaptor(this, effectIdx, 0, icons, icons2);
            icons.recycle();
            icons2.recycle();
            return mGridViewAdapter.getCount();
        } else {
            n = icons.length();
            mAdapterImages = new int[n];

            for (int i = 0; i < n; i++) {
                mAdapterImages[i] = icons.getResourceId(i, 0);
            }
            icons.recycle();

            mGridViewAdapter = new ImageAdapter(this, effectIdx, mAdapterImages, 0);
            return mAdapterImages.length;
        }
    }

    /**
     * With no spacing given, leftover width is split into numColumns + 1 gaps, counting at most 4
     * columns. On 1080 px with 200 px items, 3 columns give (1080 - 600) / 4 = 120 and width 840;
     * 6 give (1080 - 800) / 7 = 40 and width 1400, wider than the screen.
     */
    private void initGridViewLayout(GridView gridView, int numColumns, int colWidthPx,
            int horSpacingPx) {
        LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) gridView.getLayoutParams();
        int spacing = horSpacingPx;

        if (horSpacingPx <= 0) {
            if(numColumns > 4) {
                spacing = (mScreenWidth - colWidthPx * 4) / (numColumns + 1);
            } else {
                spacing = (mScreenWidth - colWidthPx * numColumns) / (numColumns + 1);
            }
        }
        int width2 = colWidthPx * numColumns + (numColumns - 1) * spacing;
        lParams.width = width2;
        lParams.leftMargin = spacing;
        lParams.rightMargin = spacing;
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setNumColumns(numColumns);
        gridView.setColumnWidth(colWidthPx);
        gridView.setHorizontalSpacing(spacing);
        gridView.setLayoutParams(lParams);
    }

    /**
     * Scrolls the scroll views that hold the grids back to the start.
     */
    private void resetGridViews() {
        if(mColorGridView.getParent().getParent() instanceof HorizontalScrollView) {
            HorizontalScrollView sc = (HorizontalScrollView) mColorGridView.getParent().getParent();
            int scrollX = 0;
            int scrollY = mColorGridView.getTop();
            sc.scrollTo(scrollX, scrollY);
        }
        if(mGridView.getParent().getParent() instanceof HorizontalScrollView) {
            HorizontalScrollView sc = (HorizontalScrollView) mGridView.getParent().getParent();
            int scrollX = 0;
            int scrollY = mGridView.getTop();
            sc.scrollTo(scrollX, scrollY);
        }
    }

    /**
     * Scrolls so the item at position sits at the left: position 3 with 100 px items and 10 px
     * margins scrolls to 3 * 100 + 4 * 10 = 340.
     */
    private void scrollGridView(GridView gridView, int position) {
        int itemW = (int) getResources().getDimension(R.dimen.effect_iconW);
        int horSpacing = (int) getResources().getDimension(R.dimen.effect_icon_margin);
        int scrollX = position * itemW + (position + 1) * horSpacing;
        HorizontalScrollView sc = (HorizontalScrollView) gridView.getParent().getParent();
        sc.scrollTo(scrollX, 0);
    }

    /**
     * Checks space, permission and the original's existence in that order, then sends events,
     * opens the cancelable dialog and starts the saver on the original Uri; Droste stops its
     * player first. Without a requested name, the file is the current time plus _fx.
     */
    private void saveEffectImage() {
        if (!hasEnoughSpace()) {
            Toast.makeText(this, R.string.asus_camerafx_nospace, Toast.LENGTH_SHORT).show();
            Log.e("FxEditorActivity", "Error: No enough space left on device!");
        } else if (!mCanAccessExternalStorage) {
            Toast.makeText(this, "Can't access external storage", Toast.LENGTH_SHORT).show();
            Log.e("FxEditorActivity", "Error: Can't access external storage!");
        } else if (!FxUtility.isFileExisted(getApplicationContext(), getImageUri())) {
            Toast.makeText(this, R.string.asus_camerafx_noimage, Toast.LENGTH_SHORT).show();
            Log.e("FxEditorActivity", "Error: Image is not existed!");
        } else {
            FxImageEffect effect = mDisplayView.getFinalFxImageEffect();
            effect.mCropRect = mDisplayView.getCrop();
            if (effect.mEffect == FxEffectConst.EFFECT_DROSTE) {
                stopDrostePlayer();
            }
            long diff = System.currentTimeMillis() - mStartTime;
            Log.d("FxEditorActivity", "saveEffectImage: " + diff);
            sendGAEvent(effect, diff);
            String category = null;
            if (mFromGalleryEdit) {
                category = "From Gallery Edit";
            } else if (mFromSendIntent) {
                category = "From Send";
            } else if (mFromEditIntent) {
                category = "From Edit";
            } else if (mFromCustomEdit) {
                category = mCallingPackageName;
            }
            if (category != null) {
                GATracker.sendEvents(FxEditorActivityV15.this, category, "Save", "Effect", null);
            }
            openProgressBar(getResources().getString(R.string.asus_camerafx_saving), true);
            int w = (int) mDisplayView.getImageBounds().width();
            int h = (int) mDisplayView.getImageBounds().height();
            Log.d("FxEditorActivity", "saveEffectImage => [" + w + ", " + h + "], " + mSaveLocation);
            if (mSaveFilename == null || mSaveFilename.isEmpty()) {
                mSaveFilename = System.currentTimeMillis() + "_fx";
            }
            mSaver = new FxAsyncImageSaver(this, mSaveFilename, effect, mSaveCallback, mDisplayView, mSaveLocation);
            Uri[] params = new Uri[1];
            params[0] = getImageUri();
            mSaver.execute(params);
        }
    }

    /**
     * Loads a downscaled preview off the main thread and reports either it or an error to
     * mImageCallback.
     */
    private class AsyncImageLoader extends AsyncTask<Uri, Void, Bitmap> {
        private Context mContext;

        private Throwable mError;

        public AsyncImageLoader(Context ctx) {
            mContext = ctx;
        }

        @Override
        protected Bitmap doInBackground(Uri... params) {
            if (params[0] != null) {
                long startT = System.currentTimeMillis();
                mError = null;
                Bitmap bitmap = null;
                try {
                    // A result from checkGifThrowable becomes the error and ends the load. A null
                    // bitmap or any other exception is reported as input:brokenimage, while
                    // running out of memory keeps its own error.
                    mError = FxUtility.checkGifThrowable(mContext, params[0].getPath());
                    if (mError != null) {
                        return bitmap;
                    }
                    bitmap = getResizedImage(params[0]);
                } catch (OutOfMemoryError e) {
                    mError = e;
                    Log.e("AsyncImageLoader", "OOM: " + e);
                } catch (Exception e) {
                    mError = new Exception("input:brokenimage");
                    Log.e("AsyncImageLoader", "load origin image Exception: " + e);
                }

                if (bitmap == null) {
                    mError = new Exception("input:brokenimage");
                    Log.e("AsyncImageLoader", "Can't load this image file!");
                }
                if (FxConstants.DEBUG){
                    Log.e("AsyncImageLoader", "time: " + (System.currentTimeMillis() - startT));
                }
                return bitmap;
            }
            return null;
        }

        /**
         * A bitmap without a config is still returned but flagged format:notsupport, so the error
         * wins in onPostExecute.
         */
        private Bitmap getResizedImage(Uri uri) {
            Bitmap bmp = FxImageLoader.loadPreviewOriginalImage(mContext, uri, 1,
                    (int) FxConstants.IMAGE_PREVIEW_SIZE, (int) FxConstants.IMAGE_PREVIEW_SIZE);
            if (bmp != null) {
                Log.d("AsyncImageLoader", "getResizedImage: " + uri.toString() + ", " + bmp.getWidth() + " x " + bmp.getHeight());
                if (bmp.getConfig() == null) {
                    Log.e("AsyncImageLoader", "not support format!");
                    mError = new Exception("format:notsupport");
                }
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // 501: image load failed, 100: image loaded
            if (mError != null) {
                Message.obtain(mImageCallback, FxConstants.MSG_PROCESSEXCEPTION, mError).sendToTarget();
            } else {
                Message.obtain(mImageCallback, FxConstants.MSG_LOADIMAGE_DONE, result).sendToTarget();
            }
            // The task leaves mTaskPool under the lock once it has reported.
            synchronized (mObject) {
                mTaskPool.remove(this);
            }
        }
    }

    /**
     * Event titles use the effect name, except five effects that get fixed titles.
     */
    private String getGATitle(int effectIndex) {
        String title = FxEffectConst.sEffectsIDToName.get(effectIndex);

        if (effectIndex == FxEffectConst.EFFECT_POLAR_PANORAMA) {
            title = "LITTLEPLANET";
        } else if (effectIndex == FxEffectConst.EFFECT_DROSTE) {
            title = "WHIRLPOOL";
        } else if (effectIndex == FxEffectConst.EFFECT_COLOR_ACCENT) {
            title = "COLORLAB";
        } else if (effectIndex == FxEffectConst.EFFECT_STEAM) {
            title = "STEAMYWINDOW";
        } else if (effectIndex == FxEffectConst.EFFECT_LENS_FLARE) {
            title = "LENSFLARE";
        }
        return title;
    }

    private void sendEffectSelectGAEvent(final int effectIndex) {
        String title = getGATitle(effectIndex);
        sendGAEvent("FX", "Effect Select", title, null);
    }

    /**
     * Save events are skipped under a monkey or without an effect; otherwise a save event and a
     * timing event with the elapsed time are sent.
     */
    private void sendGAEvent(final FxImageEffect effect, long executeTime) {
        if (ActivityManager.isUserAMonkey() || effect == null) {
            return;
        }
        String title = getGATitle(effect.mEffect);
        sendGAEvent("FX", "Effect Save", title, null);

        GATracker.sendTimingEvents(getApplicationContext(),"FX_OperationTime" , executeTime, title, title + "_" + executeTime);
    }

    /**
     * All events are suppressed under a test monkey.
     */
    private void sendGAEvent(final String category, final String action, final String label, final Long value) {
        if (ActivityManager.isUserAMonkey()) {
            return;
        }
        GATracker.sendEvents(this.getApplicationContext(),category, action, label, value);
    }
}
