/*
 * Decodes QR code data segments from a BitSource into text, with one static method per mode:
 * numeric, alphanumeric, byte, Kanji and Hanzi. Each method checks that enough bits remain before
 * it reads, throwing FormatException otherwise, and appends its characters to the StringBuilder
 * the caller passes in. Numeric and alphanumeric values are mapped through toAlphaNumericChar and
 * the ALPHANUMERIC_CHARS table. Byte mode uses the given ECI charset or guesses one, and also
 * records the raw bytes. Kanji and Hanzi rebuild two-byte codes from 13-bit values and decode them
 * with the Shift_JIS or GB2312 charsets from CharsetDefaults.
 */
package app.qr.decode;

import com.google.zxing.common.BitSource;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import charset.CharsetDefaults;
import com.google.zxing.common.CharacterSetECI;
import errors.FormatException;

public abstract class DecodedBitStreamParser {

    /**
     * The table has 45 entries: digits at indexes 0-9, letters at 10-35, then space and eight
     * symbols at 36-44.
     */
    public static final char[] ALPHANUMERIC_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:".toCharArray();

    /**
     * Reads count characters. Each pair is packed into 11 bits as first*45+second, and an odd last
     * character takes 6 bits. Example: the 11-bit value 779 gives 779/45 = 17 ('H') and 779%45 =
     * 14 ('E').
     */
    public static void decodeAlphanumericSegment(
        BitSource bits,
        StringBuilder result,
        int count,
        boolean fc1InEffect
    ) throws FormatException {
        // Records where this segment's text starts so the FNC1 pass below rewrites only characters
        // added by this call.
        int start = result.length();
        while (count > 1) {
            // Checking available bits before each read turns a truncated stream into a
            // FormatException.
            if (bits.available() < 11) {
                throw FormatException.getInstance();
            }
            int nextTwoCharsBits = bits.readBits(11);
            // An 11-bit value can reach 2047, giving a first index up to 45, which
            // toAlphaNumericChar rejects.
            result.append(toAlphaNumericChar(nextTwoCharsBits / 45));
            result.append(toAlphaNumericChar(nextTwoCharsBits % 45));
            count -= 2;
        }
        if (count == 1) {
            if (bits.available() < 6) {
                throw FormatException.getInstance();
            }
            result.append(toAlphaNumericChar(bits.readBits(6)));
        }
        // With FNC1 in effect, "%%" collapses to one '%' and a lone '%' becomes the 0x1D group
        // separator. Example: "A%%B%C" becomes "A%B", then 0x1D, then "C".
        if (fc1InEffect) {
            for (int i = start; i < result.length(); i++) {
                if (result.charAt(i) == '%') {
                    if (i < result.length() - 1 && result.charAt(i + 1) == '%') {
                        // After the second '%' is deleted, i moves past the kept '%', so it is not
                        // read again as a separator.
                        result.deleteCharAt(i + 1);
                    } else {
                        result.setCharAt(i, (char) 0x1D);
                    }
                }
            }
        }
    }

    /**
     * Reads count whole bytes and decodes them with the ECI charset or a guessed one. It appends
     * the text and adds the raw byte array to byteSegments. Nothing is read if fewer than 8*count
     * bits remain.
     */
    public static void decodeByteSegment(
        BitSource bits,
        StringBuilder result,
        int count,
        CharacterSetECI currentCharset,
        ArrayList byteSegments
    ) throws FormatException {
        if (8 * count > bits.available()) {
            throw FormatException.getInstance();
        }
        byte[] readBytes = new byte[count];
        for (int i = 0; i < count; i++) {
            readBytes[i] = (byte) bits.readBits(8);
        }
        Charset encoding;
        if (currentCharset == null) {
            // no charset given: guess it from the bytes themselves
            encoding = CharsetDefaults.shiftJis;
            // Shift_JIS is the starting guess. A UTF-16 byte order mark (FE FF or FF FE) in a
            // segment longer than two bytes picks UTF-16 outright.
            boolean hasUtf16Bom = count > 2
                && (readBytes[0] == (byte) 0xFE && readBytes[1] == (byte) 0xFF
                    || readBytes[0] == (byte) 0xFF && readBytes[1] == (byte) 0xFE);
            if (hasUtf16Bom) {
                encoding = StandardCharsets.UTF_16;
            } else {
                // One pass tracks three candidates: ISO-8859-1, Shift_JIS and UTF-8. Each flag
                // turns false on the first byte its rules reject, and the loop stops early once
                // all three are false.
                boolean canBeIso = true;
                // Shift_JIS stays a candidate only if CharsetDefaults supplied that charset.
                boolean canBeShiftJis = encoding != null;
                boolean hasUtf8Bom = count > 3
                    && readBytes[0] == (byte) 0xEF
                    && readBytes[1] == (byte) 0xBB
                    && readBytes[2] == (byte) 0xBF;
                boolean canBeUtf8 = true;
                int utf8BytesLeft = 0;
                // Counts of multi-byte UTF-8 characters; any non-zero count, or a BOM, lets UTF-8
                // win later.
                int utf8TwoByteChars = 0;
                int utf8ThreeByteChars = 0;
                int utf8FourByteChars = 0;
                // Counts bytes 160-191, 215 and 247; ISO-8859-1 is later preferred over Shift_JIS
                // only while these make up under a tenth of the bytes.
                int isoHighOther = 0;
                int shiftJisBytesLeft = 0;
                int katakanaChars = 0;
                // These track runs of half-width katakana bytes (161-223) and of Shift_JIS lead
                // bytes, keeping the longest run of each. Trail bytes don't reset a run, so two
                // adjacent two-byte characters give a run of 2.
                int katakanaWordLength = 0;
                int maxKatakanaWordLength = 0;
                int doubleByteWordLength = 0;
                int maxDoubleByteWordLength = 0;
                for (int i = 0; i < count && (canBeIso || canBeShiftJis || canBeUtf8); i++) {
                    byte current = readBytes[i];
                    int value = current & 0xFF;

                    // A lead byte's high bits give the number of continuation bytes: 110xxxxx
                    // gives one, 1110xxxx two and 11110xxx three. A 10xxxxxx lead or an 11111xxx
                    // byte rules UTF-8 out, and continuation bytes only need their top bit set.
                    // Example: E3 81 82 counts one three-byte character and leaves utf8BytesLeft
                    // at 0.
                    if (canBeUtf8) {
                        if (utf8BytesLeft > 0) {
                            if ((current & 0x80) != 0) {
                                utf8BytesLeft--;
                            } else {
                                canBeUtf8 = false;
                            }
                        } else if ((current & 0x80) != 0) {
                            if ((current & 0x40) == 0) {
                                canBeUtf8 = false;
                            } else if ((current & 0x20) == 0) {
                                utf8TwoByteChars++;
                                utf8BytesLeft = 1;
                            } else if ((current & 0x10) == 0) {
                                utf8ThreeByteChars++;
                                utf8BytesLeft = 2;
                            } else {
                                utf8BytesLeft = 3;
                                if ((current & 0x08) == 0) {
                                    utf8FourByteChars++;
                                } else {
                                    canBeUtf8 = false;
                                }
                            }
                        }
                    }

                    if (canBeIso) {
                        // Bytes 128-159 are C1 control codes in ISO-8859-1 and rule it out.
                        if (value > 127 && value < 160) {
                            canBeIso = false;
                        } else if (value > 159 && (value < 192 || value == 215 || value == 247)) {
                            isoHighOther++;
                        }
                    }

                    // A trail byte must be 64-252 and not 127. A lone byte of 128 or 160, or one
                    // above 239, rules Shift_JIS out. Bytes 161-223 are single half-width
                    // katakana, and other bytes above 127 start a two-byte character.
                    if (canBeShiftJis) {
                        if (shiftJisBytesLeft > 0) {
                            if (value < 64 || value == 127 || value > 252) {
                                canBeShiftJis = false;
                            } else {
                                shiftJisBytesLeft--;
                            }
                        } else if (value == 128 || value == 160 || value > 239) {
                            canBeShiftJis = false;
                        } else if (value > 160 && value < 224) {
                            katakanaChars++;
                            katakanaWordLength++;
                            if (katakanaWordLength > maxKatakanaWordLength) {
                                maxKatakanaWordLength = katakanaWordLength;
                            }
                            doubleByteWordLength = 0;
                        } else if (value > 127) {
                            shiftJisBytesLeft++;
                            doubleByteWordLength++;
                            if (doubleByteWordLength > maxDoubleByteWordLength) {
                                maxDoubleByteWordLength = doubleByteWordLength;
                            }
                            katakanaWordLength = 0;
                        } else {
                            doubleByteWordLength = 0;
                            katakanaWordLength = 0;
                        }
                    }
                }
                // A segment that ends partway through a multi-byte character rules out that
                // encoding.
                if (canBeUtf8 && utf8BytesLeft > 0) {
                    canBeUtf8 = false;
                }
                if (canBeShiftJis && shiftJisBytesLeft > 0) {
                    canBeShiftJis = false;
                }
                // UTF-8 wins only if it is still valid and had a BOM or at least one multi-byte
                // character. Shift_JIS is kept if it is still valid and either assumeShiftJis is
                // set or a run of 3 katakana or 3 two-byte characters appeared. Every other path
                // below assigns a non-null charset, even when CharsetDefaults.shiftJis is null.
                if (canBeUtf8 && (hasUtf8Bom || utf8TwoByteChars + utf8ThreeByteChars + utf8FourByteChars > 0)) {
                    encoding = StandardCharsets.UTF_8;
                } else if (!canBeShiftJis
                    || !CharsetDefaults.assumeShiftJis && maxKatakanaWordLength < 3 && maxDoubleByteWordLength < 3) {
                    // When both fit, ISO-8859-1 is chosen unless the katakana are exactly one run
                    // of two, or isoHighOther*10 reaches count. Example: with 20 bytes, 2 such
                    // bytes give 20 < 20, which is false, so Shift_JIS stays. Plain ASCII has no
                    // high bytes and ends as ISO-8859-1.
                    if (canBeIso && canBeShiftJis) {
                        if ((maxKatakanaWordLength != 2 || katakanaChars != 2) && isoHighOther * 10 < count) {
                            encoding = StandardCharsets.ISO_8859_1;
                        }
                    } else if (canBeIso) {
                        encoding = StandardCharsets.ISO_8859_1;
                    } else if (!canBeShiftJis) {
                        encoding = canBeUtf8 ? StandardCharsets.UTF_8 : CharsetDefaults.platformDefault;
                    }
                }
            }
        } else {
            // An explicit ECI charset is looked up by name, and Charset.forName throws if the JVM
            // doesn't support that name.
            encoding = Charset.forName(currentCharset.name());
        }
        result.append(new String(readBytes, encoding));
        // One undecoded byte array is added to byteSegments for each call.
        byteSegments.add(readBytes);
    }

    /**
     * Each 13-bit value is one GB2312 character: value/0x60 gives the high byte offset and
     * value%0x60 the low. 0xA1A1 is added to codes below 0x0A00 and 0xA6A1 to the rest. Example:
     * 960 gives 0x0A00, and 0x0A00 + 0xA6A1 = 0xB0A1.
     */
    public static void decodeHanziSegment(
        BitSource bits,
        StringBuilder result,
        int count
    ) throws FormatException {
        // Without a GB2312 charset from CharsetDefaults, the segment is rejected as a format
        // error.
        if (CharsetDefaults.gb2312 == null) {
            throw FormatException.getInstance();
        }
        if (13 * count > bits.available()) {
            throw FormatException.getInstance();
        }
        // Two output bytes are stored for each character.
        byte[] buffer = new byte[2 * count];
        int offset = 0;
        while (count > 0) {
            int twoBytes = bits.readBits(13);
            int assembledTwoBytes = twoBytes / 0x60 << 8 | twoBytes % 0x60;
            if (assembledTwoBytes < 0x00A00) {
                assembledTwoBytes += 0x0A1A1;
            } else {
                assembledTwoBytes += 0x0A6A1;
            }
            buffer[offset] = (byte) (assembledTwoBytes >> 8 & 0xFF);
            buffer[offset + 1] = (byte) (assembledTwoBytes & 0xFF);
            offset += 2;
            count--;
        }
        result.append(new String(buffer, CharsetDefaults.gb2312));
    }

    /**
     * Uses the same scheme for Shift_JIS: value/0xC0 and value%0xC0 form the two bytes, adding
     * 0x8140 below 0x1F00 and 0xC140 otherwise. Example: 0x0D9F gives 0x12 and 0x1F, so 0x121F +
     * 0x8140 = 0x935F.
     */
    public static void decodeKanjiSegment(BitSource bits, StringBuilder result, int count) throws FormatException {
        // Kanji segments need the Shift_JIS charset and are rejected as a format error without it.
        if (CharsetDefaults.shiftJis == null) {
            throw FormatException.getInstance();
        }
        if (13 * count > bits.available()) {
            throw FormatException.getInstance();
        }
        byte[] buffer = new byte[2 * count];
        int offset = 0;
        while (count > 0) {
            int twoBytes = bits.readBits(13);
            int assembledTwoBytes = twoBytes / 0x0C0 << 8 | (twoBytes % 0x0C0);
            if (assembledTwoBytes < 0x01F00) {
                assembledTwoBytes += 0x08140;
            } else {
                assembledTwoBytes += 0x0C140;
            }
            // The byte casts keep only the low 8 bits, so no mask is needed.
            buffer[offset] = (byte) (assembledTwoBytes >> 8);
            buffer[offset + 1] = (byte) assembledTwoBytes;
            offset += 2;
            count--;
        }
        result.append(new String(buffer, CharsetDefaults.shiftJis));
    }

    /**
     * Digits come in groups of three packed in 10 bits, then a trailing pair in 7 bits or a single
     * digit in 4. Values at or above 1000, 100 or 10 respectively are rejected. Example: count 5
     * with 123 and then 45 appends "12345".
     */
    public static void decodeNumericSegment(
        BitSource bits,
        StringBuilder result,
        int count
    ) throws FormatException {
        while (count >= 3) {
            if (bits.available() < 10) {
                throw FormatException.getInstance();
            }
            int nextThreeDigitsBits = bits.readBits(10);
            if (nextThreeDigitsBits >= 1000) {
                throw FormatException.getInstance();
            }
            // Digits reuse toAlphaNumericChar because table indexes 0-9 hold '0'-'9'.
            result.append(toAlphaNumericChar(nextThreeDigitsBits / 100));
            result.append(toAlphaNumericChar(nextThreeDigitsBits / 10 % 10));
            result.append(toAlphaNumericChar(nextThreeDigitsBits % 10));
            count -= 3;
        }
        if (count == 2) {
            if (bits.available() < 7) {
                throw FormatException.getInstance();
            }
            int nextTwoDigitsBits = bits.readBits(7);
            if (nextTwoDigitsBits >= 100) {
                throw FormatException.getInstance();
            }
            result.append(toAlphaNumericChar(nextTwoDigitsBits / 10));
            result.append(toAlphaNumericChar(nextTwoDigitsBits % 10));
        } else if (count == 1) {
            if (bits.available() < 4) {
                throw FormatException.getInstance();
            }
            int nextDigitBits = bits.readBits(4);
            if (nextDigitBits >= 10) {
                throw FormatException.getInstance();
            }
            result.append(toAlphaNumericChar(nextDigitBits));
        }
    }

    /**
     * Callers pass non-negative bit reads or their quotients and remainders, so only the upper
     * bound is tested; 45 and above throw FormatException.
     */
    public static char toAlphaNumericChar(int value) throws FormatException {
        if (value >= ALPHANUMERIC_CHARS.length) {
            throw FormatException.getInstance();
        }
        return ALPHANUMERIC_CHARS[value];
    }

}
