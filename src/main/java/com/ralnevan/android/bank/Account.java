package com.ralnevan.android.bank;

import com.ralnevan.android.jp.BalanceFactory;
import com.ralnevan.android.social.common.Balance;
import com.ralnevan.android.utils.MLog;

/**
 * The methods in the Account class are used for access to balance information.
 */
public final class Account {
	private static final String TAG = "Account";
	/**
	 * Getting the balance of the user. You are required to do error handling
	 * yourself.
	 * <p>
	 * 
	 * @sdk.tag async
	 * @param onComplete
	 *            callback
	 */
	public static void getBalance(final Balance.OnGetBalanceComplete onComplete) {
		// Wraps the caller's callback so each result is logged first, then forwarded with the same
		// Balance or Error object.
		BalanceFactory.createClient(new Account()).getBalance(
				new Balance.OnGetBalanceComplete() {

					@Override
					public void onSuccess(com.ralnevan.android.social.common.Balance balance) {
						// Balance fields are read here only for the log line.
						MLog.d(TAG, "getBalance is successed! balance=" + balance.balance
								+ ", limitation=" + balance.limitation
								+ ", state=" + balance.state);
						onComplete.onSuccess(balance);
					}

					@Override
					public void onError(com.ralnevan.android.Error error) {
						MLog.e(TAG, "getBalance error:"	+ error.toString());
						onComplete.onError(error);
					}

				});
	}
}
