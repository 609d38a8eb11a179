package com.ralnevan.android.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.MLog;

import java.util.LinkedList;

/**
 * The server's announcements for the game (fetched before login by NativeLoginTask), shown one
 * after another as dialogs on the current activity. Platform.stop clears what is left.
 */
public class AnnouncementQueue {
	private static final String TAG = "AnnouncementQueue";

	private static final LinkedList<String[]> sQueue = new LinkedList<String[]>();
	private static AlertDialog sShowing;

	/**
	 * Queues one announcement; an empty title shows the default one.
	 */
	public static synchronized void offer(String title, String message) {
		sQueue.offer(new String[] { title, message });
	}

	/**
	 * Shows the next announcement unless one is showing; the others follow as each is closed.
	 * Runs on the main thread.
	 */
	public static synchronized void show(final Activity activity) {
		if (sShowing != null || activity == null || activity.isFinishing()) {
			return;
		}
		String[] announcement = sQueue.poll();
		if (announcement == null) {
			return;
		}
		String title = announcement[0];
		if (title == null || title.length() == 0) {
			title = RalnevanResource.getInstance().getString("mbga_notification_dialog_tittle");
		}
		MLog.d(TAG, "showing announcement: " + title);
		sShowing = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(announcement[1])
				.setPositiveButton(android.R.string.ok, null)
				.create();
		sShowing.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				synchronized (AnnouncementQueue.class) {
					sShowing = null;
				}
				show(activity);
			}
		});
		sShowing.show();
	}

	public static synchronized void clear() {
		sQueue.clear();
		if (sShowing != null) {
			AlertDialog showing = sShowing;
			sShowing = null;
			showing.setOnDismissListener(null);
			showing.dismiss();
		}
	}
}
