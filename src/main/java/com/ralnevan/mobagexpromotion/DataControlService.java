/*
 * Runs a repeating task on a Handler that reloads promotions from the server. The first run comes
 * two minutes after onCreate. Each run then either loads data, when the stored interval has
 * passed, or takes the stored load duration as the next delay, and then posts itself again.
 * onStart sets the flag that keeps the cycle going and onDestroy clears it, so the first run after
 * destruction stops rescheduling.
 */
package com.ralnevan.mobagexpromotion;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.ralnevan.mobagexpromotion.data.ServerData;
import com.ralnevan.mobagexpromotion.utils.MLog;
import com.ralnevan.mobagexpromotion.utils.MXPPreferencesUtils;

public class DataControlService extends Service{

    private Handler handler;
    public static final String ACTION="com.ralnevan.mobagexpromotion.DataControlService";
    private static final String TAG = "RalnevanXPromotionService";


    /**
     * Milliseconds: 120000 is two minutes before the first run, and cycleTime starts at 1800000,
     * thirty minutes, until a run replaces it.
     */
    private long startDelay = 120000l;
    private long cycleTime = 1800000l;

    private boolean loadData = true;

    @Override
    public void onCreate() {
        super.onCreate();
        MLog.i(TAG, "Service onCreate");
        handler=new Handler();
        handler.postAtTime(new ReloadTask(), SystemClock.uptimeMillis()+startDelay);
    }

    @Override
    public IBinder onBind(Intent intent) {
        MLog.i(TAG, "Service onBind");
        return null;
    }

    @Override
    @Deprecated
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        MLog.i(TAG, "Service onStart");
        loadData = true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        MLog.i(TAG, "Service onDestroy");
        loadData = false;
    }

    class ReloadTask implements Runnable {

        @Override
        public void run() {
            try {
            if (loadData) {
                if (MXPPreferencesUtils.isLoadIntervalOver(getApplicationContext())) {
                    // cycleTime is left untouched here, so after a load the next delay is the last
                    // value set, thirty minutes at first.
                    ServerData.loadPromotionsFromServer(getApplicationContext());
                } else {
                    // The delay is never below 60000 ms: a stored 30000 gives one minute, while
                    // 90000 stays 90000.
                    cycleTime = MXPPreferencesUtils.getLoadDuration(getApplicationContext()) > 60000l ?
                            MXPPreferencesUtils.getLoadDuration(getApplicationContext()) : 60000l;
                }
                handler.postDelayed(this, cycleTime);
            }
            } catch (Exception e) {
                MLog.e(TAG, "The X-Promotion application is closed!");
            }
        }
    }
}
