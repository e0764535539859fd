package app.hex;

// Stands in for okio's hex digit decoding (renamed by the app build).
public final class HexDigits {

    public static int digitValue(char c) {
        int value = Character.digit(c, 16);
        if (value < 0) {
            throw new IllegalArgumentException("Unexpected hex digit: " + c);
        }
        return value;
    }

}
