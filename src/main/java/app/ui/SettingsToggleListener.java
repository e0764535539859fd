/*
 * Applies a settings switch change, with switchId choosing the preference. Most cases write the
 * new boolean under a fixed key into the SharedPreferences held in settingsStore.second and then
 * call scheduleSettingsAutoSave. Ids 0 and 6 only write, 4 saves only when turned on, and 7 drives
 * push registration. Ids outside 0 to 17 write a session-scoped invite key.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import art.lazying.echomind.MainActivity;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutorService;

public final class SettingsToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int switchId;
    public final MainActivity activity;

    public SettingsToggleListener(MainActivity activity, int switchId) {
        this.switchId = switchId;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        MainActivity activity = this.activity;
        switch (switchId) {
            // Written through SharedHelpers rather than an editor chain, and not followed by an
            // auto-save.
            case 0: androidx.activity.SharedHelpers.putBoolean((SharedPreferences) activity.settingsStore.second, "remember_login", checked); break;
            case 1: ((SharedPreferences) activity.settingsStore.second).edit().putBoolean("chat_auto_compact_user_memory", checked).apply(); activity.scheduleSettingsAutoSave(); break;
            case 2: ((SharedPreferences) activity.settingsStore.second).edit().putBoolean("chat_auto_compact_conv_memory", checked).apply(); activity.scheduleSettingsAutoSave(); break;
            case 3:
                activity.settingsStore.setDmAutoTranslateToMother(checked);
                activity.scheduleSettingsAutoSave();
                // Turning translation on also resends pending messages; turning it off leaves them
                // as they are.
                if (checked) activity.resendPendingMessages();
                break;
            case 4:
                // Enabling auto-save schedules a save at once. Disabling only stores the flag and
                // shows the pause message.
                androidx.activity.SharedHelpers.putBoolean((SharedPreferences) activity.settingsStore.second, "settings_auto_save", checked);
                activity.showStatus(checked ? "Auto-save enabled. Settings changes will queue for EchoMind." : "Auto-save paused. Use Save Settings for manual sync.");
                if (checked) activity.scheduleSettingsAutoSave();
                break;
            case 5:
                ((SharedPreferences) activity.settingsStore.second).edit().putBoolean("welcome_guide_completed", checked).apply();
                activity.scheduleSettingsAutoSave();
                break;
            case 6:
                // Not auto-saved. When animations are turned off, any running animation on
                // rewardPill is cancelled and alpha reset to 1, so the text is not left
                // part-faded.
                androidx.activity.SharedHelpers.putBoolean((SharedPreferences) activity.settingsStore.second, "reward_animations_enabled", checked);
                if (!checked) {
                    View rewardPill = activity.rewardPill;
                    if (rewardPill != null) {
                        rewardPill.animate().cancel();
                        activity.rewardPill.setAlpha(1f);
                    }
                }
                break;
            case 7:
                // Ignored while isLoading is true, so nothing is written and no push call is made.
                if (activity.isLoading) return;
                if (checked) {
                    // Enabling is handed entirely to the activity.
                    activity.enablePushNotifications();
                } else {
                    activity.showStatus("Disabling native push notifications...");
                    ChatSettingsProvider callback = new ChatSettingsProvider(activity, 10);
                    ExecutorService executor = PushNotifications.executor;
                    // The opt-out flags are written before any background or Firebase work starts,
                    // so the local choice is stored even if those steps fail.
                    activity.getSharedPreferences("echomind_native_push", Context.MODE_PRIVATE).edit()
                            .putBoolean("opted_in", false)
                            .putBoolean("explicitly_disabled", true).apply();
                    Context applicationContext = activity.getApplicationContext();
                    // Runs DispatchTask3 on the push executor with a ChatSettingsProvider as its
                    // callback, off the UI thread.
                    PushNotifications.executor.execute(new DispatchTask3(applicationContext, 6, callback));
                    // Firebase setup and token calls are wrapped, so any exception is only logged
                    // at debug level and the switch change still completes.
                    try {
                        PushNotifications.initFirebase(activity);
                        FirebaseMessaging.d().j(false);
                        FirebaseMessaging.d().b();
                    } catch (Exception e) {
                        Log.d("EchoMindPush", "Firebase token cleanup skipped", e);
                    }
                }
                break;
            // Ids 8 to 17 follow the common pattern: one apply of a fixed key followed by an
            // auto-save.
            case 8: ((SharedPreferences) activity.settingsStore.second).edit().putBoolean("show_settings_loaded_notification", checked).apply(); activity.scheduleSettingsAutoSave(); break;
            case 9: ((SharedPreferences) activity.settingsStore.second).edit().putBoolean("show_original_in_enhancement", checked).apply(); activity.scheduleSettingsAutoSave(); break;
            case 10: ((SharedPreferences) activity.settingsStore.second).edit().putBoolean("auto_fetch_chat_enhancements", checked).apply(); activity.scheduleSettingsAutoSave(); break;
            case 11: ((SharedPreferences) activity.settingsStore.second).edit().putBoolean("auto_fetch_post_enhancements", checked).apply(); activity.scheduleSettingsAutoSave(); break;
            case 12: ((SharedPreferences) activity.settingsStore.second).edit().putBoolean("auto_create_conversation", checked).apply(); activity.scheduleSettingsAutoSave(); break;
            case 13: ((SharedPreferences) activity.settingsStore.second).edit().putBoolean("noise_suppression", checked).apply(); activity.scheduleSettingsAutoSave(); break;
            case 14: ((SharedPreferences) activity.settingsStore.second).edit().putBoolean("chat_continuous_mode", checked).apply(); activity.scheduleSettingsAutoSave(); break;
            case 15: ((SharedPreferences) activity.settingsStore.second).edit().putBoolean("chat_stop_listen_when_ai_speaks", checked).apply(); activity.scheduleSettingsAutoSave(); break;
            case 16: ((SharedPreferences) activity.settingsStore.second).edit().putBoolean("auto_gain", checked).apply(); activity.scheduleSettingsAutoSave(); break;
            case 17: ((SharedPreferences) activity.settingsStore.second).edit().putBoolean("echo_cancellation", checked).apply(); activity.scheduleSettingsAutoSave(); break;
            // Any id not handled above lands here. The key passes through sessionScopedKey, so the
            // value is stored per session rather than under one shared key.
            default: {
                AccountStore settingsStore = activity.settingsStore;
                ((SharedPreferences) settingsStore.second).edit()
                        .putBoolean(settingsStore.sessionScopedKey("invite_auto_friend"), checked).apply();
                activity.scheduleSettingsAutoSave();
            }
        }
    }
}
