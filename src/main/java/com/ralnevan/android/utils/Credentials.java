/*
 * Holds the OAuth consumer key and secret and the token and its secret as mutable strings with no
 * checks; OAuth.sign reads all four at each signing and treats null as empty.
 */
package com.ralnevan.android.utils;

/**
 * OAuth consumer and token of the current session. Each value starts as "" (no token yet).
 */
public class Credentials {
    private String mConsumerKey = "";
    private String mConsumerSecret = "";
    /**
     * While this is empty, OAuth.sign leaves oauth_token out of the signed parameters.
     */
    private String mToken = "";
    /**
     * Percent-encoded and joined after the consumer secret with "&" to form the HMAC-SHA1 key.
     */
    private String mTokenSecret = "";

    public String getConsumerKey() {
        return mConsumerKey;
    }

    public void setConsumerKey(String consumerKey) {
        mConsumerKey = consumerKey;
    }

    public String getConsumerSecret() {
        return mConsumerSecret;
    }

    public void setConsumerSecret(String consumerSecret) {
        mConsumerSecret = consumerSecret;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getTokenSecret() {
        return mTokenSecret;
    }

    public void setTokenSecret(String tokenSecret) {
        mTokenSecret = tokenSecret;
    }
}
