/*
 * Shape button whose click passes the container a ShapeMask that draws a circle, in place of the
 * button itself, through ShapeMaskButton.onClick.
 */
package com.teltario.collage.stickerdiy.button.shpae;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.collage.stickerdiy.shapemask.ShapeMask;

public class CircleButton extends ShapeMaskButton {


    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleButton(Context context) {
        super(context);
    }

    //Draw circle shape mask
    @Override
    public void onClick(View view) {
        super.onClick(new ShapeMask(getContext()).setOnShapeDrawListener(new ShapeMask.OnShapeDrawListener() {
            public void OnShapeDraw(Canvas canvas, int paddingW, Path path, Paint paint) {
                path.reset();
                // Centre and radius are both half of paddingW, so the circle exactly fills the
                // square from 0 to paddingW; for paddingW 100 it is centred at (50, 50) with
                // radius 50.
                path.addCircle(0.5f * paddingW, 0.5f * paddingW, paddingW * 0.5f, Path.Direction.CW);
                path.close();
                canvas.drawPath(path, paint);
            }
        }));
    }

}
