/*
 * Entry that takes up to nine photos and opens CollageActivity with their paths. Before
 * super.onCreate it sets the cap and records whether the intent was a share. launchActivity marks
 * the origin action with a boolean extra and passes the caller's package for the Grid action. When
 * nothing was shared in, it asks the editor to exit after saving.
 */
package com.teltario.collage.app;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class GridEntryActivity extends CollageEditEntry {

    private String mAction;
    private boolean mNoShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setMaxPhoto(9);

        mAction = getIntent().getAction();
        mNoShare = !(Intent.ACTION_SEND_MULTIPLE.equals(mAction)||Intent.ACTION_SEND.equals(mAction));

        super.onCreate(savedInstanceState);
    }

    protected void launchActivity(ArrayList<String> paths) {
        Intent intent = new Intent(this, CollageActivity.class);

        String key = null;
        if (Intent.ACTION_SEND.equals(mAction)) {
            key = "FromActionSend";
        } else if (Intent.ACTION_EDIT.equals(mAction)) {
            key = "FromActionEdit";
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(mAction)) {
            key = "FromActionSendMultiple";
        }

        if (key != null) {
            intent.putExtra(key, true);
        }

        if("com.teltario.collage.Grid".equals(mAction))
            intent.putExtra("CallingPackageName", getCallingPackage());

        // Launches that are not shares, such as ACTION_EDIT or the Grid action, get
        // INTENT_EXIT_AFTER_SAVE.
        if ( mNoShare ) {
            intent.putExtra("INTENT_EXIT_AFTER_SAVE", true);
        }

        intent.putExtra("CollageStringPathArray",paths);
        intent.setAction(mAction);
        startActivityForResult(intent, 1);

    }
}
