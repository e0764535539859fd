/*
 * Stores a kind, a target, a payload and an int arg, and run casts the target and payload to the
 * types that kind expects. Kind 0 opens a post. Kinds 1 and 3 make a call and report the result or
 * the exception through runOnUiThread. Kind 2 decides whether to start a pending DM sync, kind 4
 * fetches attachment drafts and posts them on the agent's handler, and kind 5 shows a load error.
 * Any other kind forwards arg and payload to a ResultRelay listener. If the target or payload has
 * the wrong type for its kind, the cast throws ClassCastException. Both constructors set the same
 * fields; the Activity overload only narrows the target's parameter type.
 */
package app.ui;

import android.app.Activity;
import android.widget.Toast;

import app.callback.ResultRelay;
import art.lazying.echomind.MainActivity;
import art.lazying.echomind.OnlyIdeasActivity;
import art.lazying.echomind.agent.AgentActivity;

import java.util.List;

// Runs one of several deferred tasks, selected by kind.
public final class DispatchRunnable implements Runnable {
    /**
     * Chooses the branch in run, and so the types that target and payload must have.
     */
    public final int kind;
    public final Object target;
    public final Object payload;
    /**
     * Passed to the call each kind makes; in kind 5 it is the generation compared with
     * loadGeneration.
     */
    public final int arg;

    public DispatchRunnable(int arg, int kind, Activity target, Object payload){
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.arg = arg;
    }

    public DispatchRunnable(int arg, int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (this.kind){
            case 0: ((MainActivity)this.target).openPost((Post)this.payload, this.arg);
            break;
            case 1: {
                MainActivity activity = (MainActivity) this.target;
                DialogState request = (DialogState) this.payload;
                try {
                    // Both outcomes return through runOnUiThread as ActivityTask code 20 for a
                    // result and code 21 for an exception, and the request travels with each.
                    ItemBatch result = activity.profileApi.loadPeople(request.ownerId, request.itemId, this.arg);
                    activity.runOnUiThread(new ActivityTask((Object) activity, (Object) request, (Object) result, 20));
                } catch (Exception e) {
                    activity.runOnUiThread(new ActivityTask((Object) activity, (Object) request, (Object) e, 21));
                }
                break;
            }
            case 2: {
                MainActivity activity = (MainActivity) this.target;
                SenderInfo sender = (SenderInfo) this.payload;
                // ready requires the thread for arg to be active and no recording to be in
                // progress for dmRequestTries.
                boolean ready = activity.isThreadActive(this.arg)
                        && !activity.hasActiveRecording(activity.dmRequestTries);
                // Acts only while this sender is still the DM thread being loaded.
                if (activity.dmThread == sender && activity.dmLoading) {
                    // When the thread is not ready and a non-blank dmId exists, the sync is
                    // skipped; not ready with dmId null or "  " still runs it.
                    if (!ready) {
                        String dmId = activity.dmId;
                        if (dmId != null && !dmId.trim().isEmpty()) {
                            return;
                        }
                    }
                    activity.runPendingSync(sender, "Opening DM thread over HTTPS...");
                }
                break;
            }
            case 3: {
                OnlyIdeasActivity activity = (OnlyIdeasActivity) this.target;
                String text = (String) this.payload;
                try {
                    LinkPreview preview = activity.repository.startMathpixConversion(this.arg, text);
                    activity.runOnUiThread(new ReadablePaperTask(activity, preview, 0));
                } catch (Exception e) {
                    activity.runOnUiThread(new ErrorReporter(activity, e, 1));
                }
                break;
            }
            case 4: {
                AgentActivity activity = (AgentActivity) this.target;
                String text = (String) this.payload;
                // Stays null if getAttachmentDrafts throws; the task is posted either way, so text
                // and arg always reach DispatchTask2 code 8.
                List messages = null;

                try {
                    messages = activity.apiClient.getAttachmentDrafts(text);
                } catch (Exception e) {
                }

                activity.mainHandler.post(new DispatchTask2(activity, this.arg, text, messages, 8));
                break;
            }
            case 5: {
                AgentActivity activity = (AgentActivity) this.target;
                Exception error = (Exception) this.payload;
                // Ignore results of requests that are no longer current.
                if (!activity.closed && this.arg == activity.loadGeneration) {
                    // Label 34 is the fallback text used in the branch where the list is already
                    // loaded.
                    String message = activity.describeError(error, activity.strings.getLabel(34));
                    // With a list on screen, the list is kept and the error is flagged in the
                    // title, the message view and a toast; otherwise the chat content is cleared
                    // and an empty state is shown.
                    if (activity.listLoaded) {
                        activity.setLoading(false);
                        activity.titleView.setTextColor(AgentActivity.dangerColor);
                        activity.messageView.setText(message);
                        activity.messageView.setTextColor(AgentActivity.dangerColor);
                        activity.updateControls();
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    } else {
                        activity.showMessage(message);
                        // The empty state uses a second description built with label 94, after
                        // showMessage has shown the first.
                        message = activity.describeError(error, activity.strings.getLabel(94));
                        activity.chatContent.removeAllViews();
                        activity.chatOptions.clear();
                        activity.listLoaded = false;
                        activity.showEmptyState(message);
                    }
                }
                break;
            }
            default:
                ((ResultRelay) this.target).listener.onResult(this.arg, this.payload);
                break;
        }
    }
}
