/*
 * Composites a stack of image layers into one bitmap. getBitmap takes the first rendered layer as
 * the base. Each later layer is blended with the base through the engine's native blend using that
 * layer's method, and the result is painted over the base with an alpha derived from the layer's
 * transparency.
 */
package com.teltario.camerafx.engine.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.teltario.camerafx.engine.AsusFxEngine;

import java.util.ArrayList;
import java.util.List;

public class MultiLayerGenerator {
    private List<ImageLayer> layers = new ArrayList<ImageLayer>();

    public MultiLayerGenerator addLayer(Bitmap originBitmap, String method, float[] params) {
        ImageLayer newLayer = new ImageLayer(originBitmap, method);
        if (params != null) {
            newLayer.setParameters(params);
        }
        this.layers.add(newLayer);
        return this;
    }

    public MultiLayerGenerator addLayer(Bitmap originBitmap, String method, float transparency) {
        ImageLayer newLayer = new ImageLayer(originBitmap, method);
        // Only the transparency changes; the other five parameters keep their defaults.
        newLayer.setParameter(0, transparency);
        this.layers.add(newLayer);
        return this;
    }

    public MultiLayerGenerator addLayer(Bitmap originBitmap, String method) {
        return addLayer(originBitmap, method, null);
    }

    public MultiLayerGenerator addNoise(int noiseAmplitude) {
        this.layers.add(new NoiseLayer(noiseAmplitude));
        return this;
    }

    /**
     * Released layers stay in the list, and getBitmap on them would read nulled parameters; reset
     * also clears the list.
     */
    public void destroy() {
        for (ImageLayer layer : layers) {
            layer.release();
        }
    }

    public void reset() {
        destroy();
        layers = new ArrayList<ImageLayer>();
    }

    public Bitmap getBitmap() {
        Bitmap mainBmp = null;
        if (this.layers.size() == 0) {
            return null;
        } else {
            for (ImageLayer layer : layers) {
                int transparency = layer.getTransparency();
                // Only a transparency of exactly 100 skips the layer, and the int cast truncates,
                // so 99.9 still counts as 99.
                if (transparency != 100) {
                    if (mainBmp == null) {
                        mainBmp = layer.createBitmap();
                        continue;
                    }
                    String method = layer.getMethod();
                    Bitmap newLayer = layer.createBitmap();
                    // A layer with no bitmap of its own, such as one whose source is null, is
                    // rendered from a copy of the current base and then detached again.
                    if (newLayer == null) {
                        layer.setBitmap(mainBmp);
                        newLayer = layer.createBitmap();
                        layer.setBitmap(null);
                    }
                    Bitmap tmp = AsusFxEngine.blendImagesNative(newLayer, mainBmp, method);
                    if (tmp != null) {
                        Paint paint = new Paint();
                        // Example: transparency 25 gives 75 * 255 / 100 = 191 in integer math.
                        paint.setAlpha((100 - transparency) * 255 / 100);
                        Canvas canvas = new Canvas(mainBmp);
                        canvas.drawBitmap(tmp, 0, 0, paint);
                    }
                }
            }
        }
        return mainBmp;
    }
}
