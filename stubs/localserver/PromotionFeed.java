package localserver;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import localserver.LocalServer.Reply;
import localserver.LocalServer.Request;

/**
 * Stand-in for the cross-promotion server that {@code MXPGlobalVAR.host_url} names (point it at
 * {@code http://localhost:8888/promotion/}): the promotion feed of a game, the ads' images, the show
 * and click statistics, and the landing pages that the ads open. The promotions, the advertised
 * games and the feed's settings are the seed's {@code promotion} entry.
 * <ul>
 * <li>{@code /promotion/getpromotion} (also with the double slash the SDK sends): the promotions of
 * the requesting {@code gameId}; code 2002 when a basic parameter is missing, 2001 when the
 * {@code userId} is no seed user, 2004 when the game has no promotion.</li>
 * <li>{@code /promotion/statistics}: a show (action 1) or click (action 2) of a known promotion;
 * 2002 otherwise.</li>
 * <li>{@code /promotion/img?size=<w>x<h>&color=<rrggbb>}: a PNG of that size and colour.</li>
 * <li>{@code /promotion/landing?game=<id>}: an ad's click-through; it goes on to the advertised
 * game's page, or closes the ad page when the game is not advertised.</li>
 * <li>{@code /promotion/game?id=<id>}: the game's page; its download button leads out of the app
 * ({@code ngcommand:///open}) to the game's download.</li>
 * </ul>
 */
final class PromotionFeed {
	private static final Pattern SIZE = Pattern.compile("(\\d+)x(\\d+)");

	private PromotionFeed() {
	}

	static void register(final LocalServer server) {
		final Data data = server.data;
		LocalServer.Route feed = r -> Reply.json(feed(data, r));
		server.route("/promotion/getpromotion", feed);
		server.route("/promotion//getpromotion", feed);
		server.route("/promotion/statistics", r -> {
			String action = r.query.get("action");
			boolean known = promotion(data, r.query.get("promotionId")) != null;
			int code = known && ("1".equals(action) || "2".equals(action)) ? 200 : 2002;
			return Reply.json(new JSONObject().put("code", code));
		});
		server.route("/promotion/landing", r -> {
			JSONObject game = game(data, r.query.get("game"));
			if (game == null) {
				return Reply.redirect("ngcommand:///closeAds");
			}
			return Reply.redirect("http://" + r.header("host") + "/promotion/game?id=" + r.query.get("game"));
		});
		server.route("/promotion/game", r -> {
			JSONObject game = game(data, r.query.get("id"));
			if (game == null) {
				return Reply.redirect("ngcommand:///closeAds");
			}
			return Reply.redirect("ngcommand:///open?url=" + SessionPages.encode(game.getString("download")));
		});
		server.route("/promotion/img", PromotionFeed::image);
	}

	/** The feed's reply to one request. */
	private static JSONObject feed(Data data, Request r) throws Exception {
		JSONObject all = data.seed.getJSONObject("promotion");
		for (String name : new String[] { "gameId", "affcode", "screenWidth", "screenHeight" }) {
			String value = r.query.get(name);
			if (value == null || value.isEmpty() || value.equals("null")) {
				return answer(2002, "missing " + name);
			}
		}
		if (data.user(String.valueOf(r.query.get("userId"))) == null) {
			return answer(2001, "unknown user " + r.query.get("userId"));
		}
		JSONArray promotions = all.getJSONObject("promotions").optJSONArray(r.query.get("gameId"));
		if (promotions == null || promotions.length() == 0) {
			return answer(2004, "no promotion for game " + r.query.get("gameId"));
		}
		JSONObject settings = all.getJSONObject("settings");
		JSONObject reply = answer(200, "");
		for (Iterator<String> keys = settings.keys(); keys.hasNext();) {
			String key = keys.next();
			reply.put(key, settings.get(key));
		}
		return reply.put("promotion", promotions);
	}

	private static JSONObject answer(int code, String message) throws Exception {
		return new JSONObject().put("code", code).put("message", message);
	}

	/** The promotion with this id in any game's feed, or null. */
	private static JSONObject promotion(Data data, String id) throws Exception {
		JSONObject games = data.seed.getJSONObject("promotion").getJSONObject("promotions");
		for (Iterator<String> gameIds = games.keys(); gameIds.hasNext();) {
			JSONArray list = games.getJSONArray(gameIds.next());
			for (int i = 0; i < list.length(); i++) {
				if (list.getJSONObject(i).optString("id").equals(id)) {
					return list.getJSONObject(i);
				}
			}
		}
		return null;
	}

	/** An advertised game, or null. */
	private static JSONObject game(Data data, String id) throws Exception {
		return data.seed.getJSONObject("promotion").getJSONObject("games").optJSONObject(String.valueOf(id));
	}

	/** A PNG of the size and colour that the query names. */
	private static Reply image(Request r) throws Exception {
		Matcher m = SIZE.matcher(String.valueOf(r.query.get("size")));
		String color = String.valueOf(r.query.get("color"));
		if (!m.matches() || !color.matches("[0-9a-fA-F]{6}")) {
			return Reply.text(404, "text/plain", "no such image: " + r.rawQuery);
		}
		BufferedImage image = new BufferedImage(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
				BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(new Color(Integer.parseInt(color, 16)));
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return new Reply(200, "image/png", out.toByteArray());
	}
}
