package stubserver;

/** The stand-in's functions for one part of the app. */
final class CentreApi {
    private CentreApi() {
    }

    static void register(StubServer server) {
    }
}
