/*
 * NavbarButton that adds only a getType returning TYPE.ERASER; click, focus and selection handling
 * all come from the parent class.
 */
package com.teltario.collage.stickerdiy.button;

import android.content.Context;
import android.util.AttributeSet;

public class EraserButton extends NavbarButton {

    public EraserButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EraserButton(Context context) {
        super(context);
    }

    @Override
    public TYPE getType() {
        return TYPE.ERASER;
    }
}
