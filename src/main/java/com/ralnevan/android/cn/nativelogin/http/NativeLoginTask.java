/*
 * Runs the login check as two chained Volley requests on one shared instance: the announcement
 * fetch, whose success, failure or unreadable reply all lead on to the signed check-and-auth
 * request, and then that request, whose reply handleAuthResponse sorts. The error dialog retries
 * only the auth step, so announcements are fetched once per doCheckAnnouncementTask. When
 * configuration or login is not initialized, the chain stops after logging and no
 * CNLoginController callback is reached.
 */
package com.ralnevan.android.cn.nativelogin.http;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.cn.CNLoginController;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.nativelogin.model.Sso;
import com.ralnevan.android.cn.utils.Utility;
import com.ralnevan.android.http.MbgStringRequest;
import com.ralnevan.android.http.VolleyManager;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.notification.AnnouncementQueue;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.OAuth;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The CN login check that CNLoginController.checkLoginStatus starts. It first fetches the game's
 * announcements and shows them (AnnouncementQueue), then sends the SSO token kept on the device
 * (cn.utils.Utility) to the server's check-and-auth page. The server answers with the user's
 * session and OAuth credentials, which go to CNLoginController.updatingCredentialsInfo and so
 * complete the login, or asks for a login (CNLoginController.onLoginRequired), or reports an
 * error (CNLoginController.onLoginError). When the server cannot be reached a dialog offers to
 * retry.
 */
public class NativeLoginTask {
	private static final String TAG = "NativeLoginTask";
	private static final String ANNOUNCEMENT_PATH = "/_sdk_announcement";
	private static final String CHK_AND_AUTH_PATH = "/_sdk_chk_and_auth";
	/**
	 * The token Utility.removeToken writes on logout.
	 */
	private static final String DELETED_TOKEN = "deleted";
	/**
	 * Fallback for oauth_expires_in when the reply lacks it or gives zero or less.
	 */
	private static final int DEFAULT_EXPIRES_IN = 3600;

	private static NativeLoginTask instance;

	public static synchronized NativeLoginTask getInstance() {
		if (instance == null) {
			instance = new NativeLoginTask();
		}
		return instance;
	}

	public void doCheckAnnouncementTask(final Activity activity) {
		String url;
		try {
			// An SDKException here ends the check before the auth request, so the login neither
			// completes nor fails.
			url = ServerConfig.getInstance().getWebUrl() + ANNOUNCEMENT_PATH + "?game_id=" + Platform.getInstance().getAppId();
		} catch (SDKException e) {
			MLog.e(TAG, "ServerConfig is not initialized.", e);
			return;
		}
		MbgStringRequest request = new MbgStringRequest(url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONArray announcements = new JSONObject(response).optJSONArray("announcements");
					// A reply without an announcements array offers nothing, and optString turns a
					// missing title or message into an empty string.
					for (int i = 0; announcements != null && i < announcements.length(); i++) {
						JSONObject announcement = announcements.optJSONObject(i);
						if (announcement != null) {
							AnnouncementQueue.offer(announcement.optString("title"), announcement.optString("message"));
						}
					}
					AnnouncementQueue.show(activity);
				} catch (JSONException e) {
					MLog.e(TAG, "invalid announcements: " + response, e);
				}
				// This sits outside the try, so the auth step runs even when the announcement
				// reply is not valid JSON.
				doSdkChkAndAuthTask(activity);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Announcements are not needed to log in.
				MLog.e(TAG, "announcement request failed: " + error);
				doSdkChkAndAuthTask(activity);
			}
		});
		VolleyManager.getInstance(activity).onRunHttp(request);
	}

	private void doSdkChkAndAuthTask(final Activity activity) {
		String url;
		try {
			url = ServerConfig.getInstance().getSslWebUrl() + CHK_AND_AUTH_PATH;
			// The TreeMap hands the parameters to the OAuth signer in key order; on_resume is sent
			// empty.
			TreeMap<String, String> requestParameters = new TreeMap<String, String>();
			requestParameters.put("on_launch", "1");
			requestParameters.put("on_resume", "");
			requestParameters.put("game_id", Platform.getInstance().getAppId());
			requestParameters.put("token", readSsoToken());
			OAuth oauth = new OAuth();
			oauth.setCredentials(LoginController.getInstance().getCredentials());
			// The signature is computed over the bare URL and these parameters, and the resulting
			// query string is appended only afterwards.
			oauth.completeRequest("GET", url, requestParameters);
			url += "?" + oauth.getQueryStrings();
		} catch (SDKException e) {
			MLog.e(TAG, "login is not initialized.", e);
			return;
		}
		MbgStringRequest request = new MbgStringRequest(url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				handleAuthResponse(activity, response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MLog.e(TAG, "check-and-auth request failed: " + error);
				// A network failure offers a retry instead of failing the login at once.
				showServerError(activity);
			}
		});
		VolleyManager.getInstance(activity).onRunHttp(request);
	}

	/**
	 * The SSO token of the last login on this device, or "" if there is none.
	 */
	private String readSsoToken() {
		String token = Utility.getToken();
		// An empty current token falls back to the older token, and a null old token becomes an
		// empty string.
		if (token.length() == 0) {
			// A token file of an older version is moved to the current file.
			String oldToken = Utility.getOldToken();
			token = oldToken == null ? "" : oldToken;
		}
		// Example: a token file holding "deleted" after a logout is sent as an empty token, the
		// same as having no file.
		return DELETED_TOKEN.equals(token) ? "" : token;
	}

	private void handleAuthResponse(Activity activity, String response) {
		CNLoginController controller;
		JSONObject json;
		try {
			controller = (CNLoginController) LoginController.getInstance();
			json = new JSONObject(response);
		} catch (SDKException e) {
			MLog.e(TAG, "login is not initialized.", e);
			return;
		} catch (JSONException e) {
			MLog.e(TAG, "invalid check-and-auth reply: " + response, e);
			// Unreadable JSON gets the retry dialog, while an uninitialized controller above only
			// logs and returns.
			showServerError(activity);
			return;
		}
		// The session cookies of the reply are handed to the web views.
		VolleyManager.getInstance(activity).saveCookie();

		// The checks run in order: an error object wins over please_login, and a reply with
		// neither must carry credentialsInfo or is reported as error 500.
		JSONObject error = json.optJSONObject("error");
		if (error != null) {
			controller.onLoginError(com.ralnevan.android.Error.createFromJson(error));
			return;
		}
		if (json.has("please_login")) {
			MLog.d(TAG, "please_login received");
			controller.onLoginRequired();
			return;
		}
		if (!json.has("credentialsInfo")) {
			controller.onLoginError(new com.ralnevan.android.Error(500, "invalid check-and-auth reply"));
			return;
		}
		String userId = json.optString("user_id");
		Platform.getInstance().setUserId(userId);
		String token = json.optString("token");
		// An empty token in the reply leaves the stored token as it was.
		if (token.length() > 0) {
			Utility.writeToken(new Sso(token, userId, json.optString("nickname")));
		}
		int expiresIn = json.optInt("oauth_expires_in", DEFAULT_EXPIRES_IN);
		// Example: an oauth_expires_in that is missing, 0 or -5 becomes 3600.
		if (expiresIn <= 0) {
			expiresIn = DEFAULT_EXPIRES_IN;
		}
		MLog.d(TAG, "login complete: user_id=" + userId);
		// A missing credentialsInfo cannot reach this line, but a missing appInfo is passed as an
		// empty string.
		controller.updatingCredentialsInfo(json.optString("credentialsInfo"), json.optString("appInfo"), expiresIn);
	}

	private void showServerError(final Activity activity) {
		final RalnevanResource res = RalnevanResource.getInstance();
		final String message = res.getString("mbga_SdkChkAndAuthTask_Server_error");
		// The dialog cannot be dismissed, so one of its two buttons must end it: retry repeats
		// only the auth request, and exit reports error 500 with the shown message.
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(res.getString("mbga_SdkChkAndAuthTask_Dialog_retry"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doSdkChkAndAuthTask(activity);
					}
				})
				.setNegativeButton(res.getString("mbga_SdkChkAndAuthTask_Dialog_exit"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							LoginController.getInstance().onLoginError(new com.ralnevan.android.Error(500, message));
						} catch (SDKException e) {
							// If the controller is not initialized, the exit button only logs, and
							// the dialog has already closed.
							MLog.e(TAG, e.toString());
						}
					}
				})
				.show();
	}
}
