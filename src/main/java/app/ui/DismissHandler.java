/*
 * Clears MainActivity's references to a dialog and its views once that dialog is dismissed, so
 * later code sees null and does not reuse them. The mode selects which set of fields to reset.
 */
package app.ui;

import android.content.DialogInterface;

import art.lazying.echomind.MainActivity;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final int mode;
    public final MainActivity activity;

    public DismissHandler(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (mode) {
            // Mode 0 also resets currentAccountKey to an empty string, not to null.
            case 0:
                MainActivity a = this.activity;
                a.actionHelper = null;
                a.currentAccountKey = "";
                break;
            // Mode 1 nulls the confirm dialog together with the containers, texts and action row
            // built inside it.
            case 1:
                a = this.activity;
                a.confirmDialog = null;
                a.composerContainer = null;
                a.noticeText = null;
                a.deleteAction = null;
                a.groupsLayout = null;
                a.headerText = null;
                a.actionRow = null;
                break;
            // Every mode other than 0 and 1 clears only errorDialog.
            default:
                this.activity.errorDialog = null;
                break;
        }
    }
}
