package localserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local server's data: the seed file {@code seed.json} beside this class (apps, users,
 * friends, blacklists, items, balances), kept in memory and changed by the calls, and the sessions
 * and OAuth tokens that the server issues.
 */
public final class Data {

	/** An access token the server issued: its secret and the user and app it stands for. */
	public static final class Token {
		public final String token;
		public final String secret;
		public final String userId;
		public final String consumerKey;

		Token(String token, String secret, String userId, String consumerKey) {
			this.token = token;
			this.secret = secret;
			this.userId = userId;
			this.consumerKey = consumerKey;
		}
	}

	public final JSONObject seed;
	/** Web sessions: session cookie value to user id. */
	public final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	public final Map<String, Token> tokens = new ConcurrentHashMap<String, Token>();
	/**
	 * Sign-in stand-in: the user who signs in when the login page is shown (as a person would type
	 * their name and password there); null means nobody signs in and the page waits.
	 */
	public volatile String signingInUser;

	private final SecureRandom random = new SecureRandom();

	private Data(JSONObject seed) {
		this.seed = seed;
	}

	static Data load() throws IOException {
		InputStream in = Data.class.getResourceAsStream("seed.json");
		if (in == null) {
			throw new IOException("seed.json not found beside " + Data.class.getName());
		}
		try {
			return new Data(new JSONObject(new String(LocalServer.readAll(in), StandardCharsets.UTF_8)));
		} catch (JSONException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}

	/** The app whose consumer key this is, or null. */
	public JSONObject app(String consumerKey) {
		JSONArray apps = seed.optJSONArray("apps");
		for (int i = 0; apps != null && i < apps.length(); i++) {
			if (apps.optJSONObject(i).optString("consumerKey").equals(consumerKey)) {
				return apps.optJSONObject(i);
			}
		}
		return null;
	}

	/** The seed user with this id, or null. */
	public JSONObject user(String id) {
		JSONArray users = seed.optJSONArray("users");
		for (int i = 0; users != null && i < users.length(); i++) {
			if (users.optJSONObject(i).optString("id").equals(id)) {
				return users.optJSONObject(i);
			}
		}
		return null;
	}

	/** The ids that a per-user list of the seed ({@code friends}, {@code blacklist}) holds. */
	public List<String> list(String name, String userId) {
		List<String> ids = new ArrayList<String>();
		JSONObject lists = seed.optJSONObject(name);
		JSONArray a = lists == null ? null : lists.optJSONArray(userId);
		for (int i = 0; a != null && i < a.length(); i++) {
			ids.add(a.optString(i));
		}
		return ids;
	}

	public String newSecret() {
		byte[] b = new byte[12];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	/** Issues a new access token for the user and app. */
	public Token issueToken(String userId, String consumerKey) {
		Token t = new Token(newSecret(), newSecret(), userId, consumerKey);
		tokens.put(t.token, t);
		return t;
	}
}
