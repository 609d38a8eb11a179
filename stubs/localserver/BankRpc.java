package localserver;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import localserver.LocalServer.Reply;

/**
 * Stand-in for the platform's bank: per app (seed key {@code bank}) whether the bank is
 * {@code enabled}, the {@code items} with their coin prices, and per user the coin
 * {@code balances} ({@code balance}, {@code state}, {@code limitation}); the debit transactions
 * made on them. A transaction goes new → authorized (the coins are debited) → open → closed, and
 * can be canceled before it is closed (the coins come back). Coins are bought through billing,
 * which is not served here: only {@link #setBalance} (a test's own call) gives a user coins.
 * Also the coin-history page {@code /_coin_hist}.
 */
public final class BankRpc {
	/** The states of a transaction still in progress, and of one whose coins are taken. */
	private static final List<String> PENDING = Arrays.asList("new", "authorized", "open");
	private static final List<String> DEBITED = Arrays.asList("authorized", "open", "closed");

	private BankRpc() {
	}

	static void register(LocalServer server) {
		final Data data = server.data;
		JsonRpc.method("bankstatus.get", call -> new JSONObject().put("enabled", bank(call).optBoolean("enabled")));
		JsonRpc.method("bankbalance.get", call -> {
			if (!"coin".equals(call.params.optString("currencyId", "coin"))) {
				throw new JsonRpc.Failure(400, "unknown currency: " + call.params.optString("currencyId"));
			}
			JSONObject account = account(call.data, SocialRpc.appId(call), call.userId);
			return new JSONObject().put("currencyId", "coin").put("state", account.optString("state"))
					.put("limitation", account.optInt("limitation")).put("balance", account.optInt("balance"));
		});
		JsonRpc.method("bankinventory.get", call -> {
			JSONObject item = item(bank(call), call.params.optString("itemId"));
			JSONArray fields = call.params.optJSONArray("fields");
			if (fields == null) {
				return item;
			}
			JSONObject out = new JSONObject();
			for (int i = 0; i < fields.length(); i++) {
				out.putOpt(fields.optString(i), item.opt(fields.optString(i)));
			}
			return out;
		});
		JsonRpc.method("bankdebit.create", call -> {
			JSONObject t = call.params.optJSONObject("transaction");
			if (t == null) {
				throw new JsonRpc.Failure(400, "transaction is missing");
			}
			JSONArray items = t.optJSONArray("items");
			if (items == null || items.length() == 0) {
				throw new JsonRpc.Failure(400, "transaction.items is empty");
			}
			JSONArray lines = new JSONArray();
			for (int i = 0; i < items.length(); i++) {
				JSONObject line = items.optJSONObject(i);
				JSONObject ref = line == null ? null : line.optJSONObject("item");
				int quantity = line == null ? 0 : line.optInt("quantity");
				if (ref == null || quantity < 1) {
					throw new JsonRpc.Failure(400, "each item needs an item id and a quantity of 1 or more");
				}
				lines.put(new JSONObject().put("item", item(bank(call), ref.optString("id"))).put("quantity", quantity));
			}
			String state = t.optString("state", "new");
			if (!state.equals("new") && !state.equals("authorized")) {
				throw new JsonRpc.Failure(400, "a transaction starts new or authorized, not " + state);
			}
			return create(call.data, SocialRpc.appId(call), call.userId, lines, t.optString("comment"), state)
					.getString("id");
		});
		JsonRpc.method("bankdebit.get", call -> call.params.has("transactionId") ? transaction(call) : pending(call));
		JsonRpc.method("bankdebit.update", call -> {
			JSONObject t = call.params.optJSONObject("transaction");
			String to = t == null ? "" : t.optString("state");
			JSONObject transaction = transaction(call);
			synchronized (call.data) {
				String from = transaction.getString("state");
				if (!allowed(from, to)) {
					throw new JsonRpc.Failure(409, "a " + from + " transaction cannot become " + to);
				}
				JSONObject account = account(call.data, transaction.getString("appId"), call.userId);
				if (to.equals("authorized")) {
					debit(account, total(transaction));
				} else if (to.equals("canceled") && !from.equals("new")) {
					account.put("balance", account.getInt("balance") + total(transaction));
				}
				return transaction.put("state", to).put("updated", now());
			}
		});
		server.route("/_coin_hist", r -> {
			String userId = data.sessions.get(SessionPages.nullToEmpty(r.cookie(SessionPages.SESSION_COOKIE)));
			if (userId == null) {
				return Reply.redirect("ngcore:///session?please_login=1");
			}
			String appId = SessionPages.nullToEmpty(r.query.get("app_id"));
			StringBuilder page = new StringBuilder("<html><body><h1>M币记录</h1>");
			JSONObject account = account(data, appId, userId);
			page.append("<p id=\"balance\">余额：").append(account.optInt("balance")).append("</p>");
			int margin = r.query.containsKey("margin") ? Integer.parseInt(r.query.get("margin")) : 0;
			if (margin > 0) {
				page.append("<p id=\"margin\">还差").append(margin).append("M币</p>");
			}
			page.append("<ul>");
			synchronized (data) {
				JSONArray all = bank(data, appId).getJSONArray("transactions");
				for (int i = all.length() - 1; i >= 0; i--) {
					JSONObject t = all.getJSONObject(i);
					if (t.getString("userId").equals(userId)) {
						JSONArray lines = t.getJSONArray("items");
						for (int j = 0; j < lines.length(); j++) {
							JSONObject line = lines.getJSONObject(j);
							JSONObject item = line.getJSONObject("item");
							page.append("<li>").append(t.getString("updated")).append(" ").append(item.optString("name"))
									.append(" ×").append(line.getInt("quantity"));
							if (DEBITED.contains(t.getString("state"))) {
								page.append(" -").append(item.optInt("price") * line.getInt("quantity")).append("M币");
							}
							page.append(" ").append(t.getString("state")).append("</li>");
						}
					}
				}
			}
			return Reply.html(page.append("</ul></body></html>").toString());
		});
	}

	/**
	 * Sets a user's coin balance for an app (a test's own call: coins are otherwise bought through
	 * billing).
	 */
	public static void setBalance(Data data, String appId, String userId, int coins) throws Exception {
		synchronized (data) {
			account(data, appId, userId).put("balance", coins);
		}
	}

	/** Turns an app's bank on or off. */
	public static void setEnabled(Data data, String appId, boolean enabled) throws Exception {
		synchronized (data) {
			bank(data, appId).put("enabled", enabled);
		}
	}

	/**
	 * Creates a transaction in state "new" for one item, as the game's server does before the
	 * user continues it in the game; returns its id.
	 */
	public static String newTransaction(Data data, String appId, String userId, String itemId, int quantity)
			throws Exception {
		return newTransaction(data, appId, userId, Collections.singletonMap(itemId, quantity));
	}

	/** The same for several items: item id to quantity, in the map's order. */
	public static String newTransaction(Data data, String appId, String userId, Map<String, Integer> quantities)
			throws Exception {
		JSONArray lines = new JSONArray();
		for (Map.Entry<String, Integer> line : quantities.entrySet()) {
			lines.put(new JSONObject().put("item", item(bank(data, appId), line.getKey())).put("quantity", line.getValue()));
		}
		return create(data, appId, userId, lines, "", "new").getString("id");
	}

	private static JSONObject create(Data data, String appId, String userId, JSONArray lines, String comment,
			String state) throws Exception {
		synchronized (data) {
			JSONArray all = bank(data, appId).getJSONArray("transactions");
			String now = now();
			JSONObject t = new JSONObject().put("id", appId + "-" + (all.length() + 1)).put("appId", appId)
					.put("userId", userId).put("state", state).put("comment", comment).put("items", lines)
					.put("published", now).put("updated", now);
			if (state.equals("authorized")) {
				debit(account(data, appId, userId), total(t));
			}
			all.put(t);
			return t;
		}
	}

	/** The signed-in user's transaction of this app named by transactionId; 404 for any other. */
	private static JSONObject transaction(JsonRpc.Call call) throws Exception {
		String id = call.params.optString("transactionId");
		synchronized (call.data) {
			JSONArray all = bank(call).getJSONArray("transactions");
			for (int i = 0; i < all.length(); i++) {
				JSONObject t = all.getJSONObject(i);
				if (t.getString("id").equals(id) && t.getString("userId").equals(call.userId)) {
					return t;
				}
			}
		}
		throw new JsonRpc.Failure(404, "no such transaction: " + id);
	}

	/**
	 * The signed-in user's latest transaction of this app that is still pending (new, authorized
	 * or open); 404 if there is none.
	 */
	private static JSONObject pending(JsonRpc.Call call) throws Exception {
		synchronized (call.data) {
			JSONArray all = bank(call).getJSONArray("transactions");
			for (int i = all.length() - 1; i >= 0; i--) {
				JSONObject t = all.getJSONObject(i);
				if (t.getString("userId").equals(call.userId) && PENDING.contains(t.getString("state"))) {
					return t;
				}
			}
		}
		throw new JsonRpc.Failure(404, "no pending transaction");
	}

	private static boolean allowed(String from, String to) {
		switch (from) {
		case "new":
			return to.equals("authorized") || to.equals("canceled");
		case "authorized":
			return to.equals("open") || to.equals("canceled");
		case "open":
			return to.equals("closed") || to.equals("canceled");
		default:
			return false;
		}
	}

	/** Takes the coins from the account; refused if its state is not "enabled" or the balance is short. */
	private static void debit(JSONObject account, int coins) throws Exception {
		if (!"enabled".equals(account.optString("state"))) {
			throw new JsonRpc.Failure(409, "User's balance is restricted");
		}
		if (account.optInt("balance") < coins) {
			throw new JsonRpc.Failure(402, "not enough coins: " + coins + " needed, " + account.optInt("balance") + " held");
		}
		account.put("balance", account.optInt("balance") - coins);
	}

	private static int total(JSONObject transaction) throws Exception {
		int total = 0;
		JSONArray lines = transaction.getJSONArray("items");
		for (int i = 0; i < lines.length(); i++) {
			total += lines.getJSONObject(i).getJSONObject("item").optInt("price") * lines.getJSONObject(i).getInt("quantity");
		}
		return total;
	}

	private static JSONObject item(JSONObject bank, String itemId) throws Exception {
		JSONArray items = bank.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).optString("id").equals(itemId)) {
				return items.getJSONObject(i);
			}
		}
		throw new JsonRpc.Failure(404, "no such item: " + itemId);
	}

	private static JSONObject bank(JsonRpc.Call call) throws Exception {
		return bank(call.data, SocialRpc.appId(call));
	}

	/** The app's bank in the seed, made (closed, without items) for an app the seed has none for. */
	private static JSONObject bank(Data data, String appId) throws Exception {
		synchronized (data) {
			JSONObject banks = data.seed.optJSONObject("bank");
			if (banks == null) {
				banks = new JSONObject();
				data.seed.put("bank", banks);
			}
			JSONObject bank = banks.optJSONObject(appId);
			if (bank == null) {
				bank = new JSONObject().put("enabled", false).put("items", new JSONArray());
				banks.put(appId, bank);
			}
			if (!bank.has("balances")) {
				bank.put("balances", new JSONObject());
			}
			if (!bank.has("transactions")) {
				bank.put("transactions", new JSONArray());
			}
			return bank;
		}
	}

	/** A user's account at the app's bank: no coins and enabled unless the seed says otherwise. */
	static JSONObject account(Data data, String appId, String userId) throws Exception {
		synchronized (data) {
			JSONObject balances = bank(data, appId).getJSONObject("balances");
			JSONObject account = balances.optJSONObject(userId);
			if (account == null) {
				account = new JSONObject().put("balance", 0).put("state", "enabled").put("limitation", 0);
				balances.put(userId, account);
			}
			return account;
		}
	}

	static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}
}
