package com.ralnevan.mobagexpromotion.utils;

import android.os.Bundle;

/**
 * The promotion module's name for the SDK's URL parser: com.ralnevan.android.utils.UrlUtils does
 * the work.
 */
public class UrlUtils {

	/**
	 * Query parameters of url as String entries.
	 */
	public static Bundle parseUrl(String url) {
		return com.ralnevan.android.utils.UrlUtils.parseUrl(url);
	}
}
