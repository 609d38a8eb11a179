/*
 * Each test signs a user in through Host.loggedIn, sets bank state in the local server's data with
 * BankRpc, and calls the bank API (Balance, Account, Inventory, Debit, Service). Callbacks append
 * "name result" strings to answers, and answer() waits for them. Alert dialogs are found by title
 * and their buttons pressed like a user. Balances are read back from the server's data to see what
 * was debited or returned. describe stores each transaction it renders, so later steps can use its
 * id.
 */
package com.ralnevan.android.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.ralnevan.android.Error;
import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.social.common.Balance;
import com.ralnevan.android.social.common.Service;

import cn.ralnevan.g12000126.uc.R;
import example.BrowserWebView;
import example.GameActivity;
import example.Host;
import localserver.BankRpc;
import localserver.LocalServer;

/**
 * The bank after login: balances and items from the server's data, debit transactions through
 * the CN confirm dialogs and their later states, the checks that stop a purchase, and the
 * coin-history page.
 */
@RunWith(RobolectricTestRunner.class)
public class BankTest {
	private static final String APP = GameActivity.APP_ID;

	/**
	 * A thread-safe list, because callbacks may add answers while answer() is scanning them.
	 */
	private final List<String> answers = new CopyOnWriteArrayList<String>();
	/**
	 * The last transaction each named callback saw, so a later step can take its id.
	 */
	private final Map<String, Debit.Transaction> transactions = new ConcurrentHashMap<String, Debit.Transaction>();

	/**
	 * Waits up to 20 s for an answer that starts with the name and a space, then returns the rest.
	 * For example, "create authorized 铁剑x2 两把剑" gives "authorized 铁剑x2 两把剑". The first match wins,
	 * so names that prefix one another, such as "continue" and "continue canceled", need the
	 * shorter one answered first.
	 */
	private String answer(final String name) {
		Host.idleUntil(name, () -> answers.stream().anyMatch(a -> a.startsWith(name + " ")), 20000);
		return answers.stream().filter(a -> a.startsWith(name + " ")).findFirst().get().substring(name.length() + 1);
	}

	/**
	 * Only the first billing line is rendered, as "state itemNamexquantity comment"; for example,
	 * state authorized, item 铁剑, quantity 2 and comment 两把剑 give "authorized 铁剑x2 两把剑".
	 */
	private String describe(String name, Debit.Transaction t) {
		transactions.put(name, t);
		Debit.BillingItem line = t.getItems().get(0);
		return t.getState() + " " + line.getItem().getName() + "x" + line.getQuantity() + " " + t.getComment();
	}

	/**
	 * Callbacks for the calls that show a confirm dialog; declining the dialog answers "canceled".
	 */
	private Debit.OnProcessTransactionWithDialogComplete withDialog(final String name) {
		return new Debit.OnProcessTransactionWithDialogComplete() {
			@Override
			public void onSuccess(Debit.Transaction t) {
				answers.add(name + " " + describe(name, t));
			}

			@Override
			public void onError(Error error) {
				answers.add(name + " " + error);
			}

			@Override
			public void onCancel() {
				answers.add(name + " canceled");
			}
		};
	}

	private Debit.OnProcessTransactionComplete processed(final String name) {
		return new Debit.OnProcessTransactionComplete() {
			@Override
			public void onSuccess(Debit.Transaction t) {
				answers.add(name + " " + describe(name, t));
			}

			@Override
			public void onError(Error error) {
				answers.add(name + " " + error);
			}
		};
	}

	/**
	 * Renders "state balance limitation", for example "enabled 500 0" after the balance is set to
	 * 500.
	 */
	private Balance.OnGetBalanceComplete balance(final String name) {
		return new Balance.OnGetBalanceComplete() {
			@Override
			public void onSuccess(Balance b) {
				answers.add(name + " " + b.state + " " + b.balance + " " + b.limitation);
			}

			@Override
			public void onError(Error error) {
				answers.add(name + " " + error);
			}
		};
	}

	/**
	 * Only the item id is set; the name in later answers comes from the transaction the server
	 * returns.
	 */
	private static ArrayList<Debit.BillingItem> buy(String itemId, int quantity) {
		ItemData item = new ItemData();
		item.setId(itemId);
		Debit.BillingItem line = new Debit.BillingItem();
		line.setItem(item);
		line.setQuantity(quantity);
		ArrayList<Debit.BillingItem> items = new ArrayList<Debit.BillingItem>();
		items.add(line);
		return items;
	}

	/** Waits for the dialog with this title and returns it. */
	private static AlertDialog dialog(final String title) {
		// Both the showing state and the title are checked, because the latest dialog may be an
		// earlier one still open or already dismissed.
		Host.idleUntil("the dialog " + title, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
		}, 10000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a dialog's button as a user would. */
	private static void press(AlertDialog dialog, int button) {
		// The short idle lets the handlers queued by the click run before the test goes on.
		dialog.getButton(button).performClick();
		Host.idleFor(50);
	}

	private static int balanceOf(String userId) throws Exception {
		// Reads bank → APP → balances → userId → balance from the server's data, so checks see
		// what the server actually debited or returned.
		return LocalServer.start().data.seed.optJSONObject("bank").optJSONObject(APP).optJSONObject("balances")
				.optJSONObject(userId).optInt("balance");
	}

	/**
	 * The balance is 500 and the sword costs 100, so two swords make 200 in the dialog, and
	 * confirming leaves 300.
	 */
	@Test
	public void confirmedPurchaseIsDebitedThenOpenedAndClosed() throws Exception {
		Host.loggedIn("1001");
		LocalServer server = LocalServer.start();
		BankRpc.setBalance(server.data, APP, "1001", 500);
		Balance.getBalance(balance("balance"));
		Account.getBalance(balance("account"));
		Inventory.getItem("sword", new Inventory.OnGetItemComplete() {
			@Override
			public void onSuccess(ItemData item) {
				answers.add("item " + item.getName() + " " + item.getPrice() + " " + item.getImageUrl());
			}

			@Override
			public void onError(Error error) {
				answers.add("item " + error);
			}
		});
		assertEquals("enabled 500 0", answer("balance"));
		assertEquals("enabled 500 0", answer("account"));
		assertEquals("铁剑 100 http://localhost:8888/img/sword.png", answer("item"));

		Debit.createTransaction(buy("sword", 2), "两把剑", withDialog("create"));
		AlertDialog confirm = dialog("购买确认");
		assertTrue(shadowOf(confirm).getMessage().toString().contains("总价格：200M币\n现有：500M币"));
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		assertEquals("authorized 铁剑x2 两把剑", answer("create"));
		assertEquals(300, balanceOf("1001"));

		String id = transactions.get("create").getId();
		Debit.openTransaction(id, processed("open"));
		assertEquals("open 铁剑x2 两把剑", answer("open"));
		Debit.closeTransaction(id, processed("close"));
		assertEquals("closed 铁剑x2 两把剑", answer("close"));
		Debit.getTransaction(id, processed("get"));
		assertEquals("closed 铁剑x2 两把剑", answer("get"));
		// A closed transaction cannot be canceled: the server answers 409, and the balance stays
		// at 300.
		Debit.cancelTransaction(id, processed("cancel closed"));
		assertEquals("Error [code=409, description=a closed transaction cannot become canceled]", answer("cancel closed"));
		assertEquals(300, balanceOf("1001"));

		Debit.createTransaction(buy("potion", 1), null, withDialog("declined"));
		press(dialog("购买确认"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("canceled", answer("declined"));
		// Declining must keep the client from sending any bankdebit.create call for the potion.
		assertEquals(0, server.received("/social/api/jsonrpc/v2").stream().filter(r -> r.body.contains("bankdebit.create")
				&& r.body.contains("potion")).count());
	}

	/**
	 * The balance is 100 and three potions cost 90 in the dialog. Authorizing leaves 10, and
	 * canceling returns the balance to 100. A canceled transaction can no longer be continued and
	 * gets 409.
	 */
	@Test
	public void continuedTransactionIsAuthorizedAndCancelGivesTheCoinsBack() throws Exception {
		Host.loggedIn("1002");
		LocalServer server = LocalServer.start();
		BankRpc.setBalance(server.data, APP, "1002", 100);
		String id = BankRpc.newTransaction(server.data, APP, "1002", "potion", 3);

		Debit.continueTransaction(id, withDialog("continue"));
		AlertDialog confirm = dialog("购买确认");
		assertTrue(shadowOf(confirm).getMessage().toString().contains("总价格：90M币\n现有：100M币"));
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		assertEquals("authorized 药水x3 ", answer("continue"));
		assertEquals(10, balanceOf("1002"));

		Debit.cancelTransaction(id, processed("cancel"));
		assertEquals("canceled 药水x3 ", answer("cancel"));
		assertEquals(100, balanceOf("1002"));
		Debit.continueTransaction(id, withDialog("continue canceled"));
		assertEquals("Error [code=409, description=Transaction State should be \"new\" and was canceled]",
				answer("continue canceled"));
	}

	/**
	 * A balance of 70 is short of the sword's 100, so the dialog titled "购买" is shown instead of
	 * the confirmation. Its positive button cancels the purchase and opens the coin history with
	 * margin=30, the missing amount. Three potions (90) give margin=20.
	 */
	@Test
	public void shortBalanceOffersTheCoinHistoryWithWhatIsMissing() throws Exception {
		ActivityController<GameActivity> game = Host.loggedIn("1005");
		LocalServer server = LocalServer.start();
		BankRpc.setBalance(server.data, APP, "1005", 70);
		Debit.createTransaction(buy("sword", 1), null, withDialog("create"));
		press(dialog("购买"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("canceled", answer("create"));
		Intent page = shadowOf(game.get()).getNextStartedActivity();
		assertEquals("http://localhost:8888/_coin_hist?app_id=" + APP + "&location=500&margin=30",
				page.getStringExtra(RalnevanActivity.EXTRA_URL));

		String id = BankRpc.newTransaction(server.data, APP, "1005", "potion", 3);
		Debit.continueTransaction(id, withDialog("continue"));
		press(dialog("购买"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("canceled", answer("continue"));
		assertTrue(shadowOf(game.get()).getNextStartedActivity().getStringExtra(RalnevanActivity.EXTRA_URL)
				.endsWith("&margin=20"));
		// Neither short purchase may reach the server as a bankdebit create or update call.
		assertEquals(0, server.received("/social/api/jsonrpc/v2").stream()
				.filter(r -> r.body.contains("bankdebit.create") || r.body.contains("bankdebit.update")).count());

		// showBankUi opens the same page without a margin parameter; its callback answers
		// "dismissed " once the page goes away.
		Service.showBankUi(() -> answers.add("dismissed "));
		Intent history = shadowOf(game.get()).getNextStartedActivity();
		assertEquals("http://localhost:8888/_coin_hist?app_id=" + APP + "&location=500",
				history.getStringExtra(RalnevanActivity.EXTRA_URL));
		// The coin-history page is opened from the first intent, so its content shows the 30 coins
		// still missing.
		ActivityController<RalnevanActivity> portal = Robolectric.buildActivity(RalnevanActivity.class, page).setup();
		BrowserWebView browser = Shadow.extract(portal.get().findViewById(R.id.web_view));
		Host.idleUntil("the coin history", () -> browser.pageContent != null, 10000);
		assertTrue(browser.pageContent.contains("余额：70"));
		assertTrue(browser.pageContent.contains("还差30M币"));
		// No coins were taken for the new transaction.
		assertTrue(browser.pageContent, browser.pageContent.contains("药水 ×3 new"));
		// Finishing and destroying the page is what should bring the showBankUi callback that
		// answer("dismissed") waits for.
		portal.get().finish();
		portal.pause().stop().destroy();
		answer("dismissed");
	}

	/**
	 * User 1003's purchase is answered with 409 "User's balance is restricted", followed by a
	 * "购买限制" dialog.
	 */
	@Test
	public void closedBankAndRestrictedBalanceStopThePurchase() throws Exception {
		Host.loggedIn("1003");
		LocalServer server = LocalServer.start();
		Debit.createTransaction(buy("potion", 1), null, withDialog("restricted"));
		assertEquals("Error [code=409, description=User's balance is restricted]", answer("restricted"));
		press(dialog("购买限制"), DialogInterface.BUTTON_POSITIVE);

		// With the bank disabled, both create and continue get 503. The finally block turns the
		// bank back on so later calls are not affected.
		BankRpc.setEnabled(server.data, APP, false);
		try {
			Debit.createTransaction(buy("potion", 1), null, withDialog("closed bank"));
			Debit.continueTransaction(BankRpc.newTransaction(server.data, APP, "1003", "potion", 1),
					withDialog("continue at closed bank"));
			assertEquals("Error [code=503, description=service unavailable]", answer("closed bank"));
			assertEquals("Error [code=503, description=service unavailable]", answer("continue at closed bank"));
		} finally {
			BankRpc.setEnabled(server.data, APP, true);
		}
		// A null line list gets 400, because exactly one billing line is required, and an unknown
		// transaction id gets 404.
		Debit.createTransaction(null, null, withDialog("no lines"));
		Debit.getTransaction("no-such-id", processed("unknown"));
		assertEquals("Error [code=400, description=Invalid Parameter. size of BillingItems must be 1 for now.]",
				answer("no lines"));
		assertEquals("Error [code=404, description=no such transaction: no-such-id]", answer("unknown"));
	}
}
