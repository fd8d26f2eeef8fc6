/*
 * Shows the end-user license agreement in a fullscreen window with a toolbar back arrow. onCreate
 * records the starting orientation and smallest width before inflating about_license_activity.
 * onConfigurationChanged recreates the screen when either value differs.
 */
package com.teltario.collage.app;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;

import com.teltario.collage.R;

public class AboutEULAActivity extends AppCompatActivity {
    private int mOldOrientation;
    private int mOldSmallestScreenWidthDp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView so the baseline and the fullscreen flag exist before the
        // layout does.
        getConfigurationSetting();
        setContentView(R.layout.about_license_activity);
        initActionBar();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Same rule as AboutActivity: recreate when the smallest width or the orientation differs
        // from the starting configuration.
        if ((mOldSmallestScreenWidthDp != newConfig.smallestScreenWidthDp) || (mOldOrientation != newConfig.orientation)) {
            recreate();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int action = item.getItemId();

        switch (action) {
            case android.R.id.home:
                // The back arrow takes the same path as the system back key, which closes this
                // screen.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Unlike AboutActivity, this relies on the default back handling without an extra
        // finish().
        super.onBackPressed();
    }

    private void getConfigurationSetting() {
        Configuration configuration = getResources().getConfiguration();
        mOldOrientation = configuration.orientation;
        mOldSmallestScreenWidthDp = configuration.smallestScreenWidthDp;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        // Without a toolbar in the layout, the title and icon are left unset.
        if (actionBar != null && toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_actionbar_back);
            actionBar.setTitle(getResources().getString(R.string.about_eula));
        }
    }
}
