package com.jalrarex.common.http.volley.cache;

import android.support.v4.util.LruCache;

import com.android.volley.toolbox.c;

public class LruDiskCache extends c implements com.android.volley.a_2 {
	private LruCache<String, a_3> lruCache;
	@Override
	public a_3 a(String key) {
		// Checks the in-memory LruCache first and falls back to the superclass on a miss. A null
		// key goes straight to the superclass because LruCache rejects null keys.
		a_3 entry;
		if (null == key) {
			entry = super.a(key);
		} else {
			entry = lruCache.get(key);
			if (null == entry) {
				entry = super.a(key);
			}
		}
		return entry;
	}
	@Override
	public void a(String key, a_3 entry) {
		// Writes go to both layers, so an entry evicted from memory can still come from the
		// superclass.
		lruCache.put(key, entry);
		super.a(key, entry);
	}
	@Override
	public void a() {		
		super.a();
		
	}
	@Override
	public void b(String key) {		
		super.b(key);
	}
	public void clearLruCache(){
		if (null != lruCache) {
			// Empties only the in-memory layer. The superclass store is untouched.
			lruCache.evictAll();
		}		
	}
	protected LruDiskCache() {	
		super(null,0);
	}
	
}
