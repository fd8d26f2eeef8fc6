package com.teltario.camerafx;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.camerafx.crop.CropDrawingUtils;
import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.object.FxSelectedPoint;
import com.teltario.camerafx.task.FxAsyncImageSaver;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxDrosteControlView;
import com.teltario.camerafx.view.FxImageView;
import com.teltario.camerafx.view.FxRotationBar;
import com.teltario.camerafx.view.FxSeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class FxEditorActivity extends Activity implements View.OnClickListener {

    private String                    mSaveLocation;
    private Uri                       mImageUri;

    private FxImageView               mDisplayView;
    private FxDrosteControlView       mFxDrosteControlView;
    private FxRotationBar             mRotationBar;
    private ProgressBar               mProgressbar;

    private FxSeekBar                 mFxDrosteControlSeekbar;
    private FxSeekBar                 mFxDrosteZoomControlSeekbar;
    private TextView                  mInfo;
    private TextView                  mHint;
    private float                     mHintY;

    // droste animation photo progress status
    private ImageView                 mDrosteAnimationView;
    private int                       mBackgroundWidth;
    private int                       mBackgroundHeight;
    private int                       mState;

    private StringBuilder             mLogBuilder;

    private Bitmap                    mBackgroundImage;

    private long                      mProcessingTime;
    private ProgressDialog            mProgressDialog;
    private boolean                   mIsOriginImageExisted;
    private FxAsyncImageSaver         mSaver;

    private Object                    mObject;

    private ArrayList<AsyncTask>      mTaskPool;
    private ImageView[]               mSelections;

    private int                       mSelectedEffectID;

    private FxImageEffect             mCurrentDisplayEffect;

    private boolean                   mForceShowDrosteControl;

    private boolean                   mReverseMaskFlag;

    private Bitmap                    mMaskLevel;
    private Bitmap                    mSecondLevel;

    private FxSeekBar                 mFxSeekbar;
    private LinearLayout              mExtra_option;
    private LinearLayout              mExtra_suboption_rotate;
    private LinearLayout              mExtra_suboption_crop;
    private LinearLayout              mExtra_suboption_seekbar;
    private Button[]                  mSelectColorButtons;

    private Map<Integer, FxSelectedPoint> mSelectedPoints;

    private long                      mImageId;

    private Button                    mCropOriginal;
    private Button                    mCropNone;
    private Button                    mCrop11;
    private Button                    mCrop34;
    private Button                    mCrop43;
    private Button                    mCrop169;

    private int                       mSelectedSteamId;

    private boolean                   mFocusMonkey;
    private Thread                    mZoomThread;
    private Thread                    mColorLabThread;
    private Bitmap                    mResizedOriginBitmap;
    private Bitmap                    mPolorPanoramaBitmap;
    private Bitmap                    mWormholeBitmap;

    private RectF                     mImageRect;
    private RectF                     mCropRect;

    // flag
    private boolean                   mResetCrop;

    private Handler                   mImageCallback;


    /**
     * Ids 0 to 5 select one crop button. Any other value leaves every button cleared.
     */
    private void setCropSelectedState(int p_CropID)
	{
        clearAllCropSelectedState();
        switch (p_CropID){
            case 0:
                mCropOriginal.setSelected(true);
                break;
            case 1:
                mCropNone.setSelected(true);
                break;
            case 2:
                mCrop11.setSelected(true);
                break;
            case 3:
                mCrop34.setSelected(true);
                break;
            case 4:
                mCrop43.setSelected(true);
                break;
            case 5:
                mCrop169.setSelected(true);
                break;
            default:
                break;
        }
    }

    /**
     * The reset state selects the "none" crop button.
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

    /**
     * The dialog cannot be cancelled. Pressing OK is the only way out, and it finishes without a
     * result.
     */
    private void showAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(FxEditorActivity.this,
                AlertDialog.THEME_HOLO_LIGHT);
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
     * Does nothing while a dialog is showing, so the timer and log buffer are not restarted then.
     * In inline mode mProgressDialog stays null or hidden, so each call restarts them.
     */
    private void openProgressBar(String progressMessage, boolean showProgressText) {
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mLogBuilder = new StringBuilder();
            mProcessingTime = System.currentTimeMillis();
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
            // Only inline mode marks the display view and the droste seekbars busy. The other
            // seekbars are marked busy in both modes.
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

    /**
     * Undoes both modes unconditionally, and each view is null-checked. It therefore also works
     * when nothing was opened.
     */
    private void closeProgressBar() {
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

    /**
     * Returns true only when the save folder, or its nearest existing ancestor, has at least 10
     * MiB available. A null or empty save location is measured against the external storage root
     * instead.
     */
    private boolean hasEnoughSpace() {
        boolean hasEnough = false;
        File destinationFolder;

        if (!TextUtils.isEmpty(mSaveLocation)) {
            // walk up to the nearest existing folder
            destinationFolder = new File(mSaveLocation);
            // Walks up until an existing ancestor is found. If none exists, getParentFile()
            // eventually returns null, and the method reports false without querying StatFs.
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
            // Integer division truncates to whole MiB before the comparison. For example,
            // 10,485,759 bytes gives 9 and fails, while 10,485,760 bytes gives exactly 10 and
            // passes.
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

        // The crop and stream id are written into the effect before logging, sendGAEvent and the
        // saver. All three then see the same final values.
        mCurrentDisplayEffect.mCropRect = mDisplayView.getCrop();
        mCurrentDisplayEffect.mImageResourceId = mSelectedSteamId;

        Log.d("FxEditorActivity", "saveEffectImage: " + mCurrentDisplayEffect.toString());

        sendGAEvent(mCurrentDisplayEffect);

        // The dialog's cancel listener reads mSaver only when it fires, and mSaver is assigned
        // after the dialog is shown. The null check covers a cancel that happens before the first
        // saver exists.
        openProgressBar(getResources().getString(R.string.asus_camerafx_saving), true);

        // Wormhole is saved through the polar panorama path. This changes mCurrentDisplayEffect
        // itself, so after a save it reads as polar panorama. The mFilp flag set when the effect
        // was built is kept.
        if (mCurrentDisplayEffect.mEffect == FxEffectConst.EFFECT_WORMHOLE) {
            mCurrentDisplayEffect.mEffect = FxEffectConst.EFFECT_POLAR_PANORAMA;
        }

        int width = 0;
        int height = 0;

        // For polar panorama the output size always ends up as mBackgroundWidth x
        // mBackgroundHeight, which refreshDisplayView records. mBackgroundImage must be non-null
        // here.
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
            // Other effects save at the resized original's size. When that bitmap is null, the
            // size falls back to the last background size refreshDisplayView recorded.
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
        mSaver = new FxAsyncImageSaver(this, "fx", mCurrentDisplayEffect,
                mImageCallback, mDisplayView, width, height, getImageUri(), mSaveLocation);
        mSaver.execute(new Uri[] {
            getImageUri()
        });
    }

    /**
     * An explicit mImageUri takes precedence. A negative mImageId means there is no image and
     * returns null. Otherwise the id is appended to the external images URI; for example, id 42
     * gives that URI followed by "/42". Id 0 counts as valid.
     */
    private Uri getImageUri() {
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

    /**
     * Returns without doing anything only when mImageId is negative and mImageUri is null, which
     * is the same case where getImageUri() returns null.
     */
    private void startProcessImage(int effectID) {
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

        FxImageEffect currentImageEffect = new FxImageEffect();
        currentImageEffect.mEffect = effectID;
        // Wormhole is the only effect built with mFilp set. changeEffect applies the same rule, so
        // the two places must stay in step.
        if (effectID == FxEffectConst.EFFECT_WORMHOLE) {
            currentImageEffect.mFilp = true;
        }
        mCurrentDisplayEffect = currentImageEffect;
        startFxImageEffectProcessor(currentImageEffect);
    }

    /**
     * Processing uses the inline progress bar, not the dialog. The task reads the in-memory
     * resized original while it is alive and otherwise loads from the image URI.
     */
    private void startFxImageEffectProcessor(FxImageEffect fxImageEffect) {
        openProgressBar(getResources().getString(R.string.asus_camerafx_processing), false);

        AsyncFxImageEffectProcessor task = new AsyncFxImageEffectProcessor(this, fxImageEffect);

        if (mResizedOriginBitmap != null && !mResizedOriginBitmap.isRecycled()) {
            task.execute(mResizedOriginBitmap);
        } else {
            task.execute(getImageUri());
        }

        // The task is already running when it is added. Access to mTaskPool is guarded by mObject.
        synchronized (mObject) {
            mTaskPool.add(task);
        }
    }

    /**
     * At present this only closes the progress UI.
     */
    private void checkProgressStatus() {
        closeProgressBar();
    }

    /**
     * mResetCrop is stored before reset() runs. Selection rectangles survive only when switching
     * to droste.
     */
    private void changeEffect(int drawableID, boolean isResetCrop) {
        mResetCrop = isResetCrop;
        reset();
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

        // Polar panorama and wormhole use their own prepared bitmaps. Every other effect starts
        // from the resized original, if it is alive.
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

        // With no background for this effect yet, the resized original is shown only if the view
        // has no live bitmap. The effect is then processed asynchronously.
        if (mBackgroundImage == null) {
            if (mDisplayView != null && (mDisplayView.getBackgroundBitmap() == null
                    || mDisplayView.getBackgroundBitmap().isRecycled()) &&
                    mResizedOriginBitmap != null && !mResizedOriginBitmap.isRecycled()) {
                RectF rect = null;
                if (mResetCrop) {
                    rect = new RectF(0, 0,
                            mResizedOriginBitmap.getWidth(),
                            mResizedOriginBitmap.getHeight());
                }
                mDisplayView.setEditMode(0);
                mDisplayView.initialize(mResizedOriginBitmap, rect, rect, 0);
            }

            startProcessImage(drawableID);
        }
        else {
            // With a background present, the view is refreshed only when drawableID matches
            // mSelectedEffectID. Any other id leaves the display unchanged.
            if (drawableID == mSelectedEffectID) {
                FxImageEffect currentImageEffect = new FxImageEffect();
                currentImageEffect.mEffect = drawableID;
                if (drawableID == FxEffectConst.EFFECT_WORMHOLE) {
                    currentImageEffect.mFilp = true;
                }
                mCurrentDisplayEffect = currentImageEffect;

                // mState is 0 for no effect, 2 for polar panorama and wormhole, and 1 for every
                // other effect. refreshDisplayView branches on these values.
                if (drawableID == FxEffectConst.EFFECT_NONE) {
                    mState = 0;
                } else {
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

    /**
     * Does nothing when mBackgroundImage is null. Otherwise it records the background size, which
     * saveEffectImage relies on.
     */
    private void refreshDisplayView(boolean isRestCrop) {
        if (mBackgroundImage != null) {
            mBackgroundWidth = mBackgroundImage.getWidth();
            mBackgroundHeight = mBackgroundImage.getHeight();
            RectF rect = null;
            // rect stays null when the crop is kept, unless the size-change branch below replaces
            // it.
            if (isRestCrop) {
                rect = new RectF(0, 0, mBackgroundImage.getWidth(),
                        mBackgroundImage.getHeight());
            }
            mDisplayView.setRotation(0f);
            Log.d("FxEditorActivity", "refreshDisplayView index: " + FxEffectConst.sEffectsIDToName.get(mSelectedEffectID)
                    + ", image: [" + mBackgroundImage.getWidth() + ", " + mBackgroundImage.getHeight()
                    + "] , mState: " + mState + ", resetCropArea: " + isRestCrop
                    + ", Recycled: " + mBackgroundImage.isRecycled());

            // The hint position is computed only once, while mHintY is still 0f. The formula
            // assumes the mapped image is vertically centered in the view. For example, a 1000 px
            // tall view with a 600 px tall mapped image gives (1000 - 600) / 2 + 600 = 800, the
            // image's bottom edge.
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
                    if (!isRestCrop) {
                        // When the crop is kept but the new background differs in size from the
                        // old image bounds, the old crop is scaled into the new size. For example,
                        // old bounds 1000x500 and a new 2000x1000 image give a scale of 2, so a
                        // crop of (100,50,500,250) becomes (200,100,1000,500).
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
                    mDisplayView.setEditMode(1);
                    checkProgressStatus();

                    // The zoom thread is interrupted and dropped once the new image is shown.
                    if (mZoomThread != null) {
                        mZoomThread.interrupt();
                        mZoomThread = null;
                    }
                } else {
                    if (mSelectedEffectID == FxEffectConst.EFFECT_DROSTE) {

                        mDisplayView.initialize(mBackgroundImage, null, rect, rect, 0);

                        if (FxConstants.UI_SETTINGS[5] && !FxConstants.UI_SETTINGS[4]) {
                            mState = 2;
                        }

                        if (mState == 1) {
                            if (!FxConstants.UI_SETTINGS[4]) {
                                mDisplayView.setEditMode(4);
                                if (ActivityManager.isUserAMonkey() && mFocusMonkey) {
                                    mImageCallback.sendEmptyMessageDelayed(109, 1000);
                                }
                            }
                        } else {
                            if (mState == 2) {
                                mDisplayView.setEditMode(1);
                                mDrosteAnimationView.setImageBitmap(null);
                                mDrosteAnimationView.setVisibility(View.GONE);
                                mDisplayView.setVisibility(View.VISIBLE);
                            }
                        }

                        checkProgressStatus();

                        // When the droste control is forced open, it is given the resized original
                        // if that is alive, and otherwise the current background.
                        if (mForceShowDrosteControl) {
                            if (FxUtility.isBitmapAlive(mResizedOriginBitmap)) {
                                openDrosteController(mResizedOriginBitmap, true);
                            } else {
                                openDrosteController(mBackgroundImage, true);
                            }
                        } else {
                            if (FxConstants.UI_SETTINGS[5]
                                    && mResetCrop
                                    && (!FxConstants.UI_SETTINGS[4]
                                    || mState != 2)) {
                                openDrosteController(mBackgroundImage, true);
                            }
                        }
                    } else {
                        if (mSelectedEffectID == FxEffectConst.EFFECT_COLOR_ACCENT) {
                            if (mState == 1) {
                                mDisplayView.initialize(mBackgroundImage, null, rect, rect, 0);
                                mDisplayView.setEditMode(5);
                                mDisplayView.switchTouchMode(-1);
                                // Only under a monkey run with mFocusMonkey set: adds a color and
                                // schedules message 109 after 1000 ms.
                                if (ActivityManager.isUserAMonkey() && mFocusMonkey) {
                                    addColor(10, 20);
                                    mImageCallback.sendEmptyMessageDelayed(109, 1000);
                                }
                            } else {
                                if (mState == 2) {
                                    mDisplayView.initialize(mBackgroundImage, mSecondLevel, mMaskLevel, rect, rect, 0,0);
                                    mDisplayView.setEditMode(1);

                                    if (!FxConstants.UI_SETTINGS[0]) {
                                        FxSelectedPoint point = mSelectedPoints.get(0);
                                        if (point != null) {
                                            mDisplayView.setDrawPaintColor(point.color);
                                        }
                                    } else {
                                        setAdjustColors();
                                    }
                                    mReverseMaskFlag = false;

                                    mDisplayView.setEditMode(1);
                                    mDisplayView.switchTouchMode(0);
                                    checkProgressStatus();
                                    // The color lab thread is interrupted and dropped once the
                                    // masked result is shown.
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

            mImageRect = new RectF(rect);
            mCropRect = mDisplayView.getCrop();
        }
    }

    /**
     * -1 restores every button's add-color background and selects button 0, leaving
     * mSelectedPoints as it is. Any other index must be within mSelectColorButtons. It selects
     * that button and drops any point stored for it.
     */
    private void resetSelectColor(int index) {
        for (Button bt : mSelectColorButtons) {
            bt.setSelected(false);
        }

        if (index != -1) {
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
        // Starts at 1, so slot 0 of mSelections is never changed here.
        for (int i = 1; i < FxEffectConst.EFFECTS_VIEWID.length; ++i) {
            if (FxEffectConst.EFFECTS_VIEWID[i] == mSelectedEffectID) {
                mSelections[i].setVisibility(View.VISIBLE);
            } else {
                mSelections[i].setVisibility(View.INVISIBLE);
            }
        }
        updateExtraOption(mSelectedEffectID);
    }
}
