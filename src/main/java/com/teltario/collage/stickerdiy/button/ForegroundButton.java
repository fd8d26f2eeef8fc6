/*
 * NavbarButton that adds only a getType returning TYPE.FG; click, focus and selection handling all
 * come from the parent class.
 */
package com.teltario.collage.stickerdiy.button;

import android.content.Context;
import android.util.AttributeSet;

public class ForegroundButton extends NavbarButton {

    public ForegroundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ForegroundButton(Context context) {
        super(context);
    }

    @Override
    public TYPE getType() {
        return TYPE.FG;
    }
}
