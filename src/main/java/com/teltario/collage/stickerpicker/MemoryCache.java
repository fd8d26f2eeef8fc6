/*
 * Stores bitmaps by key in an access-ordered LinkedHashMap, so iteration starts at the least
 * recently used entry. put keeps a running byte total and, after each insert, removes entries from
 * the oldest end until the total is within the limit. get relies only on the map wrapper's lock.
 */
package com.teltario.collage.stickerpicker;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps by url, the least recently used dropped once the total passes a quarter of the heap.
 */
public class MemoryCache {
    /**
     * The true flag selects access order: each get moves its entry to the end.
     */
    private final Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
    private long size = 0;
    private final long limit = Runtime.getRuntime().maxMemory() / 4;

    public Bitmap get(String id) {
        return cache.get(id);
    }

    public synchronized void put(String id, Bitmap bitmap) {
        if (id == null || bitmap == null) {
            return;
        }
        Bitmap old = cache.put(id, bitmap);
        if (old != null) {
            // Replacing a key subtracts the old bitmap's bytes, so they are not counted twice.
            size -= old.getByteCount();
        }
        size += bitmap.getByteCount();
        // Iterating a synchronizedMap's views needs a lock on the map itself.
        synchronized (cache) {
            java.util.Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator();
            // With a 64 MB limit and 60 MB cached, putting 8 MB removes the oldest entries until
            // the total is 64 MB or less. The new entry is last, so it goes only if it alone
            // exceeds the limit.
            while (size > limit && iter.hasNext()) {
                size -= iter.next().getValue().getByteCount();
                iter.remove();
            }
        }
    }

    public synchronized void clear() {
        cache.clear();
        size = 0;
    }
}
