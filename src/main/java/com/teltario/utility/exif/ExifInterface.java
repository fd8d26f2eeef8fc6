/*
 * Collects tags in a map sorted by id, and wraps an output stream whose single-byte write holds
 * back the first byte until the second arrives. When those two bytes are FF D8 and tags exist,
 * buildApp1 lays the tags out as a TIFF block and the stream writes the resulting APP1 segment
 * straight after the marker. All later bytes go directly to the wrapped stream, so the extra cost
 * is limited to the first two bytes.
 */
package com.teltario.utility.exif;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds Exif tags and writes them into a JPEG as it is written: the stream from
 * getExifWriterStream puts an APP1 Exif segment right after the JPEG's start-of-image marker and
 * passes every other byte straight through. Data that is not a JPEG passes unchanged.
 */
public class ExifInterface {
    private static final int IFD_EXIF = 2;
    private static final int TAG_EXIF_IFD_POINTER = 0x8769;
    /**
     * Tag ids carry the IFD above bit 16, so this id is 2 << 16 | 0x927C = 0x2927C. Only the low
     * 16 bits are written as the tag number.
     */
    public static final int TAG_MAKER_NOTE = (IFD_EXIF << 16) | 0x927C;

    /** Exif IFD tags by tag number; only the Exif IFD is written. */
    private final Map<Integer, ExifTag> mTags = new TreeMap<>();

    public ExifTag buildTag(int tagId, Object value) {
        // Byte arrays are kept as they are. Any other value becomes its String.valueOf text in
        // UTF-8, so null becomes the four bytes of "null".
        byte[] bytes = value instanceof byte[] ? (byte[]) value
                : String.valueOf(value).getBytes(StandardCharsets.UTF_8);
        return new ExifTag(tagId, bytes);
    }

    public ExifTag setTag(ExifTag tag) {
        // The map is keyed by id, so setting the same id again replaces the earlier tag, which is
        // returned (or null if there was none). Iteration is in ascending id order, and that is
        // the order in which the entries are written.
        return mTags.put(tag.getTagId(), tag);
    }

    public OutputStream getExifWriterStream(OutputStream outputStream) {
        return new FilterOutputStream(outputStream) {
            // mSeen counts the leading bytes handled: 0 means none yet, 1 means the first is held
            // in mFirst, and 2 means the marker check is done and bytes pass through.
            private int mSeen;
            private int mFirst;

            @Override
            public void write(int b) throws IOException {
                if (mSeen == 0) {
                    mFirst = b & 0xFF;
                    mSeen = 1;
                } else if (mSeen == 1) {
                    mSeen = 2;
                    out.write(mFirst);
                    out.write(b);
                    // The segment goes in only after an FF D8 start and only when tags exist at
                    // the moment the second byte arrives.
                    if (mFirst == 0xFF && (b & 0xFF) == 0xD8 && !mTags.isEmpty()) {
                        out.write(buildApp1());
                    }
                } else {
                    out.write(b);
                }
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // The first bytes are routed through the single-byte write so the marker check
                // still happens when the whole header arrives in one array. The rest is passed on
                // as one block.
                while (mSeen < 2 && len > 0) {
                    write(b[off++]);
                    len--;
                }
                if (len > 0) {
                    out.write(b, off, len);
                }
            }

            @Override
            public void close() throws IOException {
                // A stream that received exactly one byte still delivers it on close.
                if (mSeen == 1) {
                    out.write(mFirst);
                    mSeen = 2;
                }
                super.close();
            }
        };
    }

    /** APP1 segment: "Exif\0\0", a big-endian TIFF header, IFD0 pointing to the Exif IFD. */
    private byte[] buildApp1() throws IOException {
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        // The header is "MM" for big-endian and the number 42, followed by offset 8, which puts
        // IFD0 directly after this 8-byte header.
        tiff.write(new byte[]{'M', 'M', 0, 42});
        writeInt(tiff, 8);
        // IFD0: one entry, the Exif IFD pointer.
        int exifIfdOffset = 8 + 2 + 12 + 4;
        // The Exif IFD starts at 26: the 8-byte header, the 2-byte count, one 12-byte entry, and
        // the 4-byte next-IFD offset.
        writeShort(tiff, 1);
        writeEntry(tiff, TAG_EXIF_IFD_POINTER, 4, 1, exifIfdOffset);
        writeInt(tiff, 0);
        // Exif IFD: the tags, each value stored after the IFD.
        int dataOffset = exifIfdOffset + 2 + 12 * mTags.size() + 4;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Values longer than 4 bytes follow the Exif IFD, starting at 26 + 2 + 12n + 4, which is
        // 68 for 3 tags. All offsets count from the first "M".
        writeShort(tiff, mTags.size());
        for (ExifTag tag : mTags.values()) {
            byte[] value = tag.getValue();
            // A value of up to 4 bytes sits in the entry's own value field, left-aligned and
            // zero-padded.
            if (value.length <= 4) {
                byte[] inline = new byte[4];
                System.arraycopy(value, 0, inline, 0, value.length);
                writeShort(tiff, tag.getTagId() & 0xFFFF);
                // Type 7 is UNDEFINED, so the count is the value's length in bytes.
                writeShort(tiff, 7);
                writeInt(tiff, value.length);
                tiff.write(inline);
            } else {
                writeEntry(tiff, tag.getTagId() & 0xFFFF, 7, value.length, dataOffset + data.size());
                data.write(value);
                // Padding the data to an even length keeps every later value's offset even, as
                // TIFF requires.
                if (data.size() % 2 != 0) {
                    data.write(0);
                }
            }
        }
        // A next-IFD offset of 0 ends the chain after the Exif IFD.
        writeInt(tiff, 0);
        data.writeTo(tiff);

        ByteArrayOutputStream app1 = new ByteArrayOutputStream();
        app1.write(0xFF);
        app1.write(0xE1);
        // The length field counts itself (2 bytes), the 6-byte Exif header and the TIFF block, but
        // not the FF E1 marker. It is 16 bits wide.
        writeShort(app1, 2 + 6 + tiff.size());
        app1.write(new byte[]{'E', 'x', 'i', 'f', 0, 0});
        tiff.writeTo(app1);
        return app1.toByteArray();
    }

    private static void writeEntry(ByteArrayOutputStream out, int tag, int type, int count, int value) {
        writeShort(out, tag);
        writeShort(out, type);
        writeInt(out, count);
        writeInt(out, value);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        // Values are written big-endian, most significant byte first, to match the "MM" header.
        out.write((v >> 8) & 0xFF);
        out.write(v & 0xFF);
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        writeShort(out, (v >> 16) & 0xFFFF);
        writeShort(out, v & 0xFFFF);
    }
}
