/*
 * Detail screen for one image file built on the media picker's detail activity, with a custom
 * action bar whose back button goes back, whose save button finishes with RESULT_OK and whose
 * preview button opens the file in the panorama viewer. On first launch the path and the delete
 * flag come from the intent; after recreation they come from the saved state. The flag is carried
 * across recreation so onDestroy can remove the file once the screen finishes.
 */
package com.teltario.collage.vr;

import android.app.ActionBar;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;

import com.teltario.collage.R;
import com.teltario.mediapicker.DetailActivity;
import com.teltario.mediapicker.Tool;

import java.io.File;

public class VrDetailActivity extends DetailActivity{
    private View mBack;
    private View mPreview;
    private View mSave;
    private String mPath = "";
    private boolean mIsDeleteOnDestroy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On recreation the saved path is written back into the intent extras before
        // super.onCreate runs, with IS_IN_CANDIDATE forced to false. The delete flag is not read
        // here; onRestoreInstanceState restores it later.
        if(savedInstanceState != null){
            mPath = savedInstanceState.getString("Path");
            getIntent().putExtra("THUMBNAIL_DATA", mPath);
            getIntent().putExtra("SOURCE_DATA", mPath);
            getIntent().putExtra("IS_IN_CANDIDATE", false);

        }else{
            mPath = getIntent().getStringExtra("SOURCE_DATA");
            mIsDeleteOnDestroy = getIntent().getBooleanExtra("DELETE_ON_DESTROY", false);
        }

        //call tool to get display metrics first
        if (Tool.getDisplayMetrics() == null) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            Tool.setDisplayMetrics(dm);
        }

        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        // With no action bar, none of the three buttons is wired up.
        if(actionBar != null) {
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            View actionBarView = LayoutInflater.from(this).inflate(R.layout.vr_detail_action_bar, null);
            mBack = actionBarView.findViewById(R.id.back);
            mSave = actionBarView.findViewById(R.id.save);
            mPreview = actionBarView.findViewById(R.id.preview);
            actionBar.setCustomView(actionBarView);

            mBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            mSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The result carries no data intent; the caller gets only the result code.
                    setResult(RESULT_OK);
                    finish();
                }
            });

            mPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The preview reads the file at mPath; the third argument is false here, while
                    // the template picker passes true.
                    VrUtils.showAsPanorama(VrDetailActivity.this, mPath, false);
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is saved under the same key the intent uses, and onRestoreInstanceState reads
        // it back.
        outState.putString("Path", mPath);
        outState.putBoolean("DELETE_ON_DESTROY", mIsDeleteOnDestroy);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mIsDeleteOnDestroy = savedInstanceState.getBoolean("DELETE_ON_DESTROY", false);
    }

    @Override
    protected void onDestroy() {
        // When the flag is set, the file at mPath is removed once the screen is finishing; a
        // rotation or a destroy in the background keeps it for the recreated screen. A missing
        // file is skipped and the result of delete is ignored.
        if(mIsDeleteOnDestroy && isFinishing()) {
            File delFile = new File(mPath);
            if (delFile.exists()) {
                delFile.delete();
            }
        }
        super.onDestroy();
    }
}
