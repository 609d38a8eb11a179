package com.ralnevan.mobagexpromotion.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Downloaded images, one file per URL, in the app's cache folder on the sdcard (external cache)
 * when it is mounted, else in its internal cache folder.
 */
public class FileCache {

	private static final String CACHE_DIR = "xpromotion";

	private File cacheDir;

	public FileCache(Context context) {
		File base = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			base = context.getExternalCacheDir();
		}
		if (base == null) {
			base = context.getCacheDir();
		}
		cacheDir = new File(base, CACHE_DIR);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	/**
	 * The cache file for url, named by the MD5 of the url. It exists only once the image was
	 * downloaded.
	 */
	public File getFile(String url) {
		return new File(cacheDir, MD5.md5(url));
	}

	/**
	 * Deletes every cached file.
	 */
	public void clear() {
		File[] files = cacheDir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			f.delete();
		}
	}
}
