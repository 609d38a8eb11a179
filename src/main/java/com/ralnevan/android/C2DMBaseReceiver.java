package com.ralnevan.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.utils.MLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives C2DM registration results and pushed messages. The registration id is kept for the
 * login controllers, which send it to the server as the remote notification token. A pushed
 * message goes to the listener set with setListener, or else is shown in the status bar.
 */
public class C2DMBaseReceiver extends BroadcastReceiver {
    private static final String TAG = "C2DMBaseReceiver";

    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String EXTRA_UNREGISTERED = "unregistered";
    private static final String EXTRA_ERROR = "error";
    private static final String EXTRA_FROM = "from";
    private static final String EXTRA_COLLAPSE_KEY = "collapse_key";
    private static final String CHANNEL_ID = "ralnevan_remote_notification";

    private static String sRegistrationId = "";
    private static RemoteNotification.RemoteNotificationListener sListener = null;
    private static int sNextNotificationId = 1;

    /**
     * @return the current registration id, or "" before registration or after unregistering
     */
    public static String getRegistrationId() {
        return sRegistrationId;
    }

    public static void setListener(RemoteNotification.RemoteNotificationListener listener) {
        sListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            if (registrationId != null) {
                sRegistrationId = registrationId;
                MLog.d(TAG, "registered:" + registrationId);
            } else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
                sRegistrationId = "";
                MLog.d(TAG, "unregistered");
            } else {
                MLog.e(TAG, "registration error:" + intent.getStringExtra(EXTRA_ERROR));
            }
        } else if (ACTION_RECEIVE.equals(action)) {
            if (sListener != null) {
                sListener.handleReceive(context, intent);
            } else {
                displayStatusBarNotification(context, intent);
            }
        }
    }

    /**
     * Reads the payload fields from the Intent's extras under the payload's JSON keys (the
     * collapse key also under C2DM's own "collapse_key"). Every other string extra except the
     * sender ("from") becomes an entry of the payload's extras.
     */
    public static RemoteNotificationPayload extractPayloadFromIntent(Intent intent) {
        RemoteNotificationPayload payload = new RemoteNotificationPayload();
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return payload;
        }
        Map<String, String> extras = new HashMap<String, String>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            String text = value == null ? null : value.toString();
            if (RemoteNotificationPayload.KEY_MESSAGE.equals(key)) {
                payload.setMessage(text);
            } else if (RemoteNotificationPayload.KEY_ID.equals(key)) {
                payload.setId(text);
            } else if (RemoteNotificationPayload.KEY_COLLAPSE_KEY.equals(key) || EXTRA_COLLAPSE_KEY.equals(key)) {
                payload.setCollapseKey(text);
            } else if (RemoteNotificationPayload.KEY_ICON_URL.equals(key)) {
                payload.setIconUrl(text);
            } else if (RemoteNotificationPayload.KEY_SOUND.equals(key)) {
                payload.setSound(text);
            } else if (RemoteNotificationPayload.KEY_STYLE.equals(key)) {
                payload.setStyle(text);
            } else if (RemoteNotificationPayload.KEY_BADGE.equals(key)) {
                payload.setBadge(text);
            } else if (!EXTRA_FROM.equals(key) && value instanceof String) {
                extras.put(key, text);
            }
        }
        payload.setExtras(extras);
        return payload;
    }

    /**
     * Shows the pushed message in the status bar under the app's name. Touching it opens the
     * app's launch activity with the push extras. Messages with the same collapse key replace
     * each other.
     */
    public static void displayStatusBarNotification(Context context, Intent intent) {
        RemoteNotificationPayload payload = extractPayloadFromIntent(intent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title,
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        int icon = context.getApplicationInfo().icon;
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(payload.getMessage())
                .setTicker(payload.getMessage())
                .setAutoCancel(true);

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            if (intent.getExtras() != null) {
                launch.putExtras(intent.getExtras());
            }
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        int id;
        if (payload.getCollapseKey() != null && payload.getCollapseKey().length() > 0) {
            id = payload.getCollapseKey().hashCode();
        } else {
            id = sNextNotificationId++;
        }
        manager.notify(id, builder.build());
    }
}
