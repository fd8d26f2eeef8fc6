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
import com.teltario.camerafx.object.FxSelectedPoint;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxSeekBar;
import java.util.Map;

/**
 * Editor screen whose option strip slides aside while crop and seekbar sub-panels scale in and
 * out. All four transitions share one busy flag.
 */
public class FxEditorActivity extends Activity implements View.OnClickListener {

    private LinearLayout mMenu_common;
    private LinearLayout mExtra_option;
    private LinearLayout mExtra_suboption_crop;
    private LinearLayout mExtra_suboption_seekbar;
    private Button mMaskErase;
    private Button mMaskSpread;
    private Button mZoom;
    private FxSeekBar mFxSeekbar;

    private int mAnimationMargin;
    private ImageView mColorDropper;
    private ImageView mColorDropperMask;
    private ImageView mMaskColorDropper;
    private ImageView mMaskColorDropperMask;
    private ImageView mAnimationPrimary;
    private ImageView mAnimationSencond;
    private LinearLayout mSUBOPTION_AdjustColor;
    private Object mAnimationObject;
    /**
     * Set while a menu transition runs, and read and written only under mAnimationObject. A show
     * or hide call made while it is true returns at once and is not queued. It is cleared only by
     * the listener of the last animation in each sequence. If that animation never ends, every
     * later call keeps returning early.
     */
    private boolean isAnimationing;
    private Map<Integer, FxSelectedPoint> mSelectedPoints;

    private void showCropMenu() {
        // Runs before the animation guard, so it happens even when this call is then dropped as
        // busy.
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
        // In landscape the option strip moves vertically; otherwise it moves horizontally.
        if ((getResources().getConfiguration().orientation &
                Configuration.ORIENTATION_LANDSCAPE) != 0) {
            // Distance that brings the strip's start to mAnimationMargin. For example, top 200 +
            // menu top 40 - margin 16 = 224, so the strip slides up 224 px.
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
        // A TranslateAnimation only moves the drawing. The end listener therefore sets the real
        // position so the strip stays put.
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
                // Last step of showCropMenu, so the next transition is allowed only from here.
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
                    // Pins the strip where the animation left it. Without this it would snap back
                    // when the animation is removed.
                    scroll.setY(finalshift * -1);
                } else {
                    scroll.setX(finalshift * -1);
                }
                mExtra_suboption_crop.setVisibility(View.VISIBLE);
                // The crop panel scales in only after the slide ends, so the two steps run one
                // after the other.
                mExtra_suboption_crop.startAnimation(mFinalScaleAnimation);
            }
        });
        scroll.startAnimation(translateAnimation);
    }

    private void hideCropMenu() {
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
            // The real position is reset first and the animation starts at -shift. The strip is
            // drawn where it was and glides back to 0 without a jump.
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
                // The crop panel scales out at the same time as the strip slides back, not after
                // it.
                mExtra_suboption_crop.startAnimation(mFinalScaleAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The busy flag is cleared when the slide ends, regardless of whether the
                // scale-out has finished.
                synchronized (mAnimationObject) {
                    isAnimationing = false;
                    Log.d("FxEditorActivity", "hideCropMenu isAnimationing set false");
                }
            }
        });
        scroll.setVisibility(View.VISIBLE);
        scroll.startAnimation(translateAnimation);
    }

    /**
     * type 1 uses the zoom button and type 2 uses the color dropper. option is used without a null
     * check below, so callers pass one of these two.
     */
    private void showFxSeekbar(int color, int type) {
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
        if (type == 1) {
            option = mZoom;
            mAnimationPrimary.setBackgroundResource(R.drawable.asus_camerafx_ic_enlarge_p);
            mAnimationSencond.setImageBitmap(null);
            mSUBOPTION_AdjustColor.setVisibility(View.GONE);
        } else if (type == 2) {
            // UI_SETTINGS[1] chooses between the mColorDropper pair and the mMaskColorDropper
            // pair. The same choice is made again for the mask views below and in hideFxSeekbar.
            if (FxConstants.UI_SETTINGS[1]) {
                option = mColorDropper;
            } else {
                option = mMaskColorDropper;
            }

            Bitmap mMask = FxUtility.convertDrawableColor(
                    getApplicationContext(), R.drawable.asus_camerafx_mask_dropper,
                    0, color, false, false);
            mAnimationPrimary.setBackgroundResource(R.drawable.asus_camerafx_ic_dropper_p);
            mAnimationSencond.setImageBitmap(mMask);
            // The adjust-color panel is shown only when more than one point is selected.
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
            // Slides the strip so the chosen option sits at the far end. For example, bottom 900 -
            // margin 16 - height 80 = 804 px down.
            shift = mExtra_option.getBottom() - mAnimationMargin - option.getHeight();
            translateAnimation = new TranslateAnimation(0, 0, 0, shift);
            mScaleAnimation = new ScaleAnimation(0f, 1f, 0f, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

        } else {
            // The overlay icons are placed at the margin, and each animation starts at the
            // option's offset from there. The icon appears to travel from the option to the
            // margin. For example, strip left 0 + option left 300 - margin 16 starts it 284 px
            // right.
            mAnimationPrimary.setX(mAnimationMargin);
            mAnimationSencond.setX(mAnimationMargin);
            shift = mExtra_option.getRight() - mAnimationMargin - option.getWidth();
            translateAnimation = new TranslateAnimation(0, shift, 0, 0);
            translateAnimationPrimary = new TranslateAnimation(
                    mExtra_option.getLeft() + option.getLeft() - mAnimationMargin, 0, 0, 0);
            if (FxConstants.UI_SETTINGS[1]) {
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
                // Last step of showFxSeekbar, so the busy flag is released here.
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
                // The real buttons are hidden once the overlays take their place, which keeps two
                // copies from being seen while they move.
                if (mFxSeekbar.getSeekbarType() == 1) {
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
                    scroll.setY(finalshift);
                } else {
                    // Fixes the strip and the overlays at their end positions so they hold after
                    // the animations are removed.
                    scroll.setX(finalshift);
                    mAnimationPrimary.setX(mAnimationMargin);
                    mAnimationSencond.setX(mAnimationMargin);
                }
                mExtra_suboption_seekbar.setVisibility(View.VISIBLE);
                // Keeps the seekbar drawn above its siblings in the panel.
                mFxSeekbar.bringToFront();
                // The seekbar panel scales in only after the overlay has arrived.
                mExtra_suboption_seekbar.startAnimation(mFinalScaleAnimation);
            }
        });
        option.setSelected(true);
        mAnimationPrimary.setVisibility(View.VISIBLE);
        mAnimationSencond.setVisibility(View.VISIBLE);
        mAnimationPrimary.startAnimation(translateAnimationPrimary);
        mAnimationSencond.startAnimation(translateAnimationSencond);
        // Must stay before scroll.startAnimation, because the scroll's start listener reads
        // mFxSeekbar.getSeekbarType().
        mFxSeekbar.setProgressTypeAndColor(type, color);
        scroll.startAnimation(translateAnimation);
    }

    private void hideFxSeekbar() {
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
        // The type the seekbar was opened with decides which option button the overlay returns to.
        if (mFxSeekbar.getSeekbarType() == 1) {
            option = mZoom;
            mAnimationPrimary.setBackgroundResource(R.drawable.asus_camerafx_ic_enlarge_n);
        } else {
            if (FxConstants.UI_SETTINGS[1]) {
                option = mColorDropper;
            } else {
                option = mMaskColorDropper;
            }
            mAnimationPrimary.setBackgroundResource(R.drawable.asus_camerafx_ic_dropper_n);
            // The secondary overlay image is cleared only when UI_SETTINGS[0] is set. Otherwise it
            // keeps the bitmap from showFxSeekbar.
            if (FxConstants.UI_SETTINGS[0]) {
                mAnimationSencond.setImageBitmap(null);
            }
        }

        TranslateAnimation translateAnimation;
        TranslateAnimation translateAnimationPrimary = null;
        TranslateAnimation translateAnimationSencond = null;
        ScaleAnimation mScaleAnimation;
        if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
            // The real position is reset, and the slide starts at +shift, so the strip is drawn
            // where it was and returns to 0.
            scroll.setY(0f);
            int shift = mExtra_option.getBottom() - mAnimationMargin - option.getHeight();
            translateAnimation = new TranslateAnimation(0, 0, shift, 0);
            mScaleAnimation = new ScaleAnimation(1f, 0f, 1f, 0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

        } else {
            scroll.setX(0f);
            int shift = mExtra_option.getRight() - mAnimationMargin - option.getWidth();
            translateAnimation = new TranslateAnimation(shift, 0, 0, 0);
            // The reverse of the show path: the overlays travel from their current left back to
            // the option's offset.
            translateAnimationPrimary = new TranslateAnimation(
                    mAnimationPrimary.getLeft(),
                    mExtra_option.getLeft() + option.getLeft() - mAnimationMargin, 0, 0);
            if (FxConstants.UI_SETTINGS[1]) {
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
                // After the scale-out, the panel stays INVISIBLE, keeping its layout space, while
                // the overlays are made GONE.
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
                // The seekbar panel scales out at the same time as the strip slides back.
                mExtra_suboption_seekbar.startAnimation(mFinalScaleAnimation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The real buttons are restored only after the strip is back in place, then the
                // busy flag is cleared.
                if (mFxSeekbar.getSeekbarType() == 1) {
                    mZoom.setVisibility(View.VISIBLE);
                } else {
                    if (FxConstants.UI_SETTINGS[1]) {
                        mColorDropper.setVisibility(View.VISIBLE);
                    } else {
                        mMaskColorDropper.setVisibility(View.VISIBLE);
                    }
                    if (FxConstants.UI_SETTINGS[1]) {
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
        // Marks the option as deselected before the animations start, mirroring setSelected(true)
        // on show.
        option.setSelected(false);
        mAnimationPrimary.startAnimation(translateAnimationPrimary);
        mAnimationSencond.startAnimation(translateAnimationSencond);
        scroll.setVisibility(View.VISIBLE);
        scroll.startAnimation(translateAnimation);
    }

    /**
     * Maps a stroke type to the buttons passed on. Type 5 passes only mMaskSpread. Type 4 passes
     * mMaskErase plus mMaskSpread with its drawable. Any other type passes no views.
     */
    private void showStrokeBar(final int type) {
        if (type == 5) {
            showStrokeBar(type, mMaskSpread, null,0, null, 0);
        } else if (type == 4) {
            showStrokeBar(type, mMaskErase, mMaskSpread, R.drawable.asus_camerafx_ic_spread_n, null, 0);
        } else {
            showStrokeBar(type, null, null, 0, null, 0);
        }
    }

}
