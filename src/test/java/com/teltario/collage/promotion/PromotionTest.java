/*
 * Covers the promotion features. This includes the retrospect notification and the editor it
 * opens, and the power-connected trigger with its once-a-day record in SHARE_PREF. It also covers
 * the debug broadcast that starts each promotion, the face-scan service, and how the retrospect
 * picks and fills its photo list. The last tests cover face detection feeding the collage crop and
 * the update notice. Each promotion keeps a singleton in a private static mInstance field. setUp
 * clears those by reflection, turns debug mode off and empties the static fail-listener list, so
 * state does not leak between tests.
 */
package com.teltario.collage.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;

import com.teltario.collage.CollageBroadcastReceiver;
import com.teltario.collage.CollageMainActivity;
import com.teltario.collage.R;
import com.teltario.collage.app.CollageActivity;
import com.teltario.collage.app.GridCollageTest;
import com.teltario.collage.app.MyApplication;
import com.teltario.collage.ui.CollageImageView;
import com.teltario.collage.util.FaceDetection;
import com.teltario.phone.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {
    /**
     * DEBUG_KINDS and DEBUG_PROMOTIONS are parallel arrays. The extra at index i must start the
     * class at index i, so both must keep the same order and length.
     */
    private static final String[] DEBUG_KINDS = {"debug_respect", "debug_respect_week",
            "debug_festival", "debug_festival_noface", "debug_birthday"};
    private static final Class<?>[] DEBUG_PROMOTIONS = {RetrospectTodayPromotion.class,
            RetrospectWeekPromotion.class, FestivalPromotion.class, FestivalNoFacePromotion.class,
            BirthdayPromotion.class};

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MyApplication.isEnableInstant = true;
        PromotionUtils.setDebugValue(false);
        for (Class<?> promotion : DEBUG_PROMOTIONS) {
            setInstance(promotion, null);
        }
        AbstractPromotion.mFailListeners.clear();
        prefs = app.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE);
    }

    /** Each promotion keeps its running instance in a private static field. */
    private static Object instanceOf(Class<?> promotion) throws Exception {
        Field field = promotion.getDeclaredField("mInstance");
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Writing null makes the promotion's next getInstance, or a receiver, create a new instance. A
     * null read afterwards then shows that nothing was created.
     */
    private static void setInstance(Class<?> promotion, Object value) throws Exception {
        Field field = promotion.getDeclaredField("mInstance");
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * With face true, it copies the bundled face JPEG. Otherwise it writes a flat gray 400x400
     * JPEG at quality 80, which serves as a photo without a face. Reusing a name overwrites the
     * file.
     */
    private File photo(String name, boolean face) throws Exception {
        File file = new File(app.getFilesDir(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        if (face) {
            try (InputStream in = getClass().getResourceAsStream("/p6/face.jpg")) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } else {
            Bitmap blank = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
            blank.eraseColor(Color.GRAY);
            try (FileOutputStream out = new FileOutputStream(file)) {
                blank.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
        }
        return file;
    }

    @Test
    public void retrospectNotificationOpensTheGridEditorWithItsPhotos() throws Exception {
        ArrayList<String> files = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // i%2==0 gives faces to p0 and p2, while p1 and p3 are blank.
            files.add(photo("p" + i + ".jpg", i % 2 == 0).getPath());
        }
        RetrospectTodayPromotion promotion = RetrospectTodayPromotion.getInstance(app,
                new Intent(Intent.ACTION_POWER_CONNECTED));
        // The listener is registered before onReceive so the notify_id 2 broadcast reaches this
        // promotion. The promotion is then expected to post notification 2 for the listed files.
        NotifyBroadcast.addListener(promotion);

        new NotifyBroadcast().onReceive(app, new Intent(app, NotifyBroadcast.class)
                .putExtra("notify_id", 2).putStringArrayListExtra("file_list", files));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(2);
        assertNotNull(notification);
        // getSavedIntent exposes the intent wrapped in the PendingIntent, so the editor launch is
        // inspected without firing it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CollageActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("PhotoCollagePromotion", false));
        assertEquals(files, open.getStringArrayListExtra("CollageStringPathArray"));
    }

    @Test
    public void powerConnectedStartsTodaysRetrospectOncePerDay() throws Exception {
        // A record 26 hours old is more than a day back. The receiver must then reset
        // complete_record to 0 and file_record to "", and create the retrospect.
        prefs.edit().putLong("complete_record", System.currentTimeMillis() - 26L * 3600 * 1000)
                .putString("file_record", "/DCIM/old.jpg").commit();
        new PromotionBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(0, prefs.getLong("complete_record", -1));
        assertEquals("", prefs.getString("file_record", null));
        assertNotNull(instanceOf(RetrospectTodayPromotion.class));

        // The singleton is cleared first, so the null check below proves the second broadcast,
        // with today's record, created nothing and left the record alone.
        setInstance(RetrospectTodayPromotion.class, null);
        long today = System.currentTimeMillis();
        prefs.edit().putLong("complete_record", today).commit();
        new PromotionBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(today, prefs.getLong("complete_record", -1));
        assertNull(instanceOf(RetrospectTodayPromotion.class));
    }

    @Test
    public void eachDebugPromotionStartsItsPromotion() throws Exception {
        for (int i = 0; i < DEBUG_KINDS.length; i++) {
            // Each debug extra must create its matching singleton. The final check shows the debug
            // flag, set false in setUp, was switched on along the way.
            new PromotionBroadcastReceiver().onReceive(app, new Intent("com.example.photocollagedemo")
                    .putExtra("debug_promotion", DEBUG_KINDS[i]));
            assertNotNull(DEBUG_KINDS[i], instanceOf(DEBUG_PROMOTIONS[i]));
        }
        assertTrue(PromotionUtils.getDebugValue());

        // This kind creates no singleton checked here. Instead, one recorded broadcast must name
        // ContinuousShootingPromotion as its component. Broadcasts without a component are skipped
        // by the null check.
        new PromotionBroadcastReceiver().onReceive(app, new Intent("com.example.photocollagedemo")
                .putExtra("debug_promotion", "debug_precious_promotion"));
        boolean preciousSent = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            preciousSent |= sent.getComponent() != null && ContinuousShootingPromotion.class.getName()
                    .equals(sent.getComponent().getClassName());
        }
        assertTrue(preciousSent);
    }

    @Test
    public void faceScanSortsPhotosIntoFaceAndNoFaceRecords() throws Exception {
        File face = photo("face.jpg", true);
        File blank = photo("blank.jpg", false);
        // onHandleIntent is called directly on the created service, so each scan runs on the test
        // thread before the next line. Here "file_list" is a single path string, not a list.
        FaceDetectionService service = Robolectric.buildService(FaceDetectionService.class).create().get();

        service.onHandleIntent(new Intent().putExtra("notify_id", 2).putExtra("file_list", face.getPath()));
        service.onHandleIntent(new Intent().putExtra("notify_id", 2).putExtra("file_list", blank.getPath()));

        assertEquals(face.getPath(), prefs.getString("file_record", ""));
        assertEquals(blank.getPath(), prefs.getString("file_no_face_record", ""));
    }

    @Test
    public void retrospectFillsTheMissingSlotsWithEachNoFacePhoto() throws Exception {
        MediaStoreProvider.install();
        // Dates one year back, with the photos one minute (60000 ms) apart.
        long yearAgo = System.currentTimeMillis() - 365L * 24 * 3600 * 1000;
        String[] paths = new String[4];
        for (int i = 0; i < 4; i++) {
            File file = photo("y" + i + ".jpg", false);
            MediaStoreProvider.add(app, file, yearAgo + i * 60000L);
            paths[i] = file.getPath();
        }
        RetrospectTodayPromotion promotion = RetrospectTodayPromotion.getInstance(app, new Intent());

        // Two face paths plus two no-face paths must give exactly the four paths. The set equality
        // and length 4 together rule out duplicates and dropped photos.
        String[] draft = promotion.checkFileListSize(new String[]{paths[0], paths[1]},
                new String[]{paths[2], paths[3]});

        assertEquals(new HashSet<>(Arrays.asList(paths)), new HashSet<>(Arrays.asList(draft)));
        assertEquals(4, draft.length);
    }

    @Test
    public void faceDetectionFindsTheFaceForTheCollageCrop() throws Exception {
        Bitmap face = android.graphics.BitmapFactory.decodeFile(photo("crop.jpg", true).getPath());
        PointF mid = new PointF();
        int[] count = {0};
        ArrayList<float[]> rects = new ArrayList<>();

        FaceDetection.doFaceDetection(face, mid, count, rects);

        assertEquals(1, count[0]);
        // The face of p6/face.jpg spans about x 106-248, y 93-235 of its 400x400 pixels.
        assertTrue(mid.x > 106 && mid.x < 248 && mid.y > 93 && mid.y < 235);

        // in a grid of two, the face photo's cell, narrower than the photo, is cropped around the face
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(photo("crop.jpg", true).getPath(),
                photo("blank.jpg", false).getPath()));
        // The editor gets window focus before waiting for its cells to fill.
        CollageActivity editor = Robolectric.buildActivity(CollageActivity.class, new Intent(app, CollageActivity.class)
                .putStringArrayListExtra("CollageStringPathArray", paths)).setup().windowFocusChanged(true).get();
        // Polls until view id 1 is a CollageImageView with a drawable. The looper is then idled so
        // posted work runs before cell 0 is read.
        GridCollageTest.await(() -> editor.getBlockContainer().findViewById(1) instanceof CollageImageView
                && ((CollageImageView) editor.getBlockContainer().findViewById(1)).getDrawable() != null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        CollageImageView cell = editor.getBlockContainer().findViewById(0);
        // The face midpoint is in drawable coordinates. Mapping it through the image matrix gives
        // its on-screen place, which must lie within 2 px of the cell's horizontal centre.
        float[] onScreen = {cell.getDrawable().mFaceMidX, cell.getDrawable().mFaceMidY};
        cell.getImageMatrix().mapPoints(onScreen);
        assertEquals(cell.getWidth() / 2f, onScreen[0], 2);
    }

    @Test
    public void updateNoticeOpensTheScreenThatAsksForAStoreApp() throws Exception {
        // A PACKAGE_REPLACED broadcast for this app's package must post notification 1, whose
        // content intent opens CollageMainActivity.
        new CollageBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED,
                Uri.parse("package:com.teltario.collage")));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent open = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(CollageMainActivity.class.getName(), open.getComponent().getClassName());

        CollageMainActivity notice = Robolectric.buildActivity(CollageMainActivity.class, open).setup().get();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.enable_market_app),
                shadowOf(dialog).getMessage().toString());
        // The notice must stay open while its dialog shows. It finishes only after the positive
        // button is clicked and the looper runs.
        assertFalse(notice.isFinishing());
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(notice.isFinishing());
    }

    @Test
    public void retrospectTakesItsPhotosFromOneYear() throws Exception {
        MediaStoreProvider.install();
        // newest first, as the scan lists them: four photos of 2024, then five of 2021
        String[] paths = new String[9];
        HashSet<String> of2024 = new HashSet<>();
        for (int i = 0; i < 9; i++) {
            File file = photo("r" + i + ".jpg", false);
            int year = i < 4 ? 2024 : 2021;
            // GregorianCalendar months are zero-based, so 5 is June. Each photo is i minutes
            // before noon, keeping r0..r3 (2024) newer than r4..r8 (2021).
            MediaStoreProvider.add(app, file, new java.util.GregorianCalendar(year, 5, 1, 12, 0)
                    .getTimeInMillis() - i * 60000L);
            paths[i] = file.getPath();
            if (year == 2024) {
                of2024.add(file.getPath());
            }
        }
        RetrospectTodayPromotion promotion = RetrospectTodayPromotion.getInstance(app, new Intent());

        // Null is passed as the no-face list. Only the four 2024 photos may come back, even though
        // 2021 has five.
        String[] draft = promotion.checkFileListSize(paths, null);

        assertEquals(of2024, new HashSet<>(Arrays.asList(draft)));
        assertEquals(4, draft.length);
    }

    @Test
    public void retrospectWaitsThroughAnotherPromotionsAlarmAndEndsOnItsOwnWithAPhotoGone() throws Exception {
        RetrospectTodayPromotion promotion = RetrospectTodayPromotion.getInstance(app,
                new Intent(Intent.ACTION_POWER_CONNECTED));
        NotifyBroadcast.addListener(promotion);

        // A notify_id 5 broadcast must leave the running retrospect in place.
        new NotifyBroadcast().onReceive(app, new Intent(app, NotifyBroadcast.class).putExtra("notify_id", 5));
        assertEquals(promotion, instanceOf(RetrospectTodayPromotion.class));

        // its own alarm, after one of the photos was deleted, ends it with no notification
        ArrayList<String> files = new ArrayList<>(Arrays.asList(photo("k0.jpg", false).getPath(),
                new File(app.getFilesDir(), "DCIM/deleted.jpg").getPath()));
        // deleted.jpg was never written. With one listed file missing, the promotion must clear
        // its singleton and post no notification 2.
        new NotifyBroadcast().onReceive(app, new Intent(app, NotifyBroadcast.class)
                .putExtra("notify_id", 2).putStringArrayListExtra("file_list", files));
        assertNull(instanceOf(RetrospectTodayPromotion.class));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(2));
    }
}
