/*
 * Handles dragging, pinch scaling and two-finger rotation of floating views, and keeps the
 * activity's floating-view list in step. onTouch passes every event to a custom scale detector and
 * a tap detector, then handles one-finger drags itself. A press brings the view and its info to
 * the top. A move past a small threshold clears the selection once and translates the view. A
 * release restores control buttons, puts the view at the container's edge when released outside
 * it, and saves its state. Pinches go through ScaleGestureListener into move, which applies
 * translation, clamped scale and wrapped rotation. A tap without movement selects the view.
 */
package com.teltario.collage.MultiTouch;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.teltario.collage.app.AbstractCollageActivity;
import com.teltario.collage.app.CollageFloatingViewInfo;
import com.teltario.collage.floatingview.FloatingView;
import com.teltario.collage.floatingview.FloatingViewUtils;
import com.teltario.collage.popmenu.ui.PopMenu;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class MultiTouchListener implements View.OnTouchListener {

    /**
     * Read each time a scale step is built; isTranslateEnabled also gates the whole switch in
     * onTouch, so turning it off stops selection handling and saving as well as dragging.
     */
    public boolean isRotateEnabled = true;
    public boolean isTranslateEnabled = true;
    public boolean isScaleEnabled = true;
    /**
     * Pointer whose motion drives dragging; INVALID_POINTER_ID between gestures, and handed to the
     * remaining finger when the active one lifts.
     */
    private int mActivePointerId = INVALID_POINTER_ID;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;
    /**
     * Touch position in view-local coordinates at the press or at the last pointer hand-over; drag
     * deltas are measured from it.
     */
    private float mPrevX;
    private float mPrevY;
    AbstractCollageActivity mActivity;
    private static final int INVALID_POINTER_ID = -1;
    public MultiTouchListener(AbstractCollageActivity activity,View view) {
        mScaleGestureDetector = new ScaleGestureDetector(new ScaleGestureListener());
		mGestureDetector=new GestureDetector(activity,new MyGestureListener(), new Handler(Looper.getMainLooper()));
        // With long press off, holding a finger still never triggers onLongPress, which would keep
        // onSingleTapUp from firing on release.
        mGestureDetector.setIsLongpressEnabled(false);
        mActivity= activity;
        mView= view;

    }
    View mView;
    boolean isMove= false;

    /**
     * Wraps by one full turn only, which is enough for the current rotation plus one small step:
     * 190 becomes -170 and -200 becomes 160, while inputs beyond ±540 stay out of range.
     */
    private static float adjustAngle(float degrees) {
        if (degrees > 180.0f) {
            degrees -= 360.0f;
        } else if (degrees < -180.0f) {
            degrees += 360.0f;
        }

        return degrees;
    }

    private static void move(View view, TransformInfo info) {
        // Translation is applied before scale and rotation, so the focus delta is mapped through
        // the matrix as it stood before this step.
        adjustTranslation(view, info.deltaX, info.deltaY);

        // scale starts from the current X scale and scaleX from the current Y scale. Both are
        // multiplied by the same factor and clamped on their own, so X at 2.0, factor 1.5 and a
        // maximum of 2.5 give an X scale of 2.5.
        float scale = view.getScaleX() * info.deltaScale;
        float scaleX = view.getScaleY() * info.deltaScale;
        scale = Math.max(info.minimumScale, Math.min(info.maximumScale, scale));
        scaleX = Math.max(info.minimumScale, Math.min(info.maximumScale, scaleX));
        // A scale clamped to either limit is applied too, so an overshooting step lands on the
        // limit.
        if (scale != view.getScaleX() || scaleX != view.getScaleY()) {
            view.setScaleX(scale);
            view.setScaleY(scaleX);
        }

        float rotation = adjustAngle(view.getRotation() + info.deltaAngle);
        view.setRotation(rotation);
    }

    private static void adjustTranslation(View view, float deltaX, float deltaY) {
        // The delta is in the view's local coordinates; mapping it through the view matrix turns
        // it into parent space, so on a view scaled 2x a 5-unit local delta becomes 10 px of
        // translation.
        float[] deltaVector = {deltaX, deltaY};
        view.getMatrix().mapVectors(deltaVector);
        view.setTranslationX(view.getTranslationX() + deltaVector[0]);
        view.setTranslationY(view.getTranslationY() + deltaVector[1]);
    }

    private static void computeRenderOffset(View view, float pivotX, float pivotY) {
        if (view.getPivotX() == pivotX && view.getPivotY() == pivotY) {
            return;
        }

        float[] prevPoint = {0.0f, 0.0f};
        view.getMatrix().mapPoints(prevPoint);

        view.setPivotX(pivotX);
        view.setPivotY(pivotY);

        float[] currPoint = {0.0f, 0.0f};
        view.getMatrix().mapPoints(currPoint);

        view.setTranslationX(view.getTranslationX());
        view.setTranslationY(view.getTranslationY());
    }
    /**
     * Raw screen position at ACTION_DOWN; it is not updated during moves, so the threshold
     * measures total distance from the press point.
     */
    float[] preXY= new float[2];

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Both detectors see every event, so pinches are tracked even when translation is off.
        mScaleGestureDetector.onTouchEvent(view, event);
		// The tap detector runs before the switch, so onSingleTapUp reads isMove before the
		// ACTION_UP branch resets it to false.
		mGestureDetector.onTouchEvent(event);
       if (isTranslateEnabled) {
            float aX;
            float aY;
            int action = event.getAction();
            // The listener must only be attached to FloatingView instances, because this cast runs
            // on every event.
            FloatingView fVview = (FloatingView)view;
            // ANDing with the masked action keeps only the low action bits, so pointer events
            // match their cases whatever pointer index they carry; for example, 0x0105 & 5 gives
            // 5.
            switch (action & event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    PopMenu.dismissPopWindow();
                    preXY[0] = event.getRawX();
                    preXY[1] = event.getRawY();
                    mPrevX = event.getX();
                    mPrevY = event.getY();
                    mActivePointerId = event.getPointerId(0);
                    // Controls are removed on every press and added back on release only if the
                    // view is selected by then.
                    FloatingView.removeControlBtns(mActivity.getFloatingViewRootLayout());
                    ArrayList<CollageFloatingViewInfo> listInfos = mActivity.getFloatingViewInfoList();
                    if(listInfos != null && !listInfos.isEmpty()){

                        // The touched view is re-added on top of the root layout, and its info is
                        // moved to the end of the list to match.
                        CollageFloatingViewInfo collageFloatingInfo = mActivity.getFloatingViewUtils().reAddViewToTop(view.getId(), mActivity.getFloatingViewRootLayout(),
                                listInfos, null);
                        if(collageFloatingInfo!=null){
                            listInfos.remove(collageFloatingInfo);
                            listInfos.add(collageFloatingInfo);
                        }

                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE: {
                	// Moving more than touchSensitivity raw pixels from the press point on either
                	// axis counts as a move; drifting back inside the threshold sets isMove false
                	// again.
                	if(Math.abs(preXY[0]-event.getRawX())>touchSensitivity || Math.abs(preXY[1]-event.getRawY())>touchSensitivity ){
                		isMove = true;
                	}else{
                		isMove = false;
                	}
                    // floatingViewClearFlag makes clearAllSelected run at most once per gesture;
                    // ACTION_UP and ACTION_CANCEL re-arm it.
                    if (isMove&&floatingViewClearFlag){
                        mActivity.getFloatingViewUtils().clearAllSelected();
                        floatingViewClearFlag = false;
                    }
                    // -1 means the active pointer is not in this event, for example after a reset
                    // to INVALID_POINTER_ID, and the drag step is skipped.
                    int pointerIndex = event.findPointerIndex(mActivePointerId);
                    if (pointerIndex != -1) {
                        aX = event.getX(pointerIndex);
                        aY = event.getY(pointerIndex);

                        // Only move if the ScaleGestureDetector isn't processing a gesture.
                        if (!mScaleGestureDetector.isInProgress()) {
                            // mPrevX and mPrevY are not updated here. As the view follows the
                            // finger, the local touch point moves back toward the press point, so
                            // each delta is only the gap still left to close.
                            adjustTranslation(view, aX - mPrevX, aY - mPrevY);
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:{
                    // Selection may have changed during this gesture through onSingleTapUp, so the
                    // controls follow the state after release.
                    if(fVview.isSelected()){
                        fVview.addControlBtns(mActivity,mActivity.getFloatingViewRootLayout());
                    }else {
                        FloatingView.removeControlBtns(mActivity.getFloatingViewRootLayout());
                    }
                    isMove = false;
                    floatingViewClearFlag = true;
                    // With the active pointer cleared, a stray ACTION_MOVE after release finds no
                    // pointer index and does not drag.
                    mActivePointerId = INVALID_POINTER_ID;
                    //check to adjust
                    adjustViewPosition(view,event);
                    // text items are saved as text, the rest as stickers
                    if (fVview.getType() == FloatingView.TYPE_TEXT)
                        FloatingViewUtils.saveTextInfo(fVview, mActivity.getFloatingViewInfoList(),mActivity.getFloatingViewInfoListIndexById(view.getId()));
                    else
                        FloatingViewUtils.saveStickerInfo(fVview, mActivity.getFloatingViewInfoList(),mActivity.getFloatingViewInfoListIndexById(view.getId()));
                    break;
                    }
                case MotionEvent.ACTION_POINTER_UP: {
                    // Takes the lifted pointer's index from the action's high bits. If that
                    // pointer was driving the drag, control passes to the other of the first two
                    // pointers (index 1 if index 0 lifted, otherwise index 0). The reference point
                    // is reset so the view does not jump.
                    int pointerIndex2 = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    int pointerId = event.getPointerId(pointerIndex2);
                    if (pointerId == mActivePointerId) {
                        final int newPointerIndex = pointerIndex2 == 0 ? 1 : 0;
                        mPrevX = event.getX(newPointerIndex);
                        mPrevY = event.getY(newPointerIndex);
                        mActivePointerId = event.getPointerId(newPointerIndex);
                    }

                    break;
                }
                // Same as ACTION_UP, except the view is not repositioned against the container.
                case MotionEvent.ACTION_CANCEL:
                    if(fVview.isSelected()){
                        fVview.addControlBtns(mActivity,mActivity.getFloatingViewRootLayout());
                    }else {
                        FloatingView.removeControlBtns(mActivity.getFloatingViewRootLayout());
                    }
                    isMove = false;
                    floatingViewClearFlag = true;
                    mActivePointerId = INVALID_POINTER_ID;
                    if (fVview.getType() == FloatingView.TYPE_TEXT)
                        FloatingViewUtils.saveTextInfo(fVview, mActivity.getFloatingViewInfoList(),mActivity.getFloatingViewInfoListIndexById(view.getId()));
                    else
                        FloatingViewUtils.saveStickerInfo(fVview, mActivity.getFloatingViewInfoList(),mActivity.getFloatingViewInfoListIndexById(view.getId()));
                    break;
            }

            // Redraws from the root so areas outside this view's own bounds are refreshed too.
            view.getRootView().invalidate();
        }
        // Every event is consumed, even with translation off, so views underneath never get these
        // touches.
        return true;
    }
    /**
     * Runs only when the release point is outside the block container. It sorts the raw point into
     * one of eight regions around the container's visible rectangle and moves the view against the
     * matching edge or corner, keeping its other coordinate along an edge. For example, a release
     * left of the container and between its top and bottom sets x to 0 and keeps y.
     */
    private void adjustViewPosition(View view,MotionEvent event){
        FrameLayout layout = mActivity.getBlockContainer();
        if(checkUpPos(layout,event)){
            int viewWidth = view.getWidth();
            int viewHeight = view.getHeight();
            Rect viewRect = new Rect();
            layout.getGlobalVisibleRect(viewRect);
            float x = 0.0f;
            float y = 0.0f;
            // Branches are tested in order, so a point exactly on a boundary goes to the first
            // match; for example, rawX equal to left with rawY above top is leftTop.
            if(event.getRawX() <= viewRect.left && event.getRawY() <= viewRect.top){//leftTop
                x = 0.0f;
                y = 0.0f;
            }else if(event.getRawX() >= viewRect.left && event.getRawX() <= viewRect.right
                    && event.getRawY() <= viewRect.top){//middleTop
                x = view.getX();
                y = 0.0f;
            }else if(event.getRawX() >= viewRect.right  && event.getRawY() <= viewRect.top){//rightTop
                x = layout.getRight() - viewWidth;
                y = 0.0f;
            }else if(event.getRawX() <= viewRect.left  && event.getRawY() >= viewRect.top
                     && event.getRawY() <= viewRect.bottom){//leftMiddle
                x = 0.0f;
                y = view.getY();
            }else if(event.getRawX() >= viewRect.right  && event.getRawY() >= viewRect.top
                     && event.getRawY() <= viewRect.bottom){//rightMiddle
                x = layout.getRight() - viewWidth;
                y = view.getY();
            }else if(event.getRawX() <= viewRect.left  && event.getRawY() >= viewRect.bottom){//leftBottom
                x = 0.0f;
                y = layout.getBottom() - viewHeight;
            }else if(event.getRawX() >= viewRect.left &&  event.getRawX() <= viewRect.right
                     && event.getRawY() >= viewRect.bottom){//middleBottom
                x = view.getX();
                y = layout.getBottom() - viewHeight;
            }else if(event.getRawX() >= viewRect.right && event.getRawY() >= viewRect.bottom){//rightBottom
                x = layout.getRight() - viewWidth;
                y = layout.getBottom() - viewHeight;
            }
            // If no branch matched, x and y are still 0 and the view goes to the top-left.
            setViewXY(view,x,y);
        }
    }
    private void setViewXY(View view,float x,float y){
        if(view != null){
            // setX and setY position the view by changing its translation, leaving its layout
            // position unchanged.
            view.setX(x);
            view.setY(y);
        }
    }
    /**
     * Builds the container's rectangle from its window location and size, then returns true only
     * when the raw release point, truncated to whole pixels, lies outside it. A null layout or
     * event gives false.
     */
    private boolean checkUpPos(FrameLayout layout, MotionEvent event) {
        boolean flag = false;
        if (layout == null || event == null) {
            return  false;
        } else {
            int[] location = new int[2];
            layout.getLocationInWindow(location);
            Rect rect = new Rect();
            rect.set(location[0], location[1], location[0] + layout.getWidth(), location[1] + layout.getHeight());
            if (!rect.contains((int)event.getRawX(), (int)event.getRawY())) {
                flag = true;
            }
        }
        return flag;
    }
    private void restoreViewScale(View view){
        if(view !=null){
            view.setScaleX(1.0f);
            view.setScaleY(1.0f);
        }
    }
    /**
     * One pinch step, built by onScale and applied by move: the deltas are relative to the view's
     * current state, and the two limits bound the resulting scale.
     */
    private class TransformInfo {
        public float deltaX;
        public float deltaY;
        public float deltaScale;
        public float deltaAngle;
        public float pivotX;
        public float pivotY;
        public float minimumScale;
        public float maximumScale;
    }
	/**
	 * Raw pixels a touch may travel from the press point on either axis before it counts as a
	 * move.
	 */
	int touchSensitivity =10;
    /**
     * Turns the detector's callbacks into TransformInfo steps; the pivot and mPrevSpanVector are
     * captured in onScaleBegin and not updated in onScale.
     */
    private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private Vector2D mPrevSpanVector = new Vector2D();
        private float mPivotX;
        private float mPivotY;

        @Override
        public boolean onScaleBegin(View view, ScaleGestureDetector detector) {
            mPivotX = detector.getFocusX();
            mPivotY = detector.getFocusY();
            mPrevSpanVector.set(detector.getCurrentSpanVector());
            return true;
        }

        @Override
        public boolean onScale(View view, ScaleGestureDetector detector) {
            TransformInfo info = new TransformInfo();
            // Disabled kinds get neutral values (factor 1, angle 0, zero translation), so move
            // adds nothing for them.
            info.deltaScale = isScaleEnabled ? detector.getScaleFactor() : 1.0f;
            info.deltaAngle = isRotateEnabled ? Vector2D.getAngle(mPrevSpanVector, detector.getCurrentSpanVector()) : 0.0f;
            // Translation follows how far the focus point has moved from where the pinch began.
            info.deltaX = isTranslateEnabled ? detector.getFocusX() - mPivotX : 0.0f;
            info.deltaY = isTranslateEnabled ? detector.getFocusY() - mPivotY : 0.0f;
            info.pivotX = mPivotX;
            info.pivotY = mPivotY;
            info.minimumScale = FloatingView.minScale;
            info.maximumScale = FloatingView.maxScale;
            move(view, info);
            return false;
        }
    }
    /**
     * Of these callbacks, only onSingleTapUp acts; all the others return false.
     */
    private class MyGestureListener implements GestureDetector.OnGestureListener,GestureDetector.OnDoubleTapListener{
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			  // A tap that never left the touchSensitivity box selects the view given to the
			  // constructor, not necessarily the view in the event.
			  if(!isMove){
				  	mActivity.getFloatingViewUtils().setFloatingViewSelect(mView.getId(), null);
                   }
			return false;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
		
		@Override
		public void onShowPress(MotionEvent e) {
			
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			return false;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if(!isMove){
                 }
			return false;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}
		
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}
    }
    /**
     * Starts armed, so the first gesture that moves clears the selection.
     */
    boolean floatingViewClearFlag = true;
}
