package stubserver;

/** The stand-in's functions for one part of the app. */
final class MarketApi {
    private MarketApi() {
    }

    static void register(StubServer server) {
    }
}
