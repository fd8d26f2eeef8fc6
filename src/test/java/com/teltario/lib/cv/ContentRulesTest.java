package com.teltario.lib.cv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;
import com.teltario.lib.cv.parse.ContentParser;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.cv.parse.model.ContentSet;
import com.teltario.lib.cv.parse.model.ContentSetIndex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentRulesTest {

    @Test
    public void indexGivesTheSetsOfTheAskedTypeOnly() {
        ContentParser parser = ContentParser.get(RuntimeEnvironment.getApplication(), null);
        ContentSetIndex index = parser.getIndexByString("{\"types\":["
                + "{\"type\":\"sticker\",\"items\":[{\"id\":\"s1\",\"version\":\"2\",\"type\":\"sticker\",\"path\":\"sets/s.json\"}]},"
                + "{\"type\":\"Magazine\",\"items\":[{\"id\":\"m1\",\"version\":\"1\",\"type\":\"Magazine\",\"path\":\"sets/m.json\"}]}],"
                + "\"server_list\":[]}");
        ArrayList<ContentSet> stickers = parser.getSetsFromIndex(index, "sticker");
        assertEquals(1, stickers.size());
        assertEquals("s1", stickers.get(0).getID());
        assertEquals("2", stickers.get(0).getVersion());
        assertTrue(parser.getSetsFromIndex(index, "magazine").isEmpty());
        assertTrue(parser.getSetsFromIndex(null, "sticker").isEmpty());
        parser.releae();
    }

    @Test
    public void limitedFreeAndHotWindowsFollowTheServerTime() {
        ContentDataItem item = new Gson().fromJson(
                "{\"id\":\"x\",\"price\":true,\"limited_free\":[1000,2000],\"hottag_duration\":[1500,3000]}",
                ContentDataItem.class);
        item.setServerTime(1200);
        assertTrue(item.isLimitedFree());
        assertFalse(item.getHotTag());
        item.setServerTime(2000);
        assertFalse(item.isLimitedFree());
        assertTrue(item.getHotTag());
        item.setServerTime(0);
        assertFalse(item.isLimitedFree());
        assertFalse(item.getHotTag());
    }
}
