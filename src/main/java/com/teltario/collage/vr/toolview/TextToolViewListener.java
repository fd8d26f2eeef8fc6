/*
 * Callback fired whenever a text tool changes the edited element.
 */
package com.teltario.collage.vr.toolview;

public interface TextToolViewListener {
    void onTextElementChanged();
}
