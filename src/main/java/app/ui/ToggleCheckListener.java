/*
 * Reacts to a checkbox change in one of two ways, picked by mode. Mode 0 stores the mother-tongue
 * sync flag and locks the target spinner to the source spinner's language. Any other mode stores
 * the invite-group flag and shows or hides the group controls. Both paths end by scheduling a
 * settings auto-save.
 */
package app.ui;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import art.lazying.echomind.MainActivity;

public final class ToggleCheckListener implements CompoundButton.OnCheckedChangeListener {
  public final int mode;
  public final MainActivity activity;
  public final View view;
  public final View secondaryView;

  public ToggleCheckListener(
      MainActivity activity, View view, View secondaryView, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.view = view;
    this.secondaryView = secondaryView;
  }

  @Override
  public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
    switch (mode) {
      case 0: {
        var activity = this.activity;
        Spinner targetSpinner = (Spinner) this.view;
        Spinner sourceSpinner = (Spinner) this.secondaryView;
        activity.settingsStore.setSyncMotherTongue(checked);
        // While syncing is on, the target spinner is disabled and set to match the source
        // spinner's code.
        targetSpinner.setEnabled(!checked);
        if (checked) {
          String[] codes = MainActivity.motherTongueTypes;
          int position = sourceSpinner.getSelectedItemPosition();
          // An out-of-range position, such as -1 when nothing is selected, falls back to the first
          // code.
          String selected =
              position >= 0 && position < codes.length ? codes[position] : codes[0];
          // indexOfString with default 0 maps the code back to a position, which is then both
          // shown and saved.
          int index = MainActivity.indexOfString(codes, selected, 0);
          targetSpinner.setSelection(index);
          activity.settingsStore.setMotherTongueType(codes[index]);
        }

        activity.scheduleSettingsAutoSave();
        break;
      }
      default: {
        var activity = this.activity;
        IconButton groupButton = (IconButton) this.view;
        EditText groupInput = (EditText) this.secondaryView;
        // The flag is stored under the key returned by sessionScopedKey, and apply writes it
        // without blocking this callback.
        AccountStore settings = activity.settingsStore;
        ((SharedPreferences) settings.second)
            .edit()
            .putBoolean(settings.sessionScopedKey("invite_create_group"), checked)
            .apply();
        groupButton.setVisibility(checked ? View.VISIBLE : View.GONE);
        // The input stays hidden while it carries a tag.
        groupInput.setVisibility(checked && groupInput.getTag() == null ? View.VISIBLE : View.GONE);
        activity.clearProfileSelection();
        activity.scheduleSettingsAutoSave();
      }
    }
  }
}
