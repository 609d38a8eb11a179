/*
 * Thin wrapper over android.util.Log that gates each level behind its own static boolean. Every
 * one of the ten methods checks its level's flag and either forwards unchanged or does nothing.
 */
package com.ralnevan.mobagexpromotion.utils;

import android.util.Log;

public class MLog {
	/**
	 * The flags are private, start true and nothing in this class changes them, so every call
	 * currently reaches Log; silencing a level means editing its initial value here.
	 */
	private static boolean VERBOSE = true;
	private static boolean DEBUG = true;
	private static boolean INFO = true;
	private static boolean WARN = true;
	private static boolean ERR = true;

	/**
	 * Each method forwards the tag, message and any throwable to the matching Log level only
	 * when that level's flag is set.
	 */
	public static void v(String tag, String msg) {
		if (VERBOSE) {
			Log.v(tag, msg);
		}
	}

	public static void v(String tag, String msg, Throwable tr) {
		if (VERBOSE) {
			Log.v(tag, msg, tr);
		}
	}

	public static void d(String tag, String msg) {
		if (DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (DEBUG) {
			Log.d(tag, msg, tr);
		}
	}

	public static void i(String tag, String msg) {
		if (INFO) {
			Log.i(tag, msg);
		}
	}

	public static void i(String tag, String msg, Throwable tr) {
		if (INFO) {
			Log.i(tag, msg, tr);
		}
	}

	public static void w(String tag, String msg) {
		if (WARN) {
			Log.w(tag, msg);
		}
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (WARN) {
			Log.w(tag, msg, tr);
		}
	}

	public static void e(String tag, String msg) {
		if (ERR) {
			Log.e(tag, msg);
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (ERR) {
			Log.e(tag, msg, tr);
		}
	}
}
