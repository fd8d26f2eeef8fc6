/*
 * A hook that is handed an ObjectAnimator to configure, such as its duration.
 */
package com.uservoice.uservoicesdk.scrollable;

import android.animation.ObjectAnimator;

public interface CloseUpAnimatorConfigurator {
    void configure(ObjectAnimator animator);
}
