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

/**
 * Editor activity: holds the views, adapters, listeners and state of the
 * effect editor, and loads the OpenCV library on class initialization.
 */
public class FxEditorActivityV15 extends Activity implements View.OnClickListener {
	private final String TAG;
	private boolean mLowMemoryDevice;
	private final int REQUEST_PERMISSION;
	private boolean mCanAccessExternalStorage;

	private int mSelectedRainbowId;
	private int mSingleFireworkStartIndex;

	private FxImageView mTutorialView;
	private boolean mTutorialRunning;
	private boolean mTutorialCancelling;

	private ActionBar mActionBar;
	private boolean mActionBarReady;
	private RelativeLayout mMainLayout;
	private FxImageView mDisplayView;
	private ImageView mImageMask;
	private int mFocusEffect;
	private int mSelectedEffectID;
	private FxSeekBar mPrimarySeekbar;
	private ImageButton mPrimarySeekbarLess;
	private ImageButton mPrimarySeekbarPlus;
	private GridView mGridView;
	private View mPrimarySeekbarView;
	private FxSeekBar mFxDrosteControlSeekbar;
	private int mFxDrosteControlSeekbarValue;
	private FxSeekBar mFxDrosteZoomControlSeekbar;
	private FxDrosteControlView mFxDrosteControlView;
	private LinearLayout mDrosteController;
	private ImageView[] mDrosteFrameImageViews;
	private ImageView[] mDrosteFrameImageViewsSelectors;
	private ColorMaskChooserDialog mColorMaskChooserDialog;
	private ImageButton mRotateFree, mRotateLeft, mRotateRight;
	private FxRotationBar mRotationBar;
	private TextView mMenuApply;
	private ImageButton mMenuDone;
	private ImageButton mMenuCancel;

	private ImageButton mMenuCrop;
	private ImageButton mMenuHelp;
	private ImageButton mMenuShow;

	private ImageButton mDrawEdge;
	private ImageButton mWatershedLock, mWatershedReset, mWatershedSwitch;
	private RelativeLayout mWatershed;

	private ImageButton mLensFlare_Selector;
	private ImageButton mLightPaintingBrightness;
	private ImageButton mLightPaintingEraser;
	private ImageButton mLightPaintingMode;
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

	private Bitmap mResizedOriginBitmap;

	private Bitmap mDrosteAnimationBitmap;
	private Bitmap mTopEraseBitmap;
	private ImageView mDrosteAnimationView;

	/**
	 * Points are keyed by boxed Integer, so each key holds at most one point. Putting a point
	 * under an existing key replaces the earlier point rather than adding another.
	 */
	private Map<Integer, FxSelectedPoint> mSelectedPoints;

	private Object mObject;
	private CommonAnimationController mCommonAnimationController;

	/**
	 * The raw AsyncTask type lets tasks with any parameter types share this list. An ArrayList
	 * allows the same task to be added twice, and it keeps every task reachable until that task is
	 * removed.
	 */
	private ArrayList<AsyncTask> mTaskPool;

	/**
	 * The stack is last-in, first-out, so an undo pops the most recent operation first. Elements
	 * are typed as Object, so any kind of operation can be pushed, and the stack does not check
	 * what it holds. java.util.Stack extends Vector, so each push and pop is synchronized.
	 */
	private Stack<Object> mUndoOperations;
	/**
	 * This mirrors the undo stack and is also last-in, first-out, so the most recently undone
	 * operation is the first one redone.
	 */
	private Stack<Object> mRedoOperations;

	private int mDrosteFrameType;
	private long mStartTime;
	private long mProcessingTime;
	private int mZoomValue;

	// for sensor shaking
	private SensorManager mSensorManager;
	private Sensor mSensor;
	private float mLastX, mLastY, mLastZ;
	private boolean mShaking;
	private long mLastUpdateTime;
	private final int UPTATE_INTERVAL_TIME;
	private final int MIN_SPEED;
	private double mSpeed;

	private long mEventTime;
	private long mShakeTime;
	private int mTotalShake;
	private boolean mSwitchingEffect;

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

	private int[] mAdapterImages;

	private AsusFxEngine.DrostePlay mDrostePlayer;

	private int mScreenWidth;
	private int mScreenHeight;
	private int mOldOrientation;
	private int mOldSmallestScreenWidthDp;

	private int mSelectedSteamId;
	private int mSelectedLensFlareId;

	// for saving the image
	private String mSaveFilename;
	private String mSaveLocation;
	private FxAsyncImageSaver mSaver;
	private ProgressDialog mProgressDialog;

	/**
	 * RectF stores float coordinates, so crop edges can fall between pixels. Any conversion to
	 * whole-pixel bounds needs rounding.
	 */
	private RectF mCropRect;
	/**
	 * This uses the same float RectF representation as the crop rectangle, which lets the two be
	 * compared or intersected directly.
	 */
	private RectF mImageRect;
	private int mCropRatio;

	private boolean mFocusMonkey;
	private int mColorHolder;
	private int mColorHolder2;

	private int mState;
	private int mMiniatureBlurValue;
	private ImageButton mMotionBlurLinearButton;
	private ImageButton mMotionBlurRadialButton;

	private ImageButton mWatershedDraw;

	private FxSeekBar mFireworkAlphaSeekbar;
	private ImageButton mFireworkSelector;
	private ImageButton mFireworkErase;

	// for comic effect and Double Color
	private int mDoubleExposureSampleIndex;
	private int mDoubleExposureMenuType;

	private int mDoubleExposureSelectedBackground;

	// for Motion blur
	private int mMotionBlurFilterIndex;

	private ImageContainer mImageContainer;
	private String mMonkeyCase;

	// for photo in photo
	private ImageButton mPhotoInPhotoRotateX, mPhotoInPhotoRotateY,
			mPhotoInPhotoRotateZ;

	private ImageView mPhotoInPhotoFrameColor;
	private ImageButton mPhotoInPhotoFrameSize;
	private boolean mNeedResumeAnimation;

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

	private boolean mWatershedNeedRefresh;

	private ImageButton mDrosteShapeSwitch;

	private ImageButton mDehazeFactorButton;

	private boolean mIsUsingWatershed;

	/* for combine effect tutorial */
	private Queue<MotionEvent> mSimulatedTutorialEvents;

	// for misdetect of touch status bar
	private boolean mFxSeekbarEverLaunched;

	private ImageButton mWatershedEraser;
	private int mWatershedSettings;

	private boolean mIsWatershedLocked;

	private SharedPreferences mSharedPreferences;
	private long mImageId;
	private Uri mImageUri;

	private boolean mFromGalleryEdit;
	private boolean mFromCustomEdit;
	private boolean mFromEditIntent;
	private boolean mFromSendIntent;
	private String mCallingPackageName;
	private float mDrosteZoom;
	private boolean mShowEffectSelectorAtFirst;

	/**
	 * The suppression silences the lint warning that a non-static Handler subclass keeps a
	 * reference to its enclosing Activity while messages are queued. It covers only this one field
	 * declaration, not the handlers declared after it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mImageCallback;
	private Handler mSeekbarCallback;
	private Handler mWatershedCallBack;
	private TouchUnstableDetector.CallBack touchSizeDetectorCallBack;
	private View.OnClickListener mActionbarMenuListener;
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
	private Handler mDrostePlayerHandler;
	private AsusFxEngine.DrosteListener mDrosteListener;
	private ColorMaskChooserDialog.ColorMaskChooserDialogCallback mColorMaskChooserDialogCallback;
	private SensorEventListener mSensorListener;
	private SaveCallback mSaveCallback;

	// Loads the OpenCV native library; the result is not acted upon
	static {
		// This block runs once, when the class is first initialized, so the OpenCV load happens
		// before any instance of the activity exists and is not repeated when the activity is
		// recreated.
		if (!OpenCVLoader.initDebug()) {}
	}

}
