/*
 * Shape button whose click passes the container a ShapeMask that draws a square, through
 * ShapeMaskButton.onClick.
 */
package com.teltario.collage.stickerdiy.button.shpae;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.collage.stickerdiy.shapemask.ShapeMask;

public class SquareButton extends ShapeMaskButton {


    public SquareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareButton(Context context) {
        super(context);
    }

    //Draw square shape mask
    @Override
    public void onClick(View view) {
        super.onClick(new ShapeMask(getContext()).setOnShapeDrawListener(new ShapeMask.OnShapeDrawListener() {
            public void OnShapeDraw(Canvas canvas, int paddingW, Path path, Paint paint) {
                path.reset();
                // The relative moves visit (0, 0), (paddingW, 0), (paddingW, paddingW) and (0,
                // paddingW), and close adds the last side; for paddingW 80 this is an 80 by 80
                // square.
                path.moveTo(0.0f, 0.0f);
                path.rLineTo(paddingW, 0.0f);
                path.rLineTo(0.0f, paddingW);
                path.rLineTo(-paddingW, 0.0f);
                path.close();
                canvas.drawPath(path, paint);
            }
        }));
    }

}
