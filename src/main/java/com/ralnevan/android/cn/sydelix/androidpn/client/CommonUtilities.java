package com.ralnevan.android.cn.sydelix.androidpn.client;

import android.app.Activity;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.utils.MLog;

/**
 * Push registration for TW, where the login does not start the push service itself.
 */
public final class CommonUtilities {
	private static final String TAG = "CommonUtilities";

	/**
	 * Registers the device for push messages by starting the push service, which fetches the
	 * messages of this device (and of the user, once logged in). The service takes its host from
	 * HostConfig, which Ralnevan has loaded for the same server mode.
	 */
	public static void initializeGCMRegister(Activity activity, Ralnevan.ServerMode serverMode) {
		MLog.d(TAG, "registering for push messages, server mode " + serverMode);
		NotificationService.startService(activity);
	}
}
