/*
 * Treats the app as a beta build when its own versionCode ends in 1. For example, 20011 gives true
 * and 20010 gives false; a failed package lookup gives false.
 */
package com.teltario.collage.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class DebugUtils {

	public static boolean isBETAApplication(Context context){
		boolean isBetaApp = false; 
		
        int versionCode;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            if(versionCode%10 == 1){ // check the last digit
            	isBetaApp = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }   
        return isBetaApp;
	}
}
