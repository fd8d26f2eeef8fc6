/*
 * Provides a shape overlay for the sticker editor that can be moved, scaled and rotated, with
 * floating delete and adjust buttons. The constructor inflates a layout holding a Shape child,
 * sizes the overlay and centres it in the activity's shape container. The buttons are added as
 * siblings in that container under fixed ids. The adjust button's touch listener scales and
 * rotates this view around its on-screen centre, keeping per-gesture state in fields that
 * ACTION_DOWN sets and ACTION_UP/ACTION_CANCEL reset. The delete button removes every selected
 * child of the container.
 */
package com.teltario.collage.stickerdiy.shapemask;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltario.collage.R;
import com.teltario.collage.MultiTouch.StickerMultiTouchListener;
import com.teltario.collage.stickerdiy.StickerDIYActivity;
import com.teltario.collage.stickerdiy.container.DIYImageContainer;

public class ShapeMask extends RelativeLayout {

    /**
     * Side in pixels of the inner Shape child; the outer view is this plus margin, stroke and one
     * pixel.
     */
    private static final int INIT_LAYOUT_PARAM_SIZE = 300;
    /**
     * Base id for the floating buttons: delete uses this value and adjust uses it plus one, while
     * removeControlBtns sweeps this value through plus seven.
     */
    private static final int CONTROL_BTNS_ID_START = 123456;
    /**
     * Scale limits for the adjust gesture; a move that reaches either limit on either axis leaves
     * the scale unchanged but still rotates.
     */
    public static float maxScale = 1.5f;
	public static float minScale = 0.4f;

    public StickerDIYActivity activity;
    public OnShapeDrawListener mOnShpaeDrawListener;

    public int mShapeIndexInWrap = 0;

    public interface OnShapeDrawListener {
        public void OnShapeDraw(Canvas canvas, int paddingW, Path path,
                                Paint paint);
    }
    
    /**
     * The context is cast to StickerDIYActivity, so any other context throws ClassCastException;
     * setShape(0, 0) keeps the layout params chosen in initView because a zero product skips the
     * resize.
     */
    public ShapeMask(Context context) {
        super(context);
        activity = (StickerDIYActivity) context;
        initView();
        setShape(0, 0);
    }

    public void initView(){
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.stickerdiy_shape_layout, this);

        // Outer side = 300 + wrapper margin + stroke + 1; for example, a 10 px margin and 4 px
        // stroke give 315 px on each side.
        int SMSStrokeWidth = getContext().getResources().getDimensionPixelSize(R.dimen.stickerdiy_shape_wrapper_margin);
        SMSStrokeWidth += getContext().getResources().getDimensionPixelSize(R.dimen.stickerdiy_shape_stroke);
        SMSStrokeWidth += 1;
        this.setLayoutParams(new FrameLayout.LayoutParams(INIT_LAYOUT_PARAM_SIZE+SMSStrokeWidth, INIT_LAYOUT_PARAM_SIZE+SMSStrokeWidth));
        // Centres the overlay using integer halves; for example, a 1000 px wide container and a
        // 315 px overlay give 500 - 157 = 343 px of X translation.
        StickerMultiTouchListener.adjustTranslation(this, (activity.getImageContainer().getShapeContainer().getWidth()/2 - getLayoutParams().width/2), (activity.getImageContainer().getShapeContainer().getHeight()/2 - getLayoutParams().height/2));
	    this.setTag(Boolean.valueOf(false));
        // Starting selected makes the delete button and ACTION_UP treat this overlay as the
        // current one.
        this.setSelected(true);
        this.setOnTouchListener(new StickerMultiTouchListener(activity));
    }

    /**
     * Resizes the outer view only when width * height is non-zero, so a zero in either argument
     * skips it; the Shape child is always reset to 300x300.
     */
    public void setShape(int width, int height) {
        if ((width * height) != 0) {
            setLayoutParams(new FrameLayout.LayoutParams(width, height));
        }
        Shape shape = (Shape) findViewById(R.id.shape);
        shape.setLayoutParams(new LayoutParams(INIT_LAYOUT_PARAM_SIZE,INIT_LAYOUT_PARAM_SIZE));
    }

    /**
     * Stores the listener, forwards it to the Shape child and returns this so the call can be
     * chained after construction.
     */
    public ShapeMask setOnShapeDrawListener(OnShapeDrawListener  listener) {
        this.mOnShpaeDrawListener = listener;
        Shape shape = (Shape) findViewById(R.id.shape);
        shape.setListener(listener);
        return this;
    }

    /**
     * Walks from the last child down so that removing a view does not shift the indices still to
     * be visited; every selected child is removed, not only this one.
     */
    private void removeShapeMask(FrameLayout tunedImgLayout){
        for(int i=tunedImgLayout.getChildCount()-1; i>=0; i--){
            View child = tunedImgLayout.getChildAt(i);
            if(child.isSelected()){
                tunedImgLayout.removeView(child);
            }
        }
    }

    /**
     * Clears the selection flag on every child of the layout without removing any of them.
     */
    public void removeSelected(FrameLayout tunedImgLayout){
        for(int i=0; i<tunedImgLayout.getChildCount(); i++){
            View child = tunedImgLayout.getChildAt(i);
            child.setSelected(false);
        }
    }

    /**
     * Looks up the same child that setShape and setOnShapeDrawListener cast to Shape, here cast to
     * ImageView.
     */
    public ImageView getImageView(){
        return (ImageView) findViewById(R.id.shape);
    }

    /**
     * Returns the angle of point (pX, pY) around centre (pWidth, pHeight) in degrees within [0,
     * 360), with Y growing downward as in screen coordinates. For example, offset (10, 10) gives
     * 45, offset (-10, 10) gives atan(-1) + 180 = 135, and offset (10, -10) gives -45 + 360 = 315.
     */
    private double coordinateToDegree(float pX, float pY, float pWidth, float pHeight) {
        float xTemp = pX - pWidth, yTemp = pY - pHeight;
        double angle = 180;
        if (xTemp > 0 && yTemp == 0) {
            angle = 0;
        } else if ((xTemp > 0) && (yTemp > 0)) {
            angle = Math.toDegrees(Math.atan(yTemp / xTemp));
        } else if ((xTemp == 0) && (yTemp > 0)) {
            angle = 90;
        } else if ((xTemp < 0) && (yTemp > 0)) {
            angle = (180 + Math.toDegrees(Math.atan(yTemp / xTemp)));
        } else if ((xTemp < 0) && (yTemp == 0)) {
            // stays at 180
        } else if ((xTemp < 0) && (yTemp < 0)) {
            angle = (180 + Math.toDegrees(Math.atan(yTemp / xTemp)));
        } else if ((xTemp == 0) && (yTemp < 0)) {
            angle = 270;
        } else if ((xTemp > 0) && (yTemp < 0)) {
            angle = (Math.toDegrees(Math.atan(yTemp / xTemp)) + 360);
        } else {
            angle = (Math.toDegrees(Math.atan(yTemp / xTemp)));
        }
        return angle;
    }

    /**
     * Gesture state captured on ACTION_DOWN and read on each ACTION_MOVE; viewCenter being null
     * means no gesture is active, so moves are ignored.
     */
    float preLength = 0;
    float preRotate = 0;
    float preDegree = 0;
    android.graphics.Point viewCenter = null;
    float preScaleX = 0;
    float preScaleY = 0;
    /**
     * Touch handler for the adjust button; it uses raw screen coordinates, so the button's own
     * movement does not disturb the measurements.
     */
    private View.OnTouchListener OTL = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            final float x = event.getRawX();
            final float y = event.getRawY();
            ShapeMask sticker = ShapeMask.this;
            if(sticker != null) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The static touch flag on DIYImageContainer stays true from down until up
                        // or cancel.
                        DIYImageContainer.setTouch(true);
                        // The floating buttons are removed for the whole gesture and re-added on
                        // release.
                        removeControlBtns(activity.getImageContainer().getShapeContainer());
                        Rect rect = new Rect();
                        sticker.getGlobalVisibleRect(rect);
                        if(viewCenter==null){
                            viewCenter = new android.graphics.Point();
                        }
                        // The centre comes from the on-screen visible rectangle, so it already
                        // reflects the current translation, scale and rotation; integer division
                        // truncates odd sums.
                        viewCenter.set(((rect.right + rect.left) / 2), ((rect.top + rect.bottom) / 2));
                        float[] pointer = {x, y};
                        preLength = (float) Math.sqrt(Math.pow(viewCenter.x - pointer[0], 2) + Math.pow(viewCenter.y - pointer[1], 2));
                        preScaleX = sticker.getScaleX();
                        preScaleY = sticker.getScaleY();
                        preRotate = (float) coordinateToDegree(pointer[0], pointer[1], viewCenter.x, viewCenter.y);
                        preDegree = sticker.getRotation();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float[] points = {x, y};
                        if (viewCenter != null) {
                            float curLength = (float) Math.sqrt(Math.pow(viewCenter.x - points[0], 2) + Math.pow(viewCenter.y - points[1], 2));
                            // Scale follows the ratio of the current to the starting pointer
                            // distance from the centre; for example, moving from 100 px to 150 px
                            // at scale 1.0 gives 1.5, which equals maxScale.
                            float scaleX = curLength / preLength * preScaleX;
                            float scaleY = curLength / preLength * preScaleY;
                            float curRotate = (float) coordinateToDegree(points[0], points[1], viewCenter.x, viewCenter.y) - preRotate;
                            scaleX = (scaleX >= maxScale ? maxScale : scaleX);
                            scaleY = (scaleY >= maxScale ? maxScale : scaleY);
                            scaleX = (scaleX <= minScale ? minScale : scaleX);
                            scaleY = (scaleY <= minScale ? minScale : scaleY);
                            // When either axis was clamped, the view keeps its last applied scale
                            // instead of snapping to the limit.
                            if (!(scaleX == maxScale || scaleY == maxScale || scaleX == minScale || scaleY == minScale)) {
                                sticker.setScaleX(scaleX);
                                sticker.setScaleY(scaleY);
                            }
                            // Rotation is the starting rotation plus the angle swept since down;
                            // for example, down at 45°, now at 135°, starting rotation 10 gives
                            // 100.
                            sticker.setRotation(preDegree + curRotate);
                        }
                        break;
                    // Resets the gesture state, then, if still selected, calls cutout(true) and
                    // re-adds the buttons; ACTION_CANCEL does the same without calling cutout.
                    case MotionEvent.ACTION_UP:
                        if (viewCenter != null) {
                            viewCenter = null;
                        }
                        preLength = 0;
                        preScaleX = 0;
                        preScaleY = 0;
                        preRotate = 0;
                        preDegree = 0;
                        v.setPressed(false);
                        if(sticker.isSelected()) {
                            activity.getImageContainer().cutout(true);
                            addControlBtns(activity.getImageContainer().getShapeContainer(), false);
                        }
                        DIYImageContainer.setTouch(false);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (viewCenter != null) {
                            viewCenter = null;
                        }
                        preLength = 0;
                        preScaleX = 0;
                        preScaleY = 0;
                        preRotate = 0;
                        preDegree = 0;
                        v.setPressed(false);
                        if(sticker.isSelected()) {
                            addControlBtns(activity.getImageContainer().getShapeContainer(), false);
                        }
                        DIYImageContainer.setTouch(false);
                        break;
                }
            }
            return true;
        }
    };

	/**
	 * Finds each floating button by its fixed id or creates it; an existing one is removed and
	 * re-added so that it moves to the end of the child list, above the other children.
	 */
	public void addControlBtns(FrameLayout stickerLayout, boolean isKeepDist){
        if(stickerLayout != null){
            int len = activity.getResources().getDimensionPixelSize(R.dimen.control_btn_max_size);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(len, len);
            Button deleteBtn = (Button)stickerLayout.findViewById(CONTROL_BTNS_ID_START);
            if(deleteBtn == null && stickerLayout.indexOfChild(deleteBtn) == -1){
                deleteBtn = newControlBtn(activity, lp, 2);
                stickerLayout.addView(deleteBtn);
            }else{
                stickerLayout.removeView(deleteBtn);
                stickerLayout.addView(deleteBtn);
            }

            Button adjustBtn = (Button)stickerLayout.findViewById(CONTROL_BTNS_ID_START+1);
            if(adjustBtn == null && stickerLayout.indexOfChild(adjustBtn) == -1){
                adjustBtn = newControlBtn(activity, lp, 3);
                stickerLayout.addView(adjustBtn);
            }else{
                stickerLayout.removeView(adjustBtn);
                stickerLayout.addView(adjustBtn);
            }

            // Tags this view's own ofs_delete and self_adjust children with getId() plus a suffix;
            // getControlBtnPos finds them again through these tags to anchor the floating buttons.
            View btn = getBtn(2);
            String tagClose = getId() + ".cancel";
            btn.setTag(tagClose);
            btn = getBtn(3);
            String tagAdjust = getId() + ".adjust";
            btn.setTag(tagAdjust);

            updateControlBtnPosition(activity, stickerLayout, isKeepDist);
        }
    }

    public void updateControlBtnPosition(Context context , FrameLayout stickerLayout, boolean isKeepDist){
            // Positions the adjust button first, then the delete button, then requests a redraw of
            // the shape container.
            updateBtnPos(context, (CONTROL_BTNS_ID_START + 1), stickerLayout, 3, isKeepDist);
            updateBtnPos(context, CONTROL_BTNS_ID_START, stickerLayout, 2, isKeepDist);
			activity.getImageContainer().getShapeContainer().postInvalidate();
    }
    /**
     * Converts the window-coordinate anchor from getControlBtnPos into a translation inside the
     * container, centring the button on it. For example, anchor (500, 400), container at (0, 100)
     * and a 60 px button give translation (470, 270). A null anchor leaves the button unchanged.
     */
    private void updateBtnPos(Context context, int preBtnId, FrameLayout stickerLayout, int btnType, boolean isKeepDist){
        View btn = stickerLayout.findViewById(preBtnId);
        if(btn != null){
            int[] xy = getControlBtnPos(stickerLayout, btnType, isKeepDist);
            if(xy != null){
                int[] container = new int[2];
                stickerLayout.getLocationInWindow(container);
                int btnSetWidth = context.getResources().getDimensionPixelSize(R.dimen.control_btn_max_size);
                int btnSetHeight = context.getResources().getDimensionPixelSize(R.dimen.control_btn_max_size);
                xy[0] = xy[0]-container[0]-btnSetWidth/2;
                xy[1] = xy[1]-container[1]-btnSetHeight/2;
                btn.setTranslationX(xy[0]);
                btn.setTranslationY(xy[1]);
                btn.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Returns the window-coordinate centre of the tagged inner button, or null when no view
     * carries the tag. With isKeepDist, delete is shifted right by the layout width and adjust
     * down by the layout height.
     */
    private int[] getControlBtnPos (FrameLayout stickerLayout, int btnType, boolean isKeepDist) {
        String tag = "";
        int[] xy = null;
		int[] initXY = new int[2];
		switch (btnType) {
			case 2:
				tag = getId() + ".cancel";
				initXY[0] = getLayoutParams().width;
				initXY[1] = 0;
				break;
			case 3:
				tag = getId() + ".adjust";
				initXY[0] = 0;
				initXY[1] = getLayoutParams().height;
				break;
			default:
				break;
		}

        View btn = findViewWithTag(tag);
        if(btn != null){
            xy = new int[2];
            btn.getLocationInWindow(xy);
			if (isKeepDist) {
				xy[0] += initXY[0] + btn.getWidth()/2;
				xy[1] += initXY[1] + btn.getHeight()/2;
			} else {
            	xy[0] += btn.getWidth()/2;
            	xy[1] += btn.getHeight()/2;
			}
        }
		return xy;
    }

    /**
     * Returns null for any type other than 2 (delete) or 3 (adjust).
     */
    public Button getBtn(int btnType){
        Button btn = null;
        switch (btnType){
            case 2:
                btn = (Button) findViewById(R.id.ofs_delete);
                break;

            case 3:
                btn = (Button) findViewById(R.id.self_adjust);
                break;
        }
        return btn;
    }

    /**
     * Removes any child whose id lies in the eight ids from the base through base + 7; ids with no
     * child are skipped.
     */
    public static void removeControlBtns(FrameLayout stickerLayout){
        int id = -1;
        for(int i=CONTROL_BTNS_ID_START; i<=CONTROL_BTNS_ID_START+7; i++)
        {
            id = i;
            View control = stickerLayout.findViewById(id);
            if(control != null){
                stickerLayout.removeView(control);
            }
        }
    }

    /**
     * Builds a floating button for type 2 (delete, click listener) or type 3 (adjust, touch
     * listener); it returns null when context or params is null. In addControlBtns both buttons
     * share one LayoutParams instance.
     */
    private Button newControlBtn(Context context, FrameLayout.LayoutParams params, int btnType){
        Button btn = null;
        if(context != null && params != null){
            btn = new Button(context);
            int bgId = 0;
            int btnId = 0;

            switch (btnType){
                case 2:
                    btnId = CONTROL_BTNS_ID_START;
                    bgId = R.drawable.close_button_layer;
                    break;
                case 3:
                    btnId = CONTROL_BTNS_ID_START+1;
                    bgId = R.drawable.edit_button_layer;
                    break;
            }
            btn.setBackgroundResource(bgId);
            btn.setLayoutParams(params);
            btn.setId(btnId);
            btn.setVisibility(VISIBLE);

            if(btnType == 2){
                btn.setOnClickListener(OCL);
            }else if(btnType == 3){
                btn.setOnTouchListener(OTL);
            }
        }
        return btn;
    }
    /**
     * Handles only the delete id: it removes every selected child of the shape container, which
     * includes this overlay while it is selected, then the floating buttons, and calls
     * cutout(true).
     */
    private OnClickListener OCL = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case CONTROL_BTNS_ID_START: //remove shape mask
                    removeShapeMask(activity.getImageContainer().getShapeContainer());
                    removeControlBtns(activity.getImageContainer().getShapeContainer());
                    activity.getImageContainer().cutout(true);
                    break;
            }
        }
    };
}
