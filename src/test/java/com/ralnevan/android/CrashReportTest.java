/*
 * Both tests start the CN game through Host, throw an uncaught exception on a worker thread and
 * count the JSON reports held in CrashReports.reports. The first checks that exactly one new
 * report arrives, with the stack trace and package name. The second makes the local server answer
 * 503 on /sdk_crash, crashes, puts the original route back, then has ACRA look for unsent reports
 * as at start, expecting the refused report to be delivered then.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.acra.ACRA;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import example.Host;
import localserver.CrashReports;
import localserver.LocalServer;

/** A crash that ACRA catches reaches RalnevanReportSender, which posts it to the crash collector once. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	@Test
	public void uncaughtCrashIsPostedToTheCollectorOnce() throws Exception {
		Host.startGame("CN", null);
		// Counting from the current size keeps the test independent of reports left by earlier
		// tests; index before is then the first new report.
		int before = CrashReports.reports.size();
		crash();
		Host.idleUntil("the crash report", () -> CrashReports.reports.size() > before, 20000);
		// The extra two seconds give a duplicate post time to arrive, so the exact count below
		// would catch it.
		Host.idleFor(2000);
		assertEquals("one crash, one report", before + 1, CrashReports.reports.size());
		JSONObject report = CrashReports.reports.get(before);
		assertTrue(report.getString("STACK_TRACE").contains("IllegalStateException: the game broke down"));
		assertEquals("cn.ralnevan.g12000126.uc", report.getString("PACKAGE_NAME"));
	}

	@Test
	public void reportTheCollectorCannotTakeIsSentAtTheNextStart() throws Exception {
		Host.startGame("CN", null);
		LocalServer server = LocalServer.start();
		// The original handler is read by reflection from the server's private routes map so the
		// finally block can restore it; without that, later posts would keep getting 503.
		Map<String, LocalServer.Route> routes = ReflectionHelpers.getField(server, "routes");
		LocalServer.Route collector = routes.get("/sdk_crash");
		int before = CrashReports.reports.size();
		int posts = server.received("/sdk_crash").size();
		server.route("/sdk_crash", r -> LocalServer.Reply.text(503, "text/plain", "busy"));
		try {
			crash();
			// Waits on the posts the server received, not on CrashReports, which does not grow
			// while the route answers 503.
			Host.idleUntil("the refused report", () -> server.received("/sdk_crash").size() > posts, 20000);
			Host.idleFor(1000);
		} finally {
			server.route("/sdk_crash", collector);
		}
		// With the collector restored, this resends the stored report as ACRA would at the next
		// start.
		ACRA.getErrorReporter().checkReportsOnApplicationStart();
		Host.idleUntil("the report sent again", () -> CrashReports.reports.size() > before, 20000);
		assertTrue(CrashReports.reports.get(before).getString("STACK_TRACE").contains("the game broke down"));
	}

	/**
	 * The exception is left uncaught so it goes to the default uncaught-exception handler; join
	 * makes the crash finish before the caller starts waiting.
	 */
	private static void crash() throws InterruptedException {
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("the game broke down");
		}, "game-worker");
		worker.start();
		worker.join();
	}
}
