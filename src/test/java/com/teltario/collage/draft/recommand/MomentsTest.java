/*
 * Drives the moments flow from the main screen to the recommendation page. A bundled face photo is
 * copied into app storage and registered through MediaStoreProvider. The main tab activity then
 * selects tab index 1 and clicks the floating button. The intent it starts is checked, then
 * replayed into RecommendInfoActivity, whose image must hold a bitmap and whose thumbnail file
 * must be non-empty. setUp clears the database helper singleton and makes AsyncTask work run
 * inline, so each test starts from a new helper and finishes its background work before asserting.
 */
package com.teltario.collage.draft.recommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;

import com.teltario.collage.R;
import com.teltario.collage.app.CollageMainTabActivity;
import com.teltario.phone.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class MomentsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears the private static singleton by reflection, so the next getInstance builds a
        // helper against this test's application.
        Field instance = RecommendDatabaseHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Runs every AsyncTask body on the calling thread. Background work is then done before the
        // next statement runs. tearDown resets this, so other tests keep the default executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void momentsButtonMakesAFilteredPhotoThatIsShown() throws Exception {
        File photo = new File(app.getFilesDir(), "DCIM/face.jpg");
        photo.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/p6/face.jpg")) {
            Files.copy(in, photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        MediaStoreProvider.install();
        MediaStoreProvider.add(app, photo, 1000);
        CollageMainTabActivity host = Robolectric.buildActivity(CollageMainTabActivity.class).setup().get();

        ((TabLayout) host.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // The button must already be visible after tab index 1 is selected, before it is clicked.
        View fab = host.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();

        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(RecommendInfoActivity.class.getName(), next.getComponent().getClassName());
        // The item arrives as a serializable extra under "INFO_ITEM". Its first original path must
        // be the photo registered above.
        RecommendInfoItem info = (RecommendInfoItem) next.getSerializableExtra("INFO_ITEM");
        assertEquals(photo.getPath(), info.getOriFilePath()[0]);

        // Building the activity from the captured intent replays the launch. Idling the main
        // looper then runs posted work, so the image is set before it is inspected.
        RecommendInfoActivity activity = Robolectric.buildActivity(RecommendInfoActivity.class, next)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ImageView image = (ImageView) activity.findViewById(R.id.recommand_info_block_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        // A missing file has length 0, so a positive length shows the thumbnail was actually
        // written.
        assertTrue(new File(info.getThumbnail()).length() > 0);
    }
}
