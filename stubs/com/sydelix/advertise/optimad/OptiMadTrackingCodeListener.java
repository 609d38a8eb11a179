package com.sydelix.advertise.optimad;

/**
 * Stand-in for the OptiMad tracking SDK's listener: receives the outcome of
 * OptiMadTrackingCode.startTracking.
 */
public interface OptiMadTrackingCodeListener {
	/**
	 * @param status OptiMadTrackingCode.STATUS_TRACKED when this start counted the install,
	 *               STATUS_ALREADY_TRACKED when it was counted before
	 */
	public void onTrackingStatus(int status);
}
