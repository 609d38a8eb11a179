/*
 * Talks to Google Play's version-2 billing service by raw Binder transactions. Every call is
 * wrapped as a BillingRequest, which runRequest either runs at once or queues while a bind is
 * under way; onServiceConnected drains that queue in order, and failPendingRequests answers it
 * through onUnavailable when binding cannot start. Once connected, a broadcast receiver drives a
 * chain: a notification id triggers GET_PURCHASE_INFORMATION with a fresh nonce kept in
 * mKnownNonces. The signed reply must match one of those nonces; it is handed to ResponseHandler
 * and its notification ids are confirmed. setContext must come before any request, because binding
 * and bundle building read mContext.
 */
package com.ralnevan.android.iab;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.ralnevan.android.utils.MLog;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection to Google Play's in-app billing service (version 2). Requests wait until the service
 * is bound; where no billing service can be bound, each request is answered as unavailable at once
 * (billing unsupported, purchase refused) through ResponseHandler. While bound, it receives Google
 * Play's purchase notifications, fetches the signed purchase information, hands each receipt to
 * ResponseHandler and then confirms the notifications.
 */
public class RalnevanBillingService implements ServiceConnection {
    private static final String TAG = "RalnevanBillingService";

    /**
     * Binding is restricted to this package, so no other app can answer the bind intent.
     */
    private static final String MARKET_PACKAGE = "com.android.vending";
    private static final String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    /**
     * Written as the interface token of every transaction, so the remote side can check the caller
     * targets this interface.
     */
    private static final String SERVICE_DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

    /**
     * Broadcast actions the receiver listens for, and the extras read from them in
     * onBillingBroadcast.
     */
    private static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    private static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
    private static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
    private static final String EXTRA_NOTIFICATION_ID = "notification_id";
    private static final String EXTRA_SIGNED_DATA = "inapp_signed_data";
    private static final String EXTRA_SIGNATURE = "inapp_signature";
    private static final String EXTRA_REQUEST_ID = "request_id";
    private static final String EXTRA_RESPONSE_CODE = "response_code";

    /**
     * Keys of the request and response bundles exchanged through sendBillingRequest.
     */
    private static final String BILLING_REQUEST = "BILLING_REQUEST";
    private static final String API_VERSION = "API_VERSION";
    private static final String PACKAGE_NAME = "PACKAGE_NAME";
    private static final String ITEM_ID = "ITEM_ID";
    private static final String DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    private static final String NONCE = "NONCE";
    private static final String NOTIFY_IDS = "NOTIFY_IDS";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String PURCHASE_INTENT = "PURCHASE_INTENT";
    private static final String REQUEST_ID = "REQUEST_ID";

    /**
     * RESULT_ERROR doubles as the default whenever a bundle or broadcast lacks a response code.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int RESULT_ERROR = 6;

    private static final SecureRandom RANDOM = new SecureRandom();

    private Context mContext;
    /**
     * Non-null only between onServiceConnected and disconnection or unbind; runRequest runs
     * requests directly only while it is set.
     */
    private IBinder mService;
    /**
     * True from a successful bindService call until onServiceConnected or unbind, so runRequest
     * does not start a second bind meanwhile.
     */
    private boolean mBinding;
    private BroadcastReceiver mReceiver;
    /**
     * FIFO queue of requests made while not connected; drained in order on connection or failed
     * all together when binding is impossible.
     */
    private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
    /**
     * Request ids of purchases whose buy page was handed on; RESPONSE_CODE broadcasts carrying any
     * other id are ignored.
     */
    private final HashSet<Long> mPurchaseRequestIds = new HashSet<Long>();
    /**
     * Nonces sent with GET_PURCHASE_INFORMATION and not yet answered; each is removed on its first
     * match, so a repeated signed reply is rejected.
     */
    private final HashSet<Long> mKnownNonces = new HashSet<Long>();

    /**
     * A request to the billing service; onUnavailable answers it when the service cannot be
     * reached.
     */
    private abstract class BillingRequest {
        abstract void run() throws RemoteException;

        abstract void onUnavailable();

        /**
         * Any RemoteException from run, including the one sendBillingRequest throws when not
         * connected, becomes this request's unavailable answer instead of propagating to the
         * caller.
         */
        void runOrFail() {
            try {
                run();
            } catch (RemoteException e) {
                MLog.w(TAG, "billing service request failed", e);
                onUnavailable();
            }
        }
    }

    /**
     * Needed before the first request, and again before unbind, which calls unregisterReceiver and
     * unbindService on it.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * The answer reaches the purchase observers through ResponseHandler.
     *
     * @return false when no billing service can be bound (the answer "unsupported" is then given
     *         already)
     */
    public boolean checkBillingSupported() {
        return runRequest(new BillingRequest() {
            @Override
            void run() throws RemoteException {
                Bundle response = sendBillingRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
                // A reply without RESPONSE_CODE reads as RESULT_ERROR, so billing is reported
                // unsupported.
                int responseCode = response.getInt(RESPONSE_CODE, RESULT_ERROR);
                MLog.i(TAG, "CHECK_BILLING_SUPPORTED: " + responseCode);
                ResponseHandler.checkBillingSupportedResponse(responseCode == RESULT_OK);
            }

            @Override
            void onUnavailable() {
                ResponseHandler.checkBillingSupportedResponse(false);
            }
        });
    }

    /**
     * Asks Google Play to sell the product; its buy page is then started through ResponseHandler.
     * A refusal, and later the user's decision, reach ResponseHandler as a response code.
     *
     * @return false when no billing service can be bound (the refusal is then given already)
     */
    public boolean requestPurchase(final String productId, final String developerPayload) {
        return runRequest(new BillingRequest() {
            @Override
            void run() throws RemoteException {
                Bundle request = makeRequestBundle("REQUEST_PURCHASE");
                request.putString(ITEM_ID, productId);
                if (developerPayload != null) {
                    request.putString(DEVELOPER_PAYLOAD, developerPayload);
                }
                Bundle response = sendBillingRequest(request);
                int responseCode = response.getInt(RESPONSE_CODE, RESULT_ERROR);
                PendingIntent buyPage = response.getParcelable(PURCHASE_INTENT);
                MLog.i(TAG, "REQUEST_PURCHASE " + productId + ": " + responseCode);
                if (responseCode != RESULT_OK || buyPage == null) {
                    // A success code without a buy page is turned into RESULT_ERROR, so the
                    // controller never sees OK for a purchase that cannot go on: code 0 with no
                    // intent reports 6, code 5 reports 5.
                    ResponseHandler.responseCodeReceived(responseCode == RESULT_OK ? RESULT_ERROR : responseCode);
                    return;
                }
                // A reply without REQUEST_ID stores -1, which also matches a later broadcast that
                // lacks the request id extra.
                mPurchaseRequestIds.add(response.getLong(REQUEST_ID, -1));
                // The empty Intent is the fill-in intent passed with the buy page's IntentSender.
                ResponseHandler.buyPageIntentResponse(buyPage, new Intent());
            }

            @Override
            void onUnavailable() {
                ResponseHandler.responseCodeReceived(RESULT_SERVICE_UNAVAILABLE);
            }
        });
    }

    /**
     * Safe to repeat: the receiver is unregistered only if registered, and unbindService is tried
     * only while bound or binding, with a "not bound" IllegalArgumentException merely logged;
     * clearing both flags makes the next request bind again.
     */
    public void unbind() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        if (mService != null || mBinding) {
            try {
                mContext.unbindService(this);
            } catch (IllegalArgumentException e) {
                MLog.w(TAG, "billing service was not bound");
            }
        }
        mService = null;
        mBinding = false;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Binding is over either way, so a request made from here on binds again or runs directly.
        mBinding = false;
        // A null binder cannot carry transactions, so the binding is dropped and every waiting
        // request gets its unavailable answer.
        if (service == null) {
            MLog.w(TAG, "billing service bound without an interface");
            unbind();
            failPendingRequests();
            return;
        }
        MLog.i(TAG, "billing service connected");
        mService = service;
        // The receiver goes up only once connected, because handling a broadcast sends further
        // requests to the service.
        registerReceiver();
        // The loop re-checks mService before each request; if it is cleared while draining, the
        // rest stay queued for the next connection.
        while (mService != null && !mPendingRequests.isEmpty()) {
            mPendingRequests.removeFirst().runOrFail();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        MLog.w(TAG, "billing service disconnected");
        // Only the binder is dropped; the receiver stays registered, and since mBinding is false
        // the next runRequest calls bindToMarketBillingService again.
        mService = null;
    }

    /**
     * Returns true both when the request ran (even if it then answered unavailable) and when it
     * was queued; returns false only after binding could not start, when every queued request, not
     * just this one, has been answered through onUnavailable.
     */
    private boolean runRequest(BillingRequest request) {
        if (mService != null) {
            request.runOrFail();
            return true;
        }
        mPendingRequests.add(request);
        if (mBinding || bindToMarketBillingService()) {
            return true;
        }
        failPendingRequests();
        return false;
    }

    /**
     * resolveService first checks that Google Play exports the service; bindService returning
     * false or throwing SecurityException leaves mBinding false, which runRequest treats as no
     * billing.
     */
    private boolean bindToMarketBillingService() {
        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(MARKET_PACKAGE);
        if (mContext == null || mContext.getPackageManager().resolveService(intent, 0) == null) {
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

    private void failPendingRequests() {
        while (!mPendingRequests.isEmpty()) {
            mPendingRequests.removeFirst().onUnavailable();
        }
    }

    /**
     * Every method shares these three keys, with API_VERSION fixed at 1.
     */
    private Bundle makeRequestBundle(String method) {
        Bundle request = new Bundle();
        request.putString(BILLING_REQUEST, method);
        request.putInt(API_VERSION, 1);
        request.putString(PACKAGE_NAME, mContext.getPackageName());
        return request;
    }

    /**
     * The service's one call: Bundle sendBillingRequest(Bundle).
     */
    private Bundle sendBillingRequest(Bundle request) throws RemoteException {
        // Throwing here rather than returning lets runOrFail route a lost connection to the
        // request's onUnavailable.
        if (mService == null) {
            throw new RemoteException("billing service is not connected");
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SERVICE_DESCRIPTOR);
            // The 1 marks a non-null Bundle argument, the way a generated Binder proxy marshals a
            // parcelable.
            data.writeInt(1);
            request.writeToParcel(data, 0);
            mService.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            reply.readException();
            // The reply carries an exception header, then a non-zero flag when a Bundle follows;
            // with no Bundle an empty one is returned, so callers read their defaults such as
            // RESULT_ERROR.
            return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : new Bundle();
        } finally {
            // Both parcels are recycled in finally, also when transact or readException throws.
            reply.recycle();
            data.recycle();
        }
    }

    private void registerReceiver() {
        // One receiver per binding; later connections reuse the registered one.
        if (mReceiver != null) {
            return;
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onBillingBroadcast(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_RESPONSE_CODE);
        filter.addAction(ACTION_NOTIFY);
        filter.addAction(ACTION_PURCHASE_STATE_CHANGED);
        // From API 33 the exported flag is given explicitly so broadcasts sent by Google Play's
        // package can still be delivered.
        if (Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
    }

    private void onBillingBroadcast(Intent intent) {
        String action = intent.getAction();
        if (ACTION_NOTIFY.equals(action)) {
            // Each notification is fetched on its own as a one-element array, through runRequest,
            // so it may wait for a bind.
            getPurchaseInformation(new String[] { intent.getStringExtra(EXTRA_NOTIFICATION_ID) });
        } else if (ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            purchaseStateChanged(intent.getStringExtra(EXTRA_SIGNED_DATA), intent.getStringExtra(EXTRA_SIGNATURE));
        } else if (ACTION_RESPONSE_CODE.equals(action)) {
            long requestId = intent.getLongExtra(EXTRA_REQUEST_ID, -1);
            int responseCode = intent.getIntExtra(EXTRA_RESPONSE_CODE, RESULT_ERROR);
            // remove both checks and consumes the id, so each purchase request forwards at most
            // one response code.
            if (mPurchaseRequestIds.remove(requestId)) {
                ResponseHandler.responseCodeReceived(responseCode);
            }
        }
    }

    private void getPurchaseInformation(final String[] notifyIds) {
        runRequest(new BillingRequest() {
            @Override
            void run() throws RemoteException {
                // A fresh random nonce per fetch; it stays in mKnownNonces until a signed reply
                // carrying it arrives.
                long nonce = RANDOM.nextLong();
                mKnownNonces.add(nonce);
                Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
                request.putLong(NONCE, nonce);
                request.putStringArray(NOTIFY_IDS, notifyIds);
                Bundle response = sendBillingRequest(request);
                MLog.i(TAG, "GET_PURCHASE_INFORMATION: " + response.getInt(RESPONSE_CODE, RESULT_ERROR));
            }

            @Override
            void onUnavailable() {
                // Google Play repeats the notification until it is confirmed.
                MLog.w(TAG, "purchase information not fetched");
            }
        });
    }

    /**
     * The signed data is {"nonce": n, "orders": [{"notificationId": ..., ...}]}; it must answer a
     * nonce of ours. The receipt is handed on before its notifications are confirmed.
     */
    private void purchaseStateChanged(String signedData, String signature) {
        ArrayList<String> notifyIds = new ArrayList<String>();
        try {
            JSONObject json = new JSONObject(signedData);
            // optLong gives 0 when "nonce" is missing, which matches only if 0 was sent; remove
            // consumes the nonce, so if nonce 42 was sent the first reply with 42 passes and a
            // second one is logged as unknown.
            if (!mKnownNonces.remove(json.optLong("nonce"))) {
                MLog.w(TAG, "purchase information with an unknown nonce");
                return;
            }
            JSONArray orders = json.optJSONArray("orders");
            // A missing "orders" array leaves notifyIds empty; the receipt is still handed on.
            for (int i = 0; orders != null && i < orders.length(); i++) {
                // Orders without a notificationId are skipped and so never confirmed.
                String notificationId = orders.getJSONObject(i).optString("notificationId", null);
                if (notificationId != null) {
                    notifyIds.add(notificationId);
                }
            }
        } catch (JSONException e) {
            MLog.e(TAG, "bad purchase information", e);
            return;
        }
        ResponseHandler.purchaseResponse(signedData, signature);
        // With no ids there is nothing to confirm, so no request is sent.
        if (!notifyIds.isEmpty()) {
            confirmNotifications(notifyIds.toArray(new String[notifyIds.size()]));
        }
    }

    /**
     * Goes through runRequest like any other call, so confirmation waits for a bind when
     * disconnected.
     */
    private void confirmNotifications(final String[] notifyIds) {
        runRequest(new BillingRequest() {
            @Override
            void run() throws RemoteException {
                Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
                request.putStringArray(NOTIFY_IDS, notifyIds);
                Bundle response = sendBillingRequest(request);
                MLog.i(TAG, "CONFIRM_NOTIFICATIONS: " + response.getInt(RESPONSE_CODE, RESULT_ERROR));
            }

            @Override
            void onUnavailable() {
                // Only logged; the notifications stay unconfirmed.
                MLog.w(TAG, "notifications not confirmed");
            }
        });
    }
}
