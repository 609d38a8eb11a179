package example;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import android.content.Intent;
import android.os.Looper;

import com.ralnevan.android.Platform;
import com.ralnevan.android.http.VolleyManager;

import localserver.LocalServer;

/** The phone's side of a run: lets the main thread and the clock move on while the SDK works. */
public final class Host {
	private Host() {
	}

	/**
	 * Starts the local server and the game in a region, with the given seed user signing in when
	 * the SDK asks (null: nobody signs in).
	 */
	public static ActivityController<GameActivity> startGame(String region, String signingInUser) throws Exception {
		LocalServer server = LocalServer.start();
		server.data.signingInUser = signingInUser;
		server.received.clear();
		GameActivity.received.clear();
		// A new process: the SDK's platform and HTTP singletons start afresh.
		ReflectionHelpers.setStaticField(Platform.class, "sInstance", null);
		ReflectionHelpers.setStaticField(VolleyManager.class, "instance", null);
		Intent intent = new Intent().putExtra(GameActivity.EXTRA_REGION, region);
		return Robolectric.buildActivity(GameActivity.class, intent).setup();
	}

	/** Starts the game in CN with the user signed in, and waits for the login to complete. */
	public static ActivityController<GameActivity> loggedIn(String userId) throws Exception {
		ActivityController<GameActivity> game = startGame("CN", userId);
		idleUntil("the login", () -> GameActivity.received.contains("onLoginComplete(" + userId + ")"), 20000);
		return game;
	}

	/**
	 * Runs the main looper, moving its clock on as real time passes, until the condition holds;
	 * fails after the timeout.
	 */
	public static void idleUntil(String what, BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper for a while of its clock, letting background work go on meanwhile. */
	public static void idleFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
