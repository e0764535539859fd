/*
 * Wraps a social-network HTTP API, a translation catalog, URL policy checks and a few widgets in
 * one class whose three untyped fields value, config and aux mean different things depending on
 * the constructor used. The API methods expect config to be an AccountStore that supplies the
 * session id, and aux to be a SyncDatabase (or null) that caches posts and timeline pages. They
 * build JSON requests, send them through AgentApiClient, raise IllegalStateException with the
 * server's error or message text when success is false, and turn replies into model objects
 * through the static parse helpers. The catalog constructor fills the fields with strings,
 * variants and compiled patterns, which translate reads. The URL constructor fills them with a
 * base Uri and two host lists, which toUrl, isAllowedUri, resolveUrl and baseUrl read. Calling a
 * method on an instance built for another role fails with a cast or null error.
 */
package app.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

import app.api.ApiResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SocialApi {
    /**
     * Vibrator pattern arrays alternate off and on times in milliseconds, starting with the
     * initial delay: here there is no delay, then 600 ms of vibration, then an 800 ms pause.
     */
    public static final long[] VIBRATION_PATTERN = {0L, 600L, 800L};
    /**
     * Set by every constructor. It holds the catalog strings object, an application Context, the
     * base Uri, the registered button list, the slider's outer LinearLayout, a Map or a non-null
     * String, depending on the constructor.
     */
    public final Object value;
    /**
     * It holds catalog variants, the allowed host list, the SeekBar, an AccountStore for the API
     * methods, or a Ringtone that stopAlert stops and then clears to null.
     */
    public Object config;
    /**
     * It holds compiled translation patterns, the plain-HTTP host list, the percent TextView, an
     * optional SyncDatabase cache, or a Vibrator that stopAlert cancels and then clears.
     */
    public Object aux;

    /**
     * General constructor that stores the three objects as given. The API methods cast config to
     * AccountStore, and the caching methods treat a null aux as "no cache", so an API instance is
     * built here with those two types.
     */
    public SocialApi(Object value, Object config, Object aux) {
        this.value = value;
        this.config = config;
        this.aux = aux;
    }

    /**
     * Keeps the application context rather than the activity itself; config and aux stay null, so
     * stopAlert on such an instance does nothing.
     */
    public SocialApi(MainActivity activity) {
        value = activity.getApplicationContext();
    }

    /**
     * The base origin comes from a system property with a built-in default. Both host arrays are
     * cloned, so later edits to the caller's arrays do not change what isAllowedUri accepts; a
     * null array fails here with a NullPointerException.
     */
    public SocialApi(String[] allowedHosts, String[] plainHttpHosts) {
        value = Uri.parse(System.getProperty("echomind.origin", "https://social.example"));
        config = (String[]) allowedHosts.clone();
        aux = (String[]) plainHttpHosts.clone();
    }

    /**
     * value collects buttons for registerActions. The click router and detach listener both get
     * this instance, so they share that list and the runnable kept in aux.
     */
    public SocialApi(Button button) {
        value = new ArrayList<>();
        aux = new IdleRunnable(1);
        button.setOnClickListener(new ClickRouter(this, 13, button));
        button.addOnAttachStateChangeListener(new PopupDetachListener(this));
    }

    /**
     * Loads the UI string catalog from assets. Any read or parse failure, or a schema_version
     * other than 1, 2 or 3, leaves an empty catalog, and translate then falls back to the source
     * strings passed to it.
     */
    public SocialApi(Activity activity) {
        JSONObject catalog;
        try (InputStream input = activity.getAssets().open("native_ui_i18n.json");
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            // Copies the whole asset into memory in 8 KB chunks; read returns -1 only at end of
            // stream, so the loop ends there.
            byte[] chunk = new byte[8192];
            int count;
            while ((count = input.read(chunk)) >= 0) {
                buffer.write(chunk, 0, count);
            }
            catalog = new JSONObject(buffer.toString(StandardCharsets.UTF_8.name()));
            // A missing schema_version defaults to 0, so a catalog without it is rejected like an
            // unknown version.
            int schemaVersion = catalog.optInt("schema_version", 0);
            if (schemaVersion != 1 && schemaVersion != 2 && schemaVersion != 3) {
                Log.w("EchoMindNativeI18n", "Unsupported native UI catalog schema.");
                catalog = new JSONObject();
            }
        } catch (Exception error) {
            Log.w("EchoMindNativeI18n", "Native UI catalog is unavailable; using source fallbacks.", error);
            catalog = new JSONObject();
        }
        // Missing sections become empty objects, so translate never has to null-check value or
        // config.
        JSONObject loadedStrings = catalog.optJSONObject("strings");
        JSONObject strings = loadedStrings == null ? new JSONObject() : loadedStrings;
        JSONObject loadedVariants = catalog.optJSONObject("variants");
        JSONObject variants = loadedVariants == null ? new JSONObject() : loadedVariants;
        // Each element pairs the per-language matchers for a source sentence with its translations
        // object keyed by locale.
        ArrayList<LoadedPayload> patterns = new ArrayList<>();
        JSONArray rawPatterns = catalog.optJSONArray("patterns");
        if (rawPatterns != null) {
            for (int index = 0; index < rawPatterns.length(); index++) {
                JSONObject item = rawPatterns.optJSONObject(index);
                if (item == null) {
                    continue;
                }
                // Entries lacking either a source or a translations object are skipped instead of
                // failing the whole load.
                JSONObject source = item.optJSONObject("source");
                JSONObject translations = item.optJSONObject("translations");
                if (source == null || translations == null) {
                    continue;
                }
                // Maps each of en, zh and ja to a matcher. The map is set to null as soon as any
                // language has no usable template, which drops the whole pattern, so every kept
                // pattern has all three matchers.
                HashMap<String, RegexGroupMapper> aliases = new HashMap<>();
                String[] languages = {"en", "zh", "ja"};
                for (String language : languages) {
                    String template = source.optString(language, "");
                    RegexGroupMapper mapper = null;
                    if (template != null && !template.isEmpty()) {
                        // Placeholders are numbers wrapped in record separators (char 30).
                        StringBuilder expression = new StringBuilder("\\A");
                        ArrayList<Integer> groupIds = new ArrayList<>();
                        boolean wellFormed = true;
                        int cursor = 0;
                        while (cursor < template.length()) {
                            // Looks for the opening separator of the next placeholder; if there is
                            // none, the rest of the template is literal text.
                            int start = template.indexOf((char) 30, cursor);
                            if (start < 0) {
                                expression.append(Pattern.quote(template.substring(cursor)));
                                break;
                            }
                            expression.append(Pattern.quote(template.substring(cursor, start)));
                            int numberStart = start + 1;
                            // An opening separator without a closing one marks the template
                            // malformed, and no matcher is built.
                            int numberEnd = template.indexOf((char) 30, numberStart);
                            if (numberEnd < 0) {
                                wellFormed = false;
                                break;
                            }
                            // Text between the separators must parse as an int. Something like a
                            // separator, "x" and a separator makes the template malformed.
                            try {
                                groupIds.add(Integer.parseInt(template.substring(numberStart, numberEnd)));
                            } catch (NumberFormatException invalidIndex) {
                                wellFormed = false;
                                break;
                            }
                            expression.append("(.*?)");
                            // Resumes scanning just after the closing separator, so adjacent
                            // placeholders produce back-to-back groups.
                            cursor = numberEnd + 1;
                        }
                        if (wellFormed) {
                            // DOTALL lets the lazy groups capture across line breaks, and \z
                            // requires the whole source string to match.
                            expression.append("\\z");
                            try {
                                mapper = new RegexGroupMapper(
                                        template,
                                        Pattern.compile(expression.toString(), Pattern.DOTALL),
                                        groupIds);
                            } catch (RuntimeException ignored) {
                                // A compile or constructor failure leaves the mapper null, which
                                // drops this pattern below.
                                mapper = null;
                            }
                        }
                    }
                    // An empty or missing template also leaves mapper null, so a pattern needs
                    // non-empty templates in all three languages.
                    if (mapper == null) {
                        aliases = null;
                        break;
                    }
                    aliases.put(language, mapper);
                }
                if (aliases != null) {
                    patterns.add(new LoadedPayload(aliases, translations));
                }
            }
        }
        this.value = strings;
        this.config = variants;
        this.aux = patterns;
    }

    public SocialApi(AgentPlansDialog dialog, Map primary, Map secondary) {
        this.aux = dialog;
        this.value = primary;
        this.config = secondary;
    }

    public SocialApi(InputSource source, String primary, String secondary) {
        this.aux = source;
        // Null strings are stored as empty strings, so readers of value and config never see null.
        this.value = primary == null ? "" : primary;
        this.config = secondary == null ? "" : secondary;
    }

    /**
     * Builds a labelled 0–100 slider. value is a vertical layout holding a header row (label plus
     * a percent TextView kept in aux) and a full-width SeekBar 36 dp tall kept in config; -1 and
     * -2 are the MATCH_PARENT and WRAP_CONTENT layout constants.
     */
    public SocialApi(MainActivity activity, String label, float progress) {
        value = new LinearLayout(activity);
        ((LinearLayout) value).setOrientation(LinearLayout.VERTICAL);
        LinearLayout header = activity.createRow();
        float textSize = 12;
        androidx.activity.SharedHelpers.addWeighted(0, -2, 1.0F, header, activity.createStyledTextView(label, textSize, activity.textColor, false));
        TextView percentView = activity.createStyledTextView("", textSize, activity.secondaryTextColor, true);
        aux = percentView;
        header.addView(percentView);
        ((ViewGroup) value).addView(header);
        SeekBar bar = new SeekBar(activity);
        config = bar;
        bar.setMax(100);
        bar.setContentDescription(label);
        // The listener gets this instance, so slider changes can reach the same fields that
        // setProgress updates.
        bar.setOnSeekBarChangeListener(new SeekBarListener(1, this));
        ((ViewGroup) value).addView(bar, new LinearLayout.LayoutParams(-1, activity.dp(36)));
        // Has to run after config and aux are assigned, because setProgress casts both of them.
        setProgress(progress);
    }

    /**
     * Requests an AI preview of text for a post once AiConsent allows it. A null content is sent
     * as an empty string, and the forced language is trimmed and lowercased. Only the first parsed
     * enhancement is returned. An empty result throws with the server's error, then its message,
     * then a default text.
     */
    public NoteDraft previewEnhancement(int postId, String content, String forceLanguage) throws ChatException, HttpErrorException, IOException, JSONException {
        AiConsent.requireAiPermission();
        JSONObject request = new JSONObject()
                .put("post_id", postId)
                .put("text", content == null ? "" : content)
                .put("force_language", normalizeToken(forceLanguage));
        // The session id comes from the AccountStore in config, so this instance has to be built
        // with that type.
        JSONObject response = app.agent.http.AgentApiClient.postJson("/api/enhance/preview", ((AccountStore) config).getSessionId(), request);
        ArrayList<NoteDraft> results = parseEnhancements(response.optJSONArray("results"));
        if (results.isEmpty()) {
            throw new IllegalStateException(firstNonBlank(response.optString("error"), response.optString("message"), "", "Enhancement was not returned."));
        }
        return results.get(0);
    }

    /**
     * Requests speech audio for a comment with a 90-second timeout. The reply has to carry success
     * true and a URL under url or audio_url. isPresent also rejects a literal null text, so such a
     * reply throws instead of returning an unusable link.
     */
    public LabelText commentAudio(int commentId, String language, String voiceModel) throws ChatException, HttpErrorException, IOException, JSONException {
        AiConsent.requireAiPermission();
        JSONObject request = new JSONObject()
                .put("comment_id", commentId)
                .put("language", normalizeToken(language))
                .put("voice_model", AppUtils.normalizeHandle(voiceModel));
        // Uses the timeout variant of the client, since speech generation may take longer than an
        // ordinary JSON call.
        JSONObject response = app.agent.http.AgentApiClient.postWithTimeout(
                "/api/social/comment/tts",
                request,
                ((AccountStore) config).getSessionId(),
                90_000);
        String audioUrl = firstNonBlank(response.optString("url"), response.optString("audio_url"), "", "");
        if (!response.optBoolean("success", false) || !isPresent(audioUrl)) {
            throw new IllegalStateException(firstNonBlank(response.optString("error"), response.optString("message"), "", "Comment audio is not available."));
        }
        return new LabelText(0, audioUrl);
    }

    /**
     * Same flow as commentAudio, but for a post and with its own failure text; the result is also
     * a LabelText with tag 0 and the audio URL.
     */
    public LabelText postAudio(int postId, String language, String voiceModel) throws ChatException, HttpErrorException, IOException, JSONException {
        AiConsent.requireAiPermission();
        JSONObject request = new JSONObject()
                .put("post_id", postId)
                .put("language", normalizeToken(language))
                .put("voice_model", AppUtils.normalizeHandle(voiceModel));
        JSONObject response = app.agent.http.AgentApiClient.postWithTimeout(
                "/api/social/post/tts",
                request,
                ((AccountStore) config).getSessionId(),
                90_000);
        String audioUrl = firstNonBlank(response.optString("url"), response.optString("audio_url"), "", "");
        if (!response.optBoolean("success", false) || !isPresent(audioUrl)) {
            throw new IllegalStateException(firstNonBlank(response.optString("error"), response.optString("message"), "", "Post audio is not available."));
        }
        return new LabelText(0, audioUrl);
    }

    /**
     * Calls the follow or unfollow endpoint depending on the flag, and echoes the requested user
     * id and state back when the server reports success.
     */
    public CountAndFlag setFollow(int userId, boolean follow) {
        try {
            JSONObject request = new JSONObject()
                    .put("user_id", userId);
            JSONObject response = app.agent.http.AgentApiClient.postJson(follow ? "/api/social/follow" : "/api/social/unfollow", ((AccountStore) config).getSessionId(), request);
            if (!response.optBoolean("success", false)) {
                throw new IllegalStateException(firstNonBlank(response.optString("error"), response.optString("message"), "", follow ? "Follow failed." : "Unfollow failed."));
            }
            return new CountAndFlag(userId, follow);
        } catch (Throwable error) { throw rethrowUnchecked(error); }
    }

    /**
     * Clamps the fraction to [0, 1], scales it to percent and rounds it. For example, 0.456 gives
     * 46, 1.7 gives 100 and -0.2 gives 0; NaN survives the clamps and Math.round turns it into 0.
     */
    public void setProgress(float value) {
        SeekBar bar = (SeekBar) config;
        int percent = Math.round(Math.max(0f, Math.min(1f, value)) * 100f);
        bar.setProgress(percent);
        ((TextView) aux).setText(bar.getProgress() + "%");
    }

    /**
     * Stops the ringtone in config and cancels the vibrator in aux, ignoring runtime errors from
     * either. Each field is cleared afterwards, so a second call does nothing.
     */
    public void stopAlert() {
        Ringtone ringtone = (Ringtone) config;
        if (ringtone != null) {
            try {
                ringtone.stop();
            } catch (RuntimeException ignored) {
            }
            config = null;
        }
        Vibrator vibrator = (Vibrator) aux;
        if (vibrator != null) {
            try {
                vibrator.cancel();
            } catch (RuntimeException ignored) {
            }
            aux = null;
        }
    }

    /**
     * Resolves display text in this order: a variant keyed by all three sources, then the first
     * pattern whose three templates match, then the zh or ja source itself for those locales, then
     * the strings table keyed by the English text, and finally the English text.
     */
    public String translate(String english, String chinese, String japanese, String language) {
        JSONObject strings = (JSONObject) this.value;
        JSONObject variants = (JSONObject) this.config;
        ArrayList patterns = (ArrayList) this.aux;
        String locale = normalizeLanguage(language);
        String variant = lookupTranslation(
                (english == null ? "" : english) + "\u001f"
                        + (chinese == null ? "" : chinese) + "\u001f"
                        + (japanese == null ? "" : japanese),
                locale, variants);
        if (!variant.isEmpty()) {
            return variant;
        }
        // Null sources become empty strings here too; an empty source can only match a template
        // whose regex accepts empty text.
        HashMap<String, String> sources = new HashMap<>();
        sources.put("en", english == null ? "" : english);
        sources.put("zh", chinese == null ? "" : chinese);
        sources.put("ja", japanese == null ? "" : japanese);
        String patterned = "";
        // The first pattern whose three sources all match decides the result.
        for (Object entry : patterns) {
            LoadedPayload pattern = (LoadedPayload) entry;
            // Holds, for each source language, the placeholder numbers and the text each captured.
            HashMap<String, HashMap<Integer, String>> captures = new HashMap<>();
            boolean matched = true;
            for (String key : new String[]{"en", "zh", "ja"}) {
                RegexGroupMapper mapper = (RegexGroupMapper) pattern.aliases.get(key);
                // A missing matcher or a null mapping result counts as a failed match for this
                // pattern.
                HashMap<Integer, String> groups = mapper == null ? null : mapper.mapGroups(sources.get(key));
                if (groups == null) {
                    matched = false;
                    break;
                }
                captures.put(key, groups);
            }
            if (!matched) {
                continue;
            }
            // Looks up the translation template for the target locale; Cantonese falls back to the
            // Traditional Chinese template.
            String template = pattern.extras.optString(locale, "");
            if (template.isEmpty() && "yue".equals(locale)) {
                template = pattern.extras.optString("zh-TW", "");
            }
            if (!template.isEmpty()) {
                // Picks the source language whose captures win: zh for zh, zh-TW and yue; ja for
                // ja; en for every other locale.
                String preferred = !"zh".equals(locale) && !"zh-TW".equals(locale) && !"yue".equals(locale)
                        ? "ja".equals(locale) ? "ja" : "en" : "zh";
                // Starts with the preferred captures, then fills only numbers that are still
                // missing from the other languages. For example, if en captured {1: A} and zh
                // captured {1: B, 2: C}, a zh target gets {1: B, 2: C} and a fr target gets {1: A,
                // 2: C}.
                HashMap<Integer, String> merged = new HashMap<>();
                Map<Integer, String> preferredGroups = captures.get(preferred);
                if (preferredGroups != null) {
                    merged.putAll(preferredGroups);
                }
                for (String key : new String[]{"en", "zh", "ja"}) {
                    Map<Integer, String> groups = captures.get(key);
                    if (groups != null) {
                        for (Map.Entry<Integer, String> group : groups.entrySet()) {
                            if (!merged.containsKey(group.getKey())) {
                                merged.put(group.getKey(), group.getValue());
                            }
                        }
                    }
                }
                // A template placeholder with no captured value makes fillPlaceholders return
                // null, which leaves patterned empty so a later fallback applies.
                String filled = fillPlaceholders(template, merged);
                if (filled != null) {
                    patterned = filled;
                }
            }
            // The first pattern that matches ends the search even if it produced no text; later
            // patterns are never tried.
            break;
        }
        if (!patterned.isEmpty()) {
            return patterned;
        }
        // Chinese and Japanese locales use the caller's own source text, with English as fallback,
        // and skip the strings table.
        if ("zh".equals(locale)) {
            return fallbackIfBlank(chinese, english);
        }
        if ("ja".equals(locale)) {
            return fallbackIfBlank(japanese, english);
        }
        // Every other locale, including zh-TW and yue, is looked up in the strings table by the
        // English text.
        String translated = lookupTranslation(english, locale, strings);
        if (translated.isEmpty()) {
            return english == null ? "" : english;
        }
        return translated;
    }

    /**
     * Sends a like request for the comment and returns the server's liked flag and like count,
     * which default to false and 0. The success field is not checked here.
     */
    public CountAndFlag likeComment(int commentId) throws HttpErrorException, IOException, JSONException {
        JSONObject response = app.agent.http.AgentApiClient.postJson(
                "/api/social/comment/like",
                ((AccountStore) config).getSessionId(),
                new JSONObject().put("comment_id", commentId));
        return new CountAndFlag(
                response.optBoolean("liked", false),
                response.optInt("likes", 0));
    }

    /**
     * Uploads a recorded audio file for transcription with a 180-second timeout. It uses the
     * session id passed in rather than the AccountStore, and sends no other form fields. A missing
     * file throws before any network call.
     */
    public LabelText transcribeAudio(File audioFile, String language, String sessionId) throws HttpErrorException, IOException, JSONException {
        if (audioFile == null || !audioFile.exists()) {
            throw new IllegalStateException("Recorded audio file is missing.");
        }
        // The upload name is the trimmed language argument, or post_audio.m4a when that is blank.
        // Runs of slashes, backslashes, carriage returns, line feeds and quotes collapse into one
        // underscore; for example, a\b/c becomes a_b_c.
        String fileName = language == null ? "" : language.trim();
        if (fileName.isEmpty()) fileName = "post_audio.m4a";
        fileName = fileName.replaceAll("[\\\\/\\r\\n\"]+", "_");
        UploadSpec upload = new UploadSpec("audio", fileName, "audio/mp4", new FileInputSource(audioFile, 4));
        JSONObject response = app.agent.http.AgentApiClient.postSingleFile(
                "/api/social/transcribe",
                null,
                upload,
                sessionId,
                180_000);
        if (!response.optBoolean("success", false)) {
            throw new IllegalStateException(firstNonBlank(response.optString("error"), response.optString("message"), "", "Transcription failed."));
        }
        // The returned LabelText carries tag 1 and the transcript, which is empty when the reply
        // has no text.
        String text = response.optString("text", "");
        response.optString("language", "auto");
        response.optString("path", "");
        return new LabelText(1, text);
    }

    /**
     * Any visibility other than exactly private, friends or public is sent as public. The result
     * uses the server's reported value, or the value that was sent when the reply omits it.
     */
    public LabelText setVisibility(int postId, String visibility) throws HttpErrorException, IOException, JSONException {
        JSONObject request = new JSONObject()
                .put("post_id", postId)
                .put("visibility", normalizeVisibility(visibility));
        JSONObject response = app.agent.http.AgentApiClient.postJson(
                "/api/social/post/visibility",
                ((AccountStore) config).getSessionId(),
                request);
        if (!response.optBoolean("success", false)) {
            throw new IllegalStateException(firstNonBlank(response.optString("error"), response.optString("message"), "", "Visibility was not updated."));
        }
        return new LabelText(
                firstNonBlank(
                        response.optString("visibility"),
                        "", "",
                        normalizeVisibility(visibility)),
                (byte) 0);
    }

    /**
     * Adds buttons to the list in value. A null or already-registered button throws
     * IllegalArgumentException, and buttons added before it stay registered: for (a, b, a), a and
     * b are kept and then the call fails.
     */
    public void registerActions(Button... buttons) {
        ArrayList<Button> target = (ArrayList<Button>) this.value;
        for (Button button : buttons) {
            if (button == null || target.contains(button)) {
                throw new IllegalArgumentException("Each action must have one live control.");
            }
            target.add(button);
        }
    }

    /**
     * Absolute http or https text is parsed as is; anything else, null included, is joined to
     * baseUrl with a leading slash, so null becomes the base plus "/". The result has to pass
     * isAllowedUri, or MalformedURLException is thrown.
     */
    public URL toUrl(String value) throws MalformedURLException {
        String trimmed = value == null ? "" : value.trim();
        Uri uri = trimmed.startsWith("http://") || trimmed.startsWith("https://")
                ? Uri.parse(trimmed)
                : Uri.parse((baseUrl() + ensureLeadingSlash(trimmed)));
        if (!isAllowedUri(uri)) throw new MalformedURLException("Disallowed EchoMind URL: " + uri);
        return new URL(uri.toString());
    }

    /**
     * Posts a comment with the content trimmed. parent_comment_id is sent only for positive
     * parents, and client_request_id only when it is not blank after trimming; that argument has
     * to be non-null.
     */
    public IndexedValue createComment(int postId, String content, Integer parentId, String clientRequestId, String sessionId) throws HttpErrorException, IOException, JSONException {
        JSONObject body = new JSONObject()
                .put("post_id", postId)
                .put("content", content == null ? "" : content.trim());
        if (parentId != null && parentId > 0) {
            body.put("parent_comment_id", parentId.intValue());
        }
        if (!clientRequestId.trim().isEmpty()) {
            body.put("client_request_id", clientRequestId.trim());
        }
        JSONObject response = app.agent.http.AgentApiClient.postJson(
                "/api/social/comment",
                sessionId,
                body);
        boolean success = response.optBoolean("success", false);
        // The new id comes from comment_id, then id, then 0; a parsed comment object with a
        // positive id overrides both below.
        int createdCommentId = response.optInt("comment_id", response.optInt("id", 0));
        PostPage createdComment = parseComment(
                response.optJSONObject("comment"),
                postId,
                parentId == null ? 0 : parentId.intValue());
        if (createdComment != null && createdComment.commentId > 0) {
            createdCommentId = createdComment.commentId;
        }
        // The call fails only when success is false and no positive id came back, so a reply with
        // an id is accepted even without the success flag.
        if (!success && createdCommentId <= 0) {
            throw new IllegalStateException(
                    firstNonBlank(
                            response.optString("error"),
                            response.optString("message"),
                            "", "Comment was not created."));
        }
        // The post id comes from the parsed comment, then from the reply's post_id, then from the
        // argument; a missing comment count is reported as -1.
        int resolvedPostId = createdComment == null
                ? response.optInt("post_id", postId)
                : createdComment.postId;
        int totalComments = response.has("comments")
                ? response.optInt("comments", -1)
                : -1;
        response.optBoolean("duplicate", false);
        response.optString("client_request_id", clientRequestId);
        return new IndexedValue(resolvedPostId, createdComment, totalComments);
    }

    /**
     * Deletes a comment and reports every id the server removed. The ids are kept positive, unique
     * and in server order, so [5, 5, 0, 7] gives [5, 7]. When the server lists none, the requested
     * id stands in as long as it is positive.
     */
    public IndexedItems deleteComment(int commentId) throws HttpErrorException, IOException, JSONException {
        JSONObject response = app.agent.http.AgentApiClient.postJson(
                "/api/social/comment/delete",
                ((AccountStore) config).getSessionId(),
                new JSONObject().put("comment_id", commentId));
        if (!response.optBoolean("success", false)) {
            throw new IllegalStateException(
                    firstNonBlank(response.optString("error"), response.optString("message"), "", "Comment was not deleted."));
        }
        JSONArray rawDeletedIds = response.optJSONArray("deleted_comment_ids");
        ArrayList<Integer> deletedIds = new ArrayList<>();
        if (rawDeletedIds != null) {
            for (int index = 0; index < rawDeletedIds.length(); index++) {
                int id = rawDeletedIds.optInt(index, 0);
                if (id > 0 && !deletedIds.contains(id)) deletedIds.add(id);
            }
        }
        if (deletedIds.isEmpty() && commentId > 0) deletedIds.add(commentId);
        response.optInt("comment_id", commentId);
        // The post id defaults to 0 and the remaining comment count to -1 when the reply omits
        // them.
        return new IndexedItems(
                response.optInt("post_id", 0),
                deletedIds,
                response.has("comments") ? response.optInt("comments", -1) : -1);
    }

    /**
     * Throws with the server's error or message when deletion is not confirmed; nothing is
     * returned on success.
     */
    public void deletePost(int postId) throws HttpErrorException, IOException, JSONException {
        JSONObject response = app.agent.http.AgentApiClient.postJson(
                "/api/social/post/delete",
                ((AccountStore) config).getSessionId(),
                new JSONObject().put("post_id", postId));
        if (!response.optBoolean("success", false)) {
            throw new IllegalStateException(
                    firstNonBlank(response.optString("error"), response.optString("message"), "", "Post was not deleted."));
        }
        response.optInt("post_id", postId);
    }

    /**
     * Edits a comment with trimmed content; content has to be non-null. The updated comment is
     * parsed with the reply's post_id (default 0) as fallback and 0 as the fallback parent.
     */
    public ApiResponse editComment(int commentId, String content) throws HttpErrorException, IOException, JSONException {
        JSONObject response = app.agent.http.AgentApiClient.postJson(
                "/api/social/comment/edit",
                ((AccountStore) config).getSessionId(),
                new JSONObject()
                        .put("comment_id", commentId)
                        .put("content", content.trim()));
        if (!response.optBoolean("success", false)) {
            throw new IllegalStateException(
                    firstNonBlank(response.optString("error"), response.optString("message"), "", "Comment was not updated."));
        }
        int postId = response.optInt("post_id", 0);
        PostPage updatedComment = parseComment(response.optJSONObject("comment"), postId, 0);
        response.optInt("comment_id",
                updatedComment == null ? commentId : updatedComment.commentId);
        // The post id comes from the parsed comment when there is one, otherwise from the reply.
        int resolvedPostId = updatedComment == null ? postId : updatedComment.postId;
        return new ApiResponse(resolvedPostId, 2, updatedComment);
    }

    /**
     * Fetches one post, with negative ids sent as 0. The raw post JSON is written to the cache
     * under the hashed account before it is parsed, inside a lock on the database object that the
     * other cache readers and writers also take.
     */
    public Post fetchPost(int postId, String sessionId) {
        String path = Uri.parse("/api/social/post").buildUpon()
                .appendQueryParameter("post_id", String.valueOf(Math.max(0, postId)))
                .build()
                .toString();
        JSONObject response = app.agent.http.AgentApiClient.getJson(path, sessionId);
        JSONObject rawPost = response.optJSONObject("post");
        if (!response.optBoolean("success", false) || rawPost == null) {
            throw new IllegalStateException(response.optString("error", "Post is not available"));
        }
        SyncDatabase database = ((SyncDatabase) aux);
        if (database != null) {
            String account = SyncDatabase.hashAccount(sessionId);
            synchronized (database) {
                JSONArray rawPosts = new JSONArray();
                rawPosts.put(rawPost);
                database.savePosts(account, rawPosts);
            }
        }
        Post post = parsePost(rawPost);
        if (post == null) throw new IllegalStateException("Post response was incomplete");
        return post;
    }

    /**
     * Loads up to 50 distinct positive ids in the caller's order, so [3, null, 3, -1, 9] queries
     * "3,9". An empty selection returns empty lists without a network call.
     */
    public EchoMindRepository2 fetchPosts(ArrayList<Integer> rawPostIds) {
        SyncDatabase database = ((SyncDatabase) this.aux);
        AccountStore store = (AccountStore) this.config;
        ArrayList<Integer> ids = new ArrayList<>();
        for (Integer value : rawPostIds) {
            if (value != null && value > 0 && !ids.contains(value)) {
                ids.add(value);
                if (ids.size() == 50) break;
            }
        }
        if (ids.isEmpty()) {
            return new EchoMindRepository2(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), 8);
        }

        ArrayList<Integer> normalizedIds = new ArrayList<>();
        for (Integer value : ids) {
            if (value != null && value > 0 && !normalizedIds.contains(value)) {
                normalizedIds.add(value);
                if (normalizedIds.size() == 50) break;
            }
        }
        StringBuilder queryIds = new StringBuilder();
        for (Integer value : normalizedIds) {
            if (queryIds.length() > 0) queryIds.append(',');
            queryIds.append(value);
        }
        JSONObject response = app.agent.http.AgentApiClient.getJson(
                Uri.parse("/api/social/posts").buildUpon()
                        .appendQueryParameter("post_ids", queryIds.toString())
                        .build()
                        .toString(),
                store.getSessionId());
        if (!response.optBoolean("success", false)) {
            throw new IllegalStateException(response.optString("error", "Posts are not available"));
        }

        JSONArray rawPosts = response.optJSONArray("posts");
        JSONArray storedPosts = new JSONArray();
        ArrayList<Post> posts = new ArrayList<>();
        Set<Integer> materialized = new LinkedHashSet<>();
        if (rawPosts != null) {
            for (int index = 0; index < rawPosts.length(); index++) {
                JSONObject rawPost = rawPosts.optJSONObject(index);
                Post post = parsePost(rawPost);
                // Keeps only posts that were asked for, and only the first copy of each id;
                // materialized keeps the loaded ids in reply order.
                if (post == null || post.postId <= 0 || !ids.contains(post.postId)) continue;
                if (!materialized.add(post.postId)) continue;
                posts.add(post);
                storedPosts.put(rawPost);
            }
        }
        // Caches the raw JSON of the kept posts in one call, and only when there is at least one
        // post.
        if (database != null && storedPosts.length() > 0) {
            database.savePosts(SyncDatabase.hashAccount(store.getSessionId()), storedPosts);
        }

        // Reported missing ids are kept only if they were requested, so stray server ids never
        // reach the caller.
        Set<Integer> missing = new LinkedHashSet<>();
        JSONArray missingIds = response.optJSONArray("missing");
        if (missingIds != null) {
            for (int index = 0; index < missingIds.length(); index++) {
                int value = missingIds.optInt(index, 0);
                if (value > 0 && ids.contains(value)) missing.add(value);
            }
        }
        return new EchoMindRepository2(
                posts,
                new ArrayList<>(materialized),
                new ArrayList<>(missing),
                8);
    }

    /**
     * Accepts only http or https URIs with a host that matches, ignoring case, an entry of the
     * first host list. https passes for any such host; plain http passes only when the host is
     * also on the second list. A host on neither list is rejected whatever its scheme.
     */
    public boolean isAllowedUri(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme();
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) return false;
        String host = uri.getHost();
        if (host == null) return false;
        // Plain HTTP is only accepted for hosts that are also on the second list.
        for (String allowed : ((String[]) this.config)) {
            if (host.equalsIgnoreCase(allowed)) {
                if ("https".equalsIgnoreCase(scheme)) return true;
                for (String localHost : ((String[]) this.aux)) {
                    if (host.equalsIgnoreCase(localHost)) return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Same scheme, host and port as the base URI.
     */
    public boolean isSameOrigin(Uri uri) {
        Uri base = (Uri) value;
        return uri != null && base.getScheme().equalsIgnoreCase(uri.getScheme())
                && base.getHost().equalsIgnoreCase(uri.getHost()) && base.getPort() == uri.getPort();
    }

    /**
     * A blank value gives defaultUrl. Absolute http or https text is returned trimmed, without the
     * allow-list check that toUrl applies. Relative text is appended to baseUrl, so "feed" becomes
     * the base followed by "/feed".
     */
    public String resolveUrl(String value) {
        if (value == null || value.trim().isEmpty()) {
            return defaultUrl();
        }
        String trimmed = value.trim();
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return trimmed;
        }
        return Uri.parse(baseUrl() + ensureLeadingSlash(trimmed)).toString();
    }

    /**
     * Replaces the base path with /app and appends the tab, native and legacy query parameters.
     * appendQueryParameter adds to any query already on the base Uri rather than replacing it.
     */
    public String defaultUrl() {
        String tab = androidx.activity.SharedHelpers.tabPageName(1);
        return ((Uri) value).buildUpon()
                .encodedPath("/app")
                .appendQueryParameter("tab", tab)
                .appendQueryParameter("native", "android")
                .appendQueryParameter("legacy", "1")
                .build()
                .toString();
    }

    /**
     * Rebuilds the first timeline page for the current account and feed from the cache, without a
     * network call. It reads the meta row and up to max(1, limit) posts by position, then hands a
     * page shaped like a server reply to buildPostPage marked as cached. With no database, it
     * returns an empty batch.
     */
    public CachedBatch loadCachedTimeline(int limit, String rawFeed) {
        try {
            String feed = AppUtils.normalizeFeedKind(rawFeed);
            SyncDatabase database = ((SyncDatabase) aux);
            if (database == null) return new CachedBatch(new ArrayList<>(), 0, Math.max(0, 0), 0, 0L, true);
            String account = SyncDatabase.hashAccount(((AccountStore) config).getSessionId());
            JSONObject page;
            long pageSavedAt;
            // Holds the same lock that fetchTimeline takes while writing, so a page is not read
            // while it is half rewritten.
            synchronized (database) {
                SQLiteDatabase readable = database.getReadableDatabase();
                int total = 0;
                int pageLimit = Math.max(1, limit);
                long savedAt = 0L;
                // When no meta row exists, total stays 0, the page limit is max(1, limit) and
                // savedAt is 0.
                try (Cursor meta = readable.query(
                        "timeline_meta", new String[]{"total", "page_limit", "saved_at"},
                        "account_key = ? AND feed = ?",
                        new String[]{SyncDatabase.normalizeAccount(account), SyncDatabase.normalizeFeed(feed)},
                        null, null, null, "1")) {
                    if (meta.moveToFirst()) {
                        total = Math.max(0, meta.getInt(0));
                        pageLimit = Math.max(1, meta.getInt(1));
                        savedAt = Math.max(0L, meta.getLong(2));
                    }
                }
                JSONArray posts = new JSONArray();
                // Ties in position are broken by descending post id; rows whose stored JSON no
                // longer parses are skipped below.
                try (Cursor rows = readable.query(
                        "timeline_posts", new String[]{"post_json"},
                        "account_key = ? AND feed = ? AND position >= ?",
                        new String[]{SyncDatabase.normalizeAccount(account), SyncDatabase.normalizeFeed(feed), String.valueOf(Math.max(0, 0))},
                        null, null, "position ASC, post_id DESC", String.valueOf(Math.max(1, limit)))) {
                    while (rows.moveToNext()) {
                        try {
                            posts.put(new JSONObject(rows.getString(0)));
                        } catch (Exception ignored) {
                        }
                    }
                }
                page = new JSONObject();
                try {
                    page.put("success", true);
                    page.put("posts", posts);
                    page.put("total", total);
                    page.put("limit", pageLimit);
                    page.put("offset", Math.max(0, 0));
                } catch (Exception ignored) {
                }
                pageSavedAt = Math.max(0L, savedAt);
            }
            return buildPostPage(page, feed, limit, 0, pageSavedAt, true);
        } catch (Throwable error) { throw rethrowUnchecked(error); }
    }

    /**
     * Lists the AI enhancements of a comment once AiConsent allows it, reading the results array
     * or, if it is absent, the enhancements array; no success check is made.
     */
    public ArrayList<NoteDraft> fetchEnhancements(int commentId) throws ChatException {
        AiConsent.requireAiPermission();
        String path = Uri.parse("/api/social/comment/enhancements").buildUpon()
                .appendQueryParameter("comment_id", String.valueOf(commentId))
                .build()
                .toString();
        JSONObject response = app.agent.http.AgentApiClient.getJson(path, ((AccountStore) config).getSessionId());
        JSONArray rawResults = response.optJSONArray("results");
        if (rawResults == null) rawResults = response.optJSONArray("enhancements");
        return parseEnhancements(rawResults);
    }

    /**
     * Pages through a post's comments with post id and offset clamped to at least 0 and limit to
     * at least 1. total defaults to the number parsed and offset to the one requested.
     */
    public IndexedItems fetchComments(int postId, int limit, int offset) {
        String path = Uri.parse("/api/social/comments").buildUpon()
                .appendQueryParameter("post_id", String.valueOf(Math.max(0, postId)))
                .appendQueryParameter("limit", String.valueOf(Math.max(1, limit)))
                .appendQueryParameter("offset", String.valueOf(Math.max(0, offset)))
                .build()
                .toString();
        JSONObject response = app.agent.http.AgentApiClient.getJson(path, ((AccountStore) config).getSessionId());
        ArrayList<PostPage> comments = parseComments(response.optJSONArray("comments"), postId, 0);
        int total = response.optInt("total", comments.size());
        response.optInt("limit", limit);
        int responseOffset = response.optInt("offset", offset);
        return new IndexedItems(comments, total, responseOffset);
    }

    /**
     * Forwards a post and returns the new post as a quote summary. A reply without success,
     * without a post object or without a positive id throws.
     */
    public ItemSummary forwardPost(int postId) throws HttpErrorException, IOException, JSONException {
        JSONObject response = app.agent.http.AgentApiClient.postJson(
                "/api/social/post/forward",
                ((AccountStore) config).getSessionId(),
                new JSONObject().put("post_id", postId));
        JSONObject forwardedPostObject = response.optJSONObject("post");
        if (!response.optBoolean("success", false) || forwardedPostObject == null) {
            throw new IllegalStateException(
                    firstNonBlank(response.optString("error"), response.optString("message"), "", "Quoted post is not available."));
        }
        ItemSummary forwardedPost = parseQuote(forwardedPostObject);
        if (forwardedPost == null) {
            throw new IllegalStateException("Quoted post is not available.");
        }
        return forwardedPost;
    }

    /**
     * rawUrl has to be non-null. The trimmed link is checked by LinkPreview.isValidUrl before any
     * request, and the call fails unless the reply has success and a preview that parses.
     */
    public LinkPreview fetchLinkPreview(String rawUrl) {
        String url = rawUrl.trim();
        if (!LinkPreview.isValidUrl(url)) {
            throw new IllegalArgumentException("A valid HTTP or HTTPS link is required.");
        }
        JSONObject response = app.agent.http.AgentApiClient.getJson(
                Uri.parse("/api/link/preview").buildUpon()
                        .appendQueryParameter("url", url == null ? "" : url.trim())
                        .build()
                        .toString(),
                ((AccountStore) config).getSessionId());
        LinkPreview preview = LinkPreview.fromJson(response.optJSONObject("preview"));
        if (!response.optBoolean("success", false) || preview == null) {
            throw new IllegalStateException(
                    firstNonBlank(
                            response.optString("error"),
                            response.optString("message"), "", "Link preview is not available."));
        }
        return preview;
    }

    /**
     * Replies are parsed with 0 as the fallback post id and the requested comment as the fallback
     * parent.
     */
    public ArrayList<PostPage> fetchReplies(int commentId) {
        String path = Uri.parse("/api/social/comment/replies").buildUpon()
                .appendQueryParameter("comment_id", String.valueOf(Math.max(0, commentId)))
                .build()
                .toString();
        JSONObject response = app.agent.http.AgentApiClient.getJson(path, ((AccountStore) config).getSessionId());
        return parseComments(response.optJSONArray("replies"), 0, commentId);
    }

    /**
     * Fetches one timeline page of fixed size 4 and mirrors it into the cache inside one
     * transaction, so an exception before setTransactionSuccessful rolls back every change. The
     * first page clears the feed's cached rows before new ones are written.
     */
    public CachedBatch fetchTimeline(int offset, String rawFeed) {
        String feed = AppUtils.normalizeFeedKind(rawFeed);
        String path = Uri.parse("/api/social/timeline").buildUpon()
                .appendQueryParameter("feed", AppUtils.normalizeFeedKind(feed))
                .appendQueryParameter("limit", String.valueOf(4))
                .appendQueryParameter("offset", String.valueOf(Math.max(0, offset))).build().toString();
        JSONObject response = app.agent.http.AgentApiClient.getJson(path, ((AccountStore) config).getSessionId());
        SyncDatabase database = ((SyncDatabase) aux);
        if (database != null) {
            String account = SyncDatabase.hashAccount(((AccountStore) config).getSessionId());
            synchronized (database) {
                JSONArray posts = response.optJSONArray("posts");
                if (posts == null) posts = response.optJSONArray("items");
                if (posts == null) posts = response.optJSONArray("timeline");
                SQLiteDatabase writable = database.getWritableDatabase();
                long savedAt = System.currentTimeMillis();
                writable.beginTransaction();
                try {
                    if (offset <= 0) {
                        writable.delete("timeline_posts", "account_key = ? AND feed = ?",
                                new String[]{SyncDatabase.normalizeAccount(account), SyncDatabase.normalizeFeed(feed)});
                    }
                    if (posts != null) {
                        for (int index = 0; index < posts.length(); index++) {
                            JSONObject rawPost = posts.optJSONObject(index);
                            // Uses id, then post_id. Entries without a positive id are not cached,
                            // but their index still advances, so they leave gaps in position.
                            int postId = rawPost == null ? 0 : rawPost.optInt("id", rawPost.optInt("post_id", 0));
                            if (postId <= 0) continue;
                            ContentValues display = new ContentValues();
                            display.put("account_key", SyncDatabase.normalizeAccount(account));
                            display.put("feed", SyncDatabase.normalizeFeed(feed));
                            display.put("post_id", postId);
                            // The position is absolute across pages; for example, offset 8 and
                            // index 2 store position 10, so loadCachedTimeline reads pages back in
                            // server order.
                            display.put("position", Math.max(0, offset) + index);
                            display.put("post_json", rawPost.toString());
                            display.put("updated_at", savedAt);
                            writable.insertWithOnConflict("timeline_posts", null, display, SQLiteDatabase.CONFLICT_REPLACE);
                        }
                    }
                    ContentValues meta = new ContentValues();
                    meta.put("account_key", SyncDatabase.normalizeAccount(account));
                    meta.put("feed", SyncDatabase.normalizeFeed(feed));
                    // total falls back to the number of entries received, and page_limit falls
                    // back to 20 when the server does not send one.
                    meta.put("total", Math.max(0, response.optInt("total", posts == null ? 0 : posts.length())));
                    meta.put("page_limit", Math.max(1, response.optInt("limit", 20)));
                    meta.put("saved_at", savedAt);
                    writable.insertWithOnConflict("timeline_meta", null, meta, SQLiteDatabase.CONFLICT_REPLACE);
                    // Trims every cached row at position 200 or later, capping each feed's cache
                    // at 200 slots.
                    writable.delete("timeline_posts", "account_key = ? AND feed = ? AND position >= ?",
                            new String[]{SyncDatabase.normalizeAccount(account), SyncDatabase.normalizeFeed(feed), String.valueOf(200)});
                    writable.setTransactionSuccessful();
                } finally {
                    writable.endTransaction();
                }
            }
        }
        // Parsing uses the same limit of 4 that was requested; savedAt is 0 because the page is
        // live, not cached.
        return buildPostPage(response, feed, 4, offset, 0L, false);
    }

    /**
     * Drops the path, query and fragment of the base Uri, keeping scheme and authority, so callers
     * can add their own path through ensureLeadingSlash.
     */
    public String baseUrl() {
        return ((Uri) value).buildUpon()
                .path("")
                .encodedQuery(null)
                .fragment(null)
                .build()
                .toString();
    }

    /**
     * Returns null for a null item or one without a positive id or comment_id. An explicit JSON
     * null parent_comment_id means top level (0); otherwise that field, then parent_id, then the
     * fallback parent is used.
     */
    public static PostPage parseComment(JSONObject item, int fallbackPostId, int fallbackParentId) {
        if (item == null) return null;
        int commentId = item.optInt("id", item.optInt("comment_id", 0));
        if (commentId <= 0) return null;
        int postId = item.optInt("post_id", fallbackPostId);
        int parentId = item.has("parent_comment_id")
                ? (item.isNull("parent_comment_id") ? 0 : item.optInt("parent_comment_id", fallbackParentId))
                : item.optInt("parent_id", fallbackParentId);
        return new PostPage(
                commentId,
                postId,
                parentId,
                item.optInt("user_id", 0),
                firstNonBlank(item.optString("username"), item.optString("author_username"), item.optString("display_name"), "echomind"),
                firstNonBlank(item.optString("content"), item.optString("text"), item.optString("body"), ""),
                firstNonBlank(item.optString("relative_time"), item.optString("time_ago"), item.optString("created_at"), ""),
                firstNonBlank(item.optString("avatar_url"), item.optString("profile_image_url"), "", ""),
                item.optInt("avatar_seed", -1),
                item.optInt("likes", item.optInt("like_count", 0)),
                item.optBoolean("liked", false),
                item.optInt("reply_count", item.optInt("replies", 0)),
                parseEnhancements(item.optJSONArray("enhancements")));
    }

    /**
     * Non-object entries and comments without a valid id are skipped; a null array gives an empty
     * list.
     */
    public static ArrayList<PostPage> parseComments(JSONArray array, int fallbackPostId, int fallbackParentId) {
        ArrayList<PostPage> comments = new ArrayList<>();
        if (array == null) return comments;
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.optJSONObject(index);
            PostPage comment = item == null ? null : parseComment(item, fallbackPostId, fallbackParentId);
            if (comment != null) comments.add(comment);
        }
        return comments;
    }

    /**
     * Each entry needs a type, language or enhancement_type; it is trimmed and lowercased, and
     * entries without one are dropped. HTML comes from html, display_html, the language-specific
     * html field, then processed_text. Text falls back to the HTML with tags turned into spaces,
     * whitespace collapsed and the ends trimmed, so "<b>Hi</b>  there" becomes "Hi there".
     */
    public static ArrayList<NoteDraft> parseEnhancements(JSONArray array) {
        ArrayList<NoteDraft> result = new ArrayList<>();
        if (array == null) return result;
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.optJSONObject(index);
            if (item == null) continue;
            String language = normalizeToken(firstNonBlank(item.optString("type"), item.optString("language"), item.optString("enhancement_type"), ""));
            if (!isPresent(language)) continue;
            String html = firstNonBlank(item.optString("html"), item.optString("display_html"),
                    item.optString(language + "_html"), item.optString("processed_text"));
            String text = firstNonBlank(item.optString("processed_text"), item.optString("text"),
                    (html == null ? "" : html.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim()),
                    "");
            result.add(new NoteDraft(language, html, text));
        }
        return result;
    }

    /**
     * The path comes from thumbnail_path first, then file_path, path and url; entries where all
     * four are blank are dropped. kind defaults to file, and size and duration default to 0.
     */
    public static ArrayList<MediaAttachment> parseMedia(JSONArray array) {
        ArrayList<MediaAttachment> items = new ArrayList<>();
        if (array == null) return items;
        for (int index = 0; index < array.length(); index++) {
            JSONObject object = array.optJSONObject(index);
            if (object == null) continue;
            String path = firstNonBlank(object.optString("thumbnail_path"), object.optString("file_path"), object.optString("path"), object.optString("url"));
            if (!isPresent(path)) continue;
            items.add(new MediaAttachment(firstNonBlank(object.optString("kind"), object.optString("type"), "", "file"),
                    path,
                    firstNonBlank(object.optString("mime_type"), object.optString("content_type"), "", ""),
                    object.optLong("file_size", 0L),
                    object.optDouble("duration", 0d)));
        }
        return items;
    }

    public static Post parsePost(JSONObject item) {
        if (item == null) return null;
        // Author and username each fall back on the other's field, with a fixed default name last.
        // Content gets a placeholder text when all three content fields are blank.
        String author = firstNonBlank(item.optString("author_username"), item.optString("username"), item.optString("author"), "EchoMind");
        String content = firstNonBlank(item.optString("content"), item.optString("text"), item.optString("body"), "(post content)");
        String time = firstNonBlank(item.optString("created_at"), item.optString("timestamp"), item.optString("time"), "");
        String username = firstNonBlank(item.optString("username"), item.optString("author_username"), item.optString("display_name"), author);
        int postId = item.optInt("id", item.optInt("post_id", 0));
        int userId = item.optInt("user_id", 0);

        // Enhancement languages are trimmed, lowercased and deduplicated in their original order.
        ArrayList<String> enhancementLanguages = new ArrayList<>();
        JSONArray rawLanguages = item.optJSONArray("enhancement_languages");
        if (rawLanguages != null) {
            for (int index = 0; index < rawLanguages.length(); index++) {
                String value = normalizeToken(rawLanguages.optString(index, ""));
                if (isPresent(value) && !enhancementLanguages.contains(value)) enhancementLanguages.add(value);
            }
        }

        SpeechProfile gameShare = null;
        JSONObject share = item.optJSONObject("game_share");
        if (share != null) {
            Object rawGame = share.opt("game");
            Object rawToken = share.opt("token");
            // A game share is built only when game and token are both JSON strings, the lowercased
            // game is one of the two accepted names, and the trimmed token has 1 to 512
            // characters.
            if (rawGame instanceof String && rawToken instanceof String) {
                JSONObject summary = share.optJSONObject("summary");
                JSONObject languages = summary == null ? null : summary.optJSONObject("languages");
                String game = ((String) rawGame).trim().toLowerCase(Locale.ROOT);
                String token = ((String) rawToken).trim();
                if (("blossom".equals(game) || "syntaxkata".equals(game)) && !token.isEmpty() && token.length() <= 512) {
                    double accuracyValue = summary == null ? 0D : summary.optDouble("accuracy", 0D);
                    int accuracy;
                    // NaN or infinite accuracy becomes 0. Otherwise the value is clamped to 0..100
                    // and rounded: 0.873 gives 87, 42.6 gives 43, 250 gives 100, and 1 counts as a
                    // ratio and gives 100.
                    if (Double.isNaN(accuracyValue) || Double.isInfinite(accuracyValue)) {
                        accuracy = 0;
                    } else {
                        // Fractions in [0, 1] are read as ratios and turned into percentages.
                        accuracy = (int) Math.round(Math.max(0D, Math.min(100D,
                                accuracyValue >= 0D && accuracyValue <= 1D ? accuracyValue * 100D : accuracyValue)));
                    }
                    gameShare = new SpeechProfile(
                            game,
                            share.optInt("result_id", 0),
                            share.optInt("owner_id", 0),
                            token,
                            summary == null ? 0 : summary.optInt("score", 0),
                            accuracy,
                            summary == null ? 0L : summary.optLong("avg_ms", 0L),
                            summary == null ? 0 : summary.optInt("rounds", 0),
                            languages == null ? "en" : languages.optString("question", "en"),
                            languages == null ? "en" : languages.optString("answer", "en"),
                            summary == null ? "" : summary.optString("owner_username", ""));
                }
            }
        }

        // Visibility defaults to public. is_friend falls back to friend, and is_following to
        // following. The top comment uses this post's id as its fallback, and
        // enhancement_auto_fetch defaults to true.
        return new Post(
                postId,
                userId,
                username,
                author,
                content,
                time,
                firstNonBlank(item.optString("relative_time"), item.optString("time_ago"), "", ""),
                firstNonBlank(item.optString("visibility"), "", "", "public"),
                firstNonBlank(item.optString("avatar_url"), item.optString("profile_image_url"), "", ""),
                item.optInt("avatar_seed", -1),
                item.optBoolean("following", false),
                item.optBoolean("is_friend", item.optBoolean("friend", false)),
                item.optBoolean("is_follow_direct", false),
                item.optBoolean("is_following", item.optBoolean("following", false)),
                parseMedia(item.optJSONArray("media")),
                parseQuote(item.optJSONObject("quote")),
                LinkPreview.fromJson(item.optJSONObject("link_preview")),
                parseComment(item.optJSONObject("top_comment"), item.optInt("id", item.optInt("post_id", 0)), 0),
                item.optInt("likes", item.optInt("like_count", 0)),
                item.optInt("favorites", item.optInt("favorite_count", 0)),
                item.optInt("shares", item.optInt("share_count", 0)),
                item.optInt("forwards", item.optInt("forward_count", 0)),
                item.optInt("comment_count", item.optInt("comments", 0)),
                item.optBoolean("liked", false),
                item.optBoolean("favorited", false),
                item.optBoolean("shared", false),
                item.optBoolean("forwarded", false),
                parseEnhancements(item.optJSONArray("enhancements")),
                enhancementLanguages,
                item.optBoolean("enhancement_auto_fetch", true),
                gameShare);
    }

    /**
     * Returns null unless id or post_id is positive; the other fields fall back the same way
     * parseComment's do.
     */
    public static ItemSummary parseQuote(JSONObject item) {
        if (item == null || item.optInt("id", item.optInt("post_id", 0)) <= 0) return null;
        return new ItemSummary(item.optInt("id", item.optInt("post_id", 0)),
                item.optInt("user_id", 0),
                firstNonBlank(item.optString("username"), item.optString("author_username"), item.optString("display_name"), "echomind"),
                firstNonBlank(item.optString("content"), item.optString("text"), item.optString("body"), ""),
                firstNonBlank(item.optString("created_at"), item.optString("timestamp"), item.optString("time"), ""),
                parseMedia(item.optJSONArray("media")));
    }

    /**
     * Reads the posts from posts, items or timeline and parses only the first requestedLimit
     * entries, so a limit of 0 or less yields no posts. rawCount is the number parsed before any
     * feed filtering.
     */
    public static CachedBatch buildPostPage(JSONObject response, String requestedFeed, int requestedLimit,
                                            int requestedOffset, long savedAt, boolean fromCache) {
        JSONArray array = response.optJSONArray("posts");
        if (array == null) array = response.optJSONArray("items");
        if (array == null) array = response.optJSONArray("timeline");
        ArrayList<Post> posts = new ArrayList<>();
        int rawCount = 0;
        if (array != null) {
            int size = Math.min(array.length(), requestedLimit);
            for (int index = 0; index < size; index++) {
                Post post = parsePost(array.optJSONObject(index));
                if (post != null) posts.add(post);
            }
            rawCount = posts.size();
            // Only plaza, friends and following count as a server-scoped feed; any other or
            // missing value makes the client filter the posts below.
            String returnedFeed = response.optString("feed", "").trim().toLowerCase(Locale.ROOT);
            boolean serverScoped = "plaza".equals(returnedFeed)
                    || "friends".equals(returnedFeed)
                    || "following".equals(returnedFeed);
            // Feeds the server did not scope are filtered on the client.
            if (!serverScoped && !posts.isEmpty() && !"plaza".equals(requestedFeed)) {
                ArrayList<Post> filtered = new ArrayList<>();
                for (Post post : posts) {
                    if (post == null) continue;
                    boolean inTimeline = post.friend;
                    // friends keeps friend posts, and following keeps posts with any follow flag
                    // or friend flag. Any other requested feed apart from plaza adds nothing, so
                    // its list ends up empty.
                    if ("friends".equals(requestedFeed) && inTimeline) {
                        filtered.add(post);
                    } else if ("following".equals(requestedFeed)
                            && (post.isFollowing || post.following || post.followDirect || inTimeline)) {
                        filtered.add(post);
                    }
                }
                posts = filtered;
            }
        }
        // total defaults to the size of the list after filtering, and offset to the requested one.
        int total = response.optInt("total", posts.size());
        response.optInt("limit", requestedLimit);
        int offset = response.optInt("offset", requestedOffset);
        return new CachedBatch(posts, total, offset, rawCount, savedAt,
                fromCache);
    }

    // Replaces numbered placeholders, each wrapped in record separators (char 30),
    // with the captured values; returns null when a placeholder is malformed or unknown.
    public static String fillPlaceholders(String template, HashMap<Integer, String> values) {
        // Each placeholder moves i to its closing separator, and the loop's i++ steps past it. For
        // example, A, separator, 2, separator, B with {2: x} gives AxB; text with no separators is
        // returned unchanged.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < template.length(); i++) {
            int start = template.indexOf(30, i);
            if (start < 0) {
                return builder.append(template.substring(i)).toString();
            }
            builder.append(template, i, start);
            start++;
            i = template.indexOf(30, start);
            if (i < 0) {
                return null;
            }
            int key;
            try {
                key = Integer.parseInt(template.substring(start, i));
            } catch (NumberFormatException invalidIndex) {
                return null;
            }
            // A placeholder number with no captured value makes the whole fill fail instead of
            // leaving a gap.
            if (!values.containsKey(key)) {
                return null;
            }
            builder.append(values.get(key));
        }
        return builder.toString();
    }

    /**
     * Null becomes an empty string; other values are trimmed and lowercased with the root locale,
     * so the result does not depend on the device language.
     */
    public static String normalizeToken(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().toLowerCase(Locale.ROOT);
    }

    public static String normalizeVisibility(String visibility) {
        // The comparison is exact and case-sensitive, so null, Private or blank all become public.
        if (!"private".equals(visibility) && !"friends".equals(visibility) && !"public".equals(visibility)) {
            return "public";
        }
        return visibility;
    }

    /**
     * Underscores become hyphens and the text is lowercased. Traditional Chinese tags map to
     * zh-TW, other zh tags to zh, yue tags to yue, and nine base codes match exactly or with a
     * subtag; anything else is en. For example, zh_Hant_TW gives zh-TW, en_US gives en and pt-BR
     * gives en.
     */
    public static String normalizeLanguage(String language) {
        String normalized = language == null ? "" : language.trim().replace('_', '-').toLowerCase(Locale.ROOT);
        if (normalized.equals("zh-tw") || normalized.startsWith("zh-hant")
                || normalized.startsWith("zh-hk") || normalized.startsWith("zh-mo")) {
            return "zh-TW";
        }
        if (normalized.startsWith("zh")) {
            return "zh";
        }
        if (normalized.startsWith("yue")) {
            return "yue";
        }
        String[] supported = {"en", "ja", "ko", "vi", "fr", "es", "de", "ru", "ar"};
        for (String code : supported) {
            if (normalized.equals(code) || normalized.startsWith(code + "-")) {
                return code;
            }
        }
        return "en";
    }

    /**
     * The fallback is returned without any check, so callers can pass an empty string to mean "no
     * value".
     */
    public static String firstNonBlank(String first, String second, String third, String fallback) {
        if (isPresent(first)) {
            return first;
        }
        if (isPresent(second)) {
            return second;
        }
        if (isPresent(third)) {
            return third;
        }
        return fallback;
    }

    public static boolean isPresent(String value) {
        // A literal null text, ignoring case and surrounding spaces, counts as missing, like blank
        // text; optString can return that text for JSON null values.
        return value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim());
    }

    /**
     * Returns an empty string for a null table, an empty key or a missing entry. The locale is
     * normalized again, which leaves already-normalized codes unchanged. Cantonese falls back to
     * the zh-TW value, and results are trimmed.
     */
    public static String lookupTranslation(String key, String language, JSONObject table) {
        if (key == null) {
            key = "";
        }
        if (table == null || key.isEmpty()) {
            return "";
        }
        JSONObject entry = table.optJSONObject(key);
        if (entry == null) {
            return "";
        }
        String locale = normalizeLanguage(language);
        String text = entry.optString(locale, "").trim();
        if (text.isEmpty() && "yue".equals(locale)) {
            return entry.optString("zh-TW", "").trim();
        }
        return text;
    }

    /**
     * Unlike isPresent, a literal null text counts as a real value here. The value is returned
     * untrimmed, and a null fallback becomes an empty string.
     */
    public static String fallbackIfBlank(String value, String fallback) {
        if (value != null && !value.trim().isEmpty()) {
            return value;
        }
        if (fallback == null) {
            return "";
        }
        return fallback;
    }

    /**
     * path has to be non-null. Blank input gives "/", and " api/x " gives "/api/x".
     */
    public static String ensureLeadingSlash(String path) {
        if (path.trim().isEmpty()) {
            return "/";
        }
        String trimmed = path.trim();
        if (trimmed.startsWith("/")) {
            return trimmed;
        }
        return "/".concat(trimmed);
    }

    /**
     * object has to be non-null. Missing flags read as false and missing counts as -1, so callers
     * can tell an absent count from zero.
     */
    public static InteractionState parseInteractionState(JSONObject object) {
        return new InteractionState(object.optBoolean("liked", false), object.optBoolean("favorited", false),
                object.optBoolean("shared", false), object.optInt("likes", -1), object.optInt("favorites", -1),
                object.optInt("shares", -1));
    }

    /**
     * The cast to T is erased at run time, so any Throwable, checked ones included, is thrown as
     * it is without wrapping. The RuntimeException return type only lets callers write throw
     * rethrowUnchecked(error); the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
