package com.teltario.camerafx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.teltario.camerafx.animation.CommonAnimationController;
import com.teltario.camerafx.manager.StateManager;
import com.teltario.camerafx.object.FxSelectedPoint;
import com.teltario.camerafx.utils.MotionEventGenerator;
import com.teltario.camerafx.view.FxDrosteControlView;
import com.teltario.camerafx.view.FxImageView;
import com.teltario.camerafx.view.FxRotationBar;
import com.teltario.camerafx.view.FxSeekBar;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Editor screen for applying camera effects. It also plays a tutorial by feeding a scripted queue
 * of touch events into a view through mImageCallback.
 */
public class FxEditorActivityV15 extends Activity implements View.OnClickListener {
    private LinearLayout mDrosteController;
    private ImageButton mShowDrosteControl;
    private boolean mTutorialRunning;
    private boolean mTutorialCancelling;
    private RectF mCropRect;
    private FxRotationBar mRotationBar;
    private ImageButton mColorColor;
    private View mEffectSelector;
    private ImageView mEffectSwitch;
    private LinearLayout mHorizontalGridViewLayout;
    private ImageButton mMaskCommon;
    private ImageButton mRotateFree;
    private TextView mMenuApply;
    private View mColorSelector;
    private ImageButton mMenuCancel;
    private ImageButton mMenuCrop;
    private ImageButton mMenuDone;
    private ImageButton mMenuShow;
    private ImageButton mMenuHelp;
    private ImageButton mFireworkSelector;
    private ImageButton mRainbowSelector;
    private ImageButton mLensFlare_Selector;
    private ImageButton mOldPhotoStyleButton;
    private ImageButton mLightPaintingMode;
    private Map<Integer, FxSelectedPoint> mSelectedPoints;
    private Bitmap mResizedOriginBitmap;
    /**
     * Drosté seek bar progress saved when a tutorial starts, so stopTutorial can put it back after
     * the simulated touches.
     */
    private int mFxDrosteControlSeekbarValue;
    private ImageButton mMaskSpread;
    private ProgressBar mProgressbar;
    private FxImageView mDisplayView;
    private FxSeekBar mFxDrosteControlSeekbar;
    private FxSeekBar mFxDrosteZoomControlSeekbar;
    private FxDrosteControlView mFxDrosteControlView;
    private FxImageView mTutorialView;
    /**
     * Read both as bit flags (& 2, & 4) and as exact values (== 1, == 2), so a value with several
     * bits set fails the equality checks.
     */
    private int mState;
    private boolean mIsUsingWatershed;
    private boolean mIsWatershedLocked;
    private CommonAnimationController mCommonAnimationController;
    /**
     * Scripted tutorial touches, consumed one per message 124. It is null whenever no tutorial is
     * running.
     */
    private Queue<MotionEvent> mSimulatedTutorialEvents;
    private int mSelectedEffectID;
    private ImageButton mMoveLensFlareCenter;
    /**
     * Lock for the mTutorialRunning and mTutorialCancelling writes.
     */
    private Object mObject;
    @SuppressLint({"HandlerLeak"})
    private Handler mImageCallback;

    /**
     * Returns without changes if any of these five menu views is missing. Apply and Cancel always
     * start hidden, and Show/Done/Crop follow bit 2 of mState. The effect branches below only make
     * items visible, never hide them.
     */
    private void updateMenuItems(int pType) {
        if (this.mMenuApply == null || this.mMenuCancel == null || this.mMenuDone == null || this.mMenuShow == null || this.mMenuCrop == null) {
            return;
        }
        this.mMenuApply.setVisibility(8);
        this.mMenuCancel.setVisibility(8);
        if ((this.mState & 2) != 0) {
            this.mMenuShow.setVisibility(0);
            this.mMenuDone.setVisibility(0);
            this.mMenuCrop.setVisibility(View.VISIBLE);
        } else {
            this.mMenuShow.setVisibility(8);
            this.mMenuDone.setVisibility(8);
            this.mMenuCrop.setVisibility(View.GONE);
        }
        if (pType == FxEffectConst.EFFECT_DROSTE) {
            if (this.mState == 1) {
                if (FxConstants.UI_SETTINGS[4]) {
                    this.mMenuShow.setVisibility(0);
                    this.mMenuDone.setVisibility(0);
                    this.mMenuCrop.setVisibility(0);
                } else {
                    this.mMenuApply.setVisibility(0);
                }
            } else if (this.mState == 2 && (!FxConstants.UI_SETTINGS[5] || FxConstants.UI_SETTINGS[4])) {
                this.mMenuCancel.setVisibility(0);
            }
        } else if (pType == FxEffectConst.EFFECT_COLOR_ACCENT) {
            // mState == 1 already excludes 2. Apply needs at least one selected point and the
            // UI_SETTINGS[0] switch.
            if (this.mState != 2 && this.mState == 1 && FxConstants.UI_SETTINGS[0] && this.mSelectedPoints.size() > 0) {
                this.mMenuApply.setVisibility(0);
            }
        } else if (pType == FxEffectConst.EFFECT_STEAM) {
            if (this.mState == 2) {
            }
        } else if (pType == FxEffectConst.EFFECT_PIXELIZATION) {
            if (this.mState != 2 && this.mState == 1) {
            }
        } else if (pType == FxEffectConst.EFFECT_LENS_FLARE) {
            this.mMenuShow.setVisibility(0);
            this.mMenuDone.setVisibility(0);
        } else if (pType == FxEffectConst.EFFECT_MINIATURE) {
            this.mMenuShow.setVisibility(0);
            this.mMenuDone.setVisibility(0);
        } else if (pType != FxEffectConst.EFFECT_OUTOFBOUND) {
            if (pType == FxEffectConst.EFFECT_RAINBOW) {
                this.mMenuShow.setVisibility(0);
                this.mMenuDone.setVisibility(0);
            } else if (pType == FxEffectConst.EFFECT_SPARKLE) {
                this.mMenuShow.setVisibility(0);
                this.mMenuDone.setVisibility(0);
            } else if (pType != FxEffectConst.EFFECT_DOUBLE_EXPOSURE && pType == FxEffectConst.EFFECT_DISPERSION && this.mState != 2) {
                this.mMenuApply.setVisibility(0);
            }
        }

        // While bit 4 is set and watershed is both in use and locked, Show, Done and Crop stay
        // visible but are dimmed to 30% and disabled.
        boolean isTutorialEnable = (this.mState & 4) != 0 && this.mIsUsingWatershed && this.mIsWatershedLocked;

        this.mMenuShow.setAlpha(isTutorialEnable ? 0.3f : 1.0f);
        this.mMenuDone.setAlpha(isTutorialEnable ? 0.3f : 1.0f);
        this.mMenuCrop.setAlpha(isTutorialEnable ? 0.3f : 1.0f);

        this.mMenuShow.setEnabled(!isTutorialEnable);
        this.mMenuDone.setEnabled(!isTutorialEnable);
        this.mMenuCrop.setEnabled(!isTutorialEnable);

        // Runs last so the help button reflects the menu state just set.
        checkHelpState();
    }

    private void checkHelpState() {
        // Hidden first, so any effect not listed below ends with no help button.
        this.mMenuHelp.setVisibility(8);
        if (this.mSelectedEffectID == FxEffectConst.EFFECT_PHOTOINPHOTO
                || this.mSelectedEffectID == FxEffectConst.EFFECT_SPARKLE
                || this.mSelectedEffectID == FxEffectConst.EFFECT_LENS_FLARE
                || this.mSelectedEffectID == FxEffectConst.EFFECT_STEAM
                || this.mSelectedEffectID == FxEffectConst.EFFECT_PIXELIZATION
                || this.mSelectedEffectID == FxEffectConst.EFFECT_RAINBOW
                || this.mSelectedEffectID == FxEffectConst.EFFECT_MINIATURE) {
            this.mMenuHelp.setVisibility(View.VISIBLE);
        } else if (this.mSelectedEffectID == FxEffectConst.EFFECT_COLOR_ACCENT) {
            if (this.mState == 2) {
                this.mMenuHelp.setVisibility(View.VISIBLE);
            }
        } else if (this.mSelectedEffectID == FxEffectConst.EFFECT_DROSTE && this.mShowDrosteControl.isSelected()) {
            this.mMenuHelp.setVisibility(View.VISIBLE);
        }
    }

    private void enableEffectSwitch() {
        // Toggle: opens the effect selector when it is not on screen, closes it otherwise.
        if (!this.mEffectSelector.isShown()) {
            open2ndLayerMenu(1);
            enableShakeEffect();
        } else {
            close2ndLayerMenu(1);
        }
    }

    private void openRotation() {
        // The previous menu is closed before the matrix check, so it stays closed even if rotation
        // cannot open.
        closePreviousMenu(5);
        Matrix matrix = this.mDisplayView.getDisplayMatrix();
        if (matrix == null) {
            Log.w("FxEditorActivity", "DisplayMatrix is not ready!");
            return;
        }
        RectF rectF = null;
        // Copied because mapRect below rewrites its argument in place. Mapping the view's own crop
        // rect would change the crop.
        if (this.mDisplayView.getCrop() != null) {
            rectF = new RectF(this.mDisplayView.getCrop());
        }
        RectF screenImageBounds = new RectF(this.mDisplayView.getScreenImageBounds());
        // With no crop, the whole on-screen image is used as the rotation frame.
        if (rectF == null) {
            rectF = new RectF(screenImageBounds);
            Log.e("FxEditorActivity", "enableRotation crop is null");
        }
        matrix.mapRect(rectF);
        this.mRotationBar.enableRotation(true, this.mDisplayView.getRotation(), rectF, screenImageBounds);
        this.mRotationBar.showIndicator(this.mDisplayView.getRotation());
        this.mRotationBar.bringToFront();
        this.mRotateFree.setSelected(true);
        this.mDisplayView.setEditMode(2);
    }

    private void closeRotation() {
        this.mRotationBar.enableRotation(false, 0.0f, null, null);
        // Closing always resets rotation to zero and returns to edit mode 1.
        this.mDisplayView.setRotation(0.0f);
        this.mDisplayView.setEditMode(1);
        this.mRotateFree.setSelected(false);
    }

    private void openCrop() {
        closePreviousMenu(4);
        this.mDisplayView.setEditMode(3);
        this.mMenuCrop.setSelected(true);
        // The crop is captured both on entering and on leaving crop mode (edit mode 3).
        this.mCropRect = this.mDisplayView.getCrop();
    }

    private void closeCrop() {
        this.mDisplayView.setEditMode(1);
        this.mMenuCrop.setSelected(false);
        this.mCropRect = this.mDisplayView.getCrop();
    }

    private void resetCropSelectedState() {
    }

    private void startTutorial() {
        // Ignored while a tutorial already runs or the progress bar is visible.
        if (!this.mTutorialRunning && !this.mProgressbar.isShown()) {
            closePreviousMenu(2);
            synchronized (this.mObject) {
                this.mTutorialRunning = true;
                this.mTutorialCancelling = false;
            }
            this.mMenuHelp.setImageResource(R.drawable.ic_asus_camerafx_x_cancel);
            this.mMenuHelp.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Non-Drosté effects play in a temporary FxImageView laid over the display area with
            // the same layout params. The simulation is not started from this branch.
            if (this.mSelectedEffectID != FxEffectConst.EFFECT_DROSTE) {
                this.mTutorialView = new FxImageView(this);
                this.mTutorialView.setCallback(this.mImageCallback);
                this.mTutorialView.setTutorialRunningState(this.mTutorialRunning);
                this.mTutorialView.setTutorialEffect(this.mDisplayView.getFinalFxImageEffect());
                if (this.mSelectedEffectID == FxEffectConst.EFFECT_COLOR_ACCENT) {
                    if (this.mColorColor.isSelected()) {
                        this.mTutorialView.setTutorialTouchMode(4);
                    } else {
                        this.mTutorialView.setTutorialTouchMode(5);
                    }
                } else if (this.mMaskSpread.isSelected()) {
                    this.mTutorialView.setTutorialTouchMode(2);
                } else {
                    this.mTutorialView.setTutorialTouchMode(1);
                }
                RelativeLayout displayAreaLayout = (RelativeLayout) findViewById(R.id.displayarea);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.mDisplayView.getLayoutParams();
                displayAreaLayout.addView(this.mTutorialView, params);
                // INVISIBLE rather than GONE, so the display view keeps its layout space under the
                // tutorial view.
                this.mDisplayView.setVisibility(4);
                this.mTutorialView.changeEffect(getImageUri(), this.mSelectedEffectID, this.mResizedOriginBitmap);
            } else {
                this.mFxDrosteControlView.startTutorial();
                this.mFxDrosteControlSeekbar.setEnabled(false);
                // Saved before the simulated drags move the control, and restored in stopTutorial.
                this.mFxDrosteControlSeekbarValue = this.mFxDrosteControlSeekbar.getProgress();
                this.mFxDrosteZoomControlSeekbar.setEnabled(false);
                startSimulation();
            }
        }
    }

    private void startSimulation() {
        RectF screenImageBounds;
        if (this.mSelectedEffectID != FxEffectConst.EFFECT_DROSTE) {
            screenImageBounds = this.mTutorialView.getScreenImageBounds();
        } else {
            screenImageBounds = this.mFxDrosteControlView.getResizedImageScreen();
        }
        this.mSimulatedTutorialEvents = generateSimulatedTouchEvents(screenImageBounds);
        // Removing any pending 124 first keeps only one playback loop running.
        this.mImageCallback.removeMessages(124);
        this.mImageCallback.sendEmptyMessageDelayed(124, 100);
    }

    /**
     * Handles one message 124: plays one queued event, then schedules the next in 20 ms. A
     * 50-event script takes about one second.
     */
    private void simulateTutorial() {
        // No queue is present after stopTutorial sets it to null, so a stray 124 only leads to a
        // 125.
        if (this.mSimulatedTutorialEvents == null) {
            Log.w("FxEditorActivity", "can't simulate tutorial");
            this.mImageCallback.removeMessages(125);
            this.mImageCallback.sendEmptyMessageDelayed(125, 20);
            return;
        }
        // Both the end of the script and a cancel request stop the loop and post 125 after 100 ms.
        if (this.mSimulatedTutorialEvents.size() <= 0 || this.mTutorialCancelling) {
            this.mImageCallback.removeMessages(124);
            this.mImageCallback.removeMessages(125);
            this.mImageCallback.sendEmptyMessageDelayed(125, 100);
            return;
        }
        MotionEvent motionEvent = this.mSimulatedTutorialEvents.poll();
        if (motionEvent != null) {
            if (this.mSelectedEffectID != FxEffectConst.EFFECT_DROSTE) {
                this.mTutorialView.handleSimulatedEvent(motionEvent);
            } else {
                this.mFxDrosteControlView.handleTouchEvent(motionEvent);
            }
        }
        this.mImageCallback.sendEmptyMessageDelayed(124, 20);
    }

    /**
     * When events are still queued, this only clears the queue. The next 124 tick then sees it
     * empty and posts 125. With nothing queued it stops at once. Ignored while the progress bar is
     * visible.
     */
    private void cancalTutorial() {
        if (!this.mProgressbar.isShown()) {
            synchronized (this.mObject) {
                this.mTutorialCancelling = true;
            }
            Log.d("FxEditorActivity", "cancalTutorial");
            if (this.mSimulatedTutorialEvents == null) {
                stopTutorial();
            } else if (this.mSimulatedTutorialEvents.size() == 0) {
                stopTutorial();
            } else {
                this.mSimulatedTutorialEvents.clear();
            }
        }
    }

    private void stopTutorial() {
        // Runs once per tutorial, and not while the progress bar is visible.
        if (this.mTutorialRunning && !this.mProgressbar.isShown()) {
            synchronized (this.mObject) {
                this.mTutorialRunning = false;
            }
            StateManager.getInstance().reset();
            if (this.mSelectedEffectID != FxEffectConst.EFFECT_DROSTE) {
                RelativeLayout displayAreaLayout = (RelativeLayout) findViewById(R.id.displayarea);
                // The display view is shown again before the tutorial view is released and
                // removed.
                this.mDisplayView.setVisibility(0);
                if (this.mTutorialView != null) {
                    this.mTutorialView.destroyCache();
                    this.mTutorialView.destroyController();
                }
                displayAreaLayout.removeView(this.mTutorialView);
                this.mTutorialView = null;
            } else {
                this.mFxDrosteControlView.stopTutorial();
                this.mFxDrosteControlSeekbar.setEnabled(true);
                this.mFxDrosteControlSeekbar.setProgress(this.mFxDrosteControlSeekbarValue);
                this.mFxDrosteZoomControlSeekbar.setEnabled(true);
            }
            // Dropping the queue makes any 124 still pending fall into the null branch of
            // simulateTutorial.
            this.mSimulatedTutorialEvents = null;
            this.mMenuHelp.setImageResource(R.drawable.ic_asus_camerafx_help);
            Log.d("FxEditorActivity", "stopTutorial");
        }
    }

    /**
     * Builds the touch script for the selected effect. Effects not listed yield an empty queue,
     * which ends the tutorial on the first tick.
     */
    private Queue<MotionEvent> generateSimulatedTouchEvents(RectF screenImageBounds) {
        Queue<MotionEvent> list = new LinkedList<>();
        list.clear();

        if (this.mSelectedEffectID == FxEffectConst.EFFECT_PHOTOINPHOTO) {
            list.addAll(MotionEventGenerator.generateSingleMoveTouch(screenImageBounds));
            list.addAll(MotionEventGenerator.generateDelayTouch(100));
            list.addAll(MotionEventGenerator.generateMultipeScale(screenImageBounds));
            list.addAll(MotionEventGenerator.generateDelayTouch(100));
            list.addAll(MotionEventGenerator.generateMultipeRotate(screenImageBounds));
        } else if (this.mSelectedEffectID == FxEffectConst.EFFECT_SPARKLE) {
            list.addAll(MotionEventGenerator.generateSingleDrawTouch(screenImageBounds));
        } else if (this.mSelectedEffectID == FxEffectConst.EFFECT_LENS_FLARE) {
            if (!this.mMoveLensFlareCenter.isSelected()) {
                list.addAll(MotionEventGenerator.generateMultipeScale(screenImageBounds));
                list.addAll(MotionEventGenerator.generateDelayTouch(100));
                // Diagonal drag of half the shorter side, from lower left to upper right and back,
                // since screen Y grows downward. For 1000x600 bounds centred at (500,300): length
                // 300, start (350,450), end (650,150).
                float length = Math.min(screenImageBounds.width(), screenImageBounds.height()) / 2.0f;
                float startX = screenImageBounds.centerX() - (length / 2.0f);
                float startY = screenImageBounds.centerY() + (length / 2.0f);
                float endX = screenImageBounds.centerX() + (length / 2.0f);
                float endY = screenImageBounds.centerY() - (length / 2.0f);
                list.addAll(MotionEventGenerator.generateSingleMoveTouch(
                        startX, startY, endX, endY));
                list.addAll(MotionEventGenerator.generateDelayTouch(100));
                list.addAll(MotionEventGenerator.generateSingleMoveTouch(endX, endY, startX, startY));
            } else {
                list.addAll(MotionEventGenerator.generateSingleMoveTouch(screenImageBounds));
                // The tutorial view is told the single drag moves the flare centre rather than
                // scaling it.
                this.mTutorialView.setIsMovingLensFlareCenter(true);
            }
        } else if (this.mSelectedEffectID == FxEffectConst.EFFECT_RAINBOW) {
            list.addAll(MotionEventGenerator.generateMultipeScale(screenImageBounds));
            list.addAll(MotionEventGenerator.generateDelayTouch(100));
            list.addAll(MotionEventGenerator.generateSingleMoveTouch(screenImageBounds));
        } else if (this.mSelectedEffectID == FxEffectConst.EFFECT_MINIATURE) {
            // Mode is read from the display view but applied on the tutorial view below.
            if (this.mDisplayView.getMiniatureMode() == 1) {
                float startX = screenImageBounds.centerX();
                float startY = screenImageBounds.centerY();
                float endX = screenImageBounds.centerX();
                // Drags down by a fifth of the height, e.g. 120 px on a 600 px tall image, then
                // back.
                float endY = screenImageBounds.centerY() + (screenImageBounds.height() / 5.0f);
                int stepTouchMove = 10;
                int stepTouchMultipleScale = 8;
                int delayTouchMultipleScale = 15;
                int stepTouchMultipleRotate = 10;
                int delayTouchMultipleRotate = 5;
                list.addAll(MotionEventGenerator.generateSingleMoveTouch(startX, startY, endX, endY, stepTouchMove));
                list.addAll(MotionEventGenerator.generateDelayTouch(100));
                list.addAll(MotionEventGenerator.generateSingleMoveTouch(endX, endY, startX, startY, stepTouchMove));
                list.addAll(MotionEventGenerator.generateDelayTouch(100));
                list.addAll(MotionEventGenerator.generateMultipeScale(screenImageBounds, stepTouchMultipleScale,
                        delayTouchMultipleScale));
                list.addAll(MotionEventGenerator.generateDelayTouch(100));
                list.addAll(MotionEventGenerator.generateMultipeRotate(screenImageBounds, stepTouchMultipleRotate,
                        delayTouchMultipleRotate));
            } else {
                if (this.mTutorialView.getMiniatureMode() != 2) {
                    this.mTutorialView.applyMiniature();
                }
                int stepTouchMove = 10;
                int stepTouchMultipleScale = 8;
                int delayTouchMultipleScale = 15;
                list.addAll(MotionEventGenerator.generateMultipeScale(screenImageBounds, stepTouchMultipleScale,
                        delayTouchMultipleScale));
                list.addAll(MotionEventGenerator.generateDelayTouch(100));
                // Drags left by an eighth of the longer side and back, e.g. 125 px for 1000x600.
                float offsetX = Math.max(screenImageBounds.width(), screenImageBounds.height()) / 8.0f;
                list.addAll(MotionEventGenerator.generateSingleMoveTouch(
                        screenImageBounds.centerX(), screenImageBounds.centerY(),
                        screenImageBounds.centerX() - offsetX, screenImageBounds.centerY(),
                        stepTouchMove));
                list.addAll(MotionEventGenerator.generateDelayTouch(100));
                list.addAll(MotionEventGenerator.generateSingleMoveTouch(
                        screenImageBounds.centerX() - offsetX, screenImageBounds.centerY(),
                        screenImageBounds.centerX(), screenImageBounds.centerY(),
                        stepTouchMove));
            }
        } else if (this.mSelectedEffectID == FxEffectConst.EFFECT_STEAM || this.mSelectedEffectID == FxEffectConst.EFFECT_PIXELIZATION) {
            list.addAll(MotionEventGenerator.generateSingleDrawTouch(screenImageBounds));
            // Drawn strokes use the maximum stroke size.
            this.mTutorialView.setStrokeSize(FxConstants.MAXSTORKESIZE);
        } else if (this.mSelectedEffectID == FxEffectConst.EFFECT_COLOR_ACCENT) {
            // Edit mode 1 is set before the draw touches are queued.
            this.mTutorialView.setEditMode(1);
            list.addAll(MotionEventGenerator.generateSingleDrawTouch(screenImageBounds));
            this.mTutorialView.setStrokeSize(FxConstants.MAXSTORKESIZE);
        } else if (this.mSelectedEffectID == FxEffectConst.EFFECT_DROSTE) {
            // Drags left by a quarter of the width, pauses 500 ms, then drags back to the centre.
            float length = screenImageBounds.width() / 4.0f;
            list.addAll(MotionEventGenerator.generateSingleMoveTouch(screenImageBounds.centerX(),
                    screenImageBounds.centerY(), screenImageBounds.centerX() - length,
                    screenImageBounds.centerY()));
            list.addAll(MotionEventGenerator.generateDelayTouch(500));
            list.addAll(MotionEventGenerator.generateSingleMoveTouch(screenImageBounds.centerX() - length,
                    screenImageBounds.centerY(), screenImageBounds.centerX(),
                    screenImageBounds.centerY()));
        }
        return list;
    }

    /**
     * Closes the previous menu and clears the selection on the Mask, Drosté and lens flare
     * buttons. It also hides the Drosté, colour and grid panels, then marks the button for pType.
     */
    private void open2ndLayerMenu(int pType) {
        if (FxConstants.DEBUG) {
            Log.d("FxEditorActivity", "open2ndLayerMenu: " + pType);
        }
        closePreviousMenu(pType);
        hideEffectSelector();
        this.mMaskCommon.setSelected(false);
        this.mShowDrosteControl.setSelected(false);
        this.mLensFlare_Selector.setSelected(false);
        if (this.mDrosteController != null) {
            this.mDrosteController.setVisibility(8);
        }
        if (this.mColorSelector != null) {
            this.mColorSelector.setVisibility(8);
        }
        if (this.mHorizontalGridViewLayout != null) {
            this.mHorizontalGridViewLayout.setVisibility(8);
        }
        if (pType == 1) {
            this.mEffectSwitch.setSelected(true);
        } else if (pType == 3) {
            this.mMaskCommon.setSelected(true);
        } else if (pType == 2) {
            this.mShowDrosteControl.setSelected(true);
        } else if (pType == 8) {
            this.mLensFlare_Selector.setSelected(true);
        } else if (pType == 9) {
            this.mRainbowSelector.setSelected(true);
        } else if (pType == 10) {
            // Type 10 has no button. Its colour panel is shown directly, even when the animation
            // controller exists.
            this.mColorSelector.setVisibility(View.VISIBLE);
        } else if (pType == 18) {
            this.mLightPaintingMode.setSelected(true);
        } else if (pType == 20) {
            this.mFireworkSelector.setSelected(true);
        } else if (pType == 21) {
            this.mOldPhotoStyleButton.setSelected(true);
        }

        // With an animation controller, the controller shows the menu. The direct visibility
        // changes below are used only without one.
        if (this.mCommonAnimationController != null) {
            this.mCommonAnimationController.showMenu(pType, 0, 0);
        } else if (pType == 1) {
            hideEffectSelector();
        } else if (pType == 3 || pType == 8 || pType == 9 || pType == 12 || pType == 13
                || pType == 16 || pType == 11
                || pType == 17 || pType == 18 || pType == 20 || pType == 21) {
            this.mHorizontalGridViewLayout.setVisibility(View.VISIBLE);
        } else if (pType == 2) {
            this.mDrosteController.setVisibility(View.VISIBLE);
        } else if (pType == 10) {
            this.mColorSelector.setVisibility(View.VISIBLE);
        }
    }

}
