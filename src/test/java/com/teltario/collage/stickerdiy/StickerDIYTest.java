/*
 * Drives the DIY sticker screen and its cutter view under Robolectric, with OpenCV loaded and
 * AsyncTask work run inline, so that one main-looper idle finishes what a click starts. The
 * activity tests pass a plain red photo through the "CollageStringPathArray" extra, tap a shape
 * thumbnail and then the save menu item. They then read the next started activity, or the latest
 * toast. The cutter tests size a CutterContainer by hand, give it a blank 300×300 image, and read
 * its mask pixels after shapes, touches or undo. photo() writes the input PNG and decode() reads
 * the saved sticker back.
 */
package com.teltario.collage.stickerdiy;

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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Path;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.collage.R;
import com.teltario.collage.share.ShareActivity;
import com.teltario.collage.stickerdiy.container.CutterContainer;
import com.teltario.collage.stickerdiy.shape.Heart;
import com.teltario.collage.stickerdiy.shape.ShapeList;
import com.teltario.collage.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StickerDIYTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The assertion makes a failed OpenCV load show up in setup, before any test body runs.
        assertTrue(OpenCVLoader.initDebug());
        // Runs each AsyncTask's work on the calling thread, so any task the screen starts has
        // finished by the next idle() of the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void heartStickerIsSavedAsPngWithTransparentOutside() throws Exception {
        Intent intent = new Intent(app, StickerDIYActivity.class);
        ArrayList<String> paths = new ArrayList<>();
        // The photo is a 120×80 red PNG, so any opaque sticker pixel must come out red.
        paths.add(photo(Color.RED));
        intent.putStringArrayListExtra("CollageStringPathArray", paths);
        StickerDIYActivity activity = Robolectric.buildActivity(StickerDIYActivity.class, intent).setup().get();
        // Lets the posted loading and layout work run, so the shape thumbnails exist before they
        // are searched.
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup shapes = activity.findViewById(R.id.shape_container);
        // Clicks every thumbnail whose tag is a Heart, so the heart ends up chosen wherever it
        // sits in the row.
        for (int i = 0; i < shapes.getChildCount(); i++) {
            if (shapes.getChildAt(i).getTag() instanceof Heart) {
                shapes.getChildAt(i).performClick();
            }
        }
        activity.findViewById(R.id.menu_item_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The save is expected to open ShareActivity, with the sticker's path in the
        // "INTENT_EXTRA_IMAGE_PATH" extra.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        String saved = share.getStringExtra("INTENT_EXTRA_IMAGE_PATH");
        // The saved path must also be listed by StickerDIYUtils.getRemainingList, not just written
        // to disk.
        assertTrue(StickerDIYUtils.getRemainingList(app).contains(saved));
        Bitmap sticker = decode(saved);
        int side = sticker.getWidth();
        // The sticker is square, so one side length serves for the corner and centre checks below.
        assertEquals(side, sticker.getHeight());
        // Both corners fall outside the heart and must be fully transparent, which a PNG keeps and
        // a JPEG could not.
        assertEquals(0, Color.alpha(sticker.getPixel(0, 0)));
        assertEquals(0, Color.alpha(sticker.getPixel(side - 1, side - 1)));
        int middle = sticker.getPixel(side / 2, side / 2);
        assertEquals(255, Color.alpha(middle));
        // OR-ing in 0xFF000000 sets alpha to 255, so only the RGB part is compared with Color.RED
        // (0xFFFF0000).
        assertEquals(Color.RED, middle | 0xFF000000);
    }

    @Test
    public void everyShapeMaskKeepsItsInsideOnly() {
        CutterContainer cutter = new CutterContainer(app);
        // The container is not attached to a window, so it is measured and laid out by hand at
        // 330×330 before an image is set.
        cutter.measure(View.MeasureSpec.makeMeasureSpec(330, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(330, View.MeasureSpec.EXACTLY));
        cutter.layout(0, 0, 330, 330);
        Bitmap image = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        cutter.setImage(image, null);
        Path[] shapes = ShapeList.getPaths();
        // Index 0 is skipped, and each other path is added alone after clearMemory() wipes the
        // previous one.
        for (int i = 1; i < shapes.length; i++) {
            cutter.clearMemory();
            assertTrue(cutter.addShape(shapes[i]));
            Bitmap mask = cutter.getMask();
            // The shape's class name becomes the assertion message, so a failure names the shape.
            String name = shapes[i].getClass().getSimpleName();
            assertEquals(name, 255, Color.alpha(mask.getPixel(150, 150)));
            // The centre (150,150) must be opaque, while pixels 2 px in from the top-left and
            // bottom-right corners of the 300×300 image must be clear.
            assertEquals(name, 0, Color.alpha(mask.getPixel(2, 2)));
            assertEquals(name, 0, Color.alpha(mask.getPixel(297, 297)));
            assertFalse(name, cutter.getEdge().isEmpty());
        }
        // Near its tip the heart is narrow: beside the tip lies outside.
        cutter.clearMemory();
        cutter.addShape(new Heart());
        // (150,183) is 33 px below the centre and still inside, while (168,183) is 18 px to its
        // right and must be clear.
        assertEquals(255, Color.alpha(cutter.getMask().getPixel(150, 150 + 33)));
        assertEquals(0, Color.alpha(cutter.getMask().getPixel(150 + 18, 150 + 33)));
    }

    private String photo(int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Reads through a stream: decodeFile needs java.io opened to Robolectric. */
    private static Bitmap decode(String path) throws Exception {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void startedWithoutAPhotoItSurvivesARotation() {
        // Only the permission is granted; no photo extra is given, so the screen starts empty.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<StickerDIYActivity> diy =
                Robolectric.buildActivity(StickerDIYActivity.class, new Intent(app, StickerDIYActivity.class)).setup();
        // recreate() destroys the activity and builds a new one, as a rotation does, and the new
        // one must not finish itself.
        diy.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(diy.get().isFinishing());
    }

    @Test
    public void undoAfterTappingAShapeTakesBackTheStrokeBeforeIt() {
        CutterContainer cutter = new CutterContainer(app);
        cutter.measure(View.MeasureSpec.makeMeasureSpec(330, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(330, View.MeasureSpec.EXACTLY));
        cutter.layout(0, 0, 330, 330);
        cutter.setImage(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888), null);
        assertTrue(cutter.addShape(new Heart()));
        // In mode 1 a drag runs along y=20 from x=20 to x=300, across the top of the image.
        cutter.setMode(1);
        touch(cutter, 20, 20, 300, 20);
        cutter.setMode(2);
        // A tap on the shape that moves nothing leaves nothing to undo.
        touch(cutter, 165, 165, 165, 165);
        // undo() returns true because the mode-1 stroke is still on the stack, since the tap added
        // nothing; the centre stays opaque after the stroke is undone.
        assertTrue(cutter.undo());
        assertEquals(255, Color.alpha(cutter.getMask().getPixel(150, 150)));
    }

    /**
     * Sends down at (x1,y1) at time 0, then a move and an up at (x2,y2) at times 10 and 20,
     * straight to onTouchEvent; equal points make a tap.
     */
    private static void touch(View view, float x1, float y1, float x2, float y2) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    @Test
    public void aStickerThatCannotBeWrittenOpensNoShareScreen() throws Exception {
        // A file stands where the sticker folder goes, so the PNG cannot be written.
        assertTrue(new File(Utils.getStickerDIYPath(app)).createNewFile());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = new Intent(app, StickerDIYActivity.class);
        ArrayList<String> paths = new ArrayList<>();
        paths.add(photo(Color.RED));
        intent.putStringArrayListExtra("CollageStringPathArray", paths);
        StickerDIYActivity activity = Robolectric.buildActivity(StickerDIYActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup shapes = activity.findViewById(R.id.shape_container);
        // The last thumbnail in the shape row is chosen, whatever shape it is.
        shapes.getChildAt(shapes.getChildCount() - 1).performClick();
        activity.findViewById(R.id.menu_item_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With the folder blocked, no activity may start, and the only sign of the failure is the
        // save_failed toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
    }
}
