/*
 * Runs one in-app purchase at a time through a singleton whose mPurchasing flag spans the
 * asynchronous steps. purchaseItem registers an observer and then asks mBillingService whether
 * billing is supported. The observer's answer either shows an error or calls
 * PurchaseController.requestPurchase. That purchase's onDismiss unregisters the observer, stores
 * the result in isPruchaseSuccess, clears the flag and notifies the caller. Each error path ends
 * in the caller's onDismiss once the error dialog is closed.
 */
package com.ralnevan.android.iab;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.PurchaseController;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.mobagexpromotion.ActivityStorage;

/**
 * Google in-app billing purchase started from the community page: checks that billing is
 * supported, then buys through PurchaseController. One purchase at a time. When the purchase ends,
 * isPruchaseSuccess tells whether it was paid (the server accepted its receipt), and the
 * OnDialogComplete is called.
 */
public class Billing {
    private static final String TAG = "Billing";

    private static Billing sInstance = null;

    /**
     * Reset to false when each purchase starts, and set just before onComplete runs, so callers
     * read it from inside their onDismiss.
     */
    public boolean isPruchaseSuccess = false;

    private boolean mPurchasing = false;
    /**
     * Created on first use and reused. Its context is replaced with the current activity on each
     * purchase.
     */
    private RalnevanBillingService mBillingService;

    private Billing() {
    }

    public static synchronized Billing getInstance() {
        if (sInstance == null) {
            sInstance = new Billing();
        }
        return sInstance;
    }

    public void purchaseItem(final String productId, final String transType, final String unitPrice,
            final Service.OnDialogComplete onComplete) {
        final Activity activity = ActivityStorage.getInstance().getCurrent();
        // Without an activity there is nothing to show a dialog on, so the caller is released at
        // once.
        if (activity == null) {
            MLog.e(TAG, "no activity to purchase from");
            onComplete.onDismiss();
            return;
        }
        // A concurrent request only gets the busy dialog and does not touch the running purchase
        // or its flags.
        if (mPurchasing) {
            showError(activity, "mbga_" + TAG + "_busy", onComplete);
            return;
        }
        mPurchasing = true;
        isPruchaseSuccess = false;
        if (mBillingService == null) {
            mBillingService = new RalnevanBillingService();
        }
        mBillingService.setContext(activity);

        // mAnswered makes this observer act on the first billing-support answer only.
        ResponseHandler.register(new RalnevanPurchaseObserver(activity, new Handler(Looper.getMainLooper())) {
            private boolean mAnswered = false;

            @Override
            protected void onBillingSupported(boolean supported) {
                if (mAnswered) {
                    return;
                }
                mAnswered = true;
                final RalnevanPurchaseObserver observer = this;
                // The flag is cleared before the error shows, so a new purchase can start even
                // while the dialog is open.
                if (!supported) {
                    ResponseHandler.unregister(observer);
                    mPurchasing = false;
                    showError(activity, "mbga_" + TAG + "_supported", onComplete);
                    return;
                }
                // The observer stays registered so that the buy page starts from this activity.
                PurchaseController.getInstance().requestPurchase(mBillingService, null, productId, transType, unitPrice,
                        new Service.OnDialogComplete() {
                            @Override
                            public void onDismiss() {
                                ResponseHandler.unregister(observer);
                                // The result is read before mPurchasing is cleared and before
                                // onComplete, so the caller sees this purchase's outcome.
                                isPruchaseSuccess = PurchaseController.getInstance().isPurchaseAccepted();
                                mPurchasing = false;
                                onComplete.onDismiss();
                            }
                        });
            }
        });
        // The observer is registered above, before this check, so it is in place to receive the
        // answer.
        mBillingService.checkBillingSupported();
    }

    /**
     * messageName is a full resource name, built for example as "mbga_" + "Billing" + "_busy" =
     * "mbga_Billing_busy". The caller is released when OK is pressed, or at once if the dialog
     * cannot be shown.
     */
    private void showError(Activity activity, String messageName, final Service.OnDialogComplete onComplete) {
        RalnevanResource resource = RalnevanResource.getInstance();
        try {
            ConfirmDialogController.getInstance().showConfirmOkDialog(resource.getString("mbga_" + TAG + "_errorTitle"),
                    resource.getString(messageName), activity.getString(android.R.string.ok),
                    new ConfirmDialogController.ConfirmOnClickListener() {
                        @Override
                        public void onClick() {
                            onComplete.onDismiss();
                        }
                    });
        } catch (SDKException e) {
            MLog.e(TAG, "cannot show the billing error", e);
            onComplete.onDismiss();
        }
    }
}
