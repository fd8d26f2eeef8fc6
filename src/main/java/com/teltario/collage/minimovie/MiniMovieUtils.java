/*
 * Asks the package manager about one companion package to work out a selection limit and to decide
 * whether the package is usable, can share and is enabled. updateMicroFilmSelectLimit stores its
 * result in a static field that getLimit returns, so until it runs getLimit gives 0. Meta data in
 * the package takes precedence, and the version code is used as a fallback. The other three
 * methods each return false when the package is not installed.
 */
package com.teltario.collage.minimovie;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class MiniMovieUtils {
    private static final String TAG = MiniMovieUtils.class.getSimpleName();
    private static int sMicroMovieVersionCode = -1;
    private static int sMicroMovieLimit = 0;

    public static int getLimit() {
        return sMicroMovieLimit;
    }

    public static void updateMicroFilmSelectLimit(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo mApplicationInfo = pm.getApplicationInfo("com.teltario.microfilm", PackageManager.GET_META_DATA);
            // A missing key or a negative value falls through to the version code. A null meta
            // data bundle throws and is caught below, leaving the limit unchanged.
            int mLimitCount = mApplicationInfo.metaData.getInt("LimitCount", -1);
            Log.e(TAG, "LimitCount:" + mLimitCount);

            if(mLimitCount >= 0) {
                sMicroMovieLimit = mLimitCount;
            }else {
                PackageInfo mPackageInfo = pm.getPackageInfo("com.teltario.microfilm", PackageManager.GET_META_DATA);
                sMicroMovieVersionCode = mPackageInfo.versionCode;
                Log.e(TAG, "sMicroMovieVersionCode:" + sMicroMovieVersionCode);

                // Integer division already truncates, so floor changes nothing; t is nonzero for
                // codes of 1,000,000,000 and up.
                int t = (int)Math.floor(sMicroMovieVersionCode/1000000000);
                if(t > 0) {
                    int v = (int)Math.floor(sMicroMovieVersionCode/10000000);
                    int m = (int)Math.floor(sMicroMovieVersionCode/100000);
                    // v%10 is the ten-millions digit and m%10 the hundred-thousands digit.
                    // 1510100000 gives v=151 and m=15101, so 30; 1520201000 gives v=152, so 50;
                    // 1500000000 matches neither and keeps the previous limit.
                    if(v%10 == 1 && m%10 > 0) {
                        sMicroMovieLimit = 30;
                    } else if(v%10 > 1) {
                        sMicroMovieLimit = 50;
                    }
                } else {
                    // For shorter codes, 150000000 gives 30 and 250000000 gives 50, while exactly
                    // 200000000, or anything up to 10100000, keeps the previous limit.
                    if (sMicroMovieVersionCode > 10100000 && sMicroMovieVersionCode < 200000000) {
                        sMicroMovieLimit = 30;
                    } else if (sMicroMovieVersionCode > 200000000) {
                        sMicroMovieLimit = 50;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException  e) {
            Log.w(TAG, "NameNotFoundException: com.teltario.microfilm");
            // On any failure the limit keeps its previous value.
            sMicroMovieVersionCode = -1;
        } catch (Exception e) {
            sMicroMovieVersionCode = -1;
            e.printStackTrace();
        }
    }

    public static boolean isMicroFilmAvailable(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo mApplicationInfo = pm.getApplicationInfo("com.teltario.microfilm", PackageManager.GET_META_DATA);
            try {
                boolean mIsStub = mApplicationInfo.metaData.getBoolean("Stub", false);
                Log.e(TAG, "IsStub:" + mIsStub);
                // A true Stub flag in meta data makes an installed package count as unavailable.
                if(mIsStub){
                    return false;
                }
            } catch (Exception e) {
                // No usable meta data: decide by the version code
                PackageInfo mPackageInfo = pm.getPackageInfo("com.teltario.microfilm", PackageManager.GET_META_DATA);
                // Reached when reading meta data throws, such as on a null bundle. A
                // getPackageInfo failure here goes to the outer catch and returns false.
                int mVersionCode = mPackageInfo.versionCode;
                int t = (int)Math.floor(mVersionCode/1000000000);
                if(t > 0) {
                    int v = (int)Math.floor(mVersionCode/10000000);
                    // For a ten-digit code, a zero ten-millions digit means unavailable:
                    // 1500000000 gives v=150 and false, while 1520201000 gives v=152 and true.
                    if(v%10 == 0) {
                        return false;
                    }
                } else if (mPackageInfo.versionCode < 10000000 || mPackageInfo.versionCode < 1520201000) {
                    return false;
                }
            }
            // Meta data that is present without a true Stub flag counts as available.
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isMicroFilmSupportShare(Context context) {
        boolean isSupport = false;
        PackageManager mPackageManager = context.getPackageManager();
        try {
            PackageInfo mPackageInfo = mPackageManager.getPackageInfo("com.teltario.microfilm", PackageManager.GET_META_DATA);
            // Codes from 1520201000 up support sharing; a package that is not installed gives
            // false.
            if (mPackageInfo.versionCode >= 1520201000) {
                isSupport = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return isSupport;
    }

    public static boolean isMicroFilmEnabled(Context context) {
        boolean isEnable = false;
        try {
            PackageInfo mPackageInfo = context.getPackageManager().getPackageInfo("com.teltario.microfilm", 0);
            ApplicationInfo mApplicationInfo = mPackageInfo.applicationInfo;
            // Returns the enabled flag from the package's application info; a package that is not
            // installed gives false.
            isEnable = mApplicationInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return isEnable;
    }
}
