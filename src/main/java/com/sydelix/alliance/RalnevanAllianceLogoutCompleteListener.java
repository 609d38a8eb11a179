package com.sydelix.alliance;

/**
 * Answer of a channel's sign-out, given to RalnevanAlliance.executeLogout.
 */
public interface RalnevanAllianceLogoutCompleteListener {
	/**
	 * @param isSuccess whether the user is signed out
	 * @param info why it failed, or null
	 */
	public void onLogoutComplete(boolean isSuccess, String info);
}
