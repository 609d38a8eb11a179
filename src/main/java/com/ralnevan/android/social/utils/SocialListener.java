/*
 * Splits a JSON-RPC reply into result and error callbacks for subclasses.
 */
package com.ralnevan.android.social.utils;

import android.util.Log;

import com.android.volley.Response;

import org.json.JSONObject;

public abstract class SocialListener<T> implements Response.Listener<T> {

	private final String TAG = "SocialListener";

	public SocialListener() {}

	@Override
	public void onResponse(Object object) {
		Log.i(TAG, object.toString());
		if (object instanceof JSONObject) {
			JSONObject res = (JSONObject)object;
			if (res.has("result")) {
				JSONObject jo = res.optJSONObject("result");
				if (jo  != null) {
					res = jo;
				}
				onGetResult(res);
			} else if (res.has("error")) {
				onGetError(res.optJSONObject("error"));
			} else {
				com.ralnevan.android.Error error = new com.ralnevan.android.Error();
				error.setCode(com.ralnevan.android.Error.UNKNOWN_ERROR);
				error.setDescription("Unknow error.");
				onGetError(error.toJson());
			}
		}
	}

	public abstract void onGetResult(JSONObject result);

	public abstract void onGetError(JSONObject error);

}
