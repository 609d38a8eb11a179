package com.ralnevan.android.cn.widget;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.utils.HttpConfig;
import com.ralnevan.android.utils.HttpUtils;
import com.ralnevan.android.utils.MLog;

public class CNSlideDialog {
	private static final String TAG = "CNSlideDialog";

	/**
	 * The environment read by Ralnevan.getPlatformEnvironment.
	 */
	public static Ralnevan.ServerMode serverMode = null;

	/**
	 * Sends an analytics hit with a GET on the calling thread, which must not be the main thread.
	 * The reply is not used.
	 */
	public static void sendAnalyticsRequest(String url) {
		HttpConfig httpConfig = new HttpConfig(url, HttpConfig.NetMethod.SYNC, HttpConfig.HttpMethod.GET,
				HttpConfig.ResponseMethod.RP_STRING);
		String result = new HttpUtils().startSyncForString(httpConfig);
		MLog.d(TAG, "analytics request " + url + " answered " + (result != null));
	}
}
