/*
 * A RelativeLayout that fills itself from the sub text-control layout resource when it is
 * constructed, adding that layout's views as its own children.
 */
package com.teltario.collage.vr.toolview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.teltario.collage.R;

public class TextSubToolView extends RelativeLayout {
    public TextSubToolView(Context context) {
        this(context, null);
    }

    public TextSubToolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from (context).inflate(R.layout.layout_sub_textcontrol, this);
    }


}
