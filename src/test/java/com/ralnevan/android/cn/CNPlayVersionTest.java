/*
 * Checks that a coin purchase in the portal turns on the installed Play store's version name: with
 * 3.9.10 the purchase ends in the unsupported-billing dialog, and with 40.1.19 it binds the
 * billing v3 service. The test resets the two billing singletons and registers a market activity
 * and a billing service for the Play package in the shadow package manager. It then reinstalls the
 * Play package under each version name in turn through play. The same portal activity serves both
 * purchases, so the version name is the only thing that differs between the two tries.
 */
package com.ralnevan.android.cn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;

import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.iab.Billing;
import com.ralnevan.android.iab.v3.IABV3Helper;

import example.GameActivity;
import example.Host;

/** The portal's coin purchase takes Play billing v3 only from a Play store of version 3.9.16 or newer. */
@RunWith(RobolectricTestRunner.class)
public class CNPlayVersionTest {
	static final String PLAY = "com.android.vending";
	static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

	@Test
	public void newPlayStoreGetsBillingV3AndAnOldOneTheOldBilling() throws Exception {
		// Both singletons are cleared so that each billing object is created anew under this
		// test's package manager.
		ReflectionHelpers.setStaticField(Billing.class, "sInstance", null);
		ReflectionHelpers.setStaticField(IABV3Helper.class, "sInstance", null);
		GameActivity game = Host.loggedIn("1002").get();
		ShadowPackageManager pm = shadowOf(game.getPackageManager());
		ResolveInfo market = new ResolveInfo();
		market.activityInfo = new ActivityInfo();
		market.activityInfo.packageName = PLAY;
		// Makes a view of a market search URI resolve to an activity in the Play package.
		pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=foo")), market);
		ResolveInfo billing = new ResolveInfo();
		billing.serviceInfo = new ServiceInfo();
		billing.serviceInfo.packageName = PLAY;
		// Makes the billing bind intent, limited to the Play package, resolve to a service, so
		// only the store's version name is left to vary.
		pm.addResolveInfoForIntent(new Intent(BIND).setPackage(PLAY), billing);

		// 3.9.10 is below 3.9.16, so this purchase is expected to show the unsupported-billing
		// dialog instead of binding.
		play(pm, "3.9.10");
		LaunchDashBoardItem.launchDashboardURL(CNCommunityTest.WEB + "/_coin_buy?product_id=coin_60", false);
		Activity portal = Robolectric.buildActivity(RalnevanActivity.class, shadowOf(game).getNextStartedActivity())
				.setup().get();
		CNCommunityTest.dialogSaying("本设备不支持应用内购买。").dismiss();

		// Installing again under the same package name replaces the version name; 40.1.19 is above
		// 3.9.16.
		play(pm, "40.1.19");
		// Clears the services started so far, so the wait below can only see a start caused by the
		// second purchase.
		shadowOf(game.getApplication()).clearStartedServices();
		CNCommunityTest.follow(portal, "/_coin_buy?product_id=coin_60");
		// Each poll takes one started service off the queue; the wait ends at the first one whose
		// action is the billing bind.
		Host.idleUntil("the billing v3 service binding", () -> {
			Intent next = shadowOf(game.getApplication()).getNextStartedService();
			return next != null && BIND.equals(next.getAction());
		}, 10000);
	}

	/**
	 * The package info carries only the package and version name, with no version code set.
	 */
	static void play(ShadowPackageManager pm, String versionName) {
		PackageInfo info = new PackageInfo();
		info.packageName = PLAY;
		info.versionName = versionName;
		pm.installPackage(info);
	}
}
