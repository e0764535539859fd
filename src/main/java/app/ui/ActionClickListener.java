/*
 * Turns a button click into one of five actions, chosen by kind: send a reset request, save a new
 * post, load a post enhancement, delete a comment, or confirm an agent attachment. Each
 * constructor stores its arguments in the five shared fields under the shared base type, and
 * onClick casts them back according to kind. A kind that does not match the field types fails with
 * ClassCastException at click time. Slow work is not done here; it is handed to task objects on
 * backgroundExecutor.
 */
package app.ui;

// Click handler shared by several MainActivity and AgentActivity screens; kind selects the action.
public final class ActionClickListener implements android.view.View.OnClickListener {
  /**
   * Picks the branch in onClick. Kinds 0 and 1 come from the constructor that takes kind as an
   * argument, and kinds 2, 3 and 4 are fixed by the other three. Any value outside 0 to 3 takes
   * the agent attachment branch.
   */
  public final int kind;
  /**
   * Holds a MainActivity for kinds 0 to 3 and an AgentActivity for the default branch, so one
   * field serves both screens.
   */
  public final androidx.activity.m_2 host;
  public final Object control;
  public final Object input;
  public final android.widget.TextView label;
  public final Object extra;

  /**
   * Kind 3 is the delete-comment button inside an open dialog. extra carries the holder with the
   * comment and post ids.
   */
  public ActionClickListener(art.lazying.echomind.MainActivity host, android.widget.Button control, android.app.AlertDialog input, android.widget.TextView label, InputPanelState extra) {
    this.kind = 3;
    this.host = host;
    this.control = control;
    this.input = input;
    this.label = label;
    this.extra = extra;
  }

  /**
   * Serves kinds 0 and 1 only. For kind 1, onClick reads label, control and extra as the send,
   * record and pick IconButtons.
   */
  public ActionClickListener(art.lazying.echomind.MainActivity host, android.widget.EditText input, android.widget.TextView label, android.widget.Button control, android.widget.Button extra, int kind) {
    this.kind = kind;
    this.host = host;
    this.input = input;
    this.label = label;
    this.control = control;
    this.extra = extra;
  }

  /**
   * For kind 2, control holds the label text that is passed on to fetchPostEnhancement.
   */
  public ActionClickListener(art.lazying.echomind.MainActivity host, Post input, String control, IconButton extra, android.widget.TextView label) {
    this.kind = 2;
    this.host = host;
    this.input = input;
    this.control = control;
    this.extra = extra;
    this.label = label;
  }

  /**
   * Kind 4, handled by the default branch.
   */
  public ActionClickListener(art.lazying.echomind.agent.AgentActivity host, app.agent.ui.Attachment input, android.widget.LinearLayout control, android.widget.TextView label, android.widget.TextView extra) {
    this.kind = 4;
    this.host = host;
    this.input = input;
    this.control = control;
    this.label = label;
    this.extra = extra;
  }

  @Override
  public final void onClick(android.view.View view) {
    switch (kind) {
      case 0: {
        art.lazying.echomind.MainActivity owner = (art.lazying.echomind.MainActivity) host;
        android.widget.EditText emailInput = (android.widget.EditText) input;
        android.widget.TextView statusLabel = label;
        android.widget.Button recoveryButton = (android.widget.Button) control;
        android.widget.Button backButton = (android.widget.Button) extra;
        int ID = art.lazying.echomind.MainActivity.INK_COLOR;
        String email = androidx.activity.SharedHelpers.trimmedText(emailInput);
        // The text is trimmed first, so input made only of spaces counts as empty. In that case
        // the error is shown in red and nothing is sent.
        if (email.isEmpty()) {
          androidx.activity.SharedHelpers.setColoredText(statusLabel, "Please enter your email or username.", 185, 28, 28);
          return;
        }
        // Both buttons are disabled before ActionTask mode 3 starts on backgroundExecutor, so the
        // form cannot be resubmitted or backed out of from its buttons.
        recoveryButton.setEnabled(false);
        backButton.setEnabled(false);
        statusLabel.setText("Sending reset request...");
        statusLabel.setTextColor(owner.mutedColor);
        owner.backgroundExecutor.execute(new ActionTask(owner, email, statusLabel, emailInput, recoveryButton, backButton, 3));
        break;
      }
      case 1: {
        art.lazying.echomind.MainActivity owner = (art.lazying.echomind.MainActivity) host;
        android.widget.EditText draftInput = (android.widget.EditText) input;
        IconButton sendButton = (IconButton) label;
        IconButton recordButton = (IconButton) control;
        IconButton pickButton = (IconButton) extra;
        int ID = art.lazying.echomind.MainActivity.INK_COLOR;
        // releaseController runs before the sign-in check, so it happens even when posting is
        // refused.
        owner.releaseController();
        if (!owner.isReady()) {
          android.widget.Toast.makeText(owner, "Sign in to post", android.widget.Toast.LENGTH_SHORT).show();
          // Stores provider 1 and opens sign-in with the same value.
          owner.authProvider = 1;
          owner.showSignIn(1);
          return;
        }
        final String body = art.lazying.echomind.MainActivity.textOf(draftInput);
        final Image imageAttachment = owner.attachment;
        // Copied into a new list, so the background save keeps these items even if pendingItems
        // changes afterward.
        final java.util.ArrayList audioItems = new java.util.ArrayList<>(owner.pendingItems);
        final ItemSummary quotedItem = owner.quotedPost;
        // The cached preview goes out only when it was built for the body's first URL. For
        // example, if activeLabel is a link no longer in the text, linkPreview is null.
        final LinkPreview linkPreview = owner.activeLabel.equals(Hashing.firstUrl(body)) ? owner.activeThread : null;
        // A post needs at least one of text, image, audio or quote. With none of them, the send
        // button is also disabled.
        if (body.isEmpty() && imageAttachment == null && audioItems.isEmpty() && quotedItem == null) {
          owner.setStatusText2("Write something, attach an image, record audio, or attach a quote before posting.");
          sendButton.setEnabled(false);
          return;
        }
// Only one save at a time.
        if (owner.chatsRefreshInFlight) {
          owner.setStatusText2("Finishing a saved post. Try again in a moment.");
          return;
        }
        // The flag is set here on the UI thread before the task starts, so a second tap already
        // sees it.
        owner.chatsRefreshInFlight = true;
        final String summary = art.lazying.echomind.MainActivity.truncateWords(body);
        final String authorName = owner.currentUserName;
        final String userKey = owner.settingsStore.getSessionId();
        final String scopePrefix = owner.buildScopeKey(userKey);
        // The draft text is saved first, then every input is locked, so nothing changes while
        // SendPostTask works from the snapshots taken above.
        owner.settingsStore.setPostDraft(body);
        draftInput.setEnabled(false);
        sendButton.setEnabled(false);
        sendButton.setText("Saving...");
        recordButton.setEnabled(false);
        pickButton.setEnabled(false);
        owner.setStatusText2("Saving this post safely on your device...");
        owner.backgroundExecutor.execute(new SendPostTask(owner, imageAttachment, audioItems, scopePrefix, summary, authorName, quotedItem, linkPreview, draftInput, sendButton, recordButton, pickButton, userKey, body));
        break;
      }
      case 2: {
        art.lazying.echomind.MainActivity owner = (art.lazying.echomind.MainActivity) host;
        Post targetPost = (Post) input;
        String buttonLabel = (String) control;
        IconButton button2 = (IconButton) extra;
        android.widget.TextView commentStatus = label;
        int ID = art.lazying.echomind.MainActivity.INK_COLOR;
        // All work for kind 2 lives in fetchPostEnhancement.
        owner.fetchPostEnhancement(targetPost, buttonLabel, button2, commentStatus);
        break;
      }
      case 3: {
        art.lazying.echomind.MainActivity owner = (art.lazying.echomind.MainActivity) host;
        android.widget.Button deleteButton = (android.widget.Button) control;
        android.app.AlertDialog dialog = (android.app.AlertDialog) input;
        android.widget.TextView statusLabel = label;
        InputPanelState state = (InputPanelState) extra;
        int ID = art.lazying.echomind.MainActivity.INK_COLOR;
        // Both the delete button and the dialog's cancel button are disabled, so the dialog cannot
        // be closed or resubmitted from its buttons while CommentTask deletes by commentId and
        // postId.
        deleteButton.setEnabled(false);
        deleteButton.setText("Deleting...");
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
        statusLabel.setText("Deleting comment...");
        statusLabel.setVisibility(android.view.View.VISIBLE);
        owner.backgroundExecutor.execute(new CommentTask(owner, state.holder.commentId, state.holder.postId, dialog, deleteButton, statusLabel));
        break;
      }
      default: {
        art.lazying.echomind.agent.AgentActivity owner = (art.lazying.echomind.agent.AgentActivity) host;
        app.agent.ui.Attachment item = (app.agent.ui.Attachment) input;
        android.widget.LinearLayout panel = (android.widget.LinearLayout) control;
        android.widget.TextView mainButton = label;
        android.widget.TextView successText = (android.widget.TextView) extra;
        int ID = art.lazying.echomind.agent.AgentActivity.ACTION_ID;
        final String attachmentId = item.id;
        // Does nothing when no messages are shown, the session is not ready, or this
        // attachment id is already in draftIds or pendingIds. This keeps a queued attachment from
        // being confirmed twice.
        if (owner.chatMessages.isEmpty()) return;
        if (!owner.sessionState.premiumRemote || owner.pendingAttachments.contains(attachmentId) || owner.loadingAttachments.contains(attachmentId)) return;
        // Nothing is confirmed until the positive button, titled with label 59, is tapped; that
        // tap hands off to ConfirmClickListener mode 1. Cancel has no listener and only closes the
        // dialog.
        new android.app.AlertDialog.Builder(owner)
            .setTitle(owner.strings.getLabel(59))
            .setMessage(owner.strings.getLabel(60))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(owner.strings.getLabel(59), new ConfirmClickListener(owner, item, panel, mainButton, successText, 1))
            .show();
        break;
      }
    }
  }
}
