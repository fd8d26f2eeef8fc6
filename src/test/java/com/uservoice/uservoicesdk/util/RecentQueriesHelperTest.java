package com.uservoice.uservoicesdk.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecentQueriesHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void newestFirstWithoutRepeatsOrBlanks() {
        RecentQueriesHelper.saveRecentQuery(context, "grid");
        RecentQueriesHelper.saveRecentQuery(context, "sticker");
        RecentQueriesHelper.saveRecentQuery(context, "  Grid ");
        RecentQueriesHelper.saveRecentQuery(context, "   ");

        assertEquals(Arrays.asList("Grid", "sticker"), RecentQueriesHelper.getSavedRecentQueries(context));
    }

    @Test
    public void keepsOnlyTheLatestQueries() {
        for (int i = 0; i < RecentQueriesHelper.MAX_QUERIES + 2; i++) {
            RecentQueriesHelper.saveRecentQuery(context, "query " + i);
        }

        assertEquals(RecentQueriesHelper.MAX_QUERIES, RecentQueriesHelper.getSavedRecentQueries(context).size());
        assertEquals("query " + (RecentQueriesHelper.MAX_QUERIES + 1), RecentQueriesHelper.getSavedRecentQueries(context).get(0));
    }
}
