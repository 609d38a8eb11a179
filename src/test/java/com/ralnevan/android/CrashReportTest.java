package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.Host;
import localserver.CrashReports;

/** A crash that ACRA catches reaches RalnevanReportSender, which posts it to the crash collector once. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	@Test
	public void uncaughtCrashIsPostedToTheCollectorOnce() throws Exception {
		Host.startGame("CN", null);
		int before = CrashReports.reports.size();
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("the game broke down");
		}, "game-worker");
		worker.start();
		worker.join();
		Host.idleUntil("the crash report", () -> CrashReports.reports.size() > before, 20000);
		Host.idleFor(2000);
		assertEquals("one crash, one report", before + 1, CrashReports.reports.size());
		JSONObject report = CrashReports.reports.get(before);
		assertTrue(report.getString("STACK_TRACE").contains("IllegalStateException: the game broke down"));
		assertEquals("cn.ralnevan.g12000126.uc", report.getString("PACKAGE_NAME"));
	}
}
