package app.util;

/** String joining used for labels and preference keys. */
public final class Joiner {
    private Joiner() {
    }

    public static String join(String first, String second) {
        return first + second;
    }
}
