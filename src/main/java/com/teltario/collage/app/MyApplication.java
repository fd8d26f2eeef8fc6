/*
 * Runs process-wide setup when the application starts: MultiDex is installed in attachBaseContext,
 * and onCreate then makes its settings and memory-based decisions. Under monkey testing on KitKat
 * and later it turns on a strict VM policy that kills the process on any violation. It resets a
 * content-vendor in-use counter, loads the instant flag that gates the promotion alarm, and
 * enables the camera broadcast receiver and raises the template height limit depending on total
 * RAM. Finally it starts the thumbnail tracking work.
 */
package com.teltario.collage.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.teltario.collage.draft.recommand.Template.AbstractTemplate;
import com.teltario.collage.promotion.CameraBroadcastReceiver;
import com.teltario.collage.promotion.PromotionUtils;
import com.teltario.collage.template.TemplateGaUtils;

public class MyApplication extends Application {

    /**
     * Starts out true and is overwritten from preferences in onCreate before it is read there to
     * decide whether to set the promotion alarm.
     */
    public static boolean isEnableInstant = true;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MyApplication", "onCreate" + " monkey: " + ActivityManager.isUserAMonkey() + ", sdk: " + Build.VERSION.SDK_INT);
        // penaltyDeath kills the process on the first detected violation, which is why the policy
        // is applied only when the user is a monkey.
        if (ActivityManager.isUserAMonkey() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Log.d("MyApplication", "Enable StrictMode");
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .detectActivityLeaks()
                    .detectFileUriExposure()
                    .detectLeakedClosableObjects()
                    .detectLeakedRegistrationObjects()
                    .detectLeakedSqlLiteObjects()
                    .penaltyLog()
                    .penaltyDeath()
                    .build());
        }

        SharedPreferences mPreferences = getSharedPreferences("SHARE_PREF_CONTENTVENDOR",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPreferences.edit();
        // The counter is reset to 0 on every process start, so no in-use value carries over from
        // an earlier run.
        edit.putInt("SHARE_PREF_CONTENTVENDOR_INUSE", 0);
        edit.apply();

        SharedPreferences sharedPreferences = getSharedPreferences("inspire_asus", Context.MODE_PRIVATE);
        // A missing key yields true, so a fresh install has the promotion alarm enabled.
        MyApplication.isEnableInstant = sharedPreferences.getBoolean("instant_key", true);
        Log.d("MyApplication", "isEnableInstant = " + isEnableInstant);

        printApkVersion();
        enableReceiver();

        if (MyApplication.isEnableInstant == true) {
            PromotionUtils.setPromotionAlarm(this);
        }
        initSettingAccordingToHardwareMemory();
        TemplateGaUtils.executeThumbnailGa(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before onCreate, so that classes from secondary dex
        // files can be loaded by the rest of start-up.
        MultiDex.install(this);
    }

    private void printApkVersion() {
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo("com.teltario.collage", 0);

            Log.e("MyApplication", "versionCode = " + info.versionCode);
            Log.e("MyApplication", "versionName = " + info.versionName);

        } catch (Exception e) {
        }
    }

    private void enableReceiver() {
        // The setting is written only when the receiver is not already enabled; DONT_KILL_APP
        // keeps the running process alive through the change.
        if (getPackageManager().getComponentEnabledSetting(
                new ComponentName(this, CameraBroadcastReceiver.class)) !=
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            // The threshold is in units of 100 MiB: 3 GiB is 3072 MiB, which gives 30 and enables
            // the receiver, while 2 GiB is 2048 MiB, which gives 20 and leaves it as it was.
            if (getTotalMemory() > 20) {
                ComponentName name = new ComponentName(this, CameraBroadcastReceiver.class);
                getPackageManager().setComponentEnabledSetting(name,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            }
        }
    }

    private int getTotalMemory() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        Log.d("MyApplication", "total memory = " + mi.totalMem);
        // Converts bytes to MiB and then to whole hundreds of MiB with integer division, so 1900
        // MiB becomes 19.
        return (int)(mi.totalMem / 1024 / 1024 / 100);
    }

    private void initSettingAccordingToHardwareMemory() {
        // The value must be at least 18, meaning 1800 MiB or more; 1799 MiB gives 17 and leaves
        // MAX_HEIGHT at its existing value.
        if (getTotalMemory() > 17) {
            // A static field, so the new limit applies to every template for the rest of the
            // process.
            AbstractTemplate.MAX_HEIGHT = 640;
        }
    }
}
