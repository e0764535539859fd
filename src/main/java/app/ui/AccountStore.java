/*
 * Bundles several unrelated roles into one class, and the kind field decides what the five Object
 * slots hold and which methods fit. Each method casts the slots to the types its own kind stores,
 * so it only makes sense on the kinds that filled them that way. Kind 0 is the app's settings and
 * cache store. It wraps one private SharedPreferences file and three cache directories, clamps
 * numeric settings on read, and scopes per-user keys by appending a short SHA-256 hash of the
 * session id, which clearAllCaches later finds by prefix. Kind 7 snapshots an OkHttp request for
 * newBuilder and toString, kind 8 checks dependency keys against declared sets before delegating
 * to a wrapped ComponentContainer, and kind 6 holds a comma-separated topic queue loaded from
 * preferences. The other constructors fill slots for the dictation check, the manifest flag
 * lookup, dispatchUpload and get.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.BaseBundle;
import android.text.TextUtils;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import androidx.activity.SharedHelpers;
import y1.ComponentContainer;

import org.json.JSONObject;

public final class AccountStore implements inject.Supplier, ComponentContainer {

  /**
   * writeGameCache enforces both limits after every write: at most 48 files and at most 16 * 1024
   * * 1024 = 16,777,216 bytes in total, counted in the order its sort produces.
   */
  private static final int STORED_GAME_CACHE_MAX_FILES = 48;
  private static final long STORED_GAME_CACHE_MAX_BYTES = 16L * 1024L * 1024L;

  /**
   * Shared by every instance and read without locking; volatile makes a session set on one thread
   * visible to getSessionId on others. A non-blank value here wins over the stored session_id, and
   * clearAllCaches resets it to "".
   */
  public static volatile String currentSessionId = "";
  // Selects which constructor filled the slots below; their meaning depends on it.
  public final int kind;
  public final Object first;
  public final Object second;
  public final Object third;
  public final Object fourth;
  /**
   * Not final, because the kind 7 constructor never assigns it and the language requires every
   * final field to be set in every constructor; for kind 7 it stays null.
   */
  public Object fifth;

  /**
   * Kind 0. Keeps the application context instead of the caller's context, so the store does not
   * hold on to an Activity, and opens the private preferences file every kind 0 getter and setter
   * reads.
   */
  public AccountStore(Context context) {
      this.kind = 0;
      context = context.getApplicationContext();
      this.first = context;
      this.second = context.getSharedPreferences("echomind_native", Context.MODE_PRIVATE);
      // Every construction removes the unsuffixed draft, quote, link preview, visibility,
      // appearance, settings, profile and invite keys. The session-scoped copies end in "_<hash>"
      // (see sessionScopedKey and appendUserHash), so they are not matched and survive. All
      // removals go out in a single apply().
      SharedHelpers.removeKeys(SharedHelpers.removeKeys(SharedHelpers.removeKeys(((SharedPreferences)this.second).edit().remove("post_draft").remove("pending_post_quote").remove("pending_post_quote_ts").remove("pending_post_link_preview"), "post_visibility", "posts_appearance_json", "pending_settings_json", "pending_settings_request_id"), "last_settings_json", "last_settings_saved_at", "profile_first_name", "profile_last_name"), "profile_email", "invite_max_uses", "invite_language", "invite_auto_friend").remove("invite_create_group").remove("invite_group_name").remove("invite_email").apply();
      // The three cache directories are only described here, not created. writeGameCache creates
      // the game directory on demand, and clearAllCaches tolerates directories that do not exist,
      // because listFiles then returns null.
      this.third = new File(context.getFilesDir(), "onlyideas_reader_cache");
      this.fourth = new File(context.getFilesDir(), "onlyideas_discussion_cache");
      this.fifth = new File(context.getFilesDir(), "game_cache");
   }

  /**
   * Maps free-form language names onto the five keys used in font preference names. Null becomes
   * "", which falls to "other". Input is trimmed and lower-cased first, so " Japanese " gives
   * "japanese", and any value starting with "chinese", such as "chinese_simplified", collapses to
   * "chinese".
   */
  public static String normalizeLanguageKey(String language) {
    String normalized = language == null ? "" : language.trim().toLowerCase(Locale.ROOT);
    if (normalized.startsWith("chinese")) {
      return "chinese";
    }
    if ("english".equals(normalized) || "japanese".equals(normalized) || "cantonese".equals(normalized)) {
      return normalized;
    }
    return "other";
  }

  /**
   * Static so it needs only a Context, not a store instance. The stored percentage is clamped to
   * 80–140 and divided by 100: stored 150 gives 1.4f, stored 50 gives 0.8f. The Configuration is
   * copied so the caller's resources keep their own fontScale, and the scaled result lives only in
   * the returned context.
   */
  public static Context applyTextScale(Context context) {
      Configuration configuration = new Configuration(context.getResources().getConfiguration());
      float scale = (float)Math.max(80, Math.min(140, context.getApplicationContext().getSharedPreferences("echomind_native", Context.MODE_PRIVATE).getInt("app_text_scale", 100))) / 100.0F;
      configuration.fontScale = scale;
      return context.createConfigurationContext(configuration);
   }

  /**
   * Same 80–140 percent clamp as applyTextScale, but returned as the raw percentage rather than a
   * factor.
   */
  public int getAppTextScale() {
      return Math.max(80, Math.min(140, ((SharedPreferences)this.second).getInt("app_text_scale", 100)));
  }

  /**
   * The default depends on the language key: 1.25 for english, 1.0 for other, and 1.1 for chinese,
   * japanese and cantonese. The stored value is clamped to 0.8–2.0, and a NaN or infinite stored
   * float yields that default. For example, the key for English is "dm_font_english_main".
   */
  public float getDmFontMain(String language) {
      String languageKey = normalizeLanguageKey(language);
      float fallback;
      if ("english".equals(languageKey)) {
          fallback = 1.25f;
      } else if ("other".equals(languageKey)) {
          fallback = 1.0f;
      } else {
          fallback = 1.1f;
      }
      return clampFloat(((SharedPreferences)this.second).getFloat("dm_font_" + languageKey + "_main", fallback), 0.8f, 2.0f, fallback);
  }

  /**
   * Uses the same per-language defaults and range as getDmFontMain, so a value stored here reads
   * back unchanged. A NaN or infinite input is stored as the default instead.
   */
  public void setDmFontMain(String language, float scale) {
      String languageKey = normalizeLanguageKey(language);
      float fallback;
      if ("english".equals(languageKey)) {
         fallback = 1.25f;
      } else if ("other".equals(languageKey)) {
         fallback = 1.0f;
      } else {
         fallback = 1.1f;
      }
      ((SharedPreferences)this.second).edit().putFloat(SharedHelpers.concat("dm_font_", languageKey, "_main"), clampFloat(scale, 0.8f, 2.0f, fallback)).apply();
  }

  /**
   * Ruby (reading-aid) scale only exists for chinese, japanese and cantonese. Japanese defaults to
   * 0.85 and may drop to 0.5; chinese and cantonese default to 1.0 with a floor of 0.7; all three
   * are capped at 1.6. For example, japanese stored at 0.3 reads as 0.5, and cantonese stored at
   * 0.3 reads as 0.7.
   */
  public float getDmFontRuby(String language) {
      String languageKey = normalizeLanguageKey(language);
      if (!"english".equals(languageKey) && !"other".equals(languageKey)) {
          float fallback;
          if ("japanese".equals(languageKey)) {
              fallback = 0.85f;
          } else {
              fallback = 1.0f;
          }
          float min;
          if ("japanese".equals(languageKey)) {
              min = 0.5f;
          } else {
              min = 0.7f;
          }
          return clampFloat(((SharedPreferences)this.second).getFloat("dm_font_" + languageKey + "_ruby", fallback), min, 1.6f, fallback);
      } else {
          // -1 is a sentinel meaning "no ruby" for english and other; it is not a valid scale, and
          // callers must test for it.
          return -1.0f;
      }
  }

  /**
   * Writes nothing for english or other, matching the getter's -1 sentinel; the clamp rules are
   * the same as in getDmFontRuby.
   */
  public void setDmFontRuby(String language, float scale) {
      String languageKey = normalizeLanguageKey(language);
      if (!"english".equals(languageKey) && !"other".equals(languageKey)) {
         float fallback;
         if ("japanese".equals(languageKey)) {
            fallback = 0.85f;
         } else {
            fallback = 1.0f;
         }
         float min;
         if ("japanese".equals(languageKey)) {
            min = 0.5f;
         } else {
            min = 0.7f;
         }
         ((SharedPreferences)this.second).edit().putFloat(SharedHelpers.concat("dm_font_", languageKey, "_ruby"), clampFloat(scale, min, 1.6f, fallback)).apply();
      }
  }

  /**
   * Only NaN and infinities are replaced by fallback; every finite value is clamped. For example,
   * clampFloat(3.0f, 0.8f, 2.0f, 1.1f) gives 2.0f. The fallback itself is returned as given,
   * without being clamped.
   */
  public static float clampFloat(float value, float min, float max, float fallback) {
      if (!Float.isNaN(value) && !Float.isInfinite(value)) {
          return Math.max(min, Math.min(max, value));
      }
      return fallback;
  }

  public boolean isDmAutoTranslateToMother() {
      return ((SharedPreferences)this.second).getBoolean("dm_auto_translate_to_mother", true);
  }

  public void setDmAutoTranslateToMother(boolean enabled) {
      SharedHelpers.putBoolean((SharedPreferences)this.second, "dm_auto_translate_to_mother", enabled);
  }

  public boolean isSyncMotherTongue() {
      return ((SharedPreferences)this.second).getBoolean("sync_mother_tongue", true);
  }

  public void setSyncMotherTongue(boolean enabled) {
      SharedHelpers.putBoolean((SharedPreferences)this.second, "sync_mother_tongue", enabled);
  }

  public String getMotherTongueType() {
      return ((SharedPreferences)this.second).getString("mother_tongue_type", "english");
  }

  /**
   * Null is stored as "english", the same default the getter uses when the key is absent.
   */
  public void setMotherTongueType(String type) {
      ((SharedPreferences)this.second).edit().putString("mother_tongue_type", type == null ? "english" : type).apply();
  }

  public String getAppLanguageCode() {
      return ((SharedPreferences)this.second).getString("app_language_code", "en");
  }

  /**
   * Null is stored as "en", matching the getter's default.
   */
  public void setAppLanguageCode(String code) {
      ((SharedPreferences)this.second).edit().putString("app_language_code", code == null ? "en" : code).apply();
  }

  /**
   * The stored name goes through ThemePalette.normalizeThemeName on every read, so the raw
   * preference may hold any string.
   */
  public String getAppTheme() {
      return ThemePalette.normalizeThemeName(((SharedPreferences)this.second).getString("app_theme", "default_light"));
  }

  /**
   * Clamped to 0.1–10 seconds with a default of 2.0. This clamp and the 1–60 second clamp on the
   * maximum below are applied separately from each other.
   */
  public float getMinRecordingSeconds() {
    return Math.max(0.1f, Math.min(10.0f, ((SharedPreferences)this.second).getFloat("min_recording_seconds", 2.0f)));
  }

  public int getMaxRecordingSeconds() {
    return Math.max(1, Math.min(60, ((SharedPreferences)this.second).getInt("max_recording_seconds", 15)));
  }

  /**
   * Both compact thresholds are at least 1, so a stored 0 or a negative value reads as 1. The
   * defaults are 5 for conversations and 10 for users.
   */
  public int getChatConvCompactThreshold() {
      return Math.max(1, ((SharedPreferences)this.second).getInt("chat_conv_compact_threshold", 5));
  }

  public int getChatUserCompactThreshold() {
      return Math.max(1, ((SharedPreferences)this.second).getInt("chat_user_compact_threshold", 10));
  }

  /**
   * Volumes are percentages clamped to 0–100. The AI volume defaults to 100 and the overlap volume
   * to 50, and isPlaybackOverlapAllowed turns on whether the overlap volume is above 0.
   */
  public int getAiVolume() {
      return Math.max(0, Math.min(100, ((SharedPreferences)this.second).getInt("ai_volume", 100)));
  }

  public int getOverlapVolume() {
      return Math.max(0, Math.min(100, ((SharedPreferences)this.second).getInt("overlap_volume", 50)));
  }

  /** Speech may start over the AI's voice only while the overlap volume is above 0. */
  public boolean isPlaybackOverlapAllowed() {
      return getOverlapVolume() > 0;
  }

  /**
   * Fallback chain: ai_voice_model, then current_voice_model, then the built-in default. A blank
   * string counts as missing, and either stored value is passed through AppUtils.normalizeHandle
   * before it is returned.
   */
  public String getAiVoiceModel() {
      String stored = ((SharedPreferences)this.second).getString("ai_voice_model", "");
      String result;
      if (stored != null && !stored.trim().isEmpty()) {
         result = AppUtils.normalizeHandle(stored);
      } else {
         String current = ((SharedPreferences)this.second).getString("current_voice_model", "");
         if (current != null && !current.trim().isEmpty()) {
            result = AppUtils.normalizeHandle(current);
         } else {
            result = "aiano";
         }
      }
      return result;
  }

  /**
   * Fallback chain: user_voice_model, then current_user_voice_model, then whatever getAiVoiceModel
   * returns. Unlike the AI model, the user's stored values are only trimmed and are not passed
   * through normalizeHandle.
   */
  public String getUserVoiceModel() {
      String stored = ((SharedPreferences)this.second).getString("user_voice_model", "");
      String result;
      if (stored != null && !stored.trim().isEmpty()) {
         result = stored.trim();
      } else {
         String current = ((SharedPreferences)this.second).getString("current_user_voice_model", "");
         if (current != null && !current.trim().isEmpty()) {
            result = current.trim();
         } else {
            result = this.getAiVoiceModel();
         }
      }
      return result;
  }

  public boolean isChatContinuousMode() {
      return ((SharedPreferences)this.second).getBoolean("chat_continuous_mode", false);
  }

  /**
   * Never below 1 second, with a default of 5. The setter applies the same floor, so
   * setChatIdleSeconds(0) stores 1.
   */
  public int getChatIdleSeconds() {
    return Math.max(1, ((SharedPreferences)this.second).getInt("chat_idle_seconds", 5));
  }

  public void setChatIdleSeconds(int seconds) {
    ((SharedPreferences)this.second).edit().putInt("chat_idle_seconds", Math.max(1, seconds)).apply();
  }

  public boolean isChatStopListenWhenAiSpeaks() {
      return ((SharedPreferences)this.second).getBoolean("chat_stop_listen_when_ai_speaks", true);
  }

  /**
   * Clamped to 1–3 columns with a default of 2.
   */
  public int getEnhancementColumns() {
      return Math.max(1, Math.min(3, ((SharedPreferences)this.second).getInt("enhancement_columns", 2)));
  }

  /**
   * Session-scoped, so each logged-in user keeps a separate flag. It defaults to true, including
   * for a session that has never saved it.
   */
  public boolean isDmShowEnhancements() {
      return ((SharedPreferences)this.second).getBoolean(this.sessionScopedKey("dm_show_enhancements"), true);
  }

  /**
   * Null is stored as "[]" so readers always find a JSON array. The key is scoped to the current
   * session.
   */
  public void setDmEnhancementLanguagesJson(String json) {
      ((SharedPreferences)this.second).edit().putString(this.sessionScopedKey("dm_enhancement_languages_json"), json == null ? "[]" : json).apply();
  }

  /**
   * Scoped by the sessionId argument rather than by getSessionId. A null or blank id maps to
   * "anonymous", giving "notifications_json_anonymous". The JSON and its save time go out in the
   * same apply().
   */
  public void saveNotificationsJson(String sessionId, String json) {
      ((SharedPreferences)this.second).edit().putString("notifications_json_" + shortHash(sessionId), json == null ? "" : json).putLong("notifications_saved_at_" + shortHash(sessionId), System.currentTimeMillis()).apply();
  }

  /**
   * Resolves the session through getSessionId, so the live in-memory session wins over the stored
   * one.
   */
  public void saveNotificationsJson(String json) {
      this.saveNotificationsJson(this.getSessionId(), json);
  }

  /**
   * Returns 0 when nothing was ever saved for that session, which callers can treat as "no cache".
   */
  public long getNotificationsSavedAt(String sessionId) {
      return ((SharedPreferences)this.second).getLong("notifications_saved_at_" + shortHash(sessionId), 0L);
  }

  /**
   * The key combines the session hash with the sanitized scope and feed. For example, scope
   * "friends list" and feed null give "<hash>_friends_list_none".
   */
  public long getSocialPeopleSavedAt(String sessionId, String cacheScope, String feed) {
      String key = shortHash(sessionId) + "_" + sanitizeKeyPart(cacheScope) + "_" + sanitizeKeyPart(feed);
      return ((SharedPreferences)this.second).getLong("social_people_saved_at_" + key, 0L);
  }

  /**
   * Stores the profile JSON and its save time under the same hash_scope suffix. A null json is
   * stored as "" rather than removing the entry.
   */
  public void saveSocialProfile(String sessionId, String cacheScope, String json) {
      String key = shortHash(sessionId) + "_" + sanitizeKeyPart(cacheScope);
      ((SharedPreferences)this.second).edit().putString("social_profile_json_" + key, json == null ? "" : json).putLong("social_profile_saved_at_" + key, System.currentTimeMillis()).apply();
  }

  public void setSearchDraft(String sessionId, String draft) {
      ((SharedPreferences)this.second).edit().putString("onlyideas_search_draft_" + shortHash(sessionId), draft == null ? "" : draft).apply();
  }

  /**
   * Resolution order: a non-blank currentSessionId first. Next, if remember_login is false, "" is
   * returned even when a session_id is still stored. Otherwise the stored session_id is returned.
   */
  public String getSessionId() {
      String liveSessionId = currentSessionId;
      if (!liveSessionId.trim().isEmpty()) {
         return liveSessionId;
      }
      if (!((SharedPreferences)this.second).getBoolean("remember_login", true)) {
         return "";
      }
      return ((SharedPreferences)this.second).getString("session_id", "");
   }

  /**
   * Appends "_" + shortHash(session) to the key, so logging in as another user switches to a
   * different set of keys. With no session the result ends in "_anonymous", for example
   * "chat_draft_anonymous".
   */
  public String sessionScopedKey(String key) {
      return appendUserHash(key, this.getSessionId());
  }

  /** The hash sessionScopedKey appends for the current session. */
  public String scopeKey() {
      return shortHash(this.getSessionId());
  }

  /**
   * The lock is on this instance, so two threads sharing one store cannot both generate and write
   * different ids.
   */
  public String getOrCreateDeviceId() {
    synchronized (this) {
      String existing = ((SharedPreferences)this.second).getString("native_device_id", "");
      // A stored id is reused only if it has 8–128 characters drawn from letters, digits and . _ :
      // -. Anything else, including an empty value, is replaced. A generated "android-" + UUID is
      // 44 characters and always passes this check.
      if (existing != null && existing.matches("[A-Za-z0-9._:-]{8,128}")) {
        return existing;
      }
      String created = "android-" + UUID.randomUUID();
      ((SharedPreferences)this.second).edit().putString("native_device_id", created).apply();
      return created;
    }
  }

  public void setChatDraft(String draft) {
      ((SharedPreferences)this.second).edit().putString(this.sessionScopedKey("chat_draft"), draft == null ? "" : draft).apply();
  }

  /**
   * The contact id is sanitized before scoping. For example, contact "a/b" gives
   * "dm_draft_a_b_<hash>".
   */
  public void setDmDraft(String contactId, String draft) {
      ((SharedPreferences)this.second).edit().putString(this.sessionScopedKey("dm_draft_" + sanitizeKeyPart(contactId)), draft == null ? "" : draft).apply();
  }

  public void setActiveChatConversationId(String conversationId) {
      ((SharedPreferences)this.second).edit().putString(this.sessionScopedKey("active_chat_conversation_id"), conversationId == null ? "" : conversationId).apply();
  }

  public String getActiveChatConversationId() {
      return ((SharedPreferences)this.second).getString(this.sessionScopedKey("active_chat_conversation_id"), "");
  }

  public String getPinnedChatConversationIdsJson() {
      return ((SharedPreferences)this.second).getString(this.sessionScopedKey("pinned_chat_conversation_ids_json"), "[]");
  }

  public void setPinnedChatConversationIdsJson(String json) {
      ((SharedPreferences)this.second).edit().putString(this.sessionScopedKey("pinned_chat_conversation_ids_json"), json == null ? "[]" : json).apply();
  }

  public void setGroupDraft(String conversationId, String draft) {
      ((SharedPreferences)this.second).edit().putString(this.sessionScopedKey("group_draft_" + sanitizeKeyPart(conversationId)), draft == null ? "" : draft).apply();
  }

  public void setActiveGroupId(String conversationId) {
      ((SharedPreferences)this.second).edit().putString(this.sessionScopedKey("active_group_id"), conversationId == null ? "" : conversationId).apply();
  }

  /**
   * Global rather than session-scoped, and stored together with its save time. clearAllCaches
   * removes both keys by exact name.
   */
  public void setBellSummaryJson(String json) {
      ((SharedPreferences)this.second).edit().putString("bell_summary_json", json == null ? "" : json).putLong("bell_summary_saved_at", System.currentTimeMillis()).apply();
  }

  public void setLastBootstrapSummary(String summary) {
      ((SharedPreferences)this.second).edit().putString("last_bootstrap_summary", summary == null ? "" : summary).apply();
  }

  public void setLastSettingsJson(String json) {
      ((SharedPreferences)this.second).edit().putString(this.sessionScopedKey("last_settings_json"), json == null ? "" : json).apply();
  }

  /**
   * A negative time is stored as 0, the same value an absent key reads as.
   */
  public void setLastSettingsSavedAt(long savedAt) {
      ((SharedPreferences)this.second).edit().putLong(this.sessionScopedKey("last_settings_saved_at"), Math.max(0L, savedAt)).apply();
  }

  /**
   * Removes only the current session's messages for that conversation. The key must be built
   * exactly as it was when the messages were written.
   */
  public void clearChatMessages(String conversationId) {
      ((SharedPreferences)this.second).edit().remove(this.sessionScopedKey("chat_messages_" + sanitizeKeyPart(conversationId))).apply();
  }

  /**
   * These setters take an explicit session id and hash it, instead of using the current session.
   * clearAllCaches matches their prefixes, so entries for every session are removed.
   */
  public void setSettingsJson(String sessionId, String json) {
      ((SharedPreferences)this.second).edit().putString("onlyideas_settings_json_" + shortHash(sessionId), json == null ? "" : json).apply();
  }

  public void setLatestInvitationJson(String sessionId, String json) {
      ((SharedPreferences)this.second).edit().putString("latest_invitation_json_" + shortHash(sessionId), json == null ? "" : json).apply();
  }

  public void setActiveResearchJson(String sessionId, String json) {
      ((SharedPreferences)this.second).edit().putString("onlyideas_active_research_json_" + shortHash(sessionId), json == null ? "" : json).apply();
  }

  public void saveSearchResults(String sessionId, String json) {
      String hash = shortHash(sessionId);
      ((SharedPreferences)this.second).edit().putString("onlyideas_search_json_" + hash, json == null ? "" : json).putLong("onlyideas_search_saved_at_" + hash, System.currentTimeMillis()).apply();
  }

  public void setPostDraft(String draft) {
      ((SharedPreferences)this.second).edit().putString(this.sessionScopedKey("post_draft"), draft == null ? "" : draft).apply();
  }

  /**
   * Only plaza, friends and following are accepted; anything else, including null, is stored as
   * "plaza". The key is global, not per session.
   */
  public void setPostFeed(String feed) {
      ((SharedPreferences)this.second).edit().putString("post_feed", !"plaza".equals(feed) && !"friends".equals(feed) && !"following".equals(feed) ? "plaza" : feed).apply();
  }

  /**
   * Parsing the input and serializing it again through ReaderStyle means only normalized
   * appearance JSON is stored. Input that fails to parse is replaced by the serialized defaults
   * rather than rejected.
   */
  public void setPostsAppearanceJson(String json) {
      String safeJson;
      try {
          safeJson = ReaderStyle.fromJson(new JSONObject(json)).toJson().toString();
      } catch (Exception ignored) {
          safeJson = ReaderStyle.defaults().toJson().toString();
      }
      ((SharedPreferences)this.second).edit().putString(this.sessionScopedKey("posts_appearance_json"), safeJson).apply();
  }

  public String getPendingSettingsJson() {
      return ((SharedPreferences)this.second).getString(this.sessionScopedKey("pending_settings_json"), "");
  }

  /**
   * Anything other than public, friends or private, such as a value written elsewhere under this
   * key, reads as "public".
   */
  public String getPostVisibility() {
      String visibility = ((SharedPreferences)this.second).getString(this.sessionScopedKey("post_visibility"), "public");
      if (!"public".equals(visibility) && !"friends".equals(visibility) && !"private".equals(visibility)) {
          return "public";
      }
      return visibility;
  }

  /**
   * A null comment or one with page <= 0 clears any pending quote instead of saving it. The save
   * timestamp written alongside the quote drives the ten-minute expiry in getPostQuote.
   */
  public void savePostQuote(ItemSummary comment) {
    if (comment == null || comment.page <= 0) {
      this.clearPendingPostQuote();
      return;
    }
    try {
      // ItemSummary fields are reused for a quoted comment: page holds the comment id, limit the
      // user id, nextCursor the username, title the body and subtitle the timestamp. getPostQuote
      // reads these same JSON names back.
      JSONObject quote = new JSONObject()
          .put("id", comment.page)
          .put("user_id", comment.limit)
          .put("username", comment.nextCursor == null ? "" : comment.nextCursor)
          .put("body", comment.title)
          .put("timestamp", comment.subtitle);
      ((SharedPreferences)this.second).edit()
          .putString(this.sessionScopedKey("pending_post_quote"), quote.toString())
          .putLong(this.sessionScopedKey("pending_post_quote_ts"), System.currentTimeMillis())
          .apply();
    } catch (Exception ignored) {
      this.clearPendingPostQuote();
    }
  }

  /**
   * Precondition: sourceUrl must be non-null, because it is trimmed before any check. If either
   * the preview URL or the trimmed source URL fails LinkPreview.isValidUrl, the existing pending
   * preview is removed.
   */
  public void savePostLinkPreview(LinkPreview preview, String sourceUrl) {
      String safeSourceUrl = sourceUrl.trim();
      if (preview == null
              || !LinkPreview.isValidUrl(preview.url)
              || !LinkPreview.isValidUrl(safeSourceUrl)) {
          this.clearPendingPostLinkPreview();
          return;
      }
      try {
          JSONObject value = new JSONObject()
                  .put("source_url", safeSourceUrl)
                  .put("preview", preview.toJson());
          ((SharedPreferences)this.second).edit()
                  .putString(this.sessionScopedKey("pending_post_link_preview"), value.toString())
                  .apply();
      } catch (Exception ignored) {
          this.clearPendingPostLinkPreview();
      }
  }

  /**
   * Returns the stored wrapper object holding source_url and preview, not a LinkPreview. An entry
   * that fails to parse or validate is deleted, so the same bad value is not parsed again on the
   * next call.
   */
  public JSONObject getPendingPostLinkPreview() {
      String raw = ((SharedPreferences)this.second).getString(this.sessionScopedKey("pending_post_link_preview"), "");
      if (raw == null || raw.trim().isEmpty()) {
          return null;
      }
      try {
          JSONObject value = new JSONObject(raw);
          String sourceUrl = value.optString("source_url", "").trim();
          LinkPreview preview = LinkPreview.fromJson(value.optJSONObject("preview"));
          if (!LinkPreview.isValidUrl(sourceUrl) || preview == null) {
              this.clearPendingPostLinkPreview();
              return null;
          }
          // The parsed preview is used only for validation; callers read the fields from the
          // returned JSON themselves.
          return value;
      } catch (Exception ignored) {
          this.clearPendingPostLinkPreview();
          return null;
      }
  }

  public void clearPendingPostLinkPreview() {
      ((SharedPreferences)this.second).edit().remove(this.sessionScopedKey("pending_post_link_preview")).apply();
  }

  /**
   * Both the JSON and a positive timestamp must be present. Age is checked before parsing, so a
   * stale quote is removed even if its JSON is damaged.
   */
  public ItemSummary getPostQuote() {
      SharedPreferences prefs = (SharedPreferences)this.second;
      String raw = prefs.getString(this.sessionScopedKey("pending_post_quote"), "");
      long storedAt = prefs.getLong(this.sessionScopedKey("pending_post_quote_ts"), 0L);
      if (raw == null || raw.trim().isEmpty() || storedAt <= 0L) {
          return null;
      }
      // A pending quote expires after ten minutes.
      if (System.currentTimeMillis() - storedAt > 600000L) {
          this.clearPendingPostQuote();
          return null;
      }
      try {
          JSONObject json = new JSONObject(raw);
          // An id of 0 or below cannot come from savePostQuote, so such data is removed. A missing
          // username falls back to a fixed placeholder name.
          int id = json.optInt("id", 0);
          if (id <= 0) {
              this.clearPendingPostQuote();
              return null;
          }
          return new ItemSummary(
              id,
              json.optInt("user_id", 0),
              json.optString("username", "echomind"),
              json.optString("body", ""),
              json.optString("timestamp", ""),
              null
          );
      } catch (Exception ignored) {
          this.clearPendingPostQuote();
          return null;
      }
  }

  /**
   * Both keys go in one apply(), so getPostQuote never sees a quote without its timestamp.
   */
  public void clearPendingPostQuote() {
      ((SharedPreferences)this.second).edit()
          .remove(this.sessionScopedKey("pending_post_quote"))
          .remove(this.sessionScopedKey("pending_post_quote_ts"))
          .apply();
  }

  /**
   * Clears the quote and the link preview but leaves the post draft text untouched.
   */
  public void clearDraftAttachments() {
      this.clearPendingPostQuote();
      this.clearPendingPostLinkPreview();
  }

  /**
   * The key is built from the explicit session, giving "profile_email_<hash>". The email is
   * trimmed, and null is stored as "".
   */
  public void setProfileEmail(String sessionId, String email) {
      ((SharedPreferences)this.second).edit().putString(appendUserHash("profile_email", sessionId), email == null ? "" : email.trim()).apply();
  }

  /**
   * Used only for kind 2. The screen context key captured at construction must still match the
   * controller's current one, so a binding from an earlier screen context is dropped even while
   * both views stay attached.
   */
  public boolean isViewAttachedAndActive() {
      View view = (EditText)this.second;
      DictationController controller = (DictationController)this.fifth;

      // The checks short-circuit in order: the controller is not stopped, the edit text is
      // attached and enabled, the button is attached, the activity is not finishing, and finally
      // the screen context key captured at construction equals the controller's current one.
      return !controller.stopped && view.isAttachedToWindow() && view.isEnabled() && ((IconButton)this.first).isAttachedToWindow() && !controller.activity.isFinishing() && ((String)this.fourth).equals(controller.session.contextKey());
   }

  /**
   * Reads the second slot as an AppInstance, the type the kind 5 constructor stores there.
   * ensureActive is called before its context is used.
   */
  public boolean isMessagingInstallationIdEnabled() {
      core.AppInstance app = (core.AppInstance)this.second;
      app.ensureActive();
      Context context = app.context;
      try {
          PackageManager packageManager = context.getPackageManager();
          if (packageManager != null) {
              // Flag 128 is PackageManager.GET_META_DATA; without it metaData would be null. A
              // missing key, a missing package manager or an unknown package name all return
              // false.
              ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 128);
              BaseBundle metaData = applicationInfo.metaData;
              if (metaData != null && metaData.containsKey("firebase_messaging_installation_id_enabled")) {
                  return applicationInfo.metaData.getBoolean("firebase_messaging_installation_id_enabled");
              }
          }
      } catch (PackageManager.NameNotFoundException ignored) {
      }
      return false;
  }

  /**
   * For kind 7 only. The url, method and headers are copied into a fresh builder.
   */
  public q2.v_2 newBuilder() {
      q2.v_2 builder = new q2.v_2();
      builder.f = new LinkedHashMap<>();
      builder.d = (okhttp3.HttpUrl)this.first;
      builder.c = (String)this.second;
      Map tags = (Map)this.fourth;
      // The tags are copied into a new LinkedHashMap, so changes made through the builder do not
      // reach this snapshot's map, and insertion order is kept.
      builder.f = tags.isEmpty() ? new LinkedHashMap<>() : new LinkedHashMap<>(tags);
      builder.e = ((okhttp3.Headers)this.third).newBuilder();
      return builder;
  }

  /**
   * Logout-style wipe. It clears the live session, removes fixed global keys including session_id,
   * removes every key whose prefix marks per-session data for any session, stores an empty session
   * through AppUtils, and deletes plain files in the three cache directories. Keys such as
   * app_text_scale, dm_font_*, native_device_id, remember_login and reward_feedback_v1_* match
   * nothing here and survive.
   */
  public void clearAllCaches() {
      // Reset first, so getSessionId cannot go on returning the old live session while the stored
      // one is being removed.
      currentSessionId = "";
      SharedPreferences.Editor editor = SharedHelpers.removeKeys(SharedHelpers.removeKeys(SharedHelpers.removeKeys(SharedHelpers.removeKeys(SharedHelpers.removeKeys(((SharedPreferences)this.second).edit().remove("post_draft").remove("pending_post_quote").remove("pending_post_quote_ts").remove("post_feed"), "post_feed_manual", "post_visibility", "chat_draft", "chat_conversations_json"), "active_chat_conversation_id", "friends_page_json", "friends_page_saved_at", "active_friend_id"), "groups_page_json", "groups_page_saved_at", "active_group_id", "session_id"), "session_id_ts", "last_bootstrap_summary", "pending_settings_json", "pending_settings_request_id"), "last_settings_json", "last_settings_saved_at", "bell_summary_json", "bell_summary_saved_at");

      // Removals are only queued on the editor, so the key set being iterated does not change
      // during the loop. The prefixes end in "_" to catch suffixed forms such as
      // "post_draft_<hash>", while the bare "post_draft" is removed by exact name above.
      for(String key : ((SharedPreferences)this.second).getAll().keySet()) {
         if (key.startsWith("notifications_json_")
                 || key.startsWith("notifications_saved_at_")
                 || key.startsWith("profile_account_json_")
                 || key.startsWith("profile_account_saved_at_")
                 || key.startsWith("social_profile_json_")
                 || key.startsWith("social_profile_saved_at_")
                 || key.startsWith("social_people_json_")
                 || key.startsWith("social_people_saved_at_")
                 || key.startsWith("onlyideas_recent_json_")
                 || key.startsWith("onlyideas_recent_saved_at_")
                 || key.startsWith("onlyideas_search_json_")
                 || key.startsWith("onlyideas_search_saved_at_")
                 || key.startsWith("onlyideas_active_research_json_")
                 || key.startsWith("onlyideas_history_json_")
                 || key.startsWith("onlyideas_history_saved_at_")
                 || key.startsWith("onlyideas_history_detail_json_")
                 || key.startsWith("onlyideas_settings_json_")
                 || key.startsWith("onlyideas_search_draft_")
                 || key.startsWith("onlyideas_reader_json_")
                 || key.startsWith("onlyideas_reader_saved_at_")
                 || key.startsWith("onlyideas_discussion_draft_")
                 || key.startsWith("invitations_json_")
                 || key.startsWith("invitations_saved_at_")
                 || key.startsWith("latest_invitation_json_")
                 || key.startsWith("profile_first_name_")
                 || key.startsWith("profile_last_name_")
                 || key.startsWith("profile_email_")
                 || key.startsWith("invite_max_uses_")
                 || key.startsWith("invite_language_")
                 || key.startsWith("invite_auto_friend_")
                 || key.startsWith("invite_create_group_")
                 || key.startsWith("invite_group_name_")
                 || key.startsWith("invite_email_")
                 || key.startsWith("support_catalog_json_")
                 || key.startsWith("support_catalog_saved_at_")
                 || key.startsWith("post_draft_")
                 || key.startsWith("pending_post_quote_")
                 || key.startsWith("pending_post_link_preview_")
                 || key.startsWith("post_visibility_")
                 || key.startsWith("posts_appearance_json_")
                 || key.startsWith("chat_draft_")
                 || key.startsWith("chat_conversations_json_")
                 || key.startsWith("chat_messages_")
                 || key.startsWith("active_chat_conversation_id_")
                 || key.startsWith("friends_page_json_")
                 || key.startsWith("friends_page_saved_at_")
                 || key.startsWith("active_friend_id_")
                 || key.startsWith("dm_draft_")
                 || key.startsWith("dm_messages_")
                 || key.startsWith("dm_id_")
                 || key.startsWith("dm_enhancement_languages_json_")
                 || key.startsWith("dm_show_enhancements_")
                 || key.startsWith("pinned_chat_conversation_ids_json_")
                 || key.startsWith("pinned_friend_ids_json_")
                 || key.startsWith("pinned_group_ids_json_")
                 || key.startsWith("friend_aliases_json_")
                 || key.startsWith("pending_settings_json_")
                 || key.startsWith("pending_settings_request_id_")
                 || key.startsWith("last_settings_json_")
                 || key.startsWith("last_settings_saved_at_")
                 || key.startsWith("groups_page_json_")
                 || key.startsWith("groups_page_saved_at_")
                 || key.startsWith("active_group_id_")
                 || key.startsWith("group_draft_")
                 || key.startsWith("group_messages_")) {
            editor.remove(key);
         }
      }

      // One apply() commits both the exact-name and the prefix removals together.
      editor.apply();
      // Passes an empty session to AppUtils.saveSession after the preference edits.
      AppUtils.saveSession((Context)this.first, "");

       // listFiles returns null for a missing directory, so that case is skipped. Only regular
       // files are deleted; subdirectories stay, and failed deletions are ignored.
       File[] searchCacheFiles = ((File) this.third).listFiles();
       if (searchCacheFiles != null) {
           for (File cacheFile : searchCacheFiles) {
               if (cacheFile != null && cacheFile.isFile()) {
                   cacheFile.delete();
               }
           }
       }

       File[] discussionCacheFiles = ((File) this.fourth).listFiles();
       if (discussionCacheFiles != null) {
           for (File cacheFile : discussionCacheFiles) {
               if (cacheFile != null && cacheFile.isFile()) {
                   cacheFile.delete();
               }
           }
       }

       // The extra null check covers the generic constructor, which may leave fifth null; the two
       // directories above have no such check.
       File[] storedCacheDirFiles = ((File) this.fifth) == null ? null : ((File) this.fifth).listFiles();
       if (storedCacheDirFiles != null) {
           for (File file : storedCacheDirFiles) {
               if (file != null && file.isFile()) {
                   file.delete();
               }
           }
       }
  }

  /**
   * Names the file "production_<sessionHash>_<scope>.json" and falls back to defaultScope when
   * scope is blank. For example, a null session with scope "" and default "home" gives
   * "production_anonymous_home.json".
   */
  public File readerCacheFile(String sessionId, String defaultScope, String scope) {
    File cacheDir = (File) this.third;
    StringBuilder builder = new StringBuilder();
    String cacheTarget = scope != null && !scope.trim().isEmpty() ? scope : defaultScope;
    String name = builder.append(sanitizeKeyPart("production") + "_" + shortHash(sessionId) + "_" + sanitizeKeyPart(cacheTarget))
        .append(".json").toString();
    return new File(cacheDir, name);
  }

  /**
   * Uses the same naming as readerCacheFile through buildCacheKey, but in the discussion
   * directory.
   */
  public File discussionCacheFile(String sessionId, String defaultScope, String scope) {
    String key = buildCacheKey(sessionId, defaultScope, scope);
    File file = new File((File) this.fourth, key + ".json");
    return file;
  }

  /**
   * There is no default scope here, so a blank scope becomes "none", giving
   * "production_<hash>_none.json".
   */
  public File gameCacheFile(String sessionId, String scope) {
    String key = sanitizeKeyPart("production")
        + "_" + shortHash(sessionId)
        + "_" + sanitizeKeyPart(scope);
    return new File((File) this.fifth, SharedHelpers.concat(key, ".json"));
  }

  /**
   * Returns "" both for a missing file and for any read error, so callers cannot tell an empty
   * cache from a missing one.
   */
  public String readGameCache(String sessionId, String scope) {
    File file = gameCacheFile(sessionId, scope);
    if (file.isFile()) {
      try (FileInputStream input = new FileInputStream(file);
           ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[16384];
        int read;
        while ((read = input.read(buffer)) != -1) {
          out.write(buffer, 0, read);
        }
        // The whole file is buffered in 16 KiB chunks and decoded as UTF-8 only once reading ends,
        // so a multi-byte character that spans two chunks still decodes correctly.
        return out.toString(StandardCharsets.UTF_8.name());
      } catch (Exception ignored) {
      }
    }
    return "";
  }

  /**
   * If the directory cannot be created, the method returns without writing or pruning. Write
   * errors are swallowed, and pruning still runs after a failed write.
   */
  public void writeGameCache(String sessionId, String scope, String content) {
    File cacheDir = (File) this.fifth;
    if (!cacheDir.exists() && !cacheDir.mkdirs()) {
      return;
    }
    File file = gameCacheFile(sessionId, scope);
    // AtomicFile writes to a side file and swaps it in at finishWrite, so readGameCache never sees
    // a half-written file. failWrite discards the partial data.
    AtomicFile atomicFile = new AtomicFile(file);
    FileOutputStream out = null;
    try {
      out = atomicFile.startWrite();
      out.write((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
      atomicFile.finishWrite(out);
    } catch (Exception ignored) {
      if (out != null) {
        atomicFile.failWrite(out);
      }
    }

    // Keep only the newest files within the count and size limits.
    File[] files = cacheDir == null ? null : cacheDir.listFiles(new BinFileFilter(0));
    if (files == null || files.length == 0) {
      return;
    }
    // Pruning assumes the files are ordered so that those to keep come first, because everything
    // after the limits is deleted.
    java.util.Arrays.sort(files, new FileAgeComparator(0));
    long totalBytes = 0L;
    for (int i = 0; i < files.length; ++i) {
      File cacheFile = files[i];
      totalBytes += Math.max(0L, cacheFile.length());
      // The running total also counts files that get deleted, so once it passes 16 MiB every later
      // file goes. For example, sizes of 10, 5 and 2 MiB give totals of 10, 15 and 17 MiB, and the
      // third file is deleted.
      if (i >= STORED_GAME_CACHE_MAX_FILES || totalBytes > STORED_GAME_CACHE_MAX_BYTES) {
        cacheFile.delete();
      }
    }
  }

  public static String sanitizeKeyPart(String value) {
    if (value == null || value.trim().isEmpty()) {
      return "none";
    }
    return value.trim().replaceAll("[^A-Za-z0-9_\\-]", "_");
  }

  /**
   * Gives the same "production_<hash>_<scope>" form that readerCacheFile builds inline; a blank
   * scope falls back to defaultScope.
   */
  public static String buildCacheKey(String sessionId, String defaultScope, String scope) {
      String cacheTarget = defaultScope;
      if (scope != null && !scope.trim().isEmpty()) {
         cacheTarget = scope;
      }

      return sanitizeKeyPart("production") + "_" + shortHash(sessionId) + "_" + sanitizeKeyPart(cacheTarget);
   }

   /**
    * Null or blank input gives "anonymous". Otherwise the input is trimmed, so " abc" and "abc"
    * share a hash.
    */
   public static String shortHash(String value) {
      String trimmed;
      if (value == null) {
         trimmed = "";
      } else {
         trimmed = value.trim();
      }

      if (trimmed.isEmpty()) {
         return "anonymous";
      } else {
         try {
            // Only the first 8 of the 32 digest bytes are kept, giving 16 lowercase hex
            // characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(trimmed.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(16);

            for(int i = 0; i < 8; ++i) {
               // Formatting a byte with %02x treats negative bytes as unsigned, so (byte) -1
               // becomes "ff" and every byte adds exactly two characters.
               builder.append(String.format("%02x", digest[i]));
            }

            return builder.toString();
         } catch (Exception e) {
            // Used only if SHA-256 is unavailable. It produces up to 8 hex characters, so keys
            // written this way differ from the digest form.
            return Integer.toHexString(trimmed.hashCode());
         }
      }
   }

  /**
   * Encodes the raw session id rather than its hash, using URL-safe Base64 with no padding or line
   * breaks. For example, "ab" gives "reward_feedback_v1_YWI", and null gives
   * "reward_feedback_v1_".
   */
  public static String rewardFeedbackKey(String sessionId) {
    String safeSessionId = sessionId == null ? "" : sessionId;
    String encodedSessionId = Base64.encodeToString(
        safeSessionId.getBytes(StandardCharsets.UTF_8),
        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    return "reward_feedback_v1_" + encodedSessionId;
  }

  /**
   * Rejects a null or empty session, a null feedback string, or feedback longer than 32768 chars.
   * Unlike the other setters it uses commit(), which writes synchronously, and returns whether the
   * write succeeded.
   */
  public boolean saveRewardFeedback(String sessionId, String feedback) {
    return sessionId != null
        && !sessionId.isEmpty()
        && feedback != null
        && feedback.length() <= 32768
        && ((SharedPreferences) this.second).edit().putString(rewardFeedbackKey(sessionId), feedback).commit();
  }

  /**
   * appendUserHash("profile_email", "") gives "profile_email_anonymous". sessionScopedKey uses
   * this with the current session.
   */
  public static String appendUserHash(String key, String sessionId) {
    return key + "_" + shortHash(sessionId);
  }

  /**
   * Lets a caller choose any kind directly. The slot contents must match the casts made by
   * whichever methods that kind uses, such as dispatchUpload or get.
   */
  public AccountStore(Object first, Object second, Object third, Object fourth, Object fifth, int kind) {
      this.kind = kind;
      this.first = first;
      this.second = second;
      this.third = third;
      this.fourth = fourth;
      this.fifth = fifth;
   }

  /**
   * Kind 5. Builds its own l1.e_2 client from the context and fixed defaults, and keeps the
   * AppInstance in second, where isMessagingInstallationIdEnabled reads it.
   */
  public AccountStore(Context context, core.AppInstance second, l2.e_2 third, events.EventRecordBuilder fourth, installations.InstallationsApi fifth) {
    this.kind = 5;
    api.ScopeSet defaultOptions = z0.b_2.a;
    z0.h_2 defaultHandler = z0.h_2.c;
    x0.k_2 defaultApi = l1.e_2.l;
    l1.e_2 client = new l1.e_2(context, defaultApi, defaultOptions, defaultHandler);
    this.first = client;
    this.second = second;
    this.third = third;
    this.fourth = fourth;
    this.fifth = fifth;
  }

  /**
   * Kind 7. Keeps url, method, headers and tags for newBuilder and toString; the body argument is
   * not stored in any slot.
   */
  public AccountStore(okhttp3.HttpUrl url, String method, okhttp3.Headers headers, okhttp3.RequestBody body, Map tags) {
    this.kind = 7;
    this.first = url;
    this.second = method;
    this.third = headers;
    this.fourth = tags;
  }

  /**
   * Kind 2 stores the screen context key now so isViewAttachedAndActive can compare it later.
   */
  public AccountStore(DictationController controller, IconButton button, EditText editText, Runnable callback) {
    this.kind = 2;
    this.fifth = controller;
    this.first = button;
    this.second = editText;
    this.third = callback;
    this.fourth = controller.session.contextKey();
  }

  /**
   * Kind 1. Null text, target and extra become "", and a null mode becomes "auto". The listener is
   * kept as given and may be null.
   */
  public AccountStore(String text, String target, String mode, String extra, ChatMessage listener) {
    this.kind = 1;
    this.first = text == null ? "" : text;
    this.second = target == null ? "" : target;
    this.third = mode == null ? "auto" : mode;
    this.fourth = extra == null ? "" : extra;
    this.fifth = listener;
  }

   /**
    * Only kind 7 has a custom form, for example "Request{method=GET, url=<url>,
    * headers=[Accept:text/plain]}". The headers part is left out when there are none and the tags
    * part when the map is empty. Every other kind falls back to Object.toString.
    */
   @Override
   public String toString() {
      String result;
      switch (this.kind) {
         case 7:
            Map tags = (Map)this.fourth;
            StringBuilder builder = new StringBuilder();
            builder.append("Request{method=");
            builder.append((String)this.second);
            builder.append(", url=");
            builder.append((okhttp3.HttpUrl)this.first);
            okhttp3.Headers headers = (okhttp3.Headers)this.third;
            int headerCount = headers.size();
            if (headerCount != 0) {
               builder.append(", headers=[");
               int index = 0;

               for(Iterator iterator = headers.iterator(); iterator.hasNext(); ++index) {
                  Object item = iterator.next();
                  // The index can only turn negative after integer overflow, which this loop
                  // treats as an error.
                  if (index < 0) {
                     throw new ArithmeticException("Index overflow has happened.");
                  }

                  // Each header is iterated as a Kotlin Pair of name and value, and printed as
                  // name:value with no space.
                  kotlin.Pair header = (kotlin.Pair)item;
                  String name = (String)header.getFirst();
                  String value = (String)header.getSecond();
                  if (index > 0) {
                     builder.append(", ");
                  }

                  builder.append(name);
                  builder.append(':');
                  builder.append(value);
               }

               builder.append(']');
            }

            if (!tags.isEmpty()) {
               builder.append(", tags=");
               builder.append(tags);
            }

            builder.append('}');
            result = builder.toString();
            return result;
         default:
            return super.toString();
      }
   }

   /**
    * Kind 8 gate: fourth holds the declared set-provider keys. A declared key is resolved by the
    * wrapped container in fifth; an undeclared one throws with the key in the message.
    */
   @Override
     public inject.Supplier f(y1.p_2 key) {
         Set set = (Set)this.fourth;
         if (set.contains(key)) {
            return ((ComponentContainer)this.fifth).f(key);
         }
         String s = "Attempting to request an undeclared dependency Provider<Set<";
         String s2 = ">>.";
         throw new com.google.android.gms.internal.wearable.v0_2(s + key + s2);
     }

   /**
    * first holds the direct-injection keys, plus the h2.a_2 key when the component publishes
    * events.
    */
   @Override
     public Object b(y1.p_2 key) {
         Set set = (Set)this.first;
         if (set.contains(key)) {
            return ((ComponentContainer)this.fifth).b(key);
         }
         String s = "Attempting to request an undeclared dependency ";
         String s2 = ".";
         throw new com.google.android.gms.internal.wearable.v0_2(s + key + s2);
     }

   /**
    * third holds the keys declared as plain sets.
    */
   @Override
     public Set d(y1.p_2 key) {
         Set set = (Set)this.third;
         if (set.contains(key)) {
            return ((ComponentContainer)this.fifth).d(key);
         }
         String s = "Attempting to request an undeclared dependency Set<";
         String s2 = ">.";
         throw new com.google.android.gms.internal.wearable.v0_2(s + key + s2);
     }

   /**
    * Converts the class to a key and goes through c, so it passes only if the class is declared as
    * a provider.
    */
   @Override
     public inject.Supplier e(Class clazz) {
         return this.c(y1.p_2.a(clazz));
     }

   /**
    * Checks the direct set before delegating, and throws for an undeclared class.
    */
   @Override
     public Object a(Class clazz) {
         if (!((Set)this.first).contains(y1.p_2.a(clazz))) {
            String s = "Attempting to request an undeclared dependency " + clazz + ".";
            throw new com.google.android.gms.internal.wearable.v0_2(s);
         }
         Object dependency = ((ComponentContainer)this.fifth).a(clazz);
         // The h2.a_2 class is the one case that does not return the container's object: the
         // caller gets a new y1.q instead.
         if (!clazz.equals(h2.a_2.class)) {
            return dependency;
         }
         h2.a_2 publisher = (h2.a_2)dependency;
         return new y1.q();
     }

   /**
    * second holds the provider keys.
    */
   @Override
     public inject.Supplier c(y1.p_2 key) {
         Set set = (Set)this.second;
         if (set.contains(key)) {
             return ((ComponentContainer)this.fifth).c(key);
         }
         String s = "Attempting to request an undeclared dependency Provider<";
         String s2 = ">.";
         throw new com.google.android.gms.internal.wearable.v0_2(s + key + s2);
     }


     /**
      * Reads the slots as a TransportContext (first), an event name (second), an h0.c encoder
      * (third), a ValueTransformer (fourth) and an UploadRuntime (fifth). It builds an event from
      * the request and hands it to the runtime's executor; nothing runs on the calling thread
      * after the task is queued.
      */
     public void dispatchUpload(h0.a_2 request) {
         b2.c callback = new b2.c(9);
         transport.UploadRuntime holder = (transport.UploadRuntime) this.fifth;
         transport.TransportContext convertedRequest = (transport.TransportContext) this.first;
         String eventName = (String) this.second;
         app.transport.ValueTransformer dataInterceptor = (app.transport.ValueTransformer) this.fourth;
         h0.c dataEncoder = (h0.c) this.third;
         app.executor.TaskRunner schedulerHolder = holder.c;
         // Copies the backend name and extras into a new context; the builder's source field gets
         // Priority.DEFAULT, whatever priority the original context carried.
         androidx.activity.result.d_2 builder = transport.TransportContext.builder();
         builder.setBackendName(convertedRequest.backendName);
         builder.source = priority.Priority.DEFAULT;
         builder.target = convertedRequest.extras;
         transport.TransportContext updatedRequest = builder.build2();
         events.EventRecordBuilder operationResult = new events.EventRecordBuilder();
         operationResult.e = new HashMap<>();
         // The two timestamps come from the runtime's two separate clocks, holder.a and holder.b.
         operationResult.d = holder.a.currentTime();
         operationResult.b = holder.b.currentTime();
         operationResult.a = eventName;
         // The transformer must return a byte[] for request.a, or this cast throws. The bytes are
         // wrapped together with the encoder as the event payload.
         operationResult.c = new k0.l(dataEncoder, (byte[]) dataInterceptor.apply(request.a));
         operationResult.f = null;
         app.transport.TransportEvent transportContext = operationResult.build();
         app.executor.TaskExecutor executor = (app.executor.TaskExecutor) schedulerHolder;
         // The task runs later on the executor's own thread, with the event, the rebuilt context
         // and the b2.c(9) callback.
         executor.executor.execute(new CommentUpdateTask(executor, updatedRequest, callback, transportContext));
     }

   /**
    * Kind 8. Sorts each declared dependency by injection (field c) and type (field b). For
    * example, c=1 with b=2 is a set-provider, resolved through f, and c=0 with b=0 is direct,
    * resolved through a or b.
    */
   public AccountStore(components.ComponentSpec component, ComponentContainer container) {
      this.kind = 8;
      HashSet<y1.p_2> directInterfaces = new HashSet<>();
      HashSet<y1.p_2> providerInterfaces = new HashSet<>();
      HashSet<y1.p_2> deferredInterfaces = new HashSet<>();
      HashSet<y1.p_2> setInterfaces = new HashSet<>();
      HashSet<y1.p_2> setProviderInterfaces = new HashSet<>();
      Set dependencies = component.dependencies;
      Set publishedEvents = component.publishedEvents;

      for (y1.h_2 dependency : (Set<y1.h_2>) dependencies) {
         int injection = dependency.c;
         int type = dependency.b;
         y1.p_2 key = dependency.a;
         // Injection 0 with type 2 is a plain set and any other type is direct. Injection 2 is
         // deferred. Every other injection is a set-provider when the type is 2 and a plain
         // provider otherwise.
         if (injection == 0) {
            if (type == 2) {
               setInterfaces.add(key);
               continue;
            }
            directInterfaces.add(key);
            continue;
         }
         if (injection == 2) {
            deferredInterfaces.add(key);
            continue;
         }
         if (type == 2) {
            setProviderInterfaces.add(key);
            continue;
         }
         providerInterfaces.add(key);
      }

      // A component that publishes events gets the h2.a_2 key added to its direct set, so
      // a(h2.a_2.class) passes the declaration check.
      if (!publishedEvents.isEmpty()) {
         directInterfaces.add(y1.p_2.a(h2.a_2.class));
      }

      // The sets are wrapped as unmodifiable, so the declared keys cannot change after
      // construction.
      this.first = Collections.unmodifiableSet(directInterfaces);
      this.second = Collections.unmodifiableSet(providerInterfaces);
      Collections.unmodifiableSet(deferredInterfaces);
      this.third = Collections.unmodifiableSet(setInterfaces);
      this.fourth = Collections.unmodifiableSet(setProviderInterfaces);
      this.fifth = container;
   }

   /**
    * Builds a kind 6 store and fills its deque from the comma-separated string stored under
    * "topic_operation_queue". The deque is cleared first, so calling this again never duplicates
    * entries.
    */
   public static AccountStore loadTopicQueue(SharedPreferences prefs, ScheduledThreadPoolExecutor executorService) {
      AccountStore queueManager = new AccountStore(prefs, executorService);
      ArrayDeque<String> queue = (ArrayDeque<String>) queueManager.fourth;
      // Holds the deque's lock so no other thread sees it half-filled.
      synchronized (queue) {
         queue.clear();
         String queueString = ((SharedPreferences) queueManager.second).getString((String) queueManager.first, "");
         // Entries load only when the stored string contains the separator. For example, "x,y,"
         // loads x and y, and the trailing empty piece is skipped.
         if (!TextUtils.isEmpty(queueString) && queueString.contains((String) queueManager.third)) {
            // A limit of -1 keeps empty pieces, which the loop below discards.
            String[] entries = queueString.split((String) queueManager.third, -1);
            if (entries.length == 0) {
               Log.e("FirebaseMessaging", "Corrupted queue. Please check the queue contents and item separator provided");
            }
            for (String entry : entries) {
               if (!TextUtils.isEmpty(entry)) {
                  queue.add(entry);
               }
            }
         }
      }
      return queueManager;
   }

   /**
    * Kind 6. The key and separator are fixed, and the deque starts empty until loadTopicQueue
    * fills it.
    */
   public AccountStore(SharedPreferences prefs, ScheduledThreadPoolExecutor executorService) {
      this.kind = 6;
      this.fourth = new ArrayDeque<>();
      this.second = prefs;
      this.first = "topic_operation_queue";
      this.third = ",";
      this.fifth = executorService;
   }

   /**
    * Expects all five slots to be providers. Each call resolves them again and builds a new
    * TaskExecutor, so nothing is cached between calls.
    */
   @Override
     public Object get() {
         Executor cachedExecutor = (Executor) ((inject.Supplier) this.first).get();
         questionPending.TaskStore backingStore = (questionPending.TaskStore) ((inject.Supplier) this.second).get();
         androidx.activity.result.d_2 openHelper = (androidx.activity.result.d_2) ((androidx.activity.result.d_2) this.third).get();
         eventstore.EventStore containerFactory = (eventstore.EventStore) ((inject.Supplier) this.fourth).get();
         app.transport.guard.EventStoreGuard creationExecutor = (app.transport.guard.EventStoreGuard) ((inject.Supplier) this.fifth).get();
         return new app.executor.TaskExecutor(cachedExecutor, backingStore, openHelper, containerFactory, creationExecutor);
   }

}
