/*
 * NavbarButton that adds only a getType returning TYPE.SPREAD; click, focus and selection handling
 * all come from the parent class.
 */
package com.teltario.collage.stickerdiy.button;

import android.content.Context;
import android.util.AttributeSet;

public class SpreadButton extends NavbarButton {

    public SpreadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpreadButton(Context context) {
        super(context);
    }

    @Override
    public TYPE getType() {
        return TYPE.SPREAD;
    }
}
