package com.ralnevan.android.iab;

import android.app.PendingIntent;
import android.content.Intent;

import com.ralnevan.android.PurchaseController;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;

/**
 * Hands what Google Play's billing service answers (through RalnevanBillingService) to the
 * registered purchase observers (billing support, the buy page) and to PurchaseController (the
 * answer to a purchase request, the purchase receipts).
 */
public class ResponseHandler {
    private static final String TAG = "ResponseHandler";

    private static final ArrayList<RalnevanPurchaseObserver> sPurchaseObservers = new ArrayList<RalnevanPurchaseObserver>();

    public static synchronized void register(RalnevanPurchaseObserver observer) {
        if (!sPurchaseObservers.contains(observer)) {
            sPurchaseObservers.add(observer);
        }
    }

    public static synchronized void unregister(RalnevanPurchaseObserver observer) {
        sPurchaseObservers.remove(observer);
    }

    static void checkBillingSupportedResponse(boolean supported) {
        ArrayList<RalnevanPurchaseObserver> observers;
        synchronized (ResponseHandler.class) {
            observers = new ArrayList<RalnevanPurchaseObserver>(sPurchaseObservers);
        }
        for (RalnevanPurchaseObserver observer : observers) {
            observer.postBillingSupported(supported);
        }
    }

    /**
     * Google Play's buy page is started from the activity of the observer registered last.
     */
    static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
        RalnevanPurchaseObserver observer = null;
        synchronized (ResponseHandler.class) {
            if (!sPurchaseObservers.isEmpty()) {
                observer = sPurchaseObservers.get(sPurchaseObservers.size() - 1);
            }
        }
        if (observer == null) {
            MLog.e(TAG, "no purchase observer to show the buy page");
            responseCodeReceived(RalnevanBillingService.RESULT_ERROR);
            return;
        }
        observer.startBuyPageActivity(pendingIntent, intent);
    }

    static void responseCodeReceived(int responseCode) {
        PurchaseController.getInstance().onRequestPurchaseResponse(responseCode);
    }

    static void purchaseResponse(String signedData, String signature) {
        PurchaseController.getInstance().onPurchaseStateChange(signedData, signature);
    }
}
