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

    @Test
    public void drosteRepeatsThePhotoInItself() throws Exception {
        assertChanges(FxEffectConst.EFFECT_DROSTE, false);
    }

    @Test
    public void colourAccentTurnsTheUnpickedColoursGray() throws Exception {
        assertGray(save(FxEffectConst.EFFECT_COLOR_ACCENT, false));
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
        assertChanges(FxEffectConst.EFFECT_LENS_FLARE, false);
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
    public void photoInPhotoFramesACopy() throws Exception {
        assertChanges(FxEffectConst.EFFECT_PHOTOINPHOTO, false);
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
