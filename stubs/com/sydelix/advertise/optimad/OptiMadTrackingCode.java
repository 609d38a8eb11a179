package com.sydelix.advertise.optimad;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Stand-in for the OptiMad (madhouse) install-tracking SDK. There is no OptiMad service here: the
 * first start of the app under a tracking id counts as its install, each id once per installation,
 * and the outcome goes to the listener.
 */
public class OptiMadTrackingCode {
	private static final String TAG = "OptiMadTrackingCode";
	private static final String PREFERENCES = "optimad_tracking";

	public static final int STATUS_TRACKED = 0;
	public static final int STATUS_ALREADY_TRACKED = 1;

	private static OptiMadTrackingCode mInstance = null;
	private OptiMadTrackingCodeListener mListener;

	private OptiMadTrackingCode() {
	}

	public static OptiMadTrackingCode getInstance() {
		if (mInstance == null) {
			mInstance = new OptiMadTrackingCode();
		}
		return mInstance;
	}

	public void setTrackingListener(OptiMadTrackingCodeListener listener) {
		mListener = listener;
	}

	public void startTracking(Context context, String appId) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		int status;
		if (preferences.contains(appId)) {
			status = STATUS_ALREADY_TRACKED;
		} else {
			preferences.edit().putLong(appId, System.currentTimeMillis()).commit();
			status = STATUS_TRACKED;
		}
		Log.d(TAG, "tracking " + appId + ": " + status);
		if (mListener != null) {
			mListener.onTrackingStatus(status);
		}
	}
}
