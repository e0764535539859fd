/*
 * Acts when an EditText loses focus, with a mode picking one of three actions. Mode 0 saves the
 * post draft, mode 1 stores and applies the app text scale, and any other mode validates the field
 * against a TextView.
 */
package app.ui;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

public final class FocusHandler implements View.OnFocusChangeListener {
    public final int mode;
    public final KeyEvent.Callback target;
    public final EditText field;

    /**
     * The activity is stored as target, and the mode chooses between the draft and text-scale
     * behaviors.
     */
    public FocusHandler(MainActivity mainActivity, EditText editText, int i) {
        this.mode = i;
        this.target = mainActivity;
        this.field = editText;
    }

    /**
     * Always mode 2. The activity argument is not stored, and target holds the TextView that
     * validateField writes to.
     */
    public FocusHandler(MainActivity mainActivity, EditText editText, TextView textView) {
        this.mode = 2;
        this.field = editText;
        this.target = textView;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (this.mode) {
            case 0: {
                MainActivity mainActivity = (MainActivity) this.target;
                if (!hasFocus) {
                    String value = this.field.getText().toString();
                    mainActivity.settingsStore.setPostDraft(value);
                }
                break;
            }
            case 1: {
                MainActivity mainActivity2 = (MainActivity) this.target;
                if (!hasFocus) {
                    // The current theme and text scale are read before the new scale is written,
                    // so applySelection receives the previous values.
                    String oldLocale = mainActivity2.settingsStore.getAppTheme();
                    int accountThemeMode = mainActivity2.settingsStore.getAppTextScale();
                    AccountStore settingsStore = mainActivity2.settingsStore;
                    // Whatever parseIntClamped returns, the stored value is clamped again to
                    // 80–140. An entry of "200" is saved as 140.
                    int editNumber = MainActivity.parseIntClamped(this.field.getText().toString(), 100, 80, 140);
                    ((SharedPreferences) settingsStore.second).edit()
                            .putInt("app_text_scale", Math.max(80, Math.min(140, editNumber))).apply();
                    // Writes the saved value back, so the field shows the clamped number rather
                    // than what was typed.
                    this.field.setText(String.valueOf(mainActivity2.settingsStore.getAppTextScale()));
                    mainActivity2.applySelection(accountThemeMode, oldLocale);
                }
                break;
            }
            default: {
                TextView textView = (TextView) this.target;
                if (!hasFocus) {
                    MainActivity.validateField(this.field, textView);
                }
                break;
            }
        }
    }
}
