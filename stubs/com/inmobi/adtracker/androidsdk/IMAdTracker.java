package com.inmobi.adtracker.androidsdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for InMobi's install tracker. There is no InMobi service here: it keeps the app id it
 * is given and logs the goals reported for it.
 */
public class IMAdTracker {
	private static final String TAG = "IMAdTracker";
	private static IMAdTracker sInstance = null;
	private String mAppId;

	public static synchronized IMAdTracker getInstance() {
		if (sInstance == null) {
			sInstance = new IMAdTracker();
		}
		return sInstance;
	}

	public void init(Context context, String appId) {
		mAppId = appId;
		Log.d(TAG, "init " + context.getPackageName() + " app id " + appId);
	}

	public void reportAppDownloadGoal() {
		if (mAppId == null) {
			throw new IllegalStateException("IMAdTracker.init was not called");
		}
		Log.d(TAG, "download goal reported for app id " + mAppId);
	}
}
