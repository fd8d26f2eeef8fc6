/*
 * These Robolectric tests drive the works tab of the main tab activity, the work info screen and
 * the draft restore path. They seed rows straight into the works database and write draft files
 * through SaveDraft. Before each test, setUp resets the database helper's singleton by reflection,
 * so every test gets a helper bound to its own application. insertGridWork returns the row id read
 * back by name, and the edit test passes that id to a MyWorkItem. writeGridDraft must run before
 * any restore reads the same file name. selectFirstWork, shared by two tests, opens tab 2 and
 * long-presses its first row.
 */
package com.teltario.collage.draft.mywork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.collage.R;
import com.teltario.collage.app.CollageActivity;
import com.teltario.collage.app.CollageMainTabActivity;
import com.teltario.collage.draft.model.Interfaces;
import com.teltario.collage.draft.model.SaveDraft;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MyWorkTest {
    private Application app;
    private MyWorkDatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The helper is a process-wide singleton bound to the first context it sees.
        Field instance = MyWorkDatabaseHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Setting the static field to null makes the next getInstance build a new helper for this
        // test's application; without it, later tests would reuse a helper tied to an earlier
        // application and see its rows.
        instance.set(null, null);
        db = MyWorkDatabaseHelper.getInstance(app);
        // The grant goes to the shadow application, so storage permission checks against app pass
        // in every test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A row as the grid editor writes it on save. */
    private int insertGridWork(String name, String date, String draftFile) {
        // Columns are addressed by position in getColumn's array: index 0 is the id read back
        // below, and 1 to 12 are filled in that order, so a reordered column list would silently
        // shift every value.
        String[] c = db.getColumn();
        ContentValues v = new ContentValues();
        v.put(c[1], name);
        v.put(c[2], date);
        // Only a path under the files directory is stored, such as Trip.jpg; no image file is
        // created.
        v.put(c[3], new File(app.getFilesDir(), name + ".jpg").getPath());
        v.put(c[4], true);
        v.put(c[5], false);
        v.put(c[6], false);
        v.put(c[7], 0);
        v.put(c[8], "");
        v.put(c[9], 2);
        v.put(c[10], draftFile);
        v.put(c[11], "by the sea");
        v.put(c[12], MyWorkUtils.DraftType.DRAFT_TYPE_GRID.getTypeId());
        db.insert(v);
        // The row is found again by name, and the first match is returned, so callers keep names
        // unique within a test, as with Trip and Park.
        try (Cursor cursor = db.query(null, c[1] + " = ?", new String[]{name}, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getInt(cursor.getColumnIndex(c[0]));
        }
    }

    private void writeGridDraft(String file, int activity) {
        // The activity value written here decides the restore route: the edit test writes 0 and
        // expects the grid editor, while the other-editor test writes 1 and expects it not to
        // open.
        SaveDraft draft = new SaveDraft(app, file);
        draft.saveDraft("activity", activity);
        draft.saveDraft("returnid", new String[]{"/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.jpg"});
        draft.saveDraft("template_id", 3);
        draft.saveDraft("MaxLimit", 2);
        // The stream is closed before returning so that a later readDraftFile or restore sees the
        // complete file.
        draft.closeFileStream();
    }

    @Test
    public void worksTabListsTheSavedCollageAndDeleteRemovesIt() {
        insertGridWork("Trip", "20240102_101500", "trip.txt");
        CollageMainTabActivity home = Robolectric.buildActivity(CollageMainTabActivity.class).setup().get();
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();

        // If no MyWorkListFragment is attached, list stays null and the count assertion fails with
        // a NullPointerException.
        ListView list = null;
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MyWorkListFragment) {
                list = (ListView) fragment.getView().findViewById(android.R.id.list);
            }
        }
        assertEquals(1, list.getAdapter().getCount());
        // Passing a null convertView makes the adapter inflate a fresh row, whose title and info
        // button are then checked and clicked.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Trip", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());

        // The row's info button offers delete, which asks before removing the work.
        row.findViewById(R.id.iv_my_work_item_Info).performClick();
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Item 0 of the popup menu is the delete entry; the positive dialog button confirms it.
        menu.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The same ListView's adapter must drop to 0 rows, and the database query below must find
        // no rows left.
        assertEquals(0, list.getAdapter().getCount());
        try (Cursor cursor = db.query(null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    /** Opens the works tab and long-presses its first row, which starts the selection mode. */
    private MyWorkListFragment selectFirstWork(CollageMainTabActivity home) {
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MyWorkListFragment) {
                ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
                // The long-click listener is called directly with a null view at position 0
                // instead of simulating a touch.
                list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return (MyWorkListFragment) fragment;
            }
        }
        // Null here means no works fragment was attached, and callers then fail on getView.
        return null;
    }

    @Test
    public void aRowCheckedThenUncheckedDoesNotCountAgainstTheMiniMovieLimit() {
        PackageInfo movie = new PackageInfo();
        movie.packageName = "com.teltario.microfilm";
        movie.versionCode = 1520201000;
        movie.applicationInfo = new ApplicationInfo();
        movie.applicationInfo.packageName = movie.packageName;
        movie.applicationInfo.metaData = new Bundle();
        movie.applicationInfo.metaData.putInt("LimitCount", 1);
        // The installed package carries a LimitCount of 1 in its metadata, the limit that
        // launchMiniMovie is checked against.
        shadowOf(app.getPackageManager()).installPackage(movie);
        insertGridWork("Trip", "20240102_101500", "trip.txt");
        insertGridWork("Park", "20240103_101500", "park.txt");
        CollageMainTabActivity home = Robolectric.buildActivity(CollageMainTabActivity.class).setup().get();
        MyWorkListFragment works = selectFirstWork(home);
        ListView list = (ListView) works.getView().findViewById(android.R.id.list);
        list.setItemChecked(1, true);
        // Checking and then unchecking row 1 leaves only row 0, which the long press selected, so
        // one work is selected against a limit of 1.
        list.setItemChecked(1, false);

        works.launchMiniMovie();
        shadowOf(Looper.getMainLooper()).idle();

        // Launching must not show the exceeding-limit toast formatted with 1; a stale check count
        // of 2 would produce it.
        assertNotEquals(app.getString(R.string.microfilm_exceeding_limit, 1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectionPopupOffersSelectUntilEveryRowIsChecked() {
        insertGridWork("Trip", "20240102_101500", "trip.txt");
        insertGridWork("Park", "20240103_101500", "park.txt");
        CollageMainTabActivity home = Robolectric.buildActivity(CollageMainTabActivity.class).setup().get();
        ListView list = (ListView) selectFirstWork(home).getView().findViewById(android.R.id.list);

        // The title is looked up from the window's decor view rather than the fragment's view.
        View title = home.getWindow().getDecorView().findViewById(R.id.multiphoto_select_title);
        title.performClick();
        ListView popup = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // With only the long-pressed row checked, the popup's first entry is the select-all text.
        assertEquals(app.getString(R.string.select_items), popup.getAdapter().getItem(0));
        // Tapping it checks every row, and the popup then offers to cancel.
        popup.performItemClick(null, 0, 0);
        assertEquals(2, list.getCheckedItemCount());
        title.performClick();
        popup = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(app.getString(R.string.cancel_all), popup.getAdapter().getItem(0));
    }

    @Test
    public void editingASavedCollageReopensTheGridEditorWithItsPhotos() {
        writeGridDraft("trip.txt", 0);
        int id = insertGridWork("Trip", "20240102_101500", "trip.txt");
        MyWorkItem item = new MyWorkItem(id, "Trip", "20240102_101500", "", 0, "", 2, "trip.txt",
                "by the sea", MyWorkUtils.DraftType.DRAFT_TYPE_GRID);
        MyWorkInfoActivity info = Robolectric.buildActivity(MyWorkInfoActivity.class,
                new Intent(app, MyWorkInfoActivity.class).putExtra("DB_ITEM", item)).setup().get();

        info.findViewById(R.id.mywork_info_edit_btn).performClick();

        // Other activities may have been started first, so started intents are skipped until one
        // targets CollageActivity; if the queue runs out, assertNotNull fails.
        Intent next;
        do {
            next = shadowOf(app).getNextStartedActivity();
            assertNotNull(next);
        } while (!CollageActivity.class.getName().equals(next.getComponent().getClassName()));
        assertEquals(2, next.getIntExtra("draft", -1));
        assertEquals("mywork", next.getStringExtra("draft_bundle"));
        // The restored bundle is read from RestoreMyWork's static state and must hold the two
        // returnid paths and the template id 3 written by writeGridDraft.
        Bundle restored = RestoreMyWork.getRestoreBundle();
        assertEquals(2, restored.getStringArray("returnid").length);
        assertEquals(3, restored.getInt("template_id"));
    }

    @Test
    public void aDraftFromAnotherEditorWaitsForItsMagazineInsteadOfOpeningTheGridEditor() {
        writeGridDraft("mag.txt", 1);
        final ArrayList<Boolean> loads = new ArrayList<>();
        new RestoreMyWork(app, new Interfaces.ContentVendorCallBack() {
            @Override
            public void onLoadFinish(boolean isSuccess, Bundle bundle, int category) {
                // The callback records only isSuccess; loads.get(0) below throws if the
                // constructor finished without calling it.
                loads.add(isSuccess);
            }
        }, com.teltario.collage.draft.model.DraftUtils.readDraftFile(app, "mag.txt"), 7, 2);

        assertEquals(Boolean.FALSE, loads.get(0));
        Intent next = shadowOf(app).getNextStartedActivity();
        // The pass condition is either no started activity at all or one that isn't
        // CollageActivity.
        assertTrue(next == null || !CollageActivity.class.getName().equals(next.getComponent().getClassName()));
    }
}
