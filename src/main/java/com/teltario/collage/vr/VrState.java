/*
 * Base for the VrView's touch and drawing states: it keeps the view, a gesture detector built by
 * the subclass during construction, and an optional cube-face listener. generateGestureDetector
 * runs inside this constructor, before subclass field initializers.
 */
package com.teltario.collage.vr;

import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.View;

public abstract class VrState implements View.OnTouchListener{
    protected VrView mVrView;
    protected GestureDetector mGestureDetector;
    protected VrCubeFaceTagListener mVrCubeFaceTagListener;
    public interface VrCubeFaceTagListener{
        void onCubeFaceTagChanged(int cubeTag);
    }

    public void setVrCubeFaceListener(VrCubeFaceTagListener l){
        mVrCubeFaceTagListener = l;
    }

    public VrState(VrView vrView){
        mVrView = vrView;
        mGestureDetector = generateGestureDetector();
    }

    public void release(){
        mVrView = null;
        mGestureDetector = null;
    }

    protected abstract GestureDetector generateGestureDetector();

    public abstract void draw(Canvas canvas);
}
