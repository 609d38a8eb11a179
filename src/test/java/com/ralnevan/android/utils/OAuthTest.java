/*
 * Checks OAuth 1.0 signing by pinning the two values that change on every request, the timestamp
 * and the nonce, and then comparing the signed output with a fixed string. signer builds an
 * anonymous OAuth subclass whose createTimestamp and createNonce hooks return the given values,
 * and credentials fills a Credentials object with the four keys and secrets. Each test first
 * completes a request (query parameters, or a POST body) and then reads the result, either as a
 * query string or as an Authorization header.
 */
package com.ralnevan.android.utils;

import static org.junit.Assert.assertEquals;

import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** OAuth 1.0 signing, checked against signatures worked out independently (RFC 5849, python hmac). */
@RunWith(RobolectricTestRunner.class)
public class OAuthTest {

	/** The real signer with the clock and nonce of the worked example. */
	private static OAuth signer(String timestamp, String nonce, Credentials credentials) {
		// Overriding the two hooks makes every run produce the same signature, so the expected
		// text can be a constant.
		OAuth oauth = new OAuth() {
			@Override
			protected String createTimestamp() {
				return timestamp;
			}

			@Override
			protected String createNonce() {
				return nonce;
			}
		};
		// Credentials are set before the signer is returned, so callers get a signer that is ready
		// to use.
		oauth.setCredentials(credentials);
		return oauth;
	}

	private static Credentials credentials(String key, String secret, String token, String tokenSecret) {
		Credentials c = new Credentials();
		c.setConsumerKey(key);
		c.setConsumerSecret(secret);
		c.setToken(token);
		c.setTokenSecret(tokenSecret);
		return c;
	}

	@Test
	public void signsQueryRequestAsTheRfcExample() {
		OAuth oauth = signer("1191242096", "kltj2428dn5320fy",
				credentials("dpx95u4j0o4d8s18", "kd24iq12o263ja94", "nnpp935s01sl7vtp", "pfsferu6ol9j7j98"));
		// A TreeMap keeps the request parameters ordered by key, the same order in which the
		// expected output lists them.
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("file", "vacation.jpg");
		params.put("size", "original");
		oauth.completeRequest("GET", "http://photos.example.net/photos", params);
		// The request parameters and the oauth_ parameters appear merged and sorted by name, and
		// the signature's own characters are percent-encoded (%2B, %2F, %3D).
		assertEquals("file=vacation.jpg&oauth_consumer_key=dpx95u4j0o4d8s18&oauth_nonce=kltj2428dn5320fy"
				+ "&oauth_signature=tR3%2BTy81lMeYAr%2FFid0kMTYa%2FWM%3D&oauth_signature_method=HMAC-SHA1"
				+ "&oauth_timestamp=1191242096&oauth_token=nnpp935s01sl7vtp&oauth_version=1.0&size=original",
				oauth.getQueryStrings());
	}

	@Test
	public void signsJsonBodyWithBodyHashAndEncodedSecrets() {
		OAuth oauth = signer("1700000000", "0123456789abcdef",
				credentials("game-consumer-key", "consumer secret/1", "user-token-42", "token~secret+2"));
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("xoauth_mobile_carrier", "unknown");
		params.put("xoauth_requestor_id", "1001");
		oauth.completeRequestWithPostBody("POST", "http://localhost:9999/social/api/jsonrpc/v2", params,
				"{\"params\":{\"appId\":\"@app\",\"currencyId\":\"coin\"},\"id\":\"1700000000\",\"jsonrpc\":\"2.0\","
						+ "\"method\":\"bankbalance.get\"}");
		// Expected header: "OAuth " followed by name="value" pairs joined by ", " in name order.
		// It includes an oauth_body_hash taken from the JSON body, and the xoauth_ parameters next
		// to the oauth_ ones.
		assertEquals("OAuth oauth_body_hash=\"axrk11avPZQuNEfjFikA8XcnZMA%3D\", oauth_consumer_key=\"game-consumer-key\", "
				+ "oauth_nonce=\"0123456789abcdef\", oauth_signature=\"vOtCSdZlvVM9plVWUj8cNNUg56A%3D\", "
				+ "oauth_signature_method=\"HMAC-SHA1\", oauth_timestamp=\"1700000000\", oauth_token=\"user-token-42\", "
				+ "oauth_version=\"1.0\", xoauth_mobile_carrier=\"unknown\", xoauth_requestor_id=\"1001\"",
				oauth.getAuthorizationHeader());
	}
}
