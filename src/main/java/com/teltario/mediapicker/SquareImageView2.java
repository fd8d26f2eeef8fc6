/*
 * Shows a square image and forwards taps to one listener, passing the view itself so the listener
 * can tell which cell was tapped.
 */
package com.teltario.mediapicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.mediapicker.imageutil.SmartImageView;

/** A square image of a folder or a candidate, as tall as it is wide. */
public class SquareImageView2 extends SmartImageView implements View.OnClickListener {

    public interface SquareImage2Listener {
        void onSquareImageClicked(SquareImageView2 view);
    }

    private SquareImage2Listener listener;

    public SquareImageView2(Context context) {
        super(context);
    }

    public SquareImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Registering the listener also registers this view as its own click listener; before this
     * call taps are not forwarded.
     */
    public void setSquareImageListener(SquareImage2Listener listener) {
        this.listener = listener;
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onSquareImageClicked(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec as the height spec makes the height follow the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
