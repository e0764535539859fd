package app.text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

// Stands in for kotlin's Charsets (renamed by the app build).
public final class TextCharsets {

    public static final Charset UTF_8 = StandardCharsets.UTF_8;

}
