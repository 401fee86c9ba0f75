package com.galridex.stub;

/** Registers the endpoints of each area of the app with the reader API stand-in. */
final class Endpoints {

    private Endpoints() {
    }

    static void register(ReaderApiServer server) {
        StudyEndpoints.register(server);
    }
}
