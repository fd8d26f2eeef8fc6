/*
 * Holds one source bitmap with a blend method name and six float parameters, and renders an
 * adjusted copy of it. createBitmap applies a blur, then the saturateHueBitmap call, then
 * contrastBrightnessBitmap, and runs each step only when its parameters differ from the defaults.
 */
package com.teltario.camerafx.engine.filter;

import android.graphics.Bitmap;
import android.util.Log;

import com.teltario.camerafx.engine.AsusFxEngine;

public class ImageLayer {

    protected Bitmap originBmp;
    protected String method;
    protected float[] parameters;

    public ImageLayer(Bitmap originBitmap, String method) {
        this.originBmp = originBitmap;
        this.method = method;
        // Index 0 is transparency in percent, as read by getTransparency, and index 1 is the blur
        // kernel; indices 2 to 3 feed saturateHueBitmap and 4 to 5 feed contrastBrightnessBitmap,
        // and their defaults of 1 and 0 make createBitmap skip those steps.
        this.parameters = new float[] { 0, 0, 1.0f, 0, 1.0f, 0 };
    }

    public void setBitmap(Bitmap originBmp) {
        this.originBmp = originBmp;
    }

    public void release() {
        this.originBmp = null;
        // After release, createBitmap returns null, but getTransparency and setParameter throw
        // because parameters is null.
        this.parameters = null;
    }

    public int getTransparency() {
        return (int) parameters[0];
    }

    public void setParameter(int paramIndx, float parameter) {
        this.parameters[paramIndx] = parameter;
    }

    public void setParameters(float[] params) {
        // Keeps the caller's array itself, so later changes to that array affect this layer.
        this.parameters = params;
    }

    public String getMethod() {
        return this.method;
    }

    public Bitmap createBitmap() {
        Bitmap tmp = null;
        if (this.originBmp == null) {
            Log.w("ImageLayer", "originBitmap is null.");
        } else {
            // Works on a mutable ARGB_8888 copy, so the engine calls never receive the source
            // bitmap.
            tmp = this.originBmp.copy(Bitmap.Config.ARGB_8888, true);
            if (this.parameters[1] > 0) {
                int kernel = checkKernel((int) this.parameters[1]);
                tmp = AsusFxEngine.gaussianBlurCV(tmp, kernel);
            }
            if (this.parameters[2] != 1.0f || this.parameters[3] != 0) {
                tmp = AsusFxEngine.saturateHueBitmap(tmp, parameters[2], parameters[3]);
            }
            if (this.parameters[4] != 1.0f || this.parameters[5] != 0) {
                tmp = AsusFxEngine.contrastBrightnessBitmap(tmp, parameters[4], parameters[5]);
            }
        }
        return tmp;
    }

    // Rounds a non-zero kernel size up to the next odd number.
    private int checkKernel(int kernel) {
        return (kernel == 0 ? 0 : (kernel % 2 == 0 ? 1 : 0) + kernel);
    }
}
