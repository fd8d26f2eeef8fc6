/*
 * Drives the media picker against a Robolectric media store that holds three local photos, and
 * checks selection limits, results, forwarding and cloud failures. Before each test,
 * putPhotosInMediaStore writes three single-colour PNGs and inserts their rows. The open helper
 * builds and shows the activity, then settle pumps the main looper while background queries and
 * image loads finish. Tests click grid cells through cell, read the current selection from the
 * TradeBarView pool, and then check the activity result or the next started intent. The cloud
 * tests go through the spinner's add-service entry and CloudListActivity, or use URLs that cannot
 * be reached.
 */
package com.teltario.mediapicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.collage.app.GridCollageTest;
import com.teltario.collage.util.Utils;
import com.teltario.mediapicker.imageutil.BitmapDownloadService;
import com.teltario.mediapicker.imageutil.TouchImageView;
import com.teltario.phone.MediaStoreProvider;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PickerActivityTest {
    /**
     * Created when the test instance is built, so each test works against the Robolectric
     * application for that run.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final String[] photos = new String[3];

    @Before
    public void putPhotosInMediaStore() throws Exception {
        // Registers MediaStoreProvider under the "media" authority, so resolver inserts and
        // queries on MediaStore URIs reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File folder = new File(app.getExternalFilesDir(null), "Pictures");
        folder.mkdirs();
        // Each photo gets its own colour, so a decoded bitmap shows which file it came from;
        // photos[1] is green.
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < photos.length; i++) {
            File file = new File(folder, "photo" + i + ".png");
            Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colors[i]);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            photos[i] = file.getPath();
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DATA, file.getPath());
            v.put(MediaStore.Images.Media.SIZE, file.length());
            // The dates run 1000, 999, 998, so photo0 is newest; the tests rely on grid cell i
            // showing photos[i].
            v.put(MediaStore.Images.Media.DATE_ADDED, 1000 - i);
            // All three rows share one BUCKET_ID, the hash of the lowercased folder path, so they
            // form one album; addPhoto derives the same id from a file's parent.
            v.put(MediaStore.Images.Media.BUCKET_ID, folder.getPath().toLowerCase().hashCode());
            v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder.getName());
            app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        }
    }

    /**
     * visible() attaches the window so the GridView lays out its children, which cell needs in
     * order to find views.
     */
    private ActivityController<PickerActivity> open(Intent intent) {
        ActivityController<PickerActivity> controller =
                Robolectric.buildActivity(PickerActivity.class, intent).setup().visible();
        settle();
        return controller;
    }

    /** Lets the media-store query and the image loads finish and their results reach the UI. */
    private static void settle() {
        // Each of the 20 rounds runs queued main-looper tasks and then sleeps 20 ms so background
        // threads can post results, about 400 ms in all. Work that takes longer is not waited for.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of cutting the wait short without notice.
                throw new AssertionError(e);
            }
        }
    }

    private static View cell(Activity activity, int position) {
        GridView grid = activity.findViewById(R.id.gridView);
        // getChildAt indexes only the laid-out children, so the first visible position is
        // subtracted; with three items all on screen the offset is 0. The method returns the
        // cell's selected_button, which the tests click and whose isSelected they read.
        return grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(R.id.selected_button);
    }

    @Test
    public void picksTwoLocalPhotosAndReturnsTheirPaths() {
        // The grid editor asks for up to 9 photos.
        PickerActivity activity = open(Utils.getBasePickerIntent(app, 9)).get();
        GridView grid = activity.findViewById(R.id.gridView);
        // The three inserted rows become three grid items.
        assertEquals(3, grid.getAdapter().getCount());

        cell(activity, 0).performClick();
        cell(activity, 2).performClick();
        // Without NEXT_INTENT, Done returns the picked paths in the FILE_PATH result extra, in the
        // order they were picked.
        activity.findViewById(R.id.showup_button).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertArrayEquals(new String[]{photos[0], photos[2]},
                shadow.getResultIntent().getStringArrayExtra(PickerActivity.FILE_PATH));
    }

    /**
     * Builds a bare picker intent with only the photo limit and the multi-select flag.
     */
    private static Intent pickerIntent(int limit, boolean multiSelect) {
        return new Intent(RuntimeEnvironment.getApplication(), PickerActivity.class)
                .putExtra(PickerActivity.MAX_PHOTO_LIMIT, limit)
                .putExtra(PickerActivity.ALLOW_MULTISELECT, multiSelect);
    }

    /**
     * The pool is the TradeBarView's source list, one entry for each pick including repeats.
     */
    private static ArrayList<String> pool(PickerActivity activity) {
        return ((TradeBarView) activity.findViewById(R.id.showup)).getSourceList();
    }

    @Test
    public void refusesAPhotoPastTheLimit() {
        PickerActivity activity = open(pickerIntent(2, true)).get();
        cell(activity, 0).performClick();
        cell(activity, 1).performClick();
        cell(activity, 2).performClick();

        // The third click is refused: the pool stays at 2, a toast names the limit, and the cell
        // is not marked selected.
        assertEquals(2, pool(activity).size());
        assertEquals("You can select at most 2 photos", ShadowToast.getTextOfLatestToast());
        assertFalse(cell(activity, 2).isSelected());
    }

    @Test
    public void multiSelectAddsAPhotoAgainWhileSingleSelectTogglesIt() {
        PickerActivity multi = open(pickerIntent(3, true)).get();
        // In multi-select a second click on the same cell adds the photo again, giving two pool
        // entries.
        cell(multi, 0).performClick();
        cell(multi, 0).performClick();
        assertEquals(2, pool(multi).size());

        PickerActivity single = open(pickerIntent(3, false)).get();
        // In single-select the second click on the same cell removes it, so the pool goes from 1
        // to 0.
        cell(single, 0).performClick();
        assertEquals(1, pool(single).size());
        cell(single, 0).performClick();
        assertEquals(0, pool(single).size());
    }

    @Test
    public void withALimitOfOneANewPickReplacesTheOld() {
        PickerActivity activity = open(pickerIntent(1, false)).get();
        cell(activity, 0).performClick();
        // With a limit of 1 the second pick replaces the first instead of being refused.
        cell(activity, 1).performClick();

        assertEquals(Collections.singletonList(photos[1]), pool(activity));
    }

    @Test
    public void preselectedFilePathsThatExistStartInThePool() {
        // The preselected path that has no file is dropped, so only photos[1] starts in the pool
        // and its cell starts selected.
        ArrayList<String> preselected = new ArrayList<String>(Arrays.asList(photos[1], "/no/such/photo.png"));
        PickerActivity activity = open(pickerIntent(9, true).putStringArrayListExtra(PickerActivity.FILE_PATH, preselected)).get();

        assertEquals(Collections.singletonList(photos[1]), pool(activity));
        assertTrue(cell(activity, 1).isSelected());
    }

    @Test
    public void handsThePathsOnToTheNextIntent() {
        // With NEXT_INTENT set, Done starts the component named by ClassName (a package) and
        // ActivityName, passing FILE_PATH, and then finishes instead of setting a result.
        Intent intent = pickerIntent(9, true).putExtra(PickerActivity.NEXT_INTENT, true)
                .putExtra("ClassName", app.getPackageName())
                .putExtra("ActivityName", "com.teltario.collage.messenger.FbMessengerActivity");
        PickerActivity activity = open(intent).get();
        cell(activity, 1).performClick();
        activity.findViewById(R.id.showup_button).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.teltario.collage.messenger.FbMessengerActivity", next.getComponent().getClassName());
        assertArrayEquals(new String[]{photos[1]}, next.getStringArrayExtra(PickerActivity.FILE_PATH));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNextActivityThatIsNotExportedCancels() {
        // The same forwarding aimed at DetailActivity ends in RESULT_CANCELED, and no activity is
        // started.
        Intent intent = pickerIntent(9, true).putExtra(PickerActivity.NEXT_INTENT, true)
                .putExtra("ClassName", app.getPackageName())
                .putExtra("ActivityName", DetailActivity.class.getName());
        PickerActivity activity = open(intent).get();
        cell(activity, 1).performClick();
        activity.findViewById(R.id.showup_button).performClick();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void facebookAlbumsWithoutSignInShowTheLoginFailureAndKeepLocalPhotos() {
        PickerActivity activity = open(pickerIntent(9, true)).get();
        // The spinner's last entry adds a cloud service; the cloud list answers "Facebook".
        activity.getActionBar().setSelectedNavigationItem(CloudAccountCenter.defaultChenter().getAccountList().size() + 1);
        // Selecting the entry opens CloudListActivity for a result, and settle lets that start
        // happen.
        settle();
        Intent cloudList = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CloudListActivity.class.getName(), cloudList.getComponent().getClassName());
        // The cloud list's reply is fed straight back, so the picker acts as if the user chose
        // Facebook.
        shadowOf(activity).receiveResult(cloudList, Activity.RESULT_OK,
                new Intent().putExtra("selected_cloud_service", FolderView.CloudType.Facebook.value()));
        // Advancing 2 s of looper time runs delayed tasks posted after the result, and settle then
        // lets their background work finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The Facebook album fails like app-based login does, with the install prompt, while the
        // empty-album text is shown.
        assertEquals(app.getString(com.teltario.lite.facebook.R.string.install_fb_app), shadowOf(dialog).getMessage());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_Item_Text).getVisibility());

        // Going back to item 0 reloads the local album, and its three photos are shown again.
        activity.getActionBar().setSelectedNavigationItem(0);
        settle();
        assertEquals(3, ((GridView) activity.findViewById(R.id.gridView)).getAdapter().getCount());
    }

    @Test
    public void driveAlbumsWithoutSignInShowNoItems() {
        // The granted permission and the added Google account give the account chooser one account
        // to offer.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
        PickerActivity activity = open(pickerIntent(9, true)).get();
        activity.getActionBar().setSelectedNavigationItem(CloudAccountCenter.defaultChenter().getAccountList().size() + 1);
        settle();
        Intent cloudList = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The cloud list's first row, Drive, asks which Google account; the user picks the phone's one.
        CloudListActivity clouds = Robolectric.buildActivity(CloudListActivity.class, cloudList).setup().get();
        shadowOf((ListView) clouds.findViewById(R.id.cloud_list)).performItemClick(0);
        Intent chooser = shadowOf(clouds).getNextStartedActivityForResult().intent;
        shadowOf(clouds).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        // CloudListActivity's own result code and intent are passed to the picker, just as the
        // system would deliver them.
        shadowOf(activity).receiveResult(cloudList, shadowOf(clouds).getResultCode(), shadowOf(clouds).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();

        // Sign-in answers "not signed in": the album gets no token and says it has no items.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_Item_Text).getVisibility());
    }

    @Test
    public void aLongPressOpensThePhotoFullScreen() {
        PickerActivity picker = open(pickerIntent(9, true)).get();
        // A long press opens DetailActivity for a result, with the pressed photo's path in
        // SOURCE_PATH.
        cell(picker, 1).performLongClick();
        Intent detail = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(photos[1], detail.getStringExtra(PickerActivity.SOURCE_PATH));

        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, detail).setup().get();
        settle();
        TouchImageView image = activity.findViewById(R.id.image_view);
        assertTrue(image.isEnabled());
        // photos[1] is solid green, so the centre pixel (4,4) of the shown bitmap must be GREEN.
        assertEquals(Color.GREEN, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(4, 4));
    }

    @Test
    public void aPhotoPickedTwiceWhoseFileIsGoneLeavesThePoolOnRefresh() {
        PickerActivity activity = open(pickerIntent(9, true)).get();
        cell(activity, 0).performClick();
        cell(activity, 1).performClick();
        cell(activity, 0).performClick();
        // The photo is deleted from the phone: its file and its media store row go.
        new File(photos[0]).delete();
        app.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.DATA + "=?", new String[]{photos[0]});
        // The refresh reloads the media store and prunes the pool: both photos[0] entries go,
        // leaving photos[1] and a count of "1".
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        settle();

        assertEquals(Collections.singletonList(photos[1]), pool(activity));
        assertEquals("1", ((TextView) activity.findViewById(R.id.count)).getText().toString());
    }

    /** A cloud photo that its server refuses (nothing listens on the port) in the pool, a local one too if asked; then Done. */
    private PickerActivity pickACloudPhotoThatFails(boolean andALocalOne) throws Exception {
        // Binding BitmapDownloadService to its own binder lets the picker's downloads run in this
        // process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BitmapDownloadService.class),
                Robolectric.setupService(BitmapDownloadService.class).onBind(null));
        PickerActivity activity = open(pickerIntent(9, true)).get();
        String cloud = "http://127.0.0.1:1/cloud.jpg";
        ((TradeBarView) activity.findViewById(R.id.showup)).addCandidate("cloud", cloud, cloud, "me", "album");
        if (andALocalOne) {
            cell(activity, 1).performClick();
        }
        activity.findViewById(R.id.showup_button).performClick();
        // Done downloads cloud photos before it finishes, so the result is read only after the
        // activity is finishing.
        GridCollageTest.await(activity::isFinishing);
        return activity;
    }

    @Test
    public void aCloudPhotoThatFailsToDownloadIsLeftOutOfThePaths() throws Exception {
        ShadowActivity shadow = shadowOf(pickACloudPhotoThatFails(true));
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The result is still RESULT_OK, but it carries only the local path; the failed cloud
        // photo is left out.
        assertArrayEquals(new String[]{photos[1]}, shadow.getResultIntent().getStringArrayExtra(PickerActivity.FILE_PATH));
    }

    @Test
    public void aPickWhoseOnlyPhotoFailsToDownloadIsCancelled() throws Exception {
        // When every picked photo fails to download, the pick is cancelled instead of returning an
        // empty list.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pickACloudPhotoThatFails(false)).getResultCode());
    }

    /** Puts a copy of the first photo into the media store under a new name, as the camera would. */
    private void addPhoto(String name) throws Exception {
        // The copy sits in the same folder, and its BUCKET_ID is derived the same way as in setup,
        // so it joins the same album. No DATE_ADDED is set.
        File file = new File(new File(photos[0]).getParentFile(), name);
        Files.copy(new File(photos[0]).toPath(), file.toPath());
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, file.getPath());
        v.put(MediaStore.Images.Media.SIZE, file.length());
        v.put(MediaStore.Images.Media.BUCKET_ID, file.getParent().toLowerCase().hashCode());
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    @Test
    public void aPhotoAddedAfterARefreshDuringEarlierChangesStillShows() throws Exception {
        PickerActivity activity = open(pickerIntent(9, true)).get();
        addPhoto("new1.png");
        // Idling delivers the first insert's change notification to the picker.
        shadowOf(Looper.getMainLooper()).idle();
        // Refreshed while the first change still waits out its second.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        addPhoto("new2.png");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();

        // Three original photos plus two added ones make five, so the second change was not lost
        // after the refresh.
        assertEquals(5, ((GridView) activity.findViewById(R.id.gridView)).getAdapter().getCount());
    }
}
