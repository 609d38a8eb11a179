package com.ralnevan.android.utils;

import android.util.Log;

/**
 * Gate over android.util.Log. The flags are static, so a setter affects every caller in the
 * process. WARN and ERR start on, and VERBOSE and DEBUG start off. INFO has no setter, so i()
 * output is always dropped.
 */
public class MLog {
	private static final String TAG = "MLog";
	/**
	 * Verbose logs are for diagnostic output only. Use this for messages you
	 * would not normally display to a user.
	 * VERBOSE should never be compiled into an application except during development.
	 */
    private static boolean VERBOSE = false;

	/**
	 * Debug logs are for diagnostic output only. Use this for messages you
	 * would not normally display to a user.
 	 * DEBUG should never be compiled into an application except during development.
	 */
    private static boolean DEBUG = false;

	/**
	 * Info logs should be used for informative messages. Use this level if you
	 * want to notify the user or tester of an occurrence.
	 */
	private static boolean INFO = false;

	/**
	 * Warning logs are of concern to users and should be dealt with at some
	 * point. They should not be ignored entirely.
	 */
    private static boolean WARN = true;

	/**
	 * Error logs are of serious concern to users. If at all possible actions
	 * should be taken to rectify the issue. If logging Throwable object, use
	 * error(String, Throwable)
	 */
    private static boolean ERR = true;

    // log with verbose level
    public static void v(String tag, String msg) {
        if(VERBOSE)
            Log.v(tag, msg);
    }

    // log with verbose level
    public static void v(String tag, String msg, Throwable tr) {
        if(VERBOSE)
            Log.v(tag, msg, tr);
    }

    // log with debug level
    public static void d(String tag, String msg) {
        if(DEBUG)
            Log.d(tag, msg);
    }

    // log with debug level
    public static void d(String tag, String msg, Throwable tr) {
        if(DEBUG)
            Log.d(tag, msg, tr);
    }

    // log with info level
    public static void i(String tag, String msg) {
        if(INFO)
            Log.i(tag, msg);
    }

    // log with info level
    public static void i(String tag, String msg, Throwable tr) {
        if(INFO)
            Log.i(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        if(WARN)
            Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if(WARN)
            Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        if(ERR)
            Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if(ERR)
            Log.e(tag, msg, tr);
    }

    /**
     * Also controls the request and cookie details logged in HttpUtils.
     */
    public static void setDebugLogEnabled(boolean enable) {
    	DEBUG = enable;
    }

    /**
     * Needed to see Crypt's hash values in the log.
     */
    public static void setVerboseLogEnabled(boolean enable) {
        VERBOSE = enable;
    }
}
