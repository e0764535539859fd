/*
 * A local SQLite store for per-account sync progress, device registration, cached feed posts with
 * per-feed metadata, and queued change records flagged for hydration. Instance methods normalize
 * the account first, so a null or blank account maps to "anonymous". The static helpers take the
 * database handle from the caller so they can run inside the caller's transaction. For example,
 * savePosts wraps calls to upsertPost, which merges into cached copies of a post or prepends it to
 * the plaza feed. refreshCounts and removePost update or delete cached posts by id, and the
 * loadPending methods return flagged change rows in seq order.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** SQLite database storing sync state, pending invalidations and cached timeline posts. */
public final class SyncDatabase extends SQLiteOpenHelper {
  /**
   * scopeValues writes this scope and getLastSeq matches on it, so every sync_meta row this class
   * touches uses it.
   */
  private static final String SCOPE = "posts_comments";

  public SyncDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    super(context, name, factory, version);
  }

  @Override
  public final void onCreate(SQLiteDatabase db) {
    // There is one sync_meta row per account and scope. last_seq defaults to -1, the same value
    // getLastSeq returns when no row exists.
    db.execSQL("CREATE TABLE sync_meta (account_key TEXT NOT NULL, scope TEXT NOT NULL, last_seq INTEGER NOT NULL DEFAULT -1, pending_baseline_seq INTEGER NOT NULL DEFAULT -1, last_success_at INTEGER NOT NULL DEFAULT 0, last_error TEXT NOT NULL DEFAULT '', PRIMARY KEY(account_key, scope))");
    db.execSQL("CREATE TABLE device_registration (account_key TEXT PRIMARY KEY, device_id TEXT NOT NULL, app_version TEXT NOT NULL, registered_at INTEGER NOT NULL DEFAULT 0)");
    db.execSQL("CREATE TABLE timeline_posts (account_key TEXT NOT NULL, feed TEXT NOT NULL, post_id INTEGER NOT NULL, position INTEGER NOT NULL, post_json TEXT NOT NULL, updated_at INTEGER NOT NULL, PRIMARY KEY(account_key, feed, post_id))");
    // Each account's feed is ordered by position, the column that upsertPost shifts and trims.
    db.execSQL("CREATE INDEX timeline_posts_order ON timeline_posts(account_key, feed, position, post_id DESC)");
    db.execSQL("CREATE TABLE timeline_meta (account_key TEXT NOT NULL, feed TEXT NOT NULL, total INTEGER NOT NULL DEFAULT 0, page_limit INTEGER NOT NULL DEFAULT 20, saved_at INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(account_key, feed))");
    db.execSQL("CREATE TABLE sync_invalidations (account_key TEXT NOT NULL, seq INTEGER NOT NULL, scope TEXT NOT NULL, entity_type TEXT NOT NULL, entity_id TEXT NOT NULL, operation TEXT NOT NULL, post_id INTEGER NOT NULL DEFAULT 0, payload_hash TEXT NOT NULL DEFAULT '', payload_json TEXT NOT NULL DEFAULT '{}', needs_hydration INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL, PRIMARY KEY(account_key, seq))");
    // The index leads with account_key and needs_hydration, then seq, matching the filters and the
    // seq ordering of the loadPending queries.
    db.execSQL("CREATE INDEX sync_invalidations_pending ON sync_invalidations(account_key, needs_hydration, seq)");
  }

  @Override
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Any version change drops all five tables, which also drops their indexes, and rebuilds them
    // through onCreate. All cached posts, sync progress and queued changes are lost.
    if (oldVersion == newVersion) return;
    db.execSQL("DROP TABLE IF EXISTS sync_invalidations");
    db.execSQL("DROP TABLE IF EXISTS timeline_meta");
    db.execSQL("DROP TABLE IF EXISTS timeline_posts");
    db.execSQL("DROP TABLE IF EXISTS device_registration");
    db.execSQL("DROP TABLE IF EXISTS sync_meta");
    onCreate(db);
  }

  public final synchronized void saveSyncBaseline(long seq, String account) {
    ContentValues values = scopeValues(account);
    values.put("last_seq", -1L);
    // CONFLICT_REPLACE deletes any existing row before inserting, so last_success_at also returns
    // to its default of 0. A negative seq is stored as 0.
    values.put("pending_baseline_seq", Math.max(0L, seq));
    values.put("last_error", "");
    getWritableDatabase().insertWithOnConflict("sync_meta", null, values, SQLiteDatabase.CONFLICT_REPLACE);
  }

  public final synchronized long getLastSeq(String account) {
    try (Cursor cursor = getReadableDatabase().query("sync_meta", new String[] { "last_seq" }, "account_key = ? AND scope = ?", new String[] { normalizeAccount(account), SCOPE }, null, null, null, "1")) {
      return cursor.moveToFirst() ? cursor.getLong(0) : -1L;
    }
  }

  public final synchronized void savePosts(String account, JSONArray posts) {
    // An empty array returns before any database handle or transaction is opened.
    if (posts.length() == 0) return;
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      // All upserts share one transaction: if any of them throws, endTransaction runs without
      // setTransactionSuccessful and every write is rolled back. optJSONObject yields null for
      // entries that are not objects, and upsertPost skips those.
      for (int index = 0; index < posts.length(); index++) upsertPost(normalizeAccount(account), posts.optJSONObject(index), db);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  public final void markHydrated(String account, List<Long> seqs) {
    if (seqs == null || seqs.isEmpty()) return;
    ArrayList<Long> distinct = new ArrayList<>();
    // Nulls, non-positive values and duplicates are dropped, keeping first-seen order. For
    // example, [5, 5, 0, 7] gives ["acct", "5", "7"] as arguments and "seq IN (?,?)" in the query.
    for (Long seq : seqs) if (seq != null && seq > 0L && !distinct.contains(seq)) distinct.add(seq);
    if (distinct.isEmpty()) return;
    ContentValues values = new ContentValues(); values.put("needs_hydration", 0);
    String[] args = new String[distinct.size() + 1]; args[0] = normalizeAccount(account);
    for (int index = 0; index < distinct.size(); index++) args[index + 1] = String.valueOf(distinct.get(index));
    getWritableDatabase().update("sync_invalidations", values, "account_key = ? AND seq IN (" + placeholders(distinct.size()) + ")", args);
  }

  /**
   * Builds a comma-separated list of count question marks: 3 gives "?,?,?" and 0 gives an empty
   * string.
   */
  public static String placeholders(int count) { StringBuilder b = new StringBuilder(); for (int i = 0; i < count; i++) { if (i > 0) b.append(','); b.append('?'); } return b.toString(); }

  public static String normalizeAccount(String account) {
    // Whitespace-only input counts as blank. Any other account is stored trimmed, so " a " and "a"
    // share one key.
    if (account == null || account.trim().isEmpty()) return "anonymous";
    return account.trim();
  }

  /** Returns the first 12 bytes of the SHA-256 of the trimmed account as hex. */
  public static String hashAccount(String account) {
    String trimmed = account == null ? "" : account.trim();
    // Blank input returns the same "anonymous" key that normalizeAccount uses, rather than a hash.
    if (trimmed.isEmpty()) return "anonymous";
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(trimmed.getBytes(StandardCharsets.UTF_8));
      StringBuilder builder = new StringBuilder(24);
      // Twelve bytes at two hex digits each give a 24-character result, matching the builder's
      // capacity.
      for (int i = 0; i < 12; i++) builder.append(String.format("%02x", Byte.valueOf(digest[i])));
      return builder.toString();
    } catch (Exception e) {
      // If the digest cannot be computed, the result falls back to the hex of String.hashCode,
      // which is shorter and formed differently.
      return Integer.toHexString(trimmed.hashCode());
    }
  }

  /**
   * Null or any unrecognized feed maps to "plaza".
   */
  public static String normalizeFeed(String feed) { return "friends".equals(feed) || "following".equals(feed) ? feed : "plaza"; }
  public static ContentValues scopeValues(String account) {
    ContentValues values = new ContentValues();
    values.put("account_key", normalizeAccount(account));
    values.put("scope", SCOPE);
    return values;
  }

  public static ArrayList<Integer> distinctPositiveIds(List<Integer> ids) {
    ArrayList<Integer> distinct = new ArrayList<>();
    // A null list is treated as empty. Nulls, non-positive values and repeats are dropped, keeping
    // first-occurrence order.
    for (Integer id : ids == null ? new ArrayList<Integer>() : ids) if (id != null && id.intValue() > 0 && !distinct.contains(id)) distinct.add(id);
    return distinct;
  }

  /** Merges the post into every feed that already holds it; otherwise puts it at the top of the plaza feed. */
  public static void upsertPost(String account, JSONObject post, SQLiteDatabase db) {
    if (post == null) return;
    // The "id" key wins, "post_id" is the fallback, and a post with neither gets 0 and is skipped.
    int postId = post.optInt("id", post.optInt("post_id", 0));
    if (postId <= 0) return;
    boolean merged = false;
    // Every feed row that already holds this post is updated in place with merged JSON. No feed or
    // position changes in this case.
    try (Cursor cursor = db.query("timeline_posts", new String[] { "feed", "position", "post_json" }, "account_key = ? AND post_id = ?", new String[] { account, String.valueOf(postId) }, null, null, null)) {
      while (cursor.moveToNext()) {
        ContentValues values = new ContentValues(); values.put("post_json", mergeFlags(cursor.getString(2), post).toString()); values.put("updated_at", System.currentTimeMillis());
        db.update("timeline_posts", values, "account_key = ? AND feed = ? AND post_id = ?", new String[] { account, cursor.getString(0), String.valueOf(postId) });
        merged = true;
      }
    }
    if (merged) return;
    long now = System.currentTimeMillis();
    // Shifting every plaza row down one position first frees position 0 for the new post.
    db.execSQL("UPDATE timeline_posts SET position = position + 1 WHERE account_key = ? AND feed = 'plaza'", new Object[] { account });
    ContentValues values = new ContentValues();
    values.put("account_key", account); values.put("feed", "plaza"); values.put("post_id", postId); values.put("position", 0); values.put("post_json", post.toString()); values.put("updated_at", now);
    db.insertWithOnConflict("timeline_posts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    ContentValues meta = new ContentValues();
    meta.put("account_key", account); meta.put("feed", "plaza"); meta.put("total", 0); meta.put("page_limit", 20); meta.put("saved_at", now);
    // CONFLICT_IGNORE only creates the plaza meta row when it is missing, keeping an existing
    // page_limit. The update below then increments total, so a newly created row goes from 0 to 1.
    db.insertWithOnConflict("timeline_meta", null, meta, SQLiteDatabase.CONFLICT_IGNORE);
    db.execSQL("UPDATE timeline_meta SET total = MAX(total + 1, 1), saved_at = ? WHERE account_key = ? AND feed = 'plaza'", new Object[] { now, account });
    // This caps the plaza cache at positions 0 to 199. If the feed held 0 to 199, the shift moves
    // the oldest post to 200, and this delete removes it.
    db.delete("timeline_posts", "account_key = ? AND feed = 'plaza' AND position >= ?", new String[] { account, String.valueOf(200) });
  }

  public static JSONObject mergeFlags(String existingJson, JSONObject incoming) {
    // A copy is made so the caller's object is not modified. If copying fails, the original object
    // is modified instead.
    try { incoming = new JSONObject(incoming.toString()); } catch (Exception ignored) {}
    try {
      JSONObject old = new JSONObject(existingJson == null ? "{}" : existingJson);
      // These keys are carried over from the cached copy only when the incoming post lacks them;
      // values already in the incoming post always win.
      for (String key : new String[] { "media", "quote", "enhancements", "enhancement_languages", "enhancement_auto_fetch", "following", "is_friend", "is_follow_direct", "is_following" }) {
        if (!incoming.has(key) && old.has(key)) incoming.put(key, old.opt(key));
      }
    } catch (Exception ignored) {}
    return incoming;
  }

  public static void refreshCounts(SQLiteDatabase db, String account, int postId, JSONObject payload) {
    // The post is updated in every feed that caches it. Only keys present in the payload overwrite
    // cached values.
    try (Cursor cursor = db.query("timeline_posts", new String[] { "feed", "post_json" }, "account_key = ? AND post_id = ?", new String[] { account, String.valueOf(postId) }, null, null, null)) {
      while (cursor.moveToNext()) {
        try {
          JSONObject post = new JSONObject(cursor.getString(1));
          copyIfPresent(payload, post, "likes", "likes");
          copyIfPresent(payload, post, "favorites", "favorites");
          copyIfPresent(payload, post, "shares", "shares");
          // The payload's "comments" value is stored under the post's "comment_count" key.
          copyIfPresent(payload, post, "comments", "comment_count");
          copyIfPresent(payload, post, "visibility", "visibility");
          ContentValues values = new ContentValues(); values.put("post_json", post.toString()); values.put("updated_at", System.currentTimeMillis());
          db.update("timeline_posts", values, "account_key = ? AND feed = ? AND post_id = ?", new String[] { account, cursor.getString(0), String.valueOf(postId) });
        } catch (Exception ignored) { }
      }
    }
  }

  public static void copyIfPresent(JSONObject source, JSONObject target, String from, String to) {
    if (source.has(from)) try { target.put(to, source.opt(from)); } catch (Exception ignored) {}
  }

  public static void removePost(SQLiteDatabase db, String account, int postId) {
    ArrayList<String> feeds = new ArrayList<>();
    // The feeds are read before the delete because the rows are gone afterwards, and each feed's
    // meta total needs adjusting.
    try (Cursor cursor = db.query("timeline_posts", new String[] { "feed" }, "account_key = ? AND post_id = ?", new String[] { account, String.valueOf(postId) }, null, null, null)) {
      while (cursor.moveToNext()) feeds.add(cursor.getString(0));
    }
    db.delete("timeline_posts", "account_key = ? AND post_id = ?", new String[] { account, String.valueOf(postId) });
    // Each feed that held the post has its total reduced by one, never below 0.
    for (String feed : feeds) db.execSQL("UPDATE timeline_meta SET total = MAX(total - 1, 0), saved_at = ? WHERE account_key = ? AND feed = ?", new Object[] { System.currentTimeMillis(), account, feed });
  }

  public final synchronized ArrayList<CacheEntry> loadPendingChat(String account) {
    ArrayList<CacheEntry> result = new ArrayList<>();
    // At most 500 chat rows are returned, oldest seq first. A row whose payload fails to parse is
    // skipped, and nothing here clears its needs_hydration flag.
    try (Cursor cursor = getReadableDatabase().query("sync_invalidations", new String[] { "seq", "entity_type", "operation", "payload_json" }, "account_key = ? AND scope = 'chat' AND entity_type IN ('chat_message', 'conversation') AND needs_hydration = 1", new String[] { normalizeAccount(account) }, null, null, "seq ASC", String.valueOf(Math.max(1, Math.min(500, 500))))) {
      while (cursor.moveToNext()) try { result.add(new CacheEntry(cursor.getLong(0), cursor.getString(1), cursor.getString(2), new JSONObject(cursor.getString(3)))); } catch (Exception ignored) {}
    }
    return result;
  }

  public final synchronized ArrayList<TimedPayload> loadPendingDm(String account) {
    ArrayList<TimedPayload> result = new ArrayList<>();
    // Same pattern for direct messages: at most 500 dm_message rows in seq order, with entity type
    // omitted from each result.
    try (Cursor cursor = getReadableDatabase().query("sync_invalidations", new String[] { "seq", "operation", "payload_json" }, "account_key = ? AND scope = 'dm' AND entity_type = 'dm_message' AND needs_hydration = 1", new String[] { normalizeAccount(account) }, null, null, "seq ASC", String.valueOf(Math.max(1, Math.min(500, 500))))) {
      while (cursor.moveToNext()) try { result.add(new TimedPayload(cursor.getLong(0), cursor.getString(1), new JSONObject(cursor.getString(2)))); } catch (Exception ignored) {}
    }
    return result;
  }

  public final synchronized ArrayList<TimedText> loadPendingSettings(String account) {
    ArrayList<TimedText> result = new ArrayList<>();
    // Same pattern for settings changes: at most 500 user_settings rows in seq order.
    try (Cursor cursor = getReadableDatabase().query("sync_invalidations", new String[] { "seq", "operation", "payload_json" }, "account_key = ? AND scope = 'settings' AND entity_type = 'user_settings' AND needs_hydration = 1", new String[] { normalizeAccount(account) }, null, null, "seq ASC", String.valueOf(Math.max(1, Math.min(500, 500))))) {
      while (cursor.moveToNext()) try { result.add(new TimedText(cursor.getLong(0), cursor.getString(1), new JSONObject(cursor.getString(2)))); } catch (Exception ignored) {}
    }
    return result;
  }

  public final synchronized ArrayList<CacheEntry> loadPendingGroups(String account) {
    ArrayList<CacheEntry> result = new ArrayList<>();
    // Same pattern for groups: at most 500 group and group_message rows in seq order.
    try (Cursor cursor = getReadableDatabase().query("sync_invalidations", new String[] { "seq", "entity_type", "operation", "payload_json" }, "account_key = ? AND scope = 'groups' AND entity_type IN ('group_message', 'group') AND needs_hydration = 1", new String[] { normalizeAccount(account) }, null, null, "seq ASC", String.valueOf(Math.max(1, Math.min(500, 500))))) {
      while (cursor.moveToNext()) try { result.add(new CacheEntry(cursor.getLong(0), cursor.getString(1), cursor.getString(2), new JSONObject(cursor.getString(3)))); } catch (Exception ignored) {}
    }
    return result;
  }
}
