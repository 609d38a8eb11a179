/*
 * Starts the example game with the JP option and checks, in one pass, that startup installed the
 * JP variants. These are the server configuration and its mode, the web URL and cookie domain that
 * name the local test server, the login, confirm-dialog and web-dialog controllers, and the
 * platform's regional part. It then checks that the splash view is in the layout and that the game
 * is told the splash completed.
 */
package com.ralnevan.android.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.cn.GlobalVAR;

import cn.ralnevan.g12000126.uc.R;
import example.GameActivity;
import example.Host;

/** The SDK's start in a JP game: configuration for this machine, JP controllers and platform, splash. */
@RunWith(RobolectricTestRunner.class)
public class JPStartTest {

	@Test
	public void jpStartInstallsJpControllersAndShowsSplash() throws Exception {
		GameActivity game = Host.startGame("JP", null).get();
		assertEquals(Ralnevan.ServerMode.RESERVED2, ServerConfig.getInstance().getServerMode());
		assertTrue(ServerConfig.getInstance() instanceof JPServerConfig);
		assertEquals("http://localhost:8888", ServerConfig.getInstance().getSslWebUrl());
		assertEquals("localhost:8888", GlobalVAR.COOKIE_DOMAIN);
		assertTrue(LoginController.getInstance() instanceof JPLoginController);
		assertTrue(ConfirmDialogController.getInstance() instanceof JPConfirmDialogController);
		assertTrue(WebDialogController.getInstance() instanceof JPWebDialogController);
		// The regional part sits in a private field read by name through ReflectionHelpers, so
		// renaming mRegional breaks this line at run time, not at compile time.
		assertTrue(ReflectionHelpers.getField(Platform.getInstance(), "mRegional") instanceof JPPlatform);
		assertTrue(game.findViewById(R.id.splash_textview) != null);
		Host.idleUntil("the splash", () -> GameActivity.received.contains("onSplashComplete()"), 10000);
	}
}
