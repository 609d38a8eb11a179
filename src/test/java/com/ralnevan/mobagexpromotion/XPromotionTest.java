package com.ralnevan.mobagexpromotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.ralnevan.g12000126.uc.R;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.mobagexpromotion.data.LoadNativeData;
import com.ralnevan.mobagexpromotion.data.MXPController;
import com.ralnevan.mobagexpromotion.data.MXPDataContaint;
import com.ralnevan.mobagexpromotion.data.ServerData;
import com.ralnevan.mobagexpromotion.db.DBFetcher;
import com.ralnevan.mobagexpromotion.db.DBHelper;
import com.ralnevan.mobagexpromotion.db.entity.PromotionEntity;
import com.ralnevan.mobagexpromotion.entity.ButtonBean;
import com.ralnevan.mobagexpromotion.entity.CreativeBean;
import com.ralnevan.mobagexpromotion.entity.IconBean;
import com.ralnevan.mobagexpromotion.entity.PromotionBean;
import com.ralnevan.mobagexpromotion.utils.MXPImageLoader;
import com.ralnevan.mobagexpromotion.utils.MXPPreferencesUtils;
import com.ralnevan.mobagexpromotion.view.DialogAdDialog;
import com.ralnevan.mobagexpromotion.view.FullScreenAdDialog;
import com.ralnevan.mobagexpromotion.webview.PromotionMainActivity;

import example.GameActivity;
import example.Host;
import localserver.LocalServer;

/** Cross-promotion in a game against the local promotion server. */
@RunWith(RobolectricTestRunner.class)
public class XPromotionTest {
	/** The setting that points the promotion host at this machine. */
	static final String HOST = "http://localhost:8888/promotion/";

	@Test
	public void initFetchesStoresSortsAndCachesTheFeed() throws Exception {
		GameActivity game = startWithPromotion().get();
		awaitFeedAndImages(game);
		LocalServer.Request feed = feedRequests().get(0);
		assertEquals("12000126", feed.query.get("gameId"));
		assertEquals("uc", feed.query.get("affcode"));
		assertEquals("1001", feed.query.get("userId"));
		assertEquals(String.valueOf(game.getResources().getDisplayMetrics().widthPixels), feed.query.get("screenWidth"));
		assertEquals(List.of("p_exit_full", "p_resume_dialog", "p_start_popup", "p_manual_icons", "p_manual_light",
				"p_manual_heavy"), DBFetcher.getInstance(game).getPromotions().stream().map(PromotionEntity::getId)
						.collect(Collectors.toList()));
		assertEquals(List.of("p_exit_full"), ids(MXPDataContaint.exitDataList));
		assertEquals(List.of("p_start_popup"), ids(MXPDataContaint.startDataList));
		assertEquals(List.of("p_resume_dialog"), ids(MXPDataContaint.resumeDataList));
		assertEquals(List.of("p_manual_icons", "p_manual_light", "p_manual_heavy"), ids(MXPDataContaint.manualDataList));
		assertEquals(2, MXPDataContaint.resumeDataList.get(0).getCreative().get(0).getButton_list().size());
		assertEquals(imageUrls(), server().received("/promotion/img").stream()
				.map(r -> HOST + "img?" + r.rawQuery).collect(Collectors.toSet()));

		// The game starts again: the stored feed and the cached images are loaded back, the
		// server is not asked.
		freshProcess();
		GameActivity again = Host.startGame("CN", null).get();
		configure().initalization(again);
		assertEquals(List.of("p_manual_icons", "p_manual_light", "p_manual_heavy"), ids(MXPDataContaint.manualDataList));
		awaitFeedAndImages(again);
		assertEquals(0, feedRequests().size());
		assertEquals(0, server().received("/promotion/img").size());
	}

	@Test
	public void errorCodeKeepsStoredDataAndRefetchReplacesIt() throws Exception {
		GameActivity game = startWithPromotion().get();
		awaitFeedAndImages(game);
		// The server does not know the player (2001): only logged, the stored feed stays.
		RalnevanXPromotion.getInstance().setUserId("9999");
		ServerData.loadPromotionsFromServer(game);
		Host.idleUntil("the second request", () -> feedRequests().size() == 2, 10000);
		Host.idleFor(1000);
		assertEquals(6, DBFetcher.getInstance(game).getPromotions().size());
		assertTrue(MXPPreferencesUtils.isDataExist(game));

		// The server drops a promotion: the next fetch replaces what is stored.
		JSONObject games = server().data.seed.getJSONObject("promotion").getJSONObject("promotions");
		JSONArray feed = games.getJSONArray("12000126");
		JSONArray fewer = new JSONArray();
		for (int i = 0; i < feed.length(); i++) {
			if (!feed.getJSONObject(i).getString("id").equals("p_manual_light")) {
				fewer.put(feed.get(i));
			}
		}
		games.put("12000126", fewer);
		try {
			RalnevanXPromotion.getInstance().setUserId("1001");
			ServerData.loadPromotionsFromServer(game);
			Host.idleUntil("the new feed", () -> MXPDataContaint.manualDataList != null
					&& ids(MXPDataContaint.manualDataList).equals(List.of("p_manual_icons", "p_manual_heavy")), 10000);
		} finally {
			games.put("12000126", feed);
		}
		assertNull(DBFetcher.getInstance(game).getPromotionById("p_manual_light"));
		assertEquals(5, DBFetcher.getInstance(game).getPromotions().size());

		// The campaigns are paused (promotions without creatives): none of the old ads is left to show.
		JSONArray paused = new JSONArray();
		for (int i = 0; i < feed.length(); i++) {
			paused.put(new JSONObject(feed.getJSONObject(i).toString()).put("creative", new JSONArray()));
		}
		games.put("12000126", paused);
		try {
			ServerData.loadPromotionsFromServer(game);
			Host.idleUntil("the paused feed", () -> MXPDataContaint.promotionDataList.isEmpty(), 10000);
		} finally {
			games.put("12000126", feed);
		}
		assertNull(MXPDataContaint.manualDataList);
	}

	@Test
	public void serviceRefetchesWhenTheLoadIntervalIsOverAndStopsWithTheGame() throws Exception {
		ActivityController<GameActivity> game = startWithPromotion();
		awaitFeedAndImages(game.get());
		Intent started = null;
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null;) {
			started = DataControlService.ACTION.equals(i.getAction()) ? i : started;
		}
		assertNotNull(started);
		// Android's part: it runs the service, whose first check comes two minutes later.
		ServiceController<DataControlService> service = Robolectric.buildService(DataControlService.class, started)
				.create().startCommand(0, 1);
		lastLoadMinutesAgo(31);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		Host.idleUntil("the refetch", () -> feedRequests().size() == 2, 10000);

		// The game ends: the service is told to stop and fetches no more.
		game.pause().stop().destroy();
		assertEquals(DataControlService.ACTION, shadowOf(app()).getNextStoppedService().getAction());
		service.destroy();
		lastLoadMinutesAgo(31);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(40));
		Host.idleFor(1000);
		assertEquals(2, feedRequests().size());
	}

	@Test
	public void eachAdShowsWhenItsTriggerComes() throws Exception {
		ActivityController<GameActivity> controller = startWithPromotion();
		GameActivity game = controller.get();
		awaitFeedAndImages(game);

		// Back in the game (resume): the dialog ad, its image, close button and two buttons.
		controller.pause().resume();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof DialogAdDialog && dialog.isShowing());
		ViewGroup box = dialog.findViewById(R.id.dialog_ad_main);
		assertEquals(4, box.getChildCount());
		box.getChildAt(1).performClick();
		assertFalse(dialog.isShowing());

		// The first screen gets the focus (start): the popup; closed by hand before its 8 s are up.
		RalnevanXPromotion.getInstance().onResume(game, true, false, false);
		Ralnevan.onWindowFocusChanged(true);
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ViewGroup pop = popup.getContentView().findViewById(R.id.popup_ad_main);
		assertEquals(2, pop.getChildCount());
		pop.getChildAt(1).performClick();
		assertFalse(popup.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));

		// Exit: the full-screen ad; its close button shows after 2 s.
		RalnevanXPromotion.getInstance().requestExitAD(game);
		Dialog full = ShadowDialog.getLatestDialog();
		assertTrue(full instanceof FullScreenAdDialog && full.isShowing());
		View close = full.findViewById(R.id.close_btn);
		assertEquals(View.INVISIBLE, close.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, close.getVisibility());
		close.performClick();
		assertFalse(full.isShowing());

		// Asked for by the game: the icon list, gone by itself after 6 s.
		RalnevanXPromotion.getInstance().requestManualAD(game, 3);
		PopupWindow icons = shadowOf(app()).getLatestPopupWindow();
		assertTrue(icons != popup && icons.isShowing());
		assertEquals(3, ((ViewGroup) icons.getContentView().findViewById(R.id.promotion_icons_mian)).getChildCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertFalse(icons.isShowing());
		Host.idleUntil("the shows recorded", () -> statistics("1").size() == 4, 10000);
		assertEquals(List.of("p_resume_dialog", "p_start_popup", "p_exit_full", "p_manual_icons"),
				statistics("1").stream().map(r -> r.query.get("promotionId")).collect(Collectors.toList()));
	}

	@Test
	public void aFirstScreenThatIsAlsoAMiddleOneGetsResumeAdsAfterItsStart() throws Exception {
		GameActivity game = startWithPromotion().get();
		awaitFeedAndImages(game);
		// Its first resume is the start's (the start popup comes with a focus only), the later ones get the resume ad.
		RalnevanXPromotion.getInstance().onResume(game, true, true, false);
		assertFalse(ShadowDialog.getLatestDialog() instanceof DialogAdDialog);
		RalnevanXPromotion.getInstance().onResume(game, true, true, false);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogAdDialog);
	}

	@Test
	public void intervalsImmunityAndCooldownHoldAdsBack() throws Exception {
		freshProcess();
		ActivityController<GameActivity> controller = Host.startGame("CN", null);
		GameActivity game = controller.get();
		// The game asks for ten minutes without ads after its first start.
		RalnevanXPromotion promotion = configure();
		promotion.setImmunity(10);
		promotion.initalization(game);
		awaitFeedAndImages(game);
		controller.pause().resume();
		promotion.requestManualAD(game);
		assertFalse(ShadowDialog.getLatestDialog() instanceof DialogAdDialog);
		assertFalse(ShadowDialog.getLatestDialog() instanceof FullScreenAdDialog);
		assertNull(shadowOf(app()).getLatestPopupWindow());

		// Immunity over, at most one resume ad in five minutes.
		promotion.setImmunity(0);
		promotion.setOnResumeInterval(5);
		controller.pause().resume();
		Dialog first = ShadowDialog.getLatestDialog();
		assertTrue(first instanceof DialogAdDialog);
		first.dismiss();
		controller.pause().resume();
		assertTrue(ShadowDialog.getLatestDialog() == first);

		// The popup cools down for an hour after it was shown.
		promotion.onResume(game, true, false, false);
		Ralnevan.onWindowFocusChanged(true);
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.dismiss();
		Ralnevan.onWindowFocusChanged(true);
		assertTrue(shadowOf(app()).getLatestPopupWindow() == popup && !popup.isShowing());
	}

	@Test
	public void thePickFollowsTheWeights() throws Exception {
		GameActivity game = startWithPromotion().get();
		awaitFeedAndImages(game);
		for (int i = 0; i < 200; i++) {
			RalnevanXPromotion.getInstance().requestManualAD(game, 0);
		}
		Host.idleUntil("the shows recorded", () -> statistics("1").size() == 200, 60000);
		long heavy = statistics("1").stream().filter(r -> r.query.get("promotionId").equals("p_manual_heavy")).count();
		// Weights 9 and 1: the heavy one most times, the light one at times.
		assertTrue("heavy " + heavy, heavy >= 150 && heavy < 200);
	}

	@Test
	public void aTapOpensWhatItsOpenTypeSaysAndIsRecorded() throws Exception {
		ActivityController<GameActivity> controller = startWithPromotion();
		GameActivity game = controller.get();
		awaitFeedAndImages(game);

		// The dialog's download button (open type 1) goes to the market.
		controller.pause().resume();
		ViewGroup box = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ad_main);
		box.getChildAt(2).performClick();
		Intent market = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=cn.ralnevan.g20002", market.getDataString());

		// An icon of the icon list opens another game's app.
		RalnevanXPromotion.getInstance().requestManualAD(game, 3);
		ViewGroup icons = shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.promotion_icons_mian);
		icons.getChildAt(1).performClick();
		assertEquals("ralnevan20004://open", shadowOf(game).getNextStartedActivity().getDataString());

		// The full-screen ad (open type 0) opens the promotion page, whose download link leads out
		// to the browser with the campaign and the signature.
		RalnevanXPromotion.getInstance().requestExitAD(game);
		ShadowDialog.getLatestDialog().findViewById(R.id.full_screen_img).performClick();
		Intent page = shadowOf(game).getNextStartedActivity();
		assertEquals(PromotionMainActivity.class.getName(), page.getComponent().getClassName());
		PromotionMainActivity main = Robolectric.buildActivity(PromotionMainActivity.class, page).setup().get();
		Host.idleUntil("the download link", () -> shadowOf(main).peekNextStartedActivity() != null, 10000);
		String sig = md5(GameActivity.CONSUMER_SECRET + "12000126" + "uc" + "1001"
				+ new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
		assertEquals("http://localhost:8888/promotion/download?game=20001&utm_source=xpromotion&utm_medium=12000126"
				+ "&utm_aff=uc&utm_campaign=c_exit_full&ralnevan_id=1001&sig=" + sig,
				shadowOf(main).getNextStartedActivity().getDataString());
		assertEquals("c_exit_full", server().received("/promotion/game").get(0).query.get("utm_campaign"));

		// A game downloaded from its own site gets the campaign, not the player's id and signature.
		JSONObject starGame = server().data.seed.getJSONObject("promotion").getJSONObject("games").getJSONObject("20001");
		String download = starGame.getString("download");
		starGame.put("download", "http://downloads.example/g20001.apk");
		try {
			PromotionMainActivity own = Robolectric.buildActivity(PromotionMainActivity.class, page).setup().get();
			Host.idleUntil("the outside download link", () -> shadowOf(own).peekNextStartedActivity() != null, 10000);
			assertEquals("http://downloads.example/g20001.apk?utm_source=xpromotion&utm_medium=12000126&utm_aff=uc"
					+ "&utm_campaign=c_exit_full", shadowOf(own).getNextStartedActivity().getDataString());
		} finally {
			starGame.put("download", download);
		}

		// The dialog's other button leads to a game no longer advertised: its page closes.
		controller.pause().resume();
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ad_main)).getChildAt(3).performClick();
		PromotionMainActivity closing = Robolectric
				.buildActivity(PromotionMainActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		Host.idleUntil("the page to close", closing::isFinishing, 10000);

		Host.idleUntil("the clicks recorded", () -> statistics("2").size() == 4, 10000);
		LocalServer.Request click = statistics("2").get(0);
		assertEquals("p_resume_dialog", click.query.get("promotionId"));
		assertEquals("c_resume_dialog", click.query.get("creativeId"));
		assertEquals("market://details?id=cn.ralnevan.g20002", click.query.get("url"));
	}

	/** Leaves no promotion of these tests to show in other tests' games. */
	@After
	public void tearDown() {
		freshProcess();
	}

	/**
	 * A new process for the promotion module: its singletons and static state start afresh (files
	 * and preferences stay).
	 */
	static void freshProcess() {
		ReflectionHelpers.setStaticField(RalnevanXPromotion.class, "pm", null);
		ReflectionHelpers.setStaticField(MXPResource.class, "mInstance", null);
		ReflectionHelpers.setStaticField(MXPImageLoader.class, "imageLoader", null);
		ReflectionHelpers.setStaticField(DBFetcher.class, "dbFetcher", null);
		ReflectionHelpers.setStaticField(DBHelper.class, "mDbHelper", null);
		ReflectionHelpers.setStaticField(DBHelper.class, "oc", null);
		ReflectionHelpers.setStaticField(LoadNativeData.class, "lnd", null);
		MXPDataContaint.recycle();
		MXPDataContaint.resumeDataList = null;
		MXPController.enabled = true;
		MXPController.isDataExist = false;
		MXPController.isInited = false;
		MXPController.activityLiveStatus = 0;
		MXPController.isFirstActivityShowed = false;
		MXPController.immunity = -1;
		MXPController.interval_start = -1;
		MXPController.interval_end = -1;
		MXPController.interval_resume = -1;
		MXPGlobalVAR.userId = null;
		MXPGlobalVAR.gameId = null;
		MXPGlobalVAR.mAffcode = null;
		MXPGlobalVAR.productionConsumerSecret = null;
		MXPGlobalVAR.sandboxConsumerSecret = null;
	}

	/** Starts the game, which sets up cross-promotion against this machine as a game does. */
	static ActivityController<GameActivity> startWithPromotion() throws Exception {
		freshProcess();
		ActivityController<GameActivity> game = Host.startGame("CN", null);
		configure().initalization(game.get());
		return game;
	}

	/** The game's promotion settings: this machine's host, the player and the game's secret. */
	static RalnevanXPromotion configure() {
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		MXPGlobalVAR.host_url = HOST;
		RalnevanXPromotion promotion = RalnevanXPromotion.getInstance();
		promotion.setUserId("1001");
		promotion.setProductionConsumerSecret(GameActivity.CONSUMER_SECRET);
		return promotion;
	}

	/** Waits until the feed is loaded and every image it names is cached. */
	static void awaitFeedAndImages(Context context) {
		Host.idleUntil("the feed", () -> MXPDataContaint.promotionDataList != null, 20000);
		MXPImageLoader loader = MXPImageLoader.getInstance(context);
		Host.idleUntil("the images", () -> imageUrls().stream().allMatch(u -> {
			SoftReference<?> r = loader.getImageCache().get(u);
			return r != null && r.get() != null;
		}), 20000);
	}

	/** The images the loaded feed names. */
	static Set<String> imageUrls() {
		Set<String> urls = new HashSet<String>();
		for (PromotionBean p : MXPDataContaint.promotionDataList) {
			for (CreativeBean c : p.getCreative()) {
				urls.add(c.getImage_url());
				urls.add(c.getClose_btn_url());
				for (ButtonBean b : c.getButton_list() == null ? List.<ButtonBean> of() : c.getButton_list()) {
					urls.add(b.getImage_url());
				}
				for (IconBean i : c.getIcon_list() == null ? List.<IconBean> of() : c.getIcon_list()) {
					urls.add(i.getImage_url());
				}
			}
		}
		urls.remove(null);
		return urls;
	}

	static List<String> ids(List<PromotionBean> list) {
		assertNotNull(list);
		return list.stream().map(PromotionBean::getId).collect(Collectors.toList());
	}

	static LocalServer server() {
		try {
			return LocalServer.start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The feed requests the server received (the SDK's URL has a double slash). */
	static List<LocalServer.Request> feedRequests() {
		List<LocalServer.Request> all = new ArrayList<LocalServer.Request>(server().received("/promotion/getpromotion"));
		all.addAll(server().received("/promotion//getpromotion"));
		return all;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The statistics requests of an action (1 show, 2 click), oldest first. */
	static List<LocalServer.Request> statistics(String action) {
		return server().received("/promotion/statistics").stream().filter(r -> action.equals(r.query.get("action")))
				.collect(Collectors.toList());
	}

	/** The game's last successful load was that long ago. */
	static void lastLoadMinutesAgo(int minutes) {
		app().getSharedPreferences("RalnevanXPromotion", Context.MODE_PRIVATE).edit()
				.putLong("load_begin_time", System.currentTimeMillis() - minutes * 60000L).commit();
	}

	static String md5(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
