/*
 * The tests start the game through Host in the CN, TW and US regions, or initialize Ralnevan
 * directly on a bare Activity, then check the HostConfig, ServerConfig and controller singletons,
 * the splash label, and GameActivity.received for "onSplashComplete()". One test checks that
 * getPlatformEnvironment picks up a JSON file in the app's files directory. The last one counts
 * "Timer-" threads to see that registerTick keeps a single timer across repeated pause and resume.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.widget.TextView;

import cn.ralnevan.g12000126.uc.R;

import com.ralnevan.android.cn.CNConfirmDialogController;
import com.ralnevan.android.cn.CNLoginController;
import com.ralnevan.android.cn.CNServerConfig;
import com.ralnevan.android.cn.CNWebDialogController;
import com.ralnevan.android.social.tw.TWHostConfig;

import example.GameActivity;
import example.Host;

/** The SDK's start in a game: configuration for this machine, controllers, splash. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void cnStartInstallsControllersAndShowsSplash() throws Exception {
		GameActivity game = Host.startGame("CN", null).get();
		// Both URLs point at localhost, on ports 8888 and 9999, so the started game talks to the
		// local test server; the CN start uses server mode RESERVED2.
		assertEquals("http://localhost:8888", HostConfig.getInstance().getSPWebBaseUrl());
		assertEquals("http://localhost:9999/social/api/jsonrpc/v2", HostConfig.getInstance().getSocialRequestUrl());
		assertEquals(Ralnevan.ServerMode.RESERVED2, ServerConfig.getInstance().getServerMode());
		assertTrue(ServerConfig.getInstance() instanceof CNServerConfig);
		assertTrue(LoginController.getInstance() instanceof CNLoginController);
		assertTrue(ConfirmDialogController.getInstance() instanceof CNConfirmDialogController);
		assertTrue(WebDialogController.getInstance() instanceof CNWebDialogController);
		TextView label = game.findViewById(R.id.splash_textview);
		// The CN start leaves the splash label empty; sandboxSplashSaysSandbox shows it reading
		// "SANDBOX" when the server mode is SANDBOX.
		assertEquals("", label.getText().toString());
		Host.idleUntil("the splash", () -> GameActivity.received.contains("onSplashComplete()"), 10000);
	}

	@Test
	public void twStartsTheSameWay() throws Exception {
		Host.startGame("TW", null);
		assertTrue(HostConfig.getInstance() instanceof TWHostConfig);
		assertEquals(Ralnevan.Region.TW, ServerConfig.getInstance().getRegion());
		// TW gets its own HostConfig subclass but the same CN login controller.
		assertTrue(LoginController.getInstance() instanceof CNLoginController);
		Host.idleUntil("the splash", () -> GameActivity.received.contains("onSplashComplete()"), 10000);
	}

	@Test
	public void sandboxSplashSaysSandbox() throws Exception {
		// A bare Activity with the resources registered by the R class name lets initialize run
		// without the Host's game.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Ralnevan.registerRalnevanResource(activity, "cn.ralnevan.g12000126.uc.R");
		Ralnevan.initialize(Ralnevan.Region.CN, Ralnevan.ServerMode.SANDBOX, GameActivity.CONSUMER_KEY,
				GameActivity.CONSUMER_SECRET, GameActivity.APP_ID, activity);
		assertEquals("SANDBOX", ((TextView) activity.findViewById(R.id.splash_textview)).getText().toString());
	}

	@Test
	public void developmentConfigInTheAppsOwnFilesSetsTheEnvironment() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The test writes PRODUCTION into the file and expects getPlatformEnvironment to return it
		// for this activity.
		Files.write(new File(activity.getFilesDir(), ".ralnevan.debug.internal.json").toPath(),
				"{\"platformEnv\":\"PRODUCTION\"}".getBytes("UTF-8"));
		assertEquals(Ralnevan.ServerMode.PRODUCTION, Ralnevan.getPlatformEnvironment(activity, R.xml.ralnevan_init));
	}

	@Test
	public void usGameStopsAndRestarts() throws Exception {
		// Only checks that the whole lifecycle chain runs without throwing.
		Host.startGame("US", null).pause().stop().restart().start().resume();
	}

	@Test
	public void tickRunsOnOneTimerAcrossPausesAndResumes() throws Exception {
		ActivityController<GameActivity> game = Host.startGame("CN", null);
		// Counted before registerTick, so the later check measures only the threads it adds.
		int before = timerThreads();
		Ralnevan.registerTick();
		for (int i = 0; i < 3; i++) {
			game.pause();
			Host.idleFor(200);
			game.resume();
		}
		// Three pause and resume cycles must leave exactly one more Timer thread than before; a
		// new timer on each resume that outlived the old one would raise the count past that.
		Host.idleUntil("one tick timer", () -> timerThreads() == before + 1, 5000);
	}

	/**
	 * Counts all live threads whose names begin with "Timer-", the default name of java.util.Timer
	 * threads.
	 */
	private static int timerThreads() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			n += t.getName().startsWith("Timer-") ? 1 : 0;
		}
		return n;
	}
}
