/*
 * Draws a round button: a faint dark disc, an inner disc painted with a sweep gradient of the
 * given colors, and an app-colored ring while the view is selected or pressed. The disc radius
 * comes from a dimension resource and shrinks to fit smaller views, leaving 8 px around the disc
 * for the ring. The sweep gradient is rebuilt whenever the colors or the size change, because its
 * center depends on the current width and height. Touch tracking keeps the ring lit only while a
 * press that began on the view stays inside it.
 */
package com.teltario.camerafx.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.R;

public class FxStrokeButton extends View
{
    private boolean isTouched = false;

    /**
     * Cleared for the rest of a gesture as soon as a pointer position falls outside the view
     * bounds.
     */
    private boolean neverOutside;

    private float radius;
    private float defaultRadius;
    /**
     * Inner disc radius as a fraction of radius; it starts at 0, so the colored disc has no size
     * until setStrokeSize is called.
     */
    private float strokePercentage;

    private RectF rect;

    private int h;
    private int w;

    private Paint paint;
    private Paint sweepPaint;
    private int[] colors;

    public FxStrokeButton(Context context)
    {
        super(context);
        init();
    }

    public FxStrokeButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public FxStrokeButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        defaultRadius = getContext().getResources().getDimension(R.dimen.stroke_button_radius);
        rect = new RectF();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        // w and h are still 0 here, so this gradient is centered at the origin until onSizeChanged
        // rebuilds it.
        updateSweepPaint();
    }

    /**
     * postInvalidate lets these setters be called from threads other than the UI thread.
     */
    public void setColor(int color)
    {
        colors = new int[]{color};
        updateSweepPaint();
        postInvalidate();
    }

    public void setColors(int[] colors)
    {
        this.colors = colors;
        updateSweepPaint();
        postInvalidate();
    }

    public void setStrokeSize(float percentage)
    {
        strokePercentage = percentage;
        postInvalidate();
    }

    private void updateSweepPaint()
    {
        // With no colors, the inner disc gets a plain white fill and no shader.
        if (null == colors || colors.length == 0)
        {
            sweepPaint.setShader(null);
            sweepPaint.setColor(Color.WHITE);
        }
        else
        {
            // Appends the first color again at position 1 so the sweep wraps without a seam; three
            // colors give stops 0, 1/3, 2/3 and 1, and one color gives a solid fill.
            float[] positions = new float[colors.length + 1];
            int[] modColors = new int[colors.length + 1];
            System.arraycopy(colors, 0, modColors, 0, colors.length);
            modColors[colors.length] = colors[0];
            for (int i = 0; i < positions.length; i++)
            {
                positions[i] = 1f * i / colors.length;
            }
            sweepPaint.setShader(new SweepGradient(w / 2f, h / 2f, modColors, positions));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        // The ring is drawn at radius + 4 with an 8 px stroke, so it reaches radius + 8, and the
        // preferred size is twice that; a 40 px default radius gives 96.
        int defaultLength = (int) Math.floor((defaultRadius + 4 * 2) * 2);
        int desiredWidth = defaultLength;
        int desiredHeight = defaultLength;

        if (widthMode == MeasureSpec.EXACTLY)
        {
            // Must be this size
            width = widthSize;
        }
        else if (widthMode == MeasureSpec.AT_MOST)
        {
            // Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        }
        else
        {
            // Be whatever you want
            width = desiredWidth;
        }

        if (heightMode == MeasureSpec.EXACTLY)
        {
            // Must be this size
            height = heightSize;
        }
        else if (heightMode == MeasureSpec.AT_MOST)
        {
            // Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        }
        else
        {
            // Be whatever you want
            height = desiredHeight;
        }
        
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        this.w = w;
        this.h = h;
        // Fits the disc into the smaller side with the same 8 px allowance, never above the
        // default and never negative; a 100 by 60 view with default 40 gives min(40, 30 - 8) = 22.
        radius = Math.min(defaultRadius, Math.max(0f, Math.min(w, h) / 2f - 4 * 2));
        rect.set(0, 0, w, h);
        // Re-center the sweep gradient on the new size
        updateSweepPaint();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        paint.setStyle(Paint.Style.FILL);
        // Translucent black backdrop, alpha 0x20, drawn under the colored disc.
        paint.setColor(0x20000000);
        canvas.drawCircle(w / 2f, h / 2f, radius, paint);
        canvas.drawCircle(w / 2f, h / 2f, radius * strokePercentage, sweepPaint);
        if (isSelected() || isTouched)
        {
            // The shared paint is switched to stroke here; its fill style is set again at the
            // start of each draw.
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(FxConstants.APPCOLOR);
            paint.setStrokeWidth(8);
            canvas.drawCircle(w / 2f, h / 2f, radius + 4, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            neverOutside = true;
        }
        // Once any event lands outside the bounds, the flag stays false until the next
        // ACTION_DOWN.
        neverOutside &= rect.contains(event.getX(), event.getY());
        boolean result = super.onTouchEvent(event);
        // The ring shows only while base View handling consumed the event, the gesture never left
        // the view and the finger is still down; invalidate runs only when that state flips.
        if (isTouched != (result && neverOutside && event.getActionMasked() != MotionEvent.ACTION_UP
                && event.getActionMasked() != MotionEvent.ACTION_CANCEL))
        {
            isTouched = !isTouched;
            invalidate();
        }
        
        return result;
    }
}
