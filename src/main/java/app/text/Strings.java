package app.text;

public final class Strings {
    /** Null, empty and whitespace-only text count as blank. */
    public static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }
}
