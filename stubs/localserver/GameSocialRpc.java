package localserver;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the platform's game social API methods that the SDK's Appdata, Profanity,
 * Leaderboard, LBS and Feeds call, on the seed's data (changed by the calls):
 * <ul>
 * <li>{@code appdata.get/update/delete}: string entries per app and user, seed key {@code appdata}
 * ({@code {appId: {userId: {key: value}}}}).
 * <li>{@code profanity.check}: whether a text holds a word of the seed's {@code profanityWords}
 * (ignoring case).
 * <li>{@code leaderboard.get}: the app's {@code leaderboards}; {@code leaderboardscore.get/update/delete}:
 * the scores of {@code leaderboardScores} ({@code {leaderboardId: {userId: value}}}), ranked
 * highest first (lowest first for a {@code reverse} leaderboard), equal values sharing a rank.
 * <li>{@code lbs.updateLocation}, {@code lbs.getNearbyUsers}, {@code lbs.getNearbyFriends}: users'
 * last locations, seed key {@code locations} ({@code {userId: {latitude, longitude}}}), and the
 * users within a distance in kilometres of the caller's, nearest first.
 * <li>{@code feeds.create}: feed entries kept under the seed key {@code feeds}.
 * </ul>
 * Lists are paged 1-based by {@code startIndex} and {@code count}; "fields" keeps only the fields
 * named.
 */
final class GameSocialRpc {

	private static final String[] SCORE_FIELDS = { "userId", "value", "displayValue", "rank" };

	private GameSocialRpc() {
	}

	static void register(LocalServer server) {
		JsonRpc.method("appdata.get", call -> {
			synchronized (call.data) {
				JSONObject entries = appdata(call);
				JSONObject found = new JSONObject();
				JSONArray keys = call.params.optJSONArray("keys");
				for (int i = 0; keys != null && i < keys.length(); i++) {
					if (entries.has(keys.getString(i))) {
						found.put(keys.getString(i), entries.getString(keys.getString(i)));
					}
				}
				return new JSONObject().put("data", found);
			}
		});
		JsonRpc.method("appdata.update", call -> {
			JSONObject data = call.params.optJSONObject("data");
			if (data == null) {
				throw new JsonRpc.Failure(400, "data is missing");
			}
			synchronized (call.data) {
				JSONObject entries = appdata(call);
				JSONArray updated = new JSONArray();
				for (String key : keys(data)) {
					entries.put(key, data.get(key).toString());
					updated.put(key);
				}
				return new JSONObject().put("keys", updated);
			}
		});
		JsonRpc.method("appdata.delete", call -> {
			synchronized (call.data) {
				JSONObject entries = appdata(call);
				JSONArray deleted = new JSONArray();
				JSONArray keys = call.params.optJSONArray("keys");
				for (int i = 0; keys != null && i < keys.length(); i++) {
					if (entries.remove(keys.getString(i)) != null) {
						deleted.put(keys.getString(i));
					}
				}
				return new JSONObject().put("keys", deleted);
			}
		});
		JsonRpc.method("profanity.check", call -> {
			String text = call.params.optString("text").toLowerCase(Locale.ROOT);
			JSONArray words = call.data.seed.optJSONArray("profanityWords");
			for (int i = 0; words != null && i < words.length(); i++) {
				if (text.contains(words.getString(i).toLowerCase(Locale.ROOT))) {
					return new JSONObject().put("profane", true);
				}
			}
			return new JSONObject().put("profane", false);
		});
		JsonRpc.method("leaderboard.get", GameSocialRpc::leaderboards);
		JsonRpc.method("leaderboardscore.get", GameSocialRpc::scores);
		JsonRpc.method("leaderboardscore.update", call -> {
			JSONObject leaderboard = leaderboard(call, call.params.optString("leaderboardId"));
			if (!(call.params.opt("value") instanceof Number)) {
				throw new JsonRpc.Failure(400, "value must be a number");
			}
			if (leaderboard.optBoolean("archived")) {
				throw new JsonRpc.Failure(409, "leaderboard " + leaderboard.getString("id") + " is archived");
			}
			String userId = call.user(call.params.optString("userId"));
			if (!userId.equals(call.userId)) {
				throw new JsonRpc.Failure(403, "only the user's own score can be changed");
			}
			double value = call.params.getDouble("value");
			synchronized (call.data) {
				JSONObject scores = scoresOf(call.data, leaderboard);
				boolean better = !scores.has(userId)
						|| (leaderboard.optBoolean("reverse") ? value < scores.getDouble(userId) : value > scores.getDouble(userId));
				if (better || leaderboard.optBoolean("allowLowerScore")) {
					scores.put(userId, value);
				}
				return ranked(call.data, leaderboard, null).stream().filter(s -> s.optString("userId").equals(userId))
						.findFirst().get();
			}
		});
		JsonRpc.method("leaderboardscore.delete", call -> {
			JSONObject leaderboard = leaderboard(call, call.params.optString("leaderboardId"));
			synchronized (call.data) {
				if (scoresOf(call.data, leaderboard).remove(call.userId) == null) {
					throw new JsonRpc.Failure(404, "no score of user " + call.userId);
				}
			}
			return new JSONObject();
		});
		JsonRpc.method("lbs.updateLocation", call -> {
			Object latitude = call.params.opt("latitude");
			Object longitude = call.params.opt("longitude");
			if (!(latitude instanceof Number) || !(longitude instanceof Number)
					|| Math.abs(((Number) latitude).doubleValue()) > 90 || Math.abs(((Number) longitude).doubleValue()) > 180) {
				throw new JsonRpc.Failure(400, "latitude and longitude must be a place on earth");
			}
			JSONObject location = new JSONObject().put("latitude", latitude).put("longitude", longitude);
			synchronized (call.data) {
				locations(call.data).put(call.userId, new JSONObject(location.toString()).put("updated", now()));
			}
			return location;
		});
		JsonRpc.method("lbs.getNearbyUsers", call -> nearby(call, false));
		JsonRpc.method("lbs.getNearbyFriends", call -> nearby(call, true));
		JsonRpc.method("feeds.create", call -> {
			JSONObject feed = call.params.optJSONObject("feed");
			if (feed == null || feed.optString("content").isEmpty()) {
				throw new JsonRpc.Failure(400, "a feed needs a content");
			}
			synchronized (call.data) {
				JSONArray feeds = call.data.seed.optJSONArray("feeds");
				if (feeds == null) {
					feeds = new JSONArray();
					call.data.seed.put("feeds", feeds);
				}
				String id = "feed" + (feeds.length() + 1);
				feeds.put(new JSONObject(feed.toString()).put("id", id).put("appId", call.app.optString("appId"))
						.put("userId", call.userId).put("published", now()));
				return new JSONObject().put("id", id);
			}
		});
	}

	/** The caller's entries in the app, made on first use. */
	private static JSONObject appdata(JsonRpc.Call call) throws Exception {
		JSONObject all = child(call.data.seed, "appdata");
		return child(child(all, call.app.optString("appId")), call.userId);
	}

	/** One leaderboard (a leaderboardId), several (a list of ids, unknown ones left out) or all of the app's. */
	private static Object leaderboards(JsonRpc.Call call) throws Exception {
		JSONArray fields = call.params.optJSONArray("fields");
		Object id = call.params.opt("leaderboardId");
		if (id instanceof String) {
			return copyFields(leaderboard(call, (String) id), fields, null);
		}
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray all = call.data.seed.getJSONArray("leaderboards");
		for (int i = 0; i < all.length(); i++) {
			JSONObject leaderboard = all.getJSONObject(i);
			if (leaderboard.getString("appId").equals(call.app.optString("appId"))
					&& (!(id instanceof JSONArray) || indexOf((JSONArray) id, leaderboard.getString("id")) >= 0)) {
				found.add(leaderboard);
			}
		}
		if (id instanceof JSONArray) {
			found.sort(Comparator.comparingInt(l -> indexOf((JSONArray) id, l.optString("id"))));
		}
		JSONArray entry = new JSONArray();
		for (JSONObject leaderboard : found) {
			entry.put(copyFields(leaderboard, fields, null));
		}
		return new JSONObject().put("entry", entry);
	}

	/** One user's score ({@code @self}), or the ranked scores of everyone ({@code @all}) or of the caller and their friends ({@code @friends}), paged. */
	private static Object scores(JsonRpc.Call call) throws Exception {
		JSONObject leaderboard = leaderboard(call, call.params.optString("leaderboardId"));
		JSONArray fields = call.params.optJSONArray("fields");
		String groupId = call.params.optString("groupId", "@self");
		List<JSONObject> ranked;
		synchronized (call.data) {
			if (groupId.equals("@self")) {
				String userId = call.user(call.params.optString("userId"));
				for (JSONObject score : ranked(call.data, leaderboard, null)) {
					if (score.getString("userId").equals(userId)) {
						return copyFields(score, fields, SCORE_FIELDS);
					}
				}
				throw new JsonRpc.Failure(404, "no score of user " + userId);
			}
			List<String> group = null;
			if (groupId.equals("@friends")) {
				group = call.data.list("friends", call.userId);
				group.add(call.userId);
			} else if (!groupId.equals("@all")) {
				throw new JsonRpc.Failure(400, "unknown groupId: " + groupId);
			}
			ranked = ranked(call.data, leaderboard, group);
		}
		int start = Math.max(1, call.params.optInt("startIndex", 1));
		int count = Math.max(0, call.params.optInt("count", ranked.size()));
		List<JSONObject> entries = new ArrayList<JSONObject>();
		for (int i = start - 1; i < ranked.size() && i < start - 1 + count; i++) {
			entries.add(copyFields(ranked.get(i), fields, SCORE_FIELDS));
		}
		return page(entries, start, ranked.size());
	}

	/** The app's leaderboard with this id; 404 if it has none. */
	private static JSONObject leaderboard(JsonRpc.Call call, String id) throws Exception {
		JSONArray all = call.data.seed.getJSONArray("leaderboards");
		for (int i = 0; i < all.length(); i++) {
			JSONObject leaderboard = all.getJSONObject(i);
			if (leaderboard.getString("id").equals(id) && leaderboard.getString("appId").equals(call.app.optString("appId"))) {
				return leaderboard;
			}
		}
		throw new JsonRpc.Failure(404, "no such leaderboard: " + id);
	}

	private static JSONObject scoresOf(Data data, JSONObject leaderboard) throws Exception {
		return child(child(data.seed, "leaderboardScores"), leaderboard.getString("id"));
	}

	/**
	 * The scores of the users in the group (everyone when null), best first, each with its rank in
	 * the group and its display value.
	 */
	private static List<JSONObject> ranked(Data data, JSONObject leaderboard, List<String> group) throws Exception {
		JSONObject values = scoresOf(data, leaderboard);
		boolean reverse = leaderboard.optBoolean("reverse");
		List<JSONObject> scores = new ArrayList<JSONObject>();
		for (String userId : keys(values)) {
			if (group == null || group.contains(userId)) {
				double value = values.getDouble(userId);
				scores.add(new JSONObject().put("userId", userId).put("value", value)
						.put("displayValue", displayValue(leaderboard, value)));
			}
		}
		Comparator<JSONObject> byValue = Comparator.comparingDouble(s -> s.optDouble("value"));
		scores.sort((reverse ? byValue : byValue.reversed()).thenComparing(s -> s.optString("userId")));
		for (int i = 0; i < scores.size(); i++) {
			boolean tie = i > 0 && scores.get(i).getDouble("value") == scores.get(i - 1).getDouble("value");
			scores.get(i).put("rank", tie ? scores.get(i - 1).getInt("rank") : i + 1);
		}
		return scores;
	}

	/** The value with the leaderboard's decimals, in its format (e.g. "%s分"). */
	private static String displayValue(JSONObject leaderboard, double value) {
		String number = String.format(Locale.ROOT, "%." + leaderboard.optInt("scorePrecision") + "f", value);
		String format = leaderboard.optString("scoreFormat");
		return format.isEmpty() ? number : String.format(format, number);
	}

	private static JSONObject locations(Data data) throws Exception {
		return child(data.seed, "locations");
	}

	/** The users (or the caller's friends) within the distance of the caller's location, nearest first. */
	private static Object nearby(JsonRpc.Call call, boolean friendsOnly) throws Exception {
		double distance = call.params.optDouble("distance", -1);
		if (!(distance >= 0)) {
			throw new JsonRpc.Failure(400, "distance must be 0 or more kilometres");
		}
		List<JSONObject> near = new ArrayList<JSONObject>();
		synchronized (call.data) {
			JSONObject locations = locations(call.data);
			JSONObject mine = locations.optJSONObject(call.userId);
			if (mine == null) {
				throw new JsonRpc.Failure(404, "user " + call.userId + " has no location yet");
			}
			List<String> friends = call.data.list("friends", call.userId);
			for (String userId : keys(locations)) {
				JSONObject user = call.data.user(userId);
				if (userId.equals(call.userId) || user == null || (friendsOnly && !friends.contains(userId))) {
					continue;
				}
				JSONObject at = locations.getJSONObject(userId);
				double km = kilometres(mine, at);
				if (km <= distance) {
					near.add(new JSONObject().put("id", userId).put("displayName", user.optString("displayName"))
							.put("thumbnailUrl", user.optString("thumbnailUrl")).put("latitude", at.getDouble("latitude"))
							.put("longitude", at.getDouble("longitude")).put("distance", Math.round(km * 1000) / 1000.0));
				}
			}
		}
		near.sort(Comparator.<JSONObject>comparingDouble(u -> u.optDouble("distance")).thenComparing(u -> u.optString("id")));
		int start = Math.max(1, call.params.optInt("startIndex", 1));
		int count = Math.max(0, call.params.optInt("count", near.size()));
		return page(near.subList(Math.min(start - 1, near.size()), Math.min(start - 1 + count, near.size())), start, near.size());
	}

	/** The great-circle distance between two locations. */
	private static double kilometres(JSONObject a, JSONObject b) {
		double lat1 = Math.toRadians(a.optDouble("latitude"));
		double lat2 = Math.toRadians(b.optDouble("latitude"));
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(b.optDouble("longitude") - a.optDouble("longitude"));
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371.0 * Math.asin(Math.sqrt(h));
	}

	private static JSONObject page(List<JSONObject> entries, int start, int total) throws Exception {
		return new JSONObject().put("entry", new JSONArray(entries)).put("startIndex", start)
				.put("itemsPerPage", entries.size()).put("totalResults", total);
	}

	/**
	 * The object with only the fields named (all when none were named); with {@code known}, names
	 * outside it are left out too.
	 */
	private static JSONObject copyFields(JSONObject from, JSONArray fields, String[] known) throws Exception {
		if (fields == null) {
			return new JSONObject(from.toString());
		}
		JSONObject copy = new JSONObject();
		for (int i = 0; i < fields.length(); i++) {
			String name = fields.getString(i);
			if (from.has(name) && (known == null || List.of(known).contains(name))) {
				copy.put(name, from.get(name));
			}
		}
		return copy;
	}

	private static int indexOf(JSONArray array, String value) {
		for (int i = 0; i < array.length(); i++) {
			if (array.optString(i).equals(value)) {
				return i;
			}
		}
		return -1;
	}

	private static List<String> keys(JSONObject object) {
		List<String> keys = new ArrayList<String>();
		object.keys().forEachRemaining(keys::add);
		return keys;
	}

	/** The object under the key, made empty on first use. */
	private static JSONObject child(JSONObject parent, String key) throws Exception {
		JSONObject child = parent.optJSONObject(key);
		if (child == null) {
			child = new JSONObject();
			parent.put(key, child);
		}
		return child;
	}

	private static String now() {
		return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
	}
}
