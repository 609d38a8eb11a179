package com.sydelix.ralnevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import cn.ralnevan.g12000126.uc.R;

import com.alipay.android.app.pay.PayTask;
import com.ralnevan.android.cn.GlobalVAR;
import com.sydelix.alliance.RalnevanAlliance;
import com.unionpay.uppay.PayActivity;

import example.GameActivity;
import example.Host;
import localserver.LocalServer;
import localserver.PayOrders;

/**
 * The native payment activity as a pay page opens it: Alipay or UnionPay, their unpaid and paid
 * answers, the order query to the server and the alerts that end it.
 */
@RunWith(RobolectricTestRunner.class)
public class RalnevanPayActivityTest {
	/**
	 * Path of the order query; the tests count requests to it to tell whether the server was
	 * asked.
	 */
	private static final String QUERY = "/pay/queryOrder.do";

	private GameActivity game;
	private LocalServer server;

	@Before
	public void startGame() throws Exception {
		// Clears the alliance's static field so nothing set in an earlier test carries into this
		// one.
		ReflectionHelpers.setStaticField(RalnevanAlliance.class, "mAllianceBase", null);
		// Nobody signs in, and startGame also clears the server's request log and resets the
		// platform and HTTP singletons.
		game = Host.startGame("CN", null).get();
		// startGame has called start as well; this handle is used to read the requests the server
		// received.
		server = LocalServer.start();
	}

	@After
	public void unpaidAgain() {
		// With null, PayTask answers FAILED again, so a test that sets PAID or CANCELED cannot
		// leak it into the next test.
		PayTask.setTestAnswer(null);
		PayActivity.setTestPayResult(null);
	}

	/** Opens the payment activity as a pay page's command does, with the page's #Intent URL. */
	private RalnevanPayActivity open(String intentUri) {
		// The placeholder becomes the game's package so the intent's component resolves.
		RalnevanAlliance.getInstance().execute(game, intentUri.replace("<packageName>", game.getPackageName()),
				GlobalVAR.userAgent, GlobalVAR.COOKIE_DOMAIN);
		// Robolectric only records activities that are started, so the payment activity is built
		// here from the recorded intent and taken through its lifecycle.
		Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(RalnevanPayActivity.class, started).setup().get();
	}

	/** Android's part for UnionPay: runs the payment activity the proxy started, hands its result back. */
	private static void answerUnionPay(RalnevanPayActivity pay) {
		// The activity started UnionPay for a result, so the request is taken from its own record
		// and checked to target PayActivity.
		IntentForResult started = shadowOf(pay).getNextStartedActivityForResult();
		assertEquals(PayActivity.class.getName(), started.intent.getComponent().getClassName());
		PayActivity unionPay = Robolectric.buildActivity(PayActivity.class, started.intent).setup().get();
		Host.idleUntil("UnionPay's answer", unionPay::isFinishing, 10000);
		// Passes the finished UnionPay activity's code and intent back as the answer to that
		// request.
		shadowOf(pay).receiveResult(started.intent, shadowOf(unionPay).getResultCode(),
				shadowOf(unionPay).getResultIntent());
	}

	/**
	 * Waits for the alert that ends the payment, with the "paying" dialog closed; presses its
	 * button, which ends the activity, and returns the message.
	 */
	private static String endAlert(RalnevanPayActivity pay) {
		// ProgressDialog extends AlertDialog, so the "paying" dialog is left out or it would count
		// as the alert.
		Host.idleUntil("the alert", () -> {
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			return alert != null && !(alert instanceof ProgressDialog) && alert.isShowing();
		}, 15000);
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(pay.getString(R.string.ralnevan_native_pay_tips), shadowOf(alert).getTitle().toString());
		String message = shadowOf(alert).getMessage().toString();
		// The click's work is posted, so the main looper is idled before checking that the
		// activity is finishing.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pay.isFinishing());
		return message;
	}

	@Test
	public void unpaidAlipayOrderShowsFailedAlert() throws Exception {
		PayOrders.Order order = PayOrders.create("1", "6.00", "coin_hist");
		RalnevanPayActivity pay = open(order.intentUri());
		// The manifest must declare the activity for the page's intent to resolve.
		assertNotNull(pay.getPackageManager().resolveActivity(new Intent(pay, RalnevanPayActivity.class), 0));
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));

		assertEquals(pay.getString(R.string.ralnevan_native_pay_pay_failed), endAlert(pay));
		// An unpaid order is never checked with the server.
		assertTrue(server.received(QUERY).isEmpty());
		// Only a confirmed payment returns the coin-history refresh code.
		assertNotEquals(RalnevanAlliance.ALLIANCE_COIN_HIST_REFRESH_CODE, shadowOf(pay).getResultCode());
	}

	@Test
	public void cancelledAndFailedAnswersShowTheirAlerts() throws Exception {
		PayTask.setTestAnswer(PayTask.Answer.CANCELED);
		RalnevanPayActivity pay = open(PayOrders.create("1", "6.00", "coin_hist").intentUri());
		assertEquals(pay.getString(R.string.ralnevan_native_pay_pay_canceled), endAlert(pay));

		pay = open(PayOrders.create("2", "12.00", "coin_hist").intentUri());
		// A result of another request, without pay_result, is not UnionPay's answer.
		pay.onActivityResult(7, Activity.RESULT_OK, new Intent());
		answerUnionPay(pay);
		assertEquals(pay.getString(R.string.ralnevan_native_pay_pay_failed), endAlert(pay));

		PayActivity.setTestPayResult("cancel");
		pay = open(PayOrders.create("2", "12.00", "coin_hist").intentUri());
		answerUnionPay(pay);
		assertEquals(pay.getString(R.string.ralnevan_native_pay_pay_canceled), endAlert(pay));
		assertTrue(server.received(QUERY).isEmpty());
	}

	@Test
	public void paidOrdersAreConfirmedByTheServer() throws Exception {
		// On PAID, PayTask first posts the order to its notifyUrl on a background thread and then
		// answers success, so the server knows the order is paid before it is queried.
		PayTask.setTestAnswer(PayTask.Answer.PAID);
		PayOrders.Order order = PayOrders.create("1", "6.00", "coin_hist");
		RalnevanPayActivity pay = open(order.intentUri());
		assertEquals(pay.getString(R.string.ralnevan_native_pay_pay_succeed), endAlert(pay));
		assertEquals(RalnevanAlliance.ALLIANCE_COIN_HIST_REFRESH_CODE, shadowOf(pay).getResultCode());
		assertEquals(order.orderId, shadowOf(pay).getResultIntent().getStringExtra("orderId"));
		assertEquals("coin_hist", shadowOf(pay).getResultIntent().getStringExtra("continuePay"));
		// Exactly one query, carrying the order's id and the SDK's user agent.
		List<LocalServer.Request> queries = server.received(QUERY);
		assertEquals(1, queries.size());
		assertEquals(order.orderId, queries.get(0).query.get("orderId"));
		assertEquals(GlobalVAR.userAgent, queries.get(0).header("User-Agent"));

		PayActivity.setTestPayResult("success");
		order = PayOrders.create("2", "12.00", "coin_hist");
		pay = open(order.intentUri());
		answerUnionPay(pay);
		assertEquals(pay.getString(R.string.ralnevan_native_pay_pay_succeed), endAlert(pay));
		assertEquals(RalnevanAlliance.ALLIANCE_COIN_HIST_REFRESH_CODE, shadowOf(pay).getResultCode());
	}

	@Test
	public void paidOrderTheServerDoesNotKnowIsAskedAgainThenLeftForLater() throws Exception {
		// A page sends an order the server never made: the payment is done, but the server
		// cannot confirm it.
		PayTask.setTestAnswer(PayTask.Answer.PAID);
		// orderInfo is encoded once for the intent URI and notifyUrl once more inside it: %253A
		// becomes %3A in the extra, then ':' when PayTask decodes the order.
		RalnevanPayActivity pay = open("#Intent;component=<packageName>/com.sydelix.ralnevan.RalnevanPayActivity;"
				+ "S.orderId=O-1;S.orderInfo=orderId%3DO-1%26amount%3D1.00%26notifyUrl%3D"
				+ "http%253A%252F%252Flocalhost%253A8888%252Fpay%252Fnotify.do;S.payType=1;S.continuePay=c;end");
		// The alert comes no sooner than 3 seconds after opening, and only after exactly two
		// queries.
		long start = System.currentTimeMillis();
		assertEquals(pay.getString(R.string.ralnevan_native_pay_pay_succeed_and_check_later), endAlert(pay));
		assertTrue(System.currentTimeMillis() - start >= 3000);
		assertEquals(2, server.received(QUERY).size());
		assertNotEquals(RalnevanAlliance.ALLIANCE_COIN_HIST_REFRESH_CODE, shadowOf(pay).getResultCode());
	}

	@Test
	public void unknownPayTypeAndEmptyOrderShowTheirAlerts() throws Exception {
		// The order's first argument is 3, a pay type neither Alipay (1) nor UnionPay (2), which
		// gets its own failure message.
		RalnevanPayActivity pay = open(PayOrders.create("3", "6.00", "coin_hist").intentUri());
		assertEquals(pay.getString(R.string.ralnevan_native_pay_pay_failed_001), endAlert(pay));

		pay = open("#Intent;component=<packageName>/com.sydelix.ralnevan.RalnevanPayActivity;"
				+ "S.orderId=O-2;S.orderInfo=;S.payType=2;S.mode=00;end");
		// With an empty orderInfo, UnionPay is never started and the payment fails at once.
		assertNull(shadowOf(pay).getNextStartedActivityForResult());
		assertEquals(pay.getString(R.string.ralnevan_native_pay_pay_failed), endAlert(pay));
	}
}
