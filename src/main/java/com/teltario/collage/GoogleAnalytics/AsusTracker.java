/*
 * Sends Google Analytics screen views and events, using one of two tracker IDs chosen by the build
 * type. Both send methods first check the same gate: isEnable, computed once from GeoInfo.isCTA
 * when the class loads, plus fresh checks that GeoInfo.isCNSku and isCTA are false. When the gate
 * fails, they only log. Otherwise getTrackerInstance makes a new Tracker, stores it in the static
 * field for the build type and returns it. Destory later nulls both fields. TrackerEvents holds
 * the category, action and label strings that callers pass in.
 */
package com.teltario.collage.GoogleAnalytics;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.teltario.collage.util.GeoInfo;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AsusTracker {
    private static final String TRACKER_ID_user = "UA-00000000-1";
    private static final String TRACKER_ID_userdebug = "UA-00000000-2";
    public static final String TAG = "AsusTracker";

    /**
     * True only when Build.TYPE is exactly "user"; every other build type, such as userdebug or
     * eng, uses the second tracker ID.
     */
    private static boolean UserTracker = Build.TYPE.equals("user");
    /**
     * Evaluated once at class load; it is public and non-final, so callers can turn sending off at
     * runtime.
     */
    public static boolean isEnable = ! GeoInfo.isCTA();
    /**
     * Hold the most recent tracker made for each ID until Destory clears them.
     */
    private static Tracker mTracker_user = null;
    private static Tracker mTracker_userdebug = null;
    
    /**
     * Shared string constants; the Category_, Action_ and Label_ prefixes show which hit field
     * each one fills.
     */
    public static class TrackerEvents {
        public static final String Category_Main_Page_Botton = "Main Page Button";
        public static final String Label_Encourage_Us = "Encourage Us";
        public static final String Action_Select = "Action Select";

        public static final String Category_Save_Grid = "Save Grid";
        public static final String Category_Save_Magazine = "Save Magazine";
        public static final String Category_Save_Fx = "Save Fx";

        //Funtion Select Category
        public static final String Category_Function_Select = "Function Select";
        public static final String Label_Grid_Function = "Grid Function";
        public static final String Label_Corner_Function = "Corner Function";
        public static final String Label_Sticker_Function = "Sticker Function";
        public static final String Label_Text_Function = "Text Function";
        public static final String Label_Background_Function = "Background Function";
        public static final String Label_Ratio_Function = "Ratio Function";
        public static final String Label_Filter_Function = "Filter Function";

        //Template Select Category
        public static final String Category_Template_Select = "Template Select";
        public static final String Label_Grid_Template = "Grid";
        public static final String Label_Magazine_Template = "Magazine";
        public static final String Label_Fx_Template = "PhotoEffects";

        //Progress Change Category
        public static final String Category_Progress_Change = "Progress Change";

        //Edit Page Button
        public static final String Category_Edit_Page_Botton = "Edit Page Button";
        public static final String Action_Save = "Action Save";
        public static final String Action_Share = "Action Share";
        public static final String Action_Delete = "Action Delete";

        //Share Page Button
        public static final String Category_Share_Page_Botton = "Share Page Button";

        //Sticker Page Button
        public static final String Category_Save_Sticker = "Save Sticker";

        //Font Page Button
        public static final String Category_Save_Font = "Save Font";

        //Font Page Button
        public static final String Label_Text_Font = "Text Font";
        public static final String Label_Text_Color = "Text Color";
    }
    
    /**
     * value only appears in the log line; the built hit carries category, action and label.
     */
    public static void sendEvents(Context context,String category, String action, String label, Long value) {
        // isCTA is checked again even though isEnable already used it at class load, so setting
        // isEnable back to true does not skip that check.
        if (isEnable && !GeoInfo.isCNSku() && !GeoInfo.isCTA()) {
            Tracker t = getTrackerInstance(context);
            t.send((new HitBuilders.EventBuilder()).setCategory(category).setAction(action).setLabel(label).build());

            Log.d(TAG, "Send Event: " + category + " , " + action + " , " + label + " , " + value);
        }
        else {
            Log.d(TAG,"Inspire is false");
        }
    }
    
    /**
     * A new tracker is requested on every call instead of reusing the stored one, so each send
     * gets a fresh Tracker.
     */
    private static Tracker getTrackerInstance(Context context){
        if(UserTracker){
            mTracker_user = GoogleAnalytics.getInstance(context).newTracker(TRACKER_ID_user);
            return mTracker_user;
        }else{
            mTracker_userdebug  = GoogleAnalytics.getInstance(context).newTracker(TRACKER_ID_userdebug);
            return mTracker_userdebug;
        }
    }
    
    /**
     * After this, the next send simply creates a new tracker through getTrackerInstance.
     */
    public static void Destory(){
        if(mTracker_user != null)
            mTracker_user = null;
        if(mTracker_userdebug != null)
            mTracker_userdebug = null;
    }

    public static void sendView(Context context,String path) {
        if (isEnable && !GeoInfo.isCNSku() && !GeoInfo.isCTA()) {
            Log.i("TAG", "AsusTracker sedView :"+path);
            Tracker t = getTrackerInstance(context);
            // The screen name is set on the tracker before the hit is built, so the AppViewBuilder
            // hit reports path as the screen.
            t.setScreenName(path);
            t.send(new HitBuilders.AppViewBuilder().build());
        }
        else {
            Log.d(TAG,"Inspire is false");
        }
    }
   
}
