package localserver;

import org.json.JSONObject;

import localserver.LocalServer.Reply;

/**
 * Stand-in for the JP platform's pages beside the session pages (SessionPages serves JP's login
 * pages too): the page that the JP web dialog shows once a coin purchase started from a page has
 * ended, with the signed-in user's coin balance at the bank (BankRpc's data), where a user with
 * no entry holds no coins.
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
			JSONObject account = BankRpc.account(data, SessionPages.nullToEmpty(r.cookie("SP_SDK_GAME_ID")), userId);
			return Reply.html("<html><body><p id=\"balance\">coins: " + account.optInt("balance")
					+ "</p></body></html>");
		});
	}
}
