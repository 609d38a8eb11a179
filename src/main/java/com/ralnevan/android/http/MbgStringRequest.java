package com.ralnevan.android.http;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * A GET whose answer is text, with headers set by the caller and by VolleyManager.
 */
public class MbgStringRequest extends StringRequest {
	private Map<String, String> headers;

	public MbgStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(Method.GET, url, listener, errorListener);
	}

	public void setHeader(String key, String value) {
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		headers.put(key, value);
	}

	/**
	 * Once any header is set, only these headers are sent, as RalnevanSocialRequest does.
	 */
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		if (headers == null) {
			return super.getHeaders();
		}
		return headers;
	}
}
