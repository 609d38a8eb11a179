package localserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import localserver.LocalServer.Reply;
import localserver.LocalServer.Request;

/**
 * The platform API: JSON-RPC 2.0 at {@code /social/api/jsonrpc/v2} (and its {@code /cn}
 * variant). Each request must be OAuth-signed with a seed app's consumer secret and an access
 * token that the server issued; its user is the requestor. Every reply is HTTP 200 with either
 * {@code result} or {@code error}, as the SDK reads them. The methods are registered by the areas.
 */
public final class JsonRpc {

	/** One call: its parameters, the signed-in user and the app. */
	public static final class Call {
		public final JSONObject params;
		public final String userId;
		public final JSONObject app;
		public final Data data;

		Call(JSONObject params, String userId, JSONObject app, Data data) {
			this.params = params;
			this.userId = userId;
			this.app = app;
			this.data = data;
		}

		/** A user id parameter, with {@code @me} (or nothing) meaning the requestor. */
		public String user(String value) {
			return value == null || value.isEmpty() || value.equals("@me") ? userId : value;
		}
	}

	/** A JSON-RPC error answer. */
	public static final class Failure extends Exception {
		public final int code;

		public Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	public interface Method {
		Object call(Call call) throws Exception;
	}

	private static final Map<String, Method> methods = new ConcurrentHashMap<String, Method>();

	private JsonRpc() {
	}

	public static void method(String name, Method method) {
		methods.put(name, method);
	}

	/** Registers the method unless another area has registered one of that name. */
	public static void methodIfAbsent(String name, Method method) {
		methods.putIfAbsent(name, method);
	}

	static void register(LocalServer server) {
		LocalServer.Route route = r -> handle(server.data, r);
		server.route("/social/api/jsonrpc/v2", route);
		server.route("/social/api/jsonrpc/v2/cn", route);
	}

	private static Reply handle(Data data, Request r) throws Exception {
		JSONObject request = new JSONObject(r.body);
		JSONObject reply = new JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id"));
		try {
			OAuthCheck.Signer signer;
			try {
				signer = OAuthCheck.verify(data, r);
			} catch (OAuthCheck.Rejected e) {
				throw new Failure(401, e.getMessage());
			}
			if (signer.token == null) {
				throw new Failure(401, "an access token is needed");
			}
			Method method = methods.get(request.optString("method"));
			if (method == null) {
				throw new Failure(-32601, "Method not found: " + request.optString("method"));
			}
			JSONObject params = request.optJSONObject("params");
			Object result = method.call(new Call(params == null ? new JSONObject() : params, signer.token.userId,
					signer.app, data));
			reply.put("result", result == null ? JSONObject.NULL : result);
		} catch (Failure f) {
			reply.put("error", new JSONObject().put("code", f.code).put("message", f.getMessage()));
		}
		return Reply.json(reply);
	}
}
