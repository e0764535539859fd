package charset;

import java.nio.charset.Charset;

// Stands in for zxing's StringUtils charset defaults (renamed by the app build): the charsets this
// platform has, null where missing.
public final class CharsetDefaults {

    public static final Charset platformDefault = Charset.defaultCharset();
    public static final Charset shiftJis = find("SJIS");
    public static final Charset gb2312 = find("GB2312");
    public static final boolean assumeShiftJis = shiftJis != null && shiftJis.equals(platformDefault);

    private static Charset find(String name) {
        try {
            return Charset.forName(name);
        } catch (RuntimeException unsupported) {
            return null;
        }
    }

}
