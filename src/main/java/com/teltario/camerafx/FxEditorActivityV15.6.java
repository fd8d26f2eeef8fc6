package com.teltario.camerafx;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.teltario.camerafx.adapter.CommonAdapter;
import com.teltario.camerafx.adapter.EffectAdapter;
import com.teltario.camerafx.adapter.ImageAdapter;
import com.teltario.camerafx.engine.AsusFxEngine;
import com.teltario.camerafx.object.FxSelectedPoint;
import com.teltario.camerafx.task.FxAsyncImageSaver;
import com.teltario.camerafx.tracker.GATracker;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxDrosteControlView;
import com.teltario.camerafx.view.FxImageView;
import com.teltario.camerafx.view.FxRotationBar;
import com.teltario.camerafx.view.FxSeekBar;
import com.teltario.camerafx.view.watershed.imagecontainer.ImageContainer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;

/**
 * Single-image effect editor. It switches effects on a resized preview and returns the outcome to
 * the calling activity.
 */
public class FxEditorActivityV15 extends Activity implements View.OnClickListener {

    // for image save/load
    private int mSelectedEffectID;
    private Bitmap mResizedOriginBitmap;
    private Object mObject;
    /**
     * Loader tasks started by this activity. Guarded by mObject.
     */
    private ArrayList<AsyncTask> mTaskPool;
    private boolean mLowMemoryDevice = false;

    // for undo/redo handling
    private Stack<Object> mUndoOperations;
    /**
     * Cleared together with mUndoOperations whenever the effect changes.
     */
    private Stack<Object> mRedoOperations;

    // GridView for effect selection
    private CommonAdapter mGridViewAdapter;
    private EffectAdapter mEffectAdapter;

    // custom horizontal GridView for effect selection, Droste selection & Paintbrush color selection
    private GridView mGridView;
    private GridView mEffectGridView;
    private GridView mColorGridView;

    private ImageAdapter mColorAdapter;

    // View for adjusting image
    private FxImageView mDisplayView;

    private LinearLayout mSeekbarLayout;
    private FxSeekBar mFxDrosteControlSeekbar;
    private FxSeekBar mFxDrosteZoomControlSeekbar;

    // sampler for color brush selection
    private ImageView mColorDropper;
    private ImageView mColorDropperMask;

    private int mState = 0;

    private ProgressDialog mProgressDialog;
    private ProgressBar mProgressbar;

    private ImageButton mComicBrightBtn;

    private FxAsyncImageSaver mSaver;

    private ImageView mEffectSwitch;

    private FxRotationBar mRotationBar;

    private TextView mHint;

    private ActionBar mActionBar;

    // Droste frame type selection
    private int mDrosteFrameType = 0;

    private Map<Integer, FxSelectedPoint> mSelectedPoints;

    // And Droste animation
    private ImageView mDrosteAnimationView;
    private AsusFxEngine.DrostePlay mDrostePlayer;
    private boolean mFxSeekbarEverLaunched = false;
    private FxDrosteControlView mFxDrosteControlView;

    // for steam tearing
    private Bitmap mTopEraseBitmap;

    // for lens flare
    private int mSelectedLensFlareId;

    // for rainbow wash
    private int mSelectedRainbowId;

    // for watershed
    private boolean mIsUsingWatershed;
    private boolean mIsWatershedLocked;
    private int mWatershedSettings;

    private int mLightPaintingModeSaver; // for painting mode
    private ImageContainer mImageContainer;

    // for watershed & double exposure
    private int mDoubleExposureSelectedBackground;
    private int mDoubleExposureSampleIndex;
    private int mDoubleExposureMenuType;

    // Opening Image from?
    private String mCallingPackageName;
    private boolean mFromSendIntent;
    private boolean mFromCustomEdit;
    private boolean mFromGalleryEdit;
    private boolean mFromEditIntent;

    // for image parameters
    private Uri mImageUri;

    private long mImageId;

    /**
     * Reset to 50 on every effect change.
     */
    private int mZoomValue;
    /**
     * Reset to 70 on every effect change.
     */
    private int mMiniatureBlurValue;
    private long mProcessingTime;

    // top menu
    private ImageButton mMenuCrop;
    private ImageButton mMenuDone;

    private int mCropRatio;

    // for Shared Preference
    private SharedPreferences mSharedPreferences;

    private boolean mCanAccessExternalStorage;

    private ImageButton mSetMiniatureBlur;
    private ImageButton mMoveLensFlareCenter;

    private ImageButton mDrawEdge;
    private ImageButton mShowDrosteControl;

    private ImageButton mZoom;

    private int mSelectedSteamId;

    private boolean mFocusMonkey = false;

    @SuppressLint("HandlerLeak") private Handler mImageCallback;

    private View.OnClickListener mActionbarMenuListener;

    @Override
    public void onClick(View view) {
        // All buttons are ignored while canHandleEvent() is false.
        if (canHandleEvent()) {
            int id = view.getId();
            if (id == R.id.effect_switch) {
                enableEffectSwitch();
            } else if (id == R.id.rotate_left) {
                // Rotation is in quarter turns: -90 turns left and 90 turns right.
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
                // Zoom and miniature blur share one seekbar layout. Pressing either while any
                // seekbar is shown closes it instead of opening its own.
                if (mSeekbarLayout.isShown()) {
                    hideFxSeekbar(false);
                } else {
                    showFxSeekbar(FxConstants.APPCOLOR, 1, mZoomValue);
                }
            } else if (id == R.id.showdrostecontrol) {
                if (!mShowDrosteControl.isSelected()) {
                    openDrosteController(mResizedOriginBitmap, false);
                } else {
                    closeDrosteController(false, false);
                }
                checkHelpState();
            } else if (id == R.id.drosteanimationcontroller) {

                // The animation button only responds when UI setting 4 is enabled. It toggles
                // between ACTIVE and PAUSE; other states and a null player are ignored.
                if (FxConstants.UI_SETTINGS[4]) {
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
                // The new selected state is what gets passed to the view, so the button and the
                // edge drawing stay in step.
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
     * The click is recorded in preferences before the permission and file checks, so blocked
     * clicks are counted too.
     */
    private void onEffectClicked(int publicEffectID, int position) {
        Log.d("FxEditorActivity", "[onEffectClicked]: " + FxEffectConst.sEffectsIDToName.get(publicEffectID));
        FxEffectConst.onEffectClicked(publicEffectID, mSharedPreferences);
        if (canAccessExternal(false)) {
            // If the source image has been deleted, the selection is left unchanged and a toast is
            // shown.
            if(!FxUtility.isFileExisted(getApplicationContext(), getImageUri())) {
                Log.e("FxEditorActivity", "[onEffectClicked] Origin Image has be deleted!");
                Toast.makeText(getApplicationContext(), R.string.asus_camerafx_noimage, Toast.LENGTH_SHORT).show();
                return ;
            }
            // The adapter selection is updated before clickEffect so the grid shows the new effect
            // while it loads.
            mEffectAdapter.effectClicked(position);
            mEffectAdapter.setSelectionIndex(position);
            mEffectGridView.setSelection(position);
            mEffectAdapter.notifyDataSetChanged();
            clickEffect(publicEffectID);
        } else {
            Log.e("FxEditorActivity", "No permission to access external storage!");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri image_uri = null;
        String[] image_paths = null;
        // Only a successful pick while double exposure is the active effect changes the
        // background. Other results are ignored.
        if (resultCode == RESULT_OK && mSelectedEffectID == FxEffectConst.EFFECT_DOUBLE_EXPOSURE) { //double exposure
            // This request returns file paths in the "FilePath" extra. Only the first path is
            // used, mapped back to its media id. An unknown path leaves the background unchanged.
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
                // This request returns a content Uri directly, so no id lookup is needed.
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
        // MediaStore's external images table. A negative id with no file Uri yields null.
        return mImageId < 0 ? null : ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,mImageId);
    }


    /**
     * The caller receives the saved Uri, the "ImagePath" extra and the name of the applied effect.
     */
    private void exitWithResult(Uri uri, String savePath) {
        // With a monkey run and mFocusMonkey set, no result is set and the activity stays open.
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

    private void finishWithOutResult() {
        // Same monkey guard as exitWithResult. clearAllData runs first so the saver and its dialog
        // are stopped before the result is set.
        if (!ActivityManager.isUserAMonkey() || (!mFocusMonkey)) {
            clearAllData();
            Intent data = new Intent();
            data.setData(getImageUri());
            String savePickEffect = FxEffectConst.sEffectsIDToName.get(mSelectedEffectID);
            data.putExtra("fx_final_save_effect", savePickEffect);
            setResult(RESULT_CANCELED, data);
            // Tasks are cancelled but never removed. Ones already cancelled are skipped so they
            // are not cancelled twice.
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
     * The dialog offers cancel, discard or save. Save runs the same listener as the done button.
     */
    private void showLeaveCheckDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(R.string.leave_check_title).setMessage(R.string.leave_check_message)
                .setNegativeButton(android.R.string.cancel, null).setNeutralButton(
                        R.string.leave_check_discard, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String category = null;
                                // Only the first matching source is logged, checked in the order
                                // gallery, send, edit, then custom caller. With none set, no event
                                // is sent.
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
        // The dialog cannot be dismissed, so OK is the only way out, and it always leaves without
        // a result.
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

    private void openProgressBar(String message, boolean enabled) {
        // A second call while the dialog is showing is ignored and keeps the first start time for
        // the elapsed-time log.
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            Log.e("FxEditorActivity", "openProgressBar");
            mProcessingTime = System.currentTimeMillis();
            // With enabled the user sees a cancellable modal dialog. Otherwise only the inline
            // spinner shows and nothing can be cancelled.
            if (enabled) {
                mProgressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
                mProgressDialog.setMessage(message);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog stops the saver and tells the display view to stop
                        // its save. It does nothing when no saver exists.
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
            // Every slider-like control is put into processing state. closeProgressBar must undo
            // each one in the same way.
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
     * This runs whether or not openProgressBar showed anything. It always hides the inline spinner
     * and clears every processing flag.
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

    private void clearAllData() {
        if (mSaver != null && !mSaver.isCancelled()) {
            mSaver.cancel(true);
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            // Nulling the dialog makes the next openProgressBar build a fresh one.
            mProgressDialog = null;
        }
    }

    /**
     * Returns all per-effect state to defaults so the next effect starts clean. It must run before
     * the new effect is switched in.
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

        // Pending 103 messages belong to the previous effect and are dropped.
        mImageCallback.removeMessages(103);
        if (mRotationBar.isRotating()){
            mRotationBar.enableRotation(false, 0, null, null);
        }

        // droste
        mDisplayView.setSelectionShape(1);
        mDrosteFrameType = 0;
        closeDrosteController(true, true); // reset droste

        // paintbrush
        mColorDropper.setVisibility(View.VISIBLE);
        mColorDropperMask.setVisibility(View.VISIBLE);
        mColorDropper.setSelected(false);
        resetSelectColor(-1);

        mSelectedPoints.clear();

        // steam
        if (mTopEraseBitmap != null) {
            // The steam bitmap is recycled and then nulled, so no later check finds a recycled
            // bitmap still referenced.
            mTopEraseBitmap.recycle();
            mTopEraseBitmap = null;
        }
        mSelectedSteamId = FxConstants.DEFAULT_STEAM_IMAGE;

        mMiniatureBlurValue = 70;
        mSetMiniatureBlur.setVisibility(View.VISIBLE);
        mSetMiniatureBlur.setSelected(false);

        mSelectedLensFlareId = FxConstants.DEFAULT_LENSFLARE_IMAGE;
        moveLensFlareCenter(false);

        mDoubleExposureSelectedBackground = 101;
        mDoubleExposureSampleIndex = 0;
        mDoubleExposureMenuType = 0;

        mSelectedRainbowId = FxConstants.DEFAULT_RAINBOW_IMAGE;
        updateRainbowSelection();

        // clear
        mUndoOperations.clear();
        mRedoOperations.clear();

        mDisplayView.setEditMode(0);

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
        // Adapters are detached and dropped so the next effect sets up its own grids.
        mColorGridView.setAdapter(null);
        mColorAdapter = null;
        mGridView.setAdapter(null);
        mGridViewAdapter = null;

        // Old seekbars are removed before the layout is set up again, so controls do not pile up
        // across effect changes.
        removeSeekbarBelowHorizontalGridView();
        removeSeekbarAboveColorSquare();
        setupSeekbarLayout();
    }

    /**
     * mSelectedEffectID is stored here because onActivityResult and the exit paths read it later.
     */
    private void clickEffect(int publicEffectID) {
        String effect = FxEffectConst.sEffectsIDToName.get(publicEffectID);
        Log.d("FxEditorActivity", "clickEffect: " + effect);
        Integer title = FxEffectConst.sEffectsIDToTitleID.get(publicEffectID);
        // Effects with no title id fall back to the no-effect title.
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
     * reset() runs first, so everything below starts from default state.
     */
    private void changeEffect(int publicEffectID) {
        reset();
        // On low-memory devices the display cache is dropped on every effect change.
        if(mLowMemoryDevice) {
            mDisplayView.destroyCache();
        }

        // Droste keeps its selection rectangle; every other effect clears it in both views.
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
        // Without storage access the effect is neither loaded nor applied. Only the reset above
        // takes effect.
        if (!mCanAccessExternalStorage) {
            Log.e("FxEditorActivity", "changeEffect: no access permission!");
        } else {
            // A dead preview bitmap is reloaded asynchronously first. Otherwise the effect is
            // applied straight away.
            if (FxUtility.isBitmapDied(mResizedOriginBitmap)) {
                loadPreviewOriginalImage(publicEffectID);
            } else {
                switchImageEffect(publicEffectID);
            }
        }
    }


    private void loadPreviewOriginalImage(int publicEffectID) {
        // With neither an id nor a Uri nothing is loaded and no progress bar opens, so the effect
        // is never applied.
        if (mImageId >= 0 || mImageUri != null) {
            if(FxConstants.DEBUG) Log.d("FxEditorActivity", "loadPreviewOriginalImage: "+ FxEffectConst.sEffectsIDToName.get(publicEffectID));
            openProgressBar(getResources().getString(R.string.asus_camerafx_processing), false);
            AsyncImageLoader loader = new AsyncImageLoader(this);
            loader.execute(getImageUri());
            // The pool is guarded by mObject because finishWithOutResult walks it under the same
            // lock to cancel every loader.
            synchronized (mObject) {
                mTaskPool.add(loader);
            }
        }
    }

}
