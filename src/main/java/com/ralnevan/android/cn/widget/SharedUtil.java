package com.ralnevan.android.cn.widget;

import android.app.Activity;
import android.content.Intent;

import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.mobagexpromotion.ActivityStorage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares an invitation through the apps the phone offers for text (the invite channels of the
 * community portal). The shared text ends with the invitation link, which carries the inviter's
 * device, game, affiliate and user so that the server can count who came from whom.
 */
public class SharedUtil {
	private static final String TAG = "SharedUtil";

	/**
	 * Path of the invitation link on the web server; the caller appends the query parameters.
	 */
	public static String SHARE_ANALYSE_URL = "/_invite?";

	/**
	 * The share content as JSON: "title" (the subject) and "content" (the text before the link).
	 * Either may be missing.
	 */
	public static String ShareJSONStr = null;

	private static SharedUtil instance;

	public static synchronized SharedUtil getInstance() {
		if (instance == null) {
			instance = new SharedUtil();
		}
		return instance;
	}

	public void share(String json, String analyseUrl) {
		String title = "";
		String content = "";
		if (json != null) {
			try {
				JSONObject jo = new JSONObject(json);
				title = jo.optString("title");
				content = jo.optString("content");
			} catch (JSONException e) {
				MLog.e(TAG, "invalid share content: " + json, e);
			}
		}
		String text = content.length() > 0 ? content + " " + analyseUrl : analyseUrl;

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text);

		Activity activity = ActivityStorage.getInstance().getCurrent();
		String chooserTitle = RalnevanResource.getInstance().getString("mbga_SharedUtil_share");
		MLog.d(TAG, "sharing: " + text);
		activity.startActivity(Intent.createChooser(intent, chooserTitle));
	}
}
