/*
 * A background Runnable for MainActivity whose behaviour depends on mode. Mode 0 runs a full
 * native sync. It checks cache health and may refresh the timeline and group list. It then
 * reconciles acknowledged post ids and feeds outgoing, incoming and retained events into the API
 * client and stores. It marks the changed rows as hydrated in SyncDatabase and hands every result
 * to SyncRefreshTask on the UI thread. Mode 1 reports a voice turn that could not finish, and any
 * other mode follows a pending group link. The stored generation and strings let each mode check
 * that the session has not changed since the task was queued.
 */
package app.ui;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import app.agent.http.AgentApiClient;
import app.net.StatusLine;

import art.lazying.echomind.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class EchoSyncTask implements Runnable {
    public final int mode;
    public final String accountKey;
    public final MainActivity activity;
    public final int generation;
    public final String targetId;

    /**
     * This constructor always sets mode 2, so the task runs the group-link branch; the
     * five-argument constructor is needed to pick mode 0 or 1.
     */
    public EchoSyncTask(int i, MainActivity mainActivity, String str, String str2) {
        this.mode = 2;
        this.activity = mainActivity;
        this.generation = i;
        this.accountKey = str;
        this.targetId = str2;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        int i = this.generation;
        ChatBufferState freshGroupsResult;
        boolean groupsLoaded;
        switch (this.mode) {
            case 0:
                int inkColor = MainActivity.INK_COLOR;
                String str = this.accountKey;
                String str2 = this.targetId;
                try {
                    // Health is read first, and the network refresh runs only when it reports
                    // connected or muted. syncNative is then called again, so the later steps see
                    // the state after comments were marked synced.
                    ChatBufferState health = mainActivity.cacheLoader.syncNative();
                    groupsLoaded = false;
                    if (health.connected || health.muted) {
                        mainActivity.postRepository.fetchTimeline(0, str);
                        JSONObject groupResponse = AgentApiClient.getJson("/api/groups/list", mainActivity.groupStore.store.getSessionId());
                        CommentOutbox freshGroups = new CommentOutbox(EchoMindRepository.parseGroups(groupResponse.optJSONArray("groups")));
                        mainActivity.groupStore.saveGroups(freshGroups);
                        mainActivity.cacheLoader.markCommentsSynced();
                        freshGroupsResult = mainActivity.cacheLoader.syncNative();
                        groupsLoaded = true;
                    } else {
                        freshGroupsResult = health;
                    }
                    // The acknowledged ids from the latest health result are the ones checked
                    // against the server below.
                    ArrayList<Integer> durableIds = new ArrayList(freshGroupsResult.ackedIds);
                    int confirmedSent = 0;
                    int failedRows = 0;
                    if (!durableIds.isEmpty()) {
                        try {
                            EchoMindRepository2 consistencyResult = mainActivity.postRepository.fetchPosts(durableIds);
                            // updatedRows merges owner and then dependency without duplicates. For
                            // example, owner [1,2] and dependency [2,3] give [1,2,3]; with 4 acked
                            // ids, confirmedSent is 2 and failedRows is 4 - 3 = 1.
                            ArrayList<Integer> updatedRows = new ArrayList((List<Integer>) consistencyResult.owner);
                            for (Integer value : (List<Integer>) consistencyResult.dependency) {
                                if (!updatedRows.contains(value)) {
                                    updatedRows.add(value);
                                }
                            }
                            mainActivity.cacheLoader.markGroupMediaHydrated(updatedRows);
                            mainActivity.cacheLoader.markDmRead((List<Integer>) consistencyResult.dependency);
                            // The dependency ids are also added to pendingIds of the result that
                            // SyncRefreshTask later receives.
                            freshGroupsResult.pendingIds.addAll((List<Integer>) consistencyResult.dependency);
                            confirmedSent = ((List<Integer>) consistencyResult.owner).size();
                            failedRows = Math.max(0, durableIds.size() - updatedRows.size());
                        } catch (Exception exception) {
                            // If reconciliation throws, every acked id counts as failed,
                            // confirmedSent stays 0, and the sync goes on.
                            failedRows = durableIds.size();
                        }
                    }
                    // If the session changed while the network work ran, the store updates below
                    // are skipped and MainActivityTask2 mode 15 runs instead.
                    if (!str2.equals(mainActivity.settingsStore.getSessionId())) {
                        mainActivity.runOnUiThread(new MainActivityTask2(mainActivity, 15));
                    } else {
                        StatusLine deltaResult = mainActivity.apiClient.applyDmEvents(i, freshGroupsResult.outgoing);
                        if (!((ArrayList) deltaResult.version).isEmpty()) {
                            EchoMindRepository2 repo = mainActivity.cacheLoader;
                            ArrayList delta = (ArrayList) deltaResult.version;
                            SyncDatabase sync = (SyncDatabase) repo.dependency;
                            // Rows are marked under a marker hashed from the cache's account
                            // session id. The write holds the database object's monitor, the same
                            // lock every other branch here takes.
                            String marker = SyncDatabase.hashAccount(((AccountStore) repo.owner).getSessionId());
                            synchronized (sync) {
                                sync.markHydrated(marker, delta);
                            }
                        }
                        PendingSync p = mainActivity.groupStore.applyGroupEvents(freshGroupsResult.incoming);
                        // If the group list was fetched, the group result is flagged dirty even
                        // when no group events arrived.
                        if (groupsLoaded) {
                            p.dirty = true;
                        }
                        if (!p.items.isEmpty()) {
                            EchoMindRepository2 repo2 = mainActivity.cacheLoader;
                            SyncDatabase sync2 = (SyncDatabase) repo2.dependency;
                            String marker2 = SyncDatabase.hashAccount(((AccountStore) repo2.owner).getSessionId());
                            synchronized (sync2) {
                                sync2.markHydrated(marker2, p.items);
                            }
                        }
                        // Retained events go to the conversation store, and the rows it reports
                        // are marked the same way as the delta and group rows.
                        PendingSync pendingSync = mainActivity.conversationStore.applyChatEvents(freshGroupsResult.retained);
                        if (!pendingSync.items.isEmpty()) {
                            EchoMindRepository2 repo = mainActivity.cacheLoader;
                            SyncDatabase database = (SyncDatabase) repo.dependency;
                            String marker = SyncDatabase.hashAccount(((AccountStore) repo.owner).getSessionId());
                            synchronized (database) {
                                database.markHydrated(marker, pendingSync.items);
                            }
                        }
                        // All counts and per-store results reach the UI thread together in one
                        // task.
                        mainActivity.runOnUiThread(new SyncRefreshTask(mainActivity, str2, str, freshGroupsResult, confirmedSent, failedRows, deltaResult, p, pendingSync));
                    }
                } catch (Exception exception) {
                    // Failures use the same session check: a stale session gets MainActivityTask2
                    // mode 16, and the current session has the error recorded.
                    if (!str2.equals(mainActivity.settingsStore.getSessionId())) {
                        mainActivity.runOnUiThread(new MainActivityTask2(mainActivity, 16));
                    } else {
                        Log.w("EchoMindNative", "Durable native sync failed", exception);
                        EchoMindRepository2 repo = mainActivity.cacheLoader;
                        String message = exception.getMessage() == null ? "Native sync failed" : exception.getMessage();
                        SyncDatabase sync = (SyncDatabase) repo.dependency;
                        String marker = SyncDatabase.hashAccount(((AccountStore) repo.owner).getSessionId());
                        String text = message;
                        // The error text is capped at 240 characters before it is stored; a
                        // 300-character message keeps its first 240.
                        if (text.length() > 240) {
                            text = text.substring(0, 240);
                        }
                        synchronized (sync) {
                            SQLiteDatabase database = sync.getWritableDatabase();
                            // Conflict algorithm 4 is SQLiteDatabase.CONFLICT_IGNORE, so this
                            // insert only creates the scope row when it is missing. The update
                            // then sets last_error on the posts_comments row for the normalized
                            // account key.
                            database.insertWithOnConflict("sync_meta", null, SyncDatabase.scopeValues(marker), 4);
                            ContentValues v = new ContentValues();
                            v.put("last_error", text == null ? "" : text.trim());
                            database.update("sync_meta", v, "account_key = ? AND scope = ?", new String[]{SyncDatabase.normalizeAccount(marker), "posts_comments"});
                        }
                        mainActivity.runOnUiThread(new MainActivityTask2(mainActivity, 17));
                    }
                }
                return;
            case 1:
                // Whether the failure notice or the cancel notice is shown depends on whether the
                // generation and both strings still match the current session.
                if (mainActivity.isCurrentSession(i, this.accountKey, this.targetId)) {
                    mainActivity.stopOrRestartListening("On-device transcription could not finish and EchoMind speech fallback is offline.");
                } else {
                    mainActivity.onStateUpdate(i, "Chat voice turn canceled after the conversation changed.");
                }
                return;
            default:
                MainActivity activity = mainActivity;
                int i5 = i;
                String str7 = this.accountKey;
                String str8 = this.targetId;
                // The pending group link is followed at most once. It needs the beta flag, a
                // generation equal to retryCount and an unchanged session. Clearing the flag and
                // raising retryCount makes any other queued task with the old generation do
                // nothing.
                if (activity.betaEnabled && i5 == activity.retryCount && str7.equals(activity.settingsStore.getSessionId())) {
                    activity.betaEnabled = false;
                    activity.retryCount++;
                    // The group id is URL-encoded so it forms one path segment.
                    activity.handlePendingNavigation(DeepLink.parseUrl("/group/" + Uri.encode(str8)));
                }
                return;
        }
    }

    public EchoSyncTask(int generation, int mode, MainActivity activity, String accountKey, String targetId) {
        this.mode = mode;
        this.activity = activity;
        this.generation = generation;
        this.accountKey = accountKey;
        this.targetId = targetId;
    }
}
