/*
 * Forwards login outcomes to Unity and hides the splash screen when it completes; the other
 * platform events are ignored.
 */
package com.ralnevan.android.unity3d;

import com.ralnevan.android.Ralnevan;
import com.unity3d.player.UnityPlayer;

	class UnityProxyPlatformListener implements Ralnevan.PlatformListener {
	public void onLoginComplete(String userId) {
		UnityPlayer.UnitySendMessage("RalnevanCallback", "OnGetUserCompleteSuccess", userId);
	}
	
	public void onLoginRequired() {
		// Shares the success message name, so Unity can tell this case apart only by the empty
		// string.
		UnityPlayer.UnitySendMessage("RalnevanCallback", "OnGetUserCompleteSuccess", "");
	}
	
	public void onLoginCancel() {
		
	}
	
	public void onLoginError(com.ralnevan.android.Error error) {
		// Also sent as OnGetUserCompleteSuccess, using toString text rather than the toJson form
		// sent elsewhere.
		UnityPlayer.UnitySendMessage("RalnevanCallback", "OnGetUserCompleteSuccess", error.toString());
	}
	
	public void onUserFreeze() {
		
	}
	
	public void onSplashComplete() {
		Ralnevan.hideSplashScreen();
	}
	
	public void onDashboardClose() {
		
	}
	
	public void onSwitchAccount() {
		
	}
}
