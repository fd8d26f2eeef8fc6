/*
 * Stores one received push message as a Sugar record in the message_v1 table and turns its stored
 * strings into actions. The saved intent string is rebuilt into an Intent and dispatched according
 * to the stored action type. The notification type string maps to a MessageType, and the big image
 * URL goes to the shared ImageLoader.
 */
package com.teltario.push.messagemgr.bean;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.orm.SugarRecord;
import com.orm.dsl.Table;

import java.util.Date;

@Table(name = "message_v1")
public class Message extends SugarRecord<Message> {
    private static final String TAG = Message.class.getName();

    private String title;
    private String message;
    private Date time;
    private String intentString;
    private String intentActionType;
    private String bigImageUrl;
    private String notificationType;
    private String packageName;

    /**
     * Rebuilds the Intent from the stored string through zIntent.toIntent; startIntent treats a
     * null result as nothing to launch.
     */
    public Intent getIntent(Context context) {
        return zIntent.toIntent(context, getIntentString());
    }

    /**
     * "service" starts a service and "broadcast" sends a broadcast; any other value, null
     * included, falls through to startActivity.
     */
    public void startIntent(Context context) {
        Intent intent = getIntent(context);

        if (intent != null) {
            String type = getIntentActionType();

            // use zIntent's intent action as Intent type, not real Intent action
            if (TextUtils.equals(type, "service")) {
                Log.d(TAG, "startService");
                context.startService(intent);

            } else if (TextUtils.equals(type, "broadcast")) {
                Log.d(TAG, "sendBroadcast");
                context.sendBroadcast(intent);

            } else {
                // default use startActivity
                Log.d(TAG, "startActivity");
                context.startActivity(intent);
            }
        }
    }

    public enum MessageType {
        NONE, ANNOUNCEMENT, TIP, PROMOTION, EVENT;

        /**
         * Matching is exact and case-sensitive, so null, "Tip" or any unlisted string gives NONE.
         */
        public static MessageType typeOf(String type) {
            if (type != null) {
                switch (type) {
                    case "announcement":
                        return ANNOUNCEMENT;

                    case "tip":
                        return TIP;

                    case "promotion":
                        return PROMOTION;

                    case "event":
                        return EVENT;
                }
            }

            return NONE;
        }
    }

    /**
     * Loads asynchronously through the ImageLoader singleton, which must already be initialised,
     * as MessageMgrInit does.
     */
    public void loadBigPicture(ImageView target) {
        ImageLoader.getInstance().displayImage(getBigImageUrl(), target);
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public Date getTime() {
        return time;
    }

    public String getNotificationType() {
        return notificationType;
    }

    /**
     * Derived on every call from notificationType rather than stored; typeOf does the mapping.
     */
    public MessageType getMessageType() {
        return MessageType.typeOf(getNotificationType());
    }

    public String getBigImageUrl() {
        return bigImageUrl;
    }

    public String getIntentActionType() {
        return intentActionType;
    }

    public String getIntentString() {
        return intentString;
    }
}
