package com.ralnevan.android.iab.v3;

/**
 * Thrown by IABV3Helper when a purchase cannot be started at all.
 */
public class IabException extends Exception {
    private static final long serialVersionUID = 1L;

    public IabException(String message) {
        super(message);
    }
}
