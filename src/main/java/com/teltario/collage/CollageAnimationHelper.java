/*
 * Plays short animations on the single View given to the constructor; the Context argument is not
 * kept. There are three kinds: a slide back into place from one side, a scale up or down to full
 * size, and a combined move-and-enlarge. Each method builds a new android.view.animation object
 * and starts it on that view straight away, with no state kept between calls.
 */
package com.teltario.collage;

import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class CollageAnimationHelper {

    private View mView = null;

    /**
     * Direction codes for setTranslateAnimation; any other value gives a slide of zero distance.
     */
    public static final int ANIMATION_TOP = 10;
    public static final int ANIMATION_BOTTOM = 11;
    public static final int ANIMATION_LEFT = 12;
    public static final int ANIMATION_RIGHT = 13;

    public CollageAnimationHelper(Context context, View view) {
        mView = view;
    }

    /**
     * Starts the view half of moveX or moveY away, on the side named by type, and slides it back
     * to its laid-out place over 600 ms. The x and y arguments are not read. Example:
     * ANIMATION_LEFT with moveX 200 starts 100 pixels to the left.
     */
    public void setTranslateAnimation(int type, float x, float y, float moveX,
            float moveY) {
        Animation anim = null;
        switch (type) {

        case ANIMATION_LEFT:
            anim = new TranslateAnimation(-moveX / 2, 0, 0, 0);
            break;
        case ANIMATION_RIGHT:
            anim = new TranslateAnimation(moveX / 2, 0, 0, 0);
            break;
        case ANIMATION_BOTTOM:
            anim = new TranslateAnimation(0, 0, moveY / 2, 0);
            break;
        case ANIMATION_TOP:
            anim = new TranslateAnimation(0, 0, -moveY / 2, 0);
            break;
        default:
            anim = new TranslateAnimation(0, 0, 0, 0);
            break;
        }

        // Overshoot carries the view slightly past its rest position before it settles.
        anim.setInterpolator(new OvershootInterpolator());
        anim.setDuration(600);
        mView.startAnimation(anim);
    }

    /**
     * Scales the view from fScale of its size to full size about its centre in 300 ms; for
     * example, 0.5 starts it at half size.
     */
    public void setScaleAnimation(float fScale) {
        Animation anim = new ScaleAnimation(fScale, 1.0f, fScale, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);

        anim.setDuration(300);

        anim.setInterpolator(new OvershootInterpolator());

        mView.startAnimation(anim);
    }

    /**
     * Moves the view by the given deltas, relative to its own position, while the second child
     * enlarges it; both children run together for 300 ms.
     */
    public void setAnimation(float fromXDelta, float toXDelta, float fromYDelta,
            float toYDelta) {
        AnimationSet anim = new AnimationSet(true);
        Animation transAnim = new TranslateAnimation(fromXDelta, toXDelta,
                fromYDelta, toYDelta);
        transAnim.setInterpolator(new AccelerateInterpolator());
        transAnim.setDuration(300);

        anim.addAnimation(transAnim);

        // This child is a scale, not a fade: it grows the view from 1x to 3x about its centre
        // while the translation runs.
        Animation alphaAnimation = new ScaleAnimation(1.0f, 3.0f, 1.0f, 3.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        alphaAnimation.setInterpolator(new AccelerateInterpolator());
        alphaAnimation.setDuration(300);

        anim.addAnimation(alphaAnimation);

        mView.startAnimation(anim);
    }
}
