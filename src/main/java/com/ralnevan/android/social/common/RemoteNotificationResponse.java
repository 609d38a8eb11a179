package com.ralnevan.android.social.common;

import org.json.JSONObject;

/**
 * The result of remotenotification.send, kept as the server sent it.
 */
public class RemoteNotificationResponse {

	private JSONObject mResult = new JSONObject();

	public RemoteNotificationResponse() {
	}

	public void fromJsonObject(JSONObject result) {
		mResult = result;
	}

	public JSONObject toJsonObject() {
		return mResult;
	}
}
