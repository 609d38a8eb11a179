/*
 * Controls who may read the balance. createClient returns a client only when the requestor's exact
 * class is on a fixed allow list holding Account; any other class is logged and gets an
 * UnsupportedOperationException. The client passes each getBalance call to Balance.getBalance and
 * relays success or error to the caller's callback.
 */
package com.ralnevan.android.jp;

import com.ralnevan.android.bank.Account;
import com.ralnevan.android.social.common.Balance;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;
import java.util.List;

public final class BalanceFactory {

    private static final String TAG = "BalanceFactory";
    private static final String NAMESPACE = "Bank.Cn.Balance";

    public interface BalanceClient {
        public void getBalance(Balance.OnGetBalanceComplete onComplete);
    }

    /**
     * Create a balance client
     * @param requestor
     * @return
     */
    public static BalanceClient createClient(Object requestor) {
    	List<Class<?>> allowsList = new ArrayList<Class<?>>(){
    		{
    			add(Account.class);
    		}
    	};
    	// contains compares Class objects, so a subclass of Account is rejected, and a null
    	// requestor throws NullPointerException.
    	if(!allowsList.contains(requestor.getClass())) {
    		String message = requestor.getClass().getCanonicalName()+" is not allowed to access to the Mobacoin balance.";
    		MLog.d(TAG, message);
    		throw new UnsupportedOperationException(message);
    	}
    	// Each call returns a new client, and the client holds no state of its own.
    	return new BalanceClient() {
    		public void getBalance(final Balance.OnGetBalanceComplete onComplete) {
            	Balance.getBalance(new Balance.OnGetBalanceComplete(){
                    public void onSuccess(Balance balance) {
                        onComplete.onSuccess(balance);
                    }

                    public void onError(com.ralnevan.android.Error error) {
                        onComplete.onError(error);
                    }
            		
            	});
    		}
    	};
    }
}
