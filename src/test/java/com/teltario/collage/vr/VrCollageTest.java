/*
 * Robolectric tests for the VR collage editor. They drive VrActivity by answering each activity it
 * starts for a result, first with a template and then with photos, and then check four things: the
 * on-screen face, the saved 2:1 panorama's pixels and GPano XMP properties, reopening from a
 * draft, and where the preview file is written and when it is removed. Other tests cover sticker
 * rotation, the cube-face-to-panorama converter and XMP rewriting on their own. The shared helpers
 * are answer, photo, assertColor and decode, and most editor tests start with phoneStorage, then
 * build the activity, then answer the template and photo requests in that order.
 */
package com.teltario.collage.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.internal.xmp.XMPMeta;
import com.teltario.collage.R;
import com.teltario.collage.app.GridCollageTest;
import com.teltario.collage.vr.element.StickerElement;
import com.teltario.collage.vr.element.TextElement;
import com.teltario.collage.vr.rs.VrConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class VrCollageTest {
    /**
     * Namespace URI under which the panorama XMP properties are read back.
     */
    private static final String GPANO = "http://ns.google.com/photos/1.0/panorama/";
    /**
     * Robolectric's application, whose files directory holds the test photos and the drafts the
     * editor writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aCollageOfTwoPhotosWithABasicStickerIsSavedAsAPanoramaJpeg() throws Exception {
        // Shared setup from the grid collage tests, run before each activity is built.
        GridCollageTest.phoneStorage();
        VrActivity vr = Robolectric.buildActivity(VrActivity.class).setup().get();
        // the template picker answers template 1 (two photos), then the photo picker the photos
        answer(vr, new Intent().putExtra("Id", 1).putExtra("PhotoCount", 2));
        // Each photo is a solid 60x40 PNG, so any sample inside a frame should show that one
        // colour.
        answer(vr, new Intent().putExtra("FilePath", new String[]{photo("red", Color.RED), photo("blue", Color.BLUE)}));

        // the red photo fills its frame, the middle seven tenths of the face, drawn as on screen
        View face = vr.findViewById(R.id.vr_view);
        View screen = vr.getWindow().getDecorView();
        // The bitmap matches the decor view's size, so window coordinates from getLocationInWindow
        // index it directly.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The copy's callback does nothing; idling the main looper on the next line lets the
        // request finish before the pixels are read.
        PixelCopy.request(vr.getWindow(), shot, r -> { }, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        face.getLocationInWindow(at);
        // Samples lie on the face's diagonal at 0.2, 0.5 and 0.8 of its size, all within the
        // middle seven tenths (0.15 to 0.85). For a 400 px face at (x0, y0) they fall at x0+80,
        // x0+200 and x0+320.
        for (float f : new float[]{0.2f, 0.5f, 0.8f}) {
            assertColor(Color.RED, shot.getPixel(at[0] + (int) (face.getWidth() * f), at[1] + (int) (face.getHeight() * f)));
        }

        // the sticker tool's Basic set: its fourth sticker, the yellow star, goes on the face
        ((ViewGroup) vr.findViewById(R.id.main_tool_view)).getChildAt(1).performClick();
        RecyclerView basic = vr.findViewById(R.id.StickerSubToolView);
        // The sticker list binds its items later, so the test polls until all four children exist
        // before clicking the fourth (index 3).
        GridCollageTest.await(() -> basic.getChildCount() == 4);
        basic.getChildAt(3).findViewById(R.id.root).performClick();

        // Saving ends by starting a share activity for a result, whose intent carries the saved
        // file's path.
        vr.findViewById(R.id.vr_save).performClick();
        GridCollageTest.await(() -> shadowOf(vr).peekNextStartedActivityForResult() != null);
        String path = shadowOf(vr).getNextStartedActivityForResult().intent.getStringExtra("INTENT_EXTRA_IMAGE_PATH");
        Bitmap saved = decode(path);
        int w = saved.getWidth(), h = saved.getHeight();
        // An equirectangular panorama is twice as wide as it is tall.
        assertEquals(2 * h, w);
        // Template 1 puts the photos on the front face (middle of the panorama) and the right one;
        // the sticker sits in the middle of the front face.
        assertColor(0xFFFDD835, saved.getPixel(w / 2, h / 2));
        // This point is w/20 left of and h/10 above the centre, clear of the sticker but still in
        // the red frame; for 2000x1000 it is (900, 400).
        assertColor(Color.RED, saved.getPixel(w / 2 - w / 20, h / 2 - h / 10));
        // Three quarters across is the middle of the right cube face, the same place the converter
        // test finds its right face at x=48 of 64.
        assertColor(Color.BLUE, saved.getPixel(w * 3 / 4, h / 2));
        XMPMeta xmp = XMPUtil.extractOrCreateXMPMeta(path);
        // Full width and cropped height equal the image's own size, so the saved JPEG is the whole
        // panorama, not a crop.
        assertEquals(String.valueOf(w), xmp.getPropertyString(GPANO, "FullPanoWidthPixels"));
        assertEquals(String.valueOf(h), xmp.getPropertyString(GPANO, "CroppedAreaImageHeightPixels"));
    }

    @Test
    public void aSavedCollageWithATextReopensFromItsDraft() throws Exception {
        GridCollageTest.phoneStorage();
        VrActivity vr = Robolectric.buildActivity(VrActivity.class).setup().get();
        answer(vr, new Intent().putExtra("Id", 1).putExtra("PhotoCount", 2));
        answer(vr, new Intent().putExtra("FilePath", new String[]{photo("red", Color.RED), photo("blue", Color.BLUE)}));
        // the text tool's editor answers "Hello"; the text keeps no background (the list's first item)
        ((ViewGroup) ((ViewGroup) vr.findViewById(R.id.main_tool_view)).getChildAt(0)).getChildAt(0).performClick();
        // The editor's result carries the typed text under "after".
        answer(vr, new Intent().putExtra("after", "Hello"));
        vr.findViewById(R.id.vr_save).performClick();
        GridCollageTest.await(() -> shadowOf(vr).peekNextStartedActivityForResult() != null);
        // The share intent also carries the my-works id needed to reopen the collage.
        Intent share = shadowOf(vr).getNextStartedActivityForResult().intent;
        // Drafts are written to the files directory under a name of 8 digits, an underscore, 6
        // digits and ".txt"; one save must leave exactly one.
        File[] drafts = app.getFilesDir().listFiles((dir, name) -> name.matches("\\d{8}_\\d{6}\\.txt"));
        assertEquals(1, drafts.length);

        // my works opens the draft: the text comes back on the collage
        VrActivity reopened = Robolectric.buildActivity(VrActivity.class, new Intent()
                .putExtra("VR_DRAFT_PATH", drafts[0].getName())
                .putExtra("VR_MY_WORK_ID", share.getIntExtra("INTENT_EXTRA_MY_WORKS_ID", 0))).setup().get();
        // The reopened view is expected to hold only the restored text element.
        VrView view = reopened.findViewById(R.id.vr_view);
        assertEquals(1, view.getVrElements().size());
        assertEquals("Hello", ((TextElement) view.getVrElements().get(0)).getTextContent());
    }

    @Test
    public void thePreviewIsWrittenIntoThePhotoCollageFolder() throws Exception {
        GridCollageTest.phoneStorage();
        VrActivity vr = Robolectric.buildActivity(VrActivity.class).setup().get();
        answer(vr, new Intent().putExtra("Id", 1).putExtra("PhotoCount", 2));
        answer(vr, new Intent().putExtra("FilePath", new String[]{photo("red", Color.RED), photo("blue", Color.BLUE)}));
        // Next writes a preview and passes its path to the started activity as SOURCE_DATA.
        vr.findViewById(R.id.vr_next).performClick();
        GridCollageTest.await(() -> shadowOf(vr).peekNextStartedActivityForResult() != null);
        File preview = new File(shadowOf(vr).getNextStartedActivityForResult().intent.getStringExtra("SOURCE_DATA"));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PhotoCollage"),
                preview.getParentFile());
        assertTrue(preview.exists());
    }

    @Test
    public void theViewDrawsNoFaceOfTheExportWhileItRuns() throws Exception {
        GridCollageTest.phoneStorage();
        VrActivity vr = Robolectric.buildActivity(VrActivity.class).setup().get();
        answer(vr, new Intent().putExtra("Id", 1).putExtra("PhotoCount", 2));
        answer(vr, new Intent().putExtra("FilePath", new String[]{photo("red", Color.RED), photo("blue", Color.BLUE)}));
        VrView view = vr.findViewById(R.id.vr_view);
        // a sticker on face 1 holds the export there until the screen has drawn a frame
        CountDownLatch reached = new CountDownLatch(1), drawn = new CountDownLatch(1);
        boolean[] onScreen = {false};
        StickerElement sticker = new StickerElement(app, 1, photo("sticker", Color.GREEN)) {
            @Override
            public void draw(Canvas canvas) {
                // A draw on the main looper is an on-screen draw; any other thread is taken to be
                // the export.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    onScreen[0] = true;
                } else {
                    reached.countDown();
                    try {
                        // Waits at most 10 s, so the export still finishes if the test never
                        // counts the latch down.
                        drawn.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                super.draw(canvas);
            }
        };
        // Tag 1 puts the sticker on face 1, which the export draws off the main thread.
        sticker.setCubeTag(1);
        view.addVrElement(sticker);
        Bitmap[] done = {null};
        view.generateVrPhoto(true, new VrView.VrViewProcessCallback() {
            @Override
            public void onGeneratingStatus(String status) {
            }

            @Override
            public void onGenerateVrPhotoCompleted(Bitmap preview) {
                done[0] = preview;
            }
        });
        // Blocks until the export is paused inside the sticker's draw, up to 60 s.
        assertTrue(reached.await(60, TimeUnit.SECONDS));
        // The view is drawn while the export is mid-face; if that draw reached the sticker,
        // onScreen would turn true.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        drawn.countDown();
        // Releasing the latch lets the export finish and hand back its preview.
        GridCollageTest.await(() -> done[0] != null);
        // The sticker was drawn only by the export, never by the on-screen draw.
        assertFalse(onScreen[0]);
    }

    @Test
    public void thePreviewFileOutlivesARotationAndGoesWhenItsScreenCloses() throws Exception {
        // One file serves as both thumbnail and source, and DELETE_ON_DESTROY asks the screen to
        // remove it.
        File preview = new File(photo("preview", Color.RED));
        ActivityController<VrDetailActivity> detail = Robolectric.buildActivity(VrDetailActivity.class, new Intent()
                .putExtra("THUMBNAIL_DATA", preview.getPath()).putExtra("SOURCE_DATA", preview.getPath())
                .putExtra("DELETE_ON_DESTROY", true)).setup();
        // Recreating the activity, as a rotation does, destroys the old instance without finishing
        // it, and the file must survive that.
        detail.recreate();
        assertTrue(preview.exists());
        // Finishing before destroy marks a real close, after which the file must be gone.
        detail.get().finish();
        detail.pause().stop().destroy();
        assertFalse(preview.exists());
    }

    @Test
    public void aStickerTurnsAboutItsCentreByItsCornerButton() throws Exception {
        // A 400x400 fully transparent PNG; only its size matters here.
        File file = new File(app.getFilesDir(), "star.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // drawn a quarter of the 400 px face wide: a 100 px square about the face's centre (200, 200)
        StickerElement sticker = new StickerElement(app, 1, file.getPath());
        // Drawing on a 400x400 canvas lays the sticker out against the face's size.
        sticker.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        // The sticker is selected so that touches reach its corner buttons.
        sticker.setSelected(true);
        // the rotate button sits on the bottom-left corner, (150, 250); the finger turns 45 degrees about the centre
        sticker.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 250, 0));
        // The move goes to (200 - 50√2, 200), about (129.29, 200). The press at (150, 250) sat at
        // offset (-50, +50) from the centre, 135 degrees away at distance 50√2. The new point sits
        // at offset (-70.71, 0), 180 degrees away at the same distance, so the angle grows by 45
        // and the scale stays 1.
        sticker.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200 - 50 * (float) Math.sqrt(2), 200, 0));
        // The draft stores the angle and the scale as strings with three decimals.
        assertEquals("45.000", sticker.saveDraftContent().getString("angle"));
        assertEquals("1.000", sticker.saveDraftContent().getString("scale_x"));
    }

    /**
     * Removes the next pending started-for-result request and delivers RESULT_OK with the given
     * data. It then idles the main looper so the activity's handling, and any request it starts
     * next, happen before the test goes on. It throws if nothing is pending.
     */
    private static void answer(Activity activity, Intent result) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachCubeFaceLandsOnItsPartOfThePanorama() throws Exception {
        int[] colors = {Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.BLACK};
        // The converter is a shared instance; its allocation is sized to the 64x32 output before
        // any face is converted and is destroyed after export.
        VrConverter converter = VrConverter.getInstance(app);
        converter.initAllocation(64, 32);
        // Tags 0 to 5 are each converted from a solid 8x8 face. The assertions map them as
        // follows: 0 is the top row, 5 the bottom row, 1 centred at x=16, 2 at the centre, 3 at
        // x=48, and 4 split across both edges.
        for (int tag = 0; tag < 6; tag++) {
            Bitmap face = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            face.eraseColor(colors[tag]);
            if (tag == 2 || tag == 0) {
                // Front: the left half is cyan. Up: the half that meets the front is cyan.
                for (int x = 0; x < 8; x++) {
                    for (int y = 0; y < 8; y++) {
                        // On the front the left half, x < 4, is cyan; on the up face the lower
                        // half, y >= 4, is cyan.
                        if ((tag == 2 && x < 4) || (tag == 0 && y >= 4)) {
                            face.setPixel(x, y, Color.CYAN);
                        }
                    }
                }
            }
            converter.convert(face, tag);
        }
        Bitmap pano = converter.exportBitmap();
        // The exported bitmap is read after the allocation is destroyed.
        converter.destroyAllocation();
        assertEquals(Color.WHITE, pano.getPixel(5, 0));
        assertEquals(Color.BLACK, pano.getPixel(5, 31));
        assertEquals(Color.RED, pano.getPixel(16, 16));
        assertEquals(Color.BLUE, pano.getPixel(48, 16));
        assertEquals(Color.YELLOW, pano.getPixel(0, 16));
        assertEquals(Color.YELLOW, pano.getPixel(63, 16));
        // Just left of centre, x=30, shows the front's cyan left half, and x=34 its green right
        // half, so the front is not mirrored.
        assertEquals(Color.CYAN, pano.getPixel(30, 16));
        assertEquals(Color.GREEN, pano.getPixel(34, 16));
        // Above the front the up face shows its cyan half, above the back its white half.
        assertEquals(Color.CYAN, pano.getPixel(32, 3));
        assertEquals(Color.WHITE, pano.getPixel(0, 3));
    }

    @Test
    public void panoramaXmpIsWrittenAndReadBack() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        String path = new File(app.getFilesDir(), "pano.jpg").getPath();
        // Writes the bitmap as a JPEG carrying panorama XMP, including the full width.
        VrUtils.saveBitmapWithVrExif(path, bitmap);
        // Writing again replaces the packet rather than adding a second one.
        XMPMeta meta = XMPUtil.extractOrCreateXMPMeta(path);
        // One property is changed and the packet written back, testing rewrite rather than first
        // write.
        meta.setProperty(GPANO, "CroppedAreaLeftPixels", "3");
        assertTrue(XMPUtil.writeXMPMeta(path, meta));

        XMPMeta read = XMPUtil.extractOrCreateXMPMeta(path);
        assertEquals("image/jpg", read.getPropertyString(GPANO, "Mime"));
        assertEquals("3", read.getPropertyString(GPANO, "CroppedAreaLeftPixels"));
        assertEquals("40", read.getPropertyString(GPANO, "FullPanoWidthPixels"));
        // ISO-8859-1 maps each byte to one char, so the string's indices are byte offsets into the
        // file.
        String jpeg = new String(java.nio.file.Files.readAllBytes(new File(path).toPath()), "ISO-8859-1");
        // The XMP identifier's first and last occurrence must coincide, so there is one packet;
        // the reads above show it is present.
        assertEquals(jpeg.indexOf("http://ns.adobe.com/xap/1.0/\0"), jpeg.lastIndexOf("http://ns.adobe.com/xap/1.0/\0"));
        // The pixels must survive the rewrite; assertColor allows for JPEG loss.
        assertColor(Color.GREEN, decode(path).getPixel(20, 10));
    }

    /**
     * Writes a solid-colour 60x40 PNG named after name into the files directory and returns its
     * path; reusing a name overwrites the file.
     */
    private String photo(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app.getFilesDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static void assertColor(int expected, int actual) {
        // Each RGB channel may differ by at most 39 and alpha is ignored, which absorbs JPEG and
        // scaling error; the message shows both colours in hex.
        assertTrue(String.format("expected %08x, got %08x", expected, actual),
                Math.abs(Color.red(expected) - Color.red(actual)) < 40
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    /** Reads through a stream: decodeFile needs java.io opened to Robolectric. */
    private static Bitmap decode(String path) throws Exception {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
