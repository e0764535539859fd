/*
 * Save handler for three two-field settings forms, chosen by mode: AI and overlap volumes, minimum
 * and maximum recording length, and first and last profile name. The first two forms write clamped
 * values straight to the preferences held in settingsStore, copy the stored values back into the
 * fields and schedule an auto-save. The profile form trims and truncates the names and queues a
 * server save request.
 */
package app.ui;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import art.lazying.echomind.MainActivity;

import org.json.JSONObject;

/** Saves a two-field settings dialog selected by mode. */
public final class SettingsSaveClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final EditText firstField;
    public final EditText secondField;

    public SettingsSaveClickListener(MainActivity activity, EditText firstField, EditText secondField, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.firstField = firstField;
        this.secondField = secondField;
    }

    @Override public final void onClick(View it) {
        switch (mode) {
            case 0:
                onVolumeSave(it);
                break;
            case 1:
                onRecordingSave(it);
                break;
            default:
                onProfileNameSave(it);
                break;
        }
    }

    private void onVolumeSave(View it) {
        MainActivity self = activity;
        // The outer min and max keep the value within 0 to 100 whatever parseIntClamped returns.
        int ai = Math.max(0, Math.min(100, MainActivity.parseIntClamped(firstField.getText().toString(), 100, 0, 100)));
        ((SharedPreferences) self.settingsStore.second).edit().putInt("ai_volume", ai).apply();
        int overlap = Math.max(0, Math.min(100, MainActivity.parseIntClamped(secondField.getText().toString(), 50, 0, 100)));
        ((SharedPreferences) self.settingsStore.second).edit().putInt("overlap_volume", overlap).apply();
        // The fields are reset from the store's getters, so the user sees the value actually kept
        // after clamping.
        firstField.setText(String.valueOf(self.settingsStore.getAiVolume()));
        secondField.setText(String.valueOf(self.settingsStore.getOverlapVolume()));
        self.scheduleSettingsAutoSave();
    }

    private void onRecordingSave(View it) {
        MainActivity self = activity;
        // This value is stored when parsing fails, because the exception is swallowed.
        float minSeconds = 2.0f;
        try {
            // Example: "0.05" is stored as 0.1, "12" is stored as 10.0, and "abc" keeps the
            // fallback of 2.0.
            minSeconds = Math.max(0.1f, Math.min(10.0f, Float.parseFloat(firstField.getText().toString().trim())));
        } catch (Exception ignored) {
        }
        ((SharedPreferences) self.settingsStore.second).edit()
                .putFloat("min_recording_seconds", Math.max(0.1f, Math.min(10.0f, minSeconds))).apply();
        // This follows the same pattern with a whole number, and the outer clamp keeps it within 1
        // to 60.
        int maxSeconds = Math.max(1, Math.min(60, MainActivity.parseIntClamped(secondField.getText().toString(), 15, 1, 60)));
        ((SharedPreferences) self.settingsStore.second).edit().putInt("max_recording_seconds", maxSeconds).apply();
        firstField.setText(MainActivity.formatFloat(self.settingsStore.getMinRecordingSeconds()));
        secondField.setText(String.valueOf(self.settingsStore.getMaxRecordingSeconds()));
        self.scheduleSettingsAutoSave();
    }

    private void onProfileNameSave(View it) {
        EditText first = firstField;
        EditText last = secondField;
        MainActivity self = this.activity;
        // Requires authState 3 and a non-blank session id; otherwise an error header is shown and
        // nothing is changed or sent.
        if (self.authState != 3 || self.settingsStore.getSessionId().trim().isEmpty()) {
            self.setHeaderStatus("Sign in before updating your profile.", true);
            return;
        }
        try {
            String firstName = first.getText().toString().trim();
            // Truncation counts code points, not chars, so a surrogate pair is never split; for
            // example, 70 emoji are cut to the first 64.
            if (firstName.codePointCount(0, firstName.length()) > 64) {
                firstName = firstName.substring(0, firstName.offsetByCodePoints(0, 64));
            }
            String lastName = last.getText().toString().trim();
            if (lastName.codePointCount(0, lastName.length()) > 64) {
                lastName = lastName.substring(0, lastName.offsetByCodePoints(0, 64));
            }
            // The trimmed, truncated names are written back, so the fields show exactly what is
            // sent.
            first.setText(firstName);
            last.setText(lastName);
            // The profile object is added to the full payload from buildSettingsJson, so the
            // request also carries the current settings.
            JSONObject payload = self.buildSettingsJson();
            JSONObject profile = new JSONObject();
            profile.put("first_name", firstName);
            profile.put("last_name", lastName);
            payload.put("profile", profile);
            self.saveSettingsRequest("Profile changes", payload);
            // The header only says the change is queued; it does not report the server's
            // confirmation.
            self.setHeaderStatus("Profile changes queued until EchoMind confirms the save.", false);
        } catch (Exception e) {
            // Any exception from building the JSON or from the save call is logged and shown in
            // the header instead of being thrown.
            Log.w("EchoMindNative", "Profile name save failed", e);
            self.setHeaderStatus("Profile changes could not be prepared.", true);
        }
    }
}
