/*
 * Entry that takes up to five photos and opens TemplateActivity with their paths. The cap and
 * share flag are set before super.onCreate, the origin action is marked with a boolean extra, and
 * launches that are not shares ask the editor to exit after saving.
 */
package com.teltario.collage.app;

import android.content.Intent;
import android.os.Bundle;

import com.teltario.collage.template.TemplateActivity;

import java.util.ArrayList;

public class MagEntryActivity extends CollageEditEntry {

    private String mAction;
    private boolean mNoShare;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

	    setMaxPhoto(5);

        mAction = getIntent().getAction();
        mNoShare = !(Intent.ACTION_SEND_MULTIPLE.equals(mAction)||Intent.ACTION_SEND.equals(mAction));

        super.onCreate(savedInstanceState);
	}

    protected void launchActivity(ArrayList<String> paths) {

        Intent intent = new Intent(this, TemplateActivity.class);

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

        // Only the Magazine action forwards the caller's package and the theme-DIY flag.
        if("com.teltario.collage.Magazine".equals(mAction)) {
            intent.putExtra("CallingPackageName", getCallingPackage());
            intent.putExtra("FromThemeDiy", mFromThemeDiy);
        }

        if ( mNoShare ) {
            intent.putExtra("INTENT_EXIT_AFTER_SAVE", true);
        }

        // MaxLimit is the number of paths left after filtering, e.g. 3 when five photos were
        // shared and two were not images.
        intent.putExtra("MaxLimit",paths.size());

        intent.putExtra("CollageStringPathArray",paths);
        intent.setAction(mAction);

        startActivityForResult(intent, 1);
    }
	
}
