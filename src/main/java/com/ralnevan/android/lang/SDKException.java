package com.ralnevan.android.lang;

/**
 * Thrown by the SDK's singletons when they are used before being set up.
 */
public class SDKException extends Exception {
    private static final long serialVersionUID = 1L;

    public SDKException(String message) {
        super(message);
    }
}
