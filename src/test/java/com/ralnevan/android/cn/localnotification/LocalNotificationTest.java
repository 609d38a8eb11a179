/*
 * Runs the SDK's local notification calls under Robolectric and checks each stage against the
 * shadowed alarm and notification managers and the DBHelper store. The one test sets a once, a
 * weekly and a daily notification, then checks the stored request codes and each alarm's interval
 * and trigger time. It then fires the once alarm and expects its title and text to be shown and
 * its row to be gone, and finally removes one and then all notifications. The helpers build
 * notifications, read the stored codes, find an alarm by the request code in its intent and
 * compare local clock times.
 */
package com.ralnevan.android.cn.localnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.localnotification.db.DBHelper;

import example.Host;

/** Local notifications as a game sets them through the SDK: stored, scheduled, shown, removed. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	/**
	 * The alarm and notification managers come from this Robolectric application, so shadowOf on
	 * them lists exactly what the SDK scheduled and posted here.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	private final NotificationManager shown = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void newProcess() {
		// The store's container is process-wide and would stay on a previous test's file.
		DBHelper.getInstance(app).close();
	}

	@Test
	public void onceWeeklyAndDailyAreStoredScheduledShownAndRemoved() throws Exception {
		Host.startGame("CN", null);
		// As UnityProxy passes the game's calls on, with the current activity.
		Activity game = Ralnevan.getCurrentActivity();
		// Read before scheduling, so the once alarm can be bounded below: its trigger must lie
		// after this moment and at most one day later.
		long now = System.currentTimeMillis();
		RalnevanLocalNotificationManager.setOnce(game, 1, notification(8, 30, "体力已满", "快回来继续冒险"));
		RalnevanLocalNotificationManager.setRepeatingDayOfWeek(game, 2, Calendar.MONDAY,
				notification(20, 0, "周一活动", "活动开始了"));
		RalnevanLocalNotificationManager.setRepeatingEveryDay(game, 3, notification(12, 0, "午餐体力", "领取午餐体力"), 1);

		// storedCodes sorts the codes, so this holds whatever order the store returns its rows in.
		assertEquals(List.of(1, 2, 3), storedCodes());
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
		assertEquals(3, scheduled.size());
		ShadowAlarmManager.ScheduledAlarm once = alarm(1);
		// An interval of 0 marks a one-shot alarm, while the other two carry their repeat period.
		assertEquals(0, once.getIntervalMs());
		assertTime(once.getTriggerAtMs(), 8, 30);
		// The next 8:30 is never more than a day away; at 9:00, for example, it is tomorrow's
		// 8:30, 23.5 hours on.
		assertTrue(once.getTriggerAtMs() > now && once.getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY);
		ShadowAlarmManager.ScheduledAlarm weekly = alarm(2);
		assertEquals(7 * AlarmManager.INTERVAL_DAY, weekly.getIntervalMs());
		assertTime(weekly.getTriggerAtMs(), 20, 0);
		assertEquals(Calendar.MONDAY, calendar(weekly.getTriggerAtMs()).get(Calendar.DAY_OF_WEEK));
		ShadowAlarmManager.ScheduledAlarm daily = alarm(3);
		assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
		assertTime(daily.getTriggerAtMs(), 12, 0);
		// With the trailing argument 1, the test expects the first daily alarm on tomorrow's date
		// even when today's noon is still ahead; on 31 December the day-of-year comparison still
		// matches, as both sides give 1.
		Calendar tomorrow = calendar(now);
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), calendar(daily.getTriggerAtMs()).get(Calendar.DAY_OF_YEAR));

		shadowOf(alarms).fireAlarm(once);
		// Showing the notification is not synchronous with firing the alarm, so the test polls for
		// up to 10000 ms.
		Host.idleUntil("the notification", () -> shadowOf(shown).getNotification(1) != null, 10000);
		Notification n = shadowOf(shown).getNotification(1);
		assertEquals("体力已满", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("快回来继续冒险", n.extras.getString(Notification.EXTRA_TEXT));
		// The once notification leaves the store after it is shown, while the two repeating ones
		// stay.
		assertEquals(List.of(2, 3), storedCodes());

		RalnevanLocalNotificationManager.removeLocalNotification(game, 2);
		assertNull(alarm(2));
		assertEquals(List.of(3), storedCodes());
		// An alarm that was already under way shows nothing once its notification is removed.
		weekly.operation.send();
		// A short idle gives the in-flight broadcast time to be handled before checking that
		// nothing was posted.
		Host.idleFor(200);
		assertNull(shadowOf(shown).getNotification(2));

		RalnevanLocalNotificationManager.removeAllNotification(game);
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertTrue(storedCodes().isEmpty());
	}

	private static RalnevanLocalNotification notification(int hour, int minute, String title, String text) {
		RalnevanLocalNotification n = new RalnevanLocalNotification();
		n.setStartTime(hour, minute);
		n.setNotification(title, text);
		return n;
	}

	private List<Integer> storedCodes() {
		List<Integer> codes = new ArrayList<Integer>();
		// Every stored row comes back, whatever its type, and only the request codes are kept.
		for (RalnevanLocalNotification n : DBHelper.getInstance(app).queryAll(new RalnevanLocalNotification())) {
			codes.add(n.getRequestCode());
		}
		// A null comparator sorts the codes in natural order, so lists compare by content.
		codes.sort(null);
		return codes;
	}

	/** The scheduled alarm whose intent carries this request code, or null. */
	private ShadowAlarmManager.ScheduledAlarm alarm(int requestCode) {
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
			// The default of -1 keeps alarms whose intent has no request code from matching; a
			// cancelled alarm is not in the list, so the method returns null for it.
			if (shadowOf(a.operation).getSavedIntent()
					.getIntExtra(RalnevanLocalNotificationManager.EXTRA_REQUEST_CODE, -1) == requestCode) {
				return a;
			}
		}
		return null;
	}

	private static Calendar calendar(long millis) {
		// Uses the default time zone, so hour, minute and day checks are in local time.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c;
	}

	private static void assertTime(long millis, int hour, int minute) {
		Calendar c = calendar(millis);
		assertEquals(hour, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(minute, c.get(Calendar.MINUTE));
	}
}
