/*
 * Stretches the contrast of an ARGB pixel array channel by channel, clipping a small fraction of
 * the darkest and brightest values. execute starts one thread each for red, green and blue; each
 * thread widens its 8-bit channel to a dithered 10-bit range, builds a 1024-bin histogram, finds
 * cut points from both ends and maps the span between them onto 0 to 255. A CountDownLatch of
 * three makes execute wait for all threads before packing the channels into opaque colors.
 */
package com.teltario.camerafx.engine;

import android.graphics.Color;
import android.util.Log;

import java.util.Random;
import java.util.concurrent.CountDownLatch;

public class AutoColor {
    private int[] mOriArr;
    private int mLen;

    public AutoColor(int[] oriARGBArr) {
        mOriArr = oriARGBArr;
        mLen = mOriArr.length;
    }

    private class MyRunnable implements Runnable {
        private int[] oriArr;
        private int[] dstArr;
        private int shift;
        private float lower;
        private float upper;
        private CountDownLatch latch;

        public MyRunnable(int[] dstArr, int[] oriArr, int shift, float lower,
                float upper, CountDownLatch latch) {
            this.latch = latch;
            this.lower = lower;
            this.upper = upper;
            this.dstArr = dstArr;
            this.oriArr = oriArr;
            this.shift = shift;
        }

        @Override
        public void run() {
            from256To1024(oriArr, dstArr, shift);
            int[] hist = hist1024(dstArr);
            autoColor(dstArr, dstArr, hist, lower, upper);
            latch.countDown();
        }
    }

    public int[] execute() {
        return execute(0.001f, 0.001f);
    }

    public int[] execute(float lower, float upper) {
        CountDownLatch latch = new CountDownLatch(3);
        int[] r = new int[mLen];
        int[] g = new int[mLen];
        int[] b = new int[mLen];
        new Thread(new MyRunnable(r, mOriArr, 16, lower, upper, latch)).start();
        new Thread(new MyRunnable(g, mOriArr, 8, lower, upper, latch)).start();
        new Thread(new MyRunnable(b, mOriArr, 0, lower, upper, latch)).start();
        try {
            latch.await();
        } catch (InterruptedException e) {
            Log.e("AutoColor", "Interrupted while waiting for workers", e);
            return null;
        }

        int[] ARGB = new int[mLen];
        for (int i = 0; i < mLen; i++) {
            // Color.rgb sets alpha to 255, so any alpha in the input is dropped.
            ARGB[i] = Color.rgb(r[i], g[i], b[i]);
        }

        return ARGB;
    }

    private static void from256To1024(int[] oriArr, int[] dstArr, int shift) {
        int len = oriArr.length;
        for (int i = 0; i < len; i++) {
            // Channel value v becomes 4v plus a random 0 to 3, e.g. 200 goes to one of 800 to 803,
            // spreading each 8-bit level over four bins.
            dstArr[i] = ((oriArr[i] >> shift & 0xff) << 2) + sRandom.nextInt(4);
        }
    }

    private int[] hist1024(int[] arr1024) {
        int[] hist = new int[1024];
        for (int i : arr1024) {
            ++hist[i];
        }

        return hist;
    }

    private void autoColor(int[] arr1024, int[] dstArr, int[] hist1024,
            float lower, float upper) {
        // The max with 1 keeps at least one pixel to clip, e.g. 500 pixels times 0.001 gives 0,
        // raised to 1; lower sets the dark cutoff and upper the bright one.
        int upperMaxCnt = Math.max(1, (int) (mLen * lower));
        int upper10mCnt = Math.max(1, (int) (mLen * upper));
        // left
        int cnt = 0;
        int i = 0;
        for (; i < 1024; i++) {
            cnt += hist1024[i];
            if (cnt > upperMaxCnt) {
                break;
            }
        }

        int left = i;
        cnt = 0;
        for (i = 1023; i >= 0; i--) {
            cnt += hist1024[i];
            if (cnt > upper10mCnt) {
                break;
            }
        }

        int right = i;
        // ((v - left) << 10) / ((right - left) << 2) equals (v - left) * 256 / (right - left);
        // e.g. left 100, right 900, v 500 gives 409600 / 3200 = 128.
        int c = (right - left) << 2;
        // When right equals left, c of 4 turns each value above left into 255 after clamping and
        // each value at or below left into 0.
        if (c == 0) {
            c = 4;
        }
        for (i = 0; i < mLen; i++) {
            int r = ((arr1024[i] - left) << 10) / c;
            int pix = clamp255(r);
            dstArr[i] = pix;
        }

    }

    private static int clamp255(int in) {
        if (in > 255) {
            in = 255;
        } else if (in < 0) {
            in = 0;
        }
        return in;
    }

    private static Random sRandom = new Random();
}
