/*
 * Checks the menu bar that GameActivity builds from the menus in the local server's seed data. The
 * bar appears after login, opens from the icon button and hides when an item opens its page in the
 * portal. Tests change the server's shared seed and restore it in finally blocks, because later
 * tests read the same data.
 */
package com.ralnevan.android.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.ralnevan.g12000126.uc.R;

import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.notification.NotifyHandler;

import example.GameActivity;
import example.Host;
import localserver.LocalServer;

/** The dynamic menu bar that the server gives, on the game's activity. */
@RunWith(RobolectricTestRunner.class)
public class CNMenuBarTest {

	@Test
	public void serverMenuShowsAndItemsOpenTheirPages() throws Exception {
		GameActivity game = Host.loggedIn("1002").get();
		// menu_item_btn exists only once the server's menu has been built, so waiting for it waits
		// for the menu.
		Host.idleUntil("the menu", () -> game.findViewById(R.id.menu_item_btn) != null, 10000);
		LinearLayout items = game.findViewById(R.id.menu_inner_rl);
		// The seed gives this app two items, and the second item, at index 1, is the profile
		// entry.
		assertEquals(2, items.getChildCount());
		Button profile = (Button) items.getChildAt(1);
		assertEquals("我的主页", profile.getText().toString());
		View bar = game.findViewById(R.id.menu_inner_fl);
		assertEquals(View.GONE, bar.getVisibility());

		// The icon button shows the bar; an item click hides it again and starts the portal on the
		// item's page for the signed-in user.
		game.findViewById(R.id.btn_mobageicon).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		profile.performClick();
		assertEquals(View.GONE, bar.getVisibility());
		Intent portal = shadowOf(game).getNextStartedActivity();
		assertEquals(RalnevanActivity.class.getName(), portal.getComponent().getClassName());
		assertEquals("http://localhost:8888/_u?u=1002", portal.getStringExtra(RalnevanActivity.EXTRA_URL));
	}

	@Test
	public void itemIconBehindARedirectToAPathShows() throws Exception {
		LocalServer server = LocalServer.start();
		// The icon's URL answers with a redirect to a path that has no host, so the drawable shows
		// only if the redirect is resolved against the server.
		server.route("/img/menu_gift.png", r -> LocalServer.Reply.redirect("/promotion/img?size=32x32&color=cc3333"));
		JSONArray items = server.data.seed.getJSONObject("menus").getJSONArray(GameActivity.APP_ID);
		items.put(new JSONObject().put("title", "礼包").put("url", "/").put("icon", "http://localhost:8888/img/menu_gift.png"));
		try {
			GameActivity game = Host.loggedIn("1002").get();
			Host.idleUntil("the menu", () -> game.findViewById(R.id.menu_item_btn) != null, 10000);
			// The appended item comes after the two seeded items, so it is the child at index 2.
			Button gift = (Button) ((LinearLayout) game.findViewById(R.id.menu_inner_rl)).getChildAt(2);
			// Index 1 of getCompoundDrawables is the top drawable, where the item's icon is
			// expected.
			Host.idleUntil("the icon", () -> gift.getCompoundDrawables()[1] != null, 10000);
		} finally {
			items.remove(items.length() - 1);
		}
	}

	@Test
	public void noMenuWithoutOneFromServerNorAfterGameStops() throws Exception {
		LocalServer server = LocalServer.start();
		// Without menus in the seed, the server sends none; the removed value is put back in the
		// finally block.
		Object menus = server.data.seed.remove("menus");
		ActivityController<GameActivity> game;
		try {
			game = Host.loggedIn("1001");
			Host.idleUntil("the menu request", () -> !server.received("/_sdk_menu").isEmpty(), 10000);
			// The extra idle after the request gives a menu, if one were built, time to be added
			// before the null check.
			Host.idleFor(300);
			assertNull(game.get().findViewById(R.id.btn_mobageicon));
		} finally {
			server.data.seed.put("menus", menus);
		}
		NotifyHandler.getInstance().getDynamicMenu();
		// Asking again after the seed is restored builds the menu; stopping the game then removes
		// it.
		Host.idleUntil("the menu", () -> game.get().findViewById(R.id.btn_mobageicon) != null, 10000);
		game.pause().stop();
		assertNull(game.get().findViewById(R.id.btn_mobageicon));
	}
}
