/*
 * Drives the JP web dialog through the web dialog controller and records what its listener hears
 * as strings in a list, then compares the list's text. The tests cover a document page with a
 * command and its close button, page loads while the local server is stopped, and a coin purchase
 * page for a logged-in user.
 */
package com.ralnevan.android.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import android.os.Looper;
import android.widget.ImageButton;

import com.ralnevan.android.Error;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.social.jp.Service;

import example.BrowserWebView;
import example.Host;
import localserver.LocalServer;

/** The JP web dialog: a page shown, its commands, closing, errors, and a purchase from the coin page. */
@RunWith(RobolectricTestRunner.class)
public class JPWebDialogTest {

	/** A listener that writes down what it hears. */
	private static WebDialogController.WebDialogListener recorder(final List<String> heard) {
		// Each callback appends one line: a command and its params, the word dismiss, or error
		// followed by the error code, so a test can compare the whole history as one string.
		return new WebDialogController.WebDialogListener() {
			@Override
			public void onNgCommand(String command, HashMap<String, String> params) {
				// Copying params into a TreeMap sorts the keys, so item=sword&count=2 prints as
				// {count=2, item=sword} whatever order the HashMap holds them in.
				heard.add(command + " " + new TreeMap<String, String>(params));
			}

			@Override
			public void onDismiss() {
				heard.add("dismiss");
			}

			@Override
			public void onError(Error error) {
				heard.add("error " + error.getCode());
			}
		};
	}

	@Test
	public void documentPageSendsCommandsAndClosesWithItsButton() throws Exception {
		Host.startGame("JP", null);
		List<String> heard = new CopyOnWriteArrayList<String>();
		WebDialogController.getInstance().addListener(recorder(heard));
		Service.openDocument(Service.DocumentType.AGREEMENT, () -> heard.add("document closed"));
		JPWebDialog dialog = JPGame.dialog(JPWebDialog.class);
		assertTrue(dialog.isShowing());
		LocalServer server = LocalServer.start();
		Host.idleUntil("the page", () -> !server.received("/_sdk_page_redirect").isEmpty(), 10000);
		assertEquals("/thisgame/agreement", server.received("/_sdk_page_redirect").get(0).query.get("path"));

		// A URL with the ngcore scheme is delivered to listeners as a command rather than loaded:
		// its path becomes the command name and the fragment's pairs become its params.
		JPGame.navigate(JPGame.webView(dialog), "ngcore:///item_selected#item=sword&count=2");
		assertEquals("[item_selected {count=2, item=sword}]", heard.toString());
		// The dialog hides as soon as its button is clicked; the listener's dismiss and the
		// document's close callback are waited for afterwards.
		JPGame.find(dialog.getWindow().getDecorView(), ImageButton.class).performClick();
		assertFalse(dialog.isShowing());
		Host.idleUntil("the dismissal", () -> heard.contains("dismiss") && heard.contains("document closed"), 10000);
	}

	@Test
	public void pageErrorsAndClosingReachListenersIfAny() throws Exception {
		Host.startGame("JP", null);
		WebDialogController controller = WebDialogController.getInstance();
		List<String> heard = new CopyOnWriteArrayList<String>();
		// Stopping the local server makes the loads below fail; the finally block restarts it even
		// if a wait inside throws.
		LocalServer.stop();
		try {
			// With no listener added the error and the dismissal go nowhere.
			controller.loadUrl("http://localhost:8888/_coin_vc_done", null);
			Host.idleFor(500);
			controller.dismiss();
			Host.idleFor(200);
			controller.addListener(recorder(heard));
			controller.loadUrl("http://localhost:8888/_coin_vc_done", null);
			Host.idleUntil("the page error", () -> !heard.isEmpty(), 10000);
			// The page finished with its error: the load timeout does not report one more.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		} finally {
			LocalServer.start();
		}
		controller.dismiss();
		// Two entries mean the load and dismissal made with no listener left nothing, and the
		// eleven seconds of idling added no second error.
		Host.idleUntil("the dismissal", () -> heard.size() == 2, 10000);
		assertEquals("[error -6, dismiss]", heard.toString());
		// Shown again after the dismissal, it is a new dialog.
		controller.show();
		assertTrue(JPGame.dialog(JPWebDialog.class).isShowing());
	}

	@Test
	public void coinPagePurchaseEndsUnpaid() throws Exception {
		JPGame.loggedIn("1001");
		JPGame.giveCoins("1001", 300);
		LocalServer server = LocalServer.start();
		WebDialogController.getInstance().loadUrl(ServerConfig.getInstance().getWebUrl() + "/_coin_buy?product_id=coin_300", null);
		// The wait below treats a non-null pageContent on the web view's shadow as the purchase
		// done page having loaded.
		BrowserWebView browser = Shadow.extract(JPGame.webView(JPGame.dialog(JPWebDialog.class)));
		Host.idleUntil("the purchase done page", () -> browser.pageContent != null, 10000);
		assertEquals(1, server.received("/_coin_vc_done").size());
		// Exactly one request reached the done path, and the page still shows the 300 coins given
		// at the start.
		assertTrue(browser.pageContent.contains("coins: 300"));
	}
}
