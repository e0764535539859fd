/*
 * Applies the outcome of one sync pass to MainActivity's state and views, so it expects to run on
 * the UI thread. It drops the result if the session changed, otherwise hydrates archived settings,
 * writes a cursor summary into draftText and reloads only the DM, group, chat and feed state the
 * counts mark as changed. It ends by running the activity's regular loads and scheduling the next
 * retry, flagged by whether the pass found any change.
 */
package app.ui;

import app.net.StatusLine;

import art.lazying.echomind.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;

public final class SyncRefreshTask implements Runnable {
    public final int pendingRetryCount;
    public final MainActivity activity;
    public final PendingSync chatCounts;
    public final StatusLine dmCounts;
    public final PendingSync groupCounts;
    public final ChatBufferState delta;
    public final int hydratedCount;
    public final String threadKey;
    public final String conversationKey;

    public SyncRefreshTask(MainActivity activity2, String conversationKey2, String threadKey2, ChatBufferState delta2, int hydratedCount2, int pendingRetryCount2, StatusLine dmCounts2, PendingSync groupCounts2, PendingSync chatCounts2) {
        this.activity = activity2;
        this.conversationKey = conversationKey2;
        this.threadKey = threadKey2;
        this.delta = delta2;
        this.hydratedCount = hydratedCount2;
        this.pendingRetryCount = pendingRetryCount2;
        this.dmCounts = dmCounts2;
        this.groupCounts = groupCounts2;
        this.chatCounts = chatCounts2;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        String conversationKey = this.conversationKey;
        String threadKey = this.threadKey;
        ChatBufferState delta = this.delta;
        int hydratedCount = this.hydratedCount;
        int pendingRetryCount = this.pendingRetryCount;
        StatusLine dmCounts = this.dmCounts;
        PendingSync groupCounts = this.groupCounts;
        PendingSync chatCounts = this.chatCounts;
        // A result fetched for another session is discarded; isFirstRun is cleared on this path
        // and on the normal path alike.
        if (!conversationKey.equals(mainActivity.settingsStore.getSessionId())) {
            mainActivity.isFirstRun = false;
            return;
        }
        int hydratedLastSettings = 0;
        // Each archived item with a positive timestamp is marked for hydration, and the last
        // non-delete item carrying a settings object wins. Example: items at 100 with settings A,
        // 200 marked delete, 300 with settings B give timestamps [100, 200, 300] and settings B.
        if (delta.archived != null && !delta.archived.isEmpty()) {
            List<Long> hydratedTimestamps = new ArrayList<>();
            JSONObject settings = null;
            Iterator it = delta.archived.iterator();
            while (it.hasNext()) {
                TimedText item = (TimedText) it.next();
                if (item != null && item.timestampMs > 0) {
                    hydratedTimestamps.add(Long.valueOf(item.timestampMs));
                    if (!"delete".equals(item.text)) {
                        JSONObject json = item.json.optJSONObject("settings");
                        if (json != null) {
                            settings = json;
                        }
                    }
                }
            }
            // The latest settings are always cached with the current time, but applied to the
            // screen only when no pending settings JSON exists, so a pending local change is not
            // overwritten.
            if (settings != null) {
                mainActivity.settingsStore.setLastSettingsJson(settings.toString());
                mainActivity.settingsStore.setLastSettingsSavedAt(System.currentTimeMillis());
                String pendingJson = mainActivity.settingsStore.getPendingSettingsJson();
                if (pendingJson == null || pendingJson.trim().isEmpty()) {
                    mainActivity.applySettings(settings);
                }
            }
            if (!hydratedTimestamps.isEmpty()) {
                // The account hash is taken from the session id in the cache loader's account
                // store, and the database is locked during the write.
                EchoMindRepository2 repository = mainActivity.cacheLoader;
                SyncDatabase database = (SyncDatabase) repository.dependency;
                String accountHash = SyncDatabase.hashAccount(((AccountStore) repository.owner).getSessionId());
                synchronized (database) {
                    database.markHydrated(accountHash, hydratedTimestamps);
                }
            }
            // Counts every hydrated timestamp, not just the settings item, and stays zero when no
            // settings were found; in the example above it becomes 3.
            if (settings != null) {
                hydratedLastSettings = hydratedTimestamps.size();
            }
        }
        mainActivity.isFirstRun = false;
        // Each optional segment appears only when its count is above zero, so a pass with no
        // changes yields just the cursor pair and "deltas".
        mainActivity.draftText = androidx.activity.SharedHelpers.appendAndBuild(new StringBuilder("Cursor ").append(delta.startedAt).append(" · ").append(delta.lastSeenAt)
                .append(" deltas").append(hydratedCount > 0 ? androidx.activity.SharedHelpers.wrapNumber(hydratedCount, " · ", " hydrated") : "")
                .append(dmCounts.code > 0 ? " · " + dmCounts.code + " DM cached" : "")
                .append(groupCounts.pendingCount > 0 ? " · " + groupCounts.pendingCount + " group cached" : "")
                .append(chatCounts.pendingCount > 0 ? " · " + chatCounts.pendingCount + " Chat cached" : "")
                .append(hydratedLastSettings > 0 ? androidx.activity.SharedHelpers.wrapNumber(hydratedLastSettings, " · ", " settings cached") : ""),
                pendingRetryCount > 0 ? androidx.activity.SharedHelpers.wrapNumber(pendingRetryCount, " · ", " pending retry") : "", ".");
        // The open DM is reloaded from cache only when the DM counts list its peer id, and redrawn
        // only when screen mode 4 is showing a thread.
        SenderInfo activeDmPeer = mainActivity.dmThread;
        if (activeDmPeer != null && ((LinkedHashSet) dmCounts.message).contains(activeDmPeer.id)) {
            String peer = String.valueOf(activeDmPeer.id);
            mainActivity.dmId = mainActivity.apiClient.loadDmId(peer);
            mainActivity.dmMessages.clear();
            mainActivity.dmMessages.addAll(mainActivity.apiClient.loadDmMessages(peer));
            if (mainActivity.screenMode == 4 && "thread".equals(mainActivity.dmThreadKind)) {
                mainActivity.showTab(4);
                // Example: code 1 gives "1 durable update", code 3 gives "3 durable updates".
                mainActivity.setStatusText("Messages are current · " + dmCounts.code + " durable update" + (dmCounts.code == 1 ? "" : "s") + ".");
            }
        }
        // A dirty group count reloads the whole group list from cache before the active group is
        // checked against it.
        if (groupCounts.dirty) {
            mainActivity.groups.clear();
            mainActivity.groups.addAll((List) mainActivity.groupStore.loadCachedGroups().storage);
            mainActivity.groupsLoaded = true;
        }
        GroupSummary activeGroup = mainActivity.activeGroup;
        // A removed active group clears the saved id, its messages and the quoted message, and
        // sends the group screen back to its list.
        if (activeGroup != null && groupCounts.removedIds.contains(activeGroup.id)) {
            mainActivity.settingsStore.setActiveGroupId("");
            mainActivity.activeGroup = null;
            mainActivity.groupMessages.clear();
            mainActivity.quotedGroupMessage = null;
            mainActivity.currentScreen = "list";
        } else if (mainActivity.activeGroup != null) {
            String id = mainActivity.activeGroup.id;
            // Otherwise the active group is replaced by its fresh copy from the list when one is
            // found, and its messages are reloaded only if its id was added.
            GroupSummary current = mainActivity.findThreadByKey(id);
            if (current != null) {
                mainActivity.activeGroup = current;
            }
            if (groupCounts.addedIds.contains(id)) {
                mainActivity.groupMessages.clear();
                mainActivity.groupMessages.addAll(mainActivity.groupStore.loadCachedGroupMessages(id));
            }
        }
        // In mode 5, an open thread reloads when its group was added; otherwise the list is
        // redrawn when dirty, with summaryView updated if present.
        if (mainActivity.screenMode == 5) {
            if ("thread".equals(mainActivity.currentScreen) && mainActivity.activeGroup != null) {
                if (groupCounts.addedIds.contains(mainActivity.activeGroup.id)) {
                    mainActivity.loadThreadIfNeeded();
                }
            } else if (groupCounts.dirty) {
                mainActivity.renderGroupList();
                if (mainActivity.summaryView != null) {
                    mainActivity.summaryView.setText(mainActivity.getGroupsStatusText());
                }
            }
        }
        // In mode 3, a blank or removed active chat falls back to the list; an open thread whose
        // id was added is redrawn with an update count; an open list is refreshed when dirty.
        if (mainActivity.screenMode == 3) {
            String activeId = mainActivity.conversationStore.store.getActiveChatConversationId();
            if (activeId.isEmpty() || chatCounts.removedIds.contains(activeId)) {
                mainActivity.chatView = "list";
                mainActivity.showTab(3);
            } else if ("thread".equals(mainActivity.chatView) && chatCounts.addedIds.contains(activeId)) {
                mainActivity.renderMessages(activeId);
                mainActivity.showErrorMessage("Chat is current · " + chatCounts.pendingCount + " durable update" + (chatCounts.pendingCount == 1 ? "" : "s") + ".");
            } else if ("list".equals(mainActivity.chatView) && chatCounts.dirty) {
                mainActivity.refreshChatList();
            }
        }
        mainActivity.refreshStatusLabel();
        // Feed updates apply only in mode 1 and only when the sync was for the channel on screen.
        if (mainActivity.screenMode == 1 && threadKey.equals(mainActivity.currentChannel)) {
            if (!delta.pendingIds.isEmpty()) {
                // Pending ids are dropped from the post map, the dirty entries and the expanded
                // set before the reload below.
                for (Integer pendingId : (LinkedHashSet<Integer>) delta.pendingIds) {
                    mainActivity.postsById.remove(pendingId);
                    mainActivity.dirtyEntries.remove(pendingId);
                    mainActivity.expandedPostIds.remove(pendingId);
                }
            }
            if (delta.lastSeenAt > 0 || hydratedCount > 0 || !delta.pendingIds.isEmpty()) {
                // An empty feed loads its first page; otherwise the cached timeline is reread for
                // at least 4 items, e.g. 10 posts and 3 dirty entries ask for 13, and merged in.
                if (mainActivity.postsById.isEmpty()) {
                    mainActivity.loadPage(true);
                } else {
                    CachedBatch feedPage = mainActivity.postRepository.loadCachedTimeline(Math.max(4, mainActivity.postsById.size() + mainActivity.dirtyEntries.size()), mainActivity.currentChannel);
                    mainActivity.mergeCachedPage(feedPage.pageIndex, feedPage.items);
                }
            }
            if (mainActivity.titleText != null) {
                // The title shows the localized up-to-date text or a new-posts count, and its
                // content description copies the text for screen readers.
                mainActivity.titleText.setText(mainActivity.dirtyEntries.isEmpty() ? mainActivity.localize("You’re up to date.", "已是最新动态。", "最新の状態です。") : mainActivity.newPostsLabel(mainActivity.dirtyEntries.size()));
                mainActivity.titleText.setContentDescription(mainActivity.titleText.getText());
            }
            // Each failed id is passed to handleMessageTap.
            Iterator failedId = delta.failedIds.iterator();
            while (failedId.hasNext()) {
                mainActivity.handleMessageTap((Integer) failedId.next());
            }
        }
        // True when any count shows a change; scheduleRetry receives it as its flag.
        boolean hasEvidence = delta.lastSeenAt > 0 || hydratedCount > 0 || !delta.pendingIds.isEmpty() || dmCounts.code > 0 || groupCounts.pendingCount > 0 || chatCounts.pendingCount > 0 || hydratedLastSettings > 0;
        // These loads run on every pass that got past the session check, whatever the counts.
        mainActivity.loadConversationIfNeeded();
        mainActivity.loadConversations(false);
        mainActivity.refreshPostsIfDue();
        mainActivity.refreshProfile("", false);
        mainActivity.scheduleRetry(hasEvidence);
    }
}
