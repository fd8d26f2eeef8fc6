/*
 * Tests the share screen and ShareHistory. setUp clears MyWorkDatabaseHelper's singleton and
 * installs the VIEWER activity, which accepts image ACTION_SEND. The first test saves a JPEG with
 * its my-works row and opens ShareActivity. It takes the last app-bar entry, checks that the
 * chooser lists each app name once, and picks VIEWER. It then expects a send intent to VIEWER
 * carrying the image stream, with the target remembered. The second test checks that ShareHistory
 * keeps only the latest target and reports it only while that package is installed.
 */
package com.teltario.collage.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.teltario.collage.R;
import com.teltario.collage.draft.mywork.MyWorkDatabaseHelper;
import com.teltario.collage.draft.mywork.MyWorkUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    private static final ComponentName VIEWER =
            new ComponentName("com.example.viewer", "com.example.viewer.ReceiveActivity");
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field instance = MyWorkDatabaseHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An installed app that takes shared images.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(VIEWER);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(VIEWER, filter);
    }

    /** The saved work as the editor leaves it: a JPEG and its my-works row. */
    private int saveWork(File jpeg) throws Exception {
        // Writes a small solid-colour 64x48 JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MyWorkDatabaseHelper db = MyWorkDatabaseHelper.getInstance(app);
        // getColumn gives column names by position. The row fills indexes 1-4 and 9-12, and the id
        // is read back from c[0].
        String[] c = db.getColumn();
        ContentValues v = new ContentValues();
        v.put(c[1], "Beach");
        v.put(c[2], "20240102_101500");
        v.put(c[3], jpeg.getPath());
        v.put(c[4], true);
        v.put(c[9], 2);
        v.put(c[10], "beach.txt");
        v.put(c[11], "");
        v.put(c[12], MyWorkUtils.DraftType.DRAFT_TYPE_GRID.getTypeId());
        db.insert(v);
        // A query with all arguments null returns every row. After the singleton reset, the first
        // row is expected to be the one just inserted.
        try (Cursor cursor = db.query(null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getInt(cursor.getColumnIndex(c[0]));
        }
    }

    @Test
    public void moreSendsTheSavedJpegToThePickedAppAndRemembersIt() throws Exception {
        File jpeg = new File(app.getFilesDir(), "beach.jpg");
        int id = saveWork(jpeg);
        Intent start = new Intent(app, ShareActivity.class)
                .putExtra("INTENT_EXTRA_IMAGE_PATH", jpeg.getPath())
                .putExtra("INTENT_EXTRA_ACTIVIT_NAME", 0)
                .putExtra("INTENT_EXTRA_PHOTO_ID", new String[]{"a.jpg", "b.jpg"})
                .putExtra("INTENT_EXTRA_MY_WORKS_ID", id);
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, start).setup().get();

        // The last entry of the app bar is "More", which opens the list of all apps.
        RecyclerView bar = (RecyclerView) activity.findViewById(R.id.share_app_recycle_view);
        // Calls sendToActivity with the last adapter index directly instead of tapping the view.
        activity.sendToActivity(bar.getAdapter().getItemCount() - 1);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = chooser.getListView();
        int viewer = -1;
        java.util.HashSet<String> titles = new java.util.HashSet<>();
        // Finds VIEWER's index by package. HashSet.add returns false on a repeat, so any
        // duplicated app name fails with that name as the message.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ShareItem item = (ShareItem) list.getAdapter().getItem(i);
            if (VIEWER.getPackageName().equals(item.pkgName)) {
                viewer = i;
            }
            // each entry, the app's own Grid, Magazine and Photo effects among them, by its own name
            assertTrue(item.appName, titles.add(item.appName));
        }
        // Clicks with the adapter's own view for that row, then idles the looper so posted work
        // starts the send.
        list.performItemClick(list.getAdapter().getView(viewer, null, list), viewer, viewer);
        shadowOf(Looper.getMainLooper()).idle();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(VIEWER, sent.getComponent());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(stream);
        // Either a path ending in beach.jpg or a content Uri is accepted.
        assertTrue(stream.toString().endsWith("beach.jpg") || "content".equals(stream.getScheme()));
        // A new ShareHistory reads the stored record, showing the pick was saved and not just held
        // in memory.
        assertEquals(VIEWER.getClassName(), new ShareHistory(activity).getClsName());
    }

    @Test
    public void shareHistoryKeepsTheLastTargetWhileItIsInstalled() {
        ShareHistory history = new ShareHistory(app);
        // There is no record before anything is set.
        assertFalse(history.containsShareHistory());

        history.setShareHistory("Old", "com.example.old", "com.example.old.Send");
        // The second call replaces the first, so getPkgName reports the viewer.
        history.setShareHistory("Viewer", VIEWER.getPackageName(), VIEWER.getClassName());
        assertEquals(VIEWER.getPackageName(), history.getPkgName());
        assertTrue(history.containsShareHistory());

        history.setShareHistory("Gone", "com.example.gone", "com.example.gone.Send");
        // A record whose package is not installed makes containsShareHistory false. It checks
        // installation, not just that a record exists.
        assertFalse(history.containsShareHistory());
    }
}
