/*
 * Checks the play events the game posts to the local server's /sdk_santa path. A logged-in game
 * sends a start event, and pausing the game sends an end event; each event carries device, game
 * and network details. event returns the posts as JSON in arrival order, waiting until the
 * asked-for one exists, so tests index events in the order they were sent.
 */
package com.ralnevan.android.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import example.GameActivity;
import example.Host;
import localserver.CnServices;
import localserver.LocalServer;

/** Play data: the device, network and game info and each play session, sent to the server. */
@RunWith(RobolectricTestRunner.class)
public class CNDataCollectTest {

	/**
	 * index counts from 0, and the wait needs more received posts than index before it reads that
	 * post.
	 */
	private static JSONObject event(int index) throws Exception {
		LocalServer server = LocalServer.start();
		Host.idleUntil("play event " + index, () -> server.received("/sdk_santa").size() > index, 10000);
		return new JSONObject(server.received("/sdk_santa").get(index).body);
	}

	@Test
	public void playSessionIsReportedWithDeviceNetworkAndGame() throws Exception {
		// Read before login so that the server's play-time total can be compared once this
		// session's duration is added.
		long played = CnServices.playSeconds(GameActivity.APP_ID, "1004");
		ActivityController<GameActivity> game = Host.loggedIn("1004");
		JSONObject start = event(0);
		assertEquals("start", start.getString("event"));
		assertEquals(Build.MODEL, start.getJSONObject("device").getString("device_name"));
		assertEquals(GameActivity.APP_ID, start.getJSONObject("game").getString("game_id"));
		assertEquals("cn.ralnevan.g12000126.uc", start.getJSONObject("game").getString("package_name"));

		game.pause();
		JSONObject end = event(1);
		assertEquals("end", end.getString("event"));
		assertEquals("1004", end.getString("user_id"));
		assertEquals(start.getLong("start_time"), end.getLong("start_time"));
		// Duration is in whole seconds, truncated: for example, a start of 1000 ms and an end of
		// 3500 ms give 2.
		assertEquals((end.getLong("end_time") - end.getLong("start_time")) / 1000, end.getLong("duration"));
		Host.idleUntil("the play time", () -> CnServices.playSeconds(GameActivity.APP_ID, "1004")
				== played + end.optLong("duration"), 10000);
		assertTrue(LocalServer.start().received("/sdk_santa").get(0).header("host").startsWith("dc.localhost"));
	}

	@Test
	public void eachEventTellsTheNetworkOfItsTime() throws Exception {
		ActivityController<GameActivity> game = Host.startGame("CN", null);
		assertEquals("Mobile", event(0).getString("network"));
		ConnectivityManager connectivity = (ConnectivityManager) game.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Adding a connected Wi-Fi network before the pause makes the end event report WIFI while
		// the start event reported Mobile, so the network is read when each event is sent.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		game.pause();
		assertEquals("WIFI", event(1).getString("network"));
	}
}
