/*
 * Checks that the image cache returns what was put in under an address, and that the disk cache
 * still answers from disk after its memory layer is cleared.
 */
package com.jalrarex.common.http.volley.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import com.android.volley.Cache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The caches: images in memory by their address, responses in memory and on disk. */
@RunWith(RobolectricTestRunner.class)
public class BitmapLruImageCacheTest {

    @Test
    public void anImagePutUnderItsAddressComesBack() {
        BitmapLruImageCache cache = new BitmapLruImageCache();
        Bitmap image = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);

        cache.putBitmap("https://img.example/a.jpg", image);

        // assertSame: the memory cache returns the very Bitmap that was put in, not a copy.
        assertSame(image, cache.getBitmap("https://img.example/a.jpg"));
    }

    @Test
    public void responsesPutInTheDiskCacheComeBackFromDiskOnceMemoryIsCleared() {
        LruDiskCache cache = new LruDiskCache();
        cache.initialize();
        Cache.Entry plan = new Cache.Entry();
        plan.data = "{\"id\":1}".getBytes();
        Cache.Entry next = new Cache.Entry();
        next.data = "{\"id\":2}".getBytes();

        cache.put("http://api.example/plans/1.json", plan);
        cache.put("http://api.example/plans/2.json", next);
        // Before clearing, the same Entry object comes back from memory.
        assertSame(plan, cache.get("http://api.example/plans/1.json"));
        // Empties the memory layer only, so the next get has to read the entry from disk.
        cache.clearLruCache();

        // The entry read from disk is a new object, so its bytes are compared instead of its
        // identity.
        assertArrayEquals(plan.data, cache.get("http://api.example/plans/1.json").data);
    }
}
