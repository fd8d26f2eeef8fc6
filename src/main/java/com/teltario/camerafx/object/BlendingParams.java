/*
 * Mutable holder whose default is the first configured blending mode, mask 0 and alpha 100;
 * getCopy returns an independent instance, since all three fields are public ints.
 */
package com.teltario.camerafx.object;

import com.teltario.camerafx.FxConstants;

/**
 * Blending parameters: mode, mask and alpha.
 */
public class BlendingParams {
    public int mode;
    public int mask;
    public int alpha;

    public BlendingParams() {
        mode = FxConstants.BLENDING_MODES[0];
        mask = 0;
        alpha = 100;
    }

    public BlendingParams(int mode, int mask, int alpha) {
        this.mode = mode;
        this.mask = mask;
        this.alpha = alpha;
    }

    public BlendingParams getCopy() {
        return new BlendingParams(mode, mask, alpha);
    }
}
