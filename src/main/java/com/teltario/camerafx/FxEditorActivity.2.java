package com.teltario.camerafx;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxImageView;
import com.teltario.camerafx.view.FxRotationBar;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FilenameFilter;

public class FxEditorActivity extends Activity implements View.OnClickListener {

	// for Action bar
	private ActionBar mActionBar;
	private View mActionBarMenu;
	private Button mMenuApply, mMenuCancel, mMenuDone, mMenuShow;

	private EasyTracker mGATracker;

	// The selected image Id
	private String mSaveLocation;
	private long mImageId;
	private Uri mImageUri;
	private int mSelectedEffectID;

	private int mState;

	private boolean isAnimationing;

	// Image display section
	private FxImageView mDisplayView;

	// current effect to display
	private FxImageEffect mCurrentDisplayEffect;

	// background image
	private Bitmap mBackgroundImage;
	private RectF mImageRect;
	private RectF mCropRect;

	private Bitmap mMaskLevel;
	private Bitmap mEraseBitmap;

	// whether the origin image still exists
	private boolean mIsOriginImageExisted;

	private int mCropRatio = 0;

	private FxRotationBar mRotationBar;
	private LinearLayout mExtra_suboption_rotate;

	// Resized origin bitmap for press and show original effect image.
	private Bitmap mResizedOriginBitmap = null;
	// Show progress bar while loading image
	private ProgressBar mProgressbar;
	// Monkey stress test
	private boolean mFocusMonkey;
	private String mMonkeyCase;
	private boolean mLaunchByMe;
	private int mFocusEffect;
	// For monitoring memory capability to decoded image
	private boolean mLowMemoryDevice;

	// For droste effect playing animation
	private Handler mDrostePlayerHandler;
	// decoded image for the polar panorama effect
	private Bitmap mPolorPanoramaBitmap;
	// decoded image for the Worm Hole effect
	private Bitmap mWormholeBitmap;
	// observes changes of the edited image
	private ContentObserver mContentObserver;

	// button listener for the action bar menu
	private View.OnClickListener mActionbarMenuListener;

	private void doMonkeyStressTest() {
		// mMonkeyCase is set together with mFocusMonkey, so it is non-null past this check.
		if (ActivityManager.isUserAMonkey() && mFocusMonkey) {
			reset();

			// Decoded bitmaps are recycled before the effect reruns, so repeated runs do not pile
			// up bitmap memory.
			if (mPolorPanoramaBitmap != null) {
				mPolorPanoramaBitmap.recycle();
				mPolorPanoramaBitmap = null;
			}

			if (mWormholeBitmap != null) {
				mWormholeBitmap.recycle();
				mWormholeBitmap = null;
			}

			if (mResizedOriginBitmap != null) {
				mResizedOriginBitmap.recycle();
				mResizedOriginBitmap = null;
			}

			Integer caseid = FxEffectConst.sEffectsNameToID.get(mMonkeyCase.toUpperCase());
			if (caseid != null) {
				mSelectedEffectID = caseid;
				changeEffect(mSelectedEffectID, true);
			} else {
				Log.e("FxEditorActivity", "doMonkeyStressTest mMonkeyCase: " + mMonkeyCase + " is not defined!");
			}
		}
	}

	private void gotoPreviewActivity(Uri saveUri) {
		// A focused monkey run stays in the editor instead of leaving for the preview.
		if (!ActivityManager.isUserAMonkey() || !mFocusMonkey) {
			// jump to preview activity
			Intent previewIntent = new Intent(this, PreviewActivity.class);
			previewIntent.putExtra("previewuri", saveUri.toString());
			previewIntent.putExtra("launchbymyself", mLaunchByMe);

			startActivity(previewIntent);
			// Finishing keeps Back from returning to this editor.
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.asus_camerafx_editor);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// setup action bar
		mActionBar = getActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		// Inflate custom menu for actionbar
		mActionBarMenu = getLayoutInflater().inflate(R.layout.asus_camerafx_actionbarmenu, null);
		mActionBar.setCustomView(mActionBarMenu, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
		mActionBar.setDisplayHomeAsUpEnabled(true);

		// From Android L on, remove the action bar elevation
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		if (currentapiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			mActionBar.setElevation(0);
		}

		// Google Analytics
		mGATracker = EasyTracker.getInstance(this);

		// read the request from the launching intent
		Intent intent = getIntent();
		String imageId = null;
		if (intent != null) {
			imageId = intent.getStringExtra("imageid");
			mImageUri = intent.getData(); // origin image
			mSelectedEffectID = intent.getIntExtra("request_camera_effect_id", FxEffectConst.DEFAULT_EFFECT);
			mSaveLocation = intent.getStringExtra("request_save_location");
			mLaunchByMe = intent.getBooleanExtra("launchbymyself", false);
			// mFocusEffect is -1 for launches from this app or without an explicit effect. It is
			// taken from the raw extra, before the ID is checked below.
			if (!mLaunchByMe && mSelectedEffectID != -1)
				mFocusEffect = mSelectedEffectID;
			else
				mFocusEffect = -1;

			if (!FxEffectConst.sEffectsIDToName.containsKey(mSelectedEffectID)) {
				mSelectedEffectID = FxEffectConst.DEFAULT_EFFECT;
			}
		}

		int effectnameid = R.string.asus_camerafx_noeffect;
		// A positive focus effect titles the bar; otherwise the checked selected effect does.
		if (mFocusEffect > 0) {
			effectnameid = FxEffectConst.sEffectsIDToTitleID.get(mFocusEffect);
		} else {
			effectnameid = FxEffectConst.sEffectsIDToTitleID.get(mSelectedEffectID);
		}

		// set Title of fx editor
		mActionBar.setTitle(getResources().getText(effectnameid));

		// for debug
		File debugfolder = new File(FxConstants.FXPICTUREFOLDER, "PhotoEffects");
		File debugfile = new File(debugfolder, "debug.log");
		// Debug is on for non-user builds, under monkey, or when debug.log exists in the
		// PhotoEffects folder.
		FxConstants.DEBUG = !Build.TYPE.equalsIgnoreCase("user") || ActivityManager.isUserAMonkey() || debugfile.exists();

		// Monitor current memory
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		manager.getMemoryInfo(mi);
		if (mi != null) {
			// totalMem is in bytes. Integer division truncates, so a device reporting 1535.9 MB
			// counts as 1535 and is flagged low memory.
			long total = mi.totalMem / 1024 / 1024;
			Log.d("FxEditorActivity", "device total memory: " + total + " mb");
			if (total < 1536.0) {
				mLowMemoryDevice = true;
			}
		}

		String version_name = getString(R.string.asus_camerafx_version_name);
		Log.d("FxEditorActivity", "onCreate fx version: " + version_name + " mLaunchByMe:" + mLaunchByMe + ", effect: " + FxEffectConst.sEffectsIDToName.get(mSelectedEffectID) + ", mFocusEffect: "
				+ mFocusEffect + ", debugable: " + FxConstants.DEBUG + ", mLowMemoryDevice: " + mLowMemoryDevice);

		// The pixel value is cast before halving, so the division is integer. At density 2.0, 48dp
		// gives 96px, so the max is 48; 10dp gives 20px, so the min is 10.
		FxConstants.MAXSTORKESIZE = (int) FxUtility.dpToPx(getApplicationContext(), 48.0F) / 2;
		FxConstants.MINSTORKESIZE = (int) FxUtility.dpToPx(getApplicationContext(), 10.0F) / 2;

		if (ActivityManager.isUserAMonkey()) {
			if (debugfolder.exists()) {
				File[] files = debugfolder.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.toLowerCase().endsWith(".monkey");
					}
				});

				if (files != null && files.length > 0) {
					mFocusMonkey = true;
					// The case name is the file name up to its first dot, so
					// "polar_panorama.monkey" gives "polar_panorama". Only the first listed file
					// is used.
					mMonkeyCase = files[0].getName().substring(0, files[0].getName().indexOf("."));
					Log.d("FxEditorActivity", "Monkey existed ==> mMonkeyCase: " + mMonkeyCase);
				} else {
					Log.d("FxEditorActivity", "Monkey is not existed");
				}
			}

			// no monkey case file found leaves mMonkeyCase unset
			Integer caseid = mMonkeyCase != null ? FxEffectConst.sEffectsNameToID.get(mMonkeyCase.toUpperCase()) : null;
			if (caseid != null) {
				Log.d("FxEditorActivity", "mMonkeyCase: " + mMonkeyCase + ", caseid: " + caseid);
				mSelectedEffectID = caseid;
			} else {
				Log.d("FxEditorActivity", "mMonkeyCase: " + mMonkeyCase);
				// Under monkey without a known case, polar panorama is always forced.
				mSelectedEffectID = FxEffectConst.EFFECT_POLAR_PANORAMA;
			}
		}

		findViews();
		setListener();
		init();
		updateOptionView();

		// verify image uri
		if (TextUtils.isEmpty(imageId)) {
			// Uri image
			if (mImageUri == null) {
				Log.w("FxEditorActivity", "No image is selected!!");
				// Without an image no effect is started.
				mIsOriginImageExisted = false;
			} else {
				Log.d("FxEditorActivity", "mImageUri: " + mImageUri.toString());
				mImageId = -1;
				// Start process effect image.
				changeEffect(mSelectedEffectID, true);
			}
		} else {
			// Media Id
			Log.d("FxEditorActivity", "mImageId: " + imageId);
			mImageId = Long.parseLong(imageId);
			// Start process effect image.
			changeEffect(mSelectedEffectID, true);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Log.d("FxEditorActivity", "onConfigurationChanged");
		// The layout is reinflated, so views, listeners and init must all run again before the
		// state is restored.
		setContentView(R.layout.asus_camerafx_editor);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// setup action bar
		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);

		findViews();
		setListener();
		init();

		// Copy the bounds before the view is rebuilt, because the rescale below needs the previous
		// size.
		RectF oldImageRect = new RectF(mImageRect);
		RectF oldCropRect = new RectF(mCropRect);

		mDisplayView.reset();
		refreshDisplayView(true);

		// State 1 only needs the droste selection shape back. State 2 also carries a crop that
		// must be rescaled to the new bitmap.
		if (mState == 1) {
			if (mSelectedEffectID == FxEffectConst.EFFECT_DROSTE) {
				mDisplayView.setSelectionShape(mCurrentDisplayEffect.mSelectionShape);
			}

		} else if (mState == 2) {
			int bitmaptWidth = mBackgroundImage.getWidth();
			int bitmaptHeight = mBackgroundImage.getHeight();
			// Reset the image bounds
			RectF newImageBounds = new RectF(0, 0, bitmaptWidth, bitmaptHeight);
			// Reset the crop bounds
			RectF newCropBounds = new RectF(oldCropRect);
			// Scale the crop area to the new image bounds
			Matrix matrix = new Matrix();
			// Scales the old crop by new bitmap size over old image rect size. For example, an old
			// rect 1000x750 and a 2000x1500 bitmap give 2.0 on both axes, so crop
			// (100,100,500,400) becomes (200,200,1000,800).
			matrix.setScale(newImageBounds.width() / oldImageRect.width(), newImageBounds.height() / oldImageRect.height());
			matrix.mapRect(newCropBounds);
			if (mSelectedEffectID == FxEffectConst.EFFECT_COLOR_ACCENT) {
				// Color accent rebuilds its bounds only when both erase and mask bitmaps exist;
				// otherwise mCropRect keeps its old value.
				if (mEraseBitmap != null && mMaskLevel != null) {
					mDisplayView.resetEraseBitmap(mEraseBitmap);
					mDisplayView.resetBounds(newCropBounds, newImageBounds);
					mCropRect = mDisplayView.getCrop();
				}
			} else {
				mDisplayView.resetBounds(newCropBounds, newImageBounds);
				mCropRect = mDisplayView.getCrop();
			}
		}
		updateOptionView();

		// Set the selected ratio state
		setCropSelectedState(mCropRatio);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Register observer to observe the changes of image which will be
		// editing.
		if (getImageUri() != null && !FxUtility.isUriFromFile(getImageUri())) {
			getContentResolver().registerContentObserver(getImageUri(), false, mContentObserver);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (getImageUri() != null && !FxUtility.isUriFromFile(getImageUri())) {
			getContentResolver().unregisterContentObserver(mContentObserver);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// This is rechecked on every resume because the image may be deleted while the activity is
		// in the background.
		if (!FxUtility.isFileExisted(getApplicationContext(), getImageUri())) {
			Log.e("FxEditorActivity", "Origin Image has be deleted!");
			mIsOriginImageExisted = false;
			Toast.makeText(getApplicationContext(), R.string.asus_camerafx_noimage, Toast.LENGTH_LONG).show();
		}

		resumeDrostePlayer();
	}

	@Override
	protected void onPause() {
		super.onPause();

		pauseDrostePlayer();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenuApply = (Button) mActionBarMenu.findViewById(R.id.apply);
		mMenuCancel = (Button) mActionBarMenu.findViewById(R.id.cancel);
		mMenuDone = (Button) mActionBarMenu.findViewById(R.id.done);
		mMenuShow = (Button) mActionBarMenu.findViewById(R.id.showorigin);
		mMenuApply.setOnClickListener(mActionbarMenuListener);
		mMenuCancel.setOnClickListener(mActionbarMenuListener);
		mMenuDone.setOnClickListener(mActionbarMenuListener);
		mMenuShow.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Disable ComparisonBar when it at sliding or loading screen.
				if (isAnimationing || (mProgressbar != null && mProgressbar.getVisibility() == View.VISIBLE)) {
					return true;
				}

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mMenuShow.setSelected(true);
					showOriginImage();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mMenuShow.setSelected(false);
					hideOriginImage();
				}

				return true;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		// Ignore menu items while sliding or loading.
		if (isAnimationing || (mProgressbar != null && mProgressbar.getVisibility() == View.VISIBLE)) {
			return true;
		}

		switch (item.getItemId()) {
		case android.R.id.home:
			finishWithOutResult();
			break;
		default:
			break;
		}

		return true;
	}

	private void showOriginImage() {
		mDisplayView.showOriginImage(mResizedOriginBitmap);
		// The rotation bar is hidden during comparison only while the rotate suboption is shown.
		if (mExtra_suboption_rotate.isShown())
			mRotationBar.setVisibility(View.GONE);
	}

	private void hideOriginImage() {
		mDisplayView.showOriginImage(null);
		if (mExtra_suboption_rotate.isShown())
			mRotationBar.setVisibility(View.VISIBLE);
	}

	private void processCancelStep() {
		// polar panorama and Wormhole effect no need back to Process UI
		if (mSelectedEffectID == FxEffectConst.EFFECT_POLAR_PANORAMA || mSelectedEffectID == FxEffectConst.EFFECT_WORMHOLE) {
			finishWithOutResult();
		} else {
			// for droste and color iris
			if ((mSelectedEffectID == FxEffectConst.EFFECT_DROSTE || mSelectedEffectID == FxEffectConst.EFFECT_COLOR_ACCENT)) {
				// In other states, cancel does nothing for droste and color accent.
				if (mState == 2) {
					changeEffect(mSelectedEffectID, true);
					// restart droste when back to process
					if (mSelectedEffectID == FxEffectConst.EFFECT_DROSTE && FxConstants.UI_SETTINGS[5]) {
						// Removing before sending keeps only one message 112 queued.
						mDrostePlayerHandler.removeMessages(112);
						mDrostePlayerHandler.sendEmptyMessage(112);
					}
				}
			}
		}
	}
}
