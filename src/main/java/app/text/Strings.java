package app.text;

/** Small string helper the build folded in: concat joins two strings, null reading as "null". */
public final class Strings {
    private Strings() {
    }

    public static String concat(String first, String second) {
        return first + second;
    }
}
