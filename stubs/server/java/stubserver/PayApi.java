package stubserver;

/** The stand-in's functions for one part of the app. */
final class PayApi {
    private PayApi() {
    }

    static void register(StubServer server) {
    }
}
