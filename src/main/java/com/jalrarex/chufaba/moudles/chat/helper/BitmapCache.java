/*
 * Keeps decoded bitmaps in memory, keyed by file path, in one process-wide LRU cache whose
 * capacity and entry sizes are both counted in bytes.
 */
package com.jalrarex.chufaba.moudles.chat.helper;

import android.graphics.Bitmap;

public class BitmapCache {

    private static BitmapCache instance = null;

    private android.support.v4.util.LruCache<String, Bitmap> cache = null;

    private BitmapCache() {
        // One eighth of the heap limit in bytes; with a 64 MB limit the cache holds about 8 MB
        // before evicting the least recently used bitmaps.
        int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 8);

        cache = new android.support.v4.util.LruCache<String, Bitmap>(maxMemory) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return sizeOfBitmap(key, value);
            }

            protected int sizeOfBitmap(String key, Bitmap bitmap) {
                // Bytes of pixel data: a 160 by 160 ARGB_8888 bitmap has 640 row bytes, so it
                // counts 640 * 160 = 102400.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    public static synchronized  BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }

        return instance;
    }

    /**
     * Returns the bitmap previously stored under the same path, or null if there was none.
     */
    public Bitmap putBitmap(String path, Bitmap bitmap) {
        return cache.put(path, bitmap);
    }

    public Bitmap getBitmap(String path) {
        return cache.get(path);
    }
}
