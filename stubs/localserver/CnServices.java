package localserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import localserver.LocalServer.Reply;
import localserver.LocalServer.Request;

/**
 * Stand-in for the CN services around a login: the push host ({@code /_pn_poll}: the messages
 * waiting for a user, each delivered once), the statistics host ({@code /_statistic}: push counts
 * and shortcut reports), the data-collection host ({@code /sdk_santa}: play sessions with the
 * device, network and game info) and the dynamic menu ({@code /_sdk_menu}, from seed.json's
 * {@code menus}). A message reaches the push host through {@link #push}, as the platform's
 * back office would send one.
 */
public final class CnServices {
	private static final List<String> PUSH_ACTIONS = List.of("pn_received", "pn_notified", "pn_showed", "pn_clicked");

	private static final AtomicInteger lastPushId = new AtomicInteger();
	/** Messages not yet delivered, per user id. */
	private static final Map<String, LinkedList<JSONObject>> waiting = new ConcurrentHashMap<String, LinkedList<JSONObject>>();
	/** Every message sent, per id. */
	private static final Map<String, JSONObject> pushed = new ConcurrentHashMap<String, JSONObject>();
	/** Push counts: message id to action to count. */
	private static final Map<String, Map<String, Integer>> pushCounts = new ConcurrentHashMap<String, Map<String, Integer>>();
	/** Shortcut reports: "game id/user id" to the shortcut types reported. */
	private static final Map<String, List<String>> shortcuts = new ConcurrentHashMap<String, List<String>>();
	/** Play time in seconds, per "game id/user id" (from the "end" events). */
	private static final Map<String, Long> playSeconds = new ConcurrentHashMap<String, Long>();

	private CnServices() {
	}

	/**
	 * Sends a push message to a user: {@code message} and optionally {@code collapseKey},
	 * {@code iconUrl}, {@code sound}, {@code style}, {@code extras}. It waits for the user's next
	 * poll. Returns the id the server gave it.
	 */
	public static String push(String userId, JSONObject notification) throws JSONException {
		String id = "pn" + lastPushId.incrementAndGet();
		JSONObject message = new JSONObject(notification.toString()).put("id", id);
		pushed.put(id, message);
		synchronized (waiting) {
			waiting.computeIfAbsent(userId, u -> new LinkedList<JSONObject>()).add(message);
		}
		return id;
	}

	/** How many times the SDK reported this action ({@code pn_showed}, ...) for a push message. */
	public static int pushCount(String id, String action) {
		Map<String, Integer> counts = pushCounts.get(id);
		Integer n = counts == null ? null : counts.get(action);
		return n == null ? 0 : n;
	}

	/** The shortcut types reported for a user of a game, in order. */
	public static List<String> shortcuts(String gameId, String userId) {
		List<String> types = shortcuts.get(gameId + "/" + userId);
		return types == null ? Collections.<String>emptyList() : new ArrayList<String>(types);
	}

	/** The play time in seconds that ended sessions add up to, for a user of a game. */
	public static long playSeconds(String gameId, String userId) {
		Long s = playSeconds.get(gameId + "/" + userId);
		return s == null ? 0 : s;
	}

	static void register(LocalServer server) {
		final Data data = server.data;
		server.route("/_pn_poll", r -> {
			if (app(data, r.query.get("app_id")) == null) {
				return Reply.text(400, "text/plain", "unknown app_id");
			}
			JSONArray delivered = new JSONArray();
			String userId = r.query.get("user_id");
			synchronized (waiting) {
				LinkedList<JSONObject> queue = userId == null ? null : waiting.get(userId);
				while (queue != null && !queue.isEmpty()) {
					delivered.put(queue.poll());
				}
			}
			return Reply.json(new JSONObject().put("notifications", delivered));
		});
		server.route("/_statistic", r -> {
			String action = r.query.get("_action");
			if ("shortcut".equals(r.query.get("_from")) && "shortcut_created".equals(action)) {
				return shortcutCreated(data, r);
			}
			String id = r.query.get("pn_id");
			if (!PUSH_ACTIONS.contains(action) || id == null || !pushed.containsKey(id)) {
				return Reply.text(400, "text/plain", "unknown statistic");
			}
			pushCounts.computeIfAbsent(id, i -> new ConcurrentHashMap<String, Integer>()).merge(action, 1, Integer::sum);
			return Reply.json(new JSONObject().put("result", "ok"));
		});
		server.route("/sdk_santa", r -> {
			JSONObject event;
			try {
				event = new JSONObject(r.body);
			} catch (JSONException e) {
				return Reply.text(400, "text/plain", "not JSON");
			}
			String kind = event.optString("event");
			JSONObject game = event.optJSONObject("game");
			if (!(kind.equals("start") || kind.equals("end")) || game == null || event.optJSONObject("device") == null
					|| !event.has("start_time")) {
				return Reply.text(400, "text/plain", "incomplete event");
			}
			if (kind.equals("end")) {
				long seconds = (event.getLong("end_time") - event.getLong("start_time")) / 1000;
				playSeconds.merge(game.optString("game_id") + "/" + event.optString("user_id"), seconds, Long::sum);
			}
			return Reply.json(new JSONObject().put("result", "ok"));
		});
		server.route("/_sdk_menu", r -> {
			JSONObject menus = data.seed.optJSONObject("menus");
			JSONArray items = menus == null ? null : menus.optJSONArray(SessionPages.nullToEmpty(r.query.get("game_id")));
			JSONArray menu = new JSONArray();
			String base = r.url().substring(0, r.url().length() - r.path.length());
			String userId = SessionPages.nullToEmpty(r.query.get("user_id"));
			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject item = new JSONObject(items.getJSONObject(i).toString());
				String url = item.getString("url").replace("{user_id}", userId);
				item.put("url", url.startsWith("/") ? base + url : url);
				menu.put(item);
			}
			return Reply.json(new JSONObject().put("menu", menu));
		});
	}

	/** The seed app with this id, or null. */
	private static JSONObject app(Data data, String appId) {
		JSONArray apps = data.seed.optJSONArray("apps");
		for (int i = 0; apps != null && i < apps.length(); i++) {
			if (apps.optJSONObject(i).optString("appId").equals(appId)) {
				return apps.optJSONObject(i);
			}
		}
		return null;
	}

	private static Reply shortcutCreated(Data data, Request r) throws JSONException {
		String gameId = r.query.get("gid");
		String userId = r.query.get("uid");
		if (!r.method.equals("POST") || app(data, gameId) == null || data.user(SessionPages.nullToEmpty(userId)) == null) {
			return Reply.text(400, "text/plain", "bad shortcut report");
		}
		shortcuts.computeIfAbsent(gameId + "/" + userId, k -> Collections.synchronizedList(new ArrayList<String>()))
				.add(SessionPages.nullToEmpty(r.query.get("type")));
		return Reply.json(new JSONObject().put("result", "ok"));
	}
}
