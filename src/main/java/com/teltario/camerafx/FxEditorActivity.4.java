package com.teltario.camerafx;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;

public class FxEditorActivity extends Activity implements
        View.OnClickListener {
    private ActionBar mActionBar;
    private boolean mLaunchByMe;
    private int mState;
    private Bitmap mBackgroundImage;
    private int mFocusEffect;
    private int mSelectedEffectID;
    private FxImageEffect mCurrentDisplayEffect;
    private FxImageView mDisplayView;
    private ProgressDialog mProgressDialog;
    private FxAsyncImageSaver mSaver;
    private Button mShowDrosteControl;
    private Button mCrop;
    private Button mZoom;
    private int mZoomValue;
    private Button mRotateFree;
    private Button mMoveLensFlareCenter;
    private Button mMaskSpread;
    private FxRotationBar mRotationBar;
    private ImageView mColorDropper;
    private ImageView mMaskColorDropper;
    private ImageView mColorDropperMask;
    private ImageView mMaskColorDropperMask;
    private LinearLayout mSUBOPTION_AdjustColor;
    private Button[] mSelectColorButtons;
    private ProgressBar mProgressbar;
    private Stack<Operation> mUndoOperations;
    private Stack<Operation> mRedoOperations;
    private Handler mImageCallback;
    private Bitmap mEraseBitmap;
    private Bitmap mSecondLevel;
    private Button mCircle;
    private Button mRectangle;
    private ImageView mAnimationPrimary;
    private ImageView mAnimationSencond;
    private ImageView mAnimationThird;
    private Button mColorColor;
    private Button mColorGray;
    private Button mDrawEdge;
    private int mCropRatio;
    private Map<Integer, FxSelectedPoint> mSelectedPoints;
    private LinearLayout mExtra_suboption_seekbar;
    private FxSeekBar mFxSeekbar;
    private boolean mReverseMaskFlag;
    private ArrayList<AsyncTask> mTaskPool;
    private Object mObject;
    private boolean mResetCrop;
    private Bitmap mResizedOriginBitmap, mDrosteAnimationBitmap;
    private FxDrosteControlView mFxDrosteControlView;
    private boolean isAnimationing;
    private ImageView mDrosteAnimationView;
    private AsusFxEngine.DrostePlay mDrostePlayer;
    private boolean mLowMemoryDevice;
    private Bitmap mPolorPanoramaBitmap;
    private Bitmap mWormholeBitmap;
    private Bitmap mSteamBitmap;
    private Bitmap mPixelizationBitmap;
    private Handler mDrostePlayerHandler;
    private AsusFxEngine.CartoonHelper mCartoon;
    private boolean mFocusMonkey;
    private Bitmap mMaskLevel;

    /**
     * Clicks are dropped while an animation runs, the progress bar is visible, the display view is
     * processing, or a message 114 is still queued. Nothing else is done for them, so no effect
     * change or seekbar step is lost half-applied.
     */
    public void onClick(View v) {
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
        // Starts as the current effect and changes only if the clicked view id is a known effect
        // id. A non-effect button alone never triggers clickEffect.
        int effectID = this.mSelectedEffectID;
        boolean extraMenu = false;
        switch (v.getId()) {
            case R.id.rotate:
                enableRotation();
                extraMenu = true;
                break;
            case R.id.zoom:
                if (mExtra_suboption_seekbar.getVisibility() == View.VISIBLE) {
                    hideFxSeekbar();
                } else {
                    showFxSeekbar(FxConstants.APPCOLOR, 1);
                    mFxSeekbar.setProgress(mZoomValue);

                }
                break;
            case R.id.plus:
                // Seekbar type 1 is zoom, type 2 is the color threshold, and types 4 and 5 are
                // stroke size. Any other type makes plus do nothing.
                if (mFxSeekbar.getSeekbarType() == 1) {
                    int oldValue = mZoomValue;
                    mZoomValue++;
                    // Zoom stays within 0..100. At 100 the value does not change, so no progress
                    // update, zoom or event is sent.
                    if (mZoomValue >= 100) {
                        mZoomValue = 100;
                    }
                    if (oldValue != mZoomValue) {
                        mFxSeekbar.setProgress(mZoomValue);
                        applyZoomSize(mZoomValue);
                        sendGAEvent("UI", "ZOOM", "PLUS", null);
                    }
                } else if (mFxSeekbar.getSeekbarType() == 2) {
                    int progressColor = mFxSeekbar.getProgressColor();
                    FxSelectedPoint point = findSelectedPointByColor(progressColor);
                    if (point == null) {
                        return;
                    }
                    // Threshold steps by 400 and is capped at 4000, e.g. 3800 + 400 = 4200 becomes
                    // 4000. The new value goes only to the seekbar before message 110 is sent.
                    int threshold = point.threadhold + 400;
                    if (threshold >= 4000) {
                        threshold = 4000;
                    }
                    if (threshold != point.threadhold) {
                        mFxSeekbar.setProgress(threshold);
                        mImageCallback.sendEmptyMessage(110);
                        sendGAEvent("UI", "COLOR_THREADHOLD", "PLUS", null);
                    }
                } else if ((mFxSeekbar.getSeekbarType() == 4) || (mFxSeekbar.getSeekbarType() == 5)) {
                    int size = mDisplayView.getStrokeSize();
                    size += 1;
                    // Unlike zoom, the progress and stroke size are written even when already at
                    // the limit.
                    if (size >= FxConstants.MAXSTORKESIZE) {
                        size = FxConstants.MAXSTORKESIZE;
                    }
                    mFxSeekbar.setProgress(size);
                    mDisplayView.setStrokeSize(size);
                }
                break;
            case R.id.less:
                if (mFxSeekbar.getSeekbarType() == 1) {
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
                } else if (mFxSeekbar.getSeekbarType() == 2) {
                    int progressColor = mFxSeekbar.getProgressColor();
                    FxSelectedPoint point = findSelectedPointByColor(progressColor);
                    if (point == null) {
                        return;
                    }
                    // Threshold is floored at 0, e.g. 300 - 400 = -100 becomes 0.
                    int threshold = point.threadhold - 400;
                    if (threshold < 0) {
                        threshold = 0;
                    }
                    if (threshold != point.threadhold) {
                        mFxSeekbar.setProgress(threshold);
                        mImageCallback.sendEmptyMessage(110);
                        sendGAEvent("UI", "COLOR_THREADHOLD", "LESS", null);
                    }
                } else if ((mFxSeekbar.getSeekbarType() == 4) || (mFxSeekbar.getSeekbarType() == 5)) {
                    int size = mDisplayView.getStrokeSize();
                    size -= 1;
                    if (size < FxConstants.MINSTORKESIZE) {
                        size = FxConstants.MINSTORKESIZE;
                    }
                    mFxSeekbar.setProgress(size);
                    mDisplayView.setStrokeSize(size);
                }
                break;
            case R.id.rotate_left:
                // Adding 360 before the modulo keeps the result in 0..359, e.g. 0 - 90 + 360 =
                // 270.
                doRotation((mCurrentDisplayEffect.mRotationDegree - 90 + 360) % 360);
                sendGAEvent("UI", "Rotation", "Left", null);
                break;
            case R.id.rotate_free:
                mRotationBar.showIndicator(mDisplayView.getRotation());
                sendGAEvent("UI", "Rotation", "Free", null);
                mRotateFree.setSelected(mRotationBar.isShowingIndicator());
                break;
            case R.id.rotate_right:
                // Example: 270 + 90 + 360 = 720, and 720 % 360 = 0.
                doRotation((mCurrentDisplayEffect.mRotationDegree + 90 + 360) % 360);
                sendGAEvent("UI", "Rotation", "Right", null);
                break;
            case R.id.crop:
                // If a touch mode is active, the view matrix is reset and touch mode 0 set before
                // crop starts, so cropping begins on the unzoomed image.
                if (!mDisplayView.isNoneTouchMode()) {
                    mDisplayView.resetDisplayMatrix();
                    mDisplayView.switchTouchMode(0);
                }
                enableCrop();
                extraMenu = true;
                break;
            case R.id.croporiginal:
                // Crop ratio indices: 0 original, 1 free, 2 1:1, 3 3:4, 4 4:3, 5 16:9.
                setCropAreaRatio(0);
                sendGAEvent("UI", "Crop", "Original", null);
                break;
            case R.id.cropnone:
                setCropAreaRatio(1);
                sendGAEvent("UI", "Crop", "Free", null);
                break;
            case R.id.crop11:
                setCropAreaRatio(2);
                sendGAEvent("UI", "Crop", "1:1", null);
                break;
            case R.id.crop34:
                setCropAreaRatio(3);
                sendGAEvent("UI", "Crop", "3:4", null);
                break;
            case R.id.crop43:
                setCropAreaRatio(4);
                sendGAEvent("UI", "Crop", "4:3", null);
                break;
            case R.id.crop169:
                setCropAreaRatio(5);
                sendGAEvent("UI", "Crop", "16:9", null);
                break;
            case R.id.circle:
                // Shape 1 is circle and 2 is rectangle. With UI_SETTINGS[5] set, the droste
                // control view owns the shape. The stored shape and the follow-up below run even
                // if the shape was already selected.
                if (FxConstants.UI_SETTINGS[5]) {
                    if (mFxDrosteControlView.getSelectionShape() != 1) {
                        mCircle.setSelected(true);
                        mRectangle.setSelected(false);
                        mFxDrosteControlView.setSelectionShape(1);
                    }
                    mCurrentDisplayEffect.mSelectionShape = 1;
                    // In state 2 the inner and outer rects are reapplied with mResetCrop false,
                    // and the player message is skipped.
                    if (mState == 2) {
                        mResetCrop = false;
                        applyInnerOutter(mCurrentDisplayEffect.mInnerRect, mCurrentDisplayEffect.mOutterRect);
                        return;
                    }
                    // Removing before sending leaves at most one message 112 queued, even on
                    // repeated taps.
                    mDrostePlayerHandler.removeMessages(112);
                    mDrostePlayerHandler.sendEmptyMessage(112);
                    mFxDrosteControlView.changeSelectionShape(1);
                    return;
                }
                // On the plain display view, a click on the already selected shape does nothing.
                if (mDisplayView.getSelectionShape() != 1) {
                    mCircle.setSelected(true);
                    mRectangle.setSelected(false);
                    mDisplayView.setSelectionShape(1);
                    mCurrentDisplayEffect.mSelectionShape = 1;
                    if (mState == 2) {
                        mResetCrop = false;
                        applyInnerOutter(mCurrentDisplayEffect.mInnerRect, mCurrentDisplayEffect.mOutterRect);
                        return;
                    }
                    mDisplayView.setEditMode(4);
                }
                return;
            case R.id.rectangle:
                if (FxConstants.UI_SETTINGS[5]) {
                    if (mFxDrosteControlView.getSelectionShape() != 2) {
                        mCircle.setSelected(false);
                        mRectangle.setSelected(true);
                        mFxDrosteControlView.setSelectionShape(2);
                    }
                    mCurrentDisplayEffect.mSelectionShape = 2;
                    if (mState == 2) {
                        mResetCrop = false;
                        applyInnerOutter(mCurrentDisplayEffect.mInnerRect, mCurrentDisplayEffect.mOutterRect);
                        return;
                    }
                    mDrostePlayerHandler.removeMessages(112);
                    mDrostePlayerHandler.sendEmptyMessage(112);
                    mFxDrosteControlView.changeSelectionShape(2);
                    return;
                }
                if (mDisplayView.getSelectionShape() != 2) {
                    mCircle.setSelected(false);
                    mRectangle.setSelected(true);
                    mDisplayView.setSelectionShape(2);
                    mCurrentDisplayEffect.mSelectionShape = 2;
                    if (mState == 2) {
                        mResetCrop = false;
                        applyInnerOutter(mCurrentDisplayEffect.mInnerRect, mCurrentDisplayEffect.mOutterRect);
                        return;
                    }
                    mDisplayView.setEditMode(4);
                }
                return;
            case R.id.colordropper:
            case R.id.maskcolordropper:
                // This toggles the threshold seekbar. On open, it shows the first selected point
                // found by slot index. With no points, color 0 is used and the progress is left as
                // it was.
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
                    showFxSeekbar(color, 2);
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
                // While crop mode is active, enableCrop is called before the color lab mode
                // changes.
                if (mDisplayView.isCroping()) {
                    enableCrop();
                }
                switchColorLabMode(3);
                break;
            case R.id.color_color:
                if (mDisplayView.isCroping()) {
                    enableCrop();
                }
                switchColorLabMode(4);
                break;
            case R.id.color_gray:
                if (mDisplayView.isCroping()) {
                    enableCrop();
                }
                switchColorLabMode(5);
                break;
            case R.id.mask_erase:
                if (mDisplayView.isCroping()) {
                    enableCrop();
                }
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
                resetSelectColor(0);
                break;
            case R.id.select_color2:
                resetSelectColor(1);
                break;
            case R.id.select_color3:
                resetSelectColor(2);
                break;
            case R.id.drawedge:
                mDrawEdge.setSelected(mDrawEdge.isSelected() ? false : true);
                applyCartoon();
                break;
            case R.id.showdrostecontrol:
                // The resized origin bitmap is preferred, and the background image is used only
                // when that bitmap is not alive.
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
                // Pause and resume apply only with UI_SETTINGS[4] set and a player present. Any
                // state other than PAUSE or ACTIVE is ignored.
                if (FxConstants.UI_SETTINGS[4]) {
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
        if (FxEffectConst.sEffectsIDToName.containsKey(v.getId())) {
            effectID = v.getId();
        }
        // Under a monkey with mFocusMonkey set, clicks run the stress test instead of changing
        // effects.
        if (ActivityManager.isUserAMonkey() && mFocusMonkey) {
            doMonkeyStressTest();
            return;
        }
        // A new effect goes through clickEffect. Reclicking the current effect only refreshes its
        // extra options, and only for buttons that set extraMenu.
        if (effectID != this.mSelectedEffectID) {
            clickEffect(effectID);
        } else if (extraMenu) {
            updateExtraOption(effectID);
        }
    }

    /**
     * Switches the selected effect and resets the state to 0 before the option views update. While
     * mFocusEffect is 0 or more, any other effect is refused and only that effect can be selected.
     */
    private void clickEffect(int effectID) {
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
        changeEffect(mSelectedEffectID, true);
        // No event is sent for switching to EFFECT_NONE.
        if (effectID != FxEffectConst.EFFECT_NONE) {
            sendGAEvent("UI", "Effect changed", effectName, null);
        }
    }

    /**
     * A yes answer with exit_mode 1 switches to effect index, and -1 leaves without a result.
     * Other modes only close the dialog, as does no.
     */
    private void showWarnningMessage(final int index, final int exit_mode) {
        AlertDialog.Builder warnningBuilder = new AlertDialog.Builder(this);
        warnningBuilder.setMessage(getResources().getString(R.string.asus_camerafx_edit_exit_warnning));
        warnningBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int w) {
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

    /**
     * Under a monkey with mFocusMonkey set, this returns and the activity stays open. When
     * launched by this app, the picker is started instead of setting a result.
     */
    private void exitWithResult(Uri filepath) {
        if (ActivityManager.isUserAMonkey() && mFocusMonkey) {
            return;
        }
        Intent i = new Intent();
        i.setData(filepath);
        if (mLaunchByMe) {
            backImagePicker();
        } else {
            setResult(RESULT_OK, i);
        }
        this.finish();
    }

    /**
     * The saver and progress dialog are stopped before finish. A cancelled result still carries
     * the current image Uri back.
     */
    private void finishWithOutResult() {
        if (ActivityManager.isUserAMonkey() && mFocusMonkey) {
            return;
        }
        clearAllData();
        if (mLaunchByMe) {
            backImagePicker();
        } else {
            Intent backIntent = new Intent();
            backIntent.setData(getImageUri());
            this.setResult(RESULT_CANCELED, backIntent);
        }
        // The task pool is walked while holding mObject. Tasks already cancelled are skipped, and
        // cancel(true) may interrupt running ones.
        synchronized (mObject) {
            for (int i = 0; i < mTaskPool.size(); i++) {
                if (!mTaskPool.get(i).isCancelled()) {
                    mTaskPool.get(i).cancel(true);
                }
            }
        }
        this.finish();
    }

    /**
     * Restarts the picker with the launch flag and the current image, and with the tutorial turned
     * off.
     */
    private void backImagePicker() {
        Intent localEntryIntent = new Intent(FxEditorActivity.this, LocalEntryActivity.class);
        localEntryIntent.putExtra("launchbymyself", mLaunchByMe);
        localEntryIntent.putExtra("showtoturial", false);
        localEntryIntent.setData(this.getImageUri());
        startActivity(localEntryIntent);
    }

    /**
     * Cancels the saver if still pending and dismisses the progress dialog, nulling it so it is
     * not dismissed twice.
     */
    private void clearAllData() {
        if (mSaver != null && !mSaver.isCancelled()) {
            mSaver.cancel(true);
        }
        if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Returns the editor to its defaults between effects: controls visible, zoom 50, state 0, crop
     * ratio 0, history and selected colors cleared, and scratch bitmaps recycled.
     */
    private void reset() {
        mDrosteAnimationView.setImageBitmap(null);
        if (FxConstants.UI_SETTINGS[4]) {
            if (!mDisplayView.isShown()) {
                mDisplayView.setVisibility(View.VISIBLE);
            }
        }
        View option = findViewById(R.id.optionscrollview);
        // The landscape bit selects which axis of the option strip is reset. Landscape resets Y,
        // and any other orientation resets X.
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
        // 50 is the middle of the 0..100 zoom range used by plus and less.
        mZoomValue = 50;
        mState = 0;
        mCropRatio = 0;
        mDisplayView.setSelectionShape(mCurrentDisplayEffect.mSelectionShape);
        mDisplayView.resetStrokeSize();
        mUndoOperations.clear();
        mRedoOperations.clear();
        // resetSelectColor(-1) runs before the points map is cleared.
        resetSelectColor(-1);
        mSelectedPoints.clear();
        mSUBOPTION_AdjustColor.removeAllViews();
        // Pending messages 104 and 105 are dropped so they do not act on the reset state.
        mImageCallback.removeMessages(104);
        mImageCallback.removeMessages(105);
        mDisplayView.setEditMode(0);
        if (mRotationBar.isRotating()) {
            mRotationBar.enableRotation(false, 0.0f, null, null);
        }
        // Each bitmap is nulled after recycle so later null checks do not reuse a recycled bitmap.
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
        resetCropSelectedState();
        closeDrosteController(true);
    }
}
