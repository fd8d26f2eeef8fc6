package com.teltario.camerafx;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.teltario.camerafx.engine.AsusFxEngine;
import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.object.FxSelectedPoint;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxDrosteControlView;
import com.teltario.camerafx.view.FxImageView;
import com.teltario.camerafx.view.FxRotationBar;
import com.teltario.camerafx.view.FxSeekBar;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Effect editor screen: crop, rotation, droste controls and color picking. Heavy image work runs
 * on threads or AsyncTasks and reports back through mImageCallback messages.
 */
public class FxEditorActivity extends Activity implements View.OnClickListener {
    private FxRotationBar mRotationBar;

    private int mState;
    private float mDrosteZoom;

    private LinearLayout mSUBOPTION_AdjustColor;
    private Button[] mSelectColorButtons;
    private Button mColorAccent, mColorColor, mColorGray;
    private Button mMaskErase;
    private Button mMaskSpread;
    private Button mRotate;

    private Thread mZoomThread;
    private RectF mCropRect;
    private int mCropRatio;

    private FxImageView mDisplayView;

    private Bitmap mSteamBitmap;
    private Bitmap mBackgroundImage;

    private Bitmap mResizedOriginBitmap;
    private AsusFxEngine.DrostePlay mDrostePlayer;
    private ImageView mImageMask;
    private Button mDrosteControlButton;
    private Button mShowDrosteControl;
    private FxDrosteControlView mFxDrosteControlView;
    private FxSeekBar mFxDrosteControlSeekbar;
    private FxSeekBar mFxDrosteZoomControlSeekbar;
    private LinearLayout mDrosteController;
    private boolean mForceShowDrosteControl;

    private Object mObject;
    private ArrayList<AsyncTask> mTaskPool;

    private View mSteamSelector;
    private View mLensFlareSelector;
    private ImageView[] mLensFlareSelections;
    private ImageView[] mSteamSelections;
    private int mSelectedLensFlareId;
    private int mSelectedSteamId;
    private int mSelectedEffectID;
    private FxImageEffect mCurrentDisplayEffect;
    private Map<Integer, FxSelectedPoint> mSelectedPoints;

    private Handler mImageCallback;
    private View.OnClickListener mAdjustColorListener;

    private void stopDrostePlayer() {
        Log.d("FxEditorActivity", "stopDrostePlayer");
        if (null != mDrostePlayer) {
            // reset is called only once the player has left INACTIVE.
            if (mDrostePlayer.getState() != AsusFxEngine.DrostePlay.State.INACTIVE) {
                mDrostePlayer.reset();
            }
            mDrosteControlButton.setBackgroundResource(R.drawable.asusfx_ic_media_play);
            // Drops any queued 112 and 113 messages so none is handled after the player is reset.
            mImageCallback.removeMessages(112);
            mImageCallback.removeMessages(113);
        }
    }

    private void openDrosteController(Bitmap image, boolean forceDisapper) {
        if (forceDisapper) {
            // lp is the controller's own params object, so the height change applies to the
            // controller as well as to the mask that receives it.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mDrosteController.getLayoutParams();
            View all_options = findViewById(R.id.effectoption);
            int mMaskHeight = all_options.getHeight();
            lp.height = mMaskHeight;
            mImageMask.setLayoutParams(lp);

            mDrosteController.setVisibility(View.VISIBLE);
            mShowDrosteControl.setSelected(true);
            // The droste zoom is passed truncated to an int.
            mFxDrosteControlView.initialize(image, mMaskHeight, (int) mDrosteZoom, mFxDrosteControlSeekbar,
                    mFxDrosteZoomControlSeekbar);

            mShowDrosteControl.setSelected(false);
            // Unless forced to show, the controller stays VISIBLE but transparent and behind the
            // option bar.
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
        // A forced controller stays on screen; only the optional player stop applies.
        if (mDrosteController.isShown() && !mForceShowDrosteControl) {
            mDrosteController.setVisibility(View.GONE);
            mShowDrosteControl.setSelected(false);
        }
    }

    private void enableSteamSelector() {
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
            // Closing puts the option bar back on top.
            all_options.bringToFront();
        }
    }

    private void enableLensFlareSelector() {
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
        mDisplayView.setEditMode(1);
    }

    private void forceCloseSteamSeletor() {
    }

    private void updateSteamSelection() {
        // mSteamSelections is indexed in parallel with STEAMVIEWID and must be at least as long;
        // only the matching entry is shown.
        for (int i = 0; i < FxConstants.STEAMVIEWID.length; i++)
            if (mSelectedSteamId == FxConstants.STEAMVIEWID[i])
                mSteamSelections[i].setVisibility(View.VISIBLE);
            else
                mSteamSelections[i].setVisibility(View.INVISIBLE);
    }

    private void updateLensFlareSelection() {
        // mLensFlareSelections is indexed in parallel with LENSFLAREVIEWID and must be at least as
        // long.
        for (int i = 0; i < FxConstants.LENSFLAREVIEWID.length; i++)
            if (mSelectedLensFlareId == FxConstants.LENSFLAREVIEWID[i])
                mLensFlareSelections[i].setVisibility(View.VISIBLE);
            else
                mLensFlareSelections[i].setVisibility(View.INVISIBLE);
    }

    private void changeSteamImage() {
        // Recycled bitmaps are skipped, since drawing one throws.
        if (mSteamBitmap != null && !mSteamBitmap.isRecycled())
            mDisplayView.changeSecondImg(mSteamBitmap);
    }

    private void apply() {

        if (mSelectedEffectID == FxEffectConst.EFFECT_DROSTE) {
            // Applies only from state 1 and moves to state 2, so a second apply does not
            // reprocess.
            if (mState == 1) {
                // Stops playback and hides the controller before the droste result is computed.
                closeDrosteController(true);
                mState = 2;
                applyInnerOutter();
            }
        } else if (mSelectedEffectID == FxEffectConst.EFFECT_COLOR_ACCENT) {
            if (mState == 1) {
                mState = 2;
                applyColorAccent(7, mSelectedPoints);
            }
        } else if (mState == 2) {
            // for rotate case
            if (mRotationBar.isRotating() || mCurrentDisplayEffect.mRotationDegree != mDisplayView.getRotation())
                if (Math.abs(mDisplayView.getRotation()) > 0.5) {
                    // Adds the live drag angle to the stored rotation and keeps the result in
                    // 0..359; the int cast truncates toward zero. Example: stored 90 with the view
                    // at -30.7 gives (90 - 30 + 360) % 360 = 60.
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
            mDisplayView.switchTouchMode(0);
        } else {
            mDisplayView.switchTouchMode(color_mode);
        }
        // All three buttons are cleared so openStrokeBar can select only the one for the new mode.
        mColorAccent.setSelected(false);
        mColorColor.setSelected(false);
        mColorGray.setSelected(false);
        // Decided by the mode after the switch: the stroke bar closes if it ended in adjust mode.
        if (mDisplayView.isAdjustMode()) {
            closeStrokeBar(color_mode);
        } else {
            openStrokeBar(color_mode);
        }
    }

    private void openStrokeBar(int touch_mode) {
        if (touch_mode == 5) {
            mColorGray.setSelected(true);
            showStrokeBar(4, mColorGray, mColorColor, R.drawable.asus_camerafx_ic_spread_n, null, 0);
        } else if (touch_mode == 3) {
            mColorAccent.setSelected(true);
            showStrokeBar(4, mColorAccent, mColorColor, 12345, mColorGray, 12345);
        } else if (touch_mode == 4) {
            mColorColor.setSelected(true);
            showStrokeBar(5, mColorColor, null, 0, null, 0);
        }
    }

    private void closeStrokeBar(int touch_mode) {
        if (touch_mode == 5) {
            hideStrokeBar(4, mColorGray, mColorColor, null);
        } else if (touch_mode == 3) {
            hideStrokeBar(4, mColorAccent, mColorColor, mColorGray);
        } else if (touch_mode == 4) {
            hideStrokeBar(5, mColorColor, null, null);
        }
    }

    private void enableEraseMode(boolean reverseFlag) {
        // With reverseFlag this toggles between mode 0 and mode 2 (checked through isSpreadMode)
        // instead of 0 and 1; enableSpreadMode mirrors it.
        if (reverseFlag) {
            if (mDisplayView.isSpreadMode()) {
                mDisplayView.switchTouchMode(0);
            } else {
                mDisplayView.switchTouchMode(2);
            }
        } else if (mDisplayView.isEraseMode()) {
            mDisplayView.switchTouchMode(0);
        } else {
            mDisplayView.switchTouchMode(1);
        }
        // Button and stroke bar state follow the mode after the switch.
        if (mDisplayView.isAdjustMode()) {
            mMaskErase.setSelected(false);
            hideStrokeBar(4);
        } else {
            mMaskErase.setSelected(true);
            showStrokeBar(4);
        }
    }

    private void enableSpreadMode(boolean reverseFlag) {
        if (reverseFlag) {
            if (mDisplayView.isEraseMode()) {
                mDisplayView.switchTouchMode(0);
            } else {
                mDisplayView.switchTouchMode(1);
            }
        } else if (mDisplayView.isSpreadMode()) {
            mDisplayView.switchTouchMode(0);
        } else {
            mDisplayView.switchTouchMode(2);
        }
        if (mDisplayView.isAdjustMode()) {
            mMaskSpread.setSelected(false);
            hideStrokeBar(5);
        } else {
            mMaskSpread.setSelected(true);
            showStrokeBar(5);
        }
    }

    private void enableRotation() {
        // Crop and rotation exclude each other, and each turns the other off first. No loop arises
        // because each calls the other only while that mode is active, and the call switches it
        // off.
        if (mDisplayView.isCroping()) {
            enableCrop();
        }
        if (mRotationBar.isRotating()) {
            mRotationBar.enableRotation(false, 0.0F, null, null);
            mDisplayView.setRotation(0.0F);
            mDisplayView.setEditMode(1);
            hideExtraSuboptionWOCrop(mRotate, 3);
        } else {
            Matrix matrix = mDisplayView.getDisplayMatrix();
            RectF crop = null;
            if (mDisplayView.getCrop() != null) {
                // Copies, so mapRect below does not alter the view's own rectangles.
                crop = new RectF(mDisplayView.getCrop());
            }
            RectF screen = new RectF(mDisplayView.getScreenImageBounds());
            // Without a crop, the rotation bar gets the whole on-screen image bounds.
            if (crop == null) {
                crop = new RectF(screen);
                Log.e("FxEditorActivity", "enableRotation crop is null");
            }
            // Moves the crop into screen coordinates to match screen.
            matrix.mapRect(crop);
            mRotationBar.enableRotation(true, mDisplayView.getRotation(), crop, screen);
            mDisplayView.setEditMode(2);
            showExtraSuboptionWOCrop(mRotate, 3);
        }
    }

    private void doRotation(int degree) {
        // Normalizes negative angles, e.g. -90 becomes 270.
        applyEffect(mSelectedEffectID, mCurrentDisplayEffect.mFilp, (degree + 360) % 360);
    }

    private void enableCrop() {
        if (mDisplayView.isRotating()) {
            enableRotation();
        }
        if (!mDisplayView.isCroping()) {
            mDisplayView.setEditMode(3);
            showCropMenu();
        } else {
            mDisplayView.setEditMode(1);
            hideCropMenu();
        }
        mCropRect = mDisplayView.getCrop();
    }

    private void setCropAreaRatio(int ratio) {
        mCropRatio = ratio;
        setCropSelectedState(ratio);
        if (mDisplayView.isCroping()) {
            // Ratio codes run 0 to 5; any other value is stored and highlighted but leaves the
            // crop unchanged.
            switch (ratio) {
                case 0:
                    mDisplayView.resetCropSize();
                    break;
                case 1:
                    mDisplayView.applyFreeAspect();
                    break;
                case 2:
                    mDisplayView.applySquareAspect();
                    break;
                case 3:
                    mDisplayView.applyAspect(3.0F, 4.0F);
                    break;
                case 4:
                    mDisplayView.applyAspect(4.0F, 3.0F);
                    break;
                case 5:
                    mDisplayView.applyAspect(16.0F, 9.0F);
                    break;
                default:
                    break;
            }
            // mCropRect is refreshed only while cropping.
            mCropRect = mDisplayView.getCrop();
        }
    }

    private void applyEffect(int effect_id, boolean flip, int degree) {
        // The new effect keeps only the zoom size from the current one; droste settings stored on
        // the old effect are not carried over.
        FxImageEffect effect = new FxImageEffect();
        effect.mEffect = effect_id;
        effect.mZoomSize = mCurrentDisplayEffect.mZoomSize;
        effect.mFilp = flip;
        effect.mRotationDegree = degree;
        mCurrentDisplayEffect = effect;
        if (FxConstants.DEBUG)
            Log.d("FxEditorActivity", "applyEffect");
        openProgressBar(getResources().getString(R.string.asus_camerafx_processing), false);
        AsyncFxImageEffectProcessor task = new AsyncFxImageEffectProcessor(this, 101, effect);
        // prefer the already decoded bitmap, fall back to loading from the uri
        if (mResizedOriginBitmap != null && !mResizedOriginBitmap.isRecycled()) {
            task.execute(mResizedOriginBitmap);
        } else {
            task.execute(getImageUri());
        }
        // The task pool is guarded by mObject.
        synchronized (mObject) {
            mTaskPool.add(task);
        }
    }

    private void applyZoomSize(int value) {
        // Only one zoom job runs at a time; a request that arrives while it runs is dropped, not
        // queued.
        if (mZoomThread != null && mZoomThread.isAlive()) {
            Log.w("FxEditorActivity", "applyZoomSize mZoomThread alive: " + mZoomThread.isAlive());
        } else {
            // seek bar value is centered at 50
            int zoom = value - 50;
            // Nothing happens when the zoom is unchanged or no decoded bitmap exists yet. Example:
            // seek value 80 gives zoom 30.
            if (mCurrentDisplayEffect.mZoomSize != zoom && mResizedOriginBitmap != null) {
                final Rect region = new Rect(FxUtility.calculateZoomSize(mResizedOriginBitmap, zoom));
                // Stored before the thread starts, so repeating the same value is skipped even
                // while the first job is still processing.
                mCurrentDisplayEffect.mZoomSize = zoom;
                openProgressBar(getResources().getString(R.string.asus_camerafx_processing), false);
                mZoomThread = new Thread() {
                    @Override
                    public void run() {
                        long time = System.currentTimeMillis();
                        // Runs off the UI thread and writes mBackgroundImage directly; the elapsed
                        // milliseconds reach mImageCallback as message 4.
                        mBackgroundImage = AsusFxEngine.polarPanorama(mResizedOriginBitmap, region,
                                mCurrentDisplayEffect.mFilp, mCurrentDisplayEffect.mRotationDegree);
                        Message.obtain(mImageCallback, 4, Long.valueOf(System.currentTimeMillis() - time))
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
        // With UI_SETTINGS[5] the inner area comes from the control view, is not mapped, and no
        // outer area is used.
        if (FxConstants.UI_SETTINGS[5]) {
            RectF inner = new RectF(mFxDrosteControlView.getInnerSelectionArea());
            applyInnerOutter(inner, null);
        } else {
            RectF inner = new RectF(mDisplayView.getInnerSelectionArea());
            RectF outter = new RectF(mDisplayView.getOutterSelectionArea());
            Matrix inverseMatrix = mDisplayView.getDisplayMatrixInverse();
            // map the selection from screen to image coordinates
            if (inverseMatrix != null) {
                // With a null inverse the rects stay in screen coordinates.
                inverseMatrix.mapRect(inner);
                inverseMatrix.mapRect(outter);
            }
            applyInnerOutter(inner, outter);
        }
    }

    private void applyInnerOutter(RectF innerRect, RectF outterRect) {
        mDisplayView.setEditMode(1);
        int select_shape = mDisplayView.getSelectionShape();
        if (FxConstants.UI_SETTINGS[5]) {
            select_shape = mFxDrosteControlView.getSelectionShape();
        }
        final int shape = select_shape;
        final RectF inner = new RectF(innerRect);
        // A missing outer rect becomes an empty one, so rectOut below stays null.
        RectF f = outterRect == null ? new RectF(0.0F, 0.0F, 0.0F, 0.0F) : outterRect;
        final RectF outter = new RectF(f);
        // Only right and bottom are clamped, to the last pixel index of the current background
        // image; a width of 1000 caps right at 999.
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
                        if (shape == 2) {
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
                            // Matches the output to the inner selection's aspect ratio, keeping
                            // the longer side at bitmap size. Example: a 1200x900 bitmap with a
                            // 400x200 selection requests 1200x600; a 200x400 selection requests
                            // 450x900.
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
                        // -1 marks failure, so the handler gets message 5 with a null object
                        // instead of the elapsed milliseconds.
                        time = -1L;
                    }
                }
                if (time == -1L) {
                    Message.obtain(mImageCallback, 5, null).sendToTarget();
                } else {
                    Message.obtain(mImageCallback, 5, Long.valueOf(System.currentTimeMillis() - time))
                            .sendToTarget();
                }
            }
        };
        thread.start();
    }

    private void addColor(int x, int y) {
        // Negative coordinates are ignored. A failed pixel read leaves color 0, which is still
        // stored.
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
                FxSelectedPoint point = new FxSelectedPoint(p, color, 1000);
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
        int view_size = (int) getResources().getDimension(R.dimen.optionmenu_icon);
        // spread the color views evenly across the option bar
        int margin = (mSUBOPTION_AdjustColor.getWidth() - mSelectedPoints.size() * view_size)
                / (mSelectedPoints.size() + 1);
        // Example for the margin: a 600 px bar, three points and 100 px icons give (600 - 300) / 4
        // = 75 px before each view. Keys are button indexes; only keys below
        // mSelectColorButtons.length get a view.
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
     * Returns the first entry whose color is exactly equal, in map iteration order, or null if
     * none matches.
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
}
