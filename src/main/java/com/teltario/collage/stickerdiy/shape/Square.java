/*
 * Square path from -0.8 to 0.8 on both axes, centred on the origin.
 */
package com.teltario.collage.stickerdiy.shape;

import android.graphics.Path;

public class Square extends Path {

    public Square() {
        addRect(-0.8F, -0.8F, 0.8F, 0.8F, Direction.CCW);
    }
}
