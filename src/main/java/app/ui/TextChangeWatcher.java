/*
 * Text watcher whose behavior depends on mode. Mode 0 filters a people list by the trimmed,
 * lower-cased text once composition ends. Mode 1 enables a button only while the text fits an
 * expected string. Any other mode stops dictation when the field's text drifts from the session's
 * text. The (Object, int, Object) constructor stores its first argument in second and its last in
 * first, while the (Button, String) constructor fixes mode 1.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.BaseInputConnection;
import android.widget.Button;

import art.lazying.echomind.MainActivity;

import app.speech.DictationSession;

import java.util.Locale;
import java.util.UUID;

public final class TextChangeWatcher implements TextWatcher {
    public final int mode;
    public final Object first;
    public final Object second;

    public TextChangeWatcher(Object obj, int i, Object obj2) {
        this.mode = i;
        this.second = obj;
        this.first = obj2;
    }

    private void ignoreAfterText(Editable editable) {
    }

    private void ignoreBeforeText(CharSequence charSequence, int start, int count, int after) {
    }

    private void ignoreTextChange(CharSequence charSequence, int start, int count, int after) {
    }

    private void ignoreTextEvent(CharSequence charSequence, int start, int count, int after) {
    }

    private void ignoreEditEvent(CharSequence charSequence, int start, int count, int after) {
    }

    private void ignoreInputEvent(CharSequence charSequence, int start, int count, int after) {
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        int i = this.mode;
        Object obj = this.first;
        Object obj2 = this.second;
        switch (i) {
            case 0:
                DialogState dialogState = (DialogState) obj;
                MainActivity mainActivity = (MainActivity) obj2;
                int inkColor = MainActivity.INK_COLOR;
                // Only react once no IME composition is in progress
                if (editable == null || BaseInputConnection.getComposingSpanStart(editable) < 0 || BaseInputConnection.getComposingSpanEnd(editable) < 0) {
                    // Null text filters with an empty string; typing "Anna " stores "anna" as the
                    // filter.
                    dialogState.status = editable == null ? "" : editable.toString().trim().toLowerCase(Locale.ROOT);
                    mainActivity.renderPeopleList(dialogState);
                }
                break;
            case 1:
                break;
            default:
                DictationController dictationController = (DictationController) obj2;
                // Acts only when the controller's active target is this watcher's AccountStore,
                // compared by identity.
                if (dictationController.activeTarget == ((AccountStore) obj)) {
                    DictationSession rewardPresentationState = dictationController.session;
                    String string = editable.toString();
                    UUID uuid = (UUID) rewardPresentationState.id;
                    // Stops dictation when the session has no id, or when the field no longer
                    // equals the session's text, for example after the user edits dictated words.
                    if (uuid == null || !((String) rewardPresentationState.currentText).equals(string)) {
                        dictationController.stop();
                    }
                }
                break;
        }
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        int mode = this.mode;
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        switch (this.mode) {
            case 0:
                break;
            case 1:
                ((Button) this.first).setEnabled(ReportTypes.equalsTrimmed((String) this.second, charSequence == null ? "" : charSequence.toString()));
                break;
            default:
                return;
        }
    }

    /**
     * Used for mode 1, with the button held in first and the expected text in second.
     */
    public TextChangeWatcher(Button button, String str) {
        this.mode = 1;
        this.first = button;
        this.second = str;
    }
}
