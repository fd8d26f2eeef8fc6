/*
 * Turns control points into a tone curve and samples it into a 256-entry lookup table. Adding a
 * point marks the curve stale; getLUT rebuilds the Path through updatePath when it is stale, then
 * walks it with a PathMeasure to read y at each integer x.
 */
package com.teltario.camerafx.engine.filter;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class CurveTuner {
    private List<PointF> mPoints;
    private Path mPath;
    private boolean isUpdated;

    public CurveTuner() {
        mPoints = new ArrayList<PointF>();
        mPath = new Path();
        isUpdated = false;
    }

    public CurveTuner addPoint(float x, float y) {
        mPoints.add(new PointF(x, y));
        isUpdated = false;
        return this;
    }

    public int[] getLUT() {
        if (!isUpdated) updatePath();
        int[] lut = new int[256];
        final int quality = 1000;
        PathMeasure pm = new PathMeasure(mPath, false);
        int i = 1;
        float len = pm.getLength();
        float interval = len / quality;
        float[] p = new float[2], prevP = new float[2];
        pm.getPosTan(0.0f, prevP, null);
        lut[0] = Math.round(prevP[1]); // first point
        // Walks the path in 1000 equal length steps, and each time a step crosses the next integer
        // x, y at that x is interpolated from the previous and current samples; example: samples
        // (9.6, 12) and (10.4, 14) give lut[10] = 13.
        for (float d = interval; d < len; d += interval) {
            pm.getPosTan(d, p, null);
            if (p[0] >= i && prevP[0] < i) {
                lut[i] = Math.round(linearInterpolateY(prevP[0], prevP[1], p[0], p[1], i));
                i++;
            }
            prevP[0] = p[0];
            prevP[1] = p[1];
        }
        pm.getPosTan(len, p, null);
        lut[255] = Math.round(p[1]); // last point
        return lut;
    }

    public void updatePath() {
        mPath.reset();
        // Only the first and last list entries are checked, so points are expected in ascending x
        // order.
        final boolean has0 = mPoints.size() > 0 && mPoints.get(0).x == 0;
        final boolean has255 = mPoints.size() > 0 && mPoints.get(mPoints.size() - 1).x == 255;

        if (has0) {
            mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);
        } else {
            mPath.moveTo(0, 0);
        }
        PointF oldP = has0 ? mPoints.get(0) : new PointF(0, 0); // preprocess
        // Each point becomes a control point, and its segment ends halfway to the next point,
        // which smooths the curve; example: from (0,0), a point (128,160) adds quadTo(0,0, 64,80).
        for (int i = (has0 ? 1 : 0); i < mPoints.size(); i++) { // quad-curve
            mPath.quadTo(oldP.x, oldP.y, (oldP.x + mPoints.get(i).x) / 2, (oldP.y + mPoints.get(i).y) / 2);
            oldP = mPoints.get(i);
        }
        if (has255) {
            mPath.lineTo(mPoints.get(mPoints.size() - 1).x, mPoints.get(mPoints.size() - 1).y);
        } else {
            mPath.quadTo(oldP.x, oldP.y, (oldP.x + 255) / 2, (oldP.y + 255) / 2);
            mPath.lineTo(255, 255);
        }
        isUpdated = true; // path updated
    }

    private static float linearInterpolateY(float x1, float y1, float x2, float y2, float x) {
        return (x - x1) * (y2 - y1) / (x2 - x1) + y1;
    }
}
