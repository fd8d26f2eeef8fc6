/*
 * Draws faces with tags 1 to 4 as a 2×2 grid of thumbnails. Each face is composed on its own
 * full-size white bitmap in the single-face order (frames, then background slice, then elements)
 * and then scaled into its quarter of the canvas. Subclasses supply the gestures and touch
 * handling.
 */
package com.teltario.collage.vr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import com.teltario.collage.vr.element.FrameElement;
import com.teltario.collage.vr.element.VrElement;

import java.util.ArrayList;

public abstract class NaviState extends VrState {

    private RectF mRectUnitNavi = new RectF();

    public NaviState(VrView vrView) {
        super(vrView);
    }

    @Override
    public void draw(Canvas canvas) {
        int unitWidth = canvas.getWidth() / 2;
        int unitHeight = canvas.getHeight() / 2;

        Bitmap bmBack = mVrView.getBmBackground();
        Rect rectBack = new Rect();
        RectF rectBackDraw = new RectF();
        for (int i = 0; i < 4; i++) {
            // Column is i%2 and row is i/2, nudged one pixel outward (-1 for the first column or
            // row, +1 for the second), leaving a 2-pixel gap between cells. For example, width
            // 1000 with i=3 gives shiftX 501.
            float shiftX = ((i % 2) * unitWidth) + ((i % 2 == 0) ? -1 : 1);
            float shiftY = ((i / 2) * unitHeight) + ((i / 2 == 0) ? -1 : 1);

            // A new full-canvas bitmap is allocated for every face on every draw.
            final Bitmap bm = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas c = new Canvas(bm);
            c.drawColor(Color.WHITE);

            //draw frames in this face first
            final ArrayList<FrameElement> frames = mVrView.getFrameElements();
            for (FrameElement frame : frames) {
                if (frame.getCubeTag() == (i + 1)) {
                    frame.draw(c);
                }
            }

            //draw picked background
            rectBack.set(bmBack.getWidth() * (i + 1) / 6, 0, bmBack.getWidth() * (i + 2) / 6, bmBack.getHeight());
            rectBackDraw.set(0, 0, bm.getWidth(), bm.getHeight());
            c.drawBitmap(bmBack, rectBack, rectBackDraw, null);

            //draw elements
            ArrayList<VrElement> elements = mVrView.getVrElements();
            for (VrElement element : elements) {
                if (element.getCubeTag() == (i + 1)) {
                    element.draw(c);
                }
            }

            mRectUnitNavi.set(shiftX, shiftY, shiftX + unitWidth, shiftY + unitHeight);
            // A null source rect draws the whole face bitmap scaled down into its cell.
            canvas.drawBitmap(bm, null, mRectUnitNavi, null);
        }
    }
}
