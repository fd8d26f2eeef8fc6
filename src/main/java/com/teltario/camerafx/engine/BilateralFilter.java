/*
 * Runs a brute-force bilateral filter over a row-major array of width × height values. execute
 * first fills a table of spatial Gaussian weights for the window, then for each pixel sums the
 * in-bounds neighbours, weighting each by its table entry times the range Gaussian of its
 * difference from the centre. It writes into a new array and leaves data unchanged.
 */
package com.teltario.camerafx.engine;

/**
 * Edge-keeping smoothing of a single-channel float image: each value becomes the average of its
 * neighbours weighted by distance (Gaussian of sigma sigmaX, sigmaY) and by likeness of value
 * (Gaussian of sigma sigmaRange). amount blends the result with the input (1 is all result).
 */
public class BilateralFilter {
    private final float mSigmaRange;
    private final float mSigmaX;
    private final float mSigmaY;
    private final float mAmount;

    public BilateralFilter(float sigmaRange, float sigmaX, float sigmaY, float amount) {
        mSigmaRange = sigmaRange;
        mSigmaX = sigmaX;
        mSigmaY = sigmaY;
        mAmount = amount;
    }

    public float[] execute(float[] data, int width, int height) {
        // The window radius is twice sigma, rounded up: sigmaX 1.2 gives rx 3, so 7 columns.
        int rx = (int) Math.ceil(2 * mSigmaX);
        int ry = (int) Math.ceil(2 * mSigmaY);
        float[] spatial = new float[(2 * rx + 1) * (2 * ry + 1)];
        for (int dy = -ry; dy <= ry; dy++) {
            for (int dx = -rx; dx <= rx; dx++) {
                // The table is row-major, offset so that dx = -rx and dy = -ry land at index 0.
                spatial[(dy + ry) * (2 * rx + 1) + dx + rx] = (float) Math.exp(
                        -(dx * dx) / (2 * mSigmaX * mSigmaX) - (dy * dy) / (2 * mSigmaY * mSigmaY));
            }
        }
        float rangeDiv = 2 * mSigmaRange * mSigmaRange;
        // Each index read must exist, so data must hold at least width × height values.
        float[] out = new float[data.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float center = data[y * width + x];
                float sum = 0, weights = 0;
                for (int dy = -ry; dy <= ry; dy++) {
                    int yy = y + dy;
                    // Neighbours outside the image are skipped rather than clamped, so edge pixels
                    // average fewer values.
                    if (yy < 0 || yy >= height) {
                        continue;
                    }
                    for (int dx = -rx; dx <= rx; dx++) {
                        int xx = x + dx;
                        if (xx < 0 || xx >= width) {
                            continue;
                        }
                        float v = data[yy * width + xx];
                        float d = v - center;
                        float w = spatial[(dy + ry) * (2 * rx + 1) + dx + rx] * (float) Math.exp(-(d * d) / rangeDiv);
                        sum += w * v;
                        weights += w;
                    }
                }
                // Falls back to the input value when no weight was gathered.
                float filtered = weights > 0 ? sum / weights : center;
                // With center 0.2, filtered 0.6 and amount 0.5 the output is 0.4; amount 0 returns
                // the input unchanged.
                out[y * width + x] = center + (filtered - center) * mAmount;
            }
        }
        return out;
    }
}
