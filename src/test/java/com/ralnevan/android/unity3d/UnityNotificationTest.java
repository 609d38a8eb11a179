/*
 * Tests the bridge's push and local notifications as Unity calls them. The push test logs in,
 * waits for Initialization to upload a token, sends a push to the same user, and rebuilds the
 * device-side Intent from the payload the server kept. It then hands that Intent to
 * C2DMBaseReceiver and checks Unity's message and the status bar, then turns pushes off and on.
 * The local test schedules three alarms, checks their intervals and first trigger times, fires one
 * and removes the rest. The hooks close the local notification store before each test and clear
 * the receiver's listener after it.
 */
package com.ralnevan.android.unity3d;

import static com.ralnevan.android.unity3d.UnityCalls.assertAnswer;
import static com.ralnevan.android.unity3d.UnityCalls.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cn.ralnevan.g12000126.uc.R;

import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.cn.localnotification.RalnevanLocalNotificationManager;
import com.ralnevan.android.cn.localnotification.db.DBHelper;
import com.unity3d.player.UnityPlayer;

import example.GameActivity;
import example.Host;
import localserver.LocalServer;
import localserver.SocialRpc;

/**
 * The Unity bridge's remote (push) and local notifications, called as Unity calls them, read from
 * what Unity receives, the server's data, the alarms and the status bar.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityNotificationTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager statusBar = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void newProcess() {
		// Several tests read Unity's answers from a static list, so it is emptied first.
		UnityPlayer.sent.clear();
		// The local notifications' store is process-wide and would stay on a previous test's file.
		DBHelper.getInstance(app).close();
	}

	@After
	public void noPushListener() {
		// The listener is set through a static method and would otherwise stay for the next test's
		// receiver.
		C2DMBaseReceiver.setListener(null);
	}

	@Test
	public void pushIsSentReceivedByUnityAndTurnedOffAndOn() throws Exception {
		Host.loggedIn("1001");
		// The token upload runs in the background, so the test waits until the server's tokens
		// array has an entry.
		UnityProxy.Initialization("");
		// The config object is read again later, and the assertions on it rely on seeing the
		// server's later changes.
		JSONObject config = SocialRpc.notificationConfig(LocalServer.start().data, GameActivity.APP_ID, "1001");
		Host.idleUntil("the token upload", () -> config.optJSONArray("tokens").length() > 0, 10000);
		assertAnswer("OnPushGetEnableCompleteSuccess", "true", unity(() -> UnityProxy.getRemoteNotificationsEnabled()));

		// The message keeps its comma. The extras "stage:3,mode:hard" use single-colon pairs and
		// come back as an extras object with two entries.
		UnityPlayer.Message sent = unity(() -> UnityProxy.send("{recipientId::1001,badge::3,message::来挑战吧,第3关,sound::default,"
				+ "collapseKey::challenge,style::normal,iconUrl::http://localhost:8888/img/p.png,extras::stage:3,mode:hard}"));
		assertEquals("OnPushSendCompleteSuccess", sent.method);
		JSONObject result = new JSONObject(sent.payload);
		assertTrue(result.getBoolean("delivered"));
		assertEquals("1001", result.getString("senderId"));
		assertEquals("3", result.getJSONObject("payload").getString("badge"));

		// The push service hands the payload the server kept to the device: its fields and extras
		// as the Intent's extras.
		JSONObject kept = config.getJSONArray("received").getJSONObject(config.getJSONArray("received").length() - 1);
		JSONObject payload = kept.getJSONObject("payload");
		Intent push = new Intent(C2DMBaseReceiver.ACTION_RECEIVE).putExtra("from", "push-service");
		for (JSONObject fields : new JSONObject[] { payload, payload.getJSONObject("extras") }) {
			for (Iterator<String> keys = fields.keys(); keys.hasNext();) {
				String key = keys.next();
				// Nested objects such as extras are skipped on the top-level pass and flattened by
				// the second pass. The Intent therefore carries every field and extra as a plain
				// string extra.
				if (!(fields.get(key) instanceof JSONObject)) {
					push.putExtra(key, fields.getString(key));
				}
			}
		}
		UnityPlayer.Message received = unity(() -> new C2DMBaseReceiver().onReceive(app, push));
		assertEquals("OnPushHandleReceivedComplete", received.method);
		JSONObject heard = new JSONObject(received.payload);
		assertEquals("来挑战吧,第3关", heard.getString("message"));
		assertEquals("3", heard.getString("badge"));
		assertEquals("challenge", heard.getString("collapseKey"));
		assertEquals("http://localhost:8888/img/p.png", heard.getString("iconUrl"));
		// The receiver regroups stage and mode under extras, apart from the named fields.
		assertEquals(2, heard.getJSONObject("extras").length());
		assertEquals("hard", heard.getJSONObject("extras").getString("mode"));
		// The notification's id is the collapse key's hashCode.
		Notification shown = shadowOf(statusBar).getNotification("challenge".hashCode());
		assertEquals("来挑战吧,第3关", shown.extras.getString(Notification.EXTRA_TEXT));

		// An unknown recipient answers code 404. "sound::" with an empty value still parses.
		UnityPlayer.Message unknown = unity(() -> UnityProxy.send("{recipientId::9999,message::hi,sound::}"));
		assertEquals("OnPushSendCompleteError", unknown.method);
		assertEquals(404, new JSONObject(unknown.payload).getInt("code"));
		// The test expects "TRUE" to read back as disabled, and "true" to set the server's state
		// back to true.
		assertAnswer("OnPushSetEnableCompleteSuccess", "", unity(() -> UnityProxy.setRemoteNotificationsEnabled("TRUE")));
		assertAnswer("OnPushGetEnableCompleteSuccess", "false", unity(() -> UnityProxy.getRemoteNotificationsEnabled()));
		assertAnswer("OnPushSetEnableCompleteSuccess", "", unity(() -> UnityProxy.setRemoteNotificationsEnabled("true")));
		assertEquals(true, config.getBoolean("state"));
	}

	@Test
	public void localNotificationsAreScheduledWithTheirIconAndRemoved() throws Exception {
		Host.startGame("CN", null);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Only this notification names an icon resource. The fired notification below must show
		// that same icon.
		UnityProxy.setLocalNotificationOnce("{requestCode::21,title::体力已满,text::快回来继续冒险,hour::8,minute::30,IconResourceId::"
				+ R.drawable.ralnevan_dm_nf_icon + "}");
		UnityProxy.setLocalNotificationRepeatingDayofWeek(
				"{requestCode::22,title::周一活动,text::活动开始了,hour::20,minute::0,dayNum::2,IconResourceId::0}");
		UnityProxy.setLocalNotificationRepeatingEveryDay(
				"{requestCode::23,title::午餐体力,text::领取午餐体力,hour::12,minute::0,dayDelay::2,IconResourceId::0}");
		// Alarms are scheduled in the background, so the test waits until all three exist.
		Host.idleUntil("the alarms", () -> shadowOf(alarms).getScheduledAlarms().size() == 3, 5000);

		ShadowAlarmManager.ScheduledAlarm weekly = alarm(alarms, 22);
		// dayNum::2 matches Calendar.MONDAY, which is 2 in java.util.Calendar, where Sunday is 1.
		// The alarm repeats every seven days.
		assertEquals(7 * AlarmManager.INTERVAL_DAY, weekly.getIntervalMs());
		assertEquals(Calendar.MONDAY, calendar(weekly.getTriggerAtMs()).get(Calendar.DAY_OF_WEEK));
		ShadowAlarmManager.ScheduledAlarm daily = alarm(alarms, 23);
		assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
		// dayDelay::2 puts the first trigger two days from today at 12:00, then repeats daily.
		Calendar later = Calendar.getInstance();
		later.add(Calendar.DAY_OF_YEAR, 2);
		assertEquals(later.get(Calendar.DAY_OF_YEAR), calendar(daily.getTriggerAtMs()).get(Calendar.DAY_OF_YEAR));
		assertEquals(12, calendar(daily.getTriggerAtMs()).get(Calendar.HOUR_OF_DAY));

		// Firing alarm 21 posts a notification whose id is the request code 21.
		shadowOf(alarms).fireAlarm(alarm(alarms, 21));
		Host.idleUntil("the notification", () -> shadowOf(statusBar).getNotification(21) != null, 10000);
		Notification once = shadowOf(statusBar).getNotification(21);
		assertEquals("体力已满", once.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.ralnevan_dm_nf_icon, once.getSmallIcon().getResId());

		// Only alarm 22 is removed, and alarm 23 stays until everything is removed.
		UnityProxy.removeLocalNotification("requestCode::22}");
		Host.idleUntil("the removal", () -> alarm(alarms, 22) == null, 5000);
		assertTrue(alarm(alarms, 23) != null);
		UnityProxy.removeAllLocalNotification();
		Host.idleUntil("the removals", () -> shadowOf(alarms).getScheduledAlarms().isEmpty(), 5000);
	}

	/** The scheduled alarm whose intent carries this request code, or null. */
	private static ShadowAlarmManager.ScheduledAlarm alarm(AlarmManager alarms, int requestCode) {
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
			// Alarms are matched by the request code extra saved in their PendingIntent. The
			// default -1 never equals a code used here.
			if (shadowOf(a.operation).getSavedIntent()
					.getIntExtra(RalnevanLocalNotificationManager.EXTRA_REQUEST_CODE, -1) == requestCode) {
				return a;
			}
		}
		return null;
	}

	private static Calendar calendar(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c;
	}
}
