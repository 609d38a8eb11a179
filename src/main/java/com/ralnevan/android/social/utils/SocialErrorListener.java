/*
 * Turns a Volley failure into the SDK's JSON error shape, with code 500 and the exception message
 * as the description, and passes it to the subclass's onGetError.
 */
package com.ralnevan.android.social.utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnevan.android.utils.MLog;

import org.json.JSONObject;

public abstract class SocialErrorListener implements Response.ErrorListener {
	private final String TAG = "SocialErrorListener";
	public SocialErrorListener() {}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Only a non-empty message is logged. A null error still reaches onGetError, with a null
		// description.
		if (error != null && error.getMessage() != null && !"".equals(error.getMessage())) {
			MLog.i(TAG, error.getMessage());
		}
		com.ralnevan.android.Error er = new com.ralnevan.android.Error();
		er.setCode(500);
		er.setDescription(error != null ? error.getMessage() : null);
		onGetError(er.toJson());
	}

	public abstract void onGetError(JSONObject error);
}
