package com.teltario.collage.vr.rs;

/**
 * The "vrpartconverter" kernel, in plain Java: RenderScript does not run here. It keeps the
 * script's globals; invoke_filter() projects one cube face (pixels) into its part of the
 * equirectangular output (gOut). Faces by tag: 0 up, 1 left, 2 front, 3 right, 4 back, 5 down,
 * as they lie on the cross of VrUtils (up above the front, down below it). The front looks at the
 * middle of the panorama, the top row is straight up.
 */
public class ScriptC_VrPartConverter {
    private float mExportVar_equiHeight;
    private float mExportVar_equiWidth;
    private float mExportVar_cubeHeight;
    private float mExportVar_cubeWidth;
    private float mExportVar_cubeTag;
    private int[] mExportVar_pixels;
    private int[] mExportVar_gOut;

    public synchronized void set_gOut(int[] v) {
        mExportVar_gOut = v;
    }

    public synchronized void set_pixels(int[] v) {
        mExportVar_pixels = v;
    }

    /**
     * The script takes the tag as a float.
     */
    public synchronized void set_cubeTag(float v) {
        mExportVar_cubeTag = v;
    }

    public synchronized void set_cubeWidth(float v) {
        mExportVar_cubeWidth = v;
    }

    public synchronized void set_cubeHeight(float v) {
        mExportVar_cubeHeight = v;
    }

    public synchronized void set_equiWidth(float v) {
        mExportVar_equiWidth = v;
    }

    public synchronized void set_equiHeight(float v) {
        mExportVar_equiHeight = v;
    }

    /**
     * Every output pixel whose viewing direction falls on this face takes the face pixel that
     * direction goes through (nearest pixel); the other output pixels are left as they are.
     */
    public synchronized void invoke_filter() {
        int equiW = (int) mExportVar_equiWidth, equiH = (int) mExportVar_equiHeight;
        int cubeW = (int) mExportVar_cubeWidth, cubeH = (int) mExportVar_cubeHeight;
        int tag = (int) mExportVar_cubeTag;
        double[] sinLon = new double[equiW], cosLon = new double[equiW];
        for (int u = 0; u < equiW; u++) {
            double lon = (u + 0.5) / equiW * 2 * Math.PI - Math.PI;
            sinLon[u] = Math.sin(lon);
            cosLon[u] = Math.cos(lon);
        }
        for (int v = 0; v < equiH; v++) {
            double lat = Math.PI / 2 - (v + 0.5) / equiH * Math.PI;
            double y = Math.sin(lat), cosLat = Math.cos(lat);
            for (int u = 0; u < equiW; u++) {
                double x = cosLat * sinLon[u], z = cosLat * cosLon[u];
                double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
                // s and t run from -1 to 1 across the face, left to right and top to bottom.
                double s, t;
                if (ay >= ax && ay >= az) {
                    if ((y > 0 ? 0 : 5) != tag) {
                        continue;
                    }
                    s = x / ay;
                    t = y > 0 ? z / ay : -z / ay;
                } else if (az >= ax) {
                    if ((z > 0 ? 2 : 4) != tag) {
                        continue;
                    }
                    s = z > 0 ? x / az : -x / az;
                    t = -y / az;
                } else {
                    if ((x > 0 ? 3 : 1) != tag) {
                        continue;
                    }
                    s = x > 0 ? -z / ax : z / ax;
                    t = -y / ax;
                }
                int px = Math.min(cubeW - 1, (int) ((s + 1) / 2 * cubeW));
                int py = Math.min(cubeH - 1, (int) ((t + 1) / 2 * cubeH));
                mExportVar_gOut[v * equiW + u] = mExportVar_pixels[py * cubeW + px];
            }
        }
    }

}
