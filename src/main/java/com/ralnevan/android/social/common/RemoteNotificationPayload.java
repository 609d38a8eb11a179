/*
 * Holds one remote notification's fields as plain strings, plus a map of extra string pairs, and
 * turns them into a JSONObject keyed by the KEY_ constants. The setters only store values; nothing
 * is checked until toJsonObject builds the JSON, and each call builds a new object from the
 * current fields.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.utils.MLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data of one remote notification: sent with RemoteNotification.send, extracted from a
 * received push Intent, or queued for display. Unset fields are left out of the JSON.
 */
public class RemoteNotificationPayload {
	private static final String TAG = "RemoteNotificationPayload";

	public static final String KEY_MESSAGE = "message";
	public static final String KEY_ID = "id";
	public static final String KEY_COLLAPSE_KEY = "collapseKey";
	public static final String KEY_ICON_URL = "iconUrl";
	public static final String KEY_SOUND = "sound";
	public static final String KEY_STYLE = "style";
	public static final String KEY_EXTRAS = "extras";
	public static final String KEY_BADGE = "badge";

	private String mMessage;
	private String mId;
	private String mCollapseKey;
	private String mIconUrl;
	private String mSound;
	private String mStyle;
	private String mBadge;
	/**
	 * Starts as an empty map, so a new payload sends "extras":{}; setExtras(null) leaves "extras"
	 * out instead.
	 */
	private Map<String, String> mExtras = new HashMap<String, String>();

	public RemoteNotificationPayload() {
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getCollapseKey() {
		return mCollapseKey;
	}

	public void setCollapseKey(String collapseKey) {
		mCollapseKey = collapseKey;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	public void setIconUrl(String iconUrl) {
		mIconUrl = iconUrl;
	}

	public String getSound() {
		return mSound;
	}

	public void setSound(String sound) {
		mSound = sound;
	}

	public String getStyle() {
		return mStyle;
	}

	public void setStyle(String style) {
		mStyle = style;
	}

	/**
	 * The number the app icon shows, as the sender gave it.
	 */
	public void setBadge(String badge) {
		mBadge = badge;
	}

	/**
	 * Returns the stored map itself, so entries put into it show up in the next toJsonObject.
	 */
	public Map<String, String> getExtras() {
		return mExtras;
	}

	public void setExtras(Map<String, String> extras) {
		mExtras = extras;
	}

	public JSONObject toJsonObject() {
		JSONObject json = new JSONObject();
		try {
			json.put(KEY_MESSAGE, mMessage);
			json.put(KEY_ID, mId);
			json.put(KEY_COLLAPSE_KEY, mCollapseKey);
			json.put(KEY_ICON_URL, mIconUrl);
			json.put(KEY_SOUND, mSound);
			json.put(KEY_STYLE, mStyle);
			json.put(KEY_BADGE, mBadge);
			if (mExtras != null) {
				// The map's pairs become members of a new JSONObject; for example {"level":"5"}
				// gives "extras":{"level":"5"}.
				json.put(KEY_EXTRAS, new JSONObject(mExtras));
			}
		} catch (JSONException e) {
			// A failure is only logged, and the members put before it stay in the returned object.
			MLog.e(TAG, "json serialize error:", e);
		}
		return json;
	}
}
