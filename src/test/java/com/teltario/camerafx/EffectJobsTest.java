package com.teltario.camerafx;

import com.teltario.phone.ShadowMediaScanner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.teltario.camerafx.view.FxImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * Each static effect of FxEditorActivityV15: a photo is opened with the effect, touched where the
 * effect needs a stroke, saved, and the saved JPEG differs from the photo as the effect says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaScanner.class)
public class EffectJobsTest extends EffectTestBase {

    /** Runs the effect and returns the saved picture; the editor must answer with its name. */
    private Bitmap save(int effect, boolean stroke) throws Exception {
        return save(effect, stroke, new int[0]);
    }

    /** As save, tapping the given buttons before the stroke. */
    private Bitmap save(int effect, boolean stroke, int[] buttons) throws Exception {
        return save(effect, stroke, buttons, -1);
    }

    /** As save; a tap at tapX (a fraction of the photo's width, mid-height) comes before done. */
    private Bitmap save(int effect, boolean stroke, int[] buttons, float tapX) throws Exception {
        Intent intent = new Intent(app(), FxEditorActivityV15.class);
        intent.setData(Uri.fromFile(photo()));
        intent.putExtra(FxConstants.EXTRA_REQUEST_EFFECT_ID, effect);
        intent.putExtra(FxConstants.EXTRA_REQUEST_SAVE_LOCATION, saveFolder().getPath());
        Activity activity = Robolectric.buildActivity(FxEditorActivityV15.class, intent).setup().get();
        settle(1500);
        drawScreen(activity);
        for (int button : buttons) {
            activity.findViewById(button).performClick();
            settle(300);
        }
        if (stroke) {
            drag(activity.findViewById(R.id.displayview));
            settle(1000);
            drawScreen(activity);
        }
        if (tapX >= 0) {
            tap(activity.findViewById(R.id.displayview), tapX, 0.5f);
            settle(1500);
            drawScreen(activity);
        }
        activity.findViewById(R.id.done).performClick();
        settle(3000);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(FxEffectConst.sEffectsIDToName.get(effect), result.getStringExtra("fx_final_save_effect"));
        mSavedPath = result.getStringExtra("ImagePath");
        return decode(mSavedPath);
    }

    private String mSavedPath;

    private void assertChanges(int effect, boolean stroke) throws Exception {
        Bitmap saved = save(effect, stroke);
        assertEquals(96, saved.getWidth());
        assertEquals(64, saved.getHeight());
        assertTrue("the effect changes the photo", meanDifference(saved, decode(photo().getPath())) > 1.6);
    }

    private static void assertGray(Bitmap bitmap) {
        for (int y = 0; y < bitmap.getHeight(); y += 8) {
            for (int x = 0; x < bitmap.getWidth(); x += 8) {
                int c = bitmap.getPixel(x, y);
                assertTrue(Math.abs(Color.red(c) - Color.green(c)) < 12 && Math.abs(Color.green(c) - Color.blue(c)) < 12);
            }
        }
    }

    @Test
    public void noneShowsThePhotoUnchanged() throws Exception {
        Intent intent = new Intent(app(), FxEditorActivityV15.class);
        intent.setData(Uri.fromFile(photo()));
        Activity activity = Robolectric.buildActivity(FxEditorActivityV15.class, intent).setup().get();
        settle(1500);
        FxImageView view = (FxImageView) activity.findViewById(R.id.displayview);
        Bitmap shown = view.getBackgroundBitmap();
        assertEquals(96, shown.getWidth());
        assertTrue(meanDifference(shown, decode(photo().getPath())) < 4);
    }

    @Test
    public void polarPanoramaWrapsThePhotoIntoASquarePlanet() throws Exception {
        Bitmap saved = save(FxEffectConst.EFFECT_POLAR_PANORAMA, false);
        assertEquals(128, saved.getWidth());
        assertEquals(128, saved.getHeight());
        File file = new File(mSavedPath);
        assertEquals(saveFolder(), file.getParentFile());
        assertTrue(file.getName(), file.getName().matches("\\d+_\\d+_fx\\.jpg"));
    }

    @Test
    public void wormholeWrapsThePhotoIntoASquare() throws Exception {
        assertEquals(128, save(FxEffectConst.EFFECT_WORMHOLE, false).getWidth());
    }

    private static boolean isGray(int c) {
        return Math.abs(Color.red(c) - Color.green(c)) < 12 && Math.abs(Color.green(c) - Color.blue(c)) < 12;
    }

    @Test
    public void drosteRepeatsThePhotoInItself() throws Exception {
        // The photo's red rises from left to right; a copy inside it starts the rise again.
        Bitmap saved = save(FxEffectConst.EFFECT_DROSTE, false);
        int falls = 0;
        for (int x = 4; x < 92; x++) {
            if (Color.red(saved.getPixel(x + 3, 32)) < Color.red(saved.getPixel(x, 32)) - 40) {
                falls++;
            }
        }
        assertTrue("the photo starts again inside itself", falls > 0);
        assertTrue("and shows around it", Color.red(saved.getPixel(92, 32)) > Color.red(saved.getPixel(3, 32)) + 50);
    }

    @Test
    public void colourAccentKeepsOnlyTheTappedColour() throws Exception {
        // A tap at a fifth of the width picks the photo's green there; the red side turns gray.
        Bitmap saved = save(FxEffectConst.EFFECT_COLOR_ACCENT, false, new int[0], 0.2f);
        assertTrue(Color.green(saved.getPixel(19, 50)) > Color.red(saved.getPixel(19, 50)) + 60);
        assertTrue(isGray(saved.getPixel(85, 50)));
        assertTrue(isGray(saved.getPixel(60, 10)));
    }

    @Test
    public void monoTurnsThePhotoGray() throws Exception {
        Bitmap saved = save(FxEffectConst.EFFECT_MONO, false);
        assertGray(saved);
        assertNotEquals(saved.getPixel(10, 30), saved.getPixel(90, 30));
    }

    @Test
    public void steamFogsThePhoto() throws Exception {
        assertChanges(FxEffectConst.EFFECT_STEAM, false);
    }

    @Test
    public void pixelizationIsSpreadWhereStroked() throws Exception {
        Bitmap saved = save(FxEffectConst.EFFECT_PIXELIZATION, true, new int[]{R.id.mask_erase, R.id.mask_spread});
        assertTrue(meanDifference(saved, decode(photo().getPath())) > 1.6);
    }

    @Test
    public void sparkleDrawsAlongTheStroke() throws Exception {
        assertChanges(FxEffectConst.EFFECT_SPARKLE, true);
    }

    @Test
    public void lensFlareLightsThePhoto() throws Exception {
        Bitmap saved = save(FxEffectConst.EFFECT_LENS_FLARE, false);
        Bitmap photo = decode(photo().getPath());
        assertTrue("brighter", brightness(saved) > brightness(photo) + 10);
        // the photo still shows: its ramp from green to red
        assertTrue(Color.red(saved.getPixel(92, 60)) > Color.red(saved.getPixel(3, 60)) + 80);
        assertTrue(Color.green(saved.getPixel(3, 60)) > Color.green(saved.getPixel(92, 60)) + 80);
    }

    private static double brightness(Bitmap b) {
        long sum = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int c = b.getPixel(x, y);
                sum += Color.red(c) + Color.green(c) + Color.blue(c);
            }
        }
        return sum / (3.0 * b.getWidth() * b.getHeight());
    }

    @Test
    public void rainbowIsDrawnOverThePhoto() throws Exception {
        assertChanges(FxEffectConst.EFFECT_RAINBOW, false);
    }

    @Test
    public void outOfBoundFramesThePhoto() throws Exception {
        assertChanges(FxEffectConst.EFFECT_OUTOFBOUND, false);
    }

    @Test
    public void doubleExposureBlendsASecondPicture() throws Exception {
        assertChanges(FxEffectConst.EFFECT_DOUBLE_EXPOSURE, false);
    }

    @Test
    public void dispersionScattersTheStrokedArea() throws Exception {
        assertChanges(FxEffectConst.EFFECT_DISPERSION, true);
    }

    @Test
    public void motionBlurSmearsThePhoto() throws Exception {
        assertChanges(FxEffectConst.EFFECT_MOTIONBLUR, false);
    }

    @Test
    public void bokehBlursThePhoto() throws Exception {
        assertChanges(FxEffectConst.EFFECT_BOKEH, false);
    }

    @Test
    public void lightPaintingPaintsTheStroke() throws Exception {
        assertChanges(FxEffectConst.EFFECT_LIGHTPAINTING, true);
    }

    @Test
    public void fireworkIsPlacedWhereTouched() throws Exception {
        assertChanges(FxEffectConst.EFFECT_FIREWORK, true);
    }

    @Test
    public void oldPhotoAgesThePhoto() throws Exception {
        assertChanges(FxEffectConst.EFFECT_OLDPHOTO, false);
    }

    @Test
    public void photoInPhotoShowsThePhotoInsideTheFrame() throws Exception {
        Bitmap saved = save(FxEffectConst.EFFECT_PHOTOINPHOTO, false);
        Bitmap photo = decode(photo().getPath());
        for (int x = 38; x <= 58; x += 10) {
            int c = saved.getPixel(x, 32), p = photo.getPixel(x, 32);
            assertTrue("in colour inside the frame", Math.abs(Color.red(c) - Color.red(p)) < 16
                    && Math.abs(Color.green(c) - Color.green(p)) < 16 && !isGray(c));
        }
        assertTrue("gray around it", isGray(saved.getPixel(2, 2)) && isGray(saved.getPixel(93, 61)));
    }

    @Test
    public void miniatureBlursAroundTheFocus() throws Exception {
        assertChanges(FxEffectConst.EFFECT_MINIATURE, false);
    }

    @Test
    public void dehazeClearsThePhoto() throws Exception {
        assertChanges(FxEffectConst.EFFECT_DEHAZE, false);
    }

    @Test
    public void comicFlattensTheColours() throws Exception {
        assertChanges(FxEffectConst.EFFECT_COMIC, false);
    }

    @Test
    public void cartoonPaintsThePhoto() throws Exception {
        Bitmap saved = save(FxEffectConst.EFFECT_CARTOON, false);
        assertTrue(meanDifference(saved, decode(photo().getPath())) > 1.6);
    }

    @Test
    public void multiLayerPresetRestylesThePhoto() throws Exception {
        assertChanges(FxEffectConst.EFFECT_MULTILAYER, false);
    }
}
