/*
 * Full-screen activity that requests the runtime permissions named by the launching intent. When
 * the intent sets a storage or contact flag, it instead shows failure text and offers a route to
 * system settings. onCreate binds the start button to a listener that requests the permissions
 * with request code 1. Either flag makes onCreate swap in alternate text via changeContent and
 * rebind the button to a dialog whose positive choice opens the app's details screen in Settings.
 * mSortOfPermission, set by changeContent, is the state the dialog listener reads to pick its
 * message. The activity finishes after the permission result arrives or after either dialog
 * button.
 */
package com.teltario.collage.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.collage.R;
import com.teltario.collage.util.CheckPermissionHelper;

import java.util.ArrayList;

public class CheckPermissionActivity extends Activity {
    private Button btn_start;
    /**
     * 1 for storage, 3 for contacts, and 0 until changeContent runs. It selects the message shown
     * in the settings dialog.
     */
    private int mSortOfPermission;
    private Context mContext=this;
    /**
     * Replaced in onCreate by the intent extra, which is null when that extra is absent.
     */
    ArrayList<String>permissionList = new ArrayList<String>();

    private View.OnClickListener getStartOnClickListener=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            CheckPermissionHelper checkPermissionHelper = new CheckPermissionHelper();
            // Request code 1 is the one onRequestPermissionsResult handles, so changing one
            // requires changing the other.
            checkPermissionHelper.requestPermission(CheckPermissionActivity.this, permissionList, 1);
        }
    };

    private View.OnClickListener gotoSettingOnClickListener = new View.OnClickListener(){
        public void onClick(View v) {
            //Navigate user to App Info to manually grant the permission
            String packagename = mContext.getString(mContext.getApplicationInfo().labelRes);
            String string = "";
            // If mSortOfPermission is still 0, neither case matches and the dialog shows an empty
            // message.
            switch(mSortOfPermission){
                case 1:
                    string = getString(R.string.open_permissions_content);
                    string = String.format(string, packagename,
                            getString(R.string.read_write_storage_permission));
                    break;
                case 3:
                    string = getString(R.string.open_permissions_content);
                    string = String.format(string, packagename,
                            getString(R.string.contacts_permission));
                    break;
            }
            final String hint = string;
            new AlertDialog.Builder(mContext)
            .setMessage(hint)
            .setPositiveButton(R.string.settings,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent settingsIntent = new Intent(Intent.ACTION_VIEW);
                            // Explicit component of the system Settings app's app-details screen.
                            // The extras pass this package name and fragment arguments to that
                            // screen.
                            settingsIntent.setClassName("com.android.settings",
                                    "com.android.settings.applications.InstalledAppDetails");
                            settingsIntent.putExtra("package", getPackageName());
                            settingsIntent.putExtra(":settings:fragment_args_key",
                                    "permission_settings");
                            settingsIntent.putExtra(":settings:fragment_args_key_highlight_times", 3);

                            // If no activity matches this component on the device, startActivity
                            // throws. The exception is only printed, and the activity still
                            // finishes below.
                            try {
                                startActivity(settingsIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            finish();
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestFeature must run before setContentView, or the framework throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_check_permission);
        btn_start= (Button)this.findViewById(R.id.btn_start);
        // Default listener, which is replaced below when either flag is set.
        btn_start.setOnClickListener(getStartOnClickListener);
        Intent intent = getIntent();
        permissionList = intent.getStringArrayListExtra("permission_list");
        boolean NeedStoragePermission = intent.getBooleanExtra("NeedStoragePermission", false);
        boolean NeedContactPermission = intent.getBooleanExtra("NeedContactPermission", false);

        // Storage takes precedence: if both flags are true, only the storage content is shown.
        if (NeedStoragePermission) {
            changeContent(1);
            btn_start.setOnClickListener(gotoSettingOnClickListener);
        } else if (NeedContactPermission) {
            changeContent(3);
            btn_start.setOnClickListener(gotoSettingOnClickListener);
        }


    }


    public boolean onOptionsItemSelected(MenuItem item) {
        final int action = item.getItemId();
        switch (action) {
            case android.R.id.home:
                super.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled here; every other code goes to the superclass.
        switch(requestCode){
            case 1:
                SharedPreferences sharedPrefs = getSharedPreferences(
                        "SHARE_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                // Written as false whatever grantResults hold, so granted and denied results are
                // treated alike.
                editor.putBoolean("SHARE_PREF_CHECK_PERMISSION_FIRST", false);
                editor.apply();
                finish();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
   }

    /**
     * Rewrites the screen for the failure case (1 storage, 3 contacts). It hides the picture,
     * relabels the button, and fills the title and detail text. Each message is formatted with the
     * app label and the permission name, then parsed as HTML. Any other value still hides the
     * picture and relabels the button, but leaves the title and detail unchanged.
     */
    private void changeContent(int permission){
        mSortOfPermission = permission;
        ImageView item1 = (ImageView)findViewById(R.id.pic);
        TextView item2 = (TextView)findViewById(R.id.title);
        // Same view as btn_start, looked up again.
        Button item3 = (Button)findViewById(R.id.btn_start);
        item1.setVisibility(View.GONE);
        item3.setText(getString(2131230857));

        TextView item4 = (TextView)findViewById(R.id.detail);
        String string = "";
        String packagename = mContext.getString(mContext.getApplicationInfo().labelRes);
        switch (permission) {
            case 1:
                item2.setText(getString(R.string.check_permission_storage_fail_title));
                string = getString(R.string.check_permission_storage_fail_message);
                string = String.format(string, packagename,
                        getString(R.string.read_write_storage_permission));
                item4.setText(Html.fromHtml(string));
                break;
            case 3:
                item2.setText(getString(R.string.get_contact_permission_fail_title));
                string = getString(R.string.get_contact_permission_fail_message);
                string = String.format(string, packagename,
                        getString(R.string.contacts_permission));
                item4.setText(Html.fromHtml(string));
                break;
            default:
                break;
        }
    }
}
