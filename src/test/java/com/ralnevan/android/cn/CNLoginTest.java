/*
 * Exercises the CN login flow against the local server. A fresh game asks for login, a signed-in
 * user's token is matched to that user in the server's token table, a later resume fetches a new
 * token, and logout clears both the token and the session. A stopped server and wrong passwords
 * lead to login errors. token reads the current credentials and turns any failure into an
 * AssertionError, so it can be used inside waiting conditions. Every stop of the server is
 * followed by a start in a finally block, so later tests find it running.
 */
package com.ralnevan.android.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.DialogInterface;

import cn.ralnevan.g12000126.uc.R;

import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.Ralnevan;

import example.GameActivity;
import example.Host;
import localserver.LocalServer;

/** The CN login against the local server: check, token, refresh, logout, debug login and the error path. */
@RunWith(RobolectricTestRunner.class)
public class CNLoginTest {

	private static String token() {
		try {
			return LoginController.getInstance().getCredentials().getToken();
		} catch (Exception e) {
			// Wrapping the checked exception lets token be called inside lambdas, which cannot
			// throw it.
			throw new AssertionError(e);
		}
	}

	@Test
	public void resourcesSetUpWithTheGamesRClassAreFound() throws Exception {
		RalnevanResource resource = new RalnevanResource();
		// The resource lookup is set up with the game's R class name, so a layout name must
		// resolve to that class's id.
		resource.initialize(Robolectric.buildActivity(Activity.class).get(), R.class.getName());
		assertEquals(R.layout.ralnevan_splash, resource.getLayoutForId("ralnevan_splash"));
	}

	@Test
	public void withoutSessionLoginIsRequired() throws Exception {
		Host.startGame("CN", null);
		Host.idleUntil("login required", () -> GameActivity.received.contains("onLoginRequired()"), 20000);
	}

	@Test
	public void signedInUserCompletesLoginAndItsTokenSignsLaterCalls() throws Exception {
		Host.loggedIn("1002");
		LocalServer server = LocalServer.start();
		// The server keeps a map from issued tokens to user ids, so this proves the client's token
		// was issued for user 1002.
		assertEquals("1002", server.data.tokens.get(token()).userId);
		Host.idleUntil("the push token upload", () -> !server.received("/social/api/jsonrpc/v2").isEmpty(), 10000);
		LocalServer.Request upload = server.received("/social/api/jsonrpc/v2").get(0);
		// The token must be sent as oauth_token inside the Authorization header of the JSON-RPC
		// upload.
		assertTrue(upload.header("Authorization").contains("oauth_token=\"" + token() + "\""));
	}

	@Test
	public void resumeFetchesNewTokenAndLogoutClearsSession() throws Exception {
		ActivityController<GameActivity> game = Host.loggedIn("1001");
		String first = token();
		LocalServer server = LocalServer.start();
		// The first return to the game after its start is taken for the start's own resume.
		game.pause().resume();
		// Only this second resume counts, and its /_sdk_auth request must carry on_resume=1.
		game.pause().resume();
		Host.idleUntil("a new token", () -> !server.received("/_sdk_auth").isEmpty()
				&& !token().isEmpty() && !token().equals(first), 10000);
		assertEquals("1", server.received("/_sdk_auth").get(0).query.get("on_resume"));

		LoginController.getInstance().logout();
		assertEquals("", token());
		assertEquals("", Platform.getInstance().getUserId());
		Host.idleUntil("the logout page", () -> !server.received("/_logout").isEmpty(), 10000);
		String session = server.received("/_logout").get(0).cookie("sid");
		// The logout request still carries the sid cookie, and the server must have dropped that
		// session.
		assertTrue(session != null && !server.data.sessions.containsKey(session));
	}

	@Test
	public void pageErrorEndsInLoginError() throws Exception {
		ActivityController<GameActivity> game = Host.loggedIn("1001");
		game.pause().resume();
		LocalServer.stop();
		try {
			// With the server stopped, the token fetch on resume fails, and the game hears a login
			// error with code -6 while the user id stays set.
			game.pause().resume();
			Host.idleUntil("the login error", () -> GameActivity.received.stream().anyMatch(s -> s.startsWith("onLoginError")), 10000);
		} finally {
			LocalServer.start();
		}
		assertTrue(GameActivity.received.stream().anyMatch(s -> s.startsWith("onLoginError(Error [code=-6")));
		assertNotEquals("", Platform.getInstance().getUserId());
	}

	@Test
	public void debugLoginErrorsThenCompletesForTheUser() throws Exception {
		Host.startGame("CN", null);
		Host.idleUntil("login required", () -> GameActivity.received.contains("onLoginRequired()"), 20000);
		LocalServer.stop();
		try {
			Ralnevan.loginWithUsernameAndPassword("1002", "pass1002");
			// With the server down, the debug login reports code 500; after the restart, a wrong
			// password gives 401 before the right one completes.
			Host.idleUntil("no answer", () -> GameActivity.received.stream().anyMatch(s -> s.startsWith("onLoginError(Error [code=500")), 10000);
		} finally {
			LocalServer.start();
		}
		Ralnevan.loginWithUsernameAndPassword("1002", "wrong");
		Host.idleUntil("the wrong password", () -> GameActivity.received.contains(
				"onLoginError(Error [code=401, description=wrong login id or password])"), 10000);
		Ralnevan.loginWithUsernameAndPassword("1002", "pass1002");
		Host.idleUntil("the login", () -> GameActivity.received.contains("onLoginComplete(1002)"), 10000);
		assertEquals("1002", LocalServer.start().data.tokens.get(token()).userId);
	}

	@Test
	public void logoutDialogCancelsOnNoAndLogsOutOnYes() throws Exception {
		Host.loggedIn("1001");
		List<String> answers = new ArrayList<String>();
		// Records each callback so that the order of cancel then success can be asserted.
		Ralnevan.OnLogoutComplete answer = new Ralnevan.OnLogoutComplete() {
			@Override
			public void onSuccess() {
				answers.add("success");
			}

			@Override
			public void onCancel() {
				answers.add("cancel");
			}
		};
		Ralnevan.showLogoutDialog(answer);
		CNCommunityTest.click(CNCommunityTest.dialogSaying("确定要退出登录吗？"), DialogInterface.BUTTON_NEGATIVE);
		// Pressing No keeps user 1001 signed in; only Yes logs out and clears the token.
		assertEquals("1001", Platform.getInstance().getUserId());
		Ralnevan.showLogoutDialog(answer);
		CNCommunityTest.click(CNCommunityTest.dialogSaying("确定要退出登录吗？"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("cancel", "success"), answers);
		assertEquals("", token());
	}
}
