package com.ralnevan.android.notification;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.dynamicmenubar.DynamicMenuBarController;
import com.ralnevan.android.http.MbgStringRequest;
import com.ralnevan.android.http.VolleyManager;
import com.ralnevan.android.utils.MLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches what the server has for the logged-in user besides push messages: the dynamic menu.
 */
public class NotifyHandler {
	private static final String TAG = "NotifyHandler";
	private static final String MENU_PATH = "/_sdk_menu";

	private static NotifyHandler instance;

	public static synchronized NotifyHandler getInstance() {
		if (instance == null) {
			instance = new NotifyHandler();
		}
		return instance;
	}

	/**
	 * Asks the web server for the game's menu and hands it to DynamicMenuBarController. The reply
	 * is a JSON object whose "menu" array holds the items.
	 */
	public void getDynamicMenu() {
		String url = GlobalVAR.API_SERVER + MENU_PATH + "?game_id=" + GlobalVAR.gameId + "&user_id=" + GlobalVAR.userid;
		MbgStringRequest request = new MbgStringRequest(url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONArray menu = new JSONObject(response).optJSONArray("menu");
					if (menu == null || menu.length() == 0) {
						MLog.d(TAG, "no dynamic menu");
						return;
					}
					DynamicMenuBarController.showMenu(menu);
				} catch (JSONException e) {
					MLog.e(TAG, "invalid dynamic menu: " + response, e);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MLog.e(TAG, "dynamic menu request failed: " + error);
			}
		});
		VolleyManager.getInstance(Ralnevan.getCurrentActivity()).onRunHttp(request);
	}
}
