/*
 * Shape button whose click passes the container a ShapeMask that draws a five-sided outline,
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

public class PentagonButton extends ShapeMaskButton {


    public PentagonButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PentagonButton(Context context) {
        super(context);
    }

    //Draw pentagon shape mask
    @Override
    public void onClick(View view) {
        super.onClick(new ShapeMask(getContext()).setOnShapeDrawListener(new ShapeMask.OnShapeDrawListener() {
            public void OnShapeDraw(Canvas canvas, int paddingW, Path path, Paint paint) {
                path.reset();

                // For paddingW 100 the vertices come out as (50, 0), (0, 38.2), (19.1, 99.97),
                // (80.9, 99.97) and (100, 38.2); close draws the final edge back to the top point.
                path.moveTo(0.5f * paddingW, 0);
                path.rLineTo(-0.5f * paddingW, 0.38198f * paddingW);
                path.rLineTo(0.19098f * paddingW, 0.61775f * paddingW);
                path.rLineTo(0.61804f * paddingW, 0.0f);
                path.rLineTo(0.19098f * paddingW, -0.61775f * paddingW);

                path.close();

                canvas.drawPath(path, paint);
            }
        }));
    }

}
