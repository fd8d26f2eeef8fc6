/*
 * Opens the zip with java.util.zip and writes each entry under the target folder, creating
 * directories as needed, then closes the zip whatever the outcome. It stops at the first entry
 * whose resolved path leaves the folder, returning 2, and at the first I/O failure while
 * extracting, returning 3; files written before that stay in place. The id appears only in log
 * lines, and getErrorMessageById turns a result code into text.
 */
package com.teltario.lib.cv.minizip;

import com.teltario.lib.cv.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a content zip into its folder. Result codes: 0 done, 1 zip missing or unreadable,
 * 2 an entry points outside the folder, 3 writing a file failed.
 */
public class MinizipWrapper {
    private static final String TAG = MinizipWrapper.class.getSimpleName();
    private static final String[] ERRORS = {"OK", "Open zip file fail", "Bad zip entry", "Extract file fail"};

    public static String getErrorMessageById(int id) {
        return id >= 0 && id < ERRORS.length ? ERRORS[id] : "Unknown error " + id;
    }

    public int extractZip(String zipPath, String folder, String id) {
        ZipFile zip;
        try {
            zip = new ZipFile(zipPath);
        } catch (IOException e) {
            LogUtils.e(TAG, "Open zip of " + id + " fail: " + e);
            return 1;
        }
        try {
            // The trailing separator makes the prefix test exact; without it a folder /a/b would
            // also accept /a/bc/x.
            String base = new File(folder).getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(folder, entry.getName());
                if (!out.getCanonicalPath().startsWith(base)) {
                    return 2;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent folders are created even when the zip lists no directory entries.
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        os.write(buffer, 0, n);
                    }
                }
            }
            return 0;
        } catch (IOException e) {
            LogUtils.e(TAG, "Extract zip of " + id + " fail: " + e);
            return 3;
        } finally {
            try {
                // Closing runs on every return path, including the early return of 2.
                zip.close();
            } catch (IOException ignored) {
            }
        }
    }
}
