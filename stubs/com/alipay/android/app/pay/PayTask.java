package com.alipay.android.app.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Alipay payment SDK's PayTask. There is no Alipay service here, so a payment is
 * not made: pay() answers onPayFailed on the main thread. Only a test's own call to setTestAnswer
 * makes it answer cancelled or paid.
 */
public class PayTask {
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
		new Handler(Looper.getMainLooper()).post(new Runnable() {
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
		});
	}
}
