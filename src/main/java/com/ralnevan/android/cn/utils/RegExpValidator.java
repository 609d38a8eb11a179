package com.ralnevan.android.cn.utils;

import java.util.regex.Pattern;

/**
 * Checks the account names typed in the CN login: an 11-digit mobile number or an e-mail address.
 */
public final class RegExpValidator
{
	private static final Pattern NUMBER = Pattern.compile("^[0-9]+$");
	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	public static boolean IsNumber(String str)
	{
		return str != null && NUMBER.matcher(str).matches();
	}

	public static boolean isEmail(String str)
	{
		return str != null && EMAIL.matcher(str).matches();
	}
}
