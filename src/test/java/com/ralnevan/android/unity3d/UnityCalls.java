package com.ralnevan.android.unity3d;

import static org.junit.Assert.assertEquals;

import com.unity3d.player.UnityPlayer;

import example.Host;

/** What Unity receives for a call of the bridge, as the Unity tests read it. */
final class UnityCalls {
	private UnityCalls() {
	}

	/** Makes the call and waits for the first message Unity receives after it. */
	static UnityPlayer.Message unity(Runnable call) {
		int before = UnityPlayer.sent.size();
		call.run();
		Host.idleUntil("Unity's answer", () -> UnityPlayer.sent.size() > before, 10000);
		UnityPlayer.Message m = UnityPlayer.sent.get(before);
		assertEquals("RalnevanCallback", m.gameObject);
		return m;
	}

	static void assertAnswer(String method, String payload, UnityPlayer.Message m) {
		assertEquals(method, m.method);
		assertEquals(payload, m.payload);
	}
}
