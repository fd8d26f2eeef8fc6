/*
 * Heart path made of two 180-degree arcs of radius 0.4, joined below by two diagonal lines, all
 * shifted down by 0.1.
 */
package com.teltario.collage.stickerdiy.shape;

import android.graphics.Path;
import android.graphics.RectF;

public class Heart extends Path {

    public Heart() {
        float R = 0.4F;
        // r = R / √2 ≈ 0.283 puts the two arc centres at (±r, -r + dy).
        float r = (float) (R / Math.sqrt(2));
        float dy = 0.1F;
        RectF rectF = new RectF(r - R, -r - R + dy, r + R, -r + R + dy);

        arcTo(rectF, 225, 180, true);
        rLineTo(-r * 2, r * 2);
        rLineTo(-r * 2, -r * 2);

        rectF.set(-r - R, -r - R + dy, -r + R, -r + R + dy);
        arcTo(rectF, 135, 180, false);

        close();
    }
}
