/*
 * Acts as a dialog's show listener and wires its positive button only once the dialog is showing,
 * because that is when AlertDialog.getButton has a button to return. Modes 0 and 1 pass the
 * EditText and GroupSummary to a GroupDialogClickListener created with that same mode. Any other
 * mode colors the button and attaches an ActionClickListener with an InputPanelState payload.
 * Replacing the button's click listener this way also replaces AlertDialog's automatic dismiss, so
 * the attached listener decides when the dialog closes.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

public final class DialogShowListener5 implements DialogInterface.OnShowListener {
    public final int mode;
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final TextView view;
    public final Object payload;

    public DialogShowListener5(MainActivity activity, AlertDialog dialog, TextView view, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialog = dialog;
        this.view = view;
        this.payload = payload;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        if (this.mode != 0) {
            if (this.mode != 1) {
                InputPanelState dialogPayload = (InputPanelState) this.payload;
                // -1 is DialogInterface.BUTTON_POSITIVE.
                Button submitButton = this.dialog.getButton(-1);
                submitButton.setTextColor(MainActivity.ACCENT_COLOR);
                submitButton.setOnClickListener(new ActionClickListener(this.activity, submitButton, this.dialog, this.view, dialogPayload));
                return;
            }
            // Modes 0 and 1 need view to be an EditText and payload to be a GroupSummary;
            // otherwise the casts throw ClassCastException.
            EditText input = (EditText) this.view;
            GroupSummary group = (GroupSummary) this.payload;
            Button submitButton = this.dialog.getButton(-1);
            MainActivity mainActivity = this.activity;
            AlertDialog alertDialog = this.dialog;
            submitButton.setOnClickListener(new GroupDialogClickListener(mainActivity, input, alertDialog, group, 1));
            return;
        }
        EditText input = (EditText) this.view;
        GroupSummary group = (GroupSummary) this.payload;
        Button submitButton = this.dialog.getButton(-1);
        MainActivity mainActivity = this.activity;
        AlertDialog alertDialog = this.dialog;
        submitButton.setOnClickListener(new GroupDialogClickListener(mainActivity, input, alertDialog, group, 0));
    }
}
