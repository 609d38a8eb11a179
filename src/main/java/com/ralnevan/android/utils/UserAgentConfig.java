package com.ralnevan.android.utils;

import com.ralnevan.android.Platform;

/**
 * The SDK target that cookies and parameters name as "<target>-android".
 */
public class UserAgentConfig {

    /**
     * @return the client type Platform.initialize set ("ppunity" in this build)
     */
    public String getTarget() {
        return Platform.getInstance().getClientType();
    }
}
