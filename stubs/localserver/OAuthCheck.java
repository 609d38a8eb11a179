/*
 * Merges query, Authorization-header and form-body parameters into one sorted map, where a later
 * source overwrites an earlier key. It then removes oauth_signature, resolves the app and any
 * token, and checks oauth_body_hash against the body's SHA-1. Finally it compares the signature
 * with the HMAC-SHA1 of method, URL and sorted pairs under "consumerSecret&tokenSecret"; any
 * failure throws Rejected.
 */
package localserver;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Checks an OAuth 1.0 HMAC-SHA1 signed request (RFC 5849) against the consumer secret of a seed
 * app and the secret of a token the server issued: parameters from the query, the form body and
 * the Authorization header, and the body hash of a non-form body.
 */
public final class OAuthCheck {

	/** What a valid signature stands for; token is null for a request signed without one. */
	public static final class Signer {
		public final JSONObject app;
		public final Data.Token token;
		public final Map<String, String> params;

		Signer(JSONObject app, Data.Token token, Map<String, String> params) {
			this.app = app;
			this.token = token;
			this.params = params;
		}
	}

	/** Thrown for a request whose signature, consumer or token the server does not accept. */
	public static final class Rejected extends Exception {
		Rejected(String message) {
			super(message);
		}
	}

	private OAuthCheck() {
	}

	public static Signer verify(Data data, LocalServer.Request r) throws Rejected {
		Map<String, String> params = new TreeMap<String, String>(r.query);
		String auth = r.header("Authorization");
		if (auth != null && auth.startsWith("OAuth ")) {
			for (String part : auth.substring(6).split(",")) {
				int eq = part.indexOf('=');
				if (eq > 0) {
					String v = part.substring(eq + 1).trim();
					if (v.startsWith("\"") && v.endsWith("\"")) {
						v = v.substring(1, v.length() - 1);
					}
					params.put(decode(part.substring(0, eq).trim()), decode(v));
				}
			}
		}
		String type = r.header("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			params.putAll(LocalServer.parseForm(r.body));
		}
		String signature = params.remove("oauth_signature");
		if (signature == null) {
			throw new Rejected("no oauth_signature");
		}
		JSONObject app = data.app(params.get("oauth_consumer_key"));
		if (app == null) {
			throw new Rejected("unknown consumer key");
		}
		Data.Token token = null;
		String tokenValue = params.get("oauth_token");
		if (tokenValue != null && tokenValue.length() > 0) {
			token = data.tokens.get(tokenValue);
			if (token == null) {
				throw new Rejected("unknown token");
			}
		}
		String bodyHash = params.get("oauth_body_hash");
		if (bodyHash != null && !bodyHash.equals(base64(sha1(r.bodyBytes)))) {
			throw new Rejected("body hash does not match");
		}
		List<String> pairs = new ArrayList<String>();
		for (Map.Entry<String, String> e : params.entrySet()) {
			pairs.add(encode(e.getKey()) + "=" + encode(e.getValue()));
		}
		Collections.sort(pairs);
		String base = r.method.toUpperCase() + "&" + encode(r.url()) + "&" + encode(String.join("&", pairs));
		String key = encode(app.optString("consumerSecret")) + "&" + encode(token == null ? "" : token.secret);
		if (!signature.equals(hmacSha1(key, base))) {
			throw new Rejected("signature does not match");
		}
		return new Signer(app, token, params);
	}

	static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static byte[] sha1(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String base64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	static String hmacSha1(String key, String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return base64(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
