/*
 * Runs one of two jobs: kind 0 fetches the mascot history with a token and posts a ReplyTask
 * through mainHandler, and any other kind deletes a comment and reports the outcome with
 * runOnUiThread. The text, tag and items fields hold different types per kind, as the casts in run
 * show.
 */
package app.ui;

import android.app.AlertDialog;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;
import app.agent.http.AgentApiClient;

import java.util.Set;

import org.json.JSONObject;

public final class CommentTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final int commentId;
    public final int position;
    public final Object text;
    public final Object tag;
    public final Object items;

    public CommentTask(MainActivity receiver, int commentId, int position, AlertDialog dialog, Button cancel, TextView title) {
        this.kind = 1;
        this.activity = receiver;
        this.commentId = commentId;
        this.position = position;
        this.text = dialog;
        this.tag = cancel;
        this.items = title;
    }

    /**
     * For kind 0 the String text is the token sent with the request, while the int named token is
     * stored in commentId and passed to ReplyTask as an index.
     */
    public CommentTask(MainActivity receiver, String text, int token, int type, Set blocked, String tag) {
        this.kind = 0;
        this.activity = receiver;
        this.text = text;
        this.commentId = token;
        this.position = type;
        this.items = blocked;
        this.tag = tag;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity receiver = activity;
                String token = (String) text;
                int commentIndex = commentId;
                int replyPosition = position;
                Set blocked = (Set) items;
                String contentLabel = (String) tag;
                JSONObject data = null;
                try {
                    // Asks for up to 200 entries from offset 0; on failure data stays null and
                    // ReplyTask still runs with it.
                    data = AgentApiClient.getJson("/api/mascot/history?limit=200&offset=0", token);
                } catch (Exception e) {
                    // History is optional; continue with no data.
                }
                receiver.mainHandler.post(new ReplyTask(receiver, commentIndex, replyPosition, token, data, blocked, contentLabel));
                return;
            case 1:
            default:
                MainActivity receiver2 = activity;
                int deleteId = commentId;
                int deleteIndex = position;
                AlertDialog confirmDialog = (AlertDialog) text;
                Button cancelButton = (Button) tag;
                TextView errorView = (TextView) items;
                try {
                    IndexedItems indexed = receiver2.postRepository.deleteComment(deleteId);
                    // On success the result goes on with the position and dialog; on failure the
                    // dialog, cancel button and error view go to DispatchTask with the exception.
                    receiver2.runOnUiThread(new DispatchTask2(receiver2, indexed, deleteIndex, confirmDialog, 6));
                } catch (Exception e) {
                    Log.w("EchoMindNative", "Comment delete failed for comment=" + deleteId, e);
                    receiver2.runOnUiThread(new DispatchTask(receiver2, confirmDialog, cancelButton, errorView, e));
                }
                return;
        }
    }
}
