package example;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.app.Activity;
import android.os.Bundle;

import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.notification.MenuBarController;

/**
 * The game's part, as a game that hosts the SDK does it (the game itself is not in this project):
 * it registers the SDK's resources, initializes the SDK against this machine's server
 * (RESERVED2), listens to the platform (again after each completed login), forwards its lifecycle and checks the login once the splash is over. What the game
 * receives is printed and kept in {@link #received}.
 */
public class GameActivity extends Activity implements Ralnevan.PlatformListener, MenuBarController {
	public static final String APP_ID = "12000126";
	public static final String CONSUMER_KEY = "sdk_app_12000126";
	public static final String CONSUMER_SECRET = "5e1c0a7d9b2f4e68a3c1d7f0b4e9a2c6";
	/** Intent extra: the region to start in (CN unless given). */
	public static final String EXTRA_REGION = "region";

	/** Each platform callback the game received, as "callback(argument)". */
	public static final List<String> received = new CopyOnWriteArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String region = getIntent().getStringExtra(EXTRA_REGION);
		try {
			Ralnevan.registerRalnevanResource(this, "cn.ralnevan.g12000126.uc.R");
			Ralnevan.initialize(Ralnevan.Region.fromString(region == null ? "CN" : region),
					Ralnevan.ServerMode.RESERVED2, CONSUMER_KEY, CONSUMER_SECRET, APP_ID, this);
		} catch (Exception e) {
			throw new IllegalStateException("the SDK did not start", e);
		}
		Ralnevan.addPlatformListener(this);
		Ralnevan.onCreate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Ralnevan.onResume();
	}

	@Override
	protected void onPause() {
		Ralnevan.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		Ralnevan.onStop();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Ralnevan.onRestart();
	}

	@Override
	protected void onDestroy() {
		Ralnevan.onDestroy();
		super.onDestroy();
	}

	private static void receive(String callback) {
		System.out.println("game received: " + callback);
		received.add(callback);
	}

	@Override
	public void onLoginRequired() {
		receive("onLoginRequired()");
	}

	@Override
	public void onDashboardClose() {
		receive("onDashboardClose()");
	}

	@Override
	public void onLoginComplete(String userId) {
		receive("onLoginComplete(" + userId + ")");
		// The SDK drops each listener once it has heard a completed login: the game listens again.
		Ralnevan.addPlatformListener(this);
	}

	@Override
	public void onLoginError(Error error) {
		receive("onLoginError(" + error + ")");
	}

	@Override
	public void onLoginCancel() {
		receive("onLoginCancel()");
	}

	@Override
	public void onUserFreeze() {
		receive("onUserFreeze()");
	}

	@Override
	public void onSplashComplete() {
		receive("onSplashComplete()");
		Ralnevan.checkLoginStatus();
	}

	@Override
	public void onSwitchAccount() {
		receive("onSwitchAccount()");
	}

	// The game owns the SDK's toolbar; here it only notes what it is asked to do with it.
	@Override
	public void setRalnevanToolbarVisibility(int visibility) {
		receive("setRalnevanToolbarVisibility(" + visibility + ")");
	}

	@Override
	public void setRalnevanToolbarLocation(int location) {
		receive("setRalnevanToolbarLocation(" + location + ")");
	}
}
