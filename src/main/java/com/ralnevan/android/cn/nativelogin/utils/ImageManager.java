package com.ralnevan.android.cn.nativelogin.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.ralnevan.android.utils.MLog;

/**
 * Loads the full-screen images of the CN screens (splash, login background) at the width of the
 * screen, keeping their aspect ratio.
 */
public class ImageManager {
	private static final String TAG = "ImageManager";

	/**
	 * Returns the drawable as a bitmap that is screenWidth pixels wide, or null when the resource
	 * cannot be loaded. A drawable that is not a bitmap file (a shape, for example) is drawn at
	 * its own height, or square when it has none.
	 */
	public static Bitmap getCorrectSizeBitmap(Activity activity, int drawableResId, int screenWidth) {
		Resources resources = activity.getResources();
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(resources, drawableResId, options);
			if (options.outWidth > 0 && options.outHeight > 0) {
				// Decode at the smallest power-of-two reduction that is still at least as wide as
				// the screen, then scale to the exact width.
				int sampleSize = 1;
				while (options.outWidth / (sampleSize * 2) >= screenWidth) {
					sampleSize *= 2;
				}
				options = new BitmapFactory.Options();
				options.inSampleSize = sampleSize;
				Bitmap decoded = BitmapFactory.decodeResource(resources, drawableResId, options);
				if (decoded != null) {
					int height = Math.max(1, (int) ((long) decoded.getHeight() * screenWidth / decoded.getWidth()));
					Bitmap scaled = Bitmap.createScaledBitmap(decoded, screenWidth, height, true);
					if (scaled != decoded) {
						decoded.recycle();
					}
					return scaled;
				}
			}
			Drawable drawable = resources.getDrawable(drawableResId);
			int height = screenWidth;
			if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
				height = Math.max(1, (int) ((long) drawable.getIntrinsicHeight() * screenWidth / drawable.getIntrinsicWidth()));
			}
			Bitmap bitmap = Bitmap.createBitmap(screenWidth, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, screenWidth, height);
			drawable.draw(canvas);
			return bitmap;
		} catch (Exception e) {
			MLog.e(TAG, "cannot load drawable " + drawableResId, e);
			return null;
		}
	}
}
