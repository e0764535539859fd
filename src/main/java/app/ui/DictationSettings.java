package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Dictation preferences, kept apart from the account prefs in "echomind_native_dictation".
 */
public final class DictationSettings {
    public final SharedPreferences prefs;

    public DictationSettings(Context context) {
        this.prefs = context.getSharedPreferences("echomind_native_dictation", Context.MODE_PRIVATE);
    }

    public boolean isDisabled() {
        return prefs.getBoolean("disabled", false);
    }

    /** The picked locale tag; empty means the device default. */
    public String localeTag() {
        String tag = prefs.getString("locale", "");
        return tag == null ? "" : tag.trim();
    }
}
