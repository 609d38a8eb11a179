/*
 * Assigns the host and URL fields inherited from HostConfig, with one value per deployment stage:
 * integration, integration-stable, sandbox, stage, production and localhost.
 */
package com.ralnevan.android.social.cn;

import com.ralnevan.android.HostConfig;

public class CNHostConfig extends HostConfig {

    public CNHostConfig() {
        // TAG is an inherited field that is reassigned here, not declared.
        TAG = "CNHostConfig";

        // Domains
        kPFApiDomainIntegration = "api-int.platform.example";
        kPFApiDomainSandbox = "api-sandbox.platform.example";
        kPFApiDomainStage = "api-stage.platform.example";
        kPFApiDomainProduction = "api.platform.example";
        kPFApiDomainLocalhost = "localhost:9999";

        // Web
        kSPWebBaseHostIntegration = "web-int.devsite.example";
        kSPWebBaseHostIntegrationStable = "web-stable.devsite.example";
        kSPWebBaseHostSandbox = "sandbox.portal.example";
        kSPWebBaseHostStage = "stage.corp.example";
        kSPWebBaseHostProduction = "portal.example";
        kSPWebBaseHostLocalhost = "localhost:8888";

        // These URL fields include a scheme, while the base host fields above do not. Only the
        // production value uses https; every other stage uses plain http.
        kSPWebSSLUrlIntegration = "http://web-int.devsite.example";
        kSPWebSSLUrlIntegrationStable = "http://web-stable.devsite.example";
        kSPWebSSLUrlSandbox = "http://sandbox.portal.example";
        kSPWebSSLUrlStage = "http://stage.corp.example";
        kSPWebSSLUrlProduction = "https://ssl.portal.example";
        kSPWebSSLUrlLocalhost = "http://localhost:8888";

        // Only a production value is set for the non-SSL URL.
        kSPWebNonSSLUrlProduction = "http://ssl.sp.games.example";

        // IAP API Url
        kIapApiUrlIntegration = "http://web-int.devsite.example";
        kIapApiUrlIntegrationStable = "http://web-stable.devsite.example";
        kIapApiUrlSandbox = "http://sandbox.portal.example";
        kIapApiUrlProduction = "https://ssl.portal.example";

        // Path
        kCNPFApiPath = "/social/api/jsonrpc/v2";
        // The path for the new API is the base JSON-RPC path with one more segment added.
        kCNPFApiPathForNewAPI = "/social/api/jsonrpc/v2/cn";
    }

}
