/*
 * Holds one star's random choices for StarPainter: bitmap index, offsets dx and dy (multiplied by
 * three stroke widths when drawn), and size factor.
 */
package com.teltario.camerafx.engine.lightpainting;

public class StarParams {
    int bmpIndex;
    float dx, dy;
    float starScale;

    public StarParams(int bmpIndex, float dx, float dy, float starScale) {
        this.bmpIndex = bmpIndex;
        this.dx = dx;
        this.dy = dy;
        this.starScale = starScale;
    }
}
