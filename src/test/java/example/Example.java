package example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import android.os.Environment;

import localserver.LocalServer;

/**
 * Starts the program the way a phone would: the local server, then Robolectric creates the
 * application from the manifest and launches the game's activity, which starts the SDK and checks
 * the login. The person signs in as the seed user given by -Dexample.user (1001 unless given).
 * Then Unity's calls are made from the file given by -Dunity.script, if any (see UnityScript).
 * Run with: mvn test -Dtest=Example [-Dunity.script=src/test/resources/unity-sample.txt]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		LocalServer server = LocalServer.start();
		server.data.signingInUser = System.getProperty("example.user", "1001");
		// The phone's shared storage, where the SDK keeps the sign-on token for later login checks.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildActivity(GameActivity.class).setup();
		Host.idleUntil("the login", () -> GameActivity.received.stream()
				.anyMatch(s -> s.startsWith("onLoginComplete") || s.startsWith("onLoginError")), 30000);
		Host.idleFor(2500);
		if (System.getProperty("unity.script") != null) {
			UnityScript.run(System.getProperty("unity.script"));
		}
	}
}
