/*
 * Stores the latest share target (app label, package and activity class) in a private preference
 * file, each call overwriting the previous one, and reads the fields back one at a time.
 * containsShareHistory reports whether the stored package still has an activity that accepts an
 * image ACTION_SEND.
 */
package com.teltario.collage.share;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class ShareHistory {
	
	public static final String VIDEO_SHAREhISTORY = "video-sharehistory";
	
	private final Context mContext;
	
	private final SharedPreferences mPhotoSharePrefs;
	
	public ShareHistory(Context context){
		
		mContext = context;
		mPhotoSharePrefs = mContext.getSharedPreferences(VIDEO_SHAREhISTORY, Context.MODE_PRIVATE);
	}
	
	public void setShareHistory(String appName, String pkgName, String clsName){
		
		mPhotoSharePrefs.edit().putString("appName", appName).putString("pkgName", pkgName).putString("clsName", clsName).commit();	
	}
	
	public boolean containsShareHistory(){
		
		// With nothing stored the package is null, and the check below then returns false because
		// equals(null) never matches.
		String pkgName = mPhotoSharePrefs.getString("pkgName", null);		
		return checkAPExist(pkgName);
	}
	
	public String getAppName(){
		
		return mPhotoSharePrefs.getString("appName", null);
	}
	
	public String getPkgName(){
		
		return mPhotoSharePrefs.getString("pkgName", null);
	}

	public String getClsName(){
		
		return mPhotoSharePrefs.getString("clsName", null);
	}
	
	private boolean checkAPExist(String pkgName){
		
		// The cast requires the context to be a ContextWrapper, which an Activity is.
		PackageManager pkgManager = ((ContextWrapper)mContext).getPackageManager();
		Intent intent = new Intent(Intent.ACTION_SEND).setType(AppShareDialog.MIME_TYPE_IMAGE);
		List<ResolveInfo> resolveInfos = pkgManager.queryIntentActivities(intent, 0);
		boolean ret = false;
        
		for(int i = 0 ; i < resolveInfos.size() ; i++){
			String mPackageName = resolveInfos.get(i).activityInfo.packageName;
			if(mPackageName.equals(pkgName)){
				ret = true;
				break;
			}
		}
		return ret;
	}
}
