/*
 * Checked exception that logs that a context is null each time one is constructed; it carries no
 * message of its own.
 */
package com.ralnevan.mobagexpromotion.exception;

import com.ralnevan.mobagexpromotion.utils.MLog;

public class MXPNullContextException extends Exception{

	private static final long serialVersionUID = 2L;
	public MXPNullContextException(){
		MLog.e("MXPNullContextException", "Context is null");
	}

}
