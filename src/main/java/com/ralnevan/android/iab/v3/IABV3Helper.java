/*
 * Runs one in-app purchase at a time over Google Play's version-3 billing service, speaking its
 * Binder interface directly by transaction number. purchaseItem stores the order fields and
 * callback, then starts at once or waits for onServiceConnected. startPurchase checks support,
 * fetches the buy intent and launches it for result with REQUEST_CODE_PURCHASE.
 * handleActivityResult cancels, fails, or passes the signed purchase to a background thread that
 * posts it to the IAB server; onVerified, back on the main thread, consumes verified purchases and
 * picks the callback method. A non-null mCallback marks a purchase in progress, and takeCallback
 * clears it so each purchase ends only once.
 */
package com.ralnevan.android.iab.v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.webkit.CookieManager;

import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.mobagexpromotion.ActivityStorage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase through Google Play's in-app billing service (version 3): binds the service, starts its
 * buy page from the current activity, has the platform's IAB server verify the purchase, then
 * consumes it. One purchase at a time; it ends in exactly one call of its OnPurchaseComplete, on
 * the main thread. Where no billing service can be bound the purchase ends in onError with
 * RESULT_BILLING_UNAVAILABLE. The buy page's answer comes to the activity's onActivityResult,
 * which hands it to handleActivityResult.
 */
public class IABV3Helper implements ServiceConnection {
    private static final String TAG = "IABV3Helper";

    private static final String MARKET_PACKAGE = "com.android.vending";
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String SERVICE_DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    /**
     * Each code is FIRST_CALL_TRANSACTION plus the method's index in the service interface and
     * must match the parcel layout written by the method that uses it.
     */
    private static final int TRANSACTION_IS_BILLING_SUPPORTED = IBinder.FIRST_CALL_TRANSACTION;
    private static final int TRANSACTION_GET_BUY_INTENT = IBinder.FIRST_CALL_TRANSACTION + 2;
    private static final int TRANSACTION_CONSUME_PURCHASE = IBinder.FIRST_CALL_TRANSACTION + 4;
    /**
     * Written as the first argument of every transaction.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /**
     * Server reply codes, compared with the reply's "code" in onVerified; both mean the purchase
     * is consumed.
     */
    private static final String VERIFY_PATH = "/_iab_v3_verify";
    private static final int VERIFY_SUCCESS = 0;
    private static final int VERIFY_ALREADY_PROCESSED = 1;
    /**
     * Milliseconds, applied to both the connect and the read timeout of the verify request.
     */
    private static final int TIMEOUT = 30 * 1000;

    /**
     * Activities must pass this request code through to handleActivityResult, which ignores any
     * other.
     */
    public static final int REQUEST_CODE_PURCHASE = 10001;

    /**
     * getResponseCode falls back to RESULT_OK when a bundle has no response code.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ERROR = 6;

    public interface OnPurchaseComplete {
        public void onSuccess(int code, String message);

        public void onAlreadyProcessed(int code, String message);

        public void onError(int code, String message);

        public void onCancel(int code, String message);

        public void onRedirect(int code, String url);
    }

    /**
     * Single shared instance, so the one-purchase-at-a-time check covers the whole app.
     */
    private static IABV3Helper sInstance = null;

    /**
     * Bound to the main looper so callbacks and reposted failures run on the main thread, whatever
     * thread finished the work.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private IBinder mService;
    private boolean mBinding;

    /**
     * Per-purchase state set by purchaseItem; takeCallback clears only mActivity and mCallback, so
     * the order fields stay readable for fail's log line.
     */
    private Activity mActivity;
    private OnPurchaseComplete mCallback;
    private String mOrderId;
    private String mProductId;
    private String mTransType;
    private String mUnitPrice;

    private IABV3Helper() {
    }

    public static synchronized IABV3Helper getInstance() {
        if (sInstance == null) {
            sInstance = new IABV3Helper();
        }
        return sInstance;
    }

    /**
     * @throws IabException when a purchase is still running or there is no activity to show the
     *                      buy page from
     */
    public void purchaseItem(String orderId, String productId, String transType, String unitPrice,
            OnPurchaseComplete callback) throws IabException {
        // A set callback means a purchase has not ended yet.
        if (mCallback != null) {
            throw new IabException("the purchase of order " + mOrderId + " is still running");
        }
        Activity activity = ActivityStorage.getInstance().getCurrent();
        if (activity == null) {
            throw new IabException("no activity to purchase from");
        }
        mActivity = activity;
        mCallback = callback;
        mOrderId = orderId;
        mProductId = productId;
        mTransType = transType;
        mUnitPrice = unitPrice;
        // The application context is used for binding, so the binding is not tied to the activity
        // that started this purchase.
        mContext = activity.getApplicationContext();

        // Three cases: connected starts now; a bind in progress leaves the start to
        // onServiceConnected; otherwise a bind starts, and if it cannot, onError is posted and so
        // runs after this method returns.
        if (mService != null) {
            startPurchase();
        } else if (!mBinding && !bindBillingService()) {
            fail(RESULT_BILLING_UNAVAILABLE, "Google Play billing service is not available");
        }
    }

    /**
     * The buy page's answer, from onActivityResult of the activity that was current when the
     * purchase started.
     *
     * @return whether the result belonged to the purchase
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // With no callback the purchase has already ended, so a late result is not claimed.
        if (requestCode != REQUEST_CODE_PURCHASE || mCallback == null) {
            return false;
        }
        // Missing data counts as RESULT_ERROR, while data without RESPONSE_CODE counts as
        // RESULT_OK through getResponseCode.
        int responseCode = data == null ? RESULT_ERROR : getResponseCode(data.getExtras());
        if (resultCode == Activity.RESULT_CANCELED || responseCode == RESULT_USER_CANCELED) {
            final OnPurchaseComplete callback = takeCallback();
            // Called directly rather than posted, since onActivityResult already runs on the main
            // thread.
            callback.onCancel(RESULT_USER_CANCELED, "purchase cancelled");
        } else if (resultCode == Activity.RESULT_OK && responseCode == RESULT_OK) {
            // The callback stays set until verification ends in onVerified or fail, so no second
            // purchase can start meanwhile.
            verifyPurchase(data.getStringExtra(INAPP_PURCHASE_DATA), data.getStringExtra(INAPP_DATA_SIGNATURE));
        } else {
            // Any other pairing fails with the service's code; for example resultCode RESULT_OK
            // with responseCode 7 reports onError(7).
            fail(responseCode, "purchase failed");
        }
        return true;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mBinding = false;
        // A null binder cannot carry transactions, so the binding is dropped and the waiting
        // purchase fails as unavailable.
        if (service == null) {
            mContext.unbindService(this);
            fail(RESULT_BILLING_UNAVAILABLE, "Google Play billing service is not available");
            return;
        }
        mService = service;
        // Only a waiting purchase is started; a connection with no purchase just keeps the binder.
        if (mCallback != null) {
            startPurchase();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // With mService null and mBinding false, the next purchaseItem binds again, and
        // consumePurchase skips consumption.
        mService = null;
    }

    private boolean bindBillingService() {
        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(MARKET_PACKAGE);
        // resolveService checks that Google Play exports the service before binding; a false
        // bindService or a SecurityException leaves mBinding false.
        if (mContext.getPackageManager().resolveService(intent, 0) == null) {
            MLog.w(TAG, "no Google Play billing service on this device");
            return false;
        }
        try {
            mBinding = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            MLog.w(TAG, "cannot bind the billing service", e);
            mBinding = false;
        }
        return mBinding;
    }

    private void startPurchase() {
        try {
            int responseCode = isBillingSupported();
            // A non-zero support code ends the purchase with that same code.
            if (responseCode != RESULT_OK) {
                fail(responseCode, "in-app billing is not supported");
                return;
            }
            // The order id is sent as the developer payload.
            Bundle buyIntent = getBuyIntent(mProductId, mOrderId);
            // A missing bundle, or a success code without a buy page, becomes RESULT_ERROR; code 0
            // without BUY_INTENT reports 6, code 7 reports 7.
            responseCode = buyIntent == null ? RESULT_ERROR : getResponseCode(buyIntent);
            PendingIntent buyPage = buyIntent == null ? null : (PendingIntent) buyIntent.getParcelable(BUY_INTENT);
            if (responseCode != RESULT_OK || buyPage == null) {
                fail(responseCode == RESULT_OK ? RESULT_ERROR : responseCode, "no buy page for " + mProductId);
                return;
            }
            // The answer returns to the activity's onActivityResult under REQUEST_CODE_PURCHASE.
            mActivity.startIntentSenderForResult(buyPage.getIntentSender(), REQUEST_CODE_PURCHASE, new Intent(), 0, 0, 0);
        } catch (RemoteException e) {
            fail(RESULT_ERROR, e.toString());
        } catch (IntentSender.SendIntentException e) {
            fail(RESULT_ERROR, e.toString());
        }
    }

    /**
     * POST {IAB API}/_iab_v3_verify with order_id, product_id, trans_type, unit_price,
     * purchase_data, signature, app_id and user_id; the reply is {"code": n, "message": "...",
     * "url": "..."}. A verified purchase (code VERIFY_SUCCESS or VERIFY_ALREADY_PROCESSED) is
     * consumed; a url in the reply is where the page goes next.
     */
    private void verifyPurchase(final String purchaseData, final String signature) {
        // The order fields are captured as final locals for the background thread.
        final String orderId = mOrderId;
        final String productId = mProductId;
        final String transType = mTransType;
        final String unitPrice = mUnitPrice;
        // Verification runs on a new thread because Android rejects network access on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject reply = postVerify(orderId, productId, transType, unitPrice, purchaseData, signature);
                    // The result is posted back so onVerified and the callback run on the main
                    // thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onVerified(reply, purchaseData);
                        }
                    });
                } catch (IOException e) {
                    // Failures also hop to the main thread, so takeCallback and the callback run
                    // there like every other state change.
                    failOnMainThread(RESULT_ERROR, e.toString());
                } catch (JSONException e) {
                    failOnMainThread(RESULT_ERROR, e.toString());
                } catch (SDKException e) {
                    failOnMainThread(RESULT_ERROR, e.toString());
                }
            }
        }).start();
    }

    private void onVerified(JSONObject reply, String purchaseData) {
        // A reply without "code" reads as RESULT_ERROR and ends in onError; for example
        // {"code":1,"message":"done"} is consumed and reported through onAlreadyProcessed.
        int code = reply.optInt("code", RESULT_ERROR);
        String message = reply.optString("message", "");
        String url = reply.optString("url", "");
        if (code == VERIFY_SUCCESS || code == VERIFY_ALREADY_PROCESSED) {
            // Consumption is a synchronous Binder call made before any callback.
            consumePurchase(purchaseData);
        }
        OnPurchaseComplete callback = takeCallback();
        // A url takes precedence over the code, so a code 0 reply with a url is consumed and then
        // reported through onRedirect, not onSuccess.
        if (url.length() > 0) {
            callback.onRedirect(code, url);
        } else if (code == VERIFY_SUCCESS) {
            callback.onSuccess(code, message);
        } else if (code == VERIFY_ALREADY_PROCESSED) {
            callback.onAlreadyProcessed(code, message);
        } else {
            callback.onError(code, message);
        }
    }

    private void consumePurchase(String purchaseData) {
        try {
            // The token comes from the signed purchase JSON; unparsable data is logged and
            // skipped.
            String token = new JSONObject(purchaseData).optString("purchaseToken", "");
            // Without a connection or a token nothing is sent; the purchase is only logged as not
            // consumed.
            if (mService == null || token.length() == 0) {
                MLog.w(TAG, "purchase not consumed");
                return;
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(SERVICE_DESCRIPTOR);
                data.writeInt(API_VERSION);
                data.writeString(mContext.getPackageName());
                data.writeString(token);
                mService.transact(TRANSACTION_CONSUME_PURCHASE, data, reply, 0);
                reply.readException();
                // The reply's int is the service's response code, which is only logged.
                MLog.i(TAG, "consumePurchase: " + reply.readInt());
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (JSONException e) {
            MLog.w(TAG, "purchase not consumed", e);
        } catch (RemoteException e) {
            MLog.w(TAG, "purchase not consumed", e);
        }
    }

    /**
     * Arguments are written in the service method's order: version, package, item type; the reply
     * holds an exception header, then the response code.
     */
    private int isBillingSupported() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SERVICE_DESCRIPTOR);
            data.writeInt(API_VERSION);
            data.writeString(mContext.getPackageName());
            data.writeString(ITEM_TYPE_INAPP);
            mService.transact(TRANSACTION_IS_BILLING_SUPPORTED, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Arguments go version, package, product, item type, payload; a zero flag in the reply yields
     * null, which startPurchase turns into RESULT_ERROR.
     */
    private Bundle getBuyIntent(String productId, String developerPayload) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SERVICE_DESCRIPTOR);
            data.writeInt(API_VERSION);
            data.writeString(mContext.getPackageName());
            data.writeString(productId);
            data.writeString(ITEM_TYPE_INAPP);
            data.writeString(developerPayload);
            mService.transact(TRANSACTION_GET_BUY_INTENT, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    private JSONObject postVerify(String orderId, String productId, String transType, String unitPrice,
            String purchaseData, String signature) throws IOException, JSONException, SDKException {
        // The base URL comes from ServerConfig, with the verify path appended.
        String url = ServerConfig.getInstance().getIabApiUrl() + VERIFY_PATH;
        // Form-encoded body; every value passes through encode, so a null field is sent as the
        // text "null".
        String body = "order_id=" + encode(orderId)
                + "&product_id=" + encode(productId)
                + "&trans_type=" + encode(transType)
                + "&unit_price=" + encode(unitPrice)
                + "&purchase_data=" + encode(purchaseData)
                + "&signature=" + encode(signature)
                + "&app_id=" + encode(Platform.getInstance().getAppId())
                + "&user_id=" + encode(Platform.getInstance().getUserId());
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Cookies that the app's WebViews hold for this URL are sent along with the request.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // Any status but 200 becomes an IOException and so RESULT_ERROR.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Reads until end of stream, collecting the whole reply before parsing.
            while ((n = in.read(buffer)) != -1) {
                reply.write(buffer, 0, n);
            }
            in.close();
            // A reply that is not a JSON object throws JSONException and so fails the purchase.
            return new JSONObject(reply.toString("UTF-8"));
        } finally {
            // disconnect runs in finally, also when writing or reading throws.
            connection.disconnect();
        }
    }

    private static String encode(String value) throws IOException {
        // String.valueOf turns null into "null" before encoding.
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    private static int getResponseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        // Accepts any Number, so both Integer and Long codes work; a missing or non-numeric code,
        // or a null bundle, yields RESULT_OK.
        return code instanceof Number ? ((Number) code).intValue() : RESULT_OK;
    }

    /**
     * Clearing mCallback ends the purchase and lets purchaseItem start another; a second call
     * returns null.
     */
    private OnPurchaseComplete takeCallback() {
        OnPurchaseComplete callback = mCallback;
        mCallback = null;
        mActivity = null;
        return callback;
    }

    /**
     * onError is always posted, never called inline, so it runs on the main thread after the
     * caller returns; a purchase that has already ended is only logged.
     */
    private void fail(final int code, final String message) {
        MLog.w(TAG, "purchase of order " + mOrderId + " failed: " + code + " " + message);
        final OnPurchaseComplete callback = takeCallback();
        if (callback != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(code, message);
                }
            });
        }
    }

    /**
     * fail reads and clears purchase state, so calls from the verify thread are moved to the main
     * thread first.
     */
    private void failOnMainThread(final int code, final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                fail(code, message);
            }
        });
    }
}
