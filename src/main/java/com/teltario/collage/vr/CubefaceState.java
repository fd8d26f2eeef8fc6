/*
 * Shows and edits one face of a six-face cube collage. mCubefaceTag picks the face, and drawing
 * renders that face's frames, then its sixth of the background bitmap, then its elements. A touch
 * goes first to elements from topmost down, then to frames, then to the gesture detector, where
 * horizontal flings rotate among faces 1 to 4. Last comes a two-finger pinch-in that switches to
 * the switch-cube state. Face changes and element hits are reported through listeners.
 */
package com.teltario.collage.vr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.MotionEventCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.vr.element.FrameElement;
import com.teltario.collage.vr.element.StickerElement;
import com.teltario.collage.vr.element.TextElement;
import com.teltario.collage.vr.element.VrElement;

import java.util.ArrayList;
import java.util.HashMap;

public class CubefaceState extends VrState{

    /**
     * Face index from 0 to 5, default 2. It filters elements by cube tag and also picks the column
     * of the background bitmap.
     */
    private int mCubefaceTag = 2;
    private CubeFaceOnTouchListener mCubeFaceOnTouchListener;
    /**
     * Finger distance taken when the second pointer goes down; 0 means no pinch is in progress.
     */
    private double mStartDistance = 0;
    public CubefaceState(VrView vrView) {
        super(vrView);
    }

    @Override
    protected GestureDetector generateGestureDetector() {
        return new GestureDetector(new GestureDetector.SimpleOnGestureListener(){

            // Filled on the first fling. Only faces 1 to 4 form the ring: a left swipe goes
            // 1→2→3→4→1, and a right swipe goes the reverse way.
            private HashMap<Integer, Integer> swipeToLeftCubeTags = new HashMap<Integer, Integer>();
            private HashMap<Integer, Integer> swipeToRightCubeTags = new HashMap<Integer, Integer>();
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                initSwipeCubeTags();

                // Any exception in the swipe test is printed, and the fling falls through to the
                // superclass result.
                try{
                    // A swipe needs vertical drift of at most 250, horizontal speed of at least
                    // 200 and horizontal travel over 120. For example, dx 150, dy 40 and vx 800
                    // rotate left.
                    if (Math.abs(e1.getY() - e2.getY()) <= 250) {
                        if (Math.abs(velocityX) < 200) {
                            return false;
                        }

                        // right to left swipe
                        if (e1.getX() - e2.getX() > 120) {
                            swipe(swipeToLeftCubeTags);
                        } else if (e2.getX() - e1.getX() > 120) {
                            //left to right swipe
                            swipe(swipeToRightCubeTags);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                // SimpleOnGestureListener returns false here, so even a completed swipe reports
                // unhandled; swipe() has already redrawn the view.
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            private void initSwipeCubeTags(){
                if (swipeToLeftCubeTags.size() == 0){
                    swipeToLeftCubeTags.put(1,2);
                    swipeToLeftCubeTags.put(2,3);
                    swipeToLeftCubeTags.put(3,4);
                    swipeToLeftCubeTags.put(4,1);
                }

                if (swipeToRightCubeTags.size() == 0){
                    swipeToRightCubeTags.put(1,4);
                    swipeToRightCubeTags.put(2,1);
                    swipeToRightCubeTags.put(3,2);
                    swipeToRightCubeTags.put(4,3);
                }
            }

            private void swipe(HashMap<Integer, Integer> swipeCubeTags){
                AsusTracker.sendEvents(mVrView.getContext(), "360 Collage", "Gesture", "Swipe", null);
                // Faces 0 and 5 are not in the ring, so swiping from them jumps to face 2.
                if (swipeCubeTags.containsKey(mCubefaceTag)){
                    mCubefaceTag = swipeCubeTags.get(mCubefaceTag);
                }else {
                    mCubefaceTag = 2;
                }

                if (mVrCubeFaceTagListener != null)
                    mVrCubeFaceTagListener.onCubeFaceTagChanged(mCubefaceTag);

                mVrView.invalidate();
            }
        });
    }

    public void setCubeFaceOnTouchListener(CubeFaceOnTouchListener onTouchListener){
        this.mCubeFaceOnTouchListener = onTouchListener;
    }

    /**
     * Values outside 0 to 5 fall back to 2, which keeps the background slice inside the bitmap.
     */
    public void setCubefaceTag(int tag){
        switch (tag){
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                mCubefaceTag = tag;
                break;
            default:
                mCubefaceTag = 2;
                break;

        }
    }

    public int getCubefaceTag(){
        return mCubefaceTag;
    }

    @Override
    public void draw(Canvas canvas) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();

        //draw frames in this face first
        ArrayList<FrameElement> frames = mVrView.getFrameElements();
        // Frames are drawn before the background and elements after it, so the layering is frames,
        // then background, then elements.
        for(FrameElement frame : frames) {
            if (frame.getCubeTag() == mCubefaceTag){
                frame.draw(canvas);
            }
        }

        //draw picked background
        Bitmap bmBackground = mVrView.getBmBackground();
        if (bmBackground != null && !bmBackground.isRecycled()) {
            // The background is six equal side-by-side slices. For example, width 6000 with tag 3
            // gives source x 3000 to 4000, stretched over the whole canvas. Integer division drops
            // any remainder pixels.
            int bw = bmBackground.getWidth() / 6;
            int bh = bmBackground.getHeight();
            int left = bw * mCubefaceTag;
            canvas.drawBitmap(bmBackground, new Rect(left, 0, left+bw, bh), new RectF(0, 0, w, h), null);
        }

        //draw elements
        ArrayList<VrElement> elements = mVrView.getVrElements();
        for(VrElement element : elements) {
            if (element.getCubeTag() == mCubefaceTag){
                element.draw(canvas);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        //let element touch first
        boolean isElementTouched = false;
        ArrayList<VrElement> elements = mVrView.getVrElements();
        int size = elements.size();
        // Walks from the end because later entries draw on top, so the topmost element gets the
        // touch first.
        for(int i = size -1 ; i >= 0; i--) {
            VrElement element = elements.get(i);
            // Elements on other faces are always deselected.
            if (element.getCubeTag() != mCubefaceTag) {
                element.setSelected(false);
                continue;
            }

            // Once one element claims the event, the remaining elements on this face are
            // deselected without being asked.
            if (!isElementTouched && element.onTouch(v, event)){
                isElementTouched = true;
                // move to list tail when touched
                if(i!=size-1 && elements.contains(element)) {
                    elements.remove(i);
                    elements.add(element);
                }
                element.setSelected(true);

                // The reported index is the element's new position, normally size-1. Only text (1)
                // and sticker (2) elements are reported.
                if (element instanceof TextElement && elements.indexOf(element) >= 0 && mCubeFaceOnTouchListener != null){
                    mCubeFaceOnTouchListener.onElementTouched(1, elements.indexOf(element));
                }else if (element instanceof StickerElement && elements.indexOf(element) >= 0 && mCubeFaceOnTouchListener != null){
                    mCubeFaceOnTouchListener.onElementTouched(2, elements.indexOf(element));
                }
            } else {
                element.setSelected(false);
                if (element instanceof TextElement){
                    TextElement textElement = (TextElement) element;
                    // Untouched text elements have their touch mode reset to 0.
                    textElement.setTouchMode(0);
                }
            }
        }

        if (!isElementTouched){
            // Type 0 with the last index means no element was hit. It is sent only when the list
            // is not empty.
            if (mCubeFaceOnTouchListener != null && elements.size() > 0){
                mCubeFaceOnTouchListener.onElementTouched(0, elements.size() -1);
            }
            //let collage frame touch
            ArrayList<FrameElement> frames = mVrView.getFrameElements();
            for(FrameElement frame : frames) {
                // The first frame on this face that accepts the touch ends handling.
                if (frame.getCubeTag() == mCubefaceTag
                        && frame.onTouch(v, event)) {
                    mVrView.invalidate();
                    return true;
                }
            }

            //let GestureDetector do something or otherwise
            boolean isGesture = mGestureDetector.onTouchEvent(event);
            if (isGesture){
                mVrView.invalidate();
                return true;
            }

            // The action is masked so that pointer index bits do not hide POINTER_DOWN and
            // POINTER_UP.
            switch(event.getAction() & MotionEvent.ACTION_MASK){
                case MotionEvent.ACTION_POINTER_DOWN:
                    // The start distance is taken only when exactly two fingers are down.
                    if (event.getPointerCount() == 2){
                        float x1 = MotionEventCompat.getX(event, 0);
                        float y1 = MotionEventCompat.getY(event, 0);
                        float x2 = MotionEventCompat.getX(event, 1);
                        float y2 = MotionEventCompat.getY(event, 1);
                        mStartDistance = Math.sqrt(Math.pow((x1 - x2), 2) + Math.pow((y1 - y2), 2));
                        return true;
                    }else {
                        break;
                    }
                case MotionEvent.ACTION_POINTER_UP:
                    if (event.getPointerCount() == 2){
                        float x1 = MotionEventCompat.getX(event, 0);
                        float y1 = MotionEventCompat.getY(event, 0);
                        float x2 = MotionEventCompat.getX(event, 1);
                        float y2 = MotionEventCompat.getY(event, 1);
                        double nowDistance = Math.sqrt(Math.pow((x1 - x2), 2) + Math.pow((y1 - y2), 2));
                        // During POINTER_UP the count still includes the lifting finger. A
                        // pinch-in needs the distance to fall below half, for example 400 to 180
                        // (ratio 0.45).
                        if (mStartDistance > 0 && nowDistance/mStartDistance < 0.5){
                            AsusTracker.sendEvents(mVrView.getContext(), "360 Collage", "Gesture", "Pinch in", null);
                            mVrView.setVrCurrentState(mVrView.getSwitchCubeState());
                            mStartDistance = 0;
                            return true;
                        }
                    }
                    // Cleared here, then falls through to default, so a stale start distance is
                    // never reused.
                    mStartDistance = 0;
                default:
                    break;
            }
        }

        // Every path that reaches here consumes the event and redraws.
        mVrView.invalidate();
        return true;
    }
}
