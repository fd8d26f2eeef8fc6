/*
 * Receives the loop number each time an animation finishes a pass.
 */
package com.teltario.camerafx.gif.decoder;

public interface AnimationListener {

    void onAnimationCompleted(int loopNumber);

}
