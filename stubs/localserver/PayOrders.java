package localserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import localserver.LocalServer.Reply;

/**
 * Stand-in for the payment server of the community's pay pages: the orders it makes for the
 * native payment (RalnevanPayActivity, reached through the page's {@code #Intent} URL), the
 * notification a payment service sends to {@code /pay/notify.do} when an order is paid, and the
 * order-status query the SDK makes after a payment, {@code /pay/queryOrder.do?orderId=...}
 * ({@code {"status":"success"}} for a paid order). An order is unpaid until its notification
 * arrives. The order string handed to the payment service is {@code orderId=..&amount=..&notifyUrl=..}.
 */
public final class PayOrders {
	static final String QUERY_PATH = "/pay/queryOrder.do";
	static final String NOTIFY_PATH = "/pay/notify.do";
	static final String PAY_ACTIVITY = "com.sydelix.ralnevan.RalnevanPayActivity";

	/** An order: what is paid for, how, and whether the payment service said it is paid. */
	public static final class Order {
		public final String orderId;
		public final String payType;
		public final String amount;
		public final String continuePay;
		public final String orderInfo;
		volatile boolean paid;

		Order(String orderId, String payType, String amount, String continuePay) {
			this.orderId = orderId;
			this.payType = payType;
			this.amount = amount;
			this.continuePay = continuePay;
			this.orderInfo = "orderId=" + encode(orderId) + "&amount=" + encode(amount) + "&notifyUrl="
					+ encode("http://localhost:" + LocalServer.WEB_PORT + NOTIFY_PATH);
		}

		/**
		 * The URL a pay page sends in its pay command: it opens the payment activity with the
		 * order; {@code <packageName>} is for the app to fill in.
		 */
		public String intentUri() {
			return "#Intent;component=<packageName>/" + PAY_ACTIVITY + ";S.orderId=" + encode(orderId)
					+ ";S.orderInfo=" + encode(orderInfo) + ";S.payType=" + payType + ";S.mode=00;S.continuePay="
					+ encode(continuePay) + ";end";
		}
	}

	private static final Map<String, Order> orders = new ConcurrentHashMap<String, Order>();
	private static final AtomicLong lastId = new AtomicLong(System.currentTimeMillis());

	private PayOrders() {
	}

	/**
	 * Makes a new unpaid order, as the pay page does when the user picks what to buy and how to
	 * pay (payType "1" Alipay, "2" UnionPay).
	 */
	public static Order create(String payType, String amount, String continuePay) {
		Order order = new Order("O" + lastId.incrementAndGet(), payType, amount, continuePay);
		orders.put(order.orderId, order);
		return order;
	}

	static void register(LocalServer server) {
		server.route(QUERY_PATH, r -> {
			String orderId = SessionPages.nullToEmpty(r.query.get("orderId"));
			Order order = orders.get(orderId);
			String status = order == null ? "not_found" : order.paid ? "success" : "unpaid";
			return Reply.json(new JSONObject().put("orderId", orderId).put("status", status));
		});
		server.route(NOTIFY_PATH, r -> {
			Map<String, String> form = LocalServer.parseForm(r.body);
			Order order = orders.get(SessionPages.nullToEmpty(form.get("orderId")));
			if (order == null || !"POST".equals(r.method) || !order.amount.equals(form.get("amount"))) {
				return Reply.text(400, "text/plain", "fail");
			}
			order.paid = true;
			return Reply.text(200, "text/plain", "success");
		});
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
