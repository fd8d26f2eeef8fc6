/*
 * Base for stroke painters: addPoint feeds a point with a size and optional extra data, draw
 * renders pending work into a bitmap, and reset starts a new stroke.
 */
package com.teltario.camerafx.engine.lightpainting;

import android.graphics.Bitmap;
import android.graphics.Color;

public abstract class Painter {
    private float screenScale = 1.0f;
    private float strokeWidth = 12;
    private int color = Color.WHITE;

    public abstract Object addPoint(float x, float y, float size, Object extra);
    public abstract void draw(Bitmap bitmap);
    public abstract void reset();
    public abstract float getPathLength();

    public void destroy() {}
    public void setColor(int color) { this.color = color; }
    public void setScreenScale(float scale) { this.screenScale = scale; }
    /**
     * Does nothing here; painters that use brightness override it.
     */
    public void setBrightnessScale(float scale) {}
    public void setStrokeWidth(float width) { this.strokeWidth = width; }
    public int getColor() { return color; }
    public float getStrokeWidth() { return strokeWidth; }
    protected float getScreenScale() { return screenScale; }
}
