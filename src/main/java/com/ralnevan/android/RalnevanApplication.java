/*
 * Application class that starts ACRA crash reporting with a fixed list of report fields and sends
 * each report through RalnevanReportSender.
 */
package com.ralnevan.android;

import com.sydelix.allianceutils.RalnevanAllianceApplication;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formUri = "", 
customReportContent = { ReportField.APP_VERSION_CODE,
		ReportField.PACKAGE_NAME, ReportField.PRODUCT,
		ReportField.TOTAL_MEM_SIZE, ReportField.AVAILABLE_MEM_SIZE,
		ReportField.CUSTOM_DATA, ReportField.DISPLAY,
		ReportField.DEVICE_ID, ReportField.INSTALLATION_ID,
		ReportField.MEDIA_CODEC_LIST, ReportField.APP_VERSION_NAME,
		ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL,
		ReportField.BRAND, ReportField.STACK_TRACE },
formKey = "")
public class RalnevanApplication extends RalnevanAllianceApplication {

	@Override
	public void onCreate() {
		// ACRA is set up and its sender replaced before super.onCreate, so crashes during the
		// parent's start-up are already reported through RalnevanReportSender.
		ACRA.init(this);
		ACRA.getErrorReporter().setReportSender(new RalnevanReportSender());
		super.onCreate();
	}

}
