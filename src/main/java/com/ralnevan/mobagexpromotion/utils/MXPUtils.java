package com.ralnevan.mobagexpromotion.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ralnevan.android.cn.utils.Utility;
import com.ralnevan.mobagexpromotion.MXPGlobalVAR;
import com.ralnevan.mobagexpromotion.webview.PromotionMainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;

/**
 * Device information for the promotion requests, the show and click reports, and opening an ad's
 * target. The device identifiers come from the SDK's own Utility.
 */
public class MXPUtils {

	private static final String TAG = "RalnevanXPromotion";

	/**
	 * action values of the statistics request.
	 */
	private static final int ACTION_SHOW = 1;
	private static final int ACTION_CLICK = 2;

	public static String getIMSI(Context context) {
		return Utility.getIMSI(context);
	}

	public static String getIMEI(Context context) {
		return Utility.getIMEI(context);
	}

	public static String getMac(Context context) {
		return Utility.getMac(context);
	}

	public static String getAndroidId(Context context) {
		return Utility.getAndroidId(context);
	}

	/**
	 * The platform code of Android devices.
	 */
	public static int getDeviceId() {
		return Utility.getDeviceId();
	}

	/**
	 * The first IPv4 address of this device that is not a loopback address; "" when there is
	 * none.
	 */
	public static String getLocalIpAddress() {
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				Enumeration<InetAddress> addrs = nis.nextElement().getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			MLog.e(TAG, "getLocalIpAddress", e);
		}
		return "";
	}

	/**
	 * The user agent of the system WebView. Must run on the UI thread.
	 */
	public static String getUserAgentString(Context context) {
		return new WebView(context).getSettings().getUserAgentString();
	}

	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = is.read(buffer)) != -1) {
			os.write(buffer, 0, count);
		}
		os.flush();
	}

	/**
	 * Reports that the creative cId of the promotion pid was shown.
	 */
	public static void onAdShow(String pid, String cId, String name) {
		sendStatistics(ACTION_SHOW, null, pid, cId, name);
	}

	/**
	 * Reports the tap, then opens target: open type 0 (OPEN_TYPE_WEBVIEW) in the promotion page,
	 * any other in the app that handles it (browser, market, another app).
	 */
	public static void onAdClick(Context context, String target, int openType,
			String pid, String cId, String name) {
		sendStatistics(ACTION_CLICK, target, pid, cId, name);
		if (target == null || target.length() == 0) {
			MLog.e(TAG, "ad target is empty");
			return;
		}
		Intent intent;
		if (openType == MXPConstants.OPEN_TYPE_WEBVIEW) {
			intent = new Intent(context, PromotionMainActivity.class);
			intent.putExtra(PromotionMainActivity.EXTRA_URL, target);
			intent.putExtra(PromotionMainActivity.EXTRA_CREATIVE_ID, cId);
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
		}
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			MLog.e(TAG, "no activity for " + target, e);
		}
	}

	/**
	 * getStatisticsUrl appends pid, cId and name as given, so they are URL-encoded here.
	 */
	private static void sendStatistics(int action, String url, String pid, String cId, String name) {
		String statUrl = MXPGlobalVAR.getStatisticsUrl(action, FunctionUtils.getNowTime(), url,
				encode(pid), encode(cId), encode(name));
		MLog.d(TAG, "statistics: " + statUrl);
		new AsyncHttpClient().get(statUrl, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				MLog.d(TAG, "statistics sent: " + response);
			}

			@Override
			public void onFailure(Throwable error) {
				super.onFailure(error);
				MLog.e(TAG, "Failed to send statistics!");
			}
		});
	}

	private static String encode(String s) {
		try {
			return s == null ? null : URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
