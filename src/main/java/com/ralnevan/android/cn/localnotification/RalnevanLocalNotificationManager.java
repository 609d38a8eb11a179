package com.ralnevan.android.cn.localnotification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ralnevan.android.cn.localnotification.db.DBHelper;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Sets and removes the local notifications that a game asks for through UnityProxy. Each one is
 * stored through DBHelper and scheduled with AlarmManager under its request code; at the time,
 * RalnevanLocalNotificationReceiver shows it. A request code already in use is replaced.
 */
public class RalnevanLocalNotificationManager {

	private static final String TAG = "RalnevanLocalNotificationManager";

	public static final String EXTRA_REQUEST_CODE = "requestCode";

	/**
	 * Shows the notification once, at the next hour:minute.
	 */
	public static void setOnce(Context context, int requestCode, RalnevanLocalNotification notification) {
		notification.setSchedule(requestCode, RalnevanLocalNotification.REPEAT_NONE, 0, 0);
		set(context, notification, nextTime(notification.getHour(), notification.getMinute(), 0, 0), 0);
	}

	/**
	 * Shows the notification every week at hour:minute on dayNum, a java.util.Calendar day of week
	 * (1 = Sunday to 7 = Saturday).
	 */
	public static void setRepeatingDayOfWeek(Context context, int requestCode, int dayNum,
			RalnevanLocalNotification notification) {
		notification.setSchedule(requestCode, RalnevanLocalNotification.REPEAT_DAY_OF_WEEK, dayNum, 0);
		set(context, notification, nextTime(notification.getHour(), notification.getMinute(), dayNum, 0),
				AlarmManager.INTERVAL_DAY * 7);
	}

	/**
	 * Shows the notification every day at hour:minute, the first time dayDelay days from today (or
	 * the day after, when that time has passed).
	 */
	public static void setRepeatingEveryDay(Context context, int requestCode, RalnevanLocalNotification notification,
			int dayDelay) {
		notification.setSchedule(requestCode, RalnevanLocalNotification.REPEAT_EVERY_DAY, 0, dayDelay);
		set(context, notification, nextTime(notification.getHour(), notification.getMinute(), 0, dayDelay),
				AlarmManager.INTERVAL_DAY);
	}

	/**
	 * Cancels the alarm, drops the stored notification and takes it off the status bar if shown.
	 */
	public static void removeLocalNotification(Context context, int requestCode) {
		MLog.d(TAG, "remove local notification " + requestCode);
		unschedule(context, requestCode);
		getNotificationManager(context).cancel(requestCode);
	}

	public static void removeAllNotification(Context context) {
		MLog.d(TAG, "remove all local notifications");
		DBHelper db = DBHelper.getInstance(context);
		for (RalnevanLocalNotification stored : db.queryAll(new RalnevanLocalNotification())) {
			getAlarmManager(context).cancel(getPendingIntent(context, stored.getRequestCode()));
			getNotificationManager(context).cancel(stored.getRequestCode());
		}
		db.delAll(new RalnevanLocalNotification());
	}

	/**
	 * The stored notification with this request code, or null when it was removed.
	 */
	static RalnevanLocalNotification find(Context context, int requestCode) {
		ArrayList<RalnevanLocalNotification> all = DBHelper.getInstance(context).queryAll(
				new RalnevanLocalNotification());
		for (RalnevanLocalNotification stored : all) {
			if (stored.getRequestCode() == requestCode) {
				return stored;
			}
		}
		return null;
	}

	private static void unschedule(Context context, int requestCode) {
		getAlarmManager(context).cancel(getPendingIntent(context, requestCode));
		DBHelper db = DBHelper.getInstance(context);
		for (RalnevanLocalNotification stored : db.queryAll(new RalnevanLocalNotification())) {
			if (stored.getRequestCode() == requestCode) {
				db.del(stored);
			}
		}
	}

	private static void set(Context context, RalnevanLocalNotification notification, long triggerAtMillis,
			long intervalMillis) {
		int requestCode = notification.getRequestCode();
		unschedule(context, requestCode);
		DBHelper.getInstance(context).save(notification);

		PendingIntent pi = getPendingIntent(context, requestCode);
		if (intervalMillis > 0) {
			getAlarmManager(context).setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, intervalMillis, pi);
		} else {
			getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
		}
		MLog.d(TAG, "local notification " + requestCode + " at " + triggerAtMillis + ", every " + intervalMillis
				+ " ms");
	}

	/**
	 * The first time after now at hour:minute, dayDelay days from today at the earliest, and on
	 * dayOfWeek when it is not 0.
	 */
	static long nextTime(int hour, int minute, int dayOfWeek, int dayDelay) {
		Calendar calendar = Calendar.getInstance();
		long now = calendar.getTimeInMillis();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DAY_OF_YEAR, dayDelay);
		if (dayOfWeek != 0) {
			calendar.add(Calendar.DAY_OF_YEAR, (dayOfWeek - calendar.get(Calendar.DAY_OF_WEEK) + 7) % 7);
		}
		if (calendar.getTimeInMillis() <= now) {
			calendar.add(Calendar.DAY_OF_YEAR, dayOfWeek != 0 ? 7 : 1);
		}
		return calendar.getTimeInMillis();
	}

	private static PendingIntent getPendingIntent(Context context, int requestCode) {
		Intent intent = new Intent(context, RalnevanLocalNotificationReceiver.class);
		intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		return PendingIntent.getBroadcast(context, requestCode, intent, flags);
	}

	private static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	static NotificationManager getNotificationManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
