/*
 * Answers questions about apps for the download list: whether a package is installed and at which
 * version, what a downloaded APK contains, and which state a download entry should show.
 * getApplicationState combines two sources, reading the download row from AppDatabaseManager by
 * url and then letting the installed version override it. The instance and the context are both
 * static; the context from the first getInstance call serves every later instance method, so
 * getInstance must run before any of them. openApp is static and uses the context it is given.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.ralnevan.android.utils.MLog;

import java.util.List;

public class AppManager {
	private static Context mContext;
	private static AppManager appManager;
	private static final String TAG = "AppManager";
	/**
	 * Integer states returned by getApplicationState; APP_PAUSE covers both waiting and paused
	 * downloads.
	 */
	public static final int APP_NEW = 0;
	public static final int APP_DOWNLOADING = 1;
	public static final int APP_PAUSE = 2;
	public static final int APP_INSTALL = 3;
	public static final int APP_RUN = 4;
	public static final int APP_UPDATE = 5;

	/**
	 * Pairs a state with the display label returned by getName.
	 */
	public enum AppState {
		APP_NEW("新的下载"),
		APP_DOWNLOADING("下载中"),
		APP_INSTALL("安装"),
		APP_RUN("运行"),
		APP_UPDATE("更新"),;
		private String name;
		private AppState(String name) {
			this.name = name;
		}
		public String getName() {
			return name;
		}
	}

	/**
	 * Holder for one app's details; print logs its name, package, version name and version code.
	 */
	public class App {
		public String appName = "";
		public String packageName = "";
		public String versionName = "";
		public int versionCode = 0;
		public Drawable appIcon = null;
		public void print() {
			MLog.d(TAG, "app Name:" + appName + " Package:" + packageName);
			MLog.d(TAG, "app Name:" + appName + " versionName:" + versionName);
			MLog.d(TAG, "app Name:" + appName + " versionCode:" + versionCode);
		}
	}

	public static AppManager  getInstance(Context context) {
		// Only the first non-null context is stored, and later calls reuse it.
		if (mContext == null) {
			mContext = context;
		}
		if (appManager == null) {
			appManager = new AppManager();
		}
		return appManager;
	}

	/**
	 * Starts from the stored download status for url. An installed package then overrides it with
	 * APP_UPDATE when versionCode, or else the downloaded APK's, is higher, and with APP_RUN otherwise.
	 */
	public int getApplicationState(String url, String pkgName, int versionCode) {
		int status = AppManager.APP_NEW;

		List<AppInfoBean> abList = AppDatabaseManager.getInstance(mContext).selectByUrl(url);
		if (abList != null && abList.size() > 0) {
			// map the stored download status onto an application state
			int dbStatus = abList.get(0).getStatus();
			// Any stored status other than the four checked here leaves APP_NEW.
			if (DmService.DOWNLOADING == dbStatus) {
				status = AppManager.APP_DOWNLOADING;
			} else if (DmService.WAITING == dbStatus || DmService.PAUSE == dbStatus) {
				status = AppManager.APP_PAUSE;
			} else if (DmService.FINISH == dbStatus) {
				status = AppManager.APP_INSTALL;
			} else if (DmService.INSTALLED == dbStatus) {
				status = AppManager.APP_RUN;
			}
		}

		// Example: a row with FINISH gives APP_INSTALL. If the package is installed at version 5
		// and versionCode is 0, the APK on disk is read; at version 6 the result becomes
		// APP_UPDATE, while an unreadable APK gives -1 and so APP_RUN.
		int installedAppVersionCode = getAppVersionCode(pkgName);
		int apkVersionCode = versionCode;
		// With no positive versionCode, the downloaded file's version is used instead.
		if (0 >= versionCode) {
			apkVersionCode = getApkVersionCode(url);
		}

		// getAppVersionCode returns -1 for a package that is not installed, so only an installed
		// package reaches this override.
		if (0 < installedAppVersionCode) {
			if (installedAppVersionCode < apkVersionCode) {
				status = AppManager.APP_UPDATE;
			} else {
				status = AppManager.APP_RUN;
			}
		}

		return status;
	}

	public int getAppVersionCode(String packageName) { 
		// -1 stands for an empty name or a package that is not installed; a found package returns
		// its versionCode.
		int versionCode = -1;
		if (!packageName.equals("")) {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo pi;
			try {
				pi = pm.getPackageInfo(packageName, 0);
				MLog.d(TAG, "packageName= " + packageName + " pi= " + pi.versionCode);
				versionCode = pi.versionCode; 
			} catch (NameNotFoundException e) {
				MLog.e(TAG, "get App Versioncode  " + e.toString());
			}
		}
		return versionCode;
	}

	public PackageInfo getApkPackageInfo(String fileString) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo pi = null;

		// Returns null for a null path or for a file the package manager cannot parse as an
		// archive.
		if (fileString != null) {
			pi = pm.getPackageArchiveInfo(fileString, 0);
			if (pi == null) {
				MLog.d(TAG, "apk info =" + pi);
			}
		}
		return pi;

	}

	/**
	 * Returns -1 when there is no row for url, the file path still ends in .tmp, or the archive
	 * cannot be parsed.
	 */
	public int getApkVersionCode(String url) {
		int versionCode = -1;
		String fileStr = null;

		List<AppInfoBean> abList = AppDatabaseManager.getInstance(mContext).selectByUrl(url);
		if (abList != null && abList.size() > 0) {
			AppInfoBean ab = abList.get(0);
			fileStr = ab.getFilePath();
		}

		MLog.d(TAG, "file path =" + fileStr);

		// unfinished downloads keep a temporary suffix
		if ((fileStr != null) && (!fileStr.endsWith(".tmp"))) {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo pi = pm.getPackageArchiveInfo(fileStr, 0);

			if (pi != null) {
				MLog.d(TAG, "apk info =" + pi);
				versionCode = pi.versionCode;
			}
		}
		return versionCode;
	}

	/**
	 * Returns the archive's package name, or an empty string when the path is null or the file
	 * cannot be parsed.
	 */
	public String getApkPackageName(String fileString) {

		PackageManager pm = mContext.getPackageManager();
		PackageInfo pi = null;
		if (fileString != null) {
			pi = pm.getPackageArchiveInfo(fileString, 0);
			if (pi != null) {
				return pi.packageName;
			} else {
				MLog.d(TAG, "apk info =" + pi);
			}
		}
		MLog.d(TAG, "apk package name =" + fileString);
		return "";
	}

	/**
	 * Returns true whenever the package is found, whatever its version; a version that differs
	 * from versionCode is only logged. A null or empty name gives false.
	 */
	public boolean isAppInstalled(String packageName, int versionCode) {
		int apkVersionCode = versionCode;

		boolean installed = false;
		if ((packageName != null) && (!packageName.equals(""))) {

			PackageManager packageManager = mContext.getPackageManager();
			try {
				PackageInfo pi = packageManager.getPackageInfo(packageName, 0);
				int code = pi.versionCode;
				if (code != apkVersionCode) {
					MLog.e(TAG, "package info versioncode: " + code + ", ori version code: " + apkVersionCode);
				}
				installed = true;
			} catch (NameNotFoundException e) {
				MLog.e(TAG, "is App Installed  " + e.toString());
			}

		}

		return installed;
	}

	public static void openApp(Context context, String packageName) {

		PackageInfo pi;
		try {
			pi = context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (NameNotFoundException e) {
			MLog.e(TAG, e.toString());
			return;
		}
		Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
		resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		resolveIntent.setPackage(pi.packageName);

		List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(resolveIntent, 0);

		// Only the first launcher activity found for the package is started; with no such
		// activity, or no such package, the method returns quietly.
		ResolveInfo ri = apps.isEmpty() ? null : apps.iterator().next();
		if (ri != null ) {
			String newPackageName = ri.activityInfo.packageName;
			String className = ri.activityInfo.name;

			Intent intent = new Intent(Intent.ACTION_MAIN);


			intent.addCategory(Intent.CATEGORY_LAUNCHER);

			intent.setComponent(new ComponentName(newPackageName, className));
			context.startActivity(intent);
		}
	}

	public boolean checkApkExist(String packageName) {
		boolean ifApkExists = false;
		if (packageName == null || "".equals(packageName)) {
			return ifApkExists;
		}
		try {
			// The flag widens the lookup to packages that are uninstalled but still have data
			// kept; NameNotFoundException means neither case applies.
			mContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			ifApkExists = true;
		} catch (NameNotFoundException e) {
			ifApkExists = false;
		}

		return ifApkExists;
	}


}
