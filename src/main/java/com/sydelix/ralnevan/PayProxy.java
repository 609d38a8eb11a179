/*
 * Common interface for payment channels: a listener is set, startPay launches payment, and the
 * host activity forwards onActivityResult so the channel can report the outcome.
 */
package com.sydelix.ralnevan;

import android.content.Intent;

public interface PayProxy {
    public void startPay(String orderInfo, String mode);
    
    public void setPayResultListener(PayResultListener payResultListener);
    
    public void onActivityResult(int requestCode, int resultCode, Intent data);
}
