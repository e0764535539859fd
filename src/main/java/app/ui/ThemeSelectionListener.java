/*
 * Handles a selection in the language spinner. It stores the new app language, optionally mirrors
 * it into the second spinner and the stored mother-tongue type, then reapplies the layout
 * direction, schedules an autosave and posts a follow-up.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Switch;

import art.lazying.echomind.MainActivity;

public final class ThemeSelectionListener implements AdapterView.OnItemSelectedListener {

	public final MainActivity activity;
	public final Switch syncSwitch;
	public final Spinner themeSpinner;

	public ThemeSelectionListener(MainActivity activity, Switch syncSwitch, Spinner themeSpinner) {
		this.activity = activity;
		this.syncSwitch = syncSwitch;
		this.themeSpinner = themeSpinner;
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent) {}

	@Override
	public final void onItemSelected(AdapterView<?> parent, View selected, int position, long id) {
		String language = MainActivity.languageCodes[position];
		// Re-selecting the stored language returns early, so a programmatic setSelection to the
		// current value triggers no save.
		if (language.equals(activity.settingsStore.getAppLanguageCode())) {
		    return;
		}
		activity.settingsStore.setAppLanguageCode(language);
		if (syncSwitch.isChecked()) {
		    String[] syncCodes = MainActivity.motherTongueTypes;
		    // With sync on, the sync language takes the same position in motherTongueTypes, or its
		    // first code if out of range. indexOfString turns it back into an index, defaulting to
		    // 0.
		    int selectedIndex = MainActivity.indexOfString(syncCodes, position >= 0 && position < syncCodes.length ? syncCodes[position] : syncCodes[0], 0);
		    themeSpinner.setSelection(selectedIndex);
		    // Stores the code at the resolved index, so the saved value matches what the spinner
		    // shows.
		    activity.settingsStore.setMotherTongueType(syncCodes[selectedIndex]);
		}
		activity.applyLayoutDirection();
		activity.scheduleSettingsAutoSave();
		// Posting defers the follow-up until after this callback returns.
		activity.mainHandler.post(new androidx.activity.c(9, this));
	}

}
