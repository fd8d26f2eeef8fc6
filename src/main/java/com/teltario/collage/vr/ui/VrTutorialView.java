/*
 * Full-screen tutorial overlay that, each time it becomes visible, places two images at fractional
 * positions and animates them toward each other, then hides itself when the second image's
 * animation ends. An empty click listener consumes taps on the overlay.
 */
package com.teltario.collage.vr.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.teltario.collage.R;

public class VrTutorialView extends RelativeLayout {
    private View mImage1;
    private View mImage2;

    public VrTutorialView(Context context) {
        this(context, null);
    }

    public VrTutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_vr_tutorial_view, this);

        mImage1 = findViewById(R.id.Image1);
        mImage2 = findViewById(R.id.Image2);

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // consume clicks so they don't reach the views below
            }
        });
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Positions and travel come from the current width and height; before the first layout
        // both are 0, so the images sit at left 0 and top 0 and don't move.
        if (visibility == View.VISIBLE) {
            resetImagePosition(mImage1, 0.75f, 0.1f);
            resetImagePosition(mImage2, 0.25f, 0.6f);

            // Image1 starts at 75% across and 10% down and moves left and down by 20% of each
            // side; image2 starts at 25% and 60% and moves right and up. Example: width 1000 puts
            // image1 at left 750, moving 200 px left.
            final AnimationSet animInImage1 = generateAnimation(0, getWidth() * -0.2f, 0, getHeight() * 0.2f);
            final AnimationSet animInImage2 = generateAnimation(0, getWidth() * 0.2f, 0, getHeight() * -0.2f);
            animInImage2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Only image2 has a listener; both sets are built with the same durations, so
                    // they end together.
                    setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            mImage1.startAnimation(animInImage1);
            mImage2.startAnimation(animInImage2);
        }
    }

    private void resetImagePosition(View image, float l, float t) {
        final int w = getWidth();
        final int h = getHeight();

        // measure(0, 0) asks for the natural size; the measured width is used for both axes.
        image.measure(0, 0);
        final int iconSize = image.getMeasuredWidth();
        final LayoutParams lp = (LayoutParams) image.getLayoutParams();
        final int left = (int) (w * l);
        final int top = (int) (h * t);
        // Right and bottom margins take up the rest, so the image's box is exactly iconSize on
        // each side.
        final int right = w - left - iconSize;
        final int bottom = h - top - iconSize;
        lp.setMargins(left, top, right, bottom);
        image.setLayoutParams(lp);
    }

    private AnimationSet generateAnimation(float xFrom, float xTo, float yFrom, float yTo) {
        TranslateAnimation transAnim = new TranslateAnimation(xFrom, xTo, yFrom, yTo);
        transAnim.setDuration(1300);
        // With fillAfter false the images return to their laid-out spots when the movement ends.
        transAnim.setFillAfter(false);
        transAnim.setRepeatCount(1);

        final AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
        alphaAnim.setDuration(500);

        // Shrinks from 1.5 to 1.0 around the image centre over the same 500 ms as the fade-in.
        ScaleAnimation scaleAnim = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim.setDuration(500);

        final AnimationSet animSet = new AnimationSet(false);
        animSet.addAnimation(transAnim);
        animSet.addAnimation(alphaAnim);
        animSet.addAnimation(scaleAnim);

        return animSet;
    }
}
