/*
 * Adapts the main activity to three callback interfaces. A string result is forwarded to a
 * push-notification task, JSON payloads are filled with chat settings from the settings store, and
 * a language choice triggers a live invite. The action code chosen at construction only affects
 * which payload accept(JSONObject) writes; the other two callbacks ignore it.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import art.lazying.echomind.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatSettingsProvider implements StringCallback, JsonConsumer, localeConfig.DataListener {
    public final int action;
    public final MainActivity activity;

    public ChatSettingsProvider(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override
    public void onResult(Object obj) {
        MainActivity mainActivity = this.activity;
        String str = (String) obj;
        // Null, empty or whitespace-only results are dropped; otherwise the application context,
        // not the activity, is passed to the task.
        if (str == null || str.trim().isEmpty()) {
            return;
        }
        Context applicationContext = mainActivity.getApplicationContext();
        PushNotifications.executor.execute(new CommentUpdateTask(applicationContext, null, str, 14));
    }

    @Override
    public void accept(JSONObject jSONObject) throws JSONException {
        MainActivity mainActivity = this.activity;
        switch (this.action) {
            // Case 6 and the default both write the user memory threshold, and the default also
            // adds all set to false; case 8 writes the conversation threshold instead.
            case 6:
                jSONObject.put("threshold", mainActivity.settingsStore.getChatUserCompactThreshold());
                break;
            case 8:
                jSONObject.put("threshold", mainActivity.settingsStore.getChatConvCompactThreshold());
                break;
            case 9:
                int i = MainActivity.INK_COLOR;
                JSONObject jSONObject2 = new JSONObject();
                jSONObject2.put("continuousMode", mainActivity.settingsStore.isChatContinuousMode());
                jSONObject2.put("stopListenWhenPlaying", mainActivity.settingsStore.isChatStopListenWhenAiSpeaks());
                jSONObject2.put("idleTimeoutAfterAI", mainActivity.settingsStore.getChatIdleSeconds());
                // Both auto-compact flags are read directly from preferences and default to true
                // when they have never been stored.
                jSONObject2.put("autoCompactConvMemory", ((SharedPreferences) mainActivity.settingsStore.second).getBoolean("chat_auto_compact_conv_memory", true));
                jSONObject2.put("autoCompactConvThreshold", mainActivity.settingsStore.getChatConvCompactThreshold());
                jSONObject2.put("autoCompactUserMemory", ((SharedPreferences) mainActivity.settingsStore.second).getBoolean("chat_auto_compact_user_memory", true));
                jSONObject2.put("autoCompactUserThreshold", mainActivity.settingsStore.getChatUserCompactThreshold());
                jSONObject.put("settings", jSONObject2);
                break;
            default:
                jSONObject.put("threshold", mainActivity.settingsStore.getChatUserCompactThreshold());
                jSONObject.put("all", false);
                break;
        }
    }

    @Override
    public void accept(String str) {
        // The language code is stored on the activity first, then an invite is sent for the
        // activity's current dmId.
        this.activity.languageCode = str;
        this.activity.sendLiveInvite("invite", this.activity.dmId);
    }
}
