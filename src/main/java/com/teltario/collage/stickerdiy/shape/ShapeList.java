/*
 * Holds one shared array of six shape paths, built lazily on first access. The array order is the
 * order in which the shape buttons are shown. destroy drops the array, so the next getPaths call
 * rebuilds it.
 */
package com.teltario.collage.stickerdiy.shape;

import android.graphics.Path;

public class ShapeList {
    private static Path[] sShapes;

    public static void init() {
        synchronized (ShapeList.class) {
            sShapes = new Path[]{new Irregular(), new Heart(), new Pentagon(), new Circle(), new Square(), new Star()};
        }
    }

    public static Path[] getPaths() {
        synchronized (ShapeList.class) {
            if (sShapes == null) {
                init();
            }
        }
        return sShapes;
    }

    public static void destroy() {
        synchronized (ShapeList.class) {
            sShapes = null;
        }
    }
}
