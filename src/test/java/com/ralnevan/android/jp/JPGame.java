package com.ralnevan.android.jp;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;

import example.BrowserWebView;
import example.GameActivity;
import example.Host;
import localserver.BankRpc;
import localserver.LocalServer;

/** A JP game's side of the tests: its login through the JP login dialog, and what a page's script does. */
final class JPGame {
	private JPGame() {
	}

	/** Starts a JP game, lets the check ask for a login and signs the user in through the login dialog. */
	static ActivityController<GameActivity> loggedIn(String userId) throws Exception {
		ActivityController<GameActivity> game = Host.startGame("JP", null);
		Host.idleUntil("login required", () -> GameActivity.received.contains("onLoginRequired()"), 20000);
		LocalServer.start().data.signingInUser = userId;
		Ralnevan.showLoginDialog();
		Host.idleUntil("the login", () -> GameActivity.received.contains("onLoginComplete(" + userId + ")"), 20000);
		return game;
	}

	static String token() throws Exception {
		return LoginController.getInstance().getCredentials().getToken();
	}

	/** The dialog of this class shown last (a progress dialog may show above it). */
	static <T extends Dialog> T dialog(Class<T> type) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (type.isInstance(shown.get(i))) {
				return type.cast(shown.get(i));
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " was shown");
	}

	/** The web view of a dialog. */
	static WebView webView(Dialog dialog) {
		return find(dialog.getWindow().getDecorView(), WebView.class);
	}

	/** The first view of this class in the tree. */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The page in the web view navigates to the URL, as its script would (a browser asks the client first). */
	static void navigate(WebView view, String url) {
		BrowserWebView browser = Shadow.extract(view);
		assertTrue("the SDK took the command", browser.getWebViewClient().shouldOverrideUrlLoading(view, url));
	}

	/**
	 * Gives the user coins at the game's bank on the server (a test's own call: coins are otherwise
	 * bought through billing).
	 */
	static void giveCoins(String userId, int coins) throws Exception {
		BankRpc.setBalance(LocalServer.start().data, GameActivity.APP_ID, userId, coins);
	}
}
