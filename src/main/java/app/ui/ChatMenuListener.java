/*
 * A click listener whose action code decides what a tap does for one chat target. It can open the
 * chat, load older messages, refresh, manage memory, show the conversation menu, or show the
 * controls dialog. The memory dialog and the controls dialog build their views here. Their buttons
 * get fresh ChatMenuListener instances (or other listeners) with other codes, so the same switch
 * handles both the first tap and the nested ones.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

public final class ChatMenuListener implements View.OnClickListener {
    /**
     * Actions 1 and 3 do the same thing, and 5 repeats only the load step of 4. Any value outside
     * 0 to 10 opens the controls dialog.
     */
    public final int action;
    public final MainActivity activity;
    public final ChatRef target;

    public ChatMenuListener(MainActivity mainActivity, ChatRef chatRef, int action) {
        this.action = action;
        this.activity = mainActivity;

        this.target = chatRef;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.activity.openChatById(this.target.id);
                break;
            case 1:
                this.activity.loadOlderMessages(this.target);
                break;
            case 2:
                // resetState runs before loadConversations(true). The status message appears only
                // if that call returns true, and the chat is reopened by id either way.
                this.activity.resetState();
                if (this.activity.loadConversations(true)) {
                    this.activity.showErrorMessage("Refreshing Chat through WebSocket...");
                }
                this.activity.openChatById(this.target.id);
                break;
            case 3:
                this.activity.loadOlderMessages(this.target);
                break;
            case 4:
                this.activity.loadMemoryItems(this.target);
                // When the trimmed summary is blank, counts are shown instead. For example, counts
                // 3 and 1 give "User memory: 3" and "Conversation memory: 1" on two lines.
                String showText = this.activity.memorySummary.trim().isEmpty() ? "User memory: " + this.activity.userMemoryCount + "\nConversation memory: " + this.activity.conversationMemoryCount : this.activity.memorySummary;
                LinearLayout memoryLayout = androidx.activity.SharedHelpers.newLinearLayout(this.activity, 1);
                memoryLayout.setPadding(this.activity.dp(18), this.activity.dp(8), this.activity.dp(18), 0);
                TextView textView = this.activity.createStyledTextView(showText, 14, this.activity.textColor, false);
                textView.setPadding(0, 0, 0, this.activity.dp(10));
                memoryLayout.addView(textView);
                View refreshButton = this.activity.makeButton("Refresh memory items");
                View addUserBtn = this.activity.createActionButton("Add user memory", false);
                View addConvBtn = this.activity.createActionButton("Add conversation memory", false);
                View compactUserBtn = this.activity.createActionButton("Compact user memory", false);
                View compactConvBtn = this.activity.createActionButton("Compact conversation memory", false);
                // Each button gets a new listener over the same activity and target. Codes 5 to 8
                // come back into this switch, while the user-memory compact button uses
                // ActionClickListener6 with 6.
                refreshButton.setOnClickListener(new ChatMenuListener(this.activity, this.target, 5));
                addUserBtn.setOnClickListener(new ChatMenuListener(this.activity, this.target, 6));
                addConvBtn.setOnClickListener(new ChatMenuListener(this.activity, this.target, 7));
                compactUserBtn.setOnClickListener(new ActionClickListener6(this.activity, 6));
                compactConvBtn.setOnClickListener(new ChatMenuListener(this.activity, this.target, 8));
                // A width of -1 is MATCH_PARENT, so every button spans the dialog. Heights are
                // converted from dp.
                memoryLayout.addView(refreshButton, new LinearLayout.LayoutParams(-1, this.activity.dp(42)));
                memoryLayout.addView(addUserBtn, new LinearLayout.LayoutParams(-1, this.activity.dp(40)));
                memoryLayout.addView(addConvBtn, new LinearLayout.LayoutParams(-1, this.activity.dp(40)));
                memoryLayout.addView(compactUserBtn, new LinearLayout.LayoutParams(-1, this.activity.dp(40)));
                memoryLayout.addView(compactConvBtn, new LinearLayout.LayoutParams(-1, this.activity.dp(40)));
                new AlertDialog.Builder(this.activity).setTitle("Memory").setView(memoryLayout).setNegativeButton("Close", null).show();
                break;
            case 5:
                this.activity.loadMemoryItems(this.target);
                break;
            case 6:
                this.activity.promptAddMemory(false, this.target);
                break;
            case 7:
                this.activity.promptAddMemory(true, this.target);
                break;
            case 8:
                ChatRef targetChat = this.target;
                // The progress message is shown as soon as sendSocketRequest returns, not when the
                // compaction finishes.
                this.activity.sendSocketRequest("compact_conversation_memory", new ConversationRequestFiller(this.activity, targetChat, 1));
                this.activity.showErrorMessage("Compacting conversation memory...");
                break;
            case 9:
                // The second option's label switches between unpin and pin depending on
                // isFriendIdPresent for the target id. ConversationMenuListener in mode 1 receives
                // the tapped position in this array.
                String[] options = {"Open", this.activity.isFriendIdPresent(this.target.id) ? this.activity.localize("Unpin", "\u53d6\u6d88\u7f6e\u9876", "\u30d4\u30f3\u7559\u3081\u3092\u89e3\u9664") : this.activity.localize("Pin to top", "\u7f6e\u9876", "\u4e0a\u90e8\u306b\u30d4\u30f3\u7559\u3081"), "Rename", "Generate AI title", "Delete"};
                ChatRef conversation = this.target;
                ConversationMenuListener listener = new ConversationMenuListener(this.activity, this.target, 1);
                new AlertDialog.Builder(this.activity).setTitle(conversation.title).setItems(options, listener).setNegativeButton("Cancel", null).show();
                break;
            case 10:
                this.activity.openConversation(this.target);
                break;
            default:
                LinearLayout box = androidx.activity.SharedHelpers.newLinearLayout(this.activity, 1);
                box.setPadding(this.activity.dp(20), this.activity.dp(10), this.activity.dp(20), 0);
                Switch continuousSwitch = new Switch(this.activity);
                continuousSwitch.setText("Continuous conversation mode");
                continuousSwitch.setChecked(this.activity.settingsStore.isChatContinuousMode());
                Switch voiceSwitch = new Switch(this.activity);
                voiceSwitch.setText("Stop listening when AI speaks");
                voiceSwitch.setChecked(this.activity.settingsStore.isChatStopListenWhenAiSpeaks());

                Switch saveConvSwitch = new Switch(this.activity);
                saveConvSwitch.setText("Auto-compact conversation memory");
                // Both auto-compact toggles read the SharedPreferences held in
                // settingsStore.second directly, defaulting to true. The other controls go through
                // settingsStore getters.
                saveConvSwitch.setChecked(((SharedPreferences) this.activity.settingsStore.second).getBoolean("chat_auto_compact_conv_memory", true));

                Switch saveUserSwitch = new Switch(this.activity);
                saveUserSwitch.setText("Auto-compact user memory");
                saveUserSwitch.setChecked(((SharedPreferences) this.activity.settingsStore.second).getBoolean("chat_auto_compact_user_memory", true));

                EditText timeoutInput = new EditText(this.activity);
                // Input type 2 is the number class, so the field takes digits. It starts with the
                // current idle seconds.
                timeoutInput.setInputType(2);
                timeoutInput.setHint("Idle seconds after AI finishes");
                timeoutInput.setText(String.valueOf(this.activity.settingsStore.getChatIdleSeconds()));
                box.addView(continuousSwitch);
                box.addView(voiceSwitch);
                box.addView(saveConvSwitch);
                box.addView(saveUserSwitch);
                box.addView(timeoutInput);
                // Save hands all five controls to ChatControlsSaveListener. Clear Chat uses
                // ConversationMenuListener mode 0, and the negative button uses
                // DialogChoiceListener mode 1.
                new AlertDialog.Builder(this.activity).setTitle("Controls").setView(box).setPositiveButton("Save", new ChatControlsSaveListener(this.activity, continuousSwitch, voiceSwitch, saveConvSwitch, saveUserSwitch, timeoutInput)).setNeutralButton("Clear Chat", new ConversationMenuListener(this.activity, this.target, 0)).setNegativeButton(this.activity.localize("Stop audio", "\u505c\u6b62\u97f3\u9891", "\u97f3\u58f0\u3092\u505c\u6b62"), new DialogChoiceListener(this.activity, 1)).show();
                break;
        }
    }
}
