/*
 * Stores a post in the chatSyncHelper queue, then uploads it, and reports each outcome through
 * runOnUiThread. It wraps the optional image and every media file, queues the post and checks that
 * the session account still matches before calling createPost. A success removes the queue entry;
 * on a failure, isError decides whether the entry is kept for retry or removed. Any failure before
 * queueing gives UiTask5 the input and panes and stops.
 */
package app.ui;

import android.util.Log;
import android.widget.EditText;

import art.lazying.echomind.MainActivity;

import java.io.File;
import java.util.ArrayList;

public final class SendPostTask implements Runnable {
  public final MainActivity activity;
  public final Image credentials;
  public final ArrayList files;
  public final String text1;
  public final String text2;
  public final String text3;
  public final ItemSummary replyRef;
  public final LinkPreview reply;
  public final EditText input;
  public final IconButton pane1;
  public final IconButton pane2;
  public final IconButton pane3;
  public final String userId;
  public final String token;

  public SendPostTask(
      MainActivity activity,
      Image credentials,
      ArrayList files,
      String text1,
      String text2,
      String text3,
      ItemSummary replyRef,
      LinkPreview reply,
      EditText input,
      IconButton pane1,
      IconButton pane2,
      IconButton pane3,
      String userId,
      String token) {
    this.activity = activity;
    this.credentials = credentials;
    this.files = files;
    this.text1 = text1;
    this.text2 = text2;
    this.text3 = text3;
    this.replyRef = replyRef;
    this.reply = reply;
    this.input = input;
    this.pane1 = pane1;
    this.pane2 = pane2;
    this.pane3 = pane3;
    this.userId = userId;
    this.token = token;
  }

  @Override
  public final void run() {
    var activity = this.activity;
    var credentials = this.credentials;
    var mediaItems = this.files;
    var title = this.text1;
    var content = this.text2;
    var channel = this.text3;
    var replyRef = this.replyRef;
    var reply = this.reply;
    var input = this.input;
    var pane1 = this.pane1;
    var pane2 = this.pane2;
    var pane3 = this.pane3;
    var expectedAccount = this.userId;
    var displayTitle = this.token;
    int inkColor = MainActivity.INK_COLOR;

    TextPair attachment;
    try {
      // credentials is optional; when it is null, no attachment is passed to queuePost.
      attachment = null;
      if (credentials != null) {
        attachment =
            new TextPair(
                new UriInputSource(activity, credentials, 2),
                (String) credentials.name,
                (String) credentials.mimeType);
      }
    } catch (Exception e) {
      Log.w("EchoMindNative", "Could not persist post before sending", e);
      activity.runOnUiThread(new UiTask5(activity, input, pane1, pane2, pane3));
      return;
    }

    QueuedPost queued;
    try {
      ArrayList media = new ArrayList<>();
      int size = mediaItems.size();
      int index = 0;
      while (index < size) {
        // Every media entry needs a file; one null file makes the catch below stop the whole post
        // before anything is queued.
        AudioAttachment item = (AudioAttachment) mediaItems.get(index);
        index++;
        File file = item.file;
        if (file == null) {
          throw new IllegalArgumentException("A media file is required.");
        }

        media.add(new TextPair(new FileInputSource(file, 3), item.fileName, item.mimeType));
      }

      EchoMindRepository2 syncHelper = activity.chatSyncHelper;
      // replyRef's page becomes the reply id; it is null when there is no replyRef.
      Integer replyId = replyRef == null ? null : Integer.valueOf(replyRef.page);

      queued = syncHelper.queuePost(title, content, channel, replyId, reply, attachment, media);
    } catch (Exception e) {
      Log.w("EchoMindNative", "Could not persist post before sending", e);
      activity.runOnUiThread(new UiTask5(activity, input, pane1, pane2, pane3));
      return;
    }

    // If the session changed while the post was being queued, the queued entry gets an error
    // message and the media files are deleted, instead of uploading under another account.
    if (!expectedAccount.equals(activity.settingsStore.getSessionId())) {
      activity.chatSyncHelper.updatePostQueued(title, queued.clientRequestId, "Account changed before upload");
      MainActivity.deleteAudioFiles(mediaItems);
      activity.chatsRefreshInFlight = false;
      return;
    }

    activity.runOnUiThread(new LocationParcel(activity, 17, input));

    try {
      EchoMindRepository2 created = activity.createPost(queued, expectedAccount);
      // The queue entry is removed and the media deleted only after createPost returns; if it
      // throws, the catch below decides what happens to the entry.
      activity.chatSyncHelper.removeQueued(title, queued.clientRequestId);
      MainActivity.deleteAudioFiles(mediaItems);
      activity.runOnUiThread(
          new UiTask(activity, expectedAccount, input, pane1, pane2, pane3, created, 0));
      return;
    } catch (Exception e) {
      Log.w("EchoMindNative", "Native queued post delivery failed", e);
      // When isError is true, the entry is kept with an error message ("offline" as the default)
      // and the local media are deleted. When it is false, the entry is removed but the media
      // files stay; PostCompletionTask gets the flag either way.
      boolean retryable = EchoMindRepository2.isError(e);
      if (retryable) {
        activity.chatSyncHelper.updatePostQueued(
            title, queued.clientRequestId, MainActivity.errorMessage(e, "offline"));
        MainActivity.deleteAudioFiles(mediaItems);
      } else {
        activity.chatSyncHelper.removeQueued(title, queued.clientRequestId);
      }

      activity.runOnUiThread(
          new PostCompletionTask(
              activity,
              expectedAccount,
              input,
              pane1,
              retryable,
              title,
              displayTitle,
              channel,
              credentials,
              mediaItems,
              replyRef,
              reply,
              e,
              pane2,
              pane3));
      return;
    }
  }
}
