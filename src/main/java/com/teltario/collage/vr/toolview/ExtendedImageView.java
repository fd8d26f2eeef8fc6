/*
 * Draws a colour-panel swatch. When it is switched on with setShow, the image is pushed inward by
 * a padding that scales with its size, and it is framed by a white band and a thin rounded outline
 * in the selection colour. The padding and the frame are worked out again from the canvas size on
 * every draw, so the selected state needs only the flag and a redraw.
 */
package com.teltario.collage.vr.toolview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.teltario.collage.R;

/**
 * Here we extend imageview for colorpanel show Selected color
 */
class ExtendedImageView extends ImageView {
    private boolean isShow;
    private int selColor;
    private Paint paint = new Paint();
    private int pad;

    /**
     * Invalidates the view so that the next onDraw applies or removes the frame padding.
     */
    public void setShow(boolean show) {
        isShow = show;
        invalidate();
    }

    public ExtendedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The outline thickness is 2dp converted to pixels for the current screen density.
        pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, context.getResources().getDisplayMetrics());
        selColor = context.getResources().getColor(R.color.timline_red);
    }

    public ExtendedImageView(Context context) {
        this(context, null);
    }

    @Override
    public void onDraw(Canvas canvas) {
        paint.reset();
        int cw = canvas.getWidth();
        int ch = canvas.getHeight();
        // The frame width is a tenth of the mean side length. For example, a 100x80 canvas gives
        // (180/2)/10 = 9 pixels.
        int padWhite = ((cw + ch) / 2) / 10;
        if (isShow) // add offset
            super.setPadding(padWhite, padWhite, padWhite, padWhite);
        else // remove offset
            super.setPadding(0, 0, 0, 0);


        // The padding is set before the image is drawn, so the image fits inside the white band
        // instead of under it.
        super.onDraw(canvas); // onDraw after setting padding

        if (isShow) {
            int p = padWhite / 2;
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);

            //Draw the white square of color panel
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(padWhite);
            // A stroke is centred on its path, so insetting by half the width places the white
            // band from the edge inward by padWhite, which covers the padding. With padWhite 10, p
            // is 5 and the band spans 0 to 10.
            canvas.drawRect(p, p, cw - p, ch - p, paint);

            //Draw the selection square of color panel
            p = pad / 2;
            paint.setColor(selColor);
            paint.setStrokeWidth(pad);
            // The outline is also inset by half its width so that it sits on the outer edge, on
            // top of the white band, with corner radius equal to its thickness.
            canvas.drawRoundRect(p, p, cw - p, ch - p, pad, pad, paint);
        }
    }
}
