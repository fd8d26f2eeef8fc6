package com.teltario.collage.draft.mywork;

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
import android.text.TextPaint;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.collage.R;
import com.teltario.collage.share.ShareHistory;
import com.teltario.collage.share.ShareItem;
import com.teltario.collage.share.ShareListAdapter;
import com.teltario.collage.util.Utils;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each constructor builds the whole dialog (title, items, click and dismiss handlers), so callers
 * only need to call show().
 */
public class MyWorkShareDialog extends AlertDialog.Builder {

    private final Activity mActivity;
    /**
     * Kept in the sorted order given to the adapter; a click's position is used as an index into
     * this list.
     */
    private ArrayList<ShareItem> mShareItemList;
    /**
     * Holds one use count per activity class name, plus the "mywork-show-count" entry written by
     * show().
     */
    private final SharedPreferences mSharePrefs;
    /**
     * Must be set before initialShareList runs, because the list query reads it; only the
     * single-Uri constructor sets it.
     */
    private boolean mIsVr360 = false;

    /**
     * Multi-image variant: every Uri goes into EXTRA_STREAM as a parcelable list, there is no
     * special-package branch, and mIsVr360 keeps its false default.
     */
    public MyWorkShareDialog(final Activity activity, final ArrayList<Uri> uri,
        final String action) {
        super(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        this.mActivity = activity;
        mSharePrefs = activity.getSharedPreferences("mywork-share-dialog-shareprefs",
                Context.MODE_PRIVATE);

        setTitle(R.string.mywork_share_dialog_title);
        initialShareList(action);
        // Sorting happens before the adapter is created, so adapter positions and list indexes
        // line up.
        Collections.sort(mShareItemList, ShareItem.Comparators.ACCMULATE);
        ShareListAdapter shareListAdapter = new ShareListAdapter(mActivity, mShareItemList);
        setAdapter(shareListAdapter, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // which is the position in the sorted list, so the same entry supplies the label,
                // the package and the class.
                String mName = mShareItemList.get(which).appName;
                String pName = mShareItemList.get(which).pkgName;
                String cName = mShareItemList.get(which).clsName;

                int count = mSharePrefs.getInt(cName, 0);
                // Saturating increment: a stored count of Integer.MAX_VALUE stays there instead of
                // wrapping to a negative number that would upset the count-based ordering.
                count = count < Integer.MAX_VALUE ? count + 1 : count;
                mSharePrefs.edit().putInt(cName, count).apply();

                ShareHistory mShareHistory = new ShareHistory(mActivity);
                mShareHistory.setShareHistory(mName, pName, cName);

                final Intent intent = new Intent();
                intent.setAction(action);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uri);
                if (mIsVr360) {
                }
                intent.setType("image/*");

                // An explicit component sends the intent only to the chosen activity, not to the
                // system chooser.
                ComponentName name = new ComponentName(mShareItemList.get(which).pkgName,
                        mShareItemList.get(which).clsName);
                intent.setComponent(name);
                // If the check fails, a generic error toast is shown and nothing is launched.
                if (Utils.isIntentAvailable(mActivity, intent)) {
                    (new Handler()).post(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.startActivity(intent);
                        }
                    });
                } else {
                    Toast.makeText(activity,
                            activity.getResources().getString(R.string.exception_message_generic),
                            Toast.LENGTH_LONG).show();
                }
                // Runs whether or not the launch happened, so the host activity rebuilds its
                // options menu after every pick.
                mActivity.invalidateOptionsMenu();
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                // Empties and drops the item list once the dialog is gone; the click handler reads
                // this field, so it must not run after dismissal.
                mShareItemList.clear();
                mShareItemList = null;
            }
        });
    }

    /**
     * Single-image share that is not flagged as VR360.
     */
    public MyWorkShareDialog(final Activity activity, final Uri uri, final String action) { 
        this(activity, uri, action, false);
    }
    /**
     * Single-image variant; it stores isVr360 before building the list and sends items from the
     * named package through MessengerUtils instead of a plain intent.
     */
    public MyWorkShareDialog(final Activity activity, final Uri uri, final String action, boolean isVr360) { 
        super(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        this.mActivity = activity;
        this.mIsVr360 = isVr360;
        mSharePrefs = activity.getSharedPreferences("mywork-share-dialog-shareprefs",
                Context.MODE_PRIVATE);

        setTitle(R.string.mywork_share_dialog_title);
        initialShareList(action);
        Collections.sort(mShareItemList, ShareItem.Comparators.ACCMULATE);
        ShareListAdapter shareListAdapter = new ShareListAdapter(mActivity, mShareItemList);
        setAdapter(shareListAdapter, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                String mName = mShareItemList.get(which).appName;
                String pName = mShareItemList.get(which).pkgName;
                String cName = mShareItemList.get(which).clsName;

                int count = mSharePrefs.getInt(cName, 0);
                count = count < Integer.MAX_VALUE ? count + 1 : count;
                mSharePrefs.edit().putInt(cName, count).apply();

                ShareHistory mShareHistory = new ShareHistory(mActivity);
                mShareHistory.setShareHistory(mName, pName, cName);
                // For this package the image is turned into a file Uri through Utils.toFileURI,
                // given a permission grant by Utils.grantFileUriPermission, and passed to
                // MessengerUtils.shareToMessenger as image/jpeg with a small JSON metadata string.
                if (pName.equals("com.facebook.orca")) {
                    Uri shareImageUri = Uri.fromFile(new File(Utils.toFileURI(mActivity, uri)));
                    shareImageUri = Utils.grantFileUriPermission(getContext(), shareImageUri);
                    final ShareToMessengerParams shareToMessengerParams =
                            ShareToMessengerParams.newBuilder(shareImageUri, "image/jpeg")
                                    .setMetaData("{ \"image\" : \"photocollage\" }").build();
                    MessengerUtils.shareToMessenger(mActivity,
                            10,
                            shareToMessengerParams);
                } else {

                    // The Uri passes through Utils.grantFileUriPermission first, and the result is
                    // sent as a single EXTRA_STREAM value rather than a list.
                    Uri shareImageUri = Utils.grantFileUriPermission(getContext(), uri);

                    final Intent intent = new Intent();
                    intent.setAction(action);
                    intent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
                    if (mIsVr360) {
                    }
                    intent.setType("image/*");

                    ComponentName name = new ComponentName(mShareItemList.get(which).pkgName,
                            mShareItemList.get(which).clsName);
                    intent.setComponent(name);
                    if (Utils.isIntentAvailable(mActivity, intent)) {
                        (new Handler()).post(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.startActivity(intent);
                            }
                        });
                    } else {
                        Toast.makeText(activity,
                                activity.getResources().getString(R.string.exception_message_generic),
                                Toast.LENGTH_LONG).show();
                    }
                }

                mActivity.invalidateOptionsMenu();
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                mShareItemList.clear();
                mShareItemList = null;
            }
        });
    }

    /**
     * Counts every opening under "mywork-show-count", with the same saturating increment, before
     * the dialog is created and shown.
     */
    @Override
    public AlertDialog show() {
        int count = mSharePrefs.getInt("mywork-show-count", 0);
        count = count < Integer.MAX_VALUE ? count + 1 : count;
        mSharePrefs.edit().putInt("mywork-show-count", count).apply();
        return super.show();
    }

    private void initialShareList(final String action) {
        mShareItemList = new ArrayList<>();
        PackageManager packageManager = mActivity.getPackageManager();
        final Intent intent = new Intent();
        intent.setAction(action);
        if (mIsVr360) {
        }
        intent.setType("image/*");
        List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(intent, 0);
        
        // Activities from two named packages are always skipped. With ACTION_SEND_MULTIPLE, the
        // package that the single-image path routes through MessengerUtils is skipped too.
        for (ResolveInfo resolveInfo : resInfoList) {
            if (resolveInfo.activityInfo.packageName
                    .equalsIgnoreCase("com.teltario.collage"))
                continue;
            if (resolveInfo.activityInfo.packageName
                    .equalsIgnoreCase("com.teltario.microfilm"))
                continue;
            if (action.equalsIgnoreCase(Intent.ACTION_SEND_MULTIPLE)
                    && resolveInfo.activityInfo.packageName
                            .equalsIgnoreCase("com.facebook.orca"))
                continue;
                
            Drawable drawable = resolveInfo.loadIcon(packageManager);
            // Newlines are removed so a multi-line label fits on one row.
            String name = resolveInfo.loadLabel(packageManager).toString()
                    .replace("\n", "");
            
            // Width is measured with the default paint of a new TextView, not the adapter's own
            // row view.
            TextView tv = new TextView(mActivity);
            TextPaint textPaint = tv.getPaint();
            float textWidth = textPaint.measureText(name);
        
            // shorten labels wider than 90% of the item text width
            if (textWidth > (int) (mActivity.getResources().getDimension(
                    R.dimen.share_dialog_item_text_width) * 0.9)) {
                // The label is cut in proportion to the overflow: with a 200 px item width the
                // limit is 180; a 30-character label measuring 240 px gives ratio 0.75 and keeps
                // 22 characters plus "...".
                double ratio = (mActivity.getResources().getDimension(
                        R.dimen.share_dialog_item_text_width) * 0.9) / textWidth;
                name = name.substring(0, (int) (name.length() * ratio)) + "...";
            }
        
            // Read under the activity class name, which is the same key the click handler
            // increments; this is the count the ACCMULATE sort sees.
            int count = mSharePrefs.getInt(resolveInfo.activityInfo.name, 0);
            mShareItemList.add(new ShareItem(name, drawable, resolveInfo.activityInfo.name,
                    resolveInfo.activityInfo.packageName, count));
        }
    }

}
