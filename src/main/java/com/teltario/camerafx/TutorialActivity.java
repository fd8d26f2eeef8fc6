/*
 * Builds the tutorial screen in code: a centred vertical layout holding a title, a hint, a "don't
 * show" check box and an OK button. Pressing OK stores under KEY_SHOWAGAIN, in the private
 * preferences file, whether the tutorial should appear again, then sets RESULT_OK and finishes.
 */
package com.teltario.camerafx;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The photo effects tutorial shown before the photo is picked: OK goes on (RESULT_OK), back
 * cancels; "Don't show again" clears the KEY_SHOWAGAIN setting.
 */
public class TutorialActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declared final so the click listener below can write to it.
        final SharedPreferences preferences = getSharedPreferences(FxConstants.SHAREPRE, MODE_PRIVATE);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView title = new TextView(this);
        title.setText(R.string.asus_camerafx_title);
        TextView hint = new TextView(this);
        hint.setText(R.string.asus_camerafx_choose_image);
        final CheckBox dontShow = new CheckBox(this);
        dontShow.setText(R.string.asus_camerafx_tutorial_dont_show);
        // With an id set, the check box's checked state is saved and restored when the activity is
        // recreated.
        dontShow.setId(R.id.tutorial_dont_show);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setId(R.id.tutorial_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored flag is the inverse of the box, so a ticked box stores false; commit
                // writes the value synchronously before finish runs.
                preferences.edit().putBoolean(FxConstants.KEY_SHOWAGAIN, !dontShow.isChecked()).commit();
                setResult(RESULT_OK);
                finish();
            }
        });
        layout.addView(title);
        layout.addView(hint);
        layout.addView(dontShow);
        layout.addView(ok);
        setContentView(layout);
    }
}
