/*
 * Converts density-independent pixels to physical pixels with the screen's density factor,
 * rounding to the nearest whole pixel.
 */
package com.uservoice.uservoicesdk.scrollable;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

class DipUtils {

    private DipUtils() {
    }

    static int dipToPx(final Context context, final int dip) {
        final Resources resources = context.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        final float scaleFactor = metrics.density;
        // Adding 0.5 before the int cast rounds instead of truncating: with 3 dip at density 1.5,
        // 4.5 + 0.5 gives 5 px.
        return (int) (dip * scaleFactor + 0.5f);
    }
}
