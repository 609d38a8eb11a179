package com.ralnevan.android.jp;

import com.ralnevan.android.utils.MLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push registration of this device, sent to the server with remotenotification.updateToken.
 */
public class JPRemoteNotificationToken {
    private static final String TAG = "JPRemoteNotificationToken";

    private String mRegistrationId;
    private String mDeviceId;
    private String mBundleIdentifier;
    private String mType;

    /**
     * @param registrationId the push registration id
     * @param hashedDeviceId the SHA-1 of the device id
     * @param bundleIdentifier the application's bundle identifier
     * @param type the push service, "GCM" or "C2DM"
     */
    public JPRemoteNotificationToken(String registrationId, String hashedDeviceId, String bundleIdentifier, String type) {
        mRegistrationId = registrationId;
        mDeviceId = hashedDeviceId;
        mBundleIdentifier = bundleIdentifier;
        mType = type;
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("registrationId", mRegistrationId);
            json.put("deviceId", mDeviceId);
            json.put("bundleIdentifier", mBundleIdentifier);
            json.put("type", mType);
        } catch (JSONException e) {
            MLog.e(TAG, e.toString());
        }
        return json;
    }
}
