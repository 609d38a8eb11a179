/*
 * Checked exception that logs, on construction, that the screen width or height read as 0 and when
 * the call should be made; getMessage() stays null.
 */
package com.ralnevan.mobagexpromotion.exception;

import com.ralnevan.mobagexpromotion.utils.MLog;

public class MXPScreenPixelsException extends Exception {

	private static final long serialVersionUID = 2117825578295401745L;
	private final String TAG = "RalnevanXPromotion";

	public MXPScreenPixelsException() {
		MLog.e(TAG, "ScreenWidth = 0 Or ScreenHigth = 0, Please call this function after super.onCreate();");
	}
}
