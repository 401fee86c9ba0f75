package com.galridex.stub;

/** Registers the endpoints of each area of the app with the reader API stand-in. */
final class Endpoints {

    private Endpoints() {
    }

    static void register(ReaderApiServer server) {
        AccountEndpoints.register(server);
        ShopEndpoints.register(server);
        // study passes on what is not its own of the routes it shares with community (circleData, bookmarks)
        StudyEndpoints.register(server);
        CommunityEndpoints.register(server);
    }
}
