/*
 * Calls UnityProxy's static methods with the key::value texts Unity passes and checks the messages
 * that reach UnityPlayer, each a method name and a payload, together with the local server's data.
 * Login status, logout through its confirm dialog and a canceled JP login reach Unity as listener
 * events. People, token, blacklist and bank calls answer later and are read through unity(...).
 * Market code and vendor id answer before the call returns and are read through call.
 */
package com.ralnevan.android.unity3d;

import static com.ralnevan.android.unity3d.UnityCalls.assertAnswer;
import static com.ralnevan.android.unity3d.UnityCalls.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;

import com.ralnevan.android.Platform;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.jp.JPLoginDialog;
import com.unity3d.player.UnityPlayer;

import example.GameActivity;
import example.Host;
import localserver.BankRpc;
import localserver.LocalServer;
import localserver.SocialRpc;

/**
 * The Unity bridge's login, people, token, blacklist, bank and small calls, made as Unity makes
 * them (static calls with key::value strings), read from what Unity receives and from the local
 * server's data.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
	private static final String APP = GameActivity.APP_ID;

	@Before
	public void clearUnity() {
		// UnityPlayer.sent is static, so it is emptied before each test to keep one test's
		// messages out of the next.
		UnityPlayer.sent.clear();
	}

	private static LocalServer server() throws Exception {
		// Every use of the server's data goes through here; clearing tokens in the login test
		// changes what the running server answers, so this data is the data it answers from.
		return LocalServer.start();
	}

	/** Waits for the alert dialog whose message tells this and presses one of its buttons. */
	private static void press(String message, int button) {
		Host.idleUntil("the dialog " + message, () -> {
			// Polls the latest alert dialog until it is showing with a message containing the
			// text; String.valueOf turns a missing message into the text null instead of throwing.
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(message);
		}, 10000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	@Test
	public void loginEventsReachUnityAndLogoutEndsTheLogin() throws Exception {
		// The phone's shared storage, where the SDK keeps the sign-on token for later checks.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.loggedIn("1001");
		UnityProxy.Initialization("");
		UnityProxy.LoginListener();
		// The logged-in user's status reaches the listener as a completed login carrying the user
		// id.
		assertAnswer("addLoginListenerComp", "1001", unity(UnityProxy::LoginStatus));

		// A completed login drops its listeners: Unity listens again. The server has forgotten the
		// access token that signs the check.
		UnityProxy.LoginListener();
		// Without the access token the server refuses the status check with 401, which reaches
		// Unity as an error event.
		server().data.tokens.clear();
		assertAnswer("addLoginListenerError", "Error [code=401, description=unknown token]", unity(UnityProxy::LoginStatus));

		UnityPlayer.Message kept = unity(() -> {
			UnityProxy.Logout();
			// The negative button keeps the login: Unity hears LogoutCancel and the user id stays
			// 1001.
			press("确定要退出登录吗？", DialogInterface.BUTTON_NEGATIVE);
		});
		assertAnswer("LogoutCancel", "LogoutCancel", kept);
		assertEquals("1001", Platform.getInstance().getUserId());
		UnityPlayer.Message out = unity(() -> {
			UnityProxy.Logout();
			// The positive button logs out: the user id becomes empty and the server's logout page
			// is requested.
			press("确定要退出登录吗？", DialogInterface.BUTTON_POSITIVE);
		});
		assertAnswer("LogoutComp", "LogoutSuccess", out);
		assertEquals("", Platform.getInstance().getUserId());
		LocalServer server = server();
		Host.idleUntil("the logout page", () -> !server.received("/_logout").isEmpty(), 10000);
		// The listener heard no completed login since the error, so it still listens.
		assertAnswer("addLoginListenerRequied", "", unity(UnityProxy::LoginStatus));
	}

	@Test
	public void canceledLoginDialogReachesUnity() throws Exception {
		// The JP login dialog is the one a user can cancel.
		Host.startGame("JP", null);
		Host.idleUntil("login required", () -> GameActivity.received.contains("onLoginRequired()"), 20000);
		UnityProxy.LoginListener();
		Host.idleFor(50);
		Ralnevan.showLoginDialog();
		// The JP login dialog is picked out from every dialog Robolectric saw shown.
		Dialog dialog = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof JPLoginDialog).findFirst().get();
		// Canceling it gives Unity the cancel event with an empty payload.
		assertAnswer("addLoginListenerCancel", "", unity(dialog::cancel));
	}

	@Test
	public void peopleWithFieldsAndPaging() throws Exception {
		Host.loggedIn("1001");
		// "ageRestricted" also names the field "age" (the field names are found anywhere in the text).
		assertAnswer("OnGetUserCompleteSuccess", "{\"displayName\":\"张三\",\"age\":24,\"ageRestricted\":false}",
				unity(() -> UnityProxy.GetCurrentUser("{displayName,ageRestricted}")));
		// Fields are listed by name inside braces; userId::1004 names the user, and hasApp is one
		// of the fields returned.
		assertAnswer("OnGetUserCompleteSuccess", "{\"nickname\":\"zhaoliu\",\"hasApp\":true}",
				unity(() -> UnityProxy.GetUser("{userId::1004,nickname,hasApp}")));
		// An unknown user reaches Unity as JSON with code and message.
		assertAnswer("OnGetUserCompleteError", "{\"code\":404,\"message\":\"no such user: 9999\"}",
				unity(() -> UnityProxy.GetUser("{userId::9999,nickname}")));
		// A list answer wraps the users' JSON after Users:: and ends with start, count and total,
		// each in its own braces.
		assertAnswer("OnGetUsersCompleteSuccess",
				"{{Users::{\"id\":\"1002\",\"gender\":\"female\"},{\"id\":\"1003\",\"gender\":\"male\"}},{start::1}{count::2}{total::2}}",
				unity(() -> UnityProxy.GetUsers("{userId::{1002,1003},id,gender}")));
		// Start counts from 1 in the friend list 1002, 1003, 1004, 1005, so start 2 with count 2
		// gives 1003 and 1004.
		assertAnswer("OnGetUsersCompleteSuccess",
				"{{Users::{\"id\":\"1003\",\"nickname\":\"wangwu\"},{\"id\":\"1004\",\"nickname\":\"zhaoliu\"}},{start::2}{count::2}{total::4}}",
				unity(() -> UnityProxy.GetFriends("{userId::@me,OptStart::2,OptCount::2,id,nickname}")));
		// Of the two friends who have the game, 1002 and 1004, start 2 leaves only 1004.
		assertAnswer("OnGetUsersCompleteSuccess",
				"{{Users::{\"id\":\"1004\"}},{start::2}{count::1}{total::2}}",
				unity(() -> UnityProxy.GetFriendsWithGame("{userId::1001,OptStart::2,OptCount::5,id}")));
		// Paging that does not parse leaves the defaults: the whole list.
		assertAnswer("OnGetUsersCompleteSuccess", "{{Users::{\"id\":\"1001\"}},{start::1}{count::1}{total::1}}",
				unity(() -> UnityProxy.GetFriends("{userId::1002,OptStart::x,OptCount::2,id}")));
	}

	@Test
	public void tokenIsAuthorizedOnceAndBlacklistIsChecked() throws Exception {
		Host.loggedIn("1001");
		String token = SocialRpc.issueRequestToken(server().data, GameActivity.CONSUMER_KEY);
		// A successful authorization sends the bare verifier as payload, the one the server stored
		// for user 1001.
		UnityPlayer.Message authorized = unity(() -> UnityProxy.AuthorizeToken(token));
		assertEquals("AuthorizeTokenSuccess", authorized.method);
		assertEquals(SocialRpc.requestTokens.get(token).verifier, authorized.payload);
		assertEquals("1001", SocialRpc.requestTokens.get(token).userId);
		assertAnswer("AuthorizeTokenError", "{\"code\":409,\"message\":\"token already authorized\"}",
				unity(() -> UnityProxy.AuthorizeToken(token)));
		assertAnswer("AuthorizeTokenError", "{\"code\":404,\"message\":\"unknown token\"}",
				unity(() -> UnityProxy.AuthorizeToken("no-such-token")));

		// An empty targetUserId asks for the whole list; the ids sit inside the first braces, 1003
		// and 1005 here.
		assertAnswer("OnCheckBlacklistCompleteSuccess", "{{1003,1005},{start::1}{count::2}{total::2}}",
				unity(() -> UnityProxy.CheckBlacklist("{userId::@me,targetUserId::,OptStart::1,OptCount::10}")));
		assertAnswer("OnCheckBlacklistCompleteSuccess", "{{1005},{start::2}{count::1}{total::2}}",
				unity(() -> UnityProxy.CheckBlacklist("{userId::@me,targetUserId::,OptStart::2,OptCount::1}")));
		assertAnswer("OnCheckBlacklistCompleteSuccess", "{{1005},{start::1}{count::10}{total::1}}",
				unity(() -> UnityProxy.CheckBlacklist("{userId::@me,targetUserId::1005,OptStart::1,OptCount::10}")));
		// A target not on the list leaves the first braces empty, so the answer starts with a
		// comma.
		assertAnswer("OnCheckBlacklistCompleteSuccess", "{,{start::1}{count::0}{total::0}}",
				unity(() -> UnityProxy.CheckBlacklist("{userId::@me,targetUserId::1002,OptStart::1,OptCount::10}")));
	}

	@Test
	public void purchaseThroughUnityIsDebitedOpenedAndClosed() throws Exception {
		// The returned activity controller is kept to read the activity that showBankUi starts.
		ActivityController<GameActivity> game = Host.loggedIn("1001");
		BankRpc.setBalance(server().data, APP, "1001", 500);
		// JSONObject.toString escapes each slash in the image URL as a backslash and slash.
		assertAnswer("GetItemCompleteSuccess", "{\"id\":\"potion\",\"name\":\"药水\",\"price\":30,\"description\":\"恢复100点生命\","
				+ "\"imageUrl\":\"http:\\/\\/localhost:8888\\/img\\/potion.png\"}", unity(() -> UnityProxy.GetItem("potion")));
		assertAnswer("GetItemCompleteError", "{\"code\":404,\"message\":\"no such item: bow\"}", unity(() -> UnityProxy.GetItem("bow")));

		// Unity's item text is replaced by the server's item before the confirm dialog.
		UnityPlayer.Message created = unity(() -> {
			// Unity's price 1 and name are not used: the server's sword costs 100 and has its own
			// name, so the dialog shows 2 times 100 = 200 against the balance of 500.
			UnityProxy.CreateTransaction("{id::sword,name::剑,price::1,description::,imageUrl::,quantity::2},{Comment::两把剑}");
			press("总价格：200M币\n现有：500M币", DialogInterface.BUTTON_POSITIVE);
		});
		assertEquals("TransactionWithDialogCompleteSuccess", created.method);
		JSONObject t = new JSONObject(created.payload);
		assertEquals("authorized", t.getString("state"));
		assertEquals("两把剑", t.getString("comment"));
		assertEquals(2, t.getJSONArray("items").getJSONObject(0).getInt("quantity"));
		assertEquals("铁剑", t.getJSONArray("items").getJSONObject(0).getJSONObject("item").getString("name"));
		// The balance answer starts with 300, which is the 500 less the 200 just authorized.
		assertAnswer("OnGetBalanceCompleteSuccess", "300,0,enabled", unity(UnityProxy::getBalance));

		String id = t.getString("id");
		assertEquals("open", new JSONObject(unity(() -> UnityProxy.OpenTransaction(id)).payload).getString("state"));
		// The transaction goes authorized, open, closed; a closed one cannot be canceled, giving
		// 409.
		assertEquals("closed", new JSONObject(unity(() -> UnityProxy.CloseTransaction(id)).payload).getString("state"));
		assertAnswer("TransactionCompleteError", "{\"code\":409,\"message\":\"a closed transaction cannot become canceled\"}",
				unity(() -> UnityProxy.CancelTransaction(id)));

		assertAnswer("TransactionWithDialogCompleteCancel", "CreateTransaction cancel", unity(() -> {
			UnityProxy.CreateTransaction("{id::potion,name::,price::0,description::,imageUrl::,quantity::1},{Comment::}");
			// The potion costs 30 against the 300 left; the negative button ends the call with the
			// cancel event and its fixed text.
			press("总价格：30M币\n现有：300M币", DialogInterface.BUTTON_NEGATIVE);
		}));
		// Unity's text holds one item; a second one ends the call before any request.
		assertThrows(NumberFormatException.class, () -> UnityProxy.CreateTransaction(
				"{id::sword,name::,price::0,description::,imageUrl::,quantity::1},{id::potion,quantity::1},{Comment::}"));
		// The closed transaction is no longer pending.
		assertAnswer("TransactionCompleteError", "{\"code\":404,\"message\":\"no pending transaction\"}",
				unity(UnityProxy::GetPendingTransaction));

		UnityProxy.showBankUi();
		Host.idleFor(100);
		// showBankUi starts an activity whose URL extra is the coin history page for this app.
		assertEquals("http://localhost:8888/_coin_hist?app_id=" + APP + "&location=500",
				shadowOf(game.get()).getNextStartedActivity().getStringExtra(RalnevanActivity.EXTRA_URL));
		// The server's stored balance is still 300, so the canceled potion purchase took nothing.
		assertEquals(300, server().data.seed.getJSONObject("bank").getJSONObject(APP).getJSONObject("balances")
				.getJSONObject("1001").getInt("balance"));
	}

	@Test
	public void transactionOfSeveralItemsListsEachAndCannotBeContinued() throws Exception {
		Host.loggedIn("1002");
		BankRpc.setBalance(server().data, APP, "1002", 1000);
		// A LinkedHashMap keeps sword before potion, the order in which the returned items are
		// checked.
		Map<String, Integer> lines = new LinkedHashMap<String, Integer>();
		lines.put("sword", 1);
		lines.put("potion", 3);
		String id = BankRpc.newTransaction(server().data, APP, "1002", lines);

		UnityPlayer.Message got = unity(() -> UnityProxy.GetTransaction(id));
		assertEquals("TransactionCompleteSuccess", got.method);
		JSONArray items = new JSONObject(got.payload).getJSONArray("items");
		assertEquals(2, items.length());
		assertEquals("{\"quantity\":1,\"item\":{\"id\":\"sword\",\"name\":\"铁剑\",\"price\":100,\"description\":\"攻击力+10\","
				+ "\"imageUrl\":\"http:\\/\\/localhost:8888\\/img\\/sword.png\"}}", items.getJSONObject(0).toString());
		assertEquals("potion", items.getJSONObject(1).getJSONObject("item").getString("id"));
		assertEquals(3, items.getJSONObject(1).getInt("quantity"));

		// ContinueTransaction refuses a transaction with two items with 400.
		assertAnswer("TransactionWithDialogCompleteError",
				"{\"code\":400,\"message\":\"Invalid Transaction. only one item can be bought per transaction\"}",
				unity(() -> UnityProxy.ContinueTransaction(id)));
		// Opening worked from authorized in the purchase test; from new it is refused with 409,
		// while canceling from new succeeds and keeps both items.
		assertAnswer("TransactionCompleteError", "{\"code\":409,\"message\":\"a new transaction cannot become open\"}",
				unity(() -> UnityProxy.OpenTransaction(id)));
		UnityPlayer.Message canceled = unity(() -> UnityProxy.CancelTransaction(id));
		assertEquals("canceled", new JSONObject(canceled.payload).getString("state"));
		assertEquals(2, new JSONObject(canceled.payload).getJSONArray("items").length());

		String single = BankRpc.newTransaction(server().data, APP, "1002", "potion", 2);
		UnityPlayer.Message continued = unity(() -> {
			UnityProxy.ContinueTransaction(single);
			// Two potions at 30 make 60 against the balance of 1000.
			press("总价格：60M币\n现有：1000M币", DialogInterface.BUTTON_POSITIVE);
		});
		assertEquals("authorized", new JSONObject(continued.payload).getString("state"));
		UnityPlayer.Message pending = unity(UnityProxy::GetPendingTransaction);
		assertEquals("TransactionCompleteSuccess", pending.method);
		assertEquals(single, new JSONObject(pending.payload).getString("id"));
		// 1000 less 60 leaves 940.
		assertAnswer("OnGetBalanceCompleteSuccess", "940,0,enabled", unity(UnityProxy::getBalance));
		// Without the server the balance answers Unity's error method, with the error's text.
		LocalServer.stop();
		try {
			UnityPlayer.Message unreachable = unity(UnityProxy::getBalance);
			assertEquals("OnGetBalanceCompleteError", unreachable.method);
			// Only the prefix of the error text is checked, not its code.
			assertTrue(unreachable.payload, unreachable.payload.startsWith("Error [code="));
		} finally {
			LocalServer.start();
		}
	}

	@Test
	public void marketCodeAndVendorIdAnswerAtOnce() throws Exception {
		Host.loggedIn("1001");
		// call shows that the answer arrived during the call itself, so it is read by index
		// instead of waited for.
		assertAnswer("GetMarketCode", "amkt", UnityPlayer.sent.get(call(UnityProxy::GetMarketCode)));
		String vendorId = UnityPlayer.sent.get(call(UnityProxy::getRalnevanVendorId)).payload;
		// The vendor id is 36 lowercase hex digits and dashes, the length of a UUID's text form.
		assertTrue(vendorId, vendorId.matches("[0-9a-f-]{36}"));
		// The id belongs to the installation: the game's next start answers the same.
		Host.loggedIn("1002");
		assertAnswer("OnGetRalnevanVendorIdComplete", vendorId, UnityPlayer.sent.get(call(UnityProxy::getRalnevanVendorId)));
	}

	/** Makes a call that answers before it returns; the index of its answer. */
	private static int call(Runnable call) {
		// Records the count of sent messages, runs the call and requires exactly one more; that
		// message's index is the old count, so with 3 sent before, the answer is at index 3.
		int before = UnityPlayer.sent.size();
		call.run();
		assertEquals(before + 1, UnityPlayer.sent.size());
		return before;
	}
}
