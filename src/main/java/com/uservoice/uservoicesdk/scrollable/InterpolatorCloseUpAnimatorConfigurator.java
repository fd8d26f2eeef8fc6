/*
 * Sets one interpolator, chosen when the configurator is built, on every close-up animator passed
 * to it, so callers can pick the easing curve.
 */
package com.uservoice.uservoicesdk.scrollable;

import android.animation.ObjectAnimator;
import android.view.animation.Interpolator;

public class InterpolatorCloseUpAnimatorConfigurator implements CloseUpAnimatorConfigurator {

    private final Interpolator mInterpolator;

    public InterpolatorCloseUpAnimatorConfigurator(final Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    @Override
    public void configure(final ObjectAnimator animator) {
        animator.setInterpolator(mInterpolator);
    }
}
