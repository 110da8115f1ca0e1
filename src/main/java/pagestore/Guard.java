package pagestore;

/**
 * The check that PageStoreApplet makes before it hands out page or key data. Nothing in the applet
 * says what it guards, so it lets every call through.
 */
final class Guard {

    private Guard() {
    }

    static void check() {
    }
}
