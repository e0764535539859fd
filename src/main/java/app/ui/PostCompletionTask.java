/*
 * Runs after a post attempt to restore the composer. It always clears chatsRefreshInFlight, then
 * stops if the session has changed. For an offline save it shows the queued post count and leaves
 * Post disabled. Otherwise it puts the draft, visibility, attachment, mentions, quote and link
 * preview back into activity state and settings, re-renders them, and shows an error message
 * derived from the failure.
 */
package app.ui;

import android.content.SharedPreferences;
import android.widget.EditText;

import art.lazying.echomind.MainActivity;

import java.util.ArrayList;

public final class PostCompletionTask implements Runnable {
    private final MainActivity activity;
    private final String expectedUser;
    private final EditText input;
    private final IconButton postButton;
    private final boolean offline;
    private final String text;
    private final String body;
    private final String visibility;
    private final Image mediaDraft;
    private final ArrayList mentions;
    private final ItemSummary audience;
    private final LinkPreview location;
    private final Exception failure;
    private final IconButton attachButton;
    private final IconButton emojiButton;
    public PostCompletionTask(MainActivity a, String user, EditText field, IconButton post, boolean pending, String message, String content, String scope, Image attachment, ArrayList mentioned, ItemSummary quote, LinkPreview draft, Exception error, IconButton attach, IconButton emoji) {
                this.activity=a; expectedUser=user; this.input=field; this.postButton=post; offline=pending; this.text=message; body=content; visibility=scope; this.mediaDraft=attachment; this.mentions=mentioned; this.audience=quote; this.location=draft; this.failure=error; this.attachButton=attach; this.emojiButton=emoji;     }
    @Override public void run() {
        // The flag is cleared before the session check, so a stale task still releases it.
        MainActivity a = activity; a.chatsRefreshInFlight=false;
        if (!expectedUser.equals(a.settingsStore.getSessionId())) return;
        input.setEnabled(true); postButton.setText("Post");
        if (offline) {
            postButton.setEnabled(false); int count;
            // The queue is read under postOutboxLock. A count of 1 gives "1 post is", and 3 gives
            // "3 posts are".
            synchronized (EchoMindRepository2.postOutboxLock) { count=a.chatSyncHelper.readQueue(text).size(); }
            a.setStatusText2("Saved offline. "+count+" post"+(count==1?" is":"s are")+" safe on this device and waiting to sync.");
        } else {
            // The text goes back into the field and is also saved as the draft.
            input.setText(body); a.settingsStore.setPostDraft(body);
            a.currentUserName=visibility;
            ((SharedPreferences) a.settingsStore.second).edit().putString(a.settingsStore.sessionScopedKey("post_visibility"), "public".equals(visibility)||"friends".equals(visibility)||"private".equals(visibility)?visibility:"public").apply();
            a.attachment=mediaDraft; a.pendingItems.clear(); a.pendingItems.addAll(mentions);
            a.quotedPost=audience; a.settingsStore.savePostQuote(audience);
            // activeLabel is the first URL in the body only when a link preview exists, and ""
            // otherwise.
            a.activeThread=location; a.activeLabel=location==null?"":Hashing.firstUrl(body);
            if (location==null) a.settingsStore.clearPendingPostLinkPreview(); else a.settingsStore.savePostLinkPreview(location,a.activeLabel);
            a.updateVisibilityButtons(); a.renderAttachmentPreview(); a.renderVoiceMessages();
            a.renderQuotedPost(); a.updatePreviewDraft();
            // Post is re-enabled only if canSubmit accepts the restored input.
            postButton.setEnabled(a.canSubmit(input));
            String message="Could not create the post. Check the backend connection and retry.";
            if (failure instanceof HttpErrorException) {
                HttpErrorException error=(HttpErrorException)failure;
                // 401 and 403 get fixed texts. 400 uses the error's own message with "Write
                // something before posting." as its fallback. Other codes fall back to the generic
                // retry text.
                message=error.code==401?"Session expired. Sign in before posting.":error.code==403?"This account cannot create posts.":error.code==400?error.errorMessage("Write something before posting."):error.errorMessage(message);
            }
            a.setStatusText2(message);
        }
        // Runs in both branches, so attach and emoji follow isReady either way.
        attachButton.setEnabled(a.isReady()); emojiButton.setEnabled(a.isReady());
    }
}
