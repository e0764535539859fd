package app.encoding;

import java.nio.charset.StandardCharsets;

// Stands in for okio's Base64 alphabet (renamed by the app build).
public final class Base64Alphabet {

    public static final byte[] bytes = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes(StandardCharsets.US_ASCII);

}
