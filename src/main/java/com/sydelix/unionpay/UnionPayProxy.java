/*
 * UnionPay channel for PayProxy. startPay checks the order info and mode and hands them to the
 * UnionPay SDK's PayActivity. The host activity passes the SDK's result back through
 * onActivityResult, which maps pay_result onto the listener. setPayResultListener should come
 * before startPay, or a validation failure is only logged.
 */
package com.sydelix.unionpay;

import android.app.Activity;
import android.content.Intent;

import com.sydelix.alliance.utils.AllianceMLog;
import com.sydelix.ralnevan.PayProxy;
import com.sydelix.ralnevan.PayResultListener;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

public class UnionPayProxy implements PayProxy {
    public static final String TAG = "UnionPayProxy";
    private Activity activity;
    private PayResultListener payResultListener;

    public UnionPayProxy(Activity activity) {
		this.activity = activity;
	}
    
	public void startPay(String orderInfo, String mode) {
		// Null or empty orderInfo or mode is reported as failure at once, without opening the SDK.
		if (null == orderInfo || "".equals(orderInfo) ||
		        null == mode || "".equals(mode)) {
		    if(payResultListener != null) {
                payResultListener.onFailListener();
            }
		    AllianceMLog.i(TAG, "orderInfo or mode Illegal.");
		    return ;
		}

		// The SDK is launched from the given activity, so its result arrives in that activity's
		// onActivityResult, which has to forward it here.
		UPPayAssistEx.startPayByJAR(activity, PayActivity.class, null, null, orderInfo, mode);
	}
    
    public void setPayResultListener(PayResultListener payResultListener) {
		this.payResultListener = payResultListener;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // A result with no Intent is ignored and no listener is called.
	    if (data == null) {
            return;
        }
        String msg = "";
        String str = data.getStringExtra("pay_result");
        // pay_result is matched without regard to case. A missing value, or one other than success,
        // fail or cancel, calls no listener and logs an empty message.
        if ("success".equalsIgnoreCase(str)) {
             msg = "支付成功！";
             if(payResultListener != null) {
                 payResultListener.onSuccessListener();
             }
        } else if ("fail".equalsIgnoreCase(str)) {
             msg = "支付失败！";
             if(payResultListener != null) {
                 payResultListener.onFailListener();
             }
        } else if ("cancel".equalsIgnoreCase(str)) {
             msg = "用户取消了支付";
             if(payResultListener != null) {
                 payResultListener.onCancelListener();
             }
        } 
        AllianceMLog.i(TAG, msg);
	}

}
