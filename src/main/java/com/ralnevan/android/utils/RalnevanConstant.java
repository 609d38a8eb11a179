/*
 * Holds shared constants: two "dc." subdomain collection URLs built from GlobalVAR.COOKIE_DOMAIN
 * when the class loads, plus two timing key strings.
 */
package com.ralnevan.android.utils;

import com.ralnevan.android.cn.GlobalVAR;

public class RalnevanConstant {
	public static final String DATA_COLLECT_URL = "http://dc." + GlobalVAR.COOKIE_DOMAIN + "/sdk_santa";
	public static final String CRASH_COLLECT_URL = "http://dc." + GlobalVAR.COOKIE_DOMAIN + "/sdk_crash";

	public static String PAY_CONSUMING_TIME = "paycosumetime";
	public static String LOGIN_CONSUMING_TIME = "loginconsumetime";
}
