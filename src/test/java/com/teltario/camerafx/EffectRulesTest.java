/*
 * Tests FxUtility's effect-name lookup, CameraEffectEntry's routing of outside requests, and
 * several AsusFxEngine pixel operations, using EffectTestBase for the app, the sample photo and
 * storage. Routing tests build the entry activity from an intent that carries the photo's file Uri
 * and an effect name. They then check which editor class it started and the effect id passed to
 * it. Engine tests feed small bitmaps of known colours and assert exact pixel values. The mosaic
 * test polls, redrawing its layer until the brush's result shows.
 */
package com.teltario.camerafx;

import com.teltario.phone.ShadowMediaScanner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;

import com.teltario.camerafx.constants.FxAniEffectConst;
import com.teltario.camerafx.engine.AsusFxEngine;
import com.teltario.camerafx.task.FxDynamicPixelizationManager;
import com.teltario.camerafx.utils.FxUtility;

import org.junit.Test;
import org.opencv.android.OpenCVLoader;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

/**
 * The rules the effect jobs rest on: effect names, the routing of requests from other apps, and
 * the engine's mappings on known pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaScanner.class)
public class EffectRulesTest extends EffectTestBase {

    @Test
    public void effectNamesMapToIdsIgnoringCase() {
        assertEquals(FxEffectConst.EFFECT_DROSTE, FxUtility.findEffectIDByName("droste"));
        // The lookup accepts the spelling "WARMHOLE" for the wormhole id, so this spelling must
        // keep resolving.
        assertEquals(FxEffectConst.EFFECT_WORMHOLE, FxUtility.findEffectIDByName("WARMHOLE"));
        assertEquals(FxEffectConst.EFFECT_MULTILAYER, FxUtility.findEffectIDByName("Multi_Layer"));
        // Unknown names and null both give -1, which the entry forwards as the no-effect id (see
        // the fallback test below).
        assertEquals(-1, FxUtility.findEffectIDByName("NO_SUCH_EFFECT"));
        assertEquals(-1, FxUtility.findEffectIDByName(null));
    }

    /**
     * Runs the entry through create, start and resume, then returns the intent it launched as
     * recorded by Robolectric. Callers assume one was started.
     */
    private Intent entryStarts(String effectName, boolean animated) {
        Intent request = new Intent(app(), CameraEffectEntry.class);
        request.setData(Uri.fromFile(photo()));
        request.putExtra(FxConstants.EXTRA_REQUEST_EFFECT, effectName);
        // This literal key selects animated routing, which sends the request to the GIF editor.
        request.putExtra("request_effect_animation", animated);
        Activity entry = Robolectric.buildActivity(CameraEffectEntry.class, request).setup().get();
        return shadowOf(entry).getNextStartedActivity();
    }

    @Test
    public void anUnknownEffectNameFallsBackToNoEffect() throws Exception {
        Intent editor = entryStarts("NO_SUCH_EFFECT", false);
        assertEquals(FxEditorActivityV15.class.getName(), editor.getComponent().getClassName());
        // The default here is 0, so reading -1 proves the entry really set the id rather than
        // leaving it out.
        assertEquals(-1, editor.getIntExtra(FxConstants.EXTRA_REQUEST_EFFECT_ID, 0));
        // Opening the editor with that same intent checks that it accepts -1 and shows the
        // no-effect title.
        Activity activity = Robolectric.buildActivity(FxEditorActivityV15.class, editor).setup().get();
        assertEquals(app().getString(R.string.asus_camerafx_noeffect), activity.getActionBar().getTitle().toString());
    }

    @Test
    public void animatedRequestsOpenTheGifEditor() {
        Intent editor = entryStarts("ANI_FIREWORK", true);
        assertEquals(FxGifEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(FxAniEffectConst.EFFECT_FIREWORK, editor.getIntExtra(FxConstants.EXTRA_REQUEST_EFFECT_ID, 0));
    }

    /**
     * Builds an 80x60 picture split at x 40 or y 30, with first on the left or top. For example,
     * halves(RED, BLUE, false) gives red rows 0..29 and blue rows 30..59.
     */
    private static Bitmap halves(int first, int second, boolean leftRight) {
        Bitmap b = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 80; x++) {
                b.setPixel(x, y, (leftRight ? x < 40 : y < 30) ? first : second);
            }
        }
        return b;
    }

    @Test
    public void polarPanoramaPutsTheBottomRowInTheCentreUnlessFlipped() {
        Bitmap panorama = halves(Color.RED, Color.BLUE, false);
        Bitmap planet = AsusFxEngine.polarPanorama(panorama, false, 0f, 100);
        assertEquals(100, planet.getWidth());
        // The blue bottom half lands at the centre of the 100-pixel result, and the red top half
        // near its edge at y 2.
        assertEquals(Color.BLUE, planet.getPixel(50, 50));
        assertEquals(Color.RED, planet.getPixel(50, 2));
        Bitmap flipped = AsusFxEngine.polarPanorama(panorama, true, 0f, 100);
        assertEquals(Color.RED, flipped.getPixel(50, 50));
        assertEquals(Color.BLUE, flipped.getPixel(50, 2));
    }

    @Test
    public void drosteSamplesOnlyTheSourcesPixels() {
        Bitmap source = halves(Color.RED, Color.GREEN, true);
        // The rectangle sits centred in the 80x60 source, and the output keeps the source width.
        Bitmap out = AsusFxEngine.drosteEffect(source, new Rect(30, 20, 50, 40), 0f, 0, 80, 60,
                AsusFxEngine.DROSTE_MODE_RECT);
        assertEquals(80, out.getWidth());
        Set<Integer> colours = new HashSet<Integer>();
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 80; x++) {
                // Forcing alpha to opaque makes pixels that differ only in alpha count as one
                // colour.
                colours.add(out.getPixel(x, y) | 0xff000000);
            }
        }
        assertTrue(colours.contains(Color.RED));
        assertTrue(colours.contains(Color.GREEN));
        // Exactly two colours means no blended or invented values. The set's text is the failure
        // message, so any extra colours are shown.
        assertEquals(colours.toString(), 2, colours.size());
    }

    @Test
    public void colourProjectionMapsEachChannelThroughItsTable() {
        // A strength of 0 gives a 256-entry identity table. Strength 1 keeps 255 fixed but raises
        // mid-tones.
        int[] identity = AsusFxEngine.getParabolaProjArr(0f);
        assertEquals(0, identity[0]);
        assertEquals(128, identity[128]);
        assertEquals(255, identity[255]);
        int[] lifted = AsusFxEngine.getParabolaProjArr(1f);
        assertEquals(255, lifted[255]);
        assertTrue(lifted[128] > 128);
        Bitmap src = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        src.setPixel(0, 0, Color.rgb(128, 128, 128));
        src.setPixel(1, 0, Color.rgb(0, 255, 64));
        Bitmap dst = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        // Red goes through the lifted table; green and blue go through identity tables. The second
        // pixel stays unchanged only if lifted[0] is 0.
        AsusFxEngine.colorProjectionNative(src, dst, 2, 1, lifted, identity, identity);
        assertEquals(Color.rgb(lifted[128], 128, 128), dst.getPixel(0, 0));
        assertEquals(Color.rgb(0, 255, 64), dst.getPixel(1, 0));
    }

    @Test
    public void sunLightGlowsWarmWhiteAtTheSourceAndFadesAway() {
        Bitmap grey = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(100, 100, 100));
        Bitmap lit = AsusFxEngine.sunLightEffect(grey, 10, 20, 15);
        // The source pixel (20, 15) becomes exactly this warm white. The corner stays within 10 of
        // the original red of 100.
        assertEquals(Color.rgb(255, 250, 245), lit.getPixel(20, 15));
        assertTrue(Color.red(lit.getPixel(0, 0)) < 110);
    }

    @Test
    public void mosaicBrushCoversTheLeftOfItsCircle() throws Exception {
        OpenCVLoader.initDebug(); // as the editor does when it starts
        Bitmap ramp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                // Red equals 2x, so halving a block's red value gives the column it sampled.
                ramp.setPixel(x, y, Color.rgb(2 * x, 0, 0));
            }
        }
        Bitmap layer = ramp.copy(Bitmap.Config.ARGB_8888, true);
        FxDynamicPixelizationManager mosaic = new FxDynamicPixelizationManager();
        mosaic.initialize(app(), ramp, layer);
        // Stroke 20 paints the circle of radius 20 / sqrt(2) around (50, 50) in 8-pixel blocks,
        // each taking the colour at its centre: x 37 lies in the block 32..39, centred on 36.
        mosaic.startDynamicPixelization(50, 50, 8, 20);
        // The ramp's red at (50, 50) is 100. The loop waits up to 200 rounds of 10 ms for the
        // drawn value there to change, redrawing each round.
        for (int i = 0; i < 200 && Color.red(layer.getPixel(50, 50)) == 100; i++) {
            Thread.sleep(10);
            mosaic.drawDynamicPixelizationBitmap(layer);
        }
        // One more pause and draw picks up blocks finished after the centre changed.
        Thread.sleep(50);
        mosaic.drawDynamicPixelizationBitmap(layer);
        // Column 50 lies in block 48..55, centred on 52, so its red is 104.
        assertEquals(2 * 52, Color.red(layer.getPixel(50, 50)));
        // Column 37 is 13 from the centre, within radius 20 / sqrt(2) ≈ 14.1, so it is painted.
        assertEquals(2 * 36, Color.red(layer.getPixel(37, 50)));
    }
}
