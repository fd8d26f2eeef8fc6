package com.teltario.camerafx.engine.filter;

import android.graphics.Bitmap;

import java.util.Random;

/**
 * A layer that is its source (the composite so far, when it has none of its own) with grey
 * noise: each pixel moves by the same random amount, up to half the amplitude either way, in all
 * three channels.
 */
public class NoiseLayer extends ImageLayer {
    private final int mAmplitude;
    private final Random mRandom = new Random();

    public NoiseLayer(int noiseAmplitude) {
        super(null, "Normal");
        mAmplitude = noiseAmplitude;
    }

    @Override
    public Bitmap createBitmap() {
        Bitmap source = super.createBitmap();
        if (source == null || mAmplitude <= 0) {
            return source;
        }
        int w = source.getWidth(), h = source.getHeight();
        int[] p = new int[w * h];
        source.getPixels(p, 0, w, 0, 0, w, h);
        for (int i = 0; i < p.length; i++) {
            int n = mRandom.nextInt(mAmplitude + 1) - mAmplitude / 2;
            int c = p[i];
            p[i] = (c & 0xff000000) | (clamp(((c >> 16) & 0xff) + n) << 16)
                    | (clamp(((c >> 8) & 0xff) + n) << 8) | clamp((c & 0xff) + n);
        }
        source.setPixels(p, 0, w, 0, 0, w, h);
        return source;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
