package com.teltario.camerafx;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.teltario.camerafx.engine.AsusFxEngine;
import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.task.FxAsyncImageSaver;
import com.teltario.camerafx.view.FxDrosteControlView;
import com.teltario.camerafx.view.FxImageView;
import com.teltario.camerafx.view.FxRotationBar;
import com.teltario.camerafx.view.FxSeekBar;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import java.util.ArrayList;

/**
 * Editor activity using post-processing effects
 */
public class FxEditorActivity extends Activity implements View.OnClickListener {

    private EasyTracker mGATracker;

    private ActionBar mActionBar;
    private ProgressBar mProgressbar;

    private FxImageView mDisplayView;
    private FxDrosteControlView mFxDrosteControlView;
    private FxRotationBar mRotationBar;

    private ImageView[] mEffects;
    private ImageView[] mSelections;

    private ImageView[] mSteamImages;
    private ImageView[] mSteamSelections;
    private View mSteamSelector;
    private ImageView mImageMask;

    private ImageView[] mLensFlareImages;
    private ImageView[] mLensFlareSelections;
    private View mLensFlareSelector;
    private ImageView mAnimationPrimary;
    private ImageView mAnimationSencond;
    private ImageView mAnimationThird;
    private LinearLayout mExtra_suboption_seekbar;
    private LinearLayout mSUBOPTION_AdjustColor;
    private LinearLayout mExtra_option;

    private LinearLayout mExtra_suboption_rotate;
    private LinearLayout mExtra_suboption_crop;

    private LinearLayout mMenu_polor_planet;
    private LinearLayout mMenu_whirlpool;
    private LinearLayout mMenu_colorlab;
    private LinearLayout mMenu_mask;
    private LinearLayout mMenu_cartoon;
    private LinearLayout mMenu_lens_flare;
    private LinearLayout mMenu_colorselect;
    private LinearLayout mMenu_common;

    private FxSeekBar mFxSeekbar;
    private FxSeekBar mFxDrosteControlSeekbar;
    private FxSeekBar mFxDrosteZoomControlSeekbar;

    private RelativeLayout mWorkspace;
    private RelativeLayout mMaskDropperView;
    private RelativeLayout mColorZoomArea;
    private LinearLayout mDrosteController;
    private Button mDrosteControlButton;
    private ImageView mDrosteAnimationView;
    private RelativeLayout mMainLayout;

    private Button mRotate;
    private Button mZoom;
    private Button mPlus;
    private Button mLess;
    private Button mCrop;

    private Button mCircle;
    private Button mRectangle;
    private ImageView mColorDropper;
    private ImageView mMaskColorDropper;

    private ImageView mColorDropperMask;
    private ImageView mMaskColorDropperMask;

    private Button mRotateLeft;
    private Button mRotateFree;
    private Button mRotateRight;

    private Button mCropOriginal;
    private Button mCropNone;
    private Button mCrop169;
    private Button mCrop11;

    private Button mCrop34;
    private Button mCrop43;

    private Button mMaskFirst;
    private Button mMaskErase;
    private Button mMaskSpread;

    private Button mColorAccent;
    private Button mColorColor;
    private Button mColorGray;
    private Button[] mSelectColorButtons;

    private Button mDrawEdge;
    private Button mChangeFlare;
    private Button mMoveLensFlareCenter;

    private Button mShowDrosteControl;

    private ImageView mColorZoom;
    private TextView mInfo;
    private TextView mHint;
    private float mHintY;

    /**
     * Tasks started from the editor, cancelled together in onDestroy. Access is guarded by
     * mObject.
     */
    private ArrayList<AsyncTask> mTaskPool;
    private Object mObject;

    /**
     * Bitmaps below are owned here and recycled in onDestroy.
     */
    private Bitmap mResizedOriginBitmap;

    private AsusFxEngine.CartoonHelper mCartoon;

    private Bitmap mPolorPanoramaBitmap;
    private Bitmap mWormholeBitmap;
    private Bitmap mSteamBitmap;
    private Bitmap mPixelizationBitmap;
    private Bitmap mBackgroundImage;
    private Bitmap mMaskLevel;
    private Bitmap mEraseBitmap;
    private Bitmap mSecondLevel;
    private AsusFxEngine.DrostePlay mDrostePlayer;

    private Bitmap mDrosteAnimationBitmap;

    private Thread mZoomThread;
    private Thread mColorLabThread;

    /**
     * A negative value skips the title and option layout setup in init().
     */
    private int mFocusEffect;
    private int mSelectedEffectID;

    private Handler mImageCallback;
    private Handler mDrostePlayerHandler;

    private View.OnClickListener mSteamSelectedListener;
    private View.OnClickListener mLensFlareSelectedListener;

    private boolean mReverseMaskFlag;
    private FxAsyncImageSaver mSaver;

    private int mScreenWidth;
    private int mScreenHeight;

    /**
     * Set in init() when the Droste effect is focused and UI_SETTINGS[5] is on.
     */
    private boolean mForceShowDrosteControl;

    /**
     * While true, onKeyUp consumes every key.
     */
    private boolean isAnimationing;

    private int mAnimationMargin;

    /**
     * Callbacks are passed by value here, so mImageCallback and mDrostePlayerHandler must be
     * created before this runs. Otherwise the views keep null callbacks.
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

        // mEffects and mSelections are parallel arrays indexed by effect position. SELECT_RID
        // needs at least as many entries as EFFECTS_VIEWID.
        mEffects = new ImageView[FxEffectConst.EFFECTS_VIEWID.length];
        mSelections = new ImageView[FxEffectConst.EFFECTS_VIEWID.length];
        for (int i = 0; i < FxEffectConst.EFFECTS_VIEWID.length; i++) {
            mEffects[i] = (ImageView) findViewById(FxEffectConst.EFFECTS_VIEWID[i]);
            mSelections[i] = (ImageView) findViewById(FxEffectConst.SELECT_RID[i]);
        }

        mSteamImages = new ImageView[FxConstants.STEAMVIEWID.length];
        // The array is sized by STEAMSELECTIONS but filled by the STEAMVIEWID loop.
        // STEAMSELECTIONS must be at least as long as STEAMVIEWID.
        mSteamSelections = new ImageView[FxConstants.STEAMSELECTIONS.length];
        for (int i = 0; i < FxConstants.STEAMVIEWID.length; i++) {
            mSteamImages[i] = (ImageView) findViewById(FxConstants.STEAMVIEWID[i]);
            mSteamSelections[i] = (ImageView) findViewById(FxConstants.STEAMSELECTIONS[i]);
        }

        mLensFlareImages = new ImageView[FxConstants.LENSFLAREVIEWID.length];
        // Same sizing rule as the steam arrays: LENSFLARESELECTIONS must be at least as long as
        // LENSFLAREVIEWID.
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

    /**
     * Must run after findViews(). The steam and lens flare listeners are read at call time, so
     * they must already exist.
     */
    private void setListener() {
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

        // The seekbar reports through the same handler as the display view and the rotation bar.
        mFxSeekbar.setCallback(mImageCallback);

    }

    /**
     * Writes static FxConstants sizes, so the change applies to every later reader in the process,
     * not just this activity. The views must already be found, and mActionBar must be set when
     * mFocusEffect >= 0.
     */
    private void init() {
        if (!FxConstants.DEBUG) {
            mInfo.setVisibility(View.GONE);
        }

        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
        // Screens whose longer side is at most 1280 px get smaller working sizes. For example,
        // 720x1280 gives max 1280, so save = 1280, preview = 720.0 and mask = 720 / 2 = 360.0.
        // Larger screens keep whatever values FxConstants already holds.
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

        // With UI_SETTINGS[4] off, the Droste control button is hidden. With it on, the zoom
        // seekbar is hidden and a dimming overlay is added instead.
        if (!FxConstants.UI_SETTINGS[4]) {
            mDrosteControlButton.setVisibility(View.GONE);
        } else {
            FxEditorActivity.this.findViewById(R.id.drostezoomseekbar).setVisibility(View.GONE);

            // The null check keeps a second init() from adding another overlay to mMainLayout.
            if (mImageMask == null) {
                mImageMask = new ImageView(this);
                mImageMask.setBackgroundColor(Color.argb(50, 0, 0, 0));
                mImageMask.setAlpha(125f);
                mImageMask.setVisibility(View.GONE);
                mMainLayout.addView(mImageMask);
            }
        }

        if (!FxConstants.UI_SETTINGS[5]) {
            mShowDrosteControl.setVisibility(View.GONE);
        }

        // Each id must exist in the current layout, or findViewById returns null and this throws.
        for (int id : FxEffectConst.DISABLE_EFFECTSID) {
            findViewById(id).setVisibility(View.GONE);
        }
        mAnimationMargin = (int) getResources().getDimension(R.dimen.asus_animation_margin);

        if (mFocusEffect >= 0) {

            // The title is looked up by mSelectedEffectID, not mFocusEffect. An id with no mapping
            // falls back to the no-effect title.
            Integer effectId = FxEffectConst.sEffectsIDToTitleID.get(mSelectedEffectID);
            if (effectId != null) {
                mActionBar.setTitle(getResources().getText(effectId.intValue()));
            } else {
                mActionBar.setTitle(getResources().getText(R.string.asus_camerafx_noeffect));
            }

            View all_options = findViewById(R.id.effectoption);

            // For Droste with UI_SETTINGS[5] set, the option panel is made transparent instead of
            // GONE, so it keeps its place in the layout.
            if (FxConstants.UI_SETTINGS[5] && mFocusEffect == FxEffectConst.EFFECT_DROSTE) {
                mForceShowDrosteControl = true;
                mShowDrosteControl.setVisibility(View.GONE);
                all_options.setAlpha(0f);

            } else {
                all_options.setVisibility(View.GONE);
                View scroll = findViewById(R.id.optionscrollview);
                int orientation = getResources().getConfiguration().orientation;
                // ORIENTATION_PORTRAIT has no LANDSCAPE bit, so this test is true in portrait.
                // With the option panel GONE, the scroll view and the three animation views are
                // pinned to the bottom instead.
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
        // super.onDestroy() runs first, then owned resources are released. Every step is
        // null-guarded, so this works even if setup stopped early.
        super.onDestroy();

        Log.d("FxEditorActivity", "onDestroy");
        // release all resources.
        clearAllData();

        if (mGATracker != null) {
            mGATracker = null;
        }

        // The pool is walked under mObject. Code that adds to or removes from mTaskPool must lock
        // the same object, or the index loop can see a changing list.
        synchronized (mObject) {
            for (int i = 0; i < mTaskPool.size(); i++) {
                if (!mTaskPool.get(i).isCancelled()) {
                    // cancel(true) may interrupt a task that is already running. Tasks that were
                    // already cancelled are skipped.
                    mTaskPool.get(i).cancel(true);
                }
            }
        }

        if (mZoomThread != null) {
            // interrupt() only asks the thread to stop and does not wait. The thread may still be
            // running after the field is cleared.
            mZoomThread.interrupt();
            mZoomThread = null;
        }

        if (mColorLabThread != null) {
            mColorLabThread.interrupt();
            mColorLabThread = null;
        }

        // These bitmaps are owned by this activity. Each one is recycled once and nulled, so a
        // second pass does nothing.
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

        // Only a hint to the VM; collection is not guaranteed.
        System.gc();

    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // && binds tighter than ||, so the null check covers only the progress bar test. While an
        // animation runs or the progress bar shows, every key is consumed and nothing else
        // happens.
        if (isAnimationing || mProgressbar != null && mProgressbar.getVisibility() == View.VISIBLE) {
            return true;
        }
        // Back unwinds one layer per press in this order: running save, crop, rotation, seekbar
        // sub-mode, original-image preview, and only then leaving the editor. The method always
        // returns true, so the default Back handling never runs.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only a saver in RUNNING state is cancelled. A PENDING or FINISHED saver falls
                // through to the next check.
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
                    // The selected button decides which mode owns the seekbar. mReverseMaskFlag is
                    // passed back so the current mask direction is kept.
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


    private void sendGAEvent(String category, String action, String label, Long value) {
    }

    private void sendGAEvent(FxImageEffect effect) {
        // No event is sent in debug builds or under the monkey test tool, and none when the
        // tracker or effect is null.
        if (FxConstants.DEBUG || ActivityManager.isUserAMonkey()) {
            // do nothing
        } else if (mGATracker != null && effect != null) {
            // An effect id with no mapping yields a null name, which is still sent as the label.
            String name = FxEffectConst.sEffectsIDToName.get(effect.mEffect);
            Log.d("FxEditorActivity", "GAEvent action: save, effect: " + name);
            mGATracker.send(MapBuilder
                    .createEvent("Effect", "Save", name, null).build());
        }
    }

}
