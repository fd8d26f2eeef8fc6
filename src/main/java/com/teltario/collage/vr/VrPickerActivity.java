/*
 * Template chooser: a vertical list backed by VrPickerAdapter, where a tap returns RESULT_OK with
 * the template's Id and PhotoCount extras and closes the screen. The toolbar serves as the support
 * action bar with a back icon and a title.
 */
package com.teltario.collage.vr;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.teltario.collage.R;

public class VrPickerActivity extends AppCompatActivity {
    private VrPickerAdapter mVrPickerAdapter;
    private ActionBar mActionBar;
    private Toolbar mToolbar;
    private RecyclerView mVrPickerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vr_picker);

        mVrPickerView = (RecyclerView)findViewById(R.id.vr_recyclerview);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        mVrPickerView.setLayoutManager(manager);

        mVrPickerAdapter = new VrPickerAdapter(this);
        // The adapter reads this listener at click time; without it, taps do nothing.
        mVrPickerAdapter.setVrPickerListener(new VrPickerAdapter.VrPickerListener(){
            @Override
            public void onVrSelected(int id, int photoCount) {
                Intent intent = new Intent();
                intent.putExtra("Id", id);
                intent.putExtra("PhotoCount", photoCount);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        mVrPickerView.setAdapter(mVrPickerAdapter);

        initActionBar();
    }

    private void initActionBar(){
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // setSupportActionBar must come first, or getSupportActionBar may return null and the icon
        // and title below are skipped.
        setSupportActionBar(mToolbar);
        mActionBar = getSupportActionBar();
        if(mActionBar != null) {
            mToolbar.setNavigationIcon(R.drawable.ic_back);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back icon behaves like the system back key, finishing without a result.
                    VrPickerActivity.this.onBackPressed();
                }
            });
            mActionBar.setTitle(R.string.template_vr);
        }
    }
}
