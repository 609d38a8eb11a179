package com.alipay.android.app.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay payment SDK's PayTask. There is no Alipay service here, so a payment is
 * not made: pay() answers onPayFailed on the main thread. Only a test's own call to setTestAnswer
 * makes it answer cancelled or paid; a paid order is first notified, as the payment service does,
 * to the merchant server that the order string names (orderId=..&amount=..&notifyUrl=..).
 */
public class PayTask {
	private static final String TAG = "PayTask";

	public static final String STATUS_PAID = "9000";
	public static final String STATUS_FAILED = "4000";
	public static final String STATUS_CANCELED = "6001";

	public enum Answer {
		FAILED, CANCELED, PAID
	}

	public interface OnPayListener {
		public void onPaySuccess(Context context, String resultStatus, String memo, String result);

		public void onPayFailed(Context context, String resultStatus, String memo, String result);
	}

	private static Answer sTestAnswer = Answer.FAILED;

	private final Activity mActivity;
	private final OnPayListener mListener;

	public PayTask(Activity activity, OnPayListener listener) {
		mActivity = activity;
		mListener = listener;
	}

	/** For tests only: how the following payments end; null restores FAILED. */
	public static void setTestAnswer(Answer answer) {
		sTestAnswer = answer == null ? Answer.FAILED : answer;
	}

	public void pay(final String orderInfo) {
		final Answer answer = (orderInfo == null || orderInfo.length() == 0) ? Answer.FAILED : sTestAnswer;
		final Runnable reply = new Runnable() {
			@Override
			public void run() {
				switch (answer) {
				case PAID:
					mListener.onPaySuccess(mActivity, STATUS_PAID, "paid", orderInfo);
					break;
				case CANCELED:
					mListener.onPayFailed(mActivity, STATUS_CANCELED, "cancelled by the user", orderInfo);
					break;
				default:
					mListener.onPayFailed(mActivity, STATUS_FAILED, "Alipay is not available", orderInfo);
					break;
				}
			}
		};
		final Handler main = new Handler(Looper.getMainLooper());
		if (answer != Answer.PAID) {
			main.post(reply);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				notifyPaid(orderInfo);
				main.post(reply);
			}
		}).start();
	}

	/** POSTs orderId, amount and status=paid to the order's notifyUrl; a failure is only logged. */
	private static void notifyPaid(String orderInfo) {
		Map<String, String> order = new HashMap<String, String>();
		for (String pair : orderInfo.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				order.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		if (order.get("notifyUrl") == null || order.get("orderId") == null) {
			Log.w(TAG, "the order names no server to notify");
			return;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(order.get("notifyUrl")).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(("orderId=" + URLEncoder.encode(order.get("orderId"), StandardCharsets.UTF_8) + "&amount="
					+ URLEncoder.encode(String.valueOf(order.get("amount")), StandardCharsets.UTF_8) + "&status=paid")
					.getBytes(StandardCharsets.UTF_8));
			out.close();
			Log.d(TAG, "notified " + order.get("orderId") + ": HTTP " + connection.getResponseCode());
			connection.disconnect();
		} catch (IOException e) {
			Log.w(TAG, "notifying " + order.get("orderId") + " failed: " + e);
		}
	}
}
