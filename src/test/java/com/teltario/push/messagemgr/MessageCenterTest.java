package com.teltario.push.messagemgr;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.orm.SugarApp;
import com.teltario.push.messagemgr.bean.Message;
import com.teltario.push.messagemgr.db.MessageCenterManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageCenterTest {

    @Test
    public void messageCentreListsThisAppsMessagesNewestFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both are process-wide; MessageMgrInit sets them up for the first app it meets.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        Field helper = SugarApp.class.getDeclaredField("sHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        MessageCenterManager manager = new MessageCenterManager(app);
        // The table is made on first use; a push service fills it.
        manager.getAllMessages();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("sugar.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        insert(db, "Old tip", 1000L, "tip", app.getPackageName());
        insert(db, "New event", 2000L, "event", app.getPackageName());
        insert(db, "Other app", 3000L, "tip", "com.example.other");
        db.close();

        List<Message> mine = manager.getAllMessages(app.getPackageName());

        assertEquals(2, mine.size());
        assertEquals("New event", mine.get(0).getTitle());
        assertEquals(Message.MessageType.EVENT, mine.get(0).getMessageType());
        assertEquals(2000L, mine.get(0).getTime().getTime());
        assertEquals(3, manager.getAllMessages().size());
    }

    private static void insert(SQLiteDatabase db, String title, long time, String type, String pkg) {
        ContentValues values = new ContentValues();
        values.put("TITLE", title);
        values.put("TIME", time);
        values.put("NOTIFICATION_TYPE", type);
        values.put("PACKAGE_NAME", pkg);
        db.insert("message_v1", null, values);
    }
}
