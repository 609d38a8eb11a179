/*
 * Builds the server-given menu as a view added over an Activity's content, and keeps it in static
 * state shared by every call. regRef chooses the Activity. showMenu replaces any earlier menu,
 * builds one button per item, and starts the icon downloads on the shared pool; each icon is set
 * on the UI thread when it arrives. unRegRef takes the menu off and forgets the Activity, and
 * recycleRes frees the icon bitmaps. The pool is created lazily and used here for icon loading.
 */
package com.ralnevan.android.cn.dynamicmenubar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.HttpConfig;
import com.ralnevan.android.utils.HttpUtils;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The menu bar that the server gives (NotifyHandler.getDynamicMenu), shown over the game's
 * activity: a button that opens the bar, and one button per menu item that opens the item's page
 * in the community portal. Also owns the SDK's shared worker threads.
 */
public class DynamicMenuBarController {
	private static final String TAG = "DynamicMenuBarController";

	/**
	 * A cached pool creates threads as needed and reuses idle ones; it is made once and never shut
	 * down here.
	 */
	private static ExecutorService sThreadPool;
	private static Activity sActivity;
	private static View sMenuView;
	/**
	 * Written on the UI thread by loadIcon and cleared by recycleRes, so every access locks the
	 * list itself.
	 */
	private static final List<Bitmap> sBitmaps = new ArrayList<Bitmap>();

	/**
	 * Synchronized so that concurrent first calls share one pool.
	 */
	public static synchronized ExecutorService getThreadPoolInstance() {
		if (sThreadPool == null) {
			sThreadPool = Executors.newCachedThreadPool();
		}
		return sThreadPool;
	}

	/**
	 * Takes the game's activity as the one the menu is shown on.
	 */
	public static void regRef() {
		// Prefers the game's activity and falls back to the current one; the result may still be
		// null, and showMenu then tries gameActivity again.
		sActivity = GlobalVAR.gameActivity != null ? GlobalVAR.gameActivity : Ralnevan.getCurrentActivity();
	}

	/**
	 * Takes the menu off the activity and lets the activity go.
	 */
	public static void unRegRef() {
		// The view is removed before the activity reference is dropped, so the menu is not left on
		// screen.
		removeMenu();
		sActivity = null;
	}

	/**
	 * Frees the item icons.
	 */
	public static void recycleRes() {
		synchronized (sBitmaps) {
			// A recycled bitmap must no longer be drawn; showMenu calls this only after removeMenu
			// has taken the old buttons off screen.
			for (Bitmap bitmap : sBitmaps) {
				bitmap.recycle();
			}
			sBitmaps.clear();
		}
	}

	/**
	 * Shows the menu on the registered activity, replacing one shown before. Each item is an
	 * object with "title", "url" (the page the item opens) and an optional "icon" (image URL).
	 * Runs on the main thread.
	 */
	public static void showMenu(JSONArray items) {
		final Activity activity = sActivity != null ? sActivity : GlobalVAR.gameActivity;
		if (activity == null) {
			MLog.e(TAG, "no activity to show the menu on");
			return;
		}
		// The old menu goes first and its icons are freed after it, so no visible button draws a
		// recycled bitmap.
		removeMenu();
		recycleRes();

		RalnevanResource res = RalnevanResource.getInstance();
		final View menuView = res.getLayoutForView("ralnevan_menu");
		final View bar = menuView.findViewById(res.getId("menu_inner_fl"));
		LinearLayout itemList = (LinearLayout) menuView.findViewById(res.getId("menu_inner_rl"));
		View openButton = menuView.findViewById(res.getId("btn_mobageicon"));
		View backButton = menuView.findViewById(res.getId("btn_bar_back"));

		// The bar starts hidden; the open button toggles it and the back button hides it.
		bar.setVisibility(View.GONE);
		openButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bar.setVisibility(bar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bar.setVisibility(View.GONE);
			}
		});

		// Entries that are not objects are skipped; an empty array still shows the open button
		// with an empty bar.
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			if (item == null) {
				continue;
			}
			final String url = item.optString("url");
			View itemView = res.getLayoutForView("ralnevan_menu_item");
			final Button itemButton = (Button) itemView.findViewById(res.getId("menu_item_btn"));
			itemButton.setText(item.optString("title"));
			itemButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MLog.d(TAG, "menu item: " + url);
					bar.setVisibility(View.GONE);
					// The bar is hidden first, then the page opens in the current task.
					LaunchDashBoardItem.launchDashboardURL(activity, activity.getApplicationContext(), url, false);
				}
			});
			itemList.addView(itemView);
			// optString gives "" for a missing icon, so an item without an icon loads nothing.
			String icon = item.optString("icon");
			if (icon.length() > 0) {
				loadIcon(activity, itemButton, icon);
			}
		}

		// Added as an overlay at the top left, sized to its content, above the activity's own
		// views.
		activity.addContentView(menuView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
		// Kept so that the next showMenu or unRegRef can remove it.
		sMenuView = menuView;
	}

	private static void removeMenu() {
		// The parent is null when the view was never attached or was already removed.
		if (sMenuView != null && sMenuView.getParent() != null) {
			((ViewGroup) sMenuView.getParent()).removeView(sMenuView);
		}
		sMenuView = null;
	}

	private static void loadIcon(final Activity activity, final Button button, final String iconUrl) {
		getThreadPoolInstance().execute(new Runnable() {
			@Override
			public void run() {
				HttpConfig config = new HttpConfig(iconUrl, HttpConfig.NetMethod.SYNC, HttpConfig.HttpMethod.GET,
						HttpConfig.ResponseMethod.RP_STREAM);
				// The request blocks, which is why it runs on a pool thread and not the UI thread.
				InputStream stream = new HttpUtils().startSyncForStream(config);
				if (stream == null) {
					MLog.e(TAG, "icon not loaded: " + iconUrl);
					return;
				}
				final Bitmap bitmap = BitmapFactory.decodeStream(stream);
				try {
					// Closed whether decoding succeeded or not.
					stream.close();
				} catch (IOException e) {
					MLog.e(TAG, e.toString());
				}
				if (bitmap == null) {
					MLog.e(TAG, "icon not an image: " + iconUrl);
					return;
				}
				// The bitmap enters sBitmaps only when it is set, so recycleRes frees icons that
				// were actually attached to a button.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						synchronized (sBitmaps) {
							sBitmaps.add(bitmap);
						}
						// Places the icon above the button's text.
						button.setCompoundDrawablesWithIntrinsicBounds(null,
								new BitmapDrawable(activity.getResources(), bitmap), null, null);
					}
				});
			}
		});
	}
}
