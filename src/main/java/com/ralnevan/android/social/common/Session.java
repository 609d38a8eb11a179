/*
 * Holds one lazily created Session for the process, which keeps a carrier string and stores the
 * consumer key and secret in its Credentials object.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.utils.Credentials;
import com.ralnevan.android.utils.MLog;

/***
 * @class Session
 * @brief This class owns the Singleton of current session
 */
public class Session {

	private final String TAG = "Session";

	// the object is singleton
	private static Session session;
	
	/**
	 * Created along with the session and filled only through setConsumer.
	 */
	private Credentials mCredentials = new Credentials();
	
	// キャリア
	private String carrier;

	private Session()
	{
	}

	public static Session getInstance()
	{
		if (session == null)
		{
			session = new Session();
		}
		return session;
	}


	public String getCarrier() {
		return carrier;
	}

	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}	
	

	public void setConsumer( String key, String secret )
	{
		MLog.d(TAG, "@@@@@@@@@@@@@@@@setConsumer@@@@@@@@@@@@@@@@@@@@@");
		MLog.d(TAG, "consumerKey:%s" + key);
		// Only a mask is logged for the secret; the real value goes straight into the credentials.
		MLog.d(TAG, "consumerSecret:%s" + "****");
		mCredentials.setConsumerKey(key);
		mCredentials.setConsumerSecret(secret);
	}
	
}
