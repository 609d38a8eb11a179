package com.ralnevan.android.cn.autoupdate;

/**
 * Whether a forced upgrade is in progress. While it is set the splash screen stays up
 * (CNLoginController.hideSplashScreen), so the game cannot be played before the upgrade.
 */
public class ForceUpgradeModel {
	public static boolean isForced = false;
}
