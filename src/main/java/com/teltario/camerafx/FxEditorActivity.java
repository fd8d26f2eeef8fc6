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

public class FxEditorActivity extends Activity implements View.OnClickListener {
  private final String TAG = "FxEditorActivity";

  // For Monkey
  private boolean mFocusMonkey = false;
  private boolean mLowMemoryDevice = false;
  private int mSelectedSteamId = FxConstants.STEAMVIEWID[0];
  private int mSelectedLensFlareId = FxConstants.LENSFLAREVIEWID[0];
  private long mProcessingTime;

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
  private FxSeekBar mFxSeekbar;
  private FxSeekBar mFxDrosteControlSeekbar;
  private FxSeekBar mFxDrosteZoomControlSeekbar;
  private FxDrosteControlView mFxDrosteControlView;
  private ImageView mImageMask;
  private TextView mHint;
  private float mHintY;

  private LinearLayout mExtra_option;
  private LinearLayout mExtra_suboption_rotate;
  private LinearLayout mExtra_suboption_crop;
  private LinearLayout mExtra_suboption_seekbar;
  private LinearLayout mSUBOPTION_AdjustColor;
  private LinearLayout mDrosteController;

  private RectF mCropRect;

  private ArrayList<AsyncTask> mTaskPool = new ArrayList<AsyncTask>();

  private FxAsyncImageSaver mSaver;
  private ImageView mEffects[];
  private ImageView[] mSelections;
  private FxImageEffect mCurrentDisplayEffect = new FxImageEffect();
  private Map<Integer, FxSelectedPoint> mSelectedPoints = new HashMap<Integer, FxSelectedPoint>();

  private Stack<Operation> mUndoOperations = new Stack<Operation>();
  private Stack<Operation> mRedoOperations = new Stack<Operation>();
  private RectF mImageRect;

  private Button mMenuShow;
  private Button mMenuApply;
  private Button mMenuCancel;
  private Button mMenuDone;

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

  private Button[] mSelectColorButtons = new Button[3];

  private Button mColorGray;
  private Button mColorColor;
  private Button mColorAccent;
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
  private int mBackgroundWidth;
  private int mBackgroundHeight;
  private Bitmap mBackgroundImage;
  private Bitmap mEraseBitmap;
  // Ignores action bar clicks while an animation or the progress bar is running.
  private View.OnClickListener mActionbarMenuListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      if (!isAnimationing
          && (mProgressbar == null || mProgressbar.getVisibility() != View.VISIBLE)) {
        int id = v.getId();
        if (id == R.id.done) {
          // For droste, Done applies the effect instead of saving directly.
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
  private StringBuilder mLogBuilder = new StringBuilder();
  private Object mObject = new Object();
  private Object mAnimationObject = new Object();
  private ProgressDialog mProgressDialog;
  private ProgressBar mProgressbar;
  private RelativeLayout mMaskDropperView;
  private ImageView mMaskColorDropper;
  private ImageView mMaskColorDropperMask;
  private TextView mInfo;
  private int mScreenWidth;
  private int mScreenHeight;
  private float mTouchStartX;
  private float mTouchStartY;
  private boolean mLaunchByMe = false;
  private boolean mIsOriginImageExisted = true;
  private boolean mResetCrop = true;
  private Uri mImageUri;

  private boolean mReverseMaskFlag = false;

  private EasyTracker mGATracker;
  private boolean isAnimationing = false;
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
  private long mImageId = -1;
  private Bitmap mResizedOriginBitmap;
  private Bitmap mPolorPanoramaBitmap;

  private Bitmap mWormholeBitmap;
  private Bitmap mPixelizationBitmap;
  private Bitmap mSecondLevel;
  private Bitmap mMaskLevel;
  private AsusFxEngine.CartoonHelper mCartoon;

  private int mAnimationMargin = 30;

  // zoom stuff
  private Thread mZoomThread = null;
  private Thread mColorLabThread = null;

  // droste stuff
  private Bitmap mDrosteAnimationBitmap;
  private ImageView mDrosteAnimationView;
  private float mDrosteZoom = 0;
  private AsusFxEngine.DrostePlay mDrostePlayer;

  private int mZoomValue = 50;
  private int mFocusEffect = -1;
  private int mSelectedEffectID = FxEffectConst.DEFAULT_EFFECT;
  private int mState = 0;
  private int mCropRatio = 0;
  private String mMonkeyCase = "POLAR_PANORAMA";

  // Loads the bundled OpenCV library.
  static {
    if (!OpenCVLoader.initDebug()) {

    }
  }

  private Handler mImageCallback = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      // Stays null in branches that get no bitmap, so only bitmaps received in this message are
      // recycled at the end.
      Bitmap mTmpBackgroundImage = null;
      if (msg.what == 101) {

        checkProgressStatus();

        mTmpBackgroundImage = (Bitmap) msg.obj;

        // Keep a copy, the received bitmap is recycled below.
        mBackgroundImage = FxUtility.copyBitmap(mTmpBackgroundImage);
        // Reset rotate degree.
        mDisplayView.setRotation(0);
        mDisplayView.changeBackground(mBackgroundImage);
        // Reset to 0.
        if (mRotationBar.isShowingIndicator()) {
          // Resets the indicator to 0 only if it is visible, so the rotation bar matches the
          // rotation reset above.
          mRotationBar.showIndicator(true, 0);
        }
      } else if (msg.what == 4 || msg.what == 8) {
        if (msg.obj != null) {

          // Add for log
          Long a = (Long) msg.obj;
          // msg.obj is the processing time as a Long. A null obj means no result, and only the
          // progress state is updated.
          mLogBuilder.append("\nThread Process: " + a.longValue());

          refreshDisplayView(false);
        } else {
          checkProgressStatus();
        }
      } else if (msg.what == 102) {
        mCropRect = mDisplayView.getCrop();
      } else if (msg.what == 103) {
        apply();
      } else if (msg.what == 104) {
        Float value = (Float) msg.obj;

        mDisplayView.setRotation(value);

      } else if (msg.what == 105) {
        Float value = (Float) msg.obj;
        // 105 carries a delta added to the current rotation; 104 above sets an absolute angle.
        final float deg = mDisplayView.getRotation() + value;
        mDisplayView.setRotation(deg);
      } else if (msg.what == 106) {

        if (mSelectedEffectID == FxEffectConst.EFFECT_COLOR_ACCENT && mState == 1) {
        }
      } else if (msg.what == 107) {
        mHint.setVisibility(View.VISIBLE);
        addColor(msg.arg1, msg.arg2);
        // When UI_SETTINGS[0] is off, the effect is applied as soon as one color has been picked,
        // and the hint is hidden again.
        if (!FxConstants.UI_SETTINGS[0]
            && mSelectedPoints.size() > 0) {
          mHint.setVisibility(View.INVISIBLE);
          apply();
        }

      } else if (msg.what == 108) {
        mEraseBitmap = FxUtility.copyBitmap(mDisplayView.getEraseBitmap());
      } else if (msg.what == 109) {
        // Auto-applies only during a monkey test run with mFocusMonkey set. In normal use, 109 is
        // ignored.
        if (ActivityManager.isUserAMonkey() && mFocusMonkey) {
          apply();
        }
      } else if (msg.what == 110) {

        // Starts again from the resized original, so each seekbar change is applied to the
        // unedited image rather than to the previous result.
        mBackgroundImage = mResizedOriginBitmap;

        if (mFxSeekbar.getSeekbarType() == 1) {
          mZoomValue = mFxSeekbar.getProgress();
          applyZoomSize(mZoomValue);
        } else if (mFxSeekbar.getSeekbarType() == 2) {

          int color = mFxSeekbar.getProgressColor();
          int progress = mFxSeekbar.getProgress();
          // A seekbar color that matches no selected point changes nothing and triggers no
          // reprocessing.
          FxSelectedPoint selectedPoint = findSelectedPointByColor(color);
          if (selectedPoint != null) {
            selectedPoint.setThreadHold(progress);
            applyColorAccent(8, mSelectedPoints);
          }
        } else if (mFxSeekbar.getSeekbarType() == 4) {
          Log.d(TAG, "stroke size: " + mFxSeekbar.getProgress());
          mDisplayView.setStrokeSize(mFxSeekbar.getProgress());
        } else if (mFxSeekbar.getSeekbarType() == 5) {
          Log.d(TAG, "stroke size: " + mFxSeekbar.getProgress());
          mDisplayView.setStrokeSize(mFxSeekbar.getProgress());
        }

      } else if (msg.what == 501) {

        checkProgressStatus();

        Throwable e1 = (Throwable) msg.obj;
        String errorMsg = e1.getMessage();
        Log.e(TAG, "got error: " + e1.toString() + ", message: " + errorMsg);
        String messageToShow;
        // Only an error message containing "input:" is shown as a broken image. A null, empty or
        // any other message is shown as a processing error.
        if (TextUtils.isEmpty(errorMsg) || !errorMsg.contains("input:")) {
          messageToShow = getResources().getString(R.string.asus_camerafx_processerror);
        } else {
          messageToShow = getResources().getString(R.string.asus_camerafx_brokenimage);
        }
        showAlertDialog(messageToShow);
      } else if (msg.what == FxEffectConst.EFFECT_POLAR_PANORAMA) {

        mTmpBackgroundImage = (Bitmap) msg.obj;
        mPolorPanoramaBitmap = FxUtility.copyBitmap(mTmpBackgroundImage);
        // The full effect result is cached, and then the selected effect is redrawn. That effect
        // may differ from the one that produced this result.
        changeEffect(mSelectedEffectID, true);

        checkProgressStatus();

      } else if (msg.what == FxEffectConst.EFFECT_WORMHOLE) {

        mTmpBackgroundImage = (Bitmap) msg.obj;
        mWormholeBitmap = FxUtility.copyBitmap(mTmpBackgroundImage);
        changeEffect(mSelectedEffectID, true);

        checkProgressStatus();
      } else if (msg.what == FxEffectConst.EFFECT_NONE
          || msg.what == FxEffectConst.EFFECT_DROSTE
          || msg.what == FxEffectConst.EFFECT_COLOR_ACCENT) {

        mTmpBackgroundImage = (Bitmap) msg.obj;
        mResizedOriginBitmap = FxUtility.copyBitmap(mTmpBackgroundImage);
        changeEffect(mSelectedEffectID, true);

        checkProgressStatus();
      } else if (msg.what == 5
          || msg.what == 6
          || msg.what == 9
          || msg.what == 7
          || msg.what == 10
          || msg.what == 12
          || msg.what == 13
          || msg.what == 14) {
        if (msg.obj != null) {

          // Add for log
          Long a = (Long) msg.obj;
          mLogBuilder.append("\nThread Process: " + a.longValue());

          if (FxConstants.DEBUG) {
            Log.d(TAG, "apply effect: " + a + " ms");
          }

          // Unlike 4 and 8, which always keep the crop, these results reset the crop only when
          // mResetCrop is set.
          refreshDisplayView(mResetCrop);

        } else {
          checkProgressStatus();
        }

        // Runs whether or not msg.obj carried a time, so a 5 result is always followed by a save.
        if (msg.what == 5) {
          saveEffectImage();
        }

      } else if (msg.what == 11) {
        changeSteamImage();
        checkProgressStatus();
      } else if (msg.what == 201
          || msg.what == 303) {

        Uri uri = (Uri) msg.obj;
        // Cancel task.
        if (mSaver != null && mSaver.isCancelled()) {
          Log.w(TAG, "Already cancel save image by user");
          if (uri != null) {
            FxUtility.deleteImage(getApplicationContext(), uri);
          }
          checkProgressStatus();
          // Cancelling after a save has finished goes through the same path as cancelling during
          // the save.
          processCancelStep();
          return;
        }

        if (uri != null) {
          if (mLaunchByMe) {
            gotoPreviewActivity(uri);
          } else {
            exitWithResult(uri);
          }

        } else {
          // A null uri from 303 is reported as lack of storage space; a null uri from 201 is
          // reported as a general save failure.
          if (msg.what == 303) {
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
      } else if (msg.what == 302) {
        checkProgressStatus();
        Log.w(TAG, "Cancel save image by user");
        processCancelStep();

      } else if (msg.what == 113) {
        refreshFloatingPrivew();
      } else if (msg.what == 114 && !mExtra_suboption_seekbar.isShown()) {
        // Use the first selected color to set up the seekbar.
        FxSelectedPoint point = null;
        // Takes the point with the lowest key from 0 to 2 that is present. If there is none, the
        // seekbar falls back to color 0 and a threshold of 1000.
        for (int i = 0; i < mSelectColorButtons.length; i++) {
          point = mSelectedPoints.get(i);
          if (point != null) {
            break;
          }
        }
        int color = 0;
        int threadheld = 1000;
        if (point != null) {
          color = point.color;
          threadheld = point.threadhold;
        } else {
          Log.w(TAG, "handler mSelectedPoints has no point");
        }
        showFxSeekbar(color, 2);
        mFxSeekbar.setProgress(threadheld);
      }

      // Every branch that stores msg.obj in mTmpBackgroundImage has already copied it into a
      // field, so the received bitmap is recycled here. A new branch that keeps msg.obj itself in
      // a field must not assign it to mTmpBackgroundImage.
      if (mTmpBackgroundImage != null) {
        mTmpBackgroundImage.recycle();
      }
    }
  };

  private Handler mDrostePlayerHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      if (msg.what == 112) {
        try {
          // UI_SETTINGS[4] chooses between the animated player and a still preview. Exceptions are
          // logged so a failed start does not crash the UI thread.
          if (FxConstants.UI_SETTINGS[4]) {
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
  private ContentObserver mContentObserver = new ContentObserver(mImageCallback) {

    @Override
    public void onChange(boolean selfChange) {
      super.onChange(selfChange);
      Log.w(TAG, "Image has been changed!!");
      // Runs on mImageCallback's thread. The flag is only ever cleared here, so once the image is
      // gone it stays marked as missing even if a file reappears.
      if (!FxUtility.isFileExisted(getApplicationContext(), getImageUri())) {
        mIsOriginImageExisted = false;
        Log.e(TAG, "Image has been deleted!!");
      }
    }

  };

  private AsusFxEngine.DrosteListener mDrosteListener = new AsusFxEngine.DrosteListener() {

    @Override
    public void onNextFrame2(Bitmap currentDraw, float zoom) {
      mDrosteAnimationBitmap = currentDraw;
      mDrosteZoom = zoom;
      // Drops any 113 still queued before sending a new one, so at most one preview refresh is
      // pending and frames that arrive faster than the UI thread can draw are skipped.
      mImageCallback.removeMessages(113);
      mImageCallback.sendEmptyMessage(113);
    }
  };
  private View.OnClickListener mSteamSelectedListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      Log.e(TAG, "onClick: " + v.getId());
      // Clicking the steam item that is already selected does nothing, so the effect is not
      // reprocessed.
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
      // Clicking the lens flare that is already selected does nothing; otherwise the new id is
      // passed on to the effect.
      if (v.getId() != mSelectedLensFlareId) {
        mSelectedLensFlareId = v.getId();
        updateLensFlareSelection();
        applyLensFlare(mSelectedLensFlareId);
      }
    }
  };

  private View.OnClickListener mAdjustColorListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      // The clicked view's id is used as the key into mSelectedPoints.
      FxSelectedPoint point = mSelectedPoints.get(v.getId());
      Bitmap origin = FxUtility.convertDrawableColor(getApplicationContext(),
          R.drawable.asus_camerafx_mask_dropper, 0, point.color, false, false);
      mAnimationSencond.setImageBitmap(origin);

      mFxSeekbar.setProgressAndColor(point.threadhold, point.color);
    }

  };

}
