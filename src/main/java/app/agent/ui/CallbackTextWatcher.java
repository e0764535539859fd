/*
 * Bridges edits in a text field to one of two targets, chosen by kind. Only onTextChanged acts, so
 * the target is called on each change.
 */
package app.agent.ui;

import android.text.Editable;
import android.text.TextWatcher;

import app.ui.UiUpdateTask;

// Kind 0 forwards the new text to a StringCallback; any other kind runs a UiUpdateTask.
public final class CallbackTextWatcher implements TextWatcher {
    public final int kind;
    public final Object target;
    public CallbackTextWatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (kind) {
            case 0:
                // The cast relies on the caller pairing kind 0 with a StringCallback. A mismatched
                // target throws ClassCastException on the first change.
                StringCallback callback = (StringCallback)target;
                String value = s.toString();
                callback.accept(value);
                break;
            // Every nonzero kind is treated alike, and the task runs without receiving the changed
            // text.
            default:
                UiUpdateTask task2 = (UiUpdateTask)target;
                task2.run();
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}
