/*
 * Polls for push messages and shows each one, using the main-thread Handler only as a timer.
 * mPollTask runs on that Handler, hands poll() to the shared thread pool and posts itself again.
 * Each reply entry is parsed into a payload, counted, posted in the status bar and queued for the
 * game. A tap on a notification comes back as a start command carrying ACTION_CLICK, so
 * onStartCommand both starts polling and handles clicks. mNotificationId is shared by the worker
 * threads that post notifications.
 */
package com.ralnevan.android.cn.sydelix.androidpn.client;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.ralnevan.android.HostConfig;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.dynamicmenubar.DynamicMenuBarController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.utils.Crypt;
import com.ralnevan.android.utils.HttpConfig;
import com.ralnevan.android.utils.HttpUtils;
import com.ralnevan.android.utils.MLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push service of CN (and of TW, through CommonUtilities). It asks the platform API host for
 * the messages waiting for this user and device, at start and then every
 * GlobalVAR.ONLINE_REQUEST_INTERVAL. Each message is posted as a status-bar notification and put
 * in the NotifacationQueue, which shows it in the game; NotificationCountRecord reports each step.
 * Tapping the status-bar notification brings the game to the front.
 */
public class NotificationService extends Service {
	private static final String TAG = "NotificationService";
	private static final String POLL_PATH = "/_pn_poll";
	private static final String CHANNEL_ID = "ralnevan_push";
	/**
	 * onStartCommand tells a notification tap from an ordinary start by this action.
	 */
	private static final String ACTION_CLICK = "com.ralnevan.android.cn.sydelix.androidpn.client.NOTIFICATION_CLICKED";
	/**
	 * Carries the payload id, which may be null, from the notification back to
	 * onNotificationClicked.
	 */
	private static final String EXTRA_ID = "pn_id";

	/**
	 * Created in onCreate, which runs on the main thread, so the poll timer runs on the main
	 * looper.
	 */
	private Handler mHandler;
	/**
	 * Guards against a second polling loop when startService is called again. onDestroy resets it.
	 */
	private boolean mPolling = false;
	/**
	 * Incremented under the instance lock by worker threads. The value serves as both the
	 * PendingIntent request code and the numeric notification id. The first one is 1.
	 */
	private int mNotificationId = 0;

	/**
	 * Reposts itself without waiting for the pooled poll() to finish, so the interval runs from
	 * start to start.
	 */
	private final Runnable mPollTask = new Runnable() {
		@Override
		public void run() {
			DynamicMenuBarController.getThreadPoolInstance().execute(new Runnable() {
				@Override
				public void run() {
					poll();
				}
			});
			// The loop only stops when onDestroy removes this callback.
			mHandler.postDelayed(this, GlobalVAR.ONLINE_REQUEST_INTERVAL);
		}
	};

	public static void startService(Activity activity) {
		activity.startService(new Intent(activity, NotificationService.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// A Handler built with no Looper argument binds to the current thread's looper, here the
		// main one.
		mHandler = new Handler();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getAppName(),
					NotificationManager.IMPORTANCE_DEFAULT);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent, which falls to the else branch and resumes
		// polling.
		if (intent != null && ACTION_CLICK.equals(intent.getAction())) {
			onNotificationClicked(intent.getStringExtra(EXTRA_ID));
		} else if (!mPolling) {
			MLog.d(TAG, "push service started");
			mPolling = true;
			mHandler.post(mPollTask);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		mPolling = false;
		mHandler.removeCallbacks(mPollTask);
		super.onDestroy();
	}

	/**
	 * Runs on a worker thread.
	 */
	private void poll() {
		String url;
		try {
			// Only the scheme and authority of the social URL are kept. Its path and query are
			// replaced by POLL_PATH and the parameters below.
			Uri api = Uri.parse(HostConfig.getInstance().getSocialRequestUrl());
			// A null userid or mac is sent as an empty value. The device id is sent as its SHA-1
			// hex, never raw.
			url = api.getScheme() + "://" + api.getEncodedAuthority() + POLL_PATH
					+ "?app_id=" + Uri.encode(Platform.getInstance().getAppId())
					+ "&user_id=" + Uri.encode(GlobalVAR.userid == null ? "" : GlobalVAR.userid)
					+ "&device_id=" + Crypt.sha1Hex(Platform.getInstance().getDeviceId())
					+ "&registration_id=" + Uri.encode(GlobalVAR.mac == null ? "" : GlobalVAR.mac);
		} catch (SDKException e) {
			// Nothing is retried here; the next scheduled run builds the URL again.
			MLog.e(TAG, "HostConfig is not initialized.", e);
			return;
		}
		HttpConfig config = new HttpConfig(url, HttpConfig.NetMethod.SYNC, HttpConfig.HttpMethod.GET,
				HttpConfig.ResponseMethod.RP_STRING);
		// A null reply means the request failed, and this round is dropped.
		String response = new HttpUtils().startSyncForString(config);
		if (response == null) {
			MLog.d(TAG, "poll failed: " + url);
			return;
		}
		try {
			// A reply without a "notifications" array leaves the array null, so the loop runs zero
			// times. Entries that are not objects are skipped.
			JSONArray notifications = new JSONObject(response).optJSONArray("notifications");
			for (int i = 0; notifications != null && i < notifications.length(); i++) {
				JSONObject json = notifications.optJSONObject(i);
				if (json != null) {
					onMessage(parsePayload(json));
				}
			}
		} catch (JSONException e) {
			MLog.e(TAG, "invalid poll reply: " + response, e);
		}
	}

	private RemoteNotificationPayload parsePayload(JSONObject json) {
		RemoteNotificationPayload payload = new RemoteNotificationPayload();
		// The null fallback keeps absent fields null, which onMessage and
		// showStatusBarNotification test.
		payload.setId(json.optString(RemoteNotificationPayload.KEY_ID, null));
		payload.setMessage(json.optString(RemoteNotificationPayload.KEY_MESSAGE, null));
		payload.setCollapseKey(json.optString(RemoteNotificationPayload.KEY_COLLAPSE_KEY, null));
		payload.setIconUrl(json.optString(RemoteNotificationPayload.KEY_ICON_URL, null));
		payload.setSound(json.optString(RemoteNotificationPayload.KEY_SOUND, null));
		payload.setStyle(json.optString(RemoteNotificationPayload.KEY_STYLE, null));
		Map<String, String> extras = new HashMap<String, String>();
		JSONObject extrasJson = json.optJSONObject(RemoteNotificationPayload.KEY_EXTRAS);
		if (extrasJson != null) {
			Iterator<String> keys = extrasJson.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Each extra is stored as text. A nested object or array becomes its JSON string,
				// and the map is empty but never null when extras are absent.
				extras.put(key, extrasJson.optString(key));
			}
		}
		payload.setExtras(extras);
		return payload;
	}

	/**
	 * Runs on a worker thread.
	 */
	private void onMessage(RemoteNotificationPayload payload) {
		MLog.d(TAG, "message received: " + payload.getMessage());
		String id = payload.getId();
		// The id is needed to report both steps; a payload without one is still shown and queued.
		if (id != null) {
			NotificationCountRecord.requestNotificationReceived(id);
		}

		showStatusBarNotification(payload);
		if (id != null) {
			NotificationCountRecord.requestNotificationCenterNotified(id);
		}

		NotifacationQueue.getInstance().offer(payload);
		NotifacationQueue.getInstance().scheduleView();
	}

	private void showStatusBarNotification(RemoteNotificationPayload payload) {
		// The tap is routed to this service rather than to an activity, so it can be reported
		// before the game is launched.
		Intent clickIntent = new Intent(this, NotificationService.class);
		clickIntent.setAction(ACTION_CLICK);
		clickIntent.putExtra(EXTRA_ID, payload.getId());
		int requestCode;
		synchronized (this) {
			requestCode = ++mNotificationId;
		}
		// Distinct request codes keep each notification's PendingIntent apart, so
		// FLAG_UPDATE_CURRENT cannot overwrite another one's id extra.
		int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent contentIntent = PendingIntent.getService(this, requestCode, clickIntent, pendingFlags);

		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
		// An application without an icon falls back to a system chat icon.
		int icon = getApplicationInfo().icon;
		builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
				.setContentTitle(getAppName())
				.setContentText(payload.getMessage())
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		// Any non-null sound value plays the default sound; its content is not read.
		if (payload.getSound() != null) {
			builder.setDefaults(Notification.DEFAULT_SOUND);
		}
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Messages with the same collapse key replace each other.
		if (payload.getCollapseKey() != null) {
			// The tag-and-id pair is separate from the numeric ids used below, so collapsed and
			// plain notifications do not replace each other.
			manager.notify(payload.getCollapseKey(), 0, builder.build());
		} else {
			manager.notify(requestCode, builder.build());
		}
	}

	private void onNotificationClicked(final String id) {
		MLog.d(TAG, "notification clicked: " + id);
		if (id != null) {
			// Called from onStartCommand on the main thread, so the report is sent through the
			// pool.
			DynamicMenuBarController.getThreadPoolInstance().execute(new Runnable() {
				@Override
				public void run() {
					NotificationCountRecord.requestNotificationBarClicked(id);
				}
			});
		}
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launch != null) {
			// Starting an activity from a service context requires a new task.
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(launch);
		}
	}

	private String getAppName() {
		return getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
	}
}
