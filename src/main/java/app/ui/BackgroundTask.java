/*
 * A single Runnable that does one of seven jobs, chosen by the kind code that its constructor
 * sets. Each constructor fills the number field and the four untyped payload slots in its own
 * layout, and run() casts them back to match. Kinds 0, 1, 2, 3 and 5 call a repository on the
 * current thread and then post a result or error task through runOnUiThread. Kinds 4 and 6 work on
 * views directly, so they must run on the UI thread. Kind 2 posts a kind 4 instance when a group
 * join fails.
 */
package app.ui;

import android.app.AlertDialog;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

import java.io.File;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch in run() and fixes how number and the payload slots are cast. The
     * constructors use the values 0 to 6, and any other value falls into the kind 6 branch.
     */
    public final int kind;
    public final MainActivity activity;
    /**
     * Its meaning depends on kind. Kinds 0 and 1 pass it to addFailedOutbox. Kind 2 gives it to
     * EchoSyncTask or forwards it to kind 4. Kind 4 compares it with activity.retryCount. Kind 3
     * logs it and passes it on. Kind 5 uses it as the user to block. Kind 6 uses it as the key in
     * postsById.
     */
    public final int number;
    public final Object payload1;
    public final Object payload2;
    public final Object payload3;
    public final Object payload4;

    /**
     * Kind 5: pid is the user passed to blockUser. userId goes to the success task, while the
     * dialog, button and text view go to whichever UI task follows.
     */
    public BackgroundTask(int pid, AlertDialog dialog, Button button, TextView textView, MainActivity activity, String userId) {
        this.kind = 5;
        this.activity = activity;
        this.number = pid;

        this.payload2 = dialog;
        this.payload1 = userId;
        this.payload3 = button;

        this.payload4 = textView;
    }

    /**
     * Kind 0: payload2 is compared with the session id, and number is passed to
     * addFailedOutbox.
     */
    public BackgroundTask(MainActivity activity, String token, GroupSummary group, Image image, String knownUserId, int count) {
        this.kind = 0;
        this.activity = activity;
        this.payload1 = token;
        this.payload3 = group;

        this.payload4 = image;
        this.payload2 = knownUserId;
        this.number = count;
    }

    /**
     * Kind 1: payload2 is the target group, payload3 is the recording, and payload4 is compared
     * with the session id.
     */
    public BackgroundTask(MainActivity activity, String msgDraft1, String groupName, File audioFile, String userGroup, int id) {
        this.kind = 1;
        this.activity = activity;
        this.payload1 = msgDraft1;
        this.payload2 = groupName;

        this.payload3 = audioFile;
        this.payload4 = userGroup;
        this.number = id;
    }

    /**
     * Kind 2: the status view and button are only used to build the kind 4 task if the invite join
     * throws.
     */
    public BackgroundTask(MainActivity activity, String userId, String knownUserId, int count, TextView targetSpan, Button button) {
        this.kind = 2;
        this.activity = activity;
        this.payload1 = userId;

        this.payload2 = knownUserId;
        this.number = count;
        this.payload3 = targetSpan;
        this.payload4 = button;
    }

    /**
     * Kind 3: saveWithCut is the key passed to createComment and both UI tasks. idEntry2 is the
     * author id used with avatarLoader.
     */
    public BackgroundTask(MainActivity activity, Draft draft, String saveWithCut, String idEntry2, int id, CommentPanel comment) {
        this.kind = 3;
        this.activity = activity;
        this.payload3 = draft;

        this.payload1 = saveWithCut;
        this.payload2 = idEntry2;
        this.number = id;
        this.payload4 = comment;
    }

    /**
     * Kind 4: number must still equal activity.retryCount when this runs, so a failure from an
     * older attempt changes nothing.
     */
    public BackgroundTask(MainActivity activity, int attempt, String token, TextView statusView, Exception error, Button button) {
        this.kind = 4;
        this.activity = activity;
        this.number = attempt;
        this.payload1 = token;
        this.payload2 = statusView;

        this.payload3 = error;
        this.payload4 = button;
    }

    /**
     * Kind 6: a non-null post replaces the entry at commentIndex in postsById. A null post
     * restores the button's text, enabled state and full opacity instead.
     */
    public BackgroundTask(MainActivity activity, Post post, int commentIndex, Button trashButton, CharSequence trashText, CommentView failureMessage) {
        this.kind = 6;
        this.activity = activity;
        this.payload1 = post;
        this.number = commentIndex;

        this.payload2 = trashButton;
        this.payload3 = trashText;
        this.payload4 = failureMessage;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;

        switch (this.kind) {
            case 0:
                String token = (String) this.payload1;
                GroupSummary group = (GroupSummary) this.payload3;
                Image image = (Image) this.payload4;
                String userId = (String) this.payload2;

                try {
                    // The image is streamed from a UriInputSource into queueGroupMedia with media
                    // type "image". The returned queue entry goes both to the outbox and to the UI
                    // task.
                    EchoMindRepository2 mediaRepository = activity.feedList;
                    String groupId = group.id;

                    UriInputSource imageProgressListener = new UriInputSource(activity, image, 0);
                    SocialApi socialApi = new SocialApi(imageProgressListener, (String) image.name, (String) image.mimeType);
                    QueuedGroupMedia pending = mediaRepository.queueGroupMedia(token, groupId, "image", socialApi);
                    // The outbox entry is added only while the session from payload2 is still
                    // signed in.
                    if (userId.equals(activity.settingsStore.getSessionId())) {
                        activity.addFailedOutbox(pending, this.number, false);
                    }

                    // Posted whether or not the session check above passed. Code 3 marks the image
                    // case; the voice branch uses 8.
                    UiTask4 uiTask4 = new UiTask4(activity, userId, group, pending, 3);
                    activity.runOnUiThread(uiTask4);
                } catch (Exception exception1) {
                    Exception e = exception1;
                    Log.w("EchoMindNative", "Native group image enqueue failed", e);
                    activity.runOnUiThread(new ErrorDispatchTask(activity, e, 0));
                }
                return;
            case 1:
                String voiceToken = (String) this.payload1;
                String voiceGroupId = (String) this.payload2;
                File file = (File) this.payload3;
                String voiceUserId = (String) this.payload4;

                try {
                    EchoMindRepository2 repo = activity.feedList;
                    String fileName = file.getName();

                    // The recording is queued as "audio/webm" before any delete. If
                    // queueGroupMedia throws, the source file is left on disk.
                    SocialApi metadata = new SocialApi(new FileInputSource(file, 1), fileName, "audio/webm");
                    QueuedGroupMedia queued = repo.queueGroupMedia(voiceToken, voiceGroupId, "voice", metadata);
                    // A failed delete is only logged, and only if the file still exists. It does
                    // not stop the outbox or UI steps.
                    if (!file.delete() && file.exists()) {
                        Log.d("EchoMindNative", "Recorder source remained after durable Group voice copy");
                    }
                    boolean insideGroup = voiceUserId.equals(activity.settingsStore.getSessionId());
                    if (insideGroup) {
                        activity.addFailedOutbox(queued, this.number, false);
                    }
                    UiTask4 task = new UiTask4((Object) activity, (Object) voiceUserId, (Object) voiceGroupId, (Object) queued, 8);
                    activity.runOnUiThread(task);
                    return;
                } catch (Exception exception2) {
                    Exception e = exception2;
                    Log.w("EchoMindNative", "Group voice enqueue failed", e);
                    ErrorDispatchTask errorTask = new ErrorDispatchTask(activity, e, 5);
                    activity.runOnUiThread(errorTask);
                    return;
                }
            case 2:
                String text = (String) this.payload1;
                String key = (String) this.payload2;

                try {
                    // The invite join runs on this thread. On success, EchoSyncTask gets number,
                    // key and the returned string. On failure, a kind 4 task with the same number
                    // is posted so its retry check can compare it.
                    String result = activity.socialRepository.joinGroupByInvite(text, key);
                    EchoSyncTask syncTask = new EchoSyncTask(this.number, activity, key, result);
                    activity.runOnUiThread(syncTask);
                    break;
                } catch (Exception exception) {
                    activity.runOnUiThread(new BackgroundTask(activity, this.number, key, (TextView) this.payload3, exception, (Button) this.payload4));
                    break;
                }
            case 3:
                Draft draftData = (Draft) this.payload3;
                String commentText = draftData.content;

                String key2 = (String) this.payload1;
                String authorId = (String) this.payload2;
                CommentPanel commentPanel = (CommentPanel) this.payload4;

                try {
                    // The draft's client request id is sent with the comment. The same id then
                    // removes or updates this author's pending entry in avatarLoader.
                    IndexedValue result = activity.postRepository.createComment(draftData.postId, draftData.content, null, draftData.clientRequestId, key2);
                    IndexedValue result2 = result;
                    // On success the pending entry is removed before the UI task is posted.
                    activity.avatarLoader.remove(authorId, draftData.clientRequestId);
                    MainActivityTask3 task3 = new MainActivityTask3(activity, key2, result2, this.number, commentPanel, 4);
                    activity.runOnUiThread(task3);
                } catch (Exception exception2) {
                    Exception e = exception2;
                    Log.w("EchoMindNative", "Comment create failed for post=" + this.number, e);
                    // A retryable failure keeps the pending entry and records an error text, with
                    // "offline" as the fallback. Any other failure drops the entry. UiUpdateTask
                    // gets the flag either way.
                    boolean isRetryable = CommentOutbox.isRetryable(e);
                    if (isRetryable) {
                        String messageErr = MainActivity.errorMessage(e, "offline");
                        activity.avatarLoader.recordFailure(authorId, draftData.clientRequestId, messageErr);
                    } else {
                        activity.avatarLoader.remove(authorId, draftData.clientRequestId);
                    }
                    UiUpdateTask updateTask = new UiUpdateTask(activity, key2, commentPanel, isRetryable, authorId, draftData, e, 0);
                    activity.runOnUiThread(updateTask);
                }
                return;
            case 4:
                String uId = (String) this.payload1;
                TextView stView = (TextView) this.payload2;

                Exception err = (Exception) this.payload3;
                Button halfThisBtn = (Button) this.payload4;

                // All three checks must pass: the beta flag, a matching retry count, and the same
                // session as when the join started. Otherwise the view and button are left as they
                // are.
                if (activity.betaEnabled && this.number == activity.retryCount && uId.equals(activity.settingsStore.getSessionId())) {
                    // An HttpErrorException supplies its own message, with the English default as
                    // its fallback. Other errors use the localized fallback.
                    String textError = err instanceof HttpErrorException ? ((HttpErrorException) err).errorMessage("Could not join the group.") : activity.localize("Could not join the group.", "\u65e0\u6cd5\u52a0\u5165\u7fa4\u804a\u3002", "\u30b0\u30eb\u30fc\u30d7\u306b\u53c2\u52a0\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002");
                    androidx.activity.SharedHelpers.setColoredText(stView, textError, 185, 28, 28);
                    halfThisBtn.setEnabled(true);
                }
                return;
            case 5:
                String key3 = (String) this.payload1;
                AlertDialog dialog = (AlertDialog) this.payload2;
                Button doneBtn = (Button) this.payload3;

                TextView resultStatus = (TextView) this.payload4;

                try {
                    // On success, blockUser's result goes to DispatchTask with code 1. On failure,
                    // UiTask5 gets the dialog, button and status view with code 13.
                    CountAndFlag result3 = activity.cacheHandler.blockUser(this.number);
                    DispatchTask dispatchTask = new DispatchTask(activity, dialog, result3, key3, 1);
                    activity.runOnUiThread(dispatchTask);
                } catch (Exception exception3) {
                    Exception e = exception3;
                    Log.w("EchoMindNative", "User block failed for user=" + this.number, e);
                    UiTask5 uiTask5 = new UiTask5(activity, dialog, doneBtn, resultStatus, e, 13);
                    activity.runOnUiThread(uiTask5);
                }
                return;
            default:
                Post post = (Post) this.payload1;
                Button likeBtn = (Button) this.payload2;
                CharSequence likeText = (CharSequence) this.payload3;
                CommentView failureView = (CommentView) this.payload4;
                // Runs for kind 6 and for any unmatched kind.
                if (post != null) {
                    activity.postsById.put(this.number, post);
                    activity.renderTimeline(false);
                } else {
                    likeBtn.setText(likeText);
                    likeBtn.setEnabled(true);
                    likeBtn.setAlpha(1.0f);
                }
                // The label prefixes the toast text, so a label X shows "X failed. Retry when
                // online."
                String actionLabel = failureView.label;
                // The toast appears in both branches, even when a post was supplied.
                Toast.makeText(activity, actionLabel + " failed. Retry when online.", Toast.LENGTH_SHORT).show();
        }
    }
}
