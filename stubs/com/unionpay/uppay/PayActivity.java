package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for UnionPay's payment activity. There is no UnionPay service here, so a payment is not
 * made: it finishes at once with pay_result "fail". Only a test's own call to setTestPayResult
 * makes it answer "cancel" or "success".
 */
public class PayActivity extends Activity {
	private static String sTestPayResult = null;

	/** For tests only: the pay_result of the following payments; null restores "fail". */
	public static void setTestPayResult(String payResult) {
		sTestPayResult = payResult;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String orderInfo = getIntent().getStringExtra("orderInfo");
		String payResult = "fail";
		if (orderInfo != null && orderInfo.length() > 0 && sTestPayResult != null) {
			payResult = sTestPayResult;
		}
		Intent data = new Intent();
		data.putExtra("pay_result", payResult);
		setResult(RESULT_OK, data);
		finish();
	}
}
