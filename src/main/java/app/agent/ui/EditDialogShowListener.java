/*
 * Finishes wiring an edit dialog once it is shown. The positive button gets a
 * WorkspaceRenameListener, and the input's text changes drive a UiUpdateTask. Both are built from
 * the same panel, item, thread, draft key and editing flag.
 */
package app.agent.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import app.ui.UiUpdateTask;

public final class EditDialogShowListener implements DialogInterface.OnShowListener {
    public final boolean isEditing;
    public final String threadId;
    public final EditText input;
    public final RequestsPanel session;
    public final String draftKey;
    public final AlertDialog dialog;
    public final String itemId;

    public EditDialogShowListener(AlertDialog dialog, EditText input, RequestsPanel session, String itemId, String threadId, String draftKey, boolean isEditing) {
        this.session = session;
        this.dialog = dialog;
        this.input = input;
        this.itemId = itemId;
        this.threadId = threadId;
        this.draftKey = draftKey;
        this.isEditing = isEditing;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        AlertDialog dialog = this.dialog;

        // This runs in onShow because AlertDialog.getButton returns null until the dialog is
        // shown. Setting the button's own click listener also stops the positive button from
        // dismissing the dialog by itself.
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        UiUpdateTask uiUpdateTask = new UiUpdateTask(
            session,
            input,
            button,
            itemId,
            threadId,
            draftKey,
            isEditing
        );

        input.addTextChangedListener(new CallbackTextWatcher(1, uiUpdateTask));
        button.setOnClickListener(
            new WorkspaceRenameListener(
                dialog,
                input,
                session,
                itemId,
                threadId,
                draftKey,
                isEditing
            )
        );
        // Runs once now as well as after each text change, so the task also sees the input's
        // starting text.
        uiUpdateTask.run();
    }
}
