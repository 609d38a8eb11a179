package com.ralnevan.android.cn.nativelogin.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the SDK's own activities (login and community screens) that are open, so that a logout
 * can close them all at once. An activity adds itself when created and removes itself when
 * destroyed.
 */
public class ActivityWarehouse {
	private static final List<Activity> sActivities = new ArrayList<Activity>();

	public static synchronized void addActivity(Activity activity) {
		if (activity != null && !sActivities.contains(activity)) {
			sActivities.add(activity);
		}
	}

	public static synchronized void removeActivity(Activity activity) {
		sActivities.remove(activity);
	}

	public static synchronized void closeAllActivities() {
		for (Activity activity : sActivities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		sActivities.clear();
	}
}
