/*
 * ServerConfig that fetches each URL lazily from HostConfig and caches it, while refresh empties
 * the cache so the next getter fetches again. The region is fixed at construction, and the server
 * mode defaults to SANDBOX until setServerMode is called.
 */
package com.ralnevan.android.cn;

import com.ralnevan.android.HostConfig;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

/**
 * Server configuration whose URLs are taken from {@link HostConfig}.
 */
public class CNServerConfig extends ServerConfig {
    private static final String TAG = "CNServerConfig";
    /**
     * getServerMode returns SANDBOX until setServerMode changes it.
     */
    private Ralnevan.ServerMode mServerMode = Ralnevan.ServerMode.SANDBOX;
    
    private String mWebHost = null;
    private String mWebUrl = null;
    private String mSslUrl = null;
    private String mIabApiUrl = null;
    private Ralnevan.Region mTrueRegion;
    
    public CNServerConfig(Ralnevan.Region region) {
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
    	MLog.d(TAG, "##############CNServerConfig::getWebHost##############");
    	// The cache only counts once it holds a non-null value. After an SDKException or a null
    	// from HostConfig this returns null, and the next call asks HostConfig again.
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
    	MLog.d(TAG, "##############CNServerConfig::getWebUrl##############");
    	if (mWebUrl == null) {
    		try {
    			mWebUrl = HostConfig.getInstance().getSPWebBaseUrl();
    		} catch(SDKException e) {
    			MLog.e(TAG, e.toString());
    		}
    	}
        return mWebUrl;     
    }

    @Override
    public String getSslWebUrl() {
        // Same lazy caching as getWebHost, and a failure is logged and returns null.
        if(mSslUrl==null){
            try{
                mSslUrl=HostConfig.getInstance().getSPWebSSLUrl();
            }catch(SDKException e){
                MLog.e(TAG, e.toString());
            }
        }
        return mSslUrl;
    }
   
    @Override
    public String getIabApiUrl() {
        if(mIabApiUrl==null){
            try{
                mIabApiUrl=HostConfig.getInstance().getIapApiUrl();
            }catch(SDKException e){
                MLog.e(TAG, e.toString());
            }
        }
        return mIabApiUrl;
    }

    @Override
    public Ralnevan.Region getRegion() {
        return mTrueRegion;
    }

    @Override
    public void refresh() {
        // Only the four cached URLs are cleared, and the mode and region stay as they are.
        mWebHost = null;
        mWebUrl = null;
        mSslUrl = null;
        mIabApiUrl = null;
    }
}
