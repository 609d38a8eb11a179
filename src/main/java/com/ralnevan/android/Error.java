package com.ralnevan.android;

import com.ralnevan.android.utils.MLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An SDK or server error. Its JSON form has the keys of a JSON-RPC error object, "code" and
 * "message", so createFromJson reads both the server's error object and the output of toJson.
 */
public class Error {
    private static final String TAG = "Error";

    /**
     * The code SocialListener gives a reply that has neither result nor error.
     */
    public static final int UNKNOWN_ERROR = 501;

    private static final String KEY_CODE = "code";
    private static final String KEY_MESSAGE = "message";

    private int mCode;
    private String mDescription;

    public Error() {
    }

    public Error(int code, String description) {
        mCode = code;
        mDescription = description;
    }

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_CODE, mCode);
            json.put(KEY_MESSAGE, mDescription);
        } catch (JSONException e) {
            MLog.e(TAG, "json serialize error:", e);
        }
        return json;
    }

    /**
     * A null object (the reply's "error" was not an object) gives UNKNOWN_ERROR.
     */
    public static Error createFromJson(JSONObject json) {
        if (json == null) {
            return new Error(UNKNOWN_ERROR, "Unknown error.");
        }
        Error error = new Error();
        error.setCode(json.optInt(KEY_CODE, UNKNOWN_ERROR));
        error.setDescription(json.isNull(KEY_MESSAGE) ? null : json.optString(KEY_MESSAGE));
        return error;
    }

    @Override
    public String toString() {
        return "Error [code=" + mCode + ", description=" + mDescription + "]";
    }
}
