/*
 * Defers follow-up work to the edit text's message queue, so it runs after the current edit has
 * been applied rather than inside the watcher callback.
 */
package app.agent.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

// Posts a follow-up task to the edit text's message queue after every change.
public final class PostingTextWatcher implements TextWatcher {
    public final RequestsPanel owner;
    public final EditText editText;
    public PostingTextWatcher(RequestsPanel owner, EditText editText) {
        this.owner = owner;
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // A new task wrapping this watcher is built on every edit, so fast typing queues one post
        // per change.
        androidx.activity.c task = new androidx.activity.c(15, this);
        editText.post(task);
    }
}
