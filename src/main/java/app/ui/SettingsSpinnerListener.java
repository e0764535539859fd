/*
 * Saves a spinner choice into the settings store's shared preferences, looking up the value by
 * position in a static key array. Action 3 stores the theme and reapplies the appearance at once.
 * Actions 4 and 5 store the AI and user voice models. Any other action stores the invite language.
 * These last three then schedule a settings auto-save.
 */
package app.ui;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import art.lazying.echomind.MainActivity;

/**
 * One listener class serves several spinners, told apart by owner.action. Each instance drops only
 * its own first callback.
 */
public final class SettingsSpinnerListener
        implements AdapterView.OnItemSelectedListener {
    // The spinner reports its initial selection once; that callback is skipped.
    public boolean ignoreFirst = true;

    public final ChatSettingsProvider owner;

    public SettingsSpinnerListener(ChatSettingsProvider owner) {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (ignoreFirst) {
            ignoreFirst = false;
            return;
        }
        ChatSettingsProvider owner = this.owner;
        MainActivity activity = owner.activity;
        switch (owner.action) {
            case 3: {
                // The current theme and text scale are read before the new theme is written, so
                // applySelection receives these earlier values.
                String backgroundPack = activity.settingsStore.getAppTheme();
                int scale = activity.settingsStore.getAppTextScale();
                // The position indexes the key array directly, so the spinner's entries must line
                // up with it; a position past the array's end throws.
                String themeKey = MainActivity.THEME_KEYS[position];
                ((SharedPreferences) activity.settingsStore.second).edit()
                        .putString("app_theme", ThemePalette.normalizeThemeName(themeKey)).apply();
                activity.applySelection(scale, backgroundPack);
                break;
            }
            case 4: {
                String value = MainActivity.VOICE_KEYS[position];
                ((SharedPreferences) activity.settingsStore.second).edit()
                        .putString("ai_voice_model", AppUtils.normalizeHandle(value)).apply();
                activity.scheduleSettingsAutoSave();
                break;
            }
            case 5: {
                // A null entry falls back to the default voice; otherwise only surrounding
                // whitespace is removed.
                String value = MainActivity.VOICE_KEYS[position];
                ((SharedPreferences) activity.settingsStore.second).edit()
                        .putString("user_voice_model", value == null ? "lachlan" : value.trim()).apply();
                activity.scheduleSettingsAutoSave();
                break;
            }
            default: {
                // Invite language is stored under a session-scoped key, so each session keeps its
                // own choice.
                String value = MainActivity.motherTongueTypes[position];
                ((SharedPreferences) activity.settingsStore.second).edit()
                        .putString(activity.settingsStore.sessionScopedKey("invite_language"), value == null ? "english" : value.trim())
                        .apply();
                activity.scheduleSettingsAutoSave();
                break;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
