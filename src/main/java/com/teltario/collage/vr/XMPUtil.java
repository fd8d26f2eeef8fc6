/*
 * Finds the XMP segment by walking the JPEG's marker segments from just after the start marker
 * until scan data begins. Reading copies the packet bytes that follow the namespace header and
 * parses them. Writing serialises the metadata compactly, inserts a fresh APP1 segment right after
 * the start marker, copies the rest of the file without any old XMP segment, and overwrites the
 * file in place. The static block registers the panorama prefix before either method runs.
 */
package com.teltario.collage.vr;

import android.util.Log;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import com.adobe.internal.xmp.options.SerializeOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Reads and writes the XMP packet of a JPEG file: the APP1 segment that starts with the XMP
 * namespace. The panorama namespace (GPano) is registered for the properties VrUtils sets.
 */
public class XMPUtil {
    private static final String TAG = XMPUtil.class.getSimpleName();
    private static final byte[] XMP_HEADER = "http://ns.adobe.com/xap/1.0/\0"
            .getBytes(StandardCharsets.US_ASCII);
    /**
     * Upper bound for the segment's length value, which counts its own two length bytes.
     */
    private static final int MAX_SEGMENT_LENGTH = 0xFFFF - 2;

    static {
        try {
            XMPMetaFactory.getSchemaRegistry().registerNamespace(
                    "http://ns.google.com/photos/1.0/panorama/", "GPano");
        } catch (XMPException e) {
            Log.e(TAG, "registerNamespace: " + e);
        }
    }

    /** The XMP of the JPEG, or a new empty one when it has none or cannot be read. */
    public static XMPMeta extractOrCreateXMPMeta(String filename) throws XMPException {
        try {
            byte[] jpeg = Files.readAllBytes(new File(filename).toPath());
            int[] segment = findXmpSegment(jpeg);
            if (segment != null) {
                // Skips the 0xFF 0xE1 marker, the two length bytes and the namespace header;
                // segment[1] is the segment end, so the copy holds just the packet.
                int start = segment[0] + 4 + XMP_HEADER.length;
                return XMPMetaFactory.parseFromBuffer(Arrays.copyOfRange(jpeg, start, segment[1]));
            }
        } catch (IOException e) {
            Log.e(TAG, "extractOrCreateXMPMeta: " + e);
        }
        // Reached when there is no XMP segment or the file can't be read; a parse failure throws
        // XMPException to the caller instead.
        return XMPMetaFactory.create();
    }

    /** Puts meta into the JPEG as its only XMP segment, right after the start marker. */
    public static boolean writeXMPMeta(String filename, XMPMeta meta) throws XMPException {
        SerializeOptions options = new SerializeOptions();
        options.setUseCompactFormat(true);
        options.setOmitPacketWrapper(true);
        byte[] packet = XMPMetaFactory.serializeToBuffer(meta, options);
        // Example: a 1000-byte packet with the 29-byte header gives a length value of 1031, well
        // under the limit.
        if (packet.length + XMP_HEADER.length + 2 > MAX_SEGMENT_LENGTH) {
            Log.e(TAG, "XMP too large for one segment.");
            return false;
        }
        try {
            File file = new File(filename);
            byte[] jpeg = Files.readAllBytes(file.toPath());
            // Only files that begin with the start-of-image marker FF D8 are rewritten.
            if (jpeg.length < 2 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
                Log.e(TAG, "Not a JPEG: " + filename);
                return false;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length + packet.length + 64);
            out.write(jpeg, 0, 2);
            int length = XMP_HEADER.length + packet.length + 2;
            out.write(0xFF);
            out.write(0xE1);
            // Big-endian two-byte length that counts itself but not the marker.
            out.write(length >> 8);
            out.write(length & 0xFF);
            out.write(XMP_HEADER);
            out.write(packet);
            int[] old = findXmpSegment(jpeg);
            if (old == null) {
                out.write(jpeg, 2, jpeg.length - 2);
            } else {
                // Copies the bytes between the start marker and the old XMP segment, then
                // everything after it, so the old packet is dropped and only the new one remains.
                out.write(jpeg, 2, old[0] - 2);
                out.write(jpeg, old[1], jpeg.length - old[1]);
            }
            // The new file is built fully in memory first, so the original is opened for writing
            // only once the new bytes are complete.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                out.writeTo(fos);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "writeXMPMeta: " + e);
            return false;
        }
    }

    /** Start and end offsets of the XMP APP1 segment before the image data, or null. */
    private static int[] findXmpSegment(byte[] jpeg) {
        int pos = 2;
        // Stops when the next byte is not a marker or when fewer than four bytes remain for a
        // marker and its length.
        while (pos + 4 <= jpeg.length && (jpeg[pos] & 0xFF) == 0xFF) {
            int marker = jpeg[pos + 1] & 0xFF;
            // 0xDA starts the scan data and 0xD9 ends the image; XMP is searched for only in the
            // header segments before them.
            if (marker == 0xDA || marker == 0xD9) {
                break;
            }
            // Example: a segment at pos 2 with length bytes 0x00 0x10 ends at 2 + 2 + 16 = 20,
            // which becomes the next pos.
            int end = pos + 2 + (((jpeg[pos + 2] & 0xFF) << 8) | (jpeg[pos + 3] & 0xFF));
            // Besides the marker, the segment must fit in the file and be long enough to hold the
            // namespace header that marks it as XMP.
            if (marker == 0xE1 && end <= jpeg.length && end - pos - 4 >= XMP_HEADER.length
                    && Arrays.equals(Arrays.copyOfRange(jpeg, pos + 4, pos + 4 + XMP_HEADER.length), XMP_HEADER)) {
                return new int[]{pos, end};
            }
            pos = end;
        }
        return null;
    }
}
