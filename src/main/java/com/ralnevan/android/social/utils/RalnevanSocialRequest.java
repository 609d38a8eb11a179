/*
 * Builds signed JSON-RPC 2.0 POST requests for Volley. Each constructor stamps the caller's body
 * with id, jsonrpc and method through preparePost. It posts that body to one of two URLs resolved
 * once at class load, then attaches an OAuth Authorization header computed over the same URL and
 * body. Headers are kept in a lazily created map, which getHeaders returns in place of Volley's
 * defaults once any header has been set.
 */
package com.ralnevan.android.social.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralnevan.android.HostConfig;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.utils.Utility;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Credentials;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.OAuth;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class RalnevanSocialRequest extends JsonObjectRequest {
	private static final String TAG =  "RalnevanJsonObjectRequest";
	private Map<String, String> headers;
	/**
	 * Both URLs are resolved once in the static block. If HostConfig throws, the exception is only
	 * logged, the fields stay null, and every request built afterwards is given that null URL.
	 */
	private static String url;
	private static String newApiUrl;
	
	static {
		try {
			url = HostConfig.getInstance().getSocialRequestUrl();
			newApiUrl = HostConfig.getInstance().getSocialRequestNewUrl();
		} catch (SDKException e) {
			MLog.e(TAG, e.toString());
		}
	}
	
	/**
	 * Posts to the main API URL. Because the super call must come first, preparePost runs inside
	 * its argument list. preparePost changes jsonRequest in place, so the header signed afterwards
	 * covers the stamped id, jsonrpc and method fields.
	 */
	public RalnevanSocialRequest(String method, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(Method.POST, url, preparePost(jsonRequest, method), listener, errorListener);
		setHeader("Authorization", getOAuthHeader(url, jsonRequest));
		MLog.v(TAG, "postbody : " + jsonRequest);
	}
	
	/**
	 * The boolean is never read; choosing this overload is what sends the request to the new-API
	 * URL instead.
	 */
	public RalnevanSocialRequest(boolean newApi, String method, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(Method.POST, newApiUrl, preparePost(jsonRequest, method), listener, errorListener);
		setHeader("Authorization", getOAuthHeader(newApiUrl, jsonRequest));
		MLog.v(TAG, "postbody : " + jsonRequest);
	}
	
	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		return super.parseNetworkResponse(response);
	}
	
	/**
	 * The map is created on first use, and a repeated key replaces the earlier value.
	 */
	public void setHeader(String key, String value) {
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		headers.put(key, value);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = null;
		if (this.headers == null) {
			headers = super.getHeaders();
		} else {
			printHeaders();
			headers = this.headers;
		}
		return headers;
	}
	
	private void printHeaders() {
		MLog.v(TAG, "@@@@@@@@@@@@@@@@@@@@@HUI-- header start@@@@@@@@@@@@@@@@@@@@");
		Iterator<Map.Entry<String, String>> iter =  headers.entrySet().iterator();
		for(; iter.hasNext();) {
			Map.Entry<String, String> entry = iter.next();
			Object key = entry.getKey(); 
			Object val = entry.getValue();
			// keep the OAuth signature and token out of the log
			if ("Authorization".equals(key)) {
				val = "***";
			}
			MLog.v(TAG, key + " : " + val);
		}
		MLog.v(TAG, "@@@@@@@@@@@@@@@@@@@@@HUI-- header end@@@@@@@@@@@@@@@@@@@@@@");
	}
	
	/**
	 * Request parameters go into a TreeMap, so they stay in key order. The carrier is URL-encoded
	 * as UTF-8, while the requestor id is added as is. If credentials can't be loaded, the
	 * exception is logged and OAuth is handed null.
	 */
	protected String getOAuthHeader(String url, JSONObject postBody) {
		OAuth oauth = new OAuth();
        String httpMethod = "POST";
        Credentials mCredentials = null;
        TreeMap<String, String> requestParameters = new TreeMap<String, String>();
        try {
			requestParameters.put("xoauth_mobile_carrier", URLEncoder.encode(Utility.toParamStr(Platform.getInstance().getCarrier()) , "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			MLog.e(TAG, e.toString());
		}
        requestParameters.put("xoauth_requestor_id", Platform.getInstance().getUserId());
        try {
			mCredentials = LoginController.getInstance().getCredentials();
		} catch (SDKException e) {
			MLog.e(TAG, e.toString());
		}
        oauth.setCredentials(mCredentials);
        oauth.completeRequestWithPostBody(httpMethod, url, requestParameters, postBody.toString());
        return oauth.getAuthorizationHeader();
    }

	/**
	 * The id is the current time in whole seconds, so 5,999 ms becomes "5", and two requests made
	 * within the same second share an id. put overwrites any id, jsonrpc or method the caller had
	 * already set.
	 */
	private static JSONObject preparePost(JSONObject postBody, String method) {
		String timestamp = Long.toString(TimeUnit.SECONDS.convert(
				(new Date()).getTime(), TimeUnit.MILLISECONDS));
		try {
			postBody.put("id", timestamp);
			postBody.put("jsonrpc", "2.0");
			postBody.put("method", method);
		} catch (JSONException e) {
			MLog.e(TAG, e.toString());
		}
		return postBody;
	}
}
