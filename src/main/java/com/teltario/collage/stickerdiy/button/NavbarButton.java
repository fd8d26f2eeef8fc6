/*
 * Base for the tool bar buttons, each a centred vertical LinearLayout that turns its own clicks,
 * and any gain of focus, into a selection change. A static field remembers the last selected view
 * across all instances. A click first restores that view's unselected look, then gives the clicked
 * view its selected look, then forwards the view to the root-view child with id brush_container.
 * That container is looked up on attach and dropped on detach, along with both listeners. While
 * DIYImageContainer.isTouch() is true, clicks change no highlight and reach no listener.
 */
package com.teltario.collage.stickerdiy.button;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.teltario.collage.R;
import com.teltario.collage.stickerdiy.container.DIYImageContainer;
import com.teltario.collage.stickerdiy.container.NavbarButtonContainer;

public abstract class NavbarButton extends LinearLayout implements View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Root-view child with id brush_container, cast to the listener on attach; it is null while
     * detached or when no such view exists, and onClick checks for null before using it.
     */
    protected OnNavBarClickedListener mNavbarButtonContainer;
    /**
     * Static, so the selection is shared by every NavbarButton instance. It keeps the last clicked
     * view until that view is detached.
     */
    private static View mLastButton;

    public NavbarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStickConfigure();
        initView();
    }

    public NavbarButton(Context context) {
        super(context);
        initStickConfigure();
        initView();
    }

    /**
     * Empty hook that both constructors run before initView; a subclass override runs before that
     * subclass's own field initialisers have run.
     */
    public void initStickConfigure() {

    }

    public void initView() {
        setGravity(Gravity.CENTER);
        setOrientation(LinearLayout.VERTICAL);
        setFocusable(true);
        // A view that is focusable in touch mode takes only focus on its first tap, so
        // onFocusChange turns that focus gain into a click and one tap still selects.
        setFocusableInTouchMode(true);
        setOnFocusChangeListener(this);
        setOnClickListener(this);
    }

    public abstract TYPE getType();

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered again here because onDetachedFromWindow clears both listeners, so a view that
        // is detached and attached again still responds.
        setOnFocusChangeListener(this);
        setOnClickListener(this);
        mNavbarButtonContainer = (OnNavBarClickedListener) getRootView().findViewById(R.id.brush_container);
    }

    @Override
    protected void onDetachedFromWindow() {
        mNavbarButtonContainer = null;
        // Clears the shared selection only when it points at this view, so the static field does
        // not keep a detached view.
        if (mLastButton == this) {
            mLastButton = null;
        }
        setOnFocusChangeListener(null);
        setOnClickListener(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            v.performClick();
        }
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        // Seeds the shared selection with the first clicked view so the unselectedChange call
        // below never receives null.
        if (mLastButton == null) {
            mLastButton = v;
        }
        // While a touch is reported, shape_mask only loses focusability: no highlight changes, the
        // container is not called and mLastButton keeps its value.
        if (DIYImageContainer.isTouch()) {
            if (vid == R.id.shape_mask) {
                v.setFocusable(false);
            }
        } else {
            if (vid == R.id.shape_mask && !v.isFocusable()) {
                v.setFocusable(true);
            }

            // Unselect runs before select, so clicking the view that is already selected leaves it
            // selected.
            unselectedChange(mLastButton);
            selectedChange(v);


            if (mNavbarButtonContainer != null) {
                mNavbarButtonContainer.onNavBarClicked(v);
            }

            mLastButton = v;
        }
    }

    /**
     * Restores a view's unselected look by its id: shape_mask makes the brush_container, cast to
     * NavbarButtonContainer, run updateShapeMask, and the four layout ids swap a child's
     * background drawable; any other id does nothing.
     */
    public void unselectedChange(View v) {
        int vid = v.getId();
        switch (vid) {
            case R.id.shape_mask:
                NavbarButtonContainer navbarButtonContainer = (NavbarButtonContainer) getRootView().findViewById(R.id.brush_container);
                navbarButtonContainer.updateShapeMask();
                break;
            case R.id.color_layout:
                v.findViewById(R.id.color).setBackgroundResource(R.drawable.border_select_stroke_color);
                break;
            case R.id.border_layout:
                v.findViewById(R.id.border).setBackgroundResource(R.drawable.brush_btn_custom_border_stroke);
                break;
            case R.id.spread_layout:
                v.findViewById(R.id.spread).setBackgroundResource(R.drawable.slide_btn_spread_normal);
                break;
            case R.id.step_layout:
                v.findViewById(R.id.step).setBackgroundResource(R.drawable.brush_btn_custom_step_stroke);
                break;
            default:
                break;
        }
    }

    /**
     * Mirror of unselectedChange for the four layout ids only; shape_mask has no case here, so
     * selecting it changes no background.
     */
    public void selectedChange(View v) {
        int vid = v.getId();
        switch (vid) {
            case R.id.color_layout:
                v.findViewById(R.id.color).setBackgroundResource(R.drawable.border_select_stroke_clr);
                break;
            case R.id.border_layout:
                v.findViewById(R.id.border).setBackgroundResource(R.drawable.brush_btn_custom_border_stroke_selected);
                break;
            case R.id.spread_layout:
                v.findViewById(R.id.spread).setBackgroundResource(R.drawable.slide_btn_spread_pressed);
                break;
            case R.id.step_layout:
                v.findViewById(R.id.step).setBackgroundResource(R.drawable.brush_btn_custom_step_stroke_selected);
                break;
            default:
                break;

        }
    }


    public static enum TYPE {
        FG, ERASER, ZOOMER, STEP, SHAPE, BORDER, SPREAD, COLOR
    }

    public static interface OnNavBarClickedListener {
        void onNavBarClicked(View view);
    }

}
