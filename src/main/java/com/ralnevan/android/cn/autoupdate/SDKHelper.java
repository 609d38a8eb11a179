package com.ralnevan.android.cn.autoupdate;

import com.ralnevan.android.utils.MLog;

/**
 * The update helper kept in GlobalVAR.sdkHelper; Ralnevan.onStop destroys it.
 */
public class SDKHelper {
	private static final String TAG = "SDKHelper";

	/**
	 * Ends the helper's upgrade state, so the splash screen can be hidden again.
	 */
	public void destroy() {
		MLog.d(TAG, "destroy");
		ForceUpgradeModel.isForced = false;
	}
}
