/*
 * Runnable that performs one of ten deferred callbacks chosen by kind, each casting the generic
 * target, argument and extra fields to the types that branch expects. Most branches first compare
 * id with a generation, token or request counter held by the target and return when they differ,
 * so a late result cannot overwrite newer state. The branches render a word explanation into a
 * dialog, show an unavailable state, finish sign-in, attach a forwarded post, accept a link
 * preview, rebuild a reply list, finish a comment deletion, apply a purchase restore, poll
 * attachments with backoff, and run an event upload with retry. Callers must pass objects of the
 * matching types for the chosen kind, or the casts throw ClassCastException.
 */
package app.ui;

import app.billing.AnalyticsLogger;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;
import art.lazying.echomind.agent.AgentActivity;

import g0.g_2;
import transport.TransportContext;
import eventstore.EventStore;
import app.transport.guard.EventStoreGuard;
import app.agent.ui.Attachment;
import app.agent.ui.AttachmentEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class DispatchTask2 implements Runnable {
    /**
     * Selects the branch in run; values 0 to 8 have their own case and any other value runs the
     * upload branch.
     */
    public final int kind;
    public final Object target;
    /**
     * Meaning depends on the branch: a staleness token in most, a post id in kind 3, a fallback id
     * in kind 6 and an attempt number in the upload branch.
     */
    public final int id;
    public final Object argument;
    public final Object extra;

    /**
     * The two constructors differ only in the position of id and argument, and both store the same
     * fields.
     */
    public DispatchTask2(Object target, Object argument, int id, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
        this.id = id;
        this.extra = extra;
    }

    public DispatchTask2(Object target, int id, Object argument, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.id = id;
        this.argument = argument;
        this.extra = extra;
    }

    @Override public void run() {
        switch (this.kind) {
            case 0: {
                ChatController controller = (ChatController) this.target;
                SocialApi dialogState = (SocialApi) this.argument;
                ExplanationResult explanation = (ExplanationResult) this.extra;
                String title = (String) explanation.title;
                // The explanation is discarded when this id or dialog is no longer the one the
                // controller considers current.
                if (!controller.isCurrent(this.id, (AlertDialog) dialogState.value)) {
                    return;
                }
                LinearLayout content = (LinearLayout) dialogState.config;
                // Clears the previous content before rebuilding, so the sections below replace
                // earlier views instead of adding to them.
                content.removeAllViews();
                String level = (String) explanation.level;
                String complete = (String) explanation.gloss;
                List<NamedItemList> grammar = (List<NamedItemList>) explanation.grammarPoints;
                List<VocabularyItem> vocabulary = (List<VocabularyItem>) explanation.vocabulary;
                String summary = (String) explanation.summary;
                String pronunciation = (String) explanation.pronunciation;
                if (!title.isEmpty()) {
                    ((AlertDialog) dialogState.value).setTitle(title);
                }
                // Each text section is added only when its text is non-empty; localize receives
                // three label variants for the section title, and the numbers 1 to 7 passed to the
                // add methods are per-section, with complete meaning and level both using 6.
                if (!pronunciation.isEmpty()) {
                    controller.addTextLine(content, controller.localize("Pronunciation", "\u8bfb\u97f3", "\u767a\u97f3"), 1, pronunciation);
                }
                if (!summary.isEmpty()) {
                    controller.addTextLine(content, controller.localize("Summary", "\u6982\u8981", "\u8981\u7d04"), 2, summary);
                }
                if (!vocabulary.isEmpty()) {
                    LinearLayout box = controller.addCard(content, controller.localize("Vocabulary", "\u8bcd\u6c47", "\u8a9e\u5f59"), 3);
                    for (VocabularyItem item : vocabulary) {
                        // Builds one bullet per entry from word, notes and meaning, skipping empty
                        // parts; e.g. word "run", notes "verb", meaning "to move fast" gives "run
                        // — verb" and then "to move fast" on a new line.
                        StringBuilder line = new StringBuilder();
                        if (!((String) item.word).isEmpty()) {
                            line.append((String) item.word);
                        }
                        if (!((String) item.notes).isEmpty()) {
                            if (line.length() > 0) {
                                line.append(" \u2014 ");
                            }
                            line.append((String) item.notes);
                        }
                        if (!((String) item.meaning).isEmpty()) {
                            if (line.length() > 0) {
                                line.append('\n');
                            }
                            line.append((String) item.meaning);
                        }
                        controller.addBulletLine(box, line.toString());
                    }
                }
                if (!grammar.isEmpty()) {
                    LinearLayout box = controller.addCard(content, controller.localize("Grammar", "\u8bed\u6cd5", "\u6587\u6cd5"), 4);
                    for (NamedItemList item : grammar) {
                        // Each grammar point gets a bold heading for its name, a plain line for
                        // its value, then one bullet per item string.
                        if (!((String) item.name).isEmpty()) {
                            TextView heading = controller.createTextView((String) item.name);
                            heading.setTypeface(heading.getTypeface(), Typeface.BOLD);
                            box.addView(heading, controller.bulletParams());
                        }
                        if (!((String) item.value).isEmpty()) {
                            box.addView(controller.createTextView((String) item.value), controller.bulletParams());
                        }
                        for (String point : (List<String>) item.items) {
                            controller.addBulletLine(box, point);
                        }
                    }
                }
                // Usage notes and warnings go through addBulletSection with no emptiness check in
                // this method.
                controller.addBulletSection(content, controller.localize("Usage", "\u7528\u6cd5", "\u4f7f\u3044\u65b9"), 5, (List) explanation.usageNotes);
                if (!complete.isEmpty()) {
                    controller.addTextLine(content, controller.localize("Complete meaning", "\u5b8c\u6574\u542b\u4e49", "\u5168\u4f53\u306e\u610f\u5473"), 6, complete);
                }
                if (!level.isEmpty()) {
                    controller.addTextLine(content, controller.localize("Level", "\u96be\u5ea6", "\u30ec\u30d9\u30eb"), 6, level);
                }
                controller.addBulletSection(content, controller.localize("Things to notice", "\u6ce8\u610f\u4e8b\u9879", "\u6ce8\u610f\u70b9"), 7, (List) explanation.warnings);
                ((ScrollView) dialogState.aux).scrollTo(0, 0);
                return;
            }
            case 1: {
                ChatController controller = (ChatController) this.target;
                SocialApi dialogState = (SocialApi) this.argument;
                ShareLinks content = (ShareLinks) this.extra;
                // Shows the unavailable state only while the same dialog and id are still current.
                if (controller.isCurrent(this.id, (AlertDialog) dialogState.value)) {
                    controller.showUnavailable(dialogState, content);
                }
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) this.target;
                StampedText result = (StampedText) this.argument;
                SignInState wrapper = (SignInState) this.extra;
                // A result from an earlier retryCount is ignored.
                if (this.id != activity.retryCount) {
                    return;
                }
                // Only a result that matches the repository's current attempt clears the beta and
                // pending flags, marks ticket sign-in done, applies the network state and shows
                // the toast.
                boolean consumed = activity.accountRepository.isCurrentAttempt(result);
                if (consumed) {
                    activity.betaEnabled = false;
                    activity.ticketSignInDone = true;
                    activity.conversationPending = false;
                    activity.applyNetworkState(wrapper);
                    Toast.makeText(activity, "Signed in", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 3: {
                MainActivity activity = (MainActivity) this.target;
                Button button = (Button) this.argument;
                CharSequence label = (CharSequence) this.extra;
                int versionCode = MainActivity.INK_COLOR;
                try {
                    // Looks up the post by id; on success UiTask4 with mode 18 is posted to the UI
                    // thread with the post, button and label.
                    ItemSummary post = activity.postRepository.forwardPost(
                            this.id
                    );
                    activity.runOnUiThread(new UiTask4(activity, post, button, label, 18));
                } catch (Exception error) {
                    Log.w("EchoMindNative", "Forward quote attach failed", error);
                    activity.runOnUiThread(
                            new ButtonRestoreRunnable(
                                    activity,
                                    button,
                                    label,
                                    1
                            )
                    );
                }
                return;
            }
            case 4: {
                MainActivity activity = (MainActivity) this.target;
                String text = (String) this.argument;
                LinkPreview thread = (LinkPreview) this.extra;
                // A preview is accepted only when id still equals pageSize, a preview exists, and
                // the link differs from the saved cursor.
                if (this.id == activity.pageSize && thread != null && !text.equals(activity.cursor)) {
                    EditText input = activity.messageInput;
                    // Rechecks the first URL now in the message input, so a preview for a link the
                    // user has since edited or removed is dropped.
                    String current = Hashing.firstUrl(input == null ? "" : input.getText());
                    if (text.equals(current)) {
                        activity.activeThread = thread;
                        activity.activeLabel = text;
                        // Stores the preview with its URL, then refreshes the draft preview.
                        activity.settingsStore.savePostLinkPreview(
                                thread,
                                activity.activeLabel
                        );
                        activity.updatePreviewDraft();
                    }
                }
                return;
            }
            case 5: {
                MainActivity activity = (MainActivity) this.target;
                InputPanelState controller = (InputPanelState) this.argument;
                ArrayList<PostPage> posts = (ArrayList<PostPage>) this.extra;
                int versionCode = MainActivity.INK_COLOR;
                int token = controller.mode;
                Set<Integer> selected = controller.selectedIds;
                Set<Integer> expected = controller.pendingIds;
                // Stops if the mode token changed or the bubble view is no longer attached.
                if (this.id != token || !MainActivity.isBubbleAttached(controller)) {
                    return;
                }
                controller.ready = false;
                // Clears the old bubbles and the selected set before the comments are re-added.
                MainActivity.clearBubbles(controller);
                selected.clear();
                for (PostPage post : posts) {
                    // Skips null posts and ids of 0 or below, and selected.add returns false for a
                    // repeated commentId so duplicates are added once; pendingIds is not cleared
                    // here, so it can still hold ids from earlier loads.
                    if (post != null && post.commentId > 0 && selected.add(post.commentId)) {
                        expected.add(post.commentId);
                        controller.actionRow.addView(activity.createCommentView(
                                controller.host,
                                post,
                                true
                        ));
                    }
                }
                controller.expanded = true;
                // The reply count becomes the size of pendingIds; e.g. an empty set plus three
                // unique new comments gives a label for 3.
                controller.holder =
                        controller.holder.withReplyCount(expected.size());
                controller.secondaryButton.setText(
                        MainActivity.replyLabel(
                                controller.holder.replyCount
                        )
                );
                controller.secondaryButton.setEnabled(true);
                // With no pending ids the error text shows "No replies yet."; otherwise it is
                // emptied and hidden.
                controller.errorText.setText(expected.isEmpty() ? "No replies yet." : "");
                controller.errorText.setVisibility(
                        expected.isEmpty() ? View.VISIBLE : View.GONE
                );
                // A set lock is released and replies are loaded again with true.
                if (controller.locked) {
                    controller.locked = false;
                    activity.loadReplies(controller, true);
                }
                return;
            }
            case 6: {
                MainActivity activity = (MainActivity) this.target;
                IndexedItems removal = (IndexedItems) this.argument;
                AlertDialog dialog = (AlertDialog) this.extra;
                int versionCode = MainActivity.INK_COLOR;
                int changedId = removal.index;
                // Uses the removal's own index when positive, falling back to this task's id when
                // it is 0 or negative.
                activity.removeMessages(changedId > 0 ? changedId : this.id, removal.items, removal.limit);
                // Dismisses only when still showing, since the dialog may already have been
                // closed.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                Toast.makeText(activity, "Comment deleted.", Toast.LENGTH_SHORT).show();
                return;
            }
            case 7: {
                PurchaseFlow controller = (PurchaseFlow) this.target;
                g_2 result = (g_2) this.argument;
                List purchases = (List) this.extra;
                AnalyticsLogger logger = controller.analytics;
                // Ignores the result when the flow is not ready or a newer restore request has
                // started.
                if (!controller.isReady() || this.id != controller.requestCounter) {
                    return;
                }
                // Result code 0 resets the restore flags and purchase maps before
                // processPurchases, which can set matchFound; if nothing matched, "no_purchases"
                // is logged, and any other code logs "restore_unavailable".
                if (result.a == 0) {
                    controller.restoreComplete = true;
                    controller.matchFound = false;
                    controller.purchasesByToken.clear();
                    controller.pendingPurchases.clear();
                    controller.blocked = false;
                    controller.processPurchases(purchases);
                    if (!controller.matchFound) {
                        logger.log(
                                "no_purchases"
                        );
                    }
                } else {
                    logger.log("restore_unavailable");
                }
                return;
            }
            case 8: {
                AgentActivity activity = (AgentActivity) this.target;
                String currentDialog = (String) this.argument;
                List<AttachmentEntry> rooms = (List<AttachmentEntry>) this.extra;
                ArrayList uploads = activity.attachmentCards;
                // Drops the poll if the activity is destroyed or inactive, the generation changed,
                // the conversation switched, or no user is signed in.
                if (activity.destroyed || !activity.active || this.id != activity.refreshGeneration
                        || !currentDialog.equals(activity.conversationId)
                        || activity.apiClient.getSignedInUserId().isEmpty()) {
                    return;
                }
                // Cleared before any new scheduleRetry call below.
                activity.retryScheduled = false;
                // While busy or stopped, the poll retries after 2500 ms without touching the data.
                if (activity.busy || activity.stopped) {
                    activity.scheduleRetry(2500L);
                    return;
                }
                // A null list doubles the delay up to 30000 ms, e.g. 2500, 5000, 10000, 20000,
                // then 30000 on every later failure.
                if (rooms == null) {
                    activity.showStatus(activity.strings.getLabel(53), true);
                    activity.retryDelayMs =
                            Math.min(30000L, activity.retryDelayMs * 2L);
                    activity.scheduleRetry(activity.retryDelayMs);
                    return;
                }
                StringBuilder fingerprint = new StringBuilder();
                ArrayList<Attachment> ready = new ArrayList<Attachment>();
                ArrayList<AttachmentEntry> retained = new ArrayList<AttachmentEntry>();
                Set<String> hiddenIds = activity.hiddenIds(currentDialog);
                // Without hidden ids the retry uses the doubled delay but leaves retryDelayMs
                // unchanged.
                if (hiddenIds == null) {
                    activity.scheduleRetry(Math.min(
                            30000L,
                            activity.retryDelayMs * 2L
                    ));
                    return;
                }
                boolean stillGenerating = false;
                // Hidden attachments are skipped entirely, so they neither show nor affect the
                // fingerprint.
                for (AttachmentEntry room : rooms) {
                    Attachment rawAttachment = room.attachment;
                    String identifier = rawAttachment.id;
                    String status = room.name;
                    if (hiddenIds.contains(identifier)) {
                        continue;
                    }
                    // The fingerprint is "id:status;" per visible attachment, e.g.
                    // "a1:ready;b2:processing;", so any change in membership, order or status
                    // counts as a change.
                    fingerprint.append(identifier).append(':')
                            .append(status).append(';');
                    if ("ready".equals(status)) {
                        ready.add(rawAttachment);
                    } else {
                        retained.add(room);
                    }
                    // A processing or removing entry makes another poll get scheduled at the end
                    // of this run.
                    stillGenerating |= "processing".equals(status)
                            || "removing".equals(status);
                }
                // The first poll after hasSignature is unset always counts as changed.
                boolean changed = !activity.hasSignature
                        || !fingerprint.toString().equals(activity.lastSignature);
                activity.hasSignature = true;
                activity.lastSignature = fingerprint.toString();
                // A completed poll resets the backoff to 2500 ms.
                activity.retryDelayMs = 2500L;
                // Cards and ready attachments are replaced only when the fingerprint changed,
                // while the status is cleared and the cards are rendered on every completed poll.
                if (changed) {
                    uploads.clear();
                    uploads.addAll(retained);
                    activity.applyReady(currentDialog, ready);
                }
                activity.showStatus("", false);
                activity.renderAttachments();
                if (stillGenerating) {
                    activity.scheduleRetry(2500L);
                }
                return;
            }
            default: {
                // Runs an eviction task under the store lock, then uploads at once when a network
                // is connected, or runs a DelayedAdvanceTask under the same lock when it is not.
                VersionParcel uploader = (VersionParcel) this.target;
                TransportContext upload = (TransportContext) this.argument;
                Runnable completion = (Runnable) this.extra;
                EventStoreGuard store = (EventStoreGuard) uploader.vocabulary;
                try {
                    EventStore client = (EventStore) uploader.eventStore;
                    // Throws when the event store is missing; the finally block still runs
                    // completion.
                    Objects.requireNonNull(client);
                    DelegatingWorker evictionTask =
                            new DelegatingWorker(
                                    7,
                                    client
                            );
                    ((EventStoreGuard) store).runLocked(evictionTask);
                    ConnectivityManager connectivity = (ConnectivityManager) ((Context) uploader.title).getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
                    if (activeNetwork == null || !activeNetwork.isConnected()) {
                        DelayedAdvanceTask retryTask =
                                new DelayedAdvanceTask(
                                        uploader,
                                        upload,
                                        this.id
                                );
                        ((EventStoreGuard) store).runLocked(retryTask);
                    } else {
                        uploader.upload(upload, this.id);
                    }
                } catch (guard.RetryException retryException) {
                    // On RetryException the upload is rescheduled with id incremented by one.
                    androidx.activity.result.d_2 apiClient = (androidx.activity.result.d_2) uploader.completeMeaning;
                    apiClient.scheduleUpload(upload, this.id + 1, false);
                } finally {
                    // Runs on every path, including exceptions other than RetryException, which
                    // still propagate after it.
                    completion.run();
                }
            }
        }
    }
}
