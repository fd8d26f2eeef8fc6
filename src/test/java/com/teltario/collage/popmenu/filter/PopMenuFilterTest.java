/*
 * Checks PopMenuFilter.applyFilter on synthetic pixel arrays. Every filter type from index 1 up
 * must keep the input size and visibly change a gradient photo, and black-and-white must give gray
 * pixels. Charcoal is checked on a half-black, half-white image: the edge must turn dark and the
 * flat areas stay light.
 */
package com.teltario.collage.popmenu.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PopMenuFilterTest {
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    /**
     * Builds row-major pixels at index y*w+x. Red rises with x, green falls with y, and blue
     * varies with (x*y)%60, so neighbouring pixels differ. For 48x40, red runs 40..228 and green
     * 200..83, all within 0..255.
     */
    private static int[] photo(int w, int h) {
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = Color.rgb(40 + 4 * x, 200 - 3 * y, 90 + (x * y) % 60);
            }
        }
        return pixels;
    }

    @Test
    public void everyFilterGivesAPictureOfTheSameSizeThatDiffersFromThePhoto() {
        int w = 48, h = 40;
        // The loop starts at 1, so the type at index 0 is not checked. source.clone() is passed so
        // source stays the original for comparison even if applyFilter writes into its argument.
        for (int index = 1; index < PopMenuFilter.FILTERTYPE.getFilterCount(); index++) {
            PopMenuFilter.FILTERTYPE type = PopMenuFilter.FILTERTYPE.getFilterType(index);
            int[] source = photo(w, h);
            Bitmap result = PopMenuFilter.getInstance().applyFilter(res, type, source.clone(), w, h);
            assertNotNull(type.name(), result);
            assertEquals(type.name(), w, result.getWidth());
            assertEquals(type.name(), h, result.getHeight());
            int changed = 0;
            for (int i = 0; i < w * h; i++) {
                int p = result.getPixel(i % w, i / w);
                // The 0xF0F0F0 mask drops alpha and the low four bits of each channel. So red 0x45
                // against 0x4A counts as unchanged, while 0x4F against 0x50 counts as changed.
                if ((p & 0xF0F0F0) != (source[i] & 0xF0F0F0)) {
                    changed++;
                }
                if (type == PopMenuFilter.FILTERTYPE.BW) {
                    assertTrue("B&W gives gray", Color.red(p) == Color.green(p) && Color.green(p) == Color.blue(p));
                }
            }
            // More than a tenth of pixels must differ. For 48x40 that is 1920/10 = 192, so at
            // least 193.
            assertTrue(type.name() + " changed " + changed, changed > w * h / 10);
        }
    }

    @Test
    public void charcoalDarkensTheEdgeBetweenTwoAreasAndLeavesFlatAreasLight() {
        int w = 20, h = 10;
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            // Columns 0..9 are black and 10..19 white. x = w/2 = 10 sits on the edge and must be
            // dark, while x=2 and x=17 lie inside flat areas and must stay above 200.
            pixels[i] = (i % w) < w / 2 ? Color.BLACK : Color.WHITE;
        }
        Bitmap result = PopMenuFilter.getInstance().applyFilter(res, PopMenuFilter.FILTERTYPE.CHARCOAL, pixels, w, h);
        assertTrue(Color.red(result.getPixel(w / 2, h / 2)) < 80);
        assertTrue(Color.red(result.getPixel(2, h / 2)) > 200);
        assertTrue(Color.red(result.getPixel(w - 3, h / 2)) > 200);
    }
}
