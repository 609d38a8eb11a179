package localserver;

import org.json.JSONObject;

import localserver.LocalServer.Reply;

/**
 * Stand-in for the platform's pages of a game's own documents (seed key {@code documents}, by app
 * and name): {@code /_sdk_page_redirect?path=/thisgame/<name>&app_id=} sends the browser to the
 * document of that app, {@code /thisgame/<name>?app_id=} shows it (tokushoho: the legal notice,
 * agreement: the terms, inquiry: the contact page).
 */
final class DocumentPages {
	private static final String PREFIX = "/thisgame/";
	private static final String[] NAMES = { "tokushoho", "agreement", "inquiry" };

	private DocumentPages() {
	}

	static void register(LocalServer server) {
		final Data data = server.data;
		server.route("/_sdk_page_redirect", r -> {
			String path = SessionPages.nullToEmpty(r.query.get("path"));
			String appId = SessionPages.nullToEmpty(r.query.get("app_id"));
			if (!path.startsWith(PREFIX) || document(data, appId, path.substring(PREFIX.length())) == null) {
				return page(404, "文档", "<p>没有这个页面</p>");
			}
			return Reply.redirect(path + "?app_id=" + SessionPages.encode(appId));
		});
		for (final String name : NAMES) {
			server.route(PREFIX + name, r -> {
				JSONObject document = document(data, SessionPages.nullToEmpty(r.query.get("app_id")), name);
				if (document == null) {
					return page(404, "文档", "<p>没有这个页面</p>");
				}
				return page(200, document.optString("title"), "<h1>" + document.optString("title") + "</h1><p>"
						+ document.optString("text") + "</p>");
			});
		}
	}

	/** The app's document of this name, or null. */
	private static JSONObject document(Data data, String appId, String name) {
		JSONObject documents = data.seed.optJSONObject("documents");
		JSONObject app = documents == null ? null : documents.optJSONObject(appId);
		return app == null ? null : app.optJSONObject(name);
	}

	private static Reply page(int status, String title, String body) {
		return Reply.text(status, "text/html; charset=UTF-8",
				"<html><head><title>" + title + "</title></head><body>" + body + "</body></html>");
	}
}
