/*
 * Reacts to a compound button's checked change in one of three ways, chosen by mode. Mode 0 locks
 * a spinner to the app language. Mode 1 toggles password visibility on two fields. Any other mode
 * adds one language to, or removes it from, the saved enhancement set. The two loosely typed
 * fields are cast inside onCheckedChanged according to mode, so the constructor used must match
 * the branch that will run.
 */
package app.ui;

import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import art.lazying.echomind.MainActivity;

import java.util.HashSet;

import org.json.JSONArray;

/**
 * What first and second hold depends on mode; a mismatch fails with a ClassCastException on the
 * first change.
 */
public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final KeyEvent.Callback first;
    public final Object second;
    public final int mode;

    /**
     * Always sets mode 1 and stores the two text fields; the activity argument is not kept.
     */
    public CheckChangeListener(MainActivity activity, EditText first, EditText second) {
        mode = 1;
        this.first = first;
        this.second = second;
    }

    /**
     * first holds the activity, and second must be a Spinner for mode 0 or a language code String
     * for any mode other than 0 and 1.
     */
    public CheckChangeListener(MainActivity activity, Object second, int mode) {
        this.mode = mode;
        first = activity;
        this.second = second;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (mode) {
            case 0:
                MainActivity activity = (MainActivity) first;
                Spinner spinner = (Spinner) second;
                int inkColor = MainActivity.INK_COLOR;
                // While checked the spinner is disabled, so the user cannot pick another language;
                // unchecking re-enables it and leaves the current selection in place.
                spinner.setEnabled(!checked);
                if (checked) {
                    // Clamped into 0 to motherTongueTypes.length - 1 so the selection is always a
                    // valid spinner index.
                    spinner.setSelection(Math.max(0, Math.min(
                            MainActivity.indexOfString(MainActivity.languageCodes,
                                    activity.settingsStore.getAppLanguageCode(), 0),
                            MainActivity.motherTongueTypes.length - 1)));
                }
                break;
            case 1:
                MainActivity.setPasswordVisible((EditText) first, checked);
                MainActivity.setPasswordVisible((EditText) second, checked);
                break;
            default:
                MainActivity activity2 = (MainActivity) first;
                String language = (String) second;
                int inkColor2 = MainActivity.INK_COLOR;
                // The saved set is read fresh on each change, updated for this one language, and
                // written back whole.
                HashSet<String> selected = activity2.loadEnhancementLanguages();
                if (checked) {
                    selected.add(language);
                } else {
                    selected.remove(language);
                }
                JSONArray array = new JSONArray();
                // Rebuilds the list in the order of ENHANCEMENT_LANGUAGE_KEYS, dropping codes not
                // in that list; with keys [a, b, c] and selection {c, a} the saved JSON is
                // ["a","c"].
                for (String code : MainActivity.ENHANCEMENT_LANGUAGE_KEYS) {
                    if (selected.contains(code)) {
                        array.put(code);
                    }
                }
                activity2.settingsStore.setDmEnhancementLanguagesJson(array.toString());
                // Persistence is scheduled rather than done here.
                activity2.scheduleSettingsAutoSave();
                break;
        }
    }
}
