/*
 * Callback that hands over an updated mask bitmap together with a path.
 */
package com.teltario.collage.stickerdiy.container;

import android.graphics.Bitmap;
import android.graphics.Path;

public interface CutterCallBack {
    void onUpdateMask(Bitmap mask, Path path);
}
