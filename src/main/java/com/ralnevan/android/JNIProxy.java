package com.ralnevan.android;

import com.ralnevan.android.cn.widget.CNBalanceButton;
import com.ralnevan.android.social.common.Balance;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry for social API requests that the Unity layer sends as JSON
 * {request_id, namespace, method}, where method is the ordinal of a SocialAPIs constant. The
 * request runs through the SDK's own social classes, and the answer goes to the callback that
 * was pushed to CallbackRegistry under request_id.
 */
public class JNIProxy {
    private static final String TAG = "JNIProxy";

    public enum SocialAPIs {
        BANK_CN_BALANCE_GET_BALANCE
    }

    public static void sendSocialAPIRequest(String json) {
        final int requestId;
        final int method;
        try {
            JSONObject request = new JSONObject(json);
            requestId = Integer.parseInt(request.getString("request_id"));
            method = request.getInt("method");
        } catch (JSONException e) {
            MLog.e(TAG, "json parse error:", e);
            return;
        }

        if (method == SocialAPIs.BANK_CN_BALANCE_GET_BALANCE.ordinal()) {
            Balance.getBalance(new Balance.OnGetBalanceComplete() {
                @Override
                public void onSuccess(Balance result) {
                    CNBalanceButton.OnGetBalanceComplete onComplete =
                            (CNBalanceButton.OnGetBalanceComplete) CallbackRegistry.getInstance().pop(requestId);
                    if (onComplete != null) {
                        CNBalanceButton.Balance balance = new CNBalanceButton.Balance();
                        balance.balance = result.balance;
                        balance.limitation = result.limitation;
                        balance.state = result.state;
                        onComplete.onSuccess(balance);
                    }
                }

                @Override
                public void onError(Error error) {
                    CNBalanceButton.OnGetBalanceComplete onComplete =
                            (CNBalanceButton.OnGetBalanceComplete) CallbackRegistry.getInstance().pop(requestId);
                    if (onComplete != null) {
                        onComplete.onError(error);
                    }
                }
            });
        } else {
            MLog.e(TAG, "unknown social API method:" + method);
            CallbackRegistry.getInstance().pop(requestId);
        }
    }
}
