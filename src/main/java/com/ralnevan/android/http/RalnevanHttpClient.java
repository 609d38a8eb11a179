package com.ralnevan.android.http;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The SDK's Apache HTTP client, as VolleyManager builds it.
 */
public class RalnevanHttpClient {

	public static DefaultHttpClient createHttpClient() {
		return VolleyManager.createHttpClient();
	}
}
