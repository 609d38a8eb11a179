/*
 * Tests the alliance hub through three paths. execute turns a pay page's #Intent URL into an
 * activity started for a result. executeLogin and executeLogout go through the adapter of the
 * named channel and answer through a callback. The game activity's lifecycle is passed on to that
 * adapter. Before each test, the hub's and the channel adapter's singletons are cleared, so state
 * from one test cannot leak into the next.
 */
package com.sydelix.alliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import com.ralnevan.android.cn.GlobalVAR;
import com.sydelix.ralnevan.RalnevanPayActivity;
import com.sydelix.uc.UcUtility;

import example.GameActivity;
import example.Host;
import localserver.PayOrders;

/** The alliance hub: a pay page's #Intent URL, the build's sign-in channel and the game's lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class RalnevanAllianceTest {

	@Before
	public void newProcess() {
		ReflectionHelpers.setStaticField(RalnevanAlliance.class, "mAllianceBase", null);
		ReflectionHelpers.setStaticField(UcUtility.class, "sInstance", null);
	}

	@Test
	public void payCommandOpensTheActivityItNames() throws Exception {
		GameActivity game = Host.startGame("CN", null).get();
		// The order's intent URI holds a <packageName> placeholder, which is replaced with the
		// game's package before it is handed to execute.
		PayOrders.Order order = PayOrders.create("1", "6.00", "coin_hist");
		// The community page's pay command fills in the package, then hands the URL on.
		RalnevanAlliance.getInstance().execute(game, order.intentUri().replace("<packageName>", game.getPackageName()),
				GlobalVAR.userAgent, GlobalVAR.COOKIE_DOMAIN);

		// The activity is started for a result with the hub's request code, so the result can be
		// matched when it comes back.
		IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(RalnevanAlliance.ALLIANCE_REQUEST_CODE, started.requestCode);
		assertEquals(RalnevanPayActivity.class.getName(), started.intent.getComponent().getClassName());
		// orderId, orderInfo, payType and continuePay reach the started intent as string extras
		// with the same names.
		assertEquals(order.orderId, started.intent.getStringExtra("orderId"));
		assertEquals(order.orderInfo, started.intent.getStringExtra("orderInfo"));
		assertEquals("1", started.intent.getStringExtra("payType"));
		assertEquals("coin_hist", started.intent.getStringExtra("continuePay"));
		// After execute, the static COOKIE_DOMAIN holds the local server's host and port.
		assertEquals("localhost:8888", RalnevanAlliance.COOKIE_DOMAIN);
	}

	@Test
	public void channelSignInOutAndGameLifecycleReachTheChannelAdapter() throws Exception {
		ActivityController<GameActivity> game = Host.startGame("CN", null);
		List<String> answers = new ArrayList<String>();
		RalnevanAlliance alliance = RalnevanAlliance.getInstance();
		assertEquals("uc", GlobalVAR.affcode);
		// The callback's info starts with the channel name, then the client id, then a dash. Only
		// that prefix is checked, because the rest varies.
		alliance.executeLogin(game.get(), GlobalVAR.affcode, "client-7",
				(ok, info) -> answers.add("login " + ok + " " + info.startsWith("uc-client-7-")));
		// The pause and resume between sign-in and sign-out are what put "onResume game" between
		// the two adapter entries.
		game.pause().resume();
		alliance.executeLogout(game.get(), (ok, info) -> answers.add("logout " + ok + " " + info));
		game.pause().stop();

		assertEquals(List.of("login true true", "logout true null"), answers);
		// uc gets the resume and, on the game's stop, the destroy; its pause is not forwarded.
		List<String> adapter = ShadowLog.getLogsForTag("UcUtility").stream()
				.map(item -> item.msg.replace(game.get().toString(), "game").replaceAll(",.*|: .*", ""))
				.collect(Collectors.toList());
		assertEquals(List.of("signed in", "onResume game", "signed out", "onDestroy game"), adapter);
	}

	@Test
	public void brokenPayUrlIsOnlyLoggedAndMissingChannelAdapterAnswersFailure() throws Exception {
		ActivityController<GameActivity> game = Host.startGame("CN", null);
		RalnevanAlliance alliance = RalnevanAlliance.getInstance();
		// This URL ends without the ";end" that closes an intent URI, and the next assertion shows
		// that nothing was started for a result.
		alliance.execute(game.get(), "#Intent;component=" + game.get().getPackageName()
				+ "/com.sydelix.ralnevan.RalnevanPayActivity;S.orderId=O1", GlobalVAR.userAgent, GlobalVAR.COOKIE_DOMAIN);
		assertNull(shadowOf(game.get()).getNextStartedActivityForResult());

		// This build has no adapter for another channel, and no channel has this name: sign-in and
		// sign-out answer a failure, and the game's lifecycle goes on.
		List<String> answers = new ArrayList<String>();
		// Both a made-up channel name and a channel with no adapter in this build answer false.
		alliance.executeLogin(game.get(), "nochannel", "client-7", (ok, info) -> answers.add("login " + ok));
		alliance.executeLogin(game.get(), "qihu", "client-7", (ok, info) -> answers.add("login " + ok));
		game.pause().resume();
		alliance.executeLogout(game.get(), (ok, info) -> answers.add("logout " + ok));
		game.pause().stop();
		// Every callback answers false, and each answer is still recorded in call order.
		assertEquals(List.of("login false", "login false", "logout false"), answers);
		// After the failed calls and the lifecycle steps, the hub still returns the same game
		// activity.
		assertSame(game.get(), alliance.getGameActivity());
	}
}
