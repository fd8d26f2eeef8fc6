/*
 * Hosts an animated-image effect editor. It reads the source image and the effect id from the
 * launching intent, loads a preview-sized bitmap on a background task, and hands that bitmap to an
 * FxImageView that renders the chosen effect. The view, the loader and the tutorial timers report
 * back as messages on the mImageCallback Handler, and seekbars report through mSeekbarCallback.
 * changeEffect resets the panels and then either reloads the preview or calls switchImageEffect,
 * which rebuilds the grid, color and color-square adapters for that effect. Panels open and close
 * through open2ndLayerMenu, close2ndLayerMenu and closePreviousMenu with an UpDownController
 * animating them, and canHandleEvent gates nearly every click. Saving runs an FxAsyncImageSaver
 * whose SaveCallback either returns the result URI to the caller or reports the failure.
 */
package com.teltario.camerafx;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.camerafx.adapter.ColorSquareAdapter;
import com.teltario.camerafx.adapter.CommonAdapter;
import com.teltario.camerafx.adapter.EffectAdapter;
import com.teltario.camerafx.adapter.ImageAdapter;
import com.teltario.camerafx.adapter.PipTemplateRecyclerViewAdapter;
import com.teltario.camerafx.adapter.PreviewAdapter;
import com.teltario.camerafx.animation.CommonAnimationController;
import com.teltario.camerafx.animation.UpDownController;
import com.teltario.camerafx.callback.SaveCallback;
import com.teltario.camerafx.colorpicker.ColorMaskChooserDialog;
import com.teltario.camerafx.constants.FxAniEffectConst;
import com.teltario.camerafx.manager.StateManager;
import com.teltario.camerafx.object.AnimationPIPObject;
import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.task.FxAsyncImageSaver;
import com.teltario.camerafx.tracker.GATracker;
import com.teltario.camerafx.utils.FxImageLoader;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.utils.JsonParser;
import com.teltario.camerafx.utils.MotionEventGenerator;
import com.teltario.camerafx.utils.TouchUnstableDetector;
import com.teltario.camerafx.view.FxImageView;
import com.teltario.camerafx.view.FxSeekBar;
import com.teltario.camerafx.view.FxStrokeButton;
import com.teltario.camerafx.viewcontroller.AnimationPIPController;
import com.teltario.camerafx.viewcontroller.CommonController2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class FxGifEditorActivity extends Activity implements View.OnClickListener {

	private final String TAG = "FxGifEditorActivity";
	/**
	 * Request code passed to requestPermissions in canAccessExternal and matched again in
	 * onRequestPermissionsResult.
	 */
	private final int REQUEST_PERMISSION = 1;

	/**
	 * Asset folder prefix; initRecyclerView opens each template thumbnail at this prefix plus the
	 * folder name, a separator, the folder name again and _tb.webp.
	 */
	public final String MAGAZINE_PREFIX = "pip_template/";
	public final String MAGAZINE_JSON = "template";
	/**
	 * True from startTutorial until stopTutorial. While it is set, canHandleEvent refuses input
	 * (only the help button gets through), and message 106 from the view starts the gesture
	 * simulation instead of refreshing the menu.
	 */
	private boolean mTutorialRunning = false;
	/**
	 * Set by cancalTutorial so that simulateTutorial stops replaying queued events and schedules
	 * the stop message 125 instead.
	 */
	private boolean mTutorialCancelling = false;

	private RelativeLayout mMainLayout;

	/**
	 * The rendering view for the current effect. findViews registers mImageCallback on it, so its
	 * progress, errors and selection events come back here as Handler messages rather than direct
	 * calls.
	 */
	private FxImageView mDisplayView;
	private FxSeekBar mPrimarySeekbar;
	private GridView mColorGridView;

	private View mColorSelector;
	private View mHorizontalGridview;
	private View mPrimarySeekbarView;

	private GridView mGridView;
	private CommonAdapter mGridViewAdapter;
	/**
	 * Drawable resource ids that initAdapter reads from the effect's typed array; positions in the
	 * firework and light-painting grid follow this order.
	 */
	private int[] mAdapterImages;

	private EffectAdapter mEffectAdapter;
	private ImageAdapter mColorAdapter;
	private ColorSquareAdapter mColorSquareAdapter;

	private LinearLayout mMenu_light_painting;
	private LinearLayout mMenu_firework;
	private LinearLayout mMenu_photoinphoto;
	private LinearLayout mSeekbarLayout;

	private FxImageView mTutorialView;

	private TextView mHint;
	private ColorMaskChooserDialog mColorMaskChooserDialog;
	private ActionBar mActionBar;
	private TextView mMenuApply;
	private ImageButton mMenuCancel;
	private ImageButton mMenuPlay;
	private ImageButton mMenuCrop;
	private ImageButton mMenuDone;
	private ImageButton mMenuHelp;
	private ImageButton mPrimarySeekbarPlus;
	private ImageButton mPrimarySeekbarLess;
	private ImageButton mFireworkErase;

	private ImageButton mPhotoInPhotoFrameSize;
	private ImageView mPhotoInPhotoFrameColor;
	private FxStrokeButton mLightPaintingColor;

	private ImageButton mLightPaintingMode;

	private ImageButton mLightPaintingEraser;

	private ImageButton mLightPaintingBrightness;

	private ImageButton mFireworkSelector;
	private ImageButton mPhotoInPhotoRotateX;
	private ImageButton mPhotoInPhotoRotateY;
	private ImageButton mPhotoInPhotoRotateZ;
	private ImageButton mAnimationPipSelector;
	private RecyclerView mRecyclerView;

	private int mScreenWidth;
	private int mScreenHeight;

	private Queue<MotionEvent> mSimulatedTutorialEvents;
	private ProgressBar mProgressbar;
	private ProgressDialog mProgressDialog;

	private CommonAnimationController mCommonAnimationController;

	private GridView mColorSquareGridView;

	/**
	 * Last non-eraser light-painting mode, restored whenever the user leaves the eraser (mode -1).
	 * reset sets it to 1, and a grid click stores the chosen entry of
	 * FxConstants.LIGHTPAINTING_SET.
	 */
	private int mLightPaintingModeSaver;

	private int mSingleFireworkStartIndex = -1;
	/**
	 * Alpha seekbar placed above the color squares for a selected firework.
	 * removeSeekbarAboveColorSquare clears it together with its view, so a reset never leaves a
	 * reference to a removed seekbar.
	 */
	private FxSeekBar mFireworkAlphaSeekbar;
	
	/**
	 * Colors picked in the color dialog, stored with alpha forced to 0xFF; the second holder is
	 * the bottom color used by double-color fireworks. Both feed the adapter's user slot and the
	 * view.
	 */
	private int mColorHolder = Color.BLACK;
	private int mColorHolder2 = Color.WHITE;

	/**
	 * Preview-sized source image owned by this activity. The image callback fills it from
	 * FxUtility.copyBitmap and recycles the delivered bitmap; changeEffect reloads when it is
	 * missing or dead, and onDestroy recycles it.
	 */
	private Bitmap mResizedOriginBitmap = null;

	/**
	 * Set once onCreateOptionsMenu has bound the action-bar buttons; updateEffectMenu returns
	 * early until then because updateMenuItems and the help check touch those buttons.
	 */
	private boolean mActionBarReady = false;
	/**
	 * Launch-source flags set in onCreate from the intent. A custom, edit or send launch opens the
	 * effect selector at start and makes back or home ask through showLeaveCheckDialog; they also
	 * pick the analytics category.
	 */
	private boolean mFromGalleryEdit = false;
	private boolean mFromCustomEdit = false;
	private boolean mFromEditIntent = false;
	private boolean mFromSendIntent = false;
	private boolean mFromLockScreen = false;

	/** package name of the app that started this editor */
	private String mCallingPackageName = null;

	/**
	 * Remembers that the launch asked for the effect selector, so message 106 does not hide it
	 * after the first load.
	 */
	private boolean mShowEffectSelectorAtFirst = false;

	/**
	 * The fx_settings preferences; they hold the per-screen-size touch-size range and stability
	 * keys, and FxAniEffectConst reads and writes the effect clicked/new state through them.
	 */
	private SharedPreferences mSharedPreferences;
	/**
	 * Optional save folder and file name from the intent; saveAnimation measures free space on the
	 * folder and fills in a time-based name when the file name is null or empty.
	 */
	private String mSaveLocation = null;
	private String mSaveFilename = null;

	/**
	 * Main-thread dispatcher for messages from FxImageView, the image loader, the save callback
	 * and the tutorial timers. Each branch keys on msg.what; only the load-done branch sets tmp,
	 * and the bitmap it holds is recycled after the branch chain.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mImageCallback = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bitmap tmp = null;
			// Load finished: the copy from FxUtility.copyBitmap becomes the preview source, the
			// current effect is applied to it and the inline progress bar closes.
			if( msg.what == FxConstants.MSG_LOADIMAGE_DONE ) {
				tmp = (Bitmap) msg.obj;
				mResizedOriginBitmap = FxUtility.copyBitmap(tmp);
				switchImageEffect(mSelectedEffectID);
				checkProgressStatus();
			} else if( msg.what == 105 ) {
				// Message 105 shows the inline spinner only (no dialog), which also makes
				// canHandleEvent refuse input until it closes.
				openProgressBar(getResources().getString(
						R.string.asus_camerafx_processing), false);
			} else if( msg.what == 135 ) {
				changePlayPauseIcon();
			} else if( msg.what == 106 ) {
				// Message 106 means the view has finished preparing. During a tutorial it starts
				// the simulated gestures; otherwise the menu is refreshed and the effect selector
				// is hidden unless the launch asked to show it first. The progress bar closes
				// either way.
				if( mTutorialRunning ) {
					Log.d(TAG, "Tutroial view is prepared");
					startSimulation();
				} else {
					updateEffectMenu(mSelectedEffectID);
					if( mEffectSelector.isShown() && !mShowEffectSelectorAtFirst ) {
						hideEffectSelector();
						mShowEffectSelectorAtFirst = false;
					}
				}
				closeProgressBar();
			} else if( msg.what == 101 ) {
				// Message 101 keeps the cached crop rectangle in step with the view's current
				// crop.
				mCropRect = mDisplayView.getCrop();
			} else if( msg.what == FxConstants.MSG_PROCESSEXCEPTION ) {
				// The error text chooses the alert: text containing input: maps to the
				// broken-image message, format: to the unsupported-format message
				// (AsyncImageLoader produces both), and anything else to a generic processing
				// error. The alert's OK finishes without a result.
				checkProgressStatus();
				Throwable error = (Throwable) msg.obj;
				String message = error.getMessage();
				Log.e(TAG, "got error: " + error.toString() + ", message: " + message);
				String errorMessage;
				if( !TextUtils.isEmpty(message) && message.contains("input:") ) {
					errorMessage = getResources().getString(R.string.asus_camerafx_brokenimage);
				} else if( !TextUtils.isEmpty(message) && message.contains("format:") ) {
					errorMessage = getResources().getString(R.string.asus_camerafx_unsupportformat);
				} else {
					errorMessage = getResources().getString(R.string.asus_camerafx_processerror);
				}
				showAlertDialog(errorMessage);
			} else if( msg.what == 119 ) {
				// Message 119 shows the stroke-size seekbar (type 4) only when no seekbar panel is
				// visible, so an open panel is not replaced. canHandleEvent also refuses input
				// while a 119 is still pending.
				if( !mSeekbarLayout.isShown() ) {
					showFxSeekbar(FxConstants.APPCOLOR, 4,
							mDisplayView.getStrokeSize());
				}
			} else if( msg.what == 140 ) {
				updateEffectMenu(mSelectedEffectID);
			} else if( msg.what == 123 ) {
				refreshPreview();
			} else if( msg.what == 124 ) {
				simulateTutorial();
			} else if( msg.what == 125 ) {
				stopTutorial();
			} else if( msg.what == 126 ) {

				// Touch-size calibration is keyed by screen pixel count, e.g. 1080 x 1920 gives
				// the key touchsize_max_2073600. An absent max reads as 0 and an absent min as 1,
				// so the first reported size widens both bounds.
				int pix = getResources().getDisplayMetrics().widthPixels * getResources()
						.getDisplayMetrics().heightPixels;

				float size_max = mSharedPreferences.getFloat("touchsize_max_"+pix, 0.0f);
				float size_min = mSharedPreferences.getFloat("touchsize_min_"+pix, 1.0f);
				float newSize = (Float) msg.obj;

				if (size_max < newSize) {
					mSharedPreferences.edit()
							.putFloat("touchsize_max_" + pix, newSize).apply();
					Log.w(TAG, "Update sharePreference: touchsize_max_" + pix + " -> "
							+ newSize);
				}

				if (size_min > newSize) {
					mSharedPreferences.edit()
							.putFloat("touchsize_min_" + pix, newSize).apply();
					Log.w(TAG, "Update sharePreference: touchsize_min_" + pix + " -> "
							+ newSize);
				}
				// The view gets the range including the new size straight away, without waiting
				// for the asynchronous preference write.
				mDisplayView.setPreferenceTouchSize(Math.max(size_max, newSize),
						Math.min(size_min, newSize));
			} else if( msg.what == 127 ) {
				// Message 127 reports a selected firework: arg1 and arg2 carry its current and
				// maximum alpha, and obj says whether it uses two colors; an obj that is not a
				// Boolean counts as single color.
				boolean isDoubeFirework = false;
				if (msg.obj instanceof Boolean) {
					isDoubeFirework = (Boolean) msg.obj;
				}
				onFireworkSelected(msg.arg1, msg.arg2, isDoubeFirework);
			} else if( msg.what == 128 ) {
				onFireworkUnSelected();
			} else if( msg.what == 136 ) {
				// nothing to do
			} else if( msg.what == 138 ) {
				// Message 138 closes the template strip and clears its button selection.
				mRecyclerViewLayout.setVisibility(View.GONE);
				mAnimationPipSelector.setSelected(false);
			} else if( msg.what == 139 ) {
				// Message 139 is sent by onSaveCancel; only the animated picture-in-picture
				// controller has a bitmap to restore, so other controllers are left alone.
				if ( mDisplayView.getController() instanceof AnimationPIPController) {
					AnimationPIPController controller = (AnimationPIPController) mDisplayView
							.getController();
					controller.restoreBitmap();
				}
			} else {
				Log.w(TAG, "ImageCallback unknown message: " + msg.what);
			}

			// Runs after every branch; tmp is non-null only after the load-done branch, and by
			// then the copy has been taken.
			if( tmp != null ) {
				tmp.recycle();
			}
		}
	};

	/**
	 * Receives seekbar changes. Message 112 carries the seekbar type in arg1 and the progress in
	 * arg2 and routes the value to the matching view setter; 133 restores the view's default layer
	 * type for type 12, and 134 switches type 12 to software layering or plays the selected
	 * sticker animation for type 20.
	 */
	private Handler mSeekbarCallback = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if( msg.what == 112 ) {
				int seekbarType = msg.arg1;
				int progress = msg.arg2;
				if( seekbarType == 4 ) {
					mDisplayView.setStrokeSize(progress);
				} else if( seekbarType == 8 ) {
					// The rotation type ignores the reported progress and resets the seekbar to
					// the view's current degree; the degree itself is applied through message 120.
					FxSeekBar seekbar = (FxSeekBar) msg.obj;
					seekbar.setProgress(mDisplayView.getPhotoInPhotoRotateDegree());
				} else if( seekbarType == 12 ) {
					mDisplayView.setPhotoInPhotoFrameSize(progress);
				} else if( seekbarType == 18 ) {
					mDisplayView.setLightPaintingScaleProgress(-1, progress);
				} else if( seekbarType == 19 ) {
					// The stroke preview button takes the progress as a fraction, e.g. progress 40
					// gives a stroke size of 0.4; the scale is stored for the saved mode, not the
					// eraser.
					mDisplayView.setLightPaintingScaleProgress(mLightPaintingModeSaver, progress);
					mLightPaintingColor.setStrokeSize( progress/100f);
				} else if ( seekbarType == 21 ) {
					mDisplayView.setLightPaintingBrightness(progress);
				} else if ( seekbarType == 20 ) {
					changeFireworkAlpha(progress);
				} else if ( seekbarType == 23 ) {
					mDisplayView.changeBlurSize(progress);
				}
			} else if( msg.what == 120 ) {
				mDisplayView.setPhotoInPhotoRotateDegree(msg.arg2);
			} else if( msg.what == 133 ) {
				if( msg.arg1 == 12 ) {
					mDisplayView.setLayerType(mDisplayView.getDefaultLayerType(), null);
				}
			} else if (msg.what == 134) {
				if (msg.arg1 == 12) {
					mDisplayView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				} else if (msg.arg1 == 20) {
					mDisplayView.playSelectedStickerAnimation();
				}
			}
		}
	};

	/**
	 * Called by TouchUnstableDetector. The stability flag goes to the view and is stored under
	 * touchsize_stable_ plus the screen pixel count, so the next onCreate starts from it.
	 */
	private TouchUnstableDetector.CallBack touchSizeDetectorCallBack = new TouchUnstableDetector.CallBack() {

		@Override
		public void updateStability(boolean isStable) {
			int pix = getResources().getDisplayMetrics().widthPixels * getResources()
					.getDisplayMetrics().heightPixels;
			mDisplayView.setTouchSizeStable(isStable);
			mSharedPreferences.edit().putBoolean("touchsize_stable_" + pix, isStable).apply();
		}
	};

	/**
	 * Configuration captured in onCreate so that onConfigurationChanged can compare the new
	 * configuration with it.
	 */
	private int mOldOrientation;
	private int mOldSmallestScreenWidthDp;

	/**
	 * Order matters: intent extras set the effect and image first, findViews, setListener and init
	 * then build the UI, and only after that does changeEffect start loading. An effect id missing
	 * from sEffectsIDToName is replaced with FxAniEffectConst.DEFAULT_EFFECT.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Configuration configuration = getResources().getConfiguration();
		mOldOrientation = configuration.orientation;
		mOldSmallestScreenWidthDp = configuration.smallestScreenWidthDp;
		setContentView(R.layout.asus_camerafx_gif_editor);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);


		mActionBar = getActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_HOME);
		// The custom action-bar menu is inflated here, but its buttons are looked up later in
		// onCreateOptionsMenu, which is what sets mActionBarReady.
		mActionBarMenu = View.inflate(getApplicationContext(), R.layout.asus_camerafx_actionbarmenu, null);
		mActionBar.setCustomView(mActionBarMenu, new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT,
				Gravity.RIGHT));
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeAsUpIndicator(R.drawable.actionbar_left_right_margin);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			mActionBar.setElevation(0);

		String id = null;
		Intent intent = getIntent();
		if (intent != null) {
			id = intent.getStringExtra("imageid");
			mImageUri = intent.getData();
			mSelectedEffectID = intent.getIntExtra("request_camera_effect_id",
					FxAniEffectConst.DEFAULT_EFFECT);
			mSaveLocation = intent.getStringExtra("request_save_location");
			mSaveFilename = intent.getStringExtra("request_save_filename");
			if (!FxAniEffectConst.sEffectsIDToName.containsKey(mSelectedEffectID)) {
				mSelectedEffectID = FxAniEffectConst.DEFAULT_EFFECT;
			}

			// A calling package name marks a custom edit; the gallery package also selects the
			// gallery analytics category.
			mCallingPackageName = intent.getStringExtra("CallingPackageName");
			mFromCustomEdit = (mCallingPackageName != null);
			mFromGalleryEdit = "com.teltario.gallery".equals(mCallingPackageName);
			mFromEditIntent = "android.intent.action.EDIT".equals(intent.getAction());
			mFromSendIntent = "android.intent.action.SEND".equals(intent.getAction());
			mFromLockScreen = intent.getBooleanExtra("request_lock_screen", false);

			// Same condition as the showEffectSelector call below, so message 106 does not hide
			// the selector that call opens.
			mShowEffectSelectorAtFirst = mFromCustomEdit || mFromEditIntent || mFromSendIntent;
		}
		int titleId = FxAniEffectConst.sEffectsIDToTitleID.get(mSelectedEffectID);

		mActionBar.setTitle(getResources().getText(titleId));
		File asusfx = new File(FxConstants.FXPICTUREFOLDER, "PhotoEffects");
		File debug = new File(asusfx, "debug.log");
		// Debug logging turns on for non-user builds, monkey runs, or when a debug.log file exists
		// in the PhotoEffects folder.
		FxConstants.DEBUG = !Build.TYPE.equalsIgnoreCase("user") || ActivityManager.isUserAMonkey() || debug.exists();
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memoryInfo);
		if( memoryInfo != null ) {
			// totalMem is in bytes; dividing twice by 1024 gives megabytes, and anything below 1.5
			// * 1024 = 1536 MB marks a low-memory device. On such a device changeEffect drops the
			// view cache on every switch.
			long memory = memoryInfo.totalMem / 1024 / 1024;
			Log.d(TAG, "device total memory: " + memory + " mb");
			if( memory < ((float) 3 / (float) 2) * 1024 ) {
				mLowMemoryDevice = true;
			}
		}
		float density = getResources().getDisplayMetrics().density;
		int dpi = getResources().getDisplayMetrics().densityDpi;
		String version = getString(R.string.asus_camerafx_version_name);

		Log.e(TAG, "onCreate fx version: " + version + ", effect: "
				+ FxAniEffectConst.sEffectsIDToName.get(mSelectedEffectID) + ", mFocusEffect: "
				+ mFocusEffect + ", debugable: " + FxConstants.DEBUG
				+ ", mLowMemoryDevice: " + mLowMemoryDevice + ", density: " + density
				+ ", dpi: " + FxUtility.getDeviceDensityDpiName(dpi));

		// Stroke and frame limits come from dp values converted through FxUtility.dpToPx for this
		// screen; the two stroke values are halved after conversion, so a 72 px result for 24 dp
		// gives a maximum of 36.
		FxConstants.MAXSTORKESIZE = (int) FxUtility.dpToPx(getApplicationContext(), 24.0f) / 2;
		FxConstants.MINSTORKESIZE = (int) FxUtility.dpToPx(getApplicationContext(), 5.0f) / 2;
		FxConstants.MAXFRAMESIZE = (int) FxUtility.dpToPx(getApplicationContext(), 10.0f);
		FxConstants.MINFRAMESIZE = (int) FxUtility.dpToPx(getApplicationContext(), 3.0f);
		mSharedPreferences = getSharedPreferences("fx_settings", Context.MODE_PRIVATE);

		// findViews must run before setListener and init, because both use the fields it assigns.
		findViews();
		setListener();
		init();

		// Requests storage permissions now if they are missing. The answer arrives in
		// onRequestPermissionsResult, which reloads the effect when access is granted and closes
		// the editor otherwise.
		canAccessExternal(true);
		// An imageid extra wins over the intent data; with neither, nothing is loaded.
		// Long.parseLong throws NumberFormatException for a non-numeric id.
		if( TextUtils.isEmpty(id) ) {
			if( mImageUri == null ) {
				Log.w(TAG, "No image is selected!!");
			} else {
				Log.d(TAG, "mImageUri: " + mImageUri.toString());
				changeEffect(mSelectedEffectID);
			}
		} else {
			Log.d(TAG, "mImageId: " + id);
			mImageId = Long.parseLong(id);
			changeEffect(mSelectedEffectID);
		}

		// Effect selection is reported to analytics and marked clicked in preferences for every
		// effect except none.
		if( mSelectedEffectID != FxAniEffectConst.EFFECT_NONE ) {
			sendEffectSelectGAEvent(mSelectedEffectID);

			FxAniEffectConst.onEffectClicked(mSelectedEffectID, mSharedPreferences);
		}

		if( mFromCustomEdit || mFromSendIntent || mFromEditIntent ) {
			showEffectSelector();
		}

		// Restores the touch calibration saved by the image callback and the detector callback for
		// this screen size; defaults are max 0, min 1 and stable true. The view and the detector
		// both start from these values.
		int pix = getResources().getDisplayMetrics().widthPixels * getResources()
				.getDisplayMetrics().heightPixels;
		float touchSizeMax = mSharedPreferences.getFloat("touchsize_max_" + pix, 0.0f);
		float touchSizeMin = mSharedPreferences.getFloat("touchsize_min_" + pix, 1.0f);
		boolean touchSizeStable = mSharedPreferences.getBoolean("touchsize_stable_" + pix, true);
		mDisplayView.setPreferenceTouchSize(touchSizeMax, touchSizeMin);
		mDisplayView.setTouchSizeStable(touchSizeStable);
		TouchUnstableDetector.init(touchSizeMax, touchSizeMin, touchSizeDetectorCallBack);
		TouchUnstableDetector.initStable(touchSizeStable);

		String gaCategory = null;
		if( mFromGalleryEdit ) {
			gaCategory = "From Gallery Edit";
		} else if( mFromSendIntent ) {
			gaCategory = "From Send";
		} else if( mFromEditIntent ) {
			gaCategory = "From Edit";
		} else if( mFromCustomEdit ) {
			gaCategory = mCallingPackageName;
		}
		if( gaCategory != null ) {
			GATracker.sendEvents(this, gaCategory, "Open", "Effect", null);
		}
	}

	// below is handling configuration changed
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Log.d(TAG, "onConfigurationChanged");

		if (mOldSmallestScreenWidthDp == newConfig.smallestScreenWidthDp &&
				mOldOrientation != Configuration.ORIENTATION_PORTRAIT){
		}

		// The layout is inflated again and every view field is looked up again, so listeners and
		// adapters are rebuilt and changeEffect reapplies the current effect to the new views.
		setContentView(R.layout.asus_camerafx_gif_editor);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeAsUpIndicator(R.drawable.actionbar_left_right_margin);

		findViews();
		setListener();
		init();

		changeEffect(mSelectedEffectID);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Clears the shared StateManager touch state, which canHandleEvent reads through
		// isOtherViewTouching.
		StateManager.getInstance().reset();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A missing source image only shows a toast; the editor stays open.
		if( canAccessExternal(false) ) {
			if( !FxUtility.isFileExisted(getApplicationContext(), getImageUri()) ) {
				Log.e(TAG, "Origin Image has be deleted!");
				Toast.makeText(getApplicationContext(), R.string.asus_camerafx_noimage,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Log.e(TAG, "No permission to access external storage!");
		}
	}

	/**
	 * Below API 23 permissions are granted at install, so true is returned without touching
	 * mCanAccessExternalStorage. From API 23 both read and write are checked, missing ones are
	 * requested only when requestNow is true, and the cached flag is updated and returned.
	 */
	private boolean canAccessExternal(boolean requestNow) {
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		Log.d(TAG, "[canAccessExternal] device target: " + currentapiVersion + ", requestNow: " + requestNow);
		if( currentapiVersion >= android.os.Build.VERSION_CODES.M ) {
			ArrayList<String> missPermissions = new ArrayList<>();
			if( ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
				Log.w(TAG, "you don't have the READ_EXTERNAL_STORAGE permission");
				missPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if( ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED ) {
				Log.w(TAG, "you don't have the WRITE_EXTERNAL_STORAGE permission");
				missPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if( missPermissions.size() > 0 ) {
				if( requestNow ) {
					Log.d(TAG, "request permission now");
					// Copies the missing permission names into the array form that
					// requestPermissions takes.
					String[] requestPermisisons = new String[missPermissions.size()];
					for( int i = 0; i < missPermissions.size(); i++ ) {
						requestPermisisons[i] = missPermissions.get(i);
					}

					ActivityCompat.requestPermissions(this, requestPermisisons, REQUEST_PERMISSION);
				}

				mCanAccessExternalStorage = false;
			} else {
				mCanAccessExternalStorage = true;
			}
		} else {
			return true;
		}
		return mCanAccessExternalStorage;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch( requestCode ) {
			case REQUEST_PERMISSION: {
				// If request is cancelled, the result arrays are empty.
				if( grantResults.length > 0 && canAccessExternal(false) ) {

					mCanAccessExternalStorage = true;
					changeEffect(mSelectedEffectID);
				} else {
					mCanAccessExternalStorage = false;
					finishWithOutResult();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Leaving the screen cancels a running tutorial so its delayed messages stop driving the
		// tutorial view.
		if( mTutorialRunning ) {
			cancalTutorial();
		}
	}

	// below is menu part
	private View mActionBarMenu;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Binds the action-bar buttons from the custom view rather than from the menu;
		// updateEffectMenu and updateMenuItems act only after this has run.
		mMenuApply = (TextView) mActionBarMenu.findViewById(R.id.apply);
		mMenuCancel = (ImageButton) mActionBarMenu.findViewById(R.id.cancel);
		mMenuPlay = (ImageButton) mActionBarMenu.findViewById(R.id.menuplay);
		mMenuCrop = (ImageButton) mActionBarMenu.findViewById(R.id.menucrop);
		mMenuDone = (ImageButton) mActionBarMenu.findViewById(R.id.done);
		mMenuHelp = (ImageButton) mActionBarMenu.findViewById(R.id.help);

		// For custom edits the done button shows the calling app's icon; an unknown package keeps
		// the default icon and is only logged.
		if (mFromCustomEdit) {
			try {
				Drawable galleryIcon = getPackageManager().getApplicationIcon(mCallingPackageName);
				mMenuDone.setImageDrawable(galleryIcon);
			} catch (PackageManager.NameNotFoundException e) {
				Log.w(TAG, e.getMessage(), e);
			}
		}

		mMenuApply.setOnClickListener(mActionbarMenuListener);
		mMenuCancel.setOnClickListener(mActionbarMenuListener);
		mMenuCrop.setOnClickListener(mActionbarMenuListener);
		mMenuDone.setOnClickListener(mActionbarMenuListener);
		mMenuHelp.setOnClickListener(mActionbarMenuListener);
		mMenuPlay.setOnClickListener(mActionbarMenuListener);

		mActionBarReady = true;
		updateEffectMenu(mSelectedEffectID);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home/up item is handled here, and a playing animation is stopped before it
		// acts.
		super.onOptionsItemSelected(item);
		if( canHandleEvent() ) {
			canStopAnimation();
			switch( item.getItemId() ) {
				case android.R.id.home:
					if( mFromCustomEdit || mFromSendIntent || mFromEditIntent ) {
						showLeaveCheckDialog();
					} else {
						finishWithOutResult();
					}
					break;
			}
		}
		return true;
	}

	/**
	 * Cancel closes the color selector if it is shown; otherwise it closes the grid panel only
	 * while the firework effect has it open.
	 */
	private void processCancelStep() {
		if( mColorSelector != null && mColorSelector.isShown() ) {
			close2ndLayerMenu(10);
		} else if( mHorizontalGridViewLayout.isShown() && mSelectedEffectID == FxAniEffectConst.EFFECT_FIREWORK ) {
			close2ndLayerMenu(20);
		}
	}

	private void findViews() {
		mMainLayout = (RelativeLayout) findViewById(R.id.mainlayout);
		mColorSelector = findViewById(R.id.colorselector);
		mMenu_photoinphoto = (LinearLayout) findViewById(R.id.menu_photoinphoto);
		mMenu_light_painting = (LinearLayout) findViewById(R.id.menu_lightpainting);
		mSeekbarLayout = (LinearLayout) findViewById(R.id.seekbarlayout);
		mDisplayView = (FxImageView) findViewById(R.id.displayview);
		// Registering the callback here means the view created for each layout, including after a
		// configuration change, reports to the same Handler.
		mDisplayView.setCallback(mImageCallback);
		mMenu_firework = (LinearLayout) findViewById(R.id.menu_firework);
		mProgressbar = (ProgressBar) findViewById(R.id.progressbar);
		mHorizontalGridViewLayout = (LinearLayout) findViewById(R.id.horizontalgridviewlayout);
		mHorizontalGridview = findViewById(R.id.horizontalgridview);
		mGridView = (GridView) findViewById(R.id.gridview);
		mEffectSelector = findViewById(R.id.effectselector);
		mEffectGridView = (GridView) findViewById(R.id.effects_gridview);
		mEffectSwitch = (ImageView) findViewById(R.id.effect_switch);
		mPrimarySeekbarView = findViewById(R.id.primary_seekbar);
		mPrimarySeekbar = (FxSeekBar) mPrimarySeekbarView.findViewById(R.id.seekbar);
		mPrimarySeekbarPlus = (ImageButton) mPrimarySeekbarView.findViewById(R.id.seekbar_plus);
		mPrimarySeekbarLess = (ImageButton) mPrimarySeekbarView.findViewById(R.id.seekbar_less);
		mColorSquareLayout = (LinearLayout) findViewById(R.id.colorsquarelayout);
		mColorSquareGridView = (GridView) findViewById(R.id.colorsquare_gridview);
		mHint = (TextView) findViewById(R.id.hint);
		mPhotoInPhotoRotateX = (ImageButton) findViewById(R.id.photoinphoto_rotatex);
		mPhotoInPhotoRotateY = (ImageButton) findViewById(R.id.photoinphoto_rotatey);
		mPhotoInPhotoRotateZ = (ImageButton) findViewById(R.id.photoinphoto_rotatez);
		mPhotoInPhotoFrameSize = (ImageButton) findViewById(R.id.photoinphoto_framesize);
		mPhotoInPhotoFrameColor = (ImageView) findViewById(R.id.photoinphoto_framecolor);
		mColorGridView = (GridView) findViewById(R.id.colors_gridview);
		mLightPaintingMode = (ImageButton) findViewById(R.id.lightpainting_mode_button);
		mLightPaintingColor = (FxStrokeButton) findViewById(R.id.lightpainting_color_button);
		mLightPaintingEraser = (ImageButton) findViewById(R.id.lightpainting_eraser_button);
		mLightPaintingBrightness = (ImageButton) findViewById(R.id.lightpainting_brightness_button);
		mFireworkSelector = (ImageButton) findViewById(R.id.firework_selector);
		mFireworkErase = (ImageButton) findViewById(R.id.firework_erase);
		mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
		mAnimationPipSelector = (ImageButton) findViewById(R.id.photoinphoto_animation_template);
		mRecyclerViewLayout = (LinearLayout) findViewById(R.id.animation_template_layout);
	}

	private void setListener() {
		mEffectSwitch.setOnClickListener(this);
		mPhotoInPhotoRotateX.setOnClickListener(mPhotoInPhotoClickListener);
		mPhotoInPhotoRotateY.setOnClickListener(mPhotoInPhotoClickListener);
		mPhotoInPhotoRotateZ.setOnClickListener(mPhotoInPhotoClickListener);
		mPhotoInPhotoFrameSize.setOnClickListener(mPhotoInPhotoClickListener);
		mPhotoInPhotoFrameColor.setOnClickListener(mPhotoInPhotoClickListener);
		mColorGridView.setOnItemClickListener(mColorGridViewOnItemClickListener);
		mGridView.setOnItemClickListener(mGridViewOnItemClickListener);
		mEffectGridView.setOnItemClickListener(mEffectGridViewOnItemClickListener);
		mColorSquareGridView.setOnItemClickListener(mColorSquareOnItemClickListener);
		mLightPaintingMode.setOnClickListener(mLightPaintingListener);
		mLightPaintingColor.setOnClickListener(mLightPaintingListener);
		mLightPaintingEraser.setOnClickListener(mLightPaintingListener);
		mLightPaintingBrightness.setOnClickListener(mLightPaintingListener);
		mFireworkSelector.setOnClickListener(mFireworkListener);
		mFireworkErase.setOnClickListener(mFireworkListener);
		mAnimationPipSelector.setOnClickListener(mPhotoInPhotoClickListener);
		mPrimarySeekbar.setCallback(mSeekbarCallback);
		// The tag holds the child index in mSeekbarLayout that mSeekbarButtonListener looks up; 0
		// points at the primary seekbar.
		mPrimarySeekbarPlus.setTag(R.id.seekbar, 0);
		mPrimarySeekbarLess.setTag(R.id.seekbar, 0);
		mPrimarySeekbarPlus.setOnClickListener(mSeekbarButtonListener);
		mPrimarySeekbarLess.setOnClickListener(mSeekbarButtonListener);
	}

	/**
	 * Preview size is the longer screen side capped at 1080, e.g. 720 x 1280 gives 1080 and 480 x
	 * 800 gives 800; AsyncImageLoader uses it as the width and height bound for the loaded image.
	 */
	private void init() {
		FxConstants.IMAGE_PREVIEW_SIZE = 1080.0f;
		mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		mScreenHeight = getResources().getDisplayMetrics().heightPixels;
		int deviceResolution = Math.max(mScreenWidth, mScreenHeight);
		if( deviceResolution > 1080 ) {
			FxConstants.IMAGE_PREVIEW_SIZE = 1080.0f;
		} else {
			FxConstants.IMAGE_PREVIEW_SIZE = deviceResolution;
		}
		Log.d(TAG, "device size [" + mScreenWidth + ", " + mScreenHeight + "], saver: "
				+ FxConstants.IMAGE_SAVE_SIZE + ", preview: " + FxConstants.IMAGE_PREVIEW_SIZE
				+ ", mask: " + FxConstants.IMAGE_MASK_SIZE);
		initEffectGridView();
		// The UpDownController runs the show and hide animations for the panels. While it is set,
		// open2ndLayerMenu and close2ndLayerMenu delegate to it instead of toggling visibility
		// themselves.
		UpDownController controller = new UpDownController(this, mMainLayout);
		controller.setFxSeekbar(mPrimarySeekbar);
		controller.setFxImageView(mDisplayView);
		mCommonAnimationController = controller;
	}

	private AnimationPIPObject mAnimationPIPObject;
	private View mEffectSelector;
	private ImageView mEffectSwitch;
	private GridView mEffectGridView;
	private LinearLayout mColorSquareLayout;
	/**
	 * Parallel lists filled by initRecyclerView: position i pairs a scaled thumbnail with the
	 * template id parsed from its folder name.
	 */
	private ArrayList<Bitmap> mThubnails = new ArrayList<Bitmap>();
	private ArrayList<Integer> mTemplateId = new ArrayList<Integer>();

	private LinearLayout mRecyclerViewLayout;
	private LinearLayout mHorizontalGridViewLayout;

	/**
	 * Called by the template adapter with the id of the tapped template.
	 */
	public interface PIPOnClickListener {
		void onClick(int templateId);
	}

	/**
	 * Stores the chosen id as the magazine_id intent extra, which switchImageEffect reads back,
	 * then closes the strip and reapplies the current effect with that template.
	 */
	PIPOnClickListener PipOcl = new PIPOnClickListener() {
		@Override
		public void onClick(int templateId) {
			if( canHandleEvent() ) {
				getIntent().putExtra("magazine_id", templateId);
				Log.i(TAG, "template_id: " + templateId);
				mRecyclerViewLayout.setVisibility(View.GONE);
				mAnimationPipSelector.setSelected(false);
				switchImageEffect(mSelectedEffectID);
			}
		}
	};
	private int mMagazineId;
	private JsonParser mJsonParser;
	/**
	 * Template id used when no magazine_id extra has been set yet.
	 */
	private int mPipStartTemplateId = 20044;
	/**
	 * Media-store id of the source, -1 when absent. getImageUri prefers mImageUri only when it is
	 * a file URI, so a non-file URI without an id yields null.
	 */
	private long mImageId = -1;
	private Uri mImageUri = null;
	private int mZoomValue = 50;
	private boolean mLowMemoryDevice = false;
	private int mFocusEffect = -1;
	private int mSelectedEffectID = FxAniEffectConst.DEFAULT_EFFECT;
	/**
	 * Bit flags: 2 is set while an effect other than none is applied and shows play, done and
	 * crop; the crop button also checks bit 4; 0 means no effect is applied.
	 */
	private int mState = 0;
	private RectF mCropRect;
	/**
	 * The help button stays usable during a tutorial so it can cancel it. A playing animation is
	 * stopped first, and isStop records whether that happened so play does not restart it.
	 */
	private View.OnClickListener mActionbarMenuListener = new View.OnClickListener() {
		@Override
		public void onClick(View v){
			if( canHandleEvent() || (mTutorialRunning && v.getId() == R.id.help) ) {
				boolean isStop = canStopAnimation();
				int viewId = v.getId();
				if( viewId == R.id.done ) {
					saveAnimation();
				} else if( viewId == R.id.cancel ) {
					processCancelStep();
				} else if( viewId == R.id.apply ) {
					// nothing to do
				} else if( viewId == R.id.menucrop ) {
					// Crop starts from a reset display matrix unless the view is in the none touch
					// mode.
					if( !mDisplayView.isNoneTouchMode() ) {
						mDisplayView.resetDisplayMatrix();
					}
					if (!mDisplayView.isCroping()) {
						openCrop();
					} else {
						closeCrop();
					}
					if( (mState & 4) != 0 ) {
						updateEffectMenu(mSelectedEffectID);
					}
				} else if( viewId == R.id.help ) {
					if( mTutorialRunning ) {
						cancalTutorial();
					} else {
						startTutorial();
					}
				} else if( viewId == R.id.menuplay ) {
					if( mDisplayView.isCroping() ) {
						closeCrop();
					}

					// Play is ignored while the saver is encoding GIF output. A press that just
					// stopped an animation does not start it again, so the button toggles between
					// play and pause.
					if( mSaver == null || !mSaver.isGifEncoding() ) {
						if( mDisplayView.hasAnyAnimation()
								&& !mDisplayView.isSingleAnimationPlaying() ) {
							closePreviousMenu(0);
							if( !mDisplayView.isAnimationPlaying() && !isStop ) {
								mMenuPlay.setImageResource(R.drawable.ic_asus_fx_btn_pause);
								mDisplayView.playAnimation();
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Returns true only when an animation was playing and has now been stopped; callers use that
	 * to treat the press as a pause.
	 */
	private boolean canStopAnimation(){
		boolean stopped = false;
		if (mDisplayView.isAnimationPlaying()) {
			mDisplayView.stopAnimation();
			stopped = true;
		}
		return stopped;
	}

	/**
	 * The X, Y and Z rotation buttons pass directions 3, 4 and 5 to switchPhotoInPhotoRotation.
	 * The frame-size button toggles a type 23 seekbar, which the seekbar callback routes to
	 * changeBlurSize.
	 */
	private View.OnClickListener mPhotoInPhotoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if( canHandleEvent() ) {
				canStopAnimation();
				if( v.getId() == R.id.photoinphoto_rotatex ) {
					switchPhotoInPhotoRotation(3);
				} else if( v.getId() == R.id.photoinphoto_rotatey ) {
					switchPhotoInPhotoRotation(4);
				} else if( v.getId() == R.id.photoinphoto_rotatez ) {
					switchPhotoInPhotoRotation(5);
				} else if( v.getId() == R.id.photoinphoto_framecolor ) {
					enableColorSelector();
				} else if( v.getId() == R.id.photoinphoto_framesize ) {
					if( mSeekbarLayout.isShown()
							&& mPrimarySeekbar.getSeekbarType() == 23 ) {
						hideFxSeekbar(false);
					} else {
						showFxSeekbar(FxConstants.APPCOLOR, 23,
								mDisplayView.getPhotoInPhotoFrameSize());
					}
				} else if( v.getId() == R.id.photoinphoto_animation_template ) {
					if( mRecyclerViewLayout.isShown() ) {
						hidePipRecyclerView();
					} else {
						showPipRecyclerView();
						mAnimationPipSelector.setSelected(true);
					}
				}
			}
		}
	};

	private int[] mColors;

	/**
	 * Tapping the already selected effect while the grid is shown closes the panel; any other tap
	 * goes through onEffectClicked, which checks permission and the source file first.
	 */
	private AdapterView.OnItemClickListener mEffectGridViewOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if( canHandleEvent() ) {
				if( mEffectAdapter != null ) {
					if( mEffectAdapter.getSelectionIndex() == position && mEffectGridView.isShown() ) {
						close2ndLayerMenu(1);
					} else {
						int effectId = (Integer) mEffectAdapter.getItem(position);
						onEffectClicked(effectId, position);
					}
				}
			}
		}
	};

	/**
	 * Only a new position is applied; for picture-in-picture the frame color and its icon follow.
	 * This listener does not check canHandleEvent.
	 */
	private AdapterView.OnItemClickListener mColorGridViewOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if( mColorAdapter != null && mColorAdapter.getSelectionIndex() != position ) {
				mColorAdapter.setSelectionIndex(position);
				if( mSelectedEffectID == FxAniEffectConst.EFFECT_PHOTOINPHOTO ) {
					mDisplayView.setPhotoInPhotoFrameColor(mColors[position]);
					updateColorIcon(mPhotoInPhotoFrameColor, mColors[position]);
				}
				mColorAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * For fireworks every tap counts, even on the selected cell, because each tap adds a new
	 * firework; other effects react only to a changed position.
	 */
	private AdapterView.OnItemClickListener mGridViewOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if( canHandleEvent() ) {
				canStopAnimation();
				if( mSelectedEffectID == FxAniEffectConst.EFFECT_FIREWORK || mGridViewAdapter != null
						&& mGridViewAdapter.getSelectionIndex() != position ) {
					int effect = mGridViewAdapter.getAdapterEffect();
					mGridViewAdapter.setSelectionIndex(position);
					Log.d(TAG, "onItemClick: "
							+ FxAniEffectConst.sEffectsIDToName.get(effect) + ", " + position);

					if( mSelectedEffectID == FxAniEffectConst.EFFECT_LIGHTPAINTING ) {
						// The grid position indexes FxConstants.LIGHTPAINTING_SET, and the square
						// colors are rebuilt for the new painter before the squares are shown.
						mDisplayView.switchLightPaintingMode(FxConstants.LIGHTPAINTING_SET[position]);
						mLightPaintingModeSaver = FxConstants.LIGHTPAINTING_SET[position];

						mColorSquareAdapter.setColorArray(getLightPaintingColorArray());
						showColorSquare();

						updateEffectMenu(mSelectedEffectID);
					} else if( mSelectedEffectID == FxAniEffectConst.EFFECT_FIREWORK ) {
						// Both typed arrays are indexed by grid position and recycled after use;
						// missing entries fall back to the first firework drawables.
						TypedArray aniFireworks = getResources().obtainTypedArray(
								R.array.ani_firework_gifs);
						TypedArray aniFireworkPreview = getResources().obtainTypedArray(
								R.array.ani_firework_gifs_pre);
						int topFirework = aniFireworks.getResourceId(position,
								R.drawable.ani_firework1);
						int FireworkPreview = aniFireworkPreview.getResourceId(position,
								R.drawable.firework_set_01);
						mDisplayView.addNewFirework(topFirework, FireworkPreview);
						mColorSquareAdapter.enableShowDoubleColor(false);
						aniFireworks.recycle();
						aniFireworkPreview.recycle();
					}
					
					mGridViewAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * When the adapter has a user color slot, the last square opens the color picker. Any other
	 * new position sets a light-painting color index or a firework's two colors and moves the
	 * selection.
	 */
	private AdapterView.OnItemClickListener mColorSquareOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if( canHandleEvent() ) {
				if( mColorSquareAdapter != null && !mDisplayView.isSingleAnimationPlaying() ) {
					canStopAnimation();
					if( mColorSquareAdapter.hasUserColor()
							&& position == mColorSquareAdapter.getCount() - 1 ) {
						showColorPicker();
					} else if( position != mColorSquareAdapter.getSelectionIndex() ) {

						if( mSelectedEffectID == FxAniEffectConst.EFFECT_LIGHTPAINTING ) {
							mDisplayView.setLightPaintingColorIndex(position);
							mLightPaintingColor.setColors(getLightPaintingColorArray()[position]);
						} else if( mSelectedEffectID == FxAniEffectConst.EFFECT_FIREWORK ) {
							int[] colors = mColorSquareAdapter.getDoubleColor(position);
							mDisplayView.changeColors(colors[0], colors[1]);
						}

						mColorSquareAdapter.setSelectionIndex(position);
						mColorSquareAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	/**
	 * The first click adds the stroke seekbar (type 19) above the color squares; the layout then
	 * has at least two children, which stops it being added again.
	 */
	private View.OnClickListener mLightPaintingListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.e(TAG, "onClick() with main thread id: " + Thread.currentThread().getId());
			if( canHandleEvent() ) {
				canStopAnimation();
				if( mColorSquareLayout.getChildCount() < 2 ) {
					addSeekbarAboveColorSquare(FxConstants.APPCOLOR, 19,
							mDisplayView.getLightPaintingScaleProgress(mDisplayView.getLightPaintingMode()));
				}
				if( v.getId() == R.id.lightpainting_mode_button ) {
					// Mode -1 is the eraser; choosing mode or color leaves it by restoring the
					// saved mode.
					if( mDisplayView.getLightPaintingMode() == -1 ) {
						mDisplayView.switchLightPaintingMode(mLightPaintingModeSaver);
					}
					mLightPaintingEraser.setSelected(false);
					enableLightPaminting();
				} else if( v.getId() == R.id.lightpainting_color_button ) {
					if( mDisplayView.getLightPaintingMode() == -1 ) {
						mDisplayView.switchLightPaintingMode(mLightPaintingModeSaver);
					}
					if( !mColorSquareLayout.isShown() ) {
						showColorSquare();
					} else {
						hideColorSquare(false);
					}
					mLightPaintingEraser.setSelected(false);
				} else if( v.getId() == R.id.lightpainting_eraser_button ) {
					// Entering the eraser remembers the current painting mode so that leaving it
					// can restore that mode.
					if( mDisplayView.getLightPaintingMode() != -1 ) {
						mLightPaintingModeSaver = mDisplayView.getLightPaintingMode();
					}
					mDisplayView.switchLightPaintingMode(-1);
					if( mSeekbarLayout.isShown()
							&& mPrimarySeekbar.getSeekbarType() == 18 ) {
						hideFxSeekbar(false);
					} else {
						showFxSeekbar(FxConstants.APPCOLOR, 18,
								mDisplayView.getLightPaintingScaleProgress(-1));
					}
					mLightPaintingEraser.setSelected(true);
				} else if (v.getId() == R.id.lightpainting_brightness_button) {
					if( mSeekbarLayout.isShown()
							&& mPrimarySeekbar.getSeekbarType() == 21 ) {
						hideFxSeekbar(false);
					} else {
						showFxSeekbar(FxConstants.APPCOLOR, 21,
								mDisplayView.getLightPaintingBrightness());
					}
				}
				// Keeps the color button and the eraser button mutually exclusive.
				mLightPaintingColor.setSelected(!mLightPaintingEraser.isSelected());
			}
		}
	};

	/**
	 * Every press first clears both tool selections and unselects the current firework, then marks
	 * the tool that was pressed.
	 */
	private View.OnClickListener mFireworkListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if( canHandleEvent() && !mDisplayView.isSingleAnimationPlaying() ) {
				canStopAnimation();
				mFireworkSelector.setSelected(false);
				mFireworkErase.setSelected(false);
				onFireworkUnSelected();
				if( v.getId() == R.id.firework_selector ) {
					if( !mDisplayView.isNoneTouchMode() ) {
						mDisplayView.switchTouchMode(FxConstants.TOUCHMODE_NONE);
					}
					enableFireworkSelector();
				} else if( v.getId() == R.id.firework_erase ) {
					// The erase tool shares stroke type 4; pressing it again while that seekbar is
					// shown hides the seekbar but leaves the button selected.
					if( mSeekbarLayout.isShown()
							&& mPrimarySeekbar.getSeekbarType() == 4 ) {
						hideFxSeekbar(false);
					} else {
						showFxSeekbar(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize());
						mDisplayView.switchTouchMode(FxConstants.TOUCHMODE_ERASE);
					}
					mFireworkErase.setSelected(true);
				}
			}
		}
	};

	/**
	 * Finds the seekbar a plus or less button belongs to by checking, in order, the seekbar panel
	 * (child index from the tag), the grid panel's last child and the color square panel's first
	 * child, each matched by its tag. Without a match it logs and returns.
	 */
	private View.OnClickListener mSeekbarButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if( canHandleEvent() ) {
				if( !mDisplayView.isSingleAnimationPlaying() ) {
					canStopAnimation();
					View child = null;
					if( mSeekbarLayout.isShown() ) {
						int seekbar_index = (Integer) v.getTag(R.id.seekbar);
						child = mSeekbarLayout.getChildAt(seekbar_index);
						if( child == null ) {
							Log.w(TAG, "Can't find seekbar view at child: "
									+ seekbar_index);
							return;
						}
					} else if( mHorizontalGridViewLayout.isShown() ) {
						child = mHorizontalGridViewLayout.getChildAt(mHorizontalGridViewLayout
								.getChildCount() - 1);
						if( child == null
								|| !child.getTag().equals("SeekbarBelowGridView") ) {
							Log.w(TAG, "Can't find seekbar view in horizontalgridview");
							return;
						}
					} else if( mColorSquareLayout.isShown() ) {
						child = mColorSquareLayout.getChildAt(0);
						if( child == null
								|| !child.getTag().equals("SeekbarAboveColorSquare") ) {
							Log.w(TAG, "Can't find seekbar view in colorsquare layout");
							return;
						}
					} else {
						Log.w(TAG, "none of seekbarlayout or horizontalgridviewlayout is shown.");
						return;
					}

					FxSeekBar seekbar = (FxSeekBar) child.findViewById(R.id.seekbar);
					if( seekbar == null ) {
						Log.w(TAG, "Can't find seekbar");
					} else {
						int viewId = v.getId();
						int type = seekbar.getSeekbarType();
						int step = seekbar.getStep();
						int progress = seekbar.getProgress();

						// For the eraser type the less button is a reset: the painting is cleared,
						// the saved mode restored and the panel closed. For the firework stroke
						// type it clears the firework mask. Plus does nothing in either case.
						if( type == 18 ) {
							if( viewId == R.id.seekbar_less ) {
								mDisplayView.resetLightPainting();
								mDisplayView.switchLightPaintingMode(mLightPaintingModeSaver);
								hideFxSeekbar(false);
								updateEffectMenu(mSelectedEffectID);
							}
						} else if (mSelectedEffectID == FxAniEffectConst.EFFECT_FIREWORK &&
								type == 4) {
							if( viewId == R.id.seekbar_less ) {
								mDisplayView.clearFireworkMask();
							}
						} else {
							// Other types step by the seekbar's own step, e.g. progress 40 with
							// step 5 becomes 45; 112 then 134 are sent with the type and 45.
							// Nothing is sent when the setter leaves the progress unchanged.
							if( viewId == R.id.seekbar_plus ) {
								seekbar.setProgress(progress + step);
							} else if( viewId == R.id.seekbar_less ) {
								seekbar.setProgress(progress - step);
							}

							int newProgress = seekbar.getProgress();
							if( progress != newProgress ) {
								Message.obtain(mSeekbarCallback, 112,
										type, newProgress, seekbar).sendToTarget();
								Message.obtain(mSeekbarCallback, 134, type,
										newProgress, seekbar).sendToTarget();
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Loader tasks still running, guarded by mObject: loadPreviewOriginalImage adds them,
	 * onPostExecute removes them and onDestroy cancels the rest.
	 */
	private ArrayList<AsyncTask> mTaskPool = new ArrayList<AsyncTask>();
	/**
	 * Lock for mTaskPool and the tutorial flags.
	 */
	private Object mObject = new Object();

	/**
	 * A first color of 0 means none was chosen, and a second color of -1 means none; chosen colors
	 * get alpha 0xFF. When the squares are visible, the user slot (the last square) takes the
	 * colors and is selected.
	 */
	private ColorMaskChooserDialog.ColorMaskChooserDialogCallback mColorMaskChooserDialogCallback = new ColorMaskChooserDialog.ColorMaskChooserDialogCallback() {

		@Override
		public String getSelectedThumbnail() {
			return null;
		}

		@Override
		public void onColorSelected(int color, int color2) {
			Log.w(TAG, "selected color = " + color + ", color2: " + color2);
			if( color != 0 ) {
				mColorHolder = color | 0xFF000000;
			}

			if (color2 != -1) {
				mColorHolder2 = color2 | 0xFF000000;
			}

			if (mColorSquareLayout.isShown()) {
				mColorSquareAdapter.setUserColor(mColorHolder);
				mColorSquareAdapter.setUserBottomColor(mColorHolder2);
				mColorSquareAdapter.setSelectionIndex(mColorSquareAdapter.getCount() - 1);
				mColorSquareAdapter.notifyDataSetChanged();
			}

			if( mSelectedEffectID == FxAniEffectConst.EFFECT_LIGHTPAINTING ) {
				mDisplayView.setLightPaintingUserColor(mColorHolder);
				mLightPaintingColor.setColor(mColorHolder);
			} else if( mSelectedEffectID == FxAniEffectConst.EFFECT_FIREWORK ) {
				mDisplayView.changeColors(mColorHolder, mColorHolder2);
			}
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

	/**
	 * Only one picker at a time. The dialog starts with the current firework colors and shows two
	 * colors when the adapter is in double-color mode.
	 */
	private void showColorPicker() {
		Log.d(TAG, "[showColorPicker]");

		if( mColorMaskChooserDialog != null && mColorMaskChooserDialog.isVisible() ) {
			Log.w(TAG, "[showColorPicker] ColorMaskChooserDialog is showing");
			return;
		}
		mColorMaskChooserDialog = new ColorMaskChooserDialog(getBaseContext(),
				mColorMaskChooserDialogCallback);

		int[] colors = mDisplayView.getFireworkColors();
		mColorMaskChooserDialog.setShowTwoColors(mColorSquareAdapter.isShowDoubleColor(), colors[0], colors[1]);

		mColorMaskChooserDialog.show(getFragmentManager(), "ColorMaskChooserDialog");
	}

	/**
	 * The effect switch opens or closes the effect selector; other views registered with this
	 * listener do nothing.
	 */
	@Override
	public void onClick(View v) {
		if( canHandleEvent() ) {
			canStopAnimation();
			if( v.getId() == R.id.effect_switch ) {
				enableEffectSwitch();
			}
		}
	}

	/**
	 * Marks the effect clicked in preferences, then applies it only when storage is readable and
	 * the source still exists; otherwise a toast is shown and the selection stays as it was.
	 */
	private void onEffectClicked(int effectId, int adapterPosition) {
		Log.d(TAG, "[onEffectClicked]: " + FxAniEffectConst.sEffectsIDToName.get(effectId));
		FxAniEffectConst.onEffectClicked(effectId, mSharedPreferences);
		if( canAccessExternal(false) ) {
			if( !FxUtility.isFileExisted(getApplicationContext(), getImageUri()) ) {
				Log.e(TAG, "[onEffectClicked] Origin Image has be deleted!");
				Toast.makeText(getApplicationContext(), R.string.asus_camerafx_noimage,
						Toast.LENGTH_SHORT).show();
			} else {
				mEffectAdapter.effectClicked(adapterPosition);
				mEffectAdapter.setSelectionIndex(adapterPosition);
				mEffectGridView.setSelection(adapterPosition);
				mEffectAdapter.notifyDataSetChanged();
				clickEffect(effectId);
			}
		} else {
			Log.e(TAG, "No permission to access external storage!");
		}
	}

	/**
	 * Returns mImageUri when it is a file URI, else the media-store URI built from mImageId, else
	 * null when there is no id.
	 */
	private Uri getImageUri() {
		if (mImageUri != null && FxUtility.isUriFromFile(mImageUri)) {
			return mImageUri;
		}
		if( mImageId < 0 ) {
			return null;
		}
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mImageId);
	}

	/**
	 * Returns RESULT_OK with the saved URI, path and effect name and finishes.
	 */
	private void exitWithResult(Uri result, String path) {
		Intent data = new Intent();
		data.setData(result);
		data.putExtra("ImagePath", path);
		String saveEffect = FxAniEffectConst.sEffectsIDToName.get(mSelectedEffectID);
		Log.d(TAG, "final save: " + saveEffect);
		data.putExtra("fx_final_save_effect", saveEffect);

		data.putExtra("request_effect_animation", true);

		// Lock-screen launches of the animated picture-in-picture also get the controller's layout
		// JSON as a string extra.
		if (mFromLockScreen && mDisplayView.getController() instanceof AnimationPIPController) {
			AnimationPIPController controller = (AnimationPIPController) mDisplayView
					.getController();
			data.putExtra("com.teltario.collage", controller.getLockScreenJsonObj()
					.toString());
		}

		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Cancels the saver and dismisses the dialog first, then returns RESULT_CANCELED carrying the
	 * source URI and effect name.
	 */
	private void finishWithOutResult() {
		clearAllData();
		Intent data = new Intent();
		data.setData(getImageUri());
		data.putExtra("request_effect_animation", true);
		String saveEffect = FxAniEffectConst.sEffectsIDToName.get(mSelectedEffectID);
		data.putExtra("fx_final_save_effect", saveEffect);
		setResult(RESULT_CANCELED, data);
		finish();
	}

	/**
	 * Cancel only dismisses; discard sends a Leave event for the launch source and finishes
	 * without a result; save runs the done-button path, which still goes through canHandleEvent.
	 */
	private void showLeaveCheckDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setTitle(R.string.leave_check_title)
				.setMessage(R.string.leave_check_message)
				.setNegativeButton(android.R.string.cancel,
						null).setNeutralButton(R.string.leave_check_discard,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String gaCategory = null;
								if (mFromGalleryEdit) {
									gaCategory = "From Gallery Edit";
								} else if (mFromSendIntent) {
									gaCategory = "From Send";
								} else if (mFromEditIntent) {
									gaCategory = "From Edit";
								} else if (mFromCustomEdit) {
									gaCategory = mCallingPackageName;
								}
								if (gaCategory != null) {
									GATracker.sendEvents(FxGifEditorActivity.this, gaCategory,
											"Leave", "Effect", null);
								}
								finishWithOutResult();
							}
						})
				.setPositiveButton(R.string.leave_check_save,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mActionbarMenuListener.onClick(mMenuDone);
							}
						});
		builder.show();

	}

	/**
	 * Not cancelable, so the user has to press OK, and OK finishes without a result.
	 */
	private void showAlertDialog(String error) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		builder.setCancelable(false);
		builder.setMessage(error);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finishWithOutResult();
			}
		});
		builder.create().show();
	}

	private FxAsyncImageSaver mSaver;

	/**
	 * Cancelling the save dialog shows it again with the canceling text while the saver, its
	 * encoder and the view's save work are stopped; checkProgressStatus in the save callbacks
	 * dismisses it.
	 */
	private DialogInterface.OnCancelListener mProgressCanceler = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			if( mSaver != null ) {
				Log.d(TAG, "Cancel saver");
				mProgressDialog.setMessage(getResources().getString(R.string.asus_camerafx_canceling));
				mProgressDialog.show();
				mSaver.cancel(true);
				mSaver.setIsEncoderCanceled(true);
				mDisplayView.cancelSave();
			}
		}
	};

	/**
	 * Cached result of the last canAccessExternal check on API 23 and later; changeEffect and
	 * saveAnimation refuse to work while it is false.
	 */
	private boolean mCanAccessExternalStorage = true;

	/**
	 * Returns early while a dialog is showing. Otherwise it records the start time for
	 * closeProgressBar's log and shows either a cancelable dialog (saving) or the inline spinner
	 * (loading), marking FxSeekBar children of the seekbar panel as processing.
	 */
	private void openProgressBar(String message, boolean showDialog) {
		if( mProgressDialog != null && mProgressDialog.isShowing() ) {
			return;
		}

		Log.e(TAG, "openProgressBar");
		mProcessingTime = System.currentTimeMillis();

		if( showDialog ) {
			mProgressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
			mProgressDialog.setMessage(message);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setOnCancelListener(mProgressCanceler);
			mProgressDialog.show();
		} else {
			mProgressbar.setVisibility(View.VISIBLE);
			mProgressbar.bringToFront();
		}

		for( int i = 0; i < mSeekbarLayout.getChildCount(); i++ ) {
			View child = mSeekbarLayout.getChildAt(i);
			if( child instanceof FxSeekBar ) {
				((FxSeekBar) child).setProcessing(true);
			}
		}
	}

	/**
	 * Message 135 lands here; the icon returns to play only once the view has stopped animating.
	 */
	private void changePlayPauseIcon() {
		Log.d(TAG, "changePlayPauseIcon");
		if( !mDisplayView.isAnimationPlaying() ) {
			mMenuPlay.setImageResource(R.drawable.ic_asus_fx_btn_play);
		}
	}

	/**
	 * Dismisses the dialog, hides the spinner and clears the processing state set by
	 * openProgressBar, and logs the elapsed time since it opened.
	 */
	private void closeProgressBar() {
		Log.d(TAG, "closeProgressBar: " + (System.currentTimeMillis() - mProcessingTime)
				+ " ms");
		if( mProgressDialog != null && mProgressDialog.isShowing() ) {
			mProgressDialog.dismiss();
		}
		mProgressbar.setVisibility(View.GONE);
		for( int i = 0; i < mSeekbarLayout.getChildCount(); i++ ) {
			View child = mSeekbarLayout.getChildAt(i);
			if( child instanceof FxSeekBar ) {
				((FxSeekBar) child).setProcessing(false);
			}
		}
	}

	private void checkProgressStatus() {
		closeProgressBar();
	}

	/**
	 * Stops a save in progress and drops the progress dialog.
	 */
	private void clearAllData() {
		if( mSaver != null && !mSaver.isCancelled() ) {
			mSaver.cancel(true);
		}

		if( mProgressDialog != null && mProgressDialog.isShowing() ) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Returns the view and panels to a neutral state before an effect change: selector hidden,
	 * state 0, stroke and pixel sizes reset, the light-painting mode back to 1, grid and color
	 * adapters dropped, and extra seekbars removed.
	 */
	private void reset() {
		mDisplayView.setShowBitmap(true);
		mDisplayView.bringToFront();
		hideEffectSelector();
		mFxSeekbarEverLaunched = false;
		if( mMenuCrop != null ) {
			mMenuCrop.setSelected(false);
		}
		mState = 0;

		mDisplayView.resetStrokeSize();
		mDisplayView.resetPixelSize();
		mLightPaintingModeSaver = 1;
		mDisplayView.setVisibility(View.VISIBLE);
		mDisplayView.bringToFront();
		mDisplayView.setTouchable(true);
		resetGridViews();
		mColorGridView.setAdapter(null);
		mColorAdapter = null;
		mGridView.setAdapter(null);
		mGridViewAdapter = null;
		removeSeekbarBelowHorizontalGridView();
		removeSeekbarAboveColorSquare();
		setupSeekbarLayout();
	}

	/**
	 * Set by switchImageEffect; saveAnimation reports the time since then as the operation time.
	 */
	private long mStartTime;

	/**
	 * A missing title id falls back to the no-effect title. State is cleared before
	 * updateEffectMenu, so the menu first reflects state 0; switchImageEffect later sets 2 and
	 * updates it again.
	 */
	private void clickEffect(int id) {
		String title = FxAniEffectConst.sEffectsIDToName.get(id);
		Log.d(TAG, "clickEffect: " + title);
		Integer titleId = FxAniEffectConst.sEffectsIDToTitleID.get(id);
	
		if( null == titleId ) {
			mActionBar.setTitle(getResources().getText(R.string.asus_camerafx_noeffect));			
		} else {
			mActionBar.setTitle(getResources().getText(titleId));
		}
		mEffectSwitch.setSelected(false);
		mState = 0;
		mSelectedEffectID = id;

		updateEffectMenu(mSelectedEffectID);
		changeEffect(mSelectedEffectID);
		sendEffectSelectGAEvent(id);
	}

	/**
	 * Resets the UI and stops there when storage is not accessible. It reloads the preview when
	 * the cached bitmap is unusable or the effect is picture-in-picture, which reloads every time;
	 * otherwise it applies the effect to the cached bitmap.
	 */
	private void changeEffect(int id) {
		reset();
		if( mLowMemoryDevice ) {
			mDisplayView.destroyCache();
		}

		if( mResizedOriginBitmap != null ) {
			Log.d(TAG, "[changeEffect] mResizedOriginBitmap isRecycled: "
					+ mResizedOriginBitmap.isRecycled());
		} else {
			Log.w(TAG, "[changeEffect] mResizedOriginBitmap is null");
		}

		mHint.setVisibility(View.INVISIBLE);
		hideAllMenu();
		closePreviousMenu(0);
		if( FxConstants.DEBUG ) {
			String name = FxAniEffectConst.sEffectsIDToName.get(id);
			Log.d(TAG, "changeEffect: " + name + ", mResizedOriginBitmap is dead? => "
					+ FxUtility.isBitmapDied(mResizedOriginBitmap));
		}

		if( !mCanAccessExternalStorage ) {
			Log.e(TAG, "changeEffect: no access permission!");
			return;
		}

		if( FxUtility.isBitmapDied(mResizedOriginBitmap) ) {
			loadPreviewOriginalImage(id);
		} else {
			if( mSelectedEffectID == FxAniEffectConst.EFFECT_PHOTOINPHOTO ) {
				loadPreviewOriginalImage(id);
			} else {
				switchImageEffect(id);
			}
		}
	}

	/**
	 * Nothing is loaded without an id or URI. The result arrives on mImageCallback as
	 * MSG_LOADIMAGE_DONE or MSG_PROCESSEXCEPTION.
	 */
	private void loadPreviewOriginalImage(int id) {
		if( mImageId < 0 && mImageUri == null ) {
			return;
		}

		if( FxConstants.DEBUG ) {
			Log.d(TAG, "loadPreviewOriginalImage: "
					+ FxAniEffectConst.sEffectsIDToName.get(id));
		}
		openProgressBar(getResources().getString(R.string.asus_camerafx_processing), false);
		AsyncImageLoader task = new AsyncImageLoader(this);

		task.execute(getImageUri());
		synchronized (mObject) {
			mTaskPool.add(task);
		}
	}

	/**
	 * Expects mResizedOriginBitmap to be set, since the log below reads its size.
	 */
	private void switchImageEffect(int id) {
		if (null == mDisplayView) {
			Log.e(TAG, "switchImageEffect fail because mDisplayView is null");
			return;
		}
		mStartTime = System.currentTimeMillis();
		if( id == FxAniEffectConst.EFFECT_NONE ) {
			mState = 0;
		} else {
			mState = 2;
		}
		Log.e(TAG, "switchImageEffect index: "
				+ FxAniEffectConst.sEffectsIDToName.get(id) + ", image: ["
				+ mResizedOriginBitmap.getWidth() + ", " + mResizedOriginBitmap.getHeight() + "]"
				+ ", mState: " + mState + ", Recycled: " + mResizedOriginBitmap.isRecycled());

		mDisplayView.setRotation(0);

		// Picture-in-picture parses the template JSON for magazine_id, defaulting to
		// mPipStartTemplateId, and passes the parsed object to the view.
		if( mSelectedEffectID == FxAniEffectConst.EFFECT_PHOTOINPHOTO ) {
			mMagazineId = getIntent().getIntExtra("magazine_id", mPipStartTemplateId);
			mJsonParser = new JsonParser(getApplicationContext());
			mAnimationPIPObject = mJsonParser.parseJson(mMagazineId);
			mAnimationPipSelector.setVisibility(View.VISIBLE);
			mAnimationPipSelector.setSelected(false);
			mDisplayView.changeEffect(getImageUri(), id, mResizedOriginBitmap, true,
					mAnimationPIPObject);
		} else {
			mDisplayView.changeEffect(getImageUri(), id, mResizedOriginBitmap, true);
		}

		// The panels are rebuilt after the view changes effect, because the preview grid asks the
		// view's new controller whether it needs previews.
		updateEffectMenu(mSelectedEffectID);
		initGridView(mSelectedEffectID);
		initColorGridView();
		initPreviewGridView(-1, 0);
		initColorSquareGridView(mSelectedEffectID);
		// Keeps a copy of the crop, so later changes inside the view do not alter it.
		mCropRect = new RectF(mDisplayView.getCrop());
	}

	private void hideAllMenu() {
		mMenu_photoinphoto.setVisibility(View.GONE);
		mMenu_light_painting.setVisibility(View.GONE);
		mMenu_firework.setVisibility(View.GONE);
	}

	/**
	 * Shows the menu bar for the effect and syncs its buttons with the view's state, then updates
	 * the action-bar items.
	 */
	private void updateEffectMenu(int id) {
		if( FxConstants.DEBUG ) {
			Log.e(TAG,
					"updateEffectMenu: "
							+ FxAniEffectConst.sEffectsIDToName.get(id));
		}

		if( !mActionBarReady ) {
			Log.e(TAG, "ActionBar is not ready!!");
			return;
		}

		hideAllMenu();

		if( FxConstants.DEBUG ) {
			Log.e(TAG, "updateEffectMenu: "
					+ FxAniEffectConst.sEffectsIDToName.get(id) + ", mState: " + mState);
		}

		// With no effect applied, the effect selector opens by itself if it is hidden.
		if( id == FxAniEffectConst.EFFECT_NONE ) {
			if( !mEffectSelector.isShown() ) {
				enableEffectSwitch();
			}
		} else if( id == FxAniEffectConst.EFFECT_PHOTOINPHOTO ) {
			updateColorIcon(mPhotoInPhotoFrameColor, mDisplayView.getPhotoInPhotoFrameColor());
			mMenu_photoinphoto.setVisibility(View.VISIBLE);
		} else if( id == FxAniEffectConst.EFFECT_LIGHTPAINTING ) {
			mMenu_light_painting.setVisibility(View.VISIBLE);
			mLightPaintingEraser.setSelected(mDisplayView.getLightPaintingMode() == -1);
			mLightPaintingColor.setSelected(!mLightPaintingEraser.isSelected());
			mLightPaintingColor.setColors(mDisplayView.getLightPaintingColors());
			float StrokeProgress = mDisplayView.getLightPaintingScaleProgress(mLightPaintingModeSaver);
			mLightPaintingColor.setStrokeSize(StrokeProgress/100);
		} else if( id == FxAniEffectConst.EFFECT_FIREWORK ) {
			if( mDisplayView.isEraseMode() ) {
				mFireworkErase.setSelected(true);
			} else {
				mFireworkErase.setSelected(false);
				if( mState == 2 ) {

				}
			}
			mMenu_firework.setVisibility(View.VISIBLE);
		}

		// The frame-size button shows different art for picture-in-picture than for the other
		// effects.
		if( mSelectedEffectID == FxAniEffectConst.EFFECT_PHOTOINPHOTO ) {
			mAnimationPipSelector.setVisibility(View.VISIBLE);
			mAnimationPipSelector.setSelected(false);
			mPhotoInPhotoFrameSize.setImageResource(R.drawable.ic_asus_fx_btn_blur_n);
		} else {
			mPhotoInPhotoFrameSize.setImageResource(R.drawable.ic_asus_fx_btn_frameboader);
		}

		updateMenuItems(id);
	}

	/**
	 * Play is always enabled for picture-in-picture; other effects enable it only when the view
	 * has an animation.
	 */
	private void updateMenuItems(int id) {
		if( mMenuApply == null || mMenuCancel == null || mMenuDone == null
				|| mMenuPlay == null || mMenuCrop == null ) {
			return;
		}

		mMenuApply.setVisibility(View.GONE);
		mMenuCancel.setVisibility(View.GONE);

		if( (mState & 2) != 0 ) {
			mMenuPlay.setVisibility(View.VISIBLE);
			mMenuDone.setVisibility(View.VISIBLE);
			mMenuCrop.setVisibility(View.VISIBLE);

			if (id == FxAniEffectConst.EFFECT_PHOTOINPHOTO) {
				mMenuPlay.setEnabled(true);
			} else if (!mDisplayView.hasAnyAnimation()) {
				mMenuPlay.setEnabled(false);
			} else {
				mMenuPlay.setEnabled(true);
			}
		} else {
			mMenuPlay.setVisibility(View.GONE);
			mMenuDone.setVisibility(View.GONE);
			mMenuCrop.setVisibility(View.GONE);
		}

		checkHelpState();
	}

	/**
	 * Help is hidden in every state.
	 */
	private void checkHelpState() {
		mMenuHelp.setVisibility(View.GONE);
	}

	// below is 1st layer menu
	private void enableEffectSwitch() {
		if( !mEffectSelector.isShown() ) {
			open2ndLayerMenu(1);
		} else {
			close2ndLayerMenu(1);
		}
	}

	// below is 2ld layer menu
	private void openCrop() {
		// Passing 4 keeps crop mode open while the other panels close.
		closePreviousMenu(4);
		mDisplayView.setEditMode(FxConstants.MODE_CROP);
		mMenuCrop.setSelected(true);
		mCropRect = mDisplayView.getCrop();
	}

	private void closeCrop() {
		mDisplayView.setEditMode(FxConstants.MODE_EDIT);
		mMenuCrop.setSelected(false);
		mCropRect = mDisplayView.getCrop();
	}

	/**
	 * Builds a temporary FxImageView over the display view with the same layout params and effect
	 * and hides the real view; the tutorial view's message 106 then triggers startSimulation.
	 */
	private void startTutorial() {
		if( !mTutorialRunning && !mProgressbar.isShown() ) {
			closePreviousMenu(2);
			synchronized (mObject) {
				mTutorialRunning = true;
				mTutorialCancelling = false;
			}

			mTutorialView = new FxImageView(FxGifEditorActivity.this);
			mTutorialView.setCallback(mImageCallback);
			mTutorialView.setTutorialRunningState(mTutorialRunning);
			mTutorialView.setTutorialEffect(mDisplayView.getFinalFxImageEffect());
			RelativeLayout displayArea = (RelativeLayout) findViewById(R.id.displayarea);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mDisplayView
					.getLayoutParams();
			displayArea.addView(mTutorialView, params);
			mDisplayView.setVisibility(View.INVISIBLE);

			mTutorialView.changeEffect(getImageUri(), mSelectedEffectID, mResizedOriginBitmap);
		}
	}

	/**
	 * Gestures are generated inside the tutorial image's screen bounds, and the first one is sent
	 * 100 ms later via message 124.
	 */
	private void startSimulation() {
		RectF target = mTutorialView.getScreenImageBounds();
		mSimulatedTutorialEvents = generateSimulatedTouchEvents(target);
		mImageCallback.removeMessages(124);
		mImageCallback.sendEmptyMessageDelayed(124, 100);
	}

	/**
	 * Each 124 replays one event and schedules the next 20 ms later. An empty queue or a cancel
	 * schedules the stop (125) after 100 ms, and a missing queue after 20 ms.
	 */
	private void simulateTutorial() {
		if( mSimulatedTutorialEvents == null ) {
			Log.w(TAG, "can't simulate tutorial");
			mImageCallback.removeMessages(125);
			mImageCallback.sendEmptyMessageDelayed(125, 20);
		} else if( mSimulatedTutorialEvents.size() > 0 && !mTutorialCancelling ) {
			MotionEvent event = mSimulatedTutorialEvents.poll();
			if( event != null ) {
				mTutorialView.handleSimulatedEvent(event);
			}
			mImageCallback.sendEmptyMessageDelayed(124, 20);
		} else {
			mImageCallback.removeMessages(124);
			mImageCallback.removeMessages(125);
			mImageCallback.sendEmptyMessageDelayed(125, 100);
		}
	}

	/**
	 * Ignored while the progress bar shows. With events still queued, clearing them lets
	 * simulateTutorial schedule the stop; with none queued it stops at once.
	 */
	private void cancalTutorial() {
		if( !mProgressbar.isShown() ) {
			synchronized (mObject) {
				mTutorialCancelling = true;
			}
			Log.d(TAG, "cancalTutorial");
			if( mSimulatedTutorialEvents != null ) {
				if( mSimulatedTutorialEvents.size() == 0 ) {
					stopTutorial();
				} else {
					mSimulatedTutorialEvents.clear();
				}
			} else {
				stopTutorial();
			}
		}
	}

	/**
	 * Removes the tutorial view and frees its cache and controller, shows the real view again and
	 * clears the shared touch state.
	 */
	private void stopTutorial() {
		if( mTutorialRunning && !mProgressbar.isShown() ) {
			synchronized (mObject) {
				mTutorialRunning = false;
			}
			StateManager.getInstance().reset();
			RelativeLayout displayArea = (RelativeLayout) findViewById(R.id.displayarea);
			mDisplayView.setVisibility(View.VISIBLE);
			if (mTutorialView != null){
				mTutorialView.destroyCache();
				mTutorialView.destroyController();
			}
			displayArea.removeView(mTutorialView);
			mTutorialView = null;

			mSimulatedTutorialEvents = null;

			mMenuHelp.setBackgroundResource(R.drawable.asus_camerafx_help);
			Log.d(TAG, "stopTutorial");
		}
	}

	/**
	 * Only picture-in-picture has a script: a move, a 100 ms pause, a pinch scale, another pause
	 * and a rotate. Other effects get an empty queue, which ends the tutorial on the first tick.
	 */
	private Queue<MotionEvent> generateSimulatedTouchEvents(RectF screenImageBounds) {
		Queue<MotionEvent> events = new LinkedList<MotionEvent>();
		events.clear();

		if( mSelectedEffectID == FxAniEffectConst.EFFECT_PHOTOINPHOTO ) {
			events.addAll(MotionEventGenerator.generateSingleMoveTouch(screenImageBounds));
			events.addAll(MotionEventGenerator.generateDelayTouch(100));
			events.addAll(MotionEventGenerator.generateMultipeScale(screenImageBounds));
			events.addAll(MotionEventGenerator.generateDelayTouch(100));
			events.addAll(MotionEventGenerator.generateMultipeRotate(screenImageBounds));
		}
		return events;
	}

	// below is 2ld layer menu
	private void open2ndLayerMenu(int type) {
		if( FxConstants.DEBUG ) {
			Log.d(TAG, "open2ndLayerMenu: " + type);
		}

		closePreviousMenu(type);
		hideEffectSelector();

		if( mColorSelector != null ) {
			mColorSelector.setVisibility(View.GONE);
		}
		if( mHorizontalGridViewLayout != null ) {
			mHorizontalGridViewLayout.setVisibility(View.GONE);
		}

		if( type == 1 ) {
			mEffectSwitch.setSelected(true);
		} else if( type == 10 ) {
			mColorSelector.setVisibility(View.VISIBLE);
		} else if( type == 18 ) {
			mLightPaintingMode.setSelected(true);
		} else if ( type == 20 ) {
			mFireworkSelector.setSelected(true);
		}
		if (mCommonAnimationController != null) {
			mCommonAnimationController.showMenu(type, 0, 0);
		} else if (type == 1) {
			hideEffectSelector();
		} else if (type == 3 ||
				type == 8 ||
				type == 9 ||
				type == 12 ||
				type == 13 ||
				type == 16 ||
				type == 11 ||
				type == 17 ||
				type == 18 ||
				type == 20 ||
				type == 21) {
			mHorizontalGridViewLayout.setVisibility(View.VISIBLE);
		} else if (type == 10) {
			mColorSelector.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Clears the three selector buttons, then hides the panel for the type, through the animation
	 * controller when there is one.
	 */
	private void close2ndLayerMenu(int type) {
		mEffectSwitch.setSelected(false);
		mLightPaintingMode.setSelected(false);
		mFireworkSelector.setSelected(false);
		if (mCommonAnimationController != null) {
			mCommonAnimationController.hideMenu(type);
		} else if (type == 1) {
			showEffectSelector();
		} else if (type == 3 ||
				type == 8 ||
				type == 9 ||
				type == 12 ||
				type == 13 ||
				type == 16 ||
				type == 11 ||
				type == 17 ||
				type == 18 ||
				type == 20 ||
				type == 21) {
			mHorizontalGridViewLayout.setVisibility(View.GONE);
		} else if (type == 10) {
			if( mColorSelector != null ) {
				mColorSelector.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Closes each panel except the one the type names: 1 effect selector, 22 template strip, 4
	 * crop, 10 color selector, 19 color squares. The grid panel is hidden by whichever of the 12,
	 * 18 and 20 checks does not match, and the seekbar panel is hidden without animation.
	 */
	private void closePreviousMenu(int currentMenuType) {
		Log.d(TAG, "closePreviousMenu " + currentMenuType);

		if( currentMenuType != 1 ) {
			mEffectSwitch.setSelected(false);
			if (mEffectSelector.isShown()) {
				hideEffectSelector();
			}
		}

		if( currentMenuType != 22 ) {
			if (mRecyclerViewLayout.isShown()) {
				mRecyclerViewLayout.setVisibility(View.GONE);
				hidePipRecyclerView();
			}
		}

		if (currentMenuType != 12) {
			if (mHorizontalGridViewLayout.isShown()) {
				mHorizontalGridViewLayout.setVisibility(View.GONE);
			}
		}
		if( currentMenuType != 4 ) {
			if( mDisplayView.isCroping() ) {
				closeCrop();
			}
		}

		if( mSeekbarLayout.isShown() ) {
			hideFxSeekbar(true);
		}

		if( currentMenuType != 10 ) {
			if( mColorSelector.isShown() ) {
				mColorSelector.setVisibility(View.GONE);
			}
		}

		if( currentMenuType != 18 ) {
			mLightPaintingMode.setSelected(false);
			if( mHorizontalGridViewLayout.isShown() ) {
				mHorizontalGridViewLayout.setVisibility(View.GONE);
			}
		}

		if( currentMenuType != 19 ) {
			hideColorSquare(true);
		}

		if (currentMenuType != 20) {
			mFireworkSelector.setSelected(false);
			if( mHorizontalGridViewLayout.isShown() ) {
				mHorizontalGridViewLayout.setVisibility(View.GONE);
			}
			if( currentMenuType == 1 ||
					currentMenuType == 4 ) {
				// Only opening the effect selector or crop deselects the current firework here.
				mDisplayView.unSelectFirework(false);
			}
		}
	}

	/**
	 * The grid panel's seekbar, when present, is its last child and carries the
	 * SeekbarBelowGridView tag.
	 */
	private void removeSeekbarBelowHorizontalGridView() {
		int childCount = mHorizontalGridViewLayout.getChildCount();
		if( childCount > 0 ) {
			View child = mHorizontalGridViewLayout.getChildAt(childCount - 1);
			if( child != null && child.getTag() != null
					&& child.getTag().equals("SeekbarBelowGridView") ) {
				Log.d(TAG, "remove seekbar below horizontal gridview.");
				mHorizontalGridViewLayout.removeView(child);
			}
		}
	}

	/**
	 * The seekbar is inserted at index 0 with the SeekbarAboveColorSquare tag, which is how
	 * removal and the button listener find it; type 20 gets alpha icons and other types stroke
	 * icons.
	 */
	private FxSeekBar addSeekbarAboveColorSquare(int pointerColor, int seekbarType, int progress) {
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());

		View view = inflater.inflate(R.layout.asusfx_submenu_seekbar_v15, mColorSquareLayout, false);

		view.setBackgroundColor(Color.TRANSPARENT);
		view.setTag("SeekbarAboveColorSquare");
		FxSeekBar seekbar = (FxSeekBar) view.findViewById(R.id.seekbar);
		seekbar.setProgressTypeAndColor(seekbarType, pointerColor, progress);

		ImageButton plus = (ImageButton) view.findViewById(R.id.seekbar_plus);
		ImageButton less = (ImageButton) view.findViewById(R.id.seekbar_less);

		if (seekbarType == 20) {
			plus.setBackgroundResource(R.drawable.asus_camerafx_alpha_add);
			less.setBackgroundResource(R.drawable.asus_camerafx_alpha_reduce);
		} else {
			plus.setBackgroundResource(R.drawable.ic_asus_fx_stroke_max);
			less.setBackgroundResource(R.drawable.ic_asus_fx_stroke_min);
		}
		
		seekbar.setCallback(mSeekbarCallback);

		plus.setOnClickListener(mSeekbarButtonListener);
		less.setOnClickListener(mSeekbarButtonListener);

		Log.d(TAG, "add seekbar above colorsquare picker.");
		mColorSquareLayout.addView(view, 0);
		return seekbar;
	}

	/**
	 * Removes the tagged seekbar above the color squares and drops the firework alpha seekbar
	 * reference with it.
	 */
	private void removeSeekbarAboveColorSquare() {
		int childCount = mColorSquareLayout.getChildCount();
		if( childCount > 0 ) {
			View child = mColorSquareLayout.getChildAt(0);
			if( child != null && child.getTag() != null
					&& child.getTag().equals("SeekbarAboveColorSquare") ) {
				Log.d(TAG, "remove seekbar above colorsquare picker.");
				mColorSquareLayout.removeView(child);
			}
		}

		if (mFireworkAlphaSeekbar != null) {
			mFireworkAlphaSeekbar = null;
		}
	}

	/**
	 * Strips views added beside the primary seekbar and points both button tags back at index 0.
	 */
	private void setupSeekbarLayout() {
		for( int i = 0; i < mSeekbarLayout.getChildCount(); i++ ) {
			View child = mSeekbarLayout.getChildAt(i);
			if( !child.equals(mPrimarySeekbarView) ) {
				mSeekbarLayout.removeViewAt(i);
			}
		}

		mPrimarySeekbarPlus.setTag(R.id.seekbar, 0);
		mPrimarySeekbarLess.setTag(R.id.seekbar, 0);
	}

	private boolean mFxSeekbarEverLaunched = false;

	/**
	 * The type picks the button art: 4 is stroke (for fireworks a single tinted reset button), 9
	 * is pixel, 18 is the eraser reset, and others get resize icons, with 23 and 21 highlighting
	 * their menu buttons. A hidden panel animates in with the type and color; a shown one is only
	 * retyped. Progress is set last.
	 */
	private void showFxSeekbar(int pointerColor, int type, int progress) {
		closePreviousMenu(6);
		
		mPrimarySeekbarLess.setBackgroundTintList(null);
		mPhotoInPhotoFrameSize.setSelected(false);
		mLightPaintingBrightness.setSelected(false);
		if (!mPrimarySeekbarPlus.isShown()) {
			mPrimarySeekbarPlus.setVisibility(View.VISIBLE);
		}
		if (!mPrimarySeekbarLess.isShown()) {
			mPrimarySeekbarLess.setVisibility(View.VISIBLE);
		}
		if( type == 4 ) {
			if( mSelectedEffectID == FxAniEffectConst.EFFECT_FIREWORK ) {
				mPrimarySeekbarPlus.setVisibility(View.GONE);
				mPrimarySeekbarLess.setBackgroundResource(R.drawable.ic_asus_mask_reset);
				// The getColorStateList overload taking a theme exists from API 23; older releases
				// use the single-argument form.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
					mPrimarySeekbarLess.setBackgroundTintList(getResources().
							getColorStateList(R.color.asus_fx_click_button_selector, getTheme()));
				} else {
					mPrimarySeekbarLess.setBackgroundTintList(getResources().
							getColorStateList(R.color.asus_fx_click_button_selector));
				}
			} else {
				mPrimarySeekbarPlus.setBackgroundResource(R.drawable.ic_asus_fx_stroke_max);
				mPrimarySeekbarLess.setBackgroundResource(R.drawable.ic_asus_fx_stroke_min);
			}
		} else if( type == 9 ) {
			mPrimarySeekbarLess.setBackgroundResource(R.drawable.ic_asus_fx_pixel_high);
			mPrimarySeekbarPlus.setBackgroundResource(R.drawable.ic_asus_fx_pixel_low);
		} else if( type == 18 ) {
			mLightPaintingEraser.setSelected(true);
			mPrimarySeekbarPlus.setVisibility(View.GONE);
			mPrimarySeekbarLess.setBackgroundResource(R.drawable.ic_asus_mask_reset);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
				mPrimarySeekbarLess.setBackgroundTintList(getResources().
						getColorStateList(R.color.asus_fx_click_button_selector, getTheme()));
			} else {
				mPrimarySeekbarLess.setBackgroundTintList(getResources().
						getColorStateList(R.color.asus_fx_click_button_selector));
			}
		} else {
			mPrimarySeekbarPlus.setBackgroundResource(R.drawable.ic_asus_fx_resize_add);
			mPrimarySeekbarLess.setBackgroundResource(R.drawable.ic_asus_fx_resize_reduce);
			if (type == 23) {
				mPhotoInPhotoFrameSize.setSelected(true);
				mAnimationPipSelector.setSelected(false);
			} else if (type == 21) {
				mLightPaintingBrightness.setSelected(true);
			}
		}
		if( !mSeekbarLayout.isShown() ) {
			if (mCommonAnimationController != null) {
				mCommonAnimationController.showMenu(6, pointerColor, type);
			}
		} else {
			mPrimarySeekbar.setProgressTypeAndColor(type, pointerColor);
		}

		mPrimarySeekbar.setProgress(progress);
		mFxSeekbarEverLaunched = true;
	}

	/**
	 * Clears the highlight on the frame-size and brightness buttons and hides the panel, animated
	 * unless disableAnimation is set or there is no controller.
	 */
	private void hideFxSeekbar(boolean disableAnimation) {
		mPhotoInPhotoFrameSize.setSelected(false);
		mLightPaintingBrightness.setSelected(false);
		if( !disableAnimation && mCommonAnimationController != null ) {
			mCommonAnimationController.hideMenu(6);
		} else {
			mSeekbarLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Closes every other panel first, then animates the color squares in.
	 */
	private void showColorSquare() {
		closePreviousMenu(19);
		if( mCommonAnimationController != null ) {
			mCommonAnimationController.showMenu(19, 0, 0);
		}
	}

	private void hideColorSquare(boolean disableAnimation) {
		if( !disableAnimation && mCommonAnimationController != null ) {
			mCommonAnimationController.hideMenu(19);
		} else {
			mColorSquareLayout.setVisibility(View.GONE);
		}
	}
	/**
	 * The template adapter is built on first open only.
	 */
	private void showPipRecyclerView() {
		closePreviousMenu(22);
		if( mRecyclerView.getAdapter() == null ) {
			initRecyclerView();
		}
		if( mCommonAnimationController != null ) {
			mCommonAnimationController.showMenu(22, 0, 0);
		}
	}

	private void hidePipRecyclerView() {
		if( mCommonAnimationController != null ) {
			mCommonAnimationController.hideMenu(22);
			mAnimationPipSelector.setSelected(false);
		} else {
			mRecyclerViewLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Each folder under pip_template gives a thumbnail scaled to the icon width with its aspect
	 * kept, e.g. 200 x 300 at 60 px becomes 60 x 90, and an id from the name part after the first
	 * underscore, e.g. t_20044 gives 20044. An IO failure stops the scan and keeps what was read.
	 */
	private void initRecyclerView() {
		RecyclerView.LayoutManager recyclerViewLayoutManager = new LinearLayoutManager(
				getApplicationContext());
		((LinearLayoutManager) recyclerViewLayoutManager).setOrientation(LinearLayoutManager.HORIZONTAL);

		AssetManager assetManager = getAssets();
		try{
			String[] string = assetManager.list("pip_template");
			for (String st : string) {
				InputStream is = assetManager.open(MAGAZINE_PREFIX + st + File.separator + st + "_tb.webp");
				try {
					Bitmap bmp = BitmapFactory.decodeStream(is);
					float ratio = (float) bmp.getHeight() / (float) bmp.getWidth();
					Bitmap bitmap = Bitmap.createScaledBitmap(bmp,
							(int) getResources().getDimension(R.dimen.effect_iconW),
							(int) (getResources().getDimension(R.dimen.effect_iconW) * ratio),
							false);

					// folder names carry the template id after the first underscore
					String[] tmpString = st.split("_");
					mThubnails.add(bitmap);
					mTemplateId.add(Integer.parseInt(tmpString[1]));
				} finally {
					is.close();
				}
			}
		} catch (IOException e){
			e.printStackTrace();
		}

		RecyclerView.Adapter recyclerViewAdapter = new PipTemplateRecyclerViewAdapter(FxGifEditorActivity.this, mThubnails, mTemplateId,
				PipOcl, getTemplateItemInterval());

		mRecyclerView.setLayoutManager(recyclerViewLayoutManager);
		mRecyclerView.setAdapter(recyclerViewAdapter);
	}

	/**
	 * Spreads the leftover screen width evenly: width minus every thumbnail plus two margins,
	 * divided by count + 1. E.g. 1080 px with three 200 px thumbnails and 10 px margins leaves
	 * 420, giving 105.
	 */
	private int getTemplateItemInterval() {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int width = displayMetrics.widthPixels;
		for (Bitmap thubnail : mThubnails) {
			int margin = (int) getResources().getDimension(R.dimen.effect_animation_pip_icon_margin);
			int thubnailWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
					thubnail.getWidth() + margin * 2,
					displayMetrics);
			width -= thubnailWidth;
		}
		int realInterval = width / (mThubnails.size() + 1);

		return realInterval;
	}

	/**
	 * Pressing the active axis turns rotation off (-1) and hides its seekbar; another axis
	 * switches to it and shows the rotation seekbar (type 8). The buttons are then reselected from
	 * the direction the view reports.
	 */
	private void switchPhotoInPhotoRotation(int direction) {
		int currentDirection = mDisplayView.getPhotoInPhotoRotateDirection();
		if( currentDirection == direction ) {
			mDisplayView.switchPhotoInPhotoRotateDirection(-1);
			if( mSeekbarLayout.isShown()
					&& mPrimarySeekbar.getSeekbarType() == 8 ) {
				hideFxSeekbar(false);
			}
		} else {
			mDisplayView.switchPhotoInPhotoRotateDirection(direction);
			showFxSeekbar(FxConstants.APPCOLOR, 8,
					mDisplayView.getPhotoInPhotoRotateDegree());
		}

		mPhotoInPhotoRotateX.setSelected(false);
		mPhotoInPhotoRotateY.setSelected(false);
		mPhotoInPhotoRotateZ.setSelected(false);

		currentDirection = mDisplayView.getPhotoInPhotoRotateDirection();
		if( currentDirection == 3 ) {
			mPhotoInPhotoRotateX.setSelected(true);
		} else if( currentDirection == 4 ) {
			mPhotoInPhotoRotateY.setSelected(true);
		} else if( currentDirection == 5 ) {
			mPhotoInPhotoRotateZ.setSelected(true);
		}
	}

	/**
	 * Toggles the color selector; the explicit visibility call after opening covers the controller
	 * path.
	 */
	private void enableColorSelector() {
		if( mColorSelector.isShown() ) {
			close2ndLayerMenu(10);
		} else {
			open2ndLayerMenu(10);
			mColorSelector.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Running out of memory while tinting the icon is logged and the previous icon stays.
	 */
	private void updateColorIcon(ImageView target, int color) {
		try {
			Bitmap mask = FxUtility.convertDrawableColor(getApplicationContext(),
					R.drawable.colormask, 0, color, false, false);
			target.setImageBitmap(mask);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "[updateColorIcon] " + e);
		}
	}

	/**
	 * Toggles the light-painting mode grid (type 18).
	 */
	private void enableLightPaminting() {
		if( mHorizontalGridViewLayout.isShown() ) {
			close2ndLayerMenu(18);
		} else {
			open2ndLayerMenu(18);
		}
	}

	/**
	 * Picks the color table row for the current painter size, which is 1-based, so size 2 reads
	 * row 1. Empty entries take the matching entry of row 0, and an empty row is replaced by row
	 * 0.
	 */
	private int[][] getLightPaintingColorArray() {
		int[][] targetArray = FxConstants.LIGHTPAINTING_COLORS[mDisplayView
				.getLightPaintingPainterSize() - 1];
		int[][] colorArray;
		if( targetArray != null && targetArray.length > 0 ) {
			colorArray = new int[targetArray.length][];
			for( int i = 0; i < targetArray.length; i++ ) {
				if( targetArray[i] != null && targetArray[i].length > 0 ) {
					colorArray[i] = targetArray[i];
				} else {
					colorArray[i] = FxConstants.LIGHTPAINTING_COLORS[0][i];
				}
			}
		} else {
			colorArray = FxConstants.LIGHTPAINTING_COLORS[0];
		}
		return colorArray;
	}

	/**
	 * Toggles the firework grid (type 20).
	 */
	private void enableFireworkSelector() {
		if( mHorizontalGridViewLayout.isShown() ) {
			close2ndLayerMenu(20);
		} else {
			open2ndLayerMenu(20);
		}
	}

	/**
	 * Shows the alpha and color options for the selected firework and switches the squares between
	 * single and double color before refreshing the menu.
	 */
	private void onFireworkSelected(int alpha, int maxAlpha, boolean isDoubeFirework) {
		visibleFireworkOptionPanel(true, alpha, maxAlpha);
		if (mColorSquareAdapter != null) {
			mColorSquareAdapter.enableShowDoubleColor(isDoubeFirework);
		}
		updateEffectMenu(mSelectedEffectID);
	}
	
	/**
	 * Deselects the firework in the view, hides its options and refreshes the menu.
	 */
	private void onFireworkUnSelected() {
		mDisplayView.unSelectFirework(true);
		visibleFireworkOptionPanel(false, 0, 0);
		updateEffectMenu(mSelectedEffectID);
	}

	/**
	 * Adds the alpha seekbar on first use. On show it sets the alpha range and selects the square
	 * matching the firework's top color, or puts both colors in the user slot when no square
	 * matches; a top color of -1 leaves the selection as it was.
	 */
	private void visibleFireworkOptionPanel(boolean show, int alpha, int maxAlpha) {
		if( mColorSquareLayout.getChildCount() < 2 ) {
			mFireworkAlphaSeekbar = addSeekbarAboveColorSquare(
					FxConstants.APPCOLOR, 20, alpha);
		}
		if( show ) {
			if( !mColorSquareLayout.isShown() ) {
				showColorSquare();
			}

			if (mFireworkAlphaSeekbar != null) {
				mFireworkAlphaSeekbar.setProgressTypeAndColor(20,
						FxConstants.APPCOLOR, alpha, maxAlpha, 0);


				int[] colors = mDisplayView.getFireworkColors();

				if (colors[0] != -1) {
					int position = mColorSquareAdapter.getColorPosition(colors[0]);
					if (position < 0) {
						mColorSquareAdapter.setUserColor(colors[0]);
						mColorSquareAdapter.setUserBottomColor(colors[1]);
						mColorSquareAdapter.setSelectionIndex(mColorSquareAdapter.getCount() - 1);
					} else {
						mColorSquareAdapter.setSelectionIndex(position);
					}

					mColorSquareAdapter.notifyDataSetChanged();
				}
			} else {
				Log.e(TAG, "mFireworkAlphaSeekbar is null");
			}
		} else {
			hideColorSquare(false);
		}
	}

	/**
	 * Applies the firework alpha from seekbar type 20 to the view.
	 */
	private void changeFireworkAlpha(int alpha) {
		mDisplayView.changeAlpha(alpha);
	}

	private void showEffectSelector() {
		mEffectSwitch.setSelected(true);
		mEffectSelector.setVisibility(View.VISIBLE);
	}

	private void hideEffectSelector() {
		mEffectSwitch.setSelected(false);
		mEffectSelector.setVisibility(View.GONE);
	}

	/**
	 * The title and icon typed arrays are read in parallel, and the title values are what get
	 * compared with effect ids; the current effect's index becomes the initial selection, or -1
	 * when it is absent.
	 */
	private void initEffectGridView() {
		TypedArray effects = getResources().obtainTypedArray(R.array.effect_animation_titles);
		TypedArray icons = getResources().obtainTypedArray(R.array.effect_animation_icons);

		ArrayList<Integer> effectIds = new ArrayList<>();
		ArrayList<Drawable> effectIcons = new ArrayList<>();
		ArrayList<Boolean> effectNew = new ArrayList<>();

		for (int i = 0; i < effects.length(); i++) {
			int titleId = effects.getResourceId(i, 0);
			int iconId = icons.getResourceId(i, 0);
			effectIds.add(titleId);
			effectIcons.add(getResources().getDrawable(iconId));
			effectNew.add(FxAniEffectConst.isEffectNew(titleId, mSharedPreferences));
		}

		effects.recycle();
		icons.recycle();

		int selected = -1;
		if (effectIds.contains(mSelectedEffectID)) {
			selected = effectIds.indexOf(mSelectedEffectID);
		}

		mEffectAdapter = new EffectAdapter(this, selected, effectIds, effectIcons,
				effectNew, (int)getResources().getDimension(R.dimen.effect_iconW));
		initGridViewLayout(mEffectGridView, mEffectAdapter.getCount(),
				(int) getResources().getDimension(R.dimen.effect_iconW),
				(int) getResources().getDimension(R.dimen.effect_icon_margin));
		mEffectGridView.setAdapter(mEffectAdapter);
		mEffectGridView.setSelector(new ColorDrawable(0));
	}

	/**
	 * Builds the color grid from R.array.colors, one column per color, and stores the values for
	 * the click listener.
	 */
	private void initColorGridView() {
		mColors = getResources().getIntArray(R.array.colors);
		initGridViewLayout(mColorGridView, mColors.length,
				(int) getResources().getDimension(R.dimen.effect_iconW), 0);
		mColorAdapter = new ImageAdapter(this, mSelectedEffectID, mColors, 0);
		mColorGridView.setAdapter(mColorAdapter);
	}

	/**
	 * Only CommonController2 controllers that need a preview get a preview grid; for any other
	 * controller mGridView is left as it is.
	 */
	private void initPreviewGridView(int previewMode, int selectedIndex) {
		if (mDisplayView.getController() instanceof CommonController2
				&& ((CommonController2) mDisplayView.getController()).isNeedPreview()) {
			resetGridViews();
			mDisplayView.setPreviewMode(previewMode);
			int len = mDisplayView.getPreviewLength();
			mGridViewAdapter = new PreviewAdapter(this,
					(CommonController2) mDisplayView.getController(),
					mSelectedEffectID, selectedIndex, len);

			initGridViewLayout(mGridView, len,
					(int) getResources().getDimension(R.dimen.effect_iconW), 0);

			mGridView.setAdapter(mGridViewAdapter);
		}
	}

	/**
	 * Squares are spaced by sharing the free width among count + 1 gaps, e.g. 1080 px with eight
	 * 90 px squares leaves 360, giving 40 px gaps and side margins. Other effects drop the
	 * adapter.
	 */
	private void initColorSquareGridView(int effect) {
		if( effect == FxAniEffectConst.EFFECT_LIGHTPAINTING ) {
			mColorSquareAdapter = new ColorSquareAdapter(this, mSelectedEffectID, 0,
					getLightPaintingColorArray(),true);
		} else if( effect == FxAniEffectConst.EFFECT_FIREWORK ) {
			mColorSquareAdapter = new ColorSquareAdapter(this, mSelectedEffectID, 0,
					R.array.colors_firework_top,
					R.array.colors_firework_bottom,true);
		} else {
			mColorSquareAdapter = null;
			mColorSquareGridView.setAdapter(null);
			return;
		}

		int colorLength = mColorSquareAdapter.getCount();
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mColorSquareGridView
				.getLayoutParams();

		float squareWidth = getResources().getDimension(R.dimen.colorsquare_frame_width);
		int margin = (int) ((mScreenWidth - colorLength * squareWidth) / (colorLength + 1));

		mColorSquareGridView.setStretchMode(GridView.NO_STRETCH);
		mColorSquareGridView.setColumnWidth((int) squareWidth);
		mColorSquareGridView.setHorizontalSpacing(margin);
		mColorSquareGridView.setNumColumns(colorLength);

		params.leftMargin = margin;
		params.rightMargin = margin;

		mColorSquareGridView.setLayoutParams(params);

		mColorSquareGridView.setAdapter(mColorSquareAdapter);
	}

	/**
	 * Message 123 redraws the preview cells after the view has new preview content.
	 */
	private void refreshPreview() {
		if( mGridViewAdapter != null ) {
			mGridViewAdapter.notifyDataSetChanged();
			mGridView.invalidate();
		}
	}

	/**
	 * Only light painting and fireworks use the image grid; other effects leave mGridView for the
	 * preview grid.
	 */
	private void initGridView(int effect) {
		if( effect == FxAniEffectConst.EFFECT_LIGHTPAINTING || effect == FxAniEffectConst.EFFECT_FIREWORK) {
			int totalColumns = initAdapter(effect);
			initGridViewLayout(mGridView, totalColumns,
					(int) getResources().getDimension(R.dimen.effect_iconW), 0);

			if( mGridViewAdapter != null ) {
				mGridView.setAdapter(mGridViewAdapter);
			}
		}
	}

	/**
	 * Returns the number of entries, which becomes the grid's column count; 0 for other effects,
	 * in which case no adapter is built.
	 */
	private int initAdapter(int effect) {
		int columnCount = 0;
		TypedArray images = null;
		if( effect == FxAniEffectConst.EFFECT_LIGHTPAINTING ) {
			images = getResources().obtainTypedArray(R.array.lightpainting_strokes);
		} else if( effect == FxAniEffectConst.EFFECT_FIREWORK ) {
			images = getResources().obtainTypedArray(R.array.ani_firework_gifs_pre);
		}

		if( images != null ) {
			int amount = images.length();
			mAdapterImages = new int[amount];
			for( int index = 0; index < amount; index++ ) {
				mAdapterImages[index] = images.getResourceId(index, 0);
			}
			images.recycle();

			mGridViewAdapter = new ImageAdapter(this, effect, mAdapterImages, 0);
			columnCount = mAdapterImages.length;
		}

		return columnCount;
	}

	/**
	 * A non-positive spacing is computed from the screen, sized as if four columns fit when there
	 * are more. E.g. 1080 px, 100 px icons and six columns give (1080 - 400) / 7 = 97 spacing and
	 * a width of 600 + 5 * 97 = 1085.
	 */
	private void initGridViewLayout(GridView targetView, int totalColumns, int columnSize,
			int spacingWidth) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) targetView.getLayoutParams();

		if( spacingWidth <= 0 ) {
			if( totalColumns > 4 ) {
				spacingWidth = (mScreenWidth - columnSize * 4) / (totalColumns + 1);
			} else {
				spacingWidth = (mScreenWidth - columnSize * totalColumns) / (totalColumns + 1);
			}
		}
		int width = totalColumns * columnSize + (totalColumns - 1) * spacingWidth;

		params.width = width;
		params.leftMargin = spacingWidth;
		params.rightMargin = spacingWidth;

		targetView.setStretchMode(GridView.NO_STRETCH);
		targetView.setNumColumns(totalColumns);
		targetView.setColumnWidth(columnSize);
		targetView.setHorizontalSpacing(spacingWidth);
		targetView.setLayoutParams(params);
	}

	/**
	 * Scrolls an enclosing horizontal scroller back to the start when the grid's grandparent is
	 * one.
	 */
	private void resetGridViews() {
		if( mColorGridView.getParent().getParent() instanceof HorizontalScrollView ) {
			HorizontalScrollView view = (HorizontalScrollView) mColorGridView.getParent()
					.getParent();
			view.scrollTo(0, mColorGridView.getTop());
		}

		if( mGridView.getParent().getParent() instanceof HorizontalScrollView ) {
			HorizontalScrollView view = (HorizontalScrollView) mGridView.getParent().getParent();
			view.scrollTo(0, mGridView.getTop());
		}
	}

	/**
	 * Checks free space, permission and that the source still exists before saving. The crop is
	 * copied into the effect, the file name defaults to the current time plus _fx, and the saver
	 * runs on the source URI.
	 */
	private void saveAnimation() {
		if (!hasEnoughSpace()) {
			Toast.makeText(this, R.string.asus_camerafx_nospace, Toast.LENGTH_SHORT).show();
			Log.e(TAG, "Error: No enough space left on device!");
			return;
		}
		if (!mCanAccessExternalStorage) {
			Toast.makeText(this, "Can't access external storage", Toast.LENGTH_SHORT).show();
			Log.e(TAG, "Error: Can't access external storage!");
			return;
		}
		if (!FxUtility.isFileExisted(getApplicationContext(), getImageUri())) {
			Toast.makeText(this, R.string.asus_camerafx_noimage, Toast.LENGTH_SHORT).show();
			Log.e(TAG, "Error: Image is not existed!");
			return;
		}
		FxImageEffect effect = mDisplayView.getFinalFxImageEffect();
		effect.mCropRect = mDisplayView.getCrop();
		long spentTime = System.currentTimeMillis() - mStartTime;
		Log.d(TAG, "saveAnimation: " + spentTime);
		sendGAEvent(effect, spentTime);
		String gaCategory = null;
		if( mFromGalleryEdit ) {
			gaCategory = "From Gallery Edit";
		} else if( mFromSendIntent ) {
			gaCategory = "From Send";
		} else if( mFromEditIntent ) {
			gaCategory = "From Edit";
		} else if( mFromCustomEdit ) {
			gaCategory = mCallingPackageName;
		}
		if( gaCategory != null ) {
			GATracker.sendEvents(this, gaCategory, "Save", "Effect", null);
		}
		openProgressBar(getResources().getString(R.string.asus_camerafx_saving), true);
		int imageW = (int) mDisplayView.getImageBounds().width();
		int imageH = (int) mDisplayView.getImageBounds().height();
		Log.d(TAG, "saveEffectImage => [" + imageW + ", " + imageH + "], " + mSaveLocation);
		if( mSaveFilename == null || mSaveFilename.isEmpty() ) {
			mSaveFilename = System.currentTimeMillis() + "_fx";
		}
		mSaver = new FxAsyncImageSaver(this, mSaveFilename, effect, mSaveCallback, mDisplayView,
				mSaveLocation, true);
		Uri params = getImageUri();
		mSaver.execute(params);
	}

	/**
	 * A success after the user cancelled deletes the written file; a success with a null URI only
	 * closes the progress.
	 */
	private SaveCallback mSaveCallback = new SaveCallback() {
		@Override
		public void onSaveSuccess(Uri uri, String path) {
			Log.d("SaveCallback", "[onSaveSuccess]");
			if( mSaver != null && mSaver.isCancelled() ) {
				Log.w("SaveCallback", "Already cancel save image by user");
				if( uri != null ) {
					FxUtility.deleteImage(getApplicationContext(), uri);
				}
				checkProgressStatus();
			} else {
				if( uri != null ) {
					exitWithResult(uri, path);
				}
				checkProgressStatus();
			}
		}

		@Override
		public void onSaveFail(int errorCode, String reason) {
			checkProgressStatus();
			Log.e("SaveCallback", "[onSaveFail] " + errorCode + ", " + reason);
			// Error code 1 is shown as the no-space message; every other code as a generic save
			// failure.
			if( errorCode == 1 ) {
				Log.w("SaveCallback", "MSG_SAVEDONE IO exception");
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.asus_camerafx_nospace),
						Toast.LENGTH_SHORT).show();
			} else {
				Log.w("SaveCallback", "MSG_SAVEDONE Fail");
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.asus_camerafx_savefail),
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onSaveCancel() {
			checkProgressStatus();
			mImageCallback.sendEmptyMessage(139);
			Log.w("SaveCallback", "Cancel save image by user");
		}
	};

	/**
	 * Requires at least 10 MB free. A save location that does not exist yet is measured on its
	 * nearest existing ancestor, and one with no existing ancestor counts as not enough.
	 */
	private boolean hasEnoughSpace() {
		boolean enough = false;

		File folder = null;
		if (!TextUtils.isEmpty(mSaveLocation)) {
			folder = new File(mSaveLocation);
			// walk up to the nearest existing folder
			while (folder != null && !folder.exists()) {
				folder = folder.getParentFile();
			}

		} else {
			folder = Environment.getExternalStorageDirectory();
		}

		if (folder != null) {
			StatFs stat = new StatFs(folder.getPath());
			long availableBytes = 0;
			if (stat != null) {
				availableBytes = stat.getAvailableBytes();
			}
			// Integer division rounds down, so 10485759 bytes becomes 9 MB and fails.
			if (availableBytes / 1024 / 1024 >= 10) {
				enough = true;
			}
		}

		return enough;
	}

	private long mProcessingTime;

	/**
	 * Loads the source scaled to the preview size off the main thread and posts either the bitmap
	 * or the error to mImageCallback.
	 */
	private class AsyncImageLoader extends AsyncTask<Uri, Void, Bitmap> {

		private Throwable mError;
		private Context mContext;

		public AsyncImageLoader(Context ctx) {
			super();
			mContext = ctx;
		}

		@Override
		protected Bitmap doInBackground(Uri... params) {
			Bitmap output = null;
			if( params[0] != null ) {
				long time = System.currentTimeMillis();
				mError = null;
				output = null;
				try {
					// The check from FxUtility.checkGifThrowable runs on mImageUri's path, not on
					// the passed URI; a non-null result ends the load and is posted as the error.
					mError = mImageUri != null
							? FxUtility.checkGifThrowable(mContext, mImageUri.getPath()) : null;
					if (mError != null) {
						return output;
					}
					output = getResizedImage(params[0]);
				} catch (OutOfMemoryError oom) {
					mError = oom;
					Log.e("AsyncImageLoader", "OOM: " + oom);
				} catch (Exception e) {
					mError = new Exception("input:brokenimage");
					Log.e("AsyncImageLoader", "load origin image Exception: " + e);
				}

				// A null bitmap replaces any earlier error with input:brokenimage, so an
				// out-of-memory failure that left output null is also reported as a broken image.
				if( output == null ) {
					mError = new Exception("input:brokenimage");
					Log.e("AsyncImageLoader", "Can't load this image file!");
				}

				if( FxConstants.DEBUG ) {
					Log.e("AsyncImageLoader", "time: " + (System.currentTimeMillis() - time));
				}
			}
			return output;
		}

		private Bitmap getResizedImage(Uri uri) {
			Bitmap original = FxImageLoader.loadPreviewOriginalImage(mContext, uri, 1,
					(int) FxConstants.IMAGE_PREVIEW_SIZE, (int) FxConstants.IMAGE_PREVIEW_SIZE);
			if( original != null ) {
				Log.d("AsyncImageLoader", "getResizedImage: " + uri.toString() + ", "
						+ original.getWidth() + " x " + original.getHeight());
				// A bitmap without a config is still returned, but the format error makes
				// onPostExecute report the error instead.
				if( original.getConfig() == null ) {
					Log.e("AsyncImageLoader", "not support format!");
					mError = new Exception("format:notsupport");
				}
			}
			return original;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if( mError != null ) {
				Message.obtain(mImageCallback, FxConstants.MSG_PROCESSEXCEPTION, mError).sendToTarget();
			} else {
				Message.obtain(mImageCallback, FxConstants.MSG_LOADIMAGE_DONE, result).sendToTarget();
			}

			synchronized (mObject) {
				mTaskPool.remove(this);
			}
		}
	}

	/**
	 * Cancels the saver, the animation and the loader tasks, then frees the preview bitmap and the
	 * view and adapter resources.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		clearAllData();
		canStopAnimation();
		TouchUnstableDetector.destroy();
		GATracker.Destory();

		synchronized (mObject) {
			int size = mTaskPool.size();
			for( int i = 0; i < size; i++ ) {
				if( mTaskPool.get(i) != null && !mTaskPool.get(i).isCancelled() ) {
					mTaskPool.get(i).cancel(true);
				}
			}
		}

		if( mResizedOriginBitmap != null ) {
			mResizedOriginBitmap.recycle();
			mResizedOriginBitmap = null;
		}

		if( mDisplayView != null ) {
			mDisplayView.onDestroy();
		}

		if( mGridViewAdapter != null ) {
			mGridViewAdapter.onDestroy();
		}

		System.gc();
	}

	/**
	 * Input is refused while a panel animates, the view processes, the spinner shows, a 118 or 119
	 * message is pending, the tutorial runs, the original is being shown, or another view is being
	 * touched.
	 */
	private boolean canHandleEvent() {
		boolean canHandle = true;
		boolean isAnimating = false;
		if (mCommonAnimationController != null) {
			isAnimating = mCommonAnimationController.isAnimating();
		}
		boolean hasPendingMessage = mImageCallback.hasMessages(118)
				|| mImageCallback.hasMessages(119);
		if (isAnimating || mDisplayView.isProcessing() || mProgressbar != null
				&& mProgressbar.isShown() || hasPendingMessage || mTutorialRunning
				|| mDisplayView.isShowingOriginImage()
				|| StateManager.getInstance()
						.isOtherViewTouching()) {
			Log.w(TAG, "canHandleEvent: " + mCommonAnimationController.isAnimating() + ", "
					+ mProgressbar.isShown() + ", " + mDisplayView.isProcessing() + ", "
					+ hasPendingMessage + ", " + mTutorialRunning + ", "
					+ mDisplayView.isShowingOriginImage() + ", "
					+ StateManager.getInstance().dumpStatus());
			canHandle = false;
		}
		return canHandle;
	}

	/**
	 * Back closes the topmost thing in a fixed order: a running save, crop, the seekbar, the
	 * effect selector, the color selector, the grid panel, the color squares, and then the editor
	 * itself. A press that stops an animation is consumed, and every key reports handled.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if( mTutorialRunning && keyCode == KeyEvent.KEYCODE_BACK ) {
			cancalTutorial();
		} else if( canHandleEvent() ) {
			if( canStopAnimation() ) {
				return true;
			}
			switch( keyCode ) {
				case KeyEvent.KEYCODE_BACK:
					if( mSaver != null && mSaver.getStatus() == AsyncTask.Status.RUNNING ) {
						Log.d(TAG, "Cancel current saver");
						mSaver.cancel(true);
						mSaver.setIsEncoderCanceled(true);
					} else if( mDisplayView.isCroping() ) {
						closeCrop();
					} else if( mSeekbarLayout.isShown() ) {
						hideFxSeekbar(false);
					} else if( mEffectSelector.isShown() ) {
						enableEffectSwitch();
					} else if( mColorSelector != null && mColorSelector.isShown() ) {
						close2ndLayerMenu(10);
					} else if( mHorizontalGridViewLayout != null
							&& mHorizontalGridViewLayout.isShown() ) {
						// The open grid panel is closed with the type of the effect its adapter
						// was built for.
						int effect = mGridViewAdapter.getAdapterEffect();
						if( effect == FxAniEffectConst.EFFECT_FIREWORK ) {
							close2ndLayerMenu(20);
						} else if( effect == FxAniEffectConst.EFFECT_LIGHTPAINTING ) {
							close2ndLayerMenu(18);
						}
					} else if( mColorSquareLayout.isShown() ) {
						hideColorSquare(false);
					} else if( mFromCustomEdit || mFromEditIntent || mFromSendIntent ) {
						showLeaveCheckDialog();
					} else {
						finishWithOutResult();
					}
					break;
			}
		}
		return true;
	}

	private void sendEffectSelectGAEvent(int effect) {
		String gaLabel = getGATitle(effect);
		sendGAEvent("FX", "Effect Select", gaLabel, null);
	}

	private void sendGAEvent(FxImageEffect effect, long spentTime) {
		// Monkey runs and a null effect send nothing.
		if( ActivityManager.isUserAMonkey() || effect == null ) {
			return;
		}

		String label = getGATitle(effect.mEffect);
		sendGAEvent("FX", "Effect Save", label, null);

		// The timing event carries the effect name as label and the name plus the elapsed
		// milliseconds as detail.
		GATracker.sendTimingEvents(getApplicationContext(), "FX_OperationTime", spentTime, label, label + "_" + spentTime);
	}

	private String getGATitle(int effect) {
		return FxAniEffectConst.sEffectsIDToName.get(effect);
	}

	private void sendGAEvent(String category, String action, String label, Long value) {
		if( ActivityManager.isUserAMonkey() ) {
			return;
		}

		GATracker.sendEvents(getApplicationContext(), category, action, label, value);
	}
}
