/*
 * Runnable that carries an activity plus six untyped slots; its type selects a branch in run()
 * that casts the slots back to concrete widgets and values. Branches 3, 4, 6, 8 and the default
 * make a repository or API call and hand the result or the exception to a follow-up runnable via
 * runOnUiThread or the main handler. The other branches only update widgets or media after such a
 * call. The typed constructors fix the type and place arguments into particular slots, and run()
 * must read each slot exactly as its constructor filled it.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.agent.ui.Attachment;
import app.agent.ui.PlaybackErrorListener;
import agent.ThreadErrorRunnable;
import agent.ThreadLoadRunnable;
import app.agent.ui.ThreadSummary;
import art.lazying.echomind.MainActivity;
import art.lazying.echomind.OnlyIdeasDiscussionActivity;
import art.lazying.echomind.agent.AgentActivity;
import app.preview.PreviewSpec;
import app.reward.ModelAnswer;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

public final class UiTask implements Runnable {
  public final int type;
  public final Activity activity;
  /**
   * The meaning and runtime type of each slot depend on type. A wrong cast in run() would throw
   * ClassCastException.
   */
  public final Object value;
  public final Object target;
  public final Object secondary;
  public final Object tertiary;
  public final Object quaternary;
  public final Object quinary;

  // General form; the type selects the branch taken in run()
  public UiTask(Activity activity, Object value, Object target, Object secondary, Object tertiary, Object quaternary, Object quinary,
      int type) {
    // The type must match a case in run(). Values outside 0–10 reach the default branch, which
    // expects an AgentActivity and rename arguments.
    this.type = type;
    this.activity = activity;
    this.value = value;
    this.target = target;
    this.secondary = secondary;
    this.tertiary = tertiary;
    this.quaternary = quaternary;
    this.quinary = quinary;
  }

  // Type 7: report submission failed
  public UiTask(MainActivity activity, AlertDialog dialog, Spinner reasonField, EditText userInput, Button submit,
      TextView status, Exception error) {
    // The slot order differs from the general constructor: userInput goes to target and
    // reasonField to secondary, matching the reads in case 7.
    this.type = 7;
    this.activity = activity;
    this.value = dialog;
    this.secondary = reasonField;
    this.target = userInput;
    this.tertiary = submit;
    this.quaternary = status;
    this.quinary = error;
  }

  // Type 5: account deletion failed
  public UiTask(MainActivity activity, StampedText expectedAttempt, AlertDialog dialog, EditText confirmInput, String expected,
      TextView deleteError, Exception error) {
    this.type = 5;
    this.activity = activity;
    // The dialog goes in tertiary and the confirmation input in target, which is where case 5
    // reads them.
    this.secondary = expectedAttempt;
    this.tertiary = dialog;
    this.target = confirmInput;
    this.value = expected;
    this.quaternary = deleteError;
    this.quinary = error;
  }

  // Type 6: runs the call off the UI thread, then refreshes the account views
  public UiTask(MainActivity activity, ApiCall call, StampedText expectedAttempt, LinearLayout credentialTarget, TextView title,
      IconButton button,
      String expected) {
    this.type = 6;
    this.activity = activity;
    // The call is kept in target and the button in secondary. Case 6 runs the call first and
    // passes the rest to its follow-up task.
    this.target = call;
    this.tertiary = expectedAttempt;
    this.quaternary = credentialTarget;
    this.quinary = title;
    this.secondary = button;
    this.value = expected;
  }

  // Type 4: comment text-to-speech
  public UiTask(MainActivity activity, PostPage page, String language, String voiceModel, IconButton button,
      String playingLabel, CharSequence idleText) {
    this.type = 4;
    this.activity = activity;
    this.target = page;
    // The language goes in value and the voice model in tertiary, matching the reads at the start
    // of case 4.
    this.value = language;
    this.tertiary = voiceModel;
    this.secondary = button;
    this.quaternary = playingLabel;
    this.quinary = idleText;
  }

  // Type 9: shows a loaded agent attachment
  public UiTask(AgentActivity activity, Attachment attachment, String threadId, PreviewSpec preview, LinearLayout row,
      Exception error, TextView statusView, boolean unused) {
    this.type = 9;
    this.activity = activity;
    this.target = attachment;
    this.value = threadId;
    this.secondary = preview;
    this.tertiary = row;
    this.quaternary = error;
    this.quinary = statusView;
  }

  // Type 11: renames an agent thread off the UI thread
  public UiTask(AgentActivity activity, String threadId, String title, AlertDialog dialog, EditText titleInput,
      Button saveButton, TextView statusView) {
    this.type = 11;
    this.activity = activity;
    this.value = threadId;
    this.secondary = title;
    this.tertiary = dialog;
    this.target = titleInput;
    this.quaternary = saveButton;
    this.quinary = statusView;
  }

  @Override
  public final void run() {
    switch (type) {
      case 0: {
      MainActivity mainActivity = (MainActivity) activity;
      String requestComposerKey = (String) value;
      EditText composerEdit = (EditText) target;
      IconButton composerAttachButton = (IconButton) secondary;
      IconButton composerVoiceButton = (IconButton) tertiary;
      IconButton composerSendButton = (IconButton) quaternary;
      EchoMindRepository2 result = (EchoMindRepository2) quinary;
      // The in-flight flag is cleared before the session check, so it resets even when the result
      // is then ignored.
      mainActivity.chatsRefreshInFlight = false;
      // The composer is updated only if the session that made the request is still the current
      // one. A result that arrives after a session change leaves the widgets untouched.
      if (requestComposerKey.equals(mainActivity.settingsStore.getSessionId())) {
        composerEdit.setEnabled(true);
        composerAttachButton.setText("Post");
        composerAttachButton.setEnabled(false);
        composerVoiceButton.setEnabled(mainActivity.isReady());
        composerSendButton.setEnabled(mainActivity.isReady());
        // result.dependency is cast to Post and result.owner to CountAndFlag. Its active flag
        // chooses which of the two status messages is shown.
        mainActivity.insertPost((Post) result.dependency);
        mainActivity.setStatusText2(
            ((CountAndFlag) result.owner).active ? "Post synced from the safe local queue." : "Posted to EchoMind."
        );
      }
        return;
      }
      case 1: {
      MainActivity mainActivity = (MainActivity) activity;
      Button googleButton = (Button) value;
      EditState providers = (EditState) target;
      Button appleButton = (Button) secondary;
      TextView providerLabel = (TextView) tertiary;
      LinearLayout providerRow = (LinearLayout) quaternary;
      InviteFieldsUpdater updater = (InviteFieldsUpdater) quinary;

      // Each button's visibility follows its own provider.
      boolean googleVisible = providers.googleEnabled;
      boolean appleVisible = providers.appleEnabled;
      googleButton.setVisibility(googleVisible ? View.VISIBLE : View.GONE);
      appleButton.setVisibility(appleVisible ? View.VISIBLE : View.GONE);

      // The top margin is changed only when the parameters are LinearLayout ones; other layout
      // parameters are left as they are.
      if (googleButton.getLayoutParams() instanceof LinearLayout.LayoutParams) {
        LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) googleButton.getLayoutParams();
        // The 8dp gap above the Google button applies only when both buttons show, so a lone button
        // keeps no top margin.
        buttonParams.topMargin = googleVisible && appleVisible ? mainActivity.dp(8) : 0;
        googleButton.setLayoutParams(buttonParams);
      }

      // The provider label and row hide only when neither provider is enabled.
      providerLabel.setVisibility((googleVisible || appleVisible) ? View.VISIBLE : View.GONE);
      providerRow.setVisibility((googleVisible || appleVisible) ? View.VISIBLE : View.GONE);
      // The updater is optional, and a null updater skips the invite refresh.
      if (updater != null) {
        updater.applyInviteState(providers);
      }
        return;
      }
      case 2: {
      MainActivity mainActivity = (MainActivity) activity;
      StampedText guardStamp = (StampedText) target;
      Button deleteAccount = (Button) quaternary;
      IconButton logout = (IconButton) secondary;
      IconButton exportData = (IconButton) tertiary;
      TextView status = (TextView) quinary;
      String expected = (String) value;
      // Results from an older account attempt are ignored. The buttons are re-enabled only if
      // guardStamp still matches the current attempt.
      if (mainActivity.accountRepository.isCurrentAttempt(guardStamp)) {
        deleteAccount.setEnabled(true);
        logout.setEnabled(true);
        exportData.setEnabled(true);
        // The expected text is shown in the colour (185, 28, 28), the same colour case 5 uses for
        // its error.
        androidx.activity.SharedHelpers.setColoredText(status, expected, 185, 28, 28);
      }
        return;
      }
      case 3: {
      MainActivity mainActivity = (MainActivity) activity;
      Post postId = (Post) target;
      String targetLanguage = (String) value;
      String voiceId = (String) secondary;
      Button playButton = (Button) tertiary;
      String playingLabel = (String) quaternary;
      CharSequence idleTextSnapshot = (CharSequence) quinary;

      // The audio request and text cleaning happen here. On success, UiTask4 mode 17 gets the
      // button, the playing label and the cleaned text. On any exception, the failure is logged
      // and ButtonRestoreRunnable is given the saved idle text.
      try {
        String normalizedRaw = EchoMindRepository.cleanField(
            mainActivity.postRepository.postAudio(postId.postId, targetLanguage, voiceId).text);
        mainActivity.runOnUiThread(new UiTask4(mainActivity, (Object) playButton, playingLabel, (Object) normalizedRaw, 17));
      } catch (Exception e) {
        Log.w("EchoMindNative", "Post TTS failed for post=" + postId.postId + " lang=" + targetLanguage, e);
        mainActivity.runOnUiThread(new ButtonRestoreRunnable(
            mainActivity,
            playButton,
            idleTextSnapshot,
            0
        ));
      }
        return;
      }
      case 4: {
      MainActivity mainActivity = (MainActivity) activity;
      PostPage postId = (PostPage) target;
      String targetLanguage = (String) value;
      String voiceId = (String) tertiary;
      IconButton voicePill = (IconButton) secondary;
      String playingLabel = (String) quaternary;
      CharSequence idleTextSnapshot = (CharSequence) quinary;

      // This mirrors case 3 for a comment. Success goes to UiTask4 mode 26, and failure goes to
      // ActivityTask mode 27 with the idle text snapshot.
      try {
        String normalizedRaw = EchoMindRepository.cleanField(
            mainActivity.postRepository.commentAudio(postId.commentId, targetLanguage, voiceId).text);
        mainActivity.runOnUiThread(new UiTask4(
            mainActivity, (Object) voicePill, playingLabel, (Object) normalizedRaw, 26));
      } catch (Exception e) {
        Log.w("EchoMindNative",
            "Comment TTS failed for comment=" + postId.commentId + " lang=" + targetLanguage,
            e);
        mainActivity.runOnUiThread(new ActivityTask((Object) mainActivity, (Object) voicePill, (Object) idleTextSnapshot, 27));
      }
        return;
      }
      case 5: {
      MainActivity mainActivity = (MainActivity) activity;
      StampedText expectedAttempt = (StampedText) secondary;
      AlertDialog dialog = (AlertDialog) tertiary;
      EditText confirmInput = (EditText) target;
      String expected = (String) value;
      TextView deleteError = (TextView) quaternary;
      Exception error = (Exception) quinary;
      // Widgets are restored only for the current attempt and only while the dialog is still
      // showing, so a late failure does not touch a dismissed dialog.
      if (mainActivity.accountRepository.isCurrentAttempt(expectedAttempt) && dialog.isShowing()) {
        confirmInput.setEnabled(true);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
        // The delete button is enabled again only if the typed confirmation still equals the
        // expected text after trimming.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
            ReportTypes.equalsTrimmed(expected, confirmInput.getText().toString()));
        // The error and a fallback message, chosen by localize from English, Chinese and Japanese,
        // go to errorMessage3, which builds the shown text.
        androidx.activity.SharedHelpers.setColoredText(deleteError,
            MainActivity.errorMessage3(error, mainActivity.localize(
                "Account deletion failed. Nothing was cleared locally.",
                "账号删除失败，本地数据未清除。",
                "アカウントを削除できませんでした。端末内データは消去されていません。")),
            185, 28, 28);
        deleteError.setVisibility(View.VISIBLE);
      }
        return;
      }
      case 6: {
      MainActivity mainActivity = (MainActivity) activity;
      ApiCall call = (ApiCall) target;
      StampedText expectedAttempt = (StampedText) tertiary;
      LinearLayout credentialTarget = (LinearLayout) quaternary;
      TextView title = (TextView) quinary;
      IconButton button = (IconButton) secondary;
      String expected = (String) value;
      try {
        // The caches are reloaded only after the call succeeds. An exception from the call or from
        // either cache load goes to DispatchTask, so the success task never sees partial data.
        call.run();
        EchoMindRepository accountCache = mainActivity.socialRepository;
        // Both loads use the session id that is current in the store at this moment.
        InvitationPage snapshot = (InvitationPage) accountCache.loadCachedInvitations(accountCache.store.getSessionId()).value;
        EchoMindRepository summaryCache = mainActivity.socialRepository;
        InviteCode summary = summaryCache.loadLatestInvitation(summaryCache.store.getSessionId());
        mainActivity.runOnUiThread(new MessageSendTask(
            mainActivity, expectedAttempt, snapshot, summary, credentialTarget, title, button, expected, 2));
      } catch (Exception e) {
        mainActivity.runOnUiThread(new DispatchTask(mainActivity, expectedAttempt, title, e));
      }
        return;
      }
      case 7: {
      MainActivity mainActivity = (MainActivity) activity;
      AlertDialog dialog2 = (AlertDialog) value;
      Spinner reasonField2 = (Spinner) secondary;
      EditText userInput2 = (EditText) target;
      Button submit2 = (Button) tertiary;
      TextView status2 = (TextView) quaternary;
      Exception error2 = (Exception) quinary;

      // If the dialog was dismissed meanwhile, nothing is changed. Otherwise the inputs and
      // buttons are re-enabled so the report can be sent again.
      if (dialog2.isShowing()) {
        reasonField2.setEnabled(true);
        userInput2.setEnabled(true);
        submit2.setEnabled(true);
        dialog2.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
        status2.setText(MainActivity.errorMessage(error2, mainActivity.localize("Could not submit this report.", "无法提交举报。", "報告を送信できませんでした。")));
      }
        return;
      }
      case 8: {
      OnlyIdeasDiscussionActivity discussionActivity = (OnlyIdeasDiscussionActivity) activity;
      String messageText = (String) value;
      String replyToId = (String) target;
      String localId = (String) secondary;
      ArrayList messages = (ArrayList) tertiary;
      String previousText = (String) quaternary;
      String previousReplyToId = (String) quinary;
      try {
        OnlyIdeasRepository api = discussionActivity.discussionStore;
        ResearchPaperPayload discussion = discussionActivity.brief;
        // The message is sent with its local id. On success, CommentUpdateTask mode 10 updates the
        // messages list. On failure, ActionTask gets the previous text, previous reply id, local
        // id and exception.
        ModelAnswer posted = api.sendChatMessage(discussion.paperId, discussion.conversionId, messageText, replyToId, localId);
        discussionActivity.runOnUiThread(new CommentUpdateTask(discussionActivity, messages, posted, 10));
      } catch (Exception e) {
        discussionActivity.runOnUiThread(new ActionTask(
            discussionActivity, messages, previousText, localId, previousReplyToId, e));
      }
        return;
      }
      case 9: {
      AgentActivity agentActivity = (AgentActivity) activity;
      Attachment attachment = (Attachment) target;
      String threadId = (String) value;
      PreviewSpec preview = (PreviewSpec) secondary;
      LinearLayout row = (LinearLayout) tertiary;
      Exception error = (Exception) quaternary;
      TextView statusView = (TextView) quinary;
      HashSet loadingIds = agentActivity.loadingAttachments;
      String attachmentId = attachment.id;
      long size = attachment.sizeBytes;
      String name = attachment.displayName;
      // The id leaves the loading set before the checks below, so it is cleared even when the
      // result is discarded.
      loadingIds.remove(attachmentId);
      // The result is applied only while the activity is alive and still showing the same
      // conversation.
      if (!agentActivity.destroyed && threadId.equals(agentActivity.conversationId)) {
        row.setEnabled(true);
        if (error == null && preview != null) {
          File file = (File) preview.file;
          Bitmap bitmap = (Bitmap) preview.bitmap;
          String kind = (String) preview.kind;
          // An image bitmap is added inline at 220 dp high, and the row's click listener is
          // removed.
          if (bitmap != null && "image".equals(kind)) {
            ImageView imageView = new ImageView(agentActivity);
            imageView.setImageBitmap(bitmap);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setContentDescription(name);
            LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, agentActivity.dp(220));
            params.topMargin = agentActivity.dp(7);
            row.addView(imageView, params);
            statusView.setText(AgentActivity.formatSize(size));
            row.setOnClickListener(null);
          } else if (bitmap != null && "pdf".equals(kind)) {
            ImageView imageView = new ImageView(agentActivity);
            imageView.setImageBitmap(bitmap);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setContentDescription(name);
            new AlertDialog.Builder(agentActivity).setTitle(name).setView(imageView)
                .setPositiveButton(android.R.string.ok, null).show();
            statusView.setText(agentActivity.strings.getLabel(68));
          } else if ("text".equals(kind)) {
            String text = (String) preview.text;
            // Very long text is cut before it is shown
            TextView textView = agentActivity.createLabel(text.length() > 200000
                ? text.substring(0, 200000) + "\n\n" + agentActivity.strings.getLabel(72) : text, 14, AgentActivity.TEXT_COLOR,
                false);
            textView.setTextIsSelectable(true);
            textView.setPadding(agentActivity.dp(18), agentActivity.dp(12), agentActivity.dp(18), agentActivity.dp(12));
            ScrollView scrollView = new ScrollView(agentActivity);
            scrollView.addView(textView);
            new AlertDialog.Builder(agentActivity).setTitle(name).setView(scrollView)
                .setPositiveButton(android.R.string.ok, null).show();
            statusView.setText(agentActivity.strings.getLabel(68));
          } else if ("audio".equals(kind) && file != null) {
            // Current audio is stopped before a new player is built.
            agentActivity.stopAudio();
            MediaPlayer player = null;
            try {
              player = new MediaPlayer();
              player.setDataSource(file.getAbsolutePath());
              // Completion and error listeners are set before prepare and start, so playback
              // events reach the status view.
              player.setOnCompletionListener(new PlaybackCompletionListener(agentActivity, statusView, 1));
              player.setOnErrorListener(new PlaybackErrorListener(agentActivity, statusView, attachment));
              player.prepare();
              player.start();
              agentActivity.audioPlayer = player;
              agentActivity.audioFile = file;
              agentActivity.currentAudioId = attachmentId;
              statusView.setText(agentActivity.strings.getLabel(70));
            } catch (Exception e) {
              if (player != null) {
                player.release();
              }
              agentActivity.deleteTempFile(file);
              statusView.setText(AgentActivity.formatSize(size));
              Toast.makeText(agentActivity, agentActivity.strings.getLabel(71), Toast.LENGTH_LONG).show();
            }
          } else {
            // For any other kind, or audio without a file, the temporary file is deleted and only
            // the size is shown.
            agentActivity.deleteTempFile(file);
            statusView.setText(AgentActivity.formatSize(size));
          }
        } else {
          // This runs when there is an error or no preview.
          statusView.setText(AgentActivity.formatSize(size));
          Toast.makeText(agentActivity, agentActivity.strings.getLabel(71), Toast.LENGTH_LONG).show();
        }
      } else if (preview != null) {
        // The view is gone; only the downloaded file is cleaned up
        File file = (File) preview.file;
        agentActivity.deleteTempFile(file);
      }
        return;
      }
      case 10: {
      AgentActivity agentActivity = (AgentActivity) activity;
      Attachment attachment = (Attachment) target;
      String threadId = (String) value;
      LinearLayout row = (LinearLayout) secondary;
      TextView actionView = (TextView) tertiary;
      Exception error = (Exception) quaternary;
      TextView statusView = (TextView) quinary;
      HashSet loadingIds = agentActivity.loadingAttachments;
      String attachmentId = attachment.id;
      long size = attachment.sizeBytes;
      // As in case 9, the id is removed before the liveness and conversation checks.
      loadingIds.remove(attachmentId);
      if (!agentActivity.destroyed && threadId.equals(agentActivity.conversationId)) {
        row.setEnabled(true);
        actionView.setEnabled(true);
        // On error, the size is shown again with a toast of label 62, and the row stays enabled
        // for a retry.
        if (error != null) {
          statusView.setText(AgentActivity.formatSize(size));
          Toast.makeText(agentActivity, agentActivity.strings.getLabel(62), Toast.LENGTH_LONG).show();
        } else {
          // If the transcribed attachment is the one playing, playback is stopped first.
          if (attachmentId.equals(agentActivity.currentAudioId)) {
            agentActivity.stopAudio();
          }
          // The id is recorded as transcribed, and any earlier transcript view tagged on the row
          // is removed.
          agentActivity.transcribedIds.add(attachmentId);
          View transcriptView = row.findViewWithTag("agent-audio-transcript");
          if (transcriptView != null) {
            row.removeView(transcriptView);
          }
          statusView.setText(AgentActivity.formatSize(size) + " \u00b7 " + agentActivity.strings.getLabel(61));
          // Label 61 is shown after the size, the row stops reacting to clicks and the action view
          // is hidden.
          row.setOnClickListener(null);
          row.setClickable(false);
          actionView.setVisibility(View.GONE);
        }
      }
        return;
      }
      default: {
      AgentActivity agentActivity = (AgentActivity) activity;
      String threadId = (String) value;
      String title = (String) secondary;
      AlertDialog dialog = (AlertDialog) tertiary;
      EditText titleInput = (EditText) target;
      Button saveButton = (Button) quaternary;
      TextView statusView = (TextView) quinary;
      Handler handler = agentActivity.mainHandler;
      try {
        // The rename runs on the calling thread. Its summary, or its exception, is posted to the
        // main handler as ThreadLoadRunnable or ThreadErrorRunnable, both with mode 1.
        ThreadSummary summary = agentActivity.apiClient.renameConversation(threadId, title);
        handler.post(new ThreadLoadRunnable(agentActivity, dialog, summary, titleInput, saveButton, threadId, statusView, 1));
      } catch (Exception e) {
        handler.post(new ThreadErrorRunnable(agentActivity, dialog, saveButton, threadId, statusView, e, 1));
      }
        return;
      }
    }
  }

  // Type 2: account actions re-enabled after a request
  public UiTask(MainActivity activity, StampedText guardStamp, Button deleteAccount, IconButton logout, IconButton exportData,
      TextView status, String expected) {
    // Here the guard stamp goes in target and the delete button in quaternary, which is where case
    // 2 reads them.
    this.type = 2;
    this.activity = activity;
    this.target = guardStamp;
    this.quaternary = deleteAccount;
    this.secondary = logout;
    this.tertiary = exportData;
    this.quinary = status;
    this.value = expected;
  }

  public UiTask(androidx.activity.m_2 host, Object target, String value, Object secondary,
      TextView tertiary, Serializable quaternary, Object quinary, int type) {
    // This constructor uses the same slot order as the general one, but with narrower parameter
    // types. The caller supplies the type.
    this.type = type;
    this.activity = host;
    this.target = target;
    this.value = value;
    this.secondary = secondary;
    this.tertiary = tertiary;
    this.quaternary = quaternary;
    this.quinary = quinary;
  }
}
