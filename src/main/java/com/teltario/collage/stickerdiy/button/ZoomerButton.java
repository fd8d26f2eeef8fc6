/*
 * NavbarButton that adds only a getType returning TYPE.ZOOMER; click, focus and selection handling
 * all come from the parent class.
 */
package com.teltario.collage.stickerdiy.button;

import android.content.Context;
import android.util.AttributeSet;

public class ZoomerButton extends NavbarButton {

    public ZoomerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomerButton(Context context) {
        super(context);
    }

    @Override
    public TYPE getType() {
        return TYPE.ZOOMER;
    }
}
