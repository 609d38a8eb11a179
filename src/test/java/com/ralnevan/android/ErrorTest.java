/*
 * Checks that Error.createFromJson reads a JSON-RPC error object (code and message) and the output
 * of Error.toJson alike, and that null input gives code Error.UNKNOWN_ERROR.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Error.createFromJson reads the server's JSON-RPC error and its own toJson alike. */
@RunWith(RobolectricTestRunner.class)
public class ErrorTest {

	@Test
	public void readsJsonRpcErrorAndOwnJson() throws Exception {
		Error fromServer = Error.createFromJson(new JSONObject("{\"code\":-32601,\"message\":\"Method not found\",\"data\":{}}"));
		assertEquals(-32601, fromServer.getCode());
		assertEquals("Method not found", fromServer.getDescription());

		// Round trip: an Error built with code 409 must come back from its own JSON with the same
		// code and description.
		Error back = Error.createFromJson(new Error(409, "User's balance is restricted").toJson());
		assertEquals(409, back.getCode());
		assertEquals("User's balance is restricted", back.getDescription());
	}

	@Test
	public void noErrorObjectIsUnknownError() {
		Error unknown = Error.createFromJson(null);
		assertEquals(Error.UNKNOWN_ERROR, unknown.getCode());
	}
}
