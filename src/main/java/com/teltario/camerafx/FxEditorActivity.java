/*
 * Runs a photo effect editor: it loads one image from a content URI or media-store id, computes an
 * effect result off the UI thread, lets the user refine it with crop, rotation, zoom, selection
 * shapes, color picks and mask strokes, then saves it with FxAsyncImageSaver. Workers hand results
 * back by posting messages to mImageCallback, which installs the new bitmap, refreshes the
 * FxImageView and closes the progress UI. mState steers the menus: 0 with no effect result, 1
 * while a selection or color pick is awaited, 2 once a result is shown. Bitmaps shared with worker
 * threads are recycled in reset, low-memory effect switches and onDestroy.
 */
package com.teltario.camerafx;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.teltario.camerafx.engine.AsusFxEngine;
import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.object.FxSelectedPoint;
import com.teltario.camerafx.object.Operation;
import com.teltario.camerafx.task.FxAsyncImageSaver;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxDrosteControlView;
import com.teltario.camerafx.view.FxImageView;
import com.teltario.camerafx.view.FxRotationBar;
import com.teltario.camerafx.view.FxSeekBar;
import com.google.analytics.tracking.android.EasyTracker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.opencv.android.OpenCVLoader;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import java.io.File;
import java.io.FilenameFilter;
import android.graphics.Color;
import android.view.KeyEvent;
import com.google.analytics.tracking.android.MapBuilder;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ContentUris;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import com.teltario.camerafx.crop.CropDrawingUtils;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.animation.Animation.AnimationListener;
import android.graphics.Point;
import java.util.Iterator;
import com.teltario.camerafx.utils.FxImageLoader;
import com.teltario.camerafx.utils.FxOpenCVUtility;

/**
 * Implements View.OnClickListener so that every option, crop, rotate, mask and effect-thumbnail
 * button wired in setListener lands in the single onClick below. The action bar buttons, the steam
 * and lens flare thumbnails and the adjust-color views use the separate listener fields declared
 * further down instead.
 */
public class FxEditorActivity extends Activity implements View.OnClickListener {

  // For Monkey
  private boolean mFocusMonkey = false;
  /**
   * Set once in onCreate when the device reports less than 1536 MB of total memory. When true,
   * clickEffect recycles the cached panorama, wormhole, steam and pixelization bitmaps and drops
   * the cartoon helper before every effect switch, so those results are rebuilt on demand instead
   * of kept around.
   */
  private boolean mLowMemoryDevice = false;
  /**
   * Holds the view id of the chosen steam thumbnail, starting at the first entry of STEAMVIEWID.
   * mSteamSelectedListener compares clicks against it to skip re-selecting the same one,
   * updateSteamSelection uses it to show one marker, and saveEffectImage copies it into
   * mImageResourceId so the saver sees the same choice.
   */
  private int mSelectedSteamId = FxConstants.STEAMVIEWID[0];
  /**
   * Holds the view id of the chosen lens flare thumbnail, starting at the first entry of
   * LENSFLAREVIEWID. A click on the same id does nothing; a different id updates the markers and
   * is passed straight to applyLensFlare as the flare to draw.
   */
  private int mSelectedLensFlareId = FxConstants.LENSFLAREVIEWID[0];
  /**
   * Stamped with the current time by openProgressBar each time it actually opens a progress UI,
   * alongside the reset of mLogBuilder.
   */
  private long mProcessingTime;

  /**
   * Custom view inflated into the action bar in onCreate. The apply, cancel, done and
   * show-original buttons are looked up inside it only in onCreateOptionsMenu, which is why
   * updateMenuItems returns early until that has run.
   */
  private View mActionBarMenu;
  private ActionBar mActionBar;
  private RelativeLayout mMainLayout;
  private LinearLayout mMenu_common;

  private LinearLayout mMenu_polor_planet;
  private LinearLayout mMenu_whirlpool;
  private LinearLayout mMenu_cartoon;
  private LinearLayout mMenu_colorlab;
  private LinearLayout mMenu_mask;
  private LinearLayout mMenu_colorselect;
  private LinearLayout mMenu_lens_flare;

  // Show Image

  private FxImageView mDisplayView;
  private RelativeLayout mWorkspace;
  /**
   * One seekbar shared by four modes: zoom, color threshold, eraser stroke and spread stroke. Its
   * getSeekbarType value decides what a MSG_SET_PROGRESS message and the plus and less buttons
   * change, so whoever shows it must set the type first (showFxSeekbar and the stroke-bar
   * animations do this through setProgressTypeAndColor).
   */
  private FxSeekBar mFxSeekbar;
  private FxSeekBar mFxDrosteControlSeekbar;
  private FxSeekBar mFxDrosteZoomControlSeekbar;
  private FxDrosteControlView mFxDrosteControlView;
  /**
   * Translucent overlay built in init only when droste animation is enabled. openDrosteController
   * sizes it like the droste controller, and updateExtraOption shows it in state 2 and hides it in
   * state 1 while the droste control is forced on.
   */
  private ImageView mImageMask;
  private TextView mHint;
  /**
   * Vertical position of the hint text. 0 means not placed yet; refreshDisplayView computes it
   * once from the mapped image height and init puts it back to 0, so a configuration change places
   * the hint again.
   */
  private float mHintY;

  private LinearLayout mExtra_option;
  private LinearLayout mExtra_suboption_rotate;
  private LinearLayout mExtra_suboption_crop;
  private LinearLayout mExtra_suboption_seekbar;
  private LinearLayout mSUBOPTION_AdjustColor;
  private LinearLayout mDrosteController;

  /**
   * Last crop rectangle read back from the display view, in image coordinates. It is refreshed
   * after crop-mode changes, ratio changes, MSG_STOP_CROP and each refreshDisplayView, and
   * onConfigurationChanged rescales it against mImageRect to rebuild the crop after the layout is
   * recreated.
   */
  private RectF mCropRect;

  /**
   * Running AsyncFxImageEffectProcessor tasks, always touched under mObject.
   * startFxImageEffectProcessor and applyEffect add each task after starting it, onPostExecute
   * removes it, and finishWithOutResult and onDestroy cancel whatever is still listed.
   */
  private ArrayList<AsyncTask> mTaskPool = new ArrayList<AsyncTask>();

  /**
   * The save task currently running, if any. Several paths cancel it: back during a save, the
   * progress dialog's cancel, clearAllData. The save-result branch of mImageCallback checks
   * isCancelled to discard an image that was written after the user gave up.
   */
  private FxAsyncImageSaver mSaver;
  private ImageView mEffects[];
  private ImageView[] mSelections;
  /**
   * Parameters of the effect shown now: effect id, flip, rotation, zoom, droste rectangles and
   * shape, edge flag, crop. startProcessImage, changeEffect and applyEffect replace it with a
   * fresh object, while apply and the droste and zoom paths edit fields in place; saveEffectImage
   * hands the final object to the saver.
   */
  private FxImageEffect mCurrentDisplayEffect = new FxImageEffect();
  /**
   * Picked colors keyed by color slot index 0 to 2, the same index as mSelectColorButtons.
   * addColor stores into the selected slot, resetSelectColor removes a slot, and applyColorAccent
   * passes the whole map to the mask computation.
   */
  private Map<Integer, FxSelectedPoint> mSelectedPoints = new HashMap<Integer, FxSelectedPoint>();

  /**
   * Undo and redo stacks of operations; reset clears both whenever the effect is changed or
   * restarted.
   */
  private Stack<Operation> mUndoOperations = new Stack<Operation>();
  private Stack<Operation> mRedoOperations = new Stack<Operation>();
  /**
   * Image bounds matching the crop last set by refreshDisplayView: either the reset rectangle or
   * the full background size. onConfigurationChanged divides the new bitmap size by this to find
   * the scale for the old crop.
   */
  private RectF mImageRect;

  private Button mPlus;
  private Button mLess;
  private Button mCrop;
  private Button mRotate;
  private Button mZoom;

  private Button mCircle;
  private Button mRectangle;

  private Button mDrawEdge;

  private Button mShowDrosteControl;
  private Button mDrosteControlButton;

  /**
   * Three color slots for the color accent effect. Exactly one is normally selected
   * (resetSelectColor), and that selected slot is where addColor puts the next picked color.
   */
  private Button[] mSelectColorButtons = new Button[3];

  private Button mMaskFirst;
  private Button mMaskSpread;
  private Button mMaskErase;
  private Button mChangeFlare;
  private Button mMoveLensFlareCenter;

  private FxRotationBar mRotationBar;
  private Button mRotateFree;
  private Button mRotateLeft;
  private Button mRotateRight;

  private RelativeLayout mColorZoomArea;
  private ImageView mColorZoom;

  private ImageView mColorDropper;
  private ImageView mColorDropperMask;

  private Button mCropOriginal;
  private Button mCropNone;
  private Button mCrop169;
  private Button mCrop11;
  private Button mCrop34;
  private Button mCrop43;

  private ImageView mAnimationPrimary;
  private ImageView mAnimationSencond;
  private ImageView mAnimationThird;
  /**
   * Size of mBackgroundImage recorded by refreshDisplayView. saveEffectImage uses it as the output
   * size for the panorama effects, and refreshFloatingPrivew scales droste frames to it.
   */
  private int mBackgroundWidth;
  private int mBackgroundHeight;
  /**
   * The bitmap currently shown. Worker threads in applyZoomSize, applyInnerOutter,
   * applyColorAccent, applySunlight and applyCartoon assign it directly, and the result message
   * that follows tells the UI thread to display it.
   */
  private Bitmap mBackgroundImage;
  /**
   * Snapshot of the display view's erase layer, refreshed on every MSG_STOP_PAINT.
   * onConfigurationChanged hands it back to the rebuilt display view so color-accent strokes
   * survive a rotation of the device.
   */
  private Bitmap mEraseBitmap;
  // Ignores action bar clicks while an animation or the progress bar is running.
  private View.OnClickListener mActionbarMenuListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      // Action bar buttons are ignored while a menu slide is animating or the inline progress
      // spinner is up, so a second tap cannot start work on top of the running one.
      if (!isAnimationing
          && (mProgressbar == null || mProgressbar.getVisibility() != View.VISIBLE)) {
        int id = v.getId();
        if (id == R.id.done) {
          // For droste, Done renders the spiral instead of saving directly; the
          // EFFECT_DROSTE_SPIRAL branch of mImageCallback then calls saveEffectImage once the
          // render arrives, so the saved image always matches the latest selection.
          if (mSelectedEffectID == FxEffectConst.EFFECT_DROSTE) {
            apply();
          } else {
            saveEffectImage();
          }
        } else if (id == R.id.cancel) {
          processCancelStep();
        } else if (id == R.id.apply) {
          apply();
        }
      }
    }
  };
  /**
   * Collects timing text for the current operation. openProgressBar starts a new builder, the
   * handler appends thread times, and applyColorAccent passes it into the OpenCV color conversion.
   */
  private StringBuilder mLogBuilder = new StringBuilder();
  /**
   * Lock object for every access to mTaskPool, which is modified from onPostExecute and read
   * during finish and destroy.
   */
  private Object mObject = new Object();
  /**
   * Lock object for isAnimationing. Every show and hide animation method checks and sets the flag
   * inside it, and the matching animation end listener clears it inside it.
   */
  private Object mAnimationObject = new Object();
  private ProgressDialog mProgressDialog;
  private ProgressBar mProgressbar;
  private RelativeLayout mMaskDropperView;
  private ImageView mMaskColorDropper;
  private ImageView mMaskColorDropperMask;
  private TextView mInfo;
  /**
   * Screen size in pixels, read in init. When the longer side is at most 1280, init lowers the
   * shared save, preview and mask sizes to fit.
   */
  private int mScreenWidth;
  private int mScreenHeight;
  private float mTouchStartX;
  private float mTouchStartY;
  /**
   * Read from the "launchbymyself" intent extra. When true, a saved image opens PreviewActivity
   * and cancel returns to the local picker; when false, results go back to the caller through
   * setResult.
   */
  private boolean mLaunchByMe = false;
  /**
   * Cleared when the source image is missing: no URI at start, content observer reports deletion,
   * or onResume cannot find the file. saveEffectImage refuses to save while it is false.
   */
  private boolean mIsOriginImageExisted = true;
  /**
   * Whether the next refresh should reset the crop to the full image. changeEffect sets it from
   * its argument, and the droste re-render paths set it false so an existing crop survives a shape
   * or zoom change.
   */
  private boolean mResetCrop = true;
  private Uri mImageUri;

  /**
   * When true, the Erase and Spread buttons swap roles: Erase switches the view to spread mode and
   * Spread to erase mode, and updateExtraOption swaps which button looks selected. It is set back
   * to false each time a color-accent result is shown.
   */
  private boolean mReverseMaskFlag = false;

  private EasyTracker mGATracker;
  /**
   * True while an option bar slide is running. onClick, onKeyUp, the action bar listener and the
   * show-original touch handler all return early while it is set.
   */
  private boolean isAnimationing = false;
  /**
   * Set by init when the editor was launched focused on droste with the droste control enabled. It
   * keeps the droste controller open (closeDrosteController will not hide it) and makes
   * refreshDisplayView reopen it after every droste refresh.
   */
  private boolean mForceShowDrosteControl = false;
  private boolean mForceShowSteamSelector = false;
  private View mSteamSelector;
  private ImageView[] mSteamImages;
  private ImageView[] mSteamSelections;
  private Bitmap mSteamBitmap;

  private View mLensFlareSelector;
  private ImageView[] mLensFlareImages;
  private ImageView[] mLensFlareSelections;
  private String mSaveLocation;
  /**
   * Media-store id of the image, -1 when the image came as a plain URI or was not given;
   * getImageUri builds a content URI from it only when mImageUri is null.
   */
  private long mImageId = -1;
  /**
   * Cached polar panorama result. changeEffect copies it into mBackgroundImage, so switching back
   * to this effect shows it without reprocessing, until a low-memory switch, the monkey test or
   * onDestroy recycles it.
   */
  private Bitmap mPolorPanoramaBitmap;

  private Bitmap mWormholeBitmap;
  private Bitmap mPixelizationBitmap;
  private Bitmap mSecondLevel;
  private Bitmap mMaskLevel;
  /**
   * Cartoon helper built lazily inside the applyCartoon worker from mResizedOriginBitmap and
   * reused for later edge toggles; set to null on low-memory effect switches and in onDestroy so
   * it is rebuilt.
   */
  private AsusFxEngine.CartoonHelper mCartoon;

  /**
   * Gap in pixels between the screen edge and the slid option bar. The 30 here is only a default;
   * init replaces it with a dimension resource before any animation can run.
   */
  private int mAnimationMargin = 30;

  // zoom stuff
  private Thread mZoomThread = null;
  /**
   * The color-mask worker. applyColorAccent refuses to start a second one while this is alive,
   * refreshDisplayView interrupts and drops it once the state 2 result is shown, and onDestroy
   * interrupts it.
   */
  private Thread mColorLabThread = null;

  // droste stuff
  private ImageView mDrosteAnimationView;
  /**
   * Droste zoom factor. The control view or each player frame updates it, and applyInnerOutter
   * copies it into the effect parameters and the render call; openDrosteController passes it,
   * truncated to int, into the control view.
   */
  private float mDrosteZoom = 0;
  /**
   * Animation player obtained from the effect engine on the first startDrostePlayer call and
   * reused afterwards; its PAUSE and ACTIVE states decide what the play button and onResume or
   * onPause do.
   */
  private AsusFxEngine.DrostePlay mDrostePlayer;

  /**
   * Zoom seekbar position, 0 to MAXZOOMRANGE with 50 as the neutral middle. applyZoomSize
   * subtracts 50, so 50 means no zoom, 70 means +20 and 30 means -20; reset puts it back to 50.
   */
  private int mZoomValue = 50;
  /**
   * Effect the editor is locked to, or -1 for free switching. onCreate sets it only for external
   * launches that name a supported effect; clickEffect then refuses any other effect and init
   * hides or fades out the effect list.
   */
  private int mFocusEffect = -1;
  /**
   * Id of the effect the user has selected; onCreate replaces an unsupported id from the intent
   * with the default effect, and a focused monkey run overrides it with the monkey case.
   */
  private int mSelectedEffectID = FxEffectConst.DEFAULT_EFFECT;
  /**
   * 0 with no effect result, 1 while a droste selection or color pick is awaited, 2 once a result
   * is displayed and editable. changeEffect and apply set it, and updateExtraOption and
   * updateMenuItems read it to choose menus.
   */
  private int mState = 0;
  /**
   * Last crop ratio the user chose, restored on the crop buttons after a configuration change;
   * reset puts it back to the original ratio.
   */
  private int mCropRatio = FxConstants.CROP_RATIO_ORIGINAL;
  /**
   * Effect name used for monkey stress runs. onCreate replaces it with the name of a .monkey file
   * when one exists, and doMonkeyStressTest looks it up in sEffectsNameToID after upper-casing.
   */
  private String mMonkeyCase = "POLAR_PANORAMA";

  // Loads the bundled OpenCV library.
  static {
    // Runs once when the class is loaded, before any activity instance exists and before any
    // worker calls the OpenCV-based helpers.
    if (!OpenCVLoader.initDebug()) {

    }
  }

  /**
   * Main-thread hub for results. It is created as a field while the activity is built on the main
   * thread, so messages posted from worker threads, async tasks, the saver and the custom views
   * are all handled here in order.
   */
  private Handler mImageCallback = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      // Branches that receive a bitmap store msg.obj here; after each branch takes its own copy,
      // the check at the end of handleMessage recycles this received bitmap.
      Bitmap mTmpBackgroundImage = null;
      if (msg.what == FxConstants.MSG_APPLY_EXTRA_EFFECT) {

        // The rotate-or-flip result from applyEffect: the progress UI closes first, then the
        // result becomes the new background with the view's live rotation set back to 0.
        checkProgressStatus();

        mTmpBackgroundImage = (Bitmap) msg.obj;

        // Keep a copy, the received bitmap is recycled below.
        mBackgroundImage = FxUtility.copyBitmap(mTmpBackgroundImage);
        // Reset rotate degree.
        mDisplayView.setRotation(0);
        mDisplayView.changeBackground(mBackgroundImage);
        // Reset to 0.
        if (mRotationBar.isShowingIndicator()) {
          // A free-rotation indicator that was showing is redrawn at 0 degrees to match the view
          // rotation that was just reset.
          mRotationBar.showIndicator(true, 0);
        }
      } else if (msg.what == FxEffectConst.EFFECT_POLAR_PANORAMA_ZOOM || msg.what == FxEffectConst.EFFECT_COLOR_MASK_THREADHOLD) {
        // A non-null object is the worker's elapsed milliseconds and means a new mBackgroundImage
        // is ready; refreshDisplayView(false) shows it without moving the crop. A null object only
        // closes the progress UI.
        if (msg.obj != null) {

          // Add for log
          Long processTime = (Long) msg.obj;
          mLogBuilder.append("\nThread Process: " + processTime.longValue());

          refreshDisplayView(false);
        } else {
          checkProgressStatus();
        }
      } else if (msg.what == FxConstants.MSG_STOP_CROP) {
        // Sent by the display view when a crop drag ends; mCropRect is refreshed so a later
        // configuration change rescales the latest crop.
        mCropRect = mDisplayView.getCrop();
      } else if (msg.what == FxConstants.MSG_STOP_ROTATION) {
        // A rotation gesture ended; apply commits it, which in state 2 re-renders the image at the
        // new angle or snaps back to 0 when the change is 0.5 degrees or less.
        apply();
      } else if (msg.what == FxConstants.MSG_EFFECT_ASSIGN_ROTATION) {
        // Absolute angle in degrees for the display view, as sent by the rotation bar.
        Float value = (Float) msg.obj;

        mDisplayView.setRotation(value);

      } else if (msg.what == FxConstants.MSG_EFFECT_ADJUST_ROTATION) {
        Float value = (Float) msg.obj;
        // A delta added to the current rotation; the branch above sets an absolute angle.
        final float deg = mDisplayView.getRotation() + value;
        mDisplayView.setRotation(deg);
      } else if (msg.what == FxConstants.MSG_START_SELECTED_POINT) {

        if (mSelectedEffectID == FxEffectConst.EFFECT_COLOR_ACCENT && mState == 1) {
        }
      } else if (msg.what == FxConstants.MSG_END_SELECTED_POINT) {
        // arg1 and arg2 are the picked pixel position, handed to addColor which reads that pixel
        // from mBackgroundImage.
        mHint.setVisibility(View.VISIBLE);
        addColor(msg.arg1, msg.arg2);
        // With multiple colors disabled, the first picked color immediately applies the mask
        // (state 1 to 2) and the hint is hidden again.
        if (!FxConstants.UI_SETTINGS[FxConstants.ENABLE_MULTIPLE_COLOR_INDEX]
            && mSelectedPoints.size() > 0) {
          mHint.setVisibility(View.INVISIBLE);
          apply();
        }

      } else if (msg.what == FxConstants.MSG_STOP_PAINT) {
        // The erase layer is copied after each stroke so it can be handed back after a
        // configuration change.
        mEraseBitmap = FxUtility.copyBitmap(mDisplayView.getEraseBitmap());
      } else if (msg.what == FxConstants.MSG_MONKEY) {
        // Auto-applies only during a monkey test run with mFocusMonkey set. In normal use, it is
        // ignored.
        if (ActivityManager.isUserAMonkey() && mFocusMonkey) {
          apply();
        }
      } else if (msg.what == FxConstants.MSG_SET_PROGRESS) {

        // mBackgroundImage points back to the unprocessed preview before re-running zoom or
        // threshold, so each new value starts from the original pixels rather than from the
        // previous result. This is the same bitmap object, not a separate copy.
        mBackgroundImage = mResizedOriginBitmap;

        if (mFxSeekbar.getSeekbarType() == FxConstants.SUBOPTION_TYPE_ZOOM) {
          // Zoom mode: the seekbar value, 0 to MAXZOOMRANGE, is remembered and re-rendered through
          // applyZoomSize.
          mZoomValue = mFxSeekbar.getProgress();
          applyZoomSize(mZoomValue);
        } else if (mFxSeekbar.getSeekbarType() == FxConstants.SUBOPTION_TYPE_THREADHOLD) {

          // Threshold mode: the seekbar's color identifies which picked point is being tuned; its
          // threshold is updated and the whole mask recomputed. If no point has that color,
          // nothing happens.
          int color = mFxSeekbar.getProgressColor();
          int progress = mFxSeekbar.getProgress();
          FxSelectedPoint selectedPoint = findSelectedPointByColor(color);
          if (selectedPoint != null) {
            selectedPoint.setThreadHold(progress);
            applyColorAccent(FxEffectConst.EFFECT_COLOR_MASK_THREADHOLD, mSelectedPoints);
          }
        } else if (mFxSeekbar.getSeekbarType() == FxConstants.SUBOPTION_TYPE_ERASERSTROKE) {
          // Stroke modes only change the brush size of the display view; no image processing
          // follows.
          Log.d(TAG, "stroke size: " + mFxSeekbar.getProgress());
          mDisplayView.setStrokeSize(mFxSeekbar.getProgress());
        } else if (mFxSeekbar.getSeekbarType() == FxConstants.SUBOPTION_TYPE_SPREADSTROKE) {
          Log.d(TAG, "stroke size: " + mFxSeekbar.getProgress());
          mDisplayView.setStrokeSize(mFxSeekbar.getProgress());
        }

      } else if (msg.what == MESSAGE_EFFECT_PROCESSING_FAIL) {

        checkProgressStatus();

        // msg.obj is the Throwable stored by AsyncFxImageEffectProcessor.
        Throwable e1 = (Throwable) msg.obj;
        String errorMsg = e1.getMessage();
        Log.e(TAG, "got error: " + e1.toString() + ", message: " + errorMsg);
        String messageToShow;
        // The task marks load failures with messages containing "input:" (broken image,
        // unacceptable format, null input); those get the broken-image text, while engine
        // exceptions, out-of-memory errors or an empty message get the generic processing error.
        // Either dialog finishes the activity when confirmed.
        if (TextUtils.isEmpty(errorMsg) || !errorMsg.contains("input:")) {
          messageToShow = getResources().getString(R.string.asus_camerafx_processerror);
        } else {
          messageToShow = getResources().getString(R.string.asus_camerafx_brokenimage);
        }
        showAlertDialog(messageToShow);
      } else if (msg.what == FxEffectConst.EFFECT_POLAR_PANORAMA) {

        // First polar panorama result: it is cached, then changeEffect runs again and, now finding
        // the cache, copies it into mBackgroundImage and shows it in state 2 without another
        // processing pass.
        mTmpBackgroundImage = (Bitmap) msg.obj;
        mPolorPanoramaBitmap = FxUtility.copyBitmap(mTmpBackgroundImage);
        changeEffect(mSelectedEffectID, true);

        checkProgressStatus();

      } else if (msg.what == FxEffectConst.EFFECT_WORMHOLE) {

        // Same two-pass flow as the polar panorama branch, with the wormhole cache.
        mTmpBackgroundImage = (Bitmap) msg.obj;
        mWormholeBitmap = FxUtility.copyBitmap(mTmpBackgroundImage);
        changeEffect(mSelectedEffectID, true);

        checkProgressStatus();
      } else if (msg.what == FxEffectConst.EFFECT_NONE
          || msg.what == FxEffectConst.EFFECT_DROSTE
          || msg.what == FxEffectConst.EFFECT_COLOR_ACCENT) {

        // For no-effect, droste and color accent the task returns the loaded preview itself; it
        // becomes mResizedOriginBitmap, and changeEffect then copies it into mBackgroundImage and
        // enters state 0 or 1.
        mTmpBackgroundImage = (Bitmap) msg.obj;
        mResizedOriginBitmap = FxUtility.copyBitmap(mTmpBackgroundImage);
        changeEffect(mSelectedEffectID, true);

        checkProgressStatus();
      } else if (msg.what == FxEffectConst.EFFECT_DROSTE_SPIRAL
          || msg.what == FxEffectConst.EFFECT_TILT_SHIFT_APPLY
          || msg.what == MESSAGE_SUNLIGHT_FINISH
          || msg.what == FxEffectConst.EFFECT_COLOR_MASK
          || msg.what == MESSAGE_STEAM_1_FINISH
          || msg.what == MESSAGE_PIXELIZATION_FINISH
          || msg.what == MESSAGE_CARTOON_FINISH
          || msg.what == MESSAGE_LENS_FLARE_FINISH) {
        // These workers send their elapsed milliseconds on success and null after an exception.
        // Cached steam and pixelization results arrive with a Long of -1, which still counts as
        // non-null and refreshes the display.
        if (msg.obj != null) {

          // Add for log
          Long processTime = (Long) msg.obj;
          mLogBuilder.append("\nThread Process: " + processTime.longValue());

          if (FxConstants.DEBUG) {
            Log.d(TAG, "apply effect: " + processTime + " ms");
          }

          // Unlike EFFECT_POLAR_PANORAMA_ZOOM and EFFECT_COLOR_MASK_THREADHOLD, which always keep
          // the crop, these results reset the crop only when mResetCrop is set.
          refreshDisplayView(mResetCrop);

        } else {
          checkProgressStatus();
        }

        // Runs whether or not msg.obj carried a time, so an EFFECT_DROSTE_SPIRAL result is always
        // followed by a save.
        if (msg.what == FxEffectConst.EFFECT_DROSTE_SPIRAL) {
          saveEffectImage();
        }

      } else if (msg.what == MESSAGE_STEAM_2_FINISH) {
        // The rebuilt steam overlay is swapped into the view's second image layer; the background
        // stays as it is.
        changeSteamImage();
        checkProgressStatus();
      } else if (msg.what == FxConstants.MSG_SAVEDONE
          || msg.what == FxConstants.MSG_SAVENOSPACE) {

        // The saved image URI, or null when saving failed or ran out of space.
        Uri uri = (Uri) msg.obj;
        // Cancel task.
        if (mSaver != null && mSaver.isCancelled()) {
          // The user cancelled while the saver was still writing, so any image it produced is
          // deleted and the editor goes back as for a cancel.
          Log.w(TAG, "Already cancel save image by user");
          if (uri != null) {
            FxUtility.deleteImage(getApplicationContext(), uri);
          }
          checkProgressStatus();
          processCancelStep();
          return;
        }

        if (uri != null) {
          // When launched from within the app, the result opens in PreviewActivity; otherwise
          // exitWithResult returns it to the caller.
          if (mLaunchByMe) {
            gotoPreviewActivity(uri);
          } else {
            exitWithResult(uri);
          }

        } else {
          // No URI: a no-space message gets its own toast, any other failure the generic
          // save-failed toast; the editor stays open.
          if (msg.what == FxConstants.MSG_SAVENOSPACE) {
            Log.w(TAG, "MSG_SAVEDONE IO exception");
            Toast.makeText(getApplicationContext(),
                getResources().getString(R.string.asus_camerafx_nospace), Toast.LENGTH_LONG)
                .show();
          } else {
            Log.w(TAG, "MSG_SAVEDONE Fail");
            Toast.makeText(getApplicationContext(),
                getResources().getString(R.string.asus_camerafx_savefail), Toast.LENGTH_LONG)
                .show();
          }
        }

        checkProgressStatus();
      } else if (msg.what == FxConstants.MSG_SAVECANCEL) {
        checkProgressStatus();
        Log.w(TAG, "Cancel save image by user");
        processCancelStep();

      } else if (msg.what == 113) {
        // Queued by the droste listener for each new frame; refreshFloatingPrivew paints the
        // latest stored frame.
        refreshFloatingPrivew();
      } else if (msg.what == 114 && !mExtra_suboption_seekbar.isShown()) {
        // Use the first selected color to set up the seekbar.
        FxSelectedPoint point = null;
        // The lowest slot index holding a color wins, so the seekbar opens on the first picked
        // color, with that color's threshold. With no colors it opens with color 0 and the default
        // threshold.
        for (int i = 0; i < mSelectColorButtons.length; i++) {
          point = mSelectedPoints.get(i);
          if (point != null) {
            break;
          }
        }
        int color = 0;
        int threadheld = FxConstants.MASKDEFAULTTHREADHOLD;
        if (point != null) {
          color = point.color;
          threadheld = point.threadhold;
        } else {
          Log.w(TAG, "handler mSelectedPoints has no point");
        }
        showFxSeekbar(color, FxConstants.SUBOPTION_TYPE_THREADHOLD);
        mFxSeekbar.setProgress(threadheld);
      }

      // Every branch that received a bitmap has copied it by now, so the received bitmap is
      // released here; branches that did not receive one leave this null.
      if (mTmpBackgroundImage != null) {
        mTmpBackgroundImage.recycle();
      }
    }
  };

  /**
   * Separate handler for droste control events. The control view is given it as callback, and
   * cancel and the shape buttons queue message 112 after removing pending copies so at most one
   * restart is queued.
   */
  private Handler mDrostePlayerHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      if (msg.what == 112) {
        try {
          // With droste animation enabled the player is restarted on the current background;
          // otherwise a single spiral is re-rendered from the control view selection.
          if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_DROSTE_ANIMATION_INDEX]) {
            startDrostePlayer(mBackgroundImage);
          } else {
            updateDrostePreview();
          }

        } catch (Exception e) {
          Log.e(TAG, "startDrostePlayer error: " + e);
        }
      }
    }

  };
  /**
   * Passing mImageCallback makes onChange run on the main thread. It only marks the image as gone
   * when the URI no longer resolves to an existing file, which stops later saves.
   */
  private ContentObserver mContentObserver = new ContentObserver(mImageCallback) {

    @Override
    public void onChange(boolean selfChange) {
      super.onChange(selfChange);
      Log.w(TAG, "Image has been changed!!");
      if (!FxUtility.isFileExisted(getApplicationContext(), getImageUri())) {
        mIsOriginImageExisted = false;
        Log.e(TAG, "Image has been deleted!!");
      }
    }

  };

  /**
   * Receives each rendered droste frame and its zoom. Pending message 113 is removed before a new
   * one is sent, so when frames come faster than the UI draws them, only the newest frame is
   * painted.
   */
  private AsusFxEngine.DrosteListener mDrosteListener = new AsusFxEngine.DrosteListener() {

    @Override
    public void onNextFrame2(Bitmap currentDraw, float zoom) {
      mDrosteAnimationBitmap = currentDraw;
      mDrosteZoom = zoom;
      mImageCallback.removeMessages(113);
      mImageCallback.sendEmptyMessage(113);
    }
  };
  /**
   * Clicking the steam thumbnail already in use does nothing; a new one moves the marker and
   * rebuilds the steam overlay with case 1, which discards the old overlay first.
   */
  private View.OnClickListener mSteamSelectedListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      Log.e(TAG, "onClick: " + v.getId());
      if (v.getId() != mSelectedSteamId) {
        mSelectedSteamId = v.getId();
        updateSteamSelection();
        applySteam(1);
      }
    }
  };

  private View.OnClickListener mLensFlareSelectedListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      Log.e(TAG, "mLensFlareSelectedListener onClick: " + v.getId());
      if (v.getId() != mSelectedLensFlareId) {
        mSelectedLensFlareId = v.getId();
        updateLensFlareSelection();
        applyLensFlare(mSelectedLensFlareId);
      }
    }
  };

  /**
   * The view id is the color slot index, set in setAdjustColors. The secondary animation icon is
   * tinted with that color and the seekbar is pointed at its threshold and color, so the next
   * MSG_SET_PROGRESS tunes this color.
   */
  private View.OnClickListener mAdjustColorListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      FxSelectedPoint point = mSelectedPoints.get(v.getId());
      Bitmap origin = FxUtility.convertDrawableColor(getApplicationContext(),
          R.drawable.asus_camerafx_mask_dropper, 0, point.color, false, false);
      mAnimationSencond.setImageBitmap(origin);

      mFxSeekbar.setProgressAndColor(point.threadhold, point.color);
    }

  };

	// for Action bar
	private Button mMenuApply, mMenuCancel, mMenuDone, mMenuShow;


	// The selected image Id

	// Image display section

	// current effect to display

	// background image

	// whether the origin image still exists

	// Resized origin bitmap for press and show original effect image.
	private Bitmap mResizedOriginBitmap = null;
	// Show progress bar while loading image
	// Monkey stress test
	// For monitoring memory capability to decoded image

	// For droste effect playing animation
	// decoded image for the polar panorama effect
	// decoded image for the Worm Hole effect
	// observes changes of the edited image

	// button listener for the action bar menu

	private void doMonkeyStressTest() {
		// Only in a monkey run with a .monkey case file. Resetting and recycling the cached
		// results forces the case effect to be rebuilt from the source image every time, which is
		// the point of the stress test.
		if (ActivityManager.isUserAMonkey() && mFocusMonkey) {
			reset();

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

			// An unknown case name leaves the current effect unchanged and is only logged.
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
		// In a focused monkey run the editor stays open after saving so the stress loop can
		// continue.
		if (!ActivityManager.isUserAMonkey() || !mFocusMonkey) {
			// jump to preview activity
			Intent previewIntent = new Intent(this, PreviewActivity.class);
			// The URI travels as a string extra; PreviewActivity also gets the launch flag so it
			// knows whether it was opened from within the app.
			previewIntent.putExtra("previewuri", saveUri.toString());
			previewIntent.putExtra("launchbymyself", mLaunchByMe);

			startActivity(previewIntent);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.asus_camerafx_editor);
		// Both onCreate and onConfigurationChanged set the layout and full screen, since the
		// latter rebuilds the whole view tree.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// setup action bar
		mActionBar = getActionBar();
		// Shows the home icon, the custom menu view, up navigation and the title together; the
		// custom view is attached right-aligned just below.
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		// Inflate custom menu for actionbar
		mActionBarMenu = getLayoutInflater().inflate(R.layout.asus_camerafx_actionbarmenu, null);
		mActionBar.setCustomView(mActionBarMenu, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
		mActionBar.setDisplayHomeAsUpEnabled(true);

		// From Android L on, remove the action bar elevation
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		// The elevation API exists only from Lollipop on, so older devices skip the call.
		if (currentapiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			mActionBar.setElevation(0);
		}

		// Google Analytics
		mGATracker = EasyTracker.getInstance(this);

		// read the request from the launching intent
		Intent intent = getIntent();
		// A media-store id is sent as a string extra, "imageid"; when it is missing the intent
		// data URI is used instead.
		String imageId = null;
		if (intent != null) {
			imageId = intent.getStringExtra("imageid");
			mImageUri = intent.getData(); // origin image
			// The effect defaults to DEFAULT_EFFECT when the extra is absent; mSaveLocation may
			// stay null, in which case saving checks external storage.
			mSelectedEffectID = intent.getIntExtra("request_camera_effect_id", FxEffectConst.DEFAULT_EFFECT);
			mSaveLocation = intent.getStringExtra("request_save_location");
			mLaunchByMe = intent.getBooleanExtra("launchbymyself", false);
			// mFocusEffect is -1 for launches from this app, without an explicit effect, or with an
			// effect ID that is not supported.
			if (!mLaunchByMe && mSelectedEffectID != -1
					&& FxEffectConst.sEffectsIDToName.containsKey(mSelectedEffectID))
				mFocusEffect = mSelectedEffectID;
			else
				mFocusEffect = -1;

			// Unsupported effect ids fall back to the default so the rest of the setup always has
			// a known effect.
			if (!FxEffectConst.sEffectsIDToName.containsKey(mSelectedEffectID)) {
				mSelectedEffectID = FxEffectConst.DEFAULT_EFFECT;
			}
		}

		int effectnameid = R.string.asus_camerafx_noeffect;
		// When a focus effect is set it equals mSelectedEffectID, so both branches read the same
		// title in that case.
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
		// Debug logging and the info text are on for non-user builds, monkey runs, or when
		// debug.log exists in the PhotoEffects folder.
		FxConstants.DEBUG = !Build.TYPE.equalsIgnoreCase("user") || ActivityManager.isUserAMonkey() || debugfile.exists();

		// Monitor current memory
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		manager.getMemoryInfo(mi);
		if (mi != null) {
			// totalMem is in bytes; e.g. 2,147,483,648 bytes gives 2048 MB and is not low memory,
			// while 1,073,741,824 bytes gives 1024 MB, below 1536, and marks the device as low
			// memory.
			long total = mi.totalMem / 1024 / 1024;
			Log.d("FxEditorActivity", "device total memory: " + total + " mb");
			if (total < 1536.0) {
				mLowMemoryDevice = true;
			}
		}

		String version_name = getString(R.string.asus_camerafx_version_name);
		Log.d("FxEditorActivity", "onCreate fx version: " + version_name + " mLaunchByMe:" + mLaunchByMe + ", effect: " + FxEffectConst.sEffectsIDToName.get(mSelectedEffectID) + ", mFocusEffect: "
				+ mFocusEffect + ", debugable: " + FxConstants.DEBUG + ", mLowMemoryDevice: " + mLowMemoryDevice);

		// Brush sizes come from 48 dp and 10 dp run through dpToPx and then halved with integer
		// truncation; plus and less clamp the stroke size to this range.
		FxConstants.MAXSTORKESIZE = (int) FxUtility.dpToPx(getApplicationContext(), 48.0F) / 2;
		FxConstants.MINSTORKESIZE = (int) FxUtility.dpToPx(getApplicationContext(), 10.0F) / 2;

		if (ActivityManager.isUserAMonkey()) {
			if (debugfolder.exists()) {
				// A file such as WORMHOLE.monkey selects the case WORMHOLE; the name is cut at the
				// first dot, which always exists because the filter requires the .monkey suffix.
				// Only the first file listed is used.
				File[] files = debugfolder.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.toLowerCase().endsWith(".monkey");
					}
				});

				if (files != null && files.length > 0) {
					mFocusMonkey = true;
					mMonkeyCase = files[0].getName().substring(0, files[0].getName().indexOf("."));
					Log.d("FxEditorActivity", "Monkey existed ==> mMonkeyCase: " + mMonkeyCase);
				} else {
					Log.d("FxEditorActivity", "Monkey is not existed");
				}
			}

			// no monkey case file found leaves mMonkeyCase unset
			Integer caseid = mMonkeyCase != null ? FxEffectConst.sEffectsNameToID.get(mMonkeyCase.toUpperCase()) : null;
			// An unknown case name makes the monkey run use polar panorama.
			if (caseid != null) {
				Log.d("FxEditorActivity", "mMonkeyCase: " + mMonkeyCase + ", caseid: " + caseid);
				mSelectedEffectID = caseid;
			} else {
				Log.d("FxEditorActivity", "mMonkeyCase: " + mMonkeyCase);
				mSelectedEffectID = FxEffectConst.EFFECT_POLAR_PANORAMA;
			}
		}

		// Views must be found before listeners and init touch them, and updateOptionView needs
		// both the views and the chosen effect.
		findViews();
		setListener();
		init();
		updateOptionView();

		// verify image uri
		if (TextUtils.isEmpty(imageId)) {
			// Uri image
			if (mImageUri == null) {
				Log.w("FxEditorActivity", "No image is selected!!");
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
			// The imageid extra must be a decimal number; Long.parseLong throws
			// NumberFormatException otherwise.
			mImageId = Long.parseLong(imageId);
			// Start process effect image.
			changeEffect(mSelectedEffectID, true);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Log.d("FxEditorActivity", "onConfigurationChanged");
		setContentView(R.layout.asus_camerafx_editor);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// setup action bar
		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);

		findViews();
		setListener();
		init();

		// Copies are taken before refreshDisplayView replaces mImageRect and mCropRect with the
		// new layout's values.
		RectF oldImageRect = new RectF(mImageRect);
		RectF oldCropRect = new RectF(mCropRect);

		mDisplayView.reset();
		refreshDisplayView(true);

		// In state 1 only droste needs its selection shape restored; color picking restarts with
		// the view in select-color mode.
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
			// Example: old bounds 1000 by 750 and new bitmap 800 by 600 give a scale of 0.8 in
			// both axes, so a crop of (100, 100, 500, 400) becomes (80, 80, 400, 320).
			matrix.setScale(newImageBounds.width() / oldImageRect.width(), newImageBounds.height() / oldImageRect.height());
			matrix.mapRect(newCropBounds);
			// For color accent, bounds are only restored when both the erase layer and the mask
			// exist, since the view is rebuilt with that layer.
			if (mSelectedEffectID == FxEffectConst.EFFECT_COLOR_ACCENT) {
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

		// The source may have been deleted while the editor was in the background; a missing file
		// disables saving and is reported with a toast.
		if (!FxUtility.isFileExisted(getApplicationContext(), getImageUri())) {
			Log.e("FxEditorActivity", "Origin Image has be deleted!");
			mIsOriginImageExisted = false;
			Toast.makeText(getApplicationContext(), R.string.asus_camerafx_noimage, Toast.LENGTH_LONG).show();
		}

		// The droste animation pauses with the activity and resumes with it; both calls do nothing
		// when there is no player or it is in another state.
		resumeDrostePlayer();
	}

	@Override
	protected void onPause() {
		super.onPause();

		pauseDrostePlayer();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// These buttons live in the custom action bar view; until this runs the fields are null,
		// and updateMenuItems skips its work.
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
		// The resized preview is shown for comparison; the rotation bar is hidden while comparing
		// and shown again afterwards if the rotate menu is still open.
		mDisplayView.showOriginImage(mResizedOriginBitmap);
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
				// Droste and color accent in state 2 go back to state 1 by restarting the effect
				// with a fresh crop, which redoes the selection or color pick.
				if (mState == 2) {
					changeEffect(mSelectedEffectID, true);
					// restart droste when back to process
					if (mSelectedEffectID == FxEffectConst.EFFECT_DROSTE && FxConstants.UI_SETTINGS[FxConstants.USE_DROSTE_CONTROL_INDEX]) {
						mDrostePlayerHandler.removeMessages(112);
						mDrostePlayerHandler.sendEmptyMessage(112);
					}
				}
			}
		}
	}

/**
 * Editor activity using post-processing effects
 */







    private void findViews() {
        // get display view
        mDisplayView = (FxImageView) FxEditorActivity.this.findViewById(R.id.displayview);
        mDisplayView.setCallback(mImageCallback);
        // get Droste Controller View
        mFxDrosteControlView = (FxDrosteControlView) FxEditorActivity.this
                .findViewById(R.id.drostecontrolview);
        mFxDrosteControlView.setCallback(mDrostePlayerHandler);
        mRotationBar = (FxRotationBar) FxEditorActivity.this.findViewById(R.id.rotationbar);
        mRotationBar.setCallback(mImageCallback);

        mProgressbar = (ProgressBar) findViewById(R.id.progressbar);

        // mEffects and mSelections are parallel arrays indexed like EFFECTS_VIEWID and SELECT_RID:
        // thumbnail i and its selection marker.
        mEffects = new ImageView[FxEffectConst.EFFECTS_VIEWID.length];
        mSelections = new ImageView[FxEffectConst.EFFECTS_VIEWID.length];
        for (int i = 0; i < FxEffectConst.EFFECTS_VIEWID.length; i++) {
            mEffects[i] = (ImageView) findViewById(FxEffectConst.EFFECTS_VIEWID[i]);
            mSelections[i] = (ImageView) findViewById(FxEffectConst.SELECT_RID[i]);
        }

        // The loop runs over STEAMVIEWID, so STEAMSELECTIONS must hold at least as many entries;
        // the lens flare arrays below follow the same rule.
        mSteamImages = new ImageView[FxConstants.STEAMVIEWID.length];
        mSteamSelections = new ImageView[FxConstants.STEAMSELECTIONS.length];
        for (int i = 0; i < FxConstants.STEAMVIEWID.length; i++) {
            mSteamImages[i] = (ImageView) findViewById(FxConstants.STEAMVIEWID[i]);
            mSteamSelections[i] = (ImageView) findViewById(FxConstants.STEAMSELECTIONS[i]);
        }

        mLensFlareImages = new ImageView[FxConstants.LENSFLAREVIEWID.length];
        mLensFlareSelections = new ImageView[FxConstants.LENSFLARESELECTIONS.length];
        for (int i = 0; i < FxConstants.LENSFLAREVIEWID.length; i++) {
            mLensFlareImages[i] = (ImageView) findViewById(FxConstants.LENSFLAREVIEWID[i]);
            mLensFlareSelections[i] = (ImageView) findViewById(FxConstants.LENSFLARESELECTIONS[i]);
        }

        mMainLayout = (RelativeLayout) findViewById(R.id.mainlayout);
        mWorkspace = (RelativeLayout) findViewById(R.id.displayarea);
        mMaskDropperView = (RelativeLayout) findViewById(R.id.maskdropperview);
        mColorZoomArea = (RelativeLayout) findViewById(R.id.colorzoomarea);
        mDrosteController = (LinearLayout) findViewById(R.id.drostecontroller);

        mSteamSelector = findViewById(R.id.steamselector);

        mLensFlareSelector = findViewById(R.id.lensflareselector);
        mExtra_option = (LinearLayout) findViewById(R.id.extra_option);
        mExtra_suboption_rotate = (LinearLayout) findViewById(R.id.extra_suboption_rotate);
        mExtra_suboption_crop = (LinearLayout) findViewById(R.id.extra_suboption_crop);
        mMenu_polor_planet = (LinearLayout) findViewById(R.id.menu_planet);
        mMenu_whirlpool = (LinearLayout) findViewById(R.id.menu_whirlpool);
        mMenu_colorlab = (LinearLayout) findViewById(R.id.menu_colorlab);
        mMenu_mask = (LinearLayout) findViewById(R.id.menu_mask);
        mMenu_cartoon = (LinearLayout) findViewById(R.id.menu_cartoon);
        mMenu_lens_flare = (LinearLayout) findViewById(R.id.menu_lens_flare);
        mMenu_colorselect = (LinearLayout) findViewById(R.id.menu_colorselect);
        mMenu_common = (LinearLayout) findViewById(R.id.menu_common);
        mExtra_suboption_seekbar = (LinearLayout) findViewById(R.id.extra_suboption_seekbar);
        mSUBOPTION_AdjustColor = (LinearLayout) findViewById(R.id.adjust_colors);

        mRotate = (Button) findViewById(R.id.rotate);
        mZoom = (Button) findViewById(R.id.zoom);
        mPlus = (Button) findViewById(R.id.plus);
        mLess = (Button) findViewById(R.id.less);
        mCrop = (Button) findViewById(R.id.crop);
        mCircle = (Button) findViewById(R.id.circle);
        mRectangle = (Button) findViewById(R.id.rectangle);
        mColorDropper = (ImageView) findViewById(R.id.colordropper);
        mMaskColorDropper = (ImageView) findViewById(R.id.maskcolordropper);
        mColorDropperMask = (ImageView) findViewById(R.id.colordroppermask);
        mMaskColorDropperMask = (ImageView) findViewById(R.id.maskcolordroppermask);
        mDrosteAnimationView = (ImageView) findViewById(R.id.drosteanimationview);
        mHint = (TextView) findViewById(R.id.hint);
        mRotateLeft = (Button) findViewById(R.id.rotate_left);
        mRotateFree = (Button) findViewById(R.id.rotate_free);
        mRotateRight = (Button) findViewById(R.id.rotate_right);

        mCropOriginal = (Button) findViewById(R.id.croporiginal);
        mCropNone = (Button) findViewById(R.id.cropnone);
        mCrop11 = (Button) findViewById(R.id.crop11);
        mCrop34 = (Button) findViewById(R.id.crop34);
        mCrop43 = (Button) findViewById(R.id.crop43);
        mCrop169 = (Button) findViewById(R.id.crop169);

        mFxSeekbar = (FxSeekBar) findViewById(R.id.color_threadhold);
        mFxDrosteControlSeekbar = (FxSeekBar) findViewById(R.id.drostecontrolseekbar);
        mFxDrosteZoomControlSeekbar = (FxSeekBar) findViewById(R.id.drostezoomcontrolseekbar);
        mAnimationPrimary = (ImageView) findViewById(R.id.animation_primary);
        mAnimationSencond = (ImageView) findViewById(R.id.animation_second);
        mAnimationThird = (ImageView) findViewById(R.id.animation_third);

        mColorZoom = (ImageView) findViewById(R.id.colorzoom);

        mMaskFirst = (Button) findViewById(R.id.mask_first);
        mMaskErase = (Button) findViewById(R.id.mask_erase);
        mMaskSpread = (Button) findViewById(R.id.mask_spread);

        // These three color-lab buttons are declared further down in the class but must be found
        // here like the other views.
        mColorAccent = (Button) findViewById(R.id.color_accent);
        mColorColor = (Button) findViewById(R.id.color_color);
        mColorGray = (Button) findViewById(R.id.color_gray);
        mSelectColorButtons[0] = (Button) findViewById(R.id.select_color1);
        mSelectColorButtons[1] = (Button) findViewById(R.id.select_color2);
        mSelectColorButtons[2] = (Button) findViewById(R.id.select_color3);

        mDrawEdge = (Button) findViewById(R.id.drawedge);
        mChangeFlare = (Button) findViewById(R.id.change_flare);
        mMoveLensFlareCenter = (Button) findViewById(R.id.move_flare_center);

        mShowDrosteControl = (Button) findViewById(R.id.showdrostecontrol);
        mDrosteControlButton = (Button) findViewById(R.id.drostecontrolbutton);

        mInfo = (TextView) findViewById(R.id.info);

    }

    private void setListener() {
        // Effect thumbnails share the activity listener; onClick recognises them because their
        // view ids are effect ids in sEffectsIDToName.
        for (int i = 0; i < FxEffectConst.EFFECTS_VIEWID.length; i++) {
            mEffects[i].setOnClickListener(this);
        }

        for (int i = 0; i < mSteamImages.length; i++) {
            mSteamImages[i].setOnClickListener(mSteamSelectedListener);
        }

        for (int i = 0; i < mLensFlareImages.length; i++) {
            mLensFlareImages[i].setOnClickListener(mLensFlareSelectedListener);
        }

        mRotate.setOnClickListener(this);
        mZoom.setOnClickListener(this);
        mPlus.setOnClickListener(this);
        mLess.setOnClickListener(this);
        mCrop.setOnClickListener(this);
        mCircle.setOnClickListener(this);
        mRectangle.setOnClickListener(this);
        mColorDropper.setOnClickListener(this);
        mMaskColorDropper.setOnClickListener(this);
        mAnimationPrimary.setOnClickListener(this);

        mRotateLeft.setOnClickListener(this);
        mRotateFree.setOnClickListener(this);
        mRotateRight.setOnClickListener(this);

        mCropOriginal.setOnClickListener(this);
        mCropNone.setOnClickListener(this);
        mCrop11.setOnClickListener(this);
        mCrop34.setOnClickListener(this);
        mCrop43.setOnClickListener(this);
        mCrop169.setOnClickListener(this);

        mMaskFirst.setOnClickListener(this);
        mMaskErase.setOnClickListener(this);
        mMaskSpread.setOnClickListener(this);

        mColorAccent.setOnClickListener(this);
        mColorColor.setOnClickListener(this);
        mColorGray.setOnClickListener(this);

        for (Button b : mSelectColorButtons) {
            b.setOnClickListener(this);
            b.setOnClickListener(this);
            b.setOnClickListener(this);
        }

        mDrawEdge.setOnClickListener(this);
        mChangeFlare.setOnClickListener(this);
        mMoveLensFlareCenter.setOnClickListener(this);

        mShowDrosteControl.setOnClickListener(this);
        mDrosteControlButton.setOnClickListener(this);

        // The seekbar reports value changes to mImageCallback, where MSG_SET_PROGRESS applies them
        // according to the seekbar type.
        mFxSeekbar.setCallback(mImageCallback);

    }

    private void init() {
        // The info text shows debug timings, so it is hidden in normal builds.
        if (!FxConstants.DEBUG) {
            mInfo.setVisibility(View.GONE);
        }

        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
        // Example: a 720 by 1280 screen has a longer side of 1280 and gets a save size of 1280, a
        // preview of 720 and a mask of 360; larger screens keep the values already in FxConstants.
        if (Math.max(mScreenWidth, mScreenHeight) <= 1280) {
            FxConstants.IMAGE_SAVE_SIZE = 1280;
            FxConstants.IMAGE_PREVIEW_SIZE = 720.0f;
            FxConstants.IMAGE_MASK_SIZE = FxConstants.IMAGE_PREVIEW_SIZE / 2.0f;
        }
        Log.d("FxEditorActivity", "device size [" + mScreenWidth + ", " + mScreenHeight + "], saver: "
                + FxConstants.IMAGE_SAVE_SIZE + ", preview: " + FxConstants.IMAGE_PREVIEW_SIZE
                + ", mask: " + FxConstants.IMAGE_MASK_SIZE);
        mHintY = 0;
        mHint.setVisibility(View.INVISIBLE);
        mExtra_option.setVisibility(View.INVISIBLE);
        mExtra_suboption_rotate.setVisibility(View.INVISIBLE);
        mExtra_suboption_crop.setVisibility(View.INVISIBLE);

        // Without animation the play button is hidden; with it, the zoom seekbar row is hidden and
        // a translucent mask view is created once and added to the main layout.
        if (!FxConstants.UI_SETTINGS[FxConstants.ENABLE_DROSTE_ANIMATION_INDEX]) {
            mDrosteControlButton.setVisibility(View.GONE);
        } else {
            FxEditorActivity.this.findViewById(R.id.drostezoomseekbar).setVisibility(View.GONE);

            if (mImageMask == null) {
                mImageMask = new ImageView(this);
                mImageMask.setBackgroundColor(Color.argb(50, 0, 0, 0));
                mImageMask.setAlpha(125f);
                mImageMask.setVisibility(View.GONE);
                mMainLayout.addView(mImageMask);
            }
        }

        if (!FxConstants.UI_SETTINGS[FxConstants.USE_DROSTE_CONTROL_INDEX]) {
            mShowDrosteControl.setVisibility(View.GONE);
        }

        // Effects listed as disabled are hidden from the effect list.
        for (int id : FxEffectConst.DISABLE_EFFECTSID) {
            findViewById(id).setVisibility(View.GONE);
        }
        mAnimationMargin = (int) getResources().getDimension(R.dimen.asus_animation_margin);

        // A focused launch locks the editor to one effect: the title shows that effect and the
        // effect list is either made transparent (droste with its control) or removed.
        if (mFocusEffect >= 0) {

            Integer effectId = FxEffectConst.sEffectsIDToTitleID.get(mSelectedEffectID);
            if (effectId != null) {
                mActionBar.setTitle(getResources().getText(effectId.intValue()));
            } else {
                mActionBar.setTitle(getResources().getText(R.string.asus_camerafx_noeffect));
            }

            View all_options = findViewById(R.id.effectoption);

            if (FxConstants.UI_SETTINGS[FxConstants.USE_DROSTE_CONTROL_INDEX] && mFocusEffect == FxEffectConst.EFFECT_DROSTE) {
                mForceShowDrosteControl = true;
                mShowDrosteControl.setVisibility(View.GONE);
                all_options.setAlpha(0f);

            } else {
                all_options.setVisibility(View.GONE);
                View scroll = findViewById(R.id.optionscrollview);
                int orientation = getResources().getConfiguration().orientation;
                // Configuration.ORIENTATION_LANDSCAPE is 2 and PORTRAIT is 1, so this test is true
                // in portrait; there the option scroll view and the three animation icons are
                // pinned to the bottom once the effect list is gone.
                if ((orientation & Configuration.ORIENTATION_LANDSCAPE) == 0) {

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scroll
                            .getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    scroll.setLayoutParams(params);

                    params = (RelativeLayout.LayoutParams) mAnimationPrimary
                            .getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    mAnimationPrimary.setLayoutParams(params);

                    params = (RelativeLayout.LayoutParams) mAnimationSencond
                            .getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    mAnimationSencond.setLayoutParams(params);

                    params = (RelativeLayout.LayoutParams) mAnimationThird
                            .getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    mAnimationThird.setLayoutParams(params);

                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d("FxEditorActivity", "onDestroy");
        // release all resources.
        clearAllData();

        if (mGATracker != null) {
            mGATracker = null;
        }

        // Tasks still running are cancelled under the pool lock; their onPostExecute will not run
        // once cancelled.
        synchronized (mObject) {
            for (int i = 0; i < mTaskPool.size(); i++) {
                if (!mTaskPool.get(i).isCancelled()) {
                    mTaskPool.get(i).cancel(true);
                }
            }
        }

        if (mZoomThread != null) {
            mZoomThread.interrupt();
            mZoomThread = null;
        }

        if (mColorLabThread != null) {
            mColorLabThread.interrupt();
            mColorLabThread = null;
        }

        // Each cached bitmap is recycled and its field nulled, so later null checks elsewhere skip
        // them.
        if (mResizedOriginBitmap != null) {
            mResizedOriginBitmap.recycle();
            mResizedOriginBitmap = null;
        }

        if (mPolorPanoramaBitmap != null) {
            mPolorPanoramaBitmap.recycle();
            mPolorPanoramaBitmap = null;
        }

        if (mWormholeBitmap != null) {
            mWormholeBitmap.recycle();
            mWormholeBitmap = null;
        }

        if (mSteamBitmap != null) {
            mSteamBitmap.recycle();
            mSteamBitmap = null;
        }

        if (mPixelizationBitmap != null) {
            mPixelizationBitmap.recycle();
            mPixelizationBitmap = null;
        }

        if (mBackgroundImage != null) {
            mBackgroundImage.recycle();
            mBackgroundImage = null;
        }

        if (mMaskLevel != null) {
            mMaskLevel.recycle();
            mMaskLevel = null;
        }

        if (mEraseBitmap != null) {
            mEraseBitmap.recycle();
            mEraseBitmap = null;
        }

        if (mSecondLevel != null) {
            mSecondLevel.recycle();
            mSecondLevel = null;
        }

        if (mDisplayView != null) {
            mDisplayView.clearAll();
        }

        mCartoon = null;

        // The player is cleared and its last frame recycled, then the control view releases its
        // own resources.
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

        System.gc();

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is swallowed while a slide or the inline spinner runs. Saving uses the dialog
        // instead of the spinner, so a running save can still be cancelled below.
        if (isAnimationing || mProgressbar != null && mProgressbar.getVisibility() == View.VISIBLE) {
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back unwinds one layer per press, in this order: cancel a running save, leave
                // crop, leave rotation, close the open seekbar mode, stop comparing with the
                // original, and finally leave the editor.
                if (mSaver != null && mSaver.getStatus() == AsyncTask.Status.RUNNING) {
                    Log.d("FxEditorActivity", "Cancel current saver");
                    mSaver.cancel(true);
                    closeProgressBar();
                    processCancelStep();
                } else if (mDisplayView.isCroping()) {
                    enableCrop();
                    updateExtraOption(mSelectedEffectID);
                } else if (mDisplayView.isRotating()) {
                    enableRotation();
                    updateExtraOption(mSelectedEffectID);
                } else if (mExtra_suboption_seekbar.getVisibility() == View.VISIBLE) {
                    // The seekbar is closed through the mode that opened it, so the erase, spread
                    // or color-lab button is deselected along with it.
                    if (mMaskErase.isSelected()) {
                        enableEraseMode(mReverseMaskFlag);
                    } else if (mMaskSpread.isSelected()) {
                        enableSpreadMode(mReverseMaskFlag);
                    } else if (mColorAccent.isSelected() || mColorColor.isSelected()
                            || mColorGray.isSelected()) {
                        switchColorLabMode(mDisplayView.getTouchMode());
                    } else {
                        hideFxSeekbar();
                    }
                } else if (mDisplayView.isShowingOriginImage()) {
                    hideOriginImage();
                } else {
                    finishWithOutResult();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Accepts and discards UI events; only the effect-save overload below reports anything.
     */
    private void sendGAEvent(String category, String action, String label, Long value) {
    }

    private void sendGAEvent(FxImageEffect effect) {
        // Debug builds and monkey runs send nothing; otherwise a Save event names the effect being
        // saved.
        if (FxConstants.DEBUG || ActivityManager.isUserAMonkey()) {
            // do nothing
        } else if (mGATracker != null && effect != null) {
            String name = FxEffectConst.sEffectsIDToName.get(effect.mEffect);
            Log.d("FxEditorActivity", "GAEvent action: save, effect: " + name);
            mGATracker.send(MapBuilder
                    .createEvent("Effect", "Save", name, null).build());
        }
    }

    /**
     * Latest droste animation frame from the listener; refreshFloatingPrivew draws it, and reset
     * and onDestroy recycle it.
     */
    private Bitmap mDrosteAnimationBitmap;

    public void onClick(View v) {
        // Clicks are ignored while a slide runs, the inline spinner is shown, the display view is
        // processing, or a threshold-seekbar message is still queued, so no second operation
        // starts on top of one in progress.
        if (isAnimationing) {
            return;
        }
        if (((mProgressbar != null && mProgressbar.isShown()))) {
            return;
        }
        if (mDisplayView.isProcessing()) {
            return;
        }
        if ( mImageCallback.hasMessages(114) ) {
            return;
        }
        // Starts as the current effect; it changes only when the clicked view's id is itself an
        // effect id, checked after the switch.
        int effectID = this.mSelectedEffectID;
        boolean extraMenu = false;
        switch (v.getId()) {
            case R.id.rotate:
                enableRotation();
                extraMenu = true;
                break;
            case R.id.zoom:
                // The zoom button toggles the zoom seekbar, showing it at the remembered zoom
                // value.
                if (mExtra_suboption_seekbar.getVisibility() == View.VISIBLE) {
                    hideFxSeekbar();
                } else {
                    showFxSeekbar(FxConstants.APPCOLOR, FxConstants.SUBOPTION_TYPE_ZOOM);
                    mFxSeekbar.setProgress(mZoomValue);

                }
                break;
            case R.id.plus:
                // Plus acts on whatever the shared seekbar is set to: zoom, the threshold of the
                // tuned color, or the brush size.
                if (mFxSeekbar.getSeekbarType() == FxConstants.SUBOPTION_TYPE_ZOOM) {
                    int oldValue = mZoomValue;
                    mZoomValue++;
                    // Example: at MAXZOOMRANGE the value stays put, oldValue equals mZoomValue and
                    // no re-render is started.
                    if (mZoomValue >= FxConstants.MAXZOOMRANGE) {
                        mZoomValue = FxConstants.MAXZOOMRANGE;
                    }
                    if (oldValue != mZoomValue) {
                        mFxSeekbar.setProgress(mZoomValue);
                        applyZoomSize(mZoomValue);
                        sendGAEvent("UI", "ZOOM", "PLUS", null);
                    }
                } else if (mFxSeekbar.getSeekbarType() == FxConstants.SUBOPTION_TYPE_THREADHOLD) {
                    int progressColor = mFxSeekbar.getProgressColor();
                    FxSelectedPoint point = findSelectedPointByColor(progressColor);
                    if (point == null) {
                        return;
                    }
                    // Threshold steps by 400 and is capped at 4000, e.g. 3800 + 400 = 4200 becomes
                    // 4000. The new value goes only to the seekbar before MSG_SET_PROGRESS is sent.
                    int threshold = point.threadhold + 400;
                    if (threshold >= FxConstants.MAXTHREADHOLD) {
                        threshold = FxConstants.MAXTHREADHOLD;
                    }
                    if (threshold != point.threadhold) {
                        mFxSeekbar.setProgress(threshold);
                        mImageCallback.sendEmptyMessage(FxConstants.MSG_SET_PROGRESS);
                        sendGAEvent("UI", "COLOR_THREADHOLD", "PLUS", null);
                    }
                } else if ((mFxSeekbar.getSeekbarType() == FxConstants.SUBOPTION_TYPE_ERASERSTROKE) || (mFxSeekbar.getSeekbarType() == FxConstants.SUBOPTION_TYPE_SPREADSTROKE)) {
                    // Brush size steps by 1 and is capped at MAXSTORKESIZE; the view gets the new
                    // size directly.
                    int size = mDisplayView.getStrokeSize();
                    size += 1;
                    if (size >= FxConstants.MAXSTORKESIZE) {
                        size = FxConstants.MAXSTORKESIZE;
                    }
                    mFxSeekbar.setProgress(size);
                    mDisplayView.setStrokeSize(size);
                }
                break;
            case R.id.less:
                if (mFxSeekbar.getSeekbarType() == FxConstants.SUBOPTION_TYPE_ZOOM) {
                    int oldValue = mZoomValue;
                    mZoomValue--;
                    if (mZoomValue < 0) {
                        mZoomValue = 0;
                    }
                    if (oldValue != mZoomValue) {
                        mFxSeekbar.setProgress(mZoomValue);
                        applyZoomSize(mZoomValue);
                        sendGAEvent("UI", "COLOR_THREADHOLD", "ZOOM", null);
                    }
                } else if (mFxSeekbar.getSeekbarType() == FxConstants.SUBOPTION_TYPE_THREADHOLD) {
                    int progressColor = mFxSeekbar.getProgressColor();
                    FxSelectedPoint point = findSelectedPointByColor(progressColor);
                    if (point == null) {
                        return;
                    }
                    // Example: a threshold of 300 minus 400 gives -100, which becomes 0; at 0
                    // already, nothing is sent.
                    int threshold = point.threadhold - 400;
                    if (threshold < 0) {
                        threshold = 0;
                    }
                    if (threshold != point.threadhold) {
                        mFxSeekbar.setProgress(threshold);
                        mImageCallback.sendEmptyMessage(FxConstants.MSG_SET_PROGRESS);
                        sendGAEvent("UI", "COLOR_THREADHOLD", "LESS", null);
                    }
                } else if ((mFxSeekbar.getSeekbarType() == FxConstants.SUBOPTION_TYPE_ERASERSTROKE) || (mFxSeekbar.getSeekbarType() == FxConstants.SUBOPTION_TYPE_SPREADSTROKE)) {
                    int size = mDisplayView.getStrokeSize();
                    size -= 1;
                    // Brush size steps down by 1 and stops at MINSTORKESIZE set in onCreate.
                    if (size < FxConstants.MINSTORKESIZE) {
                        size = FxConstants.MINSTORKESIZE;
                    }
                    mFxSeekbar.setProgress(size);
                    mDisplayView.setStrokeSize(size);
                }
                break;
            case R.id.rotate_left:
                // Quarter turns from the stored rotation; e.g. 0 - 90 + 360 = 270, and on the
                // right button 270 + 90 + 360 = 720, which % 360 gives 0. doRotation re-renders at
                // that angle.
                doRotation((mCurrentDisplayEffect.mRotationDegree - 90 + 360) % 360);
                sendGAEvent("UI", "Rotation", "Left", null);
                break;
            case R.id.rotate_free:
                // Toggles the free rotation indicator at the view's current angle; the button's
                // selection follows whether the indicator is now shown.
                mRotationBar.showIndicator(mDisplayView.getRotation());
                sendGAEvent("UI", "Rotation", "Free", null);
                mRotateFree.setSelected(mRotationBar.isShowingIndicator());
                break;
            case R.id.rotate_right:
                doRotation((mCurrentDisplayEffect.mRotationDegree + 90 + 360) % 360);
                sendGAEvent("UI", "Rotation", "Right", null);
                break;
            case R.id.crop:
                // Outside the no-touch mode the view is first returned to its unzoomed matrix and
                // adjust mode, so the crop frame is placed against the whole image.
                if (!mDisplayView.isNoneTouchMode()) {
                    mDisplayView.resetDisplayMatrix();
                    mDisplayView.switchTouchMode(FxConstants.TOUCHMODE_ADJUST);
                }
                enableCrop();
                extraMenu = true;
                break;
            case R.id.croporiginal:
                setCropAreaRatio(FxConstants.CROP_RATIO_ORIGINAL);
                sendGAEvent("UI", "Crop", "Original", null);
                break;
            case R.id.cropnone:
                setCropAreaRatio(FxConstants.CROP_RATIO_FREE);
                sendGAEvent("UI", "Crop", "Free", null);
                break;
            case R.id.crop11:
                setCropAreaRatio(FxConstants.CROP_RATIO_11);
                sendGAEvent("UI", "Crop", "1:1", null);
                break;
            case R.id.crop34:
                setCropAreaRatio(FxConstants.CROP_RATIO_34);
                sendGAEvent("UI", "Crop", "3:4", null);
                break;
            case R.id.crop43:
                setCropAreaRatio(FxConstants.CROP_RATIO_43);
                sendGAEvent("UI", "Crop", "4:3", null);
                break;
            case R.id.crop169:
                setCropAreaRatio(FxConstants.CROP_RATIO_169);
                sendGAEvent("UI", "Crop", "16:9", null);
                break;
            case R.id.circle:
                // With the droste control, the shape is set on the control view. In state 2 the
                // spiral is re-rendered with the old rectangles and the crop kept; otherwise the
                // preview or animation is restarted through message 112.
                if (FxConstants.UI_SETTINGS[FxConstants.USE_DROSTE_CONTROL_INDEX]) {
                    if (mFxDrosteControlView.getSelectionShape() != FxConstants.SHAPE_CIRCLE) {
                        mCircle.setSelected(true);
                        mRectangle.setSelected(false);
                        mFxDrosteControlView.setSelectionShape(FxConstants.SHAPE_CIRCLE);
                    }
                    mCurrentDisplayEffect.mSelectionShape = FxConstants.SHAPE_CIRCLE;
                    if (mState == 2) {
                        mResetCrop = false;
                        applyInnerOutter(mCurrentDisplayEffect.mInnerRect, mCurrentDisplayEffect.mOutterRect);
                        return;
                    }
                    mDrostePlayerHandler.removeMessages(112);
                    mDrostePlayerHandler.sendEmptyMessage(112);
                    mFxDrosteControlView.changeSelectionShape(FxConstants.SHAPE_CIRCLE);
                    return;
                }
                // Without the droste control, the display view's shape changes only if it differs;
                // in state 1 the user then draws a new selection in that shape.
                if (mDisplayView.getSelectionShape() != FxConstants.SHAPE_CIRCLE) {
                    mCircle.setSelected(true);
                    mRectangle.setSelected(false);
                    mDisplayView.setSelectionShape(FxConstants.SHAPE_CIRCLE);
                    mCurrentDisplayEffect.mSelectionShape = FxConstants.SHAPE_CIRCLE;
                    if (mState == 2) {
                        mResetCrop = false;
                        applyInnerOutter(mCurrentDisplayEffect.mInnerRect, mCurrentDisplayEffect.mOutterRect);
                        return;
                    }
                    mDisplayView.setEditMode(FxConstants.MODE_SELECTAREA);
                }
                return;
            case R.id.rectangle:
                if (FxConstants.UI_SETTINGS[FxConstants.USE_DROSTE_CONTROL_INDEX]) {
                    if (mFxDrosteControlView.getSelectionShape() != FxConstants.SHAPE_RECTANGLE) {
                        mCircle.setSelected(false);
                        mRectangle.setSelected(true);
                        mFxDrosteControlView.setSelectionShape(FxConstants.SHAPE_RECTANGLE);
                    }
                    mCurrentDisplayEffect.mSelectionShape = FxConstants.SHAPE_RECTANGLE;
                    if (mState == 2) {
                        mResetCrop = false;
                        applyInnerOutter(mCurrentDisplayEffect.mInnerRect, mCurrentDisplayEffect.mOutterRect);
                        return;
                    }
                    mDrostePlayerHandler.removeMessages(112);
                    mDrostePlayerHandler.sendEmptyMessage(112);
                    mFxDrosteControlView.changeSelectionShape(FxConstants.SHAPE_RECTANGLE);
                    return;
                }
                if (mDisplayView.getSelectionShape() != FxConstants.SHAPE_RECTANGLE) {
                    mCircle.setSelected(false);
                    mRectangle.setSelected(true);
                    mDisplayView.setSelectionShape(FxConstants.SHAPE_RECTANGLE);
                    mCurrentDisplayEffect.mSelectionShape = FxConstants.SHAPE_RECTANGLE;
                    if (mState == 2) {
                        mResetCrop = false;
                        applyInnerOutter(mCurrentDisplayEffect.mInnerRect, mCurrentDisplayEffect.mOutterRect);
                        return;
                    }
                    mDisplayView.setEditMode(FxConstants.MODE_SELECTAREA);
                }
                return;
            case R.id.colordropper:
            case R.id.maskcolordropper:
                // Both dropper buttons toggle the threshold seekbar. It opens on the lowest slot
                // holding a color; with none it opens with color 0 and the seekbar value is left
                // unchanged.
                if (mExtra_suboption_seekbar.getVisibility() == View.VISIBLE) {
                    hideFxSeekbar();
                } else {
                    FxSelectedPoint selectPoint = null;
                    for (int i = 0; i < mSelectColorButtons.length; i++) {
                        selectPoint = mSelectedPoints.get(i);
                        if (selectPoint != null) {
                            break;
                        }
                    }
                    int color = 0;
                    if (selectPoint != null) {
                        color = selectPoint.color;
                    } else {
                        Log.w("FxEditorActivity", "click mSelectedPoints has no point");
                    }
                    showFxSeekbar(color, FxConstants.SUBOPTION_TYPE_THREADHOLD);
                    if (selectPoint != null) {
                        mFxSeekbar.setProgress(selectPoint.threadhold);
                    }
                }
                return;
            case R.id.animation_primary:
                if (mExtra_suboption_seekbar.getVisibility() == View.VISIBLE) {
                    hideFxSeekbar();
                }
                return;
            case R.id.color_accent:
                // Crop mode is closed first, because the color-lab touch modes and cropping share
                // the display view's touch handling.
                if (mDisplayView.isCroping()) {
                    enableCrop();
                }
                switchColorLabMode(FxConstants.TOUCHMODE_ACCENT);
                break;
            case R.id.color_color:
                if (mDisplayView.isCroping()) {
                    enableCrop();
                }
                switchColorLabMode(FxConstants.TOUCHMODE_COLOR);
                break;
            case R.id.color_gray:
                if (mDisplayView.isCroping()) {
                    enableCrop();
                }
                switchColorLabMode(FxConstants.TOUCHMODE_GRAY);
                break;
            case R.id.mask_erase:
                if (mDisplayView.isCroping()) {
                    enableCrop();
                }
                // Erase and spread mark extraMenu so the extra option bar is refreshed after the
                // mode change.
                extraMenu = true;
                enableEraseMode(mReverseMaskFlag);
                sendGAEvent("UI", "Button Click", "Mask Erase", null);
                break;
            case R.id.mask_spread:
                if (mDisplayView.isCroping()) {
                    enableCrop();
                }
                extraMenu = true;
                enableSpreadMode(mReverseMaskFlag);
                sendGAEvent("UI", "Button Click", "Mask Spread", null);
                break;
            case R.id.select_color1:
                // Choosing a slot selects it and discards the color stored there, so the next pick
                // fills it again.
                resetSelectColor(0);
                break;
            case R.id.select_color2:
                resetSelectColor(1);
                break;
            case R.id.select_color3:
                resetSelectColor(2);
                break;
            case R.id.drawedge:
                // Toggles edge drawing and re-renders the cartoon with the new setting.
                mDrawEdge.setSelected(mDrawEdge.isSelected() ? false : true);
                applyCartoon();
                break;
            case R.id.showdrostecontrol:
                // Opens the droste controller on the unprocessed preview when it is still alive,
                // else on the current background; a second press closes it without stopping the
                // player.
                if (!mShowDrosteControl.isSelected()) {
                    if (FxUtility.isBitmapAlive(mResizedOriginBitmap)) {
                        openDrosteController(mResizedOriginBitmap, false);
                    } else {
                        openDrosteController(mBackgroundImage, false);
                    }
                } else {
                    closeDrosteController(false);
                }
                break;
            case R.id.drostecontrolbutton:
                if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_DROSTE_ANIMATION_INDEX]) {
                    if (mDrostePlayer != null) {
                        if (mDrostePlayer.getState() == AsusFxEngine.DrostePlay.State.PAUSE) {
                            resumeDrostePlayer();
                        } else if (mDrostePlayer.getState() == AsusFxEngine.DrostePlay.State.ACTIVE) {
                            pauseDrostePlayer();
                        }
                    }
                }
                break;
            case R.id.change_flare:
                enableLensFlareSelector();
                break;
            case R.id.move_flare_center:
                moveLensFlareCenter(mMoveLensFlareCenter.isSelected() ? false : true);
                break;
        }
        // Effect thumbnails carry their effect id as view id; any other button leaves effectID at
        // the current effect.
        if (FxEffectConst.sEffectsIDToName.containsKey(v.getId())) {
            effectID = v.getId();
        }
        // In a focused monkey run every click restarts the case effect instead of doing its normal
        // work.
        if (ActivityManager.isUserAMonkey() && mFocusMonkey) {
            doMonkeyStressTest();
            return;
        }
        // A different effect is switched to; otherwise buttons that opened or closed a sub-menu
        // refresh the extra options.
        if (effectID != this.mSelectedEffectID) {
            clickEffect(effectID);
        } else if (extraMenu) {
            updateExtraOption(effectID);
        }
    }

    private void clickEffect(int effectID) {
        // A focused launch blocks switching to any other effect.
        if (mFocusEffect >= 0 && mFocusEffect != effectID) {
            Log.w("FxEditorActivity", "can't change effect, its focus on: " + FxEffectConst.sEffectsIDToName.get(mFocusEffect));
            return;
        }
        String effectName = FxEffectConst.sEffectsIDToName.get(effectID);
        Log.d("FxEditorActivity", "clickEffect: " + effectName);
        Integer title = FxEffectConst.sEffectsIDToTitleID.get(effectID);
        if (title != null) {
            mActionBar.setTitle(getResources().getText(title));
        } else {
            mActionBar.setTitle(getResources().getText(R.string.asus_camerafx_noeffect));
        }
        // State goes to 0 before the menus are rebuilt, so no state 2 menus show while the new
        // effect is computed.
        mState = 0;
        this.mSelectedEffectID = effectID;
        updateOptionView();
        // Free cached effect bitmaps on low memory devices before switching
        if (mLowMemoryDevice) {
            if (mPolorPanoramaBitmap != null) {
                mPolorPanoramaBitmap.recycle();
                mPolorPanoramaBitmap = null;
            }
            if (mWormholeBitmap != null) {
                mWormholeBitmap.recycle();
                mWormholeBitmap = null;
            }
            if (mSteamBitmap != null) {
                mSteamBitmap.recycle();
                mSteamBitmap = null;
            }
            if (mPixelizationBitmap != null) {
                mPixelizationBitmap.recycle();
                mPixelizationBitmap = null;
            }
            mCartoon = null;
        }
        // Restarts the chosen effect with a fresh crop; the analytics call skips the no-effect
        // choice.
        changeEffect(mSelectedEffectID, true);
        if (effectID != FxEffectConst.EFFECT_NONE) {
            sendGAEvent("UI", "Effect changed", effectName, null);
        }
    }

    private void showWarnningMessage(final int index, final int exit_mode) {
        AlertDialog.Builder warnningBuilder = new AlertDialog.Builder(this);
        warnningBuilder.setMessage(getResources().getString(R.string.asus_camerafx_edit_exit_warnning));
        warnningBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int w) {
                // exit_mode 1 switches to the effect at index, -1 leaves the editor, and any other
                // value only dismisses the dialog.
                if (exit_mode == 1) {
                    clickEffect(index);
                } else if (exit_mode == -1) {
                    finishWithOutResult();
                }
                dialog.dismiss();
            }
        });
        warnningBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int w) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = warnningBuilder.create();
        dialog.show();
    }

    private void exitWithResult(Uri filepath) {
        // In a focused monkey run the editor stays open.
        if (ActivityManager.isUserAMonkey() && mFocusMonkey) {
            return;
        }
        Intent i = new Intent();
        i.setData(filepath);
        // When launched from within the app, the local picker is opened instead of returning a
        // result; otherwise the caller gets RESULT_OK with the saved URI.
        if (mLaunchByMe) {
            backImagePicker();
        } else {
            setResult(RESULT_OK, i);
        }
        this.finish();
    }

    private void finishWithOutResult() {
        if (ActivityManager.isUserAMonkey() && mFocusMonkey) {
            return;
        }
        // Cancels any save before leaving. External callers get RESULT_CANCELED carrying the
        // original image URI, and running processing tasks are cancelled.
        clearAllData();
        if (mLaunchByMe) {
            backImagePicker();
        } else {
            Intent backIntent = new Intent();
            backIntent.setData(getImageUri());
            this.setResult(RESULT_CANCELED, backIntent);
        }
        synchronized (mObject) {
            for (int i = 0; i < mTaskPool.size(); i++) {
                if (!mTaskPool.get(i).isCancelled()) {
                    mTaskPool.get(i).cancel(true);
                }
            }
        }
        this.finish();
    }

    private void backImagePicker() {
        // Opens the local picker on the same image with the tutorial turned off.
        Intent localEntryIntent = new Intent(FxEditorActivity.this, LocalEntryActivity.class);
        localEntryIntent.putExtra("launchbymyself", mLaunchByMe);
        localEntryIntent.putExtra("showtoturial", false);
        localEntryIntent.setData(this.getImageUri());
        startActivity(localEntryIntent);
    }

    private void clearAllData() {
        // Cancels the saver and dismisses the progress dialog; safe to call more than once, as
        // both steps check their state first.
        if (mSaver != null && !mSaver.isCancelled()) {
            mSaver.cancel(true);
        }
        if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void reset() {
        // Returns the editor to a clean state for a new or restarted effect: the animation frame
        // is cleared, the option bar is moved back, and hidden option buttons are made visible
        // again.
        mDrosteAnimationView.setImageBitmap(null);
        if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_DROSTE_ANIMATION_INDEX]) {
            if (!mDisplayView.isShown()) {
                mDisplayView.setVisibility(View.VISIBLE);
            }
        }
        View option = findViewById(R.id.optionscrollview);
        // In landscape the option bar slides vertically and in portrait horizontally, so only the
        // axis that the animations move is reset.
        if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
            option.setY(0.0F);
        } else {
            option.setX(0.0F);
        }
        mZoom.setVisibility(View.VISIBLE);
        mZoom.setSelected(false);
        mColorDropper.setVisibility(View.VISIBLE);
        mMaskColorDropper.setVisibility(View.VISIBLE);
        mColorDropperMask.setVisibility(View.VISIBLE);
        mMaskColorDropperMask.setVisibility(View.VISIBLE);
        mColorDropper.setSelected(false);
        mAnimationPrimary.setVisibility(View.GONE);
        mAnimationSencond.setVisibility(View.GONE);
        mAnimationThird.setVisibility(View.GONE);
        if (!mCrop.isShown()) {
            mCrop.setVisibility(View.VISIBLE);
        }
        if (!mMaskSpread.isShown()) {
            mMaskSpread.setVisibility(View.VISIBLE);
        }
        if (!mColorColor.isShown()) {
            mColorColor.setVisibility(View.VISIBLE);
        }
        if (!mColorGray.isShown()) {
            mColorGray.setVisibility(View.VISIBLE);
        }
        // Zoom returns to its neutral 50, the state to 0 and the crop ratio to the original.
        mZoomValue = 50;
        mState = 0;
        mCropRatio = FxConstants.CROP_RATIO_ORIGINAL;
        mDisplayView.setSelectionShape(mCurrentDisplayEffect.mSelectionShape);
        mDisplayView.resetStrokeSize();
        mUndoOperations.clear();
        mRedoOperations.clear();
        // resetSelectColor(-1) resets every slot button and selects slot 0 before the map of
        // colors is emptied.
        resetSelectColor(-1);
        mSelectedPoints.clear();
        mSUBOPTION_AdjustColor.removeAllViews();
        // Pending rotation messages are dropped so they do not act on the reset state.
        mImageCallback.removeMessages(FxConstants.MSG_EFFECT_ASSIGN_ROTATION);
        mImageCallback.removeMessages(FxConstants.MSG_EFFECT_ADJUST_ROTATION);
        mDisplayView.setEditMode(FxConstants.MODE_NONE);
        if (mRotationBar.isRotating()) {
            mRotationBar.enableRotation(false, 0.0f, null, null);
        }
        // Mask, erase and grayscale layers belong to the previous color-accent result and are
        // recycled so they cannot be reused with a new image.
        if (mMaskLevel != null) {
            mMaskLevel.recycle();
            mMaskLevel = null;
        }
        if (mEraseBitmap != null) {
            mEraseBitmap.recycle();
            mEraseBitmap = null;
        }
        if (mSecondLevel != null) {
            mSecondLevel.recycle();
            mSecondLevel = null;
        }
        if (mDrosteAnimationBitmap != null) {
            mDrosteAnimationBitmap.recycle();
            mDrosteAnimationBitmap = null;
        }
        // The crop buttons are reset and the droste controller is closed with its player stopped.
        resetCropSelectedState();
        closeDrosteController(true);
    }

    // droste animation photo progress status

    // flag

    private void setCropSelectedState(int p_CropID)
	{
        // Clears all crop buttons, then selects only the button for the given ratio; an unknown
        // ratio leaves none selected.
        clearAllCropSelectedState();
        switch (p_CropID){
            case FxConstants.CROP_RATIO_ORIGINAL:
                mCropOriginal.setSelected(true);
                break;
            case FxConstants.CROP_RATIO_FREE:
                mCropNone.setSelected(true);
                break;
            case FxConstants.CROP_RATIO_11:
                mCrop11.setSelected(true);
                break;
            case FxConstants.CROP_RATIO_34:
                mCrop34.setSelected(true);
                break;
            case FxConstants.CROP_RATIO_43:
                mCrop43.setSelected(true);
                break;
            case FxConstants.CROP_RATIO_169:
                mCrop169.setSelected(true);
                break;
            default:
                break;
        }
    }

    /**
     * Leaves only the free-ratio button selected.
     */
    private void resetCropSelectedState()
    {
        mCropOriginal.setSelected(false);
        mCropNone.setSelected(true);
        mCrop11.setSelected(false);
        mCrop34.setSelected(false);
        mCrop43.setSelected(false);
        mCrop169.setSelected(false);
    }

    private void clearAllCropSelectedState()
    {
        mCropOriginal.setSelected(false);
        mCropNone.setSelected(false);
        mCrop11.setSelected(false);
        mCrop34.setSelected(false);
        mCrop43.setSelected(false);
        mCrop169.setSelected(false);
    }

    private void showAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(FxEditorActivity.this,
                AlertDialog.THEME_HOLO_LIGHT);
        // The dialog cannot be dismissed by back or an outside tap; OK leaves the editor without a
        // result.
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

    private void openProgressBar(String progressMessage, boolean showProgressText) {
        // Ignored while the dialog is already showing, so the timing log and start time are not
        // reset mid-operation.
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mLogBuilder = new StringBuilder();
            mProcessingTime = System.currentTimeMillis();
            // With text, a modal dialog is used (saving), and cancelling it cancels the saver.
            // Without text, the inline spinner is used, which is what the click and key guards
            // check.
            if (showProgressText) {
                mProgressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
                mProgressDialog.setMessage(progressMessage);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mSaver != null) {
                            Log.d("FxEditorActivity", "Cancel saver");
                            mSaver.cancel(true);
                        }
                    }
                });
                mProgressDialog.show();
            } else {
                mProgressbar.setVisibility(View.VISIBLE);
                mProgressbar.bringToFront();
            }
            // Only the inline spinner puts the display view and droste seekbars into processing
            // mode; both modes mark the shared seekbar and rotation bar.
            if (mDisplayView != null && !showProgressText) {
                mDisplayView.startProcessing();
                if (mFxDrosteControlSeekbar != null) {
                    mFxDrosteControlSeekbar.setProcessing(true);
                }
                if (mFxDrosteZoomControlSeekbar != null) {
                    mFxDrosteZoomControlSeekbar.setProcessing(true);
                }
            }
            if (mFxSeekbar != null) {
                mFxSeekbar.setProcessing(true);
            }
            if (mRotationBar != null) {
                mRotationBar.setProcessing(true);
            }
        }
    }

    private void closeProgressBar() {
        // Undoes both forms of openProgressBar whichever was used, so it is safe to call after any
        // operation.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressbar.setVisibility(View.GONE);
        if (mDisplayView != null) {
            mDisplayView.finishProcessing();
        }
        if (mFxDrosteControlSeekbar != null) {
            mFxDrosteControlSeekbar.setProcessing(false);
        }
        if (mFxDrosteZoomControlSeekbar != null) {
            mFxDrosteZoomControlSeekbar.setProcessing(false);
        }
        if (mFxSeekbar != null) {
            mFxSeekbar.setProcessing(false);
        }
        if (mRotationBar != null) {
            mRotationBar.setProcessing(false);
        }
    }

    private boolean hasEnoughSpace() {
        boolean hasEnough = false;
        File destinationFolder;

        if (!TextUtils.isEmpty(mSaveLocation)) {
            // walk up to the nearest existing folder
            destinationFolder = new File(mSaveLocation);
            // Walks up to the nearest existing folder; e.g. a missing /sdcard/Pictures/Fx/new is
            // measured at /sdcard/Pictures/Fx. With no save location, external storage is
            // measured.
            while (destinationFolder != null && !destinationFolder.exists()) {
                destinationFolder = destinationFolder.getParentFile();
            }
        } else {
            destinationFolder = Environment.getExternalStorageDirectory();
        }

        if (destinationFolder != null) {
            StatFs stat = new StatFs(destinationFolder.getPath());
            long availSpace = 0;
            if (stat != null) {
                availSpace = stat.getAvailableBytes();
            }
            // Integer division to megabytes: 10,485,760 bytes gives 10 and is enough, 10,485,759
            // gives 9 and is not.
            hasEnough = availSpace / 1024 / 1024 >= 10;
        }

        return hasEnough;
    }

    private void saveEffectImage() {
        // before save image, check whether have enough space for image
        // need more than 10MB
        if (!hasEnoughSpace()) {
            Toast.makeText(this, R.string.asus_camerafx_nospace, Toast.LENGTH_LONG).show();
            Log.e("FxEditorActivity", "Error: No enough space left on device!");
            return;
        }

        if (mIsOriginImageExisted == false) {
            Toast.makeText(this, R.string.asus_camerafx_noimage, Toast.LENGTH_LONG).show();
            Log.e("FxEditorActivity", "Error: Image is not existed!");
            return;
        }

        // The crop and the chosen steam resource are copied into the effect right before saving so
        // the saver sees the final values.
        mCurrentDisplayEffect.mCropRect = mDisplayView.getCrop();
        mCurrentDisplayEffect.mImageResourceId = mSelectedSteamId;

        Log.d("FxEditorActivity", "saveEffectImage: " + mCurrentDisplayEffect.toString());

        sendGAEvent(mCurrentDisplayEffect);

        openProgressBar(getResources().getString(R.string.asus_camerafx_saving), true);

        // Wormhole is saved as polar panorama with its flip flag, which startProcessImage and
        // changeEffect set to true for wormhole.
        if (mCurrentDisplayEffect.mEffect == FxEffectConst.EFFECT_WORMHOLE) {
            mCurrentDisplayEffect.mEffect = FxEffectConst.EFFECT_POLAR_PANORAMA;
        }

        int width = 0;
        int height = 0;

        // The panorama effects end up with mBackgroundWidth by mBackgroundHeight in every case;
        // other effects use the resized preview size when it exists.
        if (mCurrentDisplayEffect.mEffect == FxEffectConst.EFFECT_POLAR_PANORAMA) {
            width = mBackgroundImage.getWidth();
            height = mBackgroundImage.getHeight();
            if (width != mBackgroundWidth) {
                width = mBackgroundWidth;
            }

            if (height != mBackgroundHeight) {
                height = mBackgroundHeight;
            }
        } else {
            if (mResizedOriginBitmap != null) {
                width = mResizedOriginBitmap.getWidth();
                height = mResizedOriginBitmap.getHeight();
            } else {
                width = mBackgroundWidth;
                height = mBackgroundHeight;
            }
        }

        Log.d("FxEditorActivity", "saveEffectImage => [" + width + ", " + height + "], "
                + mSaveLocation);
        // The saver gets the effect, output size, source URI and save location, and reports to
        // mImageCallback, whose save-result branches show the preview, return the result or show a
        // failure.
        mSaver = new FxAsyncImageSaver(this, "fx", mCurrentDisplayEffect,
                mImageCallback, mDisplayView, width, height, getImageUri(), mSaveLocation);
        mSaver.execute(new Uri[] {
            getImageUri()
        });
    }

    private Uri getImageUri() {
        // The plain URI wins; otherwise a media id builds a content URI, and with neither the
        // result is null.
        if (mImageUri != null) {
            return mImageUri;
        } else if (mImageId < 0) {
            return null;
        } else {
            return ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    mImageId);
        }
    }

    private void startProcessImage(int effectID) {
        // With neither a media id nor a URI there is nothing to load, so no processing starts.
        if (mImageId < 0) {
            if (mImageUri == null) {
                return;
            }
        }

        if (mInfo != null) {
            mInfo.setText("");
        }

        if (FxConstants.DEBUG) {
            Log.d("FxEditorActivity",
                    "startProcessImage: " + FxEffectConst.sEffectsIDToName.get(effectID));
        }

        // A fresh effect object replaces the current one, so rotation, zoom and droste settings
        // from before start over; wormhole is recorded as a flipped panorama.
        FxImageEffect currentImageEffect = new FxImageEffect();
        currentImageEffect.mEffect = effectID;
        if (effectID == FxEffectConst.EFFECT_WORMHOLE) {
            currentImageEffect.mFilp = true;
        }
        mCurrentDisplayEffect = currentImageEffect;
        startFxImageEffectProcessor(currentImageEffect);
    }

    private void startFxImageEffectProcessor(FxImageEffect fxImageEffect) {
        openProgressBar(getResources().getString(R.string.asus_camerafx_processing), false);

        AsyncFxImageEffectProcessor task = new AsyncFxImageEffectProcessor(this, fxImageEffect);

        // A live resized preview is reused as input; otherwise the task loads the image from its
        // URI.
        if (mResizedOriginBitmap != null && !mResizedOriginBitmap.isRecycled()) {
            task.execute(mResizedOriginBitmap);
        } else {
            task.execute(getImageUri());
        }

        synchronized (mObject) {
            mTaskPool.add(task);
        }
    }

    private void checkProgressStatus() {
        closeProgressBar();
    }

    private void changeEffect(int drawableID, boolean isResetCrop) {
        // Reset first, then this effect's background is taken from its cache. If that leaves
        // mBackgroundImage null, processing starts and its result handler calls changeEffect
        // again, which then finds the cache and displays it.
        mResetCrop = isResetCrop;
        reset();
        // The droste selection rectangles are kept only for droste itself.
        if (drawableID != FxEffectConst.EFFECT_DROSTE) {
            mDisplayView.clearSelectionRect();
            mFxDrosteControlView.clearSelectionRect();
        }

        mDisplayView.setIsEffectLensFlare(false);
        if (mResizedOriginBitmap != null) {
            Log.d("FxEditorActivity", "[changeEffect] mResizedOriginBitmap isRecycled: "
                    + mResizedOriginBitmap.isRecycled());
        } else {
            Log.w("FxEditorActivity", "[changeEffect] mResizedOriginBitmap is null");
        }

        // If no branch matches, mBackgroundImage keeps its previous value.
        if (drawableID == FxEffectConst.EFFECT_POLAR_PANORAMA) {
            mBackgroundImage = FxUtility.copyBitmap(mPolorPanoramaBitmap);
        } else if (drawableID == FxEffectConst.EFFECT_WORMHOLE) {
            mBackgroundImage = FxUtility.copyBitmap(mWormholeBitmap);
        } else if (mResizedOriginBitmap != null && !mResizedOriginBitmap.isRecycled()) {
            mBackgroundImage = FxUtility.copyBitmap(mResizedOriginBitmap);
        }

        mHint.setVisibility(View.INVISIBLE);
        mExtra_option.setVisibility(View.INVISIBLE);
        mExtra_suboption_rotate.setVisibility(View.INVISIBLE);
        mExtra_suboption_crop.setVisibility(View.INVISIBLE);
        mExtra_suboption_seekbar.setVisibility(View.INVISIBLE);

        if (FxConstants.DEBUG) {
            String effectName = FxEffectConst.sEffectsIDToName.get(drawableID);
            Log.d("FxEditorActivity", "changeEffect: " + effectName + ", mBackgroundImage is null? => "
                    + (mBackgroundImage == null) + ", resetCrop: " + isResetCrop);
        }

        if (mBackgroundImage == null) {
            // While processing, a live preview is shown in place of an empty or recycled view
            // background so the user does not see an empty view.
            if (mDisplayView != null && (mDisplayView.getBackgroundBitmap() == null
                    || mDisplayView.getBackgroundBitmap().isRecycled()) &&
                    mResizedOriginBitmap != null && !mResizedOriginBitmap.isRecycled()) {
                RectF rect = null;
                if (mResetCrop) {
                    rect = new RectF(0, 0,
                            mResizedOriginBitmap.getWidth(),
                            mResizedOriginBitmap.getHeight());
                }
                mDisplayView.setEditMode(FxConstants.MODE_NONE);
                mDisplayView.initialize(mResizedOriginBitmap, rect, rect, 0);
            }

            startProcessImage(drawableID);
        }
        else {
            // Only the selected effect is displayed; a result for an effect the user has left is
            // not shown.
            if (drawableID == mSelectedEffectID) {
                FxImageEffect currentImageEffect = new FxImageEffect();
                currentImageEffect.mEffect = drawableID;
                if (drawableID == FxEffectConst.EFFECT_WORMHOLE) {
                    currentImageEffect.mFilp = true;
                }
                mCurrentDisplayEffect = currentImageEffect;

                if (drawableID == FxEffectConst.EFFECT_NONE) {
                    mState = 0;
                } else {
                    // Panorama effects are finished as soon as they are displayed (state 2); other
                    // effects wait for a selection or color pick (state 1).
                    if (drawableID == FxEffectConst.EFFECT_POLAR_PANORAMA
                            || drawableID == FxEffectConst.EFFECT_WORMHOLE) {
                        mState = 2;
                    } else {
                        mState = 1;
                    }
                }
                refreshDisplayView(isResetCrop);
            }
        }
    }

    private void refreshDisplayView(boolean isRestCrop) {
        // Nothing is refreshed when there is no background bitmap.
        if (mBackgroundImage != null) {
            mBackgroundWidth = mBackgroundImage.getWidth();
            mBackgroundHeight = mBackgroundImage.getHeight();
            RectF rect = null;
            if (isRestCrop) {
                rect = new RectF(0, 0, mBackgroundImage.getWidth(),
                        mBackgroundImage.getHeight());
            }
            // The live rotation returns to 0 because the new background is already rendered at the
            // stored angle.
            mDisplayView.setRotation(0f);
            Log.d("FxEditorActivity", "refreshDisplayView index: " + FxEffectConst.sEffectsIDToName.get(mSelectedEffectID)
                    + ", image: [" + mBackgroundImage.getWidth() + ", " + mBackgroundImage.getHeight()
                    + "] , mState: " + mState + ", resetCropArea: " + isRestCrop
                    + ", Recycled: " + mBackgroundImage.isRecycled());

            if (mHintY == 0f && mResizedOriginBitmap != null) {
                RectF rectCanvas = new RectF(0, 0, mDisplayView.getWidth(),
                        mDisplayView.getHeight());
                RectF rectImage = new RectF(0, 0, mResizedOriginBitmap.getWidth(),
                        mResizedOriginBitmap.getHeight());
                Matrix imageToScreenMatrix = new Matrix();
                CropDrawingUtils.setImageToScreenMatrix(imageToScreenMatrix, rectImage, rectCanvas,
                        0);
                imageToScreenMatrix.mapRect(rectImage);
                // place the hint just below the displayed image
                mHintY = (rectCanvas.height() - rectImage.height()) / 2f + rectImage.height();
                mHint.setY(mHintY);
            }
            if (mSelectedEffectID == FxEffectConst.EFFECT_NONE) {
                mDisplayView.initialize(mBackgroundImage, null, rect, rect, 0);
            } else {
                if (mSelectedEffectID == FxEffectConst.EFFECT_POLAR_PANORAMA
                        || mSelectedEffectID == FxEffectConst.EFFECT_WORMHOLE) {
                    RectF oldImageRect = mDisplayView.getImageBounds();
                    RectF oldCropRect = null;
                    // Keeping the crop while the image changed size (zoom or rotate) requires
                    // scaling it. Example: a crop in 720 by 720 bounds moving to a 1000 by 1000
                    // result is scaled by about 1.389 in both axes.
                    if (!isRestCrop) {
                        if (oldImageRect.width() != mBackgroundImage.getWidth()
                                || oldImageRect.height() != mBackgroundImage.getHeight()) {
                            rect = new RectF(0, 0, mBackgroundImage.getWidth(),
                                    mBackgroundImage.getHeight());
                            Matrix matrix = new Matrix();
                            matrix.setScale(mBackgroundImage.getWidth() / oldImageRect.width(),
                                    mBackgroundImage.getHeight() / oldImageRect.height());
                            oldCropRect = new RectF(mDisplayView.getCrop());
                            matrix.mapRect(oldCropRect);
                        }
                    }

                    mDisplayView.initialize(mBackgroundImage, null, rect, rect, 0);
                    if (oldCropRect != null && rect != null) {
                        mDisplayView.resetBounds(oldCropRect, rect);
                    }
                    mDisplayView.setEditMode(FxConstants.MODE_EDIT);
                    checkProgressStatus();

                    // The zoom worker has delivered its result, so its reference is dropped and
                    // the next zoom can start.
                    if (mZoomThread != null) {
                        mZoomThread.interrupt();
                        mZoomThread = null;
                    }
                } else {
                    if (mSelectedEffectID == FxEffectConst.EFFECT_DROSTE) {

                        mDisplayView.initialize(mBackgroundImage, null, rect, rect, 0);

                        // With the droste control but no animation, droste goes straight to state
                        // 2 and is edited through the controller instead of a drawn selection.
                        if (FxConstants.UI_SETTINGS[FxConstants.USE_DROSTE_CONTROL_INDEX] && !FxConstants.UI_SETTINGS[FxConstants.ENABLE_DROSTE_ANIMATION_INDEX]) {
                            mState = 2;
                        }

                        if (mState == 1) {
                            if (!FxConstants.UI_SETTINGS[FxConstants.ENABLE_DROSTE_ANIMATION_INDEX]) {
                                mDisplayView.setEditMode(FxConstants.MODE_SELECTAREA);
                                // A focused monkey run queues an apply one second later to
                                // exercise the selection path.
                                if (ActivityManager.isUserAMonkey() && mFocusMonkey) {
                                    mImageCallback.sendEmptyMessageDelayed(FxConstants.MSG_MONKEY, 1000);
                                }
                            }
                        } else {
                            if (mState == 2) {
                                mDisplayView.setEditMode(FxConstants.MODE_EDIT);
                                mDrosteAnimationView.setImageBitmap(null);
                                mDrosteAnimationView.setVisibility(View.GONE);
                                mDisplayView.setVisibility(View.VISIBLE);
                            }
                        }

                        checkProgressStatus();

                        // A forced controller is reopened after every droste refresh; otherwise it
                        // opens only for a crop reset, and with animation only outside state 2.
                        if (mForceShowDrosteControl) {
                            if (FxUtility.isBitmapAlive(mResizedOriginBitmap)) {
                                openDrosteController(mResizedOriginBitmap, true);
                            } else {
                                openDrosteController(mBackgroundImage, true);
                            }
                        } else {
                            if (FxConstants.UI_SETTINGS[FxConstants.USE_DROSTE_CONTROL_INDEX]
                                    && mResetCrop
                                    && (!FxConstants.UI_SETTINGS[FxConstants.ENABLE_DROSTE_ANIMATION_INDEX]
                                    || mState != 2)) {
                                openDrosteController(mBackgroundImage, true);
                            }
                        }
                    } else {
                        if (mSelectedEffectID == FxEffectConst.EFFECT_COLOR_ACCENT) {
                            if (mState == 1) {
                                // State 1: the view waits for a color tap; MSG_END_SELECTED_POINT
                                // then calls addColor.
                                mDisplayView.initialize(mBackgroundImage, null, rect, rect, 0);
                                mDisplayView.setEditMode(FxConstants.MODE_SELECTCOLOR);
                                mDisplayView.switchTouchMode(FxConstants.TOUCHMODE_NONE);
                                // Only under a monkey run with mFocusMonkey set: adds a color and
                                // schedules MSG_MONKEY after 1000 ms.
                                if (ActivityManager.isUserAMonkey() && mFocusMonkey) {
                                    addColor(10, 20);
                                    mImageCallback.sendEmptyMessageDelayed(FxConstants.MSG_MONKEY, 1000);
                                }
                            } else {
                                if (mState == 2) {
                                    // State 2 shows the background with the grayscale layer and
                                    // the mask combined, then restores the brush color or the
                                    // adjust-color row.
                                    mDisplayView.initialize(mBackgroundImage, mSecondLevel, mMaskLevel, rect, rect, 0, FxConstants.COMBINE_CASE_COLORLAB);
                                    mDisplayView.setEditMode(FxConstants.MODE_EDIT);

                                    if (!FxConstants.UI_SETTINGS[FxConstants.ENABLE_MULTIPLE_COLOR_INDEX]) {
                                        FxSelectedPoint point = mSelectedPoints.get(0);
                                        if (point != null) {
                                            mDisplayView.setDrawPaintColor(point.color);
                                        }
                                    } else {
                                        setAdjustColors();
                                    }
                                    mReverseMaskFlag = false;

                                    mDisplayView.setEditMode(FxConstants.MODE_EDIT);
                                    mDisplayView.switchTouchMode(FxConstants.TOUCHMODE_ADJUST);
                                    checkProgressStatus();
                                    // The color-mask worker has delivered, so its reference is
                                    // dropped and a new threshold change may start another.
                                    if (mColorLabThread != null) {
                                        mColorLabThread.interrupt();
                                        mColorLabThread = null;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            updateExtraOption(mSelectedEffectID);
            mInfo.bringToFront();
            mHint.bringToFront();

            // With no crop reset, the full background size stands in as image bounds.
            mImageRect = rect != null ? new RectF(rect)
                    : new RectF(0, 0, mBackgroundWidth, mBackgroundHeight);
            mCropRect = mDisplayView.getCrop();
        }
    }

    private void resetSelectColor(int index) {
        // All slots are deselected first so at most one is selected afterwards.
        for (Button bt : mSelectColorButtons) {
            bt.setSelected(false);
        }

        if (index != -1) {
            // The slot is selected and any color stored in it is removed, with its button back to
            // the add-color look.
            mSelectColorButtons[index].setSelected(true);
            if (mSelectedPoints.containsKey(index)) {
                mSelectedPoints.remove(index);
                mSelectColorButtons[index].setBackgroundResource(R.drawable.asus_camerafx_addcolor);
            }
        } else {
            for (Button bt : mSelectColorButtons) {
                bt.setBackgroundResource(R.drawable.asus_camerafx_addcolor);
            }
            mSelectColorButtons[0].setSelected(true);
        }
    }

    private void updateOptionView() {
        // Starts at index 1, so the first entry's selection marker is left as it is.
        for (int i = 1; i < FxEffectConst.EFFECTS_VIEWID.length; ++i) {
            if (FxEffectConst.EFFECTS_VIEWID[i] == mSelectedEffectID) {
                mSelections[i].setVisibility(View.VISIBLE);
            } else {
                mSelections[i].setVisibility(View.INVISIBLE);
            }
        }
        updateExtraOption(mSelectedEffectID);
    }

    /** UI elements */

    //drop mask

    /** UI elements for extra main options */

    /** UI elements for extra main and second options and animations */

    /** The ProgressBar which shown while Effect Engine running */

    /** Image View to display carried image */

    /** State value for current state */

    /** When true, the selection states of Erase and Spread are swapped */

    /** Handle ui animation */

    /** Indicator image animated while extra sub-options are shown or hidden */

    /** Given animation object to check any animation is running */

    /** Flag to set whether any animation is running */

    /** Indicate whether the droste control UI is forced to show */

    /** Indicate selected points color of Accent effect with Map */

    private void updateExtraOption(int index) {
        // Every effect menu is hidden first, then only the ones for this effect and state are
        // shown, so switching never leaves another effect's menu visible.
        mMenu_polor_planet.setVisibility(View.GONE);
        mMenu_whirlpool.setVisibility(View.GONE);
        mMenu_colorselect.setVisibility(View.GONE);
        mMenu_colorlab.setVisibility(View.GONE);
        mMenu_mask.setVisibility(View.GONE);
        mMenu_cartoon.setVisibility(View.GONE);
        mMenu_lens_flare.setVisibility(View.GONE);
        mMenu_common.setVisibility(View.INVISIBLE);
        mMaskDropperView.setVisibility(View.GONE);
        mMaskFirst.setVisibility(View.GONE);
        mDrawEdge.setVisibility(View.GONE);
        mChangeFlare.setVisibility(View.GONE);
        mMoveLensFlareCenter.setVisibility(View.GONE);
        // Rotate, free-rotate and crop buttons follow the display view's actual modes.
        mRotate.setSelected(mDisplayView.isRotating());
        mRotateFree.setSelected(mRotationBar.isShowingIndicator());
        mCrop.setSelected(mDisplayView.isCroping());
        mColorDropper.setSelected(false);
        mMaskColorDropper.setSelected(false);
        mCrop.setEnabled(true);
        if (FxConstants.DEBUG)
            Log.d("FxEditorActivity", "updateExtraOption: " + FxEffectConst.sEffectsIDToName.get(index)
                    + ", mState: " + mState);
        if (index != FxEffectConst.EFFECT_NONE) {
            // Panorama effects show their options only once the result exists (state 2).
            if (index == FxEffectConst.EFFECT_POLAR_PANORAMA || index == FxEffectConst.EFFECT_WORMHOLE) {
                if (mState == 2) {
                    mMenu_polor_planet.setVisibility(View.VISIBLE);
                    mMenu_common.setVisibility(View.VISIBLE);
                    mCrop.setEnabled(true);
                }
                mExtra_option.setVisibility(View.VISIBLE);
            } else if (index == FxEffectConst.EFFECT_DROSTE) {
                mMenu_common.setVisibility(View.VISIBLE);
                mMenu_whirlpool.setVisibility(View.VISIBLE);
                // In state 2 the controller button is disabled while animation is on. With
                // animation and a forced controller the mask covers the UI and the control view
                // stops taking touches.
                if (mState == 2) {
                    mHint.setVisibility(View.INVISIBLE);
                    mCrop.setEnabled(true);
                    if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_DROSTE_ANIMATION_INDEX]) {
                        mShowDrosteControl.setEnabled(false);
                    } else {
                        mShowDrosteControl.setEnabled(true);
                    }
                    if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_DROSTE_ANIMATION_INDEX] && mForceShowDrosteControl) {
                        if (mImageMask != null) {
                            mImageMask.setVisibility(View.VISIBLE);
                        }
                        mFxDrosteControlView.enableHandleEvent(false);
                    }
                } else if (mState == 1) {
                    // In state 1 crop is disabled because the user is placing a selection. With
                    // animation and a forced controller the mask is removed and the controller
                    // takes touches.
                    if (!FxConstants.UI_SETTINGS[FxConstants.USE_DROSTE_CONTROL_INDEX]) {
                        mHint.setVisibility(View.VISIBLE);
                        mHint.setText(R.string.asus_camerafx_selectrect);
                    }
                    mCrop.setEnabled(false);
                    mShowDrosteControl.setEnabled(true);
                    if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_DROSTE_ANIMATION_INDEX] && mForceShowDrosteControl) {
                        if (mImageMask != null) {
                            mImageMask.setVisibility(View.GONE);
                        }
                        mDrosteController.setVisibility(View.VISIBLE);
                        mFxDrosteControlView.enableHandleEvent(true);
                    }
                }
                mExtra_option.setVisibility(View.VISIBLE);
                // The selection shape comes from the control view when that control is in use,
                // else from the display view; the circle and rectangle buttons mirror it.
                int shapeindex =  mDisplayView.getSelectionShape();
                if (FxConstants.UI_SETTINGS[FxConstants.USE_DROSTE_CONTROL_INDEX]) {
                    shapeindex = mFxDrosteControlView.getSelectionShape();
                }
                if (shapeindex == FxConstants.SHAPE_CIRCLE) {
                    mCircle.setSelected(true);
                    mRectangle.setSelected(false);
                } else if (shapeindex == FxConstants.SHAPE_RECTANGLE) {
                    mRectangle.setSelected(true);
                    mCircle.setSelected(false);
                }
                // For droste the common menu ends up hidden whatever the state.
                mMenu_common.setVisibility(View.GONE);
            }  else if (index == FxEffectConst.EFFECT_COLOR_ACCENT) {
                // State 1 asks the user to pick a color, clears the dropper tints and selects slot
                // 0; the slot row appears only when several colors are allowed.
                if (mState == 1) {
                    mHint.setVisibility(View.VISIBLE);
                    mHint.setText(R.string.asus_camerafx_selectcolor);
                    mColorDropperMask.setImageBitmap(null);
                    mMaskColorDropperMask.setImageBitmap(null);
                    resetSelectColor(0);
                    if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_MULTIPLE_COLOR_INDEX]) {
                        mMenu_colorselect.setVisibility(View.VISIBLE);
                    } else {
                        mMenu_colorlab.setVisibility(View.INVISIBLE);
                    }
                    mMenu_common.setVisibility(View.GONE);
                    mExtra_option.setVisibility(View.VISIBLE);
                } else if (mState == 2) {
                    mHint.setVisibility(View.INVISIBLE);
                    mCrop.setEnabled(true);
                    // With a single color, its tint goes on whichever dropper is in use.
                    if (!FxConstants.UI_SETTINGS[FxConstants.ENABLE_MULTIPLE_COLOR_INDEX]) {
                        FxSelectedPoint point = mSelectedPoints.get(0);
                        if (point != null) {
                            Bitmap output = FxUtility.convertDrawableColor(getApplicationContext(),
                                    R.drawable.asus_camerafx_mask_dropper, 0, point.color, false, false);
                            if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_COLORLAB_COLOR_INDEX]) {
                                mColorDropperMask.setImageBitmap(output);
                            } else {
                                mMaskColorDropperMask.setImageBitmap(output);
                            }
                        }
                    }
                    mMenu_common.setVisibility(View.VISIBLE);
                    mExtra_option.setVisibility(View.VISIBLE);
                    // With color-lab color mode, the accent, color and gray buttons show
                    // deselected; otherwise the erase and spread buttons are used.
                    if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_COLORLAB_COLOR_INDEX]) {
                        if (!isAnimationing) {
                            mColorColor.setVisibility(View.VISIBLE);
                            mColorGray.setVisibility(View.VISIBLE);
                        }
                        mColorAccent.setSelected(false);
                        mColorColor.setSelected(false);
                        mColorGray.setSelected(false);
                        mMenu_colorlab.setVisibility(View.VISIBLE);
                    } else {
                        mMaskErase.setVisibility(View.VISIBLE);
                        if (!isAnimationing) {
                            mMaskSpread.setVisibility(View.VISIBLE);
                        }
                        // While processing, neither looks selected. Otherwise the selection
                        // follows the view's touch mode, swapped when mReverseMaskFlag is set.
                        if (mProgressbar.isShown()) {
                            mMaskErase.setSelected(false);
                            mMaskSpread.setSelected(false);
                        } else if (mDisplayView.isEraseMode()) {
                            if (mReverseMaskFlag) {
                                mMaskErase.setSelected(false);
                                mMaskSpread.setSelected(true);
                            } else {
                                mMaskErase.setSelected(true);
                                mMaskSpread.setSelected(false);
                            }
                        } else if (mDisplayView.isSpreadMode()) {
                            if (mReverseMaskFlag) {
                                mMaskErase.setSelected(true);
                                mMaskSpread.setSelected(false);
                            } else {
                                mMaskErase.setSelected(false);
                                mMaskSpread.setSelected(true);
                            }
                        } else {
                            mMaskErase.setSelected(false);
                            mMaskSpread.setSelected(false);
                        }
                        // A selected mask button re-opens its stroke bar if the seekbar is not
                        // already showing.
                        if (mMaskErase.isSelected() && !mExtra_suboption_seekbar.isShown()) {
                            showStrokeBar(FxConstants.SUBOPTION_TYPE_ERASERSTROKE);
                        } else if (mMaskSpread.isSelected() && !mExtra_suboption_seekbar.isShown()) {
                            showStrokeBar(FxConstants.SUBOPTION_TYPE_SPREADSTROKE);
                        }
                        mMaskDropperView.setVisibility(View.VISIBLE);
                        mMenu_mask.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        updateMenuItems(index);
    }

    /**
     * According to category and state to update correct layout
     * @param index effect index
     */
    private void updateMenuItems(int index) {
        if ((mMenuApply == null) || (mMenuCancel == null)
                || (mMenuDone == null) || (mMenuShow == null)) {
            return;
        }

        // Apply and Cancel start hidden; Show and Done follow state 2.
        mMenuApply.setVisibility(View.GONE);
        mMenuCancel.setVisibility(View.GONE);
        if (mState == 2) {
            mMenuShow.setVisibility(View.VISIBLE);
            mMenuDone.setVisibility(View.VISIBLE);
        } else {
            mMenuShow.setVisibility(View.GONE);
            mMenuDone.setVisibility(View.GONE);
        }

        // For droste, after the state checks, Apply, Cancel and Show end up hidden and Done
        // visible whatever the state.
        if (index == FxEffectConst.EFFECT_DROSTE) {
            if (mState == 1) {
                mMenuApply.setVisibility(View.VISIBLE);
            } else if (mState == 2) {
                if (!FxConstants.UI_SETTINGS[FxConstants.USE_DROSTE_CONTROL_INDEX] || FxConstants.UI_SETTINGS[FxConstants.ENABLE_DROSTE_ANIMATION_INDEX]) {
                    mMenuCancel.setVisibility(View.VISIBLE);
                }
            }
            mMenuApply.setVisibility(View.GONE);
            mMenuCancel.setVisibility(View.GONE);
            mMenuShow.setVisibility(View.GONE);
            mMenuDone.setVisibility(View.VISIBLE);
        } else if (index == FxEffectConst.EFFECT_COLOR_ACCENT) {
            if (mState == 2) {
                mMenuCancel.setVisibility(View.VISIBLE);
            } else if (mState == 1) {
                // With multiple colors, Apply appears once at least one color is picked.
                if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_MULTIPLE_COLOR_INDEX]) {
                    if (mSelectedPoints.size() > 0) {
                        mMenuApply.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Shows the extra sub-option of the given type, sliding the option scroll view
     * so that the target view lines up with the animation margin.
     */
    private void showExtraSuboptionWOCrop(final View targetView, final int type) {

        forceCloseSteamSeletor();

        // Claims the animation flag; the scale animation's end listener releases it, and
        // concurrent calls return without animating.
        synchronized (mAnimationObject) {
            if (isAnimationing) {
                Log.w("FxEditorActivity", "showExtraSuboptionWOCrop isAnimationing: " + isAnimationing);
                return;
            }
            isAnimationing = true;
        }

        final View scroll = findViewById(R.id.optionscrollview);
        TranslateAnimation translateAnimation;
        TranslateAnimation mFinalTranslateAnimation;
        final int finalshift;
        ScaleAnimation mScaleAnimation;
        final ScaleAnimation mFinalScaleAnimation;

        if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
            mAnimationPrimary.setY(0);
            // Landscape shift is the extra bar's top plus the target's top minus the margin; e.g.
            // 400 + 120 - 30 = 490 moves the bar 490 pixels up so the target sits at the margin.
            final int shift = mExtra_option.getTop() + targetView.getTop() - mAnimationMargin;
            finalshift = shift;
            translateAnimation = new TranslateAnimation(
                    0, 0, 0, shift * -1);
            mFinalTranslateAnimation = new TranslateAnimation(
                    0, 0, mExtra_option.getTop() + mMenu_common.getTop(),
                    getResources().getDisplayMetrics().heightPixels);
            mScaleAnimation = new ScaleAnimation(
                    0.0f, 1.0f, 0.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF,
                    0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        } else {
            mAnimationPrimary.setX(0);
            final int shift = mExtra_option.getLeft() + targetView.getLeft() - mAnimationMargin;
            finalshift = shift;
            translateAnimation = new TranslateAnimation(
                    0, shift * -1, 0, 0);
            mFinalTranslateAnimation = new TranslateAnimation(
                    mExtra_option.getLeft() + mMenu_common.getLeft(),
                    getResources().getDisplayMetrics().widthPixels, 0, 0);
            mScaleAnimation = new ScaleAnimation(
                    0.0f, 1.0f, 0.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF,
                    0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        }
        translateAnimation.setFillEnabled(true);
        translateAnimation.setDuration(FxConstants.ANIMATION_TIME);
        // The crop icon keeps its end position when done, since it slides off screen.
        mFinalTranslateAnimation.setFillAfter(true);
        mFinalTranslateAnimation.setDuration(FxConstants.ANIMATION_TIME);
        mScaleAnimation.setDuration(FxConstants.ANIMATION_TIME_SCALE);

        mScaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                synchronized (mAnimationObject) {
                    isAnimationing = false;
                    Log.d("FxEditorActivity", "showExtraSuboptionWOCrop isAnimationing set false");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mFinalScaleAnimation = mScaleAnimation;
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mMenu_common.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mMenu_common.setVisibility(View.INVISIBLE);
                if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
                    // The animation only moved the drawing, so the bar is moved for real to where
                    // the animation ended.
                    scroll.setY(finalshift * -1);
                } else {
                    scroll.setX(finalshift * -1);
                }
                // Type 3 opens the rotate options with the free indicator shown at the current
                // angle.
                if (3 == type) {
                    mExtra_suboption_rotate.setVisibility(View.VISIBLE);
                    mExtra_suboption_rotate.startAnimation(mFinalScaleAnimation);
                    mRotationBar.showIndicator(true, mDisplayView.getRotation());
                    mRotateFree.setSelected(true);
                } else if (5 == type) {
                    mFxSeekbar.setProgressTypeAndColor(type, FxConstants.APPCOLOR,
                            mDisplayView.getStrokeSize());
                    mMaskSpread.setVisibility(View.VISIBLE);
                    mExtra_suboption_seekbar.setVisibility(View.VISIBLE);
                    mExtra_suboption_seekbar.startAnimation(mFinalScaleAnimation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mFinalTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mMenu_common.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mAnimationPrimary.setVisibility(View.GONE);
                if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
                    mAnimationPrimary.setY(getResources().getDisplayMetrics().heightPixels);
                } else {
                    mAnimationPrimary.setX(getResources().getDisplayMetrics().widthPixels);
                }
                mMenu_common.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Translate scroll which is main category
        scroll.startAnimation(translateAnimation);

        // Translate indicator
        mAnimationPrimary.setBackgroundResource(R.drawable.asus_camerafx_ic_crop_n);
        mAnimationPrimary.setVisibility(View.VISIBLE);
        mAnimationPrimary.startAnimation(mFinalTranslateAnimation);
    }

    /**
     * Hide under crop extra suboption
     */
    private void hideExtraSuboptionWOCrop(final View targetView, final int type) {
        // Claims the animation flag; the scroll animation's end listener releases it.
        synchronized (mAnimationObject) {
            if (isAnimationing) {
                Log.w("FxEditorActivity", "hideExtraSuboptionWOCrop isAnimationing: " + isAnimationing);
                return;
            }
            isAnimationing = true;
        }

        final View scroll = findViewById(R.id.optionscrollview);
        TranslateAnimation mTranslateAnimation;
        TranslateAnimation mFinalTranslateAnimation;
        ScaleAnimation mScaleAnimation;
        final ScaleAnimation mFinalScaleAnimation;

        // The bar is moved back to 0 and then animated from the shifted position, so it appears to
        // slide back.
        if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
            scroll.setY(0);
            final int shift = mExtra_option.getTop() + targetView.getTop() - mAnimationMargin;
            mTranslateAnimation = new TranslateAnimation(
                    0, 0, shift * -1, 0);
            mFinalTranslateAnimation = new TranslateAnimation(
                    0, 0, getResources().getDisplayMetrics().heightPixels,
                    mExtra_option.getTop() + mMenu_common.getTop());
            mScaleAnimation = new ScaleAnimation(
                    1.0f, 0.0f, 1.0f, 0.0f, ScaleAnimation.RELATIVE_TO_SELF,
                    0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        } else {
            scroll.setX(0);
            final int shift = mExtra_option.getLeft() + targetView.getLeft() - mAnimationMargin;
            mTranslateAnimation = new TranslateAnimation(
                    shift * -1, 0, 0, 0);
            mFinalTranslateAnimation = new TranslateAnimation(
                    getResources().getDisplayMetrics().widthPixels,
                    mExtra_option.getLeft() + mMenu_common.getLeft(), 0, 0);

            mScaleAnimation = new ScaleAnimation(
                    1.0f, 0.0f, 1.0f, 0.0f, ScaleAnimation.RELATIVE_TO_SELF,
                    0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        }
        mTranslateAnimation.setDuration(FxConstants.ANIMATION_TIME);
        mFinalTranslateAnimation.setDuration(FxConstants.ANIMATION_TIME);
        mScaleAnimation.setDuration(FxConstants.ANIMATION_TIME_SCALE);

        mScaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (3 == type) {
                    mExtra_suboption_rotate.setVisibility(View.INVISIBLE);
                } else if (5 == type) {
                    mExtra_suboption_seekbar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mFinalScaleAnimation = mScaleAnimation;
        mFinalTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mMenu_common.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mAnimationPrimary.setVisibility(View.GONE);
                mMenu_common.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mMenu_common.setVisibility(View.INVISIBLE);
                // The sub-option shrink and the icon fly-in start together with the bar's slide
                // back.
                if (3 == type) {
                    mExtra_suboption_rotate.startAnimation(mFinalScaleAnimation);
                } else if (5 == type) {
                    mExtra_suboption_seekbar.startAnimation(mFinalScaleAnimation);
                }
                if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
                    mAnimationPrimary.setY(0);
                } else {
                    mAnimationPrimary.setX(0);
                }
                mAnimationPrimary.startAnimation(mFinalTranslateAnimation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
                    mAnimationPrimary.setY(0);
                } else {
                    mAnimationPrimary.setX(0);
                }
                mAnimationPrimary.setVisibility(View.GONE);
                mMenu_common.setVisibility(View.VISIBLE);
                mCrop.setVisibility(View.VISIBLE);

                synchronized (mAnimationObject) {
                    isAnimationing = false;
                    Log.d("FxEditorActivity", "hideExtraSuboptionWOCrop isAnimationing set false");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The crop button is hidden during the slide and shown again at its end.
        mCrop.setVisibility(View.INVISIBLE);

        scroll.setVisibility(View.VISIBLE);
        scroll.startAnimation(mTranslateAnimation);
    }



    private void showCropMenu() {
        // Claims the animation flag; the crop options' scale-in end releases it.
        forceCloseSteamSeletor();

        synchronized (mAnimationObject) {
            if (isAnimationing == true) {
                Log.w("FxEditorActivity", "showCropMenu isAnimationing: " + isAnimationing);
                return;
            } else {
                isAnimationing = true;
            }
        }
        final View scroll = findViewById(R.id.optionscrollview);
        TranslateAnimation translateAnimation;
        final ScaleAnimation mFinalScaleAnimation;
        final int finalshift;
        int shift = 0;
        ScaleAnimation mScaleAnimation = null;
        if ((getResources().getConfiguration().orientation &
                Configuration.ORIENTATION_LANDSCAPE) != 0) {
            // The bar shifts so the common menu sits at the margin, then the crop options scale in
            // there.
            shift = mExtra_option.getTop() + mMenu_common.getTop() - mAnimationMargin;
            translateAnimation = new TranslateAnimation(0, 0, 0, shift * -1);
            mScaleAnimation = new ScaleAnimation(0f, 1f, 0f, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            shift = mExtra_option.getLeft() + mMenu_common.getLeft() - mAnimationMargin;
            translateAnimation = new TranslateAnimation(0, shift * -1, 0, 0);
            mScaleAnimation = new ScaleAnimation(0f, 1f, 0f, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
        }
        finalshift = shift;
        translateAnimation.setFillEnabled(true);
        translateAnimation.setDuration(FxConstants.ANIMATION_TIME);
        mScaleAnimation.setDuration(FxConstants.ANIMATION_TIME_SCALE);
        mScaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                synchronized (mAnimationObject) {
                    isAnimationing = false;
                    Log.d("FxEditorActivity", "showCropMenu isAnimationing set false");
                }
            }
        });
        mFinalScaleAnimation = mScaleAnimation;
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if ((getResources().getConfiguration().orientation &
                        Configuration.ORIENTATION_LANDSCAPE) != 0) {
                    scroll.setY(finalshift * -1);
                } else {
                    scroll.setX(finalshift * -1);
                }
                mExtra_suboption_crop.setVisibility(View.VISIBLE);
                mExtra_suboption_crop.startAnimation(mFinalScaleAnimation);
            }
        });
        scroll.startAnimation(translateAnimation);
    }

    private void hideCropMenu() {
        // Claims the animation flag; the bar's slide back releases it, while the crop options
        // shrink alongside.
        synchronized (mAnimationObject) {
            if (isAnimationing == true) {
                Log.w("FxEditorActivity", "hideCropMenu isAnimationing: " + isAnimationing);
                return;
            } else {
                isAnimationing = true;
            }
        }
        View scroll = findViewById(R.id.optionscrollview);
        TranslateAnimation translateAnimation;
        int shift;
        ScaleAnimation mScaleAnimation;
        if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
            final View scroll_final = scroll;
            scroll_final.setY(0f);
            shift = mExtra_option.getTop() + mMenu_common.getTop() - mAnimationMargin;
            translateAnimation = new TranslateAnimation(0, 0, shift * -1, 0);
            mScaleAnimation = new ScaleAnimation(1f, 0f, 1f, 0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

        } else {
            final View scroll_final = scroll;
            scroll_final.setX(0f);
            shift = mExtra_option.getLeft() + mMenu_common.getLeft() - mAnimationMargin;
            translateAnimation = new TranslateAnimation(shift * -1, 0, 0, 0);
            mScaleAnimation = new ScaleAnimation(1f, 0f, 1f, 0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
        }
        translateAnimation.setDuration(FxConstants.ANIMATION_TIME);
        mScaleAnimation.setDuration(FxConstants.ANIMATION_TIME_SCALE);
        mScaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mExtra_suboption_crop.setVisibility(View.INVISIBLE);
            }
        });
        final ScaleAnimation mFinalScaleAnimation = mScaleAnimation;
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mExtra_suboption_crop.startAnimation(mFinalScaleAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                synchronized (mAnimationObject) {
                    isAnimationing = false;
                    Log.d("FxEditorActivity", "hideCropMenu isAnimationing set false");
                }
            }
        });
        scroll.setVisibility(View.VISIBLE);
        scroll.startAnimation(translateAnimation);
    }

    private void showFxSeekbar(int color, int type) {
        // Claims the animation flag; the seekbar's scale-in end releases it.
        forceCloseSteamSeletor();

        synchronized (mAnimationObject) {
            if (isAnimationing == true) {
                Log.w("FxEditorActivity", "showFxSeekbar isAnimationing: " + isAnimationing);
                return;
            } else {
                isAnimationing = true;
            }
        }
        final View scroll = findViewById(R.id.optionscrollview);
        View option = null;
        // Zoom uses the zoom button as anchor. Threshold uses the dropper in use, tinted with the
        // given color, and shows the adjust row only when more than one color is picked.
        if (type == FxConstants.SUBOPTION_TYPE_ZOOM) {
            option = mZoom;
            mAnimationPrimary.setBackgroundResource(R.drawable.asus_camerafx_ic_enlarge_p);
            mAnimationSencond.setImageBitmap(null);
            mSUBOPTION_AdjustColor.setVisibility(View.GONE);
        } else if (type == FxConstants.SUBOPTION_TYPE_THREADHOLD) {
            if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_COLORLAB_COLOR_INDEX]) {
                option = mColorDropper;
            } else {
                option = mMaskColorDropper;
            }

            Bitmap mMask = FxUtility.convertDrawableColor(
                    getApplicationContext(), R.drawable.asus_camerafx_mask_dropper,
                    0, color, false, false);
            mAnimationPrimary.setBackgroundResource(R.drawable.asus_camerafx_ic_dropper_p);
            mAnimationSencond.setImageBitmap(mMask);
            if (mSelectedPoints.size() > 1) {
                mSUBOPTION_AdjustColor.setVisibility(View.VISIBLE);
            } else {
                mSUBOPTION_AdjustColor.setVisibility(View.GONE);
            }
        }
        TranslateAnimation translateAnimation;
        TranslateAnimation translateAnimationPrimary = null;
        TranslateAnimation translateAnimationSencond = null;
        int shift;
        ScaleAnimation mScaleAnimation;
        if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
            // The bar slides the other way: toward the end edge, so the anchor button lands next
            // to the margin where the icons animate from.
            shift = mExtra_option.getBottom() - mAnimationMargin - option.getHeight();
            translateAnimation = new TranslateAnimation(0, 0, 0, shift);
            mAnimationPrimary.setY(mAnimationMargin);
            mAnimationSencond.setY(mAnimationMargin);
            translateAnimationPrimary = new TranslateAnimation(
                    0, 0, mExtra_option.getTop() + option.getTop() - mAnimationMargin, 0);
            if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_COLORLAB_COLOR_INDEX]) {
                translateAnimationSencond = new TranslateAnimation(
                        0, 0, mExtra_option.getTop() + mColorDropperMask.getTop() - mAnimationMargin, 0);
            } else {
                translateAnimationSencond = new TranslateAnimation(
                        0, 0, mExtra_option.getTop() + mMaskColorDropperMask.getTop() - mAnimationMargin, 0);
            }
            mScaleAnimation = new ScaleAnimation(0f, 1f, 0f, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

        } else {
            mAnimationPrimary.setX(mAnimationMargin);
            mAnimationSencond.setX(mAnimationMargin);
            shift = mExtra_option.getRight() - mAnimationMargin - option.getWidth();
            translateAnimation = new TranslateAnimation(0, shift, 0, 0);
            translateAnimationPrimary = new TranslateAnimation(
                    mExtra_option.getLeft() + option.getLeft() - mAnimationMargin, 0, 0, 0);
            if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_COLORLAB_COLOR_INDEX]) {
                translateAnimationSencond = new TranslateAnimation(
                        mExtra_option.getLeft() + mColorDropperMask.getLeft() - mAnimationMargin, 0, 0, 0);
            } else {
                translateAnimationSencond = new TranslateAnimation(
                        mExtra_option.getLeft() + mMaskColorDropperMask.getLeft() - mAnimationMargin, 0, 0, 0);
            }
            mScaleAnimation = new ScaleAnimation(0f, 1f, 0f, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
        }
        final int finalshift = shift;
        translateAnimation.setFillEnabled(true);
        translateAnimation.setDuration(FxConstants.ANIMATION_TIME);
        translateAnimationPrimary.setFillEnabled(true);
        translateAnimationPrimary.setDuration(FxConstants.ANIMATION_TIME);
        translateAnimationSencond.setFillEnabled(true);
        translateAnimationSencond.setDuration(FxConstants.ANIMATION_TIME);
        mScaleAnimation.setDuration(FxConstants.ANIMATION_TIME_SCALE);
        mScaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                synchronized (mAnimationObject) {
                    isAnimationing = false;
                    Log.d("FxEditorActivity", "showFxSeekbar isAnimationing set false");
                }
            }
        });
        final ScaleAnimation mFinalScaleAnimation = mScaleAnimation;
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // setProgressTypeAndColor runs before the scroll animation starts, so the type
                // read here is already the new one and the right buttons are hidden.
                if (mFxSeekbar.getSeekbarType() == FxConstants.SUBOPTION_TYPE_ZOOM) {
                    mZoom.setVisibility(View.INVISIBLE);
                } else {
                    mColorDropper.setVisibility(View.INVISIBLE);
                    mMaskColorDropper.setVisibility(View.INVISIBLE);
                    mColorDropperMask.setVisibility(View.INVISIBLE);
                    mMaskColorDropperMask.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        translateAnimationPrimary.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if ((getResources().getConfiguration().orientation &
                        Configuration.ORIENTATION_LANDSCAPE) != 0) {
                    // The bar is moved for real to the slid position, then the seekbar scales in
                    // and is drawn above other views.
                    scroll.setY(finalshift);
                } else {
                    scroll.setX(finalshift);
                    mAnimationPrimary.setX(mAnimationMargin);
                    mAnimationSencond.setX(mAnimationMargin);
                }
                mExtra_suboption_seekbar.setVisibility(View.VISIBLE);
                mFxSeekbar.bringToFront();
                mExtra_suboption_seekbar.startAnimation(mFinalScaleAnimation);
            }
        });
        option.setSelected(true);
        mAnimationPrimary.setVisibility(View.VISIBLE);
        mAnimationSencond.setVisibility(View.VISIBLE);
        mAnimationPrimary.startAnimation(translateAnimationPrimary);
        mAnimationSencond.startAnimation(translateAnimationSencond);
        mFxSeekbar.setProgressTypeAndColor(type, color);
        scroll.startAnimation(translateAnimation);
    }

    private void hideFxSeekbar() {
        // Claims the animation flag; the bar's slide back releases it.
        synchronized (mAnimationObject) {
            if (isAnimationing == true) {
                Log.w("FxEditorActivity", "hideFxSeekbar isAnimationing: " + isAnimationing);
                return;
            } else {
                isAnimationing = true;
            }
        }

        View scroll = findViewById(R.id.optionscrollview);
        View option = null;
        if (mFxSeekbar.getSeekbarType() == FxConstants.SUBOPTION_TYPE_ZOOM) {
            option = mZoom;
            mAnimationPrimary.setBackgroundResource(R.drawable.asus_camerafx_ic_enlarge_n);
        } else {
            if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_COLORLAB_COLOR_INDEX]) {
                option = mColorDropper;
            } else {
                option = mMaskColorDropper;
            }
            mAnimationPrimary.setBackgroundResource(R.drawable.asus_camerafx_ic_dropper_n);
            // With multiple colors the tinted secondary icon is cleared as it flies back.
            if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_MULTIPLE_COLOR_INDEX]) {
                mAnimationSencond.setImageBitmap(null);
            }
        }

        TranslateAnimation translateAnimation;
        TranslateAnimation translateAnimationPrimary = null;
        TranslateAnimation translateAnimationSencond = null;
        ScaleAnimation mScaleAnimation;
        if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
            scroll.setY(0f);
            int shift = mExtra_option.getBottom() - mAnimationMargin - option.getHeight();
            translateAnimation = new TranslateAnimation(0, 0, shift, 0);
            translateAnimationPrimary = new TranslateAnimation(0, 0,
                    mAnimationPrimary.getTop(),
                    mExtra_option.getTop() + option.getTop() - mAnimationMargin);
            if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_COLORLAB_COLOR_INDEX]) {
                translateAnimationSencond = new TranslateAnimation(0, 0,
                        mAnimationPrimary.getTop(),
                        mExtra_option.getTop() + mColorDropperMask.getTop() - mAnimationMargin);
            } else {
                translateAnimationSencond = new TranslateAnimation(0, 0,
                        mAnimationPrimary.getTop(),
                        mExtra_option.getTop() + mMaskColorDropperMask.getTop() - mAnimationMargin);
            }
            mScaleAnimation = new ScaleAnimation(1f, 0f, 1f, 0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

        } else {
            scroll.setX(0f);
            int shift = mExtra_option.getRight() - mAnimationMargin - option.getWidth();
            translateAnimation = new TranslateAnimation(shift, 0, 0, 0);
            translateAnimationPrimary = new TranslateAnimation(
                    mAnimationPrimary.getLeft(),
                    mExtra_option.getLeft() + option.getLeft() - mAnimationMargin, 0, 0);
            if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_COLORLAB_COLOR_INDEX]) {
                translateAnimationSencond = new TranslateAnimation(
                        mAnimationPrimary.getLeft(),
                        mExtra_option.getLeft() + mColorDropperMask.getLeft() - mAnimationMargin, 0, 0);
            } else {
                translateAnimationSencond = new TranslateAnimation(
                        mAnimationPrimary.getLeft(),
                        mExtra_option.getLeft() + mMaskColorDropperMask.getLeft() - mAnimationMargin, 0, 0);
            }
            mScaleAnimation = new ScaleAnimation(1f, 0f, 1f, 0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
        }
        translateAnimation.setDuration(FxConstants.ANIMATION_TIME);
        translateAnimationPrimary.setDuration(FxConstants.ANIMATION_TIME);
        translateAnimationSencond.setDuration(FxConstants.ANIMATION_TIME);
        mScaleAnimation.setDuration(FxConstants.ANIMATION_TIME_SCALE);
        mScaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mExtra_suboption_seekbar.setVisibility(View.INVISIBLE);
                mAnimationPrimary.setVisibility(View.GONE);
                mAnimationSencond.setVisibility(View.GONE);
            }
        });
        final ScaleAnimation mFinalScaleAnimation = mScaleAnimation;
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                mExtra_suboption_seekbar.startAnimation(mFinalScaleAnimation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The buttons hidden when the seekbar opened are shown again, choosing the dropper
                // variant in use.
                if (mFxSeekbar.getSeekbarType() == FxConstants.SUBOPTION_TYPE_ZOOM) {
                    mZoom.setVisibility(View.VISIBLE);
                } else {
                    if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_COLORLAB_COLOR_INDEX]) {
                        mColorDropper.setVisibility(View.VISIBLE);
                    } else {
                        mMaskColorDropper.setVisibility(View.VISIBLE);
                    }
                    if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_COLORLAB_COLOR_INDEX]) {
                        mColorDropperMask.setVisibility(View.VISIBLE);
                    } else {
                        mMaskColorDropperMask.setVisibility(View.VISIBLE);
                    }
                }

                synchronized (mAnimationObject) {
                    isAnimationing = false;
                    Log.d("FxEditorActivity", "hideFxSeekbar isAnimationing set false");
                }
            }
        });
        option.setSelected(false);
        mAnimationPrimary.startAnimation(translateAnimationPrimary);
        mAnimationSencond.startAnimation(translateAnimationSencond);
        scroll.setVisibility(View.VISIBLE);
        scroll.startAnimation(translateAnimation);
    }

    private void showStrokeBar(final int type) {
        // Spread uses the generic slide; erase also flies the spread button off; other types pass
        // no views.
        if (type == FxConstants.SUBOPTION_TYPE_SPREADSTROKE) {
            showStrokeBar(type, mMaskSpread, null,0, null, 0);
        } else if (type == FxConstants.SUBOPTION_TYPE_ERASERSTROKE) {
            showStrokeBar(type, mMaskErase, mMaskSpread, R.drawable.asus_camerafx_ic_spread_n, null, 0);
        } else {
            showStrokeBar(type, null, null, 0, null, 0);
        }
    }

  private void showStrokeBar(int id, View rootView, View tv,
                             int id1, View sb, int id2) {
    forceCloseSteamSeletor();

    // Stroke bars exist only when adjustable strokes are enabled; otherwise this does nothing.
    if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_ADJUST_STROKE_INDEX]) {
      mSUBOPTION_AdjustColor.setVisibility(View.GONE);
      if (id == FxConstants.SUBOPTION_TYPE_SPREADSTROKE) {
        // Spread uses the generic sub-option slide, with the spread button as the target.
        showExtraSuboptionWOCrop(rootView, id);
      } else {

        // Claims the animation flag; the seekbar's scale-in end releases it.
        synchronized (mAnimationObject) {
          if (isAnimationing) {
            Log.w("FxEditorActivity", "showStrokeBar isAnimationing: " + isAnimationing);
            return;
          }
          isAnimationing = true;
        }

        final View scroll = findViewById(R.id.optionscrollview);
        TranslateAnimation tranSub = null;
        TranslateAnimation tranSec = null;
        TranslateAnimation tranPri = null;
        TranslateAnimation tranThird = null;
        int shift = 0;
        ScaleAnimation scaleAnimation = null;

        if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) == 0) {
          mAnimationPrimary.setX(0);
          mAnimationSencond.setX(0);
          mAnimationThird.setX(0);
          // The root button slides to the margin while tv and the optional sb icons fly off
          // screen; tv must not be null on this path.
          shift = mExtra_option.getLeft() + rootView.getLeft() - mAnimationMargin;
          tranSub = new TranslateAnimation(0, shift * -1, 0, 0);
          tranSec = new TranslateAnimation(mExtra_option.getLeft() + tv.getLeft(), getResources().getDisplayMetrics().widthPixels, 0, 0);
          tranPri = new TranslateAnimation(mExtra_option.getLeft() + mMenu_common.getLeft(), getResources().getDisplayMetrics().widthPixels, 0, 0);
          if (sb != null) {
            tranThird = new TranslateAnimation(mExtra_option.getLeft() + sb.getLeft(), getResources().getDisplayMetrics().widthPixels, 0, 0);
          }
          scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF,
            0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
          mAnimationPrimary.setY(0);
          mAnimationSencond.setY(0);
          mAnimationThird.setY(0);
          shift = mExtra_option.getTop() + rootView.getTop() - mAnimationMargin;
          tranSub = new TranslateAnimation(0, 0, 0, shift * -1);
          tranSec = new TranslateAnimation(0, 0, mExtra_option.getTop() + tv.getTop(), getResources().getDisplayMetrics().heightPixels);
          tranPri = new TranslateAnimation(0, 0, mExtra_option.getTop() + mMenu_common.getTop(), getResources().getDisplayMetrics().heightPixels);
          if (sb != null) {
            tranThird = new TranslateAnimation(0, 0, mExtra_option.getTop() + sb.getTop(), getResources().getDisplayMetrics().heightPixels);
          }
          scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF,
            0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }

        final int finalshift = shift;
        tranSub.setFillEnabled(true);
        tranSub.setDuration(FxConstants.ANIMATION_TIME);

        tranPri.setFillAfter(true);
        tranPri.setDuration(FxConstants.ANIMATION_TIME);

        tranSec.setFillAfter(true);
        tranSec.setDuration(FxConstants.ANIMATION_TIME);

        if (tranThird != null) {
          tranThird.setFillAfter(true);
          tranThird.setDuration(FxConstants.ANIMATION_TIME);
        }
        /*scale*/
        scaleAnimation.setDuration(FxConstants.ANIMATION_TIME_SCALE);
        scaleAnimation.setAnimationListener(new AnimationListener() {
          public void onAnimationStart(Animation animation) {
          }

          public void onAnimationEnd(Animation animation) {
            synchronized (mAnimationObject) {
              isAnimationing = false;
              Log.d("FxEditorActivity", "showStrokeBar isAnimationing set false");
            }
          }

          public void onAnimationRepeat(Animation animation) {
          }
        });
        /*sub*/
        final ScaleAnimation finishScaleAnimation = scaleAnimation;
        tranSub.setAnimationListener(new AnimationListener() {
          public void onAnimationStart(Animation animation) {
            tv.setVisibility(View.INVISIBLE);
            mMenu_common.setVisibility(View.INVISIBLE);
          }

          public void onAnimationEnd(Animation animation) {
            mMenu_common.setVisibility(View.INVISIBLE);
            if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
              scroll.setY(finalshift * -1);
            } else {
              scroll.setX(finalshift * -1);
            }

            // The shared seekbar is reset to stroke mode with the current brush size before it
            // scales in.
            mFxSeekbar.setProgressTypeAndColor(4, FxConstants.APPCOLOR, mDisplayView.getStrokeSize());
            mExtra_suboption_seekbar.setVisibility(View.VISIBLE);
            mExtra_suboption_seekbar.startAnimation(finishScaleAnimation);

          }

          public void onAnimationRepeat(Animation animation) {
          }
        });
        /*sec*/
        tranSec.setAnimationListener(new AnimationListener() {
          public void onAnimationStart(Animation animation) {
            tv.setVisibility(View.INVISIBLE);
          }

          public void onAnimationEnd(Animation animation) {
            mAnimationSencond.setVisibility(View.GONE);
            if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
              mAnimationSencond.setY(getResources().getDisplayMetrics().heightPixels);
            } else {
              mAnimationSencond.setX(getResources().getDisplayMetrics().widthPixels);
            }
            tv.setVisibility(View.INVISIBLE);
          }

          public void onAnimationRepeat(Animation animation) {
          }
        });

        /*pri*/
        tranPri.setAnimationListener(new AnimationListener() {
          public void onAnimationStart(Animation animation) {
            mMenu_common.setVisibility(View.INVISIBLE);
          }

          public void onAnimationEnd(Animation animation) {
            mAnimationPrimary.setVisibility(View.GONE);
            if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
              mAnimationPrimary.setY(getResources().getDisplayMetrics().heightPixels);
            } else {
              mAnimationPrimary.setX(getResources().getDisplayMetrics().widthPixels);
            }
            mMenu_common.setVisibility(View.INVISIBLE);
          }

          public void onAnimationRepeat(Animation animation) {
          }
        });
        /*third*/
        if (tranThird != null) {
          tranThird.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {
              sb.setVisibility(View.INVISIBLE);
            }

            public void onAnimationEnd(Animation animation) {
              mAnimationThird.setVisibility(View.GONE);
              if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
                mAnimationThird.setY(getResources().getDisplayMetrics().heightPixels);
              } else {
                mAnimationThird.setX(getResources().getDisplayMetrics().widthPixels);
              }
              sb.setVisibility(View.INVISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }
          });
        }
        scroll.startAnimation(tranSub);

        mAnimationPrimary.setBackgroundResource(R.drawable.asus_camerafx_ic_crop_n);
        mAnimationPrimary.setVisibility(View.VISIBLE);
        mAnimationPrimary.startAnimation(tranPri);

        // The secondary icon image comes from the id1 drawable.
        Bitmap bm = BitmapFactory.decodeResource(getResources(), id1);
        mAnimationSencond.setImageBitmap(bm);
        mAnimationSencond.setVisibility(View.VISIBLE);
        mAnimationSencond.startAnimation(tranSec);

        // The third icon is animated only when a view, a positive drawable id and its animation
        // are all present.
        if (sb != null && id2 > 0 && tranThird != null) {
          bm = BitmapFactory.decodeResource(getResources(), id2);
          mAnimationThird.setImageBitmap(bm);
          mAnimationThird.setVisibility(View.VISIBLE);
          mAnimationThird.startAnimation(tranThird);
        }
      }
    }
  }

  private void hideStrokeBar(int id) {
    // Spread uses the generic slide back; erase also brings the spread button back.
    if (id == FxConstants.SUBOPTION_TYPE_SPREADSTROKE) {
      hideStrokeBar(id, mMaskSpread, null, null);
    } else if (id == FxConstants.SUBOPTION_TYPE_ERASERSTROKE) {
      hideStrokeBar(id, mMaskErase, mMaskSpread, null);
    } else {
      hideStrokeBar(id, null, null, null);
    }
  }
  private void hideStrokeBar(int id, View tv, View sb, View th) {
    // Stroke bars exist only when adjustable strokes are enabled; otherwise this does nothing.
    if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_ADJUST_STROKE_INDEX]) {
      if (id == FxConstants.SUBOPTION_TYPE_SPREADSTROKE) {
        hideExtraSuboptionWOCrop(tv, id);
      } else {

        // Claims the animation flag; the bar's slide back releases it.
        synchronized (mAnimationObject) {
          if (isAnimationing) {
            Log.w("FxEditorActivity", "hideStrokeBar isAnimationing: " + isAnimationing);
            return;
          }
          isAnimationing = true;
        }

        final View scroll = findViewById(R.id.optionscrollview);
        TranslateAnimation tranSub = null;
        TranslateAnimation tranSec = null;
        TranslateAnimation tranPri = null;
        TranslateAnimation tranThird = null;
        ScaleAnimation scaleAnimation = null;

        // In landscape the end positions come from mMaskErase and mMaskSpread; in portrait from
        // tv, sb and th, so sb must not be null there.
        if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
          scroll.setY(0);
          int shift = mExtra_option.getTop() + mMaskErase.getTop() - mAnimationMargin;
          tranSub = new TranslateAnimation(0, 0, shift * -1, 0);
          tranSec = new TranslateAnimation(0, 0, getResources().getDisplayMetrics().heightPixels, mExtra_option.getTop() + mMaskSpread.getTop());
          tranPri = new TranslateAnimation(0, 0, getResources().getDisplayMetrics().heightPixels, mExtra_option.getTop() + mMenu_common.getTop());
          scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF,
            0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
          scroll.setX(0);
          int shift = mExtra_option.getLeft() + tv.getLeft() - mAnimationMargin;
          tranSub = new TranslateAnimation(shift * -1, 0, 0, 0);
          int endX = mExtra_option.getLeft() + sb.getLeft();
          tranSec = new TranslateAnimation(getResources().getDisplayMetrics().widthPixels, endX, 0, 0);
          endX = mExtra_option.getLeft() + mMenu_common.getLeft();
          tranPri = new TranslateAnimation(getResources().getDisplayMetrics().widthPixels, endX, 0, 0);

          if (th != null) {
            endX = mExtra_option.getLeft() + th.getLeft();
            tranThird = new TranslateAnimation(getResources().getDisplayMetrics().widthPixels, endX, 0, 0);
          }
          scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF,
            0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        tranSub.setDuration(FxConstants.ANIMATION_TIME);
        tranSec.setDuration(FxConstants.ANIMATION_TIME);
        tranPri.setDuration(FxConstants.ANIMATION_TIME);
        if (tranThird != null) {
          tranThird.setDuration(FxConstants.ANIMATION_TIME);
        }

        scaleAnimation.setDuration(FxConstants.ANIMATION_TIME_SCALE);
        scaleAnimation.setAnimationListener(new AnimationListener() {
          public void onAnimationStart(Animation animation) {
          }

          public void onAnimationEnd(Animation animation) {
            mExtra_suboption_seekbar.setVisibility(View.INVISIBLE);
          }

          public void onAnimationRepeat(Animation animation) {
          }
        });

        final TranslateAnimation finalTranPri = tranPri;
        final TranslateAnimation finalTranSec = tranSec;
        final TranslateAnimation finalTranTh = tranThird;
        final View finalview2 = sb;
        final View finalview3 = th;
        final ScaleAnimation finalscaleanimation = scaleAnimation;

        tranSec.setAnimationListener(new AnimationListener() {
          public void onAnimationStart(Animation animation) {
            finalview2.setVisibility(View.INVISIBLE);
          }

          public void onAnimationEnd(Animation animation) {
            mAnimationSencond.setVisibility(View.GONE);
            finalview2.setVisibility(View.VISIBLE);
          }

          public void onAnimationRepeat(Animation animation) {
          }
        });

        tranPri.setAnimationListener(new AnimationListener() {
          public void onAnimationStart(Animation animation) {
            mMenu_common.setVisibility(View.INVISIBLE);
          }

          public void onAnimationEnd(Animation animation) {
            mAnimationPrimary.setVisibility(View.GONE);
            mMenu_common.setVisibility(View.VISIBLE);
          }

          public void onAnimationRepeat(Animation animation) {
          }
        });
        if (tranThird != null) {
          tranThird.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {
              finalview3.setVisibility(View.INVISIBLE);
            }

            public void onAnimationEnd(Animation animation) {
              mAnimationThird.setVisibility(View.GONE);
              finalview3.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }
          });
        }

        // The seekbar shrink and the icon fly-backs start together with the bar's slide back.
        tranSub.setAnimationListener(new AnimationListener() {
          public void onAnimationStart(Animation animation) {
            sb.setVisibility(View.INVISIBLE);
            if (th != null) {
              th.setVisibility(View.INVISIBLE);
            }
            mMenu_common.setVisibility(View.INVISIBLE);
            mExtra_suboption_seekbar.startAnimation(finalscaleanimation);

            if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
              mAnimationPrimary.setY(0);
              mAnimationSencond.setY(0);
              mAnimationThird.setY(0);
            } else {
              mAnimationPrimary.setX(0);
              mAnimationSencond.setX(0);
              mAnimationThird.setX(0);
            }
            mAnimationPrimary.startAnimation(finalTranPri);
            mAnimationSencond.startAnimation(finalTranSec);
            if (finalTranTh != null) {
              mAnimationThird.startAnimation(finalTranTh);
            }
          }

          // At the end the icons are hidden and cleared, and the buttons hidden during the slide
          // are shown again.
          public void onAnimationEnd(Animation animation) {
            if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
              mAnimationPrimary.setY(0);
              mAnimationSencond.setY(0);
              mAnimationThird.setY(0);
            } else {
              mAnimationPrimary.setX(0);
              mAnimationSencond.setX(0);
              mAnimationThird.setX(0);
            }
            mAnimationPrimary.setVisibility(View.GONE);
            mAnimationSencond.setVisibility(View.GONE);
            mAnimationThird.setVisibility(View.GONE);

            mAnimationPrimary.setImageBitmap(null);
            mAnimationSencond.setImageBitmap(null);
            mAnimationThird.setImageBitmap(null);
            mMenu_common.setVisibility(View.VISIBLE);
            mCrop.setVisibility(View.VISIBLE);
            sb.setVisibility(View.VISIBLE);
            if (th != null) {
              th.setVisibility(View.VISIBLE);
            }
            synchronized (mAnimationObject) {
              isAnimationing = false;
              Log.d("FxEditorActivity", "hideStrokeBar isAnimationing set false");
            }
          }

          public void onAnimationRepeat(Animation animation) {
          }
        });

        mCrop.setVisibility(View.INVISIBLE);
        sb.setVisibility(View.INVISIBLE);
        if (th != null) {
          th.setVisibility(View.INVISIBLE);
        }
        scroll.setVisibility(View.VISIBLE);
        scroll.startAnimation(tranSub);
      }
    }
  }

  private void refreshFloatingPrivew() {
    // Only a live frame is drawn. With animation, the frame is shown in the animation view over a
    // hidden display view; without it, the frame is scaled to the background size and becomes the
    // display background.
    if ((FxConstants.UI_SETTINGS[FxConstants.ENABLE_DROSTE_ANIMATION_INDEX] || mSelectedEffectID == FxEffectConst.EFFECT_DROSTE) &&
      (mDrosteAnimationBitmap != null) && !mDrosteAnimationBitmap.isRecycled()) {
      if (FxConstants.UI_SETTINGS[FxConstants.ENABLE_DROSTE_ANIMATION_INDEX]) {
        mDrosteAnimationView.setImageBitmap(mDrosteAnimationBitmap);

        if(!mDrosteAnimationView.isShown()) {
          mDrosteAnimationView.setVisibility(View.VISIBLE);
        }

        if(mDisplayView.isShown()) {
          mDisplayView.setVisibility(View.INVISIBLE);
        }
      } else {
        mDrosteAnimationBitmap = FxUtility.resizeImage(mDrosteAnimationBitmap, mBackgroundWidth, mBackgroundHeight);
        mDisplayView.changeBackground(mDrosteAnimationBitmap);
      }
    }
  }

  private void updateDrostePreview() {

    // Re-renders a single droste spiral from the control view's selection and zoom, keeping the
    // crop.
    if ((mSelectedEffectID == FxEffectConst.EFFECT_DROSTE)) {
      RectF innerSelectionArea = new RectF(mFxDrosteControlView.getInnerSelectionArea());
      mDrosteZoom = mFxDrosteControlView.getDrosteZoomSize();
      mResetCrop = false;
      applyInnerOutter(innerSelectionArea, null);
    }
  }

  private void startDrostePlayer(Bitmap mDrawableImage) {
    Log.d("FxEditorActivity", "startDrostePlayer: " + mState);
    // The animation runs only before the result is final (state 1).
    if (mState != 2) {
      if (mDrostePlayer == null) {
        mDrostePlayer = AsusFxEngine.DrostePlay.getInstacnce();
      }
      mDrostePlayer.reset();
      RectF innerSelection = new RectF(mFxDrosteControlView.getInnerSelectionArea());
      if (innerSelection != null) {
        // The selection is clamped to the bitmap; e.g. for a 720 wide image a right edge of 725
        // becomes 719.
        if(innerSelection.right >= mDrawableImage.getWidth() -1)
          innerSelection.right = mDrawableImage.getWidth() -1;
        if(innerSelection.bottom >= mDrawableImage.getHeight() -1)
          innerSelection.bottom = mDrawableImage.getHeight() -1;
        Rect innerSelectionRect = new Rect((int) innerSelection.left, (int) innerSelection.top, (int) innerSelection.right, (int) innerSelection.bottom);
        // Control view shape 2 maps to player shape 1, anything else to 2
        int selectionShape = mFxDrosteControlView.getSelectionShape() == FxConstants.SHAPE_RECTANGLE ? 1 : 2;

        // The animation view gets the display view's margins so frames overlay the displayed image
        // exactly.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mDrosteAnimationView.getLayoutParams();
        int[] displayMargins = mDisplayView.getMargins();
        lp.leftMargin = displayMargins[0];
        lp.topMargin = displayMargins[1];
        lp.rightMargin = displayMargins[2];
        lp.bottomMargin = displayMargins[3];
        mDrosteAnimationView.setLayoutParams(lp);

        // Starts the player on the image with the selection, shape and frame listener, and the
        // pause icon shows it is playing.
        mDrostePlayer.init(mDrawableImage, innerSelectionRect, selectionShape, mDrosteListener);
        mDrostePlayer.start();
        mDrostePlayer.setSpeed(10f);

        mDrosteControlButton.setBackgroundResource(R.drawable.asusfx_ic_media_pause);
      }
    }
  }

  private void resumeDrostePlayer() {
    // Only a paused player is resumed, so this is safe to call from onResume at any time.
    if (mDrostePlayer != null && mDrostePlayer.getState() == AsusFxEngine.DrostePlay.State.PAUSE) {
      mDrostePlayer.resume();
      mDrosteControlButton.setBackgroundResource(R.drawable.asusfx_ic_media_pause);
    }
  }

  private void pauseDrostePlayer() {
    // Only an active player is paused, so this is safe to call from onPause at any time.
    if (mDrostePlayer != null && mDrostePlayer.getState() == AsusFxEngine.DrostePlay.State.ACTIVE) {
      mDrostePlayer.pause();
      mDrosteControlButton.setBackgroundResource(R.drawable.asusfx_ic_media_play);
    }
  }


    /**
     * The three color-lab mode buttons; a selected one marks the touch mode of the display view.
     */
    private Button mColorAccent, mColorColor, mColorGray;

    private void stopDrostePlayer() {
        Log.d("FxEditorActivity", "stopDrostePlayer");
        if (null != mDrostePlayer) {
            // Pending restart and frame messages are removed so no stale frame or restart is
            // handled after the stop.
            if (mDrostePlayer.getState() != AsusFxEngine.DrostePlay.State.INACTIVE) {
                mDrostePlayer.reset();
            }
            mDrosteControlButton.setBackgroundResource(R.drawable.asusfx_ic_media_play);
            mDrostePlayerHandler.removeMessages(112);
            mImageCallback.removeMessages(113);
        }
    }

    private void openDrosteController(Bitmap image, boolean forceDisapper) {
        // The forced path initialises the control view on the image, then makes it transparent
        // unless the controller is forced; the other path shows the already initialised
        // controller.
        if (forceDisapper) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mDrosteController.getLayoutParams();
            View all_options = findViewById(R.id.effectoption);
            int mMaskHeight = all_options.getHeight();
            lp.height = mMaskHeight;
            if (mImageMask != null) {
                mImageMask.setLayoutParams(lp);
            }

            mDrosteController.setVisibility(View.VISIBLE);
            mShowDrosteControl.setSelected(true);
            // The zoom factor is passed truncated to int.
            mFxDrosteControlView.initialize(image, mMaskHeight, (int) mDrosteZoom, mFxDrosteControlSeekbar,
                    mFxDrosteZoomControlSeekbar);

            mShowDrosteControl.setSelected(false);
            if (!mForceShowDrosteControl) {
                mDrosteController.setAlpha(0);
                all_options.bringToFront();
            }
        } else {
            mDrosteController.setAlpha(255);
            mDrosteController.setVisibility(View.VISIBLE);
            mShowDrosteControl.setSelected(true);
            mDrosteController.bringToFront();
        }
    }

    private void closeDrosteController(boolean stopPlayer) {
        if (stopPlayer)
            stopDrostePlayer();
        // A forced controller stays visible; otherwise it is hidden and its button deselected.
        if (mDrosteController.isShown() && !mForceShowDrosteControl) {
            mDrosteController.setVisibility(View.GONE);
            mShowDrosteControl.setSelected(false);
        }
    }

    private void enableSteamSelector() {
        // Toggles the steam selector; opening it sizes it like the effect list, brings it to front
        // and marks the current choice.
        if (!mSteamSelector.isShown()) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSteamSelector.getLayoutParams();
            View all_options = findViewById(R.id.effectoption);
            int mMaskHeight = all_options.getHeight();
            lp.height = mMaskHeight;
            mSteamSelector.setVisibility(View.VISIBLE);
            mSteamSelector.bringToFront();

            updateSteamSelection();
        } else {
            // close selector
            mSteamSelector.setVisibility(View.GONE);
            View all_options = findViewById(R.id.effectoption);
            all_options.bringToFront();
        }
    }

    private void enableLensFlareSelector() {
        // Toggles the lens flare selector in the same way as the steam selector.
        if (!mLensFlareSelector.isShown()) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mLensFlareSelector.getLayoutParams();
            View all_options = findViewById(R.id.effectoption);
            int mMaskHeight = all_options.getHeight();
            lp.height = mMaskHeight;
            mLensFlareSelector.setVisibility(View.VISIBLE);
            mLensFlareSelector.bringToFront();

            updateLensFlareSelection();
        } else {
            // close selector
            mLensFlareSelector.setVisibility(View.GONE);
            View all_options = findViewById(R.id.effectoption);
            all_options.bringToFront();
        }
    }

    private void moveLensFlareCenter(boolean enable_flag) {
        mDisplayView.setEditMode(FxConstants.MODE_EDIT);
    }

    private void forceCloseSteamSeletor() {
    }

    private void updateSteamSelection() {
        // Exactly the marker for the selected steam id is shown; all others are hidden.
        for (int i = 0; i < FxConstants.STEAMVIEWID.length; i++)
            if (mSelectedSteamId == FxConstants.STEAMVIEWID[i])
                mSteamSelections[i].setVisibility(View.VISIBLE);
            else
                mSteamSelections[i].setVisibility(View.INVISIBLE);
    }

    private void updateLensFlareSelection() {
        // Exactly the marker for the selected flare id is shown; all others are hidden.
        for (int i = 0; i < FxConstants.LENSFLAREVIEWID.length; i++)
            if (mSelectedLensFlareId == FxConstants.LENSFLAREVIEWID[i])
                mLensFlareSelections[i].setVisibility(View.VISIBLE);
            else
                mLensFlareSelections[i].setVisibility(View.INVISIBLE);
    }

    private void changeSteamImage() {
        // Only a live steam overlay is handed to the view.
        if (mSteamBitmap != null && !mSteamBitmap.isRecycled())
            mDisplayView.changeSecondImg(mSteamBitmap);
    }

    private void apply() {

        // Droste in state 1 stops the player, moves to state 2 and renders the spiral, which the
        // handler then saves.
        if (mSelectedEffectID == FxEffectConst.EFFECT_DROSTE) {
            if (mState == 1) {
                closeDrosteController(true);
                mState = 2;
                applyInnerOutter();
            }
        } else if (mSelectedEffectID == FxEffectConst.EFFECT_COLOR_ACCENT) {
            // Color accent in state 1 moves to state 2 and computes the mask from the picked
            // colors.
            if (mState == 1) {
                mState = 2;
                applyColorAccent(FxEffectConst.EFFECT_COLOR_MASK, mSelectedPoints);
            }
        } else if (mState == 2) {
            // for rotate case
            if (mRotationBar.isRotating() || mCurrentDisplayEffect.mRotationDegree != mDisplayView.getRotation())
                if (Math.abs(mDisplayView.getRotation()) > 0.5) {
                    // Example: a stored 90 degrees with a view rotation of -30.7 gives (90 - 30 +
                    // 360) % 360 = 60, rendered through doRotation; changes of 0.5 degrees or less
                    // snap back to 0 instead.
                    int mDoRotate = (mCurrentDisplayEffect.mRotationDegree + (int) mDisplayView.getRotation() + 360) % 360;
                    doRotation(mDoRotate);
                } else {
                    mDisplayView.setRotation((float) 0.0);
                    mRotationBar.setDegree((float) 0.0);
                }
        }
    }

    private void switchColorLabMode(int color_mode) {
        // selecting the active mode again turns it off
        if (mDisplayView.getTouchMode() == color_mode) {
            mDisplayView.switchTouchMode(FxConstants.TOUCHMODE_ADJUST);
        } else {
            mDisplayView.switchTouchMode(color_mode);
        }
        mColorAccent.setSelected(false);
        mColorColor.setSelected(false);
        mColorGray.setSelected(false);
        if (mDisplayView.isAdjustMode()) {
            closeStrokeBar(color_mode);
        } else {
            openStrokeBar(color_mode);
        }
    }

    private void openStrokeBar(int touch_mode) {
        // Each mode selects its own button and opens the stroke bar around it, passing the
        // neighbouring buttons that fly off during the slide.
        if (touch_mode == FxConstants.TOUCHMODE_GRAY) {
            mColorGray.setSelected(true);
            showStrokeBar(FxConstants.SUBOPTION_TYPE_ERASERSTROKE, mColorGray, mColorColor, R.drawable.asus_camerafx_ic_spread_n, null, 0);
        } else if (touch_mode == FxConstants.TOUCHMODE_ACCENT) {
            mColorAccent.setSelected(true);
            showStrokeBar(FxConstants.SUBOPTION_TYPE_ERASERSTROKE, mColorAccent, mColorColor, 12345, mColorGray, 12345);
        } else if (touch_mode == FxConstants.TOUCHMODE_COLOR) {
            mColorColor.setSelected(true);
            showStrokeBar(FxConstants.SUBOPTION_TYPE_SPREADSTROKE, mColorColor, null, 0, null, 0);
        }
    }

    private void closeStrokeBar(int touch_mode) {
        // Mirrors openStrokeBar, bringing back the same neighbouring buttons.
        if (touch_mode == FxConstants.TOUCHMODE_GRAY) {
            hideStrokeBar(FxConstants.SUBOPTION_TYPE_ERASERSTROKE, mColorGray, mColorColor, null);
        } else if (touch_mode == FxConstants.TOUCHMODE_ACCENT) {
            hideStrokeBar(FxConstants.SUBOPTION_TYPE_ERASERSTROKE, mColorAccent, mColorColor, mColorGray);
        } else if (touch_mode == FxConstants.TOUCHMODE_COLOR) {
            hideStrokeBar(FxConstants.SUBOPTION_TYPE_SPREADSTROKE, mColorColor, null, null);
        }
    }

    private void enableEraseMode(boolean reverseFlag) {
        // With the reverse flag, Erase toggles spread mode; without it, erase mode. The button and
        // stroke bar then follow whether the view ended in adjust mode.
        if (reverseFlag) {
            if (mDisplayView.isSpreadMode()) {
                mDisplayView.switchTouchMode(FxConstants.TOUCHMODE_ADJUST);
            } else {
                mDisplayView.switchTouchMode(FxConstants.TOUCHMODE_SPREAD);
            }
        } else if (mDisplayView.isEraseMode()) {
            mDisplayView.switchTouchMode(FxConstants.TOUCHMODE_ADJUST);
        } else {
            mDisplayView.switchTouchMode(FxConstants.TOUCHMODE_ERASE);
        }
        if (mDisplayView.isAdjustMode()) {
            mMaskErase.setSelected(false);
            hideStrokeBar(FxConstants.SUBOPTION_TYPE_ERASERSTROKE);
        } else {
            mMaskErase.setSelected(true);
            showStrokeBar(FxConstants.SUBOPTION_TYPE_ERASERSTROKE);
        }
    }

    private void enableSpreadMode(boolean reverseFlag) {
        // Mirror of enableEraseMode: with the reverse flag, Spread toggles erase mode.
        if (reverseFlag) {
            if (mDisplayView.isEraseMode()) {
                mDisplayView.switchTouchMode(FxConstants.TOUCHMODE_ADJUST);
            } else {
                mDisplayView.switchTouchMode(FxConstants.TOUCHMODE_ERASE);
            }
        } else if (mDisplayView.isSpreadMode()) {
            mDisplayView.switchTouchMode(FxConstants.TOUCHMODE_ADJUST);
        } else {
            mDisplayView.switchTouchMode(FxConstants.TOUCHMODE_SPREAD);
        }
        if (mDisplayView.isAdjustMode()) {
            mMaskSpread.setSelected(false);
            hideStrokeBar(FxConstants.SUBOPTION_TYPE_SPREADSTROKE);
        } else {
            mMaskSpread.setSelected(true);
            showStrokeBar(FxConstants.SUBOPTION_TYPE_SPREADSTROKE);
        }
    }

    private void enableRotation() {
        // Crop mode is left first, since rotation and cropping share the display view.
        if (mDisplayView.isCroping()) {
            enableCrop();
        }
        // When rotating, the bar is turned off, the live angle reset and the rotate options slid
        // away; otherwise the crop is mapped to screen coordinates and the rotation bar enabled
        // around it.
        if (mRotationBar.isRotating()) {
            mRotationBar.enableRotation(false, 0.0F, null, null);
            mDisplayView.setRotation(0.0F);
            mDisplayView.setEditMode(FxConstants.MODE_EDIT);
            hideExtraSuboptionWOCrop(mRotate, 3);
        } else {
            Matrix matrix = mDisplayView.getDisplayMatrix();
            RectF crop = null;
            if (mDisplayView.getCrop() != null) {
                crop = new RectF(mDisplayView.getCrop());
            }
            RectF screen = new RectF(mDisplayView.getScreenImageBounds());
            // Without a crop the whole screen image bounds are used.
            if (crop == null) {
                crop = new RectF(screen);
                Log.e("FxEditorActivity", "enableRotation crop is null");
            }
            matrix.mapRect(crop);
            mRotationBar.enableRotation(true, mDisplayView.getRotation(), crop, screen);
            mDisplayView.setEditMode(FxConstants.MODE_ROTATE);
            showExtraSuboptionWOCrop(mRotate, 3);
        }
    }

    private void doRotation(int degree) {
        // Example: 450 + 360 = 810, and 810 % 360 = 90; -90 gives 270.
        applyEffect(mSelectedEffectID, mCurrentDisplayEffect.mFilp, (degree + 360) % 360);
    }

    private void enableCrop() {
        if (mDisplayView.isRotating()) {
            enableRotation();
        }
        if (!mDisplayView.isCroping()) {
            mDisplayView.setEditMode(FxConstants.MODE_CROP);
            showCropMenu();
        } else {
            mDisplayView.setEditMode(FxConstants.MODE_EDIT);
            hideCropMenu();
        }
        mCropRect = mDisplayView.getCrop();
    }

    private void setCropAreaRatio(int ratio) {
        // The ratio is recorded and shown even outside crop mode, so it can be restored later; the
        // crop frame changes only in crop mode.
        mCropRatio = ratio;
        setCropSelectedState(ratio);
        if (mDisplayView.isCroping()) {
            switch (ratio) {
                case FxConstants.CROP_RATIO_ORIGINAL:
                    mDisplayView.resetCropSize();
                    break;
                case FxConstants.CROP_RATIO_FREE:
                    mDisplayView.applyFreeAspect();
                    break;
                case FxConstants.CROP_RATIO_11:
                    mDisplayView.applySquareAspect();
                    break;
                case FxConstants.CROP_RATIO_34:
                    mDisplayView.applyAspect(3.0F, 4.0F);
                    break;
                case FxConstants.CROP_RATIO_43:
                    mDisplayView.applyAspect(4.0F, 3.0F);
                    break;
                case FxConstants.CROP_RATIO_169:
                    mDisplayView.applyAspect(16.0F, 9.0F);
                    break;
                default:
                    break;
            }
            mCropRect = mDisplayView.getCrop();
        }
    }

    private void applyEffect(int effect_id, boolean flip, int degree) {
        // Zoom carries over from the current effect while flip and rotation take the new values;
        // the result comes back as MSG_APPLY_EXTRA_EFFECT.
        FxImageEffect effect = new FxImageEffect();
        effect.mEffect = effect_id;
        effect.mZoomSize = mCurrentDisplayEffect.mZoomSize;
        effect.mFilp = flip;
        effect.mRotationDegree = degree;
        mCurrentDisplayEffect = effect;
        if (FxConstants.DEBUG)
            Log.d("FxEditorActivity", "applyEffect");
        openProgressBar(getResources().getString(R.string.asus_camerafx_processing), false);
        AsyncFxImageEffectProcessor task = new AsyncFxImageEffectProcessor(this, FxConstants.MSG_APPLY_EXTRA_EFFECT, effect);
        // prefer the already decoded bitmap, fall back to loading from the uri
        if (mResizedOriginBitmap != null && !mResizedOriginBitmap.isRecycled()) {
            task.execute(mResizedOriginBitmap);
        } else {
            task.execute(getImageUri());
        }
        synchronized (mObject) {
            mTaskPool.add(task);
        }
    }

    private void applyZoomSize(int value) {
        // Only one zoom worker runs at a time; a change while one is alive is dropped, not queued.
        if (mZoomThread != null && mZoomThread.isAlive()) {
            Log.w("FxEditorActivity", "applyZoomSize mZoomThread alive: " + mZoomThread.isAlive());
        } else {
            // seek bar value is centered at 50
            int zoom = value - 50;
            // Example: a seekbar value of 70 gives a zoom of +20. The zoom must differ from the
            // current one and the preview must exist.
            if (mCurrentDisplayEffect.mZoomSize != zoom && mResizedOriginBitmap != null) {
                final Rect region = new Rect(FxUtility.calculateZoomSize(mResizedOriginBitmap, zoom));
                mCurrentDisplayEffect.mZoomSize = zoom;
                openProgressBar(getResources().getString(R.string.asus_camerafx_processing), false);
                mZoomThread = new Thread() {
                    @Override
                    public void run() {
                        long time = System.currentTimeMillis();
                        // Runs off the UI thread and writes mBackgroundImage directly; the elapsed
                        // milliseconds reach mImageCallback as EFFECT_POLAR_PANORAMA_ZOOM.
                        mBackgroundImage = AsusFxEngine.polarPanorama(mResizedOriginBitmap, region,
                                mCurrentDisplayEffect.mFilp, mCurrentDisplayEffect.mRotationDegree);
                        Message.obtain(mImageCallback, FxEffectConst.EFFECT_POLAR_PANORAMA_ZOOM, Long.valueOf(System.currentTimeMillis() - time))
                                .sendToTarget();
                    }
                };
                mZoomThread.start();
            } else {
                Log.w("FxEditorActivity", "Can't applyZoomSize: " + (mResizedOriginBitmap == null));
            }
        }
    }

    private void applyInnerOutter() {
        // With the droste control, only its inner area is used; otherwise both areas come from the
        // display view in screen space and are mapped back through the inverse display matrix.
        if (FxConstants.UI_SETTINGS[FxConstants.USE_DROSTE_CONTROL_INDEX]) {
            RectF inner = new RectF(mFxDrosteControlView.getInnerSelectionArea());
            applyInnerOutter(inner, null);
        } else {
            RectF inner = new RectF(mDisplayView.getInnerSelectionArea());
            RectF outter = new RectF(mDisplayView.getOutterSelectionArea());
            Matrix inverseMatrix = mDisplayView.getDisplayMatrixInverse();
            // map the selection from screen to image coordinates
            if (inverseMatrix != null) {
                inverseMatrix.mapRect(inner);
                inverseMatrix.mapRect(outter);
            }
            applyInnerOutter(inner, outter);
        }
    }

    /**
     * Records the selection in the effect and renders the spiral on a worker thread from the
     * resized preview. Every completed render ends in EFFECT_DROSTE_SPIRAL, whose handler saves
     * the image, so shape changes and preview updates also save.
     */
    private void applyInnerOutter(RectF innerRect, RectF outterRect) {
        mDisplayView.setEditMode(FxConstants.MODE_EDIT);
        int select_shape = mDisplayView.getSelectionShape();
        if (FxConstants.UI_SETTINGS[FxConstants.USE_DROSTE_CONTROL_INDEX]) {
            select_shape = mFxDrosteControlView.getSelectionShape();
        }
        final int shape = select_shape;
        final RectF inner = new RectF(innerRect);
        // A missing outer area becomes an empty rectangle, so rectOut stays null in the worker.
        RectF f = outterRect == null ? new RectF(0.0F, 0.0F, 0.0F, 0.0F) : outterRect;
        final RectF outter = new RectF(f);
        // The inner area is clamped to the background bitmap so the engine gets an area inside the
        // image.
        if (inner.right >= mBackgroundImage.getWidth() - 1) {
            inner.right = mBackgroundImage.getWidth() - 1;
        }
        if (inner.bottom >= mBackgroundImage.getHeight() - 1) {
            inner.bottom = mBackgroundImage.getHeight() - 1;
        }
        mCurrentDisplayEffect.mDrosteZoom = mDrosteZoom;
        mCurrentDisplayEffect.mSelectionShape = shape;
        mCurrentDisplayEffect.mInnerRect = inner;
        mCurrentDisplayEffect.mOutterRect = outter;
        if (FxConstants.DEBUG) {
            Log.d("FxEditorActivity", "applyInnerOutter: " + inner.toString() + ", outter: " + outter.toString()
                    + ", mDrosteZoom: " + mDrosteZoom + ", shape: " + shape);
        }
        openProgressBar(getResources().getString(R.string.asus_camerafx_processing), false);
        Thread thread = new Thread() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                if (inner != null && outter != null) {
                    Rect rectIn = new Rect((int) inner.left, (int) inner.top, (int) inner.right, (int) inner.bottom);
                    Rect rectOut = null;
                    if (outter.width() > 0.0F && outter.height() > 0.0F) {
                        rectOut = new Rect((int) outter.left, (int) outter.top, (int) outter.right,
                                (int) outter.bottom);
                    }
                    try {
                        if (shape == FxConstants.SHAPE_RECTANGLE) {
                            if (rectOut != null) {
                                mBackgroundImage = AsusFxEngine.drosteEffect(mResizedOriginBitmap, rectIn,
                                        mDrosteZoom, true, mResizedOriginBitmap.getWidth(),
                                        mResizedOriginBitmap.getHeight(), 1);
                            } else {
                                mBackgroundImage = AsusFxEngine.drosteEffect(mResizedOriginBitmap, rectIn,
                                        mDrosteZoom, true, mResizedOriginBitmap.getWidth(),
                                        mResizedOriginBitmap.getHeight(), 1);
                            }
                        } else {
                            // keep the aspect ratio of the inner selection
                            int requestW = mResizedOriginBitmap.getWidth();
                            int requestH = mResizedOriginBitmap.getHeight();
                            if (rectIn.width() >= rectIn.height()) {
                                requestH = (int) (requestW * ((float) rectIn.height() / rectIn.width()));
                            } else {
                                requestW = (int) (requestH * ((float) rectIn.width() / rectIn.height()));
                            }
                            if (rectOut != null) {
                                mBackgroundImage = AsusFxEngine.drosteEffect(mResizedOriginBitmap, rectIn,
                                        mDrosteZoom, true, requestW, requestH, 2);
                            } else {
                                mBackgroundImage = AsusFxEngine.drosteEffect(mResizedOriginBitmap, rectIn,
                                        mDrosteZoom, true, requestW, requestH, 2);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("FxEditorActivity", "Exception: " + e);
                        // -1 marks failure, so the handler gets EFFECT_DROSTE_SPIRAL with a null object
                        // instead of the elapsed milliseconds.
                        time = -1L;
                    }
                }
                if (time == -1L) {
                    Message.obtain(mImageCallback, FxEffectConst.EFFECT_DROSTE_SPIRAL, null).sendToTarget();
                } else {
                    Message.obtain(mImageCallback, FxEffectConst.EFFECT_DROSTE_SPIRAL, Long.valueOf(System.currentTimeMillis() - time))
                            .sendToTarget();
                }
            }
        };
        thread.start();
    }

    private void addColor(int x, int y) {
        // Negative positions are ignored; a position outside the bitmap throws in getPixel and
        // leaves the color at 0.
        if (x >= 0 && y >= 0) {
            Point p = new Point(x, y);
            int color = 0;
            try {
                color = mBackgroundImage.getPixel(x, y);
            } catch (Exception e) {
                Log.e("FxEditorActivity", "[addColor]: can't get pixel rgb on [" + x + ", " + y + "]");
            }
            // store the color in the first selected color slot
            for (int i = 0; i < mSelectColorButtons.length; i++) {
                if (!mSelectColorButtons[i].isSelected()) {
                    continue;
                }
                mSelectColorButtons[i].setBackgroundColor(color);
                FxSelectedPoint point = new FxSelectedPoint(p, color, FxConstants.MASKDEFAULTTHREADHOLD);
                if (mSelectedPoints.containsKey(i)) {
                    mSelectedPoints.remove(Integer.valueOf(i));
                }
                mSelectedPoints.put(i, point);
                if (FxConstants.DEBUG)
                    Log.d("FxEditorActivity", "addColor index: " + i + ", point: " + point.toString());
                break;
            }
            updateMenuItems(mSelectedEffectID);
        }
    }

    private void setAdjustColors() {
        // Adds one square view per picked color, in slot order, each id set to its slot so
        // mAdjustColorListener can find the point.
        int view_size = (int) getResources().getDimension(R.dimen.optionmenu_icon);
        // spread the color views evenly across the option bar
        int margin = (mSUBOPTION_AdjustColor.getWidth() - mSelectedPoints.size() * view_size)
                / (mSelectedPoints.size() + 1);
        for (int i = 0; i < mSelectColorButtons.length; i++) {
            FxSelectedPoint point = mSelectedPoints.get(i);
            if (point != null) {
                ImageView imageview = new ImageView(this);
                imageview.setId(i);
                imageview.setBackgroundColor(point.color);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(view_size, view_size);
                params.leftMargin = margin;
                imageview.setOnClickListener(mAdjustColorListener);
                mSUBOPTION_AdjustColor.addView(imageview, params);
            }
        }
    }

    /**
     * Returns the first point with exactly this color in the map's iteration order, or null; two
     * slots with the same color cannot be told apart.
     */
    private FxSelectedPoint findSelectedPointByColor(int color) {
        FxSelectedPoint point = null;
        Iterator<Map.Entry<Integer, FxSelectedPoint>> iter = mSelectedPoints.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, FxSelectedPoint> entry = iter.next();
            FxSelectedPoint p = entry.getValue();
            if (p.color == color) {
                point = p;
                break;
            }
        }
        return point;
    }

    private static final String TAG = "FxEditorActivity";

    /**
     * Result message codes for the worker threads below; the handler matches them to decide how to
     * refresh.
     */
    private static final int MESSAGE_SUNLIGHT_FINISH = 9;
    private static final int MESSAGE_STEAM_1_FINISH = 10;
    private static final int MESSAGE_STEAM_2_FINISH = 11;
    private static final int MESSAGE_PIXELIZATION_FINISH = 12;
    private static final int MESSAGE_CARTOON_FINISH = 13;
    private static final int MESSAGE_LENS_FLARE_FINISH = 14;
    /**
     * Posted by AsyncFxImageEffectProcessor when loading or processing fails.
     */
    private static final int MESSAGE_EFFECT_PROCESSING_FAIL = 501;

    private static final int CURRENT_KEY_EFFECT = 1;
    /**
     * Same value as the "result shown" state 2; applyLensFlare sets mState to it.
     */
    private static final int STATE_PROCESSING = 2;

    private void applyColorAccent(final int msg, final Map<Integer, FxSelectedPoint> points) {
        // A running mask worker makes further requests return at once, so a threshold change
        // during processing is not applied.
        if (mColorLabThread != null) {
            if (mColorLabThread.isAlive()) {
                Log.w(TAG, "applyColorAccent mColorLabThread alive: " + mColorLabThread.isAlive());
                return;
            }
        }
        if (FxConstants.DEBUG)
            Log.d(TAG, "applyColorAccent points");

        openProgressBar(getResources().
                    getString(R.string.asus_camerafx_processing), false);
        mColorLabThread = new Thread() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                Matrix out = new Matrix();
                // The background is checked again before each step and reloaded from the preview
                // if it is missing or recycled.
                checkBackgoundImage();
                float[] values = new float[9];
                out.getValues(values);
                checkBackgoundImage();
                // Computes the mask from the picked points, then the grayscale layer; without
                // color-lab mode the three are merged into the new background.
                mMaskLevel = FxOpenCVUtility.cvtRGB2LAB(mBackgroundImage,
                            points,
                            1.0F,
                            1.0F,
                            mLogBuilder);
                checkBackgoundImage();
                mSecondLevel = FxUtility.toGrayscale(mBackgroundImage);
                if(!FxConstants.UI_SETTINGS[FxConstants.ENABLE_COLORLAB_COLOR_INDEX]) {
                    mBackgroundImage = FxUtility.combindBitmap(mBackgroundImage,
                                                               mSecondLevel,
                                                               mMaskLevel,
                                                               0);
                }

                // msg is EFFECT_COLOR_MASK for the first apply and EFFECT_COLOR_MASK_THREADHOLD
                // for threshold changes; both handler branches refresh the display.
                Message.obtain(mImageCallback, msg,
                        Long.valueOf(System.currentTimeMillis() - time)).sendToTarget();
            }
        };
        mColorLabThread.start();
    }

    /**
     * The display view's selection is mapped to image coordinates and stored in the effect; the
     * sunlight centre is its centre and the radius half its width.
     */
    private void applySunlight() {
        mDisplayView.setEditMode(FxConstants.MODE_EDIT);
        final RectF inner = new RectF(mDisplayView.getInnerSelectionArea());
        Matrix InverseMatrix = mDisplayView.getDisplayMatrixInverse();

        if (InverseMatrix != null) {
            InverseMatrix.mapRect(inner);
        }

        mCurrentDisplayEffect.mInnerRect = inner;
        if (FxConstants.DEBUG)
            Log.d(TAG, "applySunlight inner: " + inner.toString());
        openProgressBar(getResources().
                    getString(R.string.asus_camerafx_processing), false);
        Thread thread = new Thread() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                if (inner != null) {
                    Rect rectIn = new Rect((int)inner.left, (int)inner.top,
                            (int)inner.right, (int)inner.bottom);
                    try {
                        mBackgroundImage = AsusFxEngine.sunLightEffect(mResizedOriginBitmap,
                                rectIn.width() / 2,rectIn.centerX(), rectIn.centerY());
                    }
                    catch(Exception ex) {
                        Log.e(TAG, "Exception: " + ex);
                        // -1 marks a failure, so the handler gets a null object and only closes
                        // the progress UI.
                        time = -1;
                    }
                }

                if (time == -1)
                    Message.obtain(mImageCallback, MESSAGE_SUNLIGHT_FINISH, null).sendToTarget();
                else
                    Message.obtain(mImageCallback, MESSAGE_SUNLIGHT_FINISH,
                            Long.valueOf(System.currentTimeMillis() - time)).sendToTarget();
            }
        };
        thread.start();
    }

    private void applySteam(final int steamcase) {
        mDisplayView.setEditMode(FxConstants.MODE_EDIT);

        if (FxConstants.DEBUG)
            Log.d(TAG, "applySteam");

        // Case 1 discards the old overlay to build a new one; other cases reuse a live one and
        // report at once with a Long of -1.
        if (steamcase == 1) {
            if (mSteamBitmap != null) {
                mSteamBitmap.recycle();
                mSteamBitmap = null;
            }
        } else {
            // Reuse the steam bitmap that is already built
            if (mSteamBitmap != null &&
                    !mSteamBitmap.isRecycled()) {
                Message.obtain(mImageCallback, MESSAGE_STEAM_1_FINISH,
                        new Long(-1)).sendToTarget();

                return;
            }
        }
        openProgressBar(getResources().
                    getString(R.string.asus_camerafx_processing), false);
        Thread thread = new Thread() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                // Case 0 drops the mask reference before building.
                if (steamcase == 0)
                    mMaskLevel = null;
                // The chosen steam picture is scaled to the background and combined with a blurred
                // copy of the background.
                Bitmap rainWindow = FxUtility.resizeImage(
                                           BitmapFactory.decodeResource(getResources(),
                                           FxUtility.getSteamImageID(mSelectedSteamId)),
                                           mBackgroundImage.getWidth(),
                                           mBackgroundImage.getHeight());

                 mSteamBitmap = FxUtility.combindBitmap(
                                           FxOpenCVUtility.blurImage(mBackgroundImage, 23),
                                           rainWindow, null, 0);
                if (rainWindow != null) {
                    rainWindow.recycle();
                    rainWindow = null;
                }

                // Case 1 reports MESSAGE_STEAM_2_FINISH, which only swaps the overlay; other cases
                // report MESSAGE_STEAM_1_FINISH, which refreshes the display.
                int msg = MESSAGE_STEAM_1_FINISH;
                if (steamcase == 1)
                    msg = MESSAGE_STEAM_2_FINISH;
                Message.obtain(mImageCallback, msg,
                        Long.valueOf(System.currentTimeMillis() - time)).sendToTarget();
            }
        };
        thread.start();
    }

    private void applyPixelization() {
        mDisplayView.setEditMode(FxConstants.MODE_EDIT);
        if (FxConstants.DEBUG)
            Log.d(TAG, "applyPixelization");
        // A live cached result is reported at once with a Long of -1 instead of reprocessing.
        if (mPixelizationBitmap != null &&
                !mPixelizationBitmap.isRecycled()) {
            Message.obtain(mImageCallback, MESSAGE_PIXELIZATION_FINISH,
                    new Long(-1)).sendToTarget();
        } else {
            openProgressBar(getResources().
                        getString(R.string.asus_camerafx_processing), false);
            Thread thread = new Thread() {
                @Override
                public void run() {
                    long time = System.currentTimeMillis();
                    mMaskLevel = null;
                    // Pixelize at half size, then scale back up
                    Bitmap tmp = FxUtility.resizeImage(mBackgroundImage,
                               mBackgroundImage.getWidth() / 2,
                               mBackgroundImage.getHeight() / 2);
                    tmp = FxOpenCVUtility.doPixelizationBitmap(tmp);
                    mPixelizationBitmap = FxUtility.resizeImage(tmp,
                                    mBackgroundImage.getWidth(),
                                    mBackgroundImage.getHeight());
                    Message.obtain(mImageCallback, MESSAGE_PIXELIZATION_FINISH,
                            Long.valueOf(System.currentTimeMillis() - time)).sendToTarget();

                    // The result is posted before the intermediate bitmap is recycled.
                    if (tmp != null) {
                        tmp.recycle();
                        tmp = null;
                    }
                }
            };
            thread.start();
        }
    }

    private void applyCartoon() {
        mDisplayView.setEditMode(FxConstants.MODE_EDIT);
        if (FxConstants.DEBUG)
            Log.d(TAG, "applyCartoon: " + mDrawEdge.isSelected());
        // The edge flag is stored in the effect so the save uses it.
        mCurrentDisplayEffect.mDrawEdge = mDrawEdge.isSelected();
        openProgressBar(getResources().
                    getString(R.string.asus_camerafx_processing), false);
        Thread thread = new Thread() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                // The helper is built once from the preview and reused; each call renders at the
                // current background size.
                if (mCartoon == null) {
                    mCartoon = AsusFxEngine.createCartoonHelper(mResizedOriginBitmap, 1);
                }
                mBackgroundImage = mCartoon.createBitmap(mDrawEdge.isSelected(),
                                    mBackgroundImage.getWidth(),
                                    mBackgroundImage.getHeight());
                Message.obtain(mImageCallback, MESSAGE_CARTOON_FINISH,
                        Long.valueOf(System.currentTimeMillis() - time)).sendToTarget();
            }
        };
        thread.start();
    }

    private void applyLensFlare(final int id) {
        // The flare is drawn on the UI thread through post; the worker only measures and reports,
        // and the handler then refreshes the display.
        mState = STATE_PROCESSING;
        if (FxConstants.DEBUG)
            Log.d(TAG, "applyLensFlare()");
        openProgressBar(getResources().
                    getString(R.string.asus_camerafx_processing), false);
        Thread thread = new Thread() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                mDisplayView.post(new Runnable() {
                    @Override
                    public void run() {
                        mDisplayView.changeFlareBitmap(id);
                    }
                });
                if (time == -1)
                    Message.obtain(mImageCallback, MESSAGE_LENS_FLARE_FINISH, null).sendToTarget();
                else
                    Message.obtain(mImageCallback, MESSAGE_LENS_FLARE_FINISH,
                            Long.valueOf(System.currentTimeMillis() - time)).sendToTarget();
            }
        };
        thread.start();
    }

    // Reloads the background image from the original when it is missing or recycled
    private void checkBackgoundImage() {
        // Example: if the background was recycled by a reset while a worker was running, it is
        // rebuilt from the preview, reloading the preview from the URI first if that is gone too.
        if (mBackgroundImage == null || 
                mBackgroundImage.isRecycled()) {
            if (mResizedOriginBitmap == null || 
                    mResizedOriginBitmap.isRecycled()) {
                mResizedOriginBitmap = FxImageLoader.loadPreviewOriginalImage(getApplicationContext(),
                    getImageUri(), CURRENT_KEY_EFFECT,
                    (int)FxConstants.IMAGE_PREVIEW_SIZE,
                    (int)FxConstants.IMAGE_PREVIEW_SIZE);
            }
            mBackgroundImage = FxUtility.copyBitmap(mResizedOriginBitmap);
        }
    }

    /**
     * Loads or takes the preview, applies a panorama effect or passes it through, and reports the
     * result or the error to mImageCallback.
     */
    private class AsyncFxImageEffectProcessor extends AsyncTask<Object, Void, Bitmap> {
        private Context mContext;
        private Throwable mError;
        private int mCallBackMsg;
        private FxImageEffect mEffect;

        public AsyncFxImageEffectProcessor(Context cxt, FxImageEffect effect) {
            // The callback message defaults to the effect id, so the result lands in that effect's
            // handler branch, e.g. the panorama cache branch.
            this(cxt, effect.mEffect, effect);
        }

        /**
         * An explicit callback message is used for rotation and flip, which return
         * MSG_APPLY_EXTRA_EFFECT.
         */
        public AsyncFxImageEffectProcessor(Context cxt, int msg, FxImageEffect effect) {
            mContext = cxt;
            mCallBackMsg = msg;
            mEffect = effect;
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            // A null input returns null with no error, so onPostExecute posts the callback message
            // with a null bitmap.
            if (params[0] == null) return null;
            long time =  System.currentTimeMillis();
            mError = null;
            Bitmap result = null, mInput = null;
            try {
                // A URI is loaded at preview size; any other type is rejected as an unacceptable
                // format.
                if (params[0] instanceof Uri) {
                    mInput = getResizedImage((Uri)params[0]);
                } else if(params[0] instanceof Bitmap) {
                    mInput = Bitmap.createBitmap((Bitmap)params[0]);
                } else {
                    mError = new Exception("input:unacceptableformat");
                    return null;
                }
            } catch(Exception ex) {
                // Load errors are marked with "input:" so the handler shows the broken-image text.
                mError = new Exception("input:brokenimage");
                Log.e("AsyncFxImageEffectProcessor", "load origin image Exception: " + ex);
            }
            if (mInput != null && mError == null) {

                try {
                    // Panorama effects render with the effect's zoom, flip and rotation; the first
                    // load also sets mResizedOriginBitmap when none exists yet.
                    if (mEffect.mEffect == FxEffectConst.EFFECT_POLAR_PANORAMA ||
                        mEffect.mEffect == FxEffectConst.EFFECT_WORMHOLE) {
                        Rect region = new Rect(FxUtility.calculateZoomSize(mInput,
                                                                   mEffect.mZoomSize));
                        result = AsusFxEngine.polarPanorama(mInput, region,
                                                       mEffect.mFilp,
                                                       mEffect.mRotationDegree);
                        if(mResizedOriginBitmap == null)
                           mResizedOriginBitmap = FxUtility.copyBitmap(mInput);
                    } else if (mEffect.mEffect == FxEffectConst.EFFECT_NONE ||
                                mEffect.mEffect == FxEffectConst.EFFECT_DROSTE ||
                                mEffect.mEffect == FxEffectConst.EFFECT_COLOR_ACCENT) {
                        // No-effect, droste and color accent return the preview for the handler to
                        // store.
                        result = FxUtility.copyBitmap(mInput);
                    }
                } catch(OutOfMemoryError ex) {
                    mError = ex;
                    Log.e("AsyncFxImageEffectProcessor", "OOM: " + ex);
                } catch(Exception ex) {
                    mError = ex;
                    Log.e("AsyncFxImageEffectProcessor", "Exception: " + ex);
                } finally {
                    // The working input is recycled whatever the outcome, after the result has
                    // been made.
                    if (mInput != null) {
                        mInput.recycle();
                    }
                }
                if (FxConstants.DEBUG)
                    Log.e("AsyncFxImageEffectProcessor", "time: " + (System.currentTimeMillis() - time));
            } else {
                // A null input from loading, with no other error, is reported as "input:null".
                if(mError == null)
                    mError = new Exception("input:null");
            }
            return result;
        }

        private Bitmap getResizedImage(Uri uri) {
            // Loads the image scaled to the preview size; the size is logged when loading
            // succeeds.
            Bitmap bmp = FxImageLoader.loadPreviewOriginalImage(mContext,
                    uri, CURRENT_KEY_EFFECT, (int)FxConstants.IMAGE_PREVIEW_SIZE,
                    (int)FxConstants.IMAGE_PREVIEW_SIZE);

            if (bmp != null) {
                    Log.d("AsyncFxImageEffectProcessor", "getResizedImage: "
                        + uri.toString() + ", " 
                        + bmp.getWidth() + " x " 
                        + bmp.getHeight());
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread: an error goes to the failure branch, otherwise the bitmap
            // goes to mCallBackMsg, and the task then removes itself from the pool under the lock.
            if(mError != null) {
                Message.obtain(mImageCallback, MESSAGE_EFFECT_PROCESSING_FAIL, mError).sendToTarget();
            } else {
                Message.obtain(mImageCallback, mCallBackMsg, result).sendToTarget();
            }
            synchronized(mObject) {
                mTaskPool.remove(this);
            }
        }
    }

}
