package example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import localserver.LocalServer;

/**
 * Starts the program the way a phone would: the local server, then Robolectric creates the
 * application from the manifest and launches the game's activity, which starts the SDK and checks
 * the login. The person signs in as the seed user given by -Dexample.user (1001 unless given).
 * Run with: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		LocalServer server = LocalServer.start();
		server.data.signingInUser = System.getProperty("example.user", "1001");
		Robolectric.buildActivity(GameActivity.class).setup();
		Host.idleUntil("the login", () -> GameActivity.received.stream()
				.anyMatch(s -> s.startsWith("onLoginComplete") || s.startsWith("onLoginError")), 30000);
		Host.idleFor(2500);
	}
}
