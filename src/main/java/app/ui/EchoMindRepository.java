/*
 * Connects the app's screens to the EchoMind backend, reached through static AgentApiClient
 * methods, and to per-account caches kept as JSON in the SharedPreferences held in store.second
 * and in AccountStore game cache files. Profile and invitation calls take the token from
 * requireSignedInUser, make the request, then run ensureAccountUnchanged before caching, so a
 * reply is not cached once the account has changed. applyChatEvents and applyGroupEvents fold
 * batches of server events into the cached chat and group lists, trimming the message lists they
 * write back to 200 entries. prepareGameRound builds or reuses a deck cached for up to seven days,
 * and syncResult posts results and clears them from a local outbox.
 */
package app.ui;

import android.content.SharedPreferences;
import android.net.Uri;

import app.agent.http.AgentApiClient;
import app.cache.LoadResult;
import app.text.Strings;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance state is only the AccountStore. Network calls are static AgentApiClient methods, and
 * most cache keys are built either from AccountStore.shortHash or appendUserHash of a token, or
 * from store.sessionScopedKey.
 */
public final class EchoMindRepository {
  /**
   * Fallback vocabulary for blossom rounds. prepareGameRound copies it into the word list only
   * when the room has no base words and no seed words came back, for example a solo room with an
   * empty base list.
   */
  public static final String[] SEED_WORDS = {
      "welcome", "friendship", "curiosity",
      "practice", "memory", "conversation",
      "discover", "together", "listen", "create"
  };

  /**
   * The SharedPreferences behind every cached value is reached by casting store.second. The store
   * also supplies the session id that most requests send as their token.
   */
  public final AccountStore store;

  /**
   * Only keeps the store. Unlike the one-argument constructor, it does not prune locally created
   * conversations.
   */
  public EchoMindRepository(AgentApiClient client, AccountStore store) {
    this.store = store;
  }

  public EchoMindRepository(AccountStore store) {
    this.store = store;
    // Runs at construction, so conversations whose ids are blank or start with "local-" are
    // dropped from the cached list, along with their messages, before any other method reads it.
    pruneLocalConversations();
  }

  /**
   * Both sides go through cleanField, so a blank token or the text "null" never counts as current.
   * A token with padding still matches, e.g. " abc " against a stored "abc". Every save method
   * that takes a token returns early when this is false.
   */
  public boolean isCurrentAccount(String activationToken) {
    return !cleanField(activationToken).isEmpty()
        && cleanField(activationToken).equals(cleanField(store.getSessionId()));
  }

  /**
   * Sends the cleaned email only when it is non-blank. Any reply without success=true becomes an
   * IllegalStateException carrying the server's error text. HTTP and I/O failures propagate from
   * postJson.
   */
  public RegistrationResult resendConfirmationEmail(String email) throws HttpErrorException, IOException, JSONException {
    String activationToken = requireSignedInUser();
    JSONObject payload = new JSONObject();
    String cleanEmail = cleanField(email);
    if (!cleanEmail.isEmpty()) payload.put("email", cleanEmail);
    JSONObject response = AgentApiClient.postJson("/api/auth/email/resend", activationToken, payload);
    if (!response.optBoolean("success", false)) {
      throw new IllegalStateException(response.optString("error", "Unable to resend confirmation email."));
    }
    // The email falls back to the value that was sent, so a reply without "email" after a blank
    // request yields "". The trailing 0 is passed through unchanged to RegistrationResult.
    RegistrationResult result = new RegistrationResult(
        cleanField(response.optString("email", cleanEmail)),
        response.optBoolean("email_changed", false),
        response.optBoolean("confirmation_email_sent", false),
        response.optBoolean("email_confirmed", false),
        0);
    // Checked after the network call and before any cache write. If the user switched accounts
    // meanwhile, an AppStateException is thrown and nothing is stored.
    ensureAccountUnchanged(activationToken);
    UserProfile profile = (UserProfile) loadCachedProfile(activationToken).value;
    if (profile != null) {
      // Rebuilds the cached profile with the returned email. needsEmailConfirmation is set to the
      // inverse of the confirmed flag, so a confirmed reply clears the pending-confirmation state.
      saveProfile(activationToken, new UserProfile(
          profile.id, profile.username, result.email, profile.avatarUrl,
          profile.firstName, profile.lastName, result.confirmed, !result.confirmed));
    } else {
      // Without a cached profile, only the per-account email is updated through the store.
      store.setProfileEmail(activationToken, result.email);
    }
    return result;
  }

  /**
   * A missing key yields "", which makes the JSONObject constructor throw. That is caught and
   * leaves the profile null, so callers must handle a null value. The saved-at time is 0 when
   * nothing has been stored.
   */
  public LoadResult loadCachedProfile(String activationToken) {
    SharedPreferences preferences = (SharedPreferences) store.second;
    String json = preferences.getString("profile_account_json_" + AccountStore.shortHash(activationToken), "");
    UserProfile profile = null;
    try {
      profile = UserProfile.fromJson(new JSONObject(json));
    } catch (Exception ignored) {
    }
    return new LoadResult(profile,
        preferences.getLong("profile_account_saved_at_" + AccountStore.shortHash(activationToken), 0L));
  }

  /**
   * Unlike the cached variants, this throws on every failure: no token, authenticated=false, or a
   * missing or unparsable "user" object. Only a valid profile is cached and returned.
   */
  public UserProfile loadProfile() {
    String activationToken = requireSignedInUser();
    JSONObject response = AgentApiClient.getJson("/api/whoami", activationToken);
    if (!response.optBoolean("authenticated", false)) {
      throw new IllegalStateException("Sign in before loading your profile.");
    }
    UserProfile profile = UserProfile.fromJson(response.optJSONObject("user"));
    if (profile == null) {
      throw new IllegalStateException("EchoMind returned an empty profile.");
    }
    ensureAccountUnchanged(activationToken);
    saveProfile(activationToken, profile);
    return profile;
  }

  /**
   * Missing or unreadable JSON falls back to InvitationPage.empty(), so the value is not left null
   * by a parse error. The timestamp defaults to 0.
   */
  public LoadResult loadCachedInvitations(String activationToken) {
    SharedPreferences preferences = (SharedPreferences) store.second;
    String json = preferences.getString("invitations_json_" + AccountStore.shortHash(activationToken), "");
    InvitationPage page;
    try {
      page = InvitationPage.fromJson(new JSONObject(json));
    } catch (Exception ignored) {
      page = InvitationPage.empty();
    }
    return new LoadResult(page,
        preferences.getLong("invitations_saved_at_" + AccountStore.shortHash(activationToken), 0L));
  }

  /**
   * Returns null when nothing is stored or the stored text is not valid JSON. Otherwise it returns
   * whatever InviteCode.fromJson yields.
   */
  public InviteCode loadLatestInvitation(String activationToken) {
    try {
      return InviteCode.fromJson(new JSONObject(((SharedPreferences) store.second)
          .getString("latest_invitation_json_" + AccountStore.shortHash(activationToken), "")));
    } catch (Exception ignored) {
      return null;
    }
  }

  public InvitationPage loadInvitations(int offset) {
    String activationToken = requireSignedInUser();
    // The clamp always evaluates to 20. The offset is clamped to zero or more, so offset -5
    // requests "?limit=20&offset=0".
    int limit = Math.max(1, Math.min(100, 20));
    int safeOffset = Math.max(0, offset);
    String path = Uri.parse("/api/invite/list").buildUpon()
        .appendQueryParameter("limit", String.valueOf(limit))
        .appendQueryParameter("offset", String.valueOf(safeOffset))
        .build()
        .toString();
    JSONObject response = AgentApiClient.getJson(path, activationToken);
    if (!response.optBoolean("success", false)) {
      throw new IllegalStateException(response.optString("error", "Invitations could not be loaded."));
    }
    // The page is parsed and returned without being cached. saveInvitations is the separate step
    // that persists a page.
    ensureAccountUnchanged(activationToken);
    return InvitationPage.fromJson(response);
  }

  public androidx.datastore.preferences.protobuf.k_2 loadInvitationUsage(InviteCode invitation) {
    // A null invitation throws a NullPointerException here. A blank code, or the literal "null",
    // is rejected before any request is made.
    String code = invitation.code;
    if (cleanField(code).isEmpty()) {
      throw new IllegalArgumentException("Invitation code required.");
    }
    String activationToken = requireSignedInUser();
    // appendPath encodes the trimmed code as one path segment, so characters such as '/' cannot
    // add extra segments to the usage URL.
    JSONObject response = AgentApiClient.getJson(
        Uri.parse("/api/invite/usage").buildUpon().appendPath(code == null ? "" : code.trim()).build().toString(),
        activationToken);
    if (!response.optBoolean("success", false)) {
      throw new IllegalStateException(response.optString("error", "Invitation usage could not be loaded."));
    }
    ensureAccountUnchanged(activationToken);
    JSONArray usedByJson = response.optJSONArray("uses");
    ArrayList<SanitizedTriple> usedBy = new ArrayList<>();
    if (usedByJson != null) {
      for (int index = 0; index < usedByJson.length(); index += 1) {
        JSONObject item = usedByJson.optJSONObject(index);
        // Non-object entries in "uses" become null and are skipped. Missing fields in an entry
        // default to empty strings.
        SanitizedTriple value = item == null ? null : new SanitizedTriple(
            item.optString("username", ""),
            item.optString("email", ""),
            item.optString("used_at", ""));
        if (value != null) usedBy.add(value);
      }
    }
    int maxUses = response.optInt("max_uses", 0);
    // used_count defaults to the number of parsed "uses" entries, so a reply with three entries
    // and no count reports 3.
    int usedCount = response.optInt("used_count", usedBy.size());
    // isNull is true both when "remaining" is absent and when it is JSON null. In that case it is
    // derived: max_uses 5 with 3 used gives 2, with 7 used gives 0, and max_uses 0 gives -1.
    int remaining = response.isNull("remaining")
        ? (maxUses > 0 ? Math.max(0, maxUses - usedCount) : -1)
        : response.optInt("remaining", -1);
    // The code in the result comes from the reply, not from the requested invitation. It is ""
    // when the server omits it.
    String usedCodeValue = response.optString("code", "");
    return new androidx.datastore.preferences.protobuf.k_2(
        usedCodeValue,
        usedCount,
        maxUses,
        remaining,
        usedBy);
  }

  /**
   * The status lookup sends an empty token, so it works without a signed-in account. The code is
   * cleaned first, and a blank code throws IllegalArgumentException before any request.
   */
  public InviteInfo fetchInvitation(String code) {
    String cleanCode = cleanField(code);
    if (cleanCode.isEmpty()) {
      throw new IllegalArgumentException("Invitation code required.");
    }
    JSONObject response;
    try {
      response = AgentApiClient.getJson(
          Uri.parse("/api/invite/status").buildUpon().appendPath(cleanCode.trim()).build().toString(),
          "");
    } catch (Exception error) {
      // Non-HTTP failures are rethrown as they are. Only HttpErrorException is mapped to
      // user-facing messages.
      if (!(error instanceof HttpErrorException)) {
        throw error;
      }
      int status = ((HttpErrorException) error).code;
      // Status 404 gets a fixed message. Any other 4xx uses the server's message through
      // errorMessage, with a generic fallback.
      if (status == 404) {
        throw new IllegalStateException("Invitation not found.");
      }
      if (status >= 400 && status < 500) {
        throw new IllegalStateException(((HttpErrorException) error).errorMessage("Invitation is not available."));
      }
      // 5xx and other statuses rethrow the original HttpErrorException through sneakyThrow, even
      // though this method declares no checked exceptions. Callers may still receive it at
      // runtime.
      throw sneakyThrow(error);
    }
    InviteInfo info = null;
    // A reply counts as valid only with success=true and a code that is not blank or "null".
    // Anything else ends in the IllegalStateException below, using the server's error when
    // present.
    if (response.optBoolean("success", false) && !cleanField(response.optString("code", "")).isEmpty()) {
      int maxUses = response.optInt("max_uses", 0);
      int usedCount = response.optInt("used_count", 0);
      // Here an absent or null "remaining" gives -1 with no derivation. The max(0, max_uses -
      // used_count) default applies only when the key holds a value that is not an int, e.g. "abc"
      // with 10 max and 4 used gives 6.
      int remaining = response.isNull("remaining")
          ? -1
          : response.optInt("remaining", Math.max(0, maxUses - usedCount));
      info = new InviteInfo(
          response.optString("code", ""),
          response.optString("inviter_username", ""),
          response.optString("language", "english"),
          maxUses,
          usedCount,
          remaining,
          response.optBoolean("is_active", true),
          response.optBoolean("auto_friend", true),
          response.optBoolean("auto_group", false),
          response.optString("auto_group_name", ""),
          Boolean.TRUE.equals(response.opt("group_join")));
    }
    if (info == null) {
      throw new IllegalStateException(response.optString("error", "Invitation is not available."));
    }
    return info;
  }

  public String joinGroupByInvite(String invitationCode, String activationToken)
      throws HttpErrorException, IOException, JSONException {
    String code = cleanField(invitationCode);
    // Group join codes must be "g-" followed by exactly 16 letters, digits, '_' or '-'. Anything
    // else is rejected before any network or account check.
    if (!code.matches("g-[A-Za-z0-9_-]{16}")) {
      throw new IllegalArgumentException("This invitation is not a group join link.");
    }
    String currentToken = requireSignedInUser();
    // The caller's token must equal the current signed-in token exactly. The cleaned current token
    // is compared with the raw argument, so padding on the argument fails this check.
    if (!currentToken.equals(activationToken)) {
      throw new IllegalStateException("The active account changed before joining.");
    }
    JSONObject response = AgentApiClient.postJson(
        androidx.activity.SharedHelpers.concat("/api/invite/", code, "/join"), currentToken, new JSONObject());
    // The account is checked again after the request. The reply needs success to be boolean true
    // and a group id of 1 to 128 safe characters, or the join counts as unconfirmed.
    ensureAccountUnchanged(currentToken);
    String groupId = cleanField(response.optString("group_id", ""));
    if (!Boolean.TRUE.equals(response.opt("success")) || !groupId.matches("[A-Za-z0-9_-]{1,128}")) {
      throw new IllegalStateException("The group invitation could not be confirmed.");
    }
    return groupId;
  }

  /**
   * Upserts one invitation into the cached page for this account. It does nothing for a
   * non-current token and throws if invitation.code is null.
   */
  public void saveInvitation(String activationToken, InviteCode invitation) {
    final String code = invitation.code;
    if (!isCurrentAccount(activationToken)) return;
    InvitationPage current = (InvitationPage) loadCachedInvitations(activationToken).value;
    InviteCode latest = loadLatestInvitation(activationToken);
    // The separately stored latest invitation is refreshed only when it has the same code. It is
    // never replaced by a different invitation here.
    if (latest != null && code.equals(latest.code)) {
      saveLatestInvitation(activationToken, invitation);
    }
    // The new entry goes in first and any cached entry with the same code is skipped, so the fresh
    // copy wins. The later sort sets the final order, and its stability keeps that first position
    // among equal keys.
    LinkedHashMap<String, InviteCode> merged = new LinkedHashMap<>();
    merged.put(code, invitation);
    boolean alreadyExists = false;
    for (InviteCode existing : (List<InviteCode>) current.invitations) {
      if (code.equals(existing.code)) {
        alreadyExists = true;
        continue;
      }
      merged.put(existing.code, existing);
    }
    ArrayList<InviteCode> ordered = new ArrayList<>(merged.values());
    Collections.sort(ordered, new RecordComparator());
    // The offset for the next server page moves forward by one only when the code is new. For
    // example, nextOffset 20 becomes 21, while re-saving an existing code keeps 20.
    int nextOffset = current.nextOffset + (alreadyExists ? 0 : 1);
    // limit is set to the merged size and offset to 0, since the cached page now holds every known
    // entry from the start.
    saveInvitations(activationToken, new InvitationPage(
        ordered, ordered.size(), 0, nextOffset, current.hasMore));
  }

  /**
   * Solo decks are keyed by game, difficulty and round count, so solo rooms with the same settings
   * share one deck. Other rooms are keyed by session id. For example, a solo blossom room on
   * normal with 10 rounds and null languages gives "deck_solo_blossom_normal_10_blossom_en_ja".
   */
  public static String deckCacheKey(GameConfig room, String questionLanguage, String answerLanguage) {
    String scope = room.solo
        ? "solo_" + room.gameType + "_" + room.difficulty + "_" + room.roundCount
        : room.sessionId;
    return "deck_" + scope + "_" + room.gameType + "_" + orDefault(questionLanguage, "en") + "_" + orDefault(answerLanguage, "ja");
  }

  /**
   * A null or whitespace-only value gives the fallback. Any other value is returned trimmed.
   */
  public static String orDefault(String value, String fallback) {
    String clean = value == null ? "" : value.trim();
    return clean.isEmpty() ? fallback : clean;
  }

  /**
   * The payload is normalized before sending. rounds is clamped to 1 to 20, so 0 becomes 1 and 50
   * becomes 20. The token is read directly from the store, with no requireSignedInUser or account
   * re-check.
   */
  public GameConfig createPracticeRoom(int totalRounds, String fixedGameType, String difficulty) throws HttpErrorException, IOException, JSONException {
    JSONObject payload = new JSONObject()
        .put("solo", true)
        .put("game", normalizeGame(fixedGameType))
        .put("difficulty", normalizeDifficulty(difficulty))
        .put("rounds", Math.max(1, Math.min(20, totalRounds)));
    JSONObject room = AgentApiClient.postJson("/api/games/room", store.getSessionId(), payload);
    requireSuccess("Could not create a practice room.", room);
    // If the reply has no "room" object, GameConfig.fromJson receives null.
    return GameConfig.fromJson(room.optJSONObject("room"));
  }

  public GameConfig loadGameRoom(String roomId) {
    // A null room id becomes an empty path segment rather than an exception.
    JSONObject response = AgentApiClient.getJson(Uri.parse("/api/games/room").buildUpon()
        .appendPath(roomId == null ? "" : roomId.trim())
        .build()
        .toString(), store.getSessionId());
    requireSuccess("Could not load this game room.", response);
    return GameConfig.fromJson(response.optJSONObject("room"));
  }

  /**
   * Trims and lowercases, so " HARD " gives "hard". Null or any other value gives "normal".
   */
  public static String normalizeDifficulty(String difficulty) {
    String clean = difficulty == null ? "normal" : difficulty.trim().toLowerCase();
    if ("easy".equals(clean) || "hard".equals(clean)) return clean;
    return "normal";
  }

  public static String normalizeGame(String value) {
    // Only "syntaxkata", in any case and with surrounding spaces, is kept. Every other value,
    // including null, maps to "blossom".
    return "syntaxkata".equalsIgnoreCase(value == null ? "" : value.trim()) ? "syntaxkata" : "blossom";
  }

  /**
   * False for blank ids and for ids beginning with "local-". The prefix check is case-sensitive.
   */
  public static boolean isServerId(String id) {
    String value = id == null ? "" : id.trim();
    return !value.isEmpty() && !value.startsWith("local-");
  }

  public ArrayList<ChatRef> loadConversations() {
    ArrayList<ChatRef> conversations = new ArrayList<>();
    try {
      // The list lives under a session-scoped key and defaults to an empty array. Unreadable JSON
      // leaves the list empty because the whole parse sits in the try.
      String json = ((SharedPreferences) store.second)
          .getString(store.sessionScopedKey("chat_conversations_json"), "[]");
      JSONArray array = new JSONArray(json);
      for (int i = 0; i < array.length(); i += 1) {
        JSONObject item = array.optJSONObject(i);
        if (item == null) continue;
        // An entry without "id" gets an empty id. Such entries are kept here and filtered later by
        // isServerId in callers such as pruneLocalConversations.
        String conversationId = item.optString("id");
        String title = item.optString("title", "New Conversation");
        String updatedAt = item.optString("updated_at", "");
        int messageCount = item.optInt("message_count", 0);
        conversations.add(new ChatRef(messageCount, conversationId, title, updatedAt));
      }
    } catch (Exception ignored) {
    }
    return conversations;
  }

  public void setActiveConversation(String id) {
    // Only server ids can become active. A local or blank id clears the active conversation
    // instead.
    String activeId = isServerId(id) ? id.trim() : "";
    store.setActiveChatConversationId(activeId);
  }

  /**
   * Returns null when no id is stored, or when the stored id is not in the cached list any more.
   */
  public ChatRef getActiveConversation() {
    String activeId = store.getActiveChatConversationId();
    if (activeId != null && !activeId.trim().isEmpty()) {
      for (ChatRef conversation : loadConversations()) {
        if (activeId.equals(conversation.id)) return conversation;
      }
    }
    return null;
  }

  public ArrayList<AiMessageRef> loadMessages(String conversationId) {
    ArrayList<AiMessageRef> messages = new ArrayList<>();
    try {
      String json = ((SharedPreferences) store.second)
          .getString(store.sessionScopedKey("chat_messages_" + AccountStore.sanitizeKeyPart(conversationId)), "[]");
      JSONArray array = new JSONArray(json);
      for (int i = 0; i < array.length(); i += 1) {
        JSONObject item = array.optJSONObject(i);
        if (item == null) continue;
        int parsedId = 0;
        try {
          // A numeric string id is used as the fallback server id. For example, {"id":"42"} with
          // no server_id gives serverId 42, while "live-ai-..." leaves 0.
          parsedId = Integer.parseInt(item.optString("id", ""));
        } catch (Exception ignored) {
        }
        messages.add(new AiMessageRef(
            item.optString("id"),
            item.optInt("server_id", parsedId),
            item.optBoolean("mine", false),
            item.optString("content", ""),
            item.optString("time", ""),
            AppUtils.normalizeHandle(item.optString("voice_model", "")),
            item.optBoolean("queued", false),
            item.optString("client_message_id", ""),
            item.optString("audio_url", ""),
            item.optJSONArray("enhancements")));
      }
    } catch (Exception ignored) {
    }
    return messages;
  }

  /**
   * Rewrites the whole stored list for the conversation. A message whose fields fail to serialize
   * is left out, because array.put sits inside the same try.
   */
  public void saveMessages(String conversationId, List<AiMessageRef> messages) {
    JSONArray array = new JSONArray();
    for (AiMessageRef message : messages) {
      JSONObject item = new JSONObject();
      try {
        item.put("id", message.id);
        item.put("mine", message.mine);
        item.put("content", message.content);
        item.put("time", message.time);
        item.put("voice_model", message.voiceModel);
        item.put("queued", message.queued);
        item.put("client_message_id", message.clientMessageId);
        item.put("server_id", message.serverId);
        item.put("audio_url", message.audioUrl);
        // The "enhancements" key is omitted when null, which loadMessages reads back as a null
        // array.
        if (message.enhancements != null) item.put("enhancements", message.enhancements);
        array.put(item);
      } catch (Exception ignored) {
      }
    }
    // apply() updates the in-memory preferences at once and writes to disk in the background, so a
    // following loadMessages sees the new list.
    String json = array.toString();
    ((SharedPreferences) store.second).edit()
        .putString(store.sessionScopedKey("chat_messages_" + AccountStore.sanitizeKeyPart(conversationId)), json == null ? "[]" : json)
        .apply();
  }

  /**
   * Local only: no request is sent. A blank id is ignored. Every list entry with the id is
   * dropped, its messages are cleared, and it stops being active if it was.
   */
  public void deleteConversation(String conversationId) {
    if (conversationId == null || conversationId.trim().isEmpty()) return;
    ArrayList<ChatRef> conversations = loadConversations();
    ArrayList<ChatRef> filtered = new ArrayList<>();
    for (ChatRef conversation : conversations) {
      if (!conversationId.equals(conversation.id)) filtered.add(conversation);
    }
    saveConversations(filtered);
    store.clearChatMessages(conversationId);
    if (conversationId.equals(store.getActiveChatConversationId())) store.setActiveChatConversationId("");
  }

  /**
   * Moves the matching conversation to the front with the new count and a locale-formatted
   * timestamp. It does nothing if the id is not cached, and a null conversationId throws.
   */
  public void touchConversation(int messageCount, String conversationId, String firstUserMessage) {
    ArrayList<ChatRef> conversations = loadConversations();
    String now = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(new Date());
    for (int i = 0; i < conversations.size(); i += 1) {
      ChatRef current = conversations.get(i);
      if (!conversationId.equals(current.id)) continue;
      String title = current.title;
      // The title is replaced only while it is still the default or blank, and only when a message
      // is given. The first user message becomes the title through truncateTitle.
      if ("New Conversation".equals(title) || title.trim().isEmpty()) {
        if (firstUserMessage != null) title = truncateTitle(firstUserMessage);
      }
      conversations.remove(i);
      conversations.add(0, new ChatRef(messageCount, current.id, title, now));
      saveConversations(conversations);
      return;
    }
  }

  /**
   * Unlike touchConversation, this keeps the position and the updated time and only swaps in the
   * new count. A null id throws on trim.
   */
  public void updateMessageCount(int messageCount, String conversationId) {
    if (conversationId.trim().isEmpty()) return;
    ArrayList<ChatRef> conversations = loadConversations();
    for (int i = 0; i < conversations.size(); i += 1) {
      ChatRef current = conversations.get(i);
      if (!conversationId.equals(current.id)) continue;
      conversations.set(i, new ChatRef(messageCount, current.id, current.title, current.updatedAt));
      saveConversations(conversations);
      return;
    }
  }

  /**
   * A blank title or id is ignored. The title is replaced in place without reordering the list.
   */
  public void updateConversationTitle(String conversationId, String title) {
    String safeTitle = title == null ? "" : title.trim();
    if (conversationId == null || conversationId.trim().isEmpty() || safeTitle.isEmpty()) return;
    ArrayList<ChatRef> conversations = loadConversations();
    for (int i = 0; i < conversations.size(); i += 1) {
      ChatRef current = conversations.get(i);
      if (!conversationId.equals(current.id)) continue;
      conversations.set(i, new ChatRef(current.messageCount, current.id, safeTitle, current.updatedAt));
      saveConversations(conversations);
      return;
    }
  }

  public ArrayList<ChatMessage3> loadCachedGroupMessages(String groupId) {
    SharedPreferences preferences = (SharedPreferences) store.second;
    String json = preferences.getString(store.sessionScopedKey("group_messages_" + AccountStore.sanitizeKeyPart(groupId)), "[]");
    try {
      // A blank stored value is treated as an empty array. Any parse error yields an empty list
      // rather than an exception.
      return parseGroupMessages(new JSONArray(json != null && !json.trim().isEmpty() ? json : "[]"));
    } catch (Exception ignored) {
      return new ArrayList<>();
    }
  }

  /**
   * A null list stores an empty array. Null messages are skipped.
   */
  public void saveGroupMessages(String groupId, List<ChatMessage3> messages) {
    JSONArray array = new JSONArray();
    if (messages != null) {
      for (ChatMessage3 message : messages) {
        if (message == null) continue;
        JSONObject item = new JSONObject();
        try {
          item.put("id", message.messageId);
          item.put("sender_id", message.senderId);
          item.put("sender_username", message.senderUsername);
          item.put("content", message.content);
          item.put("timestamp", message.timestamp);
          item.put("message_type", message.messageType);
          // Optional fields are written only when they carry data: non-empty metadata, a non-empty
          // client id, a non-null quote. Pending and failed flags are always written.
          if (message.metadata.length() > 0) item.put("metadata", message.metadata);
          if (!message.getClientMessageId().isEmpty()) item.put("client_message_id", message.getClientMessageId());
          if (message.quote != null) item.put("quote", message.quote);
          item.put("enhancements", message.enhancements);
          item.put("reactions", message.reactions);
          item.put("pending", message.pending);
          item.put("failed", message.failed);
        } catch (Exception ignored) {
        }
        // The object is appended even when a put throws, so it keeps whatever fields were set
        // before the failure.
        array.put(item);
      }
    }
    String json = array.toString();
    ((SharedPreferences) store.second).edit()
        .putString(store.sessionScopedKey("group_messages_" + AccountStore.sanitizeKeyPart(groupId)), json == null ? "[]" : json)
        .apply();
  }

  /**
   * Missing, blank or unparsable stored data all give an empty group list wrapped in
   * CommentOutbox. Callers never get null from here.
   */
  public CommentOutbox loadCachedGroups() {
    String json = ((SharedPreferences) store.second).getString(store.sessionScopedKey("groups_page_json"), "");
    if (json != null && !json.trim().isEmpty()) {
      try {
        return new CommentOutbox(parseGroups(new JSONObject(json).optJSONArray("groups")));
      } catch (Exception ignored) {
        return new CommentOutbox(new ArrayList<>());
      }
    }
    return new CommentOutbox(new ArrayList<>());
  }

  public void saveGroups(CommentOutbox groupState) {
    JSONObject page = new JSONObject();
    JSONArray array = new JSONArray();
    // groupState.storage is cast to a list of GroupSummary. Each group's members are nested as an
    // array of objects, using the same field names that parseGroups reads back.
    for (GroupSummary group : (List<GroupSummary>) groupState.storage) {
      JSONObject item = new JSONObject();
      JSONArray members = new JSONArray();
      for (MemberProfile member : (List<MemberProfile>) group.members) {
        JSONObject memberItem = new JSONObject();
        try {
          memberItem.put("user_id", member.userId);
          memberItem.put("username", member.username);
          memberItem.put("alias", member.alias);
          memberItem.put("role", member.role);
          memberItem.put("online", member.online);
        } catch (Exception ignored) {
        }
        members.put(memberItem);
      }
      try {
        item.put("id", group.id);
        item.put("name", group.name);
        item.put("logo_url", group.logoUrl);
        item.put("unread", group.unreadCount);
        item.put("pending_requests", group.pendingRequestCount);
        item.put("owner_id", group.ownerId);
        item.put("allow_member_invites", group.allowMemberInvites);
        item.put("members", members);
        item.put("last_message_at", group.lastMessageAt);
      } catch (Exception ignored) {
      }
      array.put(item);
    }
    try {
      page.put("groups", array);
    } catch (Exception ignored) {
    }
    // The saved-at time is written in the same edit as the JSON, so the two stay together.
    String json = page.toString();
    ((SharedPreferences) store.second).edit()
        .putString(store.sessionScopedKey("groups_page_json"), json == null ? "" : json)
        .putLong(store.sessionScopedKey("groups_page_saved_at"), System.currentTimeMillis())
        .apply();
  }

  public NotificationPage loadGroupMessages(int beforeId, String groupId) {
    // A null groupId throws on trim. The page size always evaluates to 20.
    Uri.Builder builder = Uri.parse("/api/groups").buildUpon()
        .appendPath(groupId.trim())
        .appendPath("messages")
        .appendQueryParameter("limit", String.valueOf(Math.max(1, 20)));
    // before_id is sent only when positive, so 0 loads the newest page. There is no success check,
    // so a reply without "messages" gives an empty page.
    if (beforeId > 0) builder.appendQueryParameter("before_id", String.valueOf(beforeId));
    JSONObject response = AgentApiClient.getJson(builder.build().toString(), store.getSessionId());
    return new NotificationPage(
        parseGroupMessages(response.optJSONArray("messages")),
        response.optBoolean("has_more", false),
        response.optInt("next_before_id", 0));
  }

  /**
   * Lists only pending requests. A null group id becomes an empty path segment. There is no
   * success check, and a missing "requests" array gives an empty list.
   */
  public ArrayList<JoinRequest> loadJoinRequests(String groupId) {
    String path = Uri.parse("/api/groups").buildUpon()
        .appendPath(groupId == null ? "" : groupId.trim())
        .appendPath("requests")
        .appendQueryParameter("status", "pending")
        .build()
        .toString();
    JSONObject response = AgentApiClient.getJson(path, store.getSessionId());
    ArrayList<JoinRequest> requests = new ArrayList<>();
    JSONArray array = response.optJSONArray("requests");
    if (array != null) {
      for (int index = 0; index < array.length(); index += 1) {
        JSONObject item = array.optJSONObject(index);
        if (item == null) continue;
        // Each field has an alternative key: id or request_id, user_id or from_user_id. The
        // username is the first non-blank of username, from_username and display_name, and is ""
        // when all are blank.
        int id = item.optInt("id", item.optInt("request_id", 0));
        int userId = item.optInt("user_id", item.optInt("from_user_id", 0));
        String username = firstNonBlank(
            item.optString("username"),
            item.optString("from_username"),
            item.optString("display_name"));
        String status = item.optString("status", "pending");
        requests.add(new JoinRequest(id, username, userId, status));
      }
    }
    return requests;
  }

  /**
   * Member ids that are null or not positive are dropped. A null group name throws on trim.
   */
  public GroupSummary createGroup(String groupName, ArrayList<Integer> memberUserIds, String logoBase64, String logoMime, String logoFilename)
      throws HttpErrorException, IOException, JSONException {
    JSONArray memberIds = new JSONArray();
    for (Integer memberId : memberUserIds) {
      if (memberId != null && memberId > 0) memberIds.put(memberId);
    }
    JSONObject payload = new JSONObject()
        .put("name", groupName.trim())
        .put("member_ids", memberIds);
    // Logo fields are sent only when image data is present. The type defaults to "image/jpeg" and
    // the name to "group-logo.jpg".
    if (logoBase64 != null && !logoBase64.trim().isEmpty()) {
      payload.put("logo_data", logoBase64);
      payload.put("logo_mime", logoMime == null ? "image/jpeg" : logoMime);
      payload.put("logo_filename", logoFilename == null ? "group-logo.jpg" : logoFilename);
    }
    JSONObject response = AgentApiClient.postJson("/api/groups", store.getSessionId(), payload);
    // Both a failed reply and a successful one without a "group" object end in
    // IllegalStateException.
    if (!response.optBoolean("success", false)) throw new IllegalStateException(response.optString("error", "Group was not created."));
    JSONObject groupJson = response.optJSONObject("group");
    if (groupJson == null) throw new IllegalStateException("Create group response did not include a group.");
    return GroupSummary.fromJson(groupJson);
  }

  public PendingResult updateGroupLogo(String groupId, String logoBase64, String logoMime, String logoFilename)
      throws HttpErrorException, IOException, JSONException {
    // Unlike createGroup, the logo fields are always sent, with empty data when logoBase64 is
    // null.
    JSONObject payload = new JSONObject()
        .put("action", "update_logo")
        .put("logo_data", logoBase64 == null ? "" : logoBase64)
        .put("logo_mime", logoMime == null ? "image/jpeg" : logoMime)
        .put("logo_filename", logoFilename == null ? "group-logo.jpg" : logoFilename);
    JSONObject response = AgentApiClient.patchJson(AppUtils.groupUrl(groupId), store.getSessionId(), payload);
    return parseGroupUpdate(response);
  }

  public PendingResult joinGroup(String groupId) throws HttpErrorException, IOException, JSONException {
    String path = Uri.parse("/api/groups").buildUpon()
        .appendPath(groupId == null ? "" : groupId.trim())
        .appendPath("join")
        .build()
        .toString();
    JSONObject response = AgentApiClient.postJson(path, store.getSessionId(), new JSONObject());
    if (!response.optBoolean("success", false)) throw new IllegalStateException(response.optString("error", "Join request was not sent."));
    // The status defaults to "member" when already_member is true and to "pending" otherwise. done
    // mirrors already_member and failed mirrors already_pending.
    String status = response.optString("status", response.optBoolean("already_member", false) ? "member" : "pending");
    PendingResult result = new PendingResult();
    result.value = com.google.android.gms.internal.play_billing.u1_2.b(status);
    result.done = response.optBoolean("already_member", false);
    result.failed = response.optBoolean("already_pending", false);
    return result;
  }

  public int moderateJoinRequest(int requestId, String groupId, boolean approve) throws HttpErrorException, IOException, JSONException {
    JSONObject payload = new JSONObject()
        .put("action", approve ? "approve" : "reject");
    // A negative request id is sent as 0. The return value is the reply's remaining pending count,
    // or 0 when absent.
    String path = Uri.parse("/api/groups").buildUpon()
        .appendPath(groupId == null ? "" : groupId.trim())
        .appendPath("requests")
        .appendPath(String.valueOf(Math.max(0, requestId)))
        .build()
        .toString();
    JSONObject response = AgentApiClient.patchJson(path, store.getSessionId(), payload);
    if (!response.optBoolean("success", false)) throw new IllegalStateException(response.optString("error", "Request moderation failed."));
    return response.optInt("pending", 0);
  }

  public com.google.android.gms.internal.play_billing.u1_2 loadGroupProfile(String groupId) {
    String path = Uri.parse("/api/groups").buildUpon()
        .appendPath(groupId == null ? "" : groupId.trim())
        .appendPath("profile")
        .build()
        .toString();
    JSONObject response = AgentApiClient.getJson(path, store.getSessionId());
    // Without a nested "group" object, the whole reply is parsed as the group.
    JSONObject groupJson = response.optJSONObject("group");
    if (groupJson == null) groupJson = response;
    else {
      try {
        // Copies the nested group through its text form, then adds the top-level members array and
        // pending_requests from pending_count when the group has none. The reply's own object is
        // left unchanged. If the copy fails, the plain nested group is used.
        groupJson = new JSONObject(groupJson.toString());
        JSONArray members = response.optJSONArray("members");
        if (members != null) groupJson.put("members", members);
        if (!groupJson.has("pending_requests")) groupJson.put("pending_requests", response.optInt("pending_count", 0));
      } catch (Exception ignored) {
        groupJson = response.optJSONObject("group");
      }
    }
    GroupSummary group = GroupSummary.fromJson(groupJson);
    JSONObject user = response.optJSONObject("user");
    // The top-level member_count is overridden by the nested group's value when a nested group
    // exists.
    int memberCount = response.optInt("member_count", 0);
    JSONObject responseGroup = response.optJSONObject("group");
    if (responseGroup != null) memberCount = responseGroup.optInt("member_count", memberCount);
    // Without a "user" object, the viewer falls back to id 0, status "guest" and role "visitor".
    return new com.google.android.gms.internal.play_billing.u1_2(
        group,
        memberCount,
        user == null ? 0 : user.optInt("id", 0),
        user == null ? "guest" : user.optString("status", "guest"),
        user == null ? "visitor" : user.optString("role", "visitor"));
  }

  /**
   * Sends with the caller's token instead of the store's session id. A null text throws on trim,
   * and a null client id is sent as "".
   */
  public ChatMessage3 sendGroupMessage(int quoteMessageId, String groupId, String text, String clientMessageId, String sessionToken)
      throws HttpErrorException, IOException, JSONException {
    JSONObject payload = new JSONObject()
        .put("text", text.trim())
        .put("client_message_id", clientMessageId == null ? "" : clientMessageId.trim());
    // A quote id is attached only when positive.
    if (quoteMessageId > 0) payload.put("quote_message_id", quoteMessageId);
    String path = Uri.parse("/api/groups").buildUpon()
        .appendPath(groupId != null ? groupId.trim() : "")
        .appendPath("messages")
        .build()
        .toString();
    JSONObject response = AgentApiClient.postJson(path, sessionToken, payload);
    if (!response.optBoolean("success", false)) throw new IllegalStateException(response.optString("error", "Group message was not sent."));
    JSONObject messageJson = response.optJSONObject("message");
    if (messageJson == null) throw new IllegalStateException("Group send response did not include a message.");
    return ChatMessage3.fromJson(messageJson);
  }

  /**
   * Events are handled in list order. Events that are null, have a timestamp of 0 or less, or have
   * a blank group_id are skipped and not counted.
   */
  public PendingSync applyGroupEvents(List<CacheEntry> events) {
    PendingSync result = new PendingSync(1);
    if (events == null || events.isEmpty()) return result;
    // Works on a copy of the cached groups. Message lists are loaded lazily into groupMessages, at
    // most once per group per batch, and written back only after the loop.
    ArrayList<GroupSummary> groups = new ArrayList<>((List<GroupSummary>) loadCachedGroups().storage);
    LinkedHashMap<String, CachedList> groupMessages = new LinkedHashMap<>();
    Set<String> replacedGroupMessages = new LinkedHashSet<>();
    boolean changed = false;
    for (CacheEntry envelope : events) {
      if (envelope == null || envelope.timestampMs <= 0L) continue;
      JSONObject payload = envelope.payload;
      String groupId = payload.optString("group_id", "").trim();
      if (groupId.isEmpty()) continue;
      // Both known event kinds are counted. Events with other titles reach the bare continue below
      // and are not counted.
      boolean increments = "group".equals(envelope.title) || "group_message".equals(envelope.title);
      if ("group".equals(envelope.title)) {
        if ("delete".equals(envelope.description)) {
          // Removes every cached entry with the id, iterating backwards so removals do not shift
          // unvisited indices.
          for (int i = groups.size() - 1; i >= 0; i -= 1) {
            if (groupId.equals(groups.get(i).id)) groups.remove(i);
          }
          groupMessages.remove(groupId);
          // Marks the group as deleted within this batch, so later message events for it are
          // counted but not applied, and its list is not written back.
          replacedGroupMessages.add(groupId);
          SharedPreferences preferences = (SharedPreferences) store.second;
          String cleanGroupId = groupId.trim();
          // The draft, cached messages and, if it matches, the active group id are cleared in one
          // edit.
          SharedPreferences.Editor editor = preferences.edit()
              .remove(store.sessionScopedKey("group_draft_" + AccountStore.sanitizeKeyPart(cleanGroupId)))
              .remove(store.sessionScopedKey("group_messages_" + AccountStore.sanitizeKeyPart(cleanGroupId)));
          if (!cleanGroupId.isEmpty()
              && cleanGroupId.equals(preferences.getString(store.sessionScopedKey("active_group_id"), ""))) {
            editor.remove(store.sessionScopedKey("active_group_id"));
          }
          editor.apply();
          result.removedIds.add(groupId);
        } else {
          JSONObject groupJson = payload.optJSONObject("group");
          if (groupJson == null) continue;
          int index = -1;
          for (int i = 0; i < groups.size(); i += 1) {
            if (groupId.equals(groups.get(i).id)) {
              index = i;
              break;
            }
          }
          GroupSummary previous = index >= 0 ? groups.get(index) : null;
          GroupSummary delta = GroupSummary.fromJson(groupJson);
          int unreadCount = delta.unreadCount;
          // The delta may omit counters. When neither unread key is present, the previous unread
          // count is kept, or 0 for a new group. Pending requests work the same way with three
          // possible keys.
          if (!groupJson.has("unread") && !groupJson.has("unread_count")) {
            unreadCount = previous == null ? 0 : previous.unreadCount;
          }
          int pendingRequests = delta.pendingRequestCount;
          if (!groupJson.has("pending_requests")
              && !groupJson.has("pending_request_count")
              && !groupJson.has("pending_count")) {
            pendingRequests = previous == null ? 0 : previous.pendingRequestCount;
          }
          // Members come only from the delta, so members missing from it are dropped. Previous
          // members are matched by user id.
          ArrayList<MemberProfile> mergedMembers = new ArrayList<>();
          for (MemberProfile member : (List<MemberProfile>) delta.members) {
            MemberProfile previousMember = null;
            if (previous != null) {
              for (MemberProfile candidate : (List<MemberProfile>) previous.members) {
                if (candidate.userId == member.userId) {
                  previousMember = candidate;
                  break;
                }
              }
            }
            // Keep a member shown online until a later update reports otherwise.
            mergedMembers.add(previousMember != null && previousMember.online && !member.online
                ? new MemberProfile(
                    member.userId,
                    member.username,
                    member.alias,
                    member.role,
                    true)
                : member);
          }
          String lastMessageAt = delta.lastMessageAt;
          // An empty last-message time in the delta keeps the previous one.
          if (lastMessageAt.isEmpty() && previous != null) lastMessageAt = previous.lastMessageAt;
          GroupSummary merged = new GroupSummary(
              delta.id,
              delta.name,
              delta.logoUrl,
              unreadCount,
              pendingRequests,
              delta.ownerId,
              delta.allowMemberInvites,
              mergedMembers,
              lastMessageAt);
          // A group that parses with a blank id is skipped before any change to the list, and the
          // event is not counted.
          if (merged.id.trim().isEmpty()) continue;
          // Known groups are replaced in place and new ones go to the front.
          if (index >= 0) groups.set(index, merged);
          else groups.add(0, merged);
          // A group re-sent later in the same batch accepts message events again.
          replacedGroupMessages.remove(groupId);
          result.addedIds.add(groupId);
        }
        changed = true;
      } else if ("group_message".equals(envelope.title)) {
        // Message events need a positive message_id. Otherwise they are skipped and not counted.
        int messageId = payload.optInt("message_id", 0);
        if (messageId <= 0) continue;
        if (replacedGroupMessages.contains(groupId)) increments = true;
        else {
          // The cached list is loaded only on the first event for a group and reused for later
          // events in the batch.
          CachedList list = groupMessages.get(groupId);
          if (list == null) {
            list = new CachedList(groupId, loadCachedGroupMessages(groupId));
            groupMessages.put(groupId, list);
          }
          List items = list.items;
          if ("delete".equals(envelope.description)) {
            for (int i = items.size() - 1; i >= 0; i -= 1) {
              if (((ChatMessage3) items.get(i)).messageId == messageId) items.remove(i);
            }
          } else {
            JSONObject messageJson = payload.optJSONObject("message");
            if (messageJson == null) continue;
            ChatMessage3 message = ChatMessage3.fromJson(messageJson);
            if (message.messageId <= 0) continue;
            int existingIndex = -1;
            for (int i = 0; i < items.size(); i += 1) {
              ChatMessage3 existing = (ChatMessage3) items.get(i);
              // A message matches an existing row by message id or by a shared non-empty client
              // id, so a server copy replaces the locally sent row instead of duplicating it.
              if (existing.messageId == message.messageId
                  || (!message.getClientMessageId().isEmpty()
                      && message.getClientMessageId().equals(existing.getClientMessageId()))) {
                existingIndex = i;
                break;
              }
            }
            if (existingIndex >= 0) items.set(existingIndex, message);
            else items.add(message);
          }
          list.dirty = true;
          result.addedIds.add(groupId);
        }
      } else continue;
      // Each counted event adds one to pendingCount and its timestamp to items. Events cut short
      // by a continue inside a branch are not counted.
      if (increments) {
        result.pendingCount += 1;
        result.items.add(envelope.timestampMs);
      }
    }
    // Groups are written once, and only if a group event changed them.
    if (changed) {
      saveGroups(new CommentOutbox(groups));
      result.dirty = true;
    }
    for (CachedList list : groupMessages.values()) {
      if (list.dirty && !replacedGroupMessages.contains(list.key)) {
        while (list.items.size() > 200) list.items.remove(0);
        saveGroupMessages(list.key, list.items);
      }
    }
    return result;
  }

  /**
   * Mirrors applyGroupEvents for AI chat. Events that are null, have a timestamp of 0 or less, or
   * have a blank conversation_id are skipped, and each handled event adds one to pendingCount and
   * its timestamp to items.
   */
  public PendingSync applyChatEvents(List<CacheEntry> events) {
    PendingSync result = new PendingSync(0);
    if (events == null || events.isEmpty()) return result;
    ArrayList<ChatRef> conversations = loadConversations();
    LinkedHashMap<String, List<AiMessageRef>> messagesByConversation = new LinkedHashMap<>();
    Set<String> touchedConversations = new LinkedHashSet<>();
    for (CacheEntry envelope : events) {
      if (envelope == null || envelope.timestampMs <= 0L) continue;
      JSONObject payload = envelope.payload;
      String conversationId = payload.optString("conversation_id", "").trim();
      if (conversationId.isEmpty()) continue;
      if ("conversation".equals(envelope.title)) {
        // A deletion removes the list entry, the active id if it matches, the stored messages and
        // any buffered edits, so nothing for this conversation is written back at the end of the
        // batch.
        if ("delete".equals(envelope.description)) {
          removeConversation(conversationId, conversations);
          if (conversationId.equals(store.getActiveChatConversationId())) store.setActiveChatConversationId("");
          store.clearChatMessages(conversationId);
          messagesByConversation.remove(conversationId);
          touchedConversations.remove(conversationId);
          result.removedIds.add(conversationId);
          result.dirty = true;
        } else {
          JSONObject conversationJson = payload.optJSONObject("conversation");
          if (conversationJson == null) continue;
          // The id may arrive as id or conversation_id. updatedAt is reformatted by
          // formatUpdatedAt, and the count may arrive as message_count or messages_count.
          String id = conversationJson.optString("id", conversationJson.optString("conversation_id", ""));
          String title = conversationJson.optString("title", "New Conversation");
          String updatedAt = formatUpdatedAt(conversationJson.optString(
              "updated_at", conversationJson.optString("created_at", "")));
          int messageCount = conversationJson.optInt("message_count", conversationJson.optInt("messages_count", 0));
          ChatRef conversation = new ChatRef(messageCount, id, title, updatedAt);
          // Only server ids are stored. The old entry is removed and the new one put first, but
          // the batch is marked dirty either way.
          if (isServerId(id)) {
            removeConversation(id, conversations);
            conversations.add(0, conversation);
          }
          result.dirty = true;
        }
      } else if ("chat_message".equals(envelope.title)) {
        // Messages are loaded once per conversation and edited in memory, then saved once after
        // the loop.
        List<AiMessageRef> messages = messagesByConversation.get(conversationId);
        if (messages == null) {
          messages = new ArrayList<>(loadMessages(conversationId));
          messagesByConversation.put(conversationId, messages);
        }
        int messageId = payload.optInt("message_id", 0);
        if ("delete".equals(envelope.description)) {
          // A deletion removes every message with that server id. A message_id of 0 or less
          // deletes nothing but still counts the event.
          if (messageId > 0) {
            for (int i = messages.size() - 1; i >= 0; i -= 1) {
              if (messages.get(i).serverId == messageId) messages.remove(i);
            }
          }
        } else {
          JSONObject messageJson = payload.optJSONObject("message");
          if (messageJson == null) continue;
          // A message without its own id gets "delta-" plus the event timestamp, which keeps ids
          // from different events apart.
          upsertMessage(messages, parseMessage("delta-" + envelope.timestampMs, messageJson));
        }
        touchedConversations.add(conversationId);
        result.addedIds.add(conversationId);
      } else continue;
      result.pendingCount += 1;
      result.items.add(envelope.timestampMs);
    }
    // The conversation list is written only when a conversation event changed it.
    if (result.dirty) saveConversations(conversations);
    for (String conversationId : touchedConversations) {
      List<AiMessageRef> messages = messagesByConversation.get(conversationId);
      if (messages != null) {
        while (messages.size() > 200) messages.remove(0);
      }
      saveMessages(conversationId, messages);
    }
    return result;
  }

  /**
   * Applies one live message. The fallback id is "server-live". upsertMessage is false only for
   * blank content, in which case nothing is saved.
   */
  public void applyServerMessage(String conversationId, JSONObject serverMessage) {
    if (conversationId == null || conversationId.trim().isEmpty()) return;
    ArrayList<AiMessageRef> messages = loadMessages(conversationId);
    AiMessageRef serverRef = parseMessage("server-live", serverMessage);
    if (upsertMessage(messages, serverRef)) {
      while (messages.size() > 200) messages.remove(0);
      saveMessages(conversationId, messages);
    }
  }

  /**
   * Adds a local notice with an "event-" id, server id 0, voice model "system" and not mine. It
   * then touches the conversation with no first message, so the title stays and the entry moves to
   * the front.
   */
  public void appendSystemMessage(String conversationId, String text) {
    String safeText = text == null ? "" : text.trim();
    if (conversationId == null || conversationId.trim().isEmpty() || safeText.isEmpty()) return;
    ArrayList<AiMessageRef> messages = loadMessages(conversationId);
    String time = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date());
    messages.add(new AiMessageRef(
        "event-" + System.currentTimeMillis(), 0, false, safeText, time, "system", false, "", "", null));
    saveMessages(conversationId, messages);
    touchConversation(messages.size(), conversationId, null);
  }

  /**
   * Clears the queued flag on the user's own queued messages with the given client id. It saves
   * only if at least one matched.
   */
  public void markMessageSent(String conversationId, String clientMessageId) {
    String clientId = clientMessageId == null ? "" : clientMessageId.trim();
    if (conversationId == null || conversationId.trim().isEmpty() || clientId.isEmpty()) return;
    ArrayList<AiMessageRef> messages = loadMessages(conversationId);
    ArrayList<AiMessageRef> updated = new ArrayList<>();
    boolean changed = false;
    for (AiMessageRef message : messages) {
      if (message.mine && message.queued && clientId.equals(message.clientMessageId)) {
        updated.add(withQueued(message, false));
        changed = true;
      } else updated.add(message);
    }
    if (changed) saveMessages(conversationId, updated);
  }

  /**
   * Stored through the store, and skipped when the token is not the current account.
   */
  public void saveLatestInvitation(String activationToken, InviteCode invitation) {
    if (!isCurrentAccount(activationToken)) return;
    store.setLatestInvitationJson(activationToken, invitation.toJson().toString());
  }

  /**
   * Copies each top-level entry of source into target, overwriting same-named keys. Blank keys are
   * skipped, as are entries whose put throws. A null source or an empty object changes nothing.
   */
  public static void copyFields(JSONObject target, JSONObject source) {
    if (source == null) return;
    JSONArray names = source.names();
    if (names == null) return;
    for (int i = 0; i < names.length(); i += 1) {
      String key = names.optString(i, "");
      if (key.trim().isEmpty()) continue;
      try {
        target.put(key, source.opt(key));
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * The type is normalized, e.g. "ZH" becomes "chinese" and null becomes "". A put failure leaves
   * a partially filled payload.
   */
  public static JSONObject buildTypedPayload(String languageCode, JSONObject data) {
    JSONObject payload = new JSONObject();
    try {
      payload.put("type", normalizeLanguage(languageCode));
      payload.put("data", data);
    } catch (Exception ignored) {
    }
    return payload;
  }

  /**
   * Values are trimmed, and blanks and repeats are dropped while first-seen order is kept, e.g. ["
   * a", "b", "a", ""] gives [a, b].
   */
  public static ArrayList<String> parseStringList(JSONArray array) {
    ArrayList<String> values = new ArrayList<>();
    if (array == null) return values;
    for (int i = 0; i < array.length(); i += 1) {
      String value = array.optString(i, "").trim();
      if (!value.isEmpty() && !values.contains(value)) values.add(value);
    }
    return values;
  }

  /**
   * Runs of whitespace collapse to one space. Titles longer than 48 characters become the first 45
   * plus "...", 48 in total. Blank or null input gives the default title.
   */
  public static String truncateTitle(String message) {
    String clean = message == null ? "New Conversation" : message.trim().replaceAll("\\s+", " ");
    if (clean.isEmpty()) return "New Conversation";
    return clean.length() > 48 ? clean.substring(0, 45) + "..." : clean;
  }

  /**
   * Drops every cached conversation whose id is not a server id and clears its stored messages.
   * The list is rewritten only if something was removed.
   */
  public void pruneLocalConversations() {
    ArrayList<ChatRef> conversations = loadConversations();
    ArrayList<ChatRef> kept = new ArrayList<>();
    String activeId = store.getActiveChatConversationId();
    boolean removedAny = false;
    boolean removedActive = false;
    for (ChatRef conversation : conversations) {
      String conversationId = conversation.id;
      if (isServerId(conversationId)) {
        kept.add(conversation);
        continue;
      }
      removedAny = true;
      store.clearChatMessages(conversationId);
      if (conversationId.equals(activeId)) removedActive = true;
    }
    if (removedAny) saveConversations(kept);
    // The active id and draft are also cleared when the active id itself is local, even if no such
    // conversation was cached.
    if (removedActive || (activeId != null && !activeId.trim().isEmpty() && !isServerId(activeId))) {
      store.setActiveChatConversationId("");
      store.setChatDraft("");
    }
  }

  public ArrayList<TrimmedLabel> loadBlockedUsers() {
    JSONObject response = AgentApiClient.getJson("/api/safety/blocks", store.getSessionId());
    // requireOk throws on a failed reply, using its error or message text.
    requireOk("Blocked users could not be loaded.", response);
    JSONArray array = response.optJSONArray("blocked_users");
    ArrayList<TrimmedLabel> users = new ArrayList<>();
    if (array == null) return users;
    for (int index = 0; index < array.length(); index += 1) {
      JSONObject item = array.optJSONObject(index);
      TrimmedLabel user = null;
      if (item != null) {
        // Entries need a positive id, from id or user_id, and a non-blank username. Others are
        // skipped.
        int userId = item.optInt("id", item.optInt("user_id", 0));
        String username = item.optString("username", "").trim();
        if (userId > 0 && !username.isEmpty()) user = new TrimmedLabel(userId, username);
      }
      if (user != null) users.add(user);
    }
    return users;
  }

  /**
   * Ids of zero or less are rejected before any request.
   */
  public LocalizedStrings unblockUser(int userId) throws HttpErrorException, IOException, JSONException {
    if (userId <= 0) throw new IllegalArgumentException("A valid user is required.");
    JSONObject payload = new JSONObject().put("user_id", userId);
    // DELETE with a JSON body goes through the lower-level sendRequest, and the raw reply text is
    // parsed here. A non-JSON body throws JSONException.
    String body = AgentApiClient.sendRequest(
        "DELETE", "/api/safety/blocks", payload, store.getSessionId(), 10000, false, null);
    JSONObject response = new JSONObject(body);
    requireOk("This user could not be unblocked.", response);
    // The returned id falls back to the requested one.
    int unblockedUserId = response.optInt("blocked_user_id", userId);
    return new LocalizedStrings(unblockedUserId);
  }

  public CountAndFlag blockUser(int userId) throws HttpErrorException, IOException, JSONException {
    if (userId <= 0) throw new IllegalArgumentException("A valid user is required.");
    JSONObject response = AgentApiClient.postJson(
        "/api/safety/blocks", store.getSessionId(), new JSONObject().put("user_id", userId));
    requireOk("This user could not be blocked.", response);
    // A repeated block is reported through the duplicate flag and is not treated as an error.
    return new CountAndFlag(response.optInt("blocked_user_id", userId), response.optBoolean("duplicate", false));
  }

  public AgentSettings reportContent(int contentId, String contentType, String reason, String details)
      throws HttpErrorException, IOException, JSONException {
    // Type and reason are lowercased with Locale.ROOT, so case differences pass the allow-list
    // check. Null values throw.
    String targetType = contentType.trim().toLowerCase(Locale.ROOT);
    String reportReason = reason.trim().toLowerCase(Locale.ROOT);
    if (!ReportTypes.TARGET_TYPES.contains(targetType)
        || !ReportTypes.REPORT_REASONS.contains(reportReason)
        || contentId <= 0) {
      throw new IllegalArgumentException("A valid report target and reason are required.");
    }
    // Details are trimmed and cut to 1000 characters.
    String cleanDetails = details.trim();
    JSONObject payload = new JSONObject()
        .put("content_type", targetType)
        .put("content_id", contentId)
        .put("reason", reportReason)
        .put("details", cleanDetails.length() > 1000 ? cleanDetails.substring(0, 1000) : cleanDetails);
    JSONObject response = AgentApiClient.postJson("/api/safety/report", store.getSessionId(), payload);
    requireOk("This report could not be submitted.", response);
    JSONObject report = response.optJSONObject("report");
    // The duplicate flag is read from the nested report when present, otherwise from the reply
    // itself.
    JSONObject value = report == null ? response : report;
    return new AgentSettings(value.optBoolean("duplicate", false));
  }

  public FlagPair loadSpeechStatus() {
    // refresh=1 is always sent. A failed reply or a missing services object gives false for both
    // services instead of an exception, though network errors from getJson still propagate.
    JSONObject response = AgentApiClient.getJson("/api/speech/status?refresh=1", store.getSessionId());
    JSONObject services = response.optJSONObject("services");
    if (!response.optBoolean("success", false) || services == null) return new FlagPair(false, false);
    JSONObject stt = services.optJSONObject("stt");
    JSONObject tts = services.optJSONObject("tts");
    return new FlagPair(
        stt != null && stt.optBoolean("available", false),
        tts != null && tts.optBoolean("available", false));
  }

  /**
   * Reads under a key from shortHash of the current session id, so another account's cache is not
   * returned. Missing or unreadable data gives an empty state that still carries the stored
   * saved-at time.
   */
  public NotificationState loadCachedNotifications() {
    String activationToken = store.getSessionId();
    String json = ((SharedPreferences) store.second)
        .getString("notifications_json_" + AccountStore.shortHash(activationToken), "");
    if (json != null && !json.trim().isEmpty()) {
      try {
        NotificationPage page = NotificationPage.fromJson(new JSONObject(json));
        return new NotificationState((ArrayList) page.notifications, page.nextCursor, page.hasMore,
            store.getNotificationsSavedAt(activationToken));
      } catch (Exception ignored) {
        return new NotificationState(new ArrayList<>(), 0, false, store.getNotificationsSavedAt(activationToken));
      }
    }
    return new NotificationState(new ArrayList<>(), 0, false, store.getNotificationsSavedAt(activationToken));
  }

  public NotificationPage loadNotifications(int beforeId) {
    // The page size always evaluates to 12, and every request carries mark_read=1. before_id is
    // added only when positive.
    Uri.Builder builder = Uri.parse("/api/notifications").buildUpon()
        .appendQueryParameter("limit", String.valueOf(Math.max(1, Math.min(50, 12))))
        .appendQueryParameter("mark_read", "1");
    if (beforeId > 0) builder.appendQueryParameter("before_id", String.valueOf(beforeId));
    return NotificationPage.fromJson(AgentApiClient.getJson(builder.build().toString(), store.getSessionId()));
  }

  /**
   * The list is untyped and each item is cast to NotificationModel. Null items are skipped, and
   * any failure abandons the whole save.
   */
  public void saveNotifications(ArrayList notifications, int nextCursor, boolean hasMore) {
    try {
      JSONArray array = new JSONArray();
      if (notifications != null) {
        for (Object item : notifications) {
          NotificationModel notification = (NotificationModel) item;
          if (notification != null) array.put(notification.toJson());
        }
      }
      JSONObject page = new JSONObject()
          .put("success", true)
          .put("notifications", array)
          .put("next_cursor", nextCursor > 0 ? Integer.valueOf(nextCursor) : JSONObject.NULL)
          .put("has_more", hasMore);
      store.saveNotificationsJson(store.getSessionId(), page.toString());
    } catch (Exception ignored) {
    }
  }

  public void saveProfile(String activationToken, UserProfile profile) {
    // Fields are read before the account check, so a null profile throws even for a non-current
    // token.
    String lastName = profile.lastName;
    String firstName = profile.firstName;
    String email = profile.email;
    if (!isCurrentAccount(activationToken)) return;
    JSONObject json = new JSONObject();
    try {
      json.put("id", profile.id)
          .put("username", profile.username)
          .put("email", email)
          .put("avatar_url", profile.avatarUrl)
          .put("first_name", firstName)
          .put("last_name", lastName)
          .put("email_confirmed", profile.emailConfirmed)
          .put("needs_email_confirmation", profile.needsEmailConfirmation);
    } catch (Exception ignored) {
    }
    String serialized = json.toString();
    SharedPreferences preferences = (SharedPreferences) store.second;
    String accountKey = AccountStore.shortHash(activationToken);
    // Three separate edits: the JSON with its saved-at time, the email through the store, then
    // first and last names trimmed under appendUserHash keys. uploadAvatar reads those per-field
    // keys when no JSON profile is cached.
    preferences.edit()
        .putString(Strings.concat("profile_account_json_", accountKey), serialized == null ? "" : serialized)
        .putLong(Strings.concat("profile_account_saved_at_", accountKey), System.currentTimeMillis())
        .apply();
    store.setProfileEmail(activationToken, email);
    preferences.edit()
        .putString(AccountStore.appendUserHash("profile_first_name", activationToken), firstName == null ? "" : firstName.trim())
        .apply();
    preferences.edit()
        .putString(AccountStore.appendUserHash("profile_last_name", activationToken), lastName != null ? lastName.trim() : "")
        .apply();
  }

  public UserProfile uploadAvatar(UploadSpec avatar) throws HttpErrorException, IOException, JSONException {
    String activationToken = requireSignedInUser();
    // A multipart upload with no text fields and one file part.
    JSONObject response = AgentApiClient.postFormData(
        "/api/user/avatar", Collections.EMPTY_MAP, Collections.singletonList(avatar), activationToken, 10000);
    if (!response.optBoolean("success", false)) {
      throw new IllegalStateException(response.optString("error", "Avatar upload failed."));
    }
    String avatarUrl = cleanField(response.optString("avatar_url", ""));
    // A success reply without an avatar URL is treated as a failure.
    if (avatarUrl.isEmpty()) {
      throw new IllegalStateException("Avatar upload finished without a URL.");
    }
    ensureAccountUnchanged(activationToken);
    UserProfile cached = (UserProfile) loadCachedProfile(activationToken).value;
    UserProfile updated;
    // With no cached profile, a minimal one is built from the per-field keys, with id 0, an empty
    // username and both confirmation flags false.
    if (cached == null) {
      SharedPreferences preferences = (SharedPreferences) store.second;
      String email = preferences.getString(AccountStore.appendUserHash("profile_email", activationToken), "");
      String firstName = preferences.getString(AccountStore.appendUserHash("profile_first_name", activationToken), "");
      String lastName = preferences.getString(AccountStore.appendUserHash("profile_last_name", activationToken), "");
      updated = new UserProfile(0, "", email, avatarUrl, firstName, lastName, false, false);
    } else {
      // Only the avatar URL changes on a cached profile.
      updated = new UserProfile(cached.id, cached.username, cached.email, avatarUrl,
          cached.firstName, cached.lastName, cached.emailConfirmed, cached.needsEmailConfirmation);
    }
    saveProfile(activationToken, updated);
    return updated;
  }

  /**
   * Writes the page as JSON with success=true next to its saved-at time, under keys from shortHash
   * of the token. A non-current token writes nothing.
   */
  public void saveInvitations(String activationToken, InvitationPage page) {
    if (!isCurrentAccount(activationToken)) return;
    JSONArray array = new JSONArray();
    for (InviteCode invitation : (List<InviteCode>) page.invitations) array.put(invitation.toJson());
    JSONObject json = new JSONObject();
    try {
      json.put("success", true)
          .put("invitations", array)
          .put("limit", page.limit)
          .put("offset", page.offset)
          .put("next_offset", page.nextOffset)
          .put("has_more", page.hasMore);
    } catch (Exception ignored) {
    }
    String serialized = json.toString();
    String accountKey = AccountStore.shortHash(activationToken);
    ((SharedPreferences) store.second).edit()
        .putString(Strings.concat("invitations_json_", accountKey), serialized == null ? "" : serialized)
        .putLong(Strings.concat("invitations_saved_at_", accountKey), System.currentTimeMillis())
        .apply();
  }

  public ArrayList<GroupOption> loadInviteGroups() {
    String activationToken = requireSignedInUser();
    // There is no success check, and the account is re-checked before parsing.
    JSONArray array = AgentApiClient.getJson("/api/invite/groups", activationToken).optJSONArray("groups");
    ensureAccountUnchanged(activationToken);
    ArrayList<GroupOption> groups = new ArrayList<>();
    if (array != null) {
      for (int index = 0; index < array.length(); index += 1) {
        JSONObject item = array.optJSONObject(index);
        if (item == null) continue;
        String groupId = cleanField(item.optString("id", ""));
        String name = cleanField(item.optString("name", ""));
        // Only ids of 1 to 128 safe characters with a non-blank name are kept.
        if (groupId.matches("[A-Za-z0-9_-]{1,128}") && !name.isEmpty()) groups.add(new GroupOption(groupId, name));
      }
    }
    return groups;
  }

  /**
   * Maps language aliases to full names: "zh" or "chinese_simplified" give "chinese", "ja" gives
   * "japanese", "en" gives "english", "yue" gives "cantonese". Other values are returned trimmed
   * and lowercased, and null gives "".
   */
  public static String normalizeLanguage(String languageCode) {
    if (languageCode == null) return "";
    String normalized = languageCode.trim().toLowerCase(Locale.ROOT);
    if ("zh".equals(normalized)
        || "chinese_simplified".equals(normalized)) return "chinese";
    if ("ja".equals(normalized)) return "japanese";
    if ("en".equals(normalized)) return "english";
    if ("yue".equals(normalized)) return "cantonese";
    return normalized;
  }

  public CountAndFlag syncResult(RoundResult result) throws HttpErrorException, IOException, JSONException {
    JSONObject payload = result.toJson();
    // The posted payload is the result's own JSON, with a 30-second timeout.
    JSONObject response = AgentApiClient.postWithTimeout(
        "/api/games/result", payload, store.getSessionId(), 30_000);
    requireSuccess("Could not sync this result.", response);
    int resultId = response.optInt("result_id", 0);
    boolean reused = response.optBoolean("reused", false);
    CountAndFlag syncResult = new CountAndFlag(resultId, reused);
    // A second copy of the result is marked synced with the server id and reused flag, for the
    // local cache.
    JSONObject synced = result.toJson()
        .put("synced", true)
        .put("result_id", resultId)
        .put("reused", reused);
    String rawResultId = result.clientResultId;
    String clientResultId = rawResultId == null ? "" : rawResultId.trim();
    ArrayList<RoundResult> outbox = loadResultOutbox();
    // Removes every outbox entry with the same trimmed client id, backwards so indices stay valid,
    // then rewrites the outbox.
    for (int index = outbox.size() - 1; index >= 0; index -= 1) {
      if (outbox.get(index).clientResultId.equals(clientResultId)) outbox.remove(index);
    }
    saveResultOutbox(outbox);
    // The synced copy is cached as "result_" plus the trimmed client id, e.g. "result_r1".
    store.writeGameCache(store.getSessionId(), "result_" + (rawResultId != null ? rawResultId.trim() : ""), synced.toString());
    return syncResult;
  }

  public int shareResultToPosts(int resultId, String caption)
      throws HttpErrorException, IOException, JSONException {
    JSONObject payload = new JSONObject().put("result_id", resultId);
    // The caption is sent only when non-blank. The returned post id is 0 if absent.
    if (caption != null && !caption.trim().isEmpty()) payload.put("message", caption.trim());
    JSONObject response = AgentApiClient.postWithTimeout(
        "/api/games/share/post", payload, store.getSessionId(), 30_000);
    requireSuccess("Could not share this result to Posts.", response);
    return response.optInt("post_id", 0);
  }

  public List<TokenInfo> loadRecentGameHistory(String dmId, String game) {
    // A blank dm id returns an empty immutable list without a request.
    if (dmId == null || dmId.trim().isEmpty()) return Collections.emptyList();
    JSONObject response = AgentApiClient.getJson(Uri.parse("/api/games/history").buildUpon()
        .appendQueryParameter("dm_id", dmId.trim())
        .appendQueryParameter("game", normalizeGame(game))
        .appendQueryParameter(
            "limit",
            String.valueOf(Math.max(1, Math.min(20, 5))))
        .build()
        .toString(), store.getSessionId());
    requireSuccess("Could not load recent game history.", response);
    JSONArray array = response.optJSONArray("results");
    ArrayList<TokenInfo> history = new ArrayList<>();
    if (array == null) return history;
    for (int index = 0; index < array.length(); index += 1) {
      JSONObject item = array.optJSONObject(index);
      JSONObject languages = item == null ? null : item.optJSONObject("languages");
      // Non-object entries are skipped. Missing language info gives empty strings.
      TokenInfo entry = item == null ? null : new TokenInfo(
          item.optString("game", "blossom"),
          item.optInt("score", 0),
          item.optDouble("accuracy", 0.0),
          item.optInt("correct", 0),
          item.optInt("total", 0),
          languages == null ? "" : languages.optString("question", ""),
          languages == null ? "" : languages.optString("answer", ""));
      if (entry != null) history.add(entry);
    }
    return history;
  }

  public ValuePair startSharedChallenge(String token)
      throws HttpErrorException, IOException, JSONException {
    // A blank token is rejected before any request.
    String shareToken = token == null ? "" : token.trim();
    if (shareToken.isEmpty()) {
      throw new IllegalArgumentException("This shared challenge is missing its play token.");
    }
    JSONObject response = AgentApiClient.postWithTimeout(
        "/api/games/share/start",
        new JSONObject().put("token", shareToken),
        store.getSessionId(),
        30_000);
    requireSuccess("Could not start this shared challenge.", response);
    JSONObject languages = response.optJSONObject("default_languages");
    String roomId = response.optString("room_id", "");
    String returnedToken = response.optString("share_token", shareToken);
    int resultId = response.optInt("result_id", 0);
    String game = response.optString("game", "");
    // Languages default to English for both sides when the reply lacks default_languages.
    String questionLanguage = languages == null ? "en" : languages.optString("question", "en");
    String answerLanguage = languages == null ? "en" : languages.optString("answer", "en");
    String cleanRoomId = roomId == null ? "" : roomId.trim();
    String cleanToken = returnedToken == null ? "" : returnedToken.trim();
    String cleanGame = game == null ? "" : game.trim().toLowerCase(Locale.ROOT);
    ValuePair challenge = null;
    // A usable challenge needs a room id, a token (falling back to the one sent) and a game of
    // blossom or syntaxkata. Otherwise the reply counts as incomplete.
    if (!cleanRoomId.isEmpty() && !cleanToken.isEmpty()) {
      String gameKey = cleanGame.trim().toLowerCase(Locale.ROOT);
      if ("blossom".equals(gameKey) || "syntaxkata".equals(gameKey)) {
        challenge = new ValuePair(resultId, cleanRoomId, cleanGame, questionLanguage, answerLanguage);
      }
    }
    if (challenge == null) {
      throw new IllegalStateException("The shared challenge response was incomplete.");
    }
    return challenge;
  }

  public GameSession prepareGameRound(
      GameConfig config,
      String questionLanguage,
      String answerLanguage,
      boolean fresh) throws ChatException, HttpErrorException, IOException, JSONException {
    // Missing languages default to English questions with Japanese answers, and the same defaults
    // feed the cache key.
    String question = orDefault(questionLanguage, "en");
    String answer = orDefault(answerLanguage, "ja");
    String cacheKey = deckCacheKey(config, question, answer);
    String groupId = config.groupId;
    String dmId = config.dmId;
    int roundCount = config.roundCount;
    GameSession deck = null;
    long cachedAt = 0L;
    String cachedJson = store.readGameCache(store.getSessionId(), cacheKey);
    if (cachedJson != null && !cachedJson.trim().isEmpty()) {
      try {
        GameSession stored = GameSession.fromJson(new JSONObject(cachedJson));
        // The cached rounds are reused with the room that was passed in.
        deck = new GameSession(config, (String) stored.questionLanguage, (String) stored.answerLanguage,
            (List) stored.blossomRounds, (List) stored.syntaxRounds, (List) stored.disturbanceTerms,
            (List) stored.baseWords);
        // The deck's age comes from the cache file's modification time. It is 0 when the file is
        // absent or the cached JSON failed to parse.
        File cacheFile = store.gameCacheFile(store.getSessionId(), cacheKey);
        cachedAt = cacheFile.isFile() ? Math.max(0L, cacheFile.lastModified()) : 0L;
      } catch (Exception ignored) {
        deck = null;
        cachedAt = 0L;
      }
    }
    // 604800000 ms is 7 × 24 × 3600 × 1000, seven days. A cached deck is reused only if fresh is
    // false and it is at most that old. Otherwise a new deck is built and the rewritten file
    // restarts the window.
    if (!fresh && deck != null && cachedAt > 0L
        && System.currentTimeMillis() - cachedAt <= 604800000L) {
      return deck;
    }
    if ("syntaxkata".equals(config.gameType)) {
      // Both game types check AI permission before contacting the server.
      AiConsent.requireAiPermission();
      // exact_count asks for the room's round count. A group id takes precedence over a DM id, and
      // each request allows 180 seconds.
      JSONObject harvestPayload = new JSONObject()
          .put("question_language", question)
          .put("answer_language", answer)
          .put("exact_count", roundCount);
      if (!groupId.isEmpty()) harvestPayload.put("group_id", groupId);
      else if (!dmId.isEmpty()) harvestPayload.put("dm_id", dmId);
      JSONObject harvest = AgentApiClient.postWithTimeout(
          "/api/games/syntaxkata/harvest", harvestPayload, store.getSessionId(), 180_000);
      requireSuccess("EchoMind could not prepare sentence practice.", harvest);
      JSONArray sentences = harvest.optJSONArray("sentences");
      if (sentences == null || sentences.length() == 0) {
        throw new IllegalStateException("No practice sentences were returned.");
      }
      JSONObject tokenization = AgentApiClient.postWithTimeout("/api/games/syntaxkata/tokenize",
          new JSONObject().put("question_language", question)
              .put("answer_language", answer)
              .put("sentences", sentences),
          store.getSessionId(), 180_000);
      requireSuccess("EchoMind could not tokenize the sentence round.", tokenization);
      ArrayList<TokenQuestion> pairs = new ArrayList<>();
      JSONArray rawPairs = tokenization.optJSONArray("pairs");
      if (rawPairs != null) {
        // Tokenized pairs are kept only if both token lists are non-empty, and at most roundCount
        // of them.
        for (int i = 0; i < rawPairs.length() && pairs.size() < roundCount; i += 1) {
          JSONObject item = rawPairs.optJSONObject(i);
          if (item == null) continue;
          TokenQuestion pair = TokenQuestion.fromJson(item);
          if (!pair.questionTokens.isEmpty() && !pair.answerTokens.isEmpty()) pairs.add(pair);
        }
      }
      if (pairs.isEmpty()) {
        throw new IllegalStateException("No playable sentence pairs were returned.");
      }
      deck = new GameSession(config, question, answer, null, pairs, null, null);
    } else {
      AiConsent.requireAiPermission();
      ArrayList<String> words = new ArrayList<>((List<String>) config.baseWords);
      // Base words come from the room. Only DM or group rooms with none ask the seeds endpoint.
      if (words.isEmpty() && (!dmId.isEmpty() || !groupId.isEmpty())) {
        // The seed limit is max(10, rounds) capped at 50: 5 rounds ask for 10, 30 ask for 30, 80
        // ask for 50.
        int seedCount = Math.max(10, roundCount);
        Uri.Builder seedUrl = Uri.parse("/api/games/seeds").buildUpon()
            .appendQueryParameter("limit", String.valueOf(Math.max(1, Math.min(50, seedCount))))
            .appendQueryParameter("fresh", "0");
        if (groupId != null && !groupId.trim().isEmpty()) seedUrl.appendQueryParameter("group_id", groupId.trim());
        else if (!dmId.trim().isEmpty()) seedUrl.appendQueryParameter("dm_id", dmId.trim());
        JSONObject seedResponse = AgentApiClient.getJson(seedUrl.build().toString(), store.getSessionId());
        if (seedResponse.optBoolean("success", false)) words.addAll(parseStringList(seedResponse.optJSONArray("words")));
      }
      // Still empty after the seed request means the built-in words are used.
      if (words.isEmpty()) Collections.addAll(words, SEED_WORDS);
      JSONObject generation = AgentApiClient.postWithTimeout(
          "/api/games/generate",
          new JSONObject()
              .put("question_language", question)
              .put("answer_language", answer)
              .put("words", new JSONArray(words))
              .put("base_words", new JSONArray(words))
              .put("count", roundCount)
              .put("room_id", config.sessionId)
              .put("reuse", fresh ? "force_new" : "auto"),
          store.getSessionId(), 180_000);
      requireSuccess("EchoMind could not prepare the vocabulary round.", generation);
      JSONObject raw = generation.optJSONObject("words");
      JSONArray disturbanceArray = generation.optJSONArray("disturbance_terms");
      ArrayList<WordPair> pairs = new ArrayList<>();
      if (raw != null) {
        Iterator<String> keys = raw.keys();
        // Each key of "words" is a question and its "answer" field the reply. Entries with a blank
        // side are skipped, and at most roundCount pairs are taken.
        while (keys.hasNext() && pairs.size() < roundCount) {
          String word = keys.next();
          JSONObject item = raw.optJSONObject(word);
          String wordAnswer = item == null ? "" : item.optString("answer", "").trim();
          if (!word.trim().isEmpty() && !wordAnswer.isEmpty()) pairs.add(new WordPair(word.trim(), wordAnswer));
        }
      }
      if (pairs.isEmpty()) {
        throw new IllegalStateException("No playable vocabulary pairs were returned.");
      }
      ArrayList<String> base = parseStringList(generation.optJSONArray("base_words"));
      // Base words fall back to the words that were sent.
      if (base.isEmpty()) base.addAll(words);
      ArrayList<String> disturbance = parseStringList(disturbanceArray);
      deck = new GameSession(config, question, answer, pairs, null, disturbance, base);
    }
    String sessionId = store.getSessionId();
    String deckKey = deckCacheKey(config, question, answer);
    // The deck is cached under the same key that was read. A serialization error stops filling the
    // cache object, but it is still written with whatever was put before the error.
    JSONObject cache = new JSONObject();
    try {
      cache.put("room", ((GameConfig) deck.room).toJson());
      cache.put("question_language", (String) deck.questionLanguage);
      cache.put("answer_language", (String) deck.answerLanguage);
      JSONArray blossomJson = new JSONArray();
      for (WordPair pair : (List<WordPair>) deck.blossomRounds) {
        JSONObject pairJson = new JSONObject();
        try {
          pairJson.put("question", pair.question);
          pairJson.put("answer", pair.answer);
        } catch (Exception ignored) {
        }
        blossomJson.put(pairJson);
      }
      JSONArray syntaxJson = new JSONArray();
      for (TokenQuestion round : (List<TokenQuestion>) deck.syntaxRounds) {
        syntaxJson.put(round.toJson());
      }
      cache.put("blossom_rounds", blossomJson);
      cache.put("syntax_rounds", syntaxJson);
      cache.put("disturbance_terms", new JSONArray((List) deck.disturbanceTerms));
      cache.put("base_words", new JSONArray((List) deck.baseWords));
    } catch (Exception ignored) {
    }
    store.writeGameCache(sessionId, deckKey, cache.toString());
    return deck;
  }

  /**
   * Keeps only server ids. The id, time and count may arrive under alternative keys, and the time
   * is reformatted.
   */
  public static ArrayList<ChatRef> parseConversations(JSONArray array) {
    ArrayList<ChatRef> conversations = new ArrayList<>();
    for (int i = 0; i < array.length(); i += 1) {
      JSONObject item = array.optJSONObject(i);
      if (item == null) continue;
      String conversationId = item.optString("id", item.optString("conversation_id", ""));
      if (!isServerId(conversationId)) continue;
      String title = item.optString("title", "New Conversation");
      String updatedAt = formatUpdatedAt(item.optString("updated_at", item.optString("created_at", "")));
      int messageCount = item.optInt("message_count", item.optInt("messages_count", 0));
      conversations.add(new ChatRef(messageCount, conversationId, title, updatedAt));
    }
    return conversations;
  }

  /**
   * Rewrites the whole conversation list. An entry whose put throws is left out.
   */
  public void saveConversations(ArrayList<ChatRef> conversations) {
    JSONArray array = new JSONArray();
    for (ChatRef item : conversations) {
      JSONObject conversation = new JSONObject();
      try {
        conversation.put("id", item.id);
        conversation.put("title", item.title);
        conversation.put("updated_at", item.updatedAt);
        conversation.put("message_count", item.messageCount);
        array.put(conversation);
      } catch (Exception ignored) {
      }
    }
    String json = array.toString();
    ((SharedPreferences) store.second).edit()
        .putString(store.sessionScopedKey("chat_conversations_json"), json == null ? "[]" : json)
        .apply();
  }

  public static void removeConversation(String conversationId, ArrayList<ChatRef> conversations) {
    if (conversationId == null) return;
    // Removes every duplicate, iterating backwards so removals don't skip entries.
    for (int index = conversations.size() - 1; index >= 0; index -= 1) {
      if (conversationId.equals(conversations.get(index).id)) {
        conversations.remove(index);
      }
    }
  }

  /**
   * First matching index, or -1 when absent or when the id is null.
   */
  public static int indexOfConversation(String conversationId, ArrayList<ChatRef> conversations) {
    if (conversationId == null) return -1;
    for (int index = 0; index < conversations.size(); index += 1) {
      if (conversationId.equals(conversations.get(index).id)) return index;
    }
    return -1;
  }

  /**
   * Blank input gives the current local date and time. Otherwise the text before the first 'T' is
   * kept, plus the five characters after it when at least five follow, joined by a space. Text
   * with no 'T' after the first character is returned trimmed.
   */
  public static String formatUpdatedAt(String value) {
    if (value == null || value.trim().isEmpty()) {
      return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault())
          .format(new Date());
    }
    String clean = value.trim();
    int separator = clean.indexOf('T');
    if (separator > 0) {
      String date = clean.substring(0, separator);
      String time = clean.length() >= separator + 6 ? clean.substring(separator + 1, separator + 6) : "";
      return time.isEmpty() ? date : date + " " + time;
    }
    return clean;
  }

  /**
   * Invalid arguments return false without reading the cache.
   */
  public boolean removeEnhancement(int messageId, String conversationId, String type) {
    if (conversationId == null || conversationId.trim().isEmpty() || messageId <= 0 || type == null) return false;
    ArrayList<AiMessageRef> messages = loadMessages(conversationId);
    ArrayList<AiMessageRef> updated = new ArrayList<>();
    boolean changed = false;
    for (AiMessageRef message : messages) {
      if (message.serverId != messageId) { updated.add(message); continue; }
      JSONArray source = message.enhancements;
      JSONArray filtered = source;
      if (source != null) {
        filtered = new JSONArray();
        boolean removed = false;
        // Both sides go through normalizeLanguage, so "zh" removes an enhancement stored as
        // "chinese", and "enhancement_type" is read when "type" is absent.
        String wanted = normalizeLanguage(type);
        for (int index = 0; index < source.length(); index += 1) {
          JSONObject enhancement = source.optJSONObject(index);
          if (enhancement == null) continue;
          String currentType = enhancement.optString("type", enhancement.optString("enhancement_type", ""));
          if (wanted.equals(normalizeLanguage(currentType))) removed = true;
          else filtered.put(enhancement);
        }
        // When nothing matched, the original array is kept. The identity check below then reports
        // no change, and null entries stay put.
        if (!removed) filtered = source;
      }
      updated.add(withEnhancements(message, filtered));
      changed |= filtered != source;
    }
    // Saves and returns true only if some message actually lost an enhancement.
    if (changed) saveMessages(conversationId, updated);
    return changed;
  }

  /**
   * Blank content or a blank id is ignored.
   */
  public void appendLocalMessage(String conversationId, boolean mine, int messageId, String content,
      String voiceModel, JSONArray enhancements, String clientMessageId) {
    String safeContent = content == null ? "" : content.trim();
    if (conversationId == null || conversationId.trim().isEmpty() || safeContent.isEmpty()) return;
    ArrayList<AiMessageRef> messages = loadMessages(conversationId);
    String time = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date());
    // The id is the server id as text when positive, otherwise "live-user-" or "live-ai-" plus the
    // current millis.
    AiMessageRef message = new AiMessageRef(messageId > 0 ? String.valueOf(messageId) : "live-" + (mine ? "user-" : "ai-") + System.currentTimeMillis(),
        messageId, mine, safeContent, time, AppUtils.normalizeHandle(voiceModel), false, clientMessageId, "", enhancements);
    // Duplicates are not added. Only the user's own messages can set the conversation title.
    if (!containsMessage(messages, message)) {
      messages.add(message);
      saveMessages(conversationId, messages);
      touchConversation(messages.size(), conversationId, mine ? safeContent : null);
    }
  }

  public static boolean containsMessage(ArrayList<AiMessageRef> messages, AiMessageRef candidate) {
    String clientId = candidate.clientMessageId;
    for (AiMessageRef message : messages) {
      // A message is a duplicate when it has the same positive server id, the same id text, or the
      // same non-blank client id from the same side. A null client id on the candidate throws.
      if ((candidate.serverId > 0 && message.serverId == candidate.serverId) || (candidate.id != null && candidate.id.equals(message.id)) || (!clientId.isEmpty() && candidate.mine == message.mine && clientId.equals(message.clientMessageId))) return true;
    }
    return false;
  }

  /**
   * Throws the server's trimmed error, or the fallback when it is blank.
   */
  public static void requireSuccess(String fallback, JSONObject response) {
    if (!response.optBoolean("success", false)) {
      String error = response.optString("error", "").trim();
      throw new IllegalStateException(error.isEmpty() ? fallback : error);
    }
  }

  public ArrayList<RoundResult> loadResultOutbox() {
    ArrayList<RoundResult> results = new ArrayList<>();
    // Kept in the game cache file "result_outbox". Entries that parse to null are skipped, and a
    // parse error keeps the entries read before it.
    String json = store.readGameCache(store.getSessionId(), "result_outbox");
    if (json == null || json.trim().isEmpty()) return results;
    try {
      JSONArray rows = new JSONArray(json);
      for (int i = 0; i < rows.length(); i += 1) {
        RoundResult result = RoundResult.fromJson(rows.optJSONObject(i));
        if (result != null) results.add(result);
      }
    } catch (Exception ignored) {
    }
    return results;
  }

  public void saveResultOutbox(ArrayList<RoundResult> results) {
    JSONArray rows = new JSONArray();
    // Overwrites the whole outbox.
    for (RoundResult result : results) rows.put(result.toJson());
    store.writeGameCache(store.getSessionId(), "result_outbox", rows.toString());
  }

  public static ChatMessage parseMessageResponse(String fallback, String clientId, JSONObject response) {
    if (!response.optBoolean("success", false)) {
      throw new IllegalStateException(response.optString("error", fallback));
    }
    // A successful reply without a "message" or "canonical_message" object still throws, with the
    // fallback text.
    JSONObject messageJson = extractMessage(clientId, response);
    if (messageJson == null) {
      throw new IllegalStateException(fallback);
    }
    return ChatMessage.fromJson(messageJson);
  }

  public static InviteCode parseInvitationResponse(String fallback, JSONObject response) {
    if (!response.optBoolean("success", false)) {
      throw new IllegalStateException(response.optString("error", fallback));
    }
    // The invitation is parsed from the whole reply, and a null result throws with the fallback.
    InviteCode invitation = InviteCode.fromJson(response);
    if (invitation == null) {
      throw new IllegalStateException(fallback);
    }
    return invitation;
  }

  public static void requireOk(String fallback, JSONObject response) {
    if (!response.optBoolean("success", false)) {
      // Unlike requireSuccess, a blank "error" falls back to the "message" field before the
      // fallback text.
      String error = response.optString("error", response.optString("message", ""));
      throw new IllegalStateException(error.trim().isEmpty() ? fallback : error.trim());
    }
  }

  public static InvitationPage mergeInvitations(
      InvitationPage current, InvitationPage incoming, boolean append) {
    LinkedHashMap<String, InviteCode> merged = new LinkedHashMap<>();
    // With append, current entries come first and incoming entries replace those with the same
    // code. Without append, only the incoming page is kept. The paging values always come from the
    // incoming page.
    if (append && current != null) {
      for (InviteCode invitation : (List<InviteCode>) current.invitations) merged.put(invitation.code, invitation);
    }
    for (InviteCode invitation : (List<InviteCode>) incoming.invitations) merged.put(invitation.code, invitation);
    ArrayList<InviteCode> ordered = new ArrayList<>(merged.values());
    Collections.sort(ordered, new RecordComparator());
    return new InvitationPage(
        ordered, ordered.size(), 0, incoming.nextOffset, incoming.hasMore);
  }

  public String requireSignedInUser() {
    String activationToken = cleanField(store.getSessionId());
    // A blank token or the text "null" counts as signed out.
    if (activationToken.isEmpty()) {
      throw new AppStateException("Sign in before managing profile or invitations.");
    }
    return activationToken;
  }

  /**
   * Throws when another account became current during a request.
   */
  public void ensureAccountUnchanged(String activationToken) {
    if (!isCurrentAccount(activationToken)) {
      throw new AppStateException("Account changed while the request was running.");
    }
  }

  public static String cleanField(String value) {
    String clean = value == null ? "" : value.trim();
    // Treats the literal text "null", in any case, as empty.
    return "null".equalsIgnoreCase(clean) ? "" : clean;
  }

  /**
   * Blank date or file name gives "". Trailing slashes on the host are stripped, so exactly one
   * '/' precedes "audio".
   */
  public static String audioUrl(String date, String fileName) {
    if (date == null || date.trim().isEmpty() || fileName == null || fileName.trim().isEmpty()) {
      return "";
    }
    return ServerConfig.defaultHost.replaceAll("/+$", "")
        + "/audio/" + date.trim() + "/" + fileName.trim();
  }

  public static String firstNonBlank(String first, String second, String fallback) {
    if (first != null && !first.trim().isEmpty()) return first.trim();
    if (second != null && !second.trim().isEmpty()) return second.trim();
    // The last value is returned trimmed even when blank, and "" when null.
    return fallback == null ? "" : fallback.trim();
  }

  public static ArrayList<GroupSummary> parseGroups(JSONArray array) {
    ArrayList<GroupSummary> groups = new ArrayList<>();
    if (array == null) return groups;
    for (int index = 0; index < array.length(); index += 1) {
      JSONObject item = array.optJSONObject(index);
      if (item != null) {
        // Non-object entries are skipped.
        groups.add(GroupSummary.fromJson(item));
      }
    }
    return groups;
  }

  /**
   * Failures throw. done carries the deleted flag, and the group is null when the reply has none.
   */
  public static PendingResult parseGroupUpdate(JSONObject response) {
    if (!response.optBoolean("success", false)) {
      throw new IllegalStateException(response.optString("error", "Group update failed."));
    }
    JSONObject groupJson = response.optJSONObject("group");
    boolean deleted = response.optBoolean("deleted", false);
    boolean success = response.optBoolean("success", false);
    GroupSummary group = groupJson == null ? null : GroupSummary.fromJson(groupJson);
    PendingResult result = new PendingResult();
    result.done = deleted;
    result.failed = success;
    result.value = group;
    return result;
  }

  public static ArrayList<ChatMessage3> parseGroupMessages(JSONArray array) {
    ArrayList<ChatMessage3> messages = new ArrayList<>();
    if (array == null) return messages;
    for (int index = 0; index < array.length(); index += 1) {
      JSONObject item = array.optJSONObject(index);
      if (item != null) {
        // Non-object entries are skipped.
        messages.add(ChatMessage3.fromJson(item));
      }
    }
    return messages;
  }

  public static JSONObject extractMessage(String clientMessageId, JSONObject response) {
    // The message may be under "message" or "canonical_message". Without either, null is returned.
    JSONObject message = response.optJSONObject("message");
    if (message == null) message = response.optJSONObject("canonical_message");
    if (message == null) return null;
    try {
      // Works on a copy, so the reply is left unchanged.
      JSONObject copy = new JSONObject(message.toString());
      String clientId = clientMessageId == null ? "" : clientMessageId.trim();
      // The caller's client id is added only when the message has none.
      if (!clientId.isEmpty() && copy.optString("client_message_id", "").trim().isEmpty()) {
        copy.put("client_message_id", clientId);
      }
      // A missing sender falls back to current_user_id when that is positive.
      if (copy.optInt("sender_id", 0) <= 0 && response.optInt("current_user_id", 0) > 0) {
        copy.put("sender_id", response.optInt("current_user_id", 0));
      }
      return copy;
    } catch (Exception ignored) {
      // The original parsed message remains usable if defensive enrichment fails.
      return message;
    }
  }

  public static AiMessageRef parseMessage(String fallbackId, JSONObject item) {
    // A message counts as the user's own when type or message_type is "user" or "human", or when
    // is_user is true.
    String type = item.optString("type", item.optString("message_type", "ai"));
    boolean mine = "user".equals(type) || "human".equals(type) || item.optBoolean("is_user", false);
    int legacyNumericid = item.optInt("id", item.optInt("message_id", 0));
    // A numeric id or message_id above 0 becomes the id text and the server id. Otherwise the text
    // id or the fallback is used and the server id is 0.
    String id = legacyNumericid > 0 ? String.valueOf(legacyNumericid) : item.optString("id", fallbackId);
    String rawContent = item.optString("content", item.optString("text", ""));
    String rawTime = item.optString("timestamp", item.optString("created_at", ""));
    // Raw timestamps are kept as sent. Only a missing one gets the current local short time.
    String formattedTime = rawTime != null && !rawTime.trim().isEmpty()
        ? rawTime.trim()
        : DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date());
    String voiceModel = AppUtils.normalizeHandle(item.optString("voice_model", ""));
    String clientMessageId = item.optString("client_message_id", "");
    String audioUrl = "";
    String originalAudioPath = item.optString("audio_file_path", "");
    if (!originalAudioPath.trim().isEmpty()) {
      // The file name is taken after the last '/' of audio_file_path and needs a current_date.
      String fileName = originalAudioPath.substring(originalAudioPath.lastIndexOf('/') + 1);
      String date = item.optString("current_date", "");
      if (!fileName.trim().isEmpty() && !date.trim().isEmpty()) {
        audioUrl = audioUrl(date, fileName);
      }
    }
    if (audioUrl.isEmpty()) {
      JSONArray audioFiles = item.optJSONArray("audio_files");
      if (audioFiles != null) {
        for (int index = 0; index < audioFiles.length(); index += 1) {
          JSONObject audio = audioFiles.optJSONObject(index);
          if (audio == null) continue;
          String language = audio.optString("language_code", "");
          // Otherwise the first audio_files entry whose language is blank, "original" or "ai" and
          // which has both a file name and a date is used.
          if (language.trim().isEmpty() || "original".equals(language) || "ai".equals(language)) {
            String fileName = audio.optString("audio_file", audio.optString("filename", ""));
            String date = audio.optString("current_date", item.optString("current_date", ""));
            if (!fileName.trim().isEmpty() && !date.trim().isEmpty()) {
              audioUrl = audioUrl(date, fileName);
              break;
            }
          }
        }
      }
    }
    JSONArray enhancements = item.optJSONArray("enhancements");
    // Parsed messages always start unqueued.
    return new AiMessageRef(
        id, legacyNumericid, mine, rawContent, formattedTime, voiceModel, false,
        clientMessageId, audioUrl, enhancements);
  }

  /**
   * Copies every field except queued.
   */
  public static AiMessageRef withQueued(AiMessageRef original, boolean queued) {
    return new AiMessageRef(original.id, original.serverId, original.mine, original.content,
        original.time, original.voiceModel, queued, original.clientMessageId, original.audioUrl,
        original.enhancements);
  }

  /**
   * Copies every field except the enhancements array.
   */
  public static AiMessageRef withEnhancements(AiMessageRef original, JSONArray enhancements) {
    return new AiMessageRef(original.id, original.serverId, original.mine, original.content,
        original.time, original.voiceModel, original.queued, original.clientMessageId,
        original.audioUrl, enhancements);
  }

  public static boolean upsertMessage(List<AiMessageRef> messages, AiMessageRef message) {
    String clientId = message.clientMessageId;
    // Blank content is rejected: the list is unchanged and false is returned.
    if (message.content.trim().isEmpty()) return false;
    for (int i = 0; i < messages.size(); i += 1) {
      AiMessageRef current = messages.get(i);
      boolean sameServerId = message.serverId > 0 && current.serverId == message.serverId;
      boolean confirmsQueuedOutgoing = !clientId.isEmpty()
          && message.mine == current.mine
          && clientId.equals(current.clientMessageId);
      // A match by server id or by the same client id on the same side replaces the first matching
      // row in place.
      if (sameServerId || confirmsQueuedOutgoing) {
        // A local row that is the user's own and still queued stays queued after the server copy
        // replaces it. markMessageSent is what clears that flag.
        messages.set(i, confirmsQueuedOutgoing && current.mine && current.queued
            ? withQueued(message, true) : message);
        return true;
      }
    }
    // A message with no match is appended, and the call returns true.
    messages.add(message);
    return true;
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is erased at runtime, so the checked exception passes through unchanged. Callers
    // write "throw sneakyThrow(e)" so the compiler sees the branch end.
    throw (T) thrown;
  }
}
