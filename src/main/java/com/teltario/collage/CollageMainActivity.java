/*
 * Launcher activity that sends the user to a market app's listing for this package, or, when no
 * app can open that link, shows a dialog whose OK button or Back key finishes the activity.
 */
package com.teltario.collage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class CollageMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new EmptyHolder(this, (byte)0);
        Intent i = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.teltario.collage"));
        PackageManager packageManager = getPackageManager();
        // resolveActivity returns null when no installed app handles the market scheme; starting
        // such an intent would throw ActivityNotFoundException.
        if (i.resolveActivity(packageManager) != null) {
            startActivity(i);
            finish();
        } else {
            final AlertDialog enableAlert = new AlertDialog.Builder(this,
                    AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle(R.string.collage)
                    .setMessage(R.string.enable_market_app)
                    .setPositiveButton(android.R.string.ok,
                            new OkClickListener(this))
                    .setOnKeyListener(new BackKeyListener(this)).create();
            enableAlert.show();
        }
    }

}
