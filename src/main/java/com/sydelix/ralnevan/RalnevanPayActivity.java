/*
 * Reads the order data from its intent extras, picks a payment channel by payType and starts it
 * while a progress dialog shows. The channel's result comes back through onActivityResult to the
 * proxy, which calls the listener set here. Success starts an order query on a background thread.
 * Failure or cancel closes the dialog and shows a message.
 */
package com.sydelix.ralnevan;

import android.content.Intent;
import android.os.Bundle;

import com.sydelix.alipay.AliPayProxy;
import com.sydelix.alliance.BaseActivity;
import com.sydelix.alliance.utils.AllianceMLog;
import com.ralnevan.android.cn.RalnevanResource;
import com.sydelix.unionpay.UnionPayProxy;

public class RalnevanPayActivity extends BaseActivity {
	public static final String TAG = "RalnevanPayActivity";
	
	private PayProxy payProxy;
	/**
	 * payType "1" selects Alipay and "2" selects UnionPay. Any other value, including null, ends
	 * at once with the _001 failure message.
	 */
	private final String UNIONPAY="2";
	private final String ALIPAY="1";
	
	private String orderId;
	private String payType;
	private String orderInfo;
	private String mode;
	private Bundle data;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without extras, all four fields stay null. startPay then finds no channel and shows the
		// failure alert.
		data = getIntent().getExtras();
		if (data != null) {
			orderId = data.getString("orderId");
			orderInfo = data.getString("orderInfo");
			payType = data.getString("payType");
			mode = data.getString("mode");
		}
		
		AllianceMLog.d(TAG, "QUERY_ORDER_RESULT_URL:"+QUERY_ORDER_RESULT_URL);
		AllianceMLog.d(TAG, "orderId:"+orderId);
        AllianceMLog.d(TAG, "orderInfo:"+orderInfo);
        AllianceMLog.d(TAG, "payType:"+payType);
        AllianceMLog.d(TAG, "mode:"+mode);
		startPay();
	}
	
	private void startPay() {
		AllianceMLog.i(TAG, "startPay "+payType);
		// Dialog id 0 is the progress dialog, and each failure and cancel path dismisses that same
		// id.
		showDialog(0);
		if (ALIPAY.equals(payType)) {//支付宝
			payProxy = new AliPayProxy(this);
		} else if (UNIONPAY.equals(payType)) {//银联
			payProxy = new UnionPayProxy(this);
		} else {
			payProxy = null;
		}
		if (null != payProxy) {
			payProxy.setPayResultListener(new PayResultListener() {

				@Override
				public void onSuccessListener() {
					AllianceMLog.i(TAG, "onSuccessListener");
					// The order query runs on a new thread, off the main thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							sendQueryOrderRequest(orderId, false);//查询订单
						}
					}).start();
				}

				@Override
				public void onFailListener() {
					AllianceMLog.i(TAG, "onFailListener");
					dismissDialogIfExist(0);
					showAlertDialog(RalnevanPayActivity.this, RalnevanResource
							.getInstance().getString(
									"ralnevan_native_pay_pay_failed"));
				}

				@Override
				public void onCancelListener() {
					AllianceMLog.i(TAG, "onCancelListener");
					dismissDialogIfExist(0);
					showAlertDialog(RalnevanPayActivity.this, RalnevanResource
							.getInstance()
							.getString("ralnevan_native_pay_pay_canceled"));
				}
			});
			payProxy.startPay(orderInfo, mode);
		} else {
			AllianceMLog.i(TAG, "payType error:"+payType);
			dismissDialogIfExist(0);
			showAlertDialog(RalnevanPayActivity.this, 
					RalnevanResource.getInstance().getString("ralnevan_native_pay_pay_failed_001"));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are forwarded only when a channel was chosen in startPay.
		if (payProxy != null)
			payProxy.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected String getContinuePay() {
		// Rereads the extras if data is still null, then returns the continuePay extra.
		if (null == data) {
			data = getIntent().getExtras();
		}	
		return data.getString("continuePay");
	}

}
