package com.jalrarex.common.http.volley.cache;

import android.support.v4.util.LruCache;

import com.android.volley.toolbox.DiskBasedCache;
import com.jalrarex.common.base.BaseApplication;

import java.io.File;

public class LruDiskCache extends DiskBasedCache implements com.android.volley.Cache {
	private LruCache<String, Entry> lruCache;
	@Override
	public Entry get(String key) {
		// Checks the in-memory LruCache first and falls back to the superclass on a miss. A null
		// key goes straight to the superclass because LruCache rejects null keys.
		Entry entry;
		if (null == key) {
			entry = super.get(key);
		} else {
			entry = lruCache.get(key);
			if (null == entry) {
				entry = super.get(key);
			}
		}
		return entry;
	}
	@Override
	public void put(String key, Entry entry) {
		// Writes go to both layers, so an entry evicted from memory can still come from the
		// superclass.
		lruCache.put(key, entry);
		super.put(key, entry);
	}
	@Override
	public void initialize() {		
		super.initialize();
		
	}
	@Override
	public void remove(String key) {		
		if (null != lruCache && null != key) {
			lruCache.remove(key);
		}
		super.remove(key);
	}
	public void clearLruCache(){
		if (null != lruCache) {
			// Empties only the in-memory layer. The superclass store is untouched.
			lruCache.evictAll();
		}		
	}
	protected LruDiskCache() {	
		// Volley's own cache folder under the app's cache directory, at Volley's default size.
		super(new File(BaseApplication.app.getCacheDir(), "volley"));
		// An eighth of the memory the VM may use, in bytes of entry data.
		lruCache = new LruCache<String, Entry>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Entry value) {
				return value.data.length;
			}
		};
	}
	
}
