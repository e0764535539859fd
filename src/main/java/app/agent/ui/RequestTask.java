/*
 * Runs one of two jobs for a RequestsPanel, and the constructor used decides which. Mode 0 fetches
 * the workspace for a thread, optionally submitting a payload. It turns the result or failure into
 * a SyncSnapshot and posts it, with the thread, payload and draftKey, to the UI thread through a
 * UiTask5. Mode 1 sends an item's saved message draft as a request_message, using the item's
 * remembered message kind or else draftKey.
 */
package app.agent.ui;

import app.ui.UiTask5;

import java.util.HashMap;
import java.util.Objects;

import androidx.activity.result.d_2;

import org.json.JSONObject;

public final class RequestTask implements Runnable {
    public final JSONObject payload;
    public final RequestsPanel session;
    public final String threadId;
    public final String draftKey;
    public final int mode;

    /**
     * Mode 1 constructor. Here threadId is the item key into messageDrafts and messageTypes, and
     * draftKey is the default message kind.
     */
    public RequestTask(RequestsPanel session, String threadId, String draftKey, JSONObject payload) {
        mode = 1;
        this.session = session;
        this.threadId = threadId;
        this.draftKey = draftKey;
        this.payload = payload;
    }

    /**
     * Mode 0 constructor. Its last argument, named mode, is stored in draftKey and passed on to
     * UiTask5.
     */
    public RequestTask(RequestsPanel session, String threadId, JSONObject payload, String mode) {
        this.mode = 0;
        this.session = session;
        this.threadId = threadId;
        this.payload = payload;
        this.draftKey = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                String requestThread = threadId;
                JSONObject requestDraft = payload;

                RequestsPanel context = session;
                d_2 api = context.accountSource;
                Objects.requireNonNull(api);
                SyncSnapshot snapshot;
                // The labelled block lets the fallback branch jump straight to posting once a
                // retry succeeds, which skips the final error snapshot.
                resolved: {
                    try {
                        // On success, the fifth SyncSnapshot argument records whether a payload
                        // was submitted.
                        snapshot = new SyncSnapshot(
                            api.fetchWorkspace(requestThread, requestDraft),
                            null,
                            false,
                            false,
                            requestDraft != null,
                            false
                        );
                    } catch (Exception first) {
                        Exception failure = first;
                        // A 401 or disabled collaboration is final, with no retry. The third flag
                        // is set and the fourth marks whether the status was 401.
                        if (RequestsPanel.httpStatus(failure) == 401
                            || RequestsPanel.isCollaborationDisabled(failure)) {
                            snapshot = new SyncSnapshot(
                                null,
                                RequestsPanel.errorMessage(failure),
                                true,
                                RequestsPanel.httpStatus(failure) == 401,
                                false,
                                false
                            );
                        } else if (RequestsPanel.httpStatus(failure) == 409 && requestDraft != null) {
                            // On a conflict, reload without the submitted payload.
                            try {
                                // The original 409 message is kept for display, and the sixth flag
                                // is set whatever the retry's outcome. If the retry fails with
                                // 401, flags three and four are set too.
                                snapshot = new SyncSnapshot(
                                    api.fetchWorkspace(requestThread, null),
                                    RequestsPanel.errorMessage(failure),
                                    false,
                                    false,
                                    false,
                                    true
                                );
                            } catch (Exception retry) {
                                snapshot = new SyncSnapshot(
                                    null,
                                    RequestsPanel.errorMessage(retry),
                                    RequestsPanel.httpStatus(retry) == 401,
                                    RequestsPanel.httpStatus(retry) == 401,
                                    false,
                                    true
                                );
                            }
                        } else if (!RequestsPanel.isForbiddenOrMissing(failure)) {
                            // Other failures that isForbiddenOrMissing rejects get no retry. The
                            // sixth flag is set only when a payload was sent and the status is a
                            // 4xx other than 408, so 422 sets it while 408 and 500 do not.
                            snapshot = new SyncSnapshot(
                                null,
                                RequestsPanel.errorMessage(failure),
                                false,
                                false,
                                false,
                                requestDraft != null
                                    && RequestsPanel.httpStatus(failure) >= 400
                                    && RequestsPanel.httpStatus(failure) < 500
                                    && RequestsPanel.httpStatus(failure) != 408
                            );
                        } else {
                            // Keeps the first failure's message for use when the reload without
                            // the payload succeeds.
                            String staleError = RequestsPanel.errorMessage(failure);
                            if (requestDraft != null) {
                                try {
                                    snapshot = new SyncSnapshot(
                                        api.fetchWorkspace(requestThread, null),
                                        staleError,
                                        false,
                                        false,
                                        false,
                                        false
                                    );
                                    break resolved;
                                } catch (Exception second) {
                                    // failure is replaced so the checks below and the final
                                    // snapshot reflect the latest error, not the first one.
                                    failure = second;
                                }
                            }
                            // Access to the workspace is gone: fall back to the personal one.
                            if (RequestsPanel.httpStatus(failure) != 401
                                && !RequestsPanel.isCollaborationDisabled(failure)
                                && !requestThread.isEmpty()
                                && RequestsPanel.isForbiddenOrMissing(failure)) {
                                try {
                                    snapshot = new SyncSnapshot(
                                        api.fetchWorkspace("", null),
                                        "Organization access changed. You are now in Personal.",
                                        true,
                                        false,
                                        false,
                                        false
                                    );
                                    break resolved;
                                } catch (Exception fallback) {
                                    failure = fallback;
                                }
                            }
                            // Reached when every attempt failed: the snapshot has no data, the
                            // latest error, the third flag set and the fourth marking a 401.
                            // Example: a payload fails with 403, the reload fails with 404, the
                            // empty-id fetch fails with 500, and that 500's message is shown.
                            snapshot = new SyncSnapshot(
                                null,
                                RequestsPanel.errorMessage(failure),
                                true,
                                RequestsPanel.httpStatus(failure) == 401,
                                false,
                                false
                            );
                        }
                    }
                }
                // runOnUiThread delivers the snapshot to the UI thread along with the thread,
                // payload and draftKey.
                context.activity.runOnUiThread(
                    new UiTask5(
                        context,
                        draftKey,
                        snapshot,
                        requestThread,
                        requestDraft,
                        19
                    )
                );
                break;
            }
            default: {
                RequestsPanel context = session;

                JSONObject target = payload;

                HashMap<String, String> types = context.messageTypes;
                HashMap<String, String> drafts = context.messageDrafts;
                String requestItem = threadId;
                // A missing draft defaults to empty. A blank draft sends nothing and leaves
                // messageTypes unchanged.
                String draft = drafts.getOrDefault(requestItem, "");
                if (!draft.trim().isEmpty()) {
                    // The chosen kind is written back, so the item keeps the same message kind on
                    // later sends.
                    String kind = types.getOrDefault(requestItem, draftKey);
                    types.put(requestItem, kind);
                    context.sendItemAction(
                        target,
                        "request_message",
                        "message_kind",
                        kind,
                        "text",
                        draft
                    );
                }
                break;
            }
        }
    }
}
