/*
 * Shows the settings and about screen: the app version, links to legal pages opened in the app or
 * a browser, and options kept in the "inspire_asus" preference file. onCreate records the starting
 * orientation and smallest width before inflating the layout. It then fills the text, wires the
 * toolbar and click targets, and finally sets up the checkboxes. Each checkbox saves its value
 * with apply(), sends an analytics event through AsusTracker and may update a static flag read
 * elsewhere. The routine-cleaning box also deletes old moments when it is turned on.
 */
package com.teltario.collage.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.teltario.collage.R;
import com.teltario.collage.draft.recommand.RecommendDatabaseObservable;
import com.teltario.collage.ga.AnalyticsSettings;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.util.GeoInfo;

public class AboutActivity extends AppCompatActivity {
    /**
     * Baseline configuration captured in onCreate, which onConfigurationChanged compares against.
     */
    private int mOldOrientation;
    private int mOldSmallestScreenWidthDp;
    private CheckBox instant_checkbox;
    private CheckBox instant_checkbox_routine_clean;
    private CheckBox inspire_checkbox;
    private boolean mHasMomentOverThirtyDays = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the baseline and the fullscreen window flag are set before
        // the layout exists.
        getConfigurationSetting();
        setContentView(R.layout.about_activity);
        // This call and the three after it must follow setContentView because each looks up views
        // by id.
        getVersionName();
        initActionBar();
        setClickListener();
        initViews();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Recreates when the smallest width or the orientation differs from the starting
        // configuration.
        if ((mOldSmallestScreenWidthDp != newConfig.smallestScreenWidthDp) || (mOldOrientation != newConfig.orientation)) {
            // recreate reruns onCreate, which captures the new values as the next baseline.
            recreate();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int action = item.getItemId();

        switch (action) {
            case android.R.id.home:
                // Routes the toolbar's back arrow through the same path as the system back key.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void getConfigurationSetting() {
        Configuration configuration = getResources().getConfiguration();
        mOldOrientation = configuration.orientation;
        mOldSmallestScreenWidthDp = configuration.smallestScreenWidthDp;
        // FLAG_FULLSCREEN hides the status bar for this window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Fills two text views: the about text, formatted with the app name, and the installed
     * versionName from PackageInfo. If the package lookup fails, the version view keeps its layout
     * text.
     */
    private void getVersionName() {
        String aboutContentString = getString(R.string.about_content, getString(R.string.app_name));
        TextView aboutCotent = (TextView) findViewById(R.id.about_version_content);
        aboutCotent.setText(aboutContentString);

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (packageInfo != null) {
                TextView versionTextView = (TextView) findViewById(R.id.about_version_value);
                versionTextView.setText(packageInfo.versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Both null checks cover a layout without a toolbar, in which case the title and back icon
        // are left unset.
        if (actionBar != null && toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_actionbar_back);

            actionBar.setTitle(getResources().getString(R.string.text_setting));
        }
    }

    /**
     * EULA, open-source notices and details open activities of this app, while privacy policy and
     * content terms open their URL strings with ACTION_VIEW.
     */
    private void setClickListener() {
        View eula_view = findViewById(R.id.eula);
        eula_view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), AboutEULAActivity.class);
                AboutActivity.this.startActivity(intent);
            }
        });

        View open_source_view = findViewById(R.id.open_source_notices);
        open_source_view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), AboutOpenSourceActivity.class);
                AboutActivity.this.startActivity(intent);
            }
        });

        View privacy_policy_view = findViewById(R.id.privacy_policy);
        privacy_policy_view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(getResources().getString(R.string.settings_privacy_policy_url)));
                // Any failure to start, such as no app able to open the URL, is swallowed, so the
                // tap just does nothing.
                try {
                    AboutActivity.this.startActivity(i);
                } catch (Exception ignore) {
                }
            }
        });

        View digital_content_terms_view = findViewById(R.id.digital_content_terms);
        digital_content_terms_view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(getResources().getString(R.string.settings_content_terms_url)));
                try {
                    AboutActivity.this.startActivity(i);
                } catch (Exception ignore) {
                }
            }
        });

        View about_detail_view = findViewById(R.id.detail_about);
        about_detail_view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), AboutDetailActivity.class);
                AboutActivity.this.startActivity(intent);
            }
        });
    }

    private void initViews() {
        // The inspire option appears only when AnalyticsSettings reports "NONE_ASUS_DEVICE" (any
        // case) and GeoInfo.isCNDevice() is false. Otherwise its container is hidden and
        // inspire_checkbox stays null.
        if (AnalyticsSettings.get("ASUS_ANALYTICS").equalsIgnoreCase("NONE_ASUS_DEVICE") && !GeoInfo.isCNDevice()) {
            inspire_checkbox = (CheckBox) findViewById(R.id.inspire_or_not_checkbox);
            // The stored value is applied before the listener is attached, so restoring it neither
            // saves it nor sends an event.
            inspire_checkbox.setChecked(readInspireAsusData());
            inspire_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                    Log.i("AboutActivity", "onCheckedChanged inspire asus = " + isChecked);
                    saveInspireAsusData(inspire_checkbox.isChecked());
                    // Sets the static AsusTracker.isEnable to the new choice before the event
                    // below is sent.
                    AsusTracker.isEnable = isChecked;
                    AsusTracker.sendEvents(AboutActivity.this, "Settings", "Action Checked",
                            "Settings: Inspire Checked", null);
                }
            });
        } else {
            findViewById(R.id.inspire_or_not_container).setVisibility(View.GONE);
        }

        instant_checkbox = (CheckBox) findViewById(R.id.instant_checkbox);
        instant_checkbox_routine_clean = (CheckBox) findViewById(R.id.instant_checkbox_routine_clean);
        // Defaults when nothing is stored: instant on, routine cleaning off.
        instant_checkbox.setChecked(readInstantData());
        instant_checkbox_routine_clean.setChecked(readInstantData_routineClean());
        instant_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                Log.i("AboutActivity", "onCheckedChanged instant = " + isChecked);
                saveInstantData(instant_checkbox.isChecked());
                // Copies the choice into the static MyApplication.isEnableInstant.
                MyApplication.isEnableInstant = isChecked;
                AsusTracker.sendEvents(AboutActivity.this, "Settings", "Action Checked",
                        (isChecked) ? "Settings: Instant Checked" : "Settings: Instant Unchecked", null);

            }
        });

        // Enabling routine cleaning removes moments that are over time right away
        instant_checkbox_routine_clean.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                saveInstantData_routineClean(instant_checkbox_routine_clean.isChecked());
                AsusTracker.sendEvents(AboutActivity.this, "Settings", "Action Checked",
                        (isChecked) ? "Settings: Instant Routine Cleaning Checked" : "Settings: Instant Routine Cleaning Unchecked", null);
                // Only turning the option on starts a cleanup, passing this activity and true;
                // turning it off just saves the value.
                if(isChecked){
                    RecommendDatabaseObservable.getInstance(getApplicationContext()).deleteOverTimeMoments(AboutActivity.this,true);
                }
            }
        });
    }

    /**
     * All six preference helpers share the "inspire_asus" file with separate keys; a missing
     * inspire value reads as true.
     */
    private boolean readInspireAsusData() {
        SharedPreferences settings = getSharedPreferences("inspire_asus", Context.MODE_PRIVATE);
        return settings.getBoolean("inspire_asus_key", true);
    }

    private void saveInspireAsusData(boolean inspire_asus_value) {
        SharedPreferences settings = getSharedPreferences("inspire_asus", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("inspire_asus_key", inspire_asus_value);
        // apply() writes in the background, so the value is in memory at once but may reach disk
        // later.
        editor.apply();
    }

    private boolean readInstantData() {
        SharedPreferences settings = getSharedPreferences("inspire_asus", Context.MODE_PRIVATE);
        return settings.getBoolean("instant_key", true);
    }

    private void saveInstantData(boolean instant_value) {
        SharedPreferences settings = getSharedPreferences("inspire_asus", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("instant_key", instant_value);
        editor.apply();
    }

    private boolean readInstantData_routineClean() {
        SharedPreferences settings = getSharedPreferences("inspire_asus", Context.MODE_PRIVATE);
        return settings.getBoolean("instant_key_routine_cleaning", false);
    }

    private void saveInstantData_routineClean(boolean instant_value) {
        SharedPreferences settings = getSharedPreferences("inspire_asus", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("instant_key_routine_cleaning", instant_value);
        editor.apply();
    }
}
