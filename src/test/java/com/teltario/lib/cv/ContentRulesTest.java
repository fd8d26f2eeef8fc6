/*
 * Tests of content rules that need no purchase flow. They check how an index is filtered by type,
 * how an item's limited-free and hot-tag windows depend on the server time it is given, and how
 * the daily download allowance kept in shared preferences reopens. That last test drives
 * Downloader against a local content server, and its helper downloadPreview polls until the
 * callback reports.
 */
package com.teltario.lib.cv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.Gson;
import com.teltario.lib.cv.download.DownloadCallback;
import com.teltario.lib.cv.download.Downloader;
import com.teltario.lib.cv.parse.ContentParser;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.cv.parse.model.ContentSet;
import com.teltario.lib.cv.parse.model.ContentSetIndex;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentRulesTest {

    @Test
    public void indexGivesTheSetsOfTheAskedTypeOnly() {
        ContentParser parser = ContentParser.get(RuntimeEnvironment.getApplication(), null);
        // The index holds one sticker set and one set typed "Magazine".
        ContentSetIndex index = parser.getIndexByString("{\"types\":["
                + "{\"type\":\"sticker\",\"items\":[{\"id\":\"s1\",\"version\":\"2\",\"type\":\"sticker\",\"path\":\"sets/s.json\"}]},"
                + "{\"type\":\"Magazine\",\"items\":[{\"id\":\"m1\",\"version\":\"1\",\"type\":\"Magazine\",\"path\":\"sets/m.json\"}]}],"
                + "\"server_list\":[]}");
        ArrayList<ContentSet> stickers = parser.getSetsFromIndex(index, "sticker");
        assertEquals(1, stickers.size());
        assertEquals("s1", stickers.get(0).getID());
        assertEquals("2", stickers.get(0).getVersion());
        // The type match is case-sensitive, since "magazine" finds nothing.
        assertTrue(parser.getSetsFromIndex(index, "magazine").isEmpty());
        // A null index gives an empty list rather than failing.
        assertTrue(parser.getSetsFromIndex(null, "sticker").isEmpty());
        parser.releae();
    }

    @Test
    public void limitedFreeAndHotWindowsFollowTheServerTime() {
        ContentDataItem item = new Gson().fromJson(
                "{\"id\":\"x\",\"price\":true,\"limited_free\":[1000,2000],\"hottag_duration\":[1500,3000]}",
                ContentDataItem.class);
        // At 1200 the item is inside limited_free [1000, 2000] but before hottag_duration opens at
        // 1500.
        item.setServerTime(1200);
        assertTrue(item.isLimitedFree());
        assertFalse(item.getHotTag());
        // At 2000 the free window has closed, so its end is exclusive, and the hot window [1500,
        // 3000] is open.
        item.setServerTime(2000);
        assertFalse(item.isLimitedFree());
        assertTrue(item.getHotTag());
        // A server time of 0 falls before both windows.
        item.setServerTime(0);
        assertFalse(item.isLimitedFree());
        assertFalse(item.getHotTag());
    }

    @Test
    public void theDaysDownloadAllowanceComesBackADayAfterItsWindowOpened() throws Exception {
        // Port 0 lets the server take any free port, which getPort then reports.
        ContentServer server = new ContentServer(new File("stubs/contentserver/data"), 0).start();
        Application app = RuntimeEnvironment.getApplication();
        // A downloader left by an earlier test holds that run's context; this one is built anew.
        Downloader.get(app, null).release();
        Downloader downloader = Downloader.get(app, null);
        // One day in milliseconds, 86,400,000.
        long day = 24 * 60 * 60 * 1000L;
        // The window opened almost a day ago, and its allowance is used up to the byte.
        long opened = System.currentTimeMillis() - day + 3000;
        // A used size equal to the maximum marks the allowance as spent; commit writes it
        // synchronously before any download starts.
        app.getSharedPreferences("download_limit", Context.MODE_PRIVATE).edit()
                .putLong("download_limit_max_size", 1000).putLong("download_limit_size", 1000)
                .putLong("download_limit_timestamp", opened).commit();
        try {
            // The first download is asserted to succeed even though the allowance is used up.
            assertTrue(downloadPreview(downloader, server, "st_free_cats"));
            // Sleeps until 500 ms after the window's day has passed, about 3.5 s.
            Thread.sleep(opened + day - System.currentTimeMillis() + 500);
            // A day after the window opened, downloads made within it don't keep it shut.
            assertTrue(downloadPreview(downloader, server, "st_free_birds"));
        } finally {
            // Releasing and stopping in finally keeps a failed assertion from leaving the
            // downloader or the server to the next test.
            downloader.release();
            server.stop();
        }
    }

    private static boolean downloadPreview(Downloader downloader, ContentServer server, String id)
            throws Exception {
        // Builds an item with only an id, then points its preview at the local server and a file
        // in the cache directory.
        ContentDataItem item = new Gson().fromJson("{\"id\":\"" + id + "\"}", ContentDataItem.class);
        item.getPreview().setUrl("http://127.0.0.1:" + server.getPort() + "/PhotoCollage/previews/" + id + ".png");
        item.getPreview().setLocalPath(RuntimeEnvironment.getApplication().getCacheDir() + "/" + id);
        final Bundle[] result = new Bundle[1];
        downloader.downloadPreview(item, new DownloadCallback(RuntimeEnvironment.getApplication(),
                new DownloadCallback.DownloadListener() {
                    public void onSuccess(Bundle data) {
                        result[0] = data;
                    }

                    public void onFail(Bundle data) {
                        // A null failure bundle becomes an empty one, so the loop still ends and
                        // the result reads as a failure.
                        result[0] = data == null ? new Bundle() : data;
                    }
                }));
        // Polls every 20 ms for up to 15 s, idling the main looper so that callbacks posted there
        // are delivered.
        long end = System.currentTimeMillis() + 15000;
        while (result[0] == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Success is judged only by the presence of KEY_SUCCESS in the returned bundle.
        return result[0].containsKey("KEY_SUCCESS");
    }
}
