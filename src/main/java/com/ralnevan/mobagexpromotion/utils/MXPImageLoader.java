/*
 * Loads bitmaps by URL through three tiers: a synchronized map of soft references in memory, files
 * from FileCache, and an HTTP download run on a pool of five threads. DisplayImage and LoadBitmap
 * check memory, then the file, and on a miss only queue a PhotosLoader and return at once,
 * throwing or returning null. The download writes the body into the cache file, decodes it and
 * puts the result into the map, so a later call for the same URL can find it. Once recycleBitmaps
 * runs, the memory tier is gone for the shared instance's life.
 */
package com.ralnevan.mobagexpromotion.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.widget.ImageView;

import com.ralnevan.mobagexpromotion.exception.MXPImageLoadFailedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 从网络、SDCard、缓存加载图片
 */
public class MXPImageLoader {

	/**
	 * Ralnevan xPromotion TAG
	 */
	final String TAG = "RalnevanXPromotion";
	/**
	 * Created by the first getInstance call; the context given to later calls is ignored.
	 */
	private static MXPImageLoader imageLoader = null;

	// Create a thread pool.
	ExecutorService executorService;
	// Create a FileCache
	FileCache fileCache;
	// Memory cache
	private Map<String, SoftReference<Bitmap>> imageCache = null;

	private Context context;

	private class PhotoToLoad {
		public String url;

		public PhotoToLoad(String u) {
			url = u;
		}

	}

	public static synchronized MXPImageLoader getInstance(Context context) {
		if (imageLoader == null) {
			MLog.d("ImageLoader", "initialize");
			imageLoader = new MXPImageLoader(context);
		}
		return imageLoader;
	}

	private MXPImageLoader(Context context) {
		this.context = context;
		fileCache = new FileCache(context);
		// Wrapped as synchronized because pool threads put into it while callers read it.
		imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
		// Downloads beyond five at a time wait in the pool's queue.
		executorService = Executors.newFixedThreadPool(5);// 5 threads
	}

	/**
	 * 显示图片
	 * 
	 * @param url
	 *            图片url
	 * @param imageView
	 *            被显示化的控件
	 * @param minWidth
	 *            需要图片显示的大小
	 */
	public void DisplayImage(String url, ImageView imageView, int minWidth)
			throws MXPImageLoadFailedException {
		Bitmap bitmap = null;
		// 1: from cache;if null try sdcard
		if (imageCache != null && imageCache.size() != 0) {
			if (imageCache.containsKey(url)) {
				// The soft reference may already be cleared, giving null, which falls through to
				// the file tier.
				bitmap = imageCache.get(url).get();
			}
		}
		// 2: from sdcard;
		if (bitmap == null) {
			bitmap = getBitmapFromFileCache(url, minWidth);
		}
		// 3:from internet
		if (bitmap == null) {
			// The download runs later and does not update this view; the view is cleared and the
			// exception tells the caller to try again after it finishes.
			queuePhoto(url, minWidth);
			imageView.setImageDrawable(null);
			throw new MXPImageLoadFailedException();
		} else {
			// A width of 0 or less keeps the decoded size; the two-argument overload passes -1 for
			// that.
			if (minWidth > 0) {
				if (bitmap.getWidth() != minWidth) {
					bitmap = chageBimapSizeByWidth(bitmap, minWidth);
				}
			}
			SoftReference<Bitmap> sr = new SoftReference<Bitmap>(bitmap);
			getImageCache().put(url, sr);
			imageView.setImageBitmap(sr.get());
		}
	}

	/**
	 * 加载bitmap
	 * 
	 * @param url
	 *            图片url
	 * @param minWidth
	 *            需要图片显示的大小
	 * @return 若成功则返回相应的图片，失败则返回null
	 */
	public Bitmap LoadBitmap(String url, int minWidth) {

		MLog.d(TAG, "load Bitmap:" + url);

		if (url == null || "".equals(url)) {
			MLog.e(TAG, "Bitmap url is null!");
			return null;
		}

		// 1: from cache;if null try sdcard
		Bitmap bitmap = null;

		if (imageCache != null && imageCache.size() != 0) {
			if (imageCache.containsKey(url)) {
				bitmap = imageCache.get(url).get();
				MLog.d(TAG, "get bitmap form cache");
				// A memory hit is returned as is, without the width check applied below to file
				// hits.
				if (bitmap != null)
					return bitmap;
			}
		}

		// 2: from sdcard;
		if (bitmap == null) {
			MLog.d(TAG, "get bitmap form sdcard");
			bitmap = getBitmapFromFileCache(url, minWidth);
		}

		// 3:from internet
		if (bitmap != null) {
			if (minWidth > 0) {
				if (bitmap.getWidth() != minWidth) {
					bitmap = chageBimapSizeByWidth(bitmap, minWidth);
				}
			}
			SoftReference<Bitmap> sr = new SoftReference<Bitmap>(bitmap);
			getImageCache().put(url, sr);
			MLog.d(TAG, "get bitmap form cache or sdcard:" + (sr.get() != null));
			return sr.get();
		} else {
			queuePhoto(url, minWidth);
			return null;
		}
	}

	/**
	 * 按原始大小显示图片
	 * 
	 * @param url
	 *            图片url
	 * @param imageView
	 *            被显示化的控件
	 */
	public void DisplayImage(String url, ImageView imageView)
			throws MXPImageLoadFailedException {
		DisplayImage(url, imageView, -1);
	}

	/**
	 * 获取该loader的Cache
	 * 
	 * @return 该loader中的Cache
	 */
	public Map<String, SoftReference<Bitmap>> getImageCache() {
		// After recycleBitmaps sets the field to null, each call returns a new empty map, so
		// anything put into it is dropped and nothing is cached in memory again.
		return imageCache == null ? new HashMap<String, SoftReference<Bitmap>>()
				: imageCache;
	}

	/**
	 * 在关闭时，关闭图片缓存及相关资源
	 */
	public void recycleBitmaps() {
		// Drops only the memory map. Files in fileCache remain for getBitmapFromFileCache.
		if (imageCache != null) {
			imageCache.clear();
			imageCache = null;
		}
	}

	class BitmapDisplayer implements Runnable {

		Bitmap bitmap;
		PhotoToLoad photoToLoad;

		public BitmapDisplayer(Bitmap b, PhotoToLoad p) {
			bitmap = b;
			photoToLoad = p;
		}

		@Override
		public void run() {
			if (bitmap != null) {
				SoftReference<Bitmap> sr = new SoftReference<Bitmap>(bitmap);
				// Dropping this strong reference leaves only the map's soft reference, so the
				// bitmap can be reclaimed under memory pressure.
				bitmap = null;
				getImageCache().put(photoToLoad.url, sr);
			}
		}
	}

	class PhotosLoader implements Runnable {
		PhotoToLoad photoToLoad;
		int minWidth;

		PhotosLoader(PhotoToLoad photoToLoad, int minWidth) {
			this.photoToLoad = photoToLoad;
			this.minWidth = minWidth;
		}

		@Override
		public void run() {
			try {
				Bitmap bmp = getBitmap(photoToLoad.url, minWidth);
				if (bmp != null) {
					SoftReference<Bitmap> sr = new SoftReference<Bitmap>(bmp);
					getImageCache().put(photoToLoad.url, sr);

					MLog.d(TAG, "load Bitmap from network: ok! ---url: "
							+ photoToLoad.url);
				} else {
					MLog.d(TAG, "load Bitmap from network: failed! ---url: "
							+ photoToLoad.url);
				}
			} catch (Throwable th) {

				MLog.d(TAG, "load Bitmap from network: Error! ---url: "
						+ photoToLoad.url);

				th.printStackTrace();
			}
		}

	}

	/**
	 * 在线程池中从网络加载图片
	 * 
	 * @param url
	 * @param minWidth
	 */
	private void queuePhoto(String url, int minWidth) {
		MLog.d(TAG, "load Bitmap from network...");
		PhotoToLoad p = new PhotoToLoad(url);
		executorService.submit(new PhotosLoader(p, minWidth));
	}

	private Bitmap getBitmapFromFileCache(String url, int minWidth) {
		// Uses the same fileCache.getFile(url) call as getBitmap, so a finished download is found
		// here on the next load.
		File f = fileCache.getFile(url);
		// from SD cache
		return decodeFile(f, minWidth);
	}

	/**
	 * 从网络获取图片信息
	 * 
	 * @param url
	 *            图片url
	 * @param minWidth
	 *            需要显示的大小
	 * @return 返回从网络获得的bitmap,若获取失败返回null
	 */
	private Bitmap getBitmap(String url, int minWidth) {
		File f = fileCache.getFile(url);
		InputStream is = null;
		OutputStream os = null;
		HttpURLConnection conn = null;

		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			is = conn.getInputStream();
			os = new FileOutputStream(f);

			// The raw body is saved to the cache file first, then decoded from that file, so the
			// file tier keeps the downloaded bytes.
			MXPUtils.CopyStream(is, os);

			is.close();
			os.close();
			conn.disconnect();

			Bitmap bitmap = decodeFile(f, minWidth);
			MLog.d("RalnevanXPromotion", "load server img :" + f.getName());
			return bitmap;
		} catch (Throwable ex) {
			ex.printStackTrace();
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (os != null)
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}

	/**
	 * 解码文件为bitmap
	 * 
	 * @param f
	 *            文件
	 * @param minWidth
	 *            需要显示的大小
	 * @return 返回从文件中读取的bitmap,若获取失败返回null
	 */
	// decodes image and scales it to reduce memory consumption
	private Bitmap decodeFile(File f, int minWidth) {
		try {
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			InputStream stream1 = new FileInputStream(f);
			BitmapFactory.decodeStream(stream1, null, o);
			stream1.close();

			// Find the correct scale value. It should be the power of 2.
			int REQUIRED_SIZE = 480;
			if (minWidth > 0)
				REQUIRED_SIZE = minWidth;

			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			// Doubles scale while halving both sides still stays at or above the target. For a
			// 4000x3000 file and target 480: 2000x1500 (scale 2), 1000x750 (4), then 500x375
			// fails, so the loop ends at scale 4.
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE
						|| height_tmp / 2 < REQUIRED_SIZE)
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// Backs off one step, so the 4000x3000 example decodes with scale 2 at 2000x1500; a
			// 2000x1500 file reaches scale 2 in the loop and ends back at 1, full size.
			if (scale >= 2)
				scale = scale / 2;

			// decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inJustDecodeBounds = false;
			o2.inSampleSize = scale;
			InputStream stream2 = new FileInputStream(f);
			Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, o2);
			// With a positive minWidth the result is rescaled to exactly that width, keeping the
			// aspect ratio; otherwise the sampled size is returned.
			if (minWidth > 0) {
				bitmap = chageBimapSizeByWidth(bitmap, REQUIRED_SIZE);
			}
			stream2.close();
			return bitmap;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			// A missing file is caught above as FileNotFoundException and returns null silently;
			// other read errors land here and delete the file so the next load downloads it again.
			e.printStackTrace();
			if (f.exists()) {
				f.delete();
			}
			MLog.e(MXPImageLoader.class.getSimpleName(), "删除坏文件及纪录。");
		}
		return null;
	}

	/**
	 * 按照宽度等比例放大缩小Bitmap
	 * 
	 * @param b
	 *            bitmap
	 * @param x
	 *            需要显示的宽度
	 * @return 返回缩放后的bitmap,若b为null返回null
	 */
	public static Bitmap chageBimapSizeByWidth(Bitmap b, float x) {
		// A null bitmap, or one already x wide, is returned as the same object.
		Bitmap resizeBmp = b;
		if (b == null)
			return resizeBmp;
		int w = b.getWidth();
		int h = b.getHeight();
		if (x != w) {
			// One factor scales both axes: an 800x600 bitmap with x = 400 gives sx = 0.5 and a
			// 400x300 result.
			float sx = x / w;
			Matrix matrix = new Matrix();
			matrix.postScale(sx, sx);
			resizeBmp = Bitmap.createBitmap(b, 0, 0, w, h, matrix, true);
		}
		return resizeBmp;
	}

	/**
	 * 清理图片缓存
	 */
	public void clearCache() {
		// Clears only the file tier; bitmaps still in the memory map keep being served.
		fileCache.clear();
	}

	public static Bitmap getBitmapFromResource(Context context, int resource) {

		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores two bytes per pixel and drops alpha, so transparent areas decode opaque.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;

		InputStream is = context.getResources().openRawResource(resource);
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

}
