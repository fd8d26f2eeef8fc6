/*
 * Traces the falling path of one drop: the constructors fix its start and a random step length,
 * and each dropWater call extends the path a little further down until the step limit ends it.
 */
package com.teltario.camerafx.object;

import android.graphics.Matrix;
import android.graphics.Path;

import java.util.Random;

public class FxWaterDrop {

    private final String TAG = "FxWaterDrop";
    
    private Path mWaterDropPath;
    public float[] mCoordinate = new float[2];
    public final float sMAXDROP_LENGTH = 50;
    public final int sMAXDROP_COUNT = 50;
    public float mDropWaterSize = 0;
    private float mDropOffset = 0;
    private int mDropCount = 0;
    
    public FxWaterDrop(float x, float y, float size) {
        mCoordinate[0] = x;
        mCoordinate[1] = y;
        mWaterDropPath = new Path();
        mWaterDropPath.moveTo(x, y);
        mDropWaterSize = size;
        // nextInt(10) gives 0 to 9, so the step lies between 41/50 and 1; a draw of 5 gives 45/50
        // = 0.9.
        mDropOffset = (sMAXDROP_LENGTH - (new Random().nextInt(10)))/ sMAXDROP_LENGTH;
        mDropCount = 0;
    }
    
    /** A drop at a screen point, placed in image coordinates through the inverse display matrix. */
    public FxWaterDrop(float x, float y, float size, Matrix screenToImage) {
        // Both coordinates come from mapping the screen point, and the size goes through
        // mapRadius; a null matrix keeps the screen values.
        this(mapPoint(screenToImage, x, y)[0], mapPoint(screenToImage, x, y)[1],
                screenToImage != null ? screenToImage.mapRadius(size) : size);
    }

    private static float[] mapPoint(Matrix m, float x, float y) {
        float[] p = {x, y};
        if (m != null) {
            m.mapPoints(p);
        }
        return p;
    }

    public float getWaterSize(){
        return mDropWaterSize;
    }
    
    public Path dropWater(){
        mDropCount++;
        // Calls 1 to 50 extend the path; later calls return null.
        if (mDropCount <=sMAXDROP_COUNT) {
            float movey = mCoordinate[1]+mDropOffset;
            // The curve ends halfway to the new y: with y 100 and step 0.9 it ends at 100.45 while
            // the stored y becomes 100.9.
            mWaterDropPath.quadTo(mCoordinate[0], mCoordinate[1], mCoordinate[0], (mCoordinate[1]+movey)/2);
            mCoordinate[1] = movey;
            return mWaterDropPath;
        }else{
            return null;
        }
    }
}
