package localserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import localserver.LocalServer.Reply;

/**
 * Stand-in for the platform's crash collector ({@code http://dc.<cookie domain>/sdk_crash}): it
 * keeps each crash report that the SDK posts as JSON, and refuses a body that is not one.
 */
public final class CrashReports {

	/** The reports received, oldest first. */
	public static final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<JSONObject>());

	private CrashReports() {
	}

	static void register(LocalServer server) {
		server.route("/sdk_crash", r -> {
			if (!r.method.equals("POST")) {
				return Reply.text(405, "text/plain", "POST a crash report");
			}
			try {
				reports.add(new JSONObject(r.body));
			} catch (JSONException e) {
				return Reply.text(400, "text/plain", "not a JSON crash report: " + e.getMessage());
			}
			return Reply.text(200, "text/plain", "ok " + reports.size());
		});
	}
}
