/*
 * Handles connectivity broadcasts: it logs the active network and starts DmService when Wi-Fi is
 * connected and DmService.bAutoDownloadUnderWifi is set.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralnevan.android.utils.MLog;

public class ConnectionChangeReceiver extends BroadcastReceiver {
	private static final String TAG = "ConnectionChangeReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mMobile = null;
		// A failed mobile-network lookup is logged and leaves mMobile null, so only the Wi-Fi
		// branch can act.
		try {
			mMobile= connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		} catch (Exception e) {
			MLog.e(TAG, e.toString());
		}

		if (activeNetInfo != null) {
			MLog.i(TAG, "Active Network Type : " + activeNetInfo.getTypeName());
		} 
		// Wi-Fi is checked first, so when both networks are connected only the Wi-Fi branch runs;
		// the mobile branch only logs.
		if (mWifi != null && mWifi.isConnected()) {
			MLog.i(TAG, "WIFI On!");
			if (DmService.bAutoDownloadUnderWifi) {
				context.startService(new Intent(context, DmService.class));
			}
		} else if (mMobile != null && mMobile.isConnected()) {
			MLog.i(TAG, "WIFI Off!");
		}
	}
}
