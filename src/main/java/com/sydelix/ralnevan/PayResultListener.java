/*
 * Callbacks through which a payment channel reports success, failure or cancellation.
 */
package com.sydelix.ralnevan;

public interface PayResultListener {
    public void onSuccessListener();
    public void onFailListener();
    public void onCancelListener();
}
