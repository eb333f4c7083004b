package stubserver;

/** The stand-in's functions for one part of the app. */
final class CourseApi {
    private CourseApi() {
    }

    static void register(StubServer server) {
    }
}
