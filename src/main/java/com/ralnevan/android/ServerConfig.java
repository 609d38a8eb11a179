package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

/**
 * Process-wide server configuration of the current region. setInstance must run before
 * getInstance, or getInstance throws SDKException. Passing null makes it throw again.
 */
public abstract class ServerConfig {
    public static ServerConfig getInstance() throws SDKException {
        if (sInstance == null) {
            throw new SDKException("ServerConfig is not initialized yet.");
        }
        return sInstance;
    }

    public static void setInstance(ServerConfig serverConfig) {
        sInstance = serverConfig;
    }

    private static ServerConfig sInstance = null;

    protected ServerConfig() {
    }

    public abstract Ralnevan.ServerMode getServerMode();

    public abstract String getWebHost();

    public abstract String getWebUrl();

    public abstract String getSslWebUrl();

    public abstract String getIabApiUrl();

    public abstract Ralnevan.Region getRegion();

    /**
     * Drops cached hosts so that the next getter reads HostConfig again.
     */
    public abstract void refresh();
}
