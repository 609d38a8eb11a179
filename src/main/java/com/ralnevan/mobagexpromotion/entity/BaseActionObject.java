package com.ralnevan.mobagexpromotion.entity;

/**
 * Envelope of a promotion server reply: code 200 means OK, any other code is an error whose text
 * is in message.
 */
public class BaseActionObject {
	private int code;
	private String message;

	public void setCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
