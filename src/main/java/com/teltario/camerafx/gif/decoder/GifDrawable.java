/*
 * Decodes a whole GIF into memory at construction and plays it as a Drawable. The bytes are read
 * in full, then parsed block by block. Each image is composited onto a full-size canvas and
 * snapshotted into a bitmap with its delay, and the canvas is then disposed for the next frame.
 * Playing is driven from draw(): it moves to the next frame once the delay has passed and
 * schedules a Runnable whose only job is to invalidate, which brings the next draw.
 */
package com.teltario.camerafx.gif.decoder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A drawable that plays an animated GIF: every frame is decoded up front into a bitmap, and the
 * frame shown is chosen by playing time or by {@link #seekToFrame(int)}.
 */
public class GifDrawable extends Drawable implements Animatable {
    private final List<Bitmap> mFrames = new ArrayList<Bitmap>();
    private final List<Integer> mDelays = new ArrayList<Integer>();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Rect mDstRect = new Rect();
    private int mWidth;
    private int mHeight;
    private int mCurrentIndex;
    private boolean mRunning = true;
    /**
     * Uptime in milliseconds at which the current frame ends. 0 means timing starts afresh at the
     * next draw.
     */
    private long mNextFrameTime;
    private final Runnable mAdvance = new Runnable() {
        @Override
        public void run() {
            invalidateSelf();
        }
    };

    public GifDrawable(String filePath) throws IOException {
        this(open(filePath));
    }

    public GifDrawable(Resources res, int id) throws Resources.NotFoundException, IOException {
        this(res.openRawResource(id));
    }

    public GifDrawable(InputStream stream) throws IOException {
        try {
            decode(readAll(stream));
        } finally {
            // The stream is closed whether decoding succeeds or throws, including streams opened
            // by the other constructors.
            stream.close();
        }
    }

    private static InputStream open(String filePath) throws IOException {
        try {
            return new FileInputStream(filePath);
        } catch (IOException e) {
            // Any failure to open, such as a missing file, is rethrown as a GifIOException with
            // OPEN_FAILED.
            throw error(GifError.OPEN_FAILED);
        }
    }

    private static GifIOException error(GifError reason) {
        GifIOException e = new GifIOException();
        e.reason = reason;
        return e;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---- decoding ----

    private byte[] mData;
    private int mPos;

    private int u8() throws GifIOException {
        if (mPos >= mData.length) {
            throw error(GifError.READ_FAILED);
        }
        return mData[mPos++] & 0xff;
    }

    private int u16() throws GifIOException {
        // Little-endian. The left operand's u8() runs first, so bytes 0x40 0x01 give 0x0140 = 320.
        return u8() | (u8() << 8);
    }

    private int[] colorTable(int size) throws GifIOException {
        int[] table = new int[size];
        for (int i = 0; i < size; i++) {
            table[i] = 0xff000000 | (u8() << 16) | (u8() << 8) | u8();
        }
        return table;
    }

    private byte[] subBlocks() throws GifIOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size;
        // Sub-blocks are a length byte followed by that many bytes, ended by a zero length. Their
        // contents are joined into one array.
        while ((size = u8()) != 0) {
            if (mPos + size > mData.length) {
                throw error(GifError.READ_FAILED);
            }
            out.write(mData, mPos, size);
            mPos += size;
        }
        return out.toByteArray();
    }

    private void decode(byte[] data) throws IOException {
        mData = data;
        mPos = 0;
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            throw error(GifError.NOT_GIF_FILE);
        }
        mPos = 6;
        mWidth = u16();
        mHeight = u16();
        int packed = u8();
        int background = u8();
        u8();
        // Bit 0x80 flags a global colour table of 2 << (low three bits) entries, so 7 gives 256
        // and 0 gives 2.
        int[] globalTable = (packed & 0x80) != 0 ? colorTable(2 << (packed & 7)) : null;
        // Full-screen compositing buffer. It starts all 0, which is transparent black.
        int[] canvas = new int[mWidth * mHeight];
        int disposal = 0;
        int delay = 100;
        int transparent = -1;
        boolean done = false;
        // Parsing ends at the first byte that is neither an extension nor an image descriptor,
        // such as the trailer, or when the data runs out.
        while (!done && mPos < mData.length) {
            int block = u8();
            if (block == 0x21) {
                int label = u8();
                byte[] ext = subBlocks();
                // Graphic control extension. Byte 0 holds the disposal method in bits 2-4 and the
                // transparency flag in bit 0. Bytes 1-2 hold the delay in hundredths of a second,
                // so 5 becomes 50 ms. Byte 3 holds the transparent index.
                if (label == 0xF9 && ext.length >= 4) {
                    disposal = (ext[0] >> 2) & 7;
                    transparent = (ext[0] & 1) != 0 ? ext[3] & 0xff : -1;
                    delay = ((ext[1] & 0xff) | ((ext[2] & 0xff) << 8)) * 10;
                }
            } else if (block == 0x2C) {
                int ix = u16(), iy = u16(), iw = u16(), ih = u16();
                int ipacked = u8();
                // A local table replaces the global one for this image only. With neither table,
                // table is null and no pixel is written.
                int[] table = (ipacked & 0x80) != 0 ? colorTable(2 << (ipacked & 7)) : globalTable;
                int minCodeSize = u8();
                byte[] indices = lzw(subBlocks(), minCodeSize, iw * ih);
                // Disposal 3 restores the canvas as it was before this frame, so a copy is taken
                // before drawing.
                int[] saved = disposal == 3 ? canvas.clone() : null;
                boolean interlaced = (ipacked & 0x40) != 0;
                for (int row = 0; row < ih; row++) {
                    int y = iy + (interlaced ? interlacedRow(row, ih) : row);
                    if (y >= mHeight) {
                        continue;
                    }
                    for (int col = 0; col < iw; col++) {
                        int x = ix + col;
                        int index = indices[row * iw + col] & 0xff;
                        // Pixels past the right edge, transparent indices and indices beyond the
                        // table are skipped, leaving the canvas underneath.
                        if (x < mWidth && index != transparent && table != null && index < table.length) {
                            canvas[y * mWidth + x] = table[index];
                        }
                    }
                }
                // The bitmap copies the canvas, so later changes to the canvas leave earlier
                // frames unchanged.
                mFrames.add(Bitmap.createBitmap(canvas, mWidth, mHeight, Bitmap.Config.ARGB_8888));
                mDelays.add(delay > 0 ? delay : 100);
                if (disposal == 2) {
                    // Disposal 2 clears the frame's area to the background colour. It clears to
                    // transparent instead when the background index is the transparent one or
                    // there is no global table.
                    int fill = transparent == background || globalTable == null ? 0 : globalTable[background];
                    for (int row = iy; row < Math.min(iy + ih, mHeight); row++) {
                        for (int x = ix; x < Math.min(ix + iw, mWidth); x++) {
                            canvas[row * mWidth + x] = fill;
                        }
                    }
                } else if (saved != null) {
                    canvas = saved;
                }
                // Graphic control settings apply only to the next image, so they return to their
                // defaults after each frame.
                disposal = 0;
                transparent = -1;
                delay = 100;
            } else {
                done = true;
            }
        }
        mData = null;
        if (mFrames.isEmpty()) {
            throw error(GifError.NO_FRAMES);
        }
    }

    /**
     * GIF interlacing stores every 8th row from 0, then every 8th from 4, every 4th from 2, and
     * every 2nd from 1. For height 10 the passes hold 2, 1, 2 and 5 rows, so stored row 3 is the
     * first of pass three and lands on row 2.
     */
    private static int interlacedRow(int row, int height) {
        int pass1 = (height + 7) / 8;
        int pass2 = (height + 3) / 8;
        int pass3 = (height + 1) / 4;
        if (row < pass1) {
            return row * 8;
        }
        row -= pass1;
        if (row < pass2) {
            return row * 8 + 4;
        }
        row -= pass2;
        if (row < pass3) {
            return row * 4 + 2;
        }
        return (row - pass3) * 2 + 1;
    }

    /**
     * Codes are read least-significant bit first. They start at minCodeSize + 1 bits and grow by
     * one bit when the next free code reaches a power of two, up to 12 bits. With minCodeSize 2,
     * clear is 4, end is 5, new strings start at 6 and codes are 3 bits wide. Output stops at
     * pixelCount, and pixels not covered stay index 0.
     */
    private static byte[] lzw(byte[] data, int minCodeSize, int pixelCount) {
        byte[] out = new byte[pixelCount];
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        int codeSize = minCodeSize + 1;
        int next = clear + 2;
        int old = -1;
        int first = 0;
        int bits = 0, datum = 0, outPos = 0;
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        for (int bytePos = 0; (bytePos < data.length || bits >= codeSize) && outPos < pixelCount; ) {
            if (bits < codeSize) {
                datum |= (data[bytePos++] & 0xff) << bits;
                bits += 8;
                continue;
            }
            int code = datum & ((1 << codeSize) - 1);
            datum >>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                codeSize = minCodeSize + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == end) {
                break;
            }
            if (old == -1) {
                out[outPos++] = suffix[code];
                old = code;
                first = code;
                continue;
            }
            int top = 0;
            int in = code;
            // A code not yet in the table stands for the previous string plus its own first
            // character. That character goes at the bottom of the stack, and the previous string
            // is expanded above it.
            if (code >= next) {
                stack[top++] = (byte) first;
                code = old;
            }
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[top++] = (byte) first;
            // The new entry is the previous string plus the first character of this one. Once 4096
            // codes exist, none are added until a clear code arrives.
            if (next < 4096) {
                prefix[next] = (short) old;
                suffix[next] = (byte) first;
                next++;
                if (next == (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            }
            old = in;
            while (top > 0 && outPos < pixelCount) {
                out[outPos++] = stack[--top];
            }
        }
        return out;
    }

    // ---- playing ----

    public int getNumberOfFrames() {
        return mFrames.size();
    }

    public int getCurrentFrameIndex() {
        return mCurrentIndex;
    }

    public Bitmap getCurrentFrame() {
        return mFrames.get(mCurrentIndex);
    }

    public void seekToFrame(int frameIndex) {
        mCurrentIndex = Math.max(0, Math.min(frameIndex, mFrames.size() - 1));
        invalidateSelf();
    }

    public void recycle() {
        // Stops playing first, so no scheduled advance follows. draw() then returns without
        // drawing the recycled frames.
        mRunning = false;
        unscheduleSelf(mAdvance);
        for (Bitmap frame : mFrames) {
            frame.recycle();
        }
    }

    @Override
    public void start() {
        mRunning = true;
        mNextFrameTime = 0;
        invalidateSelf();
    }

    @Override
    public void stop() {
        mRunning = false;
        unscheduleSelf(mAdvance);
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap frame = mFrames.get(mCurrentIndex);
        if (frame.isRecycled()) {
            return;
        }
        canvas.drawBitmap(frame, null, mDstRect, mPaint);
        if (mRunning && mFrames.size() > 1) {
            long now = SystemClock.uptimeMillis();
            if (mNextFrameTime == 0) {
                mNextFrameTime = now + mDelays.get(mCurrentIndex);
            } else if (now >= mNextFrameTime) {
                // Only one frame is advanced per draw, so a late draw shows the next frame with a
                // fresh full delay rather than catching up.
                mCurrentIndex = (mCurrentIndex + 1) % mFrames.size();
                mNextFrameTime = now + mDelays.get(mCurrentIndex);
            }
            scheduleSelf(mAdvance, mNextFrameTime);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mDstRect.set(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
