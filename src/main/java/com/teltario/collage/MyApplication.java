/*
 * On each process start, resets the content vendor in-use value to 0 and loads the instant setting
 * into a public static flag. MultiDex is installed right after the base context is attached.
 */
package com.teltario.collage;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDex;
import android.util.Log;

public class MyApplication extends Application {
    public static boolean isEnableInstant = true;

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences pref = getSharedPreferences("SHARE_PREF_CONTENTVENDOR", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("SHARE_PREF_CONTENTVENDOR_INUSE", 0);
        editor.apply();

        // Defaults to true when the key was never written. The static is overwritten on every
        // onCreate, so writes to it alone do not survive a process restart.
        MyApplication.isEnableInstant = getSharedPreferences("inspire_asus", Context.MODE_PRIVATE).getBoolean("instant_key" , true);
        Log.d("MyApplication" , "isEnableInstant = " +MyApplication.isEnableInstant);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
