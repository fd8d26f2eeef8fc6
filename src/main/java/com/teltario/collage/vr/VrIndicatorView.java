/*
 * Touchable indicator of four cube faces drawn as a row of squares through the view's center, plus
 * two dashed boxes above and below the span from cx - w_half to cx. Square positions come from
 * VrUtils.sCubeIndexX, one table unit per square width. The selected index is filled with
 * colorSel. A touch that lands on another square selects it, redraws and tells the listener, while
 * setCubeIndex only redraws.
 */
package com.teltario.collage.vr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class VrIndicatorView extends View implements View.OnTouchListener{
    private final int colorSel = Color.parseColor("#4DFE7200");
    private int cubeIndex = 2;   //Standing on "default" cube
    private Paint mPaint = new Paint();
    private DashPathEffect mEffect;
    private int mPadding ;

    private IndicatorListener mIndicatorListener;
    public interface IndicatorListener{
        public void onCubeIndexChanged(int cubeIndex);
    }
    public void setIndicatorListener(IndicatorListener l){
        mIndicatorListener = l;
    }
    public VrIndicatorView(Context context) {
        this(context, null);
    }

    public VrIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStrokeWidth(5f);
        mEffect = new DashPathEffect(new float[]{10,10}, 0);
        setOnTouchListener(this);
    }

    public void setCubeIndex(int cubeIndex){
        this.cubeIndex = cubeIndex;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Padding is a tenth of the shorter side and is kept for the hit test. In a 1000x400 view:
        // padding 40, w 920, h 320, w_half = min(230, 160) = 160, so each square is 160 pixels
        // wide and spans y 120 to 280 around cy 200.
        mPadding = Math.min(canvas.getWidth(), canvas.getHeight())/10;
        int w = canvas.getWidth() - mPadding*2;
        int h = canvas.getHeight() - mPadding*2 ;
        int w_half = Math.min(w/4, h/2);
        int cx = canvas.getWidth()/2;
        int cy = canvas.getHeight()/2;

        //Drawing indicators
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(colorSel);
        // The dash effect set below stays on the shared paint, so it is cleared before the fill.
        mPaint.setPathEffect(null);

        // cubeIndex indexes the table directly, so it must be a valid index into sCubeIndexX.
        canvas.drawRect((VrUtils.sCubeIndexX[cubeIndex] - 2 )* w_half + cx, cy - w_half/2, (VrUtils.sCubeIndexX[cubeIndex] - 1)* w_half + cx,cy + w_half/2, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.LTGRAY);

        // Outlines are drawn after the fill, so the selected square also gets a gray border.
        for(int i = 1 ; i <= 4 ; ++i)
            canvas.drawRect((VrUtils.sCubeIndexX[i] - 2 )* w_half + cx, cy - w_half/2, (VrUtils.sCubeIndexX[i] - 1)* w_half + cx,cy + w_half/2, mPaint);

        mPaint.setPathEffect(mEffect);
        canvas.drawRect(cx - w_half , cy - w_half, cx, cy - w_half/2, mPaint);
        canvas.drawRect(cx - w_half , cy + w_half/2, cx, cy + w_half, mPaint);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int act = event.getAction();
        switch(act){
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int i = findTouchedCubeIndex(v, event);
                if (i >= 0) {
                    if (cubeIndex != i) {
                        cubeIndex = i;
                        invalidate();
                        if(mIndicatorListener != null)
                            mIndicatorListener.onCubeIndexChanged(cubeIndex);
                    }
                }
                break;
            default:
                break;
        }
        // Every event is consumed so the view keeps receiving MOVE and UP after DOWN.
        return true;
    }

    /**
     * Repeats onDraw's geometry from the view size and the padding stored by the last draw (0
     * before any draw). Returns the square 1 to 4 under the point, with edges counted inside, or
     * -1.
     */
    private int findTouchedCubeIndex(View v, MotionEvent event){
        int w = v.getWidth() - mPadding*2 ;
        int h = v.getHeight() - mPadding*2 ;
        int w_half = Math.min(w/4, h/2);

        int cx = v.getWidth()/2;
        int cy = v.getHeight()/2;

        int x = (int) event.getX();
        int y = (int) event.getY();
        for(int i = 1 ; i <= 4 ; ++i){
            if(x >= (VrUtils.sCubeIndexX[i] - 2 )*w_half + cx && x <= (VrUtils.sCubeIndexX[i] - 1)* w_half + cx
                    && y >= cy - w_half/2 && y <= cy + w_half/2)
                return i;
        }
        return -1;
    }
}
