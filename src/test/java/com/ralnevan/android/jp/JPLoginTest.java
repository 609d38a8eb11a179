/*
 * Drives the JP login flow against the local server and reads the game's callbacks from the
 * strings recorded in GameActivity.received. Each test starts a game, waits with Host.idleUntil
 * for the asynchronous callbacks and checks the server's recorded requests and token table. The
 * tests cover the check followed by the login dialog, the debug login, the token refresh on
 * resume, cancel and logout, a page error with the server stopped, and a login handed to another
 * app and back.
 */
package com.ralnevan.android.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.Ralnevan;

import example.GameActivity;
import example.Host;
import localserver.LocalServer;

/** The JP login against the local server: check, login dialog, debug login, token refresh, cancel, logout, hand-over. */
@RunWith(RobolectricTestRunner.class)
public class JPLoginTest {

	/**
	 * Rethrows any exception from JPGame.token as an AssertionError, so callers need not handle a
	 * checked exception.
	 */
	private static String token() {
		try {
			return JPGame.token();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static String command(String name, String url, String packages) {
		return "ngcore:///" + name + "?url=" + URLEncoder.encode(url, StandardCharsets.UTF_8) + "&packages=" + packages;
	}

	@Test
	public void checkAsksForLoginAndLoginDialogSignsIn() throws Exception {
		JPGame.loggedIn("1002");
		LocalServer server = LocalServer.start();
		// The login request must come before the completed login in the recorded callbacks.
		assertTrue(GameActivity.received.indexOf("onLoginRequired()") < GameActivity.received.indexOf("onLoginComplete(1002)"));
		assertEquals("begin", server.received("/_lg").get(0).query.get("sso"));
		// The dialog is closed once the login completes.
		assertFalse(JPGame.dialog(JPLoginDialog.class).isShowing());
		assertEquals("1002", server.data.tokens.get(token()).userId);
		assertEquals("1002", Platform.getInstance().getUserId());
	}

	@Test
	public void debugLoginErrorsOnWrongPasswordAndCompletesOnRight() throws Exception {
		Host.startGame("JP", null);
		Host.idleUntil("login required", () -> GameActivity.received.contains("onLoginRequired()"), 20000);
		// A wrong password must be reported through onLoginError with the 401 error, and the right
		// one must then still sign in.
		Ralnevan.loginWithUsernameAndPassword("1002", "wrong");
		Host.idleUntil("the wrong password", () -> GameActivity.received.contains(
				"onLoginError(Error [code=401, description=wrong login id or password])"), 10000);
		Ralnevan.loginWithUsernameAndPassword("1002", "pass1002");
		Host.idleUntil("the login", () -> GameActivity.received.contains("onLoginComplete(1002)"), 10000);
		assertEquals("1002", LocalServer.start().data.tokens.get(token()).userId);
	}

	@Test
	public void resumeRefreshesTokenAndLogoutEndsSession() throws Exception {
		ActivityController<GameActivity> game = JPGame.loggedIn("1001");
		String first = token();
		LocalServer server = LocalServer.start();
		// Pausing and resuming sends a new check with on_resume=1 and the old token; the wait
		// lasts until a different, non-empty token is held.
		game.pause().resume();
		Host.idleUntil("a new token", () -> !server.received("/_sdk_chk2").isEmpty() && !token().isEmpty()
				&& !token().equals(first), 10000);
		LocalServer.Request check = server.received("/_sdk_chk2").get(0);
		assertEquals("1", check.query.get("on_resume"));
		assertEquals(first, check.query.get("oauth_token"));

		LoginController.getInstance().logout();
		// Logout clears the token and user id to empty strings at once, while the logout page is
		// requested later.
		assertEquals("", token());
		assertEquals("", Platform.getInstance().getUserId());
		Host.idleUntil("the logout page", () -> !server.received("/_logout").isEmpty(), 10000);
		Ralnevan.checkLoginStatus();
		// Comparing the last onLoginRequired with the first onLoginComplete demands a new request
		// for login after the logout.
		Host.idleUntil("login required again", () -> GameActivity.received.lastIndexOf("onLoginRequired()")
				> GameActivity.received.indexOf("onLoginComplete(1001)"), 10000);
	}

	@Test
	public void cancelCommandAndPageErrorOfTheLoginDialog() throws Exception {
		Host.startGame("JP", null);
		Host.idleUntil("login required", () -> GameActivity.received.contains("onLoginRequired()"), 20000);
		Ralnevan.showLoginDialog();
		Dialog dialog = JPGame.dialog(JPLoginDialog.class);
		LocalServer server = LocalServer.start();
		Host.idleUntil("the login page", () -> !server.received("/_lg").isEmpty(), 10000);
		// The login_cancel command closes the dialog without reporting onLoginCancel, whereas
		// cancelling the dialog itself reports it.
		JPGame.navigate(JPGame.webView(dialog), "ngcore:///login_cancel");
		assertFalse(dialog.isShowing());
		assertFalse(GameActivity.received.contains("onLoginCancel()"));

		Ralnevan.showLoginDialog();
		dialog.cancel();
		Host.idleUntil("the cancel", () -> GameActivity.received.contains("onLoginCancel()"), 10000);

		// With the server stopped, the dialog's page fails; the finally block restarts the server
		// even if the wait fails, so the code after it still has one.
		LocalServer.stop();
		try {
			Ralnevan.showLoginDialog();
			Host.idleUntil("the login error", () -> GameActivity.received.stream().anyMatch(s -> s.startsWith("onLoginError")), 10000);
		} finally {
			LocalServer.start();
		}
		assertTrue(GameActivity.received.stream().anyMatch(s -> s.startsWith("onLoginError(Error [code=-6")));
	}

	@Test
	public void loginHandedOverToAndBackFromAnotherApp() throws Exception {
		GameActivity activity = Host.startGame("JP", null).get();
		Host.idleUntil("login required", () -> GameActivity.received.contains("onLoginRequired()"), 20000);
		// Registers an outside activity for VIEW intents with the ralnevan-jp scheme, so the
		// package manager can resolve such URLs to it.
		ComponentName portal = new ComponentName("com.example.portal", "com.example.portal.Login");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("ralnevan-jp");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(portal);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(portal, filter);
		Ralnevan.showLoginDialog();
		WebView page = JPGame.webView(JPGame.dialog(JPLoginDialog.class));
		// A mail link of the login page opens outside, in the mail app.
		JPGame.navigate(page, "mailto:help@example.com");
		assertEquals("mailto:help@example.com", shadowOf(activity).getNextStartedActivity().getDataString());

		JPGame.navigate(page, command("can_launch", "ralnevan-jp://login?x=1", "com.example.other:com.example.portal"));
		// The answer to can_launch is handed back to the page by loading a javascript: URL.
		assertEquals("javascript:can_launch(2);", shadowOf(page).getLastLoadedUrl());
		JPGame.navigate(page, command("out", "ralnevan-jp://login?x=1", "com.example.other:com.example.portal"));
		Intent out = shadowOf(activity).getNextStartedActivity();
		// The out command opens the URL with the game's packageName appended and restricts the
		// intent to the portal's package.
		assertEquals("ralnevan-jp://login?x=1&packageName=cn.ralnevan.g12000126.uc", out.getDataString());
		assertEquals("com.example.portal", out.getPackage());

		// The other app signed the user in on this device; the page hands the login back to the game.
		LocalServer server = LocalServer.start();
		// A server session for user 1003, together with its cookie in the web view's cookie store,
		// stands for the login done in the other app; an out command to the game's own scheme then
		// completes the login as that user.
		server.data.sessions.put("portal-session", "1003");
		CookieManager.getInstance().setCookie("http://localhost:8888/", "sid=portal-session");
		JPGame.navigate(page, command("out", "ralnevan-jp-12000126://done", ""));
		Host.idleUntil("the login", () -> GameActivity.received.contains("onLoginComplete(1003)"), 10000);
		assertEquals("1003", server.data.tokens.get(token()).userId);
	}
}
