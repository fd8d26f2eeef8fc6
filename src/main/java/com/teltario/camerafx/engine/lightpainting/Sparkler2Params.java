/*
 * Holds one segment's choices from Sparkler2Painter.addPoint, one entry per stamp: bitmap index,
 * rotation offset in degrees, and vertical stretch factor.
 */
package com.teltario.camerafx.engine.lightpainting;

public class Sparkler2Params {
    int bmpIndexs[];
    float rotations[];
    float distScales[];

    public Sparkler2Params(int bmpIndexs[], float rotations[], float distScales[]) {
        this.bmpIndexs = bmpIndexs;
        this.rotations = rotations;
        this.distScales = distScales;
    }
}
