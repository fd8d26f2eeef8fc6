/*
 * Stores one segment's sparkle choices for SparklerPainter: bitmap indices and rotations in
 * degrees, in arrays of equal length.
 */
package com.teltario.camerafx.engine.lightpainting;

public class SparklerParams {
    int bmpIndexs[];
    float rotations[];

    public SparklerParams(int bmpIndexs[], float rotations[]) {
        this.bmpIndexs = bmpIndexs;
        this.rotations = rotations;
    }
}
