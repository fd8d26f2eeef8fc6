/*
 * Robolectric tests that open FxEditorActivityV15 on the test photo with one effect requested.
 * Each test drives the editor's buttons and photo view, presses done, and decodes the saved JPEG.
 * It then checks pixels of the result against the photo, whose layout the tests rely on: a ramp
 * from green on the left to red on the right, and a white spot near the upper left. The photo,
 * save folder, settle, drawing, dragging and decoding helpers come from EffectTestBase. The three
 * save overloads chain together, so each test names only the steps its effect needs. Some tests
 * build controllers directly on an FxImageView to change settings or destroy them while their
 * worker runs.
 */
package com.teltario.camerafx;

import com.teltario.phone.ShadowMediaScanner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.GridView;

import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.view.FxImageView;
import com.teltario.camerafx.viewcontroller.ComicController;
import com.teltario.camerafx.viewcontroller.CommonController;
import com.teltario.camerafx.viewcontroller.DehazeController;
import com.teltario.camerafx.viewcontroller.MonochromeController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Each static effect of FxEditorActivityV15: a photo is opened with the effect, touched where the
 * effect needs a stroke, saved, and the saved JPEG differs from the photo as the effect says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaScanner.class)
public class EffectJobsTest extends EffectTestBase {

    /** Runs the effect and returns the saved picture; the editor must answer with its name. */
    private Bitmap save(int effect, boolean stroke) throws Exception {
        // No buttons, no tap and nothing after the stroke.
        return save(effect, stroke, new int[0]);
    }

    /** As save, tapping the given buttons before the stroke. */
    private Bitmap save(int effect, boolean stroke, int[] buttons) throws Exception {
        // A tapX of -1 means no tap, because the full overload taps only when tapX >= 0.
        return save(effect, stroke, buttons, -1, new int[0]);
    }

    /**
     * As save; after the stroke come a tap at tapX (a fraction of the photo's width, mid-height)
     * and the buttons after, then done.
     */
    private Bitmap save(int effect, boolean stroke, int[] buttons, float tapX, int[] after) throws Exception {
        // The intent's data is the photo's file uri. The extras choose the effect and the folder
        // the editor saves into.
        Intent intent = new Intent(app(), FxEditorActivityV15.class);
        intent.setData(Uri.fromFile(photo()));
        intent.putExtra(FxConstants.EXTRA_REQUEST_EFFECT_ID, effect);
        intent.putExtra(FxConstants.EXTRA_REQUEST_SAVE_LOCATION, saveFolder().getPath());
        // setup() runs the activity through its start-up lifecycle until it is visible.
        Activity activity = Robolectric.buildActivity(FxEditorActivityV15.class, intent).setup().get();
        // The settle times give the editor's work room to finish before the screen is drawn or
        // checked.
        settle(1500);
        drawScreen(activity);
        for (int button : buttons) {
            activity.findViewById(button).performClick();
            settle(300);
            // a style grid that opens leaves the button, the effect switch and the photo in sight
            View grid = activity.findViewById(R.id.horizontalgridviewlayout);
            // Three views are checked against the grid's on-screen rectangle; a grid that is not
            // shown passes whatever its bounds.
            for (int id : new int[]{button, R.id.effect_switch, R.id.displayview}) {
                assertFalse(grid.isShown() && Rect.intersects(onScreen(grid), onScreen(activity.findViewById(id))));
            }
        }
        if (stroke) {
            // The stroke's path comes from EffectTestBase's drag, and the tests below rely on
            // where it runs: the centre and, for fireworks, the point where the finger lifts.
            drag(activity.findViewById(R.id.displayview));
            settle(1000);
            drawScreen(activity);
        }
        if (tapX >= 0) {
            // Taps at the given fraction of the width and at half the height. For example, 0.2 on
            // the 96-wide photo is about x 19.
            tap(activity.findViewById(R.id.displayview), tapX, 0.5f);
            settle(1500);
            drawScreen(activity);
        }
        for (int button : after) {
            activity.findViewById(button).performClick();
            settle(1500);
        }
        activity.findViewById(R.id.done).performClick();
        settle(3000);
        drawScreen(activity);
        // A save that fails never reports RESULT_OK, so any effect test stops here before its
        // pixel checks.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The editor reports the effect by name, and sEffectsIDToName maps the requested id to
        // that name.
        assertEquals(FxEffectConst.sEffectsIDToName.get(effect), result.getStringExtra("fx_final_save_effect"));
        // Kept so a test can check where the file went once save returns.
        mSavedPath = result.getStringExtra("ImagePath");
        return decode(mSavedPath);
    }

    /**
     * Holds the path from the last save only; polarPanoramaWrapsThePhotoIntoASquarePlanet reads it
     * right after saving.
     */
    private String mSavedPath;

    private static Rect onScreen(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect;
    }

    /**
     * Samples every eighth pixel in both directions, so a 96×64 picture gives 12 × 8 = 96 checks.
     */
    private static void assertGray(Bitmap bitmap) {
        for (int y = 0; y < bitmap.getHeight(); y += 8) {
            for (int x = 0; x < bitmap.getWidth(); x += 8) {
                assertTrue(isGray(bitmap.getPixel(x, y)));
            }
        }
    }

    /** The largest difference of one colour channel between two colours. */
    private static int diff(int c, int d) {
        // For example, (200,100,50) against (190,130,50) gives max(10,30,0) = 30. The tests treat
        // under 16 as unchanged and over 60 as clearly changed.
        return Math.max(Math.abs(Color.red(c) - Color.red(d)),
                Math.max(Math.abs(Color.green(c) - Color.green(d)), Math.abs(Color.blue(c) - Color.blue(d))));
    }

    /**
     * The highest channel minus the lowest: 0 for any gray and 255 for pure red.
     */
    private static int saturation(int c) {
        return Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c)))
                - Math.min(Color.red(c), Math.min(Color.green(c), Color.blue(c)));
    }

    /** The photo is left as it was in the block from x0,y0 to x1,y1. */
    private static void assertUntouched(Bitmap saved, Bitmap photo, int x0, int y0, int x1, int y1) {
        // Checks every second pixel, bounds included. The stroke tests use the lower-left block, x
        // 0 to 12 and y 52 to 63, as a place the stroke never reaches.
        for (int y = y0; y <= y1; y += 2) {
            for (int x = x0; x <= x1; x += 2) {
                assertTrue("untouched at " + x + "," + y, diff(saved.getPixel(x, y), photo.getPixel(x, y)) < 16);
            }
        }
    }

    /** How many different reds a row holds, in steps of 4. */
    private static int reds(Bitmap b, int y) {
        // Reds are bucketed by dividing by 4, so there are at most 64 buckets. A smooth ramp fills
        // many of them, while flat colours fill few.
        Set<Integer> reds = new HashSet<Integer>();
        for (int x = 0; x < b.getWidth(); x++) {
            reds.add(Color.red(b.getPixel(x, y)) / 4);
        }
        return reds.size();
    }

    /** Where the white spot of the photo went: its distance from the picture's centre. */
    private static double spotDistanceFromCentre(Bitmap b) {
        double sx = 0, sy = 0;
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int c = b.getPixel(x, y);
                // Only pixels above 235 in all three channels count, so the mean position is that
                // of the white spot alone. The assert below fails if no pixel is that bright.
                if (Color.red(c) > 235 && Color.green(c) > 235 && Color.blue(c) > 235) {
                    sx += x;
                    sy += y;
                    n++;
                }
            }
        }
        assertTrue("the spot shows", n > 0);
        // For example, a spot centred at (64,20) in a 128 square lies 44 from the centre (64,64).
        return Math.hypot(sx / n - b.getWidth() / 2.0, sy / n - b.getHeight() / 2.0);
    }

    @Test
    public void noneShowsThePhotoUnchanged() throws Exception {
        // No effect id and no save folder are given, so the editor just shows the photo.
        Intent intent = new Intent(app(), FxEditorActivityV15.class);
        intent.setData(Uri.fromFile(photo()));
        Activity activity = Robolectric.buildActivity(FxEditorActivityV15.class, intent).setup().get();
        settle(1500);
        FxImageView view = (FxImageView) activity.findViewById(R.id.displayview);
        Bitmap shown = view.getBackgroundBitmap();
        // The view's background is the photo at its own width of 96 pixels.
        assertEquals(96, shown.getWidth());
        // A mean difference under 4 allows for small decoding differences while ruling out any
        // effect.
        assertTrue(meanDifference(shown, decode(photo().getPath())) < 4);
    }

    @Test
    public void polarPanoramaWrapsThePhotoIntoASquarePlanet() throws Exception {
        // turned a quarter left by its button
        Bitmap saved = save(FxEffectConst.EFFECT_POLAR_PANORAMA, false, new int[]{R.id.rotate_left});
        // The result is square, 128×128, although the photo is 96×64.
        assertEquals(128, saved.getWidth());
        assertEquals(128, saved.getHeight());
        // the photo's top, with its spot, goes round the rim
        assertTrue(spotDistanceFromCentre(saved) > 40);
        File file = new File(mSavedPath);
        assertEquals(saveFolder(), file.getParentFile());
        // The file lands in the save folder with a name of digits, underscore, digits and
        // "_fx.jpg".
        assertTrue(file.getName(), file.getName().matches("\\d+_\\d+_fx\\.jpg"));
    }

    @Test
    public void wormholeTurnsThePlanetInsideOut() throws Exception {
        // the photo's top, with its spot, goes to the middle of the hole
        assertTrue(spotDistanceFromCentre(save(FxEffectConst.EFFECT_WORMHOLE, false)) < 30);
    }

    private static boolean isGray(int c) {
        // Gray when red, green and blue lie within 12 of each other. For example, (120,128,125)
        // passes and (120,140,120) does not.
        return Math.abs(Color.red(c) - Color.green(c)) < 12 && Math.abs(Color.green(c) - Color.blue(c)) < 12;
    }

    @Test
    public void drosteRepeatsThePhotoInItself() throws Exception {
        // The photo's red rises from left to right; a copy inside it starts the rise again.
        Bitmap saved = save(FxEffectConst.EFFECT_DROSTE, false);
        int falls = 0;
        // Along row 32, counts places where red drops by more than 40 over three pixels. The
        // photo's own ramp only rises, so any such drop marks the edge of an inner copy.
        for (int x = 4; x < 92; x++) {
            if (Color.red(saved.getPixel(x + 3, 32)) < Color.red(saved.getPixel(x, 32)) - 40) {
                falls++;
            }
        }
        assertTrue("the photo starts again inside itself", falls > 0);
        // The outer copy still rises overall: red at x 92 must exceed red at x 3 by more than 50.
        assertTrue("and shows around it", Color.red(saved.getPixel(92, 32)) > Color.red(saved.getPixel(3, 32)) + 50);
        // no frame, then a black one round each copy
        assertEquals(0, dark(saved));
        // Picking drosteframe_black before saving must leave more than 20 near-black pixels.
        assertTrue("a black frame", dark(save(FxEffectConst.EFFECT_DROSTE, false, new int[]{R.id.drosteframe_black})) > 20);
    }

    /** How many pixels are near black. */
    private static int dark(Bitmap b) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int c = b.getPixel(x, y);
                // A pixel is near black when every channel is below 40.
                n += Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c))) < 40 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void colourAccentKeepsOnlyTheTappedColour() throws Exception {
        // A tap at a fifth of the width picks the photo's green there; the red side turns gray.
        Bitmap saved = save(FxEffectConst.EFFECT_COLOR_ACCENT, false, new int[0], 0.2f, new int[0]);
        // At x 19, the tapped column, green must lead red by more than 60. The red side at x 85
        // and the point (60,10) must come out gray.
        assertTrue(Color.green(saved.getPixel(19, 50)) > Color.red(saved.getPixel(19, 50)) + 60);
        assertTrue(isGray(saved.getPixel(85, 50)));
        assertTrue(isGray(saved.getPixel(60, 10)));
    }

    @Test
    public void monoTurnsThePhotoGray() throws Exception {
        Bitmap saved = save(FxEffectConst.EFFECT_MONO, false);
        assertGray(saved);
        // Gray but not flat: the ramp still shows as different grays at x 10 and x 90.
        assertNotEquals(saved.getPixel(10, 30), saved.getPixel(90, 30));
    }

    /**
     * The controller's worker runs on a large copy of the photo; once it works, change is made.
     * Returns what the view shows when the worker is done.
     */
    private Bitmap shown(FxImageView view, CommonController controller, Runnable change) throws Exception {
        // A 960×640 copy makes the worker run long enough for the change to arrive while it is
        // still running.
        controller.create(Uri.fromFile(photo()),
                Bitmap.createScaledBitmap(decode(photo().getPath()), 960, 640, true), new FxImageEffect());
        // Busy-waits until the view reports processing, then waits 100 ms more before making the
        // change.
        while (!view.isProcessing()) {
            Thread.sleep(5);
        }
        Thread.sleep(100);
        change.run();
        // The do-while settles at least once, so work posted by the worker is run even if it has
        // already finished.
        do {
            settle(100);
        } while (view.isProcessing());
        return view.getBackgroundBitmap();
    }

    @Test
    public void monoAppliesABlurSetWhileItWorks() throws Exception {
        FxImageView view = new FxImageView(app()), expected = new FxImageView(app());
        MonochromeController mono = new MonochromeController(app(), null, view);
        MonochromeController fresh = new MonochromeController(app(), null, expected);
        // The reference controller gets kernel size 0 before it starts, to compare against.
        fresh.setBlurKernelSize(0);
        // the slider's size comes while the worker runs, and its own call is dropped
        Bitmap shown = shown(view, mono, () -> {
            mono.setBlurKernelSize(0);
            mono.applyEffect(new FxImageEffect(), 107);
        });
        // The changed run must match, pixel for pixel through sameAs, a run that had size 0 from
        // the start.
        assertTrue(shown.sameAs(shown(expected, fresh, () -> { })));
    }

    @Test
    public void steamFogsThePhoto() throws Exception {
        Bitmap saved = save(FxEffectConst.EFFECT_STEAM, false);
        Bitmap photo = decode(photo().getPath());
        // the translucent fog flattens the photo's ramp from green to red, which still shows through it
        int ramp = Color.red(photo.getPixel(92, 50)) - Color.red(photo.getPixel(3, 50));
        int fogged = Color.red(saved.getPixel(92, 50)) - Color.red(saved.getPixel(3, 50));
        assertTrue(fogged > ramp / 2 && fogged < ramp * 4 / 5);
    }

    @Test
    public void pixelizationIsSpreadWhereStroked() throws Exception {
        // mask_spread is picked before the stroke.
        Bitmap saved = save(FxEffectConst.EFFECT_PIXELIZATION, true, new int[]{R.id.mask_spread});
        Bitmap photo = decode(photo().getPath());
        // the stroke starts on the spot, which breaks into blocks; away from it the photo stays
        int most = 0;
        // Scans x 20 to 41 and y 10 to 31, around the spot; at least one pixel there must differ
        // by more than 40.
        for (int y = 10; y < 32; y++) {
            for (int x = 20; x < 42; x++) {
                most = Math.max(most, diff(saved.getPixel(x, y), photo.getPixel(x, y)));
            }
        }
        assertTrue(most > 40);
        assertUntouched(saved, photo, 0, 52, 12, 63);
    }

    @Test
    public void sparkleDrawsAlongTheStroke() throws Exception {
        Bitmap saved = save(FxEffectConst.EFFECT_SPARKLE, true);
        Bitmap photo = decode(photo().getPath());
        // The centre pixel (48,32) lies on the stroke.
        assertTrue(diff(saved.getPixel(48, 32), photo.getPixel(48, 32)) > 60);
        assertUntouched(saved, photo, 0, 52, 12, 63);
    }

    @Test
    public void lensFlareLightsThePhoto() throws Exception {
        Bitmap saved = save(FxEffectConst.EFFECT_LENS_FLARE, false, new int[]{R.id.lensflare_selector});
        Bitmap photo = decode(photo().getPath());
        // Mean brightness over all three channels must rise by more than 10 levels.
        assertTrue("brighter", brightness(saved) > brightness(photo) + 10);
        // the photo still shows: its ramp from green to red
        assertTrue(Color.red(saved.getPixel(92, 60)) > Color.red(saved.getPixel(3, 60)) + 80);
        assertTrue(Color.green(saved.getPixel(3, 60)) > Color.green(saved.getPixel(92, 60)) + 80);
    }

    /**
     * The mean of all channels over all pixels, from 0 to 255.
     */
    private static double brightness(Bitmap b) {
        long sum = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int c = b.getPixel(x, y);
                sum += Color.red(c) + Color.green(c) + Color.blue(c);
            }
        }
        // The 3.0 makes the division floating point.
        return sum / (3.0 * b.getWidth() * b.getHeight());
    }

    @Test
    public void rainbowIsDrawnOverThePhoto() throws Exception {
        Bitmap saved = save(FxEffectConst.EFFECT_RAINBOW, false);
        Bitmap photo = decode(photo().getPath());
        int most = 0;
        // Row 40 across the full width of 96; a single pixel changed by more than 60 is enough.
        for (int x = 0; x < 96; x++) {
            most = Math.max(most, diff(saved.getPixel(x, 40), photo.getPixel(x, 40)));
        }
        assertTrue("an arc crosses the photo", most > 60);
        // The top-right corner, x 84 to 95 and y 0 to 8, stays as it was.
        assertUntouched(saved, photo, 84, 0, 95, 8);
    }

    @Test
    public void outOfBoundFramesThePhoto() throws Exception {
        Bitmap saved = save(FxEffectConst.EFFECT_OUTOFBOUND, false);
        Bitmap photo = decode(photo().getPath());
        assertTrue("the photo inside the frame", diff(saved.getPixel(48, 32), photo.getPixel(48, 32)) < 16);
        // Corners one pixel in from each edge of the 96×64 picture.
        for (int[] corner : new int[][]{{1, 1}, {94, 1}, {1, 62}, {94, 62}}) {
            int c = saved.getPixel(corner[0], corner[1]);
            assertTrue("white outside it", Color.red(c) > 235 && Color.green(c) > 235 && Color.blue(c) > 235);
        }
    }

    @Test
    public void doubleExposureBlendsASecondPicture() throws Exception {
        Bitmap saved = save(FxEffectConst.EFFECT_DOUBLE_EXPOSURE, false);
        Bitmap photo = decode(photo().getPath());
        // At x 3 the second picture changes the colour by more than 40. The photo's ramp must
        // still raise red by more than 30 at x 92.
        assertTrue("the second picture shows", diff(saved.getPixel(3, 50), photo.getPixel(3, 50)) > 40);
        assertTrue("and the photo through it", Color.red(saved.getPixel(92, 50)) > Color.red(saved.getPixel(3, 50)) + 30);
    }

    @Test
    public void dispersionScattersTheStrokedArea() throws Exception {
        // a stroke across the middle, then apply: the stroked part breaks up and drifts
        Bitmap saved = save(FxEffectConst.EFFECT_DISPERSION, true, new int[0], -1, new int[]{R.id.apply});
        Bitmap photo = decode(photo().getPath());
        int broken = 0;
        // Scans x 20 to 40 and y 10 to 30; more than 10 pixels must change by over 60.
        for (int y = 10; y <= 30; y++) {
            for (int x = 20; x <= 40; x++) {
                broken += diff(saved.getPixel(x, y), photo.getPixel(x, y)) > 60 ? 1 : 0;
            }
        }
        assertTrue("the area where it starts breaks up", broken > 10);
        // Blue below 150 at the centre shows that the stroke itself is not painted into the
        // result.
        assertTrue("no stroke is drawn", Color.blue(saved.getPixel(48, 32)) < 150);
    }

    @Test
    public void motionBlurSmearsThePhoto() throws Exception {
        Bitmap saved = save(FxEffectConst.EFFECT_MOTIONBLUR, false);
        int spot = saved.getPixel(30, 20);
        // A smeared spot loses brightness, so the lower of its red and blue falls under 225.
        assertTrue("the spot is smeared", Math.min(Color.red(spot), Color.blue(spot)) < 225);
        assertTrue("the ramp stays", Color.red(saved.getPixel(92, 50)) > Color.red(saved.getPixel(3, 50)) + 60);
    }

    @Test
    public void bokehBlursThePhoto() throws Exception {
        Bitmap saved = save(FxEffectConst.EFFECT_BOKEH, false);
        Bitmap photo = decode(photo().getPath());
        // the bright spot spreads into a soft disc
        int brighter = 0;
        // Twelve points, every 30 degrees, on a circle of radius 8 round (30,20). Blue must rise
        // by more than 8 per point on average, over 12 × 8 in all.
        for (int a = 0; a < 360; a += 30) {
            int x = (int) Math.round(30 + 8 * Math.cos(Math.toRadians(a)));
            int y = (int) Math.round(20 + 8 * Math.sin(Math.toRadians(a)));
            brighter += Color.blue(saved.getPixel(x, y)) - Color.blue(photo.getPixel(x, y));
        }
        assertTrue(brighter > 12 * 8);
    }

    @Test
    public void lightPaintingPaintsTheStroke() throws Exception {
        Bitmap saved = save(FxEffectConst.EFFECT_LIGHTPAINTING, true);
        int light = saved.getPixel(48, 32);
        // Every channel must be above 200 at the centre of the stroke.
        assertTrue("bright along the stroke", Color.red(light) > 200 && Color.green(light) > 200 && Color.blue(light) > 200);
        assertUntouched(saved, decode(photo().getPath()), 0, 52, 12, 63);
    }

    @Test
    public void lightPaintingStarPainterPaintsTheStroke() throws Exception {
        Intent intent = new Intent(app(), FxEditorActivityV15.class);
        intent.setData(Uri.fromFile(photo()));
        intent.putExtra(FxConstants.EXTRA_REQUEST_EFFECT_ID, FxEffectConst.EFFECT_LIGHTPAINTING);
        intent.putExtra(FxConstants.EXTRA_REQUEST_SAVE_LOCATION, saveFolder().getPath());
        Activity activity = Robolectric.buildActivity(FxEditorActivityV15.class, intent).setup().get();
        settle(1500);
        drawScreen(activity);
        // the painters' grid, its fourth: the stars
        activity.findViewById(R.id.lightpainting_mode_button).performClick();
        settle(300);
        ((GridView) activity.findViewById(R.id.gridview)).performItemClick(null, 3, 0);
        drag(activity.findViewById(R.id.displayview));
        settle(1000);
        activity.findViewById(R.id.done).performClick();
        settle(3000);
        Bitmap saved = decode(shadowOf(activity).getResultIntent().getStringExtra("ImagePath"));
        Bitmap photo = decode(photo().getPath());
        int most = 0;
        // Scans x 20 to 75 and y 16 to 47, covering the stroke's path; one pixel changed by more
        // than 60 is enough.
        for (int y = 16; y < 48; y++) {
            for (int x = 20; x < 76; x++) {
                most = Math.max(most, diff(saved.getPixel(x, y), photo.getPixel(x, y)));
            }
        }
        assertTrue("stars along the stroke", most > 60);
    }

    @Test
    public void fireworkIsPlacedWhereTouched() throws Exception {
        Bitmap saved = save(FxEffectConst.EFFECT_FIREWORK, true);
        Bitmap photo = decode(photo().getPath());
        // the finger lifts at 70% of the width and 60% of the height
        assertTrue(diff(saved.getPixel(67, 41), photo.getPixel(67, 41)) > 60);
        assertUntouched(saved, photo, 0, 52, 12, 63);
    }

    @Test
    public void oldPhotoAgesThePhoto() throws Exception {
        Bitmap saved = save(FxEffectConst.EFFECT_OLDPHOTO, false);
        // x takes the values 3, 47 and 91, spread across the ramp.
        for (int x = 3; x < 96; x += 44) {
            int c = saved.getPixel(x, 50);
            // Sepia here means red and green within 25 of each other, with blue more than 30 below
            // green.
            assertTrue("sepia", Math.abs(Color.red(c) - Color.green(c)) < 25 && Color.blue(c) < Color.green(c) - 30);
        }
    }

    @Test
    public void photoInPhotoShowsThePhotoInsideTheFrame() throws Exception {
        Bitmap saved = save(FxEffectConst.EFFECT_PHOTOINPHOTO, false);
        Bitmap photo = decode(photo().getPath());
        // At x 38, 48 and 58 on row 32, the colour stays within 16 of the photo in red and green,
        // and is not gray.
        for (int x = 38; x <= 58; x += 10) {
            int c = saved.getPixel(x, 32), p = photo.getPixel(x, 32);
            assertTrue("in colour inside the frame", Math.abs(Color.red(c) - Color.red(p)) < 16
                    && Math.abs(Color.green(c) - Color.green(p)) < 16 && !isGray(c));
        }
        // The corners (2,2) and (93,61) must be gray.
        assertTrue("gray around it", isGray(saved.getPixel(2, 2)) && isGray(saved.getPixel(93, 61)));
    }

    @Test
    public void miniatureBlursAroundTheFocus() throws Exception {
        Bitmap saved = save(FxEffectConst.EFFECT_MINIATURE, false);
        Bitmap photo = decode(photo().getPath());
        // Saturation at x 3 must rise by more than 15.
        assertTrue("the toy colours", saturation(saved.getPixel(3, 50)) > saturation(photo.getPixel(3, 50)) + 15);
    }

    @Test
    public void dehazeClearsThePhoto() throws Exception {
        Bitmap saved = save(FxEffectConst.EFFECT_DEHAZE, false);
        Bitmap photo = decode(photo().getPath());
        // x takes 3 and 92, the green and red ends of the ramp.
        for (int x = 3; x < 96; x += 89) {
            assertTrue("clearer colours", saturation(saved.getPixel(x, 50)) > saturation(photo.getPixel(x, 50)) + 15);
        }
    }

    @Test
    public void dehazeDestroyedWhileItWorksLeavesTheEditorAlone() throws Exception {
        // Collects the message codes the controller sends to its handler.
        Set<Integer> messages = new HashSet<Integer>();
        FxImageView view = new FxImageView(app());
        DehazeController dehaze = new DehazeController(app(), new Handler(msg -> messages.add(msg.what)), view);
        Bitmap photo = decode(photo().getPath());
        dehaze.create(Uri.fromFile(photo()), photo, new FxImageEffect());
        // another effect is picked while the worker runs: no error and no dehazed picture follow
        dehaze.destroy();
        settle(2000);
        assertFalse(messages.contains(FxConstants.MSG_PROCESSEXCEPTION));
        // assertSame: the view must still hold the very photo object it was given.
        assertSame(photo, view.getBackgroundBitmap());
    }

    @Test
    public void comicFlattensTheColours() throws Exception {
        Bitmap saved = save(FxEffectConst.EFFECT_COMIC, false);
        Bitmap photo = decode(photo().getPath());
        assertTrue("flat colours", reds(saved, 50) < reds(photo, 50) * 2 / 3);
        int line = saved.getPixel(37, 20);
        assertTrue("an ink line round the spot", Color.red(line) < 60 && Color.green(line) < 60);
    }

    @Test
    public void comicAppliesAContrastSetWhileItWorks() throws Exception {
        // The comic controller's work needs the native OpenCV library loaded.
        OpenCVLoader.initDebug(); // as the editor does when it starts
        FxImageView view = new FxImageView(app()), expected = new FxImageView(app());
        ComicController comic = new ComicController(app(), null, view);
        ComicController fresh = new ComicController(app(), null, expected);
        fresh.setContrast(20);
        // the slider's contrast comes while the worker runs, and its own call is dropped
        Bitmap shown = shown(view, comic, () -> {
            comic.setContrast(20);
            comic.applyComic(new FxImageEffect(), 107);
        });
        assertTrue(shown.sameAs(shown(expected, fresh, () -> { })));
    }

    @Test
    public void comicDestroyedWhileItWorksKeepsNoPicture() throws Exception {
        OpenCVLoader.initDebug();
        FxImageView view = new FxImageView(app());
        ComicController comic = new ComicController(app(), null, view);
        Bitmap photo = decode(photo().getPath());
        comic.create(Uri.fromFile(photo()), photo, new FxImageEffect());
        comic.destroy();
        // nothing that the worker made is left to draw, so the photo itself is drawn
        view.setDisplayMatrix(new Matrix());
        Bitmap drawn = Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888);
        comic.handleOnDraw(new Canvas(drawn));
        // A mean difference under 1 means what was drawn is the photo itself.
        assertTrue(meanDifference(drawn, photo) < 1);
    }

    @Test
    public void comicSavesWithEdgesBeforeItsEdgeMapExists() throws Exception {
        OpenCVLoader.initDebug();
        ComicController comic = new ComicController(app(), null, new FxImageView(app()));
        // no effect given: nothing is processed yet
        comic.create(Uri.fromFile(photo()), decode(photo().getPath()), null);
        comic.setShowEdge(true);
        FxImageEffect effect = new FxImageEffect();
        effect.mEffect = FxEffectConst.EFFECT_COMIC;
        // Saving with edges shown must still return a picture 96 wide.
        assertEquals(96, comic.save(effect).getWidth());
    }

    @Test
    public void cartoonPaintsThePhoto() throws Exception {
        // with its edges drawn: a dark line round the spot
        Bitmap saved = save(FxEffectConst.EFFECT_CARTOON, false, new int[]{R.id.drawedge});
        int darkest = 255;
        // Row 20 from x 20 to 41 crosses the spot's edge; green under 60 somewhere there marks the
        // dark line.
        for (int x = 20; x < 42; x++) {
            darkest = Math.min(darkest, Color.green(saved.getPixel(x, 20)));
        }
        assertTrue(darkest < 60);
    }

    @Test
    public void multiLayerPresetRestylesThePhoto() throws Exception {
        Bitmap saved = save(FxEffectConst.EFFECT_MULTILAYER, false);
        Bitmap photo = decode(photo().getPath());
        // Saturation at x 3 must fall by more than 30.
        assertTrue("a muted style", saturation(saved.getPixel(3, 50)) < saturation(photo.getPixel(3, 50)) - 30);
    }

    @Test
    public void aPhotoThatCanNoLongerBeReadFailsTheSave() throws Exception {
        // the photo is spoilt after the editor opened it: the save gives up and says so
        for (int effect : new int[]{FxEffectConst.EFFECT_STEAM, FxEffectConst.EFFECT_FIREWORK,
                FxEffectConst.EFFECT_OUTOFBOUND, FxEffectConst.EFFECT_PHOTOINPHOTO}) {
            // preparePhoto runs each round, because the round before overwrote the photo.
            preparePhoto();
            Intent intent = new Intent(app(), FxEditorActivityV15.class);
            intent.setData(Uri.fromFile(photo()));
            intent.putExtra(FxConstants.EXTRA_REQUEST_EFFECT_ID, effect);
            intent.putExtra(FxConstants.EXTRA_REQUEST_SAVE_LOCATION, saveFolder().getPath());
            Activity activity = Robolectric.buildActivity(FxEditorActivityV15.class, intent).setup().get();
            settle(1500);
            drawScreen(activity);
            // The photo file is overwritten with text after the editor has opened it, so reading
            // it again at save cannot yield a picture.
            FileOutputStream out = new FileOutputStream(photo());
            out.write("no picture".getBytes());
            out.close();
            // Cleared so that getTextOfLatestToast reflects only this save.
            ShadowToast.reset();
            activity.findViewById(R.id.done).performClick();
            settle(3000);
            // The message names the effect, so a failure shows which effect did not give the
            // save-failed toast.
            assertEquals("effect " + effect, app().getString(R.string.asus_camerafx_savefail),
                    ShadowToast.getTextOfLatestToast());
        }
    }
}
