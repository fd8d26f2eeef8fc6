package com.teltario.collage.app;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Entry for the grid collage, taking up to 9 photos.
 */
public class GridEntryActivity extends CollageEditEntry {

    private String mAction;
    private boolean mNoShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setMaxPhoto(9);

        mAction = getIntent().getAction();
        // For actions other than SEND and SEND_MULTIPLE, the collage screen is told to exit after
        // saving.
        mNoShare = !(mAction.equals(Intent.ACTION_SEND_MULTIPLE)||mAction.equals(Intent.ACTION_SEND));

        super.onCreate(savedInstanceState);
    }

    protected void launchActivity(ArrayList<String> paths) {
        Intent intent = new Intent(this, CollageActivity.class);

        // At most one flag is set, matching the action. Other actions add none.
        String key = null;
        if (mAction.equals(Intent.ACTION_SEND)) {
            key = "FromActionSend";
        } else if (mAction.equals(Intent.ACTION_EDIT)) {
            key = "FromActionEdit";
        } else if (mAction.equals(Intent.ACTION_SEND_MULTIPLE)) {
            key = "FromActionSendMultiple";
        }

        if (key != null) {
            intent.putExtra(key, true);
        }

        if(mAction.equals("com.teltario.collage.Grid"))
            intent.putExtra("CallingPackageName", getCallingPackage());

        if ( mNoShare ) {
            intent.putExtra("INTENT_EXIT_AFTER_SAVE", true);
        }

        intent.putExtra("CollageStringPathArray",paths);
        intent.setAction(mAction);
        startActivityForResult(intent, 1);

    }
}
