/*
 * Opens a chat message through MainActivity.openChatMessage with the stored group and value,
 * always passing true as the third argument. Both branches of the kind switch make the same call,
 * so the kind has no effect on the outcome.
 */
package app.ui;

import android.view.View;

import art.lazying.echomind.MainActivity;

public final class GroupClickListener implements View.OnClickListener {
    /**
     * Read only by the switch; every value ends in the same openChatMessage call.
     */
    public final int kind;
    public final MainActivity activity;
    public final ChatMessage group;
    public final String value;

    public GroupClickListener(MainActivity activity, ChatMessage group, String value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.group = group;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        String value = this.value;
        ChatMessage group = this.group;
        MainActivity activity = this.activity;
        switch (kind) {
            case 0:
            {
                int inkColor = MainActivity.INK_COLOR;
                activity.openChatMessage(group, value, true);
                return;
            }
            default:
            {
                int inkColor = MainActivity.INK_COLOR;
                activity.openChatMessage(group, value, true);
                return;
            }
        }
    }
}
