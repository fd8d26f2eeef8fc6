/*
 * NavbarButton that adds only a getType returning TYPE.STEP; click, focus and selection handling
 * all come from the parent class.
 */
package com.teltario.collage.stickerdiy.button;

import android.content.Context;
import android.util.AttributeSet;

public class StepButton extends NavbarButton {

    public StepButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StepButton(Context context) {
        super(context);
    }

    @Override
    public TYPE getType() {
        return TYPE.STEP;
    }
}
