/*
 * Holds the endpoint settings (web domain, web base URL, SSL URL, API domain and IAP URL) for one
 * process-wide instance. A subclass fills the k* constants, and loadConfig copies one
 * environment's set into the current fields by server mode. loadConfigFromJson can then overwrite
 * any of them with non-empty values from a JSON object. The getters and the two social URL
 * builders read whatever the current fields hold. setInstance must run before getInstance, which
 * throws until then.
 */
package com.ralnevan.android;

import android.util.Log;

import com.ralnevan.android.lang.SDKException;

import org.json.JSONObject;

public abstract class HostConfig {
    /**
     * Throws SDKException until setInstance has stored a non-null instance; no instance is created
     * here.
     */
    public static HostConfig getInstance() throws SDKException {
        if (sInstance == null) {
            throw new SDKException("HostConfig is not initialized yet.");
        }
        return sInstance;
    }
    
    /**
     * Replaces the shared instance; storing null makes later getInstance calls throw again.
     */
    public static void setInstance(HostConfig hostConfig) {
        sInstance = hostConfig;
    }
    
    private static HostConfig sInstance = null;

    protected String TAG = "HostConfig";
    
    /**
     * The current fields stay null until loadConfig or loadConfigFromJson assigns them, and the
     * getters return them as they stand.
     */
    protected String pfApiDomain_;

    protected String spWebBaseUrl_;
    
    protected String spWebSSLUrl_;
    
    protected String spWebDomain_;
    
    protected String iapApiUrl_;
    
    protected String kPFApiDomainIntegration = "";
    protected String kPFApiDomainSandbox = "";
    protected String kPFApiDomainStage = "";
    protected String kPFApiDomainProduction = "";
    protected String kPFApiDomainLocalhost = "";

    protected String kSPWebBaseHostIntegration = "";
    protected String kSPWebBaseHostIntegrationStable = "";
    protected String kSPWebBaseHostSandbox = "";
    protected String kSPWebBaseHostStage = "";
    protected String kSPWebBaseHostProduction = "";
    protected String kSPWebBaseHostLocalhost = "";
    
    protected String kSPWebSSLUrlIntegration = "";
    protected String kSPWebSSLUrlIntegrationStable = "";
    protected String kSPWebSSLUrlSandbox = "";
    protected String kSPWebSSLUrlStage = "";
    protected String kSPWebSSLUrlProduction = "";
    protected String kSPWebSSLUrlLocalhost = "";
    protected String kSPWebNonSSLUrlProduction = "";
    
    protected String kIapApiUrlIntegration = "";
    protected String kIapApiUrlIntegrationStable = "";
    protected String kIapApiUrlSandbox = "";
    protected String kIapApiUrlProduction = "";
    
    protected String kCNPFApiPath = "";

    protected String kCNPFApiPathForNewAPI = "";

    public void loadConfig(Ralnevan.ServerMode serverMode) {
        switch (serverMode) {
            case PRODUCTION:
                spWebDomain_ = kSPWebBaseHostProduction;
                spWebBaseUrl_ = "http://";
                spWebBaseUrl_ += kSPWebBaseHostProduction;
                spWebSSLUrl_ = kSPWebSSLUrlProduction;
                pfApiDomain_ = kPFApiDomainProduction;
                iapApiUrl_ = kIapApiUrlProduction;
                break;

            case SANDBOX:
                spWebDomain_ = kSPWebBaseHostSandbox;
                spWebBaseUrl_ = "http://";
                spWebBaseUrl_ += kSPWebBaseHostSandbox;
                spWebSSLUrl_ = kSPWebSSLUrlSandbox;
                pfApiDomain_ = kPFApiDomainSandbox;
                iapApiUrl_ = kIapApiUrlSandbox;
                break;

            // UNKNOWN uses the stage web and API settings but the production IAP URL.
            case UNKNOWN:
                spWebDomain_ = kSPWebBaseHostStage;
                spWebBaseUrl_ = "http://";
                spWebBaseUrl_ += kSPWebBaseHostStage;
                spWebSSLUrl_ = kSPWebSSLUrlStage;
                pfApiDomain_ = kPFApiDomainStage;
                iapApiUrl_ = kIapApiUrlProduction;
                break;
            case RESERVED0:
                spWebDomain_ = kSPWebBaseHostIntegration;
                spWebBaseUrl_ = "http://";
                spWebBaseUrl_ += kSPWebBaseHostIntegration;
                spWebSSLUrl_ = kSPWebSSLUrlIntegration;
                pfApiDomain_ = kPFApiDomainIntegration;
                iapApiUrl_ = kIapApiUrlIntegration;
                break;
                
            // RESERVED1 pairs the integration-stable web and IAP settings with the plain
            // integration API domain.
            case RESERVED1:
                spWebDomain_ = kSPWebBaseHostIntegrationStable;
                spWebBaseUrl_ = "http://";
                spWebBaseUrl_ += kSPWebBaseHostIntegrationStable;
                spWebSSLUrl_ = kSPWebSSLUrlIntegrationStable;
                pfApiDomain_ = kPFApiDomainIntegration;
                iapApiUrl_ = kIapApiUrlIntegrationStable;
                Log.d(TAG, "pfApiDomain : " + pfApiDomain_);
                break;
                
            // RESERVED2 sets no IAP URL, so iapApiUrl_ keeps its value from any earlier load.
            case RESERVED2:
                spWebDomain_ = kSPWebBaseHostLocalhost;
                spWebBaseUrl_ = "http://";
                spWebBaseUrl_ += kSPWebBaseHostLocalhost;
                spWebSSLUrl_ = kSPWebSSLUrlLocalhost;
                pfApiDomain_ = kPFApiDomainLocalhost;
                break;
                
            // RESERVED3 matches PRODUCTION except that spWebSSLUrl_ comes from
            // kSPWebNonSSLUrlProduction.
            case RESERVED3:
                spWebDomain_ = kSPWebBaseHostProduction;
                spWebBaseUrl_ = "http://";
                spWebBaseUrl_ += kSPWebBaseHostProduction;
                spWebSSLUrl_ = kSPWebNonSSLUrlProduction;
                pfApiDomain_ = kPFApiDomainProduction;
                iapApiUrl_ = kIapApiUrlProduction;
                break;
        }
        Log.d(TAG, "@@@@@@serverType:" + serverMode);
        Log.d(TAG, "@@@@@@WebDomain:" + spWebDomain_);
        Log.d(TAG, "@@@@@@WebBaseUrl:" + spWebBaseUrl_);
        Log.d(TAG, "@@@@@@WebSSLUrl:" + spWebSSLUrl_);
        Log.d(TAG, "@@@@@@APIDomain:" + pfApiDomain_);
    }

    public void loadConfigFromJson(String deploymentJson) {

    }
    
    /**
     * Overrides only those fields whose key holds a non-empty string, so when run after loadConfig
     * it patches single values. optString returns "" for a missing key, so absent keys fail the
     * length test and are skipped. For example, {"pfApiDomain":"a"} changes only pfApiDomain_. The
     * IAP key read is "iapApiUrlV".
     */
    public void loadConfigFromJson(JSONObject deploymentJson) {
        String spWebDomain = deploymentJson.optString("spWebDomain");
        String spWebSSLUrl = deploymentJson.optString("spWebSSLUrl");
        String pfApiDomain = deploymentJson.optString("pfApiDomain");
        String iapApiUrl = deploymentJson.optString("iapApiUrlV");
        boolean doSomething = false;
        if (spWebDomain != null && spWebDomain.length() > 0) {
            Log.d(TAG, "Replacing spWebDomain:" + spWebDomain_);
            Log.d(TAG, "Replacing spWebBaseUrl:" + spWebBaseUrl_);

            spWebDomain_ = spWebDomain;
            // The base URL is rebuilt from the new domain so that it stays in step with
            // spWebDomain_.
            spWebBaseUrl_ = "http://" + spWebDomain_;
            Log.d(TAG, "New spWebDomain:" + spWebDomain_);
            Log.d(TAG, "New spWebBaseUrl" + spWebBaseUrl_);
            doSomething = true;
        }
        if (spWebSSLUrl != null && spWebSSLUrl.length() > 0) {
            Log.d(TAG, "Replacing spWebSSLUrl:" + spWebSSLUrl_);
            spWebSSLUrl_ = spWebSSLUrl;
            Log.d(TAG, "New spWebSSLUrl:" + spWebSSLUrl_);
            doSomething = true;
        }
        if (pfApiDomain != null && pfApiDomain.length() > 0) {
            Log.d(TAG, "Replacing pfApiDomain:" + pfApiDomain_);
            pfApiDomain_ = pfApiDomain;
            Log.d(TAG, "New pfApiDomain:" + pfApiDomain_);
            doSomething = true;
        }
        if( iapApiUrl != null && iapApiUrl.length() > 0) {
            Log.d(TAG, "Replacing iapApiUrl:" + iapApiUrl_);
            iapApiUrl_ = iapApiUrl;
            Log.d(TAG, "New iapApiUrl:" + iapApiUrl_);
            doSomething = true;
        }
        // doSomething records whether any field changed, and is used only to log the whole JSON
        // when nothing did.
        if (!doSomething) {
            Log.d(TAG, "loadConfigFromJson has no effect. json:" + deploymentJson.toString());
        }
    }

    public String getSocialRequestUrl() {
        String prefix;
        Ralnevan.ServerMode serverMode = null;

        try {
            serverMode = ServerConfig.getInstance().getServerMode();
        } catch (SDKException e) {
            e.printStackTrace();
        }
        if (Ralnevan.ServerMode.PRODUCTION == serverMode || Ralnevan.ServerMode.SANDBOX == serverMode) {
            prefix = "https://ssl.";
        } else {
            prefix = "http://";
        }
        return prefix + pfApiDomain_ + kCNPFApiPath;
    }
    
    /**
     * Builds the URL the same way as getSocialRequestUrl but ends it with kCNPFApiPathForNewAPI.
     */
    public String getSocialRequestNewUrl() {
        String prefix;
        Ralnevan.ServerMode serverMode = null;
        
        try {
            serverMode = ServerConfig.getInstance().getServerMode();
        } catch (SDKException e) {
            e.printStackTrace();
        }
        if (Ralnevan.ServerMode.PRODUCTION == serverMode || Ralnevan.ServerMode.SANDBOX == serverMode) {
            prefix = "https://ssl.";
        } else {
            prefix = "http://";
        }
        return prefix + pfApiDomain_ + kCNPFApiPathForNewAPI;
    }

    public String getSPWebDomain() {
        return spWebDomain_;
    }

    public String getSPWebBaseUrl() {
        return spWebBaseUrl_;
    }

    public String getSPWebSSLUrl() {
        return spWebSSLUrl_;
    }
    
    public String getPFApiDomain() {
        return pfApiDomain_;
    }
    
    public String getIapApiUrl() {
        return iapApiUrl_;
    }
}
