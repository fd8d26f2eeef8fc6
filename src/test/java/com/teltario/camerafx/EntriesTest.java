/*
 * Drives the photo-effect entry activities under Robolectric, with ShadowMediaScanner installed,
 * and checks which activity each one starts next and what result it hands back. Most tests build
 * an activity from an intent and read the intent it started through its shadow. They then either
 * build that next activity or feed a result back with receiveResult, so a flow is followed one hop
 * at a time. Tests that need a media store row call photoInMediaStore, which installs
 * MediaStoreProvider and adds the base class's photo; the row uri's last path segment is the id
 * the entries must pass on.
 */
package com.teltario.camerafx;

import com.teltario.phone.MediaStoreProvider;
import com.teltario.phone.ShadowMediaScanner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.teltario.camerafx.view.FxImageView;
import com.teltario.mediapicker.PickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The photo effects' own entries: the boot receiver's demo photos, the local entry with its
 * tutorial before the picker and the editor, a photo given by its media id, the own image picker
 * and the preview of a photo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaScanner.class)
public class EntriesTest extends EffectTestBase {

    @Test
    public void bootCopiesTheDemoPhotos() throws Exception {
        new FxBootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        File folder = new File(FxConstants.FXPICTUREFOLDER, FxConstants.FXDEFAULTFOLDER);
        // The wait polls up to 100 times at 20 ms, about two seconds, for the second demo name to
        // exist. It gives up without failing, which leaves the decode asserts below to catch a
        // missing copy.
        for (int i = 0; i < 100 && !new File(folder, FxConstants.FXDEMOIMAGES[1]).exists(); i++) {
            Thread.sleep(20);
        }
        // Every demo name must decode to a bitmap, not only the one polled for; a missing or
        // partly written file gives null and fails.
        for (String name : FxConstants.FXDEMOIMAGES) {
            assertNotNull(decode(new File(folder, name).getPath()));
        }
    }

    @Test
    public void localEntryShowsTheTutorialThePickerThenTheEditor() {
        Intent intent = new Intent(app(), LocalEntryActivity.class);
        // With EXTRA_SHOWTOTURIAL set true, the first activity the entry starts must be
        // TutorialActivity, not the picker.
        intent.putExtra(FxConstants.EXTRA_SHOWTOTURIAL, true);
        Activity entry = Robolectric.buildActivity(LocalEntryActivity.class, intent).setup().get();
        Intent tutorialIntent = shadowOf(entry).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorialIntent.getComponent().getClassName());

        Activity tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorialIntent).setup().get();
        // "Don't show" is ticked before OK. The assertion below reads KEY_SHOWAGAIN with a default
        // of true, so it passes only if the tutorial stored false under that key.
        tutorial.findViewById(R.id.tutorial_dont_show).performClick();
        tutorial.findViewById(R.id.tutorial_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
        assertTrue(!app().getSharedPreferences(FxConstants.SHAREPRE, 0).getBoolean(FxConstants.KEY_SHOWAGAIN, true));

        // The tutorial's result is delivered to the entry through its shadow. Only once it arrives
        // must the entry start PickerActivity.
        shadowOf(entry).receiveResult(tutorialIntent, Activity.RESULT_OK, new Intent());
        Intent pickerIntent = shadowOf(entry).getNextStartedActivity();
        assertEquals(PickerActivity.class.getName(), pickerIntent.getComponent().getClassName());

        // The media store row must exist before the picker's result arrives, because the editor
        // intent is expected to carry that row's id for the picked file path.
        Uri row = photoInMediaStore();
        // The picker answers with a String array under "FilePath", here holding one path.
        shadowOf(entry).receiveResult(pickerIntent, Activity.RESULT_OK,
                new Intent().putExtra("FilePath", new String[]{photo().getPath()}));
        Intent editor = shadowOf(entry).getNextStartedActivity();
        assertEquals(FxEditorActivityV15.class.getName(), editor.getComponent().getClassName());
        // The id is compared as a string: for a row uri ending in /7, EXTRA_IMAGE_ID must be "7".
        assertEquals(row.getLastPathSegment(), editor.getStringExtra(FxConstants.EXTRA_IMAGE_ID));
    }

    @Test
    public void aPhotoByMediaIdIsEditedAndSaved() throws Exception {
        Uri row = photoInMediaStore();
        // KEY_SHOWAGAIN is set to false before the entry is built. The intent the entry starts is
        // then fed straight to FxEditorActivityV15 below.
        app().getSharedPreferences(FxConstants.SHAREPRE, 0).edit().putBoolean(FxConstants.KEY_SHOWAGAIN, false).commit();
        // The photo is named by its media store row uri as intent data, the effect by name, and
        // the save folder by path.
        Intent request = new Intent(app(), CameraEffectEntry.class).setData(row);
        request.putExtra(FxConstants.EXTRA_REQUEST_EFFECT, "MONO");
        request.putExtra(FxConstants.EXTRA_REQUEST_SAVE_LOCATION, saveFolder().getPath());
        Activity entry = Robolectric.buildActivity(CameraEffectEntry.class, request).setup().get();
        Intent editorIntent = shadowOf(entry).getNextStartedActivity();
        Activity editor = Robolectric.buildActivity(FxEditorActivityV15.class, editorIntent).setup().get();
        // Done is pressed only after the editor has settled and been drawn once. The result is
        // read only after a longer settle.
        settle(1500);
        drawScreen(editor);
        editor.findViewById(R.id.done).performClick();
        settle(3000);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Bitmap saved = decode(shadowOf(editor).getResultIntent().getStringExtra("ImagePath"));
        // Only the saved picture's centre pixel is checked for MONO. Red and blue must differ by
        // less than 8, so grey (120,120,120) passes, while (200,40,40) differs by 160 and fails.
        int p = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        assertTrue(Math.abs(Color.red(p) - Color.blue(p)) < 8);
    }

    @Test
    public void previewShowsThePhoto() {
        Intent intent = new Intent(app(), PreviewActivity.class);
        // The preview takes the photo as a file uri string in EXTRA_PREVIEW, not as intent data.
        intent.putExtra(FxConstants.EXTRA_PREVIEW, Uri.fromFile(photo()).toString());
        Activity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        // Idling the main looper runs the work the activity posted before the view is read.
        shadowOf(Looper.getMainLooper()).idle();
        FxImageView view = (FxImageView) preview.findViewById(R.id.preview);
        // The background bitmap must be 96 pixels wide. The image bounds must span the view's full
        // width within half a pixel, so the photo is drawn at the view's width.
        assertEquals(96, view.getBackgroundBitmap().getWidth());
        assertTrue(view.getWidth() > 0);
        assertEquals(view.getWidth(), view.getImageBounds().width(), 0.5);
    }

    @Test
    public void imagePickerHandsBackThePickedPhotosId() throws Exception {
        Uri row = photoInMediaStore();
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.main_gridview);
        settle(500);
        drawScreen(picker);
        settle(500);
        // With one row in the store, the empty-state label must be GONE.
        assertEquals(View.GONE, picker.findViewById(R.id.no_photos_text).getVisibility());
        // Position 1 is the first photo. Position 0 is the camera item, which the restart test
        // below taps to start a capture.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker returns the row id as a string under "imageid".
        assertEquals(row.getLastPathSegment(), shadowOf(picker).getResultIntent().getStringExtra("imageid"));
    }

    @Test
    public void imagePickerSaysWhenThereAreNoPhotos() throws Exception {
        // No row is put in the media store here, so the label must be visible and show
        // R.string.no_photos.
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class).setup().get();
        settle(500);
        drawScreen(picker);
        TextView label = (TextView) picker.findViewById(R.id.no_photos_text);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(app().getString(R.string.no_photos), label.getText().toString());
    }

    @Test
    public void cameraEntryCancelsARequestWithNoMediaId() {
        app().getSharedPreferences(FxConstants.SHAREPRE, 0).edit().putBoolean(FxConstants.KEY_SHOWAGAIN, false).commit();
        // The data is a documents-provider uri, not a media store row uri. The entry must finish
        // within setup with RESULT_CANCELED.
        Intent request = new Intent(app(), CameraEffectEntry.class)
                .setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A1"));
        Activity entry = Robolectric.buildActivity(CameraEffectEntry.class, request).setup().get();
        assertTrue(entry.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(entry).getResultCode());
    }

    @Test
    public void localEntryClosesWhenThePickedPhotoIsNotInTheMediaStore() {
        // The provider is installed but no row is added, so the picked path matches no row.
        MediaStoreProvider.install();
        Activity entry = Robolectric.buildActivity(LocalEntryActivity.class).setup().get();
        Intent pickerIntent = shadowOf(entry).getNextStartedActivity();
        shadowOf(entry).receiveResult(pickerIntent, Activity.RESULT_OK,
                new Intent().putExtra("FilePath", new String[]{photo().getPath()}));
        // No editor may be started, and the entry must be finishing.
        assertEquals(null, shadowOf(entry).getNextStartedActivity());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void imagePickerHandsBackTheCameraPhotoAfterARestart() throws Exception {
        photoInMediaStore();
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Main");
        // A camera activity is registered for ACTION_IMAGE_CAPTURE with the DEFAULT category,
        // which implicit activity resolution requires, so the picker's capture intent finds a
        // target.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(camera, filter);
        ActivityController<ImagePickerActivity> first = Robolectric.buildActivity(ImagePickerActivity.class).setup();
        GridView grid = (GridView) first.get().findViewById(R.id.main_gridview);
        settle(500);
        drawScreen(first.get());
        // Position 0, the camera item, starts a capture whose EXTRA_OUTPUT uri names where the
        // photo is to go.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Uri row = shadowOf(first.get()).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the phone ends the picker while the camera is open, and brings it back for the result
        Bundle state = new Bundle();
        // Only the saved Bundle links the two pickers. The output uri must survive in it for the
        // second picker to give the right id.
        first.saveInstanceState(state);
        ImagePickerActivity again = Robolectric.buildActivity(ImagePickerActivity.class).setup(state).get();
        // onActivityResult is called directly with UpdateAdapter and null data. The returned id
        // can only come from the uri the picker kept across the restart.
        again.onActivityResult(ImagePickerActivity.UpdateAdapter, Activity.RESULT_OK, null);
        assertEquals(row.getLastPathSegment(), shadowOf(again).getResultIntent().getStringExtra("imageid"));
    }

    private Uri photoInMediaStore() {
        MediaStoreProvider.install();
        // Each call installs the provider and then adds the photo with its file time. The returned
        // row uri's last segment is the id the tests compare with.
        return MediaStoreProvider.add(app(), photo(), photo().lastModified());
    }
}
