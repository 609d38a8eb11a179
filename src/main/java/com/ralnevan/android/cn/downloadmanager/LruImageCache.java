package com.ralnevan.android.cn.downloadmanager;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of the app icons shown by DmActivity, shared by all its ImageLoaders. Holds up to
 * an eighth of the VM's memory, counted in bitmap bytes; the least recently used go first.
 */
public class LruImageCache implements ImageLoader.ImageCache {

	private static LruImageCache lruImageCache;

	private LruCache<String, Bitmap> mMemoryCache;

	private LruImageCache() {
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	public static synchronized LruImageCache instance() {
		if (lruImageCache == null) {
			lruImageCache = new LruImageCache();
		}
		return lruImageCache;
	}

	@Override
	public Bitmap getBitmap(String url) {
		return mMemoryCache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		mMemoryCache.put(url, bitmap);
	}
}
