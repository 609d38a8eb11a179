/*
 * Only the request code travels in the alarm; title, text, icon and repeat rule are read from the
 * store at firing time, so a code removed in between shows nothing. Repeating notifications stay
 * stored so that their later alarms still find them.
 */
package com.ralnevan.android.cn.localnotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ralnevan.android.cn.localnotification.db.DBHelper;
import com.ralnevan.android.utils.MLog;

/**
 * Reached by the alarms of RalnevanLocalNotificationManager: shows the stored notification of the
 * request code (nothing when it was removed meanwhile), with the request code as notification id;
 * a tap opens the game. A notification set once is removed from the store after it is shown.
 */
public class RalnevanLocalNotificationReceiver extends BroadcastReceiver {

	private static final String TAG = "RalnevanLocalNotificationReceiver";

	private static final String CHANNEL_ID = "ralnevan_local_notification";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra reads as 0, which is then looked up like any other code.
		int requestCode = intent.getIntExtra(RalnevanLocalNotificationManager.EXTRA_REQUEST_CODE, 0);
		RalnevanLocalNotification stored = RalnevanLocalNotificationManager.find(context, requestCode);
		if (stored == null) {
			MLog.d(TAG, "local notification " + requestCode + " is not stored");
			return;
		}

		NotificationManager nm = RalnevanLocalNotificationManager.getNotificationManager(context);
		Notification.Builder builder;
		// From Android O a notification must name a channel, so the channel is created before the
		// builder that uses it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "通知",
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// The icon falls back twice: an iconResourceId of 0 gives the app's icon, and an app whose
		// icon is 0 gives the system info icon.
		int icon = stored.getIconResourceId() > 0 ? stored.getIconResourceId() : context.getApplicationInfo().icon;
		builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
				.setContentTitle(stored.getTitle())
				.setContentText(stored.getText())
				.setTicker(stored.getText())
				.setWhen(System.currentTimeMillis())
				.setDefaults(Notification.DEFAULT_SOUND)
				.setAutoCancel(true);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Without a launch activity the notification still shows, but a tap only dismisses it
		// through auto-cancel.
		if (launch != null) {
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				flags |= PendingIntent.FLAG_IMMUTABLE;
			}
			builder.setContentIntent(PendingIntent.getActivity(context, requestCode, launch, flags));
		}
		// The request code as id lets a later alarm with the same code replace this one and lets
		// removeLocalNotification cancel it.
		nm.notify(requestCode, builder.build());
		MLog.d(TAG, "local notification " + requestCode + " shown");

		if (stored.getRepeat() == RalnevanLocalNotification.REPEAT_NONE) {
			DBHelper.getInstance(context).del(stored);
		}
	}
}
