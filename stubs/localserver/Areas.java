package localserver;

/** Registers the routes of each area of the local server. */
final class Areas {
	private Areas() {
	}

	static void register(LocalServer server) {
		SessionPages.register(server);
		JsonRpc.register(server);
		CommunityPages.register(server);
	}
}
