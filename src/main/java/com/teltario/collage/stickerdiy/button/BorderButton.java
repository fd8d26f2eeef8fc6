/*
 * NavbarButton that adds only a getType returning TYPE.BORDER; click, focus and selection handling
 * all come from the parent class.
 */
package com.teltario.collage.stickerdiy.button;

import android.content.Context;
import android.util.AttributeSet;

public class BorderButton extends NavbarButton {

    public BorderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BorderButton(Context context) {
        super(context);
    }


    @Override
    public TYPE getType() {
        return TYPE.BORDER;
    }
}
