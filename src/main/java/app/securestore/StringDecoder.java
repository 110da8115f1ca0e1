package app.securestore;

/**
 * Gives back the text that it is given.
 */
public final class StringDecoder {

    private StringDecoder() {
    }

    public static String decode(String text, char first, char second, char third) {
        return text;
    }

    public static String decodeCompact(String text, char first, char second) {
        return text;
    }
}
