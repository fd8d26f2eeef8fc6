/*
 * Lazily created singleton that reads a status code from the shared preferences of a separate
 * verifier package. The code is only read when that package is installed and
 * CVUtils.isValidSignature accepts its package info; callers read it through getCustomErrorCode,
 * where 0 means none. A Toast reports which of the three outcomes occurred. Any exception, such as
 * the package not being installed, leaves the code at 0 and shows no Toast.
 */
package com.teltario.lib.cv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.teltario.lib.cv.utils.CVUtils;

public class TestModeVerifier {
    private static TestModeVerifier sTestModeVerifier;
    private int mCustomErrorCode = 0;

    private TestModeVerifier(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.teltario.themeapp.testdownloadstatusverifier",
                    PackageManager.GET_SIGNATURES);
            if (CVUtils.isValidSignature(packageInfo)) {
                Context packageContext = context.createPackageContext("com.teltario.themeapp.testdownloadstatusverifier",
                        Context.CONTEXT_IGNORE_SECURITY);
                SharedPreferences preferences = packageContext.getSharedPreferences(
                        "preference_name_test_download_status_verifier",
                        Context.MODE_PRIVATE);
                mCustomErrorCode = preferences.getInt("verifier_status_code", 0);
                if (mCustomErrorCode != 0) {
                    //theme download will always return specific status code
                    Toast.makeText(context, "Always return status code "+ mCustomErrorCode, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "Test Download Status Verifier Not Enabled", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, "TestStatusVerifier found but signed with a wrong key.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            //ignored
        }
    }

    /**
     * Only the first non-null context builds the instance; later calls return it unchanged. A null
     * context before that returns null.
     */
    public static TestModeVerifier createInstance(Context context) {
        if (sTestModeVerifier == null && context != null) {
            sTestModeVerifier = new TestModeVerifier(context);
        }
        return sTestModeVerifier;
    }

    /**
     * Returns null until createInstance has run with a non-null context.
     */
    public static TestModeVerifier getInstance() {
        return sTestModeVerifier;
    }

    public int getCustomErrorCode() {
        return mCustomErrorCode;
    }
}
