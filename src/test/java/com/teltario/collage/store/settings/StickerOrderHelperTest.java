/*
 * Checks that StickerOrderHelper.sortById puts ids missing from the saved order ahead of the saved
 * ones, and keeps the saved ones in their saved order.
 */
package com.teltario.collage.store.settings;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StickerOrderHelperTest {

    @Test
    public void savedOrderIsKeptAndNewSetsComeFirst() {
        Application app = RuntimeEnvironment.getApplication();
        // The order saved is b then a, and c is not in it.
        StickerOrderHelper.saveOrder(app, new ArrayList<>(Arrays.asList("b", "a")));

        ArrayList<StickerOrderHelper.StickerOrderObject> list = new ArrayList<>();
        for (String id : new String[] {"a", "c", "b"}) {
            list.add(new StickerOrderHelper.StickerOrderObject(id, null));
        }
        // Sorting a, c, b gives c, the unsaved id, first, followed by b and a as they were saved.
        StickerOrderHelper.sortById(app, list);

        ArrayList<String> ids = new ArrayList<>();
        for (StickerOrderHelper.StickerOrderObject object : list) {
            ids.add(object.id);
        }
        assertEquals(Arrays.asList("c", "b", "a"), ids);
    }
}
