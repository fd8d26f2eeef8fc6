/*
 * Slides the editor's option panels in from and out through the bottom edge. showMenu and hideMenu
 * each map a menu layer number to one panel found under the content view, then claim the shared
 * animation flag from CommonAnimationController. Each runs a 200 ms vertical TranslateAnimation
 * and releases the flag in the animation's end callback. A request made while another animation
 * runs is logged and dropped, with no retry. Layer 6 also sets up the seek bar, which needs
 * setFxSeekbar to have been called first, and for seekbar type 4 also setFxImageView.
 */
package com.teltario.camerafx.animation;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.R;
import com.teltario.camerafx.view.FxImageView;
import com.teltario.camerafx.view.FxSeekBar;

public class UpDownController extends CommonAnimationController {
    private final String TAG = "UpDownController";
    private Context mContext;

    private View mEffectSelector;
    private View mSeekbarLayout;
    private View mColorSelector;
    private View mDrosteAdjustLayout;
    private View mHorizontalGridviewLayout;
    private View mColorPickerView;
    private View mColorSquareView;
    private View mPipRecyclerView;

    private FxSeekBar mFxSeekbar;
    private FxImageView mDisplayView;

    public UpDownController(Context context, View view) {
        super(context, view);
        mContext = context;

        findViews();
    }

    /**
     * Each panel is looked up once here, so the layout given to the constructor must contain these
     * ids. A missing id leaves that field null, and the matching layer then animates nothing.
     */
    private void findViews() {
        mEffectSelector = getContentView().findViewById(R.id.effectselector);
        mSeekbarLayout = getContentView().findViewById(R.id.seekbarlayout);
        mDrosteAdjustLayout = getContentView().findViewById(R.id.drostecontroller);
        mColorSelector = getContentView().findViewById(R.id.colorselector);
        mHorizontalGridviewLayout = getContentView().findViewById(R.id.horizontalgridviewlayout);
        mColorPickerView = getContentView().findViewById(R.id.colorpickerview);
        mColorSquareView = getContentView().findViewById(R.id.colorsquarelayout);

        mPipRecyclerView = getContentView().findViewById(R.id.animation_template_layout);
    }

    public void setFxSeekbar(FxSeekBar seekbar) {
        mFxSeekbar = seekbar;
    }

    public void setFxImageView(FxImageView displayView) {
        mDisplayView = displayView;
    }

    @Override
    public void showMenu(int currentLayer, int menucolor, int seekbarType) {
        // Claims the flag atomically and returns early if a show or hide is already in progress.
        if (!canStartAnimation()) {
            Log.w(TAG, "[showMenu] can't start, because other animation is running");
            return;
        }

        if (FxConstants.DEBUG) Log.d(TAG, "[showMenu]: " + currentLayer + " starts running");

        // A layer with no mapping leaves curView null, which skips the animation and releases the
        // flag below.
        View curView = null;
        if (currentLayer == 1){
            curView = mEffectSelector;
        } else if (currentLayer == 3
                || currentLayer == 8
                || currentLayer == 9
                || currentLayer == 12
                || currentLayer == 13
                || currentLayer == 16
                || currentLayer == 11
                || currentLayer == 17
                || currentLayer == 18
                || currentLayer == 20
                || currentLayer == 21){
            // menu types shown in the horizontal grid view
            curView = mHorizontalGridviewLayout;
        } else if (currentLayer == 2){
            curView = mDrosteAdjustLayout;
        } else if (currentLayer == 6){
            curView = mSeekbarLayout;
            // For type 4 the seek bar takes the app color and the current stroke size from the
            // display view, not the menu color.
            if(seekbarType == 4) {
                mFxSeekbar.setProgressTypeAndColor(seekbarType, FxConstants.APPCOLOR,
                        mDisplayView.getStrokeSize());
            } else {
                mFxSeekbar.setProgressTypeAndColor(seekbarType, menucolor);
            }
        } else if (currentLayer == 10){
            curView = mColorSelector;
        } else if (currentLayer == 15) {
            curView = mColorPickerView;
        } else if (currentLayer == 19) {
            curView = mColorSquareView;
        } else if (currentLayer == 22) {
            curView = mPipRecyclerView;
        }

        final View finalTarget = curView;
        // Y goes from 1.0 to 0 of the panel's own height, so the panel rises from one full height
        // below where it rests. For a 300 px panel it starts 300 px lower. X does not change.
        TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0
                , TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0);
        translateAnimation.setFillEnabled(true);
        translateAnimation.setDuration(200L);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility and z-order are set again at the end so the panel is left shown and
                // on top when the slide finishes.
                if (finalTarget != null) {
                    finalTarget.setVisibility(View.VISIBLE);
                    finalTarget.bringToFront();
                }
                // Releasing the flag here, and not right after startAnimation, keeps other
                // requests blocked for the full 200 ms.
                stopAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if (finalTarget != null) {
            // The panel has to be visible before startAnimation, because a GONE view is not drawn
            // and the slide would not be seen.
            finalTarget.setVisibility(View.VISIBLE);
            finalTarget.bringToFront();
            finalTarget.startAnimation(translateAnimation);
        } else {
            // There is nothing to animate, so the flag claimed above is released at once; without
            // this, every later show or hide would be refused.
            stopAnimation();
        }
    }

    @Override
    public void hideMenu(int currentLayer) {
        // Uses the same one-at-a-time claim as showMenu, so a show that is still running blocks
        // the hide.
        if (!canStartAnimation()) {
            Log.w(TAG, "[hide2ndlayerOption] can't start, because other animation is running");
            return;
        }

        if (FxConstants.DEBUG) Log.d(TAG, "[hideMenu]: " + currentLayer + " is running");

        View curView = null;
        if (currentLayer == 1){
            curView = mEffectSelector;
        } else if (currentLayer == 3
                || currentLayer == 8
                || currentLayer == 9
                || currentLayer == 12
                || currentLayer == 13
                || currentLayer == 16
                || currentLayer == 11
                || currentLayer == 17
                || currentLayer == 18
                || currentLayer == 20
                || currentLayer == 21){
            // menu types shown in the horizontal grid view
            curView = mHorizontalGridviewLayout;
        } else if (currentLayer == 2){
            curView = mDrosteAdjustLayout;
        } else if (currentLayer == 6){
            // Unlike showMenu, layer 6 here only picks the panel and leaves the seek bar as it is.
            curView = mSeekbarLayout;
        } else if (currentLayer == 10){
            curView = mColorSelector;
        } else if (currentLayer == 15) {
            curView = mColorPickerView;
        } else if (currentLayer == 19) {
            curView = mColorSquareView;
        } else if (currentLayer == 22) {
            curView = mPipRecyclerView;
        }

        final View finalTarget = curView;
        // Y goes from 0 to 1.0 of the panel's own height, moving the panel down by exactly its
        // height before it is hidden.
        TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0
                , TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
        translateAnimation.setFillEnabled(true);
        translateAnimation.setDuration(200L);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (finalTarget != null) {
                    // GONE removes the panel from layout as well as hiding it, so neighbouring
                    // views can take its space.
                    finalTarget.setVisibility(View.GONE);
                }
                stopAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if (finalTarget != null) {
            // The panel stays visible during the slide and is hidden only in onAnimationEnd.
            finalTarget.startAnimation(translateAnimation);
        } else {
            stopAnimation();
        }
    }
}
