/*
 * Checked exception whose constructors log the failure and clear the static MXPController.isInited
 * flag, so constructing one, thrown or not, marks initialization as failed.
 */
package com.ralnevan.mobagexpromotion.exception;

import com.ralnevan.mobagexpromotion.data.MXPController;
import com.ralnevan.mobagexpromotion.utils.MLog;

/**
 * 初始化FAILED 异常
 */
public class MXPInitFailedException extends Exception {

	private static final long serialVersionUID = 2426496611013185127L;

	/**
	 *  初始化失败, 终止MXP 
	 */
	public MXPInitFailedException() {
		MLog.e("MXPInitFailedException",
				"Ralnevan X-Promotion failed to initalization, so do not start!!");
		MXPController.isInited = false;
		
	}
	/**
	 * 初始化失败，终止MXP
	 */
	public MXPInitFailedException(String msg){
		// msg is only logged; it is not passed to super, so getMessage() on this exception returns
		// null.
		MLog.e("MXPInitFailedException",msg);
		MLog.e("MXPInitFailedException",
				"Ralnevan X-Promotion failed to initalization, so do not start!!");
		MXPController.isInited = false;
	}
}
