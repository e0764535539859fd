/*
 * Runs one deferred action chosen by an integer kind, with the object the action works on in
 * target and its input in payload. The largest action, kind 0, reads a JSON message that arrived
 * on the app's socket and updates MainActivity's caches, stores and views according to the
 * message's "type". The other kinds cast target and payload to the classes that kind expects and
 * do one small job: they update views on the game, main and papers screens, clear web data, or
 * make a blocking repository or API call and hand the result back through runOnUiThread. A kind
 * paired with the wrong objects fails with a ClassCastException at the first cast.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.billing.AnalyticsLogger;
import art.lazying.echomind.GameActivity;
import art.lazying.echomind.MainActivity;
import art.lazying.echomind.OnlyIdeasActivity;
import answerStreamer.PaperSelection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance is a single queued action. It is built with a kind number and two untyped objects
 * and then handed to a thread or handler as a Runnable. Kind 27 is built from inside this class,
 * by loadLibrary. The three fields are final, so running the same instance twice repeats the same
 * action on the same objects.
 */
public final class LocationParcel implements Runnable {
    /**
     * The object the action works on, such as an activity, a view or a socket listener. Its real
     * class depends on kind.
     */
    public final Object target;
    /**
     * The action's input, such as a parsed JSON message, a result holder or a view. Like target,
     * it is cast according to kind.
     */
    public final Object payload;
    /**
     * Selects the branch in run(). Values 0 through 28 have their own cases; any other value runs
     * the default branch.
     */
    public final int kind;

    /**
     * The parameters arrive in the order target, kind, payload, which is not the order the fields
     * are declared in. For example, loadLibrary calls new LocationParcel(activity, 27, papers).
     */
    public LocationParcel(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    // Dispatches to the action selected by kind.
    @Override
    public final void run() {
        // Any kind outside 0 to 28 reaches the default branch. That branch expects an
        // OnlyIdeasActivity target and a PaperSelection payload.
        switch (this.kind) {
            case 0: {
                // The activity is found through two owner links: the listener's owner is a
                // WebSocketClient, and that client's owner is cast to MainActivity.
                EchoMindSocketListener echoMindSocketListener = (EchoMindSocketListener) this.target;
                JSONObject json = (JSONObject) this.payload;
                MainActivity activity = (MainActivity) ((WebSocketClient) echoMindSocketListener.owner).owner;
                // If the client no longer has an owner, the message is dropped with no further
                // work.
                if (activity != null) {
                    // Local aliases for the activity's comment panels, voice state, expanded post
                    // ids and cached posts by id. Later branches change these collections in
                    // place, so the changes land in the activity's own maps and set.
                    Map<Integer, CommentPanel> map2 = activity.commentPanels;
                    VoiceState recordingSettings = activity.voiceState;
                    Set<Integer> set = activity.expandedPostIds;
                    Map<Integer, Post> map3 = activity.postsById;
                    // A missing type gives "", which matches none of the branches below, so the
                    // message has no effect.
                    String type = json.optString("type", "");
                    if ("settings_loaded".equals(type)) {
                        activity.applySettings(json.optJSONObject("settings"));
                        // After new settings are applied, the chat thread screen is shown again so
                        // that it reflects them.
                        if (activity.screenMode == 3 && "thread".equals(activity.chatView)) {
                            activity.showTab(3);
                        }
                    } else {
                        if ("settings_saved".equals(type)) {
                            // The acknowledgement is handled only when authState is 3 and there is
                            // a non-blank session id. Otherwise the message is ignored, and any
                            // queued settings stay in preferences.
                            if (activity.authState == 3 && !activity.settingsStore.getSessionId().trim().isEmpty()) {
                                boolean success = json.optBoolean("success", false);
                                String requestId = json.optString("request_id", "").trim();
                                AccountStore store = activity.settingsStore;
                                // The id of the settings request still waiting for confirmation is
                                // read from session-scoped preferences. The key is built by
                                // sessionScopedKey, so each session has its own pending entry.
                                String pendingRequestId = ((SharedPreferences) store.second)
                                        .getString(store.sessionScopedKey("pending_settings_request_id"), "");
                                // If no request id is pending, any acknowledgement counts as a
                                // match. For example, with "abc" pending, a reply for "abc"
                                // matches, while a reply for "abd" goes to the "earlier settings"
                                // branch below.
                                boolean sameRequest = pendingRequestId == null || pendingRequestId.trim().isEmpty()
                                        || requestId.equals(pendingRequestId);
                                if (success && sameRequest) {
                                    JSONObject savedSettings = json.optJSONObject("settings");
                                    // If the reply carries no settings, the queued JSON is parsed
                                    // instead. A parse failure leaves savedSettings null, so
                                    // neither the profile update nor applySettings runs.
                                    if (savedSettings == null) {
                                        try {
                                            savedSettings = new JSONObject(activity.settingsStore.getPendingSettingsJson());
                                        } catch (Exception ignored) {}
                                    }
                                    // Both the queued JSON and its request id are removed before
                                    // the settings are applied, which ends the pending save for
                                    // this session.
                                    AccountStore settingsStore = activity.settingsStore;
                                    ((SharedPreferences) settingsStore.second).edit()
                                            .remove(settingsStore.sessionScopedKey("pending_settings_json"))
                                            .remove(settingsStore.sessionScopedKey("pending_settings_request_id")).apply();
                                    if (savedSettings != null) {
                                        JSONObject knownProfile = savedSettings.optJSONObject("profile");
                                        if (knownProfile != null) {
                                            UserProfile profile = activity.accountInfo;
                                            // If no profile is held in memory, the cached profile
                                            // for the current session id is loaded from the
                                            // repository.
                                            if (profile == null) {
                                                EchoMindRepository profiles = activity.socialRepository;
                                                profile = (UserProfile) profiles.loadCachedProfile(profiles.store.getSessionId()).value;
                                            }
                                            if (profile != null) {
                                                // A new UserProfile is built in which only the first
                                                // and last names come from the server. optString
                                                // falls back to the old value when a key is missing,
                                                // and id, username, email, avatar and confirmation
                                                // flags are copied unchanged.
                                                profile = new UserProfile(profile.id, profile.username, profile.email, profile.avatarUrl,
                                                        knownProfile.optString("first_name", profile.firstName),
                                                        knownProfile.optString("last_name", profile.lastName),
                                                        profile.emailConfirmed, profile.needsEmailConfirmation);
                                                activity.accountInfo = profile;
                                                EchoMindRepository profiles = activity.socialRepository;
                                                String accountId = profiles.store.getSessionId();
                                                // The updated profile is written to the repository
                                                // only when the cleaned session id is not empty. The
                                                // in-memory copy has already been replaced either
                                                // way.
                                                if (!EchoMindRepository.cleanField(accountId).isEmpty()) {
                                                    profiles.saveProfile(accountId, profile);
                                                }
                                            }
                                        }
                                        activity.applySettings(savedSettings);
                                    }
                                    activity.showStatus(json.optString("message", "Settings saved and confirmed."));
                                    activity.setHeaderStatus("Profile and settings confirmed by EchoMind.", false);
                                } else if (success) {
                                    activity.showStatus("Earlier settings were confirmed; newer changes remain queued.");
                                } else {
                                    // retryable defaults to true, so a failure without that flag
                                    // keeps the queue. Only a non-retryable failure for the
                                    // pending request discards the queued settings.
                                    if (!json.optBoolean("retryable", true) && sameRequest) {
                                        AccountStore settingsStore = activity.settingsStore;
                                        ((SharedPreferences) settingsStore.second).edit()
                                                .remove(settingsStore.sessionScopedKey("pending_settings_json"))
                                                .remove(settingsStore.sessionScopedKey("pending_settings_request_id")).apply();
                                    }
                                    activity.showStatus(json.optString("message", "Settings save failed; local changes remain queued."));
                                }
                            }
                        } else if ("settings_reset".equals(type)) {
                            // The success flag only chooses the default status text. Settings sent
                            // in a reset reply are applied whether it succeeded or not.
                            boolean success = json.optBoolean("success", false);
                            JSONObject resetSettings = json.optJSONObject("settings");
                            if (resetSettings != null) {
                                activity.applySettings(resetSettings);
                            }
                            activity.showStatus(json.optString("message", success ? "Settings reset." : "Settings reset failed."));
                        } else if ("password_changed".equals(type)) {
                            activity.showStatus(json.optString("message", json.optBoolean("success", false) ? "Password updated." : "Password update failed."));
                        } else if ("post_deleted".equals(type)) {
                            // A post is dropped only if its id is positive and it is actually in
                            // postsById. A deletion for an unknown post changes nothing, including
                            // the feed offset.
                            int postId = json.optInt("post_id", 0);
                            if (postId > 0 && map3.remove(postId) != null) {
                                set.remove(postId);
                                // friendsOffset goes down by one because one cached post is gone,
                                // and it never drops below zero. For example, 0 stays 0 and 12
                                // becomes 11.
                                activity.friendsOffset = Math.max(0, activity.friendsOffset - 1);
                                // The feed is rebuilt only while screenMode 1 is showing. On other
                                // screens only the cached data changes.
                                if (activity.screenMode == 1) {
                                    activity.renderTimeline(true);
                                    if (activity.titleText != null) {
                                        activity.titleText.setText("Feed updated: a post was deleted on another device.");
                                    }
                                }
                            }
                        } else if ("post_moderated".equals(type)) {
                            // A moderation notice triggers startDeltaSync with the arguments
                            // (true, false). The post maps are not touched directly here.
                            activity.startDeltaSync(true, false);
                        } else if ("post_visibility".equals(type)) {
                            int postId = json.optInt("post_id", 0);
                            String visibility = json.optString("visibility", "public");
                            if (postId > 0) {
                                Post post = map3.get(postId);
                                if (post != null) {
                                    // Visibility is trimmed and lowercased, and any value other
                                    // than "friends" or "private" becomes "public". For example, "
                                    // Friends" becomes "friends", and an unknown value becomes
                                    // "public".
                                    visibility = visibility == null ? "public" : visibility.trim().toLowerCase(Locale.ROOT);
                                    if (!"friends".equals(visibility) && !"private".equals(visibility)) {
                                        visibility = "public";
                                    }
                                    // This branch applies when no user is signed in (currentUserId
                                    // at or below 0) or the viewer does not own the post. A post
                                    // that becomes private, or friends-only from a non-friend, is
                                    // removed from the cache. The owner's own post is always kept,
                                    // with its new visibility.
                                    if (activity.currentUserId <= 0 || post.userId != activity.currentUserId) {
                                        if ("private".equals(visibility) || ("friends".equals(visibility) && !post.friend)) {
                                            map3.remove(postId);
                                            set.remove(postId);
                                            activity.friendsOffset = Math.max(0, activity.friendsOffset - 1);
                                        } else {
                                            map3.put(postId, post.withVisibility(visibility));
                                        }
                                    } else {
                                        map3.put(postId, post.withVisibility(visibility));
                                    }
                                    if (activity.screenMode == 1) {
                                        activity.renderTimeline(true);
                                        if (activity.titleText != null) {
                                            activity.titleText.setText("Feed updated from another device.");
                                        }
                                    }
                                }
                            }
                        } else if ("comments_updated".equals(type)) {
                            int postId = json.optInt("post_id", 0);
                            JSONObject comment = json.optJSONObject("comment");
                            // The comment is parsed with the event's post id, which may be 0. When
                            // the event has no post id, the parsed comment supplies one.
                            PostPage comment2 = SocialApi.parseComment(comment, postId, 0);
                            if (postId <= 0 && comment2 != null) {
                                postId = comment2.postId;
                            }
                            if (postId > 0) {
                                Object comments = json.opt("comments");
                                // -1 means the comment count is unknown. A number or a numeric
                                // string becomes the count, with negatives raised to 0. A
                                // non-numeric string, or a JSON array under the same "comments"
                                // key, leaves it at -1.
                                int commentsValue = -1;
                                if (comments instanceof Number) {
                                    commentsValue = Math.max(0, ((Number) comments).intValue());
                                } else if (comments instanceof String) {
                                    try {
                                        commentsValue = Math.max(0, Integer.parseInt(((String) comments).trim()));
                                    } catch (Exception ignored) {}
                                }
                                String action = json.optString("action", "").trim().toLowerCase(Locale.ROOT);
                                // For a newly created top-level comment with no count in the
                                // event, the count is taken as the cached post's count plus one.
                                // For example, 4 becomes 5. Replies (parentId above 0), or a post
                                // not in the cache, keep -1.
                                if (commentsValue < 0 && comment2 != null && comment2.parentId <= 0
                                        && "created".equals(action)) {
                                    Post myPost = map3.get(postId);
                                    commentsValue = myPost != null ? myPost.commentCount + 1 : -1;
                                }
                                activity.updatePostComments(postId, commentsValue);
                                // live and panel below are read from the same commentPanels map
                                // for this post id.
                                CommentPanel live = (CommentPanel) activity.commentPanels.get(postId);
                                // If the post's panel is not the current row, only the stale flag
                                // is set. Nothing is rendered, and a missing panel is skipped.
                                if (!activity.isCurrentRow(live)) {
                                    CommentPanel panel = map2.get(postId);
                                    if (panel != null) {
                                        panel.stale = true;
                                    }
                                } else if (live.loading) {
                                    live.refreshPending = true;
                                } else {
                                    // When the event carries the full comment array, the panel is
                                    // rebuilt from scratch. generation is incremented, and the
                                    // holders, rendered ids and child views are cleared before
                                    // renderComments draws the new page.
                                    JSONArray array = json.optJSONArray("comments");
                                    if (array != null) {
                                        ArrayList<PostPage> page = SocialApi.parseComments(array, postId, 0);
                                        if (activity.isCurrentRow(live)) {
                                            live.generation++;
                                            live.loading = false;
                                            live.loaded = true;
                                            live.shownCount = 0;
                                            live.holders.clear();
                                            live.renderedIds.clear();
                                            live.container.removeAllViews();
                                            activity.renderComments(live, page);
                                            // shownCount is taken from the ids renderComments
                                            // actually recorded. totalCount is replaced only when
                                            // the event gave a usable count (0 or more).
                                            live.shownCount = live.renderedIds.size();
                                            if (commentsValue >= 0) {
                                                live.totalCount = commentsValue;
                                            }
                                            MainActivity.updateCommentsFooter(page.size(), live);
                                        }
                                    } else if ("created".equals(action)) {
                                        // For created, edited and deleted actions, a comment that
                                        // could not be parsed falls back to handleMessageTap for
                                        // the post instead of a local change.
                                        if (comment2 == null) {
                                            activity.handleMessageTap(postId);
                                        } else {
                                            activity.addThreadedMessage(live, comment2);
                                            MainActivity.updateCommentsFooter(1, live);
                                        }
                                    } else if ("edited".equals(action)) {
                                        if (comment2 == null) {
                                            activity.handleMessageTap(postId);
                                        } else {
                                            // The update is marked as the user's own when
                                            // actor_user_id equals currentUserId. A missing actor
                                            // reads as 0.
                                            boolean you = json.optInt("actor_user_id", 0) == activity.currentUserId;
                                            activity.updateEntry(postId, comment2, you);
                                        }
                                    } else if ("deleted".equals(action)) {
                                        // Deleted ids are collected in order, skipping ids at or
                                        // below 0 and repeats. For example, [7, 7, 0, 9] gives [7,
                                        // 9].
                                        JSONArray ids = json.optJSONArray("deleted_comment_ids");
                                        ArrayList<Integer> deleteIds = new ArrayList<>();
                                        if (ids != null) {
                                            for (int i = 0; i < ids.length(); i++) {
                                                int commentId = ids.optInt(i, 0);
                                                if (commentId > 0 && !deleteIds.contains(commentId)) {
                                                    deleteIds.add(commentId);
                                                }
                                            }
                                        }
                                        // The single comment_id is used only when the list gave no
                                        // usable ids.
                                        int commentId = json.optInt("comment_id", 0);
                                        if (deleteIds.isEmpty() && commentId > 0) {
                                            deleteIds.add(commentId);
                                        }
                                        if (deleteIds.isEmpty()) {
                                            activity.handleMessageTap(postId);
                                        } else if (!live.deletedIds.containsAll(deleteIds)) {
                                            // Local removal is used only when at least one deleted
                                            // id has a rendered holder in this panel. Otherwise
                                            // the ids are recorded in deletedIds and
                                            // handleMessageTap is called for the post.
                                            boolean known = false;
                                            Iterator<Integer> iterator = deleteIds.iterator();
                                            while (iterator.hasNext()) {
                                                Integer next = iterator.next();
                                                if (next != null && live.holders.containsKey(next)) {
                                                    known = true;
                                                    break;
                                                }
                                            }
                                            if (known) {
                                                activity.removeMessages(postId, deleteIds, commentsValue);
                                            } else {
                                                live.deletedIds.addAll(deleteIds);
                                                activity.handleMessageTap(postId);
                                            }
                                        }
                                    } else {
                                        // Any other action, including an empty one, falls back to
                                        // handleMessageTap for the post.
                                        activity.handleMessageTap(postId);
                                    }
                                }
                            }
                        } else if ("comment_like_updated".equals(type)) {
                            // Like updates need a positive comment id. The "return" statements
                            // below end run() itself, which is safe because nothing follows the
                            // switch.
                            int commentId = json.optInt("comment_id", 0);
                            if (commentId > 0) {
                                CommentPanel live = null;
                                int postId = json.optInt("post_id", 0);
                                CommentPanel panel = null;
                                // With a post id, that post's panel must be the current row.
                                // Otherwise it is marked stale and the event stops there.
                                if (postId > 0) {
                                    panel = map2.get(postId);
                                    if (!activity.isCurrentRow(panel)) {
                                        if (panel != null) {
                                            panel.stale = true;
                                        }
                                        return;
                                    }
                                }
                                // Without a usable panel, every panel is searched for one holding
                                // this comment id, and the first match is used. If that match is
                                // not the current row, it is marked stale and nothing is redrawn.
                                if (panel == null) {
                                    for (CommentPanel row : map2.values()) {
                                        if (row.holders.containsKey(commentId)) {
                                            if (!activity.isCurrentRow(row)) {
                                                row.stale = true;
                                                return;
                                            }
                                            live = row;
                                            break;
                                        }
                                    }
                                } else {
                                    live = panel;
                                }
                                if (live != null) {
                                    InputPanelState binding = (InputPanelState) live.holders.get(commentId);
                                    if (binding != null && binding.holder != null) {
                                        // The liked state comes from the event only when the
                                        // current user made the change. Another user's like keeps
                                        // the holder's own liked flag, while the like count still
                                        // comes from the event, defaulting to the holder's count.
                                        boolean liked = json.optInt("actor_user_id", 0) == activity.currentUserId
                                                ? json.optBoolean("liked", false)
                                                : binding.holder.liked;
                                        activity.updateLikeButton(binding, liked, json.optInt("likes", binding.holder.likes));
                                    }
                                }
                            }
                        } else if ("conversation_created".equals(type)) {
                            // The pending title is captured before the pending text, title and
                            // creating flag are cleared. This is because the title is still needed
                            // for the list entry below.
                            String pendingMessage = activity.pendingConversationTitle;
                            activity.pendingConversationText = "";
                            activity.pendingConversationTitle = "";
                            activity.creatingConversation = false;
                            String conversationId = json.optString("conversation_id", "");
                            if (!conversationId.trim().isEmpty()) {
                                EchoMindRepository chats = activity.conversationStore;
                                String trimmedId = conversationId.trim();
                                // A list entry is written only for ids accepted by isServerId. Any
                                // existing entry is removed and a new one is inserted at index 0
                                // with its old message count (0 if none), the pending title or
                                // "New conversation", and the local time as "yyyy-MM-dd HH:mm".
                                if (EchoMindRepository.isServerId(trimmedId)) {
                                    String title = "";
                                    if (pendingMessage != null) {
                                        title = pendingMessage.trim();
                                    }
                                    String conversationTitle = title.isEmpty() ? "New conversation" : title;
                                    ArrayList list = chats.loadConversations();
                                    int index = EchoMindRepository.indexOfConversation(trimmedId, list);
                                    int messageCount = index >= 0 ? ((ChatRef) list.get(index)).messageCount : 0;
                                    EchoMindRepository.removeConversation(trimmedId, list);
                                    list.add(0, new ChatRef(messageCount, trimmedId, conversationTitle,
                                            new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date())));
                                    chats.saveConversations(list);
                                }
                                // The new id stays in pendingConversationId until a
                                // conversations_list reply contains it. Until then, a first-page
                                // list will still keep the entry.
                                activity.pendingConversationId = conversationId.trim();
                                activity.conversationStore.setActiveConversation(conversationId);
                                activity.chatView = "thread";
                                activity.setThreadVisible(true);
                                activity.loadConversation(conversationId);
                                if (activity.screenMode == 3) {
                                    activity.showTab(3);
                                    activity.showErrorMessage("Conversation ready.");
                                }
                            }
                        } else if ("conversations_list".equals(type)) {
                            JSONArray array = json.optJSONArray("conversations");
                            int length = array == null ? 0 : array.length();
                            // The offset comes from the reply, or from the offset that was
                            // requested when the reply has none; negatives are raised to 0. A
                            // positive offset is a later page, which merges into the stored list;
                            // offset 0 replaces the list.
                            int offset = json.has("offset") ? Math.max(0, json.optInt("offset", 0)) : Math.max(0, activity.conversationsRequestOffset);
                            if (offset > 0) {
                                EchoMindRepository chats = activity.conversationStore;
                                if (array != null) {
                                    chats.pruneLocalConversations();
                                    ArrayList list = chats.loadConversations();
                                    ArrayList parsed = EchoMindRepository.parseConversations(array);
                                    int size = parsed.size();
                                    int i = 0;
                                    while (i < size) {
                                        ChatRef summary = (ChatRef) parsed.get(i);
                                        i++;
                                        // On a later page, each server entry replaces the stored
                                        // entry with the same id or is appended at the end.
                                        // Conversations not on this page stay stored.
                                        int index = EchoMindRepository.indexOfConversation(summary.id, list);
                                        if (index >= 0) {
                                            list.set(index, summary);
                                            continue;
                                        }
                                        list.add(summary);
                                    }
                                    chats.saveConversations(list);
                                }
                            } else {
                                EchoMindRepository chats = activity.conversationStore;
                                String pendingId = activity.pendingConversationId;
                                if (array != null) {
                                    chats.pruneLocalConversations();
                                    ArrayList list = chats.loadConversations();
                                    ArrayList parsed = EchoMindRepository.parseConversations(array);
                                    // On the first page the server list becomes the stored list.
                                    // The pending conversation is added back at the front if the
                                    // server has not listed it yet, provided it was already stored
                                    // locally.
                                    ArrayList merged = new ArrayList<>(parsed);
                                    String keepId = pendingId == null ? "" : pendingId.trim();
                                    // Keep a just-created conversation that the server list does not contain yet.
                                    if (EchoMindRepository.isServerId(keepId)
                                            && EchoMindRepository.indexOfConversation(keepId, merged) < 0) {
                                        int index = EchoMindRepository.indexOfConversation(keepId, list);
                                        if (index >= 0) {
                                            merged.add(0, (ChatRef) list.get(index));
                                        }
                                    }
                                    chats.saveConversations(merged);
                                }
                            }
                            // Once the server list includes the pending id, the pending id is
                            // cleared, because the conversation no longer needs to be kept by
                            // hand.
                            if (!activity.pendingConversationId.isEmpty()) {
                                String pendingId = activity.pendingConversationId;
                                if (array != null
                                        && EchoMindRepository.indexOfConversation(pendingId, EchoMindRepository.parseConversations(array)) >= 0) {
                                    activity.pendingConversationId = "";
                                }
                            }
                            // Paging values never go backwards. For example, with offset 20, 10
                            // items, next_offset 25 and total 28, nextOffset is 30 and total
                            // becomes 30. Without has_more, hasMore is 30 < 30, which is false.
                            int nextOffset = offset + length;
                            activity.conversationsNextOffset = Math.max(nextOffset, json.optInt("next_offset", nextOffset));
                            activity.conversationsTotal = Math.max(activity.conversationsNextOffset, json.optInt("total", activity.conversationsNextOffset));
                            activity.conversationsHasMore = json.has("has_more") ? json.optBoolean("has_more", false) : activity.conversationsNextOffset < activity.conversationsTotal;
                            // These flags are updated even when the reply had no conversations
                            // array. That case counts as zero items at the given offset.
                            activity.awaitingConfirmation = false;
                            activity.conversationsLoaded = true;
                            activity.refreshChatList();
                            if (activity.screenMode == 3 && "list".equals(activity.chatView)) {
                                activity.showConversationList();
                                activity.showErrorMessage(activity.formatConversationsLoaded(activity.conversationStore.loadConversations().size()));
                            }
                        } else if ("conversation_loaded".equals(type)) {
                            String conversationId = json.optString("conversation_id", "");
                            if (json.optJSONArray("messages") != null) {
                                PendingResult load = activity.conversationLoad;
                                // The reply is used only if it is for the conversation that
                                // conversationLoad is waiting for. Replies for another, or for no
                                // load in progress, are ignored.
                                if (!((String) load.value).isEmpty() && ((String) load.value).equals(conversationId)) {
                                    load.failed = false;
                                    load.done = false;
                                    activity.conversationStore.setActiveConversation(conversationId);
                                    EchoMindRepository chats = activity.conversationStore;
                                    JSONArray messages = json.optJSONArray("messages");
                                    if (conversationId != null && !conversationId.trim().isEmpty() && messages != null) {
                                        ArrayList list = new ArrayList<>();
                                        for (int i = 0; i < messages.length(); i++) {
                                            JSONObject item = messages.optJSONObject(i);
                                            if (item != null) {
                                                // Server messages get local ids "server-0",
                                                // "server-1" and so on, in array order. Entries that
                                                // are not objects are skipped and take no number of
                                                // their own.
                                                list.add(EchoMindRepository.parseMessage("server-" + i, item));
                                            }
                                        }
                                        // Keep local pending messages, replacing those the server already echoed.
                                        ArrayList local = chats.loadMessages(conversationId);
                                        int size = local.size();
                                        int index = 0;
                                        while (index < size) {
                                            AiMessageRef localMessage = (AiMessageRef) local.get(index);
                                            index++;
                                            if (!localMessage.queued) {
                                                continue;
                                            }
                                            int position = 0;
                                            while (true) {
                                                if (position >= list.size()) {
                                                    list.add(localMessage);
                                                    break;
                                                }
                                                AiMessageRef serverMessage = (AiMessageRef) list.get(position);
                                                String clientId = localMessage.clientMessageId;
                                                if (serverMessage.mine == localMessage.mine && !clientId.isEmpty()
                                                        && clientId.equals(serverMessage.clientMessageId)) {
                                                    list.set(position, EchoMindRepository.withQueued(serverMessage, true));
                                                    break;
                                                }
                                                position++;
                                            }
                                        }
                                        chats.saveMessages(conversationId, list);
                                        // The stored message count is set to the merged list's
                                        // size, which includes appended queued messages.
                                        chats.updateMessageCount(list.size(), conversationId);
                                    }
                                    activity.hasOlderMessages = json.optBoolean("has_more", false);
                                    // If the reply has no next_before_id, the value comes from
                                    // oldestMessageId, read after the merged list was saved.
                                    activity.olderBeforeId = json.optInt("next_before_id", activity.oldestMessageId(conversationId));
                                    if (activity.screenMode == 3) {
                                        activity.chatView = "thread";
                                        activity.showTab(3);
                                        activity.showErrorMessage(activity.localize("Loaded conversation from EchoMind.", "已从 EchoMind 加载对话。", "EchoMind から会話を読み込みました。"));
                                    }
                                }
                            }
                        } else if ("conversation_older".equals(type)) {
                            // The conversation id defaults to the active chat conversation when
                            // the reply has none.
                            String conversationId = json.optString("conversation_id", activity.conversationStore.store.getActiveChatConversationId());
                            EchoMindRepository chats = activity.conversationStore;
                            JSONArray messages = json.optJSONArray("messages");
                            int added;
                            if (conversationId != null && !conversationId.trim().isEmpty() && messages != null && messages.length() != 0) {
                                ArrayList existing = chats.loadMessages(conversationId);
                                ArrayList older = new ArrayList<>();
                                for (int i = 0; i < messages.length(); i++) {
                                    JSONObject item = messages.optJSONObject(i);
                                    if (item != null) {
                                        // Older messages get ids "older-0" and so on. Any message
                                        // already stored, or already in this batch by
                                        // containsMessage, is skipped.
                                        AiMessageRef olderMessage = EchoMindRepository.parseMessage("older-" + i, item);
                                        if (!EchoMindRepository.containsMessage(existing, olderMessage)
                                                && !EchoMindRepository.containsMessage(older, olderMessage)) {
                                            older.add(olderMessage);
                                        }
                                    }
                                }
                                // New older messages are put in front of the stored ones and saved
                                // as one list. added is the growth in size; for example, 20 stored
                                // plus 5 new gives 25, so added is 5.
                                if (!older.isEmpty()) {
                                    older.addAll(existing);
                                    chats.saveMessages(conversationId, older);
                                    chats.updateMessageCount(older.size(), conversationId);
                                    added = older.size() - existing.size();
                                } else {
                                    added = 0;
                                }
                            } else {
                                added = 0;
                            }
                            // has_more defaults to false, so a reply without it stops further
                            // paging.
                            activity.hasOlderMessages = json.optBoolean("has_more", false);
                            activity.olderBeforeId = json.optInt("next_before_id", activity.oldestMessageId(conversationId));
                            if (activity.screenMode == 3 && "thread".equals(activity.chatView)) {
                                activity.renderMessages(conversationId);
                            }
                            activity.showErrorMessage(added > 0 ? androidx.activity.SharedHelpers.wrapNumber(added, "Loaded ", " older messages.") : "No more messages.");
                        } else if ("conversation_deleted".equals(type)) {
                            String conversationId = json.optString("conversation_id", "");
                            if (!conversationId.trim().isEmpty()) {
                                // The conversation is removed from the store. If it was the
                                // pending one, the pending id is cleared so that a later list
                                // reply does not keep it.
                                activity.conversationStore.deleteConversation(conversationId);
                                if (conversationId.equals(activity.pendingConversationId)) {
                                    activity.pendingConversationId = "";
                                }
                            }
                            // On the chat screen the view goes back to the conversation list, even
                            // if the deleted conversation was not open.
                            if (activity.screenMode == 3) {
                                activity.chatView = "list";
                                activity.showTab(3);
                            }
                        } else if ("text_message_status".equals(type)) {
                            // Each known stage shows its own status text. Any other or missing
                            // stage shows the generic working message.
                            String stage = json.optString("stage", "working");
                            if ("saving".equals(stage)) {
                                activity.showErrorMessage("Saving message...");
                            } else if ("thinking".equals(stage)) {
                                activity.showErrorMessage("EchoMind is thinking...");
                            } else if ("voice".equals(stage)) {
                                activity.showErrorMessage("Response ready · preparing voice...");
                            } else {
                                activity.showErrorMessage("EchoMind is working...");
                            }
                        } else if ("text_message_ack".equals(type)) {
                            String conversationId = json.optString("conversation_id", activity.conversationStore.store.getActiveChatConversationId());
                            JSONObject savedMessage = json.optJSONObject("message");
                            if (savedMessage != null) {
                                activity.conversationStore.applyServerMessage(conversationId, savedMessage);
                                // The thread is redrawn only if the acknowledged message belongs
                                // to the conversation that is active and showing.
                                if (activity.screenMode == 3 && "thread".equals(activity.chatView) && conversationId.equals(activity.conversationStore.store.getActiveChatConversationId())) {
                                    activity.renderMessages(conversationId);
                                }
                            }
                            activity.showErrorMessage(json.optBoolean("duplicate", false)
                                    ? "Queued message safely recovered."
                                    : "Message saved · EchoMind is thinking...");
                        } else if ("text_message_complete".equals(type)) {
                            String conversationId = json.optString("conversation_id", activity.conversationStore.store.getActiveChatConversationId());
                            String clientMessageId = json.optString("client_message_id", "");
                            JSONObject userMessage = json.optJSONObject("user_message");
                            JSONObject assistantMessage = json.optJSONObject("ai_message");
                            // The user message and the assistant message are each applied only
                            // when present. The message with this client id is then marked sent,
                            // even if neither message was sent.
                            if (userMessage != null) {
                                activity.conversationStore.applyServerMessage(conversationId, userMessage);
                            }
                            if (assistantMessage != null) {
                                activity.conversationStore.applyServerMessage(conversationId, assistantMessage);
                            }
                            activity.conversationStore.markMessageSent(conversationId, clientMessageId);
                            if (activity.screenMode == 3 && "thread".equals(activity.chatView) && conversationId.equals(activity.conversationStore.store.getActiveChatConversationId())) {
                                activity.renderMessages(conversationId);
                            }
                            activity.showErrorMessage("Response ready · enhancements continue in the background.");
                            // startDeltaSync(false, true) runs after the conversation has been
                            // updated locally.
                            activity.startDeltaSync(false, true);
                        } else if ("text_message_failed".equals(type)) {
                            // A non-retryable failure marks the message as sent, so it leaves the
                            // retry queue. A retryable failure, which is the default, leaves it
                            // queued.
                            if (!json.optBoolean("retryable", true)) {
                                EchoMindRepository chats = activity.conversationStore;
                                chats.markMessageSent(json.optString("conversation_id", chats.store.getActiveChatConversationId()),
                                        json.optString("client_message_id", ""));
                            }
                            activity.showErrorMessage(json.optString("message", "Message remains queued for retry."));
                        } else if ("enhancement_deleted".equals(type)) {
                            int messageId = json.optInt("message_id", 0);
                            // The enhancement type goes through normalizeLanguage, and the
                            // deletion is ignored if the result is blank or the message id is not
                            // positive.
                            String enhancementType = EchoMindRepository.normalizeLanguage(json.optString("enhancement_type", ""));
                            if (messageId > 0 && !enhancementType.trim().isEmpty()) {
                                String conversationId = activity.conversationStore.store.getActiveChatConversationId();
                                // removeEnhancement works on the active conversation, and the
                                // thread is redrawn only when it reports a removal. The status
                                // text is shown either way.
                                if (activity.conversationStore.removeEnhancement(messageId, conversationId, enhancementType)
                                        && activity.screenMode == 3 && "thread".equals(activity.chatView)) {
                                    activity.renderMessages(conversationId);
                                }
                                activity.showErrorMessage(MainActivity.nativeLanguageName(enhancementType)
                                        + " enhancement deleted.");
                            }
                        } else if (type.endsWith("_enhancement_for_message")) {
                            int messageId = json.optInt("message_id", 0);
                            // The type is the part of the message type before
                            // "_enhancement_for_message", then normalized. For example,
                            // "abc_enhancement_for_message" gives the normalized form of "abc".
                            String enhancementType = EchoMindRepository.normalizeLanguage(type.replace("_enhancement_for_message", ""));
                            JSONObject enhancementData = json.optJSONObject("enhancement_data");
                            if (messageId > 0 && !enhancementType.trim().isEmpty() && enhancementData != null) {
                                String conversationId = activity.conversationStore.store.getActiveChatConversationId();
                                EchoMindRepository chats = activity.conversationStore;
                                boolean updated;
                                if (conversationId != null && !conversationId.trim().isEmpty() && messageId > 0) {
                                    ArrayList list = chats.loadMessages(conversationId);
                                    ArrayList result = new ArrayList<>();
                                    int size = list.size();
                                    updated = false;
                                    int index = 0;
                                    while (index < size) {
                                        AiMessageRef storedMessage = (AiMessageRef) list.get(index);
                                        index++;
                                        // Only stored messages whose serverId equals the event's
                                        // message id get new enhancements. All others are copied
                                        // unchanged, and the list is saved only if one matched.
                                        if (storedMessage.serverId == messageId) {
                                            JSONArray current = storedMessage.enhancements;
                                            String normalizedType = EchoMindRepository.normalizeLanguage(enhancementType);
                                            JSONArray merged = new JSONArray();
                                            boolean replaced;
                                            if (current != null) {
                                                replaced = false;
                                                for (int i = 0; i < current.length(); i++) {
                                                    JSONObject entry = current.optJSONObject(i);
                                                    if (entry != null) {
                                                        // An entry's type is read from "type", or else from
                                                        // "enhancement_type", and compared after
                                                        // normalization.
                                                        if (normalizedType.equals(EchoMindRepository.normalizeLanguage(entry.optString("type",
                                                                entry.optString("enhancement_type", ""))))) {
                                                            // Merge old data, old enhancement data and the new data in that order.
                                                            JSONObject data = entry.optJSONObject("data");
                                                            JSONObject previousData = entry.optJSONObject("enhancement_data");
                                                            JSONObject combined = new JSONObject();
                                                            EchoMindRepository.copyFields(combined, data);
                                                            EchoMindRepository.copyFields(combined, previousData);
                                                            EchoMindRepository.copyFields(combined, enhancementData);
                                                            merged.put(EchoMindRepository.buildTypedPayload(normalizedType, combined));
                                                            replaced = true;
                                                        } else {
                                                            merged.put(entry);
                                                        }
                                                    }
                                                }
                                            } else {
                                                replaced = false;
                                            }
                                            // If no existing entry had this type, or there were no
                                            // enhancements yet, the new data is added as a new
                                            // typed entry.
                                            if (!replaced) {
                                                merged.put(EchoMindRepository.buildTypedPayload(normalizedType, enhancementData));
                                            }
                                            result.add(EchoMindRepository.withEnhancements(storedMessage, merged));
                                            updated = true;
                                        } else {
                                            result.add(storedMessage);
                                        }
                                    }
                                    if (updated) {
                                        chats.saveMessages(conversationId, result);
                                    }
                                } else {
                                    updated = false;
                                }
                                // The success text is shown even when no stored message matched,
                                // but the thread is redrawn only after an actual change.
                                if (updated && activity.screenMode == 3 && "thread".equals(activity.chatView)) {
                                    activity.renderMessages(conversationId);
                                }
                                activity.showErrorMessage(MainActivity.nativeLanguageName(enhancementType) + " enhancement updated.");
                            }
                        } else if ("enhancement_tts_ready_for_message".equals(type)) {
                            activity.applyVoiceReady(json);
                        } else if ("user_audio_ready".equals(type)) {
                            activity.handleAudioReady(json, true);
                        } else if ("tts_ready".equals(type) || "tts_ready_for_message".equals(type)) {
                            activity.handleAudioReady(json, false);
                        } else if ("transcription".equals(type)) {
                            String conversationId = activity.conversationStore.store.getActiveChatConversationId();
                            // The transcription is appended as the user's own message (true) in
                            // the active conversation, tagged with the user's voice model and no
                            // enhancements.
                            activity.conversationStore.appendLocalMessage(conversationId, true, json.optInt("message_id", 0),
                                    json.optString("text", ""), activity.settingsStore.getUserVoiceModel(), null,
                                    json.optString("client_message_id", ""));
                            if (activity.screenMode == 3 && "thread".equals(activity.chatView)) {
                                activity.renderMessages(conversationId);
                            }
                            activity.showErrorMessage("Transcription received.");
                        } else if ("ai_response".equals(type)) {
                            JSONObject response = json.optJSONObject("response");
                            JSONObject chatbot = response == null ? null
                                    : response.optJSONObject("voicechatbot");
                            // The assistant's reply text is read from response.voicechatbot.reply,
                            // and a missing part gives an empty reply. Enhancements come from
                            // response.enhancements when present.
                            String assistantText = chatbot == null ? "" : chatbot.optString("reply", "");
                            JSONArray enhancements = response == null ? null
                                    : response.optJSONArray("enhancements");
                            String conversationId = json.optString("conversation_id", activity.conversationStore.store.getActiveChatConversationId());
                            activity.conversationStore.appendLocalMessage(conversationId, false, json.optInt("message_id", 0),
                                    assistantText, activity.settingsStore.getAiVoiceModel(), enhancements,
                                    json.optString("client_message_id", ""));
                            if (activity.screenMode == 3 && "thread".equals(activity.chatView)) {
                                activity.renderMessages(conversationId);
                            }
                            activity.showErrorMessage("AI response rendered.");
                            // This applies only during a voice session. A chatbot reply flagged
                            // silence ends the voice turn. Otherwise any earlier pending callback
                            // is cancelled and a new MainActivityTask4 for the voice turn is
                            // posted to run after 15000 ms (15 s).
                            if (recordingSettings.active) {
                                if (chatbot != null && chatbot.optBoolean("silence", false)) {
                                    activity.stopVoiceTurn();
                                } else {
                                    activity.cancelPendingCallback();
                                    // The scheduled task is stored in cacheStore, the field that
                                    // cancelPendingCallback is called for before a replacement is
                                    // posted.
                                    activity.cacheStore = new MainActivityTask4(activity, activity.voiceTurn, 4);
                                    activity.mainHandler.postDelayed(activity.cacheStore, 15000);
                                }
                            }
                        } else if ("no_transcription".equals(type) || "audio_rejected".equals(type)) {
                            String message = json.optString("message", "Audio was not accepted.");
                            String conversationId = activity.conversationStore.store.getActiveChatConversationId();
                            activity.conversationStore.appendSystemMessage(conversationId, message);
                            if (activity.screenMode == 3 && "thread".equals(activity.chatView)) {
                                activity.renderMessages(conversationId);
                            }
                            activity.showErrorMessage(message);
                        } else if ("speech_service_unavailable".equals(type)) {
                            activity.handleSpeechUnavailable(json, true);
                        } else if ("memory_items_loaded".equals(type)) {
                            JSONArray userItems = json.optJSONArray("user_items");
                            JSONArray conversationItems = json.optJSONArray("conversation_items");
                            // The counts are the array lengths, and a missing array counts as 0.
                            // The summary joins the two counts with the preview text built for
                            // each array.
                            activity.userMemoryCount = userItems == null ? 0 : userItems.length();
                            activity.conversationMemoryCount = conversationItems == null ? 0 : conversationItems.length();
                            activity.memorySummary = "User memory: " + activity.userMemoryCount
                                    + "\nConversation memory: " + activity.conversationMemoryCount
                                    + MainActivity.buildContextPreview("User", userItems)
                                    + MainActivity.buildContextPreview("Conversation", conversationItems);
                            if (activity.screenMode == 3 && "thread".equals(activity.chatView)) {
                                activity.showTab(3);
                            }
                            activity.showErrorMessage("Memory items loaded.");
                        } else if ("user_memory_item_added".equals(type)
                                || "conversation_memory_item_added".equals(type)) {
                            activity.showErrorMessage("Memory item added.");
                            // After an addition or a compaction, memory items are reloaded for the
                            // active conversation so the counts shown stay current.
                            activity.loadMemoryItems(activity.conversationStore.getActiveConversation());
                        } else if ("memory_compacted".equals(type)) {
                            activity.showErrorMessage("Memory compacted: " + json.optString("scope", "chat"));
                            activity.loadMemoryItems(activity.conversationStore.getActiveConversation());
                        } else if ("settings_saved".equals(type)) {
                            activity.showErrorMessage(json.optString("message", "Chat settings saved."));
                        } else if ("error".equals(type)) {
                            activity.showErrorMessage(json.optString("message", "Chat socket error"));
                            // A server error ends an active voice recording with the given text.
                            if (recordingSettings.active) {
                                activity.stopChatRecording("Chat voice session stopped after a server error.", false);
                            }
                        }
                    }
                }
                break;
            }
            case 1: {
                EchoMindSocketListener echoMindSocketListener = (EchoMindSocketListener) this.target;
                JSONObject json = (JSONObject) this.payload;
                // The activity found through the same owner chain as kind 0 must implement
                // ResultListener. It receives the whole JSON object through onSuccess.
                Activity activity = (Activity) ((WebSocketClient) echoMindSocketListener.owner).owner;
                if (activity != null) {
                    ((ResultListener) activity).onSuccess(json);
                }
                break;
            }
            case 2:
                // Kind 2: target is a GameActivity and payload is a list of TokenInfo entries.
                showPreviousMatches();
                break;
            case 3:
                // Kind 3: target is a GameActivity and payload is the FrameLayout whose height
                // sets how far the buttons fall.
                animateButtons();
                break;
            case 4:
                // Kind 4: target is a GameActivity and payload is a CountAndFlag result.
                markResultSynced();
                break;
            case 5:
                // Kind 5: makes a blocking repository call and reports back through runOnUiThread.
                submitScore();
                break;
            case 6:
                applyChallenge();
                break;
            case 7:
                // Kind 7: target is a Context and payload is the CacheClearer to notify when done.
                clearWebData();
                break;
            case 8: {
                // Kind 8 opens the reaction menu for a ChatMessage, and kind 13 opens the reaction
                // picker for a ChatMessage3.
                MainActivity activity = (MainActivity) this.target;
                ChatMessage message = (ChatMessage) this.payload;
                int inkColor = MainActivity.INK_COLOR;
                activity.showReactionMenu(message);
                break;
            }
            case 9:
                scrollToEnd();
                break;
            case 10:
                // Kinds 10, 18 and 28 make network or repository calls and then post their results
                // as new tasks.
                loadProfile();
                break;
            case 11:
                applyConversationLists();
                break;
            case 12:
                applyThreadState();
                break;
            case 13: {
                MainActivity activity = (MainActivity) this.target;
                ChatMessage3 message = (ChatMessage3) this.payload;
                int inkColor = MainActivity.INK_COLOR;
                activity.showReactionPicker(message);
                break;
            }
            case 14:
                applyBitmap();
                break;
            case 15:
                applyFeedItem();
                break;
            case 16:
                applyAccountState();
                break;
            case 17:
                clearComposer();
                break;
            case 18:
                resolveProfileText();
                break;
            case 19:
                refreshPost();
                break;
            case 20:
                applyBanner();
                break;
            case 21:
                applyLikeState();
                break;
            case 22:
                showUsageError();
                break;
            case 23:
                showDeleteFailure();
                break;
            case 24:
                applySubscriptionPlans();
                break;
            case 25:
                reloadForId();
                break;
            case 26:
                dispatchItem();
                break;
            case 27:
                onLibrarySynced();
                break;
            case 28:
                loadLibrary();
                break;
            default: {
                // The PaperSelection is stored in searchSettings first and then applied, so the
                // activity's field and its display stay in step.
                OnlyIdeasActivity activity = (OnlyIdeasActivity) this.target;
                activity.applySettings(activity.searchSettings = (PaperSelection) this.payload);
                break;
            }
        }
    }

    /**
     * target is the TextView, kind is i and payload is obj. The activity argument is not stored.
     */
    public LocationParcel(MainActivity activity, TextView textView, Object obj, int i) {
        this.kind = i;
        this.target = textView;
        this.payload = obj;
    }

    /**
     * Rebuilds the match history list. A null historyList means nothing is done, and an empty list
     * shows a single placeholder line.
     */
    private final void showPreviousMatches() {
        GameActivity activity = (GameActivity) this.target;
        List entries = (List) this.payload;
        if (activity.historyList != null) {
            activity.historyList.removeAllViews();
            if (entries.isEmpty()) {
                activity.historyList.addView(activity.createText("No previous matches yet.", 13, GameActivity.colorMuted, false));
                return;
            }
            for (TokenInfo e : (List<TokenInfo>) entries) {
                // Each button's label has one of two leading symbols, chosen by whether the
                // entry's text is "syntaxkata". It then shows the two language labels, the count,
                // and the certainty as a rounded percentage; for example, 0.857 shows as 86%.
                View b = activity.createButton(("syntaxkata".equals(e.text) ? "\uD83E\uDD4B " : "\uD83C\uDF38 ") + GameActivity.languageLabel(e.partnerGloss) + " → " + GameActivity.languageLabel(e.meaning) + "   " + e.count + " · " + Math.round(e.certainty * 100.0D) + "%", false);
                // ClickRouter kind 1 receives the entry itself, so a click acts on that match.
                b.setOnClickListener(new ClickRouter(activity, 1, e));
                activity.historyList.addView(b, activity.matchParams(46, 0));
            }

        }
    }

    /**
     * Makes the answer buttons fall one after another. It runs only while the question is
     * unanswered and there are buttons, and earlier animators are cancelled first.
     */
    private final void animateButtons() {
        GameActivity activity = (GameActivity) this.target;
        FrameLayout frame = (FrameLayout) this.payload;
        ArrayList<Button> buttons = activity.optionButtons;
        if (!activity.answered && !buttons.isEmpty()) {
            activity.cancelAnimators();
            int startY = activity.dp(250);
            // The fall ends at least dp(250) down, or just past the frame's bottom, whichever is
            // lower.
            int finalY = Math.max(startY, frame.getHeight() + activity.dp(48));
            // The stagger between buttons is 78 px of travel at the speed of a 3500 ms fall, and
            // never less than 250 ms. For example, finalY 600 gives round(78/600*3500) = 455 ms,
            // while finalY 1200 gives 228, which is raised to 250.
            long delay = Math.max(250L, Math.round(78.0D / Math.max(300.0D, finalY) * 3500L));

            for (int i = 0; i < buttons.size(); ++i) {
                Button btn = buttons.get(i);
                // Each button moves from dp(92) above the top to finalY at a constant speed.
                // Button i starts i stagger periods after the first.
                ValueAnimator animator = ValueAnimator.ofInt(-activity.dp(92), finalY);
                animator.setDuration(3500L);
                animator.setStartDelay((long) i * delay);
                animator.setInterpolator(new LinearInterpolator());
                animator.addUpdateListener(new ViewAnimationUpdater(btn, 1));
                // Each animator is added to activity.animators so that cancelAnimators can stop it
                // on the next run or elsewhere.
                animator.addListener(new AnimatorEndListener(activity, animator));
                activity.animators.add(animator);
                animator.start();
            }

        }
    }

    /**
     * Runs after a result sync finishes. It clears the busy state and hides the loading bar, then
     * disables the sync button.
     */
    private final void markResultSynced() {
        GameActivity activity = (GameActivity) this.target;
        CountAndFlag result = (CountAndFlag) this.payload;
        activity.busy = false;
        activity.loadingBar.setVisibility(View.GONE);
        // The returned count becomes pendingIndex, and sharing to posts is allowed only when it is
        // above 0. The active flag selects the "already synced" label.
        activity.pendingIndex = result.count;
        activity.syncButton.setText(result.active ? "Result already synced" : "Result synced");
        activity.syncButton.setEnabled(false);
        activity.shareToPostsButton.setEnabled(activity.pendingIndex > 0);
        activity.setStatus("Result synced once across EchoMind.", false);
    }

    /**
     * Shares the pending result with the payload text through the game repository. The returned
     * value or the exception is handed to a UI task through runOnUiThread.
     */
    private final void submitScore() {
        GameActivity activity = (GameActivity) this.target;
        String content = (String) this.payload;
        int background = GameActivity.colorBackground;

        try {
            int newSecret = activity.gameRepository.shareResultToPosts(activity.pendingIndex, content);
            activity.runOnUiThread(new GameSyncRunnable(activity, newSecret, 0));
        } catch (Exception e) {
            activity.runOnUiThread(new GameErrorTask(activity, e, 2));
        }

    }

    /**
     * Loads a challenge configuration into the game screen, then shows the home view with a busy
     * message.
     */
    private final void applyChallenge() {
        GameActivity activity = (GameActivity) this.target;
        GameConfig history = (GameConfig) this.payload;
        activity.history = history;
        activity.gameMode = history.gameType;
        // When both spinners exist, they are set from the challenge and locked, along with the two
        // mode buttons, so the challenge's settings cannot be changed. indexOfString is given 1
        // for difficulty and 0 for rounds as its last argument.
        if (activity.difficultySpinner != null && activity.roundsSpinner != null) {
            activity.difficultySpinner.setSelection(MainActivity.indexOfString(GameActivity.difficultyKeys, history.difficulty, 1));
            activity.roundsSpinner.setSelection(MainActivity.indexOfString(GameActivity.roundCounts, String.valueOf(activity.history.roundCount), 0));
            activity.difficultySpinner.setEnabled(false);
            activity.roundsSpinner.setEnabled(false);
            activity.blossomButton.setEnabled(false);
            activity.syntaxButton.setEnabled(false);
            activity.updateModeButtons();
            activity.primaryButton.setText("Open challenge");
        }

        activity.showHome();
        activity.setBusy("Challenge loaded. Choose your languages and start.", false);
    }

    /**
     * Clears web storage, the WebView cache and history, and all cookies. Each step has its own
     * try, so a RuntimeException in one does not stop the later ones.
     */
    private final void clearWebData() {
        Context context = (Context) this.target;
        CacheClearer callback = (CacheClearer) this.payload;

        try {
            WebStorage.getInstance().deleteAllData();
        } catch (RuntimeException e) {
        }


        try {
            // A temporary WebView is built on the application context only to clear the shared
            // cache and history. It is destroyed right after.
            WebView webView = new WebView(context.getApplicationContext());
            webView.clearCache(true);
            webView.clearHistory();
            webView.destroy();
        } catch (RuntimeException e) {
        }


        try {
            CookieManager cookies = CookieManager.getInstance();
            // CookieFlushCallback receives the result of the asynchronous cookie removal, together
            // with the cookie manager and the caller's callback.
            cookies.removeAllCookies(new CookieFlushCallback(cookies, callback));
        } catch (RuntimeException e) {
            // If the cookie step throws, the callback's clear is called at once. This way the
            // caller is still notified when there is no asynchronous completion.
            callback.clear();
        }

    }

    /**
     * Scrolls to the bottom and then focuses the input. Nothing happens if the scroll view is
     * detached or has no child.
     */
    private final void scrollToEnd() {
        ScrollView scroll = (ScrollView) this.target;
        View editText = (View) this.payload;
        int INK_COLOR = MainActivity.INK_COLOR;
        if (scroll.isAttachedToWindow() && scroll.getChildCount() != 0) {
            View child = scroll.getChildAt(0);
            // The largest scroll offset is the child's height minus the viewport height, and never
            // below 0. For example, 1800 and 1000 give 800.
            int bottom = Math.max(0, child.getHeight() - scroll.getHeight());
            scroll.scrollTo(scroll.getScrollX(), bottom);
            // Focus is requested only for an attached, focusable view that does not already have
            // it, so repeated runs do not keep moving focus.
            if (editText != null && editText.isAttachedToWindow() && editText.isFocusable() && !editText.hasFocus()) {
                editText.requestFocus();
            }
        }
    }

    /**
     * Loads a user's profile through profileApi. The result is passed to ActivityTask kind 12, or
     * an error message to kind 13, through runOnUiThread.
     */
    private final void loadProfile() {
        MainActivity activity = (MainActivity) this.target;
        UserIdentity girl = (UserIdentity) this.payload;
        int INK_COLOR = MainActivity.INK_COLOR;

        try {
            ChatThreadState boy = activity.profileApi.loadProfile(girl);
            activity.runOnUiThread(new ActivityTask((Object) activity, (Object) girl, (Object) boy, 12));
        } catch (Exception e) {
            // errorMessage3 turns the exception into the text shown, with "Profile could not be
            // loaded." given as the fallback.
            String message = MainActivity.errorMessage3(e, "Profile could not be loaded.");
            activity.runOnUiThread(new ActivityTask((Object) activity, (Object) girl, (Object) message, 13));
        }

    }

    /**
     * Replaces the friends, incoming request and sent request lists with the snapshot's value,
     * config and aux lists.
     */
    private final void applyConversationLists() {
        MainActivity activity = (MainActivity) this.target;
        SocialApi snapshot = (SocialApi) this.payload;
        activity.friends.clear();
        activity.friends.addAll((List) snapshot.value);
        activity.friendRequests.clear();
        activity.friendRequests.addAll((List) snapshot.config);
        activity.sentFriendRequests.clear();
        activity.sentFriendRequests.addAll((List) snapshot.aux);
        // Stored unread counts are applied again to the new lists, wrapped in a JSONObject as
        // applyUnreadCounts expects.
        if (!activity.unreadCounts.isEmpty()) {
            activity.applyUnreadCounts(new JSONObject(activity.unreadCounts));
        }

        activity.friendsLoading = false;
        activity.friendsLoaded = true;
        // The friends tab is redrawn only when screenMode 4 is showing.
        if (activity.screenMode == 4) {
            activity.showTab(4);
        }

    }

    /**
     * Replaces the group list with the snapshot's storage list and applies stored group unread
     * counts again.
     */
    private final void applyThreadState() {
        MainActivity activity = (MainActivity) this.target;
        CommentOutbox snapshot = (CommentOutbox) this.payload;
        activity.groups.clear();
        activity.groups.addAll((List) snapshot.storage);
        if (!activity.groupUnreadCounts.isEmpty()) {
            activity.applyGroupUnreadCounts(new JSONObject(activity.groupUnreadCounts));
        }

        // The active group is looked up again by id in the new list, so it points at the fresh
        // object. It can become null if the group is gone.
        if (activity.activeGroup != null) {
            activity.activeGroup = activity.findThreadByKey(activity.activeGroup.id);
        }

        activity.groupsLoading = false;
        activity.groupsLoaded = true;
        if (activity.screenMode == 5) {
            // On the groups screen, an open thread with a group still present loads its contents
            // if needed. Otherwise the group list and its status summary are redrawn.
            if ("thread".equals(activity.currentScreen) && activity.activeGroup != null) {
                activity.loadThreadIfNeeded();
            } else {
                activity.renderGroupList();
                if (activity.summaryView != null) {
                    activity.summaryView.setText(activity.getGroupsStatusText());
                }
            }
        }

    }

    private final void applyBitmap() {
        Bitmap bitmap = (Bitmap) this.target;
        ImageView errorMessage = (ImageView) this.payload;
        int INK_COLOR = MainActivity.INK_COLOR;
        // A null bitmap leaves the ImageView's current image in place.
        if (bitmap != null) {
            errorMessage.setImageBitmap(bitmap);
        }

    }

    private final void applyFeedItem() {
        MainActivity activity = (MainActivity) this.target;
        UserHandle userId = (UserHandle) this.payload;
        int INK_COLOR = MainActivity.INK_COLOR;
        activity.openUserProfile(userId);
    }

    private final void applyAccountState() {
        MainActivity activity = (MainActivity) this.target;
        FlagPair result = (FlagPair) this.payload;
        int INK_COLOR = MainActivity.INK_COLOR;
        // chatOnline is true while the socket is connected or a connection is in progress.
        // deleting comes from the second flag, and the recording controls are then refreshed from
        // these values.
        activity.connecting = result.flagOne;
        activity.chatOnline = activity.isSocketConnected() || activity.connecting;
        activity.deleting = result.flagTwo;
        activity.updateRecordingControls();
    }

    /**
     * Resets the post composer after a post has been saved locally. Stored draft text and
     * attachments are cleared as well as the views.
     */
    private final void clearComposer() {
        MainActivity activity = (MainActivity) this.target;
        TextView input = (EditText) this.payload;
        int INK_COLOR = MainActivity.INK_COLOR;
        // All composer state is cleared before the render calls below, so the previews redraw
        // empty.
        input.setText("");
        activity.settingsStore.setPostDraft("");
        activity.attachment = null;
        activity.quotedPost = null;
        activity.settingsStore.clearDraftAttachments();
        activity.resetComposerState();
        activity.resetComposerMedia();
        activity.cursor = "";
        activity.pendingItems.clear();
        activity.renderAttachmentPreview();
        activity.renderVoiceMessages();
        activity.renderQuotedPost();
        activity.setStatusText2("Saved locally. Sending to EchoMind...");
    }

    /**
     * Sends a friend request to the username in the state's header through apiClient. The returned
     * id goes to ActivityTask kind 16, and an error goes to ErrorDispatchTask kind 7.
     */
    private final void resolveProfileText() {
        MainActivity activity = (MainActivity) this.target;
        ChatThreadState posts = (ChatThreadState) this.payload;
        int INK_COLOR = MainActivity.INK_COLOR;

        try {
            String authorId = activity.apiClient.sendFriendRequest(((UserHandle) posts.header).username);
            activity.runOnUiThread(new ActivityTask((Object) activity, (Object) posts, (Object) authorId, 16));
        } catch (Exception e) {
            activity.runOnUiThread(new ErrorDispatchTask(activity, e, 7));
        }

    }

    private final void refreshPost() {
        MainActivity activity = (MainActivity) this.target;
        CommentPanel posts = (CommentPanel) this.payload;
        int INK_COLOR = MainActivity.INK_COLOR;
        // Comments are loaded only when the panel is neither loaded nor loading already, so
        // repeated runs do not start a second request.
        if (!posts.loaded && !posts.loading) {
            activity.loadComments(posts, true);
        }

    }

    private final void applyBanner() {
        MainActivity activity = (MainActivity) this.target;
        InviteCode currentUserId = (InviteCode) this.payload;
        int INK_COLOR = MainActivity.INK_COLOR;
        activity.shareInvitation(currentUserId);
    }

    private final void applyLikeState() {
        IconButton button = (IconButton) this.target;
        CountAndFlag state = (CountAndFlag) this.payload;
        int INK_COLOR = MainActivity.INK_COLOR;
        // formatCount builds the label from the count and "Liked" or "Like". The button is marked
        // selected when liked and enabled again.
        boolean liked = state.active;
        String prefix = liked ? "Liked" : "Like";
        button.setText(MainActivity.formatCount(state.count, prefix));
        button.setSelected(liked);
        button.setEnabled(true);
    }

    private final void showUsageError() {
        TextView text = (TextView) this.target;
        Exception error = (Exception) this.payload;
        // errorMessage3 builds the text from the exception, with "Usage details unavailable."
        // given as the fallback.
        text.setText(MainActivity.errorMessage3(error, "Usage details unavailable."));
    }

    private final void showDeleteFailure() {
        MainActivity activity = (MainActivity) this.target;
        AlertDialog dialog = (AlertDialog) this.payload;
        // The feed title explains that the post was kept. It is set only when the title view
        // exists.
        if (activity.titleText != null) {
            activity.titleText.setText("Delete failed. The post is still in the feed.");
        }

        if (dialog != null && dialog.isShowing()) {
            // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. They are
            // re-enabled so the user can retry or cancel.
            dialog.getButton(-1).setEnabled(true);
            dialog.getButton(-2).setEnabled(true);
        }

        // A short toast is shown even when there is no title view or open dialog.
        Toast.makeText(activity, "Delete failed.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the subscription plan data and the purchase flow from a server response. It does
     * nothing unless the dialog is still active.
     */
    private final void applySubscriptionPlans() {
        AgentPlansDialog dialog = (AgentPlansDialog) this.target;
        JSONObject response = (JSONObject) this.payload;
        if (dialog.isActive()) {
            // The getX calls require each key. A missing or wrongly typed providers.google,
            // products, plans or product field throws JSONException, and the catch below replaces
            // the view with a status message.
            try {
                JSONObject google = response.getJSONObject("providers").getJSONObject("google");
                JSONArray products = google.getJSONArray("products");
                Map<String, String> basePlans = new HashMap<>();
                Map<String, String> productTiers = new HashMap<>();
                Map<String, JSONObject> tierPlans = new HashMap<>();
                Map<String, Integer> tierOrder = new HashMap<>();
                JSONArray plans = response.getJSONArray("plans");

                // Plans are indexed by tier, and the array position is kept as that tier's order.
                // If a tier appears twice, the later plan and position win.
                for (int i = 0; i < plans.length(); ++i) {
                    JSONObject plan = plans.getJSONObject(i);
                    tierPlans.put(plan.getString("tier"), plan);
                    tierOrder.put(plan.getString("tier"), i);
                }

                // Each product id is mapped to its base plan id and to its tier. The tier map is
                // also merged into the dialog's tagToTier.
                for (int i = 0; i < products.length(); ++i) {
                    JSONObject product = products.getJSONObject(i);
                    basePlans.put(product.getString("id"), product.getString("base_plan_id"));
                    productTiers.put(product.getString("id"), product.getString("tier"));
                }

                dialog.tagToTier.putAll(productTiers);
                JSONObject entitlement = response.optJSONObject("entitlement");
                // Billing is enabled only when sales_enabled is true and either there is no
                // entitlement and new purchases are allowed, or the entitlement's source is
                // "billing:google". For example, an entitlement from another source disables it.
                boolean billingEnabled = google.getBoolean("sales_enabled") && (entitlement == null && google.optBoolean("new_purchase_enabled", false)
                        || entitlement != null && "billing:google".equals(entitlement.optString("source")));

                JSONObject planChange = google.optJSONObject("plan_change");
                String currentProduct = null;
                long changeExpires = 0L;
                Set<String> targetProducts = new HashSet<>();
                // Plan-change data is read only when plan_change is enabled with the
                // "charge_prorated_difference" policy. Then current_product_id, expires_at and
                // target_product_ids are required.
                if (planChange != null && planChange.optBoolean("enabled") && "charge_prorated_difference".equals(planChange.optString("policy"))) {
                    currentProduct = planChange.getString("current_product_id");
                    changeExpires = planChange.getLong("expires_at");
                    JSONArray targets = planChange.getJSONArray("target_product_ids");

                    for (int i = 0; i < targets.length(); ++i) {
                        targetProducts.add(targets.getString(i));
                    }
                }

                dialog.updatePlans(tierPlans, response.optJSONObject("entitlement"));
                // The purchase flow gets the account id, the base plans, both purchase flags, the
                // plan-change data, and two handlers built from the dialog and the maps above. It
                // is stored as dialog.billing.
                PurchaseFlow manager = new PurchaseFlow(dialog.activity, response.getString("google_account_id"), basePlans, billingEnabled, google.optBoolean("new_purchase_enabled", false), currentProduct, targetProducts, changeExpires, new SocialApi(dialog, productTiers, tierPlans), new AnalyticsLogger(dialog, tierOrder, productTiers, tierPlans, basePlans, billingEnabled));
                dialog.billing = manager;
                // When the flow reports ready, a CommentOutbox wrapping it is passed to the
                // billing client's d method.
                if (manager.isReady()) {
                    manager.billingClient.d(new CommentOutbox(manager));
                }

            } catch (Exception e) {
                dialog.statusText.setText("Subscriptions are being prepared. Your current access is unchanged.");
            }

        }
    }

    /**
     * Stops the dictation controller only if the UUID is still its current session. A task left
     * over from an earlier session does nothing.
     */
    private final void reloadForId() {
        SessionHolder progressBar = (SessionHolder) this.target;
        UUID total = (UUID) this.payload;
        DictationController controller = (DictationController) progressBar.owner;
        if (controller.isCurrent(total)) {
            controller.stop();
        }

    }

    private final void dispatchItem() {
        OnlyIdeasActivity activity = (OnlyIdeasActivity) this.target;
        // Passes the LinkPreview and the activity's search button to pollResearchResult.
        activity.pollResearchResult((LinkPreview) this.payload, activity.searchButton);
    }

    /**
     * Fetches recent papers from the repository. Success posts a LocationParcel of kind 27, which
     * runs onLibrarySynced; failure posts CommentUpdateTask kind 4 with the PagedList and the
     * exception.
     */
    private final void loadLibrary() {
        OnlyIdeasActivity activity = (OnlyIdeasActivity) this.target;
        PagedList error = (PagedList) this.payload;
        int total = OnlyIdeasActivity.backgroundColor;

        try {
            ArrayList papers = activity.repository.fetchRecentPapers();
            activity.runOnUiThread(new LocationParcel(activity, 27, papers));
        } catch (Exception err) {
            activity.runOnUiThread(new CommentUpdateTask(activity, error, err, 4));
        }

    }

    /**
     * Shows the fetched papers and sets the status to "Library synced · N papers", where N is the
     * list size. It then hides the progress indicator.
     */
    private final void onLibrarySynced() {
        OnlyIdeasActivity activity = (OnlyIdeasActivity) this.target;
        ArrayList exception = (ArrayList) this.payload;
        int background = OnlyIdeasActivity.backgroundColor;
        activity.showPapers(exception);
        OnlyIdeasActivity.setStatus(activity.statusView, "Library synced · " + exception.size() + " papers", false);
        activity.setProgressVisible(false);
    }
}
