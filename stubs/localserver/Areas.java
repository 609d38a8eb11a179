package localserver;

/** Registers the routes of each area of the local server. */
final class Areas {
	private Areas() {
	}

	static void register(LocalServer server) {
		SessionPages.register(server);
		JsonRpc.register(server);
		PayOrders.register(server);
		SocialRpc.register(server);
		GameSocialRpc.register(server);
		CnServices.register(server);
		PromotionFeed.register(server);
		AppFiles.register(server);
		CommunityPages.register(server);
		DocumentPages.register(server);
	}
}
