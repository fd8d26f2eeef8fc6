/*
 * Drives FxGifEditorActivity through whole animated effects and reads the saved GIF back with the
 * app's own GifDrawable decoder. assertAnimated is the shared path: open the editor on the base
 * class's photo with an effect id and a save folder, drag on the display view, press Done, then
 * check the result intent and that the frames really change. The other tests reuse the same
 * opening steps. They check a painter's strokes on screen, the decoder on a hand-built GIF, and
 * that a firework erase stroke leaves the photo showing in every frame.
 */
package com.teltario.camerafx;

import com.teltario.phone.ShadowMediaScanner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.teltario.camerafx.constants.FxAniEffectConst;
import com.teltario.camerafx.gif.decoder.GifDrawable;
import com.teltario.camerafx.view.FxImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.time.Duration;

/**
 * The animated effects of FxGifEditorActivity: the frames are written and encoded into a GIF that
 * goes back, marked animated, to the caller (the share screen).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaScanner.class)
public class GifJobsTest extends EffectTestBase {

    /**
     * A pass needs all of the following: RESULT_OK, the animation flag, the effect's name as
     * sEffectsIDToName maps the id, a .gif path, more than one frame, and at least one frame that
     * differs from the first.
     */
    private void assertAnimated(int effect) throws Exception {
        Intent intent = new Intent(app(), FxGifEditorActivity.class);
        intent.setData(Uri.fromFile(photo()));
        intent.putExtra(FxConstants.EXTRA_REQUEST_EFFECT_ID, effect);
        intent.putExtra(FxConstants.EXTRA_REQUEST_SAVE_LOCATION, saveFolder().getPath());
        Activity activity = Robolectric.buildActivity(FxGifEditorActivity.class, intent).setup().get();
        settle(1500);
        drawScreen(activity);
        // The drag on the display view is the only user input before Done. The screen is settled
        // and drawn again so the editor has caught up.
        drag(activity.findViewById(R.id.displayview));
        settle(1000);
        drawScreen(activity);
        activity.findViewById(R.id.done).performClick();
        settle(5000);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("request_effect_animation", false));
        assertEquals(FxAniEffectConst.sEffectsIDToName.get(effect), result.getStringExtra("fx_final_save_effect"));
        String path = result.getStringExtra("ImagePath");
        // The path is passed as the assertion message, so a failing suffix check shows what was
        // written.
        assertTrue(path, path.endsWith(".gif"));
        GifDrawable gif = new GifDrawable(path);
        assertTrue(gif.getNumberOfFrames() > 1);
        Bitmap first = gif.getCurrentFrame();
        double change = 0;
        // Each frame from 1 on is compared with frame 0, and the largest mean difference is kept.
        // Differences of 0, 0.05 and 0.3 give 0.3, which clears the 0.1 bar; a GIF whose frames
        // all repeat the first stays at 0 and fails.
        for (int i = 1; i < gif.getNumberOfFrames(); i++) {
            gif.seekToFrame(i);
            change = Math.max(change, meanDifference(first, gif.getCurrentFrame()));
        }
        assertTrue("the frames are all the same", change > 0.1);
    }

    @Test
    public void fireworkPlaysInTheSavedGif() throws Exception {
        assertAnimated(FxAniEffectConst.EFFECT_FIREWORK);
    }

    @Test
    public void lightPaintingIsDrawnFrameByFrame() throws Exception {
        assertAnimated(FxAniEffectConst.EFFECT_LIGHTPAINTING);
    }

    @Test
    public void lightPaintingStarPainterDrawsAlongTheStroke() throws Exception {
        Intent intent = new Intent(app(), FxGifEditorActivity.class);
        intent.setData(Uri.fromFile(photo()));
        intent.putExtra(FxConstants.EXTRA_REQUEST_EFFECT_ID, FxAniEffectConst.EFFECT_LIGHTPAINTING);
        // No save folder is given, since this test never presses Done.
        Activity activity = Robolectric.buildActivity(FxGifEditorActivity.class, intent).setup().get();
        settle(1500);
        drawScreen(activity);
        // the painters' grid, its fourth: the stars
        activity.findViewById(R.id.lightpainting_mode_button).performClick();
        settle(300);
        ((GridView) activity.findViewById(R.id.gridview)).performItemClick(null, 3, 0);
        View view = activity.findViewById(R.id.displayview);
        // The display view is drawn into bitmaps of its own size before and after the drag. A mean
        // difference above 0.1 shows the stroke drew on screen.
        Bitmap before = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(before));
        drag(view);
        settle(1000);
        Bitmap after = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(after));
        assertTrue("stars drawn", meanDifference(before, after) > 0.1);
    }

    @Test
    public void photoInPhotoAnimatesTheTemplate() throws Exception {
        assertAnimated(FxAniEffectConst.EFFECT_PHOTOINPHOTO);
    }

    @Test
    public void theDecoderReadsTheCodesOfTheLastDataByte() throws Exception {
        // A 2x1 GIF, black then white: the codes clear, 0, 1 and end fill the data bytes 0x44 and
        // 0x0a, and the white pixel's code ends in the last one.
        byte[] gif = {'G', 'I', 'F', '8', '9', 'a', 2, 0, 1, 0, (byte) 0x80, 0, 0,
            0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff,
            0x2c, 0, 0, 0, 0, 2, 0, 1, 0, 0, 2, 2, 0x44, 0x0a, 0, 0x3b};
        // This GifDrawable is built from an in-memory stream, where the other tests open a saved
        // file by path. Only the two pixels of its single frame are checked.
        Bitmap frame = new GifDrawable(new ByteArrayInputStream(gif)).getCurrentFrame();
        assertEquals(Color.BLACK, frame.getPixel(0, 0));
        assertEquals(Color.WHITE, frame.getPixel(1, 0));
    }

    @Test
    public void fireworkEraseStrokeReachesWhereTheFingerLifts() throws Exception {
        Intent intent = new Intent(app(), FxGifEditorActivity.class);
        intent.setData(Uri.fromFile(photo()));
        intent.putExtra(FxConstants.EXTRA_REQUEST_EFFECT_ID, FxAniEffectConst.EFFECT_FIREWORK);
        intent.putExtra(FxConstants.EXTRA_REQUEST_SAVE_LOCATION, saveFolder().getPath());
        Activity activity = Robolectric.buildActivity(FxGifEditorActivity.class, intent).setup().get();
        settle(1500);
        drawScreen(activity);
        View view = activity.findViewById(R.id.displayview);
        // a firework where the finger lifts, at 70% of the width and 60% of the height; its
        // preview plays out, a frame each draw
        tap(view, 0.7f, 0.6f);
        // Each pass draws once and advances the main looper 30 ms, for at most 200 passes, about 6
        // seconds of looper time. The loop stops as soon as isSingleAnimationPlaying turns false,
        // so the erase starts after the preview has ended.
        for (int i = 0; i < 200 && ((FxImageView) view).isSingleAnimationPlaying(); i++) {
            drawScreen(activity);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
        activity.findViewById(R.id.firework_erase).performClick();
        settle(300);
        // one straight erase stroke along its row that ends on the firework
        long t = SystemClock.uptimeMillis();
        float w = view.getWidth(), h = view.getHeight();
        // The stroke goes down at 30% of the width, moves once at t+50 ms to 70%, and lifts there
        // at t+100 ms, all at 60% of the height. On a 400-pixel-wide view that is x 120 to 280.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.3f, h * 0.6f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w * 0.7f, h * 0.6f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w * 0.7f, h * 0.6f, 0));
        settle(300);
        activity.findViewById(R.id.done).performClick();
        settle(5000);
        GifDrawable gif = new GifDrawable(shadowOf(activity).getResultIntent().getStringExtra("ImagePath"));
        Bitmap photo = decode(photo().getPath());
        // the photo shows unchanged along the stroke's last stretch, in every frame
        for (int i = 0; i < gif.getNumberOfFrames(); i++) {
            gif.seekToFrame(i);
            Bitmap frame = gif.getCurrentFrame();
            // The same (x, 40) is read in each frame and in the decoded photo, so the check relies
            // on the GIF keeping the photo's pixel grid. Each channel must be within 60: photo
            // (100,150,200) against frame (130,150,200) passes, while a spark of (250,250,250)
            // misses by 150.
            for (int x = 52; x <= 64; x++) {
                int c = frame.getPixel(x, 40), p = photo.getPixel(x, 40);
                assertTrue("frame " + i + " at " + x, Math.abs(Color.red(c) - Color.red(p)) < 60
                        && Math.abs(Color.green(c) - Color.green(p)) < 60 && Math.abs(Color.blue(c) - Color.blue(p)) < 60);
            }
        }
    }
}
