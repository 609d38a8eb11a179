/*
 * Turns an ACRA crash report into JSON and POSTs it synchronously to the crash-collect URL.
 * Because the request blocks, the listener's onFail records a failure before send continues, and
 * send rethrows it as ReportSenderException.
 */
package com.ralnevan.android;

import com.ralnevan.android.utils.HttpConfig;
import com.ralnevan.android.utils.HttpUtils;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.RalnevanConstant;

import java.io.InputStream;

import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.acra.util.JSONReportBuilder;

public class RalnevanReportSender implements ReportSender {

	private final String TAG = "RalnevanReportSender";

	@Override
	public void send(CrashReportData errorContent)
			throws ReportSenderException {
		String info = null;
		// The one-element array lets the anonymous listener store a failure that send reads after
		// sendDataInfo returns.
		final ReportSenderException[] failure = new ReportSenderException[1];
		try {
			info = errorContent.toJSON().toString();
		} catch (JSONReportBuilder.JSONReportException e) {
			MLog.e(TAG, e.toString());
		}
		// If JSON conversion failed, nothing is sent and no exception is thrown.
		if (null != info) {
			sendDataInfo(info, new HttpUtils.ResponseListener() {

				@Override
				public void onSuccess(String response) {
					MLog.d(TAG, "crash collect resp: " + response);
				}

				@Override
				public void onSuccess(InputStream response) {
				}

				@Override
				public void onFail(String reponse) {
					MLog.d(TAG, "send crash info Fail ");
					failure[0] = new ReportSenderException(reponse);
				}
			});
		}
		// This check relies on the listener having already run, which the synchronous POST
		// ensures.
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	/**
	 * The POST is synchronous, so it runs on the caller's thread (ACRA's send worker) and the
	 * listener hears the answer before this returns. A null info sends nothing.
	 */
	public void sendDataInfo(String info, HttpUtils.ResponseListener listener) {
		if (null != info) {
			HttpConfig config = new HttpConfig(RalnevanConstant.CRASH_COLLECT_URL,
					HttpConfig.NetMethod.SYNC, HttpConfig.HttpMethod.POST,
					HttpConfig.ResponseMethod.RP_STRING);
			config.setRequestParams(HttpConfig.ParamMethod.JSON, null, info);
			// A null response counts as failure and is passed on as "network error".
			String response = new HttpUtils().startSyncForString(config);
			if (response != null) {
				listener.onSuccess(response);
			} else {
				listener.onFail("network error");
			}
		}
	}

}
