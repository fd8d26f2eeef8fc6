/*
 * Listener for an animated sticker being changed, switching frame sets, or deleted.
 */
package com.teltario.camerafx.callback;

public interface AniStickerCallback {
    void onChanged();
    void onFrameSetChanged();
    void onDeleted();
}
