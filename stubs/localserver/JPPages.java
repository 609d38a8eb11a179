package localserver;

import org.json.JSONObject;

import localserver.LocalServer.Reply;

/**
 * Stand-in for the JP platform's pages beside the session pages (SessionPages serves JP's login
 * pages too): the page that the JP web dialog shows once a coin purchase started from a page has
 * ended, with the signed-in user's coin balance. Until the bank area registers
 * {@code bankbalance.get}, it is answered here from the same data: the seed's
 * {@code bank.<appId>.balances.<userId>} ({@code balance}, {@code state}, {@code limitation}),
 * where a user with no entry holds no coins.
 */
final class JPPages {

	private JPPages() {
	}

	static void register(LocalServer server) {
		final Data data = server.data;
		server.route("/_coin_vc_done", r -> {
			String userId = data.sessions.get(SessionPages.nullToEmpty(r.cookie(SessionPages.SESSION_COOKIE)));
			if (userId == null) {
				return Reply.html("<html><body><p id=\"login\">not signed in</p></body></html>");
			}
			JSONObject account = account(data, SessionPages.nullToEmpty(r.cookie("SP_SDK_GAME_ID")), userId);
			return Reply.html("<html><body><p id=\"balance\">coins: " + account.optInt("balance")
					+ "</p></body></html>");
		});
		JsonRpc.methodIfAbsent("bankbalance.get", call -> {
			JSONObject account = account(call.data, call.app.optString("appId"), call.userId);
			return new JSONObject().put("state", account.optString("state", "enabled"))
					.put("limitation", account.optInt("limitation")).put("balance", account.optInt("balance"));
		});
	}

	/** The user's coin account at the app's bank; an empty one if the data holds none. */
	private static JSONObject account(Data data, String appId, String userId) {
		synchronized (data) {
			JSONObject banks = data.seed.optJSONObject("bank");
			JSONObject bank = banks == null ? null : banks.optJSONObject(appId);
			JSONObject balances = bank == null ? null : bank.optJSONObject("balances");
			JSONObject account = balances == null ? null : balances.optJSONObject(userId);
			return account == null ? new JSONObject() : account;
		}
	}
}
