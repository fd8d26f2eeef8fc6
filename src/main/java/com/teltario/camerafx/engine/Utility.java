package com.teltario.camerafx.engine;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;

import com.teltario.camerafx.crop.CropDrawingUtils;

import java.util.ArrayList;
import java.util.Random;

/**
 * Small helpers of the dispersion modes.
 */
class Utility {
    private static final Random sRandom = new Random();

    /** A uniformly random value from min to max. */
    static float random(float min, float max) {
        return min + sRandom.nextFloat() * (max - min);
    }

    /** Points along path, gap apart (the first at its start); null for an empty path. */
    static PointF[] getPathPoints(Path path, float gap) {
        PathMeasure measure = new PathMeasure(path, false);
        ArrayList<PointF> points = new ArrayList<PointF>();
        float[] pos = new float[2];
        do {
            float length = measure.getLength();
            for (float d = 0; d <= length; d += Math.max(1f, gap)) {
                if (measure.getPosTan(d, pos, null)) {
                    points.add(new PointF(pos[0], pos[1]));
                }
            }
        } while (measure.nextContour());
        return points.isEmpty() ? null : points.toArray(new PointF[points.size()]);
    }

    static boolean setImageToScreenMatrix(Matrix dst, RectF image, RectF screen, int rotation) {
        return CropDrawingUtils.setImageToScreenMatrix(dst, image, screen, rotation);
    }
}
