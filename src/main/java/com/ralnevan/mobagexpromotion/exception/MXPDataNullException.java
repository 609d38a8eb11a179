/*
 * Checked exception whose constructor writes an error line through MLog.e, so merely creating one
 * logs, even if it is never thrown.
 */
package com.ralnevan.mobagexpromotion.exception;

import com.ralnevan.mobagexpromotion.utils.MLog;

/**
 * 没有可用的promtion数据异常
 */
public class MXPDataNullException extends Exception {

	private static final long serialVersionUID = 1L;
	
	/**
	 * 创建一个 没有可用的promtion数据异常
	 */
	public MXPDataNullException() {
		MLog.e("MXPDataNullException", "No data for support!");
	}
}
