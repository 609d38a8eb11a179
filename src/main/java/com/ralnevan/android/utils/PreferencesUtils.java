package com.ralnevan.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.android.Ralnevan;

/**
 * The SDK's common settings, kept in one SharedPreferences file shared by its parts.
 */
public class PreferencesUtils {
    private static final String PREFS_NAME = "ralnevan_common_preferences";
    private static final String KEY_REGION = "XMPP_REGION";

    private final SharedPreferences mPreferences;

    public PreferencesUtils(Context context) {
        mPreferences = getPreferences(context);
    }

    public void setCommonString(String key, String value) {
        mPreferences.edit().putString(key, value).commit();
    }

    /**
     * @return the stored value, or null if none
     */
    public String getCommonString(String key) {
        return mPreferences.getString(key, null);
    }

    public void setCommonBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).commit();
    }

    /**
     * @return the stored value, or false if none
     */
    public boolean getCommonBoolean(String key) {
        return mPreferences.getBoolean(key, false);
    }

    /**
     * The region that Ralnevan.initialize saved under XMPP_REGION (as Region.name()), or null
     * before any was saved.
     */
    public Ralnevan.Region getRegion(Context context) {
        String region = getPreferences(context).getString(KEY_REGION, null);
        return region == null ? null : Ralnevan.Region.valueOf(region);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
