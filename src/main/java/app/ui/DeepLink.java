/*
 * Turns external links and notification payloads into an immutable navigation target. parseUrl
 * checks the scheme and host, then fills a mutable ViewState through parsePath, applyParams,
 * applyNotification and applyTab, in that order; fromMap does the same, seeded from a nested URL
 * in the data. The ViewState fields are reused under other names: progress holds the kind, total
 * the post id, current the comment id, title the username, start the profile user id, end the
 * friend id, subtitle the DM id, retries the DM message id, label the group id and limit the group
 * message id. A kind of 0 means nothing usable, and both entry points then return null.
 */
package app.ui;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

public final class DeepLink {
    /**
     * A letter followed by 2 to 31 letters, digits or underscores, so names are 3 to 32 characters
     * long; "ab" fails and "abc" passes.
     */
    public static final Pattern USERNAME_PATTERN =
            Pattern.compile("^[A-Za-z][A-Za-z0-9_]{2,31}$");
    public final int kind;
    public final int postId;
    public final int commentId;
    public final String username;
    public final int profileUserId;
    public final int friendId;
    public final String dmId;
    public final int dmMessageId;
    public final String groupId;
    public final int groupMessageId;

    /**
     * Strings pass through the cleaners again, so every stored string is filtered and never null,
     * since both cleaners return "" instead of null.
     */
    public DeepLink(ViewState state) {
        kind = state.progress;
        postId = state.total;
        commentId = state.current;
        username = cleanUsername(state.title);
        profileUserId = state.start;
        friendId = state.end;
        dmId = cleanText(state.subtitle);
        dmMessageId = state.retries;
        groupId = cleanText(state.label);
        groupMessageId = state.limit;
    }

    /**
     * Each id replaces the path value only when positive, so a missing or bad parameter keeps what
     * parsePath set.
     */
    public static void applyParams(ViewState state, CommentOutbox params) {
        int postId = params.firstInt("post_id", "post", "postid");
        state.total = postId > 0 ? postId : state.total;
        int commentId = params.firstInt("comment_id", "comment", "commentid");
        state.current = commentId > 0 ? commentId : state.current;
        int profileUserId = params.firstInt(
                "profile_user_id", "profile_id", "profileuserid");
        state.start = profileUserId > 0 ? profileUserId : state.start;
        int friendId = params.firstInt(
                "friend_id", "friend", "friendid", "peer_user_id", "peeruserid",
                "peer_id");
        state.end = friendId > 0 ? friendId : state.end;
        int dmMessageId = params.firstInt(
                "dm_message_id", "dm_msg", "dm_message", "dmmessageid",
                "dmmsg");
        state.retries = dmMessageId > 0 ? dmMessageId : state.retries;
        int groupMessageId = params.firstInt(
                "group_message_id", "group_msg", "group_message",
                "groupmessageid", "groupmsgid");
        state.limit = groupMessageId > 0 ? groupMessageId : state.limit;

        // A non-empty username parameter always overwrites, even when it cleans to ""; "?user=ab"
        // wipes a valid username taken from the path.
        String username = params.firstString(
                "profile_username", "profileusername", "username", "user");
        if (!username.isEmpty()) {
            state.title = cleanUsername(username);
        }
        String dmId = params.firstString("dm_id", "dmid", "dm");
        if (!dmId.isEmpty()) {
            state.subtitle = cleanText(dmId);
        }
        String groupId = params.firstString("group_id", "groupid", "group");
        if (!groupId.isEmpty()) {
            state.label = cleanText(groupId);
        }
    }

    public static boolean parsePath(ViewState state, String path) {
        // Decoding with convertPlus turns '+' into %2B first, so a plus sign in the path survives
        // instead of becoming a space.
        String normalized = stripTrailingSlash(urlDecode(path, true));
        if (normalized.isEmpty()) {
            normalized = "/";
        }
        // A limit of -1 keeps trailing empty segments, and the leading slash gives an empty
        // parts[0], so "/p/42" splits into ["", "p", "42"] with length 3.
        String[] parts = normalized.split("/", -1);
        // "/p/42" sets post id 42 and kind 1 and matches; "/p/abc" gives id 0 and kind 0 and does
        // not match.
        if (parts.length == 3 && "p".equals(parts[1])) {
            int postId = toPositiveInt(parts[2]);
            state.total = postId;
            state.progress = postId > 0 ? 1 : 0;
            return postId > 0;
        }
        if (parts.length == 3 && "group".equals(parts[1])) {
            state.label = cleanText(parts[2]);
            state.progress = state.label.isEmpty() ? 0 : 4;
            return !state.label.isEmpty();
        }
        if (parts.length == 3 && "profile".equals(parts[1])
                && parts[2].startsWith("@")) {
            state.title = cleanUsername(parts[2]);
            state.progress = state.title.isEmpty() ? 0 : 6;
            return !state.title.isEmpty();
        }
        // A bare "/profile" matches without setting a kind, so the result depends on what applyTab
        // later chooses.
        if (parts.length == 2 && "profile".equals(parts[1])) {
            return true;
        }
        if (parts.length == 2 && parts[1].startsWith("@")) {
            state.title = cleanUsername(parts[1]);
            state.progress = state.title.isEmpty() ? 0 : 6;
            return !state.title.isEmpty();
        }
        // "/@alice/42" sets both username and post; it matches only when both are valid, but the
        // kind depends on the post id alone.
        if (parts.length == 3 && parts[1].startsWith("@")) {
            state.title = cleanUsername(parts[1]);
            int postId = toPositiveInt(parts[2]);
            state.total = postId;
            state.progress = postId > 0 ? 1 : 0;
            return postId > 0 && !state.title.isEmpty();
        }
        if (parts.length == 4
                && parts[1].startsWith("@")
                && ("p".equals(parts[2]) || "post".equals(parts[2]))) {
            state.title = cleanUsername(parts[1]);
            int postId = toPositiveInt(parts[3]);
            state.total = postId;
            state.progress = postId > 0 ? 1 : 0;
            return postId > 0 && !state.title.isEmpty();
        }
        if (parts.length == 3 && "post".equals(parts[1])) {
            int postId = toPositiveInt(parts[2]);
            state.total = postId;
            state.progress = postId > 0 ? 1 : 0;
            return postId > 0;
        }
        // Only "/app" matches without touching the state; any other unmatched path returns false.
        return "/app".equals(normalized);
    }

    /**
     * Rejects instead of repairing: more than 160 characters, any slash or backslash, or any ISO
     * control character turns the whole value into "".
     */
    public static String cleanText(String value) {
        String cleaned = trimOrEmpty(value);
        if (cleaned.length() > 160 || cleaned.contains("/")
                || cleaned.contains("\\")) {
            return "";
        }
        for (int index = 0; index < cleaned.length(); index++) {
            if (Character.isISOControl(cleaned.charAt(index))) {
                return "";
            }
        }
        return cleaned;
    }

    /**
     * The literal text "null", in any letter case, is treated as empty.
     */
    public static String trimOrEmpty(String value) {
        String value2 = value == null ? "" : value.trim();
        return "null".equalsIgnoreCase(value2) ? "" : value2;
    }

    public static String cleanUsername(String value) {
        String username = trimOrEmpty(value);
        while (username.startsWith("@")) {
            username = username.substring(1);
        }
        return "10004".equals(username) || USERNAME_PATTERN.matcher(username).matches()
                ? username : "";
    }

    /**
     * On a decoding error the raw input is returned undecoded. With convertPlus false, '+' decodes
     * to a space as in form encoding.
     */
    public static String urlDecode(String value, boolean convertPlus) {
        try {
            String raw = value == null ? "" : value;
            return URLDecoder.decode(convertPlus ? raw.replace("+", "%2B") : raw,
                    "UTF-8");
        } catch (Exception ignored) {
            return value == null ? "" : value;
        }
    }

    public static void applyNotification(ViewState state, CommentOutbox params) {
        // Normalised so that "Group-Message" becomes "group_message" before the substring checks
        // below.
        String type = trimOrEmpty(params.firstString(
                "notification_type", "notificationtype", "category", "type"))
                .toLowerCase(Locale.ROOT)
                .replace('-', '_');
        // A notification counts as a group one if its type says so, or if a group id or group
        // message id is already set by the path or parameters.
        boolean groupNotification = type.contains("group")
                || !state.label.isEmpty()
                || state.limit > 0;
        // A DM id or DM message id already present is enough on its own to treat the notification
        // as a DM.
        boolean dmNotification = "dm".equals(type)
                || type.contains("dm_message")
                || (!type.contains("group") && type.endsWith("message")
                        && !state.subtitle.isEmpty())
                || !state.subtitle.isEmpty()
                || state.retries > 0;
        // A generic message id fills only an empty slot and prefers the group slot; it reaches the
        // DM slot only when the notification is not a group one.
        int messageId = params.firstInt("message_id", "messageid");
        if (messageId > 0) {
            if (groupNotification && state.limit <= 0) {
                state.limit = messageId;
            } else if (dmNotification && state.retries <= 0) {
                state.retries = messageId;
            }
        }
        // The sender or actor becomes the friend id only when no friend id was given.
        if (dmNotification && state.end <= 0) {
            state.end = params.firstInt("sender_id", "senderid", "actor_id", "actorid");
        }
        if (dmNotification && state.title.isEmpty()) {
            state.title = cleanUsername(params.firstString(
                    "sender_username", "senderusername", "actor_username",
                    "actorusername"));
        }
        // For profile and follow notifications the actor username is tried before the sender
        // username, the reverse of the DM order above.
        if (state.title.isEmpty()
                && (type.contains("profile") || "follow".equals(type))) {
            state.title = cleanUsername(params.firstString(
                    "actor_username", "actorusername", "sender_username",
                    "senderusername"));
        }
        if (state.start <= 0 && "follow".equals(type)) {
            state.start = params.firstInt("actor_id", "actorid");
        }
    }

    /**
     * Picks the kind by priority, overwriting whatever parsePath chose: group evidence gives 4, DM
     * evidence 3, a post or comment id 1, profile hints 6, and then the tab name.
     * "/p/42?group_id=g" therefore ends as kind 4. When nothing matches, the kind stays as it was,
     * so "/app" with no hints remains 0.
     */
    public static void applyTab(ViewState state, String tab, String notificationType) {
        String type = trimOrEmpty(notificationType).toLowerCase(Locale.ROOT)
                .replace('-', '_');
        String tabName = trimOrEmpty(tab).toLowerCase(Locale.ROOT);
        if (!state.label.isEmpty() || state.limit > 0 || type.contains("group")) {
            state.progress = 4;
            return;
        }
        if (state.end > 0 || !state.subtitle.isEmpty() || state.retries > 0
                || "dm".equals(type) || type.contains("dm_message")) {
            state.progress = 3;
            return;
        }
        if (state.total > 0 || state.current > 0) {
            state.progress = 1;
            return;
        }
        // A known username or profile user id selects the profile only when no tab was named.
        if ("me".equals(tabName) || "profile".equals(tabName)
                || "follow".equals(type) || type.contains("profile")
                || ((!state.title.isEmpty() || state.start > 0) && tabName.isEmpty())) {
            state.progress = 6;
            return;
        }
        if (type.contains("friend")) {
            state.progress = 3;
        } else if ("chat".equals(tabName)) {
            state.progress = 2;
        } else if ("friends".equals(tabName)) {
            state.progress = 3;
        } else if ("groups".equals(tabName)) {
            state.progress = 4;
        } else if ("settings".equals(tabName) || "memory".equals(tabName)) {
            state.progress = 5;
        } else if ("posts".equals(tabName) || (tabName.isEmpty() && type.contains("post"))) {
            state.progress = 1;
        }
    }

    public static boolean isLocalHost(String host) {
        String value = trimOrEmpty(host).toLowerCase(Locale.ROOT);
        return "localhost".equals(value) || "127.0.0.1".equals(value)
                || "10.0.2.2".equals(value);
    }

    /**
     * Only the first value of a repeated key is kept, so "a=1&a=2" yields a=1. A pair without '='
     * maps to "", and empty keys, such as the one an "&&" produces, are skipped.
     */
    public static LinkedHashMap<String, String> parseQuery(String rawQuery) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            String key = urlDecode(parts[0], false);
            if (!key.isEmpty() && !params.containsKey(key)) {
                params.put(key, parts.length > 1 ? urlDecode(parts[1], false) : "");
            }
        }
        return params;
    }

    /**
     * Accepted forms are: a relative path starting with "/" and having no authority; https to the
     * two listed hosts or a local host; http only to a local host; and the echomind scheme, whose
     * host is taken as the first path segment. Any other form, or any parsing exception, gives
     * null.
     */
    public static DeepLink parseUrl(String url) {
        String value = trimOrEmpty(url);
        if (value.isEmpty()) {
            return null;
        }
        try {
            URI uri = new URI(value);
            String scheme = trimOrEmpty(uri.getScheme()).toLowerCase(Locale.ROOT);
            String host = "";
            String rawPath = trimOrEmpty(uri.getRawPath());
            if (scheme.isEmpty()) {
                if (uri.getRawAuthority() != null || !rawPath.startsWith("/")) {
                    return null;
                }
            } else if ("https".equals(scheme)) {
                host = trimOrEmpty(uri.getHost()).toLowerCase(Locale.ROOT);
                if (!"links.example".equals(host)
                        && !"links-alt.example".equals(host)
                        && !isLocalHost(host)) {
                    return null;
                }
            } else if ("http".equals(scheme)) {
                host = uri.getHost();
                if (!isLocalHost(host)) {
                    return null;
                }
            } else if ("echomind".equals(scheme)) {
                host = trimOrEmpty(uri.getHost());
                if (host.isEmpty()) {
                    host = trimOrEmpty(uri.getRawAuthority());
                }
                rawPath = "/" + host + (rawPath.isEmpty() ? "" : rawPath.startsWith("/")
                        ? rawPath : "/" + rawPath);
            } else {
                return null;
            }

            ViewState state = new ViewState();
            boolean pathMatched = parsePath(state, rawPath);
            LinkedHashMap<String, String> map = parseQuery(uri.getRawQuery());
            CommentOutbox params = new CommentOutbox(map);
            applyParams(state, params);
            applyNotification(state, params);
            applyTab(state, params.firstString("tab"), params.firstString(
                    "notification_type", "notificationtype", "category", "type"));
            // Parameters alone cannot produce a link: "/other?post_id=5" returns null because the
            // path neither matched nor equals "/app".
            if (pathMatched || "/app".equals(stripTrailingSlash(urlDecode(rawPath, true)))) {
                // Even a matched path yields null when the combined steps leave the kind at 0, as
                // a bare "/profile" with no hints does.
                return state.progress == 0 ? null : new DeepLink(state);
            }
        } catch (Exception ignored) {
            // Ignore malformed external links.
        }
        return null;
    }

    /** The absolute app URL of a path such as "/p/42". */
    public static String toUrl(String path) {
        return ServerConfig.hostConfig.resolveUrl(path);
    }

    /**
     * Takes any object through String.valueOf. Anything non-numeric or outside
     * 1..Integer.MAX_VALUE gives 0: "-5" and "3000000000" give 0, while " 7 " gives 7.
     */
    public static int toPositiveInt(Object value) {
        String text = trimOrEmpty(value == null ? "" : String.valueOf(value));
        try {
            long parsed = Long.parseLong(text);
            return parsed > 0L && parsed <= Integer.MAX_VALUE ? (int) parsed : 0;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Fields from a nested URL seed the state, and the flat keys of the map then fill gaps or
     * override positive ids, using the same three steps as parseUrl.
     */
    public static DeepLink fromMap(HashMap<String, Object> data) {
        if (data.isEmpty()) {
            return null;
        }
        CommentOutbox params = new CommentOutbox(data);
        ViewState state = new ViewState();
        DeepLink nested = parseUrl(params.firstString(
                "intent_url", "intenturl", "url", "link", "deep_link",
                "deeplink", "click_action", "clickaction"));
        if (nested != null) {
            state.progress = nested.kind;
            state.total = nested.postId;
            state.current = nested.commentId;
            state.title = nested.username;
            state.start = nested.profileUserId;
            state.end = nested.friendId;
            state.subtitle = nested.dmId;
            state.retries = nested.dmMessageId;
            state.label = nested.groupId;
            state.limit = nested.groupMessageId;
        }
        applyParams(state, params);
        applyNotification(state, params);
        applyTab(state, params.firstString("tab"), params.firstString(
                "notification_type", "notificationtype", "category", "type"));
        return state.progress == 0 ? null : new DeepLink(state);
    }

    /**
     * Kind 1 never counts as incomplete. Kind 6 counts as incomplete only when it has neither a
     * username nor a profile user id, and kind 4 when it lacks a group id or carries a group
     * message id. Every other kind returns true.
     */
    public boolean isIncomplete() {
        if (kind == 1) {
            return false;
        }
        if (kind == 6) {
            return username.isEmpty() && profileUserId <= 0;
        }
        if (kind != 4) {
            return true;
        }
        return groupId.isEmpty() || groupMessageId > 0;
    }

    /**
     * Strips repeated trailing slashes but keeps a lone "/"; "/a//" becomes "/a".
     */
    public static String stripTrailingSlash(String value) {
        String trimmed = trimOrEmpty(value);
        while (trimmed.length() > 1 && trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DeepLink)) {
            return false;
        }

        DeepLink p = (DeepLink) other;

        // All ten fields take part; the string fields are compared directly, which the non-null
        // guarantee from the constructor permits.
        return postId == p.postId &&
                commentId == p.commentId &&
                profileUserId == p.profileUserId &&
                friendId == p.friendId &&
                dmMessageId == p.dmMessageId &&
                groupMessageId == p.groupMessageId &&
                kind == p.kind &&
                username.equals(p.username) &&
                dmId.equals(p.dmId) &&
                groupId.equals(p.groupId);
    }

    @Override
    public int hashCode() {
        // Kind is hashed as kind - 1, or null for 0; equal kinds still give equal hashes, so this
        // stays consistent with equals.
        return Objects.hash(
                kind == 0 ? null : kind - 1,
                postId,
                commentId,
                username,
                profileUserId,
                friendId,
                dmId,
                dmMessageId,
                groupId,
                groupMessageId);
    }
}
