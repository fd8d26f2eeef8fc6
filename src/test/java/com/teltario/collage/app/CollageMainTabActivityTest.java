/*
 * Checks that the launcher intent for the app's package opens CollageMainTabActivity. It then
 * checks that the home screen comes up with three labelled tabs, the first one selected, and the
 * grid button present.
 */
package com.teltario.collage.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;

import com.teltario.collage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CollageMainTabActivityTest {

    @Test
    public void launcherOpensHomeScreenWithThreeTabs() {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the manifest's MAIN and LAUNCHER activity, so null
        // here means no launcher entry is declared.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        assertEquals(CollageMainTabActivity.class.getName(), launch.getComponent().getClassName());

        // The activity is built from the launcher intent itself, so it starts as on a real launch
        // from the home screen.
        CollageMainTabActivity activity =
                Robolectric.buildActivity(CollageMainTabActivity.class, launch).setup().get();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals(app.getString(R.string.instant_menu), tabs.getTabAt(0).getText());
        assertEquals(app.getString(R.string.instant_menu_moment), tabs.getTabAt(1).getText());
        assertEquals(app.getString(R.string.instant_menu_mywork), tabs.getTabAt(2).getText());
        assertEquals(0, tabs.getSelectedTabPosition());
        assertNotNull(activity.findViewById(R.id.grid_button));
    }
}
