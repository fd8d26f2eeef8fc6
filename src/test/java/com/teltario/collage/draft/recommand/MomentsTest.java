package com.teltario.collage.draft.recommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.teltario.collage.R;
import com.teltario.collage.draft.recommand.Template.Filter.OnePhotoFilterTemplate;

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
        Field instance = RecommendDatabaseHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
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
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        new OnePhotoFilterTemplate(host, null).generateTemplate(new String[]{photo.getPath()});

        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(RecommendInfoActivity.class.getName(), next.getComponent().getClassName());
        RecommendInfoItem info = (RecommendInfoItem) next.getSerializableExtra("INFO_ITEM");
        assertEquals(photo.getPath(), info.getOriFilePath()[0]);

        RecommendInfoActivity activity = Robolectric.buildActivity(RecommendInfoActivity.class, next)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ImageView image = (ImageView) activity.findViewById(R.id.recommand_info_block_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        assertTrue(new File(info.getThumbnail()).length() > 0);
    }

    @Test
    public void momentRowsAreWrittenReadAndDeleted() {
        RecommendDatabaseHelper db = RecommendDatabaseHelper.getInstance(app);
        String[] c = db.getColumn();
        ContentValues v = new ContentValues();
        v.put(c[1], "grid_1");
        v.put(c[2], "20240102_101500");
        v.put(c[3], "/data/grid_1.jpg");
        v.put(c[4], 100);
        v.put(c[5], 4);
        v.put(c[6], "grid_1.txt");
        v.put(c[7], true);
        db.insert(v);

        int id;
        try (Cursor cursor = db.query(null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("grid_1.txt", cursor.getString(cursor.getColumnIndex(c[6])));
            assertEquals(4, cursor.getInt(cursor.getColumnIndex(c[5])));
            id = cursor.getInt(cursor.getColumnIndex(c[0]));
        }

        ContentValues seen = new ContentValues();
        seen.put(c[7], false);
        assertEquals(1, db.update(seen, c[0] + " = ?", new String[]{String.valueOf(id)}));
        assertEquals(1, db.delete(c[0] + " = ?", new String[]{String.valueOf(id)}));
        try (Cursor cursor = db.query(null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }
}
