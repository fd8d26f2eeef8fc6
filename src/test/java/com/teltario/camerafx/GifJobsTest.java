package com.teltario.camerafx;

import com.teltario.phone.ShadowMediaScanner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.teltario.camerafx.constants.FxAniEffectConst;
import com.teltario.camerafx.gif.decoder.GifDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;

/**
 * The animated effects of FxGifEditorActivity: the frames are written and encoded into a GIF that
 * goes back, marked animated, to the caller (the share screen).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaScanner.class)
public class GifJobsTest extends EffectTestBase {

    private void assertAnimated(int effect) throws Exception {
        Intent intent = new Intent(app(), FxGifEditorActivity.class);
        intent.setData(Uri.fromFile(photo()));
        intent.putExtra(FxConstants.EXTRA_REQUEST_EFFECT_ID, effect);
        intent.putExtra(FxConstants.EXTRA_REQUEST_SAVE_LOCATION, saveFolder().getPath());
        Activity activity = Robolectric.buildActivity(FxGifEditorActivity.class, intent).setup().get();
        settle(1500);
        drawScreen(activity);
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
        assertTrue(path, path.endsWith(".gif"));
        GifDrawable gif = new GifDrawable(path);
        assertTrue(gif.getNumberOfFrames() > 1);
        Bitmap first = gif.getCurrentFrame();
        double change = 0;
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
        Bitmap frame = new GifDrawable(new ByteArrayInputStream(gif)).getCurrentFrame();
        assertEquals(Color.BLACK, frame.getPixel(0, 0));
        assertEquals(Color.WHITE, frame.getPixel(1, 0));
    }
}
