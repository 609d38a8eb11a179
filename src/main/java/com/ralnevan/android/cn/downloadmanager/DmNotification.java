/*
 * Builds a download notification from a RemoteViews layout resolved by name and reposts it as a
 * download's status changes. The context and NotificationManager are static, so every instance
 * shares them. update rebuilds the whole content view on each call, chooses the text and progress
 * bar visibility by status, and posts under TYPE_DOWNLOADING with an intent that opens DmActivity.
 * A finish adds sound and points the intent at the finished tab, while a deletion cancels
 * notifications instead of posting one.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.MLog;

/**
 * Builds and posts the download notification. init must run before the constructor, which reads
 * mContext and RalnevanResource.
 */
public class DmNotification {
    public static final String PACKAGE_ADD_URI = "android.intent.action.PACKAGE_ADDED";

    public static final String PACKAGE_REMOVED_URI = "android.intent.action.PACKAGE_REMOVED";

    public static final String NOTIFICATION_RECEIVER_URI = "com.ralnevan.android.download_nf_receiver";

    private static final String TAG = "DmNotification";

    public static final int TYPE_DOWNLOADING = 10009001;

    public static final int TYPE_FINISHED = 10009002;

    /**
     * Static, so the context passed to the most recent init is used by every instance.
     */
    private static Context mContext;

    private static NotificationManager notificationManager;

    private Notification notification = new Notification();

    public static void init(Context context) {
        mContext = context;

        RalnevanResource.getInstance().initialize(mContext.getApplicationContext());
    }

    public static NotificationManager getNfManager(Context context) {
        // Cached from the first context passed in; later calls ignore their argument.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * Starts with an empty progress bar out of 100 and auto-cancels when tapped.
     */
    public DmNotification() {
        notification.icon = RalnevanResource.getInstance().getDrawableForId("ralnevan_dm_nf_icon");
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.when = System.currentTimeMillis();
        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), RalnevanResource.getInstance()
                .getLayoutForId("ralnevan_dm_nf"));
        remoteViews.setProgressBar(RalnevanResource.getInstance().getId("notification_progress"), 100, 0, false);
        notification.contentView = remoteViews;
    }

    /**
     * Every branch except DELETED posts under TYPE_DOWNLOADING, so a single notification is
     * updated in place rather than one per app.
     */
    public void update(int status, int progress, String appName, long appId) {
        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), RalnevanResource.getInstance()
                .getLayoutForId("ralnevan_dm_nf"));
        remoteViews.setProgressBar(RalnevanResource.getInstance().getId("notification_progress"), 100, progress, false);

        Intent intent = new Intent(mContext, DmActivity.class);

        String nf_text;
        int notifId = TYPE_DOWNLOADING;

        // Reset on each call so that only the finish branch plays a sound.
        notification.defaults = 0;
        if (status == DmService.FINISH) {
            notification.tickerText = appName + RalnevanResource.getInstance().getString("mbga_DmNotification_complete");
            notification.defaults = Notification.DEFAULT_SOUND;

            nf_text = RalnevanResource.getInstance().getString("mbga_DmNotification_complete");
            remoteViews.setViewVisibility(RalnevanResource.getInstance().getId("notification_progress"), View.GONE);

            notifId = TYPE_DOWNLOADING;
            intent.putExtra(DmActivity.TAB_TAG, DmActivity.FINISHED);

        } else if (status == DmService.FAILED) {
            nf_text = RalnevanResource.getInstance().getString("mbga_DmNotification_failed");
            notification.tickerText = appName + nf_text;

            notifId = TYPE_DOWNLOADING;

        } else if (status == DmService.PAUSE) {
            nf_text = RalnevanResource.getInstance().getString("mbga_DmNotification_pause");
            notification.tickerText = appName + nf_text;

            remoteViews.setViewVisibility(RalnevanResource.getInstance().getId("notification_progress"), View.GONE);

            notifId = TYPE_DOWNLOADING;

        } else if (status == DmService.DELETED) {
            MLog.i(TAG, "---canceled notification " + appId);
            // Cancels the id made from appId, which is truncated to int, and also the shared
            // TYPE_DOWNLOADING notification, then returns without posting.
            getNfManager(mContext).cancel((int) appId);
            getNfManager(mContext).cancel(TYPE_DOWNLOADING);
            return;
        } else if (status == DmService.WAITING) {
            nf_text = RalnevanResource.getInstance().getString("mbga_DownloadInfo_waiting");
            notification.tickerText = appName + nf_text;

            remoteViews.setViewVisibility(RalnevanResource.getInstance().getId("notification_progress"), View.GONE);

            notifId = TYPE_DOWNLOADING;

        } else {
            // Any status not handled above shows the percentage with the progress bar visible.
            nf_text = progress + "%";
            remoteViews.setViewVisibility(RalnevanResource.getInstance().getId("notification_progress"), View.VISIBLE);

            notifId = TYPE_DOWNLOADING;
        }

        remoteViews.setTextViewText(RalnevanResource.getInstance().getId("notification_app_name"), appName);
        remoteViews.setTextViewText(RalnevanResource.getInstance().getId("notification_textview"), nf_text);
        notification.contentView = remoteViews;
        // The same request code with FLAG_UPDATE_CURRENT makes each call replace the extras of the
        // existing PendingIntent, so only the finish branch leaves the finished-tab extra in
        // place.
        notification.contentIntent = PendingIntent.getActivity(mContext, notifId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        if (status != DmService.DELETED) {
            getNfManager(mContext).notify(notifId, notification);
        }
    }

    /**
     * Cancels whichever notification id is passed in.
     */
    public void delete(int type) {
        getNfManager(mContext).cancel(type);
    }
}
