/*
 * Shows a hue and saturation color wheel and lets the user pick a point on it by touch. The wheel
 * is rendered into a bitmap lazily in onDraw, and onSizeChanged drops that bitmap so the wheel is
 * rebuilt at the new size. Each accepted touch turns the finger position into mHue (the angle
 * around the center, 0 to 360 degrees) and mSaturation (distance over the wheel radius, capped at
 * 1). It then redraws the marker circle at that point and passes the resulting full-brightness
 * color to the listener. Down, move and up events can also post Handler messages.
 */
package com.teltario.camerafx.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.R;
import com.teltario.camerafx.utils.FxUtility;

public class FxColorHuePicker extends View 
{
    private int mViewW, mViewH;
    private Bitmap mHueBmp;
    private RectF mRectF;
    
    private Paint mCirclePaint;
    /**
     * Wheel radius in pixels, set only in generateHueBmp and shared by onDraw and onTouchEvent to
     * convert between saturation and distance from the center.
     */
    private int mRadius;
    
    /**
     * Hue in degrees, 0 to 360 as produced by atan2 plus 180; saturation runs from 0 at the center
     * to 1 at the rim.
     */
    private float mHue;
    private float mSaturation;
    
    private Context mContext ;
    
    private boolean mIsProcessing;// Touch events are ignored while set
    private boolean mIsMoving;

    // Callback messages sent on touch
    private boolean mSendMsgDown;
    /**
     * Each flag gates posting of the matching message code below to mCallback; reset turns all of
     * them off.
     */
    private boolean mSendMsgMove;
    private boolean mSendMsgUp;
    private Handler mCallback;
    private int mMsgDown;
    private int mMsgMove;
    private int mMsgUp;
    
    private FxColorHueListener mListener;
    
    private final String TAG = "FxColorHueView";

    private final float CIRCLE_RADIOUS = 5f;
    private final float CIRCLE_STROKE_WIDTH = 2f;

    public FxColorHuePicker(Context context) 
    {
        super(context);
        
        setup(context);
    }
    
    public FxColorHuePicker(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        
        setup(context);
    }

    public FxColorHuePicker(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        setup(context);
    }
    
    private void setup(Context context)
    {
        mContext = context;
        // Initial size comes from dimension resources; onSizeChanged overwrites these with the
        // real layout size.
        mViewW = (int) mContext.getResources().getDimension(R.dimen.colorpickerhue_width);
        mViewH = (int) mContext.getResources().getDimension(R.dimen.colorpickerhue_height);
        
        // Paint for circle
        mCirclePaint = new Paint();
        mCirclePaint.setColor(Color.BLACK);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setStrokeWidth(CIRCLE_STROKE_WIDTH);
        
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
        // Zero hue and zero saturation put the marker at the center and make getColor return
        // white.
        mHue = 0;
        mSaturation = 0;
    }
    
    private void generateHueBmp()
    {
        Bitmap bmp = Bitmap.createBitmap(mViewW, mViewH, Bitmap.Config.ARGB_8888);
        int centerX = mViewW / 2;
        int centerY = mViewH / 2;
        
        // Leaves room for the marker: half the smaller side minus its 5 px radius and half its 2
        // px stroke, so a 200 by 200 view gives 100 - 5 - 1 = 94.
        mRadius = Math.min(mViewW,mViewH) / 2 - (int)CIRCLE_RADIOUS - (int)CIRCLE_STROKE_WIDTH / 2;
    
        float sat,hue;
        int counter;
        int rr = mRadius * mRadius;
        int size = mViewW * mViewH;
        int[] tmpArray = new int[size];
        int W = mViewW;
        float dx;

        // Fill the hue/saturation wheel
        for(int y=-mRadius;y<mRadius;y++)
        {
            for(int x=-mRadius;x<mRadius;x++)
            {
                // Squared distance from the center; pixels outside the disc are skipped and stay
                // 0, which is fully transparent in ARGB_8888.
                dx = x*x + y*y;
                if(dx>rr)
                    continue;

                sat = (float) Math.sqrt(dx)/mRadius;
                // Same angle mapping as onTouchEvent: a pixel straight right of center has atan2 0
                // and so hue 180, and straight left gives 180 + 180 = 360, the same as hue 0.
                hue = 180f + (float)Math.toDegrees(Math.atan2(y,x));
                // Shifts the center-relative offset to a row-major index; the loop spans -mRadius
                // to mRadius - 1, which stays within the bitmap because mRadius is below half of
                // each side.
                counter = (y + centerY)*W + (x + centerX);
                tmpArray[counter] = Color.HSVToColor(new float[]{hue, sat, 1});
            }
        }
        bmp.setPixels(tmpArray, 0, mViewW, 0, 0, mViewW, mViewH);
        mHueBmp = bmp;
    }
    
    /**
     * Converts the current selection to an ARGB color at full HSV value.
     */
    public int getColor()
    {
        return Color.HSVToColor(new float[]{mHue, mSaturation, 1.0f});
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) 
    {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewW = w;
        mViewH = h;
        mRectF = new RectF(0, 0, mViewW, mViewH);
        // Cleared so that the FxUtility.isBitmapDied check in onDraw can rebuild the wheel at the
        // new size.
        mHueBmp = null;
    }

    @Override
    protected void onDraw(Canvas canvas) 
    {
        super.onDraw(canvas);
        
        // Draw the hue wheel
        if(FxUtility.isBitmapDied(mHueBmp))
            generateHueBmp();
        canvas.drawBitmap(mHueBmp, 0, 0, null);
        
        // Inverse of the touch mapping: subtracting 180 undoes the offset added to atan2, and
        // saturation scaled by mRadius gives the marker's distance from the center.
        float pointX = mViewW / 2 + mSaturation * mRadius * (float)Math.cos(Math.toRadians(mHue - 180.0f));
        float pointY = mViewH / 2 + mSaturation * mRadius * (float)Math.sin(Math.toRadians(mHue - 180.0f));
        
        // The marker is drawn in the app color while a drag is in progress and in black otherwise.
        mCirclePaint.setColor(mIsMoving ? FxConstants.APPCOLOR : Color.BLACK);
        
        canvas.drawCircle(pointX, pointY, CIRCLE_RADIOUS, mCirclePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
        boolean result = true;
        float x = event.getX();
        float y = event.getY();
        
        // Ignore touches while processing or disabled
        if (mIsProcessing || !isEnabled()) 
        {
            result = false;
        } 
        else 
        {
            // A cancel keeps the last selection instead of taking the cancel position.
            if (event.getAction() != MotionEvent.ACTION_CANCEL)
            {
                float offsetX = x - (float)mViewW / 2.0f;
                float offsetY = y - (float)mViewH / 2.0f;
                mHue = 180.0f + (float)Math.toDegrees(Math.atan2(offsetY, offsetX));
                // Distance over radius, capped at 1 so that touches outside the disc select the
                // rim; with radius 94, a touch 47 px from the center gives 0.5.
                mSaturation = (float)Math.sqrt(offsetX*offsetX + offsetY*offsetY) / (float)mRadius;
                mSaturation = Math.min(1.0f, mSaturation);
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
            // Redraws and notifies for every accepted event, including cancel, so the listener
            // sees the color even when nothing moved.
            invalidate();
            if(null!=mListener)
                mListener.onChangeHueSat(getColor());
        }
        return result;
    }
    
    /**
     * Receives the ARGB color from getColor after each accepted touch event.
     */
    public interface FxColorHueListener
    {
        public void onChangeHueSat(int color);
    }
    
}
