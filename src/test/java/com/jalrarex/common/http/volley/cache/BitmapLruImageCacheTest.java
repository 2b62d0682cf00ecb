package com.jalrarex.common.http.volley.cache;

import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The in-memory cache of images by their address. */
@RunWith(RobolectricTestRunner.class)
public class BitmapLruImageCacheTest {

    @Test
    public void anImagePutUnderItsAddressComesBack() {
        BitmapLruImageCache cache = new BitmapLruImageCache();
        Bitmap image = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);

        cache.putBitmap("https://img.example/a.jpg", image);

        assertSame(image, cache.getBitmap("https://img.example/a.jpg"));
    }
}
