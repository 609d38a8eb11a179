/*
 * Serializes the token, user id and nickname as one JSON object and parses them back; the
 * no-argument constructor followed by initialSso is the read path.
 */
package com.ralnevan.android.cn.nativelogin.model;

import com.ralnevan.android.utils.MLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The single-sign-on token kept in the token file on external storage (cn.utils.Utility), shared
 * with the other apps of the platform. toString() writes the text that initialSso() reads back.
 */
public class Sso {
	private static final String TAG = "Sso";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_NICKNAME = "nickname";

	private String token;
	private String userId;
	private String nickname;

	public Sso() {
	}

	public Sso(String token, String userId, String nickname) {
		this.token = token;
		this.userId = userId;
		this.nickname = nickname;
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	public String getNickname() {
		return nickname;
	}

	/**
	 * Missing keys become null; on text that is not JSON the fields keep their previous values and
	 * nothing is thrown.
	 */
	public void initialSso(String str) {
		try {
			JSONObject json = new JSONObject(str);
			token = json.optString(KEY_TOKEN, null);
			userId = json.optString(KEY_USER_ID, null);
			nickname = json.optString(KEY_NICKNAME, null);
		} catch (JSONException e) {
			MLog.e(TAG, "invalid token text", e);
		}
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			// In org.json, putting a null value removes the key, so a null field is left out and
			// reads back as null.
			json.put(KEY_TOKEN, token);
			json.put(KEY_USER_ID, userId);
			json.put(KEY_NICKNAME, nickname);
		} catch (JSONException e) {
			MLog.e(TAG, "json serialize error:", e);
		}
		return json.toString();
	}
}
