package com.jalrarex.common.http.volley.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
	protected BitmapLruImageCache() {
		// An eighth of the memory the VM may use, in bytes like sizeOf.
		super((int) (Runtime.getRuntime().maxMemory() / 8));
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// Must return the same unit as the cache's max size, which here is bytes.
		return bitmapSize(key, value);
	}
	/**
	 * size of a bitmap image in bytes.
	 */
	protected int bitmapSize(String key ,Bitmap bitmap){
		// Bytes per row times rows. For example, 400 bytes per row and 100 rows gives 40,000.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}
	@Override
	public Bitmap getBitmap(String url) {
		// The URL string is the cache key.
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url,bitmap);		
	}
}
