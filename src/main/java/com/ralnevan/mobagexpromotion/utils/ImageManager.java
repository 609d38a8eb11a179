package com.ralnevan.mobagexpromotion.utils;

import android.graphics.Bitmap;

import com.ralnevan.mobagexpromotion.MXPGlobalVAR;

public class ImageManager {

	/**
	 * Scales b, keeping its aspect ratio, to the largest size that fits the screen
	 * (MXPGlobalVAR.screenWidth x screenHeight). Returns b itself when it already has that size or
	 * the screen size is not known yet, and null for null.
	 */
	public static Bitmap getCorrectSizeBitmap(Bitmap b) {
		if (b == null || MXPGlobalVAR.screenWidth <= 0 || MXPGlobalVAR.screenHeight <= 0) {
			return b;
		}
		float scale = Math.min((float) MXPGlobalVAR.screenWidth / b.getWidth(),
				(float) MXPGlobalVAR.screenHeight / b.getHeight());
		int w = Math.max(1, Math.round(b.getWidth() * scale));
		int h = Math.max(1, Math.round(b.getHeight() * scale));
		if (w == b.getWidth() && h == b.getHeight()) {
			return b;
		}
		return Bitmap.createScaledBitmap(b, w, h, true);
	}
}
