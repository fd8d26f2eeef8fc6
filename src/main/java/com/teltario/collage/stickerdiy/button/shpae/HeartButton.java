/*
 * Shape button whose click passes the container a ShapeMask that draws a heart, built from a
 * diamond and two circles, through ShapeMaskButton.onClick.
 */
package com.teltario.collage.stickerdiy.button.shpae;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.collage.stickerdiy.shapemask.ShapeMask;

public class HeartButton extends ShapeMaskButton {


    public HeartButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeartButton(Context context) {
        super(context);
    }

    //Draw heart shape mask
    @Override
    public void onClick(View view) {
        super.onClick(new ShapeMask(getContext()).setOnShapeDrawListener(new ShapeMask.OnShapeDrawListener() {
            public void OnShapeDraw(Canvas canvas, int paddingW, Path path, Paint paint) {
                path.reset();

                // For paddingW 100 the relative moves trace (50, 12.9), (91.4, 54.3), (50, 95.7)
                // and (8.6, 54.3), a diamond whose bottom point is the lowest point of the shape.
                path.moveTo(0.5f * paddingW, 0.128985f * paddingW);
                path.rLineTo(0.41421f * paddingW, 0.41421f * paddingW);
                path.rLineTo(-0.41421f * paddingW, 0.41421f * paddingW);
                path.rLineTo(-0.41421f * paddingW, -0.41421f * paddingW);

                // For paddingW 100 these are two circles of radius 29.3 centred at (29.3, 33.6)
                // and (70.7, 33.6), forming the rounded lobes above the diamond's upper edges.
                path.addCircle(0.29289f * paddingW, 0.335785f * paddingW, 0.29289f * paddingW, Path.Direction.CW);
                path.addCircle(0.70711f * paddingW, 0.335785f * paddingW, 0.29289f * paddingW, Path.Direction.CW);

                path.close();

                canvas.drawPath(path, paint);
            }
        }));
    }

}
