package app.ui;

import android.view.View;
import app.agent.ui.ListResult;

import art.lazying.echomind.MainActivity;
import art.lazying.echomind.agent.AgentActivity;

/**
 * Applies a loaded result on the UI thread; kind picks the role. 0: the first page of an Agent
 * thread. 1: the outcome of a purchase verification. 2: a page of a post's comments.
 */
public final class ShowCommentsTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final int generation;
    public final Object key;
    public final Object result;
    public final boolean flag;

    public ShowCommentsTask(AgentActivity activity, int generation, String threadId, ListResult page, boolean opened) {
        this.kind = 0;
        this.owner = activity;
        this.generation = generation;
        this.key = threadId;
        this.result = page;
        this.flag = opened;
    }

    public ShowCommentsTask(PurchaseFlow flow, String token, int requestToken, boolean verified, Object purchase) {
        this.kind = 1;
        this.owner = flow;
        this.generation = requestToken;
        this.key = token;
        this.result = purchase;
        this.flag = verified;
    }

    public ShowCommentsTask(MainActivity activity, int loadId, CommentPanel panel, boolean refresh, IndexedItems page) {
        this.kind = 2;
        this.owner = activity;
        this.generation = loadId;
        this.key = panel;
        this.result = page;
        this.flag = refresh;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2: {
                MainActivity activity = (MainActivity) owner;
                CommentPanel panel = (CommentPanel) key;
                IndexedItems page = (IndexedItems) result;
                // Only the latest load of a panel still on screen is applied.
                if (generation != panel.loadId || panel.container.getParent() == null) return;
                panel.loading = false;
                panel.loaded = true;
                panel.failed = false;
                panel.statusText.setText("");
                panel.retryButton.setVisibility(View.GONE);
                if (flag) {
                    panel.container.removeAllViews();
                    panel.holders.clear();
                    panel.renderedIds.clear();
                }
                activity.renderComments(panel, page.items);
                panel.shownCount = panel.renderedIds.size();
                panel.totalCount = page.index;
                MainActivity.updateCommentsFooter(page.items.size(), panel);
                // An update that arrived while loading is fetched now.
                if (panel.refreshPending) {
                    panel.refreshPending = false;
                    activity.loadComments(panel, true);
                }
                return;
            }
            case 0: {
                AgentActivity activity = (AgentActivity) owner;
                ListResult page = (ListResult) result;
                // Same stale checks as ErrorToastTask: a newer load or another thread wins.
                if (activity.destroyed || generation != activity.sendGeneration || !key.equals(activity.conversationId)) return;
                activity.loadingInitial = false;
                activity.loadFailed = false;
                activity.failedOnInitialLoad = false;
                activity.setRefreshing(false);
                activity.applyResult((String) key, page);
                activity.historySource = page.source;
                activity.showItems(page.items);
                activity.renderMessages(activity.chatMessages, true);
                activity.updateLoadingState();
                // A freshly opened thread starts its saved-file and audio polls.
                if (flag) {
                    activity.scheduleRetry(0L);
                    activity.schedulePoll(0L);
                }
                return;
            }
            default: {
                PurchaseFlow flow = (PurchaseFlow) owner;
                String token = (String) key;
                // The token is freed on every path, so a later delivery can verify it again.
                flow.processingTokens.remove(token);
                if (!flow.isReady() || generation != flow.requestCounter) return;
                if (flag) {
                    flow.pendingPurchases.put(token, result);
                    flow.analytics.log("purchase_verified");
                } else {
                    flow.blocked = true;
                    flow.analytics.log("verification_retry");
                }
            }
        }
    }
}
