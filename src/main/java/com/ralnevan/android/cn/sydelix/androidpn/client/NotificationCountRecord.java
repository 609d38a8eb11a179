/*
 * Reports push-notification events and install referrers to a statistics server with one HTTP GET
 * each, ignoring the reply. The four notification methods URL-encode the notification id and
 * append it to a fixed address. Every method funnels into requestUrl, which may move stats-host
 * addresses to another host, sets the User-Agent from GlobalVAR.userAgent, runs the request on a
 * new client and then shuts that client down. Network failures are swallowed, so callers never
 * learn whether a report arrived.
 */
package com.ralnevan.android.cn.sydelix.androidpn.client;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.http.RalnevanHttpClient;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

public class NotificationCountRecord {

	private static final String TAG = "NotificationCountRecord";
	/**
	 * Each address ends in pn_id=, so the encoded id is appended directly.
	 */
	private static final String NOTIFICATION_RECEIVED = "http://stats.example/_statistic?_action=pn_received&pn_id=";
	private static final String NOTIFICATION_CENTER_NOTIFIED = "http://stats.example/_statistic?_action=pn_notified&pn_id=";
	private static final String NOTIFICATION_BAR_SHOWED = "http://stats.example/_statistic?_action=pn_showed&pn_id=";
	private static final String NOTIFICATION_BAR_CLICKED = "http://stats.example/_statistic?_action=pn_clicked&pn_id=";
	private static final String INSTALL_REFERRER_TC = "/_send_rc?user_id=";
	private static final String USER_AGENT_HEADER = "User-Agent";
	/**
	 * The statistics host that the addresses above name. The setting STATS_HOST_PROPERTY (a system
	 * property) may point them at another host, such as a test server on this machine.
	 */
	private static final String STATS_HOST = "http://stats.example";
	public static final String STATS_HOST_PROPERTY = "ralnevan.stats.host";

	public static void requestNotificationReceived(String pn_id)  {
		try {
			// URLEncoder uses form encoding and turns spaces into +, which the next line rewrites
			// as %20. For "a b+c", encoding gives "a+b%2Bc" and then "a%20b%2Bc", so a literal
			// plus stays distinct.
			String encoded_pn_id = URLEncoder.encode(pn_id, "UTF-8");
			encoded_pn_id = encoded_pn_id.replaceAll("\\+", "%20");
			requestUrl(NOTIFICATION_RECEIVED + encoded_pn_id);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static void requestNotificationCenterNotified(String pn_id)  {
		try {
			String encoded_pn_id =URLEncoder.encode(pn_id, "UTF-8");
			encoded_pn_id = encoded_pn_id.replaceAll("\\+", "%20");
			requestUrl(NOTIFICATION_CENTER_NOTIFIED + encoded_pn_id);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static void requestNotificationBarShowed(String pn_id) {
		try {				
			String encoded_pn_id = URLEncoder.encode(pn_id, "UTF-8");
			encoded_pn_id = encoded_pn_id.replaceAll("\\+", "%20");
			requestUrl(NOTIFICATION_BAR_SHOWED + encoded_pn_id);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static void requestNotificationBarClicked(String pn_id)  {
		try {
			String encoded_pn_id = URLEncoder.encode(pn_id, "UTF-8");
			encoded_pn_id = encoded_pn_id.replaceAll("\\+", "%20");
			requestUrl(NOTIFICATION_BAR_CLICKED + encoded_pn_id);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static void requestInstallReferrer_tc(final String sslUrl, final String referrerString, final String userId, final String strValue, final String sig) {
		// Parameters are joined unencoded in the order user_id, str, sig, SP_SDK_INSTALL_REFERRER;
		// the host rewrite in requestUrl applies only if sslUrl starts with STATS_HOST.
		String url = sslUrl + INSTALL_REFERRER_TC + userId + "&str=" + strValue + "&sig=" +sig + "&SP_SDK_INSTALL_REFERRER=" +referrerString;
		MLog.d(TAG, url);
		requestUrl(url);		
	}
	
	private static void requestUrl(String string) {
		String statsHost = System.getProperty(STATS_HOST_PROPERTY);
		if (statsHost != null && string.startsWith(STATS_HOST)) {
			string = statsHost + string.substring(STATS_HOST.length());
		}

        // Built outside the try, so a string that is not a valid URI throws
        // IllegalArgumentException to the caller.
        HttpGet httpGet = new HttpGet(string);

        // Add headers
		httpGet.setHeader(USER_AGENT_HEADER, GlobalVAR.userAgent);

		DefaultHttpClient httpClient = RalnevanHttpClient.createHttpClient();
		try {
			HttpResponse httpResponse = executeHttpRequest(httpClient, httpGet);
			MLog.d(TAG, "Devon-- executed HttpsGet for: " + httpGet.getURI().toString());
			// Both branches return; a 302 is accepted silently and any other status is only
			// logged.
			switch (httpResponse.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_MOVED_TEMPORARILY:
				return;
			default:
				MLog.d(TAG, "Devon-- Default case for status code reached: " + httpResponse.getStatusLine().toString());
				return;
			}
		} catch (UnsupportedEncodingException e) {
			return;
		} catch (IOException e) {
			return;
		} finally {
			// Runs on every path and releases the connections of the client created for this one
			// request.
			httpClient.getConnectionManager().shutdown();
		}	
		
	}

	private static HttpResponse executeHttpRequest(DefaultHttpClient httpClient, HttpRequestBase httpRequest)
	throws IOException {

		MLog.d(TAG, "executing HttpRequest for: " + httpRequest.getURI().toString());
		HttpResponse response = null;

		try {
			// Expired pooled connections are closed first so the request does not pick one up.
			httpClient.getConnectionManager().closeExpiredConnections();
			response = httpClient.execute(httpRequest);
		}
		catch (IOException e) {
			// abort releases the connection held by the failed request before the exception goes
			// on to requestUrl, which drops it.
			httpRequest.abort();
			throw e;
		}
		return response;
	}
	

}
