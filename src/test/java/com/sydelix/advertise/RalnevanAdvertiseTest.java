/*
 * Tests that one JSON string of ad ids starts two trackers. Before each test, the static
 * singletons of the hub, both trackers and the tracker library are cleared, so every test runs as
 * if in a new process. Each test calls execute and then checks the messages logged under each tag
 * and the app id kept by the utility.
 */
package com.sydelix.advertise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import com.inmobi.adtracker.androidsdk.IMAdTracker;
import com.sydelix.advertise.inmobi.RalnevanInmobiUtility;
import com.sydelix.advertise.optimad.OptiMadTrackingCode;

import example.GameActivity;
import example.Host;

/** Ad tracking: the game's ad ids start the madhouse (OptiMad) and InMobi trackers. */
@RunWith(RobolectricTestRunner.class)
public class RalnevanAdvertiseTest {

	@Before
	public void newProcess() {
		ReflectionHelpers.setStaticField(RalnevanAdvertise.class, "mAdvertiseBase", null);
		ReflectionHelpers.setStaticField(OptiMadTrackingCode.class, "mInstance", null);
		ReflectionHelpers.setStaticField(RalnevanInmobiUtility.class, "mInmobiUtility", null);
		ReflectionHelpers.setStaticField(RalnevanInmobiUtility.class, "mAppId", null);
		ReflectionHelpers.setStaticField(IMAdTracker.class, "sInstance", null);
	}

	/**
	 * Collects the messages logged under one tag, in the order they were logged.
	 */
	private static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	@Test
	public void executeStartsBothTrackers() throws Exception {
		GameActivity game = Host.startGame("CN", null).get();
		RalnevanAdvertise.getInstance().execute(game, "{\"madhouse\": \"mh-20\", \"inmobi\": \"im-30\"}");

		// The hub logs exactly one message: the tracker's status, which equals its tracked
		// constant.
		assertEquals(List.of("opti is set! status code is " + OptiMadTrackingCode.STATUS_TRACKED),
				logs("RalnevanAdvertise"));
		assertEquals("im-30", RalnevanInmobiUtility.getInstance().getAppId());
		assertTrue(logs("IMAdTracker").contains("download goal reported for app id im-30"));
		assertTrue(logs("RalnevanInmobiUtility").contains("Inmobi is set!"));
	}

	@Test
	public void brokenJsonStartsNoTracker() throws Exception {
		GameActivity game = Host.startGame("CN", null).get();
		// The JSON stops right after "inmobi": so it cannot be parsed.
		RalnevanAdvertise.getInstance().execute(game, "{\"madhouse\": \"mh-20\", \"inmobi\": ");

		// The whole input string is logged once, and nothing else is.
		assertEquals(List.of("Something wrong with ralnevan advertise string = {\"madhouse\": \"mh-20\", \"inmobi\": "),
				logs("RalnevanAdvertise"));
		// Neither tracker ran: the first logged nothing, and the second kept no app id.
		assertTrue(logs("OptiMadTrackingCode").isEmpty());
		assertNull(RalnevanInmobiUtility.getInstance().getAppId());
	}
}
