/*
 * Dialog button handler that sends the input text as a new memory item over the chat socket, as a
 * conversation or a user item depending on isConversation. It reports the outcome through the
 * activity's error message area.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.activity.SharedHelpers;

import art.lazying.echomind.MainActivity;

public final class MemoryItemSubmitListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText input;
    public final boolean isConversation;
    public final ChatRef target;

    public MemoryItemSubmitListener(MainActivity activity, EditText input, boolean isConversation, ChatRef target) {
        this.activity = activity;
        this.input = input;
        this.isConversation = isConversation;
        this.target = target;
    }

    @Override public final void onClick(DialogInterface it, int which) {
        String value = SharedHelpers.trimmedText(input);
        // Empty text after SharedHelpers.trimmedText sends nothing and shows no message.
        if (value.isEmpty()) return;
        String type = isConversation ? "add_conversation_memory_item" : "add_user_memory_item";
        boolean sent = activity.sendSocketRequest(type, new PolicyUpdateTask(value, isConversation, target, 2));
        // The message depends on the boolean that sendSocketRequest returns; false is reported as
        // the socket being offline.
        activity.showErrorMessage(sent ? "Memory item submitted." : "Chat socket is offline.");
    }
}
