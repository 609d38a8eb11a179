/*
 * Authorizes a request token as logged-in user 1002, then an unknown token and then the same token
 * again. The token is issued straight into the local server's data for the game's consumer key.
 * Each callback is recorded as a name followed by its result, and the test compares these with
 * what the server stored.
 */
package com.ralnevan.android.social.common;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ralnevan.android.Error;

import example.GameActivity;
import example.Host;
import localserver.LocalServer;
import localserver.SocialRpc;

/** Auth.authorizeToken: the signed-in user authorizes a request token the server issued. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {

	private final List<String> answers = new CopyOnWriteArrayList<String>();

	private void authorize(final String name, String token) {
		Auth.authorizeToken(token, new Auth.OnAuthorizeTokenComplete() {
			@Override
			public void onSuccess(String verifier) {
				answers.add(name + " " + verifier);
			}

			@Override
			public void onError(Error error) {
				answers.add(name + " " + error);
			}
		});
	}

	private String answer(final String name) {
		// Waits for the first answer that starts with the name and a space, then strips that
		// prefix, so the entry known abc gives abc. The space keeps a name from matching a longer
		// name that begins with it.
		Host.idleUntil(name, () -> answers.stream().anyMatch(a -> a.startsWith(name + " ")), 20000);
		return answers.stream().filter(a -> a.startsWith(name + " ")).findFirst().get().substring(name.length() + 1);
	}

	@Test
	public void knownTokenGivesItsVerifierAndUnknownAnError() throws Exception {
		Host.loggedIn("1002");
		LocalServer server = LocalServer.start();
		String token = SocialRpc.issueRequestToken(server.data, GameActivity.CONSUMER_KEY);
		authorize("known", token);
		// Both calls are in flight before any wait, so answers are found by name, not by the order
		// they arrive in.
		authorize("unknown", "no-such-token");
		String verifier = answer("known");
		assertEquals(SocialRpc.requestTokens.get(token).verifier, verifier);
		assertEquals("1002", SocialRpc.requestTokens.get(token).userId);
		assertEquals("Error [code=404, description=unknown token]", answer("unknown"));

		authorize("again", token);
		assertEquals("Error [code=409, description=token already authorized]", answer("again"));
	}
}
