/*
 * Opens the bridge's screens as Unity does and checks what each shows or starts, and what Unity
 * receives when one closes. The portal starts only once an activity resolves its action. Toolbar
 * calls reach the game's recorded method calls and send nothing to Unity. The friend picker
 * answers picked ids, invite or dismiss. The document and profile dialogs hold a WebView, whose
 * loaded page is read through the BrowserWebView shadow.
 */
package com.ralnevan.android.unity3d;

import static com.ralnevan.android.unity3d.UnityCalls.assertAnswer;
import static com.ralnevan.android.unity3d.UnityCalls.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.ralnevan.android.cn.CNWebDialog;
import com.ralnevan.android.cn.CNWebDialogTest;
import com.unity3d.player.UnityPlayer;

import example.BrowserWebView;
import example.GameActivity;
import example.Host;
import localserver.LocalServer;

/**
 * The Unity bridge's screens, opened as Unity opens them: the portal app, the friend picker, the
 * game's documents, a user's profile and the SDK's toolbar; read from what each shows or starts
 * and from what Unity receives when it closes.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScreensTest {

	@Before
	public void clearUnity() {
		UnityPlayer.sent.clear();
	}

	/**
	 * Searches depth first: the root itself is returned first if it matches, then the first match
	 * in child order, or null if nothing matches.
	 */
	private static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		// The instanceof test in the loop condition lets a leaf view skip the loop and fall
		// through to null.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The browser of the latest dialog, once its page has loaded. */
	private static BrowserWebView page(Dialog dialog) {
		// Shadow.extract yields the BrowserWebView shadow, whose pageContent stays null until the
		// page has loaded.
		BrowserWebView browser = Shadow.extract(find(dialog.getWindow().getDecorView(), WebView.class));
		Host.idleUntil("the page", () -> browser.pageContent != null, 10000);
		return browser;
	}

	@Test
	public void portalStartsOnlyWhenInstalledAndToolbarCallsReachTheGame() throws Exception {
		GameActivity game = Host.loggedIn("1001").get();
		// No activity resolves the portal action yet, so nothing starts. The fixed idle is needed
		// because there is nothing to wait on.
		UnityProxy.LaunchPortalApp();
		Host.idleFor(300);
		assertNull(shadowOf(game).getNextStartedActivity());
		ResolveInfo portal = new ResolveInfo();
		portal.activityInfo = new ActivityInfo();
		portal.activityInfo.packageName = "com.ralnevan.portal";
		portal.activityInfo.name = "com.ralnevan.portal.PortalActivity";
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent("com.ralnevan.action.PORTAL"), portal);
		UnityProxy.LaunchPortalApp();
		Host.idleUntil("the portal", () -> shadowOf(game).peekNextStartedActivity() != null, 5000);
		assertEquals("com.ralnevan.action.PORTAL", shadowOf(game).getNextStartedActivity().getAction());

		// The received list is static and holds calls from earlier tests.
		GameActivity.received.clear();
		UnityProxy.setRalnevanToolBarVisibility("false");
		UnityProxy.setRalnevanToolBarVisibility("True");
		UnityProxy.setRalnevanToolBarLocation("2");
		UnityProxy.setMenubarVisibility("false");
		// "false" maps to INVISIBLE and "True" to VISIBLE. setMenubarVisibility("false") also ends
		// in setRalnevanToolbarVisibility(INVISIBLE).
		assertEquals(Arrays.asList("setRalnevanToolbarVisibility(" + View.INVISIBLE + ")",
				"setRalnevanToolbarVisibility(" + View.VISIBLE + ")", "setRalnevanToolbarLocation(2)",
				"setRalnevanToolbarVisibility(" + View.INVISIBLE + ")"), GameActivity.received);
		assertTrue(UnityPlayer.sent.isEmpty());
	}

	/** Opens the picker and waits for it to show the user's friends. */
	private static AlertDialog picker(String options) {
		// Comparing against the previous latest dialog by identity lets the wait work when earlier
		// pickers exist.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		UnityProxy.openFriendPicker(options);
		Host.idleUntil("the picker", () -> ShadowAlertDialog.getLatestAlertDialog() != before, 10000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void friendPickerAnswersThePickedIdsInviteAndDismiss() throws Exception {
		Host.loggedIn("1001");
		AlertDialog picker = picker("一起玩");
		assertEquals("一起玩", shadowOf(picker).getTitle().toString());
		List<String> names = Arrays.stream(shadowOf(picker).getItems()).map(Object::toString).collect(Collectors.toList());
		assertEquals(Arrays.asList("李四", "王五", "赵六", "孙七"), names);
		shadowOf(picker).clickOnItem(0);
		shadowOf(picker).clickOnItem(2);
		// Items 0 and 2 are 1002 and 1004. Each id is followed by a comma, including the last.
		assertAnswer("OnFriendPickerCompletePicked", "1002,1004,",
				unity(() -> picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));

		// Inviting carries no ids: the bridge's listener has none to give.
		AlertDialog invite = picker("");
		assertAnswer("OnFriendPickerCompleteInvite", "", unity(() -> invite.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()));
		AlertDialog closed = picker("");
		// Cancelling the picker answers Dismiss.
		assertAnswer("OnFriendPickerCompleteDismiss", "", unity(() -> closed.cancel()));
	}

	@Test
	public void documentAndProfilePagesAnswerUnityWhenLoadedAndClosed() throws Exception {
		Host.loggedIn("1001");
		// The document page is reached through the server's redirect endpoint. Its query carries
		// the page path and the app id.
		UnityProxy.openDocument("2");
		Host.idleUntil("the document", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof CNWebDialog), 10000);
		Dialog document = CNWebDialogTest.latestDialog();
		assertTrue(page(document).pageContent.contains("客服邮箱"));
		assertEquals("path=%2Fthisgame%2Finquiry&app_id=" + GameActivity.APP_ID,
				LocalServer.start().received("/_sdk_page_redirect").get(0).rawQuery);
		// The close button is the first ImageButton in the dialog's view tree.
		assertAnswer("OnDialogComplete", "openDocument.onDismiss()",
				unity(() -> find(document.getWindow().getDecorView(), ImageButton.class).performClick()));
		assertFalse(document.isShowing());

		// The profile dialog answers Unity when its page loads, so the open call itself goes
		// through unity(). On dismissal the test expects the method name "DialogComplete", without
		// "On".
		assertAnswer("OnDialogComplete", "WebView dialog loaded", unity(() -> UnityProxy.openUserProfile("1002")));
		Dialog profile = ShadowDialog.getLatestDialog();
		assertTrue(page(profile).pageContent.contains("李四"));
		assertAnswer("DialogComplete", "WebView dialog dismissed", unity(() -> profile.dismiss()));
	}
}
