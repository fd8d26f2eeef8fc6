/*
 * Contract for sticker records that expose a string identifier.
 */
package com.teltario.collage.stickerpicker;

public interface ComparableStickerInfo {
    String getStickerId();
}
