/*
 * Shape button whose click passes the container a ShapeMask that draws a ten-point star outline,
 * through ShapeMaskButton.onClick.
 */
package com.teltario.collage.stickerdiy.button.shpae;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.collage.stickerdiy.shapemask.ShapeMask;

public class StarButton extends ShapeMaskButton {


    public StarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StarButton(Context context) {
        super(context);
    }

    //Draw star shape mask
    @Override
    public void onClick(View view) {
        super.onClick(new ShapeMask(getContext()).setOnShapeDrawListener(new ShapeMask.OnShapeDrawListener() {
            public void OnShapeDraw(Canvas canvas, int paddingW, Path path, Paint paint) {
                path.reset();

                // For paddingW 100 the first half runs (50, 0), (36.4, 38.2), (0, 38.2), (29.7,
                // 60.6), (19.1, 99.97) and then rises to the inner point (50, 79.4).
                path.moveTo(0.50f * paddingW, 0.00f * paddingW);
                path.rLineTo(-0.13567f * paddingW, 0.38198f * paddingW);
                path.rLineTo(-0.36433f * paddingW, 0.00f * paddingW);
                path.rLineTo(0.29725f * paddingW, 0.22428f * paddingW);
                path.rLineTo(-0.10627f * paddingW, 0.39347f * paddingW);
                path.rLineTo(0.30902f * paddingW, -0.20604f * paddingW);


                // The second half mirrors the first across x = 50, through (80.9, 99.97), (70.3,
                // 60.6), (100, 38.2) and (63.6, 38.2); close then returns to the top point.
                path.rLineTo(0.30902f * paddingW, 0.20604f * paddingW);
                path.rLineTo(-0.10627f * paddingW, -0.39347f * paddingW);
                path.rLineTo(0.29725f * paddingW, -0.22428f * paddingW);
                path.rLineTo(-0.36433f * paddingW, 0.00f * paddingW);


                path.close();

                canvas.drawPath(path, paint);
            }
        }));
    }

}
