/*
 * Connects a Messenger reply flow to the collage app. On creation it records its task id, notes
 * whether it was opened to pick content for a thread, and launches the main tab screen. Other
 * screens share the static activity, path and task id, and set the path through setSendedData. The
 * next onResume either finishes on the back-pressed marker or hands the file to Messenger as a
 * JPEG, then clears the path and resets the stored task id to -1.
 */
package com.teltario.collage.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.teltario.collage.app.CollageMainTabActivity;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.messenger.MessengerThreadParams;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;

import java.io.File;

public class FbMessengerActivity extends Activity {

    public static FbMessengerActivity activity = null;
    public static int mTaskId = -1;
    private static String mPath = null;
    public boolean mPicking = false;

    public static void setSendedData(String path) {
        mPath = path;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static int getTaskId(Context c) {
        // Reads the stored id only while the cached value is -1; -2 means no id was ever stored.
        if(mTaskId == -1)
            mTaskId = c.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE).getInt("SHARE_PREF_MESSENGER_TASK_ID", -2);
        return mTaskId;
    }

    public static boolean isFinishShare(){
        // True when a path has been set and it is not the back-pressed marker.
        return mPath != null && !mPath.equals("BackPressed");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        this.activity = this;
        mPath = null;
        // Storing the task id lets getTaskId recover it after the static value is lost.
        mTaskId = this.getTaskId();
        getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE).edit().putInt("SHARE_PREF_MESSENGER_TASK_ID", mTaskId).apply();

        Intent mIntent = getIntent();
        if ("android.intent.action.PICK".equals(mIntent.getAction())) {
            MessengerThreadParams mThreadParams = MessengerUtils.getMessengerThreadParamsForIntent(mIntent);
            if (mThreadParams != null) {
                mPicking = true;
            }
        }
        // Only a fresh creation launches the main tab screen; a recreated instance finishes
        // itself.
        if (savedInstanceState == null) {
            Intent mainTabIntent = new Intent(this, CollageMainTabActivity.class);
            startActivity(mainTabIntent);
        } else {
            activity.finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onDestroy() {
        activity = null;
        mPath = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
        AppEventsLogger.activateApp(this);

        if(activity != null && mPath != null){
            if("BackPressed".equals(mPath)){
                activity.finish();
            } else {
                File savefile = new File(mPath);
                ShareToMessengerParams mShareToMessengerParams = ShareToMessengerParams.newBuilder(Uri.fromFile(savefile), "image/jpeg").setMetaData("{ \"image\" : \"collage\" }").build();
                MessengerUtils.finishShareToMessenger(getActivity(), mShareToMessengerParams);
            }
            // Clearing the path here means each path that is set is acted on at most once.
            mPath = null;
            getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE).edit().putInt("SHARE_PREF_MESSENGER_TASK_ID", -1).apply();
        }
    }
}
