package com.ralnevan.android.cn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import android.content.Intent;

import example.GameActivity;
import example.Host;
import localserver.CnServices;

/** The home-screen shortcut that the first CN login creates, and its report to the server. */
@RunWith(RobolectricTestRunner.class)
public class CNShortcutTest {

	private static List<Intent> installs() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction()))
				.collect(Collectors.toList());
	}

	@Test
	public void firstLoginCreatesShortcutOnce() throws Exception {
		int reported = CnServices.shortcuts(GameActivity.APP_ID, "1003").size();
		// A new process: no shortcut made in it yet.
		ReflectionHelpers.setStaticField(GlobalVAR.class, "isShortCut", false);
		Host.loggedIn("1003");
		assertEquals(1, installs().size());
		Intent launch = installs().get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(GameActivity.class.getName(), launch.getComponent().getClassName());
		Host.idleUntil("the shortcut report",
				() -> CnServices.shortcuts(GameActivity.APP_ID, "1003").size() == reported + 1, 10000);

		// The next start of the game, in a new process, remembers it.
		ReflectionHelpers.setStaticField(GlobalVAR.class, "isShortCut", false);
		Host.loggedIn("1003");
		Host.idleFor(500);
		assertEquals(1, installs().size());
		assertEquals(reported + 1, CnServices.shortcuts(GameActivity.APP_ID, "1003").size());
	}
}
