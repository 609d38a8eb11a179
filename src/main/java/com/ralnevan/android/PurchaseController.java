/*
 * Drives one Google Play purchase at a time through a single shared instance. requestPurchase
 * stores the caller's completion callback, Google Play's response code and signed receipt arrive
 * through onRequestPurchaseResponse and onPurchaseStateChange, and finishPurchase hands that
 * callback its one onDismiss. Each receipt is written to a private preferences file keyed by its
 * signature before a background thread posts it to the server. It is removed only once the server
 * has answered, so receipts that failed to send stay stored for checkOrphanedReceipt and
 * resendOrphanedReceipts. Results are applied on the main thread through a handler, which also
 * owns the toasts and the callback.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.iab.RalnevanBillingService;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.mobagexpromotion.ActivityStorage;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Google in-app billing purchases: asks the billing service for a purchase and sends each receipt
 * that Google Play hands back to the platform's IAB server. A receipt that cannot be sent (no
 * network) is kept as orphaned until checkOrphanedReceipt resends it. The purchase's
 * OnDialogComplete is called once when the purchase ends, paid or not.
 */
public class PurchaseController {
    /**
     * Besides logging, TAG forms the resource key of every toast and dialog string, so renaming it
     * changes which strings are looked up.
     */
    private static final String TAG = "PurchaseController";
    /**
     * Each entry maps a receipt's signature to its signed data, so a receipt delivered twice takes
     * one entry.
     */
    private static final String RECEIPTS = "ralnevan_iab_receipts";
    private static final String RECEIPT_PATH = "/_iab_receipt";
    /**
     * Used for both the connect and the read timeout, so one send can wait up to about a minute in
     * total.
     */
    private static final int TIMEOUT = 30 * 1000;

    /**
     * Outcomes of sendReceipt; only RECEIPT_NOT_SENT keeps the stored receipt.
     */
    private static final int RECEIPT_ACCEPTED = 0;
    private static final int RECEIPT_REJECTED = 1;
    private static final int RECEIPT_NOT_SENT = 2;

    private static PurchaseController sInstance = null;

    /**
     * Bound to the main looper so that the outcome of a background send sets the flag, shows
     * toasts and calls the callback on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Held only between requestPurchase and finishPurchase; a new requestPurchase replaces a
     * callback that is still pending.
     */
    private Service.OnDialogComplete mOnComplete;
    private boolean mPurchaseAccepted;

    private PurchaseController() {
    }

    public static synchronized PurchaseController getInstance() {
        if (sInstance == null) {
            sInstance = new PurchaseController();
        }
        return sInstance;
    }

    /**
     * The order id goes to Google Play as the purchase's developer payload, so it comes back in the
     * signed receipt.
     */
    public void requestPurchase(RalnevanBillingService service, String orderId, String productId, String type,
            String unitPrice, Service.OnDialogComplete onComplete) {
        MLog.i(TAG, "requestPurchase order " + orderId + " product " + productId + " type " + type + " price " + unitPrice);
        mOnComplete = onComplete;
        // Reset here so isPurchaseAccepted reports only on this purchase.
        mPurchaseAccepted = false;
        if (!service.requestPurchase(productId, orderId)) {
            MLog.w(TAG, "billing service is not available");
        }
    }

    /**
     * Whether the server accepted the receipt of the last purchase.
     */
    public boolean isPurchaseAccepted() {
        return mPurchaseAccepted;
    }

    /**
     * Google Play's answer to the purchase request. On RESULT_OK the receipt follows.
     */
    public void onRequestPurchaseResponse(int responseCode) {
        MLog.i(TAG, "purchase response " + responseCode);
        // A success code ends nothing here: the receipt comes later through onPurchaseStateChange,
        // which calls finishPurchase itself.
        if (responseCode == RalnevanBillingService.RESULT_OK) {
            return;
        }
        // A cancel by the user ends the purchase quietly; any other failure code also shows the
        // purchase error toast.
        if (responseCode != RalnevanBillingService.RESULT_USER_CANCELED) {
            showToast("mbga_" + TAG + "_onPurchaseError");
        }
        finishPurchase();
    }

    /**
     * A receipt from Google Play: it is kept until the server has answered, then sent.
     */
    public void onPurchaseStateChange(final String signedData, final String signature) {
        final Context context = getContext();
        // Stored before sending, so if the send fails or the process dies the receipt is still on
        // disk for checkOrphanedReceipt. Without a current activity nothing is stored.
        if (context != null) {
            getReceipts(context).edit().putString(signature, signedData).commit();
        }
        // The HTTP post runs off the main thread; the captured context is the application context,
        // so the thread holds no activity.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int result = sendReceipt(signedData, signature);
                // Accepted and rejected both remove the receipt, since the server has answered;
                // only a failed send keeps it for a later retry.
                if (result != RECEIPT_NOT_SENT && context != null) {
                    getReceipts(context).edit().remove(signature).commit();
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == RECEIPT_ACCEPTED) {
                            mPurchaseAccepted = true;
                        } else if (result == RECEIPT_REJECTED) {
                            showToast("mbga_" + TAG + "_onPurchaseError");
                        } else {
                            showToast("mbga_" + TAG + "_onNetWorkError");
                        }
                        // Every outcome ends the purchase, so the callback runs once whether the
                        // receipt was accepted, rejected or not sent.
                        finishPurchase();
                    }
                });
            }
        }).start();
    }

    /**
     * If receipts are kept that the server has not received, asks the user to send them now.
     */
    public void checkOrphanedReceipt() {
        final Context context = getContext();
        // Nothing is asked when there is no activity to show the dialog or no receipt is stored.
        if (context == null || getReceipts(context).getAll().isEmpty()) {
            return;
        }
        RalnevanResource resource = RalnevanResource.getInstance();
        try {
            ConfirmDialogController.getInstance().showConfirmOkDialog(
                    resource.getString("mbga_" + TAG + "_checkOrphanedReceipt_title"),
                    resource.getString("mbga_" + TAG + "_checkOrphanedReceipt_msg"),
                    resource.getString("mbga_" + TAG + "_checkOrphanedReceipt_button"),
                    new ConfirmDialogController.ConfirmOnClickListener() {
                        @Override
                        public void onClick() {
                            // Uses the context captured when the dialog was built, not a fresh
                            // lookup, as the current activity may have changed by the time the
                            // user taps.
                            resendOrphanedReceipts(context);
                        }
                    });
        } catch (SDKException e) {
            MLog.e(TAG, "cannot show the orphaned receipt dialog", e);
        }
    }

    private void resendOrphanedReceipts(final Context context) {
        showToast("mbga_" + TAG + "_resendOrphanedReceipt");
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences receipts = getReceipts(context);
                // Receipts are sent one after another; the first that cannot be sent stops the
                // loop, leaving it and the ones not yet tried stored for the next check.
                for (Map.Entry<String, ?> receipt : receipts.getAll().entrySet()) {
                    int result = sendReceipt(String.valueOf(receipt.getValue()), receipt.getKey());
                    if (result == RECEIPT_NOT_SENT) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showToast("mbga_" + TAG + "_onNetWorkError");
                            }
                        });
                        return;
                    }
                    // Removed after any server answer, accepted or rejected, as in
                    // onPurchaseStateChange.
                    receipts.edit().remove(receipt.getKey()).commit();
                }
            }
        }).start();
    }

    private void finishPurchase() {
        // The field is cleared before onDismiss runs, so a second finish, for example an error
        // response followed by a receipt, does nothing, and a purchase started from inside
        // onDismiss keeps its new callback.
        Service.OnDialogComplete onComplete = mOnComplete;
        mOnComplete = null;
        if (onComplete != null) {
            onComplete.onDismiss();
        }
    }

    /**
     * POST {IAB API}/_iab_receipt with signed_data, signature, app_id and user_id (and the web
     * session's cookies). HTTP 200 means the server accepted the receipt, another status that it
     * rejected it.
     */
    private int sendReceipt(String signedData, String signature) {
        HttpURLConnection connection = null;
        try {
            String url = ServerConfig.getInstance().getIabApiUrl() + RECEIPT_PATH;
            // Each value is URL-encoded because values may contain '+', '=' or '&', which would
            // otherwise alter or split the form fields.
            String body = "signed_data=" + URLEncoder.encode(signedData, "UTF-8")
                    + "&signature=" + URLEncoder.encode(signature, "UTF-8")
                    + "&app_id=" + URLEncoder.encode(String.valueOf(Platform.getInstance().getAppId()), "UTF-8")
                    + "&user_id=" + URLEncoder.encode(String.valueOf(Platform.getInstance().getUserId()), "UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The cookies the web views hold for this URL go along with the form, so the post
            // carries the same cookies as the pages.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            MLog.i(TAG, "receipt sent: HTTP " + status);
            // Any status other than 200, including redirects and server errors, counts as a
            // rejection and so deletes the stored receipt.
            return status == HttpURLConnection.HTTP_OK ? RECEIPT_ACCEPTED : RECEIPT_REJECTED;
        } catch (IOException e) {
            MLog.w(TAG, "receipt not sent", e);
            return RECEIPT_NOT_SENT;
        } catch (SDKException e) {
            MLog.w(TAG, "receipt not sent", e);
            return RECEIPT_NOT_SENT;
        } finally {
            // Runs on every path, including the returns from the catch blocks.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void showToast(String name) {
        Context context = getContext();
        if (context != null) {
            Toast.makeText(context, RalnevanResource.getInstance().getString(name), Toast.LENGTH_LONG).show();
        }
    }

    private static SharedPreferences getReceipts(Context context) {
        return context.getSharedPreferences(RECEIPTS, Context.MODE_PRIVATE);
    }

    private static Context getContext() {
        Activity activity = ActivityStorage.getInstance().getCurrent();
        // The application context stays usable on background threads after the activity goes away;
        // null means no activity is current.
        return activity == null ? null : activity.getApplicationContext();
    }
}
