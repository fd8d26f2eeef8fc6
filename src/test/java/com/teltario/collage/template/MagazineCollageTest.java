/*
 * Drives the magazine and template screens with helpers borrowed from GridCollageTest: photo()
 * writes solid-colour images, while await(), save(), savedPicture() and near() wait, save and
 * inspect. Two tests open TemplateActivity on coloured photos, save through the
 * request_save_filename extra, and scan the saved JPEG for each colour. Other tests check template
 * parsing by id, the picker's template count and photo limit, drawing the paused picker, and the
 * festival ordering. Each test builds its own activities and files, and none of them share fields.
 */
package com.teltario.collage.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import com.teltario.collage.R;
import com.teltario.collage.app.GridCollageTest;
import com.teltario.collage.app.MagEntryActivity;
import com.teltario.collage.app.CollageFloatingViewInfo;
import com.teltario.collage.floatingview.FloatingView;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.google.gson.JsonObject;

import static com.teltario.collage.app.GridCollageTest.await;
import static com.teltario.collage.app.GridCollageTest.photo;

@RunWith(RobolectricTestRunner.class)
public class MagazineCollageTest {

    @Test
    public void aMagazineOfTwoPhotosIsSavedWithBothPhotosOnTheTemplate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A red and a blue photo, so each one can be found by colour in the saved picture.
        ArrayList<String> photos = new ArrayList<>();
        photos.add(photo(app, "left", Color.RED));
        photos.add(photo(app, "right", Color.BLUE));
        GridCollageTest.phoneStorage();
        // Allows two photos, and names the output so it is saved as magazine.jpg in the app's
        // files folder.
        Intent intent = new Intent(app, TemplateActivity.class)
                .putExtra(TemplateActivity.EXTRA_MAX_SELECT_LIMIT, 2)
                .putStringArrayListExtra("CollageStringPathArray", photos)
                .putExtra("request_save_filename", "magazine");
        TemplateActivity activity = Robolectric.buildActivity(TemplateActivity.class, intent).setup()
                .windowFocusChanged(true).get();
        // Waits until checkImageViewsOK() reports the photo views are ready before any editing.
        await(() -> activity.checkImageViewsOK());
        // the Align panel's state shows on the buttons that are tapped, as in the grid editor
        activity.setAlignBtnState(true, false, false, true);
        assertTrue(activity.findViewById(R.id.text_left_align_btn).isSelected());
        assertTrue(activity.findViewById(R.id.text_function_cancel_button).isSelected());
        // the template's text has no shadow: picked, "No shadow" shows selected; the shadow bar gives it
        // one and unselects it; "No shadow" takes it off and shows selected again
        FloatingView text = null;
        // Keeps the view of the last floating-view info whose type is 55, so text is set only if
        // such an info exists.
        for (CollageFloatingViewInfo info : activity.getFloatingViewInfoList()) {
            text = info.getType() == 55 ? (FloatingView) activity.findViewById(info.getId()) : text;
        }
        activity.getFloatingViewUtils().setFloatingViewSelect(text.getId(), true);
        View noShadow = activity.findViewById(R.id.closeShadow);
        assertTrue(noShadow.isSelected());
        activity.findViewById(R.id.button_text_style_shadow).performClick();
        // Dragging the shadow seek bar to 14 gives a shadow radius of 2 and clears the "No shadow"
        // selection.
        GridCollageTest.drag(activity.findViewById(R.id.style_seekbar_shadow), 14);
        assertFalse(noShadow.isSelected());
        assertEquals(2f, text.getTextView().getShadowRadius(), 0f);
        noShadow.performClick();
        assertTrue(noShadow.isSelected());
        assertEquals(0f, text.getTextView().getShadowRadius(), 0f);

        GridCollageTest.save(activity);
        File saved = new File(app.getFilesDir(), "magazine.jpg");
        Bitmap picture = GridCollageTest.savedPicture(activity, saved);
        boolean red = false, blue = false;
        // Samples every fourth pixel in both directions, and the loose limits (above 200, below
        // 60) allow for JPEG colour shifts.
        for (int y = 0; y < picture.getHeight(); y += 4) {
            for (int x = 0; x < picture.getWidth(); x += 4) {
                int p = picture.getPixel(x, y);
                red |= Color.red(p) > 200 && Color.green(p) < 60 && Color.blue(p) < 60;
                blue |= Color.blue(p) > 200 && Color.red(p) < 60 && Color.green(p) < 60;
            }
        }
        assertTrue("first photo", red);
        assertTrue("second photo", blue);
    }

    @Test
    public void aTemplateReadByIdIsNotGivenBackForTheOtherMode() {
        Application app = RuntimeEnvironment.getApplication();
        // Template 1001 parses in the mode passed as false, but the same id must give null when
        // true is passed.
        assertNotNull(TemplateJSONParser.parse(app, 1001, false));
        // the app holds no FX template 1001, built in or downloaded
        assertNull(TemplateJSONParser.parse(app, 1001, true));
    }

    @Test
    public void theTemplatePickerListsTheBuiltInTemplatesAndAsksForAsManyPhotosAsTheChosenOneHolds() throws Exception {
        TemplateMultiPickerActivity picker = Robolectric.buildActivity(TemplateMultiPickerActivity.class).setup().get();
        // The grid is found by its view tag, spelled as the picker sets it.
        GridView modern = (GridView) picker.getWindow().getDecorView().findViewWithTag("GRDIVIEW_ADAPTER_TAG1");
        await(() -> modern.getAdapter() != null && modern.getAdapter().getCount() > 0);
        // the built-in templates that are neither festival nor birthday ones, which have their own tabs
        assertEquals(7, modern.getAdapter().getCount());
        // Clicking position 1 asks the photo picker for 2 photos through the MaxLimit extra.
        modern.performItemClick(null, 1, 0);
        assertEquals(2, shadowOf(picker).getNextStartedActivityForResult().intent.getIntExtra("MaxLimit", 0));
    }

    @Test
    public void thePausedTemplatePickerDrawsWhileItsThumbnailsAreEvicted() throws Exception {
        ActivityController<TemplateMultiPickerActivity> controller =
                Robolectric.buildActivity(TemplateMultiPickerActivity.class).setup();
        View window = controller.get().getWindow().getDecorView();
        GridView modern = (GridView) window.findViewWithTag("GRDIVIEW_ADAPTER_TAG1");
        await(() -> modern.getChildCount() > 0
                && ((ImageView) modern.getChildAt(0).findViewById(R.id.imageitem_image)).getDrawable() != null);
        // paused, as under the next screen, its window is still drawn while the cache recycles the thumbnails
        controller.pause();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        controller.resume();
    }

    @Test
    public void sixImagesSentToTheMagazineOpenAFivePhotoMagazineThatSavesTheFirstFive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA};
        ArrayList<Uri> streams = new ArrayList<>();
        // Six photos, one per colour, are sent as file URIs in an ACTION_SEND_MULTIPLE intent.
        for (int i = 0; i < colors.length; i++) {
            streams.add(Uri.fromFile(new File(photo(app, "m" + i, colors[i]))));
        }
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        MagEntryActivity entry = Robolectric.buildActivity(MagEntryActivity.class, send).setup().get();
        // The entry screen forwards the photos to the magazine for a result, so the test waits
        // until that intent has been started.
        await(() -> shadowOf(entry).peekNextStartedActivityForResult() != null);

        // The forwarded intent gets a save name and carries only 5 of the 6 paths.
        Intent open = shadowOf(entry).getNextStartedActivityForResult().intent.putExtra("request_save_filename", "mag");
        assertEquals(5, ((ArrayList<?>) open.getSerializableExtra("CollageStringPathArray")).size());
        GridCollageTest.phoneStorage();
        TemplateActivity magazine = Robolectric.buildActivity(TemplateActivity.class, open).setup()
                .windowFocusChanged(true).get();
        await(magazine::checkImageViewsOK);
        GridCollageTest.save(magazine);
        File saved = new File(app.getFilesDir(), "mag.jpg");
        Bitmap picture = GridCollageTest.savedPicture(magazine, saved);
        boolean[] seen = new boolean[colors.length];
        for (int y = 0; y < picture.getHeight(); y += 4) {
            for (int x = 0; x < picture.getWidth(); x += 4) {
                for (int i = 0; i < colors.length; i++) {
                    seen[i] |= GridCollageTest.near(picture.getPixel(x, y), colors[i]);
                }
            }
        }
        // The first five colours appear in the saved picture and magenta, the sixth, does not.
        assertArrayEquals(new boolean[]{true, true, true, true, true, false}, seen);
    }

    @Test
    public void inLateDecemberTheDownloadedMagazinesOfTheCurrentChristmasComeFirst() {
        // Each magazine item holds only a JSON object with its festival name.
        ArrayList<ContentDataItem> magazines = new ArrayList<>();
        for (String festival : new String[] {"Valentine", "NewYear", "Christmas"}) {
            JsonObject json = new JsonObject();
            json.addProperty("festival", festival);
            ContentDataItem magazine = new ContentDataItem();
            magazine.setJSON(json);
            magazines.add(magazine);
        }
        Calendar december28 = Calendar.getInstance();
        december28.set(2026, Calendar.DECEMBER, 28);
        // as the festival promotion orders the content server's magazines: Christmas and New Year are
        // both current, and Valentine's Day is weeks away
        FestivalTemplatesUtils.getFestivalTemplatesWithCurrentOnTop(RuntimeEnvironment.getApplication(),
                magazines, 1, december28.getTimeInMillis());
        // Christmas must be first and NewYear second, which leaves Valentine last of the three.
        assertEquals("Christmas", magazines.get(0).getJSON().get("festival").getAsString());
        assertEquals("NewYear", magazines.get(1).getJSON().get("festival").getAsString());
    }
}
