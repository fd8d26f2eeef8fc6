/*
 * Draws a horizontal brightness bar that fades from black to the color in mHueSat, with a
 * triangular marker under it, and lets the user drag along the bar to set mValue between 0 and 1.
 * The bar and the marker track use the width less EDGE_MARGIN on each side, and onTouchEvent and
 * onDraw share the same mapping between x and mValue. Touch handling matches the hue picker: a
 * disabled or processing view ignores events, down and up toggle the drag highlight, and enabled
 * Handler messages are posted for down, move and up.
 */
package com.teltario.camerafx.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.camerafx.FxConstants;

public class FxColorValuePicker extends View 
{
    private int mViewW, mViewH;
    private RectF mRectF;
    
    private Paint mTrianglePaint;
    private Path mTrianglePath;
    private Paint mRectPaint;
    
    /**
     * Horizontal inset in pixels at both ends of the bar; it is also the half-width of the marker
     * triangle.
     */
    private final int EDGE_MARGIN = 10;
    
    /**
     * ARGB color at the bright end of the bar; mValue is the marker position along the bar, 0 at
     * black and 1 at mHueSat.
     */
    private int mHueSat;
    private float mValue;
    
    private Context mContext ;
    
    private boolean mIsProcessing;// Touch events are ignored while set
    
    private boolean mIsMoving;

    // Callback messages sent on touch
    private boolean mSendMsgDown;
    private boolean mSendMsgMove;
    private boolean mSendMsgUp;
    private Handler mCallback;
    private int mMsgDown;
    private int mMsgMove;
    private int mMsgUp;
    

    public FxColorValuePicker(Context context) 
    {
        super(context);
        
        setup(context);
    }
    
    public FxColorValuePicker(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        
        setup(context);
    }

    public FxColorValuePicker(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        setup(context);
    }

    private void setup(Context context)
    {
        mContext = context;
        
        mTrianglePaint = new Paint();
        mTrianglePaint.setColor(Color.BLACK);
        mTrianglePaint.setStyle(Paint.Style.FILL);
        mTrianglePaint.setAntiAlias(true);
        
        mTrianglePath = new Path();
        
        mRectPaint = new Paint();
        mRectPaint.setStyle(Paint.Style.FILL);
        
        reset();
    }
    
    public void reset()
    {
        mSendMsgDown = false;
        mSendMsgMove = false;
        mSendMsgUp = false;
        mMsgDown = 0;
        mMsgMove = 0;
        mMsgUp = 0;
        mIsProcessing = false;
        
        mIsMoving = false;
        
        // Default is white
        mHueSat = 0xFFFFFFFF;
        mValue = 0.5f;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) 
    {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewW = w;
        mViewH = h;
        mRectF = new RectF(0, 0, mViewW, mViewH);
    }

    @Override
    protected void onDraw(Canvas canvas) 
    {
        super.onDraw(canvas);
        
        // Draw the horizontal gradient bar
        Shader shader = new LinearGradient(EDGE_MARGIN, 0, mViewW - EDGE_MARGIN, 0, Color.BLACK, mHueSat, Shader.TileMode.MIRROR);
        mRectPaint.setShader(shader);
        canvas.drawRect(EDGE_MARGIN, 0.375f * mViewH, mViewW - EDGE_MARGIN, 0.625f * mViewH, mRectPaint);
        
        // The onTouchEvent mapping run backwards and truncated to whole pixels; with width 220 and
        // mValue 0.5, this gives 100 + 10 = 110.
        float x = (int)(mValue * (mViewW - (EDGE_MARGIN * 2))) + (EDGE_MARGIN);
        float y = (0.625f * mViewH);
        
        mTrianglePath.reset();
        mTrianglePath.moveTo(x, y);// top
        // 17.32 is 10 times the square root of 3, so with a 20 px base the marker is an
        // equilateral triangle whose tip touches the bar's bottom edge.
        mTrianglePath.lineTo(x + EDGE_MARGIN, y + 17.32f);// bottom-right
        mTrianglePath.lineTo(x - EDGE_MARGIN, y + 17.32f);// bottom-left
        mTrianglePath.close();
        
        mTrianglePaint.setColor(mIsMoving ? FxConstants.APPCOLOR : Color.BLACK);
        
        canvas.drawPath(mTrianglePath, mTrianglePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
        boolean result = true;
        float x = event.getX();
        
        // Ignore touches while processing or disabled
        if (mIsProcessing || !isEnabled()) 
        {
            result = false;
        } 
        else 
        {
            // Cancel leaves the value where it was.
            if (event.getAction() != MotionEvent.ACTION_CANCEL)
            {
                // Maps x from the bar's start to its end onto 0..1 and clamps touches in the
                // margins; for width 220, a touch at x 110 gives 100 / 200 = 0.5 and x 5 gives 0.
                mValue = (x-(float)EDGE_MARGIN) / ((float)mViewW-(float)EDGE_MARGIN*2.0f);
                mValue = Math.max(0, Math.min(1, mValue));
            }
            
            switch (event.getAction()) 
            {
            case MotionEvent.ACTION_DOWN:
            {
                mIsMoving = true;
                if(mSendMsgDown && null != mCallback)
                    mCallback.sendEmptyMessage(mMsgDown);
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                if(mSendMsgMove && null != mCallback)
                    mCallback.sendEmptyMessage(mMsgMove);
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                mIsMoving = false;
                if(mSendMsgUp && null != mCallback)
                    mCallback.sendEmptyMessage(mMsgUp);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            {
                mIsMoving = false;
                break;
            }
            }
            // The redraw shows the new marker position; no listener is called here.
            invalidate();
        }
        return result;
    }
    
}
