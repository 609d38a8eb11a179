/*
 * Logs in as 1004, whose login uploads a device token, then reads and changes the notification
 * setting and sends notifications, recording each callback by name. The config object is fetched
 * once from the server's data and read again later. It then shows the tokens added and the
 * notifications received after it was fetched.
 */
package com.ralnevan.android.social.common;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ralnevan.android.Error;
import com.ralnevan.android.Platform;
import com.ralnevan.android.utils.Crypt;

import example.GameActivity;
import example.Host;
import localserver.LocalServer;
import localserver.SocialRpc;

/**
 * Remote notifications: the device token that login uploads, the setting the server keeps, and
 * sending, delivered only to a user who has the setting on and a device.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteNotificationTest {

	private final List<String> answers = new CopyOnWriteArrayList<String>();

	private String answer(final String name) {
		Host.idleUntil(name, () -> answers.stream().anyMatch(a -> a.startsWith(name + " ")), 20000);
		return answers.stream().filter(a -> a.startsWith(name + " ")).findFirst().get().substring(name.length() + 1);
	}

	private void send(final String name, String recipientId, String message) {
		RemoteNotificationPayload payload = new RemoteNotificationPayload();
		payload.setMessage(message);
		RemoteNotification.send(recipientId, payload, new RemoteNotification.OnSendComplete() {
			@Override
			public void onSuccess(RemoteNotificationResponse results) {
				// A send is recorded by the response's delivered flag alone, so a notification
				// that was kept but not delivered reads false.
				answers.add(name + " " + results.toJsonObject().optBoolean("delivered"));
			}

			@Override
			public void onError(Error error) {
				answers.add(name + " " + error);
			}
		});
	}

	private void enabled(final String name) {
		RemoteNotification.getRemoteNotificationsEnabled(new RemoteNotification.OnGetRemoteNotificationsEnabledComplete() {
			@Override
			public void onSuccess(boolean enabled) {
				answers.add(name + " " + enabled);
			}

			@Override
			public void onError(Error error) {
				answers.add(name + " " + error);
			}
		});
	}

	@Test
	public void settingIsKeptAndDecidesDelivery() throws Exception {
		Host.loggedIn("1004");
		LocalServer server = LocalServer.start();
		JSONObject config = SocialRpc.notificationConfig(server.data, GameActivity.APP_ID, "1004");
		Host.idleUntil("the token upload", () -> config.optJSONArray("tokens").length() > 0, 10000);
		JSONObject token = config.getJSONArray("tokens").getJSONObject(0);
		// The uploaded device id is the SHA-1 hex of the platform's device id, not the raw id.
		assertEquals(Crypt.sha1Hex(Platform.getInstance().getDeviceId()), token.getString("deviceId"));
		assertEquals("C2DM", token.getString("type"));

		enabled("at first");
		send("to a device", "1004", "来玩吧");
		send("to one who turned it off", "1005", "来玩吧");
		assertEquals("true", answer("at first"));
		assertEquals("true", answer("to a device"));
		// 1005's setting is off in the server's data, so the send succeeds with delivered false.
		assertEquals("false", answer("to one who turned it off"));

		RemoteNotification.setRemoteNotificationsEnabled(false, new RemoteNotification.OnSetRemoteNotificationsEnabledComplete() {
			@Override
			public void onSuccess() {
				answers.add("set ok");
			}

			@Override
			public void onError(Error error) {
				answers.add("set " + error);
			}
		});
		// Both set ok and set followed by an error start with set and a space, so this only waits
		// for the call to finish.
		answer("set");
		enabled("after turning off");
		send("sent after turning off", "1004", "再来");
		assertEquals("false", answer("after turning off"));
		assertEquals("false", answer("sent after turning off"));
		JSONArray received = config.getJSONArray("received");
		// This config holds 1004's two notifications: the delivered one, and at index 1 the one
		// sent after turning off, kept with delivered false.
		assertEquals(2, received.length());
		assertEquals("再来", received.getJSONObject(1).getJSONObject("payload").getString("message"));
		assertEquals(false, received.getJSONObject(1).getBoolean("delivered"));
	}
}
