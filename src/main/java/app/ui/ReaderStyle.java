/*
 * Holds reader appearance settings and converts them to and from JSON. Every constructor argument
 * is clamped or validated, so fromJson can pass raw JSON values while defaults() supplies
 * fallbacks for missing keys. toJson writes the same layout back, with per-language font entries
 * under "fonts". Lookup helpers map a language name to its font and ruby scales, and the color
 * helpers turn a stored hex color into an ARGB int or a dark/light decision.
 */
package app.ui;

import android.graphics.Color;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReaderStyle {
    private static final Locale LOCALE = Locale.ROOT;

    public final boolean scrollable;
    public final boolean autoLoadMore;
    public final String bgColor;
    public final float bgOpacity;
    public final int fontScale;
    public final String cardBgColor;
    public final float cardBgOpacity;
    public final String enhCardBgColor;
    public final float enhCardBgOpacity;
    public final float enFontScale;
    public final float jaFontScale;
    public final float jaRubyScale;
    public final float zhFontScale;
    public final float zhRubyScale;
    public final float yueFontScale;
    public final float yueRubyScale;

    public ReaderStyle(boolean scrollable, boolean autoLoadMore, String bgColor, float bgOpacity, int fontScale,
                        String cardBgColor, float cardBgOpacity, String enhCardBgColor, float enhCardBgOpacity,
                        float enFontScale, float jaFontScale, float jaRubyScale,
                        float zhFontScale, float zhRubyScale, float yueFontScale, float yueRubyScale) {
        this.scrollable = scrollable;
        this.autoLoadMore = autoLoadMore;
        this.bgColor = normalizeColor(bgColor, "#000000");
        this.bgOpacity = clampFloat(bgOpacity, 0f, 1f);
        // fontScale is an integer kept in 80..140, with 100 as the default; the per-language font
        // scales are floats in 0.8..2.0.
        this.fontScale = Math.max(80, Math.min(140, fontScale));
        this.cardBgColor = normalizeColor(cardBgColor, "#d1d5db");
        this.cardBgOpacity = clampFloat(cardBgOpacity, 0f, 1f);
        this.enhCardBgColor = normalizeColor(enhCardBgColor, "#1e293b");
        this.enhCardBgOpacity = clampFloat(enhCardBgOpacity, 0f, 1f);
        this.enFontScale = clampFloat(enFontScale, 0.8f, 2.0f);
        this.jaFontScale = clampFloat(jaFontScale, 0.8f, 2.0f);
        // Ruby scales allow a lower floor for Japanese (0.5) than for Chinese and Cantonese (0.6).
        this.jaRubyScale = clampFloat(jaRubyScale, 0.5f, 1.6f);
        this.zhFontScale = clampFloat(zhFontScale, 0.8f, 2.0f);
        this.zhRubyScale = clampFloat(zhRubyScale, 0.6f, 1.6f);
        this.yueFontScale = clampFloat(yueFontScale, 0.8f, 2.0f);
        this.yueRubyScale = clampFloat(yueRubyScale, 0.6f, 1.6f);
    }

    /** Clamps to [min, max]; NaN and infinities fall back to min. */
    public static float clampFloat(float value, float min, float max) {
        if (!Float.isNaN(value) && !Float.isInfinite(value)) {
            return Math.max(min, Math.min(max, value));
        }
        return min;
    }

    public static ReaderStyle defaults() {
        // Every per-language font and ruby scale defaults to 1.
        float m = 1f;
        return new ReaderStyle(
                false, true, "#000000", 0.30f, 100,
                "#d1d5db", 0.92f, "#1e293b", 0.80f,
                m, m, m, m, m, m, m);
    }

    public static JSONObject fontEntryJson(float main, Float ruby) throws JSONException {
        JSONObject entry = new JSONObject().put("main", main);
        // A null ruby omits the key, which is how the English entry is written.
        if (ruby != null) {
            entry.put("ruby", ruby);
        }
        return entry;
    }

    /**
     * Reads {@code fonts.<language>.<key>}; a plain number stored under the language counts as its main scale.
     */
    public static float readFontScale(JSONObject fonts, String language, String key, float fallback) {
        if (fonts != null) {
            JSONObject entry = fonts.optJSONObject(language);
            double value;
            // An object entry supplies any key, and a non-numeric value yields fallback. Example:
            // {"ja": 1.2} gives main 1.2 for ja, while ruby for ja returns fallback because only
            // main accepts the plain-number form. Values are not clamped here; the constructor
            // does that.
            if (entry != null && entry.has(key)) {
                value = entry.optDouble(key, fallback);
            } else {
                if (!"main".equals(key) || !fonts.has(language)) {
                    return fallback;
                }
                value = fonts.optDouble(language, fallback);
            }
            return (float) value;
        }
        return fallback;
    }

    public static ReaderStyle fromJson(JSONObject json) {
        // defaults() provides the value used for every absent key.
        ReaderStyle fallback = defaults();
        JSONObject fonts = json.optJSONObject("fonts");
        boolean scrollable = json.optBoolean("scrollable", false);
        Object autoLoadMore = json.opt("autoLoadMore");
        // autoLoadMore stays true unless the key holds the boolean false, so a missing key or the
        // string "false" both give true. Invalid colors and out-of-range numbers from the JSON are
        // corrected by the constructor.
        return new ReaderStyle(scrollable, !Boolean.FALSE.equals(autoLoadMore),
                json.optString("bgColor", fallback.bgColor),
                (float) json.optDouble("bgOpacity", fallback.bgOpacity),
                json.optInt("fontScale", fallback.fontScale),
                json.optString("cardBgColor", fallback.cardBgColor),
                (float) json.optDouble("cardBgOpacity", fallback.cardBgOpacity),
                json.optString("enhCardBgColor", fallback.enhCardBgColor),
                (float) json.optDouble("enhCardBgOpacity", fallback.enhCardBgOpacity),
                readFontScale(fonts, "en", "main", fallback.enFontScale),
                readFontScale(fonts, "ja", "main", fallback.jaFontScale),
                readFontScale(fonts, "ja", "ruby", fallback.jaRubyScale),
                readFontScale(fonts, "zh", "main", fallback.zhFontScale),
                readFontScale(fonts, "zh", "ruby", fallback.zhRubyScale),
                readFontScale(fonts, "yue", "main", fallback.yueFontScale),
                readFontScale(fonts, "yue", "ruby", fallback.yueRubyScale));
    }

    public static boolean isHexColor(String color) {
        // Only the six-digit #rrggbb form passes, in either case and ignoring surrounding
        // whitespace; #fff and #ff000000 are rejected.
        return color != null && color.trim().matches("(?i)^#[0-9a-f]{6}$");
    }

    /** Converts an sRGB channel (0-255) to linear light. */
    public static double linearizeChannel(long channel) {
        double value = channel / 255.0;
        // Standard sRGB decoding: 0 maps to 0.0 and 255 to 1.0, with a linear segment for very
        // dark values.
        if (value <= 0.04045) {
            return value / 12.92;
        }
        return Math.pow((value + 0.055) / 1.055, 2.4);
    }

    public static String normalizeColor(String color, String fallback) {
        String trimmed = color == null ? "" : color.trim();
        // The fallback is validated too, and the result is lowercase. Example: " #FFAA00 " gives
        // "#ffaa00", while "#fff" with fallback "bad" gives "#000000".
        return (isHexColor(trimmed) ? trimmed : isHexColor(fallback) ? fallback : "#000000").toLowerCase(LOCALE);
    }

    public static String normalizeLanguage(String raw) {
        // Matching is by prefix after lowercasing and turning hyphens into underscores, so
        // "zh-Hant" and "ZH_TW" both give "chinese"; an unmatched name is returned in that
        // normalized form.
        String language = raw == null ? "" : raw.trim().toLowerCase(LOCALE).replace('-', '_');
        if (language.startsWith("zh") || language.startsWith("chinese")) return "chinese";
        if (language.startsWith("ja") || language.startsWith("japanese")) return "japanese";
        if (language.startsWith("yue") || language.startsWith("cantonese")) return "cantonese";
        if (language.startsWith("en") || language.startsWith("english")) return "english";
        return language;
    }

    public float fontScaleFor(String language) {
        String l = normalizeLanguage(language);
        if ("japanese".equals(l)) return jaFontScale;
        if ("chinese".equals(l)) return zhFontScale;
        if ("cantonese".equals(l)) return yueFontScale;
        if ("english".equals(l)) return enFontScale;
        // Unrecognized languages use a neutral scale of 1.
        return 1f;
    }

    public float rubyScaleFor(String language) {
        String l = normalizeLanguage(language);
        if ("japanese".equals(l)) return jaRubyScale;
        if ("chinese".equals(l)) return zhRubyScale;
        if ("cantonese".equals(l)) return yueRubyScale;
        // -1 signals that the language has no ruby scale, which includes English.
        return -1f;
    }

    public static int toArgb(String color, float alpha) {
        String c = normalizeColor(color, "#000000");
        int rgb = 0xff000000;
        try {
            rgb = Color.parseColor(c);
        } catch (Exception ignored) {}
        // Alpha is clamped and scaled to 0..255, so 0.5 gives 128 and 1 gives 255.
        int a = Math.round(clampFloat(alpha, 0f, 1f) * 255f);
        return Color.argb(a, Color.red(rgb), Color.green(rgb), Color.blue(rgb));
    }

    /** True when the card background's relative luminance is low. */
    public boolean isDark() {
        String c = normalizeColor(cardBgColor, "#d1d5db");
        try {
            // Reads the hex digits after '#' and splits them into red, green and blue bytes.
            long v = Long.parseLong(c.substring(1), 16);
            double r = linearizeChannel((v >> 16) & 0xFF);
            double g = linearizeChannel((v >> 8) & 0xFF);
            double b = linearizeChannel(v & 0xFF);
            // Relative luminance with the standard weights, compared against 0.42: the default
            // #d1d5db gives about 0.72 and is light, while #000000 gives 0 and is dark. Only the
            // card background is considered.
            return 0.2126 * r + 0.7152 * g + 0.0722 * b < 0.42;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public JSONObject toJson() {
        try {
            JSONObject fonts = new JSONObject()
                    .put("en", fontEntryJson(enFontScale, null))
                    .put("ja", fontEntryJson(jaFontScale, jaRubyScale))
                    .put("zh", fontEntryJson(zhFontScale, zhRubyScale))
                    .put("yue", fontEntryJson(yueFontScale, yueRubyScale));
            return new JSONObject()
                    .put("scrollable", scrollable)
                    .put("autoLoadMore", autoLoadMore)
                    .put("bgColor", bgColor)
                    .put("bgOpacity", bgOpacity)
                    .put("fontScale", fontScale)
                    .put("cardBgColor", cardBgColor)
                    .put("cardBgOpacity", cardBgOpacity)
                    .put("enhCardBgColor", enhCardBgColor)
                    .put("enhCardBgOpacity", enhCardBgOpacity)
                    .put("fonts", fonts);
        } catch (Exception ignored) {
            // Any failure while building yields an empty object rather than an exception.
            return new JSONObject();
        }
    }
}
