/*
 * Applies a background poll result on the activity. It replaces the message items for the current
 * conversation and the run list, compares a signature of their state with the last one, and sets
 * up the next poll. It does nothing if the activity is destroyed or inactive, if the generation or
 * conversation changed, or if no user is signed in.
 */
package app.agent.ui;

import art.lazying.echomind.agent.AgentActivity;

import java.util.ArrayList;
import java.util.List;

public final class RefreshTask implements Runnable {
    public final AgentActivity activity;
    public final List messages;
    public final List people;
    public final String requestKey;
    public final boolean scheduleRetry;
    public final boolean useBackoff;
    public final int generation;

    /**
     * success is stored as useBackoff and allTerminal as scheduleRetry.
     */
    public RefreshTask(AgentActivity agentactivity, int gen, String key, ArrayList msgSnap, List people, boolean success, boolean allTerminal) {
        this.activity = agentactivity;
        this.generation = gen;
        this.requestKey = key;
        this.messages = msgSnap;
        this.people = people;
        this.useBackoff = success;
        this.scheduleRetry = allTerminal;
    }

    @Override
    public final void run() {
        ArrayList preRuns = this.activity.runs;
        ArrayList preMsgs = this.activity.messageItems;
        if (!this.activity.destroyed && this.activity.active && this.generation == this.activity.refreshGeneration && this.requestKey.equals(this.activity.conversationId) && !this.activity.apiClient.getSignedInUserId().isEmpty()) {
            this.activity.refreshQueued = false;
            boolean inFlight = false;
            // A null list keeps the previous items, while an empty list clears them.
            if (this.messages != null) {
                preMsgs.clear();
                for (MessageItem messageitem : (List<MessageItem>) this.messages) {
                    if (this.requestKey.equals(messageitem.thread)) {
                        preMsgs.add(messageitem);
                    }
                    // every item counts, also those of other conversations
                    inFlight |= (!messageitem.paused && !"transcription_failed".equals(messageitem.state) && !"failed".equals(messageitem.state))
                            || messageitem.cancel || messageitem.retries.length() > 0;
                }
            }
            if (this.people != null) {
                preRuns.clear();
                preRuns.addAll(this.people);
                this.activity.runsChanged = true;
            }
            // The signature joins the id, state and flags of each item and the id, status and
            // summary of each run, so a change in any of them makes it differ from stateSignature.
            StringBuilder builder = new StringBuilder();
            for (MessageItem item : (List<MessageItem>) preMsgs) {
                builder.append(item.id).append(item.state).append(item.cancel).append(item.paused);
            }
            boolean anyErrors = false;
            for (RunSnapshot run : (List<RunSnapshot>) preRuns) {
                String id = run.id;
                String status = run.status;
                String errorMsg = run.summary;
                builder.append(id).append(status).append(errorMsg);
                // A run counts as in flight unless it is terminal or marked transcription_failed.
                inFlight |= !run.isTerminal() && !"transcription_failed".equals(status);
                anyErrors |= !errorMsg.isEmpty();
            }
            boolean notChanged = builder.toString().equals(this.activity.stateSignature);
            this.activity.stateSignature = builder.toString();
            this.activity.renderAttachments();
            // A changed state schedules a retry at once, and reloads the conversation when any run
            // has a summary. An unchanged state skips both.
            if (!notChanged) {
                this.activity.scheduleRetry(0L);
                if (anyErrors && !this.requestKey.isEmpty()) {
                    this.activity.loadConversation(this.requestKey, false);
                }
            }
            if (this.activity.runsChanged) {
                this.activity.refreshRunViews(this.activity.chatMessages);
            }
            // With useBackoff the interval doubles up to 30000 ms, for example 2500, 5000, 10000,
            // 20000, 30000; otherwise it resets to 2500 ms.
            this.activity.pollIntervalMs = this.useBackoff ? Math.min(30000L, this.activity.pollIntervalMs * 2L) : 2500L;
            // The next poll is scheduled only when scheduleRetry is set and work is in flight or
            // backoff is on.
            if (this.scheduleRetry && (inFlight || this.useBackoff)) {
                this.activity.schedulePoll(this.activity.pollIntervalMs);
            }
        }
    }
}
