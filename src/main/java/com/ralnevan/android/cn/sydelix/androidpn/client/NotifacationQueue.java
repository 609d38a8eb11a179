package com.ralnevan.android.cn.sydelix.androidpn.client;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.dynamicmenubar.DynamicMenuBarController;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.mobagexpromotion.ActivityStorage;

import java.util.LinkedList;

/**
 * Messages waiting to be shown in the game: push messages, the portal's toasts and the welcome
 * message. scheduleView() shows them one after another as a banner at the top of the current
 * activity; what arrives while no activity is there waits for the next resume. Tapping a banner
 * opens the page in its "_mUrl" extra, if any, in the community portal.
 */
public class NotifacationQueue {
	private static final String TAG = "NotifacationQueue";
	public static final String EXTRA_URL = "_mUrl";
	/**
	 * How long a banner stays, in ms.
	 */
	private static final long SHOW_TIME = 3000;

	private static NotifacationQueue instance;

	private final LinkedList<RemoteNotificationPayload> mQueue = new LinkedList<RemoteNotificationPayload>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private View mShowingView;

	public static synchronized NotifacationQueue getInstance() {
		if (instance == null) {
			instance = new NotifacationQueue();
		}
		return instance;
	}

	public synchronized void offer(RemoteNotificationPayload payload) {
		mQueue.offer(payload);
	}

	/**
	 * Shows the next message unless one is showing. May be called from any thread.
	 */
	public void scheduleView() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showNext();
			}
		});
	}

	private void showNext() {
		if (mShowingView != null) {
			return;
		}
		final Activity activity = ActivityStorage.getInstance().getCurrent();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		final RemoteNotificationPayload payload;
		synchronized (this) {
			payload = mQueue.poll();
		}
		if (payload == null) {
			return;
		}

		RalnevanResource res = RalnevanResource.getInstance();
		final View view = res.getLayoutForView("ralnevan_notification_popup");
		TextView text = (TextView) view.findViewById(res.getId("notification_text"));
		text.setText(payload.getMessage());
		final Runnable hide = new Runnable() {
			@Override
			public void run() {
				hide(activity, view);
			}
		};
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHandler.removeCallbacks(hide);
				hide(activity, view);
				count(payload.getId(), true);
				String url = payload.getExtras() == null ? null : payload.getExtras().get(EXTRA_URL);
				if (url != null && url.length() > 0) {
					LaunchDashBoardItem.launchDashboardURL(activity, activity.getApplicationContext(), url, false);
				}
			}
		});
		activity.addContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		view.startAnimation(AnimationUtils.loadAnimation(activity, res.getAnim("ralnevan_mn_notif_bar_appear")));
		mShowingView = view;
		MLog.d(TAG, "showing: " + payload.getMessage());
		count(payload.getId(), false);
		mHandler.postDelayed(hide, SHOW_TIME);
	}

	private void hide(Activity activity, final View view) {
		if (mShowingView != view) {
			return;
		}
		Animation disappear = AnimationUtils.loadAnimation(activity,
				RalnevanResource.getInstance().getAnim("ralnevan_mn_notif_bar_disappear"));
		view.startAnimation(disappear);
		// The banner leaves when its animation is over, and the next one follows.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (view.getParent() != null) {
					((ViewGroup) view.getParent()).removeView(view);
				}
				mShowingView = null;
				showNext();
			}
		}, disappear.getDuration());
	}

	private void count(final String id, final boolean clicked) {
		if (id == null) {
			return;
		}
		DynamicMenuBarController.getThreadPoolInstance().execute(new Runnable() {
			@Override
			public void run() {
				if (clicked) {
					NotificationCountRecord.requestNotificationBarClicked(id);
				} else {
					NotificationCountRecord.requestNotificationBarShowed(id);
				}
			}
		});
	}
}
