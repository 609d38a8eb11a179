/*
 * Fills in, for one deployment, the host names and base URLs of each tier (integration, sandbox,
 * stage, production and localhost) by assigning fields inherited from HostConfig. The constructor
 * only assigns values; nothing here picks a tier or reads them back.
 */
package com.ralnevan.android.social.tw;

import com.ralnevan.android.HostConfig;

public class TWHostConfig extends HostConfig {

	/**
	 * Every value is set in the constructor, so none of these fields hold them until an instance
	 * has been built.
	 */
	public TWHostConfig() {
		TAG = "TWHostConfig";
		kPFApiDomainIntegration 		= "api-dev.platform.example";
        kPFApiDomainSandbox 			= "api-sandbox.platform.example";
        kPFApiDomainStage 				= "api-stage.platform.example";
        kPFApiDomainProduction 			= "api.platform.example";
        kPFApiDomainLocalhost 			= "localhost:9999";
        
        kSPWebBaseHostIntegration 			= "web-dev.portal.example";
        kSPWebBaseHostIntegrationStable 	= "web-dev-stable.portal.example";
        kSPWebBaseHostSandbox 				= "web-sandbox.portal.example";
        kSPWebBaseHostStage 				= "web-stage.portal.example";
        kSPWebBaseHostProduction 			= "portal.example";
        kSPWebBaseHostLocalhost 			= "localhost:8888";
        // Unlike the bare host fields above, the SSL URL fields carry a scheme; only the
        // production entry uses https, and the other tiers use plain http.
        kSPWebSSLUrlIntegration 			= "http://web-dev.portal.example";
        kSPWebSSLUrlIntegrationStable 		= "http://web-dev-stable.portal.example";
        kSPWebSSLUrlSandbox 				= "http://web-sandbox.portal.example";
        kSPWebSSLUrlStage 					= "http://web-stage.portal.example";
        kSPWebSSLUrlProduction 				= "https://secure.portal.example";
        kSPWebSSLUrlLocalhost 				= "http://localhost:8888";
        // Production alone also gets a plain-http URL, on a host apart from its https one.
        kSPWebNonSSLUrlProduction 		= "http://secure-legacy.portal.example";
        
        kIapApiUrlIntegration = "http://web-dev.portal.example";
        kIapApiUrlIntegrationStable = "http://web-dev-stable.portal.example";
        kIapApiUrlSandbox = "http://web-sandbox.portal.example";
        kIapApiUrlProduction = "https://secure.portal.example";
        
        // The second JSON-RPC path is the first one with a /cn suffix added.
        kCNPFApiPath = "/social/api/jsonrpc/v2";
        kCNPFApiPathForNewAPI = "/social/api/jsonrpc/v2/cn";
	}
}
