/*
 * Writes the spinner's selection into the settings as the mother-tongue type and schedules an
 * auto-save, but only while the toggle switch is off.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Switch;

import art.lazying.echomind.MainActivity;

public final class ModelSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final MainActivity activity;
    public final Switch toggle;

    public ModelSpinnerListener(MainActivity activity, Switch toggle) {
        this.activity = activity;
        this.toggle = toggle;
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if (!this.toggle.isChecked()) {
            // position indexes MainActivity.motherTongueTypes directly, so spinner items must
            // follow that array's order. A position past its end throws.
            this.activity.settingsStore.setMotherTongueType(MainActivity.motherTongueTypes[position]);
            this.activity.scheduleSettingsAutoSave();
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }

}
