/*
 * On-show hook that styles and wires a dialog's positive button once the dialog is visible. It
 * colors the button with MainActivity.dangerColor. It then gives the dialog, button, status view,
 * activity, index and label to a BlockClickListener, which handles the tap.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

public final class DialogButtonBinder implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final TextView statusView;
    public final int index;
    public final String label;

    public DialogButtonBinder(MainActivity mainActivity, AlertDialog alertDialog, TextView textView, int i, String str) {
        this.activity = mainActivity;
        this.dialog = alertDialog;
        this.statusView = textView;
        this.index = i;
        this.label = str;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        int i = MainActivity.INK_COLOR;
        AlertDialog alertDialog = this.dialog;
        // -1 is AlertDialog.BUTTON_POSITIVE. AlertDialog builds its buttons when it is shown, so
        // the lookup is done inside onShow.
        Button button = alertDialog.getButton(-1);
        button.setTextColor(MainActivity.dangerColor);
        button.setOnClickListener(new BlockClickListener(this.index, alertDialog, button, this.statusView, this.activity, this.label));
    }
}
