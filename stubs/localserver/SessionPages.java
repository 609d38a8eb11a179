package localserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import localserver.LocalServer.Reply;
import localserver.LocalServer.Request;

/**
 * The session and token pages: the login check of the native login (announcements and
 * check-and-auth), the OAuth token pages that the SDK's hidden login WebView loads, the login page,
 * logout and the debug login. A page that a real server would let a script navigate ends in a
 * redirect to the SDK's own {@code ngcore:} URL with the answer in its query.
 */
final class SessionPages {
	static final int EXPIRES_IN = 3600;
	static final String SESSION_COOKIE = "sid";

	/** SSO tokens kept on devices: token to user id. */
	static final Map<String, String> ssoTokens = new ConcurrentHashMap<String, String>();

	private SessionPages() {
	}

	static void register(final LocalServer server) {
		final Data data = server.data;
		server.route("/_sdk_announcement", r -> {
			JSONObject all = data.seed.optJSONObject("announcements");
			JSONArray list = all == null ? null : all.optJSONArray(r.query.get("game_id"));
			return Reply.json(new JSONObject().put("announcements", list == null ? new JSONArray() : list));
		});
		server.route("/_sdk_chk_and_auth", r -> {
			if (r.query.containsKey("SP_SDK_TYPE")) {
				// The JP check, loaded in the SDK's login WebView: it names the SDK type and is
				// answered like the session check of a token page.
				return tokenPage(data, r, "session");
			}
			OAuthCheck.Signer signer;
			try {
				signer = OAuthCheck.verify(data, r);
			} catch (OAuthCheck.Rejected e) {
				return Reply.json(error(401, e.getMessage()));
			}
			String userId = ssoTokens.get(nullToEmpty(r.query.get("token")));
			if (userId == null) {
				userId = takeSigningInUser(data);
			}
			if (userId == null) {
				return Reply.json(new JSONObject().put("please_login", 1));
			}
			String sso = data.newSecret();
			ssoTokens.put(sso, userId);
			Data.Token token = data.issueToken(userId, signer.app.optString("consumerKey"));
			JSONObject credentials = new JSONObject().put("oauth_token", token.token)
					.put("oauth_token_secret", token.secret).put("expiresln", EXPIRES_IN).put("expiresIn", EXPIRES_IN);
			JSONObject reply = new JSONObject().put("user_id", userId)
					.put("nickname", data.user(userId).optString("nickname")).put("token", sso)
					.put("credentialsInfo", new JSONObject().put("error", JSONObject.NULL).put("credentials", credentials))
					.put("appInfo", new JSONObject().put("appId", signer.app.optString("appId")))
					.put("oauth_expires_in", EXPIRES_IN);
			return Reply.json(reply).with("Set-Cookie", newSession(data, userId));
		});
		server.route("/_sdk_auth", r -> tokenPage(data, r, "oauth_callback"));
		server.route("/_sdk_chk2", r -> tokenPage(data, r, "session"));
		server.route("/_lg", r -> {
			String userId;
			if ("end".equals(r.query.get("sso"))) {
				userId = ssoTokens.get(nullToEmpty(r.query.get("token")));
				if (userId == null) {
					return Reply.redirect("ngcore:///session?please_login=1");
				}
			} else {
				userId = takeSigningInUser(data);
				if (userId == null) {
					return Reply.html("<html><body><form action=\"/_lg\">"
							+ "<input name=\"login_id\"/><input name=\"password\" type=\"password\"/>"
							+ "</form></body></html>");
				}
			}
			return Reply.redirect("ngcore:///session?login_complete=1&user_id=" + userId)
					.with("Set-Cookie", newSession(data, userId));
		});
		server.route("/_logout", r -> {
			String userId = data.sessions.remove(nullToEmpty(r.cookie(SESSION_COOKIE)));
			if (userId != null) {
				data.tokens.values().removeIf(t -> t.userId.equals(userId));
			}
			return Reply.html("<html><body>logged out</body></html>")
					.with("Set-Cookie", SESSION_COOKIE + "=; Path=/; Max-Age=0");
		});
		server.route("/_sdk_debug_auth", r -> {
			try {
				OAuthCheck.verify(data, r);
			} catch (OAuthCheck.Rejected e) {
				return Reply.json(error(401, e.getMessage()));
			}
			String userId = r.query.get("debug_login_id");
			JSONObject user = data.user(nullToEmpty(userId));
			if (user == null || !user.optString("password").equals(r.query.get("debug_login_pw"))) {
				return Reply.json(error(401, "wrong login id or password"));
			}
			return Reply.json(new JSONObject().put("user_id", userId)).with("Set-Cookie", newSession(data, userId));
		});
	}

	/**
	 * A token page: with a session, issues a new access token and redirects to the callback
	 * command with it (token-update answer) or to the session command (credentials answer);
	 * without one, asks for a login.
	 */
	private static Reply tokenPage(Data data, Request r, String command) throws Exception {
		OAuthCheck.Signer signer;
		try {
			signer = OAuthCheck.verify(data, r);
		} catch (OAuthCheck.Rejected e) {
			return Reply.text(401, "text/plain", e.getMessage());
		}
		String userId = data.sessions.get(nullToEmpty(r.cookie(SESSION_COOKIE)));
		if (userId == null) {
			return Reply.redirect("ngcore:///session?please_login=1");
		}
		Data.Token token = data.issueToken(userId, signer.app.optString("consumerKey"));
		String appInfo = new JSONObject().put("appId", signer.app.optString("appId")).toString();
		if (command.equals("oauth_callback")) {
			String callback = r.query.get("oauth_callback");
			return Reply.redirect((callback == null ? "ngcore:///oauth_callback" : callback) + "?user_id=" + userId
					+ "&oauth_token=" + token.token + "&oauth_token_secret=" + token.secret
					+ "&oauth_expires_in=" + EXPIRES_IN + "&app_info=" + encode(appInfo));
		}
		JSONObject credentials = new JSONObject().put("error", JSONObject.NULL).put("credentials", new JSONObject()
				.put("oauth_token", token.token).put("oauth_token_secret", token.secret).put("expiresln", EXPIRES_IN));
		return Reply.redirect("ngcore:///session?user_id=" + userId + "&credentialsInfo=" + encode(credentials.toString())
				+ "&appInfo=" + encode(appInfo) + "&oauth_expires_in=" + EXPIRES_IN);
	}

	private static String takeSigningInUser(Data data) {
		synchronized (data) {
			String userId = data.signingInUser;
			data.signingInUser = null;
			return userId;
		}
	}

	private static String newSession(Data data, String userId) {
		String sid = data.newSecret();
		data.sessions.put(sid, userId);
		return SESSION_COOKIE + "=" + sid + "; Path=/";
	}

	static JSONObject error(int code, String message) throws Exception {
		return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
	}

	static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}
}
