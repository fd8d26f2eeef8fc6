package com.teltario.collage.util;

import com.teltario.collage.app.CollageFloatingViewInfo;

/**
 * Callback through which a FloatingViewBuilder hands over a sticker to add.
 */
public interface FloatingViewContainer {
    /**
     * Add a new sticker
     * @param newStickerBuilder The builder invokes this callback
     * @param floatingViewInfo The information of the sticker
     */
    void addFloatingView(FloatingViewBuilder newStickerBuilder,
    		CollageFloatingViewInfo floatingViewInfo);
}
