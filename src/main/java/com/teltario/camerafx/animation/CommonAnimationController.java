/*
 * Base class for menu animation controllers that holds the root content view and a lock-guarded
 * flag, so only one show or hide animation runs at a time. Subclasses call canStartAnimation
 * before animating and stopAnimation when done. If stopAnimation is never called, the flag stays
 * set and later requests are refused.
 */
package com.teltario.camerafx.animation;

import android.content.Context;
import android.view.View;

import com.teltario.camerafx.R;

public abstract class CommonAnimationController {

    private Context mContext;

    private Object mAnimationObject = new Object();
    private boolean isAnimationing = false;

    private View mContentView;
    private int mAnimationMargin = 30;

    public CommonAnimationController(Context context, View view) {
        mContext = context;
        mContentView = view;
        mAnimationMargin = (int)context.getResources().getDimension(R.dimen.asus_animation_margin);
    }

    public View getContentView() {
        return mContentView;
    }

    public boolean isAnimating() {
        return isAnimationing;
    }

    /**
     * The check and the set happen under one lock, so when two callers race only the first gets
     * true.
     */
    public boolean canStartAnimation() {
        synchronized (mAnimationObject) {
            if (isAnimationing) {
                return false;
            }
            startAnimation();
            return isAnimationing;
        }
    }

    public void startAnimation() {
        synchronized (mAnimationObject) {
            if (!isAnimationing) {
                isAnimationing = true;
            }
        }
    }

    public void stopAnimation() {
        synchronized (mAnimationObject) {
            isAnimationing = false;
        }
    }

    /**
     * menutype selects which panel to animate.
     */
    public abstract void hideMenu(int menutype);

    public abstract void showMenu(int menutype, int menuColor, int seekbarType);
}
