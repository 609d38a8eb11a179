package com.ralnevan.android.cn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.utils.MLog;

/**
 * Opens the community portal (RalnevanActivity) at a page.
 */
public class LaunchDashBoardItem {
    private static final String TAG = "LaunchDashBoardItem";

    /**
     * @param activity the Activity that starts the portal
     * @param context the Context the portal Intent is made with
     * @param url the page to open
     * @param newTask whether the portal starts in a new task
     */
    public static void launchDashboardURL(Activity activity, Context context, String url, boolean newTask) {
        MLog.d(TAG, "launchDashboardURL:" + url);
        Intent intent = new Intent(context, RalnevanActivity.class);
        intent.putExtra(RalnevanActivity.EXTRA_URL, url);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }

    /**
     * Opens the page from the current Activity.
     */
    public static void launchDashboardURL(String url, boolean newTask) {
        Activity activity = Ralnevan.getCurrentActivity();
        launchDashboardURL(activity, activity, url, newTask);
    }

    /**
     * Opens the portal's home page, the root of the web server.
     */
    public static void launchDashboardWithHomePage(Activity activity, Context context) {
        launchDashboardURL(activity, context, GlobalVAR.API_SERVER_PATH, false);
    }
}
