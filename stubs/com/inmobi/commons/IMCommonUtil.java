package com.inmobi.commons;

import android.util.Log;

/**
 * Stand-in for InMobi's common settings: keeps the log level it is given.
 */
public class IMCommonUtil {
	public enum LOG_LEVEL {
		DEBUG
	}

	private static LOG_LEVEL sLogLevel;

	public static void setLogLevel(LOG_LEVEL level) {
		sLogLevel = level;
		Log.d("IMCommonUtil", "log level " + sLogLevel);
	}
}
