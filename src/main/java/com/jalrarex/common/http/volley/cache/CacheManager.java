/*
 * Clears the memory layer of the held LruDiskCache when one is set.
 */
package com.jalrarex.common.http.volley.cache;

public class CacheManager {
	private static LruDiskCache instance = null;
	public static void clearCache(){
		if (null != instance) {
			instance.clearLruCache();
		}
	}
}
