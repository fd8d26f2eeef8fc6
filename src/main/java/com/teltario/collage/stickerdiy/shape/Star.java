/*
 * Five-pointed star path centred on the origin. Its outer points lie at radius 0.8 and its inner
 * points at about 0.306, alternating every 36 degrees.
 */
package com.teltario.collage.stickerdiy.shape;

import android.graphics.Matrix;
import android.graphics.Path;

public class Star extends Path {

    public Star() {
        float R = 0.8F;
        // inner vertex radius of a regular five-pointed star with outer radius R
        float r = 0.3055728F;

        Matrix matrix = new Matrix();
        matrix.postRotate(36);
        float[] outerXY = new float[]{0, -R};
        float[] innerXY = new float[]{0, -r};
        float[] xy = new float[2];
        // The inner template point is rotated 36 degrees and the outer one 72 degrees; the reset
        // then reuses the matrix for the loop.
        matrix.mapPoints(innerXY);
        matrix.postRotate(36);
        matrix.mapPoints(outerXY);
        matrix.reset();

        moveTo(0, -R);
        // Pass i places the inner point at 36 + 72i degrees and the outer point at 72 + 72i
        // degrees. The last outer point lands back at the top.
        for (int i = 0; i < 5; i++) {
            matrix.mapPoints(xy, innerXY);
            lineTo(xy[0], xy[1]);
            matrix.mapPoints(xy, outerXY);
            lineTo(xy[0], xy[1]);
            matrix.postRotate(72);
        }
        close();
    }
}
