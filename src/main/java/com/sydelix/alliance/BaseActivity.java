package com.sydelix.alliance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.ralnevan.android.cn.RalnevanResource;
import com.sydelix.alliance.utils.AllianceMLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the native payment activity. It owns the "paying" progress dialog (id 0), the alert that
 * ends the activity, and the order-status query that follows a payment the payment SDK reported as
 * done: the server of the community page (RalnevanAlliance.COOKIE_DOMAIN) tells whether the order
 * is paid.
 */
public abstract class BaseActivity extends Activity {
	private static final String TAG = "BaseActivity";

	private static final String QUERY_ORDER_RESULT_PATH = "/pay/queryOrder.do";
	/** Wait before the one repeat of an order query that did not find the order paid. */
	private static final int QUERY_ORDER_RETRY_DELAY = 3000;
	private static final int TIMEOUT = 30 * 1000;
	private static final String ORDER_STATUS_SUCCESS = "success";

	/** Address of the order-status query; set from the community page's domain in onCreate. */
	protected static String QUERY_ORDER_RESULT_URL;

	/** The continuePay extra the payment was started with; handed back with a paid result. */
	protected abstract String getContinuePay();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		QUERY_ORDER_RESULT_URL = "http://" + RalnevanAlliance.COOKIE_DOMAIN + QUERY_ORDER_RESULT_PATH;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 0) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(RalnevanResource.getInstance().getString("ralnevan_native_pay_paying"));
			dialog.setCancelable(false);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	protected void dismissDialogIfExist(int id) {
		try {
			dismissDialog(id);
		} catch (IllegalArgumentException e) {
			// the dialog was never shown
			AllianceMLog.d(TAG, "no dialog " + id);
		}
	}

	/**
	 * Shows the message; its button ends the activity.
	 */
	protected void showAlertDialog(final Activity activity, String message) {
		RalnevanResource resource = RalnevanResource.getInstance();
		new AlertDialog.Builder(activity)
				.setTitle(resource.getString("ralnevan_native_pay_tips"))
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(resource.getString("ralnevan_native_pay_confirm"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								activity.finish();
							}
						}).show();
	}

	/**
	 * Asks the server whether the order is paid; runs off the UI thread. A paid order ends in the
	 * "succeeded" alert and the result ALLIANCE_COIN_HIST_REFRESH_CODE for the page that started
	 * the payment. Otherwise the query is repeated once; when the order is still not paid (or the
	 * server cannot be reached) the alert says the payment is done and the order is checked later.
	 *
	 * @param isRetry whether this is the repeated query
	 */
	protected void sendQueryOrderRequest(final String orderId, final boolean isRetry) {
		String status = null;
		try {
			status = queryOrderStatus(orderId);
		} catch (IOException e) {
			AllianceMLog.e(TAG, "query order " + orderId + ": " + e.toString());
		} catch (JSONException e) {
			AllianceMLog.e(TAG, "query order " + orderId + ": " + e.toString());
		}
		AllianceMLog.i(TAG, "order " + orderId + " status: " + status);

		if (ORDER_STATUS_SUCCESS.equals(status)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent result = new Intent();
					result.putExtra("orderId", orderId);
					result.putExtra("continuePay", getContinuePay());
					setResult(RalnevanAlliance.ALLIANCE_COIN_HIST_REFRESH_CODE, result);
					dismissDialogIfExist(0);
					showAlertDialog(BaseActivity.this, RalnevanResource.getInstance()
							.getString("ralnevan_native_pay_pay_succeed"));
				}
			});
		} else if (!isRetry) {
			try {
				Thread.sleep(QUERY_ORDER_RETRY_DELAY);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			sendQueryOrderRequest(orderId, true);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissDialogIfExist(0);
					showAlertDialog(BaseActivity.this, RalnevanResource.getInstance()
							.getString("ralnevan_native_pay_pay_succeed_and_check_later"));
				}
			});
		}
	}

	/**
	 * GET QUERY_ORDER_RESULT_URL?orderId=..., with the page's user agent and cookies; the reply is
	 * {"status": "success"} for a paid order.
	 */
	private String queryOrderStatus(String orderId) throws IOException, JSONException {
		String url = QUERY_ORDER_RESULT_URL + "?orderId=" + URLEncoder.encode(String.valueOf(orderId), "UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (RalnevanAlliance.USER_AGENT != null) {
				connection.setRequestProperty("User-Agent", RalnevanAlliance.USER_AGENT);
			}
			String cookie = CookieManager.getInstance().getCookie(url);
			if (cookie != null) {
				connection.setRequestProperty("Cookie", cookie);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			return new JSONObject(body.toString("UTF-8")).optString("status", null);
		} finally {
			connection.disconnect();
		}
	}
}
