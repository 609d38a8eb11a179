package localserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the platform's social API methods: people ({@code people.get}), blacklists
 * ({@code blacklist.get}), request-token authorization ({@code accesstoken.authorizeToken}) and
 * remote notifications ({@code remotenotification.*}), on the seed's users, friends and blacklists
 * and the per-app settings under the seed key {@code remoteNotification}. Lists are paged
 * 1-based by {@code startIndex} and {@code count}. Also registers the bank and the crash
 * collector.
 */
public final class SocialRpc {

	/** A request token that a game server obtained: its app, and once authorized its user and verifier. */
	public static final class RequestToken {
		public final String consumerKey;
		public volatile String userId;
		public volatile String verifier;

		RequestToken(String consumerKey) {
			this.consumerKey = consumerKey;
		}
	}

	/** Request tokens the server issued, by token. */
	public static final Map<String, RequestToken> requestTokens = new ConcurrentHashMap<String, RequestToken>();

	private static final String[] USER_FIELDS = { "id", "displayName", "nickname", "aboutMe", "age", "birthday",
			"gender", "hasApp", "thumbnailUrl", "jobType", "bloodType", "ageRestricted" };

	private SocialRpc() {
	}

	static void register(LocalServer server) {
		JsonRpc.method("people.get", SocialRpc::people);
		JsonRpc.method("blacklist.get", SocialRpc::blacklist);
		JsonRpc.method("accesstoken.authorizeToken", SocialRpc::authorizeToken);
		JsonRpc.method("remotenotification.updateToken", call -> {
			JSONObject token = call.params.optJSONObject("token");
			if (token == null) {
				throw new JsonRpc.Failure(400, "token is missing");
			}
			JSONArray tokens = notificationConfig(call).getJSONArray("tokens");
			for (int i = tokens.length() - 1; i >= 0; i--) {
				if (tokens.getJSONObject(i).optString("deviceId").equals(token.optString("deviceId"))) {
					tokens.remove(i);
				}
			}
			tokens.put(token);
			return new JSONObject().put("tokens", tokens.length());
		});
		JsonRpc.method("remotenotification.getConfig", call -> {
			return new JSONObject().put("state", notificationConfig(call).getBoolean("state"));
		});
		JsonRpc.method("remotenotification.updateConfig", call -> {
			JSONObject config = call.params.optJSONObject("config");
			if (config == null || !(config.opt("state") instanceof Boolean)) {
				throw new JsonRpc.Failure(400, "config.state must be true or false");
			}
			notificationConfig(call).put("state", config.getBoolean("state"));
			return new JSONObject().put("state", config.getBoolean("state"));
		});
		JsonRpc.method("remotenotification.send", SocialRpc::sendNotification);
		BankRpc.register(server);
		CrashReports.register(server);
	}

	/**
	 * Issues a request token for the app, as the platform does when a game server asks for one
	 * (server to server, so no SDK call makes it).
	 */
	public static String issueRequestToken(Data data, String consumerKey) {
		String token = data.newSecret();
		requestTokens.put(token, new RequestToken(consumerKey));
		return token;
	}

	private static Object people(JsonRpc.Call call) throws Exception {
		Object userId = call.params.opt("userId");
		JSONArray fields = call.params.optJSONArray("fields");
		if (userId instanceof JSONArray) {
			JSONArray ids = (JSONArray) userId;
			List<JSONObject> users = new ArrayList<JSONObject>();
			for (int i = 0; i < ids.length(); i++) {
				users.add(user(call, call.user(ids.optString(i)), fields));
			}
			return page(users, 1, users.size(), users.size());
		}
		String owner = call.user(userId == null ? null : String.valueOf(userId));
		if (!"@friends".equals(call.params.optString("groupId"))) {
			return user(call, owner, fields);
		}
		user(call, owner, null);
		String filterBy = call.params.optString("filterBy");
		List<JSONObject> friends = new ArrayList<JSONObject>();
		for (String id : call.data.list("friends", owner)) {
			JSONObject friend = call.data.user(id);
			if (friend == null) {
				continue;
			}
			if (!filterBy.isEmpty()) {
				if (!"equals".equals(call.params.optString("filterOp"))) {
					throw new JsonRpc.Failure(400, "unsupported filterOp: " + call.params.optString("filterOp"));
				}
				if (!asText(friend.opt(filterBy)).equals(asText(call.params.opt("filterValue")))) {
					continue;
				}
			}
			friends.add(friend);
		}
		int start = Math.max(1, call.params.optInt("startIndex", 1));
		int count = Math.max(0, call.params.optInt("count", friends.size()));
		List<JSONObject> entries = new ArrayList<JSONObject>();
		for (int i = start - 1; i < friends.size() && i < start - 1 + count; i++) {
			entries.add(copyFields(friends.get(i), fields));
		}
		return page(entries, start, entries.size(), friends.size());
	}

	/** A seed user with the fields asked for (all of them if none were named); 404 if unknown. */
	private static JSONObject user(JsonRpc.Call call, String id, JSONArray fields) throws Exception {
		JSONObject user = call.data.user(id);
		if (user == null) {
			throw new JsonRpc.Failure(404, "no such user: " + id);
		}
		return copyFields(user, fields);
	}

	private static JSONObject copyFields(JSONObject user, JSONArray fields) throws Exception {
		JSONObject out = new JSONObject();
		if (fields == null) {
			for (String name : USER_FIELDS) {
				out.putOpt(name, user.opt(name));
			}
			return out;
		}
		for (int i = 0; i < fields.length(); i++) {
			String name = fields.optString(i);
			for (String known : USER_FIELDS) {
				if (known.equals(name)) {
					out.putOpt(name, user.opt(name));
				}
			}
		}
		return out;
	}

	/** A filter value as text, with true/false read as 1/0 (the SDK filters hasApp by 1). */
	private static String asText(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value ? "1" : "0";
		}
		return String.valueOf(value);
	}

	private static JSONObject page(List<JSONObject> entries, int start, int count, int total) throws Exception {
		return new JSONObject().put("entry", new JSONArray(entries)).put("startIndex", start)
				.put("itemsPerPage", count).put("totalResults", total);
	}

	/**
	 * The ids on a user's blacklist, as {@code targetId} "user:id": one target checked (the single
	 * entry, or an empty page if it is not on the list) or the list paged.
	 */
	private static Object blacklist(JsonRpc.Call call) throws Exception {
		String owner = call.user(call.params.optString("userId"));
		List<String> listed = call.data.list("blacklist", owner);
		String person = call.params.optString("personId");
		if (!person.isEmpty()) {
			if (listed.contains(person)) {
				return new JSONObject().put("targetId", "user:" + person);
			}
			return page(new ArrayList<JSONObject>(), 1, 0, 0);
		}
		int start = Math.max(1, call.params.optInt("startIndex", 1));
		int count = Math.max(0, call.params.optInt("count", listed.size()));
		List<JSONObject> entries = new ArrayList<JSONObject>();
		for (int i = start - 1; i < listed.size() && i < start - 1 + count; i++) {
			entries.add(new JSONObject().put("targetId", "user:" + listed.get(i)));
		}
		return page(entries, start, entries.size(), listed.size());
	}

	/**
	 * The signed-in user authorizes a request token of the calling app; the answer is the
	 * verifier with which the game server can then exchange it. Unknown tokens, tokens of another
	 * app and tokens already authorized are refused.
	 */
	private static Object authorizeToken(JsonRpc.Call call) throws Exception {
		RequestToken token = requestTokens.get(call.params.optString("token"));
		if (token == null || !token.consumerKey.equals(call.app.optString("consumerKey"))) {
			throw new JsonRpc.Failure(404, "unknown token");
		}
		synchronized (token) {
			if (token.verifier != null) {
				throw new JsonRpc.Failure(409, "token already authorized");
			}
			token.userId = call.userId;
			token.verifier = call.data.newSecret();
		}
		return new JSONObject().put("verifier", token.verifier);
	}

	/**
	 * Keeps the notification in the recipient's list; it is delivered when the recipient has
	 * notifications on for the app and a device token.
	 */
	private static Object sendNotification(JsonRpc.Call call) throws Exception {
		String recipient = call.params.optString("recipientId");
		if (call.data.user(recipient) == null) {
			throw new JsonRpc.Failure(404, "no such user: " + recipient);
		}
		JSONObject notification = call.params.optJSONObject("remoteNotification");
		JSONObject payload = notification == null ? null : notification.optJSONObject("payload");
		if (payload == null || payload.optString("message").isEmpty()) {
			throw new JsonRpc.Failure(400, "remoteNotification.payload.message is missing");
		}
		JSONObject config = notificationConfig(call.data, appId(call), recipient);
		boolean delivered = config.getBoolean("state") && config.getJSONArray("tokens").length() > 0;
		JSONArray received = config.getJSONArray("received");
		JSONObject sent = new JSONObject().put("id", String.valueOf(received.length() + 1)).put("senderId", call.userId)
				.put("recipientId", recipient).put("payload", payload).put("delivered", delivered)
				.put("published", BankRpc.now());
		received.put(sent);
		return sent;
	}

	static String appId(JsonRpc.Call call) {
		String appId = call.params.optString("appId", "@app");
		return appId.equals("@app") ? call.app.optString("appId") : appId;
	}

	private static JSONObject notificationConfig(JsonRpc.Call call) throws Exception {
		return notificationConfig(call.data, appId(call), call.user(call.params.optString("userId")));
	}

	/**
	 * A user's remote-notification settings for an app (seed key {@code remoteNotification}):
	 * {@code state} (on unless set), the device {@code tokens} and the notifications
	 * {@code received}.
	 */
	public static JSONObject notificationConfig(Data data, String appId, String userId) throws Exception {
		synchronized (data) {
			JSONObject all = data.seed.optJSONObject("remoteNotification");
			if (all == null) {
				all = new JSONObject();
				data.seed.put("remoteNotification", all);
			}
			JSONObject app = all.optJSONObject(appId);
			if (app == null) {
				app = new JSONObject();
				all.put(appId, app);
			}
			JSONObject config = app.optJSONObject(userId);
			if (config == null) {
				config = new JSONObject();
				app.put(userId, config);
			}
			if (!config.has("state")) {
				config.put("state", true);
			}
			if (!config.has("tokens")) {
				config.put("tokens", new JSONArray());
			}
			if (!config.has("received")) {
				config.put("received", new JSONArray());
			}
			return config;
		}
	}
}
