/*
 * Runs app downloads one at a time on a DownloadThread, taking the first record in DOWNLOADING
 * status from AppDatabaseManager, or else the first WAITING one. Progress from the thread goes to
 * the bound DmActivity on its UI thread and to a DmNotification. Network flags are loaded from
 * PreferencesUtils into static fields, which DmSettingActivity also writes and isNetworkConnected
 * reads. onCreate must run first because it builds nf and the first thread. A Thread can be
 * started only once, so a finished thread is replaced by a fresh one through resetThread before
 * the next start.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;

import java.util.List;

/**
 * Download Service
 */
public class DmService extends Service {

	/**
	 * Created lazily on the main looper and shared by the static helpers, so toasts posted from
	 * the download thread are shown on the UI thread.
	 */
	private static Handler handler;
	
	/**
	 * Status codes stored on records, passed to DownloadThread.updateStatus and to
	 * DmNotification.update.
	 */
	public static final int FAILED = 7;
	public static final int DOWNLOADING = 5;
	public static final int WAITING = 2;
	public static final int FINISH = 8;
	public static final int PAUSE = 6;
	public static final int DELETED = 10;
	public static final int INIT_FAILED = 4;
	public static final int INSTALLED = 11;

	public static final String SERVICE_NAME = "com.ralnevan.android.cn.download.DmService";

	public static final String TAG = "DmService";

	/**
	 * 最大下载线程数，现在只支持一个
	 */
	public static final int MAX_DOWNLOADING_NUM = 1;

	/**
	 * Static so that DmSettingActivity can change them and the running service sees the new values
	 * at once.
	 */
	public static boolean bAutoDownloadUnderWifi = false;

	public static boolean bDownloadUnder3G = false;

	/**
	 * Set by MyBinder.onBind and cleared in onUnbind; while it is null, progress goes only to the
	 * notification.
	 */
	private DmActivity da;

	/**
	 * Replaced by resetThread whenever a new download must start on a thread that has already run.
	 */
	private DownloadThread dt;

	private DmNotification nf;

	/**
	 * Only the running thread that is downloading this record's id is asked to delete; in any
	 * other case nothing is changed and false is returned.
	 */
	public boolean deleteDownload(final AppInfoBean ab) {
		boolean useThreadDelete = false;
		if (dt != null) {
			if (dt.isAlive()) {
				int downloadingId = dt.getDownloadingId();
				if (ab != null && ab.getId() == downloadingId) {

					useThreadDelete = dt.updateStatus(DELETED);
				}
			}
		}

		MLog.d(TAG, "deleteDownload useThreadDelete: " + useThreadDelete);
		return useThreadDelete;
	}

	public void notifyPauseDownloadDelete(final AppInfoBean ab) {
		nf.update(DELETED, ab.getPercentage(), ab.getAppName(), ab.getAppId());
	}

	/**
	 * Not called before the first toast is needed, so the handler is built on first use.
	 */
	private static Handler getHandler() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		return handler;
	}

	public void pauseDownload() {
		if (dt != null) {
			dt.updateStatus(PAUSE);
		}
	}

	/**
	 * Kept as a field so onDestroy can unregister the same instance that was registered.
	 */
	private ConnectionChangeReceiver connectionChangeReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		MLog.e(TAG, "create service");

		DmNotification.init(this);
		nf = new DmNotification();
		loadProfile();
		registerWifiReceiver();
		resetThread();
	}

	/**
	 * Copies both stored switches into the static flags each time the service is created.
	 */
	private void loadProfile() {

		PreferencesUtils mPref = new PreferencesUtils(this);
		if (mPref.getCommonBoolean("auto_download_under_wifi")) {
			bAutoDownloadUnderWifi = true;
		} else {
			bAutoDownloadUnderWifi = false;
		}

		if (!mPref.getCommonBoolean("download_under_3g")) {
			bDownloadUnder3G = false;
		} else {
			bDownloadUnder3G = true;
		}
	}

	private void registerWifiReceiver() {
		IntentFilter filter = new IntentFilter(
				"android.net.conn.CONNECTIVITY_CHANGE");
		if (connectionChangeReceiver == null) {
			connectionChangeReceiver = new ConnectionChangeReceiver();
		}
		registerReceiver(connectionChangeReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MLog.e(TAG, "onStartCommand");
		try {
			startDownload();
		} catch (IllegalThreadStateException e) {
			resetThread();
			startDownload();

		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * DOWNLOADING records come before WAITING ones, and only the first of each list is used,
	 * matching MAX_DOWNLOADING_NUM of 1. Nothing happens when the thread is alive or both lists
	 * are empty.
	 */
	private void startDownload() {
		boolean isThreadAlive = dt.isAlive();
		MLog.d(TAG, "startDownload " + isThreadAlive);
		if (dt != null && !isThreadAlive) {
			List<AppInfoBean> dl = AppDatabaseManager.getInstance(this)
					.selectByStatus(DOWNLOADING);
			if (dl != null && dl.size() > 0) {
				dt.setAppInfoBean(dl.get(0));
				dt.start();
			} else {
				List<AppInfoBean> wl = AppDatabaseManager.getInstance(this)
						.selectByStatus(WAITING);
				if (wl != null && wl.size() > 0) {
					dt.setAppInfoBean(wl.get(0));
					dt.start();
				}
			}
		}
	}

	/**
	 * The listener reads da when each update arrives, not when the thread is made, so an activity
	 * bound later still gets progress.
	 */
	private void resetThread() {
		dt = new DownloadThread(this);
		dt.setOnUpdateProgressListener(new DownloadThread.OnUpdateProgressListener() {
			@Override
			public void onUpdateProgress(final int id,final String appName, final int progress,
					final int status,final long length, final long appId) {
				final DmActivity activity = da;
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							//存在da已经销毁的情况
							if(da != null)
							{
								da.updateProgress(id, progress, status, length);
							}
						}
					});
				}
				
				// A WAITING status from the thread shows the pause message as a toast on the main
				// thread.
				if(status == DmService.WAITING)
				{
					getHandler().post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									DmService.this,
									RalnevanResource.getInstance().getString(
											"mbga_DmNotification_pause"),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
				
				
				// Runs on the thread that sent the update, after the UI work has been posted.
				nf.update(status, progress, appName, appId);
			}
		});
	}

	@Override
	public void onStart(Intent intent, int startId) {
		MLog.e(TAG, "onStart");
	}

	/**
	 * 判断wifi是否连接
	 */
	public static boolean isWifiConnected(Context context) {
		boolean bIsWifiConnected = false;

		ConnectivityManager connectManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Connected only when the Wi-Fi state equals CONNECTED; any other state gives false.
		NetworkInfo.State wifi = connectManager.getNetworkInfo(
				ConnectivityManager.TYPE_WIFI).getState();

		bIsWifiConnected = (NetworkInfo.State.CONNECTED == wifi);

		return bIsWifiConnected;
	}

	/**
	 * 判断移动网络是否连接
	 */
	public static boolean isMobileConnected(Context context) {
		boolean bIsMobileConnected = false;

		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Any exception while reading the mobile state is logged and the result stays false.
		try {
			NetworkInfo.State mobile = connManager.getNetworkInfo(
					ConnectivityManager.TYPE_MOBILE).getState();

			if (mobile != null) {
				if (NetworkInfo.State.CONNECTED == mobile) {

					MLog.i(TAG, "mobile connected.");
					bIsMobileConnected = true;
				}
			}
		} catch (Exception e) {
			MLog.e(TAG, e.toString());
		}

		return bIsMobileConnected;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (connectionChangeReceiver != null) {
			unregisterReceiver(connectionChangeReceiver);
		}

		MLog.i(TAG, "service destoryed");
	}

	/**
	 * Lets a bound DmActivity register itself for progress updates and reach this service
	 * directly.
	 */
	class MyBinder extends Binder {

		public void onBind(DmActivity activity) {
			MLog.d(TAG, "onBind");
			da = activity;
		}

		public DmService getService() {
			return DmService.this;
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		MLog.e(TAG, "OnUnbind");
		// Cleared so later progress callbacks no longer post to the unbound activity.
		da = null;
		return super.onUnbind(intent);
	}

	private MyBinder mBinder = new MyBinder();

	@Override
	public IBinder onBind(Intent intent) {

		// Binding also starts any pending download.
		// As in onStartCommand, a finished thread is replaced by a fresh one.
		try {
			startDownload();
		} catch (IllegalThreadStateException e) {
			resetThread();
			startDownload();
		}

		return mBinder;
	}

	/**
	 * 是否链接网络
	 */
	public static boolean isNetworkConnected(Context context) {

		boolean bConnected = true;

		if (!DmService.isWifiConnected(context)) {
			if (!DmService.isMobileConnected(context) || !bDownloadUnder3G) {
				bConnected = false;

				showToastOnUI(context, RalnevanResource.getInstance().getString(
						"mbga_DmService_network_not_available"));

			}
		}

		return bConnected;
	}

	public static void showToastOnUI(final Context context, final String msg) {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * If a download is running, the record is marked WAITING and saved so that startDownload picks
	 * it up later; otherwise a new thread starts on this record at once.
	 */
	public void startAnotherDownload(AppInfoBean ab)
	{
		boolean isThreadAlive = dt.isAlive();
		MLog.d(TAG, "startAnotherDownload " + isThreadAlive);
		if(isThreadAlive)
		{
			Toast.makeText(this, 
					RalnevanResource.getInstance().getString("mbga_DownloadInfo_waiting"), 
					Toast.LENGTH_SHORT).show();
			ab.setStatus(WAITING);
			AppDatabaseManager.getInstance(this).update(ab);
		}
		else
		{
			resetThread();
			dt.setAppInfoBean(ab);
			dt.start();
		}
	}
}
