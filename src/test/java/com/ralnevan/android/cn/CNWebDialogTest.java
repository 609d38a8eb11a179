/*
 * Exercises the CN web dialog through WebDialogController, which loads a URL into a dialog, shows
 * and dismisses it, and passes commands, dismisses and errors to every listener. Heard records
 * each callback as a string so whole event lists can be compared, find searches a view tree depth
 * first, and latestDialog and browser reach the shown dialog and its web view's shadow. The tests
 * load pages of the local server and follow what comes of them: closing, a friend picker's
 * command, a connection error, a refused coin purchase, close callbacks from the bank and document
 * screens, and a timeout when the page must send a command and sends none.
 */
package com.ralnevan.android.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import cn.ralnevan.g12000126.uc.R;

import com.ralnevan.android.Error;
import com.ralnevan.android.LoadUrlOption;
import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.social.jp.Service.DocumentType;

import example.BrowserWebView;
import example.GameActivity;
import example.Host;
import localserver.BankRpc;
import localserver.LocalServer;

/**
 * The CN web dialog: a page in a dialog with its close button, its commands, dismiss and errors,
 * a purchase from the coin page, and callers' callbacks on closing.
 */
@RunWith(RobolectricTestRunner.class)
public class CNWebDialogTest {

	/** A WebDialogListener that writes down what it hears. */
	static final class Heard implements WebDialogController.WebDialogListener {
		/**
		 * Copy-on-write, so a wait can read the list while callbacks are still adding to it
		 * without a concurrent modification error.
		 */
		final List<String> events = new CopyOnWriteArrayList<String>();

		@Override
		public void onNgCommand(String command, HashMap<String, String> params) {
			// params prints through HashMap's toString, for example {user_ids=1002,1004}, which
			// the friend picker assertion matches literally.
			events.add("command " + command + " " + params);
		}

		@Override
		public void onDismiss() {
			events.add("dismiss");
		}

		@Override
		public void onError(Error error) {
			events.add("error " + error.getCode());
		}
	}

	/**
	 * Depth first in preorder: the root itself, then each child's subtree in order; the first
	 * match wins, and null means the tree has none.
	 */
	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static final String WEB = "http://localhost:8888";

	/** The web dialog shown last (its progress dialog may show above it). */
	public static Dialog latestDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// reduce((a, b) -> b) keeps the last CNWebDialog in show order and skips a progress dialog
		// shown after it; get throws if no CNWebDialog was shown.
		Dialog dialog = shown.stream().filter(d -> d instanceof CNWebDialog).reduce((a, b) -> b).get();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	static BrowserWebView browser(Dialog dialog) {
		// Casts the shadow of the first WebView in the dialog to BrowserWebView, whose pageContent
		// holds the loaded page.
		return Shadow.extract(find(dialog.getWindow().getDecorView(), WebView.class));
	}

	@Test
	public void dialogShowsPageHandsCommandsToEveryListenerAndReportsCloseAndErrors() throws Exception {
		Host.loggedIn("1001");
		Heard first = new Heard();
		Heard second = new Heard();
		WebDialogController.getInstance().addListener(first);
		WebDialogController.getInstance().addListener(second);

		WebDialogController.getInstance().loadUrl(WEB + "/_u?u=1002", new LoadUrlOption());
		Dialog dialog = latestDialog();
		Host.idleUntil("the profile", () -> browser(dialog).pageContent != null, 10000);
		assertTrue(browser(dialog).pageContent.contains("李四"));
		ImageButton close = find(dialog.getWindow().getDecorView(), ImageButton.class);
		// The close button is the first ImageButton in the dialog and must be drawn from
		// ralnevan_close.
		assertEquals(R.drawable.ralnevan_close, shadowOf(close.getDrawable()).getCreatedFromResId());
		close.performClick();
		Host.idleUntil("the dismiss", () -> first.events.contains("dismiss"), 10000);
		assertFalse(dialog.isShowing());
		// The second listener hears the same single dismiss as the first.
		assertEquals(List.of("dismiss"), second.events);

		// The friend picker keeps the viewer's friends and ends in the users-picked command,
		// which closes the dialog.
		WebDialogController.getInstance().loadUrl(WEB + "/_pick_friends?ids=1002,1009,1004", null);
		// Three events in all: the earlier dismiss, the picker's command and the dismiss it
		// causes; 1009 is left out of the ids the command carries.
		Host.idleUntil("the picked users", () -> first.events.size() == 3, 10000);
		assertEquals(List.of("dismiss", "command users_picked {user_ids=1002,1004}", "dismiss"), first.events);
		assertEquals(first.events, second.events);

		// Nothing listens on port 1 of this machine, so the load is expected to end in
		// ERROR_CONNECT as the fourth event, heard by both listeners.
		WebDialogController.getInstance().loadUrl("http://localhost:1/", null);
		Host.idleUntil("the error", () -> first.events.size() == 4, 10000);
		assertEquals("error " + WebViewClient.ERROR_CONNECT, first.events.get(3));
		assertEquals(first.events, second.events);

		// A new load closes the dialog left showing; after dismiss, show opens a new dialog.
		Dialog failed = latestDialog();
		// Loading again closes the dialog still showing the error.
		WebDialogController.getInstance().loadUrl(WEB + "/_u?u=1002", null);
		assertFalse(failed.isShowing());
		WebDialogController.getInstance().dismiss();
		WebDialogController.getInstance().show();
		// show after dismiss gives a new dialog object, not the failed one again.
		assertTrue(latestDialog() != failed);
	}

	@Test
	public void coinPagePurchaseStartsWithProgressAndEndsUnpaid() throws Exception {
		Host.loggedIn("1003");
		// Gives user 1003 a balance of 300, which the done page is then expected to show.
		BankRpc.setBalance(LocalServer.start().data, GameActivity.APP_ID, "1003", 300);
		WebDialogController.getInstance().loadUrl(WEB + "/_coin_buy?product_id=coin_300", null);
		// Right after the load the latest dialog is a progress dialog above the web dialog, which
		// latestDialog passes over.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		Dialog dialog = latestDialog();
		// No Play billing here: the purchase is refused, and the dialog then shows the coins.
		CNCommunityTest.click(CNCommunityTest.dialogSaying("本设备不支持应用内购买。"), DialogInterface.BUTTON_POSITIVE);
		Host.idleUntil("the purchase done page", () -> browser(dialog).pageContent != null, 10000);
		// The progress dialog must be gone by the time the done page has loaded.
		assertFalse(progress.isShowing());
		assertTrue(browser(dialog).pageContent.contains("coins: 300"));
	}

	@Test
	public void bankAndDocumentCallbacksFireOnceEach() throws Exception {
		ActivityController<GameActivity> game = Host.loggedIn("1005");
		List<String> closed = new CopyOnWriteArrayList<String>();
		// The bank UI opens the portal activity; finishing and destroying that activity is
		// expected to run this callback.
		Service.showBankUi(() -> closed.add("bank"));
		ActivityController<RalnevanActivity> portal = Robolectric.buildActivity(RalnevanActivity.class,
				shadowOf(game.get()).getNextStartedActivity()).setup();
		portal.get().finish();
		portal.pause().stop().destroy();
		for (DocumentType type : DocumentType.values()) {
			com.ralnevan.android.social.jp.Service.openDocument(type, () -> closed.add(type.name()));
			// Dismissing each document's dialog must run that document's callback before the next
			// type is opened.
			latestDialog().dismiss();
			Host.idleUntil("the document closed", () -> closed.contains(type.name()), 10000);
		}
		// Order and count both matter: each callback runs once, the bank first, then LEGAL,
		// AGREEMENT and CONTACT.
		assertEquals(List.of("bank", "LEGAL", "AGREEMENT", "CONTACT"), closed);
	}

	@Test
	public void dialogWaitingForACommandReportsTimeoutWhenPageSendsNone() throws Exception {
		Host.loggedIn("1001");
		Heard heard = new Heard();
		WebDialogController.getInstance().addListener(heard);
		WebDialogController.getInstance().loadUrl(WEB + "/_u?u=1003", null);
		Dialog plain = latestDialog();
		Host.idleUntil("the page", () -> browser(plain).pageContent != null, 10000);
		// Without waitingForNgCommand, 31 silent seconds after the page loads raise nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals(List.of(), heard.events);

		LoadUrlOption waiting = new LoadUrlOption();
		waiting.waitingForNgCommand = true;
		WebDialogController.getInstance().loadUrl(WEB + "/_u?u=1003", waiting);
		Dialog dialog = latestDialog();
		Host.idleUntil("the page", () -> browser(dialog).pageContent != null, 10000);
		// With the option, 29 seconds give no event and 2 more (31 in all) give error 500, so the
		// timeout lies between 29 and 31 seconds after the load.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertEquals(List.of(), heard.events);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(List.of("error 500"), heard.events);
	}
}
