/*
 * Dismiss listener that clears the MainActivity field holding a dialog, but only while that field
 * still points at the same object, so dismissing an older dialog never wipes a newer one. Kind 0
 * also drops the profile views and cached profile tied to activeDialog, kind 1 clears dialog, and
 * any other kind clears actionSheet.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import art.lazying.echomind.MainActivity;

public final class DialogDismissCleanup implements DialogInterface.OnDismissListener {

    public final int kind;
    public final MainActivity activity;
    public final Object dialog;

    public DialogDismissCleanup(MainActivity activity, Object dialog, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (this.kind) {
            default:
                DialogState dialogState = (DialogState)this.dialog;
                MainActivity mainActivity0 = this.activity;
                if (mainActivity0.actionSheet != dialogState) return;
                mainActivity0.actionSheet = null;
                return;

            case 1:
                AlertDialog alertDialog0 = (AlertDialog)this.dialog;
                MainActivity mainActivity1 = this.activity;
                if (mainActivity1.dialog != alertDialog0) return;
                mainActivity1.dialog = null;
                return;

            case 0:
                AlertDialog alertDialog = (AlertDialog)this.dialog;
                MainActivity mainActivity2 = this.activity;
                if (mainActivity2.activeDialog != alertDialog) return;
                mainActivity2.activeDialog = null;
                mainActivity2.actionBar = null;
                mainActivity2.profileStatusText = null;
                mainActivity2.profileIdentity = null;
                mainActivity2.cachedProfile = null;

        }


    }
}
