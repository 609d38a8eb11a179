package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
 * Stand-in for UnionPay's payment activity. There is no UnionPay service here, so a payment is not
 * made: it finishes at once with pay_result "fail". Only a test's own call to setTestPayResult
 * makes it answer "cancel" or "success"; a paid order is first notified, as the payment service
 * does, to the merchant server that the order string names (orderId=..&amount=..&notifyUrl=..).
 */
public class PayActivity extends Activity {
	private static final String TAG = "PayActivity";
	private static String sTestPayResult = null;

	/** For tests only: the pay_result of the following payments; null restores "fail". */
	public static void setTestPayResult(String payResult) {
		sTestPayResult = payResult;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String orderInfo = getIntent().getStringExtra("orderInfo");
		String payResult = "fail";
		if (orderInfo != null && orderInfo.length() > 0 && sTestPayResult != null) {
			payResult = sTestPayResult;
		}
		final Intent data = new Intent();
		data.putExtra("pay_result", payResult);
		if (!"success".equals(payResult)) {
			setResult(RESULT_OK, data);
			finish();
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				notifyPaid(orderInfo);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setResult(RESULT_OK, data);
						finish();
					}
				});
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
