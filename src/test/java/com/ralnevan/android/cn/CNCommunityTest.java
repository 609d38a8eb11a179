/*
 * Tests the community portal end to end under Robolectric. Each test signs a user in through Host
 * and opens the portal from the game with openHome or startPortal. It then loads command links or
 * local-server paths into the portal's WebView and checks the intents, dialogs, toasts, files and
 * game callbacks that follow. The helpers share the game and portalController fields, so openHome
 * must run before installApp is called or the portal's lifecycle is driven. Effects arrive after
 * the main looper runs, so almost every check waits with Host.idleUntil rather than reading state
 * at once.
 */
package com.ralnevan.android.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cn.ralnevan.g12000126.uc.R;

import com.alipay.android.app.pay.PayTask;
import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.cn.downloadmanager.AppDatabaseManager;
import com.ralnevan.android.cn.downloadmanager.DmService;
import com.ralnevan.android.cn.sydelix.androidpn.client.NotifacationQueue;
import com.ralnevan.android.iab.Billing;
import com.ralnevan.android.social.common.Service;
import com.sydelix.ralnevan.RalnevanPayActivity;

import example.BrowserWebView;
import example.GameActivity;
import example.Host;

/**
 * The community portal (RalnevanActivity) and the commands its pages send to
 * CNCommunityWebViewClient, from the game's side: the game opens the portal, a page ends in a
 * command, and what the command does shows on the screen, in the started intents and at the game.
 */
@RunWith(RobolectricTestRunner.class)
public class CNCommunityTest {
	/**
	 * Base address that follow puts in front of every path, and that the assertions compare loaded
	 * URLs against, so it must equal the address the portal's pages are loaded from.
	 */
	static final String WEB = "http://localhost:8888";

	/**
	 * Set by openHome. installApp registers apps on its package manager, and tests read the
	 * intents it started, so it is null until openHome has run.
	 */
	private GameActivity game;
	/**
	 * Replaced by each startPortal call, so it always drives the most recently built portal; tests
	 * use it to pause, stop and destroy that portal as the system would after finish.
	 */
	private ActivityController<RalnevanActivity> portalController;

	/** Signs in, opens the portal's home page from the game and waits until it shows. */
	private RalnevanActivity openHome(String userId) throws Exception {
		// The game activity is kept in the field so that later helpers and assertions see the same
		// instance that received the login.
		game = Host.loggedIn(userId).get();
		// The portal is not running after this call; it only appears as a started-activity intent
		// on the game's shadow, which startPortal turns into a live activity.
		Service.openHomePage();
		RalnevanActivity portal = startPortal(shadowOf(game).getNextStartedActivity());
		// Page content stays null until a page has been rendered into the shadowed browser, so a
		// non-null value marks the home page as loaded.
		Host.idleUntil("the home page", () -> content(portal) != null, 10000);
		return portal;
	}

	/** The portal as the system starts it from the intent; {@link #portalController} drives its lifecycle. */
	RalnevanActivity startPortal(Intent intent) {
		// Checks that the recorded intent targets the portal before building it, so a wrong next
		// intent fails here instead of later as a puzzling error.
		assertEquals(RalnevanActivity.class.getName(), intent.getComponent().getClassName());
		// setup runs create, start, postCreate, resume and visible, which puts the portal in the
		// foreground like an activity the system launched.
		portalController = Robolectric.buildActivity(RalnevanActivity.class, intent).setup();
		return portalController.get();
	}

	/**
	 * Every other page helper reaches the page through this lookup of the portal's web_view id.
	 */
	static WebView webView(Activity portal) {
		return portal.findViewById(R.id.web_view);
	}

	static String content(Activity portal) {
		// Shadow.extract returns the BrowserWebView shadow bound to the WebView; its pageContent
		// holds the rendered page and is null before any page loads, which openHome relies on.
		BrowserWebView browser = Shadow.extract(webView(portal));
		return browser.pageContent;
	}

	static String lastLoaded(Activity portal) {
		// Returns the last URL given to loadUrl, including the javascript: URLs the portal uses to
		// answer the page, which is how the can_launch and call_keyboard answers are read.
		return shadowOf(webView(portal)).getLastLoadedUrl();
	}

	/** The page at this path is loaded in the portal, as a link on the current page does. */
	static void follow(Activity portal, String path) {
		// The portal handles the page's response, and any command that follows from it, just as it
		// would for a tapped link.
		webView(portal).loadUrl(WEB + path);
	}

	/** A link whose script sends this command. */
	static void command(Activity portal, String command) {
		// The command is URL-encoded because it carries its own query and fragment, so its ?, &
		// and # stay inside the to value instead of splitting the /_nav query.
		follow(portal, "/_nav?to=" + encode(command));
	}

	static String encode(String s) {
		// Uses form encoding, so spaces become + and non-ASCII text such as Chinese is sent as
		// UTF-8 percent escapes.
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static void click(AlertDialog dialog, int button) {
		// The short idle lets the button's handler, and anything it posts to the main looper, run
		// before the caller checks the outcome.
		dialog.getButton(button).performClick();
		Host.idleFor(100);
	}

	static AlertDialog dialogSaying(String text) {
		// Accepts only a dialog that is still showing and has exactly this message, so an earlier
		// dismissed dialog with the same text that is still the latest does not end the wait.
		Host.idleUntil("a dialog saying " + text, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && text.equals(String.valueOf(shadowOf(d).getMessage()));
		}, 10000);
		// Read again after the wait; this is the dialog the condition accepted unless another
		// dialog appeared in between.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** An app whose activity opens URLs of the scheme. */
	void installApp(String packageName, String scheme) {
		// The activity name only has to be unique, so .Main is appended to the package name.
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		// Registering the activity and its ACTION_VIEW filter makes the scheme resolvable on the
		// game's package manager, which the out and can_launch commands check against.
		shadowOf(game.getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(game.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	@Test
	public void portalShowsHomeAndOpensTheBrowserAndOtherApps() throws Exception {
		RalnevanActivity portal = openHome("1001");
		assertEquals(WEB + "/", lastLoaded(portal));
		assertTrue(content(portal).contains("zhangsan的社区"));
		assertTrue(content(portal).contains("李四"));

		command(portal, "ngcore:///out_browser?url=" + encode("http://example.org/news"));
		// out_browser starts its view intent from the portal, while out and game_launch below
		// start from the game, so each wait watches a different shadow.
		Host.idleUntil("the browser", () -> shadowOf(portal).peekNextStartedActivity() != null, 10000);
		Intent browser = shadowOf(portal).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.org/news", browser.getDataString());

		// Another app: started from the game on the first listed package that is installed.
		installApp("com.other.game", "othergame");
		// com.missing is never installed, so the first installed package in the list is
		// com.other.game, and the started intent is bound to that package.
		command(portal, "ngcore:///out?url=" + encode("othergame://open?from=portal") + "&packages=com.missing:com.other.game");
		Host.idleUntil("the other app", () -> shadowOf(game).peekNextStartedActivity() != null, 10000);
		Intent other = shadowOf(game).getNextStartedActivity();
		assertEquals("com.other.game", other.getPackage());
		assertEquals("othergame://open?from=portal", other.getDataString());

		// can_launch answers the page: the position of the first installed package, 0 for none.
		command(portal, "ngcore:///can_launch?url=" + encode("othergame://x") + "&packages=com.missing:com.other.game");
		// Traced: com.missing is absent and com.other.game, second in the list, is installed, so
		// the answer is 2; the next command names an action nothing resolves, so the answer is 0.
		Host.idleUntil("can_launch(2)", () -> "javascript:can_launch(2);".equals(lastLoaded(portal)), 10000);
		command(portal, "ngcore:///can_launch?action=cn.other.NOTHING");
		Host.idleUntil("can_launch(0)", () -> "javascript:can_launch(0);".equals(lastLoaded(portal)), 10000);

		// The launch goes out from the game rather than the portal, and it must carry
		// FLAG_ACTIVITY_NEW_TASK, as checked below.
		command(portal, "ngcore:///game_launch?action=com.other.game.START");
		Host.idleUntil("the game launch", () -> shadowOf(game).peekNextStartedActivity() != null, 10000);
		Intent launch = shadowOf(game).getNextStartedActivity();
		assertEquals("com.other.game.START", launch.getAction());
		assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// This game's own scheme closes the portal and brings the game back.
		command(portal, "ngcore:///out?url=" + encode("ralnevan-cn-" + GameActivity.APP_ID + "://start"));
		Host.idleUntil("the portal closing", portal::isFinishing, 10000);
		assertEquals(GameActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pickedUsersReachTheListenersAndCloseThePortalWhileNewViewLoadsInPlace() throws Exception {
		RalnevanActivity portal = openHome("1001");
		// Heard records controller events as strings; it is registered before the commands so that
		// the pick and the dismiss are captured in order.
		CNWebDialogTest.Heard heard = new CNWebDialogTest.Heard();
		WebDialogController.getInstance().addListener(heard);

		// The target follows #url= rather than a query parameter; the profile then loads inside
		// the same portal, which is why the portal is still running afterwards.
		command(portal, "ngcore:///open_with_new_view#url=" + encode(WEB + "/_u?u=1003"));
		Host.idleUntil("the profile", () -> content(portal).contains("王五"), 10000);
		assertFalse(portal.isFinishing());

		// Two ids are picked, but the expected event carries only the first one, 1005, and the
		// portal finishes right after the pick.
		follow(portal, "/_pick_friends?ids=1005,1009");
		Host.idleUntil("the picked users", () -> !heard.events.isEmpty(), 10000);
		assertEquals(List.of("command users_picked {user_ids=1005}"), heard.events);
		assertTrue(portal.isFinishing());
		// The system destroys the finished portal: the listeners and the game hear it closed.
		portalController.pause().stop().destroy();
		assertEquals(List.of("command users_picked {user_ids=1005}", "dismiss"), heard.events);
		assertTrue(GameActivity.received.contains("onDashboardClose()"));
	}

	static List<String> startedServices(Activity activity) {
		List<String> started = new ArrayList<String>();
		// Drains the queue of started services, so a second call returns only the services started
		// since the first; an intent with no component would throw here.
		for (Intent i = shadowOf(activity).getNextStartedService(); i != null; i = shadowOf(activity).getNextStartedService()) {
			started.add(i.getComponent().getClassName());
		}
		return started;
	}

	static String tokenFile() throws Exception {
		// The file sits under external storage at GlobalVAR.TOKEN_PATH, so callers must mount
		// storage first; a missing file makes readAllBytes throw.
		return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory()
				+ GlobalVAR.TOKEN_PATH + "ralnevan.native.tn").toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void switchAccountAndLogoutCloseThePortalAndReturnToTheGame() throws Exception {
		// Mounting external storage lets the saved token be written and later read back by
		// tokenFile.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RalnevanActivity portal = openHome("1001");
		follow(portal, "/_switch_account?login_id=1002&password=pass1002");
		AlertDialog switched = dialogSaying("账号已切换，请重新进入游戏。");
		assertEquals("切换账号", shadowOf(switched).getTitle().toString());
		// The token file must already name user 1002 by the time the switch dialog shows, before
		// any button is pressed.
		assertTrue(tokenFile().contains("\"user_id\":\"1002\"") && tokenFile().contains("\"nickname\":\"lisi\""));
		click(switched, DialogInterface.BUTTON_POSITIVE);
		assertTrue(portal.isFinishing());
		assertTrue(GameActivity.received.contains("onSwitchAccount()"));

		// Logout from a portal page closes every portal that is open, after the person confirms.
		Service.openHomePage();
		// The home portal is started from the game; the profile portal below is started from that
		// first portal, so logout has to finish both portals.
		RalnevanActivity first = startPortal(shadowOf(game).getNextStartedActivity());
		LaunchDashBoardItem.launchDashboardURL(WEB + "/_u?u=1003", false);
		RalnevanActivity second = startPortal(shadowOf(first).getNextStartedActivity());
		Host.idleUntil("the profile", () -> content(second) != null, 10000);
		command(second, "ngcore:///logout");
		// The negative button cancels the logout: the portal stays open, and the second logout
		// command prompts again.
		click(dialogSaying("确定要退出登录吗？"), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(second.isFinishing());
		command(second, "ngcore:///logout");
		AlertDialog logout = dialogSaying("确定要退出登录吗？");
		assertEquals("提示", shadowOf(logout).getTitle().toString());
		click(logout, DialogInterface.BUTTON_POSITIVE);
		assertTrue(second.isFinishing() && first.isFinishing());
		assertTrue(GameActivity.received.contains("onLoginRequired()"));
		// After a confirmed logout, the token file holds a deleted marker and no cookie is left
		// for the server's address.
		assertTrue(tokenFile().contains("\"token\":\"deleted\""));
		assertNull(CookieManager.getInstance().getCookie(WEB));
	}

	@Test
	public void commandsHandOnToUploaderDownloadsBannerShareAndInput() throws Exception {
		// A new process: no database or banner of an earlier test is left.
		ReflectionHelpers.setStaticField(AppDatabaseManager.class, "adm", null);
		ReflectionHelpers.setStaticField(NotifacationQueue.class, "instance", null);
		RalnevanActivity portal = openHome("1001");

		// type=1 makes the uploader offer a choice; item 1 of that choice starts a chooser for
		// result.
		command(portal, "ngcore:///data_uploader?type=1&upload_url=" + encode(WEB + "/_upload"));
		Host.idleUntil("the picture choice", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The started intent is a chooser, and the actual pick intent is wrapped inside it under
		// EXTRA_INTENT.
		Intent pick = shadowOf(portal).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

		// On the mobile network the download waits for the person's yes.
		follow(portal, "/_app_download?app_id=12000201");
		// Robolectric reports a connected mobile network by default, which is why the download
		// asks for confirmation first.
		click(dialogSaying("当前使用移动网络，确定要下载吗？"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("已加入下载任务", ShadowToast.getTextOfLatestToast());
		// startedServices drains the queue, so this check consumes the DmService start.
		assertTrue(startedServices(portal).contains(DmService.class.getName()));
		String apk = WEB + "/apk/com.example.starvoyage.apk?affcode=dm01";
		// The database row is looked up by the exact apk URL including its affcode, so any change
		// in how that URL is built breaks the lookup.
		assertEquals("星际远航", AppDatabaseManager.getInstance(portal).selectByUrl(apk).get(0).getAppName());
		Host.idleUntil("the download button", () -> portal.findViewById(R.id.download_button).getVisibility() == View.VISIBLE, 10000);

		// push_toast shows the text in a banner, and _mUrl is the page the banner opens when
		// tapped.
		command(portal, "ngcore:///push_toast?text=" + encode("好友送你一份礼物") + "&_mUrl=" + encode(WEB + "/_u?u=1002"));
		Host.idleUntil("the banner", () -> {
			TextView text = portal.findViewById(R.id.notification_text);
			return text != null && "好友送你一份礼物".equals(text.getText().toString());
		}, 10000);
		// Clears earlier starts so that the next started activity read below is the one opened by
		// the banner.
		shadowOf(portal).clearNextStartedActivities();
		((View) portal.findViewById(R.id.notification_text).getParent()).performClick();
		assertEquals(WEB + "/_u?u=1002", shadowOf(portal).getNextStartedActivity().getStringExtra(RalnevanActivity.EXTRA_URL));

		command(portal, "ngcore:///invite_channel");
		Host.idleUntil("the share", () -> shadowOf(portal).peekNextStartedActivity() != null, 10000);
		Intent chooser = shadowOf(portal).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String link = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
		// The invite link must start with /_invite and a device_id, then end with the game id, the
		// uc aff code and the signed-in user 1001, in that order.
		assertTrue(link, link.startsWith(WEB + "/_invite?device_id=") && link.endsWith("&game_id=" + GameActivity.APP_ID + "&aff_code=uc&user_id=1001"));

		// The input layout shows prefilled with default; on done, the page's cb function is called
		// with the typed text and the from value, and the layout hides again.
		command(portal, "ngcore:///call_keyboard?cb=setNick&default=" + encode("张三") + "&from=nickname");
		EditText input = portal.findViewById(R.id.ralnevan_input_edit);
		Host.idleUntil("the input", () -> portal.findViewById(R.id.ralnevan_input_layout).getVisibility() == View.VISIBLE, 10000);
		assertEquals("张三", input.getText().toString());
		input.setText("小张");
		// Sending IME_ACTION_DONE acts as the done key and triggers the javascript answer checked
		// below.
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("javascript:setNick(\"小张\",\"nickname\");", lastLoaded(portal));
		assertEquals(View.GONE, portal.findViewById(R.id.ralnevan_input_layout).getVisibility());
	}

	/** The shop page's payment: the payment activity the portal starts, as the system starts it. */
	static ShadowActivity.IntentForResult pay(Activity portal, String path) {
		follow(portal, path);
		Host.idleUntil("the payment", () -> shadowOf(portal).peekNextStartedActivityForResult() != null, 10000);
		ShadowActivity.IntentForResult started = shadowOf(portal).getNextStartedActivityForResult();
		// Robolectric only records the start, so the payment activity is built and set up from the
		// recorded intent to run its payment; the record is returned for its request code and
		// extras.
		Robolectric.buildActivity(RalnevanPayActivity.class, started.intent).setup();
		return started;
	}

	@Test
	public void shopPaymentsEndPaidOrUnpaid() throws Exception {
		// Clears Billing's static instance so that no billing state from an earlier test carries
		// over.
		ReflectionHelpers.setStaticField(Billing.class, "sInstance", null);
		RalnevanActivity portal = openHome("1004");
		// Drops the home page's earlier starts so that pay reads the payment start.
		shadowOf(portal).clearNextStartedActivities();
		ShadowActivity.IntentForResult alliance = pay(portal, "/_coin_buy?product_id=coin_60&type=alliance");
		assertEquals(1, alliance.requestCode);
		assertEquals(new ComponentName(portal, "com.sydelix.ralnevan.RalnevanPayActivity"), alliance.intent.getComponent());
		// With no test answer set, PayTask ends unpaid, so the alliance payment shows the failure
		// dialog.
		click(dialogSaying("支付失败。"), DialogInterface.BUTTON_POSITIVE);
		PayTask.setTestAnswer(PayTask.Answer.PAID);
		try {
			pay(portal, "/_coin_buy?product_id=coin_300&type=platform");
			click(dialogSaying("支付成功！"), DialogInterface.BUTTON_POSITIVE);
		} finally {
			// Restores the default answer even if the wait fails, so later payments and tests end
			// unpaid.
			PayTask.setTestAnswer(null);
		}
		// UnionPay gets the mode it needs.
		Intent platform = pay(portal, "/_coin_buy?product_id=coin_300&type=platform&pay=2").intent;
		// Both extras are read back from the recorded intent: payType follows the pay parameter,
		// and mode is set to 00.
		assertEquals("2", platform.getStringExtra("payType"));
		assertEquals("00", platform.getStringExtra("mode"));

		shadowOf(portal).clearNextStartedActivities();
		// The action and url come from the command; the portal starts that action itself and
		// passes the url as an extra.
		command(portal, "ngcore:///launch_aliyunpay?action=com.aliyun.intent.CLOUDAPP_LAUNCH&url=" + encode("http://yun.example/app/7"));
		Host.idleUntil("the aliyun payment", () -> shadowOf(portal).peekNextStartedActivity() != null, 10000);
		Intent aliyun = shadowOf(portal).getNextStartedActivity();
		assertEquals("com.aliyun.intent.CLOUDAPP_LAUNCH", aliyun.getAction());
		assertEquals("http://yun.example/app/7", aliyun.getStringExtra("url"));

		// No Play billing here: the purchase is refused and no success page follows.
		follow(portal, "/_coin_buy?product_id=coin_60");
		AlertDialog refused = dialogSaying("本设备不支持应用内购买。");
		assertEquals("无法购买", shadowOf(refused).getTitle().toString());
		click(refused, DialogInterface.BUTTON_POSITIVE);
		assertEquals(WEB + "/_coin_buy?product_id=coin_60", lastLoaded(portal));
		follow(portal, "/_coin_vc_done");
		Host.idleUntil("the orders", () -> content(portal).contains("购买结果"), 10000);
		// The paid order is no longer open.
		assertTrue(content(portal), content(portal).contains("未支付的订单 3 笔"));
	}
}
