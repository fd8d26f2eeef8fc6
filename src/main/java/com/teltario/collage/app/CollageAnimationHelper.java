package com.teltario.collage.app;

import android.content.Context;
import android.view.View;
import android.view.animation.TranslateAnimation;

/**
 * Holds the view passed in at construction.
 */
public class CollageAnimationHelper {

    private View mView;

    public CollageAnimationHelper(Context context, View view) {
        mView = view;
    }

    /**
     * A short push of the view by (dx, dy) and back, shown when a picture is dragged against an
     * edge of its cell. type names the edge (10 top, 11 bottom, 12 left, 13 right); the spaces
     * are the picture's margins in its cell, which the push never exceeds.
     */
    public void setTranslateAnimation(int type, float redundantXSpace, float redundantYSpace, int dx, int dy) {
        float limitX = Math.min(Math.abs(redundantXSpace), mView.getWidth() / 10f);
        float limitY = Math.min(Math.abs(redundantYSpace), mView.getHeight() / 10f);
        float toX = Math.max(-limitX, Math.min(limitX, dx));
        float toY = Math.max(-limitY, Math.min(limitY, dy));
        TranslateAnimation animation = new TranslateAnimation(0, toX, 0, toY);
        animation.setDuration(150);
        animation.setRepeatCount(1);
        animation.setRepeatMode(TranslateAnimation.REVERSE);
        mView.startAnimation(animation);
    }
}
