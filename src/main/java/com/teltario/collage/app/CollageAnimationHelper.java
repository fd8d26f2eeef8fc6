package com.teltario.collage.app;

import android.content.Context;
import android.view.View;

/**
 * Holds the view passed in at construction.
 */
public class CollageAnimationHelper {

    private View mView;

    public CollageAnimationHelper(Context context, View view) {
        mView = view;
    }

}
