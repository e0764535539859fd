/*
 * Helpers shared by the UI layer: input normalizers, API path builders, timestamp parsing,
 * visibility checks, bitmap decoding, asset loading and window setup. Most methods are stateless
 * and turn null or blank input into a fixed fallback instead of throwing. The only shared mutable
 * state is the four session fields, which setSession writes as one unit under the class lock.
 * parseTimestamp feeds isOutdated, firstNonBlank feeds hasPositiveId and classifyNotification, and
 * normalizeLanguageTag underlies every language helper. setupEdgeToEdge must run before anything
 * else calls setContentView, because it installs its own container as the content view.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.lifecycle.p_2;

import cache.CacheInitializer;
import callbacks.CompletionListener;
import client.SessionClient;
import compat.EdgeToEdgeCompat;
import config.ClientConfig;
import core.InsetsController;
import insets.InsetsControllerApi26;
import insets.InsetsControllerApi30;
import insets.InsetsControllerApi35;
import insets.InsetsControllerLegacy;
import insets.ViewInsets;
import payload.DataMap;
import payload.DataRequest;
import tasks.ApiResult;
import tasks.CallbackExecutors;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public abstract class AppUtils {
    /**
     * Asset paths read by loadNotices; their order here is the order they appear in the combined
     * text.
     */
    public static final String[] noticeAssets = {"android_runtime/THIRD_PARTY_NOTICES.md", "android_runtime/APACHE-2.0.txt", "android_runtime/PROTOBUF-BSD-3-CLAUSE.txt", "android_runtime/OKHTTP-PUBLIC-SUFFIX-NOTICE.txt", "onlyideas_renderer/THIRD_PARTY_NOTICES.md", "onlyideas_renderer/vendor/LICENSE.DOMPurify"};

    /**
     * Pairs of a language key and that language's name written in the language itself.
     */
    public static final String[][] languageNames = {{"english", "English"}, {"japanese", "日本語"}, {"chinese", "简体中文"}, {"cantonese", "粵語"}, {"korean", "한국어"}, {"vietnamese", "Tiếng Việt"}, {"french", "Français"}, {"spanish", "Español"}, {"german", "Deutsch"}, {"russian", "Русский"}, {"arabic", "العربية"}};

    /**
     * Tried in this order by parseTimestamp, most specific first. Patterns with X read an ISO
     * offset such as Z or +09:00, and the others are read as UTC.
     */
    public static final String[] dateFormats = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"};

    /**
     * The four session fields are written together by setSession under the AppUtils class lock;
     * when inactive, the others hold 0 or the empty string.
     */
    public static boolean sessionActive;

    public static int sessionUserId;

    public static String sessionUsername = "";

    public static String sessionLabel = "";

    /**
     * Drops tags that normalize to empty, so an invalid tag is skipped silently. The set removes
     * duplicates and keeps the order in which tags were first added.
     */
    public static void addLanguageTag(LinkedHashSet values, String tag) {
        String normalized = normalizeLanguageTag(tag);
        if (!normalized.isEmpty())
            values.add(normalized);
    }

    /**
     * Adds half the delay, adds 10000 ms, then clamps to 18000–90000 ms. Example: 20000 gives
     * 30000, then 40000, which is kept. 0 gives 10000, raised to 18000. 60000 gives 100000,
     * lowered to 90000. Negative input counts as 0.
     */
    public static long retryDelay(long retryAfterMillis) {
        long retry = Math.max(0, retryAfterMillis);
        long withJitter = saturatingAdd(retry, retry / 2);
        return Math.max(18000, Math.min(90000, saturatingAdd(withJitter, 10000)));
    }

    /**
     * A blank or null handle, and the other spelling in any letter case, both map to the default
     * handle. Any other value is returned trimmed but otherwise unchanged.
     */
    public static String normalizeHandle(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) return "aiano";
        if ("ayano".equals(value.toLowerCase(Locale.ROOT))) return "aiano";
        return value;
    }

    /**
     * Underscores become hyphens, so "en_us" parses as "en-US". Locale.forLanguageTag gives an
     * empty language for ill-formed input, and "und" means undetermined, so both yield "".
     * Otherwise the result is the canonical BCP 47 form.
     */
    public static String normalizeLanguageTag(String tag) {
        String value = tag == null ? "" : tag.trim().replace('_','-');
        if (value.isEmpty()) return "";
        Locale locale = Locale.forLanguageTag(value);
        String language = locale.getLanguage();
        if (language == null || language.isEmpty() || "und".equalsIgnoreCase(language)) return "";
        return locale.toLanguageTag();
    }

    /**
     * The normalized tag, or the device's language when the tag is blank or unknown.
     */
    public static String languageCode(String tag) {
        // Example: "ja_jp" gives "ja-JP".
        String normalized = normalizeLanguageTag(tag);
        return normalized.isEmpty() ? Locale.getDefault().toLanguageTag() : normalized;
    }

    /**
     * Always posts, even when called on the main thread, so the task runs on a later loop pass and
     * never inline.
     */
    public static void postToMainThread(android.content.Context context, CacheClearer task) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new LocationParcel(context, 7, task));
    }

    /**
     * Returns up to 20 positive Integer ids, in child order, taken from String tags of the form
     * prefix plus digits, for children that are really on screen. An invisible layout yields an
     * empty set. prefix must not be null.
     */
    public static LinkedHashSet collectVisibleTagIds(android.widget.LinearLayout layout, String prefix) {
        LinkedHashSet visible = new LinkedHashSet();
        if (isViewVisible(layout)) for (int i=0; i<layout.getChildCount(); i++) {
            android.view.View child=layout.getChildAt(i);
            Object tag=child.getTag();
            int id=0;
            if (tag instanceof String && !prefix.isEmpty()) {
                String value=(String) tag;
                if (value.startsWith(prefix)) {
                    String digits=value.substring(prefix.length());
                    // The pattern rejects leading zeros and signs: with prefix "item", "item12"
                    // gives 12, while "item012" and "item0" are skipped. Digit runs too long for
                    // an int fail parseInt and are skipped as well.
                    if (digits.matches("[1-9][0-9]*")) try {
                        id=Integer.parseInt(digits);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            if (id>0 && isViewVisible(child)) {
                visible.add(id);
                // Stops scanning once 20 ids are collected.
                if (visible.size()==20) break;
            }
        }
        return visible;
    }

    /**
     * Reads the source twice, once for bounds and once for pixels, so open() must return a fresh
     * stream on each call. Returns null on interruption, a null stream, unknown size, IOException
     * or RuntimeException.
     */
    public static Bitmap decodeSampledBitmap(StreamSource source) {
        if (Thread.currentThread().isInterrupted()) return null;
        try {
            BitmapFactory.Options bounds=new BitmapFactory.Options();
            bounds.inJustDecodeBounds=true;
            try (InputStream input=source.open()) {
                if (input==null) return null;
                BitmapFactory.decodeStream(input, null, bounds);
            }
            int width=bounds.outWidth;
            int height=bounds.outHeight;
            int sample=1;
            if (width<=0 || height<=0) return null;
            // Doubles the sample size until the rounded-up sampled size is at most 2048 on each
            // side and at most 4194304 pixels. Example: 5000x3000 fails at 1 and 2 (2500x1500),
            // and passes at 4 (1250x750).
            while (true) {
                long sampledWidth=((long) width+sample-1)/sample;
                long sampledHeight=((long) height+sample-1)/sample;
                if (sampledWidth<=2048 && sampledHeight<=2048 && sampledWidth*sampledHeight<=4194304) break;
                sample*=2;
            }
            // Checked again before the costly full decode, so a cancelled loader stops early.
            if (Thread.currentThread().isInterrupted()) return null;
            BitmapFactory.Options decode=new BitmapFactory.Options();
            decode.inSampleSize=sample;
            decode.inPreferredConfig=Bitmap.Config.ARGB_8888;
            try (InputStream input=source.open()) {
                return input==null ? null : BitmapFactory.decodeStream(input, null, decode);
            }
        } catch (IOException | RuntimeException error) {
            return null;
        }
    }

    /**
     * Keeps the configured URI's host, port and query, switches https to wss and any other scheme
     * to ws, and replaces the path.
     */
    public static String websocketUrl(String path) {
        Uri api=(Uri) ServerConfig.hostConfig.value;
        String scheme="https".equalsIgnoreCase(api.getScheme()) ? "wss" : "ws";
        return api.buildUpon().scheme(scheme).encodedPath(SocialApi.ensureLeadingSlash(path)).build().toString();
    }

    /**
     * Only the two listed provider names are accepted, after trimming and lowercasing. Anything
     * else, null included, throws IllegalArgumentException.
     */
    public static String oauthStartUrl(String provider) {
        String value = provider == null ? "" : provider.trim().toLowerCase();
        if (!"google".equals(value) && !"apple".equals(value)) throw new IllegalArgumentException("Unsupported sign-in provider");
        return "/api/auth/oauth/" + value + "/start";
    }

    public static String groupUrl(String groupId) {
        // appendPath encodes the trimmed id as one segment, so a slash inside the id cannot add
        // path levels.
        return Uri.parse("/api/groups").buildUpon().appendPath(groupId == null ? "" : groupId.trim()).build().toString();
    }

    public static String trimOrEmpty(String value) { return value == null ? "" : value.trim(); }

    /**
     * Uses the weighted sum 0.299 R + 0.587 G + 0.114 B of the 0–255 channels. White scores 255
     * and is light; gray 128 scores 128 and is not. Fully transparent colors are never light.
     */
    public static boolean isLightColor(int color) {
        if (android.graphics.Color.alpha(color)==0) return false;
        return (android.graphics.Color.red(color)*0.299d+android.graphics.Color.green(color)*0.587d+android.graphics.Color.blue(color)*0.114d)>=168d;
    }

    public static boolean isStaticAssetPath(String path) {
        if (path == null) return false;
        // Lowercased with Locale.US so matching does not depend on the device language. Upload and
        // audio paths match by prefix; the other paths must match exactly.
        String value = path.toLowerCase(Locale.US);
        return value.startsWith("/uploads/") || value.startsWith("/audio/") || value.equals("/manifest.webmanifest") || value.equals("/sw.js") || value.equals("/favicon.ico") || value.equals("/status");
    }

    /**
     * Cheap flag and size checks come first. Then the view's visible rectangle is moved to screen
     * coordinates and must overlap the window's visible display frame. intersect shrinks bounds in
     * place, so the final isEmpty tests the overlap.
     */
    public static boolean isViewVisible(android.view.View view) {
        if (view==null || !view.isAttachedToWindow() || !view.isShown() || view.getWindowVisibility()!=android.view.View.VISIBLE || view.getWidth()<=0 || view.getHeight()<=0) return false;
        Rect bounds=new Rect();
        if (!view.getLocalVisibleRect(bounds) || bounds.isEmpty()) return false;
        int[] location=new int[2];
        view.getLocationOnScreen(location);
        bounds.offset(location[0], location[1]);
        Rect root=new Rect();
        view.getWindowVisibleDisplayFrame(root);
        return !root.isEmpty() && bounds.intersect(root) && !bounds.isEmpty();
    }

    public static long saturatingAdd(long left, long right) {
        // Clamps to Long.MAX_VALUE only when a positive right would overflow; otherwise it is a
        // plain sum.
        return right>0 && left>Long.MAX_VALUE-right ? Long.MAX_VALUE : left+right;
    }

    /**
     * The lock keeps readers that also synchronize from seeing fields from two different sessions.
     * A negative user id is stored as 0.
     */
    public static void setSession(int userId, String username, String label, boolean active) {
        synchronized (AppUtils.class) {
            sessionActive=active;
            sessionUserId=active ? Math.max(0,userId) : 0;
            sessionUsername=active ? trimOrEmpty(username) : "";
            sessionLabel=active ? trimOrEmpty(label) : "";
        }
    }

    public static String toLocaleTag(String preference) {
        // Input is lowercased and hyphens become underscores, so "zh-TW", "ZH_tw" and
        // "chinese_traditional" all give "zh-TW". Unknown values give "".
        String locale = preference == null ? "" : preference.trim().toLowerCase(Locale.ROOT).replace('-','_');
        switch (locale) {
            case "en", "english" -> { return "en-US"; }
            case "ja", "japanese" -> { return "ja-JP"; }
            case "ko", "korean" -> { return "ko-KR"; }
            case "zh", "chinese", "zh_cn", "chinese_simplified" -> { return "zh-CN"; }
            case "yue", "cantonese" -> { return "yue-Hant-HK"; }
            case "zh_tw", "chinese_traditional" -> { return "zh-TW"; }
            case "fr", "french" -> { return "fr-FR"; }
            case "de", "german" -> { return "de-DE"; }
            case "es", "spanish" -> { return "es-ES"; }
            case "ru", "russian" -> { return "ru-RU"; }
            case "ar", "arabic" -> { return "ar-SA"; }
            case "vi", "vietnamese" -> { return "vi-VN"; }
            default -> { return ""; }
        }
    }

    public static String normalizeFeedKind(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // Any value other than the two named feeds, null included, falls back to "plaza".
        return "friends".equals(normalized) || "following".equals(normalized) ? normalized : "plaza";
    }

    /**
     * Returns 2 for a direct message, 3 for a group message and 1 for anything else or an empty
     * map; data must not be null. A non-empty notification_type decides alone:
     * {"notification_type":"dm_message","dm_message_id":"0"} gives 1, even if category says dm.
     */
    public static int classifyNotification(HashMap data) {
        if (data.isEmpty()) return 1;
        String type=firstNonBlank(data,"notification_type","notificationtype").toLowerCase(Locale.ROOT);
        if (!type.isEmpty()) return "dm_message".equals(type) && hasPositiveId(data,"dm_message_id","dmmessageid") ? 2 : "group_message".equals(type) && hasPositiveId(data,"group_message_id","groupmessageid") ? 3 : 1;
        String category=firstNonBlank(data,"category").toLowerCase(Locale.ROOT);
        String legacy=firstNonBlank(data,"type").toLowerCase(Locale.ROOT);
        // Older payloads give the kind in category or type, with a shared message_id key.
        if (("dm".equals(category) || "dm".equals(legacy)) && hasPositiveId(data,"message_id","messageid")) return 2;
        if (("group".equals(category) || "group".equals(legacy)) && hasPositiveId(data,"message_id","messageid")) return 3;
        return 1;
    }

    public static String syncDeltaUrl(long since, String deviceId) {
        // since is clamped to at least 0, and the limit expression always evaluates to 200. The
        // scopes list is fixed.
        return Uri.parse("/api/native/sync/delta").buildUpon().appendQueryParameter("device_id",deviceId==null?"":deviceId.trim()).appendQueryParameter("since",String.valueOf(Math.max(0,since))).appendQueryParameter("scopes","posts,comments,chat,dm,groups,settings").appendQueryParameter("limit",String.valueOf(Math.max(1,Math.min(500,200)))).build().toString();
    }

    public static String profileUrl(int userId, String username, int followersLimit, int followersOffset, int followingLimit, int followingOffset) {
        // Each page limit is clamped to 0–100 and each offset to at least 0. A positive user id
        // takes precedence; otherwise the trimmed username is sent, and it may be empty.
        Uri.Builder builder = Uri.parse("/api/social/profile").buildUpon().appendQueryParameter("followers_limit", String.valueOf(Math.max(0, Math.min(100, followersLimit)))).appendQueryParameter("followers_offset", String.valueOf(Math.max(0, followersOffset))).appendQueryParameter("following_limit", String.valueOf(Math.max(0, Math.min(100, followingLimit)))).appendQueryParameter("following_offset", String.valueOf(Math.max(0, followingOffset)));
        if (userId > 0) builder.appendQueryParameter("user_id", String.valueOf(userId));
        else builder.appendQueryParameter("username", username == null ? "" : username.trim());
        return builder.build().toString();
    }

    public static String normalizeLocaleSetting(String value) {
        String normalized = normalizeLanguageTag(value);
        // Tags that fail to normalize or exceed 32 characters become "auto".
        return normalized.isEmpty() || normalized.length() > 32 ? "auto" : normalized;
    }

    /**
     * First looks for an exact match, ignoring case. If none is found, it takes the first entry
     * with the same primary language, so "pt-BR" against ["pt-PT","en"] gives "pt-PT". Entries
     * must be Strings, and invalid ones never match.
     */
    public static String matchLanguage(String locale, List available) {
        String requested = normalizeLanguageTag(locale);
        if (requested.isEmpty() || available == null || available.isEmpty()) return "";
        for (String value : (List<String>) available) {
            String candidate = normalizeLanguageTag(value);
            if (requested.equalsIgnoreCase(candidate)) return candidate;
        }
        Locale preferred = Locale.forLanguageTag(requested);
        for (String value : (List<String>) available) {
            String candidate = normalizeLanguageTag(value);
            Locale option = Locale.forLanguageTag(candidate);
            if (!preferred.getLanguage().isEmpty() && preferred.getLanguage().equalsIgnoreCase(option.getLanguage())) return candidate;
        }
        return "";
    }

    public static String sanitizeBody(String value) {
        if (value == null) return "";
        // NUL characters are removed before trimming. Oversized input is rejected as "" rather
        // than cut down, so callers must treat "" as "nothing to send".
        String body = value.replace("\0","").trim();
        if (body.isEmpty() || body.length()>20000 || body.getBytes(StandardCharsets.UTF_8).length>65536) return "";
        return body;
    }

    /**
     * Checks keys in order and returns the first trimmed non-empty value; non-String values go
     * through String.valueOf, so Integer 5 becomes "5".
     */
    public static String firstNonBlank(HashMap map, String... keys) {
        for (String key : keys) {
            Object value = map.get(key);
            String text = value == null ? "" : String.valueOf(value).trim();
            if (!text.isEmpty()) return text;
        }
        return "";

    }

    /**
     * Only a base-10 long greater than 0 counts; "0", "-3" and "abc" give false.
     */
    public static boolean hasPositiveId(HashMap map, String... keys) {
        String value = firstNonBlank(map, keys);
        if (value.isEmpty()) return false;
        try { return Long.parseLong(value) > 0; } catch (NumberFormatException ignored) { return false; }
    }

    /**
     * Returns Long.MIN_VALUE when nothing parses. A run of 10 to 13 digits is epoch time: up to 10
     * digits means seconds, so "1700000000" is multiplied by 1000, and 11 to 13 digits means
     * milliseconds.
     */
    public static long parseTimestamp(long referenceMillis, String value) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) return Long.MIN_VALUE;
        if (text.matches("\\d{10,13}")) try {
            long number = Long.parseLong(text);
            return text.length() <= 10 ? number * 1000L : number;
        } catch (NumberFormatException error) { return Long.MIN_VALUE; }
        // Cuts fractional seconds to three digits, ".123456" to ".123", so the SSS patterns can
        // match.
        text = text.replaceFirst("(\\.\\d{3})\\d+", "$1");
        for (String format : dateFormats) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setLenient(false);
            if (!format.contains("X")) parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            try { return parser.parse(text).getTime(); } catch (ParseException ignored) {}
        }
        // Time-only text is parsed with the device locale and put on the calendar day of
        // referenceMillis in the default time zone, with milliseconds set to 0. Example: "14:05"
        // gives 14:05:00.000 on the reference day.
        for (String format : new String[]{"H:mm:ss", "H:mm", "h:mm:ss a", "h:mm a"}) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.getDefault());
            parser.setLenient(false);
            try {
                Date parsed = parser.parse(value.trim());
                Calendar time = Calendar.getInstance();
                time.setTime(parsed);
                Calendar merged = Calendar.getInstance();
                merged.setTimeInMillis(referenceMillis);
                merged.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
                merged.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
                merged.set(Calendar.SECOND, time.get(Calendar.SECOND));
                merged.set(Calendar.MILLISECOND, 0);
                return merged.getTimeInMillis();
            } catch (ParseException ignored) {}
        }
        return Long.MIN_VALUE;
    }

    /**
     * An unreadable updatedAt is never outdated. A readable one against an unreadable cursor
     * always is. Otherwise it is outdated when the two fall on different local days or are 300000
     * ms (five minutes) or more apart, so 10:00:00 against 10:04:59 on the same day gives false.
     */
    public static boolean isOutdated(long now, String updatedAt, String cursorPosted) {
        long moment = parseTimestamp(now, updatedAt);
        if (moment == Long.MIN_VALUE) return false;
        long cursor = parseTimestamp(now, cursorPosted);
        if (cursor == Long.MIN_VALUE) return true;
        return !isSameDay(moment, cursor) || Math.abs(moment - cursor) >= 300000;
    }

    /**
     * Compares era, year and day of year in the default time zone, so the result can change with
     * the device's zone.
     */
    public static boolean isSameDay(long left, long right) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(left);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(right);
        return a.get(Calendar.ERA) == b.get(Calendar.ERA)
                && a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);

    }

    /**
     * Returns early on a null context. Writes schema 1, the trimmed id, the default host and the
     * current time, then saves with no delay and attaches the listener on the main executor. A
     * RuntimeException while building or starting the save is swallowed.
     */
    public static void saveSession(Context context, String sessionId) {
        if (context == null) return;
        String id = sessionId == null ? "" : sessionId.trim();
        try {
            CacheInitializer cache = CacheInitializer.create();
            DataMap fields = (DataMap) cache.data;
            HashMap values = fields.entries;
            values.put("schema", 1);
            values.put("session_id", id);
            values.put("origin", ServerConfig.defaultHost);
            values.put("updated_at", System.currentTimeMillis());
            DataRequest request = cache.build();
            request.delayMillis = 0L;
            ApiResult result = new SessionClient(context.getApplicationContext(), ClientConfig.defaults).save(request);
            result.addListener(CallbackExecutors.main, new CompletionListener(7));
        } catch (RuntimeException ignored) {
        }

    }

    /**
     * Joins the notice assets with a ruled separator and decodes the result as UTF-8. A missing
     * asset throws IOException from open. The 262144-byte cap is checked before each chunk is
     * written, and separators count toward it.
     */
    public static String loadNotices(Context context) throws IOException {
        try (ByteArrayOutputStream output=new ByteArrayOutputStream()) {
            byte[] buffer=new byte[8192];
            for (int index=0; index<noticeAssets.length; index++) {
                if (index>0) output.write("\n\n------------------------------------------------------------\n\n".getBytes(StandardCharsets.UTF_8));
                try (InputStream input=context.getAssets().open(noticeAssets[index])) {
                    for (int read; (read=input.read(buffer))!=-1;) {
                        if (output.size()+read>262144) throw new IOException("Bundled third-party notices exceed the size limit.");
                        output.write(buffer,0,read);
                    }
                }
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }

    }

    public static void setupEdgeToEdge(Activity activity, LinearLayout root, int immersiveColor, int musicControlColor) {
        Window window = activity.getWindow();
        Objects.requireNonNull(window);

        // getDecorView installs the decor view if it does not exist yet, so the window calls that
        // follow act on a set-up window.
        window.getDecorView();

        // API 30 and later use the compat helpers; older releases set the layout flags that let
        // content draw under the status and navigation bars.
        if (Build.VERSION.SDK_INT >= 35) {
            EdgeToEdgeCompat.applyApi35(window);
        } else if (Build.VERSION.SDK_INT >= 30) {
            EdgeToEdgeCompat.applyApi30(window);
        } else {
            android.view.View decorView = window.getDecorView();
            int flags = decorView.getSystemUiVisibility();

            flags |= android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            flags |= android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            flags |= android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            decorView.setSystemUiVisibility(flags);
        }
        // Transparent bars let the guard views below supply the visible bar colors.
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);


        if (Build.VERSION.SDK_INT >= 28) {
            // API 30 and later let content extend into cutouts on every edge; API 28–29 use short
            // edges. Attributes are written back only when the mode changes.
            int cutoutMode = Build.VERSION.SDK_INT >= 30 ? android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS : android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            android.view.WindowManager.LayoutParams layout = window.getAttributes();

            if (layout.layoutInDisplayCutoutMode != cutoutMode) {
                EventParcel.setDisplayCutoutMode(layout, cutoutMode);

                window.setAttributes(layout);
            }
        }
        if (Build.VERSION.SDK_INT >= 29) {
            p_2.i(window);
            p_2.r(window);
        }
        // Before API 26, navigation bar icons cannot be dark, so a light navigation color is
        // replaced with black to keep the icons readable.
        int navigationColor = Build.VERSION.SDK_INT < 26 && isLightColor(musicControlColor) ? android.graphics.Color.BLACK : musicControlColor;

        Window controllerWindow = activity.getWindow();

        activity.getWindow().getDecorView();

        InsetsController controller;

        // The controller is chosen by API level, with the same cut-offs as the layout setup above.
        if (Build.VERSION.SDK_INT >= 35) {
            controller = new InsetsControllerApi35(controllerWindow);
        } else if (Build.VERSION.SDK_INT >= 30) {
            controller = new InsetsControllerApi30(controllerWindow);
        } else if (Build.VERSION.SDK_INT >= 26) {
            controller = new InsetsControllerApi26(controllerWindow);
        } else {
            controller = new InsetsControllerLegacy(controllerWindow);
        }

        // A light background gets dark bar icons.
        controller.setLightStatusBars(isLightColor(immersiveColor));

        controller.setLightNavigationBars(isLightColor(navigationColor));

        // The stage stacks root at full size with two guard views, each created at zero height:
        // the top one in the immersive color and the bottom one in the navigation color. root must
        // not already have a parent, or addView throws.
        FrameLayout stage=new FrameLayout(activity);

        stage.setBackgroundColor(navigationColor);

        stage.addView(root,new FrameLayout.LayoutParams(-1,-1));

        android.view.View statusGuard=new android.view.View(activity);

        statusGuard.setBackgroundColor(immersiveColor);

        // The guards are purely decorative, so accessibility services skip them.
        statusGuard.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        stage.addView(statusGuard,new FrameLayout.LayoutParams(-1,0,Gravity.TOP));

        android.view.View navigationGuard=new android.view.View(activity);

        navigationGuard.setBackgroundColor(navigationColor);

        navigationGuard.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        stage.addView(navigationGuard,new FrameLayout.LayoutParams(-1,0,Gravity.BOTTOM));

        TaskWrapper contract=new TaskWrapper(root,statusGuard,navigationGuard,4);

        // The insets listener on the stage receives root and both guards.
        ViewInsets.setListener(stage,contract);

        activity.setContentView(stage);

        // Asks for insets after the stage is the content view, so the listener runs once the view
        // is attached.
        stage.requestApplyInsets();

    }
}
