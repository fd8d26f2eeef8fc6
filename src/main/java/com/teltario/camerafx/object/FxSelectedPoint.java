/*
 * Bundles a chosen image point with its color and a threshold; the effect settings keep these in a
 * map by integer key.
 */
package com.teltario.camerafx.object;

import android.graphics.Point;

public class FxSelectedPoint {

    public Point point = null;
    public int threadhold = -1;
    public int color = 0;
    
    public FxSelectedPoint(Point point, int color, int threshold) {
        this.point = point;
        this.color = color;
        this.threadhold = threshold;
    }
    
    public void setPoint(Point point) {
        this.point = point;
    }
    
    public void setColor(int color) {
        this.color = color;
    }
    
    public void setThreadHold(int threadhold) {
        this.threadhold = threadhold;
    }

    @Override
    public String toString() {
        // Reads point.x and point.y, so point must be set before this is called.
        return "[" + point.x +", " + point.y + "] => threadhold: " + this.threadhold + ", color: " + this.color;
    }
}
