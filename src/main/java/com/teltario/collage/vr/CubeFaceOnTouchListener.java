/*
 * Callback for touches on a cube face. CubefaceState passes type 0 for no element, 1 for text and
 * 2 for a sticker, together with a list index.
 */
package com.teltario.collage.vr;

public interface CubeFaceOnTouchListener {
        void onElementTouched(int type, int index);
    }
