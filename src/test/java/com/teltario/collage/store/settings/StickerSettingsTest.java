/*
 * Drives StickerSettingsActivity against a local ContentServer reached through the HTTP proxy
 * properties, with the same vendor reset, billing install and account permission as the store
 * tests. One test restores purchases with nothing bought and checks that the download-all count
 * and the list are zero. The other test downloads the free set through the vendor and drags the
 * second row to the top, then checks the saved order and that it holds after reopening. recorder()
 * turns a callback interface into a proxy that logs each call by method name. waitFor() polls such
 * logs and screen state, idling the main looper between tries.
 */
package com.teltario.collage.store.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.teltario.collage.R;
import com.teltario.collage.cv.ContentVendorHelper;
import com.teltario.lib.cv.Constants;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataItem;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Sticker settings against the content server stand-in: restore and download all (unpaid), and
 * reorder by dragging.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerSettingsTest {
    private ContentServer mServer;
    /**
     * Both tests set this through open(), and tearDown closes it without a null check.
     */
    private ActivityController<StickerSettingsActivity> mSettings;

    @Before
    public void setUp() throws Exception {
        mServer = new ContentServer(new File("stubs/contentserver/data"), 0).start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
        new File(Constants.TEST.PATH_TEST).mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        // A vendor left by an earlier test was built for another run; the next one reads the switch.
        ContentVendor.getInstance(app, "PhotoCollage").deinit();
        InAppBillingServiceStandIn.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    @After
    public void tearDown() {
        // Only the last controller from open() is closed here, which is why the drag test closes
        // its first one itself.
        mSettings.pause().stop().destroy();
        ContentVendorHelper.getInstance(RuntimeEnvironment.getApplication(), null).deinit();
        mServer.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void restoreFindsNothingBoughtSoThereIsNothingToDownload() throws Exception {
        final StickerSettingsActivity settings = open();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The menu item shows only once the screen has finished its setup, so it is waited
                // for before being clicked.
                return shadowOf(settings).getOptionsMenu().findItem(R.id.goto_store).isVisible();
            }
        });
        shadowOf(settings).clickMenuItem(R.id.goto_store);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The restore is done when nogp_image becomes visible.
                return settings.findViewById(R.id.nogp_image).getVisibility() == View.VISIBLE;
            }
        });
        TextView downloadAll = (TextView) settings.findViewById(R.id.btn_download_all);
        // download_all_content is a format string, and with nothing bought it is filled with 0.
        assertEquals(String.format(settings.getString(R.string.download_all_content), 0), downloadAll.getText().toString());
        assertEquals(0, ((ListView) settings.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void draggedOrderIsKept() throws Exception {
        // The free set is downloaded before the screen opens, so the list starts with two rows.
        downloadFreeCats();
        final StickerSettingsActivity settings = open();
        final ListView list = (ListView) settings.findViewById(android.R.id.list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 2;
            }
        });
        // Row tags are set ids, and st_free_cats starts at the top.
        assertEquals("st_free_cats", list.getChildAt(0).getTag());
        // Long-clicking row 1 begins the drag of the second set.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        View top = list.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // The move and up events land 1 px below the top of row 0, dropping the dragged row into
        // first place.
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, top.getTop() + 1, 0));
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, top.getTop() + 1, 0));
        // The drop saves the new order at once, and key STICKER_ORDER0 holds the first id.
        assertEquals("st02092315010", settings.getSharedPreferences("STICKER_SETTINGS", Context.MODE_PRIVATE)
                .getString("STICKER_ORDER0", null));

        // open() overwrites mSettings, so the first screen is closed here and tearDown later
        // closes the reopened one.
        mSettings.pause().stop().destroy();
        final ListView reopened = (ListView) open().findViewById(android.R.id.list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return reopened.getChildCount() == 2;
            }
        });
        assertEquals("st02092315010", reopened.getChildAt(0).getTag());
    }

    private StickerSettingsActivity open() {
        mSettings = Robolectric.buildActivity(StickerSettingsActivity.class).setup();
        return mSettings.get();
    }

    /** Fetches the list and the free set through the vendor, as the store page does. */
    private static void downloadFreeCats() throws Exception {
        ContentVendor vendor = ContentVendorHelper.getInstance(RuntimeEnvironment.getApplication(), null);
        final Map<String, Object[]> calls = new HashMap<>();
        // The list request reports through onUpdateContentList, whose first argument is a Bundle
        // with the items under KEY_ITEMS_DATA.
        vendor.getList("sticker", recorder(ContentVendor.OnVendorCallback.class, calls), true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return calls.containsKey("onUpdateContentList");
            }
        });
        ArrayList<ContentDataItem> items = ((Bundle) calls.get("onUpdateContentList")[0]).getParcelableArrayList("KEY_ITEMS_DATA");
        // Downloads the first listed item, and the wait ends when onUpdateContent has been called.
        vendor.getContent(items.get(0), recorder(ContentVendor.OnContentCallback.class, calls));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return calls.containsKey("onUpdateContent");
            }
        });
    }

    /** A callback that only records what it was called with. */
    static <T> T recorder(Class<T> type, final Map<String, Object[]> calls) {
        // Each call stores its arguments under the method name, so a repeated call keeps only its
        // latest arguments; null is returned for every method.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                calls.put(method.getName(), args);
                return null;
            }
        }));
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls with a 15 s limit, and each failed check idles the main looper and then sleeps 20
        // ms before trying again.
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
