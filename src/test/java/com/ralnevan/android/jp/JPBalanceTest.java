/*
 * Logs a JP user in, gives that user 730 coins on the local server and asks Account for the
 * balance. The test then checks the reported value and that the request went to the JSON-RPC
 * endpoint, calling bankbalance.get with the session's OAuth token. Finally it checks that
 * BalanceFactory refuses to build a client for a plain Object.
 */
package com.ralnevan.android.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ralnevan.android.Error;
import com.ralnevan.android.bank.Account;
import com.ralnevan.android.social.common.Balance;

import example.Host;
import localserver.LocalServer;

/** The balance in a JP game: only Account gets a balance client, and it answers the server's balance. */
@RunWith(RobolectricTestRunner.class)
public class JPBalanceTest {

	@Test
	public void accountGetsTheServersBalanceAndNoOneElseGetsAClient() throws Exception {
		JPGame.loggedIn("1002");
		JPGame.giveCoins("1002", 730);
		// A thread-safe list, because the callback may run on a thread other than the one reading
		// the list inside idleUntil.
		List<Object> got = new CopyOnWriteArrayList<Object>();
		Account.getBalance(new Balance.OnGetBalanceComplete() {
			@Override
			public void onSuccess(Balance balance) {
				got.add(balance);
			}

			@Override
			public void onError(Error error) {
				got.add(error);
			}
		});
		Host.idleUntil("the balance", () -> !got.isEmpty(), 10000);
		assertEquals(730, ((Balance) got.get(0)).balance);
		// The first request the local server recorded on the JSON-RPC path is the balance call.
		LocalServer.Request call = LocalServer.start().received("/social/api/jsonrpc/v2").get(0);
		assertTrue(call.body.contains("bankbalance.get")
				&& call.header("Authorization").contains("oauth_token=\"" + JPGame.token() + "\""));

		try {
			// Only UnsupportedOperationException is caught; if no exception is thrown, the
			// AssertionError fails the test.
			BalanceFactory.createClient(new Object());
			throw new AssertionError("a client for an Object");
		} catch (UnsupportedOperationException expected) {
		}
	}
}
