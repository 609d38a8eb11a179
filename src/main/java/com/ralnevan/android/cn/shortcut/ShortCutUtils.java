package com.ralnevan.android.cn.shortcut;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;

/**
 * Puts a shortcut to the game on the launcher's home screen once, after the first login, and
 * reports it to the server (CreateShortCutMsgTask).
 */
public class ShortCutUtils
{
	private static final String TAG = "ShortCutUtils";
	private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	private static final String EXTRA_DUPLICATE = "duplicate";
	/**
	 * Set once the shortcut has been created, so that it is not created again on a later launch.
	 */
	private static final String PREF_SHORTCUT_CREATED = "shortcut_created";
	/**
	 * The type reported to the server for a shortcut made with the launcher's install broadcast.
	 */
	public static final int TYPE_LAUNCHER_BROADCAST = 1;

	private Activity mActivity;

	public ShortCutUtils(Activity activity)
	{
		mActivity = activity;
	}

	public void createShortCut()
	{
		PreferencesUtils pUtils = new PreferencesUtils(mActivity.getApplicationContext());
		if (pUtils.getCommonBoolean(PREF_SHORTCUT_CREATED))
		{
			MLog.d(TAG, "shortcut already created");
			GlobalVAR.isShortCut = true;
			return;
		}

		Intent launchIntent = new Intent(Intent.ACTION_MAIN);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		launchIntent.setClassName(mActivity.getPackageName(), mActivity.getComponentName().getClassName());

		ApplicationInfo appInfo = mActivity.getApplicationInfo();
		Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, mActivity.getPackageManager().getApplicationLabel(appInfo).toString());
		shortcut.putExtra(EXTRA_DUPLICATE, false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		if (appInfo.icon != 0)
		{
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(mActivity, appInfo.icon));
		}
		mActivity.sendBroadcast(shortcut);
		MLog.d(TAG, "shortcut created");

		GlobalVAR.isShortCut = true;
		pUtils.setCommonBoolean(PREF_SHORTCUT_CREATED, true);

		new Thread(new CreateShortCutMsgTask(TYPE_LAUNCHER_BROADCAST)).start();
	}
}
