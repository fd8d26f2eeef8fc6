/*
 * Stand-in for the push service, which can't be had. When a message arrives (a broadcast with the
 * action com.teltario.push.MESSAGE and the extras title, message, type: announcement, tip,
 * promotion or event, intent: an intent URI, e.g. intent:#Intent;component=PKG/CLASS;end, and
 * optionally package and long time), it stores it as the message centre's record (the Message
 * rows of the Sugar table message_v1 that MessageCenterManager reads), for this app unless another
 * package is named, at its arrival time unless one is given. The help portal's Notifications tab
 * lists the stored messages.
 */
package com.teltario.push;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.orm.StringUtil;
import com.teltario.push.messagemgr.db.MessageCenterManager;

public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The message centre opens its database and makes the table on first use.
        MessageCenterManager.getInstance(context).getAllMessages();
        ContentValues values = new ContentValues();
        values.put(StringUtil.toSQLName("title"), intent.getStringExtra("title"));
        values.put(StringUtil.toSQLName("message"), intent.getStringExtra("message"));
        values.put(StringUtil.toSQLName("notificationType"), intent.getStringExtra("type"));
        values.put(StringUtil.toSQLName("intentString"), intent.getStringExtra("intent"));
        values.put(StringUtil.toSQLName("time"), intent.getLongExtra("time", System.currentTimeMillis()));
        String packageName = intent.getStringExtra("package");
        values.put(StringUtil.toSQLName("packageName"), packageName != null ? packageName : context.getPackageName());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("sugar.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        try {
            db.insert("message_v1", null, values);
        } finally {
            db.close();
        }
    }
}
