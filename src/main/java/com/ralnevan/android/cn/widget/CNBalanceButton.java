package com.ralnevan.android.cn.widget;

/**
 * The CN bank balance as the game receives it.
 */
public class CNBalanceButton {

	public interface OnGetBalanceComplete {
		void onSuccess(CNBalanceButton.Balance balance);

		void onError(com.ralnevan.android.Error error);
	}

	/**
	 * The balance fields (balance, limitation, state) and their JSON parsing are those of the
	 * social bank balance.
	 */
	public static class Balance extends com.ralnevan.android.social.common.Balance {
	}
}
