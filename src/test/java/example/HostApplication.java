package example;

import com.ralnevan.android.RalnevanApplication;

/**
 * The manifest's application as the phone's runtime starts it (robolectric.properties names it):
 * before the process's first application is created, a default uncaught-exception handler is in
 * place, as Android sets one, for ACRA's handler to hand a crash on to once it is reported.
 */
public class HostApplication extends RalnevanApplication {
	static {
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
	}
}
