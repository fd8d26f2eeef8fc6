/*
 * A menu entry that shows the effects icon and label. On tap it starts the activity handling the
 * stick-maker action for a result with request code 3, but only if the package manager finds at
 * least one activity for that action.
 */
package com.teltario.collage.popmenu.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.collage.R;

import java.util.List;

public class PopMenuStickItem extends PopMenuItem {
    public PopMenuStickItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PopMenuStickItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopMenuStickItem(Context context) {
        super(context, R.drawable.asus_collage_popup_fx, R.string.filter_fx);
    }

    @Override
    protected void preformItemClick(View v) {
        Intent intent = new Intent("com.teltario.stickmaker.action.STICK_MAKER");
        List<ResolveInfo> info = getContext().getPackageManager().queryIntentActivities(intent, 0);
        // Starting an intent that no activity resolves throws ActivityNotFoundException, so this
        // query guards the call. The view's context must be an Activity for the cast to succeed.
        if (info.size() > 0) {
            ((Activity)v.getContext()).startActivityForResult(intent, 3);
        }
    }
}
