/*
 * Calls CNPlatform's portal, profile and purchase entry points the way the game does and checks
 * what follows. A confirm dialog comes first: Yes starts a portal whose page is read, while No or
 * a refusal ends the call through the game's callback. completed collects callback names in order
 * and is checked with list comparisons.
 */
package com.ralnevan.android.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.ralnevan.android.Platform;
import com.ralnevan.android.PurchaseController;
import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.social.common.Service;

import example.GameActivity;
import example.Host;
import localserver.LocalServer;

/** CNPlatform's portal, profile and purchase, as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class CNPlatformTest {
	static final String WEB = CNCommunityTest.WEB;

	/** Each callback of the game's OnDialogComplete, in order. */
	private final List<String> completed = new CopyOnWriteArrayList<String>();

	private Service.OnDialogComplete callback(final String name) {
		// Each callback appends its own name, so both order and absence can be checked by
		// comparing lists.
		return () -> completed.add(name);
	}

	/** Takes the portal the game started, lets the system create it and waits for its page. */
	private static RalnevanActivity portalStartedBy(GameActivity game) {
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(RalnevanActivity.class.getName(), intent.getComponent().getClassName());
		// Built and set up from the recorded intent, because Robolectric records activity starts
		// without running them.
		RalnevanActivity portal = Robolectric.buildActivity(RalnevanActivity.class, intent).setup().get();
		Host.idleUntil("the portal's page", () -> CNCommunityTest.content(portal) != null, 10000);
		return portal;
	}

	@Test
	public void portalAndProfileOpenAfterYesAndNoEndsTheGamesCallback() throws Exception {
		GameActivity game = Host.loggedIn("1001").get();
		Platform.getInstance().launchPortalApp(callback("portal"));
		CNCommunityTest.click(CNCommunityTest.dialogSaying("要打开社区吗？"), DialogInterface.BUTTON_POSITIVE);
		RalnevanActivity home = portalStartedBy(game);
		assertEquals(WEB + "/", CNCommunityTest.lastLoaded(home));
		assertTrue(CNCommunityTest.content(home).contains("zhangsan的社区"));

		Platform.getInstance().openUserProfile("1003", callback("profile"));
		CNCommunityTest.click(CNCommunityTest.dialogSaying("要查看该用户的资料吗？"), DialogInterface.BUTTON_POSITIVE);
		RalnevanActivity profile = portalStartedBy(game);
		assertEquals(WEB + "/_u?u=1003", CNCommunityTest.lastLoaded(profile));
		assertTrue(CNCommunityTest.content(profile).contains("王五") && CNCommunityTest.content(profile).contains("好友"));
		// Yes opens the pages but calls no callback, so the list is still empty.
		assertEquals(List.of(), completed);

		// No: nothing opens and the game's callback ends the call, also through Service.
		Service.launchPortalApp(callback("service portal"));
		CNCommunityTest.click(CNCommunityTest.dialogSaying("要打开社区吗？"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(List.of("service portal"), completed);
		// No only runs the callback and starts nothing.
		assertNull(shadowOf(game).getNextStartedActivity());

		LaunchDashBoardItem.launchDashboardURL(WEB + "/_u?u=1005", true);
		// With true, the started intent is read from the current portal's shadow and must carry
		// FLAG_ACTIVITY_NEW_TASK.
		Intent page = shadowOf(profile).getNextStartedActivity();
		assertEquals(WEB + "/_u?u=1005", page.getStringExtra(RalnevanActivity.EXTRA_URL));
		assertTrue((page.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void purchaseWithoutPlayBillingIsRefusedAndEndsUnpaid() throws Exception {
		Host.loggedIn("1002");
		Platform.getInstance().purchaseItem("order-1", "coin_60", "iab", "6", callback("purchase"));
		AlertDialog refused = CNCommunityTest.dialogSaying("本设备不支持应用内购买。");
		// The callback is not called while the refusal dialog is still showing; it runs only after
		// the button is pressed.
		assertEquals(List.of(), completed);
		CNCommunityTest.click(refused, DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("purchase"), completed);
		assertFalse(PurchaseController.getInstance().isPurchaseAccepted());
		// The short idle gives any receipt upload time to reach the server before the check that
		// /_iab_receipt got nothing.
		Host.idleFor(300);
		assertTrue(LocalServer.start().received("/_iab_receipt").isEmpty());
	}
}
