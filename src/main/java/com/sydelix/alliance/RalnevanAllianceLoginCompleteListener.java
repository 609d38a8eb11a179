package com.sydelix.alliance;

/**
 * Answer of a channel's sign-in, given to RalnevanAlliance.executeLogin and handed on to the
 * channel's utility class.
 */
public interface RalnevanAllianceLoginCompleteListener {
	/**
	 * @param isSuccess whether the user signed in with the channel
	 * @param info the channel's session on success, otherwise why it failed
	 */
	public void onLoginComplete(boolean isSuccess, String info);
}
