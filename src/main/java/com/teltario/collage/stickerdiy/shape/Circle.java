/*
 * Circle path of radius 0.8 centred on the origin.
 */
package com.teltario.collage.stickerdiy.shape;

import android.graphics.Path;

public class Circle extends Path {

    public Circle() {
        addCircle(0, 0, 0.8F, Direction.CCW);
    }
}
