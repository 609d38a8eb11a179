package com.sydelix.uc;

import android.app.Activity;
import android.util.Log;

import com.sydelix.alliance.RalnevanAllianceLoginCompleteListener;
import com.sydelix.alliance.RalnevanAllianceLogoutCompleteListener;

import java.util.UUID;

/**
 * Stand-in for the UC channel's sign-in adapter, which RalnevanAlliance loads by name for the
 * channel "uc". There is no UC sign-in service here: initial signs the user in with a new session
 * of its own and answers through the listener; logout and onDestroy end the session.
 */
public class UcUtility {
	private static final String TAG = "UcUtility";
	private static UcUtility sInstance = null;

	private String mSessionId;

	public static synchronized UcUtility getInstance() {
		if (sInstance == null) {
			sInstance = new UcUtility();
		}
		return sInstance;
	}

	public void initial(Activity activity, String clientId, RalnevanAllianceLoginCompleteListener listener) {
		if (clientId == null || clientId.length() == 0) {
			Log.w(TAG, "sign-in without a client id");
			listener.onLoginComplete(false, "no client id");
			return;
		}
		mSessionId = "uc-" + clientId + "-" + UUID.randomUUID().toString();
		Log.d(TAG, "signed in: " + mSessionId);
		listener.onLoginComplete(true, mSessionId);
	}

	public void logout(Activity activity, RalnevanAllianceLogoutCompleteListener listener) {
		if (mSessionId == null) {
			listener.onLogoutComplete(false, "not signed in");
			return;
		}
		Log.d(TAG, "signed out: " + mSessionId);
		mSessionId = null;
		listener.onLogoutComplete(true, null);
	}

	public void onResume(Activity activity) {
		Log.d(TAG, "onResume " + activity + ", session " + mSessionId);
	}

	public void onDestroy(Activity activity) {
		Log.d(TAG, "onDestroy " + activity + ", session " + mSessionId + " ended");
		mSessionId = null;
	}
}
