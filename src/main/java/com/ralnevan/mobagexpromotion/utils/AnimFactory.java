package com.ralnevan.mobagexpromotion.utils;

import android.view.animation.AlphaAnimation;

public class AnimFactory {

	/**
	 * Fades from the alpha from to the alpha to in duration milliseconds.
	 */
	public static AlphaAnimation createAlphaAnimation(float from, float to, long duration) {
		AlphaAnimation anim = new AlphaAnimation(from, to);
		anim.setDuration(duration);
		return anim;
	}
}
