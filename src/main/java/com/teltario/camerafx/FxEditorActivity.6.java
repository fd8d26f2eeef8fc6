package com.teltario.camerafx;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.teltario.camerafx.object.FxSelectedPoint;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxDrosteControlView;
import com.teltario.camerafx.view.FxImageView;
import com.teltario.camerafx.view.FxRotationBar;
import com.teltario.camerafx.view.FxSeekBar;
import java.util.Map;

public class FxEditorActivity extends Activity implements View.OnClickListener {

    /** UI elements */
    private Button mMenuShow;

    private Button mMenuDone;

    private Button mMenuApply;

    private Button mMenuCancel;

    private Button mCrop;

    private Button mRotate;

    private Button mRotateFree;

    private Button mShowDrosteControl;

    private Button mColorAccent;

    private Button mColorColor;

    private Button mColorGray;

    private Button mDrawEdge;

    private ImageView mColorDropper;

    private ImageView mMaskColorDropper;

    private ImageView mColorDropperMask;

    private ImageView mMaskColorDropperMask;

    //drop mask
    private ImageView mImageMask;

    private Button mMaskFirst;

    private Button mMaskSpread;

    private Button mMaskErase;

    private Button mChangeFlare;

    private Button mMoveLensFlareCenter;

    private LinearLayout mDrosteController;

    private FxDrosteControlView mFxDrosteControlView;

    /** UI elements for extra main options */
    private LinearLayout mMenu_common;

    private LinearLayout mMenu_colorselect;

    private LinearLayout mMenu_colorlab;

    private LinearLayout mMenu_mask;

    private LinearLayout mMenu_cartoon;

    private LinearLayout mMenu_polor_planet;

    private LinearLayout mMenu_whirlpool;

    private LinearLayout mMenu_lens_flare;

    /** UI elements for extra main and second options and animations */
    private LinearLayout mExtra_option;

    private LinearLayout mExtra_suboption_rotate;

    private LinearLayout mExtra_suboption_seekbar;

    private FxRotationBar mRotationBar;

    private FxSeekBar mFxSeekbar;

    private RelativeLayout mMaskDropperView;

    /** The ProgressBar which shown while Effect Engine running */
    private ProgressBar mProgressbar;

    /** Image View to display carried image */
    private FxImageView mDisplayView;

    private TextView mHint;

    private Button mRectangle;

    private Button mCircle;

    /** State value for current state */
    private int mState;

    /** When true, the selection states of Erase and Spread are swapped */
    private boolean mReverseMaskFlag;

    /** Handle ui animation */
    private int mAnimationMargin;

    /** Indicator image animated while extra sub-options are shown or hidden */
    private ImageView mAnimationPrimary;

    /** Given animation object to check any animation is running */
    private Object mAnimationObject;

    /** Flag to set whether any animation is running */
    private boolean isAnimationing;

    /** Indicate whether the droste control UI is forced to show */
    private boolean mForceShowDrosteControl;

    /** Indicate selected points color of Accent effect with Map */
    private Map<Integer/* point id */, FxSelectedPoint> mSelectedPoints;

    /**
     * Rebuilds the option area for the given effect: every optional menu is hidden first, then
     * only the pieces for this effect and mState are shown again. EFFECT_NONE leaves everything
     * hidden but still refreshes the menu buttons.
     */
    private void updateExtraOption(int index) {
        mMenu_polor_planet.setVisibility(View.GONE);
        mMenu_whirlpool.setVisibility(View.GONE);
        mMenu_colorselect.setVisibility(View.GONE);
        mMenu_colorlab.setVisibility(View.GONE);
        mMenu_mask.setVisibility(View.GONE);
        mMenu_cartoon.setVisibility(View.GONE);
        mMenu_lens_flare.setVisibility(View.GONE);
        // INVISIBLE rather than GONE, so the common menu keeps its place in the layout while
        // hidden.
        mMenu_common.setVisibility(View.INVISIBLE);
        mMaskDropperView.setVisibility(View.GONE);
        mMaskFirst.setVisibility(View.GONE);
        mDrawEdge.setVisibility(View.GONE);
        mChangeFlare.setVisibility(View.GONE);
        mMoveLensFlareCenter.setVisibility(View.GONE);
        // Selection states are copied from the display view and rotation bar, so the buttons match
        // the current mode after every rebuild.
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
                if (mState == 2) {
                    mHint.setVisibility(View.INVISIBLE);
                    mCrop.setEnabled(true);
                    // With UI_SETTINGS[4] set, the droste control button is disabled in state 2
                    // and enabled in state 1.
                    if (FxConstants.UI_SETTINGS[4]) {
                        mShowDrosteControl.setEnabled(false);
                    } else {
                        mShowDrosteControl.setEnabled(true);
                    }
                    if (FxConstants.UI_SETTINGS[4] && mForceShowDrosteControl) {
                        if (mImageMask != null) {
                            mImageMask.setVisibility(View.VISIBLE);
                        }
                        mFxDrosteControlView.enableHandleEvent(false);
                    }
                } else if (mState == 1) {
                    if (!FxConstants.UI_SETTINGS[5]) {
                        mHint.setVisibility(View.VISIBLE);
                        mHint.setText(R.string.asus_camerafx_selectrect);
                    }
                    mCrop.setEnabled(false);
                    mShowDrosteControl.setEnabled(true);
                    if (FxConstants.UI_SETTINGS[4] && mForceShowDrosteControl) {
                        if (mImageMask != null) {
                            mImageMask.setVisibility(View.GONE);
                        }
                        mDrosteController.setVisibility(View.VISIBLE);
                        mFxDrosteControlView.enableHandleEvent(true);
                    }
                }
                mExtra_option.setVisibility(View.VISIBLE);
                // The droste control view decides the shape when UI_SETTINGS[5] is set. 1 selects
                // circle and 2 selects rectangle; any other value leaves both selections as they
                // were.
                int shapeindex =  mDisplayView.getSelectionShape();
                if (FxConstants.UI_SETTINGS[5]) {
                    shapeindex = mFxDrosteControlView.getSelectionShape();
                }
                if (shapeindex == 1) {
                    mCircle.setSelected(true);
                    mRectangle.setSelected(false);
                } else if (shapeindex == 2) {
                    mRectangle.setSelected(true);
                    mCircle.setSelected(false);
                }
                mMenu_common.setVisibility(View.GONE);
            }  else if (index == FxEffectConst.EFFECT_COLOR_ACCENT) {
                if (mState == 1) {
                    mHint.setVisibility(View.VISIBLE);
                    mHint.setText(R.string.asus_camerafx_selectcolor);
                    // Old dropper tints are cleared so a new color pick starts with empty dropper
                    // masks.
                    mColorDropperMask.setImageBitmap(null);
                    mMaskColorDropperMask.setImageBitmap(null);
                    resetSelectColor(0);
                    if (FxConstants.UI_SETTINGS[0]) {
                        mMenu_colorselect.setVisibility(View.VISIBLE);
                    } else {
                        mMenu_colorlab.setVisibility(View.INVISIBLE);
                    }
                    mMenu_common.setVisibility(View.GONE);
                    mExtra_option.setVisibility(View.VISIBLE);
                } else if (mState == 2) {
                    mHint.setVisibility(View.INVISIBLE);
                    mCrop.setEnabled(true);
                    if (!FxConstants.UI_SETTINGS[0]) {
                        // The dropper tint uses the color of the point with id 0; with no such
                        // point the dropper masks keep their current bitmaps.
                        FxSelectedPoint point = mSelectedPoints.get(0);
                        if (point != null) {
                            Bitmap output = FxUtility.convertDrawableColor(getApplicationContext(),
                                    R.drawable.asus_camerafx_mask_dropper, 0, point.color, false, false);
                            // UI_SETTINGS[1] picks which dropper gets the tint, matching the
                            // color-lab or mask menu shown below.
                            if (FxConstants.UI_SETTINGS[1]) {
                                mColorDropperMask.setImageBitmap(output);
                            } else {
                                mMaskColorDropperMask.setImageBitmap(output);
                            }
                        }
                    }
                    mMenu_common.setVisibility(View.VISIBLE);
                    mExtra_option.setVisibility(View.VISIBLE);
                    if (FxConstants.UI_SETTINGS[1]) {
                        // While a slide animation runs these buttons are left as they are; for
                        // type 5 the animation's own end listener shows mMaskSpread.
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
                        // While the progress bar is visible neither mask tool shows as selected.
                        if (mProgressbar.isShown()) {
                            mMaskErase.setSelected(false);
                            mMaskSpread.setSelected(false);
                        } else if (mDisplayView.isEraseMode()) {
                            // mReverseMaskFlag swaps which button is marked for the display view's
                            // current mode.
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
                        // The stroke bar is opened only if the seekbar is not already shown, so
                        // repeated rebuilds don't open it again.
                        if (mMaskErase.isSelected() && !mExtra_suboption_seekbar.isShown()) {
                            showStrokeBar(4);
                        } else if (mMaskSpread.isSelected() && !mExtra_suboption_seekbar.isShown()) {
                            showStrokeBar(5);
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
        // Does nothing until all four menu buttons are set.
        if ((mMenuApply == null) || (mMenuCancel == null)
                || (mMenuDone == null) || (mMenuShow == null)) {
            return;
        }

        mMenuApply.setVisibility(View.GONE);
        mMenuCancel.setVisibility(View.GONE);
        if (mState == 2) {
            mMenuShow.setVisibility(View.VISIBLE);
            mMenuDone.setVisibility(View.VISIBLE);
        } else {
            mMenuShow.setVisibility(View.GONE);
            mMenuDone.setVisibility(View.GONE);
        }

        if (index == FxEffectConst.EFFECT_DROSTE) {
            if (mState == 1) {
                mMenuApply.setVisibility(View.VISIBLE);
            } else if (mState == 2) {
                if (!FxConstants.UI_SETTINGS[5] || FxConstants.UI_SETTINGS[4]) {
                    mMenuCancel.setVisibility(View.VISIBLE);
                }
            }
            // Whatever the state, the droste effect always ends with only Done visible.
            mMenuApply.setVisibility(View.GONE);
            mMenuCancel.setVisibility(View.GONE);
            mMenuShow.setVisibility(View.GONE);
            mMenuDone.setVisibility(View.VISIBLE);
        } else if (index == FxEffectConst.EFFECT_COLOR_ACCENT) {
            if (mState == 2) {
                mMenuCancel.setVisibility(View.VISIBLE);
            } else if (mState == 1) {
                if (FxConstants.UI_SETTINGS[0]) {
                    // Apply appears only once at least one point has been selected.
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

        // Only one slide animation may run at a time. A call made while one is running is dropped,
        // not queued. The flag is cleared when the scale animation ends.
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

        // The orientation value is tested as a bit. In landscape the option column is moved along
        // Y; otherwise it is moved along X.
        if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
            mAnimationPrimary.setY(0);
            // Distance that brings targetView to the animation margin. For example, top 40 +
            // target top 200 - margin 60 = 180, so the scroll view slides up by 180 px.
            final int shift = mExtra_option.getTop() + targetView.getTop() - mAnimationMargin;
            finalshift = shift;
            translateAnimation = new TranslateAnimation(
                    0, 0, 0, shift * -1);
            // The indicator travels from the common menu's position to the screen edge.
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
        // The scroll animation has no fill-after; its end listener sets the offset on the view
        // itself instead.
        translateAnimation.setFillEnabled(true);
        translateAnimation.setDuration(FxConstants.ANIMATION_TIME);
        // Fill-after keeps the indicator at the screen edge until the end listener moves it there
        // for good.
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
        // Final copy so the listener below can start the scale animation.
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
                    // Without this the scroll view would jump back to its unshifted place once the
                    // translation ends.
                    scroll.setY(finalshift * -1);
                } else {
                    scroll.setX(finalshift * -1);
                }
                // Type 3 opens the rotation bar and type 5 opens the stroke seekbar. Any other
                // type only slides the menus.
                if (3 == type) {
                    mExtra_suboption_rotate.setVisibility(View.VISIBLE);
                    mExtra_suboption_rotate.startAnimation(mFinalScaleAnimation);
                    mRotationBar.showIndicator(true, mDisplayView.getRotation());
                    mRotateFree.setSelected(true);
                } else if (5 == type) {
                    // The seekbar is set up with the display view's current stroke size before it
                    // becomes visible.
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
                    // The indicator is parked off-screen, which is where the hide animation later
                    // brings it back from.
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
        // Same single-animation guard as the show path. Here the flag is cleared when the scroll
        // translation ends, not the scale.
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

        if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
            // The offset set by the show path is removed at once. The animation then starts at
            // -shift and runs to 0, so nothing jumps on screen.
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
                // The sub-option is hidden once it has shrunk to zero. INVISIBLE keeps its space
                // in the layout.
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
        // The start of the scroll translation also starts the sub-option shrink and the indicator
        // return, so all three run together.
        mTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mMenu_common.setVisibility(View.INVISIBLE);
                if (3 == type) {
                    mExtra_suboption_rotate.startAnimation(mFinalScaleAnimation);
                } else if (5 == type) {
                    mExtra_suboption_seekbar.startAnimation(mFinalScaleAnimation);
                }
                if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
                    // The indicator's offset is reset so its translation is measured from its
                    // layout position.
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
                // Crop comes back only when the slide finishes; it is hidden while the slide runs.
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

        // Crop stays hidden during the slide and is shown again in the translation's end listener.
        mCrop.setVisibility(View.INVISIBLE);

        scroll.setVisibility(View.VISIBLE);
        scroll.startAnimation(mTranslateAnimation);
    }
}
