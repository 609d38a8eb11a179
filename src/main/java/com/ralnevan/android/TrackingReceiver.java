package com.ralnevan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralnevan.android.utils.MLog;

/**
 * Keeps the install referrer that the market broadcasts after installation. The login
 * controller sends it as cookie SP_SDK_INSTALL_REFERRER until clear() drops it when the
 * platform stops, so it is reported with the session that follows the install.
 */
public class TrackingReceiver extends BroadcastReceiver {
    private static final String TAG = "TrackingReceiver";

    public static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
    private static final String EXTRA_REFERRER = "referrer";
    private static final String PREFS_NAME = "ralnevan_tracking";
    private static final String KEY_REFERRER = "install_referrer";

    private static Context sContext = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_INSTALL_REFERRER.equals(intent.getAction())) {
            String referrer = intent.getStringExtra(EXTRA_REFERRER);
            MLog.d(TAG, "install referrer:" + referrer);
            sContext = context.getApplicationContext();
            getPreferences(sContext).edit().putString(KEY_REFERRER, referrer).commit();
        }
    }

    /**
     * @return the stored referrer, or null if none was received or it was cleared
     */
    public static String getInstallReferrer(Context context) {
        sContext = context.getApplicationContext();
        return getPreferences(sContext).getString(KEY_REFERRER, null);
    }

    /**
     * Drops the stored referrer.
     */
    public static void clear() {
        if (sContext != null) {
            getPreferences(sContext).edit().remove(KEY_REFERRER).commit();
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
