/*
 * Clears a ChatController's dialog reference and cancels its pending work, but only when the
 * dismissed dialog is still the controller's current one.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogDismissListener2 implements DialogInterface.OnDismissListener {
    public final ChatController owner;
    public final AlertDialog dialog;
    public final int dialogId;

    public DialogDismissListener2(ChatController explanationController, AlertDialog alertDialog, int id) {
        this.owner = explanationController;
        this.dialog = alertDialog;
        this.dialogId = id;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        ChatController owner = this.owner;
        AlertDialog dialog = this.dialog;
        int id = this.dialogId;
        // A dismiss that arrives after a newer dialog has replaced this one leaves the controller
        // untouched.
        if (owner.dialog == dialog) {
            owner.dialog = null;
            owner.cancelPending();
            // Moves requestId past this dialog's id; if another request has already changed it,
            // the value is left as it is.
            if (owner.requestId == id) {
                owner.requestId++;
            }
        }
    }
}
