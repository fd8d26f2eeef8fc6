/*
 * Draws text in one or two passes using the TextView's own paint. When a stroke colour is set, a
 * first pass draws the glyphs in transparent colour, filled and stroked 1 dip wide, with the
 * stored shadow layer. The second pass restores the original colours and draws plain filled text
 * with the same shadow. The setters only store values, which take effect at the next draw.
 */
package com.teltario.collage.floatingview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class HorizontalTextView extends TextView {

	    /**
	     * -1 until a width is given.
	     */
	    float strokeWidth=-1;
	    /**
	     * Null means no outline pass is drawn; onDraw checks only whether this is null.
	     */
	    Integer strokeColor;
	    float shadowDx;
	    float shadowDy;
	    float shadowRadius;
	    int shadowColor;
	    /**
	     * This is the paint TextView draws with, so changes made here also affect super.onDraw.
	     */
	    private Paint paint;

	    public HorizontalTextView(Context context) {
	       super(context);
	    	if(paint==null)
	    	{
	    		paint=getPaint();
	    	}
	    }
	    public HorizontalTextView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    	if(paint==null)
	    	{
	    		paint=getPaint();
	    	}
	    }
	    public HorizontalTextView(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	    	if(paint==null)
	    	{
	    		paint=getPaint();
	    	}
	    }

	    public void setStroke(float width,Integer color)
	    {
	    	this.strokeWidth=width;
	    	this.strokeColor=color;
	    }
	    public void setStrokeWidth(float width)
	    {
	    	this.strokeWidth=width;
	    }
	    public float getStrokeWidth()
	    {
	    	return this.strokeWidth;
	    }
	    public void setStrokeColor(Integer color)
	    {
	    	this.strokeColor=color;
	    }
	    public Integer getStrokeColor()
	    {
	    	return this.strokeColor;
	    }
	    public void setShadow(float radius,float dx,float dy,int color)
	    {
	    	this.shadowRadius=radius;
	    	this.shadowDx=dx;
	    	this.shadowDy=dy;
	    	this.shadowColor=color;
	    }
	    /**
	     * Expects at least four entries in the order radius, dx, dy, colour, which matches
	     * getShadowInfo.
	     */
	    public void setShadow(float[] info)
	    {
	    	// for radius, dx, dy and color
	    	this.setShadow(info[0],info[1],info[2],(int)info[3]);
	    }
	    public float[] getShadowInfo()
	    {
	    	return new float[]{shadowRadius, shadowDx, shadowDy, shadowColor};
	    }

	    public void setShadowRadius(float radius){
	    	this.shadowRadius=radius;
	    }
	    public float getShadowRadius(){
	    	return this.shadowRadius;
	    }
	    public void setShadowXY(float dx, float dy){
	    	this.shadowDx=dx;
	    	this.shadowDy=dy;
	    }

	    public void setShadowColor(int color){
	    	this.shadowColor=color;
	    }
	    public int getShadowColor(){
	    	return this.shadowColor;
	    }

	    @Override
	    protected void onDraw(Canvas canvas) {
	    	paint.setDither(true);
	        paint.setAntiAlias(true);//anti alias
	    	paint.setSubpixelText(true);//subpixel
	    	ColorStateList originalColor = this.getTextColors();
	    	if(strokeColor!=null)
	    	{
	    		paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.getResources().getDisplayMetrics()));
	    	}
	    	// The shadow layer stays on the paint for both passes.
	    	paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);//this should be set before the normal onDraw() function
	    	if(strokeColor!=null)
	    	{
	    		// first pass: transparent text drawn filled and stroked
	    		this.setTextColor(0);
	    		
	    		paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.getResources().getDisplayMetrics()));
	    		paint.setStyle(Paint.Style.FILL_AND_STROKE);//stroke_and_fill
	    		paint.setStrokeJoin(Paint.Join.ROUND);
	    		paint.setStrokeCap(Paint.Cap.BUTT);
	    		super.onDraw(canvas);	
	    	}
	    	// Restores the colours saved before the outline pass, so the visible text keeps its
	    	// own colour.
	    	this.setTextColor(originalColor);
    		
    		// Zero width and FILL undo the outline settings, so the second pass is drawn without
    		// thickening.
    		paint.setStrokeWidth(0);
	    	paint.setStyle(Paint.Style.FILL);//fill
	    	super.onDraw(canvas);
	    }
	}
