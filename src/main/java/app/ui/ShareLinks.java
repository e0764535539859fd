/*
 * Validates and rebuilds share links for a fixed chat share host and normalises share metadata.
 * parseShareLink accepts only an https link to that host's /share path with unique source, url and
 * title parameters. It checks the target with isValidShareUrl and re-encodes it through
 * buildShareUrl. parseHttpsUri is the shared gate for target URLs. The constructor either stores
 * raw values (mode 1) or trims and normalises them.
 */
package app.ui;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;

public final class ShareLinks {
    /**
     * %s is filled with the source name to form the one exact image URL that isShareImageUrl
     * accepts without the path check.
     */
    private static final String SHARE_IMAGE_URL_TEMPLATE = "https://chat.share.example/static/images/share-%s.png";

    public final String title;
    public final String author;
    public final String language;
    public final String kind;
    public final String url;

    public ShareLinks(String titleRaw, String authorRaw, String languageRaw,
                                    String kindRaw, String urlRaw, int mode) {
        // Mode 1 keeps every argument unchanged, nulls included. Any other mode calls trim on
        // titleRaw, so titleRaw must be non-null there.
        switch (mode) {
            case 1:
                this.title = titleRaw;
                this.author = authorRaw;
                this.language = languageRaw;
                this.kind = kindRaw;
                this.url = urlRaw;
                return;
            default: {
                this.title = titleRaw.trim();
                this.author = EchoMindRepository2.normalizeLanguage(authorRaw);
                String normalizedLanguage = EchoMindRepository2.normalizeLanguage(languageRaw);
                // chinese becomes chinese_simplified and an empty result becomes english; any
                // other normalised value is kept.
                if ("chinese".equals(normalizedLanguage)) {
                    normalizedLanguage = "chinese_simplified";
                } else if (normalizedLanguage.isEmpty()) {
                    normalizedLanguage = "english";
                }
                this.language = normalizedLanguage;

                // Underscores become hyphens before matching, so CHAT_MESSAGE maps to chat. raw,
                // post and comment pass through unchanged, and any unknown kind becomes raw.
                String normalizedKind = EchoMindRepository2.trimToEmpty(kindRaw).toLowerCase(Locale.ROOT).replace('_', '-');
                switch (normalizedKind) {
                    case "chat-message":
                    case "chat":
                        normalizedKind = "chat";
                        break;
                    case "group-message":
                    case "group":
                        normalizedKind = "group";
                        break;
                    case "dm":
                    case "dm-message":
                        normalizedKind = "dm";
                        break;
                    case "raw":
                    case "post":
                    case "comment":
                        break;
                    default:
                        normalizedKind = "raw";
                        break;
                }
                this.kind = normalizedKind;

                this.url = EchoMindRepository2.trimToEmpty(urlRaw);
                return;
            }
        }
    }

    public static String buildShareUrl(String source, String url) {
        try {
            // URLEncoder turns spaces into +, so each + is swapped for %20. A literal plus is
            // already encoded as %2B, so it is unaffected. source is appended without encoding.
            return "https://chat.share.example/share?source=" + source
                    + "&url=" + URLEncoder.encode(url, StandardCharsets.UTF_8.name())
                    .replace("+", "%20");
        } catch (UnsupportedEncodingException error) {
            return null;
        }
    }

    /**
     * Maps a source to its allowed host. Unknown sources get an empty string, which both
     * validators treat as a rejection.
     */
    public static String hostForSource(String source) {
        if ("bunko".equals(source)) {
            return "books.share.example";
        }
        return "onlyideas".equals(source) ? "agent.papers.example" : "";
    }

    public static boolean isShareImageUrl(String url, String source) {
        URI uri = parseHttpsUri(url);
        if (uri == null || hostForSource(source).isEmpty()) {
            return false;
        }
        if (url.equals(String.format(SHARE_IMAGE_URL_TEMPLATE, source))) {
            return true;
        }
        // Otherwise the authority must equal the source's host. The path must use only letters,
        // digits, _, ., / or -, contain no empty, . or .. segment, and end in png, jpg, jpeg or
        // webp.
        String path = uri.getRawPath();
        return hostForSource(source).equals(uri.getRawAuthority())
                && !path.contains("//") && !path.matches(".*(?:^|/)\\.{1,2}(?:/|$).*")
                && path.matches("^/[A-Za-z0-9_./-]+\\.(?:png|jpg|jpeg|webp)$");
    }

    public static boolean isValidShareUrl(String url, String source) {
        URI uri = parseHttpsUri(url);
        // The authority must equal the host exactly, so any port or user info would also fail,
        // though parseHttpsUri already rejects both.
        if (uri == null || !hostForSource(source).equals(uri.getRawAuthority())) {
            return false;
        }
        String path = uri.getRawPath();
        // Book paths allow an optional leading segment equal to the source name. IDs are 1 to 200
        // letters, digits, _ or -.
        if ("bunko".equals(source)) {
            return path.matches("^/(?:bunko/)?share/book/[A-Za-z0-9_-]{1,200}$");
        }
        return "onlyideas".equals(source)
                && path.matches("^/share/(?:paper|research)/[A-Za-z0-9_-]{1,200}$");
    }

    public static String parseShareLink(String externalLink) {
        // Cheap checks run before URI parsing: null, more than 4096 chars or a wrong prefix fail
        // at once.
        if (externalLink == null || externalLink.length() > 4096
                || !externalLink.startsWith("https://chat.share.example/share?")) {
            return null;
        }
        try {
            URI uri = new URI(externalLink);
            if (!"https".equals(uri.getScheme()) || !"chat.share.example".equals(uri.getRawAuthority())
                    || !"/share".equals(uri.getRawPath())
                    || uri.getRawFragment() != null) {
                return null;
            }

            LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
            // Limit -1 keeps empty pieces, so a trailing & yields an empty key that fails the
            // allow-list below.
            for (String pair : uri.getRawQuery().split("&", -1)) {
                String[] parts = pair.split("=", 2);
                String key = URLDecoder.decode(parts[0], StandardCharsets.UTF_8.name());
                if (!"source".equals(key) && !"url".equals(key)
                        && !"title".equals(key)) {
                    return null;
                }
                // A duplicate key rejects the whole link instead of letting one value win.
                if (parameters.containsKey(key)) {
                    return null;
                }
                String value = parts.length == 2
                        ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8.name()) : "";
                // The title is counted in code points, so a surrogate pair counts once. The title
                // is checked but never carried into the rebuilt URL.
                if ("title".equals(key) && value.codePointCount(0, value.length()) > 300) {
                    return null;
                }
                parameters.put(key, value);
            }
            String source = parameters.get("source");
            String target = parameters.get("url");

            // A missing source or url gives null here, which isValidShareUrl rejects. On success
            // the result is the canonical rebuilt link, not the input string.
            return isValidShareUrl(target, source)
                    ? buildShareUrl(source, target) : null;
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Allows newline and tab but no other ISO control char. Length is measured in code points, so
     * a limit of 3 passes one emoji plus two letters.
     */
    public static boolean isPlainText(int maxCodePoints, String value,
                                                boolean requireNonBlank) {
        if (value == null || value.codePointCount(0, value.length()) > maxCodePoints
                || (requireNonBlank && value.trim().isEmpty())) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (Character.isISOControl(character) && character != '\n' && character != '\t') {
                return false;
            }
        }
        return true;
    }

    public static URI parseHttpsUri(String value) {
        // Backslashes are rejected outright; whitespace and control chars are checked one char at
        // a time below.
        if (value == null || value.isEmpty() || value.length() > 2048 || value.indexOf('\\') >= 0) {
            return null;
        }
        for (int i = 0; i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i))
                    || Character.isISOControl(value.charAt(i))) {
                return null;
            }
        }
        try {
            URI uri = new URI(value);
            // Only bare https URIs pass: a host must be present, with no user info, no explicit
            // port, no query and no fragment. Anything else returns null instead of throwing.
            return "https".equals(uri.getScheme()) && uri.getHost() != null
                    && uri.getRawUserInfo() == null && uri.getPort() == -1
                    && uri.getRawQuery() == null && uri.getRawFragment() == null
                    ? uri : null;
        } catch (Exception ignored) {
            return null;
        }
    }
    }
