/*
 * Text watcher for two composers, picked by mode. Mode 0 reacts on every change: while the switch
 * passed as sendButton is checked and the field has no tag, it clears the profile selection. Other
 * modes act after each edit that the keyboard is no longer composing, refreshing the word count,
 * the send button's enabled state, a status hint and a pending search.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.BaseInputConnection;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import art.lazying.echomind.MainActivity;

/** Mode 0 watches a switch-guarded field; any other mode watches the post composer. */
public final class ComposerTextWatcher implements TextWatcher {
    public final int mode;
    public final MainActivity activity;
    public final Button sendButton;
    public final EditText textField;

    public ComposerTextWatcher(MainActivity activity, Button sendButton, EditText textField, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.sendButton = sendButton;
        this.textField = textField;
    }

    @Override public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    @Override public final void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mode == 0) {
            onEditableChanged();
        }
    }
    @Override public final void afterTextChanged(Editable s) {
        if (mode != 0) {
            onAfterChange(s);
        }
    }

    private void onEditableChanged() {
        // In mode 0, sendButton must really be a Switch, or this cast throws ClassCastException; a
        // non-null tag on the field suppresses the clear.
        if (((Switch) sendButton).isChecked() && textField.getTag() == null) {
            activity.clearProfileSelection();
        }
    }

    // Skips updates while the IME is still composing text.
    private void onAfterChange(Editable s) {
        // A negative composing-span start or end means no IME composition is active; a null
        // Editable is treated as empty text.
        if (s == null || BaseInputConnection.getComposingSpanStart(s) < 0 || BaseInputConnection.getComposingSpanEnd(s) < 0) {
            String value = s == null ? "" : s.toString();
            int wordCount = MainActivity.countWords(value);
            activity.updateWordCount(wordCount);
            ((IconButton) sendButton).setEnabled(activity.canSubmit(textField));
            if (activity.isReady()) {
                // Example: 141 words shows the over-limit warning, while exactly 140 shows the
                // normal hint; the status changes only once the activity reports ready.
                activity.setStatusText2(wordCount > 140
                        ? "Over 140 words. EchoMind will publish the first 140 words, matching the web composer."
                        : activity.composerHint());
            }
            activity.scheduleSearch(value);
        }
    }
}
