/*
 * Drives sign-in and OAuth access-token upkeep for the SDK through a single web-view dialog.
 * Request methods set identity cookies, build OAuth-signed URLs and load them into the dialog, and
 * the pages answer through the handle...Response callbacks, which parse URL parameters, update the
 * shared Credentials and notify platform listeners. A stored token starts a repeating Timer that
 * calls getAccessToken again before the token expires; onPause stops it. setConsumerInfo must run
 * before any signed request, because every request passes mCredentials to its OAuth signer.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnevan.mobagexpromotion.ActivityStorage;
import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.HostConfig;
import com.ralnevan.android.LoadUrlOption;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.http.VolleyManager;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.utils.Credentials;
import com.ralnevan.android.utils.Crypt;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.OAuth;
import com.ralnevan.android.utils.UrlUtils;
import com.ralnevan.android.utils.UserAgentConfig;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JPLoginController extends LoginController {
	private static final String TAG = "JPLoginController";
	/**
	 * Every load in this class goes through this dialog, including hidden requests, so dismissing
	 * it and loading into it are the only page controls.
	 */
	private JPLoginDialog mLoginDialog;
	/**
	 * Set by checkLoginStatus and loginWithUsernameAndPassword; onTokenUpdated reads it to tell
	 * listeners of a completed login once, then clears it.
	 */
	private boolean isWaitingLoginComplete = false;
	/**
	 * Shared consumer key/secret and token pair; tokens are cleared to empty strings, never null,
	 * and callers test the token's length.
	 */
	private Credentials mCredentials;
	/**
	 * Raised by parseFeedbacks when the server asks for a push-token upload, and lowered by
	 * _updateRemoteNotificationToken once the upload is sent.
	 */
	private boolean mIsPendingUpdateToken;

	/**
	 * Only ON_LAUNCH and ON_RESUME change the request, through the on_launch and on_resume flags
	 * in createOAuthParams; every other value sends both flags empty.
	 */
	private enum State {
		DEFAULT,
		ON_LOGIN,
		ON_LAUNCH,
		ON_RESUME,
		ON_INIT
	};

	/**
	 * The dialog is tied to the activity current at construction time; disabling outside-touch
	 * cancel keeps a stray tap from closing a login page mid-flow.
	 */
	public JPLoginController() throws SDKException {
		MLog.v(TAG, "constructor of JPLoginController called");
		mLoginDialog = new JPLoginDialog(ActivityStorage.getInstance().getCurrent());
		mLoginDialog.setCanceledOnTouchOutside(false);
		mCredentials = new Credentials();
		mIsPendingUpdateToken = false;
	}

	@Override
	public void setConsumerInfo(String consumerKey, String consumerSecret) {
		MLog.v(TAG, "on setConsumerInfo(" + consumerKey + ")");
		mCredentials.setConsumerKey(consumerKey);
		mCredentials.setConsumerSecret(consumerSecret);
	}

	/**
	 * Empty strings rather than null, so later length checks work and the next request is signed
	 * without a user token.
	 */
	private void clearAuthToken() {
		MLog.d(TAG, "on clearAuthToken()");
		mCredentials.setToken("");
		mCredentials.setTokenSecret("");
	}

	@Override
	public void setAuthToken(String token, String tokenSecret, int expiresIn) {
		MLog.d(TAG, "on setAuthToken()");
		mCredentials.setToken(token);
		mCredentials.setTokenSecret(tokenSecret);
		_updateRemoteNotificationToken();
		kickTokenUpdater(expiresIn);
	}

	@Override
	public void checkLoginStatus() throws SDKException {
		MLog.v(TAG, "checking login status");
		isWaitingLoginComplete = true;
		clearAuthToken();
		setSDKCookies();
		String sdk_type = "";
		String packageName = "";
		try {
			sdk_type = URLEncoder.encode(new UserAgentConfig().getTarget() + "-android", "UTF-8");
			packageName = URLEncoder.encode(ActivityStorage.getInstance().getCurrent().getComponentName().getPackageName(), "UTF-8");
		} catch (UnsupportedEncodingException e) {}
		String httpMethod = "GET";
		String url = ServerConfig.getInstance().getSslWebUrl() + "/_sdk_chk_and_auth";

		OAuth oauth = new OAuth();
		TreeMap<String, String> xoauthParams = createOAuthParams(State.ON_LAUNCH);
		// Added before completeRequest so these values become part of the signed parameter set,
		// not just appended afterwards.
		xoauthParams.put("SP_SDK_BUNDLE_IDENTIFIER", packageName);
		xoauthParams.put("SP_SDK_TYPE", sdk_type);
		oauth.setCredentials(mCredentials);
		oauth.completeRequest(httpMethod, url, xoauthParams);
		// The signed parameters, presumably including the signature itself, are appended as the
		// query string only after completeRequest has run.
		url += "?" + oauth.getQueryStrings();

		LoadUrlOption option = new LoadUrlOption();
		option.showWebView = false;
		option.showProgress = false;
		option.checkTimeout = false;
		option.waitingForNgCommand = false;
		loadUrl(url, option);
	}

	/**
	 * Starts a hidden /_sdk_auth load signed without a user token; nothing is returned here, and
	 * the token is stored later when a response handler reaches parseCredentialsInfo or
	 * onTokenUpdated. The timer calls this with DEFAULT, so both flags are sent empty.
	 */
	public void getAccessToken(State state) throws SDKException {
		MLog.d(TAG, "getting access token");
		clearAuthToken();
		setSDKCookies();
		String httpMethod = "GET";
		String url = ServerConfig.getInstance().getSslWebUrl() + "/_sdk_auth";
		OAuth oauth = new OAuth();
		TreeMap<String, String> xoauthParams = createOAuthParams(state);
		xoauthParams.put("oauth_callback", "ngcore:///oauth_callback");
		oauth.setCredentials(mCredentials);
		oauth.completeRequest(httpMethod, url, xoauthParams);
		url += "?" + oauth.getQueryStrings();

		LoadUrlOption option = new LoadUrlOption();
		option.showWebView = false;
		option.showProgress = false;
		option.checkTimeout = false;
		option.waitingForNgCommand = false;
		loadUrl(url, option);
	}

	/**
	 * Unlike getAccessToken, keeps the current token so /_sdk_chk2 is signed with it, and turns on
	 * timeout checking and command waiting; onResume calls it with ON_RESUME.
	 */
	public void updateAccessToken(State state) throws SDKException {
		MLog.d(TAG, "getting access token");
		setSDKCookies();
		String httpMethod = "GET";
		String url = ServerConfig.getInstance().getSslWebUrl() + "/_sdk_chk2";
		OAuth oauth = new OAuth();
		TreeMap<String, String> xoauthParams = createOAuthParams(state);
		oauth.setCredentials(mCredentials);
		oauth.completeRequest(httpMethod, url, xoauthParams);
		url += "?" + oauth.getQueryStrings();

		LoadUrlOption option = new LoadUrlOption();
		option.showWebView = false;
		option.showProgress = false;
		option.checkTimeout = true;
		option.waitingForNgCommand = true;
		loadUrl(url, option);
	}

	/**
	 * Both flags are always present, empty unless matched; the TreeMap keeps keys sorted, so
	 * ON_RESUME yields {game_id=<app id>, on_launch=, on_resume=1}.
	 */
	private TreeMap<String, String> createOAuthParams(State state) {
		TreeMap<String, String> xoauthParams = new TreeMap<String, String>();
		xoauthParams.put("on_launch", (state == State.ON_LAUNCH) ? "1" : "");
		xoauthParams.put("on_resume", (state == State.ON_RESUME) ? "1" : "");
		xoauthParams.put("game_id", Platform.getInstance().getAppId());
		return xoauthParams;
	}

	@Override
	public void setSDKCookies() {
		String hashDeviceId = Crypt.sha1Hex(Platform.getInstance().getDeviceId());
		String aid = Platform.getInstance().getAppId();
		int versionCode = Platform.getInstance().getAppVersion();
		String url;
		String cookieDomain;
		try {
			url = ServerConfig.getInstance().getWebUrl() + "/";
			cookieDomain = "." + ServerConfig.getInstance().getWebHost();
		} catch (SDKException e) {
			MLog.e(TAG, "ServerConfig is not initialized:", e);
			return;
		}
		String canonicalizedBundleID = Platform.getInstance().getCanonicalizedBundleIdentifier();

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setCookie(url, "SP_SDK_DEVICE_ID=" + hashDeviceId + ";domain=" + cookieDomain);
		cookieManager.setCookie(url, "SP_SDK_TYPE=" + new UserAgentConfig().getTarget() + "-android;domain=" + cookieDomain);
		cookieManager.setCookie(url, "SP_SDK_VERSION=" + Ralnevan.getSdkVersion() + ";domain=" + cookieDomain);
		cookieManager.setCookie(url, "SP_SDK_GAME_ID=" + aid + ";domain=" + cookieDomain);
		String packageName = ActivityStorage.getInstance().getCurrent().getComponentName().getPackageName();
		cookieManager.setCookie(url, "SP_SDK_ANDROID_PACKAGE=" + packageName + ";domain=" + cookieDomain);
		cookieManager.setCookie(url, "SP_SDK_BUNDLE_IDENTIFIER=" + packageName + ";domain=" + cookieDomain);
		cookieManager.setCookie(url, "SP_SDK_RALNEVAN_BUNDLE_IDENTIFIER=" + canonicalizedBundleID + ";domain=" + cookieDomain);
		cookieManager.setCookie(url, "SP_SDK_APP_IDENTIFIER=android:" + packageName + ";domain=" + cookieDomain);
		// The value is the literal text android_id, not a device-specific identifier.
		cookieManager.setCookie(url, "SP_SDK_A_ID=android_id;domain=" + cookieDomain);
		cookieManager.setCookie(url, "SP_SDK_VERSION_CODE=" + versionCode + ";domain=" + cookieDomain);
		MLog.d(url, cookieManager.getCookie(url));
	}

	@Override
	public synchronized void showLoginDialog() throws SDKException {
		if (mLoginDialog != null && mLoginDialog.isShowing()) {
			mLoginDialog.dismiss();
		}
		setSDKCookies();
		String url = ServerConfig.getInstance().getSslWebUrl() + "/_lg?sso=begin";
		LoadUrlOption option = new LoadUrlOption();
		option.showWebView = true;
		option.showProgress = true;
		option.checkTimeout = false;
		option.waitingForNgCommand = false;
		loadUrl(url, option);
	}

	/**
	 * Checks for null and visibility, so it can be called repeatedly from many response paths when
	 * nothing is showing.
	 */
	public synchronized void dismissLoginDialog() {

		if (mLoginDialog != null && mLoginDialog.isShowing()) {
			mLoginDialog.dismiss();
		}
	}

	/**
	 * Notifies all platform listeners that a login is required.
	 */
	public void onLoginRequired() {
		for (Ralnevan.PlatformListener l : Platform.getInstance().getPlatformListeners()) {
			l.onLoginRequired();
		}
	}

	private static void _updateToken(JPRemoteNotificationToken token, OnUpdateRemoteNotificationTokenComplete onComplete) {
		RemoteNotification.updateToken(token, onComplete);
	}

	/**
	 * private method _updateRemoteNotificationToken
	 */
	private void _updateRemoteNotificationToken() {

		String registrationId = C2DMBaseReceiver.getRegistrationId();
		if ((registrationId.length() > 0) && mIsPendingUpdateToken == true) {
			String hashDeviceId = Crypt.sha1Hex(Platform.getInstance().getDeviceId());
			// The token carries the hashed device id, the canonical bundle identifier and the
			// fixed type string GCM.
			JPRemoteNotificationToken token = new JPRemoteNotificationToken(registrationId, hashDeviceId, Platform.getInstance().getCanonicalizedBundleIdentifier(), "GCM");
			_updateToken(token, new OnUpdateRemoteNotificationTokenComplete());
			MLog.v(TAG, "Sending registration id to send to the server.");
			mIsPendingUpdateToken = false;
		} else {
			MLog.v(TAG, "registration_id length=" + registrationId.length() + " isPendingUpdateToken=" + mIsPendingUpdateToken);
		}
	}

	/**
	 * OnUpdateRemoteNotificationTokenComplete
	 */
	public class OnUpdateRemoteNotificationTokenComplete implements RemoteNotification.OnUpdateRemoteNotificationTokenComplete {
		private static final String TAG = "RemoteNotificationOnUpdateTokenComplete";

		@Override
		public void onSuccess() {
			MLog.v(TAG, "Updated remote notification token.");
		}

		@Override
		public void onError(com.ralnevan.android.Error error) {
			MLog.e(TAG, error.toString());
		}
	}

	@Override
	public void onLoginComplete(String userId) {
		dismissLoginDialog();
		try {
			getAccessToken(State.ON_LOGIN);
		} catch (SDKException e) {
			MLog.e(TAG, "getAccessToken error:", e);
		}
	}

	/**
	 * Same path as onLoginComplete, so a new login and an existing session both end in an ON_LOGIN
	 * token request.
	 */
	public void onAlreadyLoggedIn(String userId) {
		dismissLoginDialog();
		try {
			getAccessToken(State.ON_LOGIN);
		} catch (SDKException e) {
			MLog.e(TAG, "getAccessToken error:", e);
		}
	}

	/**
	 * Parses the credentials JSON and stores the contained token.
	 */
	public void parseCredentialsInfo(String credentialsJson) {
		JSONObject json = null;
		if (credentialsJson == null || credentialsJson.length() < 1) {
			com.ralnevan.android.Error error = new com.ralnevan.android.Error();
			error.setCode(500);
			error.setDescription("invalid sign");
			this.onLoginError(error);
			return;
		}
		try {
			json = new JSONObject(credentialsJson);

		} catch (JSONException e) {
			MLog.e(TAG, e.toString());
		}
		if (json == null) {
			com.ralnevan.android.Error error = new com.ralnevan.android.Error();
			error.setCode(500);
			error.setDescription("invalid sign");
			this.onLoginError(error);
			return;
		}

		// optString never yields null: a missing key gives "" and a JSON null gives "null", so
		// {"error":null} is treated as no error and parsing continues.
		String error = json.optString("error");
		if (error == null) {
		} else if (error.length() > 0) {
			if (!"null".equals(error.trim())) {
				com.ralnevan.android.Error er = new com.ralnevan.android.Error();
				er.setCode(500);
				er.setDescription(error);
				this.onLoginError(er);
				return;
			}

		}
		JSONObject credentials = json.optJSONObject("credentials");
		String token = credentials.optString("oauth_token");
		String tokenSecret = credentials.optString("oauth_token_secret");
		// A missing expiresln gives 0 from optInt; the value is stored while the updater switch is
		// off, so it does not set the timer interval.
		int expiresln = credentials.optInt("expiresln");
		MLog.v(TAG, "successfully loading token");
		setAuthToken(token, tokenSecret, expiresln);
	}

	public void parseAppInfo(String appInfoJson) {
		return;
	}

	/**
	 * Reads a JSON array of objects; any entry whose type is remote_notification_token_update
	 * raises the flag, e.g. [{"type":"x"},{"type":"remote_notification_token_update"}] sets it.
	 * Any parse or cast error is printed and the remaining entries are skipped.
	 */
	private void parseFeedbacks(String feedbacks) {
		try {
			JSONArray jsonArray = new JSONArray(feedbacks);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject entry = (JSONObject) jsonArray.get(i);
				if (entry.has("type") && entry.getString("type").equals("remote_notification_token_update")) {
					mIsPendingUpdateToken = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles a session response url from the login web view.
	 *
	 * @throws SDKException
	 */
	@Override
	public void handleSessionResponse(String url) throws SDKException {

		// user_id and feedbacks are applied before branching, so a token stored in any branch
		// already sees the pending-upload flag. The branch keys are tested in order, and the first
		// one present wins.
		Bundle urlBundle = UrlUtils.parseUrl(url);
		MLog.v(TAG, "urlBundle=" + urlBundle);
		String userId = urlBundle.getString("user_id");
		if (userId != null) {
			this.setUserId(userId);
		}

		String feedbacks = urlBundle.getString("feedbacks");
		if (feedbacks != null) {
			parseFeedbacks(feedbacks);
		}

		if (urlBundle.containsKey("please_login")) {
			MLog.v(TAG, "please_login received");
			// other_user reopens the SSO begin page visibly; without it, listeners are only told
			// that a login is needed.
			if (urlBundle.containsKey("other_user")) {
				String loginUrl = ServerConfig.getInstance().getSslWebUrl() + "/_lg?sso=begin";
				LoadUrlOption option = new LoadUrlOption();
				option.showWebView = true;
				option.showProgress = true;
				option.checkTimeout = false;
				option.waitingForNgCommand = false;
				loadUrl(loginUrl, option);
			} else {
				onLoginRequired();
			}
		} else if (urlBundle.containsKey("login_complete")) {
			MLog.v(TAG, "login_complete: user_id=[" + userId + "]");
			this.onLoginComplete(userId);
		} else if (urlBundle.containsKey("credentialsInfo")) {
			MLog.v(TAG, "updating credentials info...");
			String credentialsJson = urlBundle.getString("credentialsInfo");
			String appInfoJson = urlBundle.getString("appInfo");
			// Clearing the token first lets the length check below tell whether
			// parseCredentialsInfo actually stored one.
			mCredentials.setToken("");
			mCredentials.setTokenSecret("");
			// The switch is off during parsing so setAuthToken inside it does not start a timer
			// from expiresln; onTokenUpdated below then starts it with 3600 s, which gives a
			// 2,700,000 ms refresh interval.
			patchToggleTokenUpdater(false);
			parseCredentialsInfo(credentialsJson);
			patchToggleTokenUpdater(true);
			parseAppInfo(appInfoJson);
			dismissLoginDialog();
			// The error paths of parseCredentialsInfo leave the token empty, so listeners get no
			// completion after an error.
			if (mCredentials.getToken().length() == 0) {
				MLog.e(TAG, "No valid credential tokens.");
				return;
			}
			onTokenUpdated(mCredentials.getToken(), mCredentials.getTokenSecret(), 3600, "");
		} else if (urlBundle.containsKey("already_login")) {
			MLog.v(TAG, "already_login: user_id=[" + userId + "]");
			dismissLoginDialog();
			MLog.v(TAG, "already_login received");
			onAlreadyLoggedIn(userId);
		}
	}

	@Override
	public void handleTokenUpdateResponse(String url) {
		dismissLoginDialog();
		Bundle urlBundle = UrlUtils.parseUrl(url);
		String userId = urlBundle.getString("user_id");
		if (userId != null) {
			this.setUserId(userId);
		}
		String token = urlBundle.getString("oauth_token");
		String tokenSecret = urlBundle.getString("oauth_token_secret");
		int expiresIn = Integer.parseInt(urlBundle.getString("oauth_expires_in"));
		String appInfo = urlBundle.getString("app_info");
		MLog.v(TAG, "at handleTokenUpdateResponse:appInfo:" + appInfo);
		onTokenUpdated(token, tokenSecret, expiresIn, appInfo);
	}

	@Override
	public void handleSsoLoginResponse(String url) throws SDKException {
		// SSO replies carry the same parameters as session replies, so they are routed through the
		// same handler.
		handleSessionResponse(url);
	}

	@Override
	public void handleLoginCancelResponse(String url) throws SDKException {
		dismissLoginDialog();
	}


	@Override
	public void handleLaunchingResponse(String url) {


		Bundle urlBundle = UrlUtils.parseUrl(url);
		MLog.d(TAG, "urlBundle=" + urlBundle);

		if (!urlBundle.containsKey("url")) {
			return;
		}
		String outUrl = urlBundle.getString("url");

		Uri uri = Uri.parse(outUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		// Only installed activities that answer ACTION_VIEW for this URI count; the package names
		// collected below are matched against the server's list.
		List<ResolveInfo> installAppList = ActivityStorage.getInstance().getCurrent().getPackageManager().queryIntentActivities(intent, 0);

		MLog.d(TAG, "installAppList" + installAppList);
		List<String> packageNameList = new ArrayList<String>();

		for (ResolveInfo resolveInfo : installAppList) {

			packageNameList.add(resolveInfo.activityInfo.packageName);
		}

		String[] packages = null;
		if (urlBundle.containsKey("packages")) {
			String pakagesString = urlBundle.getString("packages");
			if (pakagesString != null && pakagesString.length() > 0) {
				packages = pakagesString.split(":");
			}
		}

		int canlaunch = 0;
		if (packages != null) {

			for (int i = 0; i < packages.length; i++) {

				MLog.d(TAG, "packageName=" + packages[i]);
				if (packageNameList.contains(packages[i])) {
					canlaunch = i + 1;
					break;
				}
			}

		} else {
			if (packageNameList.size() > 0) {
				canlaunch = 1;
			}
		}

		String script = "javascript:can_launch(" + canlaunch + ");";
		LoadUrlOption option = new LoadUrlOption();
		option.showWebView = false;
		option.showProgress = true;
		option.checkTimeout = true;
		option.waitingForNgCommand = false;
		loadUrl(script, option);
	}

	@Override
	public void handleOutgoingResponse(String url) {
		Bundle urlBundle = UrlUtils.parseUrl(url);
		MLog.d(TAG, "urlBundle=" + urlBundle);
		if (!urlBundle.containsKey("url")) {
			return;
		}
		Activity activity = ActivityStorage.getInstance().getCurrent();
		String outUrl = urlBundle.getString("url");

		Uri uri = Uri.parse(outUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (intent.getScheme().equals("ralnevan-jp" + "-" + Platform.getInstance().getAppId())) {
			try {
				LoginController.getInstance().onLoginComplete(Platform.getInstance().getUserId());
			} catch (SDKException e) {
				e.printStackTrace();
			}
			return;

		} else if (intent.getScheme().equals("ralnevan-jp")) {

			uri = Uri.parse(outUrl + "&packageName=" + activity.getPackageName());
			intent = new Intent(Intent.ACTION_VIEW, uri);
		}
		MLog.d(TAG, "handleNgcoreCommand out uri=" + uri);
		MLog.d(TAG, "handleNgcoreCommand out intent=" + intent);

		List<ResolveInfo> installAppList = activity.getPackageManager().queryIntentActivities(intent, 0);
		MLog.d(TAG, "installAppList" + installAppList);
		List<String> packageNameList = new ArrayList<String>();

		for (ResolveInfo resolveInfo : installAppList) {
			packageNameList.add(resolveInfo.activityInfo.packageName);
			MLog.d(TAG, " packageNameList.add(" + resolveInfo.activityInfo.packageName);

		}

		String[] packages = null;
		if (urlBundle.containsKey("packages")) {
			String packagesString = urlBundle.getString("packages");
			if (packagesString != null && packagesString.length() > 0) {
				packages = packagesString.split(":");
			}
		}

		// Without a package list, the intent is started only if some activity resolves it, which
		// avoids ActivityNotFoundException from startActivity.
		if (packages == null) {

			if (packageNameList.size() > 0) {
				activity.startActivity(intent);
			}
			return; // intent not found
		}

		// List order is priority: the first listed package that resolves the intent is pinned with
		// setPackage and launched, and if none matches, nothing starts.
		for (int i = 0; i < packages.length; i++) {

			MLog.d(TAG, "startActivity packageName=" + packages[i]);
			if (packageNameList.contains(packages[i])) {
				MLog.d(TAG, "startActivity packageName found");
				intent.setPackage(packages[i]);
				activity.startActivity(intent);

				break;
			}
		}
	}

	/**
	 * Stores the user id on the platform.
	 */
	private void setUserId(String userId) {
		Platform.getInstance().setUserId(userId);
	}

	/**
	 * Gates kickTokenUpdater; it is turned off only while handleSessionResponse parses
	 * credentials.
	 */
	boolean mTokenUpdaterSwitch = true;
	/**
	 * Created by kickTokenUpdater on the calling thread, which needs a Looper; the timer thread
	 * posts here so getAccessToken runs on that thread.
	 */
	Handler mTokenUpdaterHandler = null;
	Timer mTokenUpdateTimer = null;

	/**
	 * setAuthToken restarts the timer with expiresIn. When a login is awaited, each listener is
	 * told of completion and then unregistered, so later refreshes do not repeat onLoginComplete
	 * to it.
	 */
	public void onTokenUpdated(String token, String tokenSecret, int expiresIn, String appInfo) {
		mCredentials.setToken(token);
		mCredentials.setTokenSecret(tokenSecret);
		setAuthToken(token, tokenSecret, expiresIn); // it will reset timer and initiate token update registration
		// notify every waiting listener of the completed login and unregister it
		if (isWaitingLoginComplete) {
			List<Ralnevan.PlatformListener> listeners = Platform.getInstance().getPlatformListeners();
			MLog.d(TAG, "-----listeners_.size():---------" + listeners.size());
			for (Ralnevan.PlatformListener l : listeners) {
				l.onLoginComplete(Platform.getInstance().getUserId());
				Platform.getInstance().removePlatformListener(l);
			}
		}
		isWaitingLoginComplete = false;
	}

	@Override
	public Credentials getCredentials() {
		return mCredentials;
	}

	/**
	 * Stopping the timer here means refreshes resume only when a new token arrives through
	 * setAuthToken, such as the answer to onResume's updateAccessToken.
	 */
	@Override
	public void onPause() {
		mLoginDialog.onPause();
		stopTokenUpdater();
	}

	private void patchToggleTokenUpdater(boolean toggle) {
		mTokenUpdaterSwitch = toggle;
	}

	/**
	 * Schedules a repeating token refresh after 75% of the token lifetime.
	 */
	synchronized private void kickTokenUpdater(int expiresIn) {
		if (mTokenUpdaterSwitch == false) {
			MLog.w(TAG, "kickTokenUpdater() called, but this is disabled.");
			return;
		}

		if (mTokenUpdateTimer != null) {
			stopTokenUpdater();
		}
		mTokenUpdaterHandler = new Handler();
		// A non-daemon Timer runs tasks on its own background thread, which is why the work is
		// posted to the Handler.
		mTokenUpdateTimer = new Timer(false);
		long interval = (long) ((expiresIn * 1000) * 0.75);
		mTokenUpdateTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// Read once: stopTokenUpdater may clear the field meanwhile on the main thread.
				Handler handler = mTokenUpdaterHandler;
				if (handler != null) handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							MLog.d(TAG, "The access token updating now...");
							getAccessToken(State.DEFAULT);
						} catch (SDKException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}, interval, interval);
	}

	/**
	 * cancel stops future runs, and nulling the handler makes a task already running skip its
	 * post, because the task reads the field once into a local.
	 */
	synchronized private void stopTokenUpdater() {
		if (mTokenUpdateTimer != null) {
			MLog.d(TAG, "Stop tokenUpdater.");
			mTokenUpdateTimer.cancel();
			mTokenUpdateTimer.purge();
			mTokenUpdaterHandler = null;
			mTokenUpdateTimer = null;
		}
	}

	View mSplashView = null;

	@Override
	public void showSplashScreen(int layoutXmlId) {
		MLog.v(TAG, "showing splash screen");
		Activity activity = ActivityStorage.getInstance().getCurrent();
		mSplashView = activity.getLayoutInflater().inflate(layoutXmlId, null);
		activity.addContentView(mSplashView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		mSplashHandler = new Handler();
		mSplashHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Platform.getInstance().onSplashComplete();
			}
		}, 2000); // report splash completion after 2 seconds
	}

	@Override
	public void showSplashScreen() {

	}

	Handler mSplashHandler;

	@Override
	public void hideSplashScreen() {
		MLog.v(TAG, "hides splash screen");
		if (mSplashView != null) {
			mSplashView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Splits a cookie header such as "a=1; b" into {a=1, b=""}; a field with more than one '=',
	 * such as "x=a=b", yields three parts and is dropped.
	 */
	private static HashMap<String, String> getUrlCookies(String url) {
		String cookies = CookieManager.getInstance().getCookie(url);
		HashMap<String, String> kvs = new HashMap<String, String>();
		if (cookies != null) {
			for (String cookieField : cookies.split(";")) {
				String[] kv = cookieField.split("=");
				if (kv.length == 1)
					kvs.put(kv[0].trim(), "");
				if (kv.length == 2)
					kvs.put(kv[0].trim(), kv[1].trim());
			}
		}
		return kvs;
	}

	private void eraseSdkCookie() {
		String url;
		String cookieDomain;
		try {
			url = "http://" + ServerConfig.getInstance().getWebHost() + "/";
			cookieDomain = "." + ServerConfig.getInstance().getWebHost();
		} catch (SDKException e) {
			MLog.e(TAG, "eraseSdkCookie error:", e);
			return;
		}
		CookieManager cookieManager = CookieManager.getInstance();
		MLog.d(TAG, "cookies pre:" + cookieManager.getCookie(url));
		for (String key : getUrlCookies(url).keySet()) {
			MLog.v(TAG, "removing:" + key);
			// clear cookie value by setting Expires
			cookieManager.setCookie(url, key + "=null;" +
					"expires=Thu, 01 Jan 1970 00:00:00 GMT;domain=" + cookieDomain);
		}
		cookieManager.removeExpiredCookie();
		MLog.d(TAG, "cookies post:" + cookieManager.getCookie(url));
	}

	@Override
	public void logout() {
		String url;
		try {
			url = ServerConfig.getInstance().getSslWebUrl() + "/_logout";
		} catch (SDKException e) {
			e.printStackTrace();
			return;
		}
		LoadUrlOption option = new LoadUrlOption();
		option.showWebView = false;
		option.showProgress = true;
		option.checkTimeout = true;
		option.waitingForNgCommand = false;
		loadUrl(url, option);
		deleteUserSession();
		eraseSdkCookie();
		setSDKCookies();
	}

	/**
	 * Intent extra name; it is removed once seen so a later resume with the same intent skips it.
	 */
	final static String EXTRA_KEY = "RALNEVAN_API_CALL";

	/**
	 * onResume
	 *
	 * Logs in with an SSO token passed in the launching intent, otherwise
	 * refreshes the access token.
	 */
	@Override
	public void onResume() {
		Activity activity = ActivityStorage.getInstance().getCurrent();
		Intent intent = activity.getIntent();
		MLog.d(TAG, "onResume() intent=" + intent);
		MLog.d(TAG, "onResume() data=" + intent.getDataString());
		Bundle extras = intent.getExtras();
		MLog.d(TAG, "Invoking intent=" + intent.toString());
		MLog.d(TAG, "Intent data=" + intent.getDataString());
		MLog.d(TAG, "Intent extras=" + intent.getExtras());

		if (extras != null) {
			for (String key : intent.getExtras().keySet()) {
				MLog.d(TAG, key + ":" + intent.getExtras().get(key).toString());
			}
		}
		if (extras != null) {
			MLog.d(TAG, "onResume() uri=" + extras.getString("uri"));
			try {
				if (extras.getString("uri") != null) {
					URI uri = new URI(extras.getString("uri"));
					loginBySsoToken(getQueryMap(uri.getQuery()).get("token"));
					return;
				}
			} catch (Exception e) {
				MLog.e(TAG, "failed to get token", e);
			}
		}

		Bundle bundle = intent.getBundleExtra(EXTRA_KEY);
		if (bundle != null) {
			MLog.w(TAG, "NOT IMPLEMENTED YET!  onResume() bundle=" + bundle.toString());
			intent.removeExtra(EXTRA_KEY);
		}

		try {
			updateAccessToken(State.ON_RESUME);
		} catch (SDKException e) {
			MLog.w(TAG, "updateAccessToken() failed.", e);
		}
	}

	/**
	 * Loads the SSO end page visibly with the token URL-encoded; configuration or encoding errors
	 * are printed and nothing loads.
	 */
	private void loginBySsoToken(String token) {
		String url;
		try {
			url = ServerConfig.getInstance().getSslWebUrl() + "/_lg?sso=end&token=" + URLEncoder.encode(String.valueOf(token), "UTF-8");
		} catch (SDKException e) {
			e.printStackTrace();
			return;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		LoadUrlOption option = new LoadUrlOption();
		option.showWebView = true;
		option.showProgress = true;
		option.checkTimeout = false;
		option.waitingForNgCommand = false;
		loadUrl(url, option);
	}

	/**
	 * Naive split with no URL decoding: "a=1&b&c=2=3" gives {a=1, b="", c=2}, and a repeated name
	 * keeps its last value.
	 */
	private static Map<String, String> getQueryMap(String query) {
		String[] params = query.split("&");
		Map<String, String> map = new HashMap<String, String>();
		for (String param : params) {
			String name = param.split("=")[0];
			map.put(name, param.split("=").length > 1 ? param.split("=")[1] : "");
		}
		return map;
	}

	private void loadUrl(String url, LoadUrlOption option) {
		MLog.d(TAG, "loading url:" + url);
		mLoginDialog.loadUrl(url, option);
	}

	/**
	 *
	 *Delete UserSession
	 */
	private void deleteUserSession() {
		mCredentials.setToken("");
		mCredentials.setTokenSecret("");
		stopTokenUpdater();
		Platform.getInstance().setUserId("");
	}

	@Override
	public void onLoginError(com.ralnevan.android.Error error) {
		for (Ralnevan.PlatformListener l : Platform.getInstance().getPlatformListeners()) {
			l.onLoginError(error);
		}
	}

	@Override
	public void onLoginCancel() {
		for (Ralnevan.PlatformListener l : Platform.getInstance().getPlatformListeners()) {
			l.onLoginCancel();
		}
	}

	/**
	 *
	 *Remove all listener be registered.
	 */
	@Override
	public void removeAllListenerByLoginListener() {
		Platform.getInstance().removeAllPlatformListeners();
	}

	@Override
	public void loginWithUsernameAndPassword(String username, String password) {
		isWaitingLoginComplete = true;

		String url = "";
		try {
			url = HostConfig.getInstance().getSPWebSSLUrl() + "/_sdk_debug_auth";
		} catch (SDKException e1) {
			MLog.e(TAG, e1.toString());
		}
		OAuth oauth = new OAuth();
		String httpMethod = "GET";
		Credentials credentials = null;

		TreeMap<String, String> requestParameters = new TreeMap<String, String>();
		requestParameters.put("debug_login_id", username);
		requestParameters.put("debug_login_pw", password);
		requestParameters.put("oauth_callback", "ngcore:///oauth_callback");
		try {
			credentials = LoginController.getInstance().getCredentials();
		} catch (SDKException e1) {
			e1.printStackTrace();
		}

		oauth.setCredentials(credentials);
		oauth.completeRequest(httpMethod, url, requestParameters);
		url += "?" + oauth.getQueryStrings();

		com.ralnevan.android.http.MbgStringRequest request = new com.ralnevan.android.http.MbgStringRequest(url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				handleDebugLoginResponse(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onLoginError(new com.ralnevan.android.Error(500, String.valueOf(error)));
			}
		});

		// Replaces the request's User-Agent with the fixed value Android.
		request.setHeader("User-Agent", "Android");
		VolleyManager.getInstance(Ralnevan.getCurrentActivity()).onRunHttp(request);
	}
}
