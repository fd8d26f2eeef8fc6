/*
 * Sends the user to the Play Store page of a package so they can rate it, with an entry point that
 * shows the rating dialog first. showEncourageUsDialog builds a RecommandDialogFragment, and that
 * dialog's rate buttons call back into encourageus. encourageus can log an analytics event, then
 * tries three launch targets in turn: the Play Store app's own activity, any handler of the web
 * URL, and finally any handler of the market URI. A HUD hint is posted with a delay only when the
 * first target started. The nested classes hold the analytics category, action and label strings.
 */
package com.uservoice.uservoicesdk.encourageus;

import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.uservoice.uservoicesdk.ga.GAManager;
import com.uservoice.uservoicesdk.util.HudToastAnimation;

import java.util.List;

public class EncourageUsUtils {

    public static final boolean RATING = false;
    public static final String TAG = "EncourageUsUtils";

    static class Rating {
        public static final String EVENT_CATEGORY = "encourage_us";
        public static final String EVENT_ACTION_VIEW = "action_view";
        public static final String EVENT_ACTION_RATE = "action_rate";
        public static final String EVENT_LABEL_ORIGING = "style_original";
        public static final String EVENT_LABEL_NEW = "style_new";
        public static final String KEY = "new_style";
    }

    static class RateUsNow {

        public static final String EVENT_CATEGORY = "rate_us_dialog";
        public static final String EVENT_ACTION_VIEW = "action_view_dialog";
        public static final String EVENT_ACTION_RATE = "action_rate_us_now";
        public static final String EVENT_LABEL_ORIGING = "label_style_original";
        public static final String EVENT_LABEL_NEW = "label_style_new";
        public static final String KEY = "rate_us_new_style";

    }


    /**
     * Always builds the dialog with analytics off and the new layout on; only the checkbox flag
     * comes from the caller, and the fragment manager's class name serves as the tag.
     */
    public static void showEncourageUsDialog(Context context, FragmentManager fragmentManager,
                                             String packagename, boolean checkbox) {

        RecommandDialogFragment dialogFragment = RecommandDialogFragment.newInstance(packagename, false, true, checkbox);
        dialogFragment.show(fragmentManager, fragmentManager.getClass().getName());

    }


    /**
     * ga only decides whether an event is sent and newstyle only picks its label; the store launch
     * below runs either way.
     */
    public static void encourageus(Context context, String packagename, boolean ga, boolean newstyle) {

        if (ga && GAManager.isGAEnable()) {
            String labeltext = "";
            if (newstyle) {
                labeltext = RateUsNow.EVENT_LABEL_NEW;
            } else {
                labeltext = RateUsNow.EVENT_LABEL_ORIGING;
            }
            Log.d(TAG, "send ga {" + RateUsNow.EVENT_CATEGORY + ", " + RateUsNow.EVENT_ACTION_RATE + ", " + labeltext + "}");
            GAManager.sendGeneralGA(context, "UA-XXXXXXXX-X", RateUsNow.EVENT_CATEGORY, RateUsNow.EVENT_ACTION_RATE, labeltext);
        }

        // The HUD hint is only shown when the Play Store app was opened directly
        boolean needShowHod = true;
        try {
            String url = "market://details?id=" + packagename;
            Intent i;
            i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse(url));
            // Pins the intent to the Play Store app's activity, so startActivity throws
            // ActivityNotFoundException when that app or activity is absent and control moves to
            // the fallbacks.
            i.setClassName("com.android.vending", "com.google.android.finsky.activities.MainActivity");
            context.startActivity(i);
        } catch (ActivityNotFoundException anfe) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String url = "https://play.google.com/store/apps/details?id=" + packagename;
            Uri uri = Uri.parse(url);
            webIntent.setData(uri);
            // Resolves the web URL before launching, because calling startActivity with no
            // matching activity would throw again from inside this catch block.
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(webIntent, 0);
            if (list.size() == 0) {
                // Last resort is the same market URI without a fixed class, so any app that
                // handles it may open; when none resolves, only a log line is written.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagename));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                List<ResolveInfo> listIntent = context.getPackageManager().queryIntentActivities(intent, 0);
                if (listIntent.size() == 0) {
                    Log.d(TAG, "No activity can handle this intent:" + intent.toString());
                } else {
                    context.startActivity(intent);
                }
                needShowHod = false;
            } else {
                context.startActivity(webIntent);
                needShowHod = false;
            }
        }

        if (needShowHod) {
            // The hint runs 1700 ms later on the Looper of the calling thread, which new Handler()
            // requires that thread to have.
            new Handler().postDelayed(new HudToastAnimation(context), 1700);

        }

    }

}
