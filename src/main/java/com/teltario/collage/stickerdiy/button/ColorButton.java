/*
 * NavbarButton that adds only a getType returning TYPE.COLOR; click, focus and selection handling
 * all come from the parent class.
 */
package com.teltario.collage.stickerdiy.button;

import android.content.Context;
import android.util.AttributeSet;

public class ColorButton extends NavbarButton {

    public ColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorButton(Context context) {
        super(context);
    }

    @Override
    public TYPE getType() {
        return TYPE.COLOR;
    }
}
