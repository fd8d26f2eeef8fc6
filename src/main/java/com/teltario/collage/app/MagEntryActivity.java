package com.teltario.collage.app;

import android.content.Intent;
import android.os.Bundle;

import com.teltario.collage.template.TemplateActivity;

import java.util.ArrayList;

/**
 * Entry for the template screen, taking up to 5 photos.
 */
public class MagEntryActivity extends CollageEditEntry {

    private String mAction;
    private boolean mNoShare;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

	    // Set before super.onCreate so the cap applies when URIs are parsed.
	    setMaxPhoto(5);

        mAction = getIntent().getAction();
        mNoShare = !(mAction.equals(Intent.ACTION_SEND_MULTIPLE)||mAction.equals(Intent.ACTION_SEND));

        super.onCreate(savedInstanceState);
	}

    protected void launchActivity(ArrayList<String> paths) {

        Intent intent = new Intent(this, TemplateActivity.class);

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

        // Theme DIY state is forwarded only for the dedicated template action.
        if(mAction.equals("com.teltario.collage.Magazine")) {
            intent.putExtra("CallingPackageName", getCallingPackage());
            intent.putExtra("FromThemeDiy", mFromThemeDiy);
        }

        if ( mNoShare ) {
            intent.putExtra("INTENT_EXIT_AFTER_SAVE", true);
        }

        // MaxLimit is the count actually kept after filtering, which may be below 5.
        intent.putExtra("MaxLimit",paths.size());

        intent.putExtra("CollageStringPathArray",paths);
        intent.setAction(mAction);

        startActivityForResult(intent, 1);
    }
	
}
