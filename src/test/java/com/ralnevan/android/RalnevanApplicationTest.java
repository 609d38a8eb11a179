/*
 * Checks that the application Robolectric starts is a RalnevanApplication and that ACRA's error
 * reporter holds exactly one report sender, which is a RalnevanReportSender.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application the manifest names starts ACRA with the SDK's report sender. */
@RunWith(RobolectricTestRunner.class)
public class RalnevanApplicationTest {

	@Test
	public void startsAcraWithTheReportSender() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof RalnevanApplication);
		// mReportSenders is a private field of the reporter's class, so it is read by reflection
		// and the test depends on that field name.
		Field senders = ACRA.getErrorReporter().getClass().getDeclaredField("mReportSenders");
		senders.setAccessible(true);
		List<?> installed = (List<?>) senders.get(ACRA.getErrorReporter());
		assertTrue(installed.size() == 1 && installed.get(0) instanceof RalnevanReportSender);
	}
}
