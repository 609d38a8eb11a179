/*
 * Server settings for the region given to the constructor, with URLs read lazily from HostConfig
 * and cached. Each getter loads its value on the first call. If HostConfig throws SDKException,
 * the getter logs it and returns null, and because the field stays null the next call tries again.
 * refresh clears all four cached values so the next calls read HostConfig again. Server mode is
 * SANDBOX until setServerMode changes it.
 */
package com.ralnevan.android.jp;

import com.ralnevan.android.HostConfig;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

public class JPServerConfig extends ServerConfig {

    private static final String TAG = "JPServerConfig";
    
    private Ralnevan.ServerMode mServerMode = Ralnevan.ServerMode.SANDBOX;
    private String mWebHost = null;
    private String mWebUrl = null;
    private String mSslUrl = null;
    private String mIabApiUrl = null;
    
    /**
     * getRegion returns this region exactly as it was passed in.
     */
    private Ralnevan.Region mTrueRegion;
    
    public JPServerConfig(Ralnevan.Region region) {
        super();
        mTrueRegion = region;
    }
    
    public void setServerMode(Ralnevan.ServerMode serverMode) {
        mServerMode = serverMode;
    }
    
    @Override
    public Ralnevan.ServerMode getServerMode() {
        return mServerMode;
    }

    @Override
    public String getWebHost() {
        if (mWebHost == null) {
            try {
                mWebHost = HostConfig.getInstance().getSPWebDomain();
            } catch (SDKException e) {
                MLog.e(TAG, e.toString());
            }
        }
        return mWebHost;
    }

    @Override
    public String getWebUrl() {
        if (mWebUrl == null) {
            try {
                mWebUrl = HostConfig.getInstance().getSPWebBaseUrl();
            } catch (SDKException e) {
                MLog.e(TAG, e.toString());
            }
        }
        return mWebUrl;
    }

    @Override
    public String getSslWebUrl() {
        if (mSslUrl == null) {
            try {
                mSslUrl = HostConfig.getInstance().getSPWebSSLUrl();
            } catch (SDKException e) {
                MLog.e(TAG, e.toString());
            }
        }
        return mSslUrl;
    }

    @Override
    public String getIabApiUrl() {
        if (mIabApiUrl == null) {
            try {
                mIabApiUrl = HostConfig.getInstance().getIapApiUrl();
            } catch (SDKException e) {
                MLog.e(TAG, e.toString());
            }
        }
        return mIabApiUrl;
    }

    @Override
    public Ralnevan.Region getRegion() {
        return mTrueRegion;
    }

    /**
     * Leaves the server mode and region as they are; only the four cached URLs are cleared.
     */
    @Override
    public void refresh() {
        mWebHost = null;
        mWebUrl = null;
        mSslUrl = null;
        mIabApiUrl = null;
    }
}
