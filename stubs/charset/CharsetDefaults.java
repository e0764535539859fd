package charset;

import com.google.zxing.common.StringUtils;
import java.nio.charset.Charset;

// Stands in for zxing's StringUtils charset defaults (renamed by the app build): the charsets this
// platform has, null where missing, taken from zxing's own.
public final class CharsetDefaults {

    public static final Charset platformDefault = Charset.defaultCharset();
    public static final Charset shiftJis = StringUtils.SHIFT_JIS_CHARSET;
    public static final Charset gb2312 = StringUtils.GB2312_CHARSET;
    public static final boolean assumeShiftJis = shiftJis != null && shiftJis.equals(platformDefault);

}
