/*
 * Drives the push client end to end against the local server. A login asks Android to start the
 * push service, startPushService takes that start and runs the service, and the tests then wait
 * for system notifications, the in-game banner text and the per-message counts that CnServices
 * keeps. setUp points the counts at the local server through a system property and clears the
 * banner queue singleton before each test. The tests cover a single message, messages sent after a
 * failed poll, 400 polls redirected to 503 answers, and taps on the banner and on the
 * notification.
 */
package com.ralnevan.android.cn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.ralnevan.g12000126.uc.R;

import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.cn.sydelix.androidpn.client.NotifacationQueue;
import com.ralnevan.android.cn.sydelix.androidpn.client.NotificationCountRecord;
import com.ralnevan.android.cn.sydelix.androidpn.client.NotificationService;

import example.GameActivity;
import example.Host;
import localserver.CnServices;
import localserver.LocalServer;

/** CN push: the push service that the login starts, its messages, the banner and the counts. */
@RunWith(RobolectricTestRunner.class)
public class CNPushTest {

	/**
	 * Runs before each test, so the stats property and the empty banner queue hold whichever test
	 * runs first.
	 */
	@Before
	public void setUp() {
		// The statistics host of the counts is this machine's server.
		System.setProperty(NotificationCountRecord.STATS_HOST_PROPERTY, "http://localhost:8888");
		// A new process: no banner left from before.
		ReflectionHelpers.setStaticField(NotifacationQueue.class, "instance", null);
	}

	/** Android starts the service that the login asked for. */
	private static ServiceController<NotificationService> startPushService() {
		// Takes the oldest queued service start; if the login started none, the getComponent call
		// below fails the test.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
		// startId 1 marks the first start; tapsAreCountedAndOpenTheirPages later sends a second
		// intent to the same controller with startId 2.
		return Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Gives null while the game shows no banner view, so waits can poll before the banner is
	 * added.
	 */
	private static String banner(Activity game) {
		TextView text = game.findViewById(R.id.notification_text);
		return text == null ? null : text.getText().toString();
	}

	@Test
	public void messageFromServerShowsAndIsCounted() throws Exception {
		GameActivity game = Host.loggedIn("1001").get();
		// The message is queued on the server before the service starts, so the first poll can
		// carry it; push returns the id under which its counts are kept.
		String id = CnServices.push("1001", new JSONObject().put("message", "新活动开始了"));
		startPushService();

		Host.idleUntil("the notification", () -> shadowOf(notifications()).size() == 1, 10000);
		Notification n = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("新活动开始了", shadowOf(n).getContentText().toString());
		Host.idleUntil("the banner", () -> "新活动开始了".equals(banner(game)), 10000);
		// pn_showed is awaited first; by then pn_received and pn_notified are each expected to be
		// exactly 1, so a message counted twice fails.
		Host.idleUntil("the counts", () -> CnServices.pushCount(id, "pn_showed") == 1, 10000);
		assertEquals(1, CnServices.pushCount(id, "pn_received"));
		assertEquals(1, CnServices.pushCount(id, "pn_notified"));
	}

	@Test
	public void afterFailedPollNextOneBringsMessagesWhoseBannersFollowEachOther() throws Exception {
		GameActivity game = Host.loggedIn("1005").get();
		// The server is down while the service starts, so its first poll fails; finally brings the
		// server back even if the start throws.
		LocalServer.stop();
		try {
			startPushService();
			Host.idleFor(500);
		} finally {
			LocalServer.start();
		}
		CnServices.push("1005", new JSONObject().put("message", "第一条"));
		CnServices.push("1005", new JSONObject().put("message", "第二条"));
		// Moves the main looper one poll interval ahead so the next poll is due; both messages are
		// expected from it, with two notifications and their banners shown one after the other.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GlobalVAR.ONLINE_REQUEST_INTERVAL));
		Host.idleUntil("both notifications", () -> shadowOf(notifications()).size() == 2, 10000);
		Host.idleUntil("the first banner", () -> "第一条".equals(banner(game)), 10000);
		Host.idleUntil("the second banner", () -> "第二条".equals(banner(game)), 10000);
	}

	@Test
	public void pollsGoOnAfterALongMaintenance() throws Exception {
		// The returned controller is not needed; only the push service start that the login queues
		// matters.
		Host.loggedIn("1001");
		LocalServer server = LocalServer.start();
		// Each poll is sent on to a maintenance page that answers 503, for more polls than one
		// host's connections.
		server.route("/_maintenance", r -> LocalServer.Reply.text(503, "text/plain", "maintenance"));
		// r.port is the port the poll came in on, so the redirect points back at the same server.
		server.route("/_pn_poll", r -> LocalServer.Reply.redirect("http://localhost:" + r.port + "/_maintenance"));
		try {
			startPushService();
			// Twenty rounds, checked cumulatively: round k expects at least 20·k hits on the
			// maintenance page, so the last round checks 400.
			for (int polls = 20; polls <= 400; polls += 20) {
				int sent = polls;
				// Each round moves the looper 20 poll intervals ahead, which makes 20 more polls
				// due.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20 * GlobalVAR.ONLINE_REQUEST_INTERVAL));
				Host.idleUntil(sent + " polls", () -> server.received("/_maintenance").size() >= sent, 10000);
			}
		} finally {
			// The server is restarted before the push; the notification expected after it shows
			// that polling went on after 400 failed polls.
			LocalServer.stop();
			LocalServer.start();
		}
		CnServices.push("1001", new JSONObject().put("message", "维护结束"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GlobalVAR.ONLINE_REQUEST_INTERVAL));
		// The limit is 15 seconds here, longer than the 10 used elsewhere.
		Host.idleUntil("the notification", () -> shadowOf(notifications()).size() == 1, 15000);
	}

	@Test
	public void tapsAreCountedAndOpenTheirPages() throws Exception {
		GameActivity game = Host.loggedIn("1001").get();
		String url = "http://localhost:8888/_u?u=1002";
		// The _mUrl extra is the page that a tap on this message is expected to open in the
		// portal.
		String id = CnServices.push("1001", new JSONObject().put("message", "李四加你为好友")
				.put("extras", new JSONObject().put("_mUrl", url)));
		ServiceController<NotificationService> service = startPushService();
		Host.idleUntil("the banner", () -> banner(game) != null, 10000);

		((View) game.findViewById(R.id.notification_text).getParent()).performClick();
		// The click on the banner text's parent is expected to start the portal at the message's
		// _mUrl.
		Intent portal = shadowOf(game).getNextStartedActivity();
		assertEquals(RalnevanActivity.class.getName(), portal.getComponent().getClassName());
		assertEquals(url, portal.getStringExtra(RalnevanActivity.EXTRA_URL));
		// The banner tap is the first pn_clicked; the notification tap below is expected to make
		// it 2.
		Host.idleUntil("the banner tap count", () -> CnServices.pushCount(id, "pn_clicked") == 1, 10000);

		// The game is the launcher's entry of its package.
		ComponentName gameEntry = new ComponentName(game, GameActivity.class);
		// The game is registered under MAIN with the LAUNCHER category, so the notification tap
		// can be expected to start GameActivity.
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(game.getPackageManager()).addActivityIfNotPresent(gameEntry);
		shadowOf(game.getPackageManager()).addIntentFilterForActivity(gameEntry, launcher);
		Notification n = shadowOf(notifications()).getAllNotifications().get(0);
		// Feeds the notification's saved content intent to the running service as its second
		// start, as a tap on the notification would.
		service.withIntent(shadowOf(n.contentIntent).getSavedIntent()).startCommand(0, 2);
		assertEquals(GameActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		Host.idleUntil("the notification tap count", () -> CnServices.pushCount(id, "pn_clicked") == 2, 10000);
	}
}
