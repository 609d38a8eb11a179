/*
 * Starts an Alipay payment from an activity and turns the payment SDK's callbacks into
 * PayResultListener calls. startPay builds a PayTask whose listener logs the result fields, then
 * reports success, cancel or failure. When no listener has been set, it shows a Toast instead.
 */
package com.sydelix.alipay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.alipay.android.app.pay.PayTask;
import com.sydelix.alliance.utils.AllianceMLog;
import com.sydelix.ralnevan.PayProxy;
import com.sydelix.ralnevan.PayResultListener;

public class AliPayProxy implements PayProxy {
	public final static String TAG = "AliPayProxy";
	
	/**
	 * Read inside the callbacks, not at startPay, so a listener set after startPay but before the
	 * result arrives still receives it.
	 */
	private PayResultListener payResultListener;
	private Activity         activity;

	public AliPayProxy(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void startPay(String orderInfo, String mode) {

		PayTask task = new PayTask(activity, new PayTask.OnPayListener() {
			@Override
			public void onPaySuccess(Context paramContext,
					String resultStatus, String memo, String result) {
				AllianceMLog.d(TAG, "onPaySuccess resultStatus: " + resultStatus);	
				AllianceMLog.d(TAG, "onPaySuccess result: " + result);	
				AllianceMLog.d(TAG, "onPaySuccess memo: " + memo);	
				if (payResultListener != null) {
					payResultListener.onSuccessListener();
				} else {
					Toast.makeText(activity, resultStatus, Toast.LENGTH_LONG).show();
				}	
			}

			@Override
			public void onPayFailed(Context paramContext,
					String resultStatus, String memo, String result) {
				AllianceMLog.d(TAG, "onPayFailed resultStatus: " + resultStatus);	
				AllianceMLog.d(TAG, "onPayFailed result: " + result);	
				AllianceMLog.d(TAG, "onPayFailed memo: " + memo);	
				// Only a result status of exactly "6001" is routed to the cancel callback. Any
				// other failed status, including null, goes to the fail callback.
				if ("6001".equals(resultStatus)) {
					if (payResultListener != null) {
						payResultListener.onCancelListener();
					} else {
						Toast.makeText(activity, memo, Toast.LENGTH_LONG).show();
					}
				} else {
					if (payResultListener != null) {
						payResultListener.onFailListener();
					} else {
						Toast.makeText(activity, memo, Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		task.pay(orderInfo);
	}

	@Override
	public void setPayResultListener(PayResultListener listener) {
		payResultListener = listener;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

}
