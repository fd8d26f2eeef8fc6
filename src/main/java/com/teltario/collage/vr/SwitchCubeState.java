/*
 * Navigation state that views the cube from its center and turns touches into a face choice or a
 * photo drag. Each draw resets every frame's location to 0,0, draws through the base class and
 * records the canvas size that the touch handlers need. A tap maps its quadrant of a 2x2 grid to a
 * face tag, stores it on the view, switches to the cube-face state and notifies the listener. A
 * long press on a frame of that face switches to the swap-photo state with that frame dragging.
 */
package com.teltario.collage.vr;

import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.collage.vr.element.FrameElement;

import java.util.ArrayList;

public class SwitchCubeState extends NaviState {
    private int mCanvasWidth;
    private int mCanvasHeight;
    /**
     * While set, the next tap only clears it. It starts set and is set again after a face switch;
     * every draw clears it, so a tap is swallowed only if it arrives before this state draws
     * again.
     */
    private boolean isFirst = true;

    @Override
    protected GestureDetector generateGestureDetector() {
        return new GestureDetector(new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                boolean result = false;
                // Both sizes stay 0 until draw has run once, so taps before the first draw are
                // ignored.
                if(mCanvasWidth != 0 && mCanvasHeight !=0 ){
                    if(isFirst)
                        isFirst = false;
                    else{
                        //Find out the cube face tag under the tap
                        int cubeX = (int)(e.getX() / (mCanvasWidth/2));
                        int cubeY = (int)(e.getY() / (mCanvasHeight/2));

                        // Tags run row by row: 1 top-left, 2 top-right, 3 bottom-left, 4
                        // bottom-right. On a 1080x1920 canvas a tap at (700, 500) gives cubeX
                        // 700/540 = 1, cubeY 500/960 = 0, tag 0*2 + 1 + 1 = 2.
                        int cubeTag = ((cubeY * 2 ) + cubeX + 1);
                        // A tap on the far right or bottom edge gives an index of 2, which lands
                        // outside 0..1 and is dropped here.
                        if(cubeX >= 0 && cubeX <= 1 && cubeY >= 0 && cubeY <= 1){
                            mVrView.setCubefaceTag(cubeTag);
                            mVrView.setVrCurrentState(mVrView.getCubefaceState());
                            if(mVrCubeFaceTagListener != null){
                                mVrCubeFaceTagListener.onCubeFaceTagChanged(cubeTag);
                            }
                            isFirst = true;
                        }
                        result = super.onSingleTapUp(e);
                    }
                }
                return result;
            }

            @Override
            public void onLongPress(MotionEvent e){
                ArrayList<FrameElement> frames = mVrView.getFrameElements();
                for(FrameElement frame : frames){
                    if(IsInsideFrame(e, frame)){
                        //Set frame to dragging state
                        frame.setLocation(e.getX(), e.getY());
                        mVrView.setDraggingFrame(frame);
                        mVrView.setVrCurrentState(mVrView.getSwapPhotoState());
                        break;
                    }
                }
            }
        });
    }

    public SwitchCubeState(VrView vrView) {
        super(vrView);
    }

    @Override
    public void draw(Canvas canvas) {
        //Stand on cube center
        ArrayList<FrameElement> frames = mVrView.getFrameElements();
        for(FrameElement frame : frames){
            frame.setLocation(0f, 0f);
        }
        super.draw(canvas);
        mCanvasWidth = canvas.getWidth();
        mCanvasHeight = canvas.getHeight();

        isFirst = false;

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    //return true if the pt(e: MotionEvent) is inside the frame
    private boolean IsInsideFrame(MotionEvent e, FrameElement frame){
        boolean result = false;
        if(frame.getBitmap() != null && !frame.getBitmap().isRecycled()){
            int cubeX = (int)(e.getX() / (mCanvasWidth/2));
            int cubeY = (int)(e.getY() / (mCanvasHeight/2));
            int cubeTag = ((cubeY * 2 ) + cubeX + 1);
            if(frame.getCubeTag() != cubeTag)
                return result;

            float[] oricorners = frame.getCorners();
            float[] desCorners = new float[8];

            int w_half = mCanvasWidth/2;
            int h_half = mCanvasHeight/2;
            // Shifts move the frame's corners into its quadrant. With a 1080x1920 canvas and tag
            // 4, shiftX = 540*(3%2) = 540 and shiftY = 960*(3/2) = 960, so a corner x of 0.25 maps
            // to 540*0.25 + 540 = 675.
            int shiftX = w_half*((cubeTag-1) % 2);
            int shiftY = h_half*((cubeTag-1) / 2);

            for(int i = 0 ; i < 8; i+=2){
                desCorners[i] 	= w_half*oricorners[i] + shiftX;
                desCorners[i+1] = h_half*oricorners[i+1] + shiftY;
            }

            // Corners 0/1 and 4/5 are taken as top-left and bottom-right; the strict comparisons
            // put a point lying on an edge outside.
            if(e.getX() > desCorners[0] && e.getX() < desCorners[4] &&
                    e.getY() > desCorners[1] && e.getY() < desCorners[5])
                result = true;

        }
        return result;
    }
}
