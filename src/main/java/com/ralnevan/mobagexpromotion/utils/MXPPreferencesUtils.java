package com.ralnevan.mobagexpromotion.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.mobagexpromotion.data.MXPController;

/**
 * Promotion state kept in SharedPreferences: begin times (epoch ms) and the immunity and interval
 * lengths sent by the server (minutes). A length the game set through RalnevanXPromotion
 * (MXPController, -1 = unset) takes the place of the server's.
 */
public class MXPPreferencesUtils {

	private static final String PREFS_NAME = "RalnevanXPromotion";

	private static final String KEY_IMMUNITY_BEGIN_TIME = "immunity_begin_time";
	private static final String KEY_DATA_EXIST = "data_exist";
	private static final String KEY_LOAD_BEGIN_TIME = "load_begin_time";
	private static final String KEY_IMMUNITY = "immunity";
	private static final String KEY_INTERVAL_START = "interval_start";
	private static final String KEY_INTERVAL_END = "interval_end";
	private static final String KEY_INTERVAL_RESUME = "interval_resume";
	private static final String KEY_START_BEGIN_TIME = "start_begin_time";
	private static final String KEY_END_BEGIN_TIME = "end_begin_time";
	private static final String KEY_RESUME_BEGIN_TIME = "resume_begin_time";

	/**
	 * Time between two loads of the promotion data: 30 minutes.
	 */
	private static final long LOAD_DURATION = 30 * 60 * 1000L;

	private static final long MINUTE = 60 * 1000L;

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static void putLong(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).commit();
	}

	private static void putInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	/**
	 * True when at least length minutes have passed since the begin time stored under beginKey.
	 */
	private static boolean isOver(Context context, String beginKey, int length) {
		long begin = prefs(context).getLong(beginKey, 0L);
		return FunctionUtils.getNowTime() - begin >= length * MINUTE;
	}

	/**
	 * The game's value when set (not -1), else the server's stored value.
	 */
	private static int length(Context context, int local, String key) {
		return local != -1 ? local : prefs(context).getInt(key, 0);
	}

	/**
	 * 0 when never set.
	 */
	public static long getImmunityBeginTime(Context context) {
		return prefs(context).getLong(KEY_IMMUNITY_BEGIN_TIME, 0L);
	}

	public static void setImmunityBeginTime(Context context) {
		putLong(context, KEY_IMMUNITY_BEGIN_TIME, FunctionUtils.getNowTime());
	}

	public static boolean isDataExist(Context context) {
		return prefs(context).getBoolean(KEY_DATA_EXIST, false);
	}

	public static void setDataExist(Context context, boolean exist) {
		prefs(context).edit().putBoolean(KEY_DATA_EXIST, exist).commit();
	}

	public static void setLoadBeginTime(Context context) {
		putLong(context, KEY_LOAD_BEGIN_TIME, FunctionUtils.getNowTime());
	}

	/**
	 * Milliseconds between two loads.
	 */
	public static long getLoadDuration(Context context) {
		return LOAD_DURATION;
	}

	/**
	 * True when no load succeeded yet or the last one is getLoadDuration old.
	 */
	public static boolean isLoadIntervalOver(Context context) {
		long begin = prefs(context).getLong(KEY_LOAD_BEGIN_TIME, 0L);
		return FunctionUtils.getNowTime() - begin >= getLoadDuration(context);
	}

	public static void setImmunity(Context context, int minutes) {
		putInt(context, KEY_IMMUNITY, minutes);
	}

	public static void setInterval_start(Context context, int minutes) {
		putInt(context, KEY_INTERVAL_START, minutes);
	}

	public static void setInterval_end(Context context, int minutes) {
		putInt(context, KEY_INTERVAL_END, minutes);
	}

	public static void setInterval_resume(Context context, int minutes) {
		putInt(context, KEY_INTERVAL_RESUME, minutes);
	}

	/**
	 * No ad is shown during the immunity period, counted from the first initialization.
	 */
	public static boolean isImmunityOver(Context context) {
		return isOver(context, KEY_IMMUNITY_BEGIN_TIME,
				length(context, MXPController.immunity, KEY_IMMUNITY));
	}

	public static boolean isStartIntervalOver(Context context) {
		return isOver(context, KEY_START_BEGIN_TIME,
				length(context, MXPController.interval_start, KEY_INTERVAL_START));
	}

	public static boolean isEndIntervalOver(Context context) {
		return isOver(context, KEY_END_BEGIN_TIME,
				length(context, MXPController.interval_end, KEY_INTERVAL_END));
	}

	public static boolean isResumeIntervalOver(Context context) {
		return isOver(context, KEY_RESUME_BEGIN_TIME,
				length(context, MXPController.interval_resume, KEY_INTERVAL_RESUME));
	}

	public static void setStartBeginTime(Context context) {
		putLong(context, KEY_START_BEGIN_TIME, FunctionUtils.getNowTime());
	}

	public static void setEndBeginTime(Context context) {
		putLong(context, KEY_END_BEGIN_TIME, FunctionUtils.getNowTime());
	}

	public static void setResumeBeginTime(Context context) {
		putLong(context, KEY_RESUME_BEGIN_TIME, FunctionUtils.getNowTime());
	}
}
