package localserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import localserver.LocalServer.Reply;
import localserver.LocalServer.Request;

/**
 * Stand-in for the community portal's web pages that the SDK's web dialog and community activity
 * load: the portal home page, profiles, the friend picker, the account switch, the coin shop's
 * orders and the page after a coin purchase (with the coin balance). The portal's user is the one
 * of the session cookie. Where a real page's script would navigate to one of the SDK's
 * {@code ngcore:} commands, the page ends in a redirect to it ({@code /_nav} stands for a link
 * whose script sends a command as it is).
 */
final class CommunityPages {

	/**
	 * A coin order of the shop. One paid natively is an order of {@link PayOrders} ({@code pay}),
	 * open until the payment service notifies it; one for in-app billing stays open.
	 */
	static final class Order {
		final String id;
		final String userId;
		final String productId;
		final String price;
		final PayOrders.Order pay;

		Order(String id, String userId, String productId, String price, PayOrders.Order pay) {
			this.id = id;
			this.userId = userId;
			this.productId = productId;
			this.price = price;
			this.pay = pay;
		}
	}

	/** The shop's orders by id. */
	static final Map<String, Order> orders = new ConcurrentHashMap<String, Order>();

	private CommunityPages() {
	}

	static void register(final LocalServer server) {
		final Data data = server.data;
		server.route("/", r -> {
			String viewer = viewer(data, r);
			if (viewer == null) {
				return page(401, "社区", "<p>请先登录</p>");
			}
			StringBuilder body = new StringBuilder("<h1>" + escape(data.user(viewer).optString("nickname")) + "的社区</h1><ul>");
			for (String friend : data.list("friends", viewer)) {
				body.append("<li><a href=\"/_u?u=").append(friend).append("\">")
						.append(escape(data.user(friend).optString("displayName"))).append("</a></li>");
			}
			return page(200, "社区", body.append("</ul>").toString());
		});
		server.route("/_u", r -> {
			JSONObject user = data.user(SessionPages.nullToEmpty(r.query.get("u")));
			if (user == null) {
				return page(404, "个人资料", "<p>没有这个用户</p>");
			}
			String viewer = viewer(data, r);
			String relation = user.optString("id").equals(viewer) ? "我"
					: viewer != null && data.list("friends", viewer).contains(user.optString("id")) ? "好友" : "";
			return page(200, "个人资料", "<h1>" + escape(user.optString("displayName")) + "</h1><p>"
					+ escape(user.optString("aboutMe")) + "</p><p class=\"relation\">" + relation + "</p>");
		});
		server.route("/_pick_friends", r -> {
			String viewer = viewer(data, r);
			if (viewer == null) {
				return page(401, "选择好友", "<p>请先登录</p>");
			}
			List<String> friends = data.list("friends", viewer);
			List<String> picked = new ArrayList<String>();
			for (String id : SessionPages.nullToEmpty(r.query.get("ids")).split(",")) {
				if (friends.contains(id) && !picked.contains(id)) {
					picked.add(id);
				}
			}
			return Reply.redirect("ngcore:///users_picked#user_ids=" + SessionPages.encode(String.join(",", picked)));
		});
		server.route("/_switch_account", r -> {
			String userId = SessionPages.nullToEmpty(r.query.get("login_id"));
			JSONObject user = data.user(userId);
			if (user == null || !user.optString("password").equals(r.query.get("password"))) {
				return page(200, "切换账号", "<p>账号或密码错误</p><form action=\"/_switch_account\">"
						+ "<input name=\"login_id\"/><input name=\"password\" type=\"password\"/></form>");
			}
			String old = r.cookie(SessionPages.SESSION_COOKIE);
			if (old != null) {
				data.sessions.remove(old);
			}
			String sso = data.newSecret();
			SessionPages.ssoTokens.put(sso, userId);
			String sid = data.newSecret();
			data.sessions.put(sid, userId);
			return Reply.redirect("ngcore:///switch_account?switch_complete=1&user_id=" + userId + "&token=" + sso
					+ "&nickname=" + SessionPages.encode(user.optString("nickname")))
					.with("Set-Cookie", SessionPages.SESSION_COOKIE + "=" + sid + "; Path=/");
		});
		server.route("/_coin_buy", r -> {
			String viewer = viewer(data, r);
			JSONObject product = product(data, r.query.get("product_id"));
			if (viewer == null || product == null) {
				return page(viewer == null ? 401 : 404, "购买", "<p>无法购买</p>");
			}
			String type = SessionPages.nullToEmpty(r.query.get("type"));
			if (type.equals("alliance") || type.equals("platform")) {
				// The channel's payment activity in the game's package, started with the pay order.
				PayOrders.Order pay = PayOrders.create(r.query.containsKey("pay") ? r.query.get("pay") : "1",
						product.optString("price"), "coin_hist");
				orders.put(pay.orderId, new Order(pay.orderId, viewer, product.optString("id"), product.optString("price"), pay));
				return Reply.redirect("ngcore:///" + (type.equals("alliance") ? "alliance_pay" : "platform_pay")
						+ "?url=" + SessionPages.encode("intent:" + pay.intentUri()));
			}
			Order order = new Order(data.newSecret(), viewer, product.optString("id"), product.optString("price"), null);
			orders.put(order.id, order);
			return Reply.redirect("ngcore:///iab_purchase#order_id=" + order.id + "&product_id=" + order.productId
					+ "&type=" + SessionPages.encode(type) + "&unit_price=" + order.price);
		});
		server.route("/_coin_vc_done", r -> {
			String viewer = viewer(data, r);
			if (viewer == null) {
				return page(401, "购买结果", "<p>not signed in</p>");
			}
			int open = 0;
			for (Order order : orders.values()) {
				if (order.userId.equals(viewer) && (order.pay == null || !order.pay.paid)) {
					open++;
				}
			}
			JSONObject account = BankRpc.account(data, SessionPages.nullToEmpty(r.cookie("SP_SDK_GAME_ID")), viewer);
			return page(200, "购买结果", "<p>coins: " + account.optInt("balance") + "</p><p>未支付的订单 " + open + " 笔</p>");
		});
		server.route("/_nav", r -> {
			String to = SessionPages.nullToEmpty(r.query.get("to"));
			if (!to.startsWith("ngcore:///")) {
				return page(400, "链接", "<p>不是社区命令</p>");
			}
			return Reply.redirect(to);
		});
	}

	/** The signed-in user of the request's session, or null. */
	private static String viewer(Data data, Request r) {
		return data.sessions.get(SessionPages.nullToEmpty(r.cookie(SessionPages.SESSION_COOKIE)));
	}

	private static JSONObject product(Data data, String id) {
		JSONArray products = data.seed.optJSONArray("coinProducts");
		for (int i = 0; products != null && i < products.length(); i++) {
			if (products.optJSONObject(i).optString("id").equals(id)) {
				return products.optJSONObject(i);
			}
		}
		return null;
	}

	private static Reply page(int status, String title, String body) {
		return Reply.text(status, "text/html; charset=UTF-8",
				"<html><head><title>" + title + "</title></head><body>" + body + "</body></html>");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
