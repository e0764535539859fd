/*
 * Saves the chat-control dialog's choices when its button is clicked. The four switch states are
 * written to the shared preferences held by the activity's settings store, and the idle-seconds
 * field is parsed and stored. The live voice state's continuous flag is then updated, and a
 * save_settings socket request is sent with a payload built by ChatSettingsProvider. Every value
 * is read from the views at click time, not when the listener is built.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Switch;

import art.lazying.echomind.MainActivity;

public final class ChatControlsSaveListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final Switch continuousSwitch;
    public final Switch stopListenSwitch;
    public final Switch compactConversationSwitch;
    public final Switch compactUserSwitch;
    public final EditText limitField;

    public ChatControlsSaveListener(MainActivity activity, Switch continuousSwitch, Switch stopListenSwitch, Switch compactConversationSwitch, Switch compactUserSwitch, EditText limitField) {
        this.activity = activity;
        this.continuousSwitch = continuousSwitch;
        this.stopListenSwitch = stopListenSwitch;
        this.compactConversationSwitch = compactConversationSwitch;
        this.compactUserSwitch = compactUserSwitch;
        this.limitField = limitField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity act = activity;
        androidx.activity.SharedHelpers.putBoolean((SharedPreferences) act.settingsStore.second, "chat_continuous_mode", continuousSwitch.isChecked());
        androidx.activity.SharedHelpers.putBoolean((SharedPreferences) act.settingsStore.second, "chat_stop_listen_when_ai_speaks", stopListenSwitch.isChecked());
        androidx.activity.SharedHelpers.putBoolean((SharedPreferences) act.settingsStore.second, "chat_auto_compact_conv_memory", compactConversationSwitch.isChecked());
        androidx.activity.SharedHelpers.putBoolean((SharedPreferences) act.settingsStore.second, "chat_auto_compact_user_memory", compactUserSwitch.isChecked());
        // The field text is parsed with 5 passed as the other argument; what a blank or
        // non-numeric entry becomes is decided inside parsePositiveInt.
        act.settingsStore.setChatIdleSeconds(MainActivity.parsePositiveInt(5, limitField.getText().toString()));
        // The running voice state is set from the same isChecked value just written, so the stored
        // preference and the live flag agree.
        act.voiceState.continuousMode = continuousSwitch.isChecked();
        // Mode 9 selects which payload ChatSettingsProvider builds, and the request is sent only
        // after every local write above.
        act.sendSocketRequest("save_settings", new ChatSettingsProvider(act, 9));
        // The success confirmation is shown through showErrorMessage.
        act.showErrorMessage("Chat controls saved.");
    }
}
