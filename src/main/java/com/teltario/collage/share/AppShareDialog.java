/*
 * Builds an image share chooser from every activity that accepts an image ACTION_SEND, minus the
 * excluded packages, ordered by how often each activity was picked before. Pick counts live in a
 * private preference file keyed by activity class name, next to a count of dialog shows. Choosing
 * a row bumps that row's count, stores it as the latest share through ShareHistory, and launches
 * the chosen activity with the given Uri. Dismissing the dialog empties and drops the item list.
 */
package com.teltario.collage.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;

import com.teltario.collage.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AppShareDialog extends AlertDialog.Builder {

	public final static String MIME_TYPE_IMAGE = "image/*";
	public final static String SHAREPREFS_NAME = "share-dialog-shareprefs";
	
    private final Activity mActivity;
    private final SharedPreferences mSharePrefs;
	
    private final static String SHAREPREFS_KEY_SHOWDIALOG = "show-count";
    /**
     * Filled by initialShareList before the sort, and the adapter is handed this same list; it is
     * set to null on dismiss, so nothing may read it after that.
     */
    private ArrayList<ShareItem> mShareItemList;
    private final static String OMLET_PKGNAME = "mobisocial.omlet";
    private final int OMLET_ON_TOP_TIMES = 3;
    
	/**
	 * Apps in excludedPackages (those the share page already shows) are left out of the list.
	 */
	public AppShareDialog(Activity activity, final Uri uri, List<String> excludedPackages) {
		super(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        mActivity = activity;
        mSharePrefs = activity.getSharedPreferences(SHAREPREFS_NAME, Context.MODE_PRIVATE);
        
		setTitle(R.string.share);
		initialShareList(excludedPackages);
		// Sorts in place so the most picked activities come first: counts 5, 0, 2 end up as 5, 2,
		// 0. The adapter is built after this, so it draws the sorted order.
		Collections.sort(mShareItemList, ShareItem.Comparators.ACCMULATE);
		
		ShareListAdapter shareListAdapter = new ShareListAdapter(mActivity, mShareItemList);
		
		setAdapter(shareListAdapter, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// which is the row position, and it indexes the same sorted list the adapter
				// draws, so the tapped row maps to the matching item.
				String appName = mShareItemList.get(which).appName;
				String pkgName = mShareItemList.get(which).pkgName;
				String clsName = mShareItemList.get(which).clsName;
				
				// The count is read fresh from preferences, not from the item, and stops at
				// Integer.MAX_VALUE so the increment cannot wrap to a negative number that would
				// sort this app last.
				int accmulate = mSharePrefs.getInt(clsName, 0);
                if (accmulate < Integer.MAX_VALUE) {
                    accmulate++;
                }
                // commit writes synchronously, so the new count is stored before the launch below
                // is posted.
                mSharePrefs.edit().putInt(clsName, accmulate).commit();
								
				ShareHistory shareHistory = new ShareHistory(mActivity);
				shareHistory.setShareHistory(appName, pkgName, clsName);
				
				final Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.setType(MIME_TYPE_IMAGE);
				// Naming the component sends the intent straight to the chosen activity instead of
				// opening the system chooser.
				ComponentName component= new ComponentName(mShareItemList.get(which).pkgName, mShareItemList.get(which).clsName);
				intent.setComponent(component);
				
				// Posting defers the launch until this click callback has returned; the options
				// menu is invalidated before that launch runs.
				Handler mHandler = new Handler();
		        mHandler.post(new Runnable() {
		            
		        	@Override
		            public void run() {
		        		mActivity.startActivity(intent);
		            }
		        });
		        mActivity.invalidateOptionsMenu();
			}
		});		
		
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The adapter holds this same list, so clearing it also empties the adapter's
				// data.
				mShareItemList.clear();
				mShareItemList = null;
			}
		});
	}
	
	@Override
    public AlertDialog show() {
        // Counts each show under its own key in the same file as the per-class pick counts, capped
        // at Integer.MAX_VALUE.
        final int showCount = mSharePrefs.getInt(SHAREPREFS_KEY_SHOWDIALOG, 0);
        if (showCount < Integer.MAX_VALUE) {
            mSharePrefs.edit().putInt(SHAREPREFS_KEY_SHOWDIALOG, showCount + 1).commit();
        }
        return super.show();
    }
	
	private void initialShareList(List<String> excludedPackages){
		
		mShareItemList = new ArrayList<ShareItem>();
		
		final PackageManager pm = mActivity.getPackageManager();
		final Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType(MIME_TYPE_IMAGE);
        
		// Flags of 0 return every matching activity, so one app can add several rows, each with
		// its own class name and count.
		List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
		
		for (ResolveInfo resolveInfo : resInfo) {
			// Exclusion matches whole package names, so every activity of an excluded package is
			// skipped.
			if (excludedPackages.contains(resolveInfo.activityInfo.packageName)) {
				continue;
			}
			Drawable icon = resolveInfo.loadIcon(pm);
			String title = resolveInfo.loadLabel(pm).toString();
			// Keyed by activity class name, the same key the click handler increments.
			int accumulate = mSharePrefs.getInt(resolveInfo.activityInfo.name, 0);
			mShareItemList.add(new ShareItem(title, icon, resolveInfo.activityInfo.name, resolveInfo.activityInfo.packageName, accumulate));
		}
	}
	
	// Moves Omlet to the top of the list for the first few dialog shows
	private void setOmletTop(){
		
		if(mSharePrefs.getInt(SHAREPREFS_KEY_SHOWDIALOG, 0) < OMLET_ON_TOP_TIMES){
			
			Iterator<ShareItem> iterator = mShareItemList.iterator();
			while (iterator.hasNext()) {
				ShareItem shareItem = iterator.next();
				
				if(shareItem.pkgName.equalsIgnoreCase(OMLET_PKGNAME)){
					mShareItemList.remove(shareItem);
					mShareItemList.add(0, shareItem);
					break;
				}
			}			
		}
	}

}
