package com.ralnevan.android.http;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * A request with a JSON body and headers set by the caller and by VolleyManager. Subclasses
 * parse the answer into T. It is a sibling of RalnevanSocialRequest, not its supertype, so that
 * VolleyManager.onRunHttp picks the social overload for social requests.
 */
public abstract class MbgJsonRequest<T> extends JsonRequest<T> {
	private Map<String, String> headers;

	public MbgJsonRequest(int method, String url, String requestBody, Response.Listener<T> listener,
			Response.ErrorListener errorListener) {
		super(method, url, requestBody, listener, errorListener);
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
