package com.ralnevan.mobagexpromotion.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class FunctionUtils {

	private static final Random RANDOM = new Random();

	/**
	 * Current time in epoch milliseconds.
	 */
	public static long getNowTime() {
		return System.currentTimeMillis();
	}

	/**
	 * A random number from 0 to n - 1; n must be positive.
	 */
	public static int creatRandomNum(int n) {
		return RANDOM.nextInt(n);
	}

	/**
	 * Today's date as yyyyMMdd, part of the signature sent with ngcommand:///open.
	 */
	public static String getDateString() {
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}
}
