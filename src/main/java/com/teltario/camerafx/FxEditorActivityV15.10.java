package com.teltario.camerafx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.teltario.camerafx.engine.AsusFxEngine;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxDrosteControlView;
import com.teltario.camerafx.view.FxImageView;
import com.teltario.camerafx.view.FxSeekBar;

/**
 * Editor screen for the camera effects. Each button handler toggles a touch mode on the
 * FxImageView and keeps the button selection states and the stroke seekbar in step with it.
 */
public class FxEditorActivityV15 extends Activity implements View.OnClickListener {

    private FxImageView mDisplayView;

    private ImageView mImageMask;

    private ImageView mOutofBound_Frame;

    private ImageButton mOutofBound_Switch;

    private ImageButton mMaskSpread;

    private ImageButton mMaskErase;

    private ImageButton mMaskSwitch;

    private ImageButton mColorColor;

    private ImageButton mColorGray;

    private ImageButton mColorSwitch;
    
    private View mEffectSelector;

    private ImageButton mWhirlpoolSizeLess;

    private ImageButton mWhirlpoolSizePlus;

    private ImageButton mShowDrosteControl;

    private ImageButton mDrosteShapeSwitch;

    private int mSelectedEffectID;

    private Bitmap mResizedOriginBitmap;

    private FxDrosteControlView mFxDrosteControlView;

    private ImageButton mDrosteAnimationControl;

    private float mDrosteZoom;

    private int mDrosteFrameType;

    private ImageView mDrosteAnimationView;

    private Bitmap mDrosteAnimationBitmap;

    private LinearLayout mDrosteController;

    private int mState;

    private ImageButton mMoveLensFlareCenter;

    @SuppressLint("HandlerLeak")
    private Handler mImageCallback;

    private AsusFxEngine.DrostePlay mDrostePlayer;

    private AsusFxEngine.DrosteListener mDrosteListener;

    private Handler mDrostePlayerHandler;

    private FxSeekBar mFxDrosteControlSeekbar;

    private FxSeekBar mFxDrosteZoomControlSeekbar;

    private ImageButton mOutOfBound_Adjust;

    private ImageButton mMenuHelp;

    private ImageButton mOutOfBound_Preview;

    private LinearLayout mSeekbarLayout;

    private LinearLayout mHorizontalGridViewLayout;

    private ImageView[] mDrosteFrameImageViewsSelectors;

    private ImageView[] mDrosteFrameImageViews;

	private FxSeekBar mPrimarySeekbar;

    /**
     * Touch mode 4 paints colour and mode 5 paints gray. This flips between the two. When
     * UI_SETTINGS[7] is set, one switch button stands in for the separate colour and gray buttons.
     */
    private void switchColorLabMode() {
        int currentMode = ((FxImageView) mDisplayView).getTouchMode();

        if (FxConstants.DEBUG) Log.d("FxEditorActivity", "switchColorLabMode: " + currentMode);
        // from color to gray
        if (currentMode == 4) {

            ((FxImageView) mDisplayView).switchTouchMode(5);
            if (FxConstants.UI_SETTINGS[7]) {
                mColorSwitch.setImageResource(R.drawable.ic_asus_fx_btn_eraser);
            } else {
                mColorColor.setSelected(false);
                mColorGray.setSelected(true);

                showFxSeekbar(FxConstants.APPCOLOR, 4, ((FxImageView) mDisplayView).getStrokeSize());
            }
            // back to color
        } else {
            ((FxImageView) mDisplayView).switchTouchMode(4);
            if (FxConstants.UI_SETTINGS[7]) {
                mColorSwitch.setImageResource(R.drawable.ic_asus_fx_btn_eraser);
            } else {
                mColorSwitch.setImageResource(R.drawable.ic_asus_fx_btn_brush);
                mColorColor.setSelected(true);
                mColorGray.setSelected(false);

                showFxSeekbar(FxConstants.APPCOLOR, 4, ((FxImageView) mDisplayView).getStrokeSize());
            }
        }
        // The hint tint is applied on both paths, so setting a new image resource never leaves the
        // switch button untinted.
        mColorSwitch.setImageTintList(getResources().getColorStateList(R.color.asus_camerafx_editor_hint));
    }

    /**
     * Tapping colour while already in colour mode cycles through three steps. If the type 4 stroke
     * seekbar is showing, it is hidden and the mode is kept. If another seekbar is showing, the
     * stroke seekbar replaces it. If no seekbar is showing, colour mode is turned off (mode 0).
     */
    private void switchColorColorMode() {
        // Only one of colour and gray may look selected, so gray is cleared before any branch
        // runs.
        mColorGray.setSelected(false);
        int currentMode = ((FxImageView) mDisplayView).getTouchMode();
        if (FxConstants.DEBUG) Log.d("FxEditorActivity", "switchColorColorMode: " + currentMode);

        if (currentMode == 4) {
            if (mSeekbarLayout.isShown()) {
                int seekbarType = mPrimarySeekbar.getSeekbarType();

                if (seekbarType == 4) {
                    hideFxSeekbar(false);
                } else {
                    showFxSeekbar(FxConstants.APPCOLOR, 4, ((FxImageView) mDisplayView).getStrokeSize());
                }
            } else {
                mColorColor.setSelected(false);
                ((FxImageView) mDisplayView).switchTouchMode(0);
            }
        } else {
            mColorColor.setSelected(true);
            ((FxImageView) mDisplayView).switchTouchMode(4);
            showFxSeekbar(FxConstants.APPCOLOR, 4, ((FxImageView) mDisplayView).getStrokeSize());
        }
    }

    /**
     * Mirrors switchColorColorMode for gray mode 5, with the same three-step cycle.
     */
    private void switchColorGrayMode() {
        mColorColor.setSelected(false);
        int currentMode = ((FxImageView) mDisplayView).getTouchMode();
        if (FxConstants.DEBUG) Log.d("FxEditorActivity", "switchColorGrayMode: " + currentMode);

        if (currentMode == 5) {
            if (mSeekbarLayout.isShown()) {
                int seekbarType = mPrimarySeekbar.getSeekbarType();

                if (seekbarType == 4) {
                    hideFxSeekbar(false);
                } else {
                    showFxSeekbar(FxConstants.APPCOLOR, 4, ((FxImageView) mDisplayView).getStrokeSize());
                }
            } else {
                mColorGray.setSelected(false);
                ((FxImageView) mDisplayView).switchTouchMode(0);
            }
        } else {
            mColorGray.setSelected(true);
            ((FxImageView) mDisplayView).switchTouchMode(5);
            showFxSeekbar(FxConstants.APPCOLOR, 4, ((FxImageView) mDisplayView).getStrokeSize());
        }
    }

    /**
     * @brief This method help to switch Spread and Erase mode.
     */
    private void switchEraseSpreadMode() {
        // Touch mode 1 is erase and mode 2 is spread. The switch icon names the tool now active.
        // Steam uses finger and spray icons in place of brush and eraser.
        if (((FxImageView) mDisplayView).isEraseMode()) {
            if (FxConstants.UI_SETTINGS[7]) {
                if (mSelectedEffectID == FxEffectConst.EFFECT_STEAM) {
                    mMaskSwitch.setImageResource(R.drawable.ic_asus_fx_btn_finger);
                } else {
                    mMaskSwitch.setImageResource(R.drawable.ic_asus_fx_btn_brush);
                }
            } else {
                mMaskSpread.setSelected(true);
                mMaskErase.setSelected(false);
                showFxSeekbar(FxConstants.APPCOLOR, 4, ((FxImageView) mDisplayView).getStrokeSize());
            }
            ((FxImageView) mDisplayView).switchTouchMode(2);
        } else {
            if (FxConstants.UI_SETTINGS[7]) {
                if (mSelectedEffectID == FxEffectConst.EFFECT_STEAM) {
                    mMaskSwitch.setImageResource(R.drawable.ic_asus_fx_btn_spray);
                } else {
                    mMaskSwitch.setImageResource(R.drawable.ic_asus_fx_btn_eraser);
                }
            } else {
                mMaskSpread.setSelected(false);
                mMaskErase.setSelected(true);
                showFxSeekbar(FxConstants.APPCOLOR, 4, ((FxImageView) mDisplayView).getStrokeSize());
            }
            ((FxImageView) mDisplayView).switchTouchMode(1);
        }
    }

    /**
     * Unlike the colour handlers, tapping erase while another seekbar type is showing turns erase
     * off rather than swapping in the stroke seekbar.
     */
    private void switchEraseMode() {
        mMaskSpread.setSelected(false);
        if (FxConstants.DEBUG) Log.d("FxEditorActivity", "switchEraseMode: " + ((FxImageView) mDisplayView).getTouchMode());

        if (((FxImageView) mDisplayView).isEraseMode()) {
            if (mSeekbarLayout.isShown()) {
                int seekbarType = mPrimarySeekbar.getSeekbarType();
                
                if (seekbarType == 4) {
                    hideFxSeekbar(false);
                } else {
                    mMaskErase.setSelected(false);
                    ((FxImageView) mDisplayView).switchTouchMode(0);
                }
            } else {
                mMaskErase.setSelected(false);
                ((FxImageView) mDisplayView).switchTouchMode(0);
            }
        } else {
            mMaskErase.setSelected(true);
            ((FxImageView) mDisplayView).switchTouchMode(1);
            showFxSeekbar(FxConstants.APPCOLOR, 4, ((FxImageView) mDisplayView).getStrokeSize());
        }
    }

    /**
     * Same three-step cycle as switchEraseMode, applied to spread mode 2.
     */
    private void switchSpreadMode() {
        mMaskErase.setSelected(false);
        if (FxConstants.DEBUG) Log.d("FxEditorActivity", "switchSpreadMode: " + ((FxImageView) mDisplayView).getTouchMode());
        
        if (((FxImageView) mDisplayView).isSpreadMode()) {
            if (mSeekbarLayout.isShown()) {
                int seekbarType = mPrimarySeekbar.getSeekbarType();
                
                if (seekbarType == 4) {
                    hideFxSeekbar(false);
                } else {
                    mMaskSpread.setSelected(false);
                    ((FxImageView) mDisplayView).switchTouchMode(0);
                }
            } else {
                mMaskSpread.setSelected(false);
                ((FxImageView) mDisplayView).switchTouchMode(0);
            }
        } else {
            mMaskSpread.setSelected(true);
            ((FxImageView) mDisplayView).switchTouchMode(2);
            showFxSeekbar(FxConstants.APPCOLOR, 4, ((FxImageView) mDisplayView).getStrokeSize());
        }
    }

    private void applyDroste(boolean save_directly) {

        // Stays null when UI_SETTINGS[5] is set, because the control view supplies only an inner
        // area.
        RectF outterArea = null;
        RectF innerArea;
        int shape;
        if (FxConstants.UI_SETTINGS[5]) {
            // The rectangles are copied, so mapping them below does not change the view's own
            // selection areas.
            innerArea = new RectF(mFxDrosteControlView.getInnerSelectionArea());
            shape = mFxDrosteControlView.getSelectionShape();
        } else {
            innerArea = new RectF(mDisplayView.getInnerSelectionArea());
            outterArea = new RectF(mDisplayView.getOutterSelectionArea());
            shape = mDisplayView.getSelectionShape();

            // Maps the selection from screen coordinates into bitmap coordinates. If the inverse
            // is null, the areas are passed on in view coordinates.
            Matrix InverseMatrix = mDisplayView.getDisplayMatrixInverse();

            if (InverseMatrix != null) {
                InverseMatrix.mapRect(innerArea);
                InverseMatrix.mapRect(outterArea);
            }
        }

        mDisplayView.applyDroste(innerArea, outterArea, mDrosteZoom, shape, mDrosteFrameType, save_directly);
    }

    /**
     * Only the control-view layout (UI_SETTINGS[5]) reacts here. In state 2 the effect is
     * re-rendered at once. Otherwise the player is restarted through message 114.
     */
    private void switchDrosteFrame() {
        if (FxConstants.UI_SETTINGS[5]) {
            if (mState == 2) {
                applyDroste(false);
            } else {
                // Removing pending 114 messages first means a burst of taps queues a single
                // restart.
                mDrostePlayerHandler.removeMessages(114);
                mDrostePlayerHandler.sendEmptyMessage(114);
            }
        }
    }

    private void switchDrosteShape() {
        int oldShape;
        if (FxConstants.UI_SETTINGS[5]) {
            oldShape = mFxDrosteControlView.getSelectionShape();
        } else {
            oldShape = mDisplayView.getSelectionShape();
        }
        if (FxConstants.DEBUG) Log.d("FxEditorActivity", "switchDrosteShape oldShape: " + oldShape);
        // The default of 2 means any shape other than 1 or 2 becomes 2 and leaves the button icon
        // unchanged.
        int newShape = 2;

        // toggle between shape 1 and shape 2
        if (oldShape == 1) {
            mDrosteShapeSwitch.setImageResource(R.drawable.asus_fx_btn_square_p);
            newShape = 2;
        } else if (oldShape == 2) {
            mDrosteShapeSwitch.setImageResource(R.drawable.ic_asus_fx_btn_circle_n);
            newShape = 1;
        }

        if (FxConstants.UI_SETTINGS[5]) {
            mFxDrosteControlView.setSelectionShape(newShape);
            if (mState == 2) {
                applyDroste(false);
            } else {
                mDrostePlayerHandler.removeMessages(114);
                mDrostePlayerHandler.sendEmptyMessage(114);
            }
        } else {
            mDisplayView.setSelectionShape(newShape);
            if (mState == 2) {
                applyDroste(false);
            } else {
                // Without UI_SETTINGS[5] there is no player, so the view goes back to edit mode 4
                // for the new shape.
                mDisplayView.setEditMode(4);
            }
        }
    }

    private void refreshFloatingPrivew() {
        boolean updatefloatingDroste = mSelectedEffectID == FxEffectConst.EFFECT_DROSTE;

        if ((FxConstants.UI_SETTINGS[4] || updatefloatingDroste)) {

            // A null player counts as not inactive, so the last animation frame is still shown
            // before any player exists.
            if (mDrostePlayer == null
                    || mDrostePlayer.getState() != AsusFxEngine.DrostePlay.State.INACTIVE) {

                if (FxUtility.isBitmapAlive(mDrosteAnimationBitmap)) {

                    if (FxConstants.UI_SETTINGS[4]) {
                        mDrosteAnimationView
                        .setImageBitmap(mDrosteAnimationBitmap);

                        if (!mDrosteAnimationView.isShown()) {
                            mDrosteAnimationView.setVisibility(View.VISIBLE);
                        }
                        mDisplayView.setShowBitmap(false);
                    } else {
                        // mResizedOriginBitmap must already be set. The frame is scaled to its
                        // size, so the background keeps the same dimensions as the edited image.
                        mDrosteAnimationBitmap = FxUtility.resizeImage(mDrosteAnimationBitmap, mResizedOriginBitmap.getWidth(),
                                mResizedOriginBitmap.getHeight());
                        mDisplayView.changeBackground(mDrosteAnimationBitmap);
                    }
                }
            }
        }
    }

    private void updateWhrilpoolFrameSelection() {
        int index;
        // Every selector is hidden first, so exactly one stays visible afterwards.
        for (int i = 0; i < mDrosteFrameImageViewsSelectors.length; i++) {
            mDrosteFrameImageViewsSelectors[i].setVisibility(View.INVISIBLE);
        }

        // Frame types outside 0..2 fall back to the first selector. For types 1 and 2 the array
        // needs at least three entries.
        index = 0;
        if (mDrosteFrameType == 0) {
            index = 0;
        } else if (mDrosteFrameType == 1) {
            index = 1;
        } else if (mDrosteFrameType == 2) {
            index = 2;
        }

        mDrosteFrameImageViewsSelectors[index].setVisibility(View.VISIBLE);

    }

    private void updateDrostePreview() {
        if (mSelectedEffectID == FxEffectConst.EFFECT_DROSTE) {
            applyDroste(false);
        }
    }

    private void startDrostePlayer(Bitmap bitmap) {
        Log.d("FxEditorActivity", "startDrostePlayer: " + mState);

        // In state 2 the effect is rendered through applyDroste instead of animated, so no player
        // is started.
        if (mState == 2) {
            return;
        }

        if (mDrostePlayer == null) {
            mDrostePlayer = AsusFxEngine.DrostePlay.getInstacnce();
        }

        mDrostePlayer.reset();
        int shape;
        RectF innerSelection = new RectF(mFxDrosteControlView.getInnerSelectionArea());

        // the player uses the opposite shape code of the control view
        if (mFxDrosteControlView.getSelectionShape() == 2)
            shape = 1;
        else
            shape = 2;

        // Right and bottom are clamped to the last pixel, then truncated by the int casts. For
        // example, on a 1080 px wide bitmap a right edge of 1085.3 becomes 1079.
        if (innerSelection.right >= bitmap.getWidth() - 1) {
            innerSelection.right = bitmap.getWidth() - 1;
        }
        if (innerSelection.bottom >= bitmap.getHeight() - 1) {
            innerSelection.bottom = bitmap.getHeight() - 1;
        }
        Rect innerSelection2 = new Rect((int) innerSelection.left, (int) innerSelection.top,
                (int) innerSelection.right, (int) innerSelection.bottom);

        RelativeLayout.LayoutParams LayoutParams = (RelativeLayout.LayoutParams) mDrosteAnimationView.getLayoutParams();

        // Copying the display view's margins makes the animation view sit exactly over the image
        // it replaces.
        int[] Margins = mDisplayView.getMargins();
        LayoutParams.leftMargin = Margins[0];
        LayoutParams.topMargin = Margins[1];
        LayoutParams.rightMargin = Margins[2];
        LayoutParams.bottomMargin = Margins[3];

        mDrosteAnimationView.setLayoutParams(LayoutParams);

        mDrostePlayer.init(bitmap, innerSelection2, mDrosteFrameType, shape,
                mDrosteListener);
        // The speed is set after start, which suggests start does not take the speed into account.
        mDrostePlayer.start();
        mDrostePlayer.setSpeed(10.0f);
        mDrosteAnimationControl.setImageResource(R.drawable.ic_asus_fx_btn_pause);
    }

    private void resumeDrostePlayer() {
        if (mDrostePlayer != null) {
            if (mDrostePlayer.getState() == AsusFxEngine.DrostePlay.State.PAUSE) {
                mDrostePlayer.resume();
                mDrosteAnimationControl.setImageResource(R.drawable.ic_asus_fx_btn_pause);
            }
        }
    }

    private void pauseDrostePlayer() {
        if (mDrostePlayer != null) {
            if (mDrostePlayer.getState() == AsusFxEngine.DrostePlay.State.ACTIVE) {
                mDrostePlayer.pause();
                mDrosteAnimationControl.setImageResource(R.drawable.ic_asus_fx_btn_play);
            }
        }
    }

    private void stopDrostePlayer() {
        Log.d("FxEditorActivity", "stopDrostePlayer");
        if (mDrostePlayer != null) {
            // Pending 114 and 115 messages are dropped after clear, so no queued restart or frame
            // arrives once the player has been cleared. Nothing is done while the player is null.
            mDrostePlayer.clear();
            mDrosteAnimationControl.setImageResource(R.drawable.ic_asus_fx_btn_play);
            mImageCallback.removeMessages(114);
            mDrostePlayerHandler.removeMessages(114);
            mImageCallback.removeMessages(115);
        }
    }

    private void openDrosteController(Bitmap bitmap, boolean forceDisapper) {

        Log.d("FxEditorActivity", "openDrosteController: " + forceDisapper + ", image alive: " + FxUtility.isBitmapAlive(bitmap));
        updateWhrilpoolFrameSelection();

        closePreviousMenu(2);

        // A forced call lays the controller out invisibly (alpha 0) with every input disabled. It
        // is measured and initialised but cannot be used until a normal call enables it.
        if (forceDisapper == true) {

            // fall back to the icon dimensions when the selector has no height yet
            int height = mEffectSelector.getHeight();
            // Before the first layout, getHeight returns 0, so the sum of the two icon dimensions
            // is used instead.
            if (height <= 0){
                height = (int)getResources().getDimension(R.dimen.effect_iconH) + (int)getResources().getDimension(R.dimen.icon_H);
            }    
            
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mDrosteController.getLayoutParams();
            
            params.height = height;
            mImageMask.setLayoutParams(params);

            mDrosteController.setVisibility(View.VISIBLE);
            mFxDrosteControlView.initialize(bitmap, height, (int) mDrosteZoom,
                    mFxDrosteControlSeekbar, mFxDrosteZoomControlSeekbar);
            mDrosteController.setAlpha(0.0f);
            if (mFxDrosteControlView != null) {
                mFxDrosteControlView.enableHandleEvent(false);
            }

            if (mFxDrosteControlSeekbar != null) {
                mFxDrosteControlSeekbar.setEnabled(false);
            }

            if (mFxDrosteZoomControlSeekbar != null) {
                mFxDrosteZoomControlSeekbar.setEnabled(false);
            }

            for (int i = 0; i < mDrosteFrameImageViews.length; i++) {
                mDrosteFrameImageViews[i].setEnabled(false);
            }

            mWhirlpoolSizePlus.setEnabled(false);
            mWhirlpoolSizeLess.setEnabled(false);
        } else {
            mDrosteController.setAlpha(1.0f);
            if (mFxDrosteControlView != null) {
                mFxDrosteControlView.enableHandleEvent(true);
            }

            if (mFxDrosteControlSeekbar != null) {
                mFxDrosteControlSeekbar.setEnabled(true);
            }

            if (mFxDrosteZoomControlSeekbar != null) {
                mFxDrosteZoomControlSeekbar.setEnabled(true);
            }

            for (int i = 0; i < mDrosteFrameImageViews.length; i++) {
                mDrosteFrameImageViews[i].setEnabled(true);
            }

            mWhirlpoolSizePlus.setEnabled(true);
            mWhirlpoolSizeLess.setEnabled(true);

            // Only the non-forced path opens the menu. A forced open stays hidden.
            open2ndLayerMenu(2);
        }
    }

    private void closeDrosteController(boolean stopDrostePlayer, boolean forceDissapear) {

        Log.d("FxEditorActivity", "closeDrosteController: " + stopDrostePlayer + ", "
                        + forceDissapear);

        if (stopDrostePlayer == true) {
            stopDrostePlayer();
        }

        // Nothing is hidden unless the controller is on screen. A forced close drops it at once,
        // while a normal close goes through close2ndLayerMenu.
        if (mDrosteController.isShown()) {
            if (forceDissapear == true) {
                mDrosteController.setVisibility(View.GONE);
            } else {
                close2ndLayerMenu(2);
            }
            mShowDrosteControl.setSelected(false);
            mMenuHelp.setVisibility(View.GONE);
        }
    }

    private void hideDrosteAnimationView() {
        if (mDrosteAnimationView != null) { /** In case, the view is null */
            // Clearing the bitmap stops the hidden view from holding the last animation frame.
            mDrosteAnimationView.setImageBitmap(null);
            mDrosteAnimationView.setVisibility(View.GONE);
        }
        // The display view takes back drawing and is raised above the animation view.
        mDisplayView.setShowBitmap(true);
        mDisplayView.bringToFront();

    }

    /**
     * Show the StickerImageView to select a steam image
     */
    private void enableSteamImageSelector() {
        if (mHorizontalGridViewLayout.isShown()) {
            // to cancel the steam image selection
            close2ndLayerMenu(3);
        } else {
            // to update the steam image selection
            open2ndLayerMenu(3);
        }
    }

    /**
     * Show the selector for a lens flare image
     */
    private void enableLensFlareSelector() {
        if (mHorizontalGridViewLayout.isShown()) {
            // to cancel the lens flare image selection
            close2ndLayerMenu(8);
        } else {
            // to update the lens flare image selection
            open2ndLayerMenu(8);

        }
    }

    /**
     * @brief Switch mode to move lens flare center or not
     * @param isSelected
     *            : is Move lens flare center button been selected
     */
    private void moveLensFlareCenter(boolean isSelected) {
        mMoveLensFlareCenter.setSelected(isSelected);
        Log.d("FxEditorActivity",
                "moveLensFlareCenter(), isSelected = "
                        + mMoveLensFlareCenter.isSelected());
        if (mDisplayView != null) {
            // The button's own selected state is passed on, so the view and the button cannot
            // disagree.
            mDisplayView.setIsMovingLensFlareCenter(mMoveLensFlareCenter.isSelected());
        }
    }

    private void changeMiniatureMode() {
        if (mDisplayView != null) {
            (mDisplayView).applyMiniature();
            // The menu is refreshed because applying miniature can change which options apply.
            updateEffectMenu(mSelectedEffectID);
        }
    }

    private void applyMiniatureBlur(int value) {
        if (mDisplayView != null)
            (mDisplayView).applyMiniatureBlur(value);
    }

    private void updateOutOfBoundButton() {
        int mode = ((FxImageView) mDisplayView).getOutOfBoundTouchMode();
        Log.d("FxEditorActivity", "updateOutOfBoundButton: " + mode);

        // All three are cleared first, so at most one button ends up selected. Mode 0 leaves all
        // of them clear.
        mOutOfBound_Adjust.setSelected(false);
        mOutofBound_Switch.setSelected(false);
        mOutOfBound_Preview.setSelected(false);

        // refresh edit button
        if (mode == 2) {
            // Modes 2 and 1 share one button and differ only by icon.
            mOutofBound_Switch.setImageResource(R.drawable.ic_asus_fx_btn_brush);
            mOutofBound_Switch.setSelected(true);
        } else if (mode == 1) {
            mOutofBound_Switch.setImageResource(R.drawable.ic_asus_fx_btn_eraser);
            mOutofBound_Switch.setSelected(true);
        } else if (mode == 6) {
            mOutOfBound_Preview.setSelected(true);
        } else if (mode == 7) {
            mOutOfBound_Adjust.setSelected(true);
        }
    }

    private void switchOutOfBoundEditMode() {
        int lastFingerMode = ((FxImageView) mDisplayView).getOutOfBoundLastFingerMode();
        // When the switch is already on, tapping toggles between brush 2 and eraser 1. When it is
        // off, the last finger mode is restored, so a tap never changes the tool.
        if (mOutofBound_Switch.isSelected()) {
            // switch mode
            if (lastFingerMode == 2) {
                ((FxImageView) mDisplayView).switchOutOfBoundTouchMode(1);
            } else {
                ((FxImageView) mDisplayView).switchOutOfBoundTouchMode(2);
            }
        } else {
            // turn on mode
            ((FxImageView) mDisplayView).switchOutOfBoundTouchMode(lastFingerMode);
        }
        updateOutOfBoundButton();
    }

    private void switchOutOfBoundAdjustMode() {
        int currentMode = ((FxImageView) mDisplayView).getOutOfBoundTouchMode();
        // A second tap returns to mode 0.
        if (currentMode == 7) {
            ((FxImageView) mDisplayView).switchOutOfBoundTouchMode(0);
        } else {
            closePreviousMenu(7);
            // The display matrix is reset before the mode is entered, so adjusting starts from the
            // untransformed image.
            mDisplayView.resetDisplayMatrix();
            ((FxImageView) mDisplayView).switchOutOfBoundTouchMode(7);
        }
        updateOutOfBoundButton();
    }

    private void switchOutOfBoundPreviewMode() {
        int currentMode = ((FxImageView) mDisplayView).getOutOfBoundTouchMode();
        // A second tap returns to mode 0. Entering preview also resets the matrix first.
        if (currentMode == 6) {
            ((FxImageView) mDisplayView).switchOutOfBoundTouchMode(0);
        } else {
            closePreviousMenu(7);
            mDisplayView.resetDisplayMatrix();
            ((FxImageView) mDisplayView).switchOutOfBoundTouchMode(6);
        }
        updateOutOfBoundButton();
    }
    
    private void enableFrameSelector() {
        if (mHorizontalGridViewLayout.isShown()) {
            // to cancel the frame selection
            close2ndLayerMenu(12);
        } else {
            // to update the frame selection
            open2ndLayerMenu(12);
        }
    }    
    
    private void updateFrameIcon() {
        String type = null;
        // The value may be a drawable id, a colour id, or something that is not a resource at all.
        // In the last case the lookup throws, type stays null, and the value is used directly as a
        // colour.
        int frame = mDisplayView.getOutOfBoundFrameResource();
        try {
            type = getResources().getResourceTypeName(frame);
        } catch (Resources.NotFoundException e) {
            Log.w("FxEditorActivity", "frame can't be found " + frame);
        }
                
        if (type != null && type.equalsIgnoreCase("drawable")) {
            mOutofBound_Frame.setImageResource(frame);
        } else if (type != null && type.equalsIgnoreCase("color")) {
            Bitmap bitmap = FxUtility.convertDrawableColor(
                    getApplicationContext(), R.drawable.colormask, 0, 
                    getResources().getColor(frame), false, false);
            mOutofBound_Frame.setImageBitmap(bitmap);
        } else {
            // Reached both for unknown resources and for raw colour values. The value is passed
            // through unchanged as the tint colour.
            Bitmap bitmap = FxUtility.convertDrawableColor(
                    getApplicationContext(), R.drawable.colormask, 0, 
                    frame, false, false);
            mOutofBound_Frame.setImageBitmap(bitmap);
        }
    }
}
