/*
 * Checks that push messages broadcast to the app appear in the UserVoice portal's Notifications
 * tab, newest first, and that only messages for this app's package are listed. A HelpServer reads
 * stub data on a local port, and its address is published in the uservoice.server system property
 * for the portal to read. The finally block stops the server and clears the property, so they
 * never outlive the test. The push helper sends each message and idles the looper so it is stored
 * before PortalCaller launches the portal. The test then polls the third page of the portal until
 * its list has rows.
 */
package com.teltario.push.messagemgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.teltario.collage.app.AboutActivity;
import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.activity.PortalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import uservoicecaller.PortalCaller;
import uservoiceserver.HelpServer;

/**
 * Messages handed to the push service stand-in are listed in the portal's Notifications tab.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageCenterTest {

    @Test
    public void notificationsTabListsThisAppsMessagesNewestFirstAndOpensOne() throws Exception {
        // Port 0 is passed, and the port actually used is read back with getPort after start.
        HelpServer server = new HelpServer(new File("stubs/uservoiceserver/data"), 0);
        server.start();
        System.setProperty("uservoice.server", "http://127.0.0.1:" + server.getPort());
        try {
            Application app = RuntimeEnvironment.getApplication();
            push(app, "Welcome", 1000L, "announcement", null);
            push(app, "Autumn", 2000L, "event", null);
            // This message names another package, so it is expected to be left out of the list.
            push(app, "Other app", 3000L, "tip", "com.example.other");

            Activity caller = Robolectric.buildActivity(PortalCaller.class, new Intent().putExtra("type", 0)).setup().get();
            Activity portal = Robolectric.buildActivity(PortalActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
            ((ViewPager) portal.findViewById(R.id.uf_sdk_view_pager)).setCurrentItem(2);
            RecyclerView list = null;
            // Polling stops once the list has children, or after 200 rounds of 50 ms looper time
            // plus 10 ms real sleep each.
            for (int i = 0; i < 200 && (list == null || list.getChildCount() == 0); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(10);
                list = (RecyclerView) portal.findViewById(R.id.recycler_view);
            }

            // Two rows are expected, with Autumn (time 2000) before Welcome (time 1000), which
            // makes the order newest first.
            assertEquals(2, list.getChildCount());
            assertEquals("Autumn", ((TextView) list.getChildAt(0).findViewById(R.id.message_title)).getText().toString());
            assertEquals("Welcome", ((TextView) list.getChildAt(1).findViewById(R.id.message_title)).getText().toString());
            // Clicking the Welcome card starts the activity named in its intent extra, which is
            // AboutActivity.
            list.getChildAt(1).findViewById(R.id.cv).performClick();
            Intent opened = shadowOf(portal).getNextStartedActivity();
            assertTrue(opened != null && AboutActivity.class.getName().equals(opened.getComponent().getClassName()));
        } finally {
            server.stop();
            System.clearProperty("uservoice.server");
        }
    }

    private static void push(Application app, String title, long time, String type, String packageName) {
        // The intent extra is an intent: URI naming this app's AboutActivity component. The
        // package extra is null for this app's messages.
        app.sendBroadcast(new Intent("com.teltario.push.MESSAGE").putExtra("title", title).putExtra("time", time)
                .putExtra("type", type).putExtra("package", packageName)
                .putExtra("intent", "intent:#Intent;component=" + app.getPackageName() + "/" + AboutActivity.class.getName() + ";end"));
        // sendBroadcast only queues the broadcast, and idling the main looper delivers it before
        // the next message is sent.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
