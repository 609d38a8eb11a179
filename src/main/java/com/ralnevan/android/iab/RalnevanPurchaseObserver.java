/*
 * Bridges ResponseHandler to one activity. ResponseHandler calls postBillingSupported from
 * whichever thread answered, and the answer is reposted to the handler's thread before
 * onBillingSupported forwards it to Platform; startBuyPageActivity launches Google Play's buy page
 * from the activity.
 */
package com.ralnevan.android.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.ralnevan.android.Platform;
import com.ralnevan.android.utils.MLog;

/**
 * Receives billing answers for an activity: the billing-support answer goes to the Platform on the
 * handler's thread, and Google Play's buy page is started from the activity.
 */
public class RalnevanPurchaseObserver {
    private static final String TAG = "RalnevanPurchaseObserver";

    private final Activity mActivity;
    private final Handler mHandler;

    public RalnevanPurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    void postBillingSupported(final boolean supported) {
        // Reposting keeps Platform's callback on the handler's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onBillingSupported(supported);
            }
        });
    }

    protected void onBillingSupported(boolean supported) {
        Platform.getInstance().onBillingSupported(supported);
    }

    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        try {
            // Started without a request code, so no activity result comes back; the user's choice
            // arrives as a RESPONSE_CODE broadcast instead, and a launch failure is reported as
            // RESULT_ERROR.
            mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            MLog.e(TAG, "cannot start the buy page", e);
            ResponseHandler.responseCodeReceived(RalnevanBillingService.RESULT_ERROR);
        }
    }
}
