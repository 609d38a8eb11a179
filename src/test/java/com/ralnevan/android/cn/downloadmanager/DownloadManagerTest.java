/*
 * Tests the download manager end to end against the local server. A portal page asks for an app,
 * DmService fetches it into a .tmp file that ends up at the final APK path, its notification shows
 * progress, a database row keeps status and percentage, and a finished download is reported to the
 * server. newProcess clears three static singletons and the finished-report list before each test.
 * The helpers do the phone's part: network sets wifi and mobile state, packageInfo gives what the
 * package parser would read, takeStartedService finds the download service's start among others,
 * openDownloadScreen binds DmActivity to the running service, and row lays out the list to find an
 * app's entry. AppFiles.holdNextDownload stops a download at a byte count until
 * releaseHeldDownload lets it go on.
 */
package com.ralnevan.android.cn.downloadmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.ralnevan.g12000126.uc.R;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.utils.PreferencesUtils;

import example.GameActivity;
import example.Host;
import localserver.AppFiles;
import localserver.LocalServer;

/** The download manager: a download asked for by a community page, and the screens that manage it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
	/**
	 * Package names of the apps the tests download; their APK and .tmp files are named after them.
	 */
	static final String STAR = "com.example.starvoyage";
	static final String MOON = "com.example.moonfarm";
	static final String SUN = "com.example.sunracer";

	/**
	 * The application of the current test, used as the context of each download manager singleton.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void newProcess() {
		// Process-wide singletons of the download manager that would keep a previous test's context.
		ReflectionHelpers.setStaticField(AppDatabaseManager.class, "adm", null);
		ReflectionHelpers.setStaticField(DmNotification.class, "notificationManager", null);
		ReflectionHelpers.setStaticField(AppManager.class, "mContext", null);
		// Earlier tests' reports are dropped, so index 0 is this test's first report.
		AppFiles.finishedReports.clear();
	}

	@Test
	public void pageDownloadIsFetchedResumedAfterBreakNotifiedFinishedAndReported() throws Exception {
		GameActivity game = Host.loggedIn("1001").get();
		// Only wifi is up, and it is the active network.
		network(true, false);
		// Automatic download under wifi is switched on before the portal asks.
		new PreferencesUtils(app).setCommonBoolean("auto_download_under_wifi", true);
		String apkPath = FileUtils.getInstance(app).getPath(".ralnevan_app_cn/") + STAR + ".apk";
		// Robolectric parses no APK, so this archive info at the final path is what gives version
		// 3, which the report's version_code is expected to carry.
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apkPath, packageInfo(STAR, 3, "1.2.0"));
		byte[] apk = AppFiles.apk(STAR);
		// The server stops after sending 200000 bytes of the next download and holds it there
		// until released.
		AppFiles.holdNextDownload(200000);

		RalnevanActivity portal = openPortal(game, "/_app_download?app_id=12000201");
		Intent start = takeStartedService();
		Robolectric.buildService(DmService.class, start).create().startCommand(0, 1);
		// The percentage is truncated to an int; with a 400000-byte APK, for example, 200000 *
		// 100f / 400000 = 50.0, shown as 50%.
		String held = (int) (200000 * 100f / apk.length) + "%";
		Host.idleUntil("progress " + held, () -> held.equals(notificationText()), 20000);
		assertEquals((int) (200000 * 100f / apk.length), ((ProgressBar) notificationView()
				.findViewById(R.id.notification_progress)).getProgress());
		// After this release the service is expected to make a second request that resumes at byte
		// 200000, as the range checks below show.
		AppFiles.releaseHeldDownload(true);
		Host.idleUntil("the finished report", () -> !AppFiles.finishedReports.isEmpty(), 20000);

		List<LocalServer.Request> gets = LocalServer.start().received("/apk/" + STAR + ".apk");
		assertEquals(2, gets.size());
		// The first request asks from byte 0; the second continues right after the 200000 bytes
		// already written.
		assertEquals("bytes=0-", gets.get(0).header("range"));
		assertEquals("bytes=200000-", gets.get(1).header("range"));
		assertArrayEquals(apk, Files.readAllBytes(new File(apkPath).toPath()));
		// Only the final path holds the bytes once the download is complete; no .tmp file is left.
		assertFalse(new File(apkPath + ".tmp").exists());
		// The finished row points at the final path and is at 100 percent.
		AppInfoBean row = AppDatabaseManager.getInstance(app).selectByStatus(DmService.FINISH).get(0);
		assertEquals(apkPath, row.getFilePath());
		assertEquals(STAR, row.getPackageName());
		assertEquals(100, row.getPercentage());
		// The ticker names the app and says its download is finished.
		assertEquals("星际远航下载完成", String.valueOf(notification().tickerText));
		Map<String, String> report = AppFiles.finishedReports.get(0);
		assertEquals("12000201", report.get("app_id"));
		// dm01 is the expected affcode, and WIFI follows from the active network set above.
		assertEquals("dm01", report.get("affcode"));
		assertEquals("3", report.get("version_code"));
		assertEquals("WIFI", report.get("network_type"));
		// The portal shows its download button after a download has been asked for.
		assertEquals(View.VISIBLE, portal.findViewById(R.id.download_button).getVisibility());
	}

	@Test
	public void deadLinkIsPausedWithoutRetryingAndThePortalStartsItAnew() throws Exception {
		GameActivity game = Host.loggedIn("1001").get();
		network(true, false);
		// App 12000204's link is served as com.example.oldcards.apk, which cannot be fetched.
		openPortal(game, "/_app_download?app_id=12000204");
		ServiceController<DmService> dm = Robolectric.buildService(DmService.class, takeStartedService()).create()
				.startCommand(0, 1);
		Host.idleUntil("the pause", () -> "下载已暂停".equals(notificationText()), 20000);
		// A further second of idling gives a retry time to show up; the single request counted
		// below shows there was none.
		Host.idleFor(1000);
		LocalServer server = LocalServer.start();
		assertEquals(1, server.received("/apk/com.example.oldcards.apk").size());
		assertEquals(1, rows(DmService.PAUSE).size());
		// The failed download is paused, not left waiting to be tried again.
		assertTrue(rows(DmService.WAITING).isEmpty());

		openPortal(game, "/_app_download?app_id=12000204");
		// The portal asks again, and the new start reaches the same service as startId 2; it is
		// expected to try once more and pause again with still one paused row.
		dm.withIntent(takeStartedService()).startCommand(0, 2);
		Host.idleUntil("the second try, paused again", () -> server.received("/apk/com.example.oldcards.apk").size() == 2
				&& rows(DmService.PAUSE).size() == 1, 20000);
	}

	@Test
	public void cancelOnMobileLeavesNoRow() throws Exception {
		GameActivity game = Host.loggedIn("1001").get();
		network(false, true);
		openPortal(game, "/_app_download?app_id=12000201");
		// With only the mobile network up, the portal asks before downloading.
		Host.idleUntil("the mobile-network question", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idleFor(100);
		// Declining leaves the database empty.
		assertTrue(AppDatabaseManager.getInstance(app).selectAll().isEmpty());
	}

	@Test
	public void stateIsUpdateWhenTheGivenOrDownloadedVersionIsNewer() throws Exception {
		String url = "http://localhost:8888/apk/" + STAR + ".apk";
		String apkPath = FileUtils.getInstance(app).getPath(".ralnevan_app_cn/") + STAR + ".apk";
		// A finished row for version 3 (1.2.0) of STAR at its final path.
		AppInfoBean row = new AppInfoBean(0, 12000201, "星际远航", "", url, url, STAR + ".apk", apkPath, 100, 1, 1, "",
				DmService.FINISH, STAR, 3, "1.2.0");
		AppDatabaseManager.getInstance(app).insert(row);
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apkPath, packageInfo(STAR, 3, "1.2.0"));
		// Version 2 is installed, below the downloaded 3.
		shadowOf(app.getPackageManager()).installPackage(packageInfo(STAR, 2, "1.1.0"));
		AppManager apps = AppManager.getInstance(app);
		// Given version 0 and 4 both give APP_UPDATE against the installed 2, while a given 2,
		// equal to the installed one, gives APP_RUN although the downloaded APK is version 3.
		assertEquals(AppManager.APP_UPDATE, apps.getApplicationState(url, STAR, 0));
		assertEquals(AppManager.APP_UPDATE, apps.getApplicationState(url, STAR, 4));
		assertEquals(AppManager.APP_RUN, apps.getApplicationState(url, STAR, 2));
	}

	@Test
	public void resumeFetchesTheWholeFileWhenTheServerIgnoresTheRangeOrTheLinkNowLeadsToAnotherFile() throws Exception {
		Host.loggedIn("1001");
		network(true, false);
		LocalServer server = LocalServer.start();
		// This route always answers 200 with the whole APK, whatever Range header the request
		// carries.
		server.route("/whole/" + STAR + ".apk", r -> new LocalServer.Reply(200, "application/octet-stream", AppFiles.apk(STAR)));
		// The old link now redirects to the MOON APK.
		server.route("/latest.apk", r -> LocalServer.Reply.redirect("http://localhost:8888/apk/" + MOON + ".apk"));
		String dir = FileUtils.getInstance(app).getPath(".ralnevan_app_cn/");
		new File(dir).mkdirs();
		// Two downloads broken off after 1000 bytes; the second one's link led to another APK then.
		String whole = "http://localhost:8888/whole/" + STAR + ".apk";
		// The first 1000 bytes of the STAR APK, as left by a broken-off download.
		Files.write(new File(dir + STAR + ".apk.tmp").toPath(), Arrays.copyOf(AppFiles.apk(STAR), 1000));
		AppDatabaseManager.getInstance(app).insert(new AppInfoBean(0, 12000201, "星际远航", "", whole, whole, STAR + ".apk",
				dir + STAR + ".apk.tmp", 0, 1000, AppFiles.apk(STAR).length, "", DmService.WAITING, STAR, 3, "1.2.0"));
		// The SUN row's partial file holds SUN bytes, while its link now leads to MOON and the row
		// carries MOON's package, version 7.
		Files.write(new File(dir + SUN + ".apk.tmp").toPath(), Arrays.copyOf(AppFiles.apk(SUN), 1000));
		AppDatabaseManager.getInstance(app).insert(new AppInfoBean(0, 12000202, "月光农场", "", "http://localhost:8888/latest.apk",
				"http://localhost:8888/apk/" + SUN + ".apk", SUN + ".apk", dir + SUN + ".apk.tmp", 0, 1000,
				AppFiles.apk(SUN).length, "", DmService.WAITING, MOON, 7, "2.0.1"));

		// Started with no intent, the service is expected to take up both WAITING rows itself.
		Robolectric.buildService(DmService.class).create().startCommand(0, 1);
		Host.idleUntil("both downloads", () -> rows(DmService.FINISH).size() == 2, 20000);
		// Byte equality shows the 1000 kept bytes were not prepended to the whole file the server
		// sent.
		assertArrayEquals(AppFiles.apk(STAR), Files.readAllBytes(new File(dir + STAR + ".apk").toPath()));
		assertArrayEquals(AppFiles.apk(MOON), Files.readAllBytes(new File(dir + MOON + ".apk").toPath()));
		// The SUN partial file is gone, and the finished file is named after MOON.
		assertFalse(new File(dir + SUN + ".apk.tmp").exists());
	}

	@Test
	public void finishedTabKeepsItsRowsWhenTheLastDownloadEndsAndTheClosedScreenStopsItsImageQueue() throws Exception {
		GameActivity game = Host.loggedIn("1001").get();
		network(true, false);
		String dir = FileUtils.getInstance(app).getPath(".ralnevan_app_cn/");
		// Archive info for the MOON file, so the finished download reads as version 7 (2.0.1).
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(dir + MOON + ".apk", packageInfo(MOON, 7, "2.0.1"));
		String sun = "http://localhost:8888/apk/" + SUN + ".apk";
		// A finished row already in place, so the finished tab has an entry before the running
		// download ends.
		AppDatabaseManager.getInstance(app).insert(new AppInfoBean(0, 12000203, "太阳赛车", "", sun, sun, SUN + ".apk",
				dir + SUN + ".apk", 100, 1, 1, "", DmService.FINISH, SUN, 1, "0.9"));
		AppFiles.holdNextDownload(50000);
		RalnevanActivity portal = openPortal(game, "/_app_download?app_id=12000202");
		ServiceController<DmService> dm = Robolectric.buildService(DmService.class, takeStartedService()).create()
				.startCommand(0, 1);
		// Waits until the held download has written part of the file.
		Host.idleUntil("the first part", () -> rows(DmService.DOWNLOADING).size() == 1
				&& rows(DmService.DOWNLOADING).get(0).getPercentage() > 0, 20000);
		// Image-queue threads are counted before the screen opens, so the count after closing it
		// can be compared.
		int queueThreads = dispatcherThreads();
		ActivityController<DmActivity> screen = openDownloadScreen(portal, dm);
		screen.get().findViewById(R.id.btFinished).performClick();
		AppFiles.releaseHeldDownload(false);
		// Two finished rows: the inserted one and the one just completed.
		Host.idleUntil("the finished download", () -> rows(DmService.FINISH).size() == 2, 20000);
		// A short idle lets the screen refresh after the last download ends.
		Host.idleFor(200);
		assertEquals(View.VISIBLE, screen.get().findViewById(R.id.downloadListView).getVisibility());
		assertEquals(View.GONE, screen.get().findViewById(R.id.emptyLayout).getVisibility());
		// The inserted row still shows its version name, 0.9, in the finished tab.
		assertEquals("0.9", ((TextView) row(screen.get(), "太阳赛车").findViewById(R.id.versionName)).getText().toString());

		screen.get().findViewById(R.id.btClose).performClick();
		screen.pause().stop().destroy();
		// The screen's Volley dispatcher threads must end once it is destroyed, bringing the count
		// back to what it was.
		Host.idleUntil("the screen's image threads to end", () -> dispatcherThreads() == queueThreads, 5000);
	}

	@Test
	public void onMobileItAsksAndWaitsRefusesDuplicateAndWifiConnectionResumes() throws Exception {
		GameActivity game = Host.loggedIn("1001").get();
		// Only the mobile network is up.
		network(false, true);
		String apkPath = FileUtils.getInstance(app).getPath(".ralnevan_app_cn/") + STAR + ".apk";
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apkPath, packageInfo(STAR, 3, "1.2.0"));
		RalnevanActivity portal = openPortal(game, "/_app_download?app_id=12000201");
		Host.idleUntil("the mobile-network question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "当前使用移动网络，确定要下载吗？".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog())
						.getMessage())), 10000);
		// Accepting lets the request through, but the service is expected to leave it waiting,
		// with a toast, while 3G downloads are not allowed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ServiceController<DmService> dm = Robolectric.buildService(DmService.class, takeStartedService()).create()
				.startCommand(0, 1);
		Host.idleUntil("the no-network toast", () -> "网络不可用，或未允许在3G网络下下载".equals(ShadowToast.getTextOfLatestToast()),
				10000);
		assertEquals(DmService.WAITING, AppDatabaseManager.getInstance(app).selectByStatus(DmService.WAITING).get(0)
				.getStatus());
		// Nothing has been fetched while waiting.
		assertTrue(LocalServer.start().received("/apk/" + STAR + ".apk").isEmpty());

		openPortal(game, "/_app_download?app_id=12000201");
		// A second request for the same app is refused with a toast, starts no service and adds no
		// row.
		Host.idleUntil("the refusal", () -> "已加入下载任务".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(1, AppDatabaseManager.getInstance(app).selectByStatus(DmService.WAITING).size());

		DmActivity screen = openDownloadScreen(portal, dm).get();
		screen.findViewById(R.id.btSetting).performClick();
		DmSettingActivity settings = Robolectric.buildActivity(DmSettingActivity.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		ToggleButton no3G = settings.findViewById(R.id.bt3G);
		// The 3G toggle starts checked; one click allows downloads over 3G, and both the
		// preference and DmService.bDownloadUnder3G must follow.
		assertTrue(no3G.isChecked());
		no3G.performClick();
		((ToggleButton) settings.findViewById(R.id.btWifi)).performClick();
		assertTrue(new PreferencesUtils(app).getCommonBoolean("download_under_3g"));
		assertTrue(DmService.bDownloadUnder3G);
		assertTrue(new PreferencesUtils(app).getCommonBoolean("auto_download_under_wifi"));

		network(true, false);
		// After the switch to wifi, a connectivity broadcast is expected to start the service
		// again, and the waiting download then finishes over wifi.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		dm.withIntent(takeStartedService()).startCommand(0, 2);
		Host.idleUntil("the finished report", () -> !AppFiles.finishedReports.isEmpty(), 20000);
		assertEquals("WIFI", AppFiles.finishedReports.get(0).get("network_type"));
		assertEquals(DmService.FINISH, AppDatabaseManager.getInstance(app).selectByStatus(DmService.FINISH).get(0)
				.getStatus());
	}

	@Test
	public void screenListsBothTabsAndPausesResumesInstallsAndDeletes() throws Exception {
		GameActivity game = Host.loggedIn("1001").get();
		network(true, false);
		String dir = FileUtils.getInstance(app).getPath(".ralnevan_app_cn/");
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(dir + MOON + ".apk", packageInfo(MOON, 7, "2.0.1"));
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(dir + SUN + ".apk", packageInfo(SUN, 1, "0.9"));
		// The percentage after 50000 bytes, truncated to an int as the row is expected to show it.
		int held = (int) (50000 * 100f / AppFiles.apk(MOON).length);
		AppFiles.holdNextDownload(50000);
		RalnevanActivity portal = openPortal(game, "/_app_download?app_id=12000202");
		ServiceController<DmService> dm = Robolectric.buildService(DmService.class, takeStartedService()).create()
				.startCommand(0, 1);
		Host.idleUntil("the first part", () -> rows(DmService.DOWNLOADING).size() == 1
				&& rows(DmService.DOWNLOADING).get(0).getPercentage() == held, 20000);
		openPortal(game, "/_app_download?app_id=12000203");
		// The second app is queued on the same service while the first is held.
		dm.withIntent(takeStartedService()).startCommand(0, 2);

		DmActivity screen = openDownloadScreen(portal, dm).get();
		assertEquals(held + "%", state(row(screen, "月光农场")));
		assertEquals("等待中", state(row(screen, "太阳赛车")));
		assertEquals(0xFF222222, ((Button) screen.findViewById(R.id.btDownloading)).getCurrentTextColor());
		// The dot is hidden while nothing has finished.
		assertEquals(View.GONE, screen.findViewById(R.id.imageDot).getVisibility());

		// Pausing the held MOON download lets the waiting SUN one run; after the release it
		// finishes and leaves the downloading list.
		row(screen, "月光农场").findViewById(R.id.btStatus).performClick();
		assertEquals("已暂停", state(row(screen, "月光农场")));
		assertEquals(DmService.PAUSE, rows(DmService.PAUSE).get(0).getStatus());
		AppFiles.releaseHeldDownload(false);
		Host.idleUntil("the waiting app's download", () -> AppFiles.finishedReports.size() == 1
				&& row(screen, "太阳赛车") == null, 20000);
		// The dot shows once a download has finished.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.imageDot).getVisibility());
		// The paused MOON download keeps a partial .tmp file, shorter than the whole APK.
		long part = new File(dir + MOON + ".apk.tmp").length();
		assertTrue(part > 0 && part < AppFiles.apk(MOON).length);

		row(screen, "月光农场").findViewById(R.id.btStatus).performClick();
		Host.idleUntil("the resumed download", () -> AppFiles.finishedReports.size() == 2
				&& screen.findViewById(R.id.emptyLayout).getVisibility() == View.VISIBLE, 20000);
		// The resumed request asks for a range starting at the partial file's length.
		assertEquals("bytes=" + part + "-", LocalServer.start().received("/apk/" + MOON + ".apk").get(1).header("range"));
		assertArrayEquals(AppFiles.apk(MOON), Files.readAllBytes(new File(dir + MOON + ".apk").toPath()));

		// Switches to the finished tab.
		screen.findViewById(R.id.btFinished).performClick();
		assertEquals("0.9", ((TextView) row(screen, "太阳赛车").findViewById(R.id.versionName)).getText().toString());
		row(screen, "太阳赛车").findViewById(R.id.btStatus).performClick();
		// A finished row's status button starts the package installer on the file's URI.
		Intent install = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + dir + SUN + ".apk", install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Tapping the row's left part brings up its trash can; tapping that removes the row and
		// the APK, leaving one finished row.
		row(screen, "月光农场").findViewById(R.id.listLeftLayout).performClick();
		row(screen, "月光农场").findViewById(R.id.ivTrashcan).performClick();
		assertNull(row(screen, "月光农场"));
		assertFalse(new File(dir + MOON + ".apk").exists());
		assertEquals(1, rows(DmService.FINISH).size());
	}

	// ---- the phone's side

	/** What the phone's package parser reads from a downloaded APK (Robolectric parses none). */
	static PackageInfo packageInfo(String pkg, int versionCode, String versionName) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionCode = versionCode;
		pi.versionName = versionName;
		return pi;
	}

	/**
	 * Sets each network's state; the active network is wifi if up, else mobile if up, else none.
	 */
	void network(boolean wifi, boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo w = networkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		NetworkInfo m = networkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, w);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, m);
		shadowOf(cm).setActiveNetworkInfo(wifi ? w : mobile ? m : null);
	}

	private static NetworkInfo networkInfo(int type, boolean connected) {
		// Only the type and the connected flag vary; the subtype is 0 and the network is marked
		// available.
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	List<AppInfoBean> rows(int status) {
		return AppDatabaseManager.getInstance(app).selectByStatus(status);
	}

	/** The row of the screen's list that shows this app, as the list lays it out; null if none. */
	static View row(DmActivity screen, String appName) {
		ListView list = screen.findViewById(R.id.downloadListView);
		// The list is measured and laid out at 480x1600 so that it creates its child rows; without
		// a layout pass it has none to search.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		// A hidden list gives null, the same as an app that is not listed.
		for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (appName.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
				return row;
			}
		}
		return null;
	}

	static String state(View row) {
		return ((TextView) row.findViewById(R.id.percentageText)).getText().toString();
	}

	/** Opens the download screen from the portal's download button, bound to the running service. */
	ActivityController<DmActivity> openDownloadScreen(RalnevanActivity portal, ServiceController<DmService> dm) {
		portal.findViewById(R.id.download_button).performClick();
		Intent intent = shadowOf(portal).getNextStartedActivity();
		// The download button must start DmActivity.
		assertEquals(new ComponentName(app, DmActivity.class), intent.getComponent());
		// Android calls onBind when the screen binds, and hands the binder to the screen.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DmService.class),
				dm.get().onBind(new Intent(app, DmService.class)));
		// The screen is built after the binding is set, so its bind gets the service's binder.
		ActivityController<DmActivity> screen = Robolectric.buildActivity(DmActivity.class, intent).setup();
		// A short idle lets the service connection's callback run.
		Host.idleFor(100);
		return screen;
	}

	/** The live threads of the screens' image request queues. */
	static int dispatcherThreads() {
		int count = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Volley dispatcher threads are counted across the whole JVM, which is why callers
			// compare against a count taken earlier.
			count += t.isAlive() && (t instanceof NetworkDispatcher || t instanceof CacheDispatcher) ? 1 : 0;
		}
		return count;
	}

	/** Opens the community portal at a page of the local server, as a game's link does. */
	static RalnevanActivity openPortal(GameActivity game, String path) {
		LaunchDashBoardItem.launchDashboardURL("http://localhost:8888" + path, false);
		Intent intent = shadowOf(game).getNextStartedActivity();
		return Robolectric.buildActivity(RalnevanActivity.class, intent).setup().get();
	}

	/** The next start of the download service (other services the SDK starts are passed over). */
	Intent takeStartedService() {
		// An array, so the lambda can set the start it finds.
		Intent[] started = new Intent[1];
		ComponentName dm = new ComponentName(app, DmService.class);
		Host.idleUntil("the download service start", () -> {
			Intent next;
			// Drains every queued start on each poll; the last DmService start wins and the others
			// are dropped.
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				if (dm.equals(next.getComponent())) {
					started[0] = next;
				}
			}
			return started[0] != null;
		}, 10000);
		return started[0];
	}

	Notification notification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The downloading notification is looked up under the id DmNotification.TYPE_DOWNLOADING;
		// null while there is none.
		return shadowOf(nm).getNotification(DmNotification.TYPE_DOWNLOADING);
	}

	View notificationView() {
		// Applies the RemoteViews into a FrameLayout so its text and progress views can be read.
		return notification().contentView.apply(app, new FrameLayout(app));
	}

	String notificationText() {
		Notification n = notification();
		// Null until the notification exists, so waits can compare against it directly.
		return n == null ? null
				: ((TextView) notificationView().findViewById(R.id.notification_textview)).getText().toString();
	}
}
