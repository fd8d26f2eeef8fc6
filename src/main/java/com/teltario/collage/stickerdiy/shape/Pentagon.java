/*
 * Regular pentagon path with vertices on a radius-0.8 circle, the first vertex at the top.
 */
package com.teltario.collage.stickerdiy.shape;

import android.graphics.Matrix;
import android.graphics.Path;

public class Pentagon extends Path {

    public Pentagon() {
        Matrix matrix = new Matrix();
        moveTo(0, -0.8F);
        for (int i = 0; i < 4; i++) {
            // The rotation accumulates 72 degrees per pass, giving the other four vertices;
            // close() returns to the top.
            matrix.postRotate(72);
            float[] xy = new float[]{0, -0.8F};
            matrix.mapPoints(xy);
            lineTo(xy[0], xy[1]);
        }
        close();
    }
}
