/*
 * Reads stored push messages for display, newest first and capped at 50 rows, either across all
 * packages or for one package name. Building a manager runs MessageMgrInit.init, so the database
 * and the image loader are configured before any query.
 */
package com.teltario.push.messagemgr.db;

import android.content.Context;

import com.teltario.push.messagemgr.MessageMgrInit;
import com.teltario.push.messagemgr.bean.Message;
import com.orm.StringUtil;

import java.util.List;

/**
 * manager Message stored in Message Center
 */
public class MessageCenterManager {
    private static MessageCenterManager defaultInstance;

    /**
     * Lazily creates one shared instance; only the first caller's Context reaches
     * MessageMgrInit.init.
     */
    public static MessageCenterManager getInstance(Context context) {
        if (defaultInstance == null) {
            synchronized (MessageCenterManager.class) {
                if (defaultInstance == null) {
                    defaultInstance = new MessageCenterManager(context);
                }
            }
        }

        return defaultInstance;
    }

    public MessageCenterManager(Context context) {
        MessageMgrInit.init(context);
    }

    public List<Message> getAllMessages() {
        return Message.find(
                Message.class,
                null,
                null,
                null,
                "time DESC",
                "50");
    }

    /**
     * The field name is converted to the column name Sugar uses, and the package name is bound as
     * a query argument instead of being spliced into the SQL.
     */
    public List<Message> getAllMessages(String packageName) {
        return Message.find(
                Message.class,
                StringUtil.toSQLName("packageName") + " = ?",
                new String[]{packageName},
                null,
                "time DESC",
                "50");
    }
}
