/*
 * Closed blob path made of eight quadratic curves, starting and ending at (0.4, -0.8).
 */
package com.teltario.collage.stickerdiy.shape;

import android.graphics.Path;

public class Irregular extends Path {

    public Irregular() {
        moveTo(0.4F, -0.8F);
        // The control point equals the start and lies on the same line, so this first segment is
        // straight.
        quadTo(0.4F, -0.8F, 0.65F, -0.8F);
        quadTo(0.9F, -0.8F, 0.65F, -0.4F);
        quadTo(0.4F, 0F, 0.6F, 0.35F);
        quadTo(0.8F, 0.7F, 0.4F, 0.8F);
        quadTo(0.0F, 0.9F, -0.4F, 0.9F);
        quadTo(-0.8F, 0.9F, -0.75F, 0.45F);
        quadTo(-0.7F, 0F, -0.35F, -0.4F);
        quadTo(0.0F, -0.8F, 0.4F, -0.8F);
        close();
    }
}
