package com.ralnevan.global.android;

import com.ralnevan.android.utils.PreferencesUtils;

import java.util.UUID;

/**
 * The SDK's global entry, beside the regional com.ralnevan.android.Ralnevan.
 */
public class Ralnevan {
    private static final String VENDOR_ID_KEY = "ralnevan_vendor_id";

    /**
     * An id of this installation for the vendor: made at random on the first call and kept in
     * the SDK's preferences, so every later call (and run) returns the same id.
     */
    public static synchronized String getRalnevanVendorId() {
        PreferencesUtils prefs = new PreferencesUtils(com.ralnevan.android.Ralnevan.getCurrentActivity());
        String vendorId = prefs.getCommonString(VENDOR_ID_KEY);
        if (vendorId == null || vendorId.length() == 0) {
            vendorId = UUID.randomUUID().toString();
            prefs.setCommonString(VENDOR_ID_KEY, vendorId);
        }
        return vendorId;
    }
}
