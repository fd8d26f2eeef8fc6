/*
 * A RelativeLayout that fades itself in and out over 150 ms. It tracks in mIsAnimating whether a
 * fade is running, so that show can break into a pending fade.
 */
package com.teltario.collage.minimovie;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class MiniMoviePanel extends RelativeLayout {
    private boolean mIsAnimating;

    public MiniMoviePanel(Context context) {
        super(context);
    }

    public MiniMoviePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MiniMoviePanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Does nothing when already visible and not animating; the fade lasts 150 ms.
     */
    public void show(boolean animation) {
        if(getVisibility() != View.VISIBLE || mIsAnimating) {
            // The listener is removed before cancel, so a cancelled hide fade does not reach its
            // end handler and set the panel GONE after it has been shown.
            animate().setListener(null).cancel();
            mIsAnimating = false;
            if(!animation) {
                setAlpha(1.0f);
                setVisibility(View.VISIBLE);
            } else {
                mIsAnimating = true;
                setAlpha(0.0f);
                setVisibility(View.VISIBLE);
                this.animate()
                        .alpha(1.0f)
                        .setDuration(150)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mIsAnimating = false;
                            }
                        });
            }
        }
    }

    public void hide(boolean animation) {
        // Not guarded by mIsAnimating, so a hide during a show fade restarts from full opacity.
        if(getVisibility() != View.GONE) {
            if(!animation) {
                setVisibility(View.GONE);
            } else {
                mIsAnimating = true;
                setAlpha(1.0f);
                // The view stays VISIBLE during the fade and becomes GONE only in the end handler.
                setVisibility(View.VISIBLE);
                this.animate()
                        .alpha(0.0f)
                        .setDuration(150)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                setVisibility(View.GONE);
                                mIsAnimating = false;
                            }
                        });
            }
        }
    }
}
