package bits;

import com.google.zxing.FormatException;
import com.google.zxing.common.CharacterSetECI;

// Stands in for zxing's CharacterSetECI (renamed by the app build): the character sets, each named
// as Charset.forName knows it; the ECI assignment values are zxing's own.
public enum CharsetCode {
    Cp437, ISO8859_1, ISO8859_2, ISO8859_3, ISO8859_4, ISO8859_5, ISO8859_6,
    ISO8859_7, ISO8859_8, ISO8859_9, ISO8859_10, ISO8859_11, ISO8859_13,
    ISO8859_14, ISO8859_15, ISO8859_16, SJIS, Cp1250, Cp1251, Cp1252,
    Cp1256, UnicodeBigUnmarked, UTF8, ASCII, Big5, GB18030, EUC_KR;

    /** The character set of an ECI value, or null when none has it. */
    public static CharsetCode forValue(int value) {
        try {
            CharacterSetECI eci = CharacterSetECI.getCharacterSetECIByValue(value);
            return eci == null ? null : valueOf(eci.name());
        } catch (FormatException outOfRange) {
            return null;
        }
    }
}
