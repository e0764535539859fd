/*
 * Turns an enhancement result into styled text for display. buildRichText takes the first usable
 * HTML field and runs it through parseHtmlMarkup; failing that it builds text from a token array,
 * and failing that it returns a plain text field. buildDisplayText does the same with one HTML
 * string and one plain string. Colors come from inline style colors, a --pos-color style variable,
 * or class names matched against a fixed part-of-speech table, and readings are attached as
 * FuriganaSpan objects over the word they belong to. Integer.MIN_VALUE is the shared no-color
 * marker: parseColor returns it, and the append helpers skip the color span when given it. Spacing
 * depends on the target language, and CJK targets get no inserted spaces between pieces.
 */
package app.ui;

import android.graphics.Color;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.activity.SharedHelpers;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MarkupTextFormatter {
    /**
     * Captures the first three components of rgb(...) or rgba(...), one to three digits each; an
     * alpha part is never read.
     */
    public static final Pattern RGBA_PATTERN = Pattern.compile("(?i)rgba?\\s*\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})");
    /**
     * Captures the text of each rt element; (?s) lets a reading span line breaks, and the lazy .*?
     * stops at the nearest closing rt tag.
     */
    public static final Pattern RUBY_PATTERN = Pattern.compile("(?is)<rt\\b[^>]*>(.*?)</rt\\s*>");
    /**
     * Matches one CSS declaration at a time, with the name in group 1 and the value up to the next
     * semicolon in group 2; 'color: #f00; --pos-color: var(--x)' gives two matches.
     */
    public static final Pattern STYLE_PATTERN = Pattern.compile("(?i)(?:^|;)\\s*([\\w-]+)\\s*:\\s*([^;]+)");

    /**
     * Appends one run of markup text with its whitespace collapsed. For non-CJK languages it adds
     * at most one space on each side, so words from adjacent runs don't fuse. In English, a
     * builder holding 'Hello' plus raw ' world ' gives 'Hello world '. Raw ', there' after 'Hello'
     * gives 'Hello, there', because a comma on the right needs no space.
     */
    public static void appendSpacedText(SpannableStringBuilder sb, String raw, int defaultInk, String language) {
        String unescaped = unescapeHtml(raw);
        if (unescaped.isEmpty()) return;
        String text = unescaped.trim().replaceAll("\\s+", " ");
        boolean cjk = isCjkLanguage(language);
        // Whitespace-only input collapses to nothing but still marks a word break, so one space is
        // kept unless the builder is empty or already ends in whitespace.
        if (text.isEmpty()) {
            if (!cjk && sb.length() > 0 && !Character.isWhitespace(sb.charAt(sb.length() - 1))) {
                appendColoredText(sb, " ", defaultInk);
            }
            return;
        }
        // The leading-space test looks at the raw input, because trimming has already removed any
        // whitespace the run began with.
        if (!cjk
                && (Character.isWhitespace(unescaped.charAt(0))
                || needsSpaceBetween(sb.length() > 0 ? sb.charAt(sb.length() - 1) : ' ', text.charAt(0), language))
                && sb.length() > 0
                && !Character.isWhitespace(sb.charAt(sb.length() - 1))) {
            appendColoredText(sb, " ", defaultInk);
        }

        int textStart = sb.length();
        sb.append(text);
        if (defaultInk != Integer.MIN_VALUE) {
            sb.setSpan(new ForegroundColorSpan(defaultInk), textStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // A trailing space in the raw input is kept as one space, so the next run starts a new
        // word.
        if (!cjk
                && Character.isWhitespace(unescaped.charAt(unescaped.length() - 1))
                && !Character.isWhitespace(sb.charAt(sb.length() - 1))) {
            appendColoredText(sb, " ", defaultInk);
        }
    }

    /**
     * Unlike appendSpacedText, this keeps the text's whitespace as it is after unescaping; here it
     * is used to add single separator spaces.
     */
    public static void appendColoredText(SpannableStringBuilder sb, String raw, int ink) {
        String text = unescapeHtml(raw);
        if (text.isEmpty()) {
            return;
        }
        int start = sb.length();
        sb.append(text);
        if (ink != Integer.MIN_VALUE) {
            sb.setSpan(new ForegroundColorSpan(ink), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Looks for a quoted value first, with the same quote character at both ends, so an apostrophe
     * inside double quotes stays in the value. Failing that, it takes an unquoted value that ends
     * at whitespace or '>'. For attrs ' class="a b" style=color:red', class gives 'a b' and style
     * gives 'color:red'. A missing attribute gives ''.
     */
    public static String extractAttribute(String attrs, String attrName) {
        if (attrs == null || attrs.isEmpty()) return "";
        Pattern quoted = Pattern.compile("(?is)\\b" + Pattern.quote(attrName) + "\\s*=\\s*([\\\"'])(.*?)\\1");
        Matcher qm = quoted.matcher(attrs);
        if (qm.find()) return unescapeHtml(qm.group(2));
        Pattern bare = Pattern.compile("(?is)\\b" + Pattern.quote(attrName) + "\\s*=\\s*([^\\s>]+)");
        Matcher bm = bare.matcher(attrs);
        if (bm.find()) return unescapeHtml(bm.group(1));
        return "";
    }

    // Trims a value and treats a literal "null" as empty.
    public static String cleanValue(String value) {
        String v = value == null ? "" : value.trim();
        if ("null".equalsIgnoreCase(v)) v = "";
        return v;
    }

    /**
     * Splits the class list on whitespace and returns the color of the first class that equals a
     * table key or ends with '-' plus a key. Classes are tried in order, and for each class the
     * keys are tried in table order. For example, 'word pos-noun' skips 'word' and matches 'noun'.
     * Null, empty or unmatched input returns fallback.
     */
    public static int posColor(int fallback, String posRaw) {
        String pos = posRaw == null ? "" : posRaw.toLowerCase(Locale.ROOT);
        String[][] colors = {
                {"zhc0", "#ff8a65"},
                {"zhc1", "#4dd0e1"},
                {"zhc2", "#81c784"},
                {"zhc3", "#ba68c8"},
                {"zhc4", "#9575cd"},
                {"zhc5", "#f06292"},
                {"noun", "#42a5f5"},
                {"verb", "#66bb6a"},
                {"adj", "#ef5350"},
                {"adv", "#ab47bc"},
                {"num", "#26c6da"},
                {"measure", "#8d6e63"},
                {"pron", "#ffa726"},
                {"prep", "#9ccc65"},
                {"conj", "#26a69a"},
                {"part", "#5c6bc0"},
                {"interj", "#f06292"},
                {"punc", "#bdbdbd"},
                {"other", "#90a4ae"}
        };
        String[] parts = pos.split("\\s+");
        for (String part : parts) {
            for (String[] entry : colors) {
                if (part.equals(entry[0]) || part.endsWith("-" + entry[0])) {
                    return Color.parseColor(entry[1]);
                }
            }
        }
        return fallback;
    }

    /**
     * Picks a color from a tag's attributes in this order: the style color, then the --pos-color
     * style variable, then the class list through posColor, then inheritedInk. When a declaration
     * repeats, the last one wins because the loop overwrites it. With style 'color:
     * var(--pos-color); --pos-color: #66bb6a', the var() value is rejected and the variable's hex
     * is used.
     */
    public static int tokenColor(int inheritedInk, String tagAttrs) {
        String style = extractAttribute(tagAttrs, "style");
        Matcher sm = STYLE_PATTERN.matcher(style);
        String colorValue = "";
        String posCss = "";
        while (sm.find()) {
            String prop = sm.group(1).trim().toLowerCase(Locale.ROOT);
            String value = sm.group(2).trim();
            if ("color".equals(prop)) colorValue = value;
            else if ("--pos-color".equals(prop)) posCss = value;
        }
        int parsed = parseColor(colorValue);
        if (parsed == Integer.MIN_VALUE) parsed = parseColor(posCss);
        if (parsed != Integer.MIN_VALUE) return parsed;
        return posColor(inheritedInk, extractAttribute(tagAttrs, "class"));
    }

    /**
     * Only text containing '&' goes through Html.fromHtml, which resolves entities such as &amp;
     * and reads the whole string as HTML, tags included. Any other text is returned unchanged, and
     * null or empty input gives ''.
     */
    public static String unescapeHtml(String text) {
        if (text == null || text.isEmpty()) return "";
        if (text.contains("&")) return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString();
        return text;
    }

    /**
     * density is passed straight to each FuriganaSpan, while rubyDensity goes through
     * resolveRubyScale first. A null enhancement, or one with nothing usable, gives the
     * placeholder text.
     */
    public static CharSequence buildRichText(
            JSONObject enhancement,
            String targetLang,
            int defaultInk,
            float density,
            float rubyDensity) {
        if (enhancement == null) return "Enhancement ready.";

        String target = normalizeLanguage(targetLang);

        // 1. *_html fields
        String[] htmlFields = {
                "furigana_html",
                "english_html",
                "ruby_html",
                "korean_html",
                "display_html",
                "vietnamese_html",
                "french_html",
                "spanish_html",
                "german_html",
                "russian_html",
                "arabic_html",
                "html",
                target.isEmpty() ? "" : target + "_html"
        };
        // Fields are tried in array order and the first non-empty one wins, so a language-specific
        // '<target>_html' field is used only when every fixed field is empty. The final entry is
        // '' when no target language is given, and it is skipped. cleanValue makes a field holding
        // the text null count as empty.
        for (String field : htmlFields) {
            if (field.isEmpty()) continue;
            String html = cleanValue(enhancement.optString(field, ""));
            if (!html.isEmpty()) {
                return parseHtmlMarkup(density, rubyDensity, defaultInk, html, target);
            }
        }

        // 2. Token array fallback — build merged rich text from clean token fields.
        JSONArray tokens = enhancement.optJSONArray("tokens");
        // A top-level 'tokens' array, even an empty one, hides meta.tokens; meta is read only when
        // that key is missing or not an array.
        if (tokens == null) {
            JSONObject meta = enhancement.optJSONObject("meta");
            if (meta != null) tokens = meta.optJSONArray("tokens");
        }
        if (tokens != null && tokens.length() > 0) {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            for (int i = 0; i < tokens.length(); i++) {
                JSONObject tok = tokens.optJSONObject(i);
                if (tok == null) continue;
                String word = "";
                String[] wordFields = {
                        tok.optString("word", ""),
                        tok.optString("text", ""),
                        tok.optString("surface", ""),
                        tok.optString("token", "")
                };
                // Takes the first non-empty of the four word fields. A token with none of them is
                // skipped entirely, its reading included.
                for (String candidate : wordFields) {
                    word = cleanValue(candidate);
                    if (!word.isEmpty()) break;
                }
                if (word.isEmpty()) continue;

                String reading = "";
                String[] readingFields = {
                        tok.optString("pronunciation", ""),
                        tok.optString("reading", ""),
                        tok.optString("furigana", ""),
                        tok.optString("pinyin", ""),
                        tok.optString("jyutping", ""),
                        tok.optString("romanization", ""),
                        tok.optString("transliteration", "")
                };
                // Reading fields follow the same first-non-empty rule, so pronunciation beats
                // reading, furigana and the romanized forms.
                for (String candidate : readingFields) {
                    reading = cleanValue(candidate);
                    if (!reading.isEmpty()) break;
                }

                // An explicit token color wins. Otherwise 'pos-' is prefixed, so a bare part of
                // speech such as 'verb' matches posColor's '-verb' suffix rule; an unknown or
                // missing pos falls back to defaultInk.
                int ink = parseColor(tok.optString("color", ""));
                if (ink == Integer.MIN_VALUE) ink = posColor(defaultInk, "pos-" + tok.optString("pos", ""));

                // Tokens are separated only when needsSpaceBetween allows it. In English, 'Hello'
                // then 'world' gives 'Hello world', but 'Hello' then '!' gives 'Hello!'.
                if (sb.length() > 0 && needsSpaceBetween(sb.charAt(sb.length() - 1), word.charAt(0), target)) {
                    sb.append(' ');
                }

                int start = sb.length();
                sb.append(unescapeHtml(word));
                int end = sb.length();
                sb.setSpan(
                        new ForegroundColorSpan(ink),
                        start,
                        end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The reading span covers the same range as the word's color span, with its scale
                // taken from resolveRubyScale.
                if (!reading.isEmpty()) {
                    reading = unescapeHtml(reading);
                    float scale = resolveRubyScale(target, rubyDensity);
                    sb.setSpan(
                            new FuriganaSpan(scale, density, ink, reading, target),
                            start,
                            end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // If every token was skipped, or only whitespace remains, the builder is empty and the
            // plain text fields are tried next.
            trimBuilder(sb);
            if (sb.length() > 0) return sb;
        }

        // 3. Clean text field candidates
        String[] textFields = {
                "processed_text",
                "japanese_text",
                "english_text",
                "cantonese_text",
                "chinese_text",
                "korean_text",
                "vietnamese_text",
                "french_text",
                "spanish_text",
                "german_text",
                "russian_text",
                "arabic_text",
                "text"
        };
        // Plain text fields come back without spans, unescaped and trimmed. processed_text is
        // preferred over the per-language fields, and 'text' comes last.
        for (String field : textFields) {
            String fieldText = cleanValue(enhancement.optString(field, ""));
            if (!fieldText.isEmpty()) {
                return unescapeHtml(fieldText).trim();
            }
        }

        return "Enhancement ready.";
    }

    // Simple tag scanner: tracks nested tag colors and renders <ruby> bases with reading spans.
    public static CharSequence parseHtmlMarkup(
            float density,
            float rubyDensity,
            int defaultInk,
            String richText,
            String targetLang) {
        // Null, blank or 'null' input returns '' rather than an empty builder.
        String html = cleanValue(richText);
        if (html.isEmpty()) return "";

        String target = normalizeLanguage(targetLang);
        // The searches for '</ruby' and '-->' use this lowercased copy so they match any letter
        // case, while text is cut from the original html.
        String lower = html.toLowerCase(Locale.ROOT);

        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Each open tag saves the ink that was current before it, so closing the tag restores the
        // outer color.
        ArrayDeque<OpenTag> openTags = new ArrayDeque<>();
        int inkColor = defaultInk;

        int i = 0;
        int len = html.length();
        // Each pass copies the text before the next '<', then handles one tag and moves i past its
        // '>'.
        while (i < len) {
            int lt = html.indexOf('<', i);
            if (lt < 0) {
                appendSpacedText(sb, html.substring(i), inkColor, target);
                break;
            }
            if (lt > i) {
                appendSpacedText(sb, html.substring(i, lt), inkColor, target);
            }
            int gt = html.indexOf('>', lt + 1);
            // A '<' with no later '>' is not treated as a tag; it and the rest of the input are
            // appended as text.
            if (gt < 0) {
                appendSpacedText(sb, html.substring(lt), inkColor, target);
                break;
            }

            String tagContent = html.substring(lt + 1, gt).trim();
            // Comments are skipped. With no closing "-->", the rest of the input is dropped.
            if (tagContent.startsWith("!--")) {
                int end = lower.indexOf("-->", lt + 4);
                i = end < 0 ? len : end + 3;
                continue;
            }
            boolean close = tagContent.startsWith("/");
            // A tag ending in '/' is opened like any other and then closed again at the end of
            // this pass.
            boolean selfClose = tagContent.endsWith("/");
            if (close) tagContent = tagContent.substring(1).trim();

            String cleaned = tagContent == null ? "" : tagContent.trim();
            // The name runs to the first space with any '/' removed, and attrs is whatever follows
            // the name. For example, 'span style="color:red"' gives name 'span' and attrs '
            // style="color:red"'.
            int spaceIdx = cleaned.indexOf(' ');
            String nameRaw = spaceIdx < 0 ? cleaned.replace("/", "") : cleaned.substring(0, spaceIdx).replace("/", "");
            String tagName = nameRaw.toLowerCase(Locale.ROOT);
            String attrs = tagContent.length() > tagName.length() ? tagContent.substring(tagName.length()) : "";

            // A ruby element is read whole, up to its '</ruby' end tag, and is never pushed on the
            // stack. Without an end tag it falls through and is handled as an ordinary open tag.
            if (!close && "ruby".equals(tagName)) {
                int bodyStart = gt + 1;
                int end = lower.indexOf("</ruby", bodyStart);
                int endClose = end < 0 ? -1 : html.indexOf('>', end + 2);
                if (end >= 0 && endClose >= 0) {
                    String body = html.substring(bodyStart, end);
                    Matcher rtMatcher = RUBY_PATTERN.matcher(body);
                    StringBuilder furiganaParts = new StringBuilder();
                    // Every rt reading is cleaned and the readings are joined with single spaces.
                    // For '<ruby>kan<rt>k</rt>ji<rt>j</rt></ruby>', the reading is 'k j', and once
                    // the rt elements are removed the base is 'kanji'.
                    while (rtMatcher.find()) {
                        if (furiganaParts.length() > 0) {
                            furiganaParts.append(' ');
                        }
                        String rtRaw = rtMatcher.group(1);
                        // A br inside a reading becomes a newline before the remaining tags are
                        // stripped.
                        String rtClean = rtRaw == null ? "" : rtRaw.replaceAll("(?i)<br\\s*/?>", "\n");
                        rtClean = rtClean.replaceAll("(?is)<[^>]+>", "");
                        furiganaParts.append(unescapeHtml(rtClean).trim());
                    }
                    String withoutRt = rtMatcher.reset().replaceAll("");
                    // Tags left after the readings are removed are stripped, and their text stays
                    // in the base.
                    String baseRaw = withoutRt == null ? "" : withoutRt.replaceAll("(?i)<br\\s*/?>", "\n");
                    baseRaw = baseRaw.replaceAll("(?is)<[^>]+>", "");
                    String base = unescapeHtml(baseRaw).trim();

                    // An empty base drops the whole ruby element, readings included.
                    if (!base.isEmpty()) {
                        // The base color comes from the ruby tag's own attributes, falling back to
                        // the surrounding ink.
                        int rubySpanInk = tokenColor(inkColor, attrs);
                        if (!isCjkLanguage(target)
                                && sb.length() > 0
                                && needsSpaceBetween(sb.charAt(sb.length() - 1), base.charAt(0), target)
                                && !Character.isWhitespace(sb.charAt(sb.length() - 1))) {
                            appendColoredText(sb, " ", inkColor);
                        }

                        int start = sb.length();
                        sb.append(base);
                        int end2 = sb.length();

                        sb.setSpan(
                                new ForegroundColorSpan(rubySpanInk),
                                start,
                                end2,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        String reading = furiganaParts.toString().trim();
                        if (!reading.isEmpty()) {
                            // The reading color comes from the first rt tag's attributes, falling
                            // back to the base color; the attributes of later rt tags are not
                            // read.
                            int rtColor = rubySpanInk;
                            String bodyLower = body.toLowerCase(Locale.ROOT);
                            int rtIdx = bodyLower.indexOf("<rt");
                            if (rtIdx >= 0) {
                                int rtGt = body.indexOf('>', rtIdx + 3);
                                if (rtGt >= 0) {
                                    rtColor = tokenColor(rtColor, body.substring(rtIdx + 3, rtGt));
                                }
                            }
                            float scale = resolveRubyScale(target, rubyDensity);
                            sb.setSpan(
                                    new FuriganaSpan(scale, density, rtColor, reading, target),
                                    start,
                                    end2,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    // Scanning resumes after the '>' of the ruby end tag, so the body's text is
                    // not appended a second time.
                    i = endClose + 1;
                    continue;
                }
            }

            // A close tag pops entries until it finds its own name, restoring each saved ink on
            // the way, so any unclosed inner tags end with it. For '<b
            // style="color:#f00">x<i>y</b>', the close tag pops i, then b, and ink returns to what
            // it was before b. A close tag with no matching open tag empties the stack.
            if (close) {
                while (!openTags.isEmpty()) {
                    OpenTag top = openTags.pop();
                    inkColor = top.ink;
                    if (tagName.equals(top.name)) break;
                }
                // Block-level close tags end the line, but no newline is added when the text
                // already ends in one.
                if ("div".equals(tagName) || "p".equals(tagName) || "li".equals(tagName)
                        || "section".equals(tagName) || "article".equals(tagName) || "tr".equals(tagName)) {
                    if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
                        sb.append('\n');
                    }
                }
            } else if ("br".equals(tagName) || "hr".equals(tagName)) {
                // br and hr only break the line and are not pushed, since they have no end tag.
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
                    sb.append('\n');
                }
            } else if (!"img".equals(tagName) && !"input".equals(tagName) && !"meta".equals(tagName)
                    && !"link".equals(tagName) && !"source".equals(tagName)) {
                // Void elements such as img are left out, so they never sit on the stack waiting
                // for an end tag. Every other opening tag, unknown ones included, is pushed and
                // switches ink to its own color.
                int tagInk = tokenColor(inkColor, attrs);
                openTags.push(new OpenTag(inkColor, tagName));
                inkColor = tagInk;
                // A list item starts on a new line with a bullet prefix.
                if ("li".equals(tagName)) {
                    if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
                        sb.append('\n');
                    }
                    sb.append("• ");
                }
            }

            // A self-closing tag is popped straight away, so its color does not spill into the
            // text that follows.
            if (selfClose && !openTags.isEmpty() && tagName.equals(openTags.peek().name)) {
                inkColor = openTags.pop().ink;
            }

            i = gt + 1;
        }
        // Removes leading and trailing whitespace from the result, including newlines added by
        // block tags.
        trimBuilder(sb);
        return sb;
    }

    public static CharSequence buildDisplayText(
            String displayHtml,
            String plainText,
            String targetLang,
            int defaultInk,
            float density,
            float rubyDensity) {
        // Display HTML is preferred. The plain text is used only when the HTML is blank or 'null',
        // and the placeholder only when both are.
        String primary = cleanValue(displayHtml);
        if (!primary.isEmpty()) {
            return parseHtmlMarkup(density, rubyDensity, defaultInk, primary, targetLang);
        }
        String fallback = cleanValue(plainText);
        if (!fallback.isEmpty()) {
            return unescapeHtml(fallback).trim();
        }
        return "Enhancement ready.";
    }

    /**
     * 'Chinese (Traditional)' normalizes to 'chinese' and counts as CJK; 'ja' does not, since only
     * full lowercase language names are compared.
     */
    public static boolean isCjkLanguage(String lang) {
        String target = normalizeLanguage(lang);
        return "japanese".equals(target)
                || "chinese".equals(target)
                || "cantonese".equals(target)
                || "korean".equals(target);
    }

    /**
     * Returns false, meaning no space, in these cases: a CJK language, whitespace on either side,
     * closing punctuation (ASCII or full-width) on the right, or an opening bracket or quote on
     * the left. In English, 'a' then 'b' gives true, while 'a' then ',' or '(' then 'a' gives
     * false.
     */
    public static boolean needsSpaceBetween(char left, char right, String lang) {
        return !isCjkLanguage(lang)
                && !Character.isWhitespace(left)
                && !Character.isWhitespace(right)
                && ",.!?;:，。！？；：、)]}".indexOf(right) < 0
                && "([{\"'".indexOf(left) < 0;
    }

    /**
     * Trims and lowercases the name. Any name starting with 'chinese' collapses to 'chinese',
     * other names are kept whole, and null gives ''.
     */
    public static String normalizeLanguage(String lang) {
        String normalized = lang == null ? "" : lang.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("chinese")) return "chinese";
        return normalized;
    }

    // Returns Integer.MIN_VALUE when the value is not a usable color.
    public static int parseColor(String raw) {
        String value = raw == null ? "" : raw.trim();
        // A CSS var() reference cannot be resolved here, so it counts as no color.
        if (value.isEmpty() || value.startsWith("var(")) {
            return Integer.MIN_VALUE;
        }
        Matcher m = RGBA_PATTERN.matcher(value);
        // The match may sit anywhere in the value, and each channel is clamped to 0..255. For
        // example, 'rgba(300, 10, 5, 0.5)' gives red 255, green 10 and blue 5, and the alpha is
        // ignored.
        if (m.find()) {
            int red = 0;
            int green = 0;
            int blue = 0;
            try {
                red = Math.max(0, Math.min(255, Integer.parseInt(m.group(1))));
            } catch (NumberFormatException ignored) {
            }
            try {
                green = Math.max(0, Math.min(255, Integer.parseInt(m.group(2))));
            } catch (NumberFormatException ignored) {
            }
            try {
                blue = Math.max(0, Math.min(255, Integer.parseInt(m.group(3))));
            } catch (NumberFormatException ignored) {
            }
            return Color.rgb(red, green, blue);
        }
        try {
            String normalized = value;
            // A three-digit '#rgb' form is rebuilt from each digit with SharedHelpers.doubled
            // before parsing. Other values go to Color.parseColor unchanged; it also accepts the
            // color names it knows and throws on anything else.
            if (normalized.matches("#[0-9a-fA-F]{3}")) {
                normalized = "#" + SharedHelpers.doubled(normalized.substring(1, 2))
                        + SharedHelpers.doubled(normalized.substring(2, 3))
                        + SharedHelpers.doubled(normalized.substring(3, 4));
            }
            return Color.parseColor(normalized);
        } catch (IllegalArgumentException ignored) {
            return Integer.MIN_VALUE;
        }
    }


    /**
     * A positive finite rubyDensity wins and is clamped to 0.45..1.6, so 2.0 gives 1.6 and 0.3
     * gives 0.45. Zero, negative, NaN or infinite values fall back to a per-language default.
     */
    public static float resolveRubyScale(String targetLang, float rubyDensity) {
        if (!Float.isNaN(rubyDensity) && !Float.isInfinite(rubyDensity) && rubyDensity > 0f) {
            return Math.max(0.45f, Math.min(1.6f, rubyDensity));
        }
        String target = normalizeLanguage(targetLang);
        if ("chinese".equals(target) || "cantonese".equals(target)) return 1.0f;
        if ("korean".equals(target) || "arabic".equals(target)) return 0.9f;
        return 0.85f;
    }

    /**
     * Deletes one whitespace character at a time from each end of the builder in place, so the
     * spans on the remaining text move with it.
     */
    public static void trimBuilder(SpannableStringBuilder enriched) {
        while (enriched.length() > 0 && Character.isWhitespace(enriched.charAt(0))) {
            enriched.delete(0, 1);
        }
        while (enriched.length() > 0 && Character.isWhitespace(enriched.charAt(enriched.length() - 1))) {
            enriched.delete(enriched.length() - 1, enriched.length());
        }
    }
}
