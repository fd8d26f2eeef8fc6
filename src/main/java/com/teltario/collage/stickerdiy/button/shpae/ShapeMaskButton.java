/*
 * Base for the shape picker buttons: a centred vertical LinearLayout that is its own click
 * listener and forwards each click to the root-view child with id brush_container, cast to
 * OnShapeMaskClickedListener. That reference is set on attach and cleared on detach together with
 * the click listener, so clicks are forwarded only while the button is attached.
 */
package com.teltario.collage.stickerdiy.button.shpae;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.teltario.collage.R;

public abstract class ShapeMaskButton extends LinearLayout implements View.OnClickListener {
    protected OnShapeMaskClickedListener mNavbarButtonContainer;

    public ShapeMaskButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ShapeMaskButton(Context context) {
        super(context);
        initView();
    }

    public void initView() {
        setGravity(Gravity.CENTER);
        setOrientation(LinearLayout.VERTICAL);
        setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mNavbarButtonContainer = (OnShapeMaskClickedListener) getRootView().findViewById(R.id.brush_container);
        setOnClickListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        mNavbarButtonContainer = null;
        setOnClickListener(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View view) {
        // Subclasses call this with a freshly built shape view in place of the clicked button, so
        // the listener receives that view.
        mNavbarButtonContainer.onShapeMaskClicked(view);
    }

    public interface OnShapeMaskClickedListener {
        void onShapeMaskClicked(View view);
    }

}
