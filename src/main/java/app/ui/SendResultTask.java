/*
 * Applies the result of a send to the conversation screen. Both constructors take the same
 * arguments, so the order of message and senderId is what selects the mode: mode 0 for a sent
 * image, mode 1 for a text message.
 */
package app.ui;

// Updates the conversation screen after a direct message or an image has been sent.
public final class SendResultTask implements Runnable {
  public final int mode;
  public final art.lazying.echomind.MainActivity activity;
  public final ChatMessage message;
  public final String senderId;
  public final SenderInfo friend;

  public SendResultTask(art.lazying.echomind.MainActivity activity, ChatMessage message, String senderId, SenderInfo friend) {
    this.mode = 0;
    this.activity = activity;
    this.message = message;
    this.senderId = senderId;
    this.friend = friend;
  }

  /**
   * The swapped argument order selects mode 1, the text message path.
   */
  public SendResultTask(art.lazying.echomind.MainActivity activity, String senderId, ChatMessage message, SenderInfo friend) {
    this.mode = 1;
    this.activity = activity;
    this.senderId = senderId;
    this.message = message;
    this.friend = friend;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0: {
        art.lazying.echomind.MainActivity activityInstance = activity;
        ChatMessage message = this.message;
        String senderId = this.senderId;
        SenderInfo friend = this.friend;
        int ID = art.lazying.echomind.MainActivity.INK_COLOR;
        // Passes the message id, the "dm" type and both sender ids to applyRemoteMessage. Only
        // then is the group upserted, the queue persisted and the list redrawn, ahead of the
        // status that names the friend.
        activityInstance.applyRemoteMessage(message.id, "dm", message.senderId, senderId);
        activityInstance.upsertGroup(message);
        activityInstance.persistQueue();
        activityInstance.renderMessages();
        activityInstance.setStatusText("Image sent to " + activityInstance.getFriendDisplayName(friend) + ".");
        break;
      }
      default: {
        art.lazying.echomind.MainActivity owner = activity;
        String key = senderId;
        ChatMessage message = this.message;
        SenderInfo friend = this.friend;
        // The result is applied only if senderId still equals the session id; if the session has
        // changed since the send, nothing on screen changes. A null friend gives the generic text.
        // Unlike mode 0, this path does not persist the queue.
        if (key.equals(owner.settingsStore.getSessionId())) {
          owner.upsertGroup(message);
          owner.renderMessages();
          owner.setStatusText(friend == null ? "Message sent to friend." : "Message sent to " + owner.getFriendDisplayName(friend) + ".");
        }
        break;
      }
    }
  }
}
