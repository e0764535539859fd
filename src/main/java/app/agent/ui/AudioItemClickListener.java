/*
 * Handles a tap on an attachment row, but only when a conversation id is set, the session's
 * premiumRemote flag is on, and the attachment is neither pending nor already loading. The
 * activity's loadingAttachments set is shared state. The id added here keeps later taps on the
 * same item out for as long as it stays in that set.
 */
package app.agent.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.d_2;

import art.lazying.echomind.agent.AgentActivity;

import app.ui.BackgroundTask2;

import java.util.HashSet;

// Click listener for an attachment item. Tapping the audio that is already loaded toggles
// pause / resume on the existing player; otherwise the item is marked as loading, disabled,
// and handed to a background task.
public final class AudioItemClickListener implements View.OnClickListener {
    public final AgentActivity activity;
    public final Attachment attachment;
    public final LinearLayout itemView;
    public final TextView statusView;
    public final boolean openWhenReady;

    public AudioItemClickListener(AgentActivity activity, Attachment attachment, LinearLayout itemView, TextView statusView, boolean openWhenReady) {
        this.activity = activity;
        this.attachment = attachment;
        this.itemView = itemView;
        this.statusView = statusView;
        this.openWhenReady = openWhenReady;
    }

    @Override
    public final void onClick(View view) {
        AgentActivity act = this.activity;
        HashSet loading = act.loadingAttachments;
        Attachment item = this.attachment;
        String attachmentId = item.id;
        // All four checks must pass. If any one fails, the tap is ignored and the status text is
        // left as it was.
        if (!act.conversationId.isEmpty() && act.sessionState.premiumRemote && !act.pendingAttachments.contains(attachmentId) && !loading.contains(attachmentId)) {
            boolean isAudio = "audio".equals(d_2.mimeCategory(item.mimeType));
            TextView statusView = this.statusView;
            // Only audio whose id matches currentAudioId and that has a live player takes the
            // toggle path. Any other item, including audio not yet loaded, falls through to the
            // load path below.
            if (isAudio && attachmentId.equals(act.currentAudioId) && act.audioPlayer != null) {
                if (act.audioPlayer.isPlaying()) {
                    act.audioPlayer.pause();
                    statusView.setText(act.strings.getLabel(68));
                    return;
                }

                act.audioPlayer.start();
                statusView.setText(act.strings.getLabel(70));
                return;
            }

            String conversationId = act.conversationId;
            // The id is marked before the task is queued, so a second tap fails the loading check
            // above instead of queuing a duplicate load.
            loading.add(attachmentId);
            statusView.setText(act.strings.getLabel(69));

            view = itemView;
            // Disabling the row blocks further clicks on it. The same row and status view are then
            // handed to the background task.
            view.setEnabled(false);
            act.executor.execute(new BackgroundTask2(act, conversationId, item, view, statusView, openWhenReady, 2));
        }
    }
}
